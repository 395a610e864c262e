/*
 * Shows a module's playlist as a timed slideshow of images that cross-fade, driven by posts to a
 * Handler. internalNext resolves the current index to a source and either shows it (Image/Svg),
 * starts an async request (Vistar, PlaceExchange), broadcasts a command, or posts skipper to move
 * on. Async callbacks for ads, RSS feeds and web page snapshots edit the shared
 * module.playlist.sources list in place, inserting generated Image children directly before their
 * parent entry and deleting stale ones, then post runnable to resume. initialize applies options,
 * marks sources expired by date and starts the 30-minute updater, start begins playback, and stop
 * and dispose cancel queued posts.
 */
package com.soldavan.player.view;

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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.soldavan.player.ConditionEvaluator;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.Utils;
import com.soldavan.player.api.Device;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.PlaceExchangeSource;
import com.soldavan.player.json.Source;
import com.soldavan.player.placeexchange.PlaceExchangeAdRequestTask;
import com.soldavan.player.placeexchange.RecordPlayTask;
import com.soldavan.player.placeexchange.adrequest.AdRequest;
import com.soldavan.player.placeexchange.adrequest.Asset;
import com.soldavan.player.placeexchange.adrequest.Capability;
import com.soldavan.player.placeexchange.adrequest.Location;
import com.soldavan.player.placeexchange.adrequest.Slot;
import com.soldavan.player.placeexchange.adrequest.response.AdRequestResponse;
import com.soldavan.player.placeexchange.adrequest.response.Snapshot;
import com.soldavan.player.placeexchange.play.Play;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;
import com.soldavan.player.vistarmedia.ProofOfPlayTask;
import com.soldavan.player.vistarmedia.RequestBuilder;
import com.soldavan.player.vistarmedia.VistarAdRequestTask;
import com.soldavan.player.vistarmedia.api.models.AdResponse;
import com.soldavan.player.vistarmedia.api.models.Advertisement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

/**
 * Implements the completion interface of each async task it starts, so every result comes back to
 * this view, which then edits the playlist or swaps the displayed bitmap.
 */
public class SlideshowView2 extends AppCompatImageView implements RevelControl, DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted, DownloadImageTask2.OnCompleted, PlaceExchangeAdRequestTask.OnCompleted, VistarAdRequestTask.OnCompleted, PlayedHandler {

    private final static String TAG = SlideshowView2.class.getSimpleName();

    /**
     * Guards only the layer swap in onDownloadImageCompleted; the playlist edits in the callbacks
     * synchronize on this instead.
     */
    private final Object lock = new Object();

    /**
     * Holds the playlist, options, size and name; its sources list is mutated in place by update
     * and the callbacks, so indices into it shift as children are inserted or removed.
     */
    private com.soldavan.player.json.Module module;

    private final ArrayList<PlaylistListener> playlistListeners = new ArrayList<>();

    /**
     * Created with the no-argument constructor, so every post below runs on the thread that built
     * the view.
     */
    private Handler handler;
    /**
     * Runs autoNext when a source's display interval ends, or shortly after a callback has rebuilt
     * part of the playlist.
     */
    private Runnable runnable;
    private Runnable updater;
    /**
     * Advances without reporting onSourceCompleted, used for sources that are skipped rather than
     * played.
     */
    private final Runnable skipper = this::next;

    /**
     * Unbounded counter that next and previous move freely; every read wraps it with ((index %
     * size) + size) % size, so with 5 sources an index of -1 maps to 4 and 7 maps to 2.
     */
    private int index = 0;
    private PlayedListener playedListener = null;

    private boolean autoStart = true;

    /**
     * Slot 0 is the outgoing image and slot 1 the incoming one for the TransitionDrawable built in
     * onDownloadImageCompleted.
     */
    private final BitmapDrawable[] layers = new BitmapDrawable[2];

    private boolean isStarted = false;

    private Source currentSource = null;

    private TransitionDrawable transitionDrawable;

    /**
     * Cross-fade length in milliseconds; 0 turns cross-fading off.
     */
    private int transitionDuration = 1000;

