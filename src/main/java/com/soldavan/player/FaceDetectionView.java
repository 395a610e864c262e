/*
 * Shows a live camera preview with a face overlay and reports the faces it sees to the rest of the
 * app. initialize, or any message to the handler, builds a CameraSource whose frames go to a
 * FaceDetectionProcessor. The processor's success callback maps each face box into overlay
 * coordinates, checks whether the face is centered and labelled "mask", and broadcasts the list as
 * JSON in a "facedetection" Command through LocalBroadcastManager, at most once a second. When a
 * preview size is chosen, a TensorFlow Lite classifier is loaded from the app assets. Camera
 * errors stop the preview and start the same source again, and dispose releases the preview and
 * the sound pool.
 */
package com.soldavan.player;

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
 * Serves as a player module through RevelControl and is registered as the camera's error callback;
 * its preview-size callback is where the classifier gets loaded.
 */
public class FaceDetectionView extends RelativeLayout implements RevelControl, Camera.ErrorCallback, CameraSource.PreviewSizeChosenCallback {
    private static final String TAG = FaceDetectionView.class.getSimpleName();

    private final Context context;
    private final com.soldavan.player.json.Module module;
    CameraSourcePreview preview;
    GraphicOverlay faceOverlay;
    ImageView facePreview;
    AudioManager audioManager;
    SoundPool soundPool;
    FaceDetectionProcessor faceDetectionProcessor;
    /**
     * Wall-clock time in milliseconds of the last broadcast; because it starts at 0, the first
     * detection result is always sent.
     */
    long lastScan;
    protected int previewWidth = 0;
    protected int previewHeight = 0;
    /**
     * Side length in pixels of the square classifier input; faceBmp is allocated at this size and
     * face crops are scaled to fill it.
     */
    private static final int TF_OD_API_INPUT_SIZE = 224;
    private static final boolean TF_OD_API_IS_QUANTIZED = false;
    private static final String TF_OD_API_MODEL_FILE = "mask_detector.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/mask_labelmap.txt";
    private Classifier detector;
    private Integer sensorOrientation;

    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;

    private static final boolean MAINTAIN_ASPECT = false;

    private long lastProcessingTimeMs;
    private Bitmap croppedBitmap = null;
    private Bitmap cropCopyBitmap = null;
    private Bitmap portraitBmp = null;
    private Bitmap faceBmp = null;
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;

