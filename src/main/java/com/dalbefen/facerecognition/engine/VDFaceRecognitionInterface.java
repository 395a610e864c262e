package com.dalbefen.facerecognition.engine;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * Interface for face recognition engine.
 */
public interface VDFaceRecognitionInterface {

    /**
     * Sets the callback listener for initialization action
     *
     * @param listener Listener object for notifying the initialization
     * action
     */
    void setOnInitDoneListener(OnInitDoneListener listener);

    /**
     * Sets the callback listener for face recognition
     *
     * @param listener Listener object for notifying the face recognition
     */
    void setOnDetectionStartListener(OnDetectionStartListener listener);

    /**
     * Sets the callback listener for stopping face recognition
     *
     * @param listener Listener object for notifying the face recognition
     * stop event
     */
    void setOnDetectionStopListener(OnDetectionStopListener listener);

    /**
     * Sets the callback listener for reporting errors
     *
     * @param listener Listener object for notifying any error
     */
    void setOnErrorDetectedListener(OnErrorDetectedListener listener);

    /**
     * This listener receives measurement updates and every engine status other than init done,
     * start and stop. It is called on the engine's event thread, so it must not block that thread
     * for long.
     */
    void setOnStatusChangeDetectedListener(OnStatusChangeDetectedListener listener);

    /**
     * Initialize the face recognition engine with default parameters
     *
     * @param c Application context required for initializing the face
     * recognition engine
     */
    void init(Context c);

    /**
     * Initialize the face recognition engine with the given parameters
     *
     * @param c            Application context required for initializing the face
     *                     recognition engine
     */
    void init(Context c, int param1, int param2, int reserved);

    /**
     * Start the face recognition engine.
     */
    void start();

    /**
     * Start the face recognition engine with the given argument.
     */
    void start(int dropFrames);

    /**
     * Stop the face recognition engine.
     */
    void stop();

    /**
     * Stop the face recognition engine with the given argument.
     */
    void stop(int dropFrames);

    /**
     * Release the face recognition engine and stop the processing.
     */
    void release();

    /**
     * Set an engine parameter
     *
     * @param param parameter ID to be set
     * @param value parameter value to be set
     */
    void setParameter(int param, int value);

    /**
     * Set the preview surface
     *
     * @param surfaceHolder surfaceHolder object for the preview
     * @param width         surface width
     * @param height        surface height
     */
    void setSurface(SurfaceHolder surfaceHolder, int width, int height);
}
