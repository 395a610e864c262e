/*
 * Runs face measurement on camera preview frames, doing all camera and native-engine work on one
 * looper thread owned by EventHandler. The constructor calls init, whose helper thread starts the
 * looper thread, waits for the handler and posts INIT_ENGINE. After that, start, stop, release and
 * the camera's frame callback only post messages to the handler. START_ALGORITHM creates the
 * measurement object and either opens the camera or re-queues the frame buffer, and each frame
 * triggers PROCESS_FRAME, which sends results to the bridge callback and hands the single buffer
 * back. The handler is created asynchronously after construction and must exist before start,
 * stop, release or frame delivery run, since they use it without a check.
 */
package com.dalbefen.facerecognition.engine.bridge;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.dalbefen.facerecognition.engine.bridge.algorithms.VDAgeAndGenderMeasurements;

import java.io.IOException;
import java.util.ArrayList;

import dalbefen.Lib.FaceInfo;
import dalbefen.Lib.Parameters;
import dalbefen.Lib.RecognitionAPI;

public class VDFaceRecognitionEngine implements Camera.PreviewCallback {
    /**
     * Handler message codes. They share one "what" space with the CAMERA_* codes below (0 to 2
     * there, 3 to 7 here), so every value must stay distinct.
     */
    private static final int INIT_ENGINE = 3;
    private static final int STOP_ALGORITHM = 4;
    private static final int START_ALGORITHM = 5;
    private static final int RELEASE_ENGINE = 6;
    private static final int PROCESS_FRAME = 7;

    /**
     * Starting values for the option fields below; initFaceAPI pushes them to the native API after
     * each successful initialization.
     */
    private static final int DEFAULT_MIN_FACE_CONFIDENCE = 8;
    private static final int DEFAULT_TRACK_RANGE = 1;
    private static final int DEFAULT_SEARCH_WIDTH = 2;
    private static final int DEFAULT_MIN_FACE_SIZE_RELATIVE = 6;
    private static final int DEFAULT_HIDDEN_TIME = 5;
    private static final int DEFAULT_BACKGROUND_MEASUREMENTS = 1;

    private static final int CAMERA_OPEN_AND_ADD_CALLBACK = 0;
    private static final int CAMERA_CLOSE = 1;
    private static final int CAMERA_ADD_CALLBACK = 2;

    /**
     * Frame size used by the two-argument constructor. The callback buffer is width*height*1.5
     * bytes, so 640x480 gives 460800 bytes, the size of one frame in the camera's default NV21
     * preview format.
     */
    private static final int INPUT_FRAME_WIDTH = 640;
    private static final int INPUT_FRAME_HEIGHT = 480;
    private static final int FRONTAL_CAMERA_ID = 1;
    private static final int BACK_CAMERA_ID = 0;
    private static final int CAMERA_ORIENTATION = 270;

    private static final String TAG = "VDFaceRecognitionEngine";
    /**
     * Set through setParameter key 9; every Log call in this class is gated on it.
     */
    private boolean log = false;

    private int nativeInstance;

    private byte[] mFrame;
    private Context mContext;
    private VDFaceRecognitionBridge mEngineAPI;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean mCameraIsRunning;
    /**
     * Volatile because the looper thread writes it, while init's helper thread polls it and caller
     * threads read it.
     */
    private volatile EventHandler mEventHandler;
    /**
     * True while the one callbackBuffer is held by the camera. PROCESS_FRAME clears it so
     * CAMERA_ADD_CALLBACK can hand the same array back, and the check there keeps it from being
     * queued twice.
     */
    private boolean mCallbackBufferQueued;
    /**
     * Non-null means frames are analyzed. START_ALGORITHM with argument 0 creates it, and stop,
     * release and the camera-open failure paths clear it.
     */
    private VDAgeAndGenderMeasurements mAgeAndGenderMeasurements = null;

    private int mCamInd = 1;
    private int mCamOrientation = 270;
    private byte[] callbackBuffer;
    
    /**
     * Frame size the native API was last initialized with. Camera open compares it with the
     * current size to decide whether to re-initialize, and 0 forces a retry.
     */
    private int mFaceEngineInitializationRows = 0;
    private int mFaceEngineInitializationCols = 0;

