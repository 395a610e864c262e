/*
 * Hosts a camera preview that runs ML Kit face detection and reports the faces it sees as JSON
 * messages. The constructor inflates the layout and creates the frame processor and the 224x224
 * face bitmap. initialize() then builds the CameraSource, and startCameraSource() runs it in the
 * preview, either through auto-start or through start(). The processor calls back onSuccess for
 * each frame; the faces are described in a JSON array and broadcast within the app at most once a
 * second. onPreviewSizeChosen loads the TFLite mask classifier into detector, and onFacesDetected
 * crops each face into faceBmp and classifies it with that detector.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.images.Size;
import com.google.mlkit.vision.face.Face;
import com.soldavan.player.R;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Command;
import com.soldavan.player.mlkit.common.CameraSource;
import com.soldavan.player.mlkit.common.CameraSourcePreview;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.mlkit.facedetection.FaceDetectionProcessor;
import com.soldavan.player.tflite.Classifier;
import com.soldavan.player.tflite.TFLiteObjectDetectionAPIModel;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Face detection control using TFLite mask detection
 */
public class FaceDetectionView extends RelativeLayout implements RevelControl,
        Camera.ErrorCallback, CameraSource.PreviewSizeChosenCallback {

    private static final String TAG = "FaceDetectionView";

    /**
     * Cast from the API type in the constructor; getName, getZIndex, getType, getPlaylist and
     * getOptions all read from this object.
     */
    private final com.soldavan.player.json.Module module;
    private final Context context;
    private final SharedPreferences prefs;
    AudioManager audioManager;
    SoundPool soundPool;
    /**
     * Sound id returned by SoundPool.load; the pool it belongs to is released in dispose().
     */
    int beepId;

    CameraSourcePreview preview;
    GraphicOverlay faceOverlay;
    ImageView facePreview;

    protected int previewWidth = 0;
    protected int previewHeight = 0;

    // time of the last sent detection result
    long lastScan;
    /**
     * Created once in the constructor and reused by every CameraSource built in
     * createCameraSource(), which sets its result listener again each time.
     */
    FaceDetectionProcessor faceDetectionProcessor;

    //TFLite face detection
    // Configuration values for the mask detector model.
    private static final int TF_OD_API_INPUT_SIZE = 224;
    private static final boolean TF_OD_API_IS_QUANTIZED = false;
    private static final String TF_OD_API_MODEL_FILE = "mask_detector.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/mask_labelmap.txt";
    private static final boolean MAINTAIN_ASPECT = false;
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
    private Integer sensorOrientation;

    /**
     * Stays null until onPreviewSizeChosen loads the model, and stays unchanged if loading throws
     * IOException; onFacesDetected needs it to be set.
     */
    private Classifier detector;

    private long lastProcessingTimeMs;
    private final Bitmap cropCopyBitmap = null;

    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    private final Bitmap croppedBitmap = null;
    private final Bitmap portraitBmp = null;
    /**
     * Reused target for every cropped face, sized to the model input so recognizeImage gets a
     * 224x224 image.
     */
    private Bitmap faceBmp = null;



    /**
     * Creates a new FaceDetectionView.
     *
     * @param context The context.
     * @param module The module descriptor.
     */
    public FaceDetectionView(Context context,
                             com.soldavan.player.api.Module module) {
        super(context);
        this.module = (com.soldavan.player.json.Module) module;
        this.context = context;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        //Load beep sound
        soundPool=new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        beepId = soundPool.load(context, R.raw.zxing_beep, 1);

        faceBmp = Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children belong to this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.face_detection_mlkit_view, this, true);

        //Face detection
        preview = findViewById(R.id.sourcePreview);
        faceOverlay = findViewById(R.id.faceOverlay);

        facePreview = findViewById(R.id.facePreview);

        faceDetectionProcessor = new FaceDetectionProcessor(context);




    }

    private void createCameraSource() {

        // The camera index is stored as a string and defaults to "0"; a non-numeric value makes
        // parseInt throw NumberFormatException.
        String pref_camera = prefs.getString("pref_camera", "0");
        int pref_camera_int = Integer.parseInt(pref_camera);

        mCameraSource = new CameraSource(context, faceOverlay);
        mCameraSource.setFacing(pref_camera_int);

        mCameraSource.setErrorCallback(this);

        // The listener is set before the processor is attached to the camera, so the first
        // processed frame already has a listener to report to.
        faceDetectionProcessor.setFaceDetectionResultListener(getFaceDetectionResultListener());


        mCameraSource.setMachineLearningFrameProcessor(faceDetectionProcessor);

        // When auto-start is off, the source is only built here and waits for start() to run it.
        if(isAutoStart){
            startCameraSource();
        }
    }

    /**
     * Null until createCameraSource runs, and set back to null when starting the preview fails.
     */
    private CameraSource mCameraSource = null;

    // Recreates the camera source when a message arrives
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Any message, whatever its content, rebuilds the camera source once the layout has
            // supplied the preview.
            if (preview != null) {
                createCameraSource();
            }
        }
    };

    /**
     * Starts the camera source, if it exists. If the camera source doesn't exist yet,
     * this will be called again when the camera source is created with auto start enabled.
     */
    private void startCameraSource() {
        // All three objects must exist. After an IOException the source is released and nulled, so
        // start() only logs "not started" until createCameraSource builds a new one.
        if (mCameraSource != null && preview != null && faceOverlay != null) {
            try {
                Log.d(TAG, "startCameraSource: ");
                preview.start(mCameraSource, faceOverlay);
            } catch (IOException e) {
                Log.d(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        } else
        {
            Log.d(TAG, "startCameraSource: not started");
        }
    }

    /**
     * Builds one JSON object per face with the tracking id, the centred flag, the mask flag and
     * the box. The box is taken in overlay coordinates as "[l,t][r,b]". An empty face list still
     * produces "[]", and that is sent when the throttle allows.
     */
    public FaceDetectionProcessor.FaceDetectionResultListener getFaceDetectionResultListener() {
        return new FaceDetectionProcessor.FaceDetectionResultListener() {
            @Override
            public void onSuccess(Bitmap originalCameraImage,
                                  List<Face> faces,
                                  GraphicOverlay mGraphicOverlay,
                                  Map<Face, Classifier.Recognition> faceRecognitionMap) {
                JSONArray faceDescriptions = new JSONArray();
                try {
                    for (Face face : faces) {
                        RectF boundingBox = new RectF(face.getBoundingBox());
                        // The overlay matrix converts camera image coordinates into view
                        // coordinates, so isCentered can compare the box with this view's width
                        // and height.
                        mGraphicOverlay.getTransformationMatrix().mapRect(boundingBox);

                        JSONObject faceJsonData = new JSONObject();
                        faceJsonData.put("id",face.getTrackingId());
                        faceJsonData.put("centered",isCentered(boundingBox));
                        // mask is true only when the processor's map has an entry for this face
                        // whose title is exactly "mask".
                        faceJsonData.put("mask",faceRecognitionMap.containsKey(face) && "mask".equals(faceRecognitionMap.get(face).getTitle()));
                        faceJsonData.put("boundingBox",boundingBox.toShortString());
                        faceDescriptions.put(faceJsonData);
                    }
                } catch (JSONException e) {
                    // ignored
                }
                //Only send status every 1 seconds
                if (System.currentTimeMillis()-lastScan>1000) {
                    lastScan = System.currentTimeMillis();
                    sendCommand(faceDescriptions.toString());
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
    }

    /**
     * Needs the box width strictly between 400 and 500 px and its centre within 20 px of the view
     * centre on both axes. Example: in a 1080x1920 view, a 450-wide box centred at (545, 950) is
     * off by 5 and 10, so it returns true.
     */
    private boolean isCentered(RectF boundingBox) {
        //is face in centre of frame?
        if (boundingBox.width()>400 && boundingBox.width()<500 &&
                Math.abs(boundingBox.centerX() - getWidth() / 2f) < 20 &&
                Math.abs(boundingBox.centerY() - getHeight() / 2f) < 20) {
            Log.d(TAG,"Centered");
            return true;
        } else {
            return false;
        }
    }

    private void sendCommand(String message)
    {
        // The JSON text travels inside a Command under the "facedetection" key, with the type
        // extra set to 200.
        Command command = new Command("facedetection", message);

        final Intent intent = new Intent();
        intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        intent.putExtra("type", 200);
        intent.putExtra("cmd", command);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {

        if(preview!=null) {
                createCameraSource();
        }
    }

    @Override
    public void start() {
        startCameraSource();

    }

    @Override
    public void stop() {
        if(preview != null) {
            preview.stop();
        }
    }

    @Override
    public void dispose() {
        if(preview != null) {
            preview.release();
        }
        if(soundPool != null) {
            soundPool.release();
        }
    }

    private boolean isAutoStart = true;

    @Override
    public boolean isAutoStart() {
        return isAutoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        isAutoStart = autoStart;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onError(int i, Camera camera) {
        if(preview != null) {
            preview.stop();
        }
        startCameraSource();
    }

    @Override
    public void onPreviewSizeChosen(Size size, int rotation) {
        Log.d(TAG, size.toString());
        try {
            detector = TFLiteObjectDetectionAPIModel.create(
                    getContext().getAssets(),
                    TF_OD_API_MODEL_FILE,
                    TF_OD_API_LABELS_FILE,
                    TF_OD_API_INPUT_SIZE,
                    TF_OD_API_IS_QUANTIZED);
        } catch (final IOException e) {
            Log.e(TAG, "Exception initializing classifier!", e);
        }
    }


    /**
     * Returns early on no faces or a null frame. For each face it crops the face region into
     * faceBmp, shows it in facePreview and classifies it. It then collects a Recognition per face
     * whose location is the box mapped by matrix.
     */
    private void onFacesDetected(long currTimestamp, List<Face> faces,
                                 Bitmap bitmap,Matrix matrix) {
        if (faces.size() == 0 || bitmap == null) {
            return;
        }

        final List<Classifier.Recognition> mappedRecognitions =
                new LinkedList<Classifier.Recognition>();

        Canvas canvas = new Canvas(faceBmp);

        for (Face face : faces) {
            Log.i(TAG, "FACE"+face.toString());

            Log.i(TAG, "Running detection on face " + currTimestamp);

            final RectF boundingBox = new RectF(face.getBoundingBox());

            // faceBB keeps the box in frame coordinates for cropping, while boundingBox is mapped
            // by matrix for the recognition's location.
            final RectF faceBB = new RectF(boundingBox);

            matrix.mapRect(boundingBox);

            // translates the face to origin and scales to fit input inference size
            float faceWidth = (float)TF_OD_API_INPUT_SIZE/faceBB.width();
            // The scale is set separately on each axis, so a box that is not square is stretched.
            // Example: a 112x150 box scales by 2.0 horizontally and about 1.49 vertically to fill
            // 224x224.
            float faceHeight = (float)TF_OD_API_INPUT_SIZE/faceBB.height();

            Matrix transformMatrix = new Matrix();
            // passing left top coordinates of the face boundaries to translate matrix
            transformMatrix.postTranslate(-faceBB.left, -faceBB.top);
            // scaling to the model input size
            transformMatrix.postScale((faceWidth), (faceHeight));
            canvas.drawBitmap(bitmap, transformMatrix, null);

            facePreview.setImageBitmap(faceBmp);

            String label = "";
            float confidence = -1f;
            int color = Color.BLUE;


            final long startTime = SystemClock.uptimeMillis();
            final List<Classifier.Recognition> results = detector.recognizeImage(faceBmp);
            lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;

            if (results.size() > 0) {
                Classifier.Recognition result = results.get(0);

                confidence = result.getConfidence();
                // Only a top result with confidence of at least 0.6 gives a label. Id "0" is drawn
                // green and any other id red. Below 0.6, the confidence goes back to -1 and the
                // label stays empty.
                if (confidence >= 0.6f) {
                    label = result.getTitle();
                    if (result.getId().equals("0")) {
                        color = Color.GREEN;
                    } else {
                        color = Color.RED;
                    }


                } else {
                    confidence = -1f;
                }
            }

            final Classifier.Recognition result = new Classifier.Recognition(
                    "0", label, confidence, boundingBox);

            result.setColor(color);
            result.setLocation(boundingBox);
            mappedRecognitions.add(result);

        }
    }

    /**
     * With a non-zero rotation, the image centre is moved to the origin, the image is rotated and
     * then re-centred on the destination; with 0 the identity is returned. Example: 640x480
     * source, 90 degrees, 480x640 destination: (0,0) becomes (-320,-240), then (240,-320), then
     * (480,0).
     */
    private Matrix createTransform(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation) {

        Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            // Translate so center of image is at origin.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);

            // Rotate around origin.
            matrix.postRotate(applyRotation);
        }

        if (applyRotation != 0) {
            // Translate back from origin centered reference to destination frame.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;
    }

}
