// Stand-in for ML Kit face-detection's FaceDetectorOptions (com.google.mlkit:face-detection, not
// served): the detector settings the player asks for.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    private final int landmarkMode;
    private final int classificationMode;
    private final boolean trackingEnabled;

    private FaceDetectorOptions(int landmarkMode, int classificationMode, boolean trackingEnabled) {
        this.landmarkMode = landmarkMode;
        this.classificationMode = classificationMode;
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    @Override
    public String toString() {
        return "FaceDetectorOptions{landmarkMode=" + landmarkMode + ", classificationMode="
                + classificationMode + ", trackingEnabled=" + trackingEnabled + "}";
    }

    /**
     * This builder offers only landmark, classification and tracking settings. ML Kit's builder
     * also has performance mode, contour mode and minimum face size.
     */
    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private boolean trackingEnabled = false;

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder enableTracking() {
            this.trackingEnabled = true;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(landmarkMode, classificationMode, trackingEnabled);
        }
    }
}