    private int mBackgroundMeasurements = DEFAULT_BACKGROUND_MEASUREMENTS;
    private int mTrackRange = DEFAULT_TRACK_RANGE;
    private int mSearchWidth = DEFAULT_SEARCH_WIDTH;
    private int mMinFaceSizeRelative = DEFAULT_MIN_FACE_SIZE_RELATIVE;
    private int mMinFaceConfidence = DEFAULT_MIN_FACE_CONFIDENCE;
    private int mHiddenTime = DEFAULT_HIDDEN_TIME;
    private int mFrameWidth;
    private int mFrameHeight;

    private Object mLock = new Object();

    /**
     * Uses camera id 0 at 640x480; init returns at once and engine setup finishes on other
     * threads.
     */
    public VDFaceRecognitionEngine(VDFaceRecognitionBridge bridge, Context context){
        mEngineAPI = bridge;
        mContext = context;
        mCamInd = BACK_CAMERA_ID;
        mFrameWidth = INPUT_FRAME_WIDTH;
        mFrameHeight = INPUT_FRAME_HEIGHT;
        
        init();
    }

    public VDFaceRecognitionEngine(VDFaceRecognitionBridge bridge, Context context, int camID, int width, int height){
        mEngineAPI = bridge;
        mContext = context;
        mCamInd = camID;
        mFrameWidth = width;
        mFrameHeight = height;
        
        init();
    }

    public VDFaceRecognitionBridge.VDFaceRecognitionBridgeCallback getCallback(){
        return mEngineAPI.mCallback;
    }

