/*
 * Runs a camera preview that decodes barcodes with an ML Kit processor and turns each accepted
 * scan into a beep plus a local "decode" command broadcast. initialize reads the Volume option and
 * builds the camera source, which also starts the preview. start and onError restart the preview
 * on the existing source, stop halts it, and dispose releases the camera and the sound pool. A
 * shared lastScan timestamp limits accepted scans to one per second across all result batches.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.barcode.OverlayView;
import com.soldavan.player.json.Command;
import com.soldavan.player.mlkit.barcode.BarcodeScannerProcessor;
import com.soldavan.player.mlkit.common.CameraSource;
import com.soldavan.player.mlkit.common.CameraSourcePreview;
import com.soldavan.player.mlkit.common.GraphicOverlay;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BarcodeScannerView extends RelativeLayout implements RevelControl, Camera.ErrorCallback {
    private static final String TAG = BarcodeScannerView.class.getSimpleName();
    private final com.soldavan.player.json.Module module;
    private final Context context;
    private final SharedPreferences prefs;
    private final boolean isStarted = false;
    private boolean isAutoStart = true;
    /**
     * Null until createCameraSource runs, and set back to null when the preview fails to start.
     */
    private CameraSource mCameraSource = null;
    private final Handler mHandler;
    AudioManager audioManager;
    SoundPool soundPool;
    int beepId;
    /**
     * Scale taken from the Volume option and multiplied into the stream volume on each beep.
     */
    float volume = 1.0f;

    CameraSourcePreview preview;
    OverlayView overlayView;
    GraphicOverlay barcodeOverlay;
    BarcodeScannerProcessor barcodeScanningProcessor;

    // command wait time: 1 seconds
    long lastScan;
    boolean enableBeep = true;

    public BarcodeScannerView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        // Any message sent to this handler rebuilds the camera source, provided the preview view
        // was found.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage: ");
                if (preview != null) {
                    createCameraSource();
                }
            }
        };

        this.module = (com.soldavan.player.json.Module) module;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The pool holds a single playing stream at a time; the beep is loaded once here and
        // played later by its id.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        beepId = soundPool.load(context, R.raw.zxing_beep, 1);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.barcode_scanner_mlkit_view, this, true);


        preview = findViewById(R.id.sourcePreview);
        overlayView = findViewById(R.id.overlayView);
        barcodeOverlay = findViewById(R.id.barcodeOverlay);
    }

    private void createCameraSource() {
        // The camera facing is stored as a string preference with default "0"; a non-numeric value
        // throws NumberFormatException.
        int facing = Integer.parseInt(prefs.getString("pref_camera", "0"));
        mCameraSource = new CameraSource(context, barcodeOverlay);
        mCameraSource.setFacing(facing);
        // Camera errors come back to onError, which restarts the preview.
        mCameraSource.setErrorCallback(this);
        barcodeScanningProcessor = new BarcodeScannerProcessor(getContext());
        barcodeScanningProcessor.setBarcodeResultListener(getBarcodeResultListener());
        mCameraSource.setMachineLearningFrameProcessor(barcodeScanningProcessor);
        // Building the source also starts it.
        startCameraSource();
    }

    private void startCameraSource() {
        // The source and both views must exist; otherwise nothing starts and only a log line is
        // written.
        if (mCameraSource != null && preview != null && barcodeOverlay != null) {
            try {
                Log.d(TAG, "startCameraSource: ");
                preview.start(mCameraSource, barcodeOverlay);
            } catch (IOException e) {
                Log.d(TAG, "Unable to start camera source.", e);
                // After a failed start the source is dropped, so start and onError do nothing more
                // until createCameraSource builds a new one.
                mCameraSource.release();
                mCameraSource = null;
            }
        } else {
            Log.d(TAG, "startCameraSource: not started");
        }
    }


    public BarcodeScannerProcessor.BarcodeResultListener getBarcodeResultListener() {
        return new BarcodeScannerProcessor.BarcodeResultListener() {
            @Override
            public void onSuccess(List<Barcode> results, GraphicOverlay barcodeOverlay) {
                for (Barcode barcode : results) {
                    Log.d(TAG, "onSuccess: " + barcode.getRawValue());
                    Log.d(TAG, "onSuccess: " + barcode.getFormat());
                    Log.d(TAG, "onSuccess: " + barcode.getValueType());
                    // skip scans within 1 second of the last one
                    if (System.currentTimeMillis() - lastScan < 1000) continue;
                    // Because lastScan is updated inside the loop, only the first barcode of a
                    // batch can pass the one-second check.
                    lastScan = System.currentTimeMillis();
                    playBeep();
                    sendCommand(barcode.getRawValue());
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
    }


    public void playBeep() {

        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With the stream at 5 of 15 and an option scale of 0.6, the beep plays at 0.2 on both
        // channels.
        float volume = (actualVolume / maxVolume) * this.volume;
        // Priority 10, no loop, normal playback rate.
        soundPool.play(beepId, volume, volume, 10, 0, 1.0f);
    }

    private void sendCommand(String data) {
        Command command = new Command("decode", data);
        Intent intent = new Intent();
        // LocalBroadcastManager delivers the intent only to receivers registered in this process.
        intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        intent.putExtra("type", 200);
        intent.putExtra("cmd", command);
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
    public boolean isStarted() {
        return true;
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Options are read from the module given to the constructor. The Volume value is
        // multiplied by 100 and truncated, so "0.5" passes 50 to the scaling helper.
        for (com.soldavan.player.json.Option option : this.module.options) {
            if ("Volume".equals(option.name))
                volume = Utils.getScaledVolume((int) (Float.parseFloat(option.value) * 100));
        }
        // The camera source is built only when the layout supplied the preview view.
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
        // Only the preview is stopped; mCameraSource keeps its reference, so start can hand it to
        // the preview again.
        if (preview != null)
            preview.stop();
    }

    @Override
    public void dispose() {
        // The null check covers a source that was never built or was dropped after a failed start.
        if (mCameraSource != null) {
            mCameraSource.release();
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
    public void setAutoStart(boolean isAutoStart) {
        this.isAutoStart = isAutoStart;
    }

    @Override
    public void onError(int error, Camera mCamera) {
        // Stops the preview before starting it again on the same source.
        if (preview != null)
            preview.stop();
        startCameraSource();
    }

}