    /**
     * Read by createCameraSource, so setAutoStart only changes behaviour if it is called before
     * initialize.
     */
    private boolean isAutoStart = true;
    /**
     * Replaced by each createCameraSource call and set to null when starting fails, after which
     * start calls only log until a new source is built.
     */
    private CameraSource mCameraSource = null;
    // Recreates the camera source on any message while the preview exists
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (preview != null) {
                createCameraSource();
            }
        }
    };
    private SharedPreferences prefs;

    public FaceDetectionView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        // The cast requires the caller to pass the JSON-backed Module implementation; any other
        // Module type throws ClassCastException here.
        this.module = (com.soldavan.player.json.Module) module;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Plays one stream at a time on the music stream; the beep loaded next is kept by its
        // sample id in beepId.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        beepId = soundPool.load(context, R.raw.zxing_beep, 1);
        // Allocated once and reused as the canvas target for each face crop handed to the
        // classifier.
        faceBmp = Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout (third argument true) is what lets the findViewById calls below
        // find the preview, overlay and image views.
        inflater.inflate(R.layout.face_detection_mlkit_view, this, true);
        // get ui controls
        preview = (CameraSourcePreview) findViewById(R.id.sourcePreview);
        faceOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        facePreview = (ImageView) findViewById(R.id.facePreview);
        // initialize
        faceDetectionProcessor = new FaceDetectionProcessor(context);
    }

    int beepId;

    private void createCameraSource() {
        // The preference holds the camera id as a string; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int cameraId = Integer.parseInt(prefs.getString("pref_camera", "0"));

        mCameraSource = new CameraSource(context, faceOverlay);
        mCameraSource.setFacing(cameraId);
        mCameraSource.setErrorCallback(this);
        // A new listener object is created each time the camera source is rebuilt.
        faceDetectionProcessor.setFaceDetectionResultListener(getFaceDetectionResultListener());
        mCameraSource.setMachineLearningFrameProcessor(faceDetectionProcessor);

        // When auto-start is off, the source is built here but only started by a later start call.
        if (isAutoStart) {
            startCameraSource();
        }
    }

    /**
     * Needs the source, preview and overlay all present; if preview.start throws IOException, the
     * source is released and dropped so it is not handed to the preview again.
     */
    private void startCameraSource() {
        if (mCameraSource != null && preview != null && faceOverlay != null) {
            try {
                Log.d(TAG, "startCameraSource: ");
                preview.start(mCameraSource, faceOverlay);
            } catch (IOException e) {
                Log.d(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
        else {
            Log.d(TAG, "startCameraSource: not started");
        }
    }


    /**
     * Each face in a result becomes one JSON object with its tracking id, centered flag, mask flag
     * and overlay-space box string, for example
     * [{"id":3,"centered":false,"mask":true,"boundingBox":"[10.0,20.0][110.0,140.0]"}].
     */
    public FaceDetectionProcessor.FaceDetectionResultListener getFaceDetectionResultListener() {
        return new FaceDetectionProcessor.FaceDetectionResultListener() {
            @Override
            public void onSuccess(Bitmap bmp, List<Face> faces, GraphicOverlay graphicOverlay, Map<Face, Classifier.Recognition> mapResults) {
                JSONArray usersData = new JSONArray();
                try {
                    for (Face face : faces) {
                        RectF boundingBox = new RectF(face.getBoundingBox());
                        // Maps the box from frame coordinates into the overlay's coordinates,
                        // which is the space isCentered compares against this view's size.
                        graphicOverlay.getTransformationMatrix().mapRect(boundingBox);


                        JSONObject output = new JSONObject();
                        output.put("id", face.getTrackingId());
                        output.put("centered", isCentered(boundingBox));
                        // True only when the processor supplied a recognition for this face whose
                        // title is exactly "mask"; faces missing from the map report false.
                        output.put("mask", mapResults.containsKey(face) && "mask".equals(mapResults.get(face).getTitle()));
                        output.put("boundingBox", boundingBox.toShortString());
                        usersData.put(output);
                    }
                } catch (JSONException ex) {
                }
                // send at most one update per second
                if (System.currentTimeMillis() - lastScan > 1000) {
                    // Results arriving within 1000 ms of the last broadcast are built and then
                    // discarded, so listeners see only one frame's faces per second. An empty face
                    // list is still sent as [] once the window has passed.
                    lastScan = System.currentTimeMillis();
                    onSendCommand(usersData.toString());
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
    }

    /**
     * Centered means a box width strictly between 400 and 500 px and a center within 20 px of this
     * view's center on both axes. For a 1080x1920 view the center is (540, 960): a 450-wide box
     * centered at (552, 948) passes, while one at (565, 960) fails on x.
     */
    private boolean isCentered(RectF rect) {
        if (rect.width() > 400 && rect.width() < 500) {
            if (Math.abs(rect.centerX() - (float) getWidth() / 2.0f) < 20) {
                if (Math.abs(rect.centerY() - (float) getHeight() / 2.0f) < 20) {
                    Log.d(TAG, "Centered");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps the JSON under the "facedetection" command name and sends it with type 200 as a local
     * broadcast, so only receivers registered with LocalBroadcastManager in this app process see
     * it.
     */
    private void onSendCommand(String state) {
        String command = "facedetection";
        String data = state;
        Command cmd = new Command(command, data);

        Intent bIntent = new Intent();
        bIntent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        bIntent.putExtra("type", 200);
        bIntent.putExtra("cmd", cmd);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);
    }

    /**
     * The module argument is not read; the view keeps the one given to its constructor.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // do nothing if preview not set.
        if (preview != null)
        createCameraSource();
    }

    @Override
    public void start() {
        startCameraSource();
    }

    /**
     * Only the preview is stopped; mCameraSource is kept, so start hands the same source back to
     * the preview.
     */
    @Override
    public void stop() {
        if (preview != null)
            preview.stop();
    }

    /**
     * Frees the preview and the SoundPool, after which beepId no longer refers to a loaded sample.
     */
    @Override
    public void dispose() {
        if (preview != null)
            preview.release();
        if (soundPool != null)
            soundPool.release();
    }

    @Override
    public ModuleType getType() {
        return null;
    }

    @Override
    public int getZIndex() {
        return 0;
    }

    @Override
    public boolean isAutoStart() {
        return isAutoStart;
    }

    @Override
    public void setAutoStart(boolean autostart) {
        this.isAutoStart = autostart;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Playlist getPlaylist() {
        return null;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return null;
    }

    /**
     * Any camera error stops the preview and starts the current source again; if that start fails,
     * the source is released and set to null.
     */
    @Override
    public void onError(int i, Camera camera) {
        if (preview != null)
            preview.stop();
        startCameraSource();
    }

    /**
     * Runs each time a preview size is chosen and loads the mask classifier from assets with a
     * 224x224 unquantized input. The size is only logged and the second argument is not read. On
     * IOException, detector keeps its previous value, which is null the first time.
     */
    @Override
    public void onPreviewSizeChosen(Size size, int i) {
        Log.d(TAG, size.toString());
        try {
            detector =
                    TFLiteObjectDetectionAPIModel.create(
                            getContext().getAssets(),
                            TF_OD_API_MODEL_FILE,
                            TF_OD_API_LABELS_FILE,
                            TF_OD_API_INPUT_SIZE,
                            TF_OD_API_IS_QUANTIZED);
        } catch (IOException e) {
            Log.e(TAG, "Exception initializing classifier!", e);
        }
    }

    /**
     * Returns at once for an empty face list or a null frame; otherwise each face is cut out of
     * the frame, scaled into faceBmp, shown in facePreview and run through detector.
     */
    private void onFacesDetected(long currTimestamp, List<Face> faces, Bitmap bmp, Matrix transform) {
        if (faces.size() == 0 || bmp == null)
            return;
        final List<Classifier.Recognition> mappedRecognitions =
                new LinkedList<Classifier.Recognition>();
        final Canvas canvas = new Canvas(faceBmp);
        for (Face face : faces) {
            Log.i(TAG, "FACE" + face.toString());
            Log.i(TAG, "Running detection on face " + currTimestamp);
            RectF boundingBox = new RectF(face.getBoundingBox());
            RectF faceBB = new RectF(boundingBox);
            transform.mapRect(boundingBox);
            // scale the face region to the model input size
            float scaleX = TF_OD_API_INPUT_SIZE / faceBB.width();
            float scaleY = TF_OD_API_INPUT_SIZE / faceBB.height();
            Matrix transformMatrix = new Matrix();
            // Translating by the box's top-left and then scaling puts that corner at the origin.
            // For example, a 112x160 box at (50, 40) gets scaleX 2.0 and scaleY 1.4, so the face
            // fills the 224x224 bitmap.
            transformMatrix.postTranslate(-faceBB.left, -faceBB.top);
            transformMatrix.postScale(scaleX, scaleY);
            canvas.drawBitmap(bmp, transformMatrix, null);
            facePreview.setImageBitmap(faceBmp);
            String label = "";
            Integer color = Color.BLUE;
            float confidence = -1f;
            long startTime = SystemClock.uptimeMillis();
            final List<Classifier.Recognition> resultsAux = detector.recognizeImage(faceBmp);
            lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;
            if (resultsAux.size() > 0) {

                Classifier.Recognition result = resultsAux.get(0);

                float conf = result.getConfidence();
                // Only the first recognition is read, and only at confidence 0.6 or more: id "0"
                // gives green and any other id red. Below that threshold the label stays empty,
                // the confidence stays -1 and the colour stays blue.
                if (conf >= 0.6f) {
                    confidence = conf;
                    label = result.getTitle();
                    if (result.getId().equals("0")) {
                        color = Color.GREEN;
                    } else {
                        color = Color.RED;
                    }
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
     * Rotates about the centres: the source centre is moved to the origin, rotated by
     * applyRotation degrees, then moved to the destination centre, and with zero rotation the
     * identity is returned. For src 640x480, dst 480x640 and 90 degrees, the point (0,0) goes to
     * (-320,-240), then (240,-320), then (480,0).
     */
    private Matrix createTransform(
            final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight, final int applyRotation) {

        Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }

        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;
    }

}
