/*
 * A cover-flow pager that shows a module's image sources and steps through its playlist on a
 * timer. index is a cursor into the whole playlist and may run below zero or past the end, because
 * each read reduces it modulo the source count. internalNext turns the cursor into currentSource,
 * tells playlist listeners, reports the play on a background thread, moves the pager to the
 * matching page and schedules autoNext after the source's interval. autoNext reports completion
 * and advances while the view is started. initialize builds the pager and adapter that
 * internalNext uses, so it must run before start.
 */
package com.soldavan.player;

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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Source;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.crosswall.lib.coverflow.CoverFlow;
import me.crosswall.lib.coverflow.core.PagerContainer;

import org.joda.time.DateTimeComparator;

public class CarouselView extends LinearLayout implements RevelControl, PlayedHandler {
    private static final String TAG = "CarouselView";
    private com.soldavan.player.json.Module module;

    /**
     * A copy-on-write list, so listeners can be added or removed while internalNext or autoNext is
     * walking through it.
     */
    protected List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();

    private boolean autoStart = true;
    private boolean isStarted = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
    private ViewPager pager;
    /**
     * Unbounded cursor: next and previous only add or subtract one, and wrapping happens where it
     * is read.
     */
    private int index = 0;
    /**
     * The no-argument Handler posts to the looper of the thread that builds the view, so autoNext
     * and the SkipSourceException retry both run there.
     */
    private Handler handler;
    /**
     * One shared instance, so removeCallbacks can cancel the pending autoNext before a new one is
     * posted.
     */
    private Runnable runnable;
    private PlayedListener playedListener = null;
    private Source currentSource = null;
    private AwesomePagerAdapter pagerAdapter = null;


    @Override
    public void dispose() {

    }

    /**
     * Module fields such as playlist, options and sequence are read directly, which needs the json
     * implementation; any other Module type fails this cast.
     */
    public CarouselView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = (com.soldavan.player.json.Module) module;

