/*
 * Stand-in for the YouTube stream extractor (at.huber.youtubeExtractor, not served here). It
 * cannot read YouTube's stream lists, so every extraction ends with no files (null), which the
 * caller treats as a failed extraction.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    protected final Context context;

    public YouTubeExtractor(Context context) {
        this.context = context;
    }

    public void extract(String youtubeLink) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, youtubeLink);
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        return null;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> files) {
        onExtractionComplete(files, null);
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
