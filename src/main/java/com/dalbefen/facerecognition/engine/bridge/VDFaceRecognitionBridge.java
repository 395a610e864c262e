package com.dalbefen.facerecognition.engine.bridge;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

/**
 * API wrapper component.
 */
public class VDFaceRecognitionBridge {

    /**
     * Every method is called from the engine's start-up thread or its looper thread, never from
     * the caller's thread.
     */
    public interface VDFaceRecognitionBridgeCallback{
        /**
         * Called on intermediate statuses of the engine.
         * @param status
         * 2 - CAMERA_ON
         * 3 - CAMERA_OFF
         * 4 - INITIALIZATION_SUCCESSFUL
         * 21 - algorithm stopped with a non-zero stop argument
         */
        void handleVDFaceRecognitionBridgeStatus(int status);

        /**
         * Called when face measurements of a processed frame are available.
         * @param action
         * 0 - measurements in the bundle under the key "FaceRecognitionMeasurements"
         */
        void handleVDFaceRecognitionBridgeAction(int action);
        void  handleVDFaceRecognitionBridgeAction(int action, Bundle incomingBundle);

        /**
         * Called when error occured during work process of the engine.
         * @param error
         * 0 - CAMERA_PREVIEW_ERROR
         * 1 - INITIALIZATION_FAILED
         * 20 - CAMERA_NOT_AVAILABLE
         */
        void handleVDFaceRecognitionBridgeError(int error);
    }

    /**
     * The engine reads this without a null check, so register it before
     * initVDFaceRecognitionEngine, because initialization reports its result through it.
     */
    public VDFaceRecognitionBridgeCallback mCallback;

    private VDFaceRecognitionEngine mEngine;

    public void registerVDFaceRecognitionBridgeCallback(VDFaceRecognitionBridgeCallback callback){
        mCallback = callback;
    }

    /**
     * Initialization runs on background threads and reports status 4 or error 1 after this
     * returns.
     */
    public void initVDFaceRecognitionEngine(Context context){
        destroyVDFaceRecognitionEngine();
        mEngine = new VDFaceRecognitionEngine(this, context);
    }

    public void initVDFaceRecognitionEngine(Context context, int camID, int width, int height){
        destroyVDFaceRecognitionEngine();
        mEngine = new VDFaceRecognitionEngine(this, context, camID, width, height);
    }

    public void startVDFaceRecognitionEngine(int startWhat){
        if(mEngine != null){
            mEngine.start(startWhat);
        }
    }

    public void stopVDFaceRecognitionEngine(int stopWhat){
        if(mEngine != null){
            mEngine.stop(stopWhat);
        }
    }

    /**
     * Release is queued to the engine's thread and finishes later. The reference is dropped at
     * once, so later calls do nothing until the engine is initialized again.
     */
    public void destroyVDFaceRecognitionEngine(){
        if(mEngine != null){
            mEngine.release();
        }
        mEngine = null;
    }

    /**
     * Parameters are in height, width order. The engine keeps only the holder and ignores the
     * sizes.
     */
    public void registerPreview(SurfaceHolder preview, int height, int width){
        if(mEngine != null){
            mEngine.setPreview(preview, height, width);
        }
    }

    public void setParameter(int parameterEnumeration, int value){
        if(mEngine != null){
            mEngine.setParameter(parameterEnumeration, value);
        }
    }

    /**
     * Same as start(0), which also enables face measurements.
     */
    public void startVDFaceRecognitionEngine(){
        if(mEngine != null){
            mEngine.start(0);
        }
    }
}
