/*
 * Face recognition facade that forwards calls to an engine held by a bridge, and turns the
 * bridge's callbacks into messages handled on its own looper thread, where the registered
 * listeners are invoked. The constructor registers itself as the bridge callback. It then starts a
 * thread that creates the EventHandler, and polls until that handler exists. Bridge status, error
 * and action callbacks each obtain a Message with a private code and post it. handleMessage then
 * updates the engine state and calls the matching listener with arg1. start, stop, preview and
 * parameter calls reach the engine only after init has created it, since the bridge ignores them
 * while no engine exists; release quits the looper and destroys the engine.
 */
package dalbefen.Lib.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import dalbefen.Lib.service.bridge.VDFaceRecognitionBridge;

public class VDFaceRecognition implements VDFaceRecognitionBridge.VDFaceRecognitionBridgeCallback,
		VDFaceRecognitionInterface {
	/**
	 * Bound to the looper thread, so every listener call happens there rather than on the thread
	 * that made the bridge callback.
	 */
	class EventHandler extends Handler {
		private VDFaceRecognition mVDFaceRecognition;

		public EventHandler(VDFaceRecognition mmVDFaceRecognition, Looper mm) {
			super(mm);
			mVDFaceRecognition = mmVDFaceRecognition;
		}

		@Override
		public void handleMessage(Message msg) {
			// Init done and stop both return the state to INIT, so a later start is accepted;
			// errors and status changes leave the state as it is.
			switch (msg.what) {
			case VDFACERECOGNITION_INIT_DONE:
				mVDFaceRecognitionState = VDFACERECOGNITION_ENGINE_STATE_INIT;
				if (mOnInitDoneListener != null) {
					mOnInitDoneListener.onInitDone(msg.arg1);
				}
				break;
			case VDFACERECOGNITION_DETECTION_START:
				mVDFaceRecognitionState = VDFACERECOGNITION_ENGINE_STATE_START;
				if (mOnDetectionStartListener != null) {
					mOnDetectionStartListener.onDetectionStart(msg.arg1);
				}
				break;
			case VDFACERECOGNITION_DETECTION_STOP:
				mVDFaceRecognitionState = VDFACERECOGNITION_ENGINE_STATE_INIT;
				if (mOnDetectionStopListener != null) {
					mOnDetectionStopListener.onDetectionStop(msg.arg1);
				}
				break;
			case VDFACERECOGNITION_ERROR_DETECTED:
				if (mOnErrorDetectedListener != null) {
					mOnErrorDetectedListener.onErrorDetected(msg.arg1);
				}
				break;
			// The listener gets the whole message so it can read both arg1 and the Bundle attached
			// on the action path.
			case VDFACERECOGNITION_STATUS_CHANGED:
				if (mOnStatusChangeDetectedListener != null) {
					mOnStatusChangeDetectedListener
							.onStatusChangeDetected(msg);
				}
				break;
			}
		}
	}

	private static final String TAG = "VDFaceRecognition";

	public static final int ALGORITHM_AGE_AND_GENDER = 0;

	/**
	 * ERROR_INVALID_STATE is posted by start in this class; other codes reach listeners through
	 * handleVDFaceRecognitionBridgeError unchanged.
	 */
	public static final int ERROR_CAMERA_FAILURE = 0;
	public static final int ERROR_INITIALIZATION_FAILURE = 1;
	public static final int ERROR_INVALID_STATE = 11;
	public static final int ERROR_CAMERA_ALREADY_RUNNING = 20;

	/**
	 * Values the bridge passes to the status callback; init, start and stop each map to their own
	 * message, and any other value, such as STATUS_ALGORITHMS_CANCELLED, goes out as a status
	 * change.
	 */
	public static final int STATUS_INIT_DONE = 4;
	public static final int STATUS_START = 2;
	public static final int STATUS_STOP = 3;
	public static final int STATUS_ALGORITHMS_CANCELLED = 21;

	/**
	 * The only action the action callback forwards; any other action value is dropped.
	 */
	public static final int ACTION_MEASUREMENTS_UPDATED = 0;

	/**
	 * Private Message.what codes linking the bridge callbacks to EventHandler.
	 */
	private static final int VDFACERECOGNITION_INIT_DONE = 0;
	private static final int VDFACERECOGNITION_DETECTION_START = 1;
	private static final int VDFACERECOGNITION_DETECTION_STOP = 2;
	private static final int VDFACERECOGNITION_ERROR_DETECTED = 3;
	private static final int VDFACERECOGNITION_STATUS_CHANGED = 4;
	
	/**
	 * The state field starts at 0, which equals INIT, so start is accepted even before any init
	 * message has arrived.
	 */
	private static final int VDFACERECOGNITION_ENGINE_STATE_INIT = 0;
	private static final int VDFACERECOGNITION_ENGINE_STATE_START = 2;

	/**
	 * Parameter ids passed unchanged through setParameter to the bridge.
	 */
	public static final int PARAM_CAMERAINDEX = 0;
	public static final int PARAM_CAMERAROWS = 1;
	public static final int PARAM_CAMERACOLS = 2;
	public static final int PARAM_BACKGROUND_MEASUREMENTS = 3; 
	public static final int PARAM_TRACK_RANGE = 4; 
	public static final int PARAM_SEARCH_WIDTH= 5; // search width for faces
	public static final int PARAM_MIN_FACE_SIZE_RELATIVE = 6; // relative minimum size for faces
	public static final int PARAM_MIN_FACE_CONFIDENCE = 7; // minimum confidence for faces
	public static final int PARAM_HIDDEN_TIME = 8;
	public static final int PARAM_LOG_MESSAGES = 9; 
	
	/**
	 * Volatile because the looper thread writes it while the constructor's polling loop reads it
	 * on the creating thread.
	 */
	private volatile EventHandler mEventHandler;


	private Object mLock = new Object();


	private VDFaceRecognitionBridge mVDFaceRecognitionBridge;

	/**
	 * Written without locking by start on the caller's thread and by EventHandler on the looper
	 * thread.
	 */
	private int mVDFaceRecognitionState;

	private OnDetectionStartListener mOnDetectionStartListener;
	private OnDetectionStopListener mOnDetectionStopListener;
	private OnErrorDetectedListener mOnErrorDetectedListener;
	private OnInitDoneListener mOnInitDoneListener;
	private OnStatusChangeDetectedListener mOnStatusChangeDetectedListener;
	

	
	private VDFaceRecognition() {
		mVDFaceRecognitionBridge = new VDFaceRecognitionBridge();

		mVDFaceRecognitionBridge.registerVDFaceRecognitionBridgeCallback(this);
	
		initializeMessageLooper();	
		// wait for the looper thread to create the event handler
		int count = 0;
		// Polls every 100 ms for at most 1000 rounds, about 100 seconds, and then returns even if
		// the handler is still null.
		while (count < 1000 && mEventHandler == null) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			count++;
		}
	}

	/**
	 * Only way to build an instance, since the constructor is private; the result is typed as the
	 * interface.
	 */
	public static VDFaceRecognitionInterface newInstance() {
		VDFaceRecognition instance = new VDFaceRecognition();

		return instance;
	}

	private void initializeMessageLooper() {
		new Thread() {
			public void run() {
				Looper.prepare();
				// The handler is set before Looper.loop blocks this thread, which is what the
				// constructor's poll waits for.
				setEventHandler(Looper.myLooper());
				synchronized (mLock) {
					mLock.notify();
				}

				Looper.loop();
			}
		}.start();
	}

	private void setEventHandler(Looper mLoop) {
		if (mLoop != null) {
			mEventHandler = new EventHandler(this, mLoop);
		} else {
			mEventHandler = null;

		}
	}

	public void setOnInitDoneListener(OnInitDoneListener mmOnInitDoneListener) {
		this.mOnInitDoneListener = mmOnInitDoneListener;
	}

	public void setOnDetectionStartListener(
			OnDetectionStartListener mmOnDetectionStartListener) {
		this.mOnDetectionStartListener = mmOnDetectionStartListener;
	}

	public void start() {
		start(0);
	}

	/**
	 * In INIT or START the state is marked START at once and the bridge is asked to start; any
	 * other state posts ERROR_INVALID_STATE (11) to the error listener through the handler.
	 */
	public void start(int alg) {
		if (mVDFaceRecognitionState == VDFACERECOGNITION_ENGINE_STATE_INIT || 
			mVDFaceRecognitionState == VDFACERECOGNITION_ENGINE_STATE_START) {
			mVDFaceRecognitionState = VDFACERECOGNITION_ENGINE_STATE_START;
			mVDFaceRecognitionBridge.startVDFaceRecognitionEngine(alg);
		} else {
			Message msg = mEventHandler.obtainMessage(VDFACERECOGNITION_ERROR_DETECTED, ERROR_INVALID_STATE, 0, null); 

			mEventHandler.sendMessage(msg);
		}
	}

	/**
	 * Both init overloads make the bridge destroy any existing engine before it builds a new one.
	 */
	public void init(Context mContext) {
		mVDFaceRecognitionBridge.initVDFaceRecognitionEngine(mContext);
	}

	public void init(Context mContext, int cameraindex, int cameraheight, int cameraweight) {
		mVDFaceRecognitionBridge.initVDFaceRecognitionEngine(mContext, cameraindex, cameraheight, cameraweight);
	}

	/**
	 * Delegates with index 0.
	 */
	public void stop() {
		stop(0);
	}

	@Override
	public void release() {
		// Looper.quit drops queued messages and refuses later ones, so callbacks that arrive after
		// this point never reach listeners.
		mEventHandler.getLooper().quit();
		mVDFaceRecognitionBridge.destroyVDFaceRecognitionEngine();
	}

	public void setParameter(int id, int value)
	{
		mVDFaceRecognitionBridge.setParameter(id, value);
	}
	
	public void setOnDetectionStopListener(
			OnDetectionStopListener mmOnDetectionStopListener) {
		this.mOnDetectionStopListener = mmOnDetectionStopListener;
	}

	public void setOnErrorDetectedListener(
	        OnErrorDetectedListener mmOnErrorDetectedListener) {
		this.mOnErrorDetectedListener = mmOnErrorDetectedListener;
	}

	public void setOnStatusChangeDetectedListener(
			OnStatusChangeDetectedListener mmOnStatusChangeDetectedListener) {
		this.mOnStatusChangeDetectedListener = mmOnStatusChangeDetectedListener;
	}

	
	/**
	 * Takes effect only once init has created an engine; otherwise the bridge ignores it.
	 */
	public void setSurface(SurfaceHolder surfaceholder, int left, int top ) {
		mVDFaceRecognitionBridge.registerPreview(surfaceholder, left, top);
	}

	@Override
	public void handleVDFaceRecognitionBridgeAction(int action) {
		// An action without data is forwarded with a null Bundle.
		handleVDFaceRecognitionBridgeAction(action, null);
	}

	@Override
	public void handleVDFaceRecognitionBridgeAction(int action, Bundle data) {
		Message msg; 

		// Only ACTION_MEASUREMENTS_UPDATED is posted, as a status change whose arg1 is the action
		// (0) and whose data is the bridge's Bundle.
		switch (action) {
		case ACTION_MEASUREMENTS_UPDATED:
			msg = mEventHandler.obtainMessage(VDFACERECOGNITION_STATUS_CHANGED);
			msg.arg1 = action;
			msg.setData(data);

			mEventHandler.sendMessage(msg);
			break;
		}
	}

	@Override
	public void handleVDFaceRecognitionBridgeError(int errorcode) {
		// Posts the code as arg1 for the error listener; the engine state is not changed.
		Message msg = mEventHandler.obtainMessage(VDFACERECOGNITION_ERROR_DETECTED); 
		msg.arg1 = errorcode;
		mEventHandler.sendMessage(msg);
	}

	@Override
	public void handleVDFaceRecognitionBridgeStatus(int status) {
		Message msg; 

		// Example: status 4 posts INIT_DONE and sets the state to INIT, while status 21 falls to
		// default and reaches the status-change listener with arg1 21 and no Bundle.
		switch (status) {
		case STATUS_INIT_DONE:
			msg = mEventHandler.obtainMessage(VDFACERECOGNITION_INIT_DONE); 
			msg.arg1 = status;
			mEventHandler.sendMessage(msg);
			break;
		case STATUS_START:
			msg = mEventHandler.obtainMessage(VDFACERECOGNITION_DETECTION_START); 
			msg.arg1 = status;
			mEventHandler.sendMessage(msg);
			break;
		case STATUS_STOP:
			msg = mEventHandler.obtainMessage(VDFACERECOGNITION_DETECTION_STOP); 
			msg.arg1 = status;
			mEventHandler.sendMessage(msg);
			break;
		default:
			msg = mEventHandler.obtainMessage(VDFACERECOGNITION_STATUS_CHANGED);
			msg.arg1 = status;

			mEventHandler.sendMessage(msg);
			break;
		}
	}

	public void stop(int idx) {
		// Forwards idx unchanged; the state returns to INIT only when the bridge later reports
		// STATUS_STOP.
		mVDFaceRecognitionBridge.stopVDFaceRecognitionEngine(idx);
	}
}
