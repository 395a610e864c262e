package com.dalbefen.facerecognition.engine.bridge.algorithms;

/**
 * Base for frame algorithms; each subclass is told of finished frames through frameProcessed.
 */
public abstract class VDFaceRecognitionAlgorithm {
	public long nextFrameTime = 0;
    public int framesToProcess;
    public long frameTimeDiff;


    /**
     * Called when a frame has been processed.
     */
    public abstract boolean frameProcessed(long frameTime);

}
