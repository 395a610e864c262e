/*
 * Contract that callers use instead of the concrete class, and the type that
 * VDFaceRecognition.newInstance returns. Callers register listeners, initialise the engine, start
 * and stop detection, then release it. Every method returns void, so results come back only
 * through the listeners.
 */
package dalbefen.Lib.service;

import android.content.Context;
import android.view.SurfaceHolder;

public interface VDFaceRecognitionInterface {

	
	public void setOnInitDoneListener(OnInitDoneListener mOnInitDoneListener);


	public void setOnDetectionStartListener(
			OnDetectionStartListener mOnDetectionStartListener);


	public void start(int algorithm);

	public void init(Context mContext);
	
	public void init(Context mContext, int cameraindex, int cameraheight, int cameraweight);

	public void setParameter(int id, int value);

	public void start();


	public void setOnDetectionStopListener(
			OnDetectionStopListener mOnDetectionStopListener);


	public void setOnErrorDetectedListener(
	        OnErrorDetectedListener mOnErrorDetectedListener);

	public void setOnStatusChangeDetectedListener(
			OnStatusChangeDetectedListener mOnStatusChangeDetectedListener);
	

	
	public void setSurface(SurfaceHolder surfaceholder, int left, int top);

	public void stop();
	
	public void stop(int idx);


	public void release();

	
}
