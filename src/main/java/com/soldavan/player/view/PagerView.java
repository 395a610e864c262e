/*
 * Shows the image sources of a module's playlist as swipeable pages and steps through the whole
 * playlist, telling each PlaylistListener as every source starts. The playback position is index,
 * a playlist position that internalNext wraps into range. next, previous, setSource, the scheduled
 * runnable and page swipes all end in internalNext, which turns the pager to the source's page
 * when that source is an image. A handler drives timing: start posts one call to next, and
 * initialize schedules update, which repeats every 30 minutes and fetches RSS feeds.
 * onDownloadFeedCompleted turns each fetched feed into image sources spliced into the playlist,
 * and because the adapter rebuilds its page list from the playlist on every call, each playlist
 * change is followed by notifyDataSetChanged.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Source;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeComparator;

/**
 * Serves as a RevelControl module and also as the completion callback for the feed and file
 * downloads it starts itself.
 */
public class PagerView extends ViewPager implements RevelControl, DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted, PlayedHandler {
	private static final String TAG = PagerView.class.getSimpleName();
	
	/**
	 * Values for setPageTransformation; COVER_PAGE_TRANSFORM has no case there, so it reaches the
	 * default branch like any unknown value.
	 */
	public static final int DEFAULT_PAGE_TRANSFORM = 0;
    public static final int ZOOM_OUT_PAGE_TRANSFORM = 1;
    public static final int DEPTH_PAGE_TRANSFORM = 2;
    public static final int COVER_PAGE_TRANSFORM = 3;
    
    private com.soldavan.player.json.Module module;
    protected List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();

    /**
     * Playlist position of the current source. It starts at -1 so the first next() lands on 0, and
     * it may briefly leave the range (previous at 0, next at the end) until internalNext wraps it.
     */
    private int index = -1;
    private PlayedListener playedListener = null;
	private boolean autoStart = true;
    /**
     * Built in the constructor and runs both runnable, which advances one source per post, and
     * updater, the feed refresh.
     */
    private Handler handler;
    private Runnable runnable;
    private Runnable updater;
    private AwesomePagerAdapter awesomeAdapter = null;
    private Source currentSource = null;
    /**
     * Only stored here; the pager's scroll speed changes only when setTransitionDuration installs
     * a FixedSpeedScroller.
     */
    private int transitionDuration = 1000;
	private final Context ctx;

