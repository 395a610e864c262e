/*
 * Displays a playlist as a fading image slideshow inside a ViewFlipper and keeps RSS-sourced
 * images refreshed. initialize marks sources outside their date range as expired, adds an
 * ImageView per remaining image source and schedules the first feed refresh; start posts the
 * advance runnable, which internalNext reposts after each source's interval. update launches a
 * download for every Rss source, onDownloadFeedCompleted replaces that feed's image sources and
 * queues file downloads, and onDownloadFileCompleted adds a view once each file arrives. Both the
 * advance and the refresh run on one Handler, and dispose cancels both.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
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

public class SlideshowView extends ViewFlipper implements RevelControl,
		DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted,
		PlayedHandler {
	private static final String TAG = SlideshowView.class.getSimpleName();

	/**
	 * Both runnables are posted to this Handler, so stop and dispose can cancel them by identity.
	 */
	private final Handler handler;
	private final Runnable runnable;
	/**
	 * Refreshes feeds and then reposts itself, so after the first post from initialize it repeats
	 * every 1,800,000 ms (30 minutes) until dispose removes it.
	 */
	private final Runnable updater;
	private final com.soldavan.player.json.Module module;
	/**
	 * Unbounded step counter; internalNext reduces it modulo the source count, so previous may
	 * drive it negative.
	 */
	private int index = 0;
	private PlayedListener playedListener = null;
    private boolean autoStart = true;
	/**
	 * Set by start and cleared by stop; onDownloadFeedCompleted reschedules the advance only while
	 * it is true.
	 */
	private boolean started = false;

	public SlideshowView(Context context, com.soldavan.player.json.Module module) {
		super(context);
		this.module = module;
		handler = new Handler();
		runnable = this::next;
		updater = new Runnable() {
			public void run() {
				SlideshowView.this.update();
				handler.postDelayed(this, 30 * 60 * 1000);
			}
		};
		
		
        setInAnimation(AnimationUtils.loadAnimation(this.getContext(),
			    android.R.anim.fade_in));
		setOutAnimation(AnimationUtils.loadAnimation(this.getContext(),
			    android.R.anim.fade_out));
	}

	public void next() {
		index++;
		internalNext();
	}

	public void previous() {
		index--;
		internalNext();
	}
	
	/**
	 * Does nothing when there are no sources. The visible child advances through
	 * ViewFlipper.showNext, while index picks the source whose played notification and display
	 * interval apply.
	 */
	protected void internalNext(){
		if (module.playlist == null || module.playlist.sources == null
				|| module.playlist.sources.size() == 0)
			return;
		// Example: previous from index 0 with three sources gives -1; -1 % 3 is -1, plus 3 is 2,
		// so the last source is chosen.
		int count = module.playlist.sources.size();
		// keep the position non-negative when stepping back past the first source
		Source source = module.playlist.sources.get(((index
				% count) + count) % count);
		showNext();
		// Only sources backed by a file are reported as played.
		if (source.file != null && this.playedListener != null) {
			this.playedListener.onPlayed(source);
		}
		// With a single source no further advance is posted, so that image stays shown. Removing
		// first keeps a single pending advance; an interval of 10 posts it 10000 ms later.
		if (module.playlist.sources.size() > 1) {
			handler.removeCallbacks(runnable);				
			handler.postDelayed(runnable, (long) source.interval * 1000);
		}
	}
	
	/**
	 * Each download runs asynchronously and reports back through onDownloadFeedCompleted on this
	 * view.
	 */
	protected void update() {
		if (module.playlist == null)
			return;
		for (Source s : module.playlist.sources) {
			if ("Rss".equals(s.type))
				new DownloadFeedTask2.Builder(this.getContext())
					.onCompleted(this)
					.source(s)
					.build()
					.execute();
		}
	}
	
	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		// Midnight of the device's current date, so start and end dates are compared against the
		// start of today.
		Date d = MainActivity.getDeviceTimeInternal(null);
		Date today = new Date(d.getYear(), d.getMonth(), d.getDate(), 0, 0, 0);
		if (this.module.playlist != null) {
			for (Source source : this.module.playlist.sources) {
				// Schedule start and end
				if (source.startDate != null
						&& today.before(source.getStartDate())) {
					// Expired sources get no ImageView and are skipped for the rest of the loop.
					source.isExpired = true;
					continue;
				}
				if (source.endDate != null && today.after(source.getEndDate())) {
					source.isExpired = true;
					continue;
				}
				// Other types, such as Rss, add no view here; their images arrive through
				// onDownloadFileCompleted.
				if ("Image".equals(source.type)) {
					ImageView image = new ImageView(this.getContext());
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					this.addView(image);
					Uri uri = Uri.fromFile(source.getMediaFile());
					new DownloadImageTask2.Builder(this.getContext())
						.view(image)
						.width(this.module.width)
						.height(this.module.height)
						.url(uri)
						.build()
					 	.execute();
				}
			}
		}
		// The first refresh runs 100 ms after initialization; the updater then reschedules itself.
		handler.postDelayed(updater, 100);
	}

	@Override
	public int getZIndex() {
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
	public Iterator<? extends Option> getOptions() {
		return this.module.options.iterator();
	}

	@Override
	public ModuleType getType() {
		return ModuleType.fromString(this.module.type);
	}

	@Override
	public void start() {
		started = true;
		// First advance after 30 ms; internalNext keeps it going.
		handler.postDelayed(runnable, 30);
	}

	@Override
	public void stop() {
		started = false;
		// The updater is left running, so feeds keep refreshing while stopped.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void dispose() {
		handler.removeCallbacks(updater);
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
		Source source = null;
		// Finds the Rss source whose id equals the feed id; a feed without one is ignored.
		for (Source s : this.module.playlist.sources) {
			if ("Rss".equals(s.type) && feed.getId().equals(s.id)) {
				source = s;
				break;
			}
		}
		if (source == null)
			return;
		if (feed.size() > 0) {
			// skip all remote file changes if 
			// the main feed entry's pub date
			// has not been updated
			if (source.pubDate != null &&
					source.pubDate.equals(feed.get(0).getPubDate()))
				return;
			// Recorded before the entries are replaced, so the next refresh with the same date
			// returns early.
			source.pubDate = feed.get(0).getPubDate();
		}
		// remove the old feed items
		for (int index = this.module.playlist.sources.size()-1; index >= 0; index--) {
			// Walks backwards so a removal never shifts a position still to be visited. Generated
			// entries share the feed's id but are typed Image, so the Rss source itself survives.
			Source s = this.module.playlist.sources.get(index);
			if ("Rss".equals(s.type))
				continue;
			if (!feed.getId().equals(s.id))
				continue;
			this.module.playlist.sources.remove(index);
		}
		List<Source> sources = new ArrayList<Source>();
		for (Entry entry : feed) {
			String url = null;
			for (Link link : entry) {
				// When several links are images the last one wins, and an image enclosure
				// overrides any link.
				if (link.getType().startsWith("image")) {
					url = link.getHref();
				}
			}
			Enclosure e = entry.getEnclosure();
			if (e != null && e.getType().startsWith("image")) {
				url = e.getUrl();
			}
			if (url == null)
				continue;			
			// The copied id, conditions and interval tie each generated source to its feed, which
			// the removal loop relies on at the next refresh.
			Source s = new Source();
			s.id = source.id;
			s.conditions = source.conditions;
			s.type = "Image";
			s.name = entry.getTitle();
			s.interval = source.interval;
			try {
				Uri uri = Uri.parse(url);
				File file = new File();
				file.id = 0;
				file.isDownloaded = false;
				file.name = entry.getTitle();
				file.fileName = uri.getLastPathSegment();
				s.file = file;
				// Pairs a zero id with the file name taken from the URL's last path segment.
				s.value = "0!" + uri.getLastPathSegment();
				sources.add(s);
				// Completion arrives through onDownloadFileCompleted, which adds the image view.
				new DownloadFileTask2.Builder(this.getContext())
					.file(s.file)
					.onCompleted(this)
					.url(url)
					.build()					
					.execute();
			} catch (Exception ex) {
				// A failure drops only this entry; the loop continues with the next one.
				Log.w(TAG, ex);

			}
		}
		this.module.playlist.sources.addAll(sources);
		// Restarts the advance 1 s after the refresh instead of waiting out the old interval,
		// unless stopped.
		handler.removeCallbacks(runnable);
		// The new sources are already in the playlist when this advance runs.
		if (started) handler.postDelayed(runnable, 1000);
	}

	@Override
	public void onDownloadFileCompleted(File file) {
		// A file that did not download adds no view.
		if (!file.isDownloaded)
			return;
		ImageView image = new ImageView(this.getContext());
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		this.addView(image);
		Uri uri = Uri.fromFile(file.getMediaFile());
		new DownloadImageTask2.Builder(this.getContext())
			.view(image)
			.width(this.module.width)
			.height(this.module.height)
			.url(uri)
			.build()
			.execute();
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
	public boolean	isStarted		(){
		return true;
	}
}
