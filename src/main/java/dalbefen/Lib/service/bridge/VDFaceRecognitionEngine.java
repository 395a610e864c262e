/*
 * Runs a camera preview on its own message-loop thread and feeds each preview frame to an
 * age-and-gender analyzer, reporting status, errors and results through the bridge's callback. The
 * public calls (init, start, stop, release) and the camera's preview and error callbacks only post
 * messages to the inner EventHandler, so camera handling, native engine setup and frame analysis
 * all run in order on that one thread. init must run first: it starts the looper thread and posts
 * INIT_ENGINE. After that, start opens the camera, and the single callback buffer is handed back
 * to the camera after each processed frame. Engine options set through setParameter are stored so
 * initFaceAPI can reapply them whenever the engine is rebuilt for a new preview size.
 */
package dalbefen.Lib.service.bridge;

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

import java.io.IOException;
import java.util.ArrayList;

import dalbefen.Lib.FaceInfo;
import dalbefen.Lib.Parameters;
import dalbefen.Lib.RecognitionAPI;
import dalbefen.Lib.service.VDFaceRecognition;
import dalbefen.Lib.service.bridge.algorithms.VDAgeAndGenderMeasurements;

public class VDFaceRecognitionEngine 
  implements Camera.PreviewCallback {
  
  private static final String TAG = "VDFaceRecognitionEngine";
  
  /**
   * Message codes handled by EventHandler; the public entry points post some of them, and the
   * CAMERA_* codes are posted by the handler itself to drive the camera.
   */
  private static final int CAMERA_OPEN_AND_ADD_CALLBACK = 0;
  private static final int CAMERA_CLOSE = 1;
  private static final int CAMERA_ADD_CALLBACK = 2;
  private static final int INIT_ENGINE = 3;
  private static final int STOP_ALGORITHM = 4;
  private static final int START_ALGORITHM = 5;
  private static final int RELEASE_ENGINE = 6;
  
  private static final int PROCESS_FRAME = 7;
  private static final int BACK_CAMERA_ID = 0;
  private static final int FRONTAL_CAMERA_ID = 1;
  private static final int CAMERA_ORIENTATION = 270;
  /**
   * Default preview size used by the two-argument constructor; at 640x480 the callback buffer
   * holds 640 * 480 * 1.5 = 460800 bytes.
   */
  private static final int INPUT_FRAME_WIDTH = 640;
  private static final int INPUT_FRAME_HEIGHT = 480;
  
  //INPUT PARAMETERS
  private static final int CAMERA_INDEX = 0;
  private static final int CAMERA_PREVIEW_HEIGHT = 1;
  private static final int CAMERA_PREVIEW_WIDTH = 2;
  /**
   * Engine option codes; setParameter passes these to the native engine at once and also keeps the
   * value so initFaceAPI can reapply it.
   */
  private static final int FACE_ENGINE_BACKGROUND_MEASUREMENTS = 3;
  private static final int FACE_ENGINE_TRACK_RANGE = 4;
  private static final int FACE_ENGINE_SEARCH_WIDTH = 5;
  private static final int FACE_ENGINE_MIN_FACE_SIZE_RELATIVE = 6;
  private static final int FACE_ENGINE_MIN_FACE_CONFIDENCE = 7;
  private static final int FACE_ENGINE_HIDDEN_TIME = 8;
  private static final int FACE_ENGINE_LOGGING_ENABLED = 9;
  
  //DEFAULT VALUES FOR INPUT PARAMETERS
  private static final int DEFAULT_BACKGROUND_MEASUREMENTS = 1;
  private static final int DEFAULT_TRACK_RANGE = 1;
  private static final int DEFAULT_SEARCH_WIDTH = 2;
  private static final int DEFAULT_MIN_FACE_SIZE_RELATIVE = 6;
  private static final int DEFAULT_MIN_FACE_CONFIDENCE = 8;
  private static final int DEFAULT_HIDDEN_TIME = 5;  
  
  private int nativeInstance;
  
  //LOGGING
  private boolean log = false;

  //VARIABLES AND SERVICE OBJECTS
  private Object mLock;

  //ANALYZE
  private VDAgeAndGenderMeasurements mAgeAndGenderMeasurements = null;
  
  //FACE ENGINE VALUES
  private boolean mCameraIsRunning = false;	
  /**
   * Latest preview frame; written by onPreviewFrame and read by PROCESS_FRAME, both on the looper
   * thread because the camera is opened from that thread.
   */
  private byte[] mFrame;
  /**
   * The one buffer handed to the camera for preview callbacks, sized for a YUV 4:2:0 frame at 12
   * bits per pixel; it is reallocated only when the preview size changes.
   */
  private byte[] callbackBuffer;
  
  private Camera mCamera;
  private Context mContext;
  /**
   * Volatile because init's waiting thread polls this field while the looper thread assigns it.
   */
  private volatile EventHandler mEventHandler;
  /**
   * True while callbackBuffer is with the camera; it keeps CAMERA_ADD_CALLBACK from queuing the
   * same buffer twice.
   */
  private boolean mCallbackBufferQueued;
  
  private SurfaceHolder mHolder;
  private VDFaceRecognitionBridge mEngineAPI;
 
  //CAMERA PARAMETERS
  private int mCamInd = FRONTAL_CAMERA_ID;
  private int mCamOrientation = CAMERA_ORIENTATION;	
  private int mFrameHeight;
  private int mFrameWidth;
  
  /**
   * Frame size the native engine was last initialized for; CAMERA_OPEN_AND_ADD_CALLBACK compares
   * it with the current preview size to decide whether to rebuild the engine.
   */
  private int mFaceEngineInitializationRows = 0;
  private int mFaceEngineInitializationCols = 0;
  
  //FACE ENGINE PARAMETERS
  private int mBackgroundMeasurements = DEFAULT_BACKGROUND_MEASUREMENTS;
  private int mTrackRange= DEFAULT_TRACK_RANGE;
  private int mSearchWidth = DEFAULT_SEARCH_WIDTH;
  private int mMinFaceSizeRelative = DEFAULT_MIN_FACE_SIZE_RELATIVE;
  private int mMinFaceConfidence = DEFAULT_MIN_FACE_CONFIDENCE;
  private int mHiddenTime = DEFAULT_HIDDEN_TIME;
  
  public VDFaceRecognitionEngine(VDFaceRecognitionBridge api, Context context) {
    mEngineAPI = api;
    mContext = context;
    
    // Replaces the frontal index set in the field initializer, so this constructor uses camera 0
    // at 640x480.
    mCamInd = BACK_CAMERA_ID;
    mFrameWidth = INPUT_FRAME_WIDTH;
    mFrameHeight = INPUT_FRAME_HEIGHT;
    
    mLock = new Object();
    
    init();
  }
  
  public VDFaceRecognitionEngine(VDFaceRecognitionBridge api, Context context, 
                                 int camInd, int width, int height) {
    mEngineAPI = api;
    mContext = context;
    
    mCamInd = camInd;
    mFrameWidth = width;
    mFrameHeight = height;
    
    mLock = new Object();
    
    init();
  }
  
  /**
   * Exposes the bridge's callback, the object that every status, error and result report in this
   * class goes to.
   */
  public VDFaceRecognitionBridge.VDFaceRecognitionBridgeCallback getCallback() {
    return mEngineAPI.mCallback;
  }  
  
  public void init() {  
    Thread exceptionThread = new Thread(new Runnable() {
      public void run() {  
        // Sized from the values set by the constructor; CAMERA_OPEN_AND_ADD_CALLBACK reallocates
        // it if setParameter later changes the size.
        callbackBuffer = new byte[(int)(mFrameWidth * mFrameHeight * 1.5)];  
        
        initializeMessageLooper();
        int i;          
        // wait up to 1000 * 100 ms for the looper thread to create the handler
        for(i=0; i < 1000 && mEventHandler == null; i++) {
          try {
            Thread.sleep(100);
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
        
        // The loop ends with i at 1000 only if the handler never appeared within about 100
        // seconds; initialization is then reported as failed and INIT_ENGINE is never sent.
        if(i >= 1000)
        {        
          mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(VDFaceRecognition.ERROR_INITIALIZATION_FAILURE);
          return;
        }
        mEventHandler.sendEmptyMessage(INIT_ENGINE);
      }        
    });  
    exceptionThread.start();
  }
  
  /**
   * A nonzero reason makes the handler report STATUS_ALGORITHMS_CANCELLED, while zero stops
   * analysis silently; mEventHandler must already exist, so init's looper has to be running.
   */
  public void stop(int reason) {
    Message m = Message.obtain();
    m.what = STOP_ALGORITHM;
    m.arg1 = reason;
    mEventHandler.sendMessage(m);
  }
  
  /**
   * Posts RELEASE_ENGINE, which tears down the camera and the native engine and then quits the
   * looper, after which posted messages are not handled.
   */
  public void release() {
    mEventHandler.sendEmptyMessage(RELEASE_ENGINE);
  }
  
  /**
   * Camera index and preview size are only stored and take effect at the next camera open. Engine
   * options go to RecognitionAPI at once, under the same option codes initFaceAPI uses. Any
   * nonzero value enables logging, and unknown codes are ignored.
   */
  public void setParameter(int parameter, int value) {
    switch(parameter) { 
      case CAMERA_INDEX: mCamInd = value; break;
      case CAMERA_PREVIEW_HEIGHT: mFrameHeight = value; break;
      case CAMERA_PREVIEW_WIDTH: mFrameWidth = value; break;
      case FACE_ENGINE_BACKGROUND_MEASUREMENTS: 
        mBackgroundMeasurements = value; 
        RecognitionAPI.setFaceRecognitionAPIOptions(value, 12);
        break;
      case FACE_ENGINE_TRACK_RANGE: 
        mTrackRange = value; 
        RecognitionAPI.setFaceRecognitionAPIOptions(value, 6);
        break;
      case FACE_ENGINE_SEARCH_WIDTH:
        mSearchWidth = value; 
        RecognitionAPI.setFaceRecognitionAPIOptions(value, 0);
        break;
      case FACE_ENGINE_MIN_FACE_SIZE_RELATIVE:
        mMinFaceSizeRelative = value; 
        RecognitionAPI.setFaceRecognitionAPIOptions(value, 3);
        break;
      case FACE_ENGINE_MIN_FACE_CONFIDENCE: 
        mMinFaceConfidence = value; 
        RecognitionAPI.setFaceRecognitionAPIOptions(value, 14);
        break;
      case FACE_ENGINE_HIDDEN_TIME:
        mHiddenTime = value; 
        RecognitionAPI.setFaceRecognitionAPIOptions(value, 9);
        break;
      case FACE_ENGINE_LOGGING_ENABLED:
        if(value == 0) 
          log = false;
        else 
          log = true; 
        break;
      default: break;
    }
  }
  
  /**
   * A zero reason creates the analyzer if none exists; any other reason starts or resumes the
   * camera without one, so frames are cycled back unanalyzed.
   */
  public void start(int reason) {
    Message m = Message.obtain();
    m.what = START_ALGORITHM;
    m.arg1 = reason;
    mEventHandler.sendMessage(m);
  }
  
  /**
   * Only the holder is kept, and it is used at the next camera open; while it is null the preview
   * goes to an offscreen SurfaceTexture instead.
   */
  public void setPreview(SurfaceHolder holder, int type, int which) {
    mHolder= holder;
  }
  
  @Override
  public void onPreviewFrame(byte[] data, Camera cam){
    if(log) Log.i(TAG, "onPreviewFrame");
    
    // The frame is not copied: it is callbackBuffer itself, which the camera does not refill until
    // CAMERA_ADD_CALLBACK queues it again after PROCESS_FRAME.
    mFrame = data;
    mEventHandler.sendEmptyMessage(PROCESS_FRAME);
  }
  
  private void initializeMessageLooper() {     
    new Thread() {
      @Override
      public void run() {
        // Looper.prepare binds a looper to this thread, so the handler built here, and the camera
        // later opened through it, deliver all their work to this thread.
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
  
  class EventHandler 
    extends Handler
    implements Camera.ErrorCallback {
    
    private SurfaceTexture mSurfaceTexture;
    
    EventHandler(Looper looper) {
      super(looper);
    }
    
    /**
     * Camera errors arrive here on the looper thread; the camera is released and a fresh open is
     * queued, replacing any open already pending.
     */
    public void onError(int error, Camera camera) {
      if(mCameraIsRunning) {
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mCameraIsRunning = false;
      }
      removeMessages(CAMERA_OPEN_AND_ADD_CALLBACK);
      sendEmptyMessage(CAMERA_OPEN_AND_ADD_CALLBACK);
    }
      
    @Override
    public void handleMessage(Message  msg) {
      switch(msg.what) {
        case INIT_ENGINE: {
          if(log) Log.i(TAG, "INIT_ENGINE message received");
           
          // Success is reported as STATUS_INIT_DONE; the camera is not opened until start is
          // called.
          boolean initOK = initFaceAPI();
          if(initOK) {
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(VDFaceRecognition.STATUS_INIT_DONE);
          } else {
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(VDFaceRecognition.ERROR_INITIALIZATION_FAILURE);          
          }
          break;
        }
        
        case PROCESS_FRAME: {
          if(log) Log.i(TAG, "PROCESS_FRAME message received" );
          
          if(mAgeAndGenderMeasurements != null) {          
            ArrayList<FaceInfo> infos = mAgeAndGenderMeasurements.analyzeFaces(mFrame);
            
            int[] ms = null;
            if(infos != null) {         
              // face count followed by 26 values per face
              ms = new int[infos.size() * 26 + 1];
              ms[0] = infos.size();
              
              int j = 1;         
              // With 2 faces the array has 2 * 26 + 1 = 53 entries: face 0 fills slots 1 to 26 and
              // face 1 fills slots 27 to 52.
              for(int i = 0; i < infos.size(); i++) {
                // Exactly the first 26 values are copied, so toIntArray must return at least 26
                // values.
                int[] m = infos.get(i).toIntArray();
                if(m != null) {
                  for(int k = 0; k < 26; k++) {
                    ms[j] = m[k];
                    j++;
                  }
                } else {
                  // A face with no int array keeps its 26 slots as zeros, so later faces stay at
                  // fixed offsets.
                  j += 26;
                }
              }
            }
             
            // A null result from analyzeFaces sends nothing, while an empty list still sends an
            // array holding only the count 0.
            if(ms != null) {
              Bundle b = new Bundle();
              b.putIntArray("FaceRecognitionMeasurements", ms);
              mEngineAPI.mCallback.handleVDFaceRecognitionBridgeAction(VDFaceRecognition.ACTION_MEASUREMENTS_UPDATED, b);
            }
          }  
          
          // The frame is finished whether or not it was analyzed, so the buffer goes back to the
          // camera and the next frame can arrive.
          mCallbackBufferQueued = false;
          sendEmptyMessage(CAMERA_ADD_CALLBACK);          
          break;
        }
        
        case STOP_ALGORITHM: {
          if(log) Log.i(TAG, "STOP_ALGORITHM message received");
          
          // Both branches drop the analyzer; the camera keeps running and frames are still cycled,
          // but they are no longer analyzed.
          if(msg.arg1 != 0) {         
            mAgeAndGenderMeasurements = null;
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(VDFaceRecognition.STATUS_ALGORITHMS_CANCELLED);
          } else {          
            mAgeAndGenderMeasurements = null;
          }
          
          break;
        }
        
        case START_ALGORITHM: {
          if(log) Log.i(TAG, "START_ALGORITHM message received");
          
          if(msg.arg1 == 0 && 
            mAgeAndGenderMeasurements == null) {
            mAgeAndGenderMeasurements = new VDAgeAndGenderMeasurements(); 
          }
          
          // A running camera only needs its buffer queued again; otherwise the camera is opened.
          // removeMessages keeps repeated starts from queuing duplicate requests.
          if(mCameraIsRunning) {
            removeMessages(CAMERA_ADD_CALLBACK);
            sendEmptyMessage(CAMERA_ADD_CALLBACK);                      
          } else {
            removeMessages(CAMERA_OPEN_AND_ADD_CALLBACK);
            sendEmptyMessage(CAMERA_OPEN_AND_ADD_CALLBACK);          
          }
            
          break;
        }
        
        case RELEASE_ENGINE: {          
          
          // STATUS_STOP is reported only if a camera was running.
          if(mCameraIsRunning) {
            if(log) Log.i(TAG, "releaseing camera");
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mCameraIsRunning = false;
            
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(VDFaceRecognition.STATUS_STOP);
          }
          
          if(mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
          }
          
          if(log) Log.i(TAG, "releaseing algorithms");
          mAgeAndGenderMeasurements = null;
                  
          if(log) Log.i(TAG, "releaseing native resources");
          RecognitionAPI.release();
          
          if(log) Log.i(TAG, "removing messages");
          // Drops every pending message, such as queued frames or camera opens, before the looper
          // stops.
          removeCallbacksAndMessages(null);
          
          if(log) Log.i(TAG, "quitting looper");
          getLooper().quit();
          
          break;
        }
        
        case CAMERA_OPEN_AND_ADD_CALLBACK: {         
          if(log) Log.i(TAG, "CAMERA_OPEN_AND_ADD_CALLBACK message received");                     
          
          try {
            mCamera = Camera.open(mCamInd);
          } catch(Exception e) {           
            // Camera.open throws when the camera cannot be acquired, for example when another
            // client holds it.
            mAgeAndGenderMeasurements = null;
            
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(VDFaceRecognition.ERROR_CAMERA_ALREADY_RUNNING);
            break;
          }
                                
          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(mCamInd, info);        
          if(log) Log.i(TAG, "camera orientation " + info.orientation + " camera id = " + mCamInd + " preview size =" + mFrameWidth + "x" + mFrameHeight);
          
          Camera.Parameters params = mCamera.getParameters();
          params.setPreviewSize(mFrameWidth,mFrameHeight);            
          mCamera.setParameters(params);  
          
          // re-initialize the face engine when the preview size has changed
          if(mFrameWidth != mFaceEngineInitializationCols || mFrameHeight != mFaceEngineInitializationRows) {
            RecognitionAPI.release();      
            if(!initFaceAPI()) {
              // Zeroing the recorded width makes the size check fail again, so the next open
              // retries initialization.
              mFaceEngineInitializationCols = 0;
              mAgeAndGenderMeasurements = null;
              mCamera.release();
              mCamera = null;
              mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(VDFaceRecognition.ERROR_INITIALIZATION_FAILURE);
              break;
            }
            
            callbackBuffer = null;
            // The buffer is reallocated to match the new size: at 1280x720 it becomes 1280 * 720 *
            // 1.5 = 1382400 bytes.
            callbackBuffer = new byte[(int)(mFrameWidth * mFrameHeight * 1.5)];
          }
          
          try {
            // The camera needs a preview target before startPreview; with no holder, an offscreen
            // SurfaceTexture on texture name 0 serves, replacing any earlier one.
            if(mHolder == null) { 
              if(mSurfaceTexture != null) mSurfaceTexture.release();
              mSurfaceTexture = new SurfaceTexture(0);
              mCamera.setPreviewTexture(mSurfaceTexture);
              
              if(log) Log.i(TAG, "Preview texture set");
            } else {
              mCamera.setPreviewDisplay(mHolder);
            }
            
            mCamera.setPreviewCallbackWithBuffer(VDFaceRecognitionEngine.this);
            // Only one buffer is queued, so the camera delivers at most one frame per processing
            // cycle and drops frames while PROCESS_FRAME is running.
            mCamera.addCallbackBuffer(callbackBuffer);
            mCallbackBufferQueued = true;
            mCamera.setErrorCallback(this);
          } catch (IOException e) {
            if(log) Log.i(TAG, "EXCEPTION IN STARTING: " + e.getMessage());         
            
            mAgeAndGenderMeasurements = null;
            
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeError(VDFaceRecognition.ERROR_CAMERA_FAILURE);
            break;
          }
          
          if(log) Log.i(TAG, "Starting preview");           
          
          mCamera.startPreview();
          
          mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(VDFaceRecognition.STATUS_START);
          
          // Set after startPreview, so CAMERA_ADD_CALLBACK, START_ALGORITHM and the release paths
          // see the camera as running only once preview has begun.
          mCameraIsRunning = true;
          break;
        }
        
        case CAMERA_CLOSE: {         
          if(log) Log.i(TAG, "CAMERA_CLOSE message received");
          
          if(mCameraIsRunning ) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mCameraIsRunning = false;
            mEngineAPI.mCallback.handleVDFaceRecognitionBridgeStatus(VDFaceRecognition.STATUS_STOP);
          }
          
          break;
        }
        
        case CAMERA_ADD_CALLBACK: {          
          long t = SystemClock.uptimeMillis();
          if(log) Log.i(TAG, "adding callback at " + t);
          
          if(log) Log.i(TAG, "CAMERA_ADD_CALLBACK message received");       
          
          // Skipped when the camera is closed or the buffer is already queued, so a late or
          // repeated message does nothing.
          if (mCameraIsRunning && !mCallbackBufferQueued) {            
            mCamera.addCallbackBuffer(callbackBuffer);
            mCallbackBufferQueued = true;
          } 
          
          break;
        }
      }
    }   
  }
  
  /**
   * Builds engine parameters for grayscale images of the current preview size and applies all six
   * stored options after a successful initialize. A false result means initialize did not return
   * OK and no options were set.
   */
  private boolean initFaceAPI() {
    Parameters parameters = new Parameters(mContext);
    parameters.imageHeight = mFrameHeight;
    parameters.imageWidth = mFrameWidth;
    parameters.imageType = RecognitionAPI.ImageType.RAWGRAY;
    
    // The size is recorded before initialize, so it holds even when initialization fails.
    mFaceEngineInitializationRows = mFrameHeight;
    mFaceEngineInitializationCols = mFrameWidth;
    
    RecognitionAPI.InitState initState = RecognitionAPI.initialize(parameters);
    if(initState != RecognitionAPI.InitState.OK) 
      return false;
    
    if(log) Log.i(TAG, "FACE ENGINE INITIALIZED");
    
    RecognitionAPI.setFaceRecognitionAPIOptions(mBackgroundMeasurements, 12);
    RecognitionAPI.setFaceRecognitionAPIOptions(mTrackRange, 6);
    RecognitionAPI.setFaceRecognitionAPIOptions(mSearchWidth, 0);
    RecognitionAPI.setFaceRecognitionAPIOptions(mMinFaceSizeRelative, 3);
    RecognitionAPI.setFaceRecognitionAPIOptions(mMinFaceConfidence, 14);
    RecognitionAPI.setFaceRecognitionAPIOptions(mHiddenTime, 9);
    
    return true;
  }
}
