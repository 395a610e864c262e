/*
 * Runs the camera in the background with no on-screen display and reports either decoded barcodes
 * or detected motion to clients bound over a Messenger. onCreate opens the camera picked by
 * preference, takes its first supported preview size, computes a centred framing rect and attaches
 * a preview callback to an offscreen texture. Preview only starts when a client sends MSG_READY.
 * Each frame may start a DetectionThread, but a shared flag lets only one analyse at a time, so
 * frames that arrive while it works are dropped. Results go back through onDecode or onMotion to
 * every registered client.
 */
package com.soldavan.player;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.soldavan.motion.detection.AutoFocusManager;
import com.soldavan.motion.detection.DecodeListener;
import com.soldavan.motion.detection.IMotionDetection;
import com.soldavan.motion.detection.LumaMotionDetection;
import com.soldavan.motion.detection.MotionListener;
import com.soldavan.motion.detection.Preferences;
import com.soldavan.motion.detection.RgbMotionDetection;
import com.soldavan.motion.image.ImageProcessing;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both listener interfaces so detection threads can hand results straight back to the
 * service.
 */
public class MotionService extends Service implements MotionListener, DecodeListener {

	private static final String TAG = "MotionService";

	/**
	 * Message codes shared with clients: IncomingHandler acts on register, unregister, ready and
	 * stop, while the service sends motion-detected, decoded and init-done.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_MOTION_DETECTED = 3;
    static final int MSG_READY = 4;
    static final int MSG_STOP = 5;
    static final int MSG_DECODED = 6;
    static final int MSG_PREVIEW_FRAME = 7;
    static final int MSG_INIT_DONE = 8;
    static final int MSG_CAMERA_ERROR = 9;

    /**
     * Clamp bounds used by findDesiredDimensionInRange when sizing the barcode framing rect.
     */
    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 1200; // = 5/8 * 1920
    private static final int MAX_FRAME_HEIGHT = 675; // = 5/8 * 1080
	
