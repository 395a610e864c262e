package com.soldavan.player;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.UserManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

public class KioskManager {

    private DevicePolicyManager mDevicePolicyManager;

    private ComponentName mAdminComponentName;

    private AppCompatActivity mActivity;

    public KioskManager(AppCompatActivity activity,
                         DevicePolicyManager devicePolicyManager, ComponentName adminComponentName) {
        mActivity = activity;
        mDevicePolicyManager = devicePolicyManager;
        mAdminComponentName = adminComponentName;
    }


    /**
     * enable or disable Kiosk mode
     */
    public void setKioskPolicies(boolean enable, boolean isDeviceOwner) {
        if (isDeviceOwner) {
            setRestrictions(enable);
            setKeyGuardDisabled(enable);
            setStatusBarDisabled(enable);
            setAsHomeApp(enable && true);
        }
        setLockTask(enable, isDeviceOwner);
    }


    /**
     * Prevents safe boot, factory reset, adding users and adjusting the volume
     */
    private void setRestrictions(boolean disallow) {
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, disallow);
        setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, disallow);
        setUserRestriction(UserManager.DISALLOW_ADD_USER, disallow);
        setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, disallow);
    }

    private void setUserRestriction(String restriction, boolean disallow) {
        if (disallow) {
            mDevicePolicyManager.addUserRestriction(mAdminComponentName, restriction);
        } else {
            mDevicePolicyManager.clearUserRestriction(mAdminComponentName, restriction);
        }
    }

    /**
     * Enables stay on while plugged in mode.
     *
     * Note that the device admin can also change this setting through
     * {@link DevicePolicyManager#setGlobalSetting(ComponentName, String, String)}
     */
    private void enableStayOnWhilePluggedIn(boolean enabled) {
        if (enabled) {
            mDevicePolicyManager.setGlobalSetting(
                    mAdminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    Integer.toString(
                            BatteryManager.BATTERY_PLUGGED_AC
                                    | BatteryManager.BATTERY_PLUGGED_USB
                                    | BatteryManager.BATTERY_PLUGGED_WIRELESS));
        } else {
            mDevicePolicyManager.setGlobalSetting(
                    mAdminComponentName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    "0");
        }
    }

    /**
     * start / stop Lock Task mode
     */
    private void setLockTask(boolean start, boolean isDeviceOwner) {
        if (isDeviceOwner) {
            mDevicePolicyManager.setLockTaskPackages(
                    mAdminComponentName,
                    start
                            ? new String[]{MainActivity.PackageName, "com.android.packageinstaller" }
                            : new String[]{});
        }
        try {
            if (start) {
                mActivity.startLockTask();
            } else {
                mActivity.stopLockTask();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets a SystemUpdatePolicy to auto-accept installation of pending updates.
     * During the defined maintenance window, pending updates are installed automatically and reboot
     * is performed automatically in case it is required for the completion of the update
     */
    private void setUpdatePolicy(boolean enableAutoUpdate) {
        if (enableAutoUpdate) {
            mDevicePolicyManager.setSystemUpdatePolicy(
                    mAdminComponentName,
                    SystemUpdatePolicy.createWindowedInstallPolicy(
                            60 /* start time */,
                            120 /* end time */));
        } else {
            mDevicePolicyManager.setSystemUpdatePolicy(
                    mAdminComponentName,
                    null);
        }
    }

    /**
     * set this app as HOME app
     */
    private void setAsHomeApp(boolean enable) {
        if (enable) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDevicePolicyManager.addPersistentPreferredActivity(
                    mAdminComponentName, intentFilter, new ComponentName(MainActivity.PackageName, MainActivity.class.getName()));
        } else {
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(
                    mAdminComponentName, MainActivity.PackageName);
        }
    }

    /**
     * Hide or show the lock screen
     */
    private void setKeyGuardDisabled(boolean disabled) {
        mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, disabled);
    }

    /**
     * Disable the status bar. This also prevents the expanding of the status bar.
     */
    private void setStatusBarDisabled(boolean disabled) {
        mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, disabled);
    }

}
