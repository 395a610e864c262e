package com.soldavan.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadImageTask2 extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = DownloadImageTask2.class.getSimpleName();
    private final ImageView view;
    private final OnCompleted listener;
    private final int width,height;
    private final String url;
    /**
     * Builder defaults this to true; false makes doInBackground use httpClientNonCached.
     */
    private final boolean cached;
    @Inject
    @Named("non-cached")
    OkHttpClient httpClientNonCached;

    @Inject
    @Named("cached")
    OkHttpClient httpClient;

    /**
     * Written on the background thread and read by cancel() on whatever thread calls it, hence
     * volatile.
     */
    private volatile Call call;

    /**
     * The application context must be a PlayerApplication for the cast and injection to succeed.
     */
    private DownloadImageTask2(Context context, String url, ImageView view, int width, int height, OnCompleted onCompleted, boolean cached) {
        this.url = url;
        this.view = view;
        this.width = width;
        this.height = height;
        this.listener = onCompleted;
        this.cached = cached;

        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);

    }

    public void execute() {
        // Runs on the shared pool so several images load in parallel instead of queueing on
        // AsyncTask's serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    protected void cancel() {
        // Cancelling the Call makes a blocking call.execute() throw, which the catch in
        // doInBackground handles, and cancel(true) routes the result to onCancelled. Only the
        // full-size path assigns call, so for sampled or SVG loads just the thread interrupt
        // applies.
        if (call!=null) call.cancel();
        this.cancel(true);
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // The pool thread keeps this name after the task ends.
        Thread.currentThread().setName(TAG);
        OkHttpClient client = httpClient;
        if (!cached) client = httpClientNonCached;
        if (width > 0 && height > 0) {
            Bitmap bitmap;
            // SVGs are recognised by URL suffix alone, and this branch does not use the chosen
            // client.
            if (strings[0].endsWith(".svg")) {
                bitmap = Utils.decodeSvgBitmapFromUrl(strings[0], width, height);
            } else {
                bitmap = Utils.decodeSampledBitmapFromUrl(client, strings[0], width, height);
            }
            // Cancelling means onCancelled, not onPostExecute, reports the null result.
            if (bitmap==null) this.cancel(true);
            return bitmap;
        } else {
            Bitmap bitmap = null;
            InputStream stream = null;

            try {
                URI newurl = new URI(strings[0]);
                if (strings[0].startsWith("file://")) {
                    stream = new FileInputStream(newurl.getPath());
                } else {
                    final Request request = new Request.Builder().url(newurl.toURL()).build();
                    call = client.newCall(request);
                    Response response = call.execute();
                    if (!response.isSuccessful()) {
                        // The stream is never taken on this branch, so the response is closed
                        // before throwing.
                        response.close();
                        throw new IOException("Download failed: " + response);
                    }
                    stream = response.body().byteStream();
                }
                // An undecodable stream yields null without cancelling, so onPostExecute leaves
                // the view alone.
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Log.w(TAG, e);
                this.cancel(true);
            } finally {
                try {
                    if (stream!=null) stream.close();
                } catch (Exception e) {
                }
            }
            return bitmap;
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null)
                listener.onDownloadImageCompleted(view, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (view != null) {
            // isCancelled() stays false here because onPostExecute only runs for tasks that were
            // not cancelled.
            if (!isCancelled() && bitmap != null) {
                // The old drawable is captured first and recycled only after the view stops
                // showing it, and the identity check keeps the bitmap just set from being
                // recycled.
                Drawable drawable = view.getDrawable();
                view.setImageBitmap(bitmap);
                if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != bitmap) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                }
            }
        }
        // Runs for a null bitmap too, and also when view is null.
        if (listener != null)
            listener.onDownloadImageCompleted(view, bitmap);
    }

    public static class Builder {
        final Context context;
        String url;
        ImageView view;
        int width = 0, height = 0;
        boolean cached = true;
        OnCompleted listener;

        public Builder(Context context) {
            // Stored as given; the task constructor uses only its application context.
            this.context = context;
        }
        public Builder view(ImageView view) {
            this.view = view;
            return this;
        }
        public Builder height(int height) {
            this.height = height;
            return this;
        }
        public Builder width(int width) {
            this.width = width;
            return this;
        }
        public Builder onCompleted(OnCompleted listener) {
            this.listener = listener;
            return this;
        }
        public Builder cached(boolean cached) {
            this.cached = cached;
            return this;
        }
        public Builder url(String url) {
            this.url = url;
            return this;
        }
        public Builder url(Uri url) {
            this.url = url.toString();
            return this;
        }
        public DownloadImageTask2 build() {
            // No field is checked here: width and height default to 0, which selects the full-size
            // decode.
            return new DownloadImageTask2(context,url, view, width,height, listener, cached);
        }
    }

    public interface OnCompleted {
        public void onDownloadImageCompleted(ImageView view, Bitmap result);
    }
}