    /**
     * PlaceExchange sources are skipped until this time passes; starting at now lets the first
     * request go out.
     */
    private DateTime placeExchangeDelayedUntil = DateTime.now();

    /**
     * Only this constructor sets the module, handler, runnables and empty layers; the
     * attribute-set constructors below set none of them.
     */
    public SlideshowView2(Context context, com.soldavan.player.json.Module module) {
        super(context);

        // Placeholder layers with no bitmap, so the first swap finds a non-null removed layer
        // whose getBitmap() is null and recycles nothing.
        layers[0] = new BitmapDrawable();
        layers[1] = new BitmapDrawable();

        this.module = module;

        this.handler = new Handler();

        this.runnable = this::autoNext;

        // Refreshes RSS feeds and web page snapshots every 30 minutes
        this.updater = new Runnable() {
            @Override
            public void run() {
                SlideshowView2.this.update();
                SlideshowView2.this.handler.postDelayed(this, 1000 * 60 * 30);
            }
        };

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Stretches the image to the view by default; the ScaleType option in initialize can
        // switch this to FIT_CENTER.
        this.setScaleType(ScaleType.FIT_XY);
    }

    public SlideshowView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideshowView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reports the finished source to listeners even after stop, then advances only while started;
     * an exception from one listener ends the loop, so later listeners miss that notification.
     */
    private void autoNext() {
        if(this.currentSource != null) {
            try {
                for (PlaylistListener playlistListener : this.playlistListeners)
                    playlistListener.onSourceCompleted(currentSource);
            }
            catch(final Exception ignored) {}
        }

        if(!this.isStarted)
            return;

        this.next();
    }

    /**
     * Ignores null and listeners already registered, so each listener is notified once per event.
     */
    public void addPlaylistListener(PlaylistListener listener) {
        if(listener != null && !this.playlistListeners.contains(listener))
            this.playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        this.playlistListeners.remove(listener);
    }

    /**
     * next and previous only move the counter; internalNext resolves it against the current list
     * size and shows the result.
     */
    public void next() {
        this.index++;

        this.internalNext();
    }

