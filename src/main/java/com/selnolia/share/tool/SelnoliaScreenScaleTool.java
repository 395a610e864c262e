/*
 * Forwards the scale setter and getter to the display-control service, logging any RemoteException
 * under TAG.
 */
package com.selnolia.share.tool;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.selnolia.share.aidl.ISelnoliaShareService;

/**
 * Screen scaling through the display-control service. A failed remote call returns false or -1.
 */
public class SelnoliaScreenScaleTool {
	private static final String TAG = "SelnoliaScreenScale";
	private final ISelnoliaShareService mService;

	public SelnoliaScreenScaleTool(Context context, ISelnoliaShareService service) {
		this.mService = service;
	}

	/**
	 * scaleType reaches the service unchecked, so false can mean a refusal or a failed call.
	 */
	public boolean setScreenScale(int scaleType) {
		try {
			return mService.setScreenScale(scaleType);
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return false;
		}
	}

	public int getScreenScale() {
		try {
			return mService.getScreenScale();
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return -1;
		}
	}
}
