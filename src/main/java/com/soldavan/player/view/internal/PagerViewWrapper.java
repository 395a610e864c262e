/*
 * Wraps a pager in a frame that adds left and right caret buttons and a circle page indicator, and
 * forwards every RevelControl and PlayedHandler call to that pager. The constructor inflates the
 * layout, wires the carets to next and previous, and ties the indicator to the pager. A playlist
 * listener on the pager recomputes caret visibility each time a source starts. A touch listener on
 * the pager turns a press and release at nearly the same x position into a click on this wrapper,
 * and leaves swipes to the pager.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.R;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.Source;
import com.soldavan.player.view.PagerView;
import com.soldavan.player.viewpager.CirclePageIndicator;

import java.util.Iterator;

/**
 * Wraps a PagerView together with caret buttons and a page indicator.
 */
public class PagerViewWrapper extends FrameLayout implements
		RevelControl, PlayedHandler {
	private final PagerView pager;
	private final ImageView right_caret;
	private final ImageView left_caret;
	private final CirclePageIndicator pageIndicator;
 
	/**
	 * Carets start disabled; setShowCarets changes this flag and re-evaluates visibility at once.
	 */
	private boolean enableCaret = false;
	private boolean enablePageIndicator = true;

	public PagerViewWrapper(Context context, com.soldavan.player.json.Module module) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this FrameLayout; the
		// findViewById calls below rely on that.
		inflater.inflate(R.layout.pager_view, this,
				true);
		
		right_caret = findViewById(R.id.right_caret);
		right_caret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PagerViewWrapper.this.next();
			}
		});
		left_caret = findViewById(R.id.left_caret);
		left_caret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PagerViewWrapper.this.previous();
			}
		});
		// enableCaret still holds its initial false here, so both carets start hidden.
		if (!enableCaret) {
			left_caret.setVisibility(View.GONE);
			right_caret.setVisibility(View.GONE);
		}


		pager = findViewById(R.id.pager);
		pager.setModule(module);
		pager.initialize(module);

		// Explicitly pass on click event.
		pager.setOnTouchListener(new OnTouchListener() {
			// oldX holds the x of the last ACTION_DOWN; newX holds the x of the matching
			// ACTION_UP.
			float oldX = 0;
			float newX = 0;
			final float SENS = 5;

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						oldX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						newX = event.getX();
						// A release within 5 pixels of the press counts as a tap. Down at 100 and
						// up at 103 gives 3, so the wrapper's click fires and the event is
						// consumed. Down at 100 and up at 160 falls through to return false, so
						// the pager still handles the swipe.
						if (Math.abs(oldX - newX) < 5) {
							PagerViewWrapper.this.performClick();
							return true;
						}
						oldX = 0;
						newX = 0;
						break;
				}
				return false;
			}
		});

		pageIndicator = findViewById(R.id.indicator);
		// The indicator tracks the pager's current page.
		pageIndicator.setViewPager(pager);
		
		if (!enablePageIndicator)
			// hidden in the beginning
			pageIndicator.setVisibility(View.GONE);
		// Caret visibility is recomputed whenever the pager starts a source.
		pager.addPlaylistListener(new PlaylistListener() {
			@Override
			public void onSourceStarted(Source source) {
				PagerViewWrapper.this.showCarets(source);
			}

			@Override
			public void onSourceCompleted(Source source) {
			}
		});
	}

	/**
	 * Sets caret visibility from the position of source in the pager's playlist: no left caret on
	 * the first source, no right caret on the last.
	 */
	private void showCarets(Source source) {
		if (!enableCaret) {
			right_caret.setVisibility(View.GONE);
			left_caret.setVisibility(View.GONE);
			return;
		}
		int count = pager.getPlaylist().size();
		// With fewer than two sources, the carets keep whatever visibility they already had.
		if (count < 2)
			return;
		// A null source is treated as the first position.
		if (source == null) {
			right_caret.setVisibility(View.VISIBLE);
			left_caret.setVisibility(View.GONE);
			return;
		}
		// order becomes the 1-based position of source. With 3 sources and source second, the loop
		// stops at 2 and both carets show; at 3 the right caret hides. If source is not found,
		// order ends equal to count, so it is handled like the last source.
		int order = 0;
		Iterator sources = pager.getPlaylist().getSources();
		while (sources.hasNext()) {
			order++;
			if (source == sources.next())
				break;
		}
		right_caret.setVisibility(order == count ? View.GONE : View.VISIBLE);
		left_caret.setVisibility(order > 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Toggle visibility of carets
	 */
	public void setShowCarets(boolean visible) {
		enableCaret = visible;
		// Reapplies visibility for the pager's current source right away, not only at the next
		// source start.
		showCarets(this.getSource());
	}

	public void setShowPageIndicator(boolean visible) {
		enablePageIndicator = visible;
		// Unlike carets, the indicator's visibility does not depend on the playlist.
		pageIndicator.setVisibility(visible? View.VISIBLE : View.GONE);

	}

	public void setPageTransformation(int transformation){
		pager.setPageTransformation(transformation);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}


	/**
	 * This method and the rest of the class pass straight through to the wrapped pager.
	 */
	public void next() {
		pager.next();
	}

	public void previous() {
		pager.previous();
	}

	
	public int getTransitionDuration() {
		return pager.getTransitionDuration();
	}

	public void setTransitionDuration(int value) {
		pager.setTransitionDuration(value);
	}
	
	public void addPlaylistListener(PlaylistListener listener) {
		pager.addPlaylistListener(listener);
	}

	public void removePlaylistListener(PlaylistListener listener) {
		pager.removePlaylistListener(listener);
	}

	public void setSource(int index, boolean broadcast) {
		pager.setSource(index, broadcast);
	}

	public void setSource(com.soldavan.player.json.Source source, boolean broadcast) {
		pager.setSource(source, broadcast);
	}

	/**
	 * Get the current source of this module.
	 */
	public com.soldavan.player.json.Source getSource() {
		return pager.getSource();
	}

	public void setSource(int index) {
		pager.setSource(index);
	}

	public void setSource(com.soldavan.player.json.Source source) {
		pager.setSource(source);
	}
	
	@Override
	public String getName() {
		return pager.getName();
	}

	@Override
	public int getZIndex() {
		return pager.getZIndex();
	}
	
	@Override
	public ModuleType getType() {
		return pager.getType();
	}	

	@Override
	public Playlist getPlaylist() {
		return pager.getPlaylist();
	}

	@Override
	public Iterator<? extends Option> getOptions() {
		return pager.getOptions();
	}
	
	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		pager.initialize(module);
	}
	
	@Override
	public void start() {
		pager.start();
	}
	
	@Override
	public void stop() {
		pager.stop();
	}
	@Override
	public void dispose() {
		pager.dispose();
	}

	@Override
	public boolean isAutoStart() {
		return pager.isAutoStart();
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		pager.setAutoStart(autoStart);
	}
	
	@Override
	public boolean isStarted() {
		return pager.isStarted();
	}
	
	@Override
	public void registerPlayedListener(PlayedListener listener) {
		pager.registerPlayedListener(listener);
	}
}