    public void previous() {
        this.index--;

        this.internalNext();
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    /**
     * Negative values are logged and dropped, leaving the previous duration in place.
     */
    public void setTransitionDuration(int transitionDuration) {
        if (transitionDuration >= 0)
            this.transitionDuration = transitionDuration;
        else
            Log.w(TAG, "Transition duration cannot be negative. Using default or previous value.");
    }

    /**
     * Returns the source at the wrapped index without advancing, or null when there is no playlist
     * or it is empty.
     */
    public Source getSource() {
        if(this.module.playlist == null || this.module.playlist.sources == null || this.module.playlist.sources.size() == 0)
            return null;

        final int size = this.module.playlist.sources.size();

        int index = ((this.index % size) + size) % size;

        return this.module.playlist.sources.get(index);
    }

    public void setSource(int index) {
        this.setSource(index, true);
    }

    public void setSource(Source source) {
        this.setSource(source, true);
    }

    /**
     * Wraps any integer into range before looking up the source, for example 7 with 5 sources
     * selects index 2.
     */
    public void setSource(int index, boolean instant) {
        if(this.module.playlist == null || this.module.playlist.sources == null || this.module.playlist.sources.size() == 0)
            return;

        final int size = this.module.playlist.size();

        index = ((index % size) + size) % size;

        this.setSource(this.module.playlist.sources.get(index), instant);
    }

    /**
     * Does nothing for a source not found by indexOf; otherwise moves the counter to its first
     * matching position, and with instant false only records it so a later start shows it.
     */
    public void setSource(Source source, boolean instant) {
        if(this.module.playlist == null || this.module.playlist.sources == null || this.module.playlist.sources.size() == 0 || this.module.playlist.sources.indexOf(source) == -1)
            return;

        this.index = this.module.playlist.sources.indexOf(source);

        if(instant)
            this.internalNext();
    }

    /**
     * Central dispatcher: every branch either schedules runnable after the source's interval,
     * posts skipper to move on at once, or starts an async request whose callback posts runnable.
     * Removing runnable before each post keeps a pending interval timer from advancing a second
     * time.
     */
    private void internalNext() {
        if(this.module.playlist == null || this.module.playlist.sources == null || this.module.playlist.sources.size() == 0)
            return;

        final int size = this.module.playlist.sources.size();

        int index = ((this.index % size) + size) % size;

        Source source = this.module.playlist.sources.get(index);

        // Sources whose conditions evaluate false are skipped before anything is shown or
        // reported.
        if(source.conditions != null && !ConditionEvaluator.eval(source.conditions)) {
            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.skipper, 0);

            return;
        }

        // False when the same source with the same value comes up again, such as in a one-item
        // playlist; the image is then not reloaded, though listeners and the timer still run.
        boolean sourceChanged = currentSource == null
                || !source.equals(currentSource)
                || !(source.getValue().equals(currentSource.getValue()));

        // Only non-expired Image and Svg sources are displayed directly; expired sources of any
        // type fall through to the final skip.
        if(!source.isExpired && ("Image".equals(source.type) || "Svg".equals(source.type))) {
            // A file-backed source whose download has not finished is skipped for now and tried
            // again on a later pass; sources without a file continue.
            if(source.file != null && !source.file.isDownloaded) {
                this.handler.removeCallbacks(this.runnable);
                this.handler.postDelayed(this.skipper, 0);

                return;
            }

            // Set before notifying listeners so autoNext later reports this source as completed.
            currentSource = source;

            try {
                for (PlaylistListener playlistListener : this.playlistListeners)
                    playlistListener.onSourceStarted(currentSource);
            }
            catch(final SkipSourceException skipSourceException) {
                this.handler.removeCallbacks(this.runnable);
                this.handler.postDelayed(this.skipper, 0);

                return;
            }
            catch (Exception ignored) { }

            if(sourceChanged) {
                showNext(source);
            }

            // Only sources with a file are reported as played.
            if(source.file != null && this.playedListener != null)
                this.playedListener.onPlayed(source);

            // Sends proof-of-play for ad children that carry context in their meta.
            this.sendAdPlay(source);

            this.handler.removeCallbacks(this.runnable);
            // The interval is in seconds, so an interval of 10 schedules autoNext after 10000 ms.
            this.handler.postDelayed(this.runnable, source.interval * 1000L);
        }
        else if(!source.isExpired && Arrays.asList("VistarMedia", "VistarMediaEx").contains(source.type)) {
            // Posts no timer here; playback resumes only when onAdRequestCompleted posts runnable.
            new VistarAdRequestTask.Builder(this.getContext()).adRequest(RequestBuilder.newRequest(module, source)).sourceId(source.id).onCompleted(this).build().execute();
        }
        else if(!source.isExpired && "PlaceExchange".equals(source.type) && MainActivity.Globals.containsKey("PlaceExchangeOrgId")) {
            // Backoff set by onQueryAdRequestCompleted after a null or unmatched response; during
            // it the source is skipped.
            if(this.placeExchangeDelayedUntil.isAfterNow()) {
                this.handler.removeCallbacks(this.runnable);
                this.handler.postDelayed(this.skipper, 0);

                return;
            }

            // The request is sized to the view's current width and height, asks for jpeg or png
            // banners only, caps duration at the source interval and sends the device location.
            Device device = PlayerApplication.Controller.get().getDevice();
            // The source value, when present, is JSON for PlaceExchangeSource, which may name an
            // ad unit.
            PlaceExchangeSource placeExchangeSource = source.value == null ? null : new GsonBuilder().create().fromJson(source.value, PlaceExchangeSource.class);

            // Falls back to the registration key as the ad unit when the source names none, and as
            // the request name when the source has no value.
            new PlaceExchangeAdRequestTask.Builder(getContext()).id((String)MainActivity.Globals.get("PlaceExchangeOrgId")).sourceId(source.id).name(placeExchangeSource == null || placeExchangeSource.getAdUnitId() == null ? MainActivity.RegistrationKey : placeExchangeSource.getAdUnitId()).adRequest(
                    new AdRequest().withName(source.getValue() == null ? MainActivity.RegistrationKey : source.getValue())
                                                    .withAsset(new Asset().withType("digital").withSize(10).withCapability(new Capability().withBanner(true).withVideo(false)).withMimes(Arrays.asList("image/jpeg", "image/png")))
                                                    .withSlot(new Slot().withH(getHeight()).withW(getWidth()).withMinDuration(1).withMaxDuration(source.getInterval()))
                                                    .withLocation(new Location().withLat(device.getLocation().getLatitude()).withLon(device.getLocation().getLongitude()).withHorizontalAccuracy(50))
            ).onCompleted(this).build().execute();
        }
        else if(!source.isExpired && "Command".equals(source.type)) {
            // A Command source takes no screen time: its JSON value is parsed, broadcast locally
            // with type 200, and playback skips ahead straight away.
            if(source.value != null) {
                Command command = new GsonBuilder().create().fromJson(source.value, Command.class);

                Intent intent = new Intent ();
                intent.setAction ("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                intent.putExtra ("type", 200);
                intent.putExtra ("cmd", command);
                intent.addCategory (Intent.CATEGORY_DEFAULT);

                LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast (intent);
            }

            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.skipper, 0);
        }
        else {
            // Reached for expired sources, Rss and WebPage parents (their generated children are
            // Image sources), PlaceExchange without an org id in Globals, and any other type.
            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.skipper, 0);
        }
    }

    /**
     * Loads the downloaded media file scaled to the module's width and height; the bitmap is
     * delivered to onDownloadImageCompleted.
     */
    private void showNext(Source source) {
        Uri fileUri = Uri.fromFile (source.getMediaFile ());

        new DownloadImageTask2.Builder(this.getContext()).width(this.module.width).height(this.module.height).onCompleted(this).url(fileUri).build().execute();
    }

    /**
     * Each meta key is removed in finally, so a given ad context is reported once even if building
     * or running the task throws; start time is Unix seconds and duration is the interval in
     * seconds.
     */
    private void sendAdPlay(Source source) {
        if(source.meta.containsKey("PlaceExchangeContext")) {
            try {
                new RecordPlayTask.Builder(this.getContext()).id((String)MainActivity.Globals.get("PlaceExchangeOrgId")).name(MainActivity.RegistrationKey).play(new Play().withDuration(source.interval).withContext((String)source.meta.get("PlaceExchangeContext")).withStart(System.currentTimeMillis() / 1000)).build().execute();
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                source.meta.remove("PlaceExchangeContext");
            }
        }

        // The Vistar advertisement stored by onAdRequestCompleted is reported with the current
        // Unix time as display time.
        if(source.meta.containsKey("VistarAd")) {
            try {
                new ProofOfPlayTask.Builder(getContext()).advertisement((Advertisement)source.meta.get("VistarAd")).displayTime(System.currentTimeMillis() / 1000).build().execute();
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                source.meta.remove("VistarAd");
            }
        }
    }

    /**
     * RSS feeds are fetched asynchronously, while web pages are collected first and refreshed
     * after the loop, because updateWebPage adds and removes list items and doing so inside the
     * for-each would throw ConcurrentModificationException.
     */
    protected void update() {
        final List<Source> webPages = new ArrayList<>();

        if(module.playlist != null) {
            for (Source source : (module.playlist.sources)) {
                if ("Rss".equals(source.type)) {
                    new DownloadFeedTask2.Builder(this.getContext()).onCompleted(this).source(source).build().execute();
                } else if ("WebPage".equals(source.type)) {
                    webPages.add(source);
                }
            }
        }

        for(Source webPage : webPages)
            this.updateWebPage(webPage);
    }

    /**
     * Replaces the page's previous snapshot child with a new Image child. The backward loop keeps
     * removals from shifting indices not yet visited, and each removed child's media file is
     * deleted.
     */
    private void updateWebPage(Source webSource) {
        for(int i = this.module.playlist.sources.size() - 1; i >= 0; i--) {
            Source item = this.module.playlist.sources.get(i);

            if (!"WebPage".equals(item.type) && webSource.id.equals(item.parentId)) {
                this.module.playlist.sources.remove(i);

                item.getMediaFile().delete();
            }
        }

        // The child copies the page's conditions, name and interval so it is scheduled exactly as
        // the page would be.
        Source source = new Source();

        source.parentId = webSource.id;
        source.conditions = webSource.conditions;
        source.type = "Image";
        source.name = webSource.name;
        source.interval = webSource.interval;

        try {
            // The size argument is the view's current size as "WxH", for example "1920x1080".
            Uri image = Uri.parse(Utils.getWebsiteSnapshotUri(webSource.value, this.getWidth() + "x" + this.getHeight()));

            File file = new File();

            file.id = 0;
            file.isDownloaded = false;
            file.name = webSource.name;
            // Named after the page id, so a page with id 42 always writes 42.png and each refresh
            // overwrites the same name.
            file.fileName = webSource.id + ".png";

            source.file = file;
            // Value format is "fileId!fileName", here for example "0!42.png".
            source.value = file.id + "!" + file.fileName;

            new DownloadFileTask2.Builder(this.getContext()).file(source.file).url(image).build().execute();

            // Inserted at the page's index, which places the snapshot directly before its WebPage
            // parent.
            this.module.playlist.sources.add(this.module.playlist.sources.indexOf(webSource), source);

            handler.removeCallbacks(this.runnable);
            // Restarts the timer so autoNext runs in one second, cutting short the interval of
            // whatever is showing.
            handler.postDelayed(this.runnable, 1000);
        }
        catch(Exception ignored) {
            Log.w(TAG, ignored);
        }
    }

    /**
     * Settings come from the module passed to the constructor. Unrecognized ScaleType values keep
     * FIT_XY, and TransitionType values other than None or NotSet keep the current duration.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module m) {
        final Date currentDateTime = MainActivity.getDeviceTimeInternal(null);
        // Compares dates only, so a source whose start or end date is today is not expired.
        final DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();

        for(Option option : this.module.options) {
            if("ScaleType".equals(option.name)) {
                if ("Fill".equals(option.value))
                    this.setScaleType(ScaleType.FIT_XY);
                else if ("Center".equals(option.value))
                    this.setScaleType(ScaleType.FIT_CENTER);
            } else if("TransitionType".equals(option.name)) {
                if("None".equals(option.value) || "NotSet".equals(option.value))
                    this.transitionDuration = 0;
            }
        }

        if(this.module.playlist != null) {
            for(Source source : this.module.playlist.sources) {
                // Only sets isExpired to true; no path in this class clears it back to false.
                if (source.startDate != null && (comparator.compare(currentDateTime, source.getStartDate()) < 0))
                    source.isExpired = true;
                else if(source.endDate != null && (comparator.compare(currentDateTime, source.getEndDate()) > 0))
                    source.isExpired = true;
            }
        }

        // First RSS and web page refresh runs 100 ms later, then every 30 minutes.
        this.handler.postDelayed(this.updater, 100);
    }

    /**
     * Positions without showing, so start shows the chosen source once instead of twice.
     */
    public void startAt(int index) {
        this.setSource(index, false);
        this.start();
    }

    public void startAt(Source source) {
        this.setSource(source, false);
        this.start();
    }

    /**
     * isStarted must be set before internalNext, since autoNext checks it to decide whether to
     * keep advancing.
     */
    @Override
    public void start() {
        this.isStarted = true;

        this.internalNext();
    }

    /**
     * Cancels both queued advance paths; requests still in flight may post runnable later, but
     * autoNext then only notifies listeners and returns.
     */
    @Override
    public void stop() {
        this.isStarted = false;

        this.handler.removeCallbacks(this.runnable);
        this.handler.removeCallbacks(this.skipper);
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        this.playedListener = listener;
    }

    /**
     * Rebuilds the children of the Rss source whose id matches the feed: old children are removed,
     * then one Image child per entry with an image link is inserted before the parent.
     */
    @Override
    public void onDownloadFeedCompleted(final Feed feed) {
        if(feed == null)
            return;

        Source source = null;

        for(Source item : module.playlist.sources) {
            if ("Rss".equals(item.type) && feed.getId().equals(item.id)) {
                source = item;

                break;
            }
        }

        if(source == null)
            return;

        for(int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source item = this.module.playlist.sources.get(i);

            // Children carry ids of the form "entryId!rssId", for example "abc!7" for entry abc of
            // feed source 7.
            if (item.id.endsWith("!" + source.id)) {
                synchronized (this) {
                    this.module.playlist.sources.remove(i);
                }

                boolean inList = false;

                for(Entry entry : feed) {
                    // A child's media file is kept on disk when the same entry is still in the
                    // feed with an equal or absent publish date, and deleted otherwise.
                    if (item.id.equals(entry.getId() + "!" + source.id) && (entry.getPubDate() == null || entry.getPubDate().equals(item.pubDate))) {
                        inList = true;

                        break;
                    }
                }

                if(!inList)
                    item.getMediaFile().delete();
            }
        }

        final List<Source> insertSources = new ArrayList<>();

        for(Entry entry : feed) {
            String imageUrl = null;

            for(Link link : entry) {
                // Takes the first link whose type starts with "image", such as "image/jpeg";
                // entries without one get no child.
                if(link.getType().startsWith("image")) {
                    imageUrl = link.getUrl();
                    break;
                }
            }

            if(imageUrl == null)
                continue;

            final Source subSource = new Source();

            subSource.id = entry.getId() + "!" + source.id;
            subSource.parentId = source.id;
            subSource.conditions = source.conditions;
            subSource.type = "Image";
            subSource.name = entry.getTitle();
            subSource.interval = source.interval;
            subSource.pubDate = entry.getPubDate();

            try {
                Uri image = Uri.parse(imageUrl);

                com.soldavan.player.json.File file = new com.soldavan.player.json.File();

                // Derived from the entry id, so the same entry gets the same file id on every
                // refresh.
                file.id = Math.abs(Utils.md5(entry.getId()).intValue());
                file.isDownloaded = false;
                file.name = entry.getTitle();
                file.fileName = image.getLastPathSegment();

                subSource.file = file;
                subSource.value = file.id + "!" + file.fileName;

                insertSources.add(subSource);

                // The child enters the playlist before its download finishes; internalNext skips
                // it until isDownloaded is true.
                new DownloadFileTask2.Builder(this.getContext()).file(subSource.file).onCompleted(this).url(imageUrl).build().execute();
            }
            catch(Exception ignored) {
                Log.w(TAG, ignored);
            }
        }

        synchronized (this) {
            for(int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source item = this.module.playlist.sources.get(i);

                if ("Rss".equals(item.type) && feed.getId().equals(item.id)) {
                    // addAll at the parent's index places the new children directly before the Rss
                    // entry.
                    this.module.playlist.sources.addAll(i, insertSources);
                }
            }
        }

        this.handler.removeCallbacks(this.runnable);
        // Resumes playback after one second so the rebuilt list is used from then on.
        this.handler.postDelayed(this.runnable, 1000);
    }

    /**
     * Intentionally empty; readiness is read from file.isDownloaded when the source comes up in
     * internalNext.
     */
    @Override
    public void onDownloadFileCompleted(final com.soldavan.player.json.File file) {
    }

    @Override
    public void dispose() {
        // Only a started view is stopped. Queued updater runs are cancelled here.
        if(this.isStarted)
            this.stop();

        // Removing the updater stops the 30-minute refresh cycle it keeps reposting.
        if(this.handler != null)
            this.handler.removeCallbacks(this.updater);
    }

    @Override
    public int getZIndex() {
        // Stacking order comes from the module's sequence value.
        return this.module.sequence;
    }

    @Override
    public String getName() {
        return this.module.name;
    }

    @Override
    public Playlist getPlaylist() {
        return this.module.playlist;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return this.module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(this.module.type);
    }

    @Override
    public boolean isAutoStart() {
        return this.autoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * Rotates the layers: the oldest drawable is dropped and its bitmap recycled, the previous
     * incoming image becomes the outgoing one, and the new bitmap becomes the incoming one.
     */
    @Override
    public void onDownloadImageCompleted(ImageView imageView, Bitmap bitmap) {
        synchronized (this.lock) {
            BitmapDrawable removedLayer = layers[0];

            layers[0] = layers[1];
            layers[1] = new BitmapDrawable(getResources(), bitmap);

            if (removedLayer.getBitmap() != null) {
                removedLayer.getBitmap().recycle();
                removedLayer.setCallback(null);
            }

            clearAnimation();

            if (transitionDrawable != null) {
                // Resets the old transition before it is replaced by one built on the rotated
                // layers.
                transitionDrawable.resetTransition();
            }

            transitionDrawable = new TransitionDrawable(layers);
            // Cross-fade is on only for a positive duration; TransitionType None or NotSet sets
            // the duration to 0.
            transitionDrawable.setCrossFadeEnabled(transitionDuration > 0);
            setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(transitionDuration);
        }
    }

    @Override
    public void onQueryAdRequestCompleted(AdRequestResponse response) {
        if(response == null) {
            // Joda adds 30000 ms, so PlaceExchange sources are skipped for the next 30 seconds,
            // and playback resumes after 10 ms.
            this.placeExchangeDelayedUntil = DateTime.now().plus(1000 * 30);

            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.runnable, 10);

            return;
        }

        Source matchingSource = null;

        // Finds the PlaceExchange parent named by the response's source id; with no match the same
        // 30-second backoff applies.
        for(Source source : this.module.playlist.sources) {
            if("PlaceExchange".equals(source.type) && response.getSourceId().equals(source.id)) {
                matchingSource = source;

                break;
            }
        }

        if(matchingSource == null) {
            this.placeExchangeDelayedUntil = DateTime.now().plus(1000 * 30);

            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.runnable, 10);

            return;
        }

        // Every child visited gets the new context. A child whose id equals the creative id is
        // kept and playback resumes without downloading again; other children are removed and
        // their files deleted.
        for(int i = this.module.playlist.sources.size() - 1; i >= 0; i--) {
            Source item = this.module.playlist.sources.get(i);

            if (matchingSource.getId().equals(item.parentId)) {
                item.meta.put("PlaceExchangeContext", response.getContext());

                if(item.id.equals(response.getCreative().getId())) {
                    this.handler.removeCallbacks(this.runnable);
                    this.handler.postDelayed(this.runnable, 10);

                    return;
                }

                this.module.playlist.sources.remove(i);

                item.getMediaFile().delete();

            }
        }

        final List<Source> insertSources = new ArrayList<>();

        // Uses only the first snapshot whose MIME type starts with "image"; if there is none,
        // nothing is inserted and playback simply resumes.
        for(Snapshot snapshot : response.getCreative().getSnapshots()) {
            if(!snapshot.getMime().startsWith("image"))
                continue;

            Uri image = Uri.parse(snapshot.getIurl());
            PlaceExchangeSource source = null;

            if(matchingSource.value != null)
                 source = new GsonBuilder().create().fromJson(matchingSource.value, PlaceExchangeSource.class);

            final Source subSource = new Source();

            subSource.id = response.getCreative().getId();
            subSource.parentId = matchingSource.getId();
            subSource.conditions = matchingSource.conditions;
            subSource.type = "Image";
            subSource.name = response.getCreative().getName();
            subSource.interval = matchingSource.interval;
            // Stored so sendAdPlay records a play when this child is shown.
            subSource.meta.put("PlaceExchangeContext", response.getContext());

            if(source != null) {
                subSource.meta.put("AdUnitId", source.getAdUnitId());
                subSource.meta.put("AllowVideo", source.getAllowVideo());
            }

            try {
                com.soldavan.player.json.File file = new com.soldavan.player.json.File();

                // Derived from the creative id, so the same creative maps to the same file id
                // across responses.
                file.id = Math.abs(Utils.md5(response.getCreative().getId()).intValue());
                file.isDownloaded = false;
                file.name = response.getCreative().getName();
                file.fileName = image.getLastPathSegment();

                subSource.file = file;
                subSource.value = file.id + "!" + file.fileName;

                insertSources.add(subSource);

                new DownloadFileTask2.Builder(this.getContext()).file(subSource.file).onCompleted(this).url(image).build().execute();
            } catch (Exception ignored) {
                Log.w(TAG, ignored);
            }

            break;
        }

        synchronized (this) {
            for(int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source item = this.module.playlist.sources.get(i);

                if ("PlaceExchange".equals(item.type) && response.getSourceId().equals(item.id)) {
                    // Inserts the new child directly before the matching PlaceExchange parent.
                    this.module.playlist.sources.addAll(i, insertSources);
                }
            }
        }

        this.handler.removeCallbacks(this.runnable);
        this.handler.postDelayed(this.runnable, 10);
    }

    /**
     * Rebuilds the single Image child of the Vistar source named by sourceId; with no such source,
     * playback just resumes after 10 ms.
     */
    @Override
    public void onAdRequestCompleted(AdResponse response, String sourceId) {
        Source matchingSource = null;

        for(Source source : this.module.playlist.sources) {
            if(Arrays.asList("VistarMedia", "VistarMediaEx").contains(source.type) && sourceId.equals(source.id)) {
                matchingSource = source;

                break;
            }
        }

        if(matchingSource == null) {
            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.runnable, 10);

            return;
        }

        // it.remove() removes items from the underlying sources list, so every child of this
        // parent is gone before the new ad is added.
        Iterator<Source> it = Collections.synchronizedList(this.module.playlist.sources).iterator();

        synchronized (this) {
            while(it.hasNext()) {
                Source item = it.next();

                if (matchingSource.getId().equals(item.parentId))
                    it.remove();
            }
        }

        // An empty or missing response leaves the parent with no children and resumes after 10 ms.
        if(response == null || response.getAdvertisement() == null || response.getAdvertisement().size() == 0) {
            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.runnable, 10);

            return;
        }

        Log.d(TAG, "got vistar ads: " + response.getAdvertisement().size());

        // Only the first advertisement is used, however many are returned.
        final Advertisement ad = response.getAdvertisement().get(0);

        final List<Source> insertSources = new ArrayList<>();

        Uri image = Uri.parse(ad.getAssetUrl());

        final Source subSource = new Source();

        subSource.id = ad.getId();
        subSource.parentId = matchingSource.getId();
        subSource.conditions = matchingSource.conditions;
        subSource.type = "Image";
        subSource.name = ad.getId();
        // Uses the ad's length in seconds when given, for example 15.0 becomes 15; otherwise the
        // parent's interval.
        subSource.interval = ad.getLengthInSeconds() != null ? ad.getLengthInSeconds().intValue() : matchingSource.interval;
        // Kept so sendAdPlay can send proof-of-play once the child is shown.
        subSource.meta.put("VistarAd", ad);

        try {
            com.soldavan.player.json.File file = new com.soldavan.player.json.File();

            // Derived from the asset id, so the same creative asset reuses the same file id.
            file.id = Math.abs(Utils.md5(ad.getAssetId()).intValue());
            file.isDownloaded = false;
            file.name = ad.getAssetId();
            file.fileName = image.getLastPathSegment();

            subSource.file = file;
            subSource.value = file.id + "!" + file.fileName;

            insertSources.add(subSource);

            new DownloadFileTask2.Builder(this.getContext()).file(subSource.file).onCompleted(this).url(image).build().execute();
        } catch (Exception ignored) {
            Log.w(TAG, ignored);
        }

        synchronized (this) {
            for(int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source item = this.module.playlist.sources.get(i);

                if (Arrays.asList("VistarMedia", "VistarMediaEx").contains(item.type) && response.getSourceId().equals(item.id)) {
                    // Inserts the ad child directly before its Vistar parent in the list.
                    this.module.playlist.sources.addAll(i, insertSources);
                }
            }
        }

        this.handler.removeCallbacks(this.runnable);
        this.handler.postDelayed(this.runnable, 10);
    }
}
