/*
 * Links a face recognition engine to app listeners. Commands such as init, start, stop,
 * setParameter, setSurface and release go straight to VDFaceRecognitionBridge, and the bridge
 * reports back through the handleVDFaceRecognitionBridge* callbacks. Each callback turns its value
 * into a Message whose what is a private event code and whose arg1 holds the reported value, then
 * posts it to an EventHandler bound to a dedicated looper thread. That handler updates the engine
 * state and calls the matching listener, so every listener call arrives on that thread. The
 * constructor waits for the handler to exist so that callbacks can post to it.
 */
package com.dalbefen.facerecognition.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.dalbefen.facerecognition.engine.bridge.VDFaceRecognitionBridge;

/**
 * Interface for VDFaceRecognition engine.
 * 
 */
public class VDFaceRecognition implements VDFaceRecognitionBridge.VDFaceRecognitionBridgeCallback, VDFaceRecognitionInterface {
    private static final String TAG = "VDFaceRecognition";

    private OnInitDoneListener mOnInitDoneListener;
    private OnDetectionStartListener mOnDetectionStartListener;
    private OnDetectionStopListener mOnDetectionStopListener;
    private OnErrorDetectedListener mOnErrorDetectedListener;
    private OnStatusChangeDetectedListener mOnStatusChangeDetectedListener;
    private VDFaceRecognitionBridge mVDFaceRecognitionBridge;
    /**
     * Created on the looper thread, then read by the constructor's polling loop and by bridge
     * callbacks on other threads, hence volatile; it is null until the looper thread has run
     * setEventHandler.
     */
    private volatile EventHandler mEventHandler;
    /**
     * Holds VDFACERECOGNITION_ENGINE_STATE_INIT or _START; the int default of 0 equals INIT, so
     * start is accepted even before any init has completed.
     */
    private int mVDFaceRecognitionState;

    /**
     * Monitor that the looper thread notifies once the handler has been set.
     */
    private Object mLock = new Object();
    /**
     * Private event codes carried in Message.what, kept apart from the public STATUS_* values the
     * bridge reports; e.g. bridge status STATUS_START (2) becomes code
     * VDFACERECOGNITION_DETECTION_START (1).
     */
    private static final int VDFACERECOGNITION_INIT_DONE = 0;
    private static final int VDFACERECOGNITION_DETECTION_START = 1;
    private static final int VDFACERECOGNITION_DETECTION_STOP = 2;
    private static final int VDFACERECOGNITION_ERROR_DETECTED = 3;
    private static final int VDFACERECOGNITION_STATUS_CHANGED = 4;

    private static final int VDFACERECOGNITION_ENGINE_STATE_INIT = 0;
    private static final int VDFACERECOGNITION_ENGINE_STATE_START = 2;

    /**
     * Parameter IDs for setParameter, handed to the bridge unchanged.
     */
    public static final int PARAM_CAMERAINDEX = 0;
    public static final int PARAM_CAMERAROWS = 1;
    public static final int PARAM_CAMERACOLS = 2;
    public static final int PARAM_BACKGROUND_MEASUREMENTS = 3;
    public static final int PARAM_TRACK_RANGE = 4;
    public static final int PARAM_SEARCH_WIDTH = 5;
    public static final int PARAM_MIN_FACE_SIZE_RELATIVE = 6;
    public static final int PARAM_MIN_FACE_CONFIDENCE = 7;
    public static final int PARAM_HIDDEN_TIME = 8;
    public static final int PARAM_LOG_MESSAGES = 9;

    /**
     * Age and gender recognition algorithm.
     */
    public static final int ALGORITHM_AGE_AND_GENDER = 0;

    /**
     * The engine has finished initialization
     */
    public static final int STATUS_INIT_DONE = 4;

    /**
     * The engine has started the detection
     */
    public static final int STATUS_START = 2;

    /**
     * The engine has stopped the detection
     */
    public static final int STATUS_STOP = 3;

    /**
     * Failure while initializing the engine
     */
    public static final int ERROR_INITIALIZATION_FAILURE = 1;

    /**
     * Failure to detect as the engine is not in correct state
     */
    public static final int ERROR_INVALID_STATE = 11;

    /**
     * Failure while creating the camera engine
     */
    public static final int ERROR_CAMERA_FAILURE = 0;

