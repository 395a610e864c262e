/*
 * Reads a wifi.cfg JSON file from a USB volume and asks WifiUtils to join the network it names.
 * onHandleIntent runs on the IntentService worker thread. walk finds the first wifi.cfg under the
 * path extra, the file is parsed for ssid and password, and the connection attempt is started. Its
 * result arrives later through the listener, which only logs it. From Android O, onCreate first
 * puts the service in the foreground with a notification.
 */
package com.soldavan.player;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.io.File;
import java.io.FileReader;
import java.util.List;

public class UsbWifiConfigService  extends IntentService {
    private static final String TAG = UsbWifiConfigService.class.getSimpleName();
    private static final int SERVICE_ID = 4;
    private static final String CHANNEL_ID = "com.soldavan.player.UsbWifiConfigService.CHANNEL_ID";

    public UsbWifiConfigService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Checking for wifi config")
                    .setWhen(System.currentTimeMillis())
                    .build();

            ServiceCompat.startForeground(this, SERVICE_ID, notification, Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Running");
        // path must be non-null, since new File(null) throws outside the try block.
        String path = intent.getStringExtra("path");
        Log.d(TAG, "Looking for wifi config on: " + path + "..");
        File root = new File(path);

        File wifi = walk(root);
        if (wifi != null) {
            try (FileReader reader = new FileReader(wifi)) {
                Log.d(TAG, "Found wifi config");
                // Expects a JSON object such as {"ssid": "Lobby", "password": "pw"}. A missing key
                // makes get return null and getAsString throw, which the catch below logs.
                JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                Log.d(TAG, "Read wifi config");
                String ssid = obj.get("ssid").getAsString();
                String password = obj.get("password").getAsString();
                // start only begins the attempt, with a 40000 ms (40 second) timeout.
                // onHandleIntent does not wait; success or failed is called later.
                WifiUtils.withContext(getApplicationContext())
                        .connectWith(ssid, password)
                        .setTimeout(40000)
                        .onConnectionResult(new ConnectionSuccessListener() {
                            @Override
                            public void success() {
                                Log.i(TAG, "Wifi connected to: " + ssid);
                            }

                            @Override
                            public void failed(@NonNull ConnectionErrorCode errorCode) {
                                Log.i(TAG, "Wifi unable to connect to: " + ssid);
                            }
                        })
                        .start();
            } catch (Exception e) {
                // Read, parse and key errors, and exceptions from starting the attempt, are only
                // logged.
                Log.w(TAG, e);
            }
        }
        else {
            Log.d(TAG, "Unable to locate wifi config");
        }
        // completeWakefulIntent is a static WakefulBroadcastReceiver method, so the subclass it is
        // called through does not matter. It releases the wake lock tied to this intent, if any.
        UsbDeployReceiver.completeWakefulIntent(intent);
    }

    /**
     * Depth-first search in listFiles order for the first file named exactly wifi.cfg
     * (case-sensitive); null when nothing is found or root cannot be listed.
     */
    private File walk(File root) {
        File[] list = root.listFiles();
        if (list == null) return null;
        for (File f : list) {
            if (f.isDirectory()) {
                File pack = walk(f);
                if (pack != null)
                    return pack;
            } else {
                if (f.getName().equals("wifi.cfg")) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * True when any listed process has the player's process name, whatever its importance.
     */
    public boolean isRunning(Context context) {
        ActivityManager actvityManager = (ActivityManager) this.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals("com.soldavan.player"))
            {
                return true;
            }
        }
        return false;
    }
}
