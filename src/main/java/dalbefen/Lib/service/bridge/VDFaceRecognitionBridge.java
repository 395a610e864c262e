/*
 * Holds at most one engine, plus the single callback through which results go back to the facade.
 * Each init destroys any current engine before building a new one, which is given this bridge.
 * Start, stop, preview and parameter calls reach the engine only while one exists, and are
 * silently ignored otherwise. Destroy releases the engine and clears the reference, so a later
 * init starts fresh.
 */
package dalbefen.Lib.service.bridge;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

public class VDFaceRecognitionBridge {

	public interface VDFaceRecognitionBridgeCallback {
		public void handleVDFaceRecognitionBridgeAction(int action);
		public void handleVDFaceRecognitionBridgeAction(int action, Bundle data);
		public void handleVDFaceRecognitionBridgeError(int errorcode);
		public void handleVDFaceRecognitionBridgeStatus(int status);
		
	}
	
	private VDFaceRecognitionEngine mEngine;

	/**
	 * Public field set by register; a second registration replaces the first.
	 */
	public VDFaceRecognitionBridgeCallback mCallback;

	
	public VDFaceRecognitionBridge() {
		
	}

	public void registerVDFaceRecognitionBridgeCallback(
			VDFaceRecognitionBridgeCallback callback) {
		mCallback = callback;
	}

	
	
	
	
	
	public void initVDFaceRecognitionEngine(Context context) {
		// Releasing first means an old engine is always released before its replacement is built.
		destroyVDFaceRecognitionEngine();
		mEngine = new VDFaceRecognitionEngine(this, context);
	}

	
	public void initVDFaceRecognitionEngine(Context context, int cameraindex, int cameraheight, int cameraweight) {
		destroyVDFaceRecognitionEngine();
		mEngine = new VDFaceRecognitionEngine(this, context, cameraindex, cameraheight, cameraweight);
	}

	public void startVDFaceRecognitionEngine(int alg) {
		if (mEngine != null) {
			mEngine.start(alg);
		}
	}

	public void stopVDFaceRecognitionEngine(int idx) {
		if (mEngine != null) {
			mEngine.stop(idx);
		}
	}

	/**
	 * With no engine this only clears the already null reference, so repeated calls do nothing
	 * more.
	 */
	public void destroyVDFaceRecognitionEngine() {
		if (mEngine != null) {
			mEngine.release();
		}

		mEngine = null;
	}

	public void registerPreview(SurfaceHolder sur, int left, int top) {
		if (mEngine != null) {
			mEngine.setPreview(sur, left, top);
		}
	}

	/**
	 * The no-argument start uses algorithm 0, like the facade's start().
	 */
	public void startVDFaceRecognitionEngine() {
		if (mEngine != null) {
			mEngine.start(0);
		}
	}

	public void setParameter(int id, int value) {
		if (mEngine != null) {
			mEngine.setParameter(id, value);
		}
	}


	

}