    public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
        initPagerView();
	}
	
    public PagerView(Context context, com.soldavan.player.json.Module module) {
    	super(context);
		this.ctx = context;
        this.module = module;
        initPagerView();
    }
    
    private void initPagerView() {
    	handler = new Handler();
        runnable = this::next;
        // Posts itself again after each run, so once initialize posts it the refresh repeats until
        // dispose removes it.
        updater = new Runnable() {
            @Override
            public void run() {
            	update();
                // run again at 30-minute intervals
                handler.postDelayed(this, 30 * 60 * 1000);
            }
        };
        // set the pager adapter
        awesomeAdapter = new AwesomePagerAdapter();
        this.setAdapter(awesomeAdapter);

        // setting page transformer effect
        this.setPageTransformer(true, new ZoomOutPageTransformer());

        // adding pager change listener to set the item.
        this.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int pos) {
                // internalNext ends with setCurrentItem, which can fire this callback again. When
                // index already equals the source shown on the page, this check stops it from
                // calling internalNext a second time.
                int sourceIndex = module.playlist.sources.indexOf(awesomeAdapter.getImageSources().get(pos));
                if (sourceIndex != index) {
                    index = sourceIndex;
                    internalNext();
                }
            }
        });
    }	
	
	/**
	 * The adapter reads module on every call, so notifying it is enough to rebuild the pages from
	 * the new playlist.
	 */
	public void setModule(com.soldavan.player.json.Module module) {
		this.module = module;
		if (awesomeAdapter != null)
			awesomeAdapter.notifyDataSetChanged();
	}
	
	public void next() {
		++index;
		internalNext();
	}

	public void previous() {
		--index;
		internalNext();
	}

	public void addPlaylistListener(PlaylistListener listener) {
		if (listener != null) {
            playlistListeners.add(listener);
        }
	}

	public void removePlaylistListener(PlaylistListener listener) {
		playlistListeners.remove(listener);
	}

	public void setSource(int index, boolean start) {
		if (module.playlist == null || module.playlist.sources == null ||
				module.playlist.sources.size() == 0)
			return;
		int count = module.playlist.size();
		// Wraps any int, negatives included, into 0..count-1: with count 5, index -1 gives ((-1 %
		// 5) + 5) % 5 = 4, and index 7 gives 2.
		int position = ((index % count) + count) % count;
		setSource(module.playlist.sources.get(position), start);
	}

	/**
	 * Looks the source up by indexOf, so it must be an element the playlist already holds;
	 * otherwise only a warning is logged and nothing changes.
	 */
	public void setSource(Source source, boolean start) {
		if (module == null || module.playlist == null || 
                module.playlist.sources == null || 
                module.playlist.sources.isEmpty()) {
            Log.w(TAG, "Cannot set source: Playlist is null or empty.");
            return;
        }
        
        if (source == null) {
            Log.w(TAG, "Cannot set a null source.");
            return;
        }
        
        // Find the index of the source
        int foundIndex = module.playlist.sources.indexOf(source);
        if (foundIndex != -1) {
            index = foundIndex;
            // With start true, the listeners and the played callback fire through internalNext.
            // Otherwise only currentSource and the page change, with no animation and no
            // notification.
            if (start) {
                internalNext();
            } else {
                // Directly update the current player display
                this.currentSource = source;
                int page = awesomeAdapter.getImageSources().indexOf(source);
                // Sources that are not images have no page, so the pager stays where it is for
                // them.
                if (page >= 0)
                    this.setCurrentItem(page, false);
            }
        } else {
            Log.w(TAG, "Source '" + source.name + "' not found in the current playlist.");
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

	public void setPageTransformation(int type) {
		ViewPager.PageTransformer pagerTransformer = null;
        switch (type) {
            case DEFAULT_PAGE_TRANSFORM:
                pagerTransformer = null;
                break;
            case ZOOM_OUT_PAGE_TRANSFORM:
                pagerTransformer = new ZoomOutPageTransformer();
                break;
            case DEPTH_PAGE_TRANSFORM:
                pagerTransformer = new DepthPageTransformer();
                break;
            default:
                Log.w(TAG, "Unsupported page transformation type: " + type + ". Using default.");
                pagerTransformer = null; // Default behavior if type is unknown
                break;
        }
        // A null transformer gives the pager's plain slide.
        this.setPageTransformer(true, pagerTransformer);
    }

    /**
     * Turns index into the current source: wraps it, stores the wrapped value back, notifies
     * listeners in order, reports the play, then animates to the matching page.
     */
    protected void internalNext() {
    	if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
    		return;
    	int count = module.playlist.sources.size();
		int position = ((index % count) + count) % count;
        currentSource = module.playlist.sources.get(position);
        index = position;
        for (PlaylistListener listener : playlistListeners) {
            try {
                listener.onSourceStarted(currentSource);
            } catch (SkipSourceException e) {
                handler.removeCallbacks(runnable);
                handler.postDelayed(this::next, 0);
                return;
            } catch (Exception e) {
                Log.w(TAG, "Playlist listener failed on source start", e);
            }
        }
        
        // Only sources with a file are reported. The call runs on its own thread, so onPlayed must
        // not touch views.
        if (currentSource.file != null && playedListener != null) {
            final Source playedSource = currentSource;
            new Thread(() -> {
                playedListener.onPlayed(playedSource);
            }).start();
        }
        int page = awesomeAdapter.getImageSources().indexOf(currentSource);
        if (page >= 0)
            this.setCurrentItem(page);
    }
    
    /**
     * Starts one feed download per Rss source; each result comes back through
     * onDownloadFeedCompleted because this view is passed as the callback.
     */
    protected void update() {
    	if (module.playlist == null)
    		return;
    	for (Source source : module.playlist.sources) {
    		if ("Rss".equals(source.type)) {
    			DownloadFeedTask2 task = new DownloadFeedTask2.Builder(getContext())
                                        .onCompleted(this)
                                        .source(source)
                                        .build();
    			task.execute();
    		}
    	}
    }

    /**
     * Compares dates only, ignoring time of day. A source whose start date is later than today, or
     * whose end date is earlier, is flagged expired. Flags are only ever set here, never cleared.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module module) {
    	Date now = MainActivity.getDeviceTimeInternal(null);
		DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();
        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                if (source.startDate != null && dtc.compare(now, source.getStartDate()) < 0) {
                    source.isExpired = true;
                } else if (source.endDate != null && dtc.compare(now, source.getEndDate()) > 0) {
                    source.isExpired = true;
                }
            }
            if (awesomeAdapter != null)
                awesomeAdapter.notifyDataSetChanged();
        }
        // Removing first keeps repeated initialize calls from queuing a second refresh loop.
        handler.removeCallbacks(updater);
        handler.postDelayed(updater, 100);
    }

    /**
     * Shows the chosen source without notifying anyone, then lets start() play it.
     */
    public void startAt(int index) {
        setSource(index, false);
        // Stepping back by one means the next() that start() posts adds one again and runs
        // internalNext on this same source, so the listeners fire for it. For example, index 3
        // becomes 2, and next() makes it 3 again.
        --this.index;
        start();
    }

	public void startAt(Source source) {
		setSource(source, false);
        --this.index;
        start();
	}
	
	public int getTransitionDuration() { return transitionDuration; }
	
	/**
	 * Swaps the pager's private mScroller field by reflection so every page scroll lasts
	 * transitionDuration milliseconds. If the field cannot be reached, the exception is swallowed
	 * and only the stored value changes.
	 */
	public void setTransitionDuration(int transitionDuration) {
		this.transitionDuration = transitionDuration;
		try {
		    Field mScroller;
		    mScroller = ViewPager.class.getDeclaredField("mScroller");
		    mScroller.setAccessible(true);
		    FixedSpeedScroller scroller = 
		            new FixedSpeedScroller(this.getContext(),
		                                   new DecelerateInterpolator());
		    scroller.setFixedDuration(transitionDuration);
		    mScroller.set(this, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) { }
	}
	
	/**
	* Override the Scroller instance with our own class so we can change the
	* duration
	*/
	public class FixedSpeedScroller extends Scroller {
	    private int duration = 500;
	     
	    public FixedSpeedScroller(Context context) {
	        super(context);
	    }
	 
	    public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }
	
	    public FixedSpeedScroller(Context context, Interpolator interpolator,
	            boolean flywheel) {
	        super(context, interpolator, flywheel);
	    }
	
	    /**
	     * The duration passed in by the caller is ignored; every scroll uses the fixed duration,
	     * which is 500 ms until it is set.
	     */
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy,
	            int duration) {
	        super.startScroll(startX, startY, dx, dy, getFixedDuration());
	    }
	
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        super.startScroll(startX, startY, dx, dy, getFixedDuration());
	    }
	    
	    public int getFixedDuration() { return duration; }
	    
	    public void setFixedDuration(int duration) { this.duration = duration; }
	}
    
    /**
     * Pages are only the playlist's Image sources, so a page number and a playlist index differ
     * whenever other source types sit between images.
     */
    private class AwesomePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // returning the list size, because that's how many views need to swipe
            return getImageSources().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the page key, so identity is the test.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Source source = getImageSources().get(position);
            // Instead of inflating each time, create the view programmatically.
            // Create the new ImageView...
            ImageView imageView = new ImageView(ctx);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // ...and asynchronously load the image
            if (source.file != null && source.file.isDownloaded) {
            	Uri path = Uri.fromFile(source.getMediaFile());
	            DownloadImageTask2 it = new DownloadImageTask2.Builder(getContext())
	                                        .view(imageView)
	                                        .width(module.width).height(module.height)
	                                        .url(path)
	                                        .build();
	            it.execute();
            } else {
            	imageView.setImageResource(0);
            }

            // Inserting at 0 puts the new page below the views the container already has.
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void startUpdate(ViewGroup container) {}
        
        
		/**
		 * Builds a new filtered list on each call, so callers always see the current playlist and
		 * holding the result keeps no shared state.
		 */
		List<Source> getImageSources() {
			List<Source> imageSources = new ArrayList<Source>();
			if (module != null && module.playlist != null) {
				for (Source source : module.playlist.sources) {
                    if ("Image".equals(source.type)) {
						imageSources.add(source);					
					}
				}
			}
			return imageSources;
		}
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
		public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Margins are half of the space the shrink frees up. At scale 0.9 a page 1000 wide
                // moves in by 50 on each side, less a quarter of the vertical margin.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                        (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * The outgoing page slides away normally, while the incoming page on the right stays in place,
     * fading and shrinking behind it.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
		public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5 the scale is 0.75 + 0.25 × 0.5 = 0.875 and alpha is 0.5.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
    
	/**
	 * Each effect runs only when its constructor value is non-zero: a Y rotation, a scale, and a
	 * translation built from pagerMargin and spaceValue.
	 */
	public class CoverTransformer implements PageTransformer{
        public static final String TAG = "CoverTransformer";

        public static final float MARGIN_MAX = 50;
        public static final float MARGIN_MIN = 0;
        public static final float SCALE_MAX = 1.0f;
        public static final float SCALE_MIN = 0.3f;

        private final float rotationX = 0f;
        private float rotationY = 0f;
        public float scale = 0f;
        private float pagerMargin = 0f;
        private float spaceValue = 0f;

        public CoverTransformer(float scale, float pagerMargin,
                                float spaceValue, float rotationY) {
            super();
            this.scale = scale;
            this.pagerMargin = pagerMargin;
            this.spaceValue = spaceValue;
            this.rotationY = rotationY;
        }

        @Override
        public void transformPage(View view, float position) {

            if (rotationY != 0) {

                // The rotation grows with distance but is capped at rotationY, and it turns toward
                // the centre on each side: with rotationY 30, position -0.5 gives 15 and position
                // 1.5 gives -30.
                float rotationVal = Math.abs (rotationY * position);
                rotationVal = Math.min (rotationY, rotationVal);
                view.setRotationY (position < 0 ? rotationVal : -rotationVal);
            }

            //-1 left most
            // 1 right most
            if (scale != 0) {
                // With scale 0.2, a page one slot away gets 1 - 0.2 = 0.8 before passing through
                // the library's getFloat with the 0.3 and 1.0 bounds.
                float value = 1 - Math.abs(scale * position);
                value = me.crosswall.lib.coverflow.core.Utils.getFloat(value, SCALE_MIN, SCALE_MAX);


                view.setScaleX(value);
                view.setScaleY(value);
            }

            // margin
            if (pagerMargin != 0) {
                // The base shift is proportional to position, and the extra space is added away
                // from centre: pagerMargin 100, spaceValue 20 and position 1 give 100 + 20 = 120.
                float margin = pagerMargin * position;
                if (spaceValue != 0) {
                    float spaceVal = Math.abs(spaceValue * position);
                    spaceVal = me.crosswall.lib.coverflow.core.Utils.getFloat(spaceVal, MARGIN_MIN, MARGIN_MAX);
                    margin += position > 0 ? spaceVal : -spaceVal;
                }
                view.setTranslationX(margin);
                Log.d(TAG, "margin: " + margin);
            }
        }
    }

	@Override
	public void start() {
        handler.postDelayed(runnable, 30);
    }

	@Override
    public void stop() {
        handler.removeCallbacks(runnable);
    }

	@Override
	public void onDownloadFileCompleted(File file) {
		
	}

	@Override
	public void registerPlayedListener(PlayedListener playedListener) {
        this.playedListener = playedListener;	
	}

	/**
	 * Replaces the image sources derived from one RSS source with fresh ones built from the feed,
	 * then restarts stepping. The RSS source is matched by feed id, and a feed matching none of
	 * the playlist's Rss sources is ignored.
	 */
	@Override
	public void onDownloadFeedCompleted(Feed feed) {
		if (feed != null) {
			Source rssSource = null;
			for (Source source : module.playlist.sources) {
				if ("Rss".equals(source.type)) {
					if (feed.getId().equals(source.id)) {
						rssSource = source;
						break;
					}
				}
			}
			if (rssSource == null)
				return;
			// remove old files
			int sourceIndex = module.playlist.sources.size() - 1;
			while (sourceIndex >= 0) {
				Source source = module.playlist.sources.get(sourceIndex);
				// Derived sources carry ids of the form entryId!rssId, which is how this RSS
				// source's children are found.
				if (source.id.endsWith("!" + rssSource.id)) {
					synchronized (this) {
						module.playlist.sources.remove(sourceIndex);						
					}
					boolean exist = false;
					for (Entry entry : feed) {
						if ((entry.getId() + "!" + rssSource.id).equals(source.id)) {
							// A file is kept when the feed still has the same entry with the same
							// publication date, or one without a date; otherwise its media file is
							// deleted.
							if (entry.getPubDate() == null || entry.getPubDate().equals(source.pubDate)) {
								exist = true;
							}
						}
					}
					// no matching entry so delete old file
					if (!exist) {
						source.getMediaFile().delete();
					}
				}
				--sourceIndex;
			}
			List<Source> rssSources = new ArrayList<Source>();
			// add new files
			for (Entry entry : feed) {
				String imageUrl = null;
				for (Link link : entry) {
					if (link.getType().startsWith("image")) {
						imageUrl = link.getUrl();
						break;
					}
				}
				if (imageUrl != null) {
					Source source = new Source();
					source.id = entry.getId() + "!" + rssSource.id;
					source.parentId = rssSource.id;
					source.conditions = rssSource.conditions;
					source.type = "Image";
					source.name = entry.getTitle();
					source.interval = rssSource.interval;
					source.pubDate = entry.getPubDate();
					try {
						Uri uri = Uri.parse(imageUrl);
						//prepare placeholder
						File file = new File();
						// The file id comes from the entry id's MD5, so the same entry maps to the
						// same id, and the value string built from it, on every refresh.
						file.id = Math.abs(Utils.md5(entry.getId()).intValue());
						file.isDownloaded = false;
						file.name = entry.getTitle();
						file.fileName = uri.getLastPathSegment();
						source.file = file;
						source.value = file.id + "!" + file.fileName;
						rssSources.add(source);
						
						// The placeholder is not yet downloaded and the task fills it in later; a
						// failure for one entry is logged and leaves that entry out.
						DownloadFileTask2 downloadFileTask = 
		                     new DownloadFileTask2.Builder(getContext())
		                         .file(source.file).onCompleted(this)
		                         .url(imageUrl).build();
						downloadFileTask.execute();
					
					} catch (Exception ex) {
						Log.w(TAG, ex);
					}
				}
			}
			// Inserts the new sources just before each Rss source with the feed's id. Going
			// backwards keeps indices still to be checked unaffected by the insertion.
			synchronized (this) {
				sourceIndex = module.playlist.sources.size() - 1;
				while (sourceIndex >= 0) {
					Source source = module.playlist.sources.get(sourceIndex);
					if ("Rss".equals(source.type)) {
						if (feed.getId().equals(source.id)) {
							module.playlist.sources.addAll(sourceIndex, rssSources);
						}
					}
					--sourceIndex;
				}
			}
            if (awesomeAdapter != null)
                awesomeAdapter.notifyDataSetChanged();
			// restart playback with the updated playlist
			handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
		}
		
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

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void setAutoStart(boolean value) {
        autoStart = value;
    }

	@Override
	public void dispose() {
		handler.removeCallbacks(updater);
	}
}
