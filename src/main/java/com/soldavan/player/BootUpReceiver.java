/*
 * Starts the player's splash screen when a broadcast arrives, unless the device model or a stored
 * preference rules it out, and offers a reflective lookup of the system USB service as an
 * IUsbManager.
 */
package com.soldavan.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BootUpReceiver extends BroadcastReceiver {

	private static final String TAG = BootUpReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "Bootup");
		
		// Handle case for XMP + XDS devices
		if (Build.MODEL != null && 
		   (Build.MODEL.startsWith("XMP-") || Build.MODEL.startsWith("XDS-")) &&
		   intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			// On XMP- and XDS- models a boot-completed broadcast launches nothing; other actions
			// on those models still fall through to the launch.
			return;			
		}
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference defaults to true, and any exception while reading it is
			// swallowed, so in both cases the launch goes ahead.
			boolean enabled = prefs.getBoolean("pref_enable_boot", true);
			if (!enabled)
				return;
		} 
		catch (Exception ex) {}
		
		// If we are here we should kick off the player	
		Intent activityIntent = new Intent(context, SplashActivity.class);
		activityIntent.setAction(Intent.ACTION_MAIN);
		// Starting an activity from a non-activity context needs the new-task flag.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activityIntent);
		
	}

	// Looks up the hidden USB service through android.os.ServiceManager via reflection
	public IUsbManager getUsbManager(Context context) {
		IUsbManager binder = null;
        try {
        	Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            if(null != getServiceMethod) {
				// getService is static, so the first argument to invoke is ignored.
				Object usbService = getServiceMethod.invoke(serviceManagerClass, "usb");
	            if(null != usbService) {
	            	binder = IUsbManager.Stub.asInterface((IBinder) usbService);
	            }
            }
            return binder;
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
