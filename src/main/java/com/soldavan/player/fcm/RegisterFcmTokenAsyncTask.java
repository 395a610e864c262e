/*
 * Registers a messaging token with the service in the background and caches it locally on success.
 * doInBackground posts the first parameter under the registration key given to the constructor,
 * and calls cancel on missing input, a non-204 reply or a network error. A cancelled AsyncTask
 * runs onCancelled instead of onPostExecute, so the token and app version reach default shared
 * preferences only after a 204.
 */
package com.soldavan.player.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldavan.player.BuildConfig;
import com.soldavan.player.MainActivity;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RegisterFcmTokenAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = RegisterFcmTokenAsyncTask.class.getSimpleName();
    private final Context context;
    private final String registrationKey;

    public RegisterFcmTokenAsyncTask(Context context, String registrationKey) {
        this.context = context;
        this.registrationKey = registrationKey;
    }

    @Override
    protected String doInBackground(String... params) {
        // Any missing context, key or token cancels before a request is made; the null return then
        // goes to onCancelled, not onPostExecute.
        if (context == null || registrationKey == null || params == null || params.length == 0 || params[0] == null) {
            cancel(true);
            return null;
        }

        final OkHttpClient client = new OkHttpClient.Builder().build();
        final Request request = new Request.Builder().url(MainActivity.RevelServiceUrl +
                "/device/fcm/register/" + registrationKey)
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), params[0]))
                .build();
        // It is better to do this on a background thread because it makes a
        // network request
        try {
            // execute blocks, which is acceptable on the AsyncTask worker thread.
            final Response rsp = client.newCall(request).execute();
            // If registration succeeded the regId is cached in onPostExecute
            if (rsp.code() == 204) {
                // NOP
            }
            else {
                Log.w(TAG, "FCM: Registration with SoldaVan failed");
                cancel(true);
            }
            rsp.close();

        } catch (IOException e) {
            Log.w(TAG, e);
            cancel(true);
        }
        // Returned even after cancel; only a run that was not cancelled hands it on to
        // onPostExecute.
        return params[0];
    }

    @Override
    protected void onPostExecute(String regId) {
        // Runs on the main thread; apply writes asynchronously so it does not block that thread.
        Log.i(TAG, "FCM: Saving regId on app version 2003000");
        final SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit();
        edit.putString("fcm_reg_id", regId);
        edit.putInt("app_version", BuildConfig.VERSION_CODE);
        edit.apply();
    }
}
