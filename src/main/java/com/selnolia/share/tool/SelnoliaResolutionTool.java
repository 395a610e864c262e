/*
 * Wraps the resolution calls of the display-control service so that a broken connection is logged
 * under TAG instead of thrown. Each method passes its argument through unchanged and returns the
 * service's answer.
 */
package com.selnolia.share.tool;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.selnolia.share.aidl.ISelnoliaShareService;

/**
 * Output resolution through the display-control service, by index in getResolutionList() or by
 * flag. A failed remote call returns false, -1 or null.
 */
public class SelnoliaResolutionTool {
	private static final String TAG = "SelnoliaResolution";
	/**
	 * Never null-checked: only RemoteException is caught, so a null service throws on every call.
	 */
	private final ISelnoliaShareService mService;

	/**
	 * The context is accepted but not kept.
	 */
	public SelnoliaResolutionTool(Context context, ISelnoliaShareService service) {
		this.mService = service;
	}

	public String[] getResolutionList() {
		try {
			return mService.getResolutionList();
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return null;
		}
	}

	public int getResolution() {
		try {
			return mService.getResolution();
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return -1;
		}
	}

	/**
	 * resolutionType reaches the service unchecked; its range is whatever the service accepts.
	 */
	public boolean setResolution(int resolutionType) {
		try {
			return mService.setResolution(resolutionType);
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return false;
		}
	}

	public String getResolutionFlag() {
		try {
			return mService.getResolutionFlag();
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return null;
		}
	}

	public boolean setResolutionByFlag(String flag) {
		try {
			return mService.setResolutionByFlag(flag);
		} catch (RemoteException e) {
			Log.w(TAG, e);
			return false;
		}
	}
}
