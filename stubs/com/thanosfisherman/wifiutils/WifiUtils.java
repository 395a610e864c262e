/*
 * Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served by Maven Central), over
 * Android's WifiManager: connectWith(ssid, password) turns Wi-Fi on, offers the network (as a
 * network suggestion from Android 10, else as a configured network that is enabled) and reports
 * success once the device is connected to that SSID, or failure at the timeout.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.util.Collections;

public class WifiUtils {
    private static final long POLL_MS = 500;

    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;
    private String password;
    private long timeoutMillis = 30000;
    private ConnectionSuccessListener listener;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        this.listener = listener;
        return this;
    }

    @SuppressWarnings("deprecation")
    public void start() {
        if (wifiManager == null || (!wifiManager.isWifiEnabled() && !wifiManager.setWifiEnabled(true)
                && !wifiManager.isWifiEnabled())) {
            report(false, ConnectionErrorCode.COULD_NOT_ENABLE_WIFI);
            return;
        }
        boolean offered;
        // From Android 10 the library connects through a WifiNetworkSpecifier request to
        // ConnectivityManager, which the user confirms in a system dialog. This stub adds a
        // network suggestion instead and then only polls the current SSID, so it never reports a
        // cancelled or dropped connection, just success or the timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder().setSsid(ssid);
            if (password != null && !password.isEmpty()) builder.setWpa2Passphrase(password);
            offered = wifiManager.addNetworkSuggestions(Collections.singletonList(builder.build()))
                    == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        } else {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (password != null && !password.isEmpty()) config.preSharedKey = "\"" + password + "\"";
            else config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int id = wifiManager.addNetwork(config);
            offered = id != -1 && wifiManager.enableNetwork(id, true) && wifiManager.reconnect();
        }
        if (!offered) {
            report(false, ConnectionErrorCode.COULD_NOT_CONNECT);
            return;
        }
        long deadline = SystemClock.uptimeMillis() + timeoutMillis;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) report(true, null);
                else if (SystemClock.uptimeMillis() >= deadline) report(false, ConnectionErrorCode.TIMEOUT_OCCURRED);
                else handler.postDelayed(this, POLL_MS);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private boolean isConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && ("\"" + ssid + "\"").equals(info.getSSID());
    }

    private void report(boolean success, ConnectionErrorCode code) {
        if (listener == null) return;
        if (success) listener.success();
        else listener.failed(code);
    }
}
