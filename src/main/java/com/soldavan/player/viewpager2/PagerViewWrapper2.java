/*
 * Shows a module's playlist of image and video sources as pages of a ViewPager2 and steps through
 * them on a timer. initialize drops sources whose dates have passed or not yet begun, filters the
 * rest into mOriginalArrayList and the adapter, and starts two self-reposting handler loops: a
 * 5-second filter recheck and a 30-minute RSS refresh. Every page change (next, previous, a swipe,
 * setSource or the timer) goes through internalNext, which wraps index into range, notifies
 * PlaylistListeners, moves the pager and re-arms the advance timer. One ExoPlayer owned by the
 * adapter plays whichever video page is current. RSS feed downloads rewrite the module playlist,
 * and the filter loop carries those changes into the adapter.
 */
package com.soldavan.player.viewpager2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.soldavan.player.ConditionEvaluator;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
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
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeComparator;

/**
 * All posted work (advance timer, filter recheck, RSS update) runs on the Handler created in the
 * constructor, which uses the constructing thread's Looper.
 */
public class PagerViewWrapper2 extends FrameLayout implements RevelControl, PlayedHandler, DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted {
    private static final String TAG = "PagerViewWrapper2";
    /**
     * Codes for setPageTransformation; an unknown code falls into the disabled case, while 99
     * selects a simple slider.
     */
    public static final int DISABLE_PAGE_TRANSFORMER = 0;
    public static final int ZOOM_OUT_PAGE_TRANSFORMER = 1;
    public static final int DEPTH_PAGE_TRANSFORMER = 2;
    public static final int COVER_PAGE_TRANSFORMER = 3;
    public static final int OVERLAP_SLIDER_TRANSFORMER = 4;
    public static final int SIMPLE_SLIDER_TRANSFORMER = 5;
    public static final int STACK_SLIDER_TRANSFORMER = 6;
    public static final int MARGIN_PAGE_TRANSFORMER = 7;
    public static final int DEFAULT_PAGE_TRANSFORMER = 99;
    private final PlaylistAdapter playlistAdapter;
    private final Runnable runnable;
    private final Handler handler;
    private final com.soldavan.player.json.Module module;
    private final ImageView right_caret;
    private final ImageView left_caret;
    private final ViewPager2 pager;
    private final TabLayout tabLayout;
    /**
     * Position of the current page; next and previous may push it past either end, and
     * internalNext wraps it back into 0..count-1.
     */
    private int index = 0;
    /**
     * Set only by internalNext, so it stays null until the first page has started.
     */
    private Source currentSource = null;
    private PlayedListener playedListener = null;
    private boolean enableCaret = false;
    /**
     * Gates autoNext: when false, a finished interval or video still reports completion but does
     * not advance.
     */
    private boolean isStarted;
    private boolean autoStart = true;
    private final Runnable filterRunnable;
    private final Runnable updater;
    private boolean enablePageIndicator = true;
    private final FinitePagerContainer pagerContainer;
    private int transitionDuration = 1000;
    private boolean isSmoothScroll = true;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
    /**
     * Copy-on-write lists let a listener add or remove listeners while an event is being
     * dispatched.
     */
    protected List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    protected List<RecyclerItemClickListener.OnItemClickListener> itemClickListeners = new CopyOnWriteArrayList<>();
    /**
     * The filtered list from the last check; filterRunnable compares it with a fresh filter to
     * decide whether the adapter must be refilled.
     */
    private List<Source> mOriginalArrayList;

    /**
     * Adapter over the sources shown: view type 0 builds an ImageView page, and type 1 builds a
     * PlayerView page.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter {


        private RecyclerView recyclerView;
        private List<Source> mArrayList = new ArrayList<>();
        private final List<Source> mBeforeFilterList = new ArrayList<>();
        View.OnClickListener listener;
        /**
         * Shared by every video page and released by dispose, after which no video page can play.
         */
        private final ExoPlayer videoPlayer;


