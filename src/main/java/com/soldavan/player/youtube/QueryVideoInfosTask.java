/*
 * Looks up a YouTube video's info on AsyncTask's background thread with OkHttp, turns the
 * form-encoded answer into one VideoInfo per stream that has a url, and passes the list and the
 * original Source to the listener on the UI thread. doInBackground stores the source in a field so
 * onPostExecute can hand it back. A missing id, a failed status, a missing body, an exception or a
 * missing stream map all give null. Streams without a url are skipped, which can leave an empty
 * list.
 */
package com.soldavan.player.youtube;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.player.json.Source;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Looks up the downloadable streams of the YouTube video whose id is the source's value and hands
 * them to the listener with that source (null when the lookup fails).
 */
public class QueryVideoInfosTask extends AsyncTask<Source, Void, List<VideoInfo>> {
    private static final String TAG = QueryVideoInfosTask.class.getSimpleName();
    private static final String VIDEO_INFO_URL = "https://www.youtube.com/get_video_info?video_id=";

    private final OnCompleted listener;
    private Source source;

    public QueryVideoInfosTask(OnCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected List<VideoInfo> doInBackground(Source... sources) {
        // Only the first argument is used. The field keeps it, even when it is null, for
        // onPostExecute.
        source = sources[0];
        if (source == null || source.value == null) return null;
        String id = source.value.trim();
        // The trimmed id is URI-encoded, so characters such as & or spaces in it cannot change the
        // query.
        Request request = new Request.Builder().url(VIDEO_INFO_URL + Uri.encode(id)).build();
        // try-with-resources closes the response on every return and on exceptions.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "Video info for " + id + ": " + response.code());
                return null;
            }
            return parse(id, response.body().string());
        } catch (Exception e) {
            Log.w(TAG, "Video info for " + id + " failed", e);
            return null;
        }
    }

    /**
     * Reads the form-encoded video info: the title and the comma-separated stream map, each stream
     * being form-encoded with its url and type.
     */
    static List<VideoInfo> parse(String id, String body) {
        // The "?" prefix makes Uri read the whole body as a query, so getQueryParameter decodes
        // each field. For example,
        // "title=A&url_encoded_fmt_stream_map=url%3Dx%26type%3Dvideo%2Fmp4" gives title "A" and
        // one stream "url=x&type=video/mp4".
        Uri info = Uri.parse("?" + body);
        String title = info.getQueryParameter("title");
        String streamMap = info.getQueryParameter("url_encoded_fmt_stream_map");
        if (streamMap == null) return null;
        List<VideoInfo> infos = new ArrayList<>();
        // The commas between streams only appear once the outer field is decoded. Each stream is
        // then parsed as its own query.
        for (String stream : streamMap.split(",")) {
            Uri fields = Uri.parse("?" + stream);
            String url = fields.getQueryParameter("url");
            if (url == null) continue;
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.id = id;
            // When the answer has no title, the id is used instead.
            videoInfo.title = title != null ? title : id;
            videoInfo.videoType = VideoType.fromMimeType(fields.getQueryParameter("type"));
            videoInfo.downloadUrl = url;
            infos.add(videoInfo);
        }
        return infos;
    }

    @Override
    protected void onPostExecute(List<VideoInfo> videoInfos) {
        if (listener != null) listener.onQueryVideoInfosCompleted(videoInfos, source);
    }

    public interface OnCompleted {
        void onQueryVideoInfosCompleted(List<VideoInfo> result, Source source);
    }
}