    /**
     * A callback indicating about current measured values of the person currently in focus
     */
    public static final int ACTION_MEASUREMENTS_UPDATED = 0;

    /**
     * The algorithms have been cancelled.
     */
    public static final int STATUS_ALGORITHMS_CANCELLED = 21;
    public static final int ERROR_CAMERA_ALREADY_RUNNING = 20;

    /**
     * Runs on the looper thread created by initializeMessageLooper, turning each event code into a
     * state update and a listener call.
     */
    class EventHandler extends Handler {
        private VDFaceRecognition mVDFaceRecognition;

        public EventHandler(VDFaceRecognition vdFaceRecognition, Looper looper) {
            super(looper);
            this.mVDFaceRecognition = vdFaceRecognition;
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the bridge's original value, which is what listeners receive; e.g.
            // bridge status 3 arrives as code 2 with arg1 3, sets the state back to INIT and calls
            // onDetectionStop(3).
            switch (msg.what) {
                case VDFACERECOGNITION_INIT_DONE:
                    // Init completion and stop both return the state to INIT, one of the two
                    // states that start accepts.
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
                // Errors only notify the listener and leave the engine state unchanged.
                case VDFACERECOGNITION_ERROR_DETECTED:
                    if (mOnErrorDetectedListener != null) {
                        mOnErrorDetectedListener.onErrorDetected(msg.arg1);
                    }
                    break;
                case VDFACERECOGNITION_STATUS_CHANGED:
                    if (mOnStatusChangeDetectedListener != null) {
                        // The whole Message is handed over so the listener can read arg1 and the
                        // Bundle from getData; the Looper recycles the Message once handleMessage
                        // returns, so the listener should copy what it needs rather than keep the
                        // object.
                        mOnStatusChangeDetectedListener.onStatusChangeDetected(msg);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Only way to construct the class, since the constructor is private; the object is returned
     * typed as VDFaceRecognitionInterface.
     */
    public static VDFaceRecognitionInterface newInstance() {
        return new VDFaceRecognition();
    }

    /**
     * Constructor for the VDFaceRecognition class
     * Creates the VDFaceRecognition object and initializes variables
     * Calls initializeMessageLooper() to start a new thread to handle callback message events through
     * integrated EventHandler class.
     */
    private VDFaceRecognition() {
        mVDFaceRecognitionBridge = new VDFaceRecognitionBridge();
        // Registers this object so that bridge actions, statuses and errors come back to the
        // handleVDFaceRecognitionBridge* methods.
        mVDFaceRecognitionBridge.registerVDFaceRecognitionBridgeCallback(this);
        initializeMessageLooper();
        /* Wait for an EventHandler to be instantiated. */
        int timeout = 0;
        // Polls up to 1000 times at 100 ms each, about 100 seconds at most, and stops as soon as
        // the looper thread has set mEventHandler; when the limit is reached the constructor
        // returns anyway.
        while (timeout < 1000) {
            if (mEventHandler != null) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeout++;
        }
    }

    /**
     * Starts a thread that prepares a Looper, builds the EventHandler on it, then blocks in
     * Looper.loop until release quits that looper.
     */
    private void initializeMessageLooper() {

        /* Create a new thread where the events from callback messages are handled. */
        Thread thread = new Thread() {
            @Override
            public void run() {
                /* Create a looper to handle messages. */
                Looper.prepare();
                // Must follow Looper.prepare so that myLooper returns this thread's looper and the
                // handler processes its messages here.
                setEventHandler(Looper.myLooper());
                // Object.notify requires holding the monitor of mLock.
                synchronized (mLock) {
                    mLock.notify();
                }
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * A null looper leaves the handler null, which keeps the constructor's wait loop polling.
     */
    private void setEventHandler(Looper looper) {
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }

    @Override
    public void setOnInitDoneListener(OnInitDoneListener listener) {
        mOnInitDoneListener = listener;
    }

    @Override
    public void setOnDetectionStartListener(OnDetectionStartListener listener) {
        mOnDetectionStartListener = listener;
    }

    /**
     * Without an argument, stop and start pass 0 as the index to the bridge.
     */
    @Override
    public void stop() {
        stop(0);
    }

    @Override
    public void start() {
        start(0);
    }

    @Override
    public void start(int index) {
        /* Check if VDFaceRecognition engine is in correct state. */
        if ((mVDFaceRecognitionState != VDFACERECOGNITION_ENGINE_STATE_INIT) && (mVDFaceRecognitionState != VDFACERECOGNITION_ENGINE_STATE_START)) {
            // can't start engine, since VDFaceRecognition engine is in incorrect
            // state

            /*
             * Send an error message to the EventHandler indicating that the
             * operation could not be performed, since VDFaceRecognition is in
             * incorrect state.
             */
            Message msg = mEventHandler.obtainMessage(VDFACERECOGNITION_ERROR_DETECTED, ERROR_INVALID_STATE, 0, null);
            mEventHandler.sendMessage(msg);
            return;
        }
        // The state moves to START here, before the bridge confirms; the later DETECTION_START
        // event sets it again.
        mVDFaceRecognitionState = VDFACERECOGNITION_ENGINE_STATE_START;
        mVDFaceRecognitionBridge.startVDFaceRecognitionEngine(index);
    }

    @Override
    public void stop(int index) {
        // stop leaves the state alone; it returns to INIT only when the bridge reports
        // STATUS_STOP.
        mVDFaceRecognitionBridge.stopVDFaceRecognitionEngine(index);
    }

    @Override
    public void init(Context context) {
        mVDFaceRecognitionBridge.initVDFaceRecognitionEngine(context);
    }

    @Override
    public void init(Context context, int algorithm_number, int maxfaces, int anotherParameter) {
        mVDFaceRecognitionBridge.initVDFaceRecognitionEngine(context, algorithm_number, maxfaces, anotherParameter);
    }

    @Override
    public void release() {
        // The looper is quit first, so events posted after this point, including any raised while
        // the bridge is destroyed, are not delivered to listeners.
        mEventHandler.getLooper().quit();
        mVDFaceRecognitionBridge.destroyVDFaceRecognitionEngine();
    }

    @Override
    public void setParameter(int param, int integer_value) {
        mVDFaceRecognitionBridge.setParameter(param, integer_value);
    }

    @Override
    public void setOnDetectionStopListener(OnDetectionStopListener listener) {
        mOnDetectionStopListener = listener;
    }

    @Override
    public void setOnErrorDetectedListener(OnErrorDetectedListener listener) {
        mOnErrorDetectedListener = listener;
    }

    @Override
    public void setOnStatusChangeDetectedListener(OnStatusChangeDetectedListener listener) {
        mOnStatusChangeDetectedListener = listener;
    }

    @Override
    public void handleVDFaceRecognitionBridgeAction(int action) {
        // Delegates to the two-argument form with no bundle.
        handleVDFaceRecognitionBridgeAction(action, null);
    }

    @Override
    public void handleVDFaceRecognitionBridgeAction(int action, Bundle bundle) {
        // Only ACTION_MEASUREMENTS_UPDATED is forwarded, as a STATUS_CHANGED event with arg1 0 and
        // the bundle as data; that bundle is null when the call comes through the one-argument
        // overload. Other actions are dropped.
        switch (action) {
            case ACTION_MEASUREMENTS_UPDATED:
                Message msg = mEventHandler.obtainMessage(VDFACERECOGNITION_STATUS_CHANGED);
                msg.arg1 = action;

                msg.setData(bundle);
                mEventHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleVDFaceRecognitionBridgeStatus(int status) {
        Message msg;
        // STATUS_INIT_DONE, STATUS_START and STATUS_STOP map to their own events; any other
        // status, e.g. STATUS_ALGORITHMS_CANCELLED (21), becomes a STATUS_CHANGED event with arg1
        // 21 and no data.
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

    @Override
    public void handleVDFaceRecognitionBridgeError(int error) {
        /* Send a message to the EventHandler to handle an error in initialization or start. */
        Message msg;
        // Each error code is forwarded unchanged in arg1; e.g. ERROR_CAMERA_FAILURE reaches
        // onErrorDetected as 0.
        msg = mEventHandler.obtainMessage(VDFACERECOGNITION_ERROR_DETECTED);
        msg.arg1 = error;
        mEventHandler.sendMessage(msg);
    }

    @Override
    public void setSurface(SurfaceHolder surfaceHolder, int width, int height) {
        // The holder, width and height go to the bridge unchanged.
        mVDFaceRecognitionBridge.registerPreview(surfaceHolder, width, height);
    }
}
