/*
 * An image view that steps through a module's playlist and cross-fades each new picture over the
 * previous one. One shared index is wrapped into range at every use; internalNext takes the source
 * at that index and skips it if its conditions fail, it is expired, its file is not downloaded
 * yet, or its type is not shown here. Otherwise it notifies playlist listeners, starts an async
 * image load, and schedules autoNext after the source's interval. A separate updater, first posted
 * by initialize and repeated every 30 minutes, refreshes RSS feeds and web page snapshots, which
 * insert generated Image sources into the same list. start and stop control only the playback
 * timer; dispose also cancels the updater.
 */
package com.soldavan.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.codelation.AdRequestTask;
import com.soldavan.player.codelation.AdResponse;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.Source;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTimeComparator;

public class SlideshowView2 extends ImageView implements RevelControl, DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted, DownloadImageTask2.OnCompleted, AdRequestTask.OnCompleted, PlayedHandler {

    private static final String TAG = "SlideshowView2";
    /**
     * JSON module whose playlist.sources list is read for playback and changed in place by feed
     * and web page refreshes.
     */
    private com.soldavan.player.json.Module module;
    private ArrayList<PlaylistListener> playlistListeners = new ArrayList<PlaylistListener>();
    /**
     * Unbounded position: next/previous may push it negative or past the end, and every reader
     * wraps it with (index % count + count) % count.
     */
    private int index = 0;
    private PlayedListener playedListener = null;
    private boolean autoStart = true;

    private TransitionDrawable transitionDrawable;
    /**
     * Slot 0 holds the outgoing picture and slot 1 the newest; onDownloadImageCompleted shifts
     * them on each load.
     */
    private BitmapDrawable[] layers = new BitmapDrawable[2];
    private Handler handler;
    /**
     * Playback timer (autoNext); this is the only callback that stop cancels.
     */
    private Runnable runnable;
    /**
     * Refresh timer that reposts itself, so feeds and snapshots update until dispose removes it.
     */
    private Runnable updater;

    private boolean isStarted = false;
    /**
     * Last source that passed to the listeners; used to tell whether the next source needs a new
     * image load.
     */
    private Source currentSource = null;
    /**
     * Cross-fade length in milliseconds, passed to startTransition.
     */
    private int transitionDuration = 1000;
    private final Object lock = new Object();

