/*
 * Streams face measurements to a Messenger. Camera frames go through a face-detection processor,
 * and each result list is flattened into an int array and sent as an ACTION_MEASUREMENTS_UPDATED
 * message. The recognition library is initialized lazily on the first result, when the camera
 * source exists and has a preview size. initialize() reads the volume option, then builds and
 * starts the camera. dispose() detaches the listener and releases the camera, and also the
 * recognition library if it was initialized.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.Module;
import com.soldavan.player.mlkit.common.CameraSource;
import com.soldavan.player.mlkit.common.CameraSourcePreview;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.dalbefen.VDFaceDetectionProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dalbefen.Lib.FaceInfo;
import dalbefen.Lib.Parameters;
import dalbefen.Lib.RecognitionAPI;
import dalbefen.Lib.service.VDFaceRecognition;

public class VDFaceDetectionView extends RelativeLayout implements RevelControl,
        Camera.ErrorCallback {
    private static final String TAG = "VDFaceDetectionView";
    private final Module module;
    private final Context context;
    private final SharedPreferences prefs;
    private final boolean isStarted = false;
    AudioManager audioManager;
    SoundPool soundPool;
    int beepId;
    CameraSourcePreview preview;
    GraphicOverlay faceOverlay;
    private boolean isAutoStart = true;
    private CameraSource mCameraSource = null;
    /**
     * Guards one-time setup of RecognitionAPI. It is set on the first frame and cleared in
     * dispose, so a later frame would run the setup again.
     */
    boolean isVDInitialized = false;
    VDFaceDetectionProcessor faceDetectionProcessor;
    private final Messenger messenger;
    /**
     * Scaled volume taken from the Volume option, set in initialize().
     */
    float volume = 1.0f;
    boolean enableBeep = true;
    long lastScan;
    boolean commandSent = false;
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (preview != null)
                createCameraSource();
        }
    };

    public VDFaceDetectionView(Context context, com.soldavan.player.api.Module module, Messenger messenger) {
        super(context);
        this.module = (Module) module;
        this.messenger = messenger;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        beepId = soundPool.load(context, R.raw.zxing_beep, 1);
        LayoutInflater inflater = (LayoutInflater)this.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.face_detection_mlkit_view, this,
                true);
        preview = findViewById(R.id.sourcePreview);
        faceOverlay = findViewById(R.id.faceOverlay);
        faceDetectionProcessor =
                new VDFaceDetectionProcessor(context);
    }

    /**
     * Unboxes into a new int array with the same length and order; a null element throws
     * NullPointerException during unboxing.
     */
    public static int [] convertIntegers(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    private void createCameraSource() {
        int facing = Integer.parseInt(prefs.getString("pref_camera",
                "0"));
        mCameraSource = new CameraSource(context, faceOverlay);
        mCameraSource.setFacing(facing);

        mCameraSource.setErrorCallback(this);
        faceDetectionProcessor.setFaceDetectionResultListener(getFaceDetectionResultListener());


        mCameraSource.setMachineLearningFrameProcessor(faceDetectionProcessor);
        // Unlike the pose overlay, this starts the camera whether or not auto-start is enabled.
        startCameraSource();


    }

    private void startCameraSource() {
        if (mCameraSource != null && preview != null && faceOverlay != null) {
            try {
                Log.d(TAG, "startCameraSource: ");
                preview.start(mCameraSource, faceOverlay);
            } catch (IOException e) {
                Log.d(TAG, "Unable to start camera source.", e);
                // On failure the source is dropped, so start() and onError only log until the
                // camera source is built again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
        else {
            Log.d(TAG, "startCameraSource: not started");
        }
    }

    public VDFaceDetectionProcessor.FaceDetectionResultListener getFaceDetectionResultListener() {
        return new VDFaceDetectionProcessor.FaceDetectionResultListener() {
            @Override
            public void onSuccess(
                    Bitmap originalCameraImage,
                    List<FaceInfo> faces,
                    GraphicOverlay graphicOverlay) {
                // Setup runs on the first delivered frame, when mCameraSource is running and its
                // preview size is available.
                if (!isVDInitialized)
                    initializeVD();
                // Sends the recognition results in a message to the messenger
                Message faceRecognitionMessage = Message.obtain();
                faceRecognitionMessage.what = VDFaceRecognition.ACTION_MEASUREMENTS_UPDATED;

                ArrayList<Integer> attributes = new ArrayList<>();
                // The face count is prepended only when there are at least two faces. Two faces
                // yielding k ints each give [2, face1..., face2...] of length 2k + 1. One face
                // gives just its k ints, and no faces give an empty array.
                if (faces.size() > 1)
                    attributes.add(faces.size());
                for(FaceInfo face : faces) {
                    for (int attr : face.toIntArray())
                        attributes.add(attr);
                }
                Bundle b = new Bundle();

                b.putIntArray("FaceRecognitionMeasurements",
                        convertIntegers(attributes));
                faceRecognitionMessage.setData(b);
                try {
                    // A RemoteException silently drops this frame's message; the next frame sends
                    // a fresh one.
                    messenger.send(faceRecognitionMessage);
                } catch (RemoteException e) {
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
    }

    protected void initializeVD() {

        // The flag is set before the library calls, so a later frame cannot repeat initialization
        // even if a call below throws.
        if (isVDInitialized)
            return;
        isVDInitialized = true;
        // Image size follows the size of the camera preview
        Parameters initParams = new Parameters(context);
        // Reads the preview size from mCameraSource, so this must not run before
        // createCameraSource has built and started it.
        initParams.imageHeight = mCameraSource.getPreviewSize().getHeight();
        initParams.imageWidth = mCameraSource.getPreviewSize().getWidth();

        // API initialization
        RecognitionAPI.initialize(initParams);
        Log.i(TAG, RecognitionAPI.getVersion());

        // Specifying the API options
        RecognitionAPI.setFaceRecognitionAPIOptions(1, 12);

        RecognitionAPI.setFaceRecognitionAPIOptions(6, 3);
    }

    private void sendCommand(String code)
    {
        // Wraps the code in a facecentered command and sends it as a local broadcast with type
        // 200. Only receivers registered in this process for that action receive it.
        Command cmd = new Command("facecentered",
                code);
        Intent intent = new Intent();
        intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        intent.putExtra("type", 200);
        intent.putExtra("cmd", cmd);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
    public void initialize(com.soldavan.player.api.Module moduleInstance) {
        // Options come from the constructor's module; the argument is not read.
        for(com.soldavan.player.json.Option option : module.options) {
            if ("Volume".equals(option.name)) {
                // Volume is a fraction string scaled to a percentage, e.g. "0.5" becomes 50 before
                // Utils.getScaledVolume; a non-numeric value throws NumberFormatException.
                int scaledVolume = (int)(Float.parseFloat(option.value) * 100);
                volume = Utils.getScaledVolume(scaledVolume);
            }
        }
        if (preview != null) {
            createCameraSource();
        }

    }

    @Override
    public void start() {
        startCameraSource();
    }

    @Override
    public void stop() {
        if (preview != null)
            preview.stop();
    }

    @Override
    public void dispose() {
        // The listener is detached first, so frames still in flight do not call initializeVD or
        // send messages while the camera and library are released.
        faceDetectionProcessor.setFaceDetectionResultListener(null);
        if (mCameraSource != null) {
            mCameraSource.release();
        }
        // The library is released only if it was set up, and the flag is cleared so setup would
        // run again on a later frame.
        if (isVDInitialized) {
            RecognitionAPI.release();
            isVDInitialized = false;
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    @Override
    public boolean isAutoStart() {
        return isAutoStart;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void setAutoStart(boolean isAutoStart) {
        this.isAutoStart = isAutoStart;
    }

    @Override
    public void onError(int error, Camera camera) {
        // On a camera error the preview is stopped and the existing camera source is reopened.
        if (preview != null)
            preview.stop();
        startCameraSource();
    }
}
