/*
 * Passes raw image bytes to RecognitionAPI.analyzeFaces with two fixed arguments, and keeps the
 * last processing time given to frameProcessed.
 */
package dalbefen.Lib.service.bridge.algorithms;

import java.util.ArrayList;

import dalbefen.Lib.FaceInfo;
import dalbefen.Lib.RecognitionAPI;

public class VDAgeAndGenderMeasurements extends VDFaceRecognitionAlgorithm{

	long mLastProcessed = 0;
	public ArrayList<FaceInfo> analyzeFaces(byte[] imageData) {
		return RecognitionAPI.analyzeFaces(imageData, 46, 11);
	}

	@Override
	public boolean frameProcessed(long processingTime) {
		mLastProcessed = processingTime;
		// Returns false on every call, whatever time is passed in.
		return false;
	}
}
