/*
 * Handles each forwarded path on the IntentService worker thread: walk searches the tree
 * depth-first for the first file named deploy.json, the file is parsed as a JSON object, and
 * verifySignature checks its "sig" against its "config" using the certificate in the package.cer
 * asset. A valid manifest has its config stored under the "deployconfig" preference and its
 * config.settings string sent as a local putsettings Command broadcast. onCreate promotes the
 * service to the foreground before any intent is handled, as a service started through
 * startForegroundService must.
 */
package com.soldavan.player;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldavan.player.json.Command;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public class UsbDeployService extends IntentService {

    private static final String CHANNEL_ID = "com.soldavan.player.UsbDeployService.CHANNEL_ID";
    private static final String TAG = "UsbDeployService";
    private static final int SERVICE_ID = 2;

    public UsbDeployService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create notification channel
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText("Checking for USB deployment")
                            .setWhen(System.currentTimeMillis())
                            .build();
            // The special-use foreground type applies from API 34; older releases pass 0, meaning
            // no declared type.
            int FLAGS = Build.VERSION.SDK_INT >= 34
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    : 0;
            ServiceCompat.startForeground(this, SERVICE_ID, notification, FLAGS);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Running");
        String path = intent.getStringExtra("path");
        Log.d(TAG, "Looking for deployment manifest on: " + path + "..");
        File targetFile = walk(new File(path));
        if (targetFile != null) {
            try {
                Log.d(TAG, "Found deployment manifest");
                JsonObject deploymentInfo;
                // A file that is not a JSON object throws here and lands in the outer catch, so
                // nothing is stored.
                try (FileReader reader = new FileReader(targetFile)) {
                    deploymentInfo = JsonParser.parseReader(reader).getAsJsonObject();
                }

                Log.d(TAG, "Read deployment manifest:" + deploymentInfo.toString());
                if (verifySignature(deploymentInfo)) {
                    SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // commit writes synchronously, so the preference is stored before the
                    // broadcast below reaches any receiver.
                    editor.putString("deployconfig", deploymentInfo.get("config").toString());
                    editor.commit();

                    // notify
                    Intent intent1 = new Intent("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                    intent1.putExtra("type", 200);
                    intent1.putExtra("cmd", new Command("putsettings",
                            deploymentInfo.get("config").getAsJsonObject().get("settings").getAsString()));
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
                } else {
                    Log.w(TAG, "Invalid deployment manifest");
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        } else {
            Log.d(TAG, "Unable to locate deployment manifest");
        }
        // Runs after the manifest has been handled or found missing; errors while reading or
        // verifying it are caught above and do not skip this call.
        UsbDeployReceiver.completeWakefulIntent(intent);
    }

    /**
     * Visits entries in listFiles order, descending into each directory before looking at later
     * siblings, and returns the first deploy.json found; a path that is not a readable directory
     * yields null.
     */
    private File walk(File dir) {
        File[] listFile = dir.listFiles();

        if (listFile == null)
            return null;

        for (File file : listFile) {
            if (file.isDirectory()) {
                File ret = walk(file);
                if (ret != null)
                    return ret;
            } else {
                if (file.getName().equals("deploy.json"))
                    return file;
            }
        }
        return null;
    }

    private boolean verifySignature(JsonObject deploymentInfo) {
        try {
            X509Certificate cert = Utils.getCertFromAsset(this, "package.cer");
            byte[] sigBytes = Base64.decode(deploymentInfo.get("sig").getAsString(), Base64.DEFAULT);
            BigInteger total = BigInteger.ZERO;
            // Each non-null config value is read as a string, hashed with Utils.md5 and added as a
            // BigInteger; since addition is order-independent, key order in the JSON does not
            // change the total. A nested object or array value throws and verification fails.
            for (Map.Entry<String, JsonElement> Entry : deploymentInfo.getAsJsonObject("config").entrySet()) {
                if (!Entry.getValue().isJsonNull() && Entry.getValue() != null) {
                    Utils.md5(Entry.getValue().getAsString());
                    total = total.add(Utils.md5(Entry.getValue().getAsString()));
                }
            }
            // The signed message is the decimal text of the sum in UTF-16LE: a total of 123
            // becomes the bytes 31 00 32 00 33 00, verified with SHA1withRSA against the
            // certificate's public key.
            byte[] totalBytes = total.toString().getBytes("UTF-16LE");
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update(totalBytes);
            boolean result = signature.verify(sigBytes);
            Log.d(TAG, "Deployment manifest verification: " + result);
            return result;
        }catch(FileNotFoundException exc) {
        }catch(Exception e){
            Log.w(TAG, e);
        }

        return false;
    }

    /**
     * Reports whether any running process carries the name com.soldavan.player, scanning the list
     * from getRunningAppProcesses.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals("com.soldavan.player")) {
                return true;
            }
        }
        return false;

    }
}
