package com.soldavan.player.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Runs an image model on a bitmap.
 */
public interface Classifier {

    /** The results, most confident first. */
    List<Recognition> recognizeImage(Bitmap bitmap);

    /** One result: a label of the model, how confident it is, where it was found. */
    class Recognition {
        /** The label's index in the model's label list. */
        private final String id;
        private final String title;
        private final Float confidence;
        private RectF location;
        private Integer color;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location != null ? new RectF(location) : null;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        public Integer getColor() {
            return color;
        }

        public void setColor(Integer color) {
            this.color = color;
        }

        @Override
        public String toString() {
            return "[" + id + "] " + title + " " + confidence + (location != null ? " " + location : "");
        }
    }
}