        handler = new Handler();
        runnable = this::autoNext;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.coverflow_view, this, true);
    }

    /**
     * The attribute constructors only call the superclass: they set no module, handler or runnable
     * and inflate no layout.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void next() {
        index++;
        internalNext();
    }
    public void previous() {
        index--;
        internalNext();
    }

    public void addPlaylistListener(PlaylistListener l) {
        playlistListeners.add(l);
    }

    public void removePlaylistListener(PlaylistListener l) {
        playlistListeners.remove(l);
    }

    /**
     * Shows the source at a playlist position, wrapping out-of-range positions. Nothing happens
     * when there is no playlist or it has no sources.
     */
    public void setSource(int index) {
        setSource(index, true);
    }

    public void setSource(int index, boolean gotoSource) {
        if(module.playlist == null
                || module.playlist.sources == null
                || module.playlist.sources.size() == 0) return;

        int count = module.playlist.size();
        // Keeps the result in 0..count-1 even for negative input: with count 5 and index -1, (-1 %
        // 5 + 5) % 5 = 4, so the last source is shown.
        int offset = (index % count + count) % count;
        Source source = module.playlist.sources.get(offset);
        setSource(source, gotoSource);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    /**
     * The source is found with indexOf, so it must be in the playlist; if it is not, the cursor
     * and the display stay as they are. With gotoSource false only the cursor moves, and a later
     * internalNext, for example from start, shows it.
     */
    public void setSource(Source source, boolean gotoSource) {
        if(module.playlist == null
                || module.playlist.sources == null
                || module.playlist.sources.size() == 0) return;

        int index = module.playlist.sources.indexOf(source);
        if(index != -1) {
            this.index = index;
            if (gotoSource) internalNext();
        }
    }

    public Source getSource() {
        return currentSource;
    }

    /**
     * Runs when a source's interval ends. If a listener throws, the rest of the listeners miss
     * that completion and the exception is swallowed; the carousel still advances as long as it is
     * started.
     */
    private void autoNext() {
        if(currentSource != null) {
            try {
                for(PlaylistListener l : playlistListeners) {
                    l.onSourceCompleted(currentSource);
                }
            } catch (Exception ex) {
            }
        }
        if(isStarted) next();
    }

    /**
     * Central step that every navigation path calls. It resolves the cursor, announces the source,
     * reports the play, moves the pager and schedules the next automatic step.
     */
    protected void internalNext() {
        if(module.playlist == null
                || module.playlist.sources == null
                || module.playlist.sources.size() == 0) return;

        int count = module.playlist.sources.size();
        int offset = (index % count + count) % count;

        currentSource = module.playlist.sources.get(offset);

        // A listener can refuse the source by throwing SkipSourceException. The pending timer is
        // then cancelled and next is posted with no delay, so the skip runs after this call
        // returns instead of recursing. Any other exception is ignored and the source is shown
        // anyway.
        try {
            for(PlaylistListener l : playlistListeners) {
                l.onSourceStarted(currentSource);
            }
        } catch (SkipSourceException ex) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(this::next, 0);
            return;
        } catch (Exception ex) { }

        // A play is reported only for a source with a file and only when a played listener is
        // registered. The source is copied to a final local because currentSource can change
        // before the thread runs.
        if(currentSource.file != null && playedListener != null) {
            final Source played = currentSource;
            new Thread(() -> playedListener.onPlayed(played)
            ).start();


        }

        // Pager pages hold only image sources, so the page number is looked up rather than reusing
        // the playlist offset. For a non-image source the lookup gives -1, the pager stays put,
        // and the timer below still runs.
        int page = pagerAdapter.getImageSources().indexOf(currentSource);
        if (page != -1) pager.setCurrentItem(page);

        // The interval is in seconds: an interval of 10 posts autoNext 10000 ms later. Removing
        // the old post first keeps only one timer pending.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, currentSource.interval * 1000);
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
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    /**
     * Options and the playlist come from the module given to the constructor, not from the
     * argument. A ScaleType of "Fill" gives FIT_XY and "Center" gives FIT_CENTER; any other value
     * keeps the default FIT_XY.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        for(com.soldavan.player.json.Option option : this.module.options) {
            if("ScaleType".equals(option.name))
            {
                if("Fill".equals(option.value)) scaleType = ImageView.ScaleType.FIT_XY;
                else if("Center".equals(option.value)) scaleType = ImageView.ScaleType.FIT_CENTER;
            }
        }
        // Sources are marked expired by calendar day only. A start date later than today or an end
        // date earlier than today sets isExpired; for example, a source whose end date is today
        // stays unexpired all day. The flag is only ever set here, never cleared.
        Date now = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();
        if (this.module.playlist != null) {
            for(Source s : this.module.playlist.sources) {
                if (s.startDate != null && dateComparator.compare(now, s.getStartDate()) < 0) {
                    s.isExpired = true;
                } else if (s.endDate != null && dateComparator.compare(now, s.getEndDate()) > 0) {
                    s.isExpired = true;
                }
            }
        }

        // Instantiate a ViewPager and a PagerAdapter.
        PagerContainer container = (PagerContainer) findViewById(R.id.pager_container);
        pager = container.getViewPager();
        pagerAdapter = new AwesomePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page stays instantiated and is not
        // rebuilt as the pager moves.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setClipChildren(false);
        // Tapping a page other than the cursor position makes that position the cursor and shows
        // it, which also restarts the timer.
        container.setPageItemClickListener((view, position) -> {
            if(position != index) {
                index = position;
                internalNext();
            }
        });

        // Cover-flow look: side pages are scaled by 0.3 and rotated 25 degrees around the Y axis,
        // with no margin or spacing.
        new CoverFlow.Builder()
            .with(pager)
            .scale(0.3f)
            .pagerMargin(0f)
            .spaceSize(0f)
            .rotationY(25f)
            .build();
    }

    /**
     * isStarted is set before internalNext so that the autoNext it schedules will advance.
     */
    @Override
    public void start() {
        isStarted = true;
        internalNext();
    }

    /**
     * Cancels the pending timer; the current page stays on screen.
     */
    @Override
    public void stop() {
        isStarted = false;
        handler.removeCallbacks(runnable);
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

    /**
     * Only one played listener is kept, and a new registration replaces the old one.
     */
    @Override
    public void registerPlayedListener(PlayedListener listener) {
        playedListener = listener;
    }


    /**
     * Adapter over a list it is given: each page is an ImageView loaded directly from the source's
     * media file URI with the current scale type.
     */
    private class MyPagerAdapter extends PagerAdapter {
        final List<Source> sources;
        MyPagerAdapter(List<Source> sources) {
            this.sources = sources;
        }
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            Uri uri = Uri.fromFile(sources.get(position).getMediaFile());
            ImageView imageView     = new ImageView(getContext());
            imageView.setImageURI(uri);
            imageView.setScaleType(scaleType);
            collection.addView(imageView);
            return imageView;
        }
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return sources.size();
        }
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Adapter whose pages are rebuilt from getImageSources on every call, so its count and order
     * follow the playlist's image sources.
     */
    private class AwesomePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getImageSources().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            Source source = getImageSources().get(position);

            ImageView imageView     = new ImageView(getContext());
            imageView.setScaleType(scaleType);
            // Only downloaded files are loaded, asynchronously by DownloadImageTask2 at the
            // module's width and height. Otherwise resource 0 leaves the page with no image.
            if (source.file != null && source.file.isDownloaded) {
                DownloadImageTask2 task = new DownloadImageTask2.Builder(getContext())
                        .view(imageView)
                        .width(module.width)
                        .height(module.height)
                        .url(Uri.fromFile(source.getMediaFile())).build();
                task.execute();
            } else {
                imageView.setImageResource(0);
            }
            collection.addView(imageView,0);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((ImageView) view);
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {}

        /**
         * Returning null means no pager state is saved, and restoreState ignores what it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        /**
         * Returns a new list on each call holding the playlist's sources of type "Image", in
         * playlist order. It is empty when there is no module or no playlist.
         */
        public List<Source> getImageSources() {
            List<Source> rtn = new ArrayList<>();
            if (module != null && module.playlist != null) {
                for(Source s : module.playlist.sources) {
                    if ("Image".equals(s.type)) {
                        rtn.add(s);
                    }
                }
            }
            return rtn;
        }

    }

}
