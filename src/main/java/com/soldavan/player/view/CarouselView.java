/*
 * Shows a module's playlist images as a cover-flow ViewPager and moves through them on per-source
 * timers. The Module constructor inflates the layout and creates the handler and timer runnable.
 * initialize then marks sources expired by date and builds the pager adapter, so it must run
 * before start for the pager to follow playback. start, next, previous, setSource and page clicks
 * all funnel into internalNext, which wraps the index, skips unusable sources, notifies listeners,
 * moves the pager and re-arms the timer. When the timer fires, autoNext reports completion and
 * advances while started.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.R;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.crosswall.lib.coverflow.CoverFlow;
import me.crosswall.lib.coverflow.core.PagerContainer;

import org.joda.time.DateTimeComparator;

public class CarouselView extends LinearLayout implements RevelControl, PlayedHandler {

    private static final String TAG = "CarouselView";


    /**
     * The JSON-level module cast from the API Module; its playlist.sources list is the one that
     * index, the expiry flags and the pager adapter all refer to.
     */
    private com.soldavan.player.json.Module module;

    /**
     * Iteration runs over a snapshot, so a listener can add or remove listeners from inside a
     * callback without a ConcurrentModificationException.
     */
    protected List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();

    /**
     * Both are created only by the Module constructor; the runnable calls autoNext once a source's
     * interval has elapsed.
     */
    private Handler handler;
    private Runnable runnable;

    private boolean autoStart = true;
    /**
     * Controls whether autoNext advances and whether internalNext arms the timer at all.
     */
    private boolean isStarted = false;

    private ViewPager pager;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Position in the full playlist.sources list, not in the pager's filtered image list; it may
     * briefly go negative or past the end and is wrapped in internalNext.
     */
    private int index = 0;
    /**
     * Direction used when stepping past unusable sources: 1 after next, -1 after previous.
     */
    private int step = 1;
    /**
     * Only one listener is kept; it is called on a new background thread, not on the UI thread.
     */
    private PlayedListener playedListener = null;

    public CarouselView(Context context, Module module) {
        super(context);
        this.module = (com.soldavan.player.json.Module) module;



        // The no-argument Handler binds to the calling thread's Looper, so this constructor must
        // run on a looper thread such as the main thread.
        handler = new Handler();
        runnable = () -> {
            autoNext();
        };


        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Attached to this view so that initialize can later find pager_container among its
            // children.
            inflater.inflate(R.layout.coverflow_view, this, true);
        }


    }

    /**
     * With 3 sources and index 2, index becomes 3 and internalNext wraps it to 0.
     */
    public void next() {
        step = 1;
        index = index + 1;
        internalNext();
    }

    /**
     * With 4 sources and index 0, index becomes -1 and wraps to 3; step -1 makes any skipping move
     * backwards too.
     */
    public void previous() {
        step = -1;
        index = index - 1;
        internalNext();
    }

    public void addPlaylistListener(PlaylistListener playlistListener) {
        if (playlistListener != null) {
            playlistListeners.add(playlistListener);
        }
    }

    public void removePlaylistListener(PlaylistListener playlistListener) {
        playlistListeners.remove(playlistListener);
    }

    /**
     * Wraps the index first, e.g. index -1 with 4 sources gives ((-1 % 4) + 4) % 4 = 3, then
     * delegates by Source, whose indexOf picks the first equal entry if duplicates exist.
     */
    public void setSource(int index, boolean advance) {
        if (module != null && module.playlist != null && module.playlist.sources != null
            && !module.playlist.sources.isEmpty()) {
            int size = module.playlist.sources.size();
            if (!(size == 0)) {
                index = ((index % size) + size) % size; // Handle negative indexes correctly
                setSource(module.playlist.sources.get(index), advance);
            }
        }
    }

    private Source currentSource = null;

    public void setSource(Source source, boolean advance) {
        if (source != null && module != null && module.playlist != null && module.playlist.sources != null
            && !module.playlist.sources.isEmpty()) {
            // A source that is not in the playlist is ignored silently.
            int i = module.playlist.sources.indexOf(source);
            if (i != -1) {
                index = i;
                if (advance) {
                    // Continues from the found index, so an expired or non-image source is stepped
                    // past, and listeners and the timer are updated.
                    internalNext();
                } else {
                    // Moves the pager without animation and without notifying listeners or
                    // touching the timer.
                    this.currentSource = source;
                    pager.setCurrentItem(pagerAdapter != null ? pagerAdapter.imageSources.indexOf(source) : index, false);
                }
            }
        }
    }

    public Source getSource() {
        return currentSource;
    }

    public void setSource(int index) {
        setSource(index, true);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    /**
     * Runs from the timer. A listener throwing here also stops later listeners from hearing of the
     * completion, because the try wraps the whole loop.
     */
    private void autoNext() {
        if (currentSource != null) {
            try {
                for (PlaylistListener playlistListener : playlistListeners) {
                    playlistListener.onSourceCompleted(currentSource);
                }
            } catch (Exception ignore) {}
        }
        if (isStarted) {
            next();
        }
    }

    /**
     * Every path that changes the shown source ends here; it does nothing when the playlist has no
     * sources.
     */
    protected void internalNext() {
        if (module != null && module.playlist != null && module.playlist.sources != null
            && !module.playlist.sources.isEmpty()) {
            int size = module.playlist.sources.size();
            if (!(size == 0)) {
                index = ((index % size) + size) % size; // Handle negative indexes correctly
                currentSource = module.playlist.sources.get(index);
                // Step past sources the pager does not show; stops after one full pass.
                for (int n = 1; n < size && currentSource != null
                        && (currentSource.isExpired || !"Image".equals(currentSource.type)); n++) {
                    // Adding size keeps the result non-negative going backwards: index 0, step -1,
                    // size 5 gives (0 - 1 + 5) % 5 = 4.
                    index = (index + step + size) % size;
                    currentSource = module.playlist.sources.get(index);
                }
                // Any other exception is swallowed and ends the loop, so later listeners are not
                // told that the source started.
                try {
                    for (PlaylistListener playlistListener : playlistListeners) {
                        playlistListener.onSourceStarted(currentSource);
                    }
                } catch (SkipSourceException skip) {
                    // Skipping directly could recurse, so cancel the pending
                    // runnable and post the call to .next() instead.
                    handler.removeCallbacks(runnable);
                    // next resets step to 1, so a skipped source always moves forward, even after
                    // previous.
                    handler.postDelayed(this::next, 0);
                    return;
                } catch (Exception ignore) {}
                if (currentSource != null && currentSource.file != null) {
                    if (playedListener != null) {
                        // Copied to a final local because currentSource may change before the new
                        // thread runs; sources without a file are not reported.
                        final Source played = currentSource;
                        new Thread(() -> playedListener.onPlayed(played)).start();
                    }
                }
                if (pager != null) {
                    // Pager pages are the filtered image list, so the position is looked up there;
                    // index only serves as a fallback before initialize has built an adapter.
                    pager.setCurrentItem(pagerAdapter != null ? pagerAdapter.imageSources.indexOf(currentSource) : index);
                }

                // Cleared first so at most one timer is pending. An interval of 8 gives 8000 ms;
                // with interval 0 or when stopped, the view stays on this image until it is moved
                // explicitly.
                handler.removeCallbacks(runnable);
                if (currentSource != null && currentSource.interval > 0 && isStarted) {
                    handler.postDelayed(runnable, currentSource.interval * 1000L);
                }
            }
        }
    }


    @Override
    public int getZIndex() {
        if (module != null) {
            return module.sequence;
        } else {
            return 0;
        }
    }

    @Override
    public String getName() {
        if (module != null) {
            return module.name;
        } else {
            return null;
        }
    }

    @Override
    public Playlist getPlaylist() {
        if (module != null) {
            return module.playlist;
        } else {
            return null;
        }
    }

    /**
     * Returns an empty iterator rather than null when there are no options.
     */
    @Override
    public Iterator<? extends Option> getOptions() {
        if (module != null && module.options != null) {
            return module.options.iterator();
        } else {
            return Collections.emptyIterator();
        }
    }

    @Override
    public ModuleType getType() {
        if (module != null && module.type != null) {
            return ModuleType.fromString(module.type);
        } else {
            return null;
        }
    }

    /**
     * Scale type comes from the first option named ScaleType; any value other than Fill or Center
     * leaves the current scale type unchanged, FIT_XY by default.
     */
    @Override
    public void initialize(Module module) {


        if (this.module != null) {

            if (this.module.options != null) {
                for (com.soldavan.player.json.Option option : this.module.options) {
                    if ("ScaleType".equals(option.name)) {
                        if ("Fill".equals(option.value)) {
                            scaleType = ImageView.ScaleType.FIT_XY;
                        } else if ("Center".equals(option.value)) {
                            scaleType = ImageView.ScaleType.FIT_CENTER;

                        }
                        break;
                    }
                }
            }

            Date today = MainActivity.getDeviceTimeInternal(null);

            DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();

            if (this.module.playlist != null && this.module.playlist.sources != null) {

                for (Source source : this.module.playlist.sources) {
                    // Reset on every call, so expiry is recomputed against the current day each
                    // time.
                    source.isExpired = false;
                    // Date-only comparison makes both ends inclusive: a source ending today, where
                    // compare returns 0, is still shown, while one starting tomorrow is expired.
                    if (source.startDate != null && dtc.compare(today, source.getStartDate()) < 0) {
                        source.isExpired = true;
                    } else if (source.endDate != null) {
                        if (dtc.compare(today, source.getEndDate()) > 0) {
                            source.isExpired = true;
                        }
                    }
                }
            }

            PagerContainer pagerContainer = this.findViewById(R.id.pager_container);

            if (pagerContainer != null) {
                pager = pagerContainer.getViewPager();
                if (pager != null) {
                    // Built after the expiry pass because the adapter filters on isExpired when it
                    // is constructed.
                    pagerAdapter = new AwesomePagerAdapter();
                    pager.setAdapter(pagerAdapter);
                    // Keeps every page alive off screen so the cover-flow neighbours stay drawn;
                    // never set below 1.
                    pager.setOffscreenPageLimit(pagerAdapter.getCount() > 0 ? pagerAdapter.getCount() : 1);
                    pager.setClipChildren(false);
                    pagerContainer.setPageItemClickListener((view, position) -> {
                        // Maps the clicked page back to its full-list index; clicking the current
                        // page does nothing, and step keeps its last direction.
                        int i = this.module.playlist.sources.indexOf(pagerAdapter.imageSources.get(position));
                        if (i != index) {
                            index = i;
                            internalNext();
                        }
                    });
                    new CoverFlow.Builder()
                            .with(pager)
                            .scale(0.3f)
                            .pagerMargin(0f)
                            .spaceSize(0f)
                            .rotationY(25f)
                            .build();
                }
            }
        }
    }


    /**
     * First start begins at index 0 and notifies listeners. A restart with a current source only
     * re-arms its timer, without notifying again.
     */
    @Override
    public void start() {
        isStarted = true;
        if (currentSource == null && module != null && module.playlist != null && module.playlist.sources != null
            && !module.playlist.sources.isEmpty()) {
            index = 0;
            internalNext();
        } else if (currentSource != null) {
            handler.removeCallbacks(runnable);
            if (currentSource != null && currentSource.interval > 0) {
                handler.postDelayed(runnable, currentSource.interval * 1000L);
            }
        } else {
            internalNext();
        }
    }

    @Override
    public void stop() {
        isStarted = false;
        // Only the timer runnable is removed; a skip already posted as this::next still runs.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void dispose() {
        // The played listener stays registered; only playlist listeners and the adapter are
        // released.
        stop();
        playlistListeners.clear();
        if (pager != null) {
            pager.setAdapter(null);
        }
    }


    /**
     * Stays null until initialize finds the pager; callers then fall back to index for pager
     * positions.
     */
    private AwesomePagerAdapter pagerAdapter = null;

    /**
     * Pages over a snapshot of unexpired image sources taken at construction; the snapshot changes
     * only through notifyDataSetChanged.
     */
    private class AwesomePagerAdapter extends PagerAdapter {

        private List<Source> imageSources;

        AwesomePagerAdapter() {
            imageSources = getFilteredImageSources();
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int positionIn) {
            // Out-of-range positions get a blank View that is never added to the container;
            // destroyItem ignores it because it is not an ImageView.
            if (positionIn < 0 || positionIn >= imageSources.size()) {
                return new View(getContext());
            }
            Source source = imageSources.get(positionIn);
            ImageView imageView =  new ImageView(getContext());
            imageView.setScaleType(scaleType);
            // Only downloaded files are loaded, sized to the module's width and height, or 0 when
            // there is no module; otherwise resource 0 leaves the page empty.
            if (source.file != null && source.file.isDownloaded) {
                Uri uri = Uri.fromFile(source.getMediaFile());
                new DownloadImageTask2.Builder(getContext())
                    .view(imageView)
                    .width(module != null ? module.width : 0)
                    .height(module != null ? module.height : 0)
                    .url(uri)
                    .build()
                    .execute();
            } else {
                imageView.setImageResource(0);
            }


            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (object instanceof ImageView) {
                container.removeView((ImageView) object);
            }
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getCount() {
            return imageSources.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity works because instantiateItem returns the page view itself as its key.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            super.startUpdate(container);
        }

        private  List<Source> getFilteredImageSources() {
            List<Source> imageSources = new ArrayList<Source>();
            if (module != null && module.playlist != null && module.playlist.sources != null) {
                for (Source source : module.playlist.sources) {
                    if ("Image".equals(source.type) && !source.isExpired) {
                        imageSources.add(source);
                    }
                }
            }
            return imageSources;
        }

        public void notifyDataSetChanged() {
            // Recomputed before super so that getCount reports the new list when the pager
            // re-queries the adapter.
            this.imageSources = getFilteredImageSources();
            super.notifyDataSetChanged();
            if (pager != null) {
                int count = getCount();
                pager.setOffscreenPageLimit(count > 0 ? count : 1);
            }
        }

        @Deprecated
        public List<Source> getImageSources() {
            // Unlike the filtered list, this one keeps expired image sources.
            List<Source> imageSources = new ArrayList<Source>();
            if (module != null && module.playlist != null && module.playlist.sources != null) {
                for (Source source : module.playlist.sources) {
                    if ("Image".equals(source.type)) {
                        imageSources.add(source);
                    }
                }
            }
            return imageSources;
        }

    }

    @Deprecated
    private class MyPagerAdapter extends PagerAdapter {

        final List<Source> sources;

        MyPagerAdapter(List<Source> sources) {
            // A null list is treated as empty; each page decodes its file synchronously through
            // setImageURI.
            this.sources = sources != null ? sources : new ArrayList<>();
        }


        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int positionIn) {
            if (positionIn < 0 || positionIn >= sources.size()) {
                return new View(getContext());
            }
            Source source = sources.get(positionIn);
            ImageView imageView =  new ImageView(getContext());
            if (source.getMediaFile() != null) {
                imageView.setImageURI(Uri.fromFile(source.getMediaFile()));
            }
            imageView.setScaleType(scaleType);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return sources.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean value) {
        autoStart = value;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        // Replaces any earlier listener; null stops played notifications.
        this.playedListener = listener;
    }








}
