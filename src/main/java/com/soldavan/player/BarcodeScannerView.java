/*
 * Scans barcodes with the camera through an ML Kit frame processor and, after a beep, broadcasts
 * each decoded value locally as a "decode" command. initialize reads the beep volume from the
 * module's JSON options and builds the camera source. createCameraSource picks the camera from the
 * pref_camera preference, attaches the result listener and starts the preview. start reuses the
 * existing source, stop halts the preview, and a camera error stops and restarts it.
 */
package com.soldavan.player;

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

import com.google.mlkit.vision.barcode.Barcode;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.barcode.OverlayView;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.Option;
import com.soldavan.player.mlkit.barcode.BarcodeScannerProcessor;
import com.soldavan.player.mlkit.common.CameraSource;
import com.soldavan.player.mlkit.common.CameraSourcePreview;
import com.soldavan.player.mlkit.common.GraphicOverlay;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BarcodeScannerView extends RelativeLayout implements //
	RevelControl,//
	Camera.ErrorCallback {
	private final static String TAG = "BarcodeScannerView";

	private final com.soldavan.player.json.Module module;

	AudioManager audioManager;
	int beepId;
	SoundPool soundPool;
	private SharedPreferences prefs;	
	private final Context context;
	float volume = 1.0f;
	boolean enableBeep = true;

	private boolean isStarted = false;
	private boolean isAutoStart = true;

	private CameraSource mCameraSource = null;
	CameraSourcePreview preview;
	OverlayView overlayView;
	GraphicOverlay barcodeOverlay;
	long lastScan;
	BarcodeScannerProcessor barcodeScanningProcessor;
	/**
	 * Any message, whatever its what value, rebuilds the camera source from scratch when the
	 * preview view exists.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			Log.d(TAG, "handleMessage: ");
			if (preview != null) {
				createCameraSource();
			}
		}
	};

	public BarcodeScannerView(Context context, Module module) {
		super(context);
		// The module must be the JSON implementation; any other Module makes this cast throw
		// ClassCastException.
		this.module = (com.soldavan.player.json.Module) module;
		this.context = context;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// With one stream at most one beep sounds at a time, on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		// Loading is asynchronous, so a beep requested before it finishes may not be heard.
		beepId = soundPool.load(context, R.raw.zxing_beep, 1);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.barcode_scanner_mlkit_view, this, true);


		preview = findViewById(R.id.sourcePreview);
		overlayView = findViewById(R.id.overlayView);
		barcodeOverlay = findViewById(R.id.barcodeOverlay);
	}

	private void createCameraSource() {
		// The camera choice is stored as a string, default "0"; a non-numeric value makes parseInt
		// throw.
		int facing = Integer.parseInt(prefs.getString("pref_camera", "0"));
		// Each call builds a new source and a new processor, then starts the preview with them.
		mCameraSource = new CameraSource(context, barcodeOverlay);
		mCameraSource.setFacing(facing);
		mCameraSource.setErrorCallback(this);

		// Create a new instance of the frame processor.
		barcodeScanningProcessor = new BarcodeScannerProcessor(getContext());
		barcodeScanningProcessor.setBarcodeResultListener(getBarcodeResultListener());
		mCameraSource.setMachineLearningFrameProcessor(barcodeScanningProcessor);

		startCameraSource();
	}

	private void startCameraSource() {
		// If the preview fails to start, the source is released and set to null, so later start()
		// calls only log until createCameraSource runs again.
		if (mCameraSource != null && preview != null && barcodeOverlay != null) {
			try {
				Log.d(TAG, "startCameraSource: ");
				preview.start(mCameraSource, barcodeOverlay);
			} catch (IOException e) {
				Log.d(TAG, "Unable to start camera source.", e);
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
			public void onSuccess(List<Barcode> barcodeList, GraphicOverlay graphicOverla) {
				for (Barcode barcode : barcodeList) {
					Log.d(TAG, "onSuccess: " + barcode.getRawValue());
					Log.d(TAG, "onSuccess: " + barcode.getFormat());
					Log.d(TAG, "onSuccess: " + barcode.getValueType());
					// avoid double scanning. If not in 1 second, scan again
					if (System.currentTimeMillis() - lastScan < 1000) {
						continue;
					}
					lastScan = System.currentTimeMillis();
					playBeep();
					sendCommand(barcode.getRawValue());
				}
			}

			@Override
			public void onFailure(Exception e) {
				// Failures are ignored
			}
		};
	}

	public void playBeep() {
		AudioManager mgr = audioManager;
		// The cast makes this a float division: stream volume 6 of 15 gives 0.4, and with volume
		// 0.5 each channel plays at 0.2.
		float streamVolume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(beepId, streamVolume * volume, streamVolume * volume, 10, 0, 1.0f);
	}

	private void sendCommand(String msg) {
		Command cmd = new Command("decode", msg);
		Intent update = new Intent();
		update.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
		// The action together with type 200 lets local receivers tell a scanned value from other
		// processed messages.
		update.putExtra("type", 200);
		update.putExtra("cmd", cmd);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(update);
	}

	@Override
	public void dispose() {
		if (mCameraSource != null) {
			mCameraSource.release();
		}
		if (soundPool != null) {
			soundPool.release();
		}
	}

	@Override
	public String getName() {
		return null;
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
	public ModuleType getType() {
		return null;
	}

	@Override
	public int getZIndex() {
		return 0;
	}

	@Override
	public void initialize(Module m) {
		for (Option option : module.options) {		
			if ("Volume".equals(option.name)) {						
				// The option value is read as a fraction: "0.5" becomes 50 before it is scaled
				// into the beep volume.
				volume = Utils.getScaledVolume((int) (Float.parseFloat(option.value) * 100));
			}
		}
		if (preview != null) {
			createCameraSource();		
		}
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public void start() {
		// This reuses the current source; if none exists, only a log line is written.
		startCameraSource();
	}

	@Override
	public void stop() {
		if (preview != null) {
			preview.stop();
		}
	}

	@Override
	public boolean isAutoStart() {
		return isAutoStart;
	}

	@Override
	public void setAutoStart(boolean startOnLoad) {
		this.isAutoStart = startOnLoad;
	}

	@Override
	public void onError(int error, Camera camera) {
		// On a camera error the preview is stopped and restarted with the same source.
		if (preview != null) {
			preview.stop();
		}
		startCameraSource();
	}
}
