package com.soldavan.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageTask.class.getSimpleName();
    private final ImageView view;
    private OnCompleted listener;
    /**
     * Both stay 0 unless the four-argument constructor sets them, and 0 selects the full-size
     * decode.
     */
    private int width,height;
    private final OkHttpClient client;

    public DownloadImageTask(ImageView view) {
        this.view = view;
        // Each task builds its own client, so connections are not pooled between tasks.
        client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public DownloadImageTask(ImageView view, OnCompleted onCompleted) {
        this(view);
        this.listener = onCompleted;
    }

    public DownloadImageTask(ImageView view, int width, int height, OnCompleted onCompleted) {
        this(view, onCompleted);
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // Both must be positive: width 200 with height 0 still takes the full-size path.
        if (width > 0 && height > 0) {
            Bitmap bitmap = Utils.decodeSampledBitmapFromUrl(client, strings[0], width, height);
            // Cancelling here makes AsyncTask call onCancelled rather than onPostExecute, so the
            // view is not touched.
            if (bitmap==null) this.cancel(true);
            return bitmap;
        } else {
            Bitmap bitmap = null;
            InputStream stream = null;

            try {
                URI newurl = new URI(strings[0]);
                if (strings[0].startsWith("file://")) {
                    stream = new FileInputStream(new File(newurl.getPath()));
                } else {
                    final Request request = new Request.Builder().url(newurl.toURL()).build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // The body stream is never taken in this case, so the response is closed
                        // here before throwing.
                        response.close();
                        throw new IOException("Download failed: " + response);
                    }
                    stream = response.body().byteStream();
                }
                // decodeStream gives null for data it cannot decode, and that null is returned
                // without cancelling, so onPostExecute leaves the view unchanged and passes null
                // on.
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Log.w(TAG, e);
                this.cancel(true);
            } finally {
                try {
                    // Closing the body stream also releases the HTTP response, and errors while
                    // closing are ignored.
                    if (stream!=null) stream.close();
                } catch (Exception e) {
                }
            }
            return bitmap;
        }
    }

    @Override
    protected void onCancelled() {
        // Called for every failed or cancelled load, always with a null bitmap.
        if (listener != null)
                listener.onDownloadImageCompleted(view, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (view != null) {
            // The bitmap currently shown is recycled only when it is replaced. The view only
            // receives the new bitmap when it is non-null and the task was not cancelled.
            Drawable drawable = view.getDrawable();
            if (drawable instanceof BitmapDrawable && !isCancelled() && bitmap != null) {
                ((BitmapDrawable) drawable).getBitmap().recycle();
            }
            if (!isCancelled() && bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
        // Runs even when view is null or the bitmap is null.
        if (listener != null)
            listener.onDownloadImageCompleted(view, bitmap);
    }

    public interface OnCompleted {
        public void onDownloadImageCompleted(ImageView view, Bitmap result);
    }
}
