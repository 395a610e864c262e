/*
 * Downloads one feed source on an AsyncTask worker thread and hands the listener the parsed Feed,
 * or null on failure, on the main thread. doInBackground fetches the source URL with the task's
 * own OkHttp client, parses the body with RssReader20 and tags the feed with the source id. Any
 * exception cancels the task, so onCancelled reports null in place of onPostExecute.
 */
package com.soldavan.player.rss;

import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.player.json.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFeedTask extends AsyncTask<Source, Void, Feed> {

    private static final String TAG = DownloadFeedTask.class.getSimpleName();

    public interface OnCompleted {
        public void onDownloadFeedCompleted(Feed feed);
    }

    private OnCompleted listener;
    private OkHttpClient client;

    public DownloadFeedTask(OnCompleted onCompleted) {
        listener = onCompleted;
        client = new OkHttpClient.Builder()
           .readTimeout(15, TimeUnit.SECONDS)
           .connectTimeout(15, TimeUnit.SECONDS)
           .build();
    }

    @Override
    protected Feed doInBackground(Source... params) {
        Feed feed = null;
        // Only the first Source is used. Naming the worker thread after its id ties log lines and
        // thread dumps to that source.
        Thread.currentThread().setName(TAG + " [" + params[0].id + "]");
        InputStream is = null;
        try {
            URI uri = new URI(params[0].getValue());
            Request request = new Request.Builder()
                    .url(uri.toURL())
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // Closes the unread body before throwing so the connection is released; the catch
                // below turns the throw into a cancel.
                response.body().close();
                throw new IOException("Download failed: " + response);
            }
            is = response.body().byteStream();

            RssReader20 reader = new RssReader20();
            feed = reader.read(is);
            feed.setId(params[0].id);
        } catch (Exception e) {
            Log.w(TAG, e);
            // Marking the task cancelled makes the framework call onCancelled and skip
            // onPostExecute; feed is still null here.
            cancel(true);
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) {}
            }
        }
        return feed;
    }

    @Override
    protected void onPostExecute(Feed result) {
        listener.onDownloadFeedCompleted(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task still answers the listener, with null, so a caller waiting on the
        // callback is not left hanging.
        listener.onDownloadFeedCompleted(null);
    }


}
