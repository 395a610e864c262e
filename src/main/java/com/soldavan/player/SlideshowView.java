package com.soldavan.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Source;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Enclosure;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Flipper that cycles through playlist sources. Image sources load into child views. Rss sources
 * are refetched every 30 minutes, and each image entry becomes a new slide.
 */
public class SlideshowView extends ViewFlipper implements RevelControl,
            DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted,
            PlayedHandler {

    private static final String TAG = SlideshowView.class.getSimpleName();

    private Module module;
    private Handler handler;
    private Runnable runnable;
    private Runnable updater;
    private PlayedListener playedListener = null;

    private int index = 0;
    private boolean autoStart = true;
    private boolean started = false;

    public SlideshowView(Context context, Module module) {
        super(context);
        this.module = module;
        handler = new Handler();
        // runnable advances one slide. updater refreshes the feeds and then reposts itself.
        runnable = () -> SlideshowView.this.next();
        updater = new Runnable() {
            public void run() {
                update();
                // 30 * 60 * 1000 = 1,800,000 ms, which is half an hour. stop() cancels runnable
                // only; dispose() ends this loop.
                handler.postDelayed(this, 30 * 60 * 1000);
            }
        };
        setInAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in));
        setOutAnimation(AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out));
    }

    public void next() {
        ++index;
        internalNext(1);
    }

    public void previous() {
        --index;
        internalNext(-1);
    }

    protected void internalNext(int step) {
        if (module.playlist != null && module.playlist.sources != null &&
                module.playlist.sources.size() != 0) {
            int size = module.playlist.sources.size();
            // index wraps into 0..size-1, negative values included. For example, with 3 sources an
            // index of 7 picks source 1 and an index of -1 picks source 2.
            index = ((index % size) + size) % size;
            Source s = module.playlist.sources.get(index);
            // Sources with no child view (expired, Rss, or not downloaded yet) are passed over in
            // the direction of step, for at most one round.
            for (int i = 1; viewOf(s) == null && i < size; ++i) {
                index = (((index + step) % size) + size) % size;
                s = module.playlist.sources.get(index);
            }
            // The child tagged with the chosen source is shown. With no view at all the shown
            // child stays and nothing is reported.
            View view = viewOf(s);
            if (view != null) setDisplayedChild(indexOfChild(view));
            // Only shown sources that carry a file are reported to the listener.
            if (view != null && s.file != null && playedListener != null) {
                playedListener.onPlayed(s);
            }
            // A single source is never rescheduled, so it stays until next() or previous() is
            // called.
            if (module.playlist.sources.size() > 1) {
                // Removing the pending advance first keeps at most one advance queued.
                handler.removeCallbacks(runnable);
                // interval is in seconds; for example, 10 gives 10000 ms.
                handler.postDelayed(runnable, s.interval * 1000);
            }
        }
    }

    /**
     * The child view tagged with the given source, or null if it has none. Tags are compared by
     * identity, since Source.equals compares ids only and feed slides share their Rss source's id.
     */
    private View viewOf(Source source) {
        for (int i = 0; i < getChildCount(); ++i) {
            if (getChildAt(i).getTag() == source) return getChildAt(i);
        }
        return null;
    }

    protected void update() {
        // Starts one feed download per "Rss" source. Results arrive in onDownloadFeedCompleted.
        if (module.playlist != null) {
            for (Source s : module.playlist.sources) {
                if ("Rss".equals(s.type)) {
                    new DownloadFeedTask2.Builder(getContext())
                            .onCompleted(this)
                            .source(s)
                            .build()
                            .execute();
                }
            }
        }
    }

    @Override
    public void initialize(com.soldavan.player.api.Module settings) {

        // Sources are compared against the device's date at midnight, so only whole days count.
        Date time = MainActivity.getDeviceTimeInternal(null);
        // Create a pure date instance with midnight
        Date dateOnly = new Date(time.getYear(), time.getMonth(), time.getDate(), 0, 0, 0);

        // Check source to make sure is valid
        if(this.module.playlist != null) { // seems that it can be null
            for (Source s : this.module.playlist.sources) {
                // A source that starts after today, or ended before today, is flagged expired and
                // gets no view. An end date of today still plays.
                if (s.startDate != null && dateOnly.before(s.getStartDate())) {
                    s.isExpired = true;
                } else if (s.endDate != null && dateOnly.after(s.getEndDate())) {
                    s.isExpired = true;
                } else {
                    // Only images get a child view here, tagged with their source. Other types,
                    // Rss included, add nothing.
                    if ("Image".equals(s.type)) {
                        ImageView view = new ImageView(getContext());
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        view.setTag(s);
                        addView(view);
                        Uri uri = Uri.fromFile(s.getMediaFile());
                        new DownloadImageTask2.Builder(getContext())
                                .view(view)
                                .width(module.width)
                                .height(module.height)
                                .url(uri)
                                .build()
                                .execute();
                    }
                }
            }
        }
        // The first feed refresh runs 100 ms after initialization, then every 30 minutes.
        handler.postDelayed(updater, 100);
    }

    @Override
    public void start() {
        started = true;
        // The first advance comes 30 ms after start.
        handler.postDelayed(runnable, 30);
    }

    @Override
    public void stop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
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
    public int getZIndex() {
        return module.sequence;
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
    public void dispose() {
        stop();
        handler.removeCallbacks(updater);
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public void registerPlayedListener(PlayedListener playedListener) {
        this.playedListener = playedListener;
    }

    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        // A null feed is dropped. The feed is matched to its Rss source by id, and unmatched feeds
        // are ignored.
        if (feed == null) return;

        Source source = null;
        for(Source s: module.playlist.sources) {
            if ("Rss".equals(s.type) && feed.getId().equals(s.id)) {
                source = s;
                break;
            }
        }
        if (source == null) return;

        // new data needs to be available.
        if (feed.size() > 0) {
            // The first entry's pubDate serves as the change marker; an equal value means nothing
            // new. An empty feed skips this check and always rebuilds.
            if (source.pubDate != null && source.pubDate.equals(
                    feed.get(0).getPubDate())) {
                return; // Nothing to update.
            } else {
                source.pubDate = feed.get(0).getPubDate();
            }
        }

        // Erase current entries (except the rss source we are updating.)
        for(int i = module.playlist.sources.size() - 1; i >= 0; --i) {
            // Walking backwards keeps removal by index from shifting entries not yet visited. This
            // drops slides made from this feed earlier (same id, not Rss), with their child views,
            // and keeps the Rss source itself.
            Source s = module.playlist.sources.get(i);
            if (!"Rss".equals(s.type) &&
                    feed.getId().equals(s.id)) {
                module.playlist.sources.remove(i);
                View view = viewOf(s);
                if (view != null) removeView(view);
            }
        }

        // Add new sources.
        List<Source> download = new ArrayList<Source>();
        for(Entry e: feed) {
            String url = null;
            // The last image link wins, and an image enclosure overrides any link.
            for(Link link: e) {
                if (link.getType().startsWith("image"))
                    url = link.getHref();
            }

            Enclosure ec = e.getEnclosure();
            if (ec != null && ec.getType().startsWith("image"))
            {
                url = ec.getUrl();
            }

            // We support only images.
            if (url == null) continue;

            Source s = new Source();
            s.id = source.id;
            s.conditions = source.conditions;
            s.type = "Image";
            s.name = e.getTitle();
            s.interval = source.interval;
            try {
                Uri uri = Uri.parse(url);
                File file = new File();
                file.id = 0;
                file.isDownloaded = false;
                file.name = e.getTitle();
                // The cached file is named after the URL's last path segment.
                file.fileName = uri.getLastPathSegment();
                s.file = file;
                s.value = "0!" + uri.getLastPathSegment();

                download.add(s);

                new DownloadFileTask2.Builder(getContext())
                    .file(s.file)
                    .onCompleted(this)
                    .url(url)
                    .build()
                    .execute();
            } catch(Exception ex) {
                Log.w(TAG, ex);
            }
        }
        // The new slides join the end of the playlist. Their downloads report on a later main
        // thread pass, so the sources are in place by then.
        module.playlist.sources.addAll(download);
        // Restarts the slide timer one second after the rebuild, unless stopped.
        handler.removeCallbacks(runnable);
        if (started) handler.postDelayed(runnable, 1000L);
    }

    @Override
    public void onDownloadFileCompleted(File file) {
        // Each finished download appends a child view tagged with the playlist source that owns
        // the file; play order follows the playlist, not the children. A source a later refresh
        // removed gets no view.
        Source source = null;
        for (Source s : module.playlist.sources) {
            if (s.file == file) {
                source = s;
                break;
            }
        }
        if (file.isDownloaded && source != null) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(source);
            addView(view);
            Uri uri = Uri.fromFile(file.getMediaFile());
            new DownloadImageTask2.Builder(getContext())
                .view(view)
                .width(module.width)
                .height(module.height)
                .url(uri)
                .build()
                .execute();
        }
    }
}
