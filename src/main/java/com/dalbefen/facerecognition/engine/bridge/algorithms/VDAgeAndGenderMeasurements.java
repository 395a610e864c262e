package com.dalbefen.facerecognition.engine.bridge.algorithms;

import java.util.ArrayList;

import dalbefen.Lib.FaceInfo;
import dalbefen.Lib.RecognitionAPI;

/**
 * Age and gender analysis; remembers the time of the last processed frame.
 */
public class VDAgeAndGenderMeasurements extends VDFaceRecognitionAlgorithm {
    /**
     * Time passed to the latest frameProcessed call; stays 0 until the first frame.
     */
    long mLastProcessed = 0;

    /**
     * Only records the time and always returns false.
     */
    @Override
    public boolean frameProcessed(long frameTime) {
        mLastProcessed = frameTime;
        return false;
    }

    public ArrayList<FaceInfo> analyzeFaces(byte[] yuv) {
        return RecognitionAPI.analyzeFaces(yuv, 46, 11);
    }
}
