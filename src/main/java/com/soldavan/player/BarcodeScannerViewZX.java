/*
 * Decodes barcodes from camera preview frames with ZXing on a separate thread and broadcasts each
 * result locally as a "decode" command. start creates the CameraManager and either opens the
 * camera at once, when the surface already exists, or waits for surfaceCreated. initCamera opens
 * the driver and creates CaptureActivityHandler, which starts the decode thread and the preview.
 * Frames then cycle as messages: the handler requests one preview frame for the decode thread,
 * DecodeHandler decodes it and replies decode_succeeded or decode_failed, a failure requests the
 * next frame at once, and a success calls handleDecode, which broadcasts and asks for a restart
 * after 250 ms. stop ends this loop and closes the camera.
 */
package com.soldavan.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.barcode.CameraManager;
import com.soldavan.player.barcode.ViewfinderView;
import com.soldavan.player.json.Command;
import com.soldavan.player.view.internal.ViewfinderResultPointCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class BarcodeScannerViewZX extends RelativeLayout implements //
	RevelControl,//
	SurfaceHolder.Callback,//
	MediaPlayer.OnErrorListener,//
	Camera.ErrorCallback {
	private static final String TAG = "BarcodeScannerViewZX";

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private boolean hasSurface = false;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	/**
	 * Holds a result that arrived before the handler existed, until decodeOrStoreSavedBitmap can
	 * send it.
	 */
	private Result savedResultToShow;
	private boolean autoStart = true;
	/**
	 * The module's width and height are handed to each CameraManager that start creates.
	 */
	private final Point moduleSize;
	private final Context context;
	private CameraManager cameraManager;
	int mDefaultCameraId;

	public BarcodeScannerViewZX(Context context, Module module) {
		super(context);
		this.context = context;
		this.moduleSize = new Point(module.getWidth(), module.getHeight());

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.barcode_scanner, this, true);
	}

	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		viewfinderView.toggle();

		Command cmd = new Command("decode", rawResult.getText());
		Intent update = new Intent();
		update.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
		update.putExtra("type", 200);
		update.putExtra("cmd", cmd);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(update);
		// The restart takes effect because decode_succeeded has just set the handler's state to
		// SUCCESS, which restartPreviewAndDecode requires.
		restartPreviewAfterDelay(250l);
	}

	/**
	 * Sends a message to the {@link #handler} to restart the preview after a
	 * short delay.
	 * 
	 * @param delayMS
	 *            How long to delay restarting the preview, in milliseconds.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		// Before the camera is initialised, or after stop() clears the handler, this does nothing.
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// Guards against opening twice, for example when surfaceCreated arrives after start() has
		// already initialised the camera.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// Creating the handler starts the preview, which can also throw a
			// RuntimeException.
			if (handler == null) {
				// A leftover handler is reused; stop() sets it to null, so each start after a stop
				// builds a new handler with a new decode thread.
				handler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
			}
			// With null arguments this only delivers a result stored before the handler existed.
			decodeOrStoreSavedBitmap(null, null);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
		} catch (RuntimeException e) {
			// After either failure the handler stays null, so restart requests are ignored until
			// the next start().
			Log.w(TAG, "Unexpected error initializing camera", e);
		}
	}

	/**
	 * Without a handler the result is stored, replacing any earlier one, and a null result clears
	 * it; with a handler the new or stored result is sent as decode_succeeded and the store is
	 * cleared.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		// Bitmap isn't used
		if (handler == null) {
			savedResultToShow = result;
		} else {
			if (result != null) {
				savedResultToShow = result;
			}
			if (savedResultToShow != null) {
				Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged; initCamera then throws IllegalStateException for it.
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// hasSurface stops repeated callbacks from initialising twice; surfaceDestroyed clears it.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void dispose() {
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Iterator<? extends Option> getOptions() {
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
	public void initialize(Module module) {
		
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public void start() {
		// Each start builds a new CameraManager, which the decode thread also reads through the
		// cameraManager field.
		cameraManager = new CameraManager(context, moduleSize);
		cameraManager.setErrorCallback(this);

		viewfinderView = findViewById(R.id.viewfinderView);
		viewfinderView.setCameraManager(cameraManager);
		SurfaceView surfaceView = findViewById(R.id.surfaceView1);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The surface still exists, so surfaceCreated() won't be called;
			// init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}
		// When the camera is still waiting for the surface there is no handler yet, so this
		// request is dropped.
		restartPreviewAfterDelay(0L);
	}

	@Override
	public void stop() {
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		// cameraManager is created only in start(), so calling stop() before any start() throws
		// NullPointerException.
		cameraManager.closeDriver();
		// With a live surface the callback stays installed, so a later surfaceDestroyed still
		// clears hasSurface.
		if (!hasSurface) {
			SurfaceView surfaceView = findViewById(R.id.surfaceView1);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
	}

	@Override
	public boolean isAutoStart() {
		return autoStart;
	}

	@Override
	public void setAutoStart(boolean startOnLoad) {
		this.autoStart = startOnLoad;
	}

	@Override
	public void onError(int error, Camera camera) {
		// A camera error tears down the handler and camera and rebuilds both with a new
		// CameraManager.
		stop();
		start();
	}

	/**
	 * Runs the decode cycle on the main side and tracks its State. It reaches the view and the
	 * camera manager through weak references, so messages arriving after either is gone are
	 * dropped.
	 */
	static class CaptureActivityHandler extends Handler {
		private static final String TAG = "CaptureActivityHandler";

		private final WeakReference<BarcodeScannerViewZX> view;
		private final DecodeThread decodeThread;
		private final WeakReference<CameraManager> cameraManager;
		private State state;

		CaptureActivityHandler(BarcodeScannerViewZX zxing, Collection<BarcodeFormat> decodeFormats,
				Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
			view = new WeakReference<BarcodeScannerViewZX>(zxing);
			decodeThread = new DecodeThread(zxing, decodeFormats, baseHints, characterSet, new ViewfinderResultPointCallback(
					zxing));

			decodeThread.start();
			// Starting in SUCCESS lets the restartPreviewAndDecode call below pass its check and
			// request the first frame.
			state = State.SUCCESS;

			// Start ourselves capturing previews and decoding.
			this.cameraManager = new WeakReference<CameraManager>(cameraManager);
			// The preview must be running before the first frame is requested.
			cameraManager.startPreview();
			restartPreviewAndDecode();
		}

		@Override
		public void handleMessage(Message message) {
			BarcodeScannerViewZX zxing = view.get();
			if (zxing == null) {
				return;
			}
			switch (message.what) {
			case R.id.restart_preview:
				Log.d(TAG, "Got restart preview message");
				restartPreviewAndDecode();
				break;
			case R.id.decode_succeeded:
				Log.d(TAG, "Got decode succeeded message");
				state = State.SUCCESS;
				Bundle bundle = message.getData();
				Bitmap barcode = null;
				float scaleFactor = 1.0f;
				if (bundle != null) {
					byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
					if (compressedBitmap != null) {
						barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
						// Mutable copy:
						barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
					}
					// getFloat returns 0 when the key is absent, so this replaces the 1.0 default
					// in that case.
					scaleFactor = bundle.getFloat("barcode_scaled_factor");
				}
				zxing.handleDecode((Result) message.obj, barcode, scaleFactor);
				break;
			case R.id.decode_failed:
				// We're decoding as fast as possible, so when one decode fails,
				// start another.
				state = State.PREVIEW;
				CameraManager cameraManager = this.cameraManager.get();
				if (cameraManager != null) {
					// Requesting the next frame straight away keeps decoding as long as results
					// fail.
					cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				}
				break;
			// This message is only logged.
			case R.id.return_scan_result:
				Log.d(TAG, "Got return scan result message");
				break;
			}
		}

		/**
		 * DONE makes any queued restart_preview a no-op, since restartPreviewAndDecode acts only
		 * in SUCCESS. The decode thread is asked to quit and waited on for at most 500 ms, and
		 * queued results are removed so handleDecode cannot run after stop.
		 */
		public void quitSynchronously() {
			state = State.DONE;
			CameraManager cameraManager = this.cameraManager.get();
			if (cameraManager != null) {
				cameraManager.stopPreview();
			}
			Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
			quit.sendToTarget();
			try {
				// Wait at most half a second
				decodeThread.join(500L);
			} catch (InterruptedException e) {
				// continue
			}
			// Be absolutely sure we don't send any queued up messages
			removeMessages(R.id.decode_succeeded);
			removeMessages(R.id.decode_failed);
		}

		/**
		 * Only from SUCCESS does this move to PREVIEW and request one frame, so a restart while a
		 * frame is pending or after quitting requests nothing.
		 */
		private void restartPreviewAndDecode() {
			if (state == State.SUCCESS) {
				state = State.PREVIEW;
				CameraManager cameraManager = this.cameraManager.get();
				if (cameraManager != null) {
					cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				}
				view.get();
			}
		}

	}

	/**
	 * PREVIEW means a frame is being decoded, SUCCESS that a result was delivered and a restart
	 * may follow, DONE that the cycle has quit.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * Handles decode and quit requests on the decode thread. After quit it stops its looper and
	 * ignores any later messages.
	 */
	public static class DecodeHandler extends Handler {
		private boolean running = true;
		private final WeakReference<BarcodeScannerViewZX> view;
		private final MultiFormatReader multiFormatReader;

		DecodeHandler(BarcodeScannerViewZX zxing, Map<DecodeHintType, Object> hints) {
			view = new WeakReference<BarcodeScannerViewZX>(zxing);
			multiFormatReader = new MultiFormatReader();
			multiFormatReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message message) {
			if (!running) {
				return;
			}
			switch (message.what) {
			case R.id.decode:
				// arg1 and arg2 carry the frame's width and height.
				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			case R.id.quit:
				running = false;
				Looper.myLooper().quit();
				break;
			}
		}

		/**
		 * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency, reuse the same reader objects from one decode to the next.
		 * 
		 * @param data
		 *            The YUV preview frame.
		 * @param width
		 *            The width of the preview frame.
		 * @param height
		 *            The height of the preview frame.
		 */
		private void decode(byte[] data, int width, int height) {
			long start = System.currentTimeMillis();
			Result rawResult = null;
			BarcodeScannerViewZX zxing = view.get();
			if (zxing == null) {
				return;
			}
			// A null source is reported as decode_failed, like a frame with no barcode.
			PlanarYUVLuminanceSource source = zxing.cameraManager.buildLuminanceSource(data, width, height);
			if (source != null) {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					rawResult = multiFormatReader.decodeWithState(bitmap);
				} catch (ReaderException re) {
					// continue
				} finally {
					// The reader is reset after every attempt, found or not, so one frame's state
					// does not carry into the next.
					multiFormatReader.reset();
				}
			}

			// After stop() the view's handler is null, so the outcome is dropped and no further
			// frame is requested, which ends the cycle.
			Handler handler = zxing.getHandler();
			if (rawResult != null) {
				// Don't log the barcode contents for security.
				long end = System.currentTimeMillis();
				Log.d(TAG, "Found barcode in " + (end - start) + " ms");
				if (handler != null) {
					Message message = Message.obtain(handler, R.id.decode_succeeded, rawResult);
					Bundle bundle = new Bundle();
					bundleThumbnail(source, bundle);
					message.setData(bundle);
					message.sendToTarget();
				}
			} else {
				if (handler != null) {
					Message message = Message.obtain(handler, R.id.decode_failed);
					message.sendToTarget();
				}
			}
		}

		private void bundleThumbnail(PlanarYUVLuminanceSource source, Bundle bundle) {

		}

	}
}