    /**
     * Polls up to 1000 times with 100 ms sleeps, about 100 seconds, for the handler before giving
     * up.
     */
    public void init(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Allocated before the looper thread exists; camera open allocates a new one
                // whenever the frame size differs from the initialized one.
                callbackBuffer = new byte[(int) (mFrameWidth * mFrameHeight * 1.5)];
                initializeMessageLooper();

                // wait for the looper thread to create the handler
                int i = 0;
                while (i < 1000 && mEventHandler == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    i++;
                }
                
                // The loop only reaches 1000 when the handler never appeared. In that case error 1
                // (INITIALIZATION_FAILED) is reported and INIT_ENGINE is never posted.
                if (i >= 1000) {
                    mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(1);
                    return;
                }

                // Posting makes the native initialization run on the looper thread, in order with
                // every later message.
                mEventHandler.sendEmptyMessage(INIT_ENGINE);
            }
        }).start();
    }

    /**
     * arg1 carries stopWhat. The handler clears the measurements either way and reports status 21
     * only when it is non-zero.
     */
    public void stop(int stopWhat){
        Message stopMessage = Message.obtain();
        stopMessage.what = STOP_ALGORITHM;
        stopMessage.arg1 = stopWhat;
        mEventHandler.sendMessage(stopMessage);
    }

    public void release(){
        mEventHandler.sendEmptyMessage(RELEASE_ENGINE);
    }

    /**
     * Runs on the caller's thread. Keys 0, 1 and 2 only store camera id, height and width, which
     * take effect at the next camera open. Keys 3 to 8 store the value and also send it to the
     * native API at once. Key 9 toggles logging, and any other key is ignored.
     */
    public void setParameter(int parameterEnumeration, int value){
        switch (parameterEnumeration){
            case 2:
                mFrameWidth = value;
                break;
            case 1:
                mFrameHeight = value;
                break;
            case 3:
                mBackgroundMeasurements = value;
                RecognitionAPI.setFaceRecognitionAPIOptions(value, 12);
                break;
            case 4:
                mTrackRange = value;
                RecognitionAPI.setFaceRecognitionAPIOptions(value, 6);
                break;
            case 5:
                mSearchWidth = value;
                RecognitionAPI.setFaceRecognitionAPIOptions(value, 0);
                break;
            case 6:
                mMinFaceSizeRelative = value;
                RecognitionAPI.setFaceRecognitionAPIOptions(value, 3);
                break;
            case 7:
                mMinFaceConfidence = value;
                RecognitionAPI.setFaceRecognitionAPIOptions(value, 14);
                break;
            case 8:
                mHiddenTime = value;
                RecognitionAPI.setFaceRecognitionAPIOptions(value, 9);
                break;
            case 9:
                // Any non-zero value turns logging on.
                if(value != 0){
                    log = true;
                }else {
                    log = false;
                }
                break;
            case 0:
                mCamInd = value;
                break;
        }
    }

    /**
     * startWhat 0 creates the measurement object if none exists. Other values only start or resume
     * the camera, so frames are analyzed only if an object already exists.
     */
    public void start(int startWhat){
        Message startMessage = Message.obtain();
        startMessage.what = START_ALGORITHM;
        startMessage.arg1 = startWhat;
        mEventHandler.sendMessage(startMessage);
    }

    /**
     * Only the holder is kept. A non-null holder makes the next camera open preview onto it
     * instead of an offscreen texture.
     */
    public void setPreview(SurfaceHolder holder, int width, int height){
        mHolder = holder;

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(log){
            Log.i(TAG, "onPreviewFrame");
        }
        mFrame = data;

        mEventHandler.sendEmptyMessage(PROCESS_FRAME);
    }

    /**
     * Prepares a looper, binds the handler to it and loops until RELEASE_ENGINE quits the looper.
     */
    private void initializeMessageLooper() {
        new Thread() {
            public void run() {
                Looper.prepare();
                if (Looper.myLooper() != null) {
                    mEventHandler = new EventHandler(Looper.myLooper());
                } else {
                    mEventHandler = null;
                }
                synchronized (mLock) {
                    mLock.notify();
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Owns all camera and native calls and also receives camera errors. Each case below runs
     * strictly one after another on the looper thread.
     */
    class EventHandler extends Handler implements Camera.ErrorCallback {

        private SurfaceTexture mSurfaceTexture;

        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void onError(int i, Camera camera) {
            if(mCameraIsRunning) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                mCameraIsRunning = false;
            }
            removeMessages(CAMERA_OPEN_AND_ADD_CALLBACK);
            sendEmptyMessage(CAMERA_OPEN_AND_ADD_CALLBACK);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CAMERA_OPEN_AND_ADD_CALLBACK:

                    if(log){
                        Log.i(TAG, "CAMERA_OPEN_AND_ADD_CALLBACK message received");
                    }

                    try {
                        // On failure it reports error 20 (CAMERA_NOT_AVAILABLE), clears the
                        // measurements and leaves mCameraIsRunning false.
                        mCamera = Camera.open(mCamInd);
                    } catch (Exception e) {
                        mAgeAndGenderMeasurements = null;
                        // camera not available
                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(20);
                        break;
                    }

                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(mCamInd, cameraInfo);

                    if(log){
                        Log.i(TAG, "camera orientation " + cameraInfo.orientation + " camera id = " + mCamInd + " preview size =" + mFrameWidth + "x" + mFrameHeight);
                    }

                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setPreviewSize(mFrameWidth, mFrameHeight);
                    mCamera.setParameters(parameters);
                    
                    // re-initialize the face engine when the frame size has changed
                    if(mFrameWidth != mFaceEngineInitializationCols || mFrameHeight != mFaceEngineInitializationRows) {
                        RecognitionAPI.release();
                        if(!initFaceAPI()){
                            // Zeroing the recorded width makes the next open retry initialization
                            // even if the size is unchanged.
                            mFaceEngineInitializationCols = 0;
                            mAgeAndGenderMeasurements = null;
                            mCamera.release();
                            mCamera = null;
                            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(1);
                            break;
                        }
                        callbackBuffer = null;
                        callbackBuffer = new byte[(int) (mFrameWidth * mFrameHeight * 1.5)];
                    }

                    try {
                        if (mHolder == null) {
                            if (mSurfaceTexture != null) {
                                mSurfaceTexture.release();
                            }
                            // Without a holder the camera still needs a preview target to deliver
                            // frames, so an offscreen texture is made and any earlier one is
                            // released first.
                            mSurfaceTexture = new SurfaceTexture(0);
                            mCamera.setPreviewTexture(mSurfaceTexture);

                            if(log){
                                Log.i(TAG, "Preview texture set");
                            }
                        } else {
                            mCamera.setPreviewDisplay(mHolder);
                        }

                        // Frames come to this engine through the single buffer, and camera errors
                        // go to this handler's onError.
                        mCamera.setPreviewCallbackWithBuffer(VDFaceRecognitionEngine.this);
                        mCamera.addCallbackBuffer(callbackBuffer);
                        mCallbackBufferQueued = true;
                        mCamera.setErrorCallback(this);

                    } catch (IOException exIO) {
                        if(log){
                            Log.i(TAG, "EXCEPTION IN STARTING: " + exIO.getMessage());
                        }

                        mAgeAndGenderMeasurements = null;

                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;


                        // camera preview setting failed
                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(0);
                        // Leaves handleMessage after reporting error 0 (CAMERA_PREVIEW_ERROR);
                        // mCameraIsRunning stays false.
                        return;
                    }

                    if(log){
                        Log.i(TAG, "Starting preview");
                    }
                    mCamera.startPreview();

                    // camera running
                    mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(2);
                    // Set only after preview starts. START_ALGORITHM reads it to choose between
                    // re-queuing the buffer and opening the camera.
                    mCameraIsRunning = true;
                    break;
                case CAMERA_CLOSE:
                    if(log){
                        Log.i(TAG, "CAMERA_CLOSE message received");
                    }

                    if(mCameraIsRunning) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                        mCameraIsRunning = false;

                        // camera stopped
                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(3);
                    }
                    break;
                case CAMERA_ADD_CALLBACK:

                    if(log){
                        Log.i(TAG, "adding callback at " + SystemClock.uptimeMillis());
                    }

                    if(log){
                        Log.i(TAG, "CAMERA_ADD_CALLBACK message received");
                    }

                    // Skips the add when the camera is closed or already holds the buffer, so a
                    // duplicate message cannot queue the same array twice.
                    if(mCameraIsRunning && !mCallbackBufferQueued) {
                        mCamera.addCallbackBuffer(callbackBuffer);
                        mCallbackBufferQueued = true;
                    }
                    break;
                case INIT_ENGINE:

                    if(log){
                        Log.i(TAG, "INIT_ENGINE message received");
                    }

                    if(initFaceAPI()){
                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(4);
                    }else{
                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(1);
                    }

                    break;
                case STOP_ALGORITHM:

                    if(log){
                        Log.i(TAG, "STOP_ALGORITHM message received");
                    }


                    // Both branches stop analysis. The camera keeps running, so frames still
                    // arrive and PROCESS_FRAME just returns the buffer.
                    if(msg.arg1 != 0){
                        mAgeAndGenderMeasurements = null;

                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(21);
                    }else {
                        mAgeAndGenderMeasurements = null;
                    }

                    break;
                case START_ALGORITHM:

                    if(log){
                        Log.i(TAG, "START_ALGORITHM message received");
                    }

                    if(msg.arg1 == 0){
                        if(mAgeAndGenderMeasurements == null){
                            mAgeAndGenderMeasurements = new VDAgeAndGenderMeasurements();
                        }
                    }

                    // Removing before sending keeps at most one copy of each message pending when
                    // start is called repeatedly.
                    if(mCameraIsRunning){
                        removeMessages(CAMERA_ADD_CALLBACK);
                        sendEmptyMessage(CAMERA_ADD_CALLBACK);
                    }else{
                        removeMessages(CAMERA_OPEN_AND_ADD_CALLBACK);
                        sendEmptyMessage(CAMERA_OPEN_AND_ADD_CALLBACK);
                    }

                    break;
                case RELEASE_ENGINE:
                    // The camera is closed before the native API is released, so no frame arrives
                    // after the engine is gone.
                    if(mCameraIsRunning){
                        if(log){
                            Log.i(TAG, "releaseing camera");
                        }

                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                        mCameraIsRunning = false;

                        // camera stopped
                        mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(3);
                    }

                    if(mSurfaceTexture != null){
                        mSurfaceTexture.release();
                        mSurfaceTexture = null;
                    }

                    if(log){
                        Log.i(TAG, "releaseing algorithms");
                    }

                    mAgeAndGenderMeasurements = null;

                    if(log){
                        Log.i(TAG, "releaseing native resources");
                    }

                    RecognitionAPI.release();

                    if(log){
                        Log.i(TAG, "removing messages");
                    }

                    // Drops every pending message, including queued frames and opens, and quitting
                    // ends the loop so the looper thread exits. Messages posted afterwards are not
                    // handled.
                    removeCallbacksAndMessages(null);

                    if(log){
                        Log.i(TAG, "quitting looper");
                    }

                    getLooper().quit();
                    break;
                case PROCESS_FRAME:
                    if(log){
                        Log.i(TAG, "PROCESS_FRAME message received");
                    }

                    // Layout example: 2 faces give an array of 1+2*26 = 53 ints, with index 0
                    // holding 2, indexes 1 to 26 the first face and 27 to 52 the second. A face
                    // whose toIntArray is null leaves its 26 slots at 0, and only the first 26
                    // values of each face are copied.
                    if(mAgeAndGenderMeasurements != null) {
                        ArrayList<FaceInfo> facesInfo = mAgeAndGenderMeasurements.analyzeFaces(mFrame);
                        int[] intArrayMeasurements = null;

                        if(facesInfo != null){
                            // face count followed by 26 values per face
                            intArrayMeasurements = new int[1+facesInfo.size()*26];
                            int ind = 0;

                            intArrayMeasurements[ind++] = facesInfo.size();

                            for(int i =0;i < facesInfo.size();i++) {
                                int[] info = facesInfo.get(i).toIntArray();
                                if (info != null) {
                                    for (int k = 0; k < 26; k++) {
                                        intArrayMeasurements[ind++] = info[k];
                                    }
                                } else {
                                    ind += 26;
                                }
                            }
                        }

                        // Nothing is sent when analyzeFaces returns null. An empty list still
                        // sends the one-element array [0].
                        if(intArrayMeasurements != null) {
                            Bundle measurementBundle = new Bundle();
                            measurementBundle.putIntArray("FaceRecognitionMeasurements", intArrayMeasurements);
                            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeAction(0, measurementBundle);
                        }
                    }

                    // Runs whether or not analysis happened, so the buffer always goes back to the
                    // camera and frames keep flowing.
                    mCallbackBufferQueued = false;
                    sendEmptyMessage(CAMERA_ADD_CALLBACK);
                    break;

            }
        }
    }

    /**
     * The size is recorded before initializing, so a failed initialization from INIT_ENGINE is not
     * retried at camera open unless the size changes.
     */
    private boolean initFaceAPI() {
        // The native API is set up for frames of the current width and height, with RAWGRAY as the
        // image type.
        Parameters parameters1 = new Parameters(mContext);
        parameters1.imageHeight = mFrameHeight;
        parameters1.imageWidth = mFrameWidth;
        parameters1.imageType = RecognitionAPI.ImageType.RAWGRAY;
        
        mFaceEngineInitializationRows = mFrameHeight;
        mFaceEngineInitializationCols = mFrameWidth;
        
        if (RecognitionAPI.InitState.OK == RecognitionAPI.initialize(parameters1)) {
            if(log) {
                Log.i(TAG, "FACE ENGINE INITIALIZED");
            }

            // After each successful initialization the six stored option values are sent again, so
            // the native options match the fields, including values set earlier through
            // setParameter.
            RecognitionAPI.setFaceRecognitionAPIOptions(mBackgroundMeasurements, 12);
            RecognitionAPI.setFaceRecognitionAPIOptions(mTrackRange, 6);
            RecognitionAPI.setFaceRecognitionAPIOptions(mSearchWidth, 0);
            RecognitionAPI.setFaceRecognitionAPIOptions(mMinFaceSizeRelative, 3);
            RecognitionAPI.setFaceRecognitionAPIOptions(mMinFaceConfidence, 14);
            RecognitionAPI.setFaceRecognitionAPIOptions(mHiddenTime, 9);

            return true;
        }else{
            return false;
        }
    }
}
