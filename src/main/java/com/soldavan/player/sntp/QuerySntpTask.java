/*
 * Runs one SNTP query off the main thread against the host and port of the first URI passed to
 * execute, with a 5000 ms timeout, and hands the resulting time to the OnCompleted listener.
 */
package com.soldavan.player.sntp;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.Date;

public class QuerySntpTask extends AsyncTask<URI, Void, Date> {

    private static final String TAG = QuerySntpTask.class.getSimpleName();

    final SntpClient sntpClient;
    private final OnCompleted listener;

    public QuerySntpTask(OnCompleted listener){
        sntpClient = new SntpClient();
        this.listener = listener;
    }

    @Override
    protected Date doInBackground(URI... uri) {
        boolean success = sntpClient.requestTime(uri[0].getHost(), uri[0].getPort(), 5000);
        Date result;
        if (success) {
            result = new Date(sntpClient.getNtpTime());
        } else {
            Log.w(TAG, "Unable to query NTP time");
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so on failure
            // the listener is not called and the current-time fallback is discarded.
            cancel(true);
            result = new Date();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Date date) {
        listener.onQuerySntpCompleted(date);
    }

    public interface OnCompleted {
        void onQuerySntpCompleted(Date date);
    }

}
