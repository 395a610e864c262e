/*
 * Handles token updates and push messages from Firebase Cloud Messaging. A new token is posted as
 * plain text to the service URL under the device's registration key, and is cached in default
 * shared preferences together with the app version only when the server answers 204. A message
 * whose data holds a "cmd" entry is parsed as a JSON array of commands. Each command is broadcast
 * locally within the app, and a reboot command also requests a device reboot before its broadcast.
 */
package com.soldavan.player.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.soldavan.player.BuildConfig;
import com.soldavan.player.MainActivity;
import com.soldavan.player.Utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Handles FCM token refreshes and received push commands
 */
public class FcmListenerService extends FirebaseMessagingService {
    private static final String TAG = FcmListenerService.class.getSimpleName();

    public FcmListenerService() {
    }

    @Override
    public void onNewToken(String regId) {
        Log.d(TAG, "Refreshed token: " + regId);

        // Without a registration key there is no endpoint path to register under, so the token is
        // neither sent nor cached.
        if (regId == null || null == MainActivity.RegistrationKey) {
            return;
        }

        // Send any registration to your app's servers.
        final OkHttpClient client = new OkHttpClient.Builder().build();
        // The key is appended as the last path segment after /device/fcm/register/, and the token
        // itself is the request body.
        final Request request = new Request.Builder().url(MainActivity.RevelServiceUrl +
                "/device/fcm/register/" + MainActivity.RegistrationKey)
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), regId))
                .build();
        // It is better to do this on a background thread because it makes a
        // network request
        try (final Response rsp = client.newCall(request).execute()) {
            // A blocking call, which is acceptable because Firebase delivers onNewToken off the
            // main thread.
            // If registration succeeded cache the regId
            if (rsp.code() == 204) {
                // Only a 204 reply counts as success; any other code, including 200, leaves the
                // stored preferences unchanged.
                Log.i(TAG, "FCM: Saving regId on app version 2003000");
                final SharedPreferences.Editor edit =
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit();
                edit.putString("fcm_reg_id", regId);
                edit.putInt("app_version", BuildConfig.VERSION_CODE);
                edit.apply();
            }
            else {
                Log.w(TAG, "FCM: Registration with SoldaVan failed");
            }

        } catch (IOException e) {
            // Network failures are only logged; nothing is cached and no retry happens here.
            Log.w(TAG, e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        // Messages without a cmd entry are ignored.
        if (data.containsKey("cmd")) {
            sendCommand(data.get("cmd"));
        }
    }

    private void sendCommand(final String json) {
        final Gson gson = new Gson();
        final com.soldavan.player.json.Command[] commands;
        try {
            // The payload must be a JSON array, e.g. [{"Name":"reboot","Arg":null}]; a single
            // object or malformed text throws, which is logged and drops the whole message.
            commands = gson.fromJson(json, com.soldavan.player.json.Command[].class);
        } catch (Exception e) {
            Log.w(TAG, e);
            return;
        }
        // Gson returns null for a null payload, so a cmd entry with no value sends nothing; an
        // empty array also sends nothing.
        if (commands != null) {
            for (final com.soldavan.player.json.Command cmd : commands) {
                Log.d(TAG, "FCM broadcasting cmd: " + cmd.getName());
                if ("reboot".equals(cmd.getName())) {
                    // The reboot is requested before the broadcast for that same command is built.
                    Utils.reboot();
                }
                final Intent i = new Intent(
                        "com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                i.putExtra("type", 200);
                // Command is Parcelable, which lets it travel as an intent extra to receivers in
                // this process.
                i.putExtra("cmd", cmd);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }
        }
    }
}
