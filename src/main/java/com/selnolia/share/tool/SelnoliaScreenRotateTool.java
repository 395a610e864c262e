/*
 * Forwards the rotation setter and getter to the display-control service, logging any
 * RemoteException under TAG instead of throwing it.
 */
package com.selnolia.share.tool;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.selnolia.share.aidl.ISelnoliaShareService;

/**
 * Screen rotation through the display-control service. A failed remote call returns false or -1.
 */
public class SelnoliaScreenRotateTool {
	private static final String TAG = "SelnoliaScreenRotate";
	private final ISelnoliaShareService mService;

	/**
	 * The context is not kept; the service must not be null, since only RemoteException is caught.
	 */
	public SelnoliaScreenRotateTool(Context context, ISelnoliaShareService service) {
		this.mService = service;
	}

	public boolean setScreenRotation(int rotationType) {
		try {
			return mService.setScreenRotation(rotationType);
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return false;
		}
	}

	public int getScreenRotation() {
		try {
			return mService.getScreenRotation();
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return -1;
		}
	}
}
