/*
 * Runs a camera preview through a face detection processor and sends each detection result over a
 * Messenger as a flat integer array. initialize reads the volume option and, when the preview view
 * was found, builds the camera source with the preferred camera, attaches the result listener and
 * starts the preview. start and the camera error callback restart that same source. The first
 * result initializes the recognition library from the preview size. dispose detaches the listener
 * before it releases the camera, the library and the sound pool.
 */
package com.soldavan.player;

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

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.Option;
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

/**
 * Camera view that reports Dalbefen face detection results.
 */
public class VDFaceDetectionView extends RelativeLayout implements RevelControl, Camera.ErrorCallback {
    private static final String TAG = VDFaceDetectionView.class.getSimpleName();
    private final com.soldavan.player.json.Module module;

    private CameraSource mCameraSource = null;
    CameraSourcePreview preview;
    GraphicOverlay faceOverlay;
    VDFaceDetectionProcessor faceDetectionProcessor;
    private final Context context;

    private SharedPreferences prefs;
    private boolean isStarted = false;
    private boolean isAutoStart = true;

    private Messenger messenger;
    /**
     * Set once the first detection result has initialized the recognition library, and cleared by
     * dispose after the library is released.
     */
    boolean isVDInitialized = false;
    AudioManager audioManager;
    SoundPool soundPool;
    int beepId;
    float volume = 1;
    boolean enableBeep = true;
    /**
     * Any message rebuilds the camera source from scratch as long as the preview view exists; the
     * message contents are ignored.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(preview != null)
                createCameraSource();
        }
    };

    boolean commandSent = false;

    public VDFaceDetectionView(Context context, com.soldavan.player.api.Module module, Messenger messenger) {
        super(context);
        this.module = (com.soldavan.player.json.Module) module;
        this.messenger = messenger;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // At most one stream plays at a time. load works asynchronously, and beepId only
        // identifies the sound for later playback.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        beepId = soundPool.load(context, R.raw.zxing_beep, 1);
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService(service);
        li.inflate(R.layout.face_detection_mlkit_view, this, true);
        preview = (CameraSourcePreview) findViewById(R.id.sourcePreview);
        faceOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
        faceDetectionProcessor = new VDFaceDetectionProcessor(context);
    }

    private void createCameraSource() {
        // The preference holds the camera facing as a number string and falls back to "0" when
        // unset. A non-numeric value throws NumberFormatException here.
        String cameraNumber = prefs.getString("pref_camera", "0");
        int facing = Integer.parseInt(cameraNumber);
        mCameraSource = new CameraSource(context, faceOverlay);
        mCameraSource.setFacing(facing);
        mCameraSource.setErrorCallback(this);
        // A new listener object is made on each rebuild and attached before the processor is
        // handed to the source and the preview starts.
        faceDetectionProcessor.setFaceDetectionResultListener(getFaceDetectionResultListener());
        mCameraSource.setMachineLearningFrameProcessor(faceDetectionProcessor);
        startCameraSource();
    }

    private void startCameraSource() {
        if (mCameraSource == null || preview == null || faceOverlay == null) {
            Log.d(TAG, "startCameraSource: not started");
            return;
        }

        try {
            Log.d(TAG, "startCameraSource: ");
            // On failure the source is released and cleared, so later start calls only log until
            // createCameraSource builds a new one.
            preview.start(mCameraSource, faceOverlay);
        } catch (IOException e) {
            Log.d(TAG, "Unable to start camera source.", e);
            mCameraSource.release();
            mCameraSource = null;
        }
    }
    
    /**
     * Unboxes each element in order. A null element would throw NullPointerException.
     */
    public static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i).intValue();
        }
        return ret;
    }

    public VDFaceDetectionProcessor.FaceDetectionResultListener getFaceDetectionResultListener() {
        return new VDFaceDetectionProcessor.FaceDetectionResultListener() {
            @Override
            public void onSuccess(Bitmap image, List<FaceInfo> faces, GraphicOverlay mGraphicOverlay) {
                // Reading the preview size relies on mCameraSource, which createCameraSource set
                // before attaching this listener.
                if(!isVDInitialized) initializeVD();                
                Message message = Message.obtain();
                message.what = 0;
                // Example: two faces whose toIntArray each give k values produce 1 + 2k ints,
                // while one face gives just its k values with no count, and no faces still send an
                // empty array.
                ArrayList<Integer> intArray = new ArrayList<>();
                // With several faces the measurements are prefixed by the face count
                if (faces.size() > 1) {
                    intArray.add(faces.size());
                }
                for (FaceInfo info : faces) {
                    int[] infoIntArray = info.toIntArray();
                    for (int element : infoIntArray) {
                        intArray.add(element);
                    }                    
                }                
                Bundle bundle = new Bundle();
                bundle.putIntArray("FaceRecognitionMeasurements", convertIntegers(intArray));
                message.setData(bundle);
                try {
                    // A RemoteException is ignored, so a result that cannot be delivered is
                    // dropped without any retry.
                    messenger.send(message);
                } catch (RemoteException e) {
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
    }

    protected void initializeVD() {
        // The guard keeps the library from being initialized twice, even if this is called
        // directly.
        if(isVDInitialized) return;
        isVDInitialized = true;
        
        Parameters params = new Parameters(context);
        // The library is sized to the camera's preview frames, so the source must already have
        // chosen its preview size.
        params.imageHeight = mCameraSource.getPreviewSize().getHeight();
        params.imageWidth = mCameraSource.getPreviewSize().getWidth();      
        RecognitionAPI.initialize(params);
        Log.i(TAG, RecognitionAPI.getVersion());
        
        RecognitionAPI.setFaceRecognitionAPIOptions(1, 12);
        RecognitionAPI.setFaceRecognitionAPIOptions(6, 3);
    }
    
    /**
     * Delivery goes through LocalBroadcastManager and stays inside this app, so receivers must be
     * registered with that manager for the same action.
     */
    private void sendCommand(String centered) {
        Command data = new Command("facecentered", centered);
        final Intent countingIntent = new Intent();
        countingIntent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        countingIntent.putExtra("type", 200);
        countingIntent.putExtra("cmd", data);
        countingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(countingIntent);
    }

    /**
     * This control reports no name, z-index zero, no type, no options and no playlist.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getZIndex() {
        return 0;
    }

    @Override
    public ModuleType getType() {
        return null;
    }

    @Override
    public void initialize(com.soldavan.player.api.Module moduleSpec) {
        // Example: a Volume of 0.5 becomes 50 before scaling. Only the last Volume option counts,
        // and a non-numeric value throws NumberFormatException.
        for (Option o : module.options) {
            if ("Volume".equals(o.name)) {
                float volume = Float.parseFloat(o.value);
                this.volume = Utils.getScaledVolume((int) (volume * 100));                
            }
        }
        // The camera preview starts here rather than in start, provided the preview view was
        // inflated.
        if(preview != null)
          createCameraSource();        
    }

    @Override
    public void start() {
        // Restarts the existing source. If none was built, or it was cleared after a failure, this
        // only logs.
        startCameraSource();
    }

    @Override
    public void stop() {
        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    public void dispose() {
      // The listener is cleared first so that no result initializes the library or sends a message
      // while resources are being released.
      faceDetectionProcessor.setFaceDetectionResultListener(null);
      if (mCameraSource != null) {
        mCameraSource.release();
      }
      if(isVDInitialized) {
        RecognitionAPI.release();        
        isVDInitialized = false;
      }
      if(soundPool != null)
        soundPool.release();
    }

    @Override
    public boolean isAutoStart() {
        return this.isAutoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.isAutoStart = autoStart;
    }

    @Override
    public boolean isStarted() {
        // Reports started no matter whether start or stop was called.
        return true;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return null;
    }

    @Override
    public Playlist getPlaylist() {
        return null;
    }

    @Override
    public void onError(int i, Camera camera) {
        if (preview != null) {
            preview.stop();
        }
        startCameraSource();
    }
}
