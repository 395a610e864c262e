/*
 * Binds to a service in a separate package and hands out three tool objects built around its
 * remote interface. registerShareService stores the listener and starts binding, and the outcome
 * arrives later through that listener. The tools are created only once onServiceConnected obtains
 * an interface, so the getters return null before then.
 */
package com.selnolia.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.selnolia.share.aidl.ISelnoliaShareService;
import com.selnolia.share.tool.SelnoliaResolutionTool;
import com.selnolia.share.tool.SelnoliaScreenRotateTool;
import com.selnolia.share.tool.SelnoliaScreenScaleTool;

/**
 * 服务对接接口
 */
public class SelnoliaShareService {
	private static final String SERVICE_ACTION = "com.selnolia.share.service";
	private static final String SERVICE_PNAME = "com.selnolia.share";

	private Context mContext;
	private ISelnoliaShareService mISelnoliaShareService = null;
	private ServiceConnection mServiceConnection = null;

	private SelnoliaShareListener mSelnoliaShareListener = null;

	private SelnoliaScreenScaleTool mScreenScaleTool = null;
	private SelnoliaScreenRotateTool mSelnoliaScreenRotateTool = null;
	private SelnoliaResolutionTool mSelnoliaResolutionTool = null;

	public SelnoliaShareService(Context context) {
		this.mContext = context;
	}

	/**
	 * The result comes later through the listener. registerSuccess follows a connection.
	 * registerFaile(0) means the package is not installed. registerFaile(1) means binding threw or
	 * was refused, or no interface was obtained.
	 */
	public void registerShareService(SelnoliaShareListener listener) {
		this.mSelnoliaShareListener = listener;
		initService();
	}

	/**
	 * Each tool gets the interface current at the time of the call; a later reconnect runs this
	 * again and replaces all three.
	 */
	private void initTool() {
		mScreenScaleTool = new SelnoliaScreenScaleTool(mContext, mISelnoliaShareService);
		mSelnoliaScreenRotateTool = new SelnoliaScreenRotateTool(mContext, mISelnoliaShareService);
		mSelnoliaResolutionTool = new SelnoliaResolutionTool(mContext, mISelnoliaShareService);
	}

	private void initService() {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the interface is cleared; tools built earlier keep their old reference.
				mISelnoliaShareService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface returns null only for a null binder, which is the one case that
				// reports registerFaile(1) here.
				mISelnoliaShareService = ISelnoliaShareService.Stub.asInterface(service);
				if (mISelnoliaShareService != null) {
					initTool();

					if (mSelnoliaShareListener != null) {
						mSelnoliaShareListener.registerSuccess();
					}
				} else {
					if (mSelnoliaShareListener != null) {
						mSelnoliaShareListener.registerFaile(1);
					}
				}
			}
		};

		if (isAppSystemInstall(mContext, SERVICE_PNAME)) {
			boolean bound;
			try {
				Intent bindServiceIntent = new Intent(SERVICE_ACTION);
				// Restricting the intent to the service package makes it explicit, which
				// bindService requires on current Android versions.
				bindServiceIntent.setPackage(SERVICE_PNAME);
				bound = mContext.bindService(bindServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				if (mSelnoliaShareListener != null) {
					mSelnoliaShareListener.registerFaile(1);
				}
				return;
			}
			// A false result means no connection callback will come, so the failure is reported
			// here instead.
			if (!bound && mSelnoliaShareListener != null) {
				mSelnoliaShareListener.registerFaile(1);
			}
		} else {
			if (mSelnoliaShareListener != null) {
				mSelnoliaShareListener.registerFaile(0);
				return;
			}
		}

	}

	/**
	 * Returns true for any installed package, system or not; the package manager throws for an
	 * unknown name, and that is caught and turns into false.
	 */
	private static boolean isAppSystemInstall(Context context, String packageName) {
		if (packageName == null) {
			return false;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	public void unRegisterShareService() {
		try {
			// Exceptions from unbinding, for example when nothing is bound, are printed and
			// swallowed; the tools and interface field are left as they are.
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public SelnoliaScreenScaleTool getSelnoliaScreenScaleTool() {
		return mScreenScaleTool;
	}

	public SelnoliaScreenRotateTool getSelnoliaScreenRotateTool() {
		return mSelnoliaScreenRotateTool;
	}

	public SelnoliaResolutionTool getSelnoliaResolutionTool() {
		return mSelnoliaResolutionTool;
	}
}