    /**
     * Only this constructor creates the drawable layers, the handler and both runnables.
     */
    public SlideshowView2(Context context, com.soldavan.player.json.Module module) {
        super(context);
        layers[0] = new BitmapDrawable();
        layers[1] = new BitmapDrawable();
        this.module = module;
        handler = new Handler();
        runnable = this::autoNext;
        updater = new Runnable() {

            @Override
            public void run() {
                update();
                // 30 * 60 * 1000 = 1,800,000 ms, so the next refresh runs 30 minutes after this
                // one.
                handler.postDelayed(this, 30 * 60 * 1000);
            }
        };

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Runs when the current source's interval ends. A listener's exception is swallowed so
     * playback still advances, and the index moves only while started.
     */
    private void autoNext() {
        if (currentSource != null) {
            try {
                for(PlaylistListener listener : playlistListeners) {
                    listener.onSourceCompleted(currentSource);
                }
            }
            catch (Exception exc) {}
        }
        if (isStarted)
            next();
    }

    /**
     * Leaves module, handler and layers unset; only the module constructor prepares them.
     */
    public SlideshowView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideshowView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addPlaylistListener(PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

    /**
     * No bounds check here; internalNext wraps the index into the list.
     */
    public void next() {
        // Move to next
        index++;
        // Update UI
        internalNext();
    }

    public void previous() {
        // Move to previous
        index--;
        // Update UI
        internalNext();
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    public Source getSource() {
        // Check for null or empty list
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
            return null;
        // Common method of maintaining 0 - n index
        int count = module.playlist.sources.size();
        // Wraps negative values too: index -1 with 3 sources gives (-1 % 3 + 3) % 3 = 2, the last
        // source.
        int idx = (index % count + count) % count;
        return module.playlist.sources.get(idx);
    }

    public void setSource(int index) {
        setSource(index, true);
    }

    public void setSource(int index, boolean refresh) {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
            return;
        // Common method of maintaining 0 - n index
        int count = module.playlist.size();
        // Same wrap as getSource; index 5 with 3 sources selects position 2.
        int idx = (index % count + count) % count;
        setSource(module.playlist.sources.get(idx), refresh);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    /**
     * A source not found in the list is ignored. Otherwise index takes its first position by
     * equals; with refresh false the view only repositions and nothing is shown until the next
     * render.
     */
    public void setSource(Source source, boolean refresh) {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0 || module.playlist.sources.indexOf(source) == -1)
            return;
        index = module.playlist.sources.indexOf(source);
        if (refresh)
            internalNext();
    }

    /**
     * Renders the source at the current index, or skips past it. Every skip cancels the pending
     * autoNext and posts next with zero delay, so advancing happens on a later message-loop turn
     * instead of by recursion.
     */
    private void internalNext() {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }
        // Common method of maintaining 0 - n index
        int count = module.playlist.sources.size();
        int idx = (index % count + count) % count;
        Source source = module.playlist.sources.get(idx);

        // Evaluate conditions (if exists)
        if (source.conditions != null && !ConditionEvaluator.eval(source.conditions)) {
            // Failed conditions make this source skipped for this pass.
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
            return;
        }

        // Is a new source?
        boolean isNew = currentSource == null || !source.equals(currentSource) || !source.getValue().equals(currentSource.getValue());

        // Is model loaded?
        if (!source.isExpired && ("Image".equals(source.type) || "Svg".equals(source.type))) {
            // Not downloaded yet?
            if (source.file != null && !source.file.isDownloaded) {
                // Wait and try again (could be non-downloaded file)
                handler.removeCallbacks(runnable);
                // A generated Image whose file is still downloading is passed over; it can play on
                // a later cycle once its file reports downloaded.
                handler.postDelayed(this::next, 0);
                return;
            }
        } else if (!source.isExpired && "Codelation".equals(source.type)) {
            // ToDo: Trigger
            currentSource = source;
            // Codelation sources take the same notify, show and wait steps as images, but without
            // the download check.
            try {
                for(PlaylistListener listener : playlistListeners) {
                    listener.onSourceStarted(currentSource);
                }
            }
            catch (SkipSourceException exc) {
                // Continue
                handler.removeCallbacks(runnable);
                handler.postDelayed(this::next, 0);
                return;
            }
            catch (Exception exc) {}
            // isNew is false when the same source with the same value comes round again, such as
            // in a one-item playlist, so the picture is not reloaded or faded.
            if (isNew)
                showNext(source);
            // Trigger play if has media file
            if (source.file != null && playedListener != null)
                playedListener.onPlayed(source);
            // Wait and trigger next
            handler.removeCallbacks(runnable);
            // interval is in seconds: an interval of 10 waits 10,000 ms before autoNext.
            handler.postDelayed(runnable, source.interval * 1000);
            return;
        }
        else if (!source.isExpired && "VistarMedia".equals(source.type)) {
            // Wait and try again
            handler.removeCallbacks(runnable);
            // VistarMedia sources are not shown by this view and are passed over at once.
            handler.postDelayed(this::next, 0);
            return;
        }
        else if (!source.isExpired && "Command".equals(source.type)) {
            if (source.value != null) {
                // The source value is parsed as a JSON Command and sent as a local broadcast with
                // type 200. The view then moves on without displaying anything.
                Command command = new GsonBuilder().create().fromJson(source.value, Command.class);
                Intent intent = new Intent();
                intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                intent.putExtra("type", 200);
                intent.putExtra("cmd", command);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Send local broadcast
                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
            }
            // Wait and try again
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
            return;
        } else {
            // Wait and try again
            handler.removeCallbacks(runnable);
            // Expired sources and every other type are skipped at once.
            handler.postDelayed(this::next, 0);
            return;
        }
        // Reached only for a non-expired Image or Svg whose file is downloaded or absent.
        currentSource = source;

        // A listener can veto the source by throwing SkipSourceException; any other exception is
        // ignored and playback continues.
        try {
            for(PlaylistListener listener : playlistListeners) {
                listener.onSourceStarted(currentSource);
            }
        }
        catch (SkipSourceException exc) {
            // Continue
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
            return;
        }
        catch (Exception exc) {}

        if (isNew)
            showNext(source);

        // The played callback fires only for sources that carry a media file.
        if (source.file != null && playedListener != null)
            playedListener.onPlayed(source);

        // Wait and trigger next
        handler.removeCallbacks(runnable);
        // Replacing any pending autoNext keeps at most one playback timer queued.
        handler.postDelayed(runnable, source.interval * 1000);
    }
    
    /**
     * Loads the source's local media file in the background at the module size; the bitmap arrives
     * in onDownloadImageCompleted.
     */
    private void showNext(Source source) {
        Uri uri = Uri.fromFile(source.getMediaFile());
        new DownloadImageTask2.Builder(getContext())
                .width(module.width)
                .height(module.height)
                .onCompleted(this)
                .url(uri)
                .build()
                .execute();
    }

    /**
     * Starts one feed download per Rss source, with results in onDownloadFeedCompleted. WebPage
     * sources are only collected during the loop, because updateWebPage inserts into and removes
     * from the list being iterated.
     */
    protected void update() {
        List<Source> webPages = new ArrayList<Source>();
        if (module.playlist != null) {
            for (Source source : module.playlist.sources) {
                if ("Rss".equals(source.type)) {
                    new DownloadFeedTask2.Builder(getContext())
                            .onCompleted(this)
                            .source(source)
                            .build()
                            .execute();
                }
                else if ("WebPage".equals(source.type)) {
                    webPages.add(source);
                }
            }
        }
        for (Source source : webPages)
            updateWebPage(source);
    }

    private void updateWebPage(Source source) {

        // Cleanup old
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source item = module.playlist.sources.get(i);
            if (!"WebPage".equals(item.type) && source.id.equals(item.parentId)) {
                module.playlist.sources.remove(i);
                item.getMediaFile().delete();
            }
        }

        Source newSource = new Source();
        newSource.parentId = source.id;
        newSource.conditions = source.conditions;
        newSource.type = "Image";
        newSource.name = source.name;
        newSource.interval = source.interval;

        try {
            // Requests a snapshot sized to the view in pixels, for example "1920x1080"; before
            // layout both sizes are 0.
            String webPageUri = Utils.getLinkPeekUri(source.value, getWidth() + "x" + getHeight());
            Uri uri = Uri.parse(webPageUri);
            com.soldavan.player.json.File file = new com.soldavan.player.json.File();
            file.id = 0;
            file.isDownloaded = false;
            file.name = newSource.name;
            file.fileName = source.id + ".png";
            newSource.file = file;
            // Value follows the same "fileId!fileName" form as feed items; page id "abc" gives
            // file "abc.png" and value "0!abc.png".
            newSource.value = "0!" + source.id + ".png";

            // Download the snapshot and update playlist
            new DownloadFileTask2.Builder(getContext())
                    .file(newSource.file)
                    .url(uri)
                    .build()
                    .execute();

            // Insert before the web page source
            module.playlist.sources.add(module.playlist.sources.indexOf(source), newSource);

            // Moves the playback timer to 1 second so the changed list is picked up soon.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }
        catch (Exception exc) {
            Log.w(TAG, exc);
        }
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Reads options and dates from the constructor's module, not the parameter. The device
        // time is compared by date only, so a source whose start or end date is today is not
        // flagged.
        Date adjusted = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();
        for (Option option : this.module.options) {
            if ("ScaleType".equals(option.name)) {
                if ("Fill".equals(option.value))
                    setScaleType(ScaleType.FIT_XY);
                else if ("Center".equals(option.value))
                    setScaleType(ScaleType.FIT_CENTER);
            }
        }
        // Flag expired sources
        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                // Before the start date or after the end date the source is flagged expired; e.g.
                // an end date of yesterday compares greater than 0. Flags are only set here, never
                // cleared.
                if (source.startDate != null && comparator.compare(adjusted, source.getStartDate()) < 0) {
                    source.isExpired = true;
                }
                else if (source.endDate != null && comparator.compare(adjusted, source.getEndDate()) > 0) {
                    source.isExpired = true;
                }
            }
        }

        // The first refresh runs 100 ms after initialization; the updater then repeats every 30
        // minutes.
        handler.postDelayed(updater, 100);
    }