        PlaylistAdapter(Context context, View.OnClickListener listener) {
            super();
            this.listener = listener;
            videoPlayer = new ExoPlayer.Builder(context).build();
            // With play-when-ready set, the prepare call in onBindViewHolder starts playback
            // without a separate play call.
            videoPlayer.setPlayWhenReady(true);
            videoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    switch (state) {
                        // A finished video ends its page early through autoNext, instead of
                        // waiting for the interval timer.
                        case Player.STATE_ENDED:
                            PagerViewWrapper2.this.autoNext();
                            break;
                    }
                }
            });
        }

        public void setDataArrayList(ArrayList<Source> mArrayList) {
            this.mArrayList = mArrayList;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
            // Taps anywhere on the pager go to every registered item-click listener in order; an
            // exception from one is swallowed and skips the listeners after it for that tap.
            recyclerView.addOnItemTouchListener(
                    new RecyclerItemClickListener(PagerViewWrapper2.this.getContext(), (view, position) -> {
                        try {
                            for (RecyclerItemClickListener.OnItemClickListener listener : itemClickListeners) {
                                listener.onItemClick(view, position);
                            }
                        } catch (Exception e) {
                        }
                    })
            );
        }

        public void addItem(Source source) {
            mArrayList.add(source);
            // Every change here rebinds all pages, so a current video page is reloaded and
            // restarted.
            notifyDataSetChanged();
        }

        public void setItems(List<Source> sources) {
            mArrayList.clear();
            mArrayList.addAll(sources);
            notifyDataSetChanged();
        }

        public void addItems(List<Source> sources) {
            mArrayList.addAll(sources);
            notifyDataSetChanged();
        }

        public List<Source> getOriginalArrayList() {
            return mOriginalArrayList;
        }

        public List<Source> getList() {
            return mArrayList;
        }

        /**
         * Returns null past the end; callers pass indexes already wrapped into range, since a
         * negative one would throw.
         */
        public Source getListItem(int index) {
            if (index >= mArrayList.size())
                return null;
            return mArrayList.get(index);
        }

        @Override
        public int getItemCount() {
            return mArrayList.size();
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            switch (viewType) {

                case 0:
                    final ImageView imageView = new ImageView(parent.getContext());
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // scaleType is read when a holder is created, so a value set later by
                    // initialize affects only pages created after it.
                    imageView.setScaleType(scaleType);
                    imageView.setAdjustViewBounds(true);
                    // Page clicks are forwarded to the listener given to the constructor, which
                    // performs a click on the whole wrapper.
                    imageView.setOnClickListener(v -> listener.onClick(imageView));
                    return new ImageViewHolder(imageView);

                case 1:
                    final PlayerView playerView = new PlayerView(parent.getContext());
                    playerView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    playerView.setOnClickListener(v -> listener.onClick(playerView));
                    // Video pages show no playback controls.
                    playerView.setUseController(false);
                    return new PlayerViewHolder(playerView);

                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            Source source = mArrayList.get(position);
            int type = holder.getItemViewType();
            switch (type) {

                case 0:
                    // The image is loaded at the module's own size.
                    int width = module.width;
                    int height = module.height;
                    Uri mediaUri = Uri.fromFile(source.getMediaFile());
                    DownloadImageTask2 downloadImageTask = new DownloadImageTask2.Builder(PagerViewWrapper2.this.getContext())
                            .view((ImageView) holder.itemView)
                            .width(width)
                            .height(height)
                            .url(mediaUri)
                            .build();
                    downloadImageTask.execute();
                    break;
                case 1:
                    // One ExoPlayer serves every video page; it is moved to a video page only when
                    // that page is the current one (internalNext rebinds it then), so pages bound
                    // ahead or beside it get no player. Binding stops it and moves it here.
                    if (position != index)
                        break;
                    // Stopping first drops whatever the shared player was playing on the previous
                    // video page.
                    videoPlayer.stop();
                    PlayerView playerView = ((PlayerView) holder.itemView);
                    playerView.setPlayer(videoPlayer);
                    Uri uri = Uri.fromFile(source.getMediaFile());
                    // The factory reads the local media file through its file URI.
                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(playerView.getContext(),
                            Util.getUserAgent(playerView.getContext(), "SoldaVan PagerView"));
                    MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(MediaItem.fromUri(uri));
                    videoPlayer.setMediaSource(videoSource);
                    videoPlayer.prepare();
                    break;
            }

        }

        @Override
        public int getItemViewType(int position) {
            Source source = mArrayList.get(position);

            // Anything not exactly "Image", including a null type, is treated as video.
            return "Image".equals(source.getType()) ? 0 : 1;
        }
    }

    /**
     * Inflates the layout, builds the adapter and timers, and wires carets, page-change callback
     * and tab indicator; nothing plays until initialize fills the list and start is called.
     */
    public PagerViewWrapper2(Context context, final com.soldavan.player.json.Module module) {
        super(context);

        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.pager_view2, this, true);

        this.module = module;
        handler = new Handler();
        // The advance timer: internalNext posts it after each source's interval, and the Rss
        // callback re-posts it.
        runnable = this::autoNext;

        // Check for filtered items every 5 seconds
        filterRunnable = new Runnable() {
            public void run() {

                // The sums of hashCode values ignore order: [A, B] and [B, A] give the same sum,
                // so a reorder alone does not refresh the adapter. Only initialize posts this,
                // after mOriginalArrayList is set.
                int filterHashcode = 0;
                for (Source source : getFilteredSources()) {
                    filterHashcode += source.hashCode();
                }

                int arrayHashcode = 0;
                for (Source source : mOriginalArrayList) {
                    arrayHashcode += source.hashCode();
                }

                // Filters has changed. Refresh Views
                if (filterHashcode != arrayHashcode) {
                    // The adapter gets a copy and mOriginalArrayList a separate fresh copy, so
                    // later edits to one do not reach the other.
                    playlistAdapter.setItems(getFilteredSources());
                    mOriginalArrayList = new ArrayList<>(getFilteredSources());
                    playlistAdapter.notifyDataSetChanged();
                }

                // Keeps re-posting itself every 5000 ms until dispose removes it.
                handler.postDelayed(this, 5 * 1000);
            }
        };

        // Check for updates every 30 mins
        updater = new Runnable() {
            public void run() {
                // Starts one download per Rss source; results arrive in onDownloadFeedCompleted.
                update();
                // Re-post this runnable with new delay
                handler.postDelayed(this, 30 * 60 * 1000);
            }
        };

        right_caret = findViewById(R.id.right_caret);
        right_caret.setOnClickListener(view -> next());

        left_caret = findViewById(R.id.left_caret);
        left_caret.setOnClickListener(view -> previous());

        // enableCaret is always false here, so the carets start hidden until setShowCarets turns
        // them on.
        if (!enableCaret) {
            left_caret.setVisibility(GONE);
            right_caret.setVisibility(GONE);
        }

        pagerContainer = findViewById(R.id.pager_container);
        playlistAdapter = new PlaylistAdapter(getContext(), view -> PagerViewWrapper2.this.performClick());
        pager = findViewById(R.id.pager);
        pager.setAdapter(playlistAdapter);
        // Unclipped pages let neighbouring pages draw outside the pager when setVisibleItemCount
        // narrows it.
        pager.setClipChildren(false);
        pager.setClipToPadding(false);
        tabLayout = findViewById(R.id.tabLayout);
        setPageTransformation(DEFAULT_PAGE_TRANSFORMER);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // internalNext's own setCurrentItem calls back here with position equal to index,
                // so only swipes pass this check and nothing recurses.
                if (position != index) {
                    index = position;
                    internalNext();
                }
            }
        });
        // Tabs get no text or icon, so they act as page dots; auto-refresh rebuilds them when the
        // adapter's data changes.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, true, (tab, position) -> {

        });
        tabLayoutMediator.attach();
        if (!enablePageIndicator) {
            tabLayout.setVisibility(GONE);
        }
        // Caret visibility is recomputed each time a source starts.
        addPlaylistListener(new PlaylistListener() {
            @Override
            public void onSourceStarted(com.soldavan.player.api.Source source) {
                showCarets(source);
            }

            @Override
            public void onSourceCompleted(com.soldavan.player.api.Source source) {
            }
        });
    }

    @Override
    public void dispose() {
        handler.removeCallbacks(updater);
        handler.removeCallbacks(filterRunnable);
        handler.removeCallbacks(runnable);
        playlistAdapter.videoPlayer.release();
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {

        // Check for ScaleType option
        for (Option option : this.module.options) {
            if ("ScaleType".equals(option.name)) {
                if ("Fill".equals(option.value)) {
                    scaleType = ImageView.ScaleType.FIT_XY;
                } else if ("Center".equals(option.value)) {
                    scaleType = ImageView.ScaleType.CENTER;
                }
            }
        }

        // Comparison is by date only: a source starting or ending today is kept, one starting
        // tomorrow or having ended yesterday is removed.
        Date currentDate = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();

        // Remove any source that is expired
        List<Source> removeList = new ArrayList<>();
        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                if (source.startDate != null)
                    if (comparator.compare(currentDate, source.getStartDate()) < 0) {
                        source.isExpired = true;
                        removeList.add(source);
                    }

                if (source.endDate != null)
                    if (comparator.compare(currentDate, source.getEndDate()) > 0) {
                        source.isExpired = true;
                        removeList.add(source);
                    }

            }
            // Removal edits the module's own playlist, so expired sources are gone for later
            // filter checks and feed updates too.
            this.module.playlist.sources.removeAll(removeList);
        }

        mOriginalArrayList = getFilteredSources();
        // The cast holds because getFilteredSources returns an ArrayList.
        playlistAdapter.setItems((ArrayList<Source>) mOriginalArrayList);

        //Start the auto-content update loop
        handler.postDelayed(updater, 100);
        // Both loops first run 100 ms after initialize and then repost themselves.
        handler.postDelayed(filterRunnable, 100);
    }

    /**
     * Hides both carets when disabled; otherwise shows right only when the source is not last and
     * left only when it is not first. Fewer than two pages leaves visibility unchanged.
     */
    private void showCarets(com.soldavan.player.api.Source source) {
        if (!enableCaret) {
            right_caret.setVisibility(GONE);
            left_caret.setVisibility(GONE);
            return;
        }
        int count = playlistAdapter.getItemCount();
        if (count < 2)
            return;
        if (source == null) {
            right_caret.setVisibility(VISIBLE);
            left_caret.setVisibility(GONE);
            return;
        }
        // 1-based position of the source, found by reference; for count 3 and the second source it
        // is 2, so both carets show. An unknown source ends at count and hides the right caret.
        int index = 0;
        for (Source _source : playlistAdapter.getList()) {
            index++;
            if (source == _source) {
                break;
            }
        }
        right_caret.setVisibility(index == count ? GONE : VISIBLE);
        left_caret.setVisibility(index > 1 ? VISIBLE : GONE);
    }

    /**
     * Reached from the interval timer and from the end of a video.
     */
    private void autoNext() {
        if (currentSource != null) {
            try {
                for (PlaylistListener listener : playlistListeners) {
                    listener.onSourceCompleted(currentSource);
                }
            } catch (Exception e) {
            }
        }
        if (isStarted)
            next();
    }

    /**
     * Wraps index into range, announces the source, shows its page, starts or stops video, and
     * arms the advance timer. It runs even when not started, but the timer's autoNext then only
     * reports completion.
     */
    protected void internalNext() {
        if (playlistAdapter.getItemCount() == 0) {
            return;
        }
        int count = playlistAdapter.getItemCount();
        // Wraps both ways: with count 4, index -1 gives ((-1 % 4) + 4) % 4 = 3, and index 5 gives
        // 1.
        int i = ((index % count) + count) % count;
        index = i;
        currentSource = playlistAdapter.getListItem(i);
        try {
            for (PlaylistListener listener : playlistListeners) {
                listener.onSourceStarted(currentSource);
            }
        } catch (SkipSourceException ex) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
            return;
        } catch (Exception e) {
        }

        // Only sources with a file are reported, off the UI thread.
        if (currentSource.file != null && playedListener != null) {
            final Source playedSource = currentSource;
            new Thread(() -> playedListener.onPlayed(playedSource)).start();
        }

        // Do not perform setCurrentItem when Fake Dragging as this prevents dragging
        if (!pager.isFakeDragging()) {
            pager.setCurrentItem(i, isSmoothScroll);
        }
        // A video page may already be bound from before it became current; rebind it to play.
        // Any other page stops the video, so a page left before its end plays on unseen no more.
        if (playlistAdapter.getItemViewType(i) == 1)
            playlistAdapter.notifyItemChanged(i);
        else
            playlistAdapter.videoPlayer.stop();
        // Clearing first keeps one pending advance; an interval of 10 posts 10000 ms.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, currentSource.interval * 1000);
    }

    /**
     * Downloads run asynchronously, so the refreshed sources appear only after
     * onDownloadFeedCompleted and the next filter check.
     */
    protected void update() {
        // Refresh the RSS sources of the playlist
        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                if ("Rss".equals(source.type))
                    new DownloadFeedTask2.Builder(getContext()).onCompleted(this).source(source).build().execute();
            }
        }
    }

    /**
     * Shows several pages at once by narrowing the pager: with module width 1200 and 3 items, the
     * pager is 400 wide and keeps 3 pages off screen. Values below 1 become 1, avoiding division
     * by zero.
     */
    public void setVisibleItemCount(int itemCount) {
        itemCount = Math.max(itemCount, 1);
        pager.setOffscreenPageLimit(itemCount);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
        params.width = this.module.width / itemCount;
        pager.setLayoutParams(params);
    }

    /**
     * Reapplies caret visibility for the current source, so turning carets off hides them at once.
     */
    public void setShowCarets(boolean showCarets) {
        this.enableCaret = showCarets;
        showCarets(getSource());
    }

    public void setShowPageIndicator(boolean enablePageIndicator) {
        this.enablePageIndicator = enablePageIndicator;
        tabLayout.setVisibility(enablePageIndicator ? VISIBLE : GONE);
    }

    public void setOrientation(String orientation) {
        // Any value other than "Horizontal" gives a vertical pager.
        this.pager.setOrientation("Horizontal".equals(orientation) ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
    }

    public void setPageTransformation(int type) {
        // Every branch leaves smooth scrolling on; the default case shares the disabled branch and
        // removes any transformer.
        switch (type) {
            case DEFAULT_PAGE_TRANSFORMER:
                pagerContainer.setSimpleSlider(90f, .7f, .5f);
                isSmoothScroll = true;
                break;
            default:
            case DISABLE_PAGE_TRANSFORMER:
                pagerContainer.setPagerTransformer(null);
                isSmoothScroll = true;
                break;
            case ZOOM_OUT_PAGE_TRANSFORMER:
                pagerContainer.setPagerTransformer(new ZoomOutPageTransformer());
                isSmoothScroll = true;
                break;
            case DEPTH_PAGE_TRANSFORMER:
                pagerContainer.setPagerTransformer(new DepthPageTransformer());
                isSmoothScroll = true;
                break;
            case COVER_PAGE_TRANSFORMER:
                pagerContainer.setPagerTransformer(new CoverPageTransformer(1, 1, 1, 45));
                isSmoothScroll = true;
                break;
            case OVERLAP_SLIDER_TRANSFORMER:
                pagerContainer.setOverlapSlider(0, 0, 0.25f, 0);
                isSmoothScroll = true;
                break;
            case SIMPLE_SLIDER_TRANSFORMER:
                pagerContainer.setSimpleSlider(0, .6f, .5f);
                isSmoothScroll = true;
                break;
            case STACK_SLIDER_TRANSFORMER:
                pagerContainer.setStackSlider(.75f, 0);
                isSmoothScroll = true;
                break;
            case MARGIN_PAGE_TRANSFORMER: {
                pagerContainer.setPagerTransformer(new MarginPageTransformer(10));
                isSmoothScroll = true;
                break;
            }

        }
    }

    public ViewPager2 getViewPager() {
        return pager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public com.soldavan.player.api.ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public com.soldavan.player.api.Playlist getPlaylist() {
        return module.playlist;
    }


    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return module.options.iterator();
    }


    /**
     * Index may step outside the list here; internalNext wraps it.
     */
    public void next() {
        index++;
        internalNext();
    }

    public void previous() {
        index--;
        internalNext();
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int duration) {
        this.transitionDuration = duration;
    }

    @Override
    public void start() {
        isStarted = true;
        // Shows the page at the current index straight away and starts its timer.
        internalNext();
    }

    @Override
    public void stop() {
        isStarted = false;
        // Only the pending advance is cancelled; a video already playing continues.
        handler.removeCallbacks(runnable);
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

    public void addPlaylistListener(PlaylistListener listener) {
        this.playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        this.playlistListeners.remove(listener);
    }


    public void addItemClickListener(RecyclerItemClickListener.OnItemClickListener itemClickListener) {
        this.itemClickListeners.add(itemClickListener);
    }

    public void removeItemClickListener(RecyclerItemClickListener.OnItemClickListener itemClickListener) {
        this.itemClickListeners.remove(itemClickListener);
    }

    public void setSource(int index) {
        this.setSource(index, true);
    }

    /**
     * Wraps the index the same way as internalNext, so -1 selects the last page, then resolves it
     * to a Source and looks it up again by equality.
     */
    public void setSource(int index, boolean play) {
        if (playlistAdapter.getItemCount() == 0) {
            return;
        }
        int count = playlistAdapter.getItemCount();
        int i = ((index % count) + count) % count;
        this.setSource(playlistAdapter.getListItem(i), play);
    }

    /**
     * Keeps only Image and Video sources whose conditions pass and that are not expired, in
     * playlist order; Rss sources themselves are left out, while the Image sources made from their
     * feeds are included. Empty or missing playlists give an empty list.
     */
    ArrayList<Source> getFilteredSources() {
        // Filter sources based on type, conditions and expiry.
        ArrayList<Source> newList = new ArrayList<>();
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return newList;
        }

        for (Source source : module.playlist.sources) {
            if ((("Image".equals(source.type) || "Video".equals(source.type)) &&
                    ConditionEvaluator.eval(source.conditions)) && !source.isExpired) {
                newList.add(source);
            }
        }
        return newList;
    }

    public void setSource(Source source) {
        this.setSource(source, true);
    }

    public void setSource(Source source, boolean play) {
        if (playlistAdapter.getItemCount() == 0) {
            return;
        }
        // indexOf matches by equals, so among equal sources the first wins.
        int targetIndex = playlistAdapter.getList().indexOf(source);
        if (targetIndex == -1) {
            // Source is not in the list
            return;
        }
        this.index = targetIndex;
        // Without play, only index moves; the page changes at the next internalNext.
        if (play) {
            internalNext();
        }
    }

    public Source getSource() {
        return currentSource;
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        this.playedListener = listener;
    }

    /**
     * Replaces one feed's child sources in the module playlist with fresh Image sources, one per
     * entry with an image link. Only the module list is edited; the adapter picks it up at the
     * next 5-second filter check.
     */
    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        if (feed != null) {
            //Add/Update RSS items in playlist
            //Find the parent RSS feed
            Source targetSource = null;
            for (Source _source : this.module.playlist.sources)
                if ("Rss".equals(_source.type) && feed.getId().equals(_source.id)) {
                    targetSource = _source;
                    break;
                }

            // A feed whose Rss source is no longer in the playlist is ignored.
            if (targetSource == null)
                return;

            //Remove the existing items of this feed from the playlist
            for (int i = this.module.playlist.sources.size() - 1; i >= 0; i--) {
                Source _source = this.module.playlist.sources.get(i);

                // Children of a feed are recognised by an id ending in "!" followed by the feed's
                // id.
                if (_source.id.endsWith("!" + targetSource.id)) {
                    synchronized (this) {
                        this.module.playlist.sources.remove(i);
                    }
                    boolean found = false;
                    for (Entry entry : feed) {
                        if (_source.id.equals(entry.getId() + "!" + targetSource.id)) {
                            // The cached file is kept when the feed still has the entry with the
                            // same pubDate or no pubDate; otherwise it is deleted.
                            if (entry.getPubDate() == null || entry.getPubDate().equals(_source.pubDate)) {
                                found = true;
                            }
                        }
                    }
                    if (!found)
                        _source.getMediaFile().delete();
                }
            }

            List<Source> newSources = new ArrayList<>();
            //Add the feed items that have an image
            for (Entry entry : feed) {

                String imageUrl = null;
                for (Link link : entry) {
                    // The first link whose type starts with "image" supplies the picture; entries
                    // without one are skipped.
                    if (link.getType().startsWith("image")) {
                        imageUrl = link.getUrl();
                        break;
                    }
                }

                if (imageUrl != null) {
                    Source source = new Source();
                    // Children inherit the feed's conditions and interval, so they show and time
                    // like the Rss source itself.
                    source.id = entry.getId() + "!" + targetSource.id;
                    source.parentId = targetSource.id;
                    source.conditions = targetSource.conditions;
                    source.type = "Image";
                    source.name = entry.getTitle();
                    source.interval = targetSource.interval;
                    source.pubDate = entry.getPubDate();

                    try {
                        Uri uri = Uri.parse(imageUrl);

                        File file = new File();
                        file.id = Math.abs(Utils.md5(entry.getId()).intValue());
                        file.isDownloaded = false;
                        file.name = entry.getTitle();
                        file.fileName = uri.getLastPathSegment();

                        source.file = file;
                        // The value joins the file id and file name with "!".
                        source.value = file.id + "!" + file.fileName;

                        newSources.add(source);

                    /*SETUP DOWNLOAD TASK*/
                        DownloadFileTask2 downloadImageTask = new DownloadFileTask2.Builder(getContext())
                                .file(source.file)
                                .onCompleted(this)
                                .url(imageUrl)
                                .build();
                        downloadImageTask.execute();
                    /*END SETUP*/
                    } catch (Exception ex) {
                        // A failing entry is logged and skipped; the other entries are still
                        // added.
                        Log.w(TAG, ex);
                    }
                }

            }

            synchronized (this) {
                for (int i = this.module.playlist.sources.size() - 1; i >= 0; i--) {
                    Source _source = this.module.playlist.sources.get(i);
                    if ("Rss".equals(_source.type) && feed.getId().equals(_source.id)) {
                        // Children are inserted just before their Rss source, so they take its
                        // place in playlist order.
                        this.module.playlist.sources.addAll(i, newSources);
                    }
                }
            }

            pager.getAdapter().notifyDataSetChanged();

            handler.removeCallbacks(runnable);
            // The next advance comes one second later.
            handler.postDelayed(runnable, 1000);
        }

    }

    @Override
    public void onDownloadFileCompleted(File file) {

    }

}
