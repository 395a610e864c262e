/*
 * Plays a module's playlist as a Ken Burns slideshow that alternates between two image views
 * inside a ViewSwitcher. next, previous, start and the setSource/startAt calls move a raw index,
 * and internalNext wraps it into the playlist. internalNext skips sources that fail their
 * conditions, are expired, are still downloading or are not images, broadcasts Command sources,
 * and schedules the auto-advance after each image's interval. initialize marks sources expired by
 * date and starts a half-hourly updater. The updater turns Rss and WebPage sources into generated
 * Image sources that are spliced into the same playlist. All timing runs through one Handler, and
 * images are decoded asynchronously, with the view flip happening in the decode callback.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldavan.player.ConditionEvaluator;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Source;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeComparator;

public class KenBurnsSlideshowView extends RelativeLayout implements RevelControl, DownloadFeedTask2.OnCompleted,
        DownloadFileTask2.OnCompleted, DownloadImageTask2.OnCompleted, PlayedHandler {

    private static final String TAG = KenBurnsSlideshowView.class.getSimpleName();

    /**
     * Supplies the playlist, target size, options and metadata; its sources list is changed in
     * place when feeds and web page snapshots are refreshed.
     */
    private final com.soldavan.player.json.Module module;

    /**
     * Created with no explicit looper, so it binds to the looper of the thread that constructs the
     * view; every delayed step runs there.
     */
    private final Handler handler;
    /**
     * Auto-advance task, kept as one instance so removeCallbacks can cancel the pending one before
     * each reschedule.
     */
    private final Runnable runnable;
    private final ViewSwitcher viewSwitcher;
    private final KenBurnsView img1;
    private final KenBurnsView img2;
    /**
     * Refresh task that re-posts itself after each run; only dispose removes it.
     */
    private final Runnable updater;

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();
    /**
     * Raw position that may go negative or past the end; readers reduce it modulo the source
     * count.
     */
    private int index = 0;
    private boolean autoStart = true;
    /**
     * Gates autoNext: a stopped view still reports completion but does not advance.
     */
    private boolean isStarted = false;
    /**
     * Last image source actually shown; autoNext reports it as completed.
     */
    private Source currentSource = null;
    private PlayedListener playedListener = null;

    public KenBurnsSlideshowView(Context context, com.soldavan.player.json.Module module) {
        super(context);
        this.module = module;

        handler = new Handler();
        runnable = this::autoNext;


        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout directly into this RelativeLayout, so the findViewById calls below
        // resolve inside it.
        inflater.inflate(R.layout.ken_burns_view, this, true);

        viewSwitcher = findViewById(R.id.viewSwitcher);
        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);

        updater = new Runnable() {
            @Override public void run() {
                update();
                // 30 * 60 * 1000 = 1,800,000 ms between refreshes.
                handler.postDelayed(this, 30 * 60 * 1000); // Half hour
            }
        };
    }

    /**
     * Runs when an image's interval elapses: it reports the shown source as completed, then
     * advances if still started.
     */
    private void autoNext() {
        if (currentSource != null) {
            // An exception from one listener is logged and the rest are still notified, and the
            // advance below still happens.
            for (PlaylistListener listener : playlistListeners) {
                try {
                    listener.onSourceCompleted(currentSource);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        if (isStarted) next();
    }

    public void addPlaylistListener(PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

    /**
     * Increments the raw index and lets internalNext resolve and play it; previous does the same
     * after decrementing.
     */
    public void next() {
        index++;
        internalNext();
    }

    public void previous() {
        index--;
        internalNext();
    }

    /**
     * Returns the source the current index points at, without playing it; an index of exactly -1
     * yields null instead of wrapping.
     */
    public Source getSource() {
        if (index == -1) {
            return null;
        }
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return null;
        }
        int size = module.playlist.sources.size();
        // Double modulo keeps negative indices in range: with index -4 and size 3, (-4 % 3) is -1,
        // plus 3 is 2, and 2 % 3 gives 2.
        int i = ((index % size) + size) % size;
        return module.playlist.sources.get(i);
    }

    public void setSource(int index) {
        setSource(index, true);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    public void setSource(int index, boolean next) {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }

        // Reduces the requested position by the remainder against the playlist's size before the
        // lookup.
        int i = index % module.playlist.size();
        Source source = module.playlist.sources.get(i);
        setSource(source, next);
    }

    /**
     * Moves playback to a source found in the list by equals; an unknown source or empty playlist
     * leaves everything unchanged. With next false, only the index moves.
     */
    public void setSource(Source source, boolean next) {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }

        // Ensure sources has this source.
        if (-1 == module.playlist.sources.indexOf(source)) {
            return;
        }

        // Set next source.
        this.index = module.playlist.sources.indexOf(source);
        if (next) {
            internalNext();
        }
    }

    /**
     * Resolves the current index to a source and either shows it or posts next to skip ahead. A
     * skipped source advances by one step per handler post.
     */
    private void internalNext() {

        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }

        // Get index.
        int size = module.playlist.sources.size();
        int i = ((index % size) + size) % size;
        final Source source = module.playlist.sources.get(i);

        // Sources whose conditions evaluate false are skipped by posting next, which increments
        // the index again.
        if (source.conditions != null && ! ConditionEvaluator.eval(source.conditions)) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
            return;
        }

        // Compares with the source already playing; the result is not used.
        if (currentSource != null) {
            if (source.equals(currentSource)) {
                source.getValue().equals(currentSource.getValue());
            }
        }

        // Only non-expired Image or Svg sources are displayed; a source with no file record is
        // treated as ready.
        if (!source.isExpired && ("Image".equals(source.type) || "Svg".equals(source.type))) {

            // Check if image has downloaded.
            if (source.file != null && !source.file.isDownloaded) {
                handler.removeCallbacks(runnable);
                handler.postDelayed(this::next, 0);
                return;
            }

            // Set current playing source.
            currentSource = source;

            // Notify playlist listeners.
            try {
                for (PlaylistListener listener : playlistListeners) {
                    listener.onSourceStarted(currentSource);
                }
            } catch (SkipSourceException sse) {
                // Skip.
                handler.removeCallbacks(runnable);
                handler.postDelayed(this::next, 0);
                return; // Bail out!
            } catch (Exception e) {
                // Ignore.
            }

            // Show source.
            showNext(source);

            // Set played status.
            if (source.file != null) {
                PlayedListener listener = playedListener;
                if (listener != null) {
                    listener.onPlayed(source);
                }
            }

            handler.removeCallbacks(runnable);
            // The interval is in seconds; multiplying by 1000L keeps the product a long, so large
            // intervals do not overflow int.
            handler.postDelayed(runnable, source.interval * 1000L);

        } else if (!source.isExpired && "Command".equals(source.type)) {
            if (source.value != null) {
                Gson gson = new GsonBuilder().create();
                Command cmd = gson.fromJson(source.value, Command.class);
                Intent data = new Intent();
                data.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                data.putExtra("type", 200);
                data.putExtra("cmd", cmd);
                data.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(data);
            }
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
        } else {
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
        }

    }

    /**
     * Replaces a WebPage source's snapshot child. Earlier non-WebPage children whose parentId is
     * this source's id are removed and their media files deleted. A new Image source is then built
     * that downloads a screenshot at the view's current width and height.
     */
    private void updateWebPage(Source source) {
        // Walks backwards so removing an entry does not shift the entries still to be visited.
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source child = module.playlist.sources.get(i);
            if (!"WebPage".equals(child.type) && source.id.equals(child.parentId)) {
                module.playlist.sources.remove(i);
                child.getMediaFile().delete();
            }
        }
        Source newSource = new Source();
        newSource.parentId = source.id;
        newSource.conditions = source.conditions;
        newSource.type = "Image";
        newSource.name = source.name;
        newSource.interval = source.interval;

        try {
            String url = Utils.getWebsiteSnapshotUri(source.value, getWidth() + "x" + getHeight());
            Uri uri = Uri.parse(url);

            com.soldavan.player.json.File file = new com.soldavan.player.json.File();

            file.id = 0;
            file.isDownloaded = false;
            file.name = source.name;
            file.fileName = source.id + ".png";

            newSource.file = file;
            // Value follows the id!fileName form used for feed children, here with file id 0 and
            // the same png name.
            newSource.value = "0" + '!' + source.id + ".png";

            new DownloadFileTask2.Builder(getContext())
                    .file(newSource.file)
                    .url(uri)
                    .build()
                    .execute();

            // Inserted at the parent's current position, so the snapshot sits just before its
            // WebPage source.
            module.playlist.sources.add(module.playlist.sources.indexOf(source), newSource);
            handler.removeCallbacks(runnable);
            // Reschedules the auto-advance one second out so playback moves on with the rebuilt
            // list.
            handler.postDelayed(runnable, 1000);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Decodes the source's local media file scaled to the module's width and height; this view
     * receives the bitmap as the completion callback.
     */
    private void showNext(Source source) {
        Uri uri = Uri.fromFile(source.getMediaFile());

        DownloadImageTask2.Builder builder = new DownloadImageTask2.Builder(getContext())
                .width(module.width).height(module.height);
        builder.onCompleted(this);
        builder.url(uri).build().execute();
    }

    /**
     * Refreshes generated content. Feeds are fetched asynchronously, and WebPage sources are
     * handled only after the loop, because updateWebPage changes the list being iterated.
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
                } else if ("WebPage".equals(source.type)) {
                    webPages.add(source);
                }
            }
        }
        for (Source source : webPages) {
            updateWebPage(source);
        }
    }

    /**
     * Ignores its argument and works on this view's own module. Comparison is by date only: a
     * start date after today or an end date before today marks the source expired.
     */
    @Override public void initialize(com.soldavan.player.api.Module module) {

        // Set expiry dates.
        Date deviceTime = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();
        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                if (source.startDate != null &&
                        comparator.compare(deviceTime, source.getStartDate()) < 0) {
                    source.isExpired = true;
                    // Already expired by start date, so the end date check is skipped.
                    continue;
                }
                if (source.endDate != null &&
                        comparator.compare(deviceTime, source.getEndDate()) > 0) {
                    source.isExpired = true;
                }
            }
        }

        // Fetch other URLs.
        handler.postDelayed(updater, 100);
    }

    /**
     * Positions the index without playing, then start plays that source; this avoids showing the
     * previous source first.
     */
    public void startAt(int index) {
        setSource(index, false);
        start();
    }

    public void startAt(Source source) {
        setSource(source, false);
        start();
    }

    @Override public void start() {
        isStarted = true;
        internalNext();
    }

    /**
     * Cancels only the pending auto-advance; the half-hourly updater keeps running until dispose.
     */
    @Override public void stop() {
        isStarted = false;
        handler.removeCallbacks(runnable);
    }

    @Override public void registerPlayedListener(PlayedListener listener) {
        this.playedListener = listener;
    }

    /**
     * Rebuilds the generated children of the Rss source whose id matches the feed. Old children,
     * with ids ending in "!" plus the parent id, are removed. Each entry with an image link
     * becomes a new Image source that downloads its picture and is inserted before the parent.
     */
    @Override public void onDownloadFeedCompleted(Feed feed) {

        if (feed == null) {
            // Error.
            return;
        }

        Source parent = null;
        for (Source source : module.playlist.sources) {
            if ("Rss".equals(source.type) && feed.getId().equals(source.id)) {
                parent = source;
                break;
            }
        }

        if (parent == null) {
            // No matching feed source.
            return;
        }

        // Delete old content.
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source child = module.playlist.sources.get(i);
            if (child.id != null && child.id.endsWith("!" + parent.id)) {
                synchronized (this) {
                    module.playlist.sources.remove(i);
                }
                // A removed child keeps its media file when the feed still has an entry with the
                // same id whose pubDate is null or unchanged; otherwise the file is deleted.
                boolean isUpdated = false;
                for (Entry entry : feed) {
                    if (child.id.equals(entry.getId() + "!" + parent.id)) {
                        if (entry.getPubDate() == null ||
                                entry.getPubDate().equals(child.pubDate)) {
                            isUpdated = true;
                        }
                    }
                }
                if (!isUpdated) {
                    child.getMediaFile().delete();
                }
            }
        }

        // Save new sources.
        List<Source> newSources = new ArrayList<Source>();

        for (Entry entry : feed) {
            String url = null;
            for (Link link : entry) {
                // Takes the first link whose type starts with "image"; entries without one produce
                // no source.
                if (link.getType().startsWith("image")) {
                    url = link.getUrl();
                    break;
                }
            }
            if (url != null) {
                Source newSource = new Source();
                newSource.id = entry.getId() + "!" + parent.id;
                newSource.parentId = parent.id;
                newSource.conditions = parent.conditions;
                newSource.type = "Image";
                newSource.name = entry.getTitle();
                newSource.interval = parent.interval;
                newSource.pubDate = entry.getPubDate();

                try {
                    Uri uri = Uri.parse(url);
                    File file = new File();
                    // The file id is derived from an MD5 of the entry id, so the same entry maps
                    // to the same id on every refresh.
                    file.id = Math.abs(Utils.md5(entry.getId()).intValue());
                    file.isDownloaded = false;
                    file.name = entry.getTitle();
                    // Keeps just the last path segment's file name, which may be null; see
                    // fileNameOf.
                    file.fileName = fileNameOf(uri.getLastPathSegment());

                    newSource.file = file;
                    newSource.value = file.id + "!" + file.fileName;
                    newSources.add(newSource);

                    new DownloadFileTask2.Builder(getContext())
                            .file(newSource.file)
                            .onCompleted(this)
                            .url(url)
                            .build()
                            .execute();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }

        synchronized (this) {
            // Add new content.
            for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source source = module.playlist.sources.get(i);
                if ("Rss".equals(source.type) && feed.getId().equals(source.id)) {
                    module.playlist.sources.addAll(i, newSources);
                }
            }
        }

        handler.removeCallbacks(runnable);
        // Reschedules the auto-advance one second out so playback moves on with the new sources.
        handler.postDelayed(runnable, 1000);
    }

    @Override public void onDownloadFileCompleted(com.soldavan.player.json.File file) {
        // Not used.
    }

    /**
     * Strips any directory part after either slash kind: "a/b\\c.jpg" gives "c.jpg". With neither
     * slash, max(-1, -1) + 1 is 0, so the whole segment is kept; empty, "." and ".." give null.
     */
    private static String fileNameOf(String segment) {
        if (segment == null) {
            return null;
        }
        String name = segment.substring(Math.max(segment.lastIndexOf('/'), segment.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    @Override
    public void
    onDownloadImageCompleted(ImageView imageView, Bitmap result) {
        // The hidden child is the target view: while img1 is displayed img2 is loaded, else img1.
        // showNext then flips the switcher to that child, so the two Ken Burns views alternate.
        if (viewSwitcher.getDisplayedChild() == 0) {
            img2.setImageBitmap(result);
        } else {
            img1.setImageBitmap(result);
        }
        viewSwitcher.showNext();
    }

    /**
     * Stops the periodic refresh and, only if playing, the auto-advance.
     */
    @Override
    public void dispose() {
        // Cleanup.
        handler.removeCallbacks(updater);
        if (isStarted) {
            stop();
        }
    }

    /**
     * The stacking order comes from the module's sequence number.
     */
    @Override public int getZIndex() {
        return module.sequence;
    }

    @Override public String getName() {
        return module.name;
    }

    @Override public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    @Override public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override public boolean isAutoStart() {
        return this.autoStart;
    }

    @Override public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override public boolean isStarted() {
        return this.isStarted;
    }
}