    /**
     * Positions without rendering, so that start renders the chosen source exactly once.
     */
    public void startAt(int index) {
        setSource(index, false);
        start();
    }

    public void startAt(Source source) {
        setSource(source, false);
        start();
    }

    @Override
    public void start() {
        // Set before rendering so the first autoNext will advance.
        isStarted = true;
        internalNext();
    }

    @Override
    public void stop() {
        // Only the autoNext timer is cancelled; the refresh updater keeps running until dispose.
        isStarted = false;
        // Remove current handler
        handler.removeCallbacks(runnable);
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        this.playedListener = listener;
    }

    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        if (feed == null)
            return;
        // Find matching source
        Source source = null;
        // Matches the Rss source whose id equals the feed's id.
        for (Source item : module.playlist.sources) {
            if ("Rss".equals(item.type) && feed.getId().equals(item.id)) {
                source = item;
                break;
            }
        }
        // No source matched
        if (source == null)
            return;
        // Remove old items
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source item = module.playlist.sources.get(i);
            if (item.id != null && item.id.endsWith("!" + source.id)) {
                synchronized (this) {
                    module.playlist.sources.remove(i);
                }
                // Check if still exists
                boolean stillExists = false;
                for (Entry entry : feed) {
                    if (item.id.equals(entry.getId() + "!" + source.id)) {
                        // Check publish date
                        if (entry.getPubDate() == null || entry.getPubDate().equals(item.pubDate))
                            stillExists = true;
                    }
                }
                if (!stillExists)
                    item.getMediaFile().delete();
            }
        }
        // Add new items
        List<Source> newItems = new ArrayList<Source>();
        // Each entry with an image link becomes one Image source; entries without one are left
        // out.
        for (Entry entry : feed) {
            // Find first image
            String imageUrl = null;
            for (Link link : entry) {
                // Takes the first link whose type starts with "image", such as "image/jpeg".
                if (link.getType().startsWith("image")) {
                    imageUrl = link.getUrl();
                    break;
                }
            }
            // No image found - continue
            if (imageUrl == null)
                continue;
            // Add to new source
            Source newSource = new Source();
            // This "entryId!feedId" id is what the cleanup above matches on the next refresh.
            newSource.id = entry.getId() + "!" + source.id;
            newSource.parentId = source.id;
            newSource.conditions = source.conditions;
            newSource.type = "Image";
            newSource.name = entry.getTitle();
            newSource.interval = source.interval;
            newSource.pubDate = entry.getPubDate();

            try {
                Uri uri = Uri.parse(imageUrl);
                com.soldavan.player.json.File file = new com.soldavan.player.json.File();
                // The file id is derived from the entry id, so the same entry gets the same id on
                // every refresh; the value becomes e.g. "12345!photo.jpg".
                file.id = Math.abs(Utils.md5(entry.getId()).intValue());
                file.isDownloaded = false;
                file.name = entry.getTitle();
                file.fileName = uri.getLastPathSegment();
                newSource.file = file;
                newSource.value = file.id + "!" + file.fileName;
                newItems.add(newSource);

                // Completion goes to onDownloadFileCompleted, which does nothing here;
                // internalNext skips the item until its file reports downloaded.
                new DownloadFileTask2.Builder(getContext())
                        .file(newSource.file)
                        .onCompleted(this)
                        .url(imageUrl)
                        .build()
                        .execute();
            }
            catch (Exception exc) {
                Log.w(TAG, exc);
            }
        }

        // New items go in at the Rss source's position, so they play just before the feed entry,
        // which is itself skipped.
        synchronized (this) {
            // Find position
            for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source item = module.playlist.sources.get(i);
                if ("Rss".equals(item.type) && feed.getId().equals(item.id)) {
                    module.playlist.sources.addAll(i, newItems);
                }
            }
        }
        // Update view
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void onAdRequestCompleted(AdResponse response) {
        Log.d(TAG, "AdResponse: " + response.toString());
    }

    @Override
    public void dispose() {
        // Stops both the refresh timer and, if running, playback.
        handler.removeCallbacks(updater);
        if (isStarted)
            stop();
    }

    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDownloadFileCompleted(File file) {

    }

    @Override
    public void onDownloadImageCompleted(ImageView imageView, Bitmap bm) {
        // Layers shift one place per load: with [A, B] a new bitmap C gives [B, C] and A's bitmap
        // is recycled. The first two loads recycle nothing, because the initial drawables have no
        // bitmap.
        synchronized (lock) {
            BitmapDrawable previousDrawable = layers[0];
            layers[0] = layers[1];
            layers[1] = new BitmapDrawable(getResources(), bm);
            if (previousDrawable.getBitmap() != null) {
                previousDrawable.getBitmap().recycle();
                previousDrawable.setCallback(null);
            }
            clearAnimation();
            // The previous transition is reset before it is replaced.
            if (transitionDrawable != null)
                transitionDrawable.resetTransition();
            transitionDrawable = new TransitionDrawable(layers);
            // Cross-fading makes the old picture fade out while the new one fades in over
            // transitionDuration ms.
            transitionDrawable.setCrossFadeEnabled(true);
            setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(transitionDuration);
        }
    }
}