	/**
	 * Messengers of bound clients; read and changed only inside code synchronized on this service,
	 * because detection threads call onMotion and onDecode while the handler thread registers
	 * clients.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    private Camera mCamera = null;
    private AutoFocusManager mAutoFocusManager = null;
    private MultiFormatReader mReader = null;
    private SurfaceTexture mSurface;
    /**
     * Weak self-reference that previewCallback resolves to hand the service to each
     * DetectionThread.
     */
    private WeakReference<MotionService> mRef;
    private Rect mFramingRect = null;
    private Camera.Size mPreviewSize = null;
    private boolean isBarcode = false;
    /**
     * Static, so one detector is shared by every instance and replaced on each onCreate.
     */
    private static IMotionDetection mDetector;
    /**
     * Set while a DetectionThread is analysing a frame; static, so the limit holds across all
     * threads.
     */
    private static volatile AtomicBoolean mProcessing = new AtomicBoolean(false);
    /**
     * Records whether startPreview ran, so the stop paths call stopPreview only on a running
     * preview.
     */
    private boolean inPreview = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mRef = new WeakReference<MotionService>(this);
        mReader = new MultiFormatReader();
	    // Sets hints to decoder
	    Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>(14);
	    decodeFormats.addElement(BarcodeFormat.UPC_A);
	    decodeFormats.addElement(BarcodeFormat.UPC_E);
	    decodeFormats.addElement(BarcodeFormat.EAN_13);
	    decodeFormats.addElement(BarcodeFormat.EAN_8);
	    decodeFormats.addElement(BarcodeFormat.RSS_14);
	    decodeFormats.addElement(BarcodeFormat.RSS_EXPANDED);
	    decodeFormats.addElement(BarcodeFormat.CODE_39);
	    decodeFormats.addElement(BarcodeFormat.CODE_93);
	    decodeFormats.addElement(BarcodeFormat.CODE_128);
	    decodeFormats.addElement(BarcodeFormat.ITF);
	    decodeFormats.addElement(BarcodeFormat.CODABAR);
	    decodeFormats.addElement(BarcodeFormat.QR_CODE);
	    Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);
	    // Restricts the reader to the twelve formats listed above; the hints stay on mReader for
	    // every later decodeWithState.
	    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        mReader.setHints(hints);
        if (Preferences.USE_RGB) {
            mDetector = new RgbMotionDetection();
        }
        else {
            mDetector = new LumaMotionDetection();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Barcode mode when the stored value is "3", which is also the default; any other value
        // means motion detection.
        isBarcode = "3".equals(prefs.getString("pref_camera_mode", "3"));
        Camera.CameraInfo cinfo = new Camera.CameraInfo();
        int cameraId = 0;
        // The last camera whose facing matches pref_camera wins; if none matches, camera 0 is
        // used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cinfo);
            int facing = Integer.parseInt(prefs.getString("pref_camera", "0"));
            if (cinfo.facing == facing) {
                cameraId = i;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        }
        catch (RuntimeException e) {
            Log.w(TAG, e);
            // Leaves mCamera and mPreviewSize null, so MSG_REGISTER_CLIENT accepts no client and
            // MSG_READY does nothing.
            return;
        }

        // Takes the first entry of the supported list, not one chosen by size; the framing rect
        // and the size sent to clients both come from it.
        mPreviewSize = mCamera.getParameters().getSupportedPreviewSizes().get(0);
        
        // Only logs; no error code makes the service reopen the camera or tell clients.
        mCamera.setErrorCallback(new Camera.ErrorCallback() {
			
            @Override
            public void onError(int error, Camera camera) {
                switch(error) {
                    case Camera.CAMERA_ERROR_SERVER_DIED:
                        Log.w(TAG, "Camera server died");
                        break;
                    default:
                        break;
                }
                
            }
        });
        mAutoFocusManager = new AutoFocusManager(mCamera);
        // Must come after mPreviewSize is set, because getFramingRect reads its dimensions.
        mFramingRect = getFramingRect();
        if (mCamera != null) {
            try {
                // The camera needs a preview target before frames flow, even with nothing drawn,
                // so an offscreen SurfaceTexture is used.
                mSurface = new SurfaceTexture(10);
                mCamera.setPreviewTexture(mSurface);
                Camera.Parameters parameters = mCamera.getParameters();
                if (mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                }
                mCamera.setParameters(parameters);
                // Frames reach the callback only after MSG_READY calls startPreview.
                mCamera.setPreviewCallback(previewCallback);
            }
            catch (IOException e) {
                Log.e(TAG, "Unable to configture camera", e);
            }
        }
    }

    @Override
	public void onDestroy() {
        // Autofocus stops before the camera is released, and the callback is cleared so no frame
        // arrives during or after release.
        if (mAutoFocusManager != null) {
            mAutoFocusManager.stop();
            mAutoFocusManager = null;
        }
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            if (inPreview) {
                mCamera.stopPreview();
            }
            inPreview = false;
            mCamera.release();
            mCamera = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        super.onDestroy();
	}
	
    /**
     * Returned by onBind; its handler holds the service only weakly.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	private static class IncomingHandler extends Handler {
	    
	    private final WeakReference<MotionService> mRef;
	    
	    IncomingHandler(MotionService service) {
	        mRef = new WeakReference<>(service);
	    }
	    
	    @Override
		public void handleMessage(Message msg) {
	        MotionService service = mRef.get();
	        if (service != null) {
                switch (msg.what) {
		            case MSG_REGISTER_CLIENT:
		                synchronized (service) {
		                // A client is accepted only if camera setup got a preview size.
		                if (service.mPreviewSize != null) {
    		                service.mClients.add(msg.replyTo);
    		                // Every registered client, not just the new one, receives
    		                // MSG_INIT_DONE again with the framing rect and the preview size as a
    		                // Point.
    		                for (int i=service.mClients.size()-1; i>=0; i--) {
    		                    try {
                                    Message reply = Message.obtain(null, MSG_INIT_DONE);
                                    Bundle data = new Bundle();
                                    data.putParcelable("framingRect", service.mFramingRect);
                                    data.putParcelable("previewSize", new Point(service.mPreviewSize.width, service.mPreviewSize.height));
                                    reply.setData(data);
                                    // Message.obtain(reply) sends a fresh copy to each client,
                                    // since one Message cannot be sent twice.
                                    service.mClients.get(i).send(Message.obtain(reply));
                                } catch (RemoteException e) {
                                    // The client is dead. Remove it from the list;
                                    // we are going through the list from back to front
                                    // so this is safe to do inside the loop.
                                    service.mClients.remove(i);
                                }
    		                }
		                }
		                }
		                break;
		            case MSG_UNREGISTER_CLIENT:
		                synchronized (service) {
		                    service.mClients.remove(msg.replyTo);
		                }
		                break;
		            // Releases the camera as onDestroy does but keeps the surface texture;
		            // afterwards MSG_READY finds mCamera null and does nothing.
		            case MSG_STOP:
		                if (service.mAutoFocusManager != null) {
		                    service.mAutoFocusManager.stop();
		                    service.mAutoFocusManager = null;
		                }
		                if (service.mCamera != null) {
		                    service.mCamera.setPreviewCallback(null);
		                    if (service.inPreview) {
		                        service.mCamera.stopPreview();
		                    }
		                    service.inPreview = false;
		                    service.mCamera.release();
		                    service.mCamera = null;
		                }
		                super.handleMessage(msg);
		                break;
		            case MSG_READY:
                        if (service.mCamera != null) {
                            service.mCamera.startPreview();
                            // Safe here because mAutoFocusManager is only cleared together with
                            // mCamera, and mCamera was just checked.
                            service.mAutoFocusManager.start();
                            service.inPreview = true;
                        }
                        break;
		            default:
		                super.handleMessage(msg);
                }
	        }
		}
	}

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Checks without claiming, so several threads may start; only the one that wins
                // compareAndSet in run does any work.
                if (size != null && !mProcessing.get()) {
                    MotionService service = mRef.get();
                    if (service != null) {
                        DetectionThread thread = new DetectionThread(data, size.width, size.height, service);
                        thread.start();
                    }
                }
            }
        }
    };

    private static final class DetectionThread extends Thread {

        private byte[] data;
        private int width;
        private int height;
        private MotionService motionService;

        public DetectionThread(byte[] data, int width, int height, MotionService motionService) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.motionService = motionService;
        }

        @Override
        public void run() {
            // Claims the shared flag atomically; a thread that loses exits and its frame is
            // dropped.
            if (mProcessing.compareAndSet(false, true)) {
                try {
                    if (motionService.isBarcode) {
                        // decode barcode
                        BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(buildLuminanceSource(data, width, height, motionService.mFramingRect)));
                        String decoded = null;
                        try {
                            // Throws ReaderException when this frame holds no readable barcode;
                            // the frame is then simply skipped.
                            Result result = motionService.mReader.decodeWithState(bitmap);
                            decoded = result.getText();
                        }
                        catch (ReaderException re) {
                            // ignore
                        }
                        if (decoded != null) {
                            Log.d(TAG, "Decoded barcode: " + decoded);
                            if (motionService != null) {
                                motionService.onDecode(decoded);
                            }
                        }
                    }
                    else if (System.currentTimeMillis() > 5000) {
                        // perform motion detection
                        int[] img = null;
                        // Must match the detector class chosen in onCreate, since both choices are
                        // keyed on Preferences.USE_RGB.
                        if (Preferences.USE_RGB) {
                            img = ImageProcessing.decodeYUV420SPtoRGB(data, width, height);
                        }
                        else {
                            img = ImageProcessing.decodeYUV420SPtoLuma(data, width, height);
                        }
                        if (img != null && mDetector.detect(img, width, height)) {
                            Log.d(TAG, "Motion detected");
                            if (motionService != null) {
                                motionService.onMotion();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.w(TAG, e);
                }
                finally {
                    // Clears the flag even after an exception, so a later frame can be analysed.
                    mProcessing.set(false);
                }
            }
        }

        public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, Rect rect) {
            // The final false asks zxing not to mirror the crop horizontally.
            return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        }
    }

    @Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

    /**
     * Targets 5/8 of the resolution, clamped: a width of 1920 gives 1200, a width of 320 gives
     * 200, which is raised to 240.
     */
    private static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
        int dim = 5 * resolution / 8; // Target 5/8 of each dimension
        if (dim < hardMin) {
          return hardMin;
        }
        if (dim > hardMax) {
          return hardMax;
        }
        return dim;
      }

    /**
     * Computed once and cached. For a 1920x1080 preview: width 1200 and height 675, offsets
     * (1920-1200)/2=360 and (1080-675)/2=202, giving Rect(360, 202, 1560, 877).
     */
    public synchronized Rect getFramingRect() {
        if (mFramingRect == null) {
            int width = findDesiredDimensionInRange(mPreviewSize.width, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
            int height = findDesiredDimensionInRange(mPreviewSize.height, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
            
            int leftOffset = (mPreviewSize.width - width) / 2;
            int topOffset = (mPreviewSize.height - height) / 2;
            mFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
            Log.d(TAG, "Calculated framing rect: " + mFramingRect);
        }
        return mFramingRect;
    }


    @Override
    public synchronized void onMotion() {
        // Walks back to front so remove(i) on a dead client does not skip the next entry.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MSG_MOTION_DETECTED));
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list
                mClients.remove(i);
            }
        }
        
    }

    @Override
    public synchronized void onDecode(String barcode) {
        // Builds the message per client and sends a copy, removing dead clients back to front as
        // onMotion does.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Message msg = Message.obtain(null, MSG_DECODED);
                Bundle data = new Bundle();
                data.putString("code", barcode);
                msg.setData(data);
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list
                mClients.remove(i);
            }
        }
    }

}
