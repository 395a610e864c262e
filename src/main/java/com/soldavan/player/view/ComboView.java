/*
 * Hosts a vertically scrolling column of module views. addView puts children into an inner linear
 * layout rather than this RelativeLayout, and start, stop and dispose are passed on to each child
 * that implements RevelControl, in top-to-bottom order. Two caret images scroll the column by 250
 * pixels when tapped. A caret is visible only while caret display is enabled and the column is not
 * at that end; onTop and onBottom apply this rule, and setShowCarets recomputes it from the
 * current scroll offset. The module given at construction supplies the name, playlist, options,
 * type and z-index.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.R;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.view.internal.ComboScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ComboView extends RelativeLayout implements RevelControl, DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted, PlayedHandler, ComboScrollView.OnScrollPositionListener {

    private static final String TAG = ComboView.class.getSimpleName();

    /**
     * May be null; every getter below checks it and falls back to null, 0 or an empty iterator.
     */
    private final com.soldavan.player.api.Module module;
    private final LinearLayout layout;
    private final ImageView top_caret;
    private final ImageView bottom_caret;
    /**
     * Assigned only in the constructor; it stays null if the inflated layout has no scroller, and
     * every use checks for that.
     */
    private ComboScrollView scrollView;
    /**
     * Reported through isAutoStart for the caller to use; start in this class does not read it.
     */
    private boolean autoStart = true;
    /**
     * Gates both carets in onTop and onBottom, so a scroll callback cannot show a caret after
     * setShowCarets(false).
     */
    private boolean enableCaret = true;

    public ComboView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = module;

        // If no inflater is available nothing is inflated, every findViewById below returns null,
        // and each later use of those fields is null-checked.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.combo_view, this, true);
        }

        top_caret = findViewById(R.id.top_caret);
        bottom_caret = findViewById(R.id.bottom_caret);

        if (top_caret != null) {
            top_caret.setOnClickListener(v -> {
                if (scrollView != null) {
                    // A negative y offset scrolls toward the top, 250 pixels per tap.
                    scrollView.smoothScrollBy(0, -250);
                }
            });
            // Hidden at first because the column starts at scroll offset 0; the bottom caret keeps
            // whatever visibility the layout gives it.
            top_caret.setVisibility(GONE);
        }

        if (bottom_caret != null) {
            bottom_caret.setOnClickListener(v -> {
                if (scrollView != null) {
                    scrollView.smoothScrollBy(0, 250);
                }
            });
        }

        layout = findViewById(R.id.linear_layout);
        scrollView = findViewById(R.id.scroller);
        if (scrollView != null) {
            // Registers this view as the scroll view's limit listener; the caret updates in onTop
            // and onBottom rely on those callbacks.
            scrollView.setOnScrollLimitListener(this);
        }
    }

    @Override
    public void addView(View child) {
        if (layout != null) {
            layout.addView(child);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (layout != null) {
            // Width and height become LinearLayout parameters, so values such as MATCH_PARENT are
            // read against the inner column.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            layout.addView(child, lp);
        }
    }

    public void reset() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    public void setShowCarets(boolean show) {
        enableCaret = show;
        if (!enableCaret) {
            if (top_caret != null) {
                top_caret.setVisibility(GONE);
            }
            if (bottom_caret != null) {
                bottom_caret.setVisibility(GONE);
            }
        } else {
            if (scrollView != null) {
                boolean atTop = scrollView.getScrollY() == 0;
                onTop(atTop);

                View child = scrollView.getChildAt(0);
                if (child != null) {
                    // The maximum scroll offset is the child's height minus the viewport's height.
                    // For example, a 1000-pixel child in a 400-pixel view gives 600: at scrollY
                    // 600 the bottom caret hides, and at 300 it shows. If the child is shorter
                    // than the view, the difference is negative and the caret stays hidden.
                    boolean atBottom = scrollView.getScrollY() >= (child.getHeight() - scrollView.getHeight());
                    onBottom(atBottom);
                }
            }
        }
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
    }

    @Override
    public int getZIndex() {
        return (module != null) ? module.getSequence() : 0;
    }

    /**
     * The module views in the column, from top to bottom.
     */
    public List<RevelControl> getControls() {
        List<RevelControl> controls = new ArrayList<>();
        // The loop condition rechecks the layout, so a missing layout yields an empty list.
        // Children that are not RevelControl, such as plain views, are skipped.
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof RevelControl) {
                controls.add((RevelControl) layout.getChildAt(i));
            }
        }
        return controls;
    }

    /**
     * Starts the module views in the column that start by themselves.
     */
    @Override
    public void start() {
        for (RevelControl control : getControls()) {
            if (control.isAutoStart()) {
                control.start();
            }
        }
    }

    @Override
    public void stop() {
        for (RevelControl control : getControls()) {
            control.stop();
        }
    }

    @Override
    public boolean isStarted() {
        // Reports true whatever start or stop has done.
        return true;
    }

    @Override
    public void dispose() {
        for (RevelControl control : getControls()) {
            control.dispose();
        }
    }

    @Override
    public String getName() {
        return (module != null) ? module.getName() : null;
    }

    @Override
    public Playlist getPlaylist() {
        return (module != null) ? module.getPlaylist() : null;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return (module != null && module.getOptions() != null) ? module.getOptions() : Collections.emptyIterator();
    }

    @Override
    public ModuleType getType() {
        return (module != null && module.getType() != null) ? ModuleType.fromString(module.getType()) : null;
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
    public void onDownloadFeedCompleted(Feed feed) {
    }

    @Override
    public void onDownloadFileCompleted(File file) {
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void onBottom(boolean b) {
        if (bottom_caret != null) {
            // A true argument means the column has reached that end, so the caret hides. It also
            // hides whenever carets are disabled.
            bottom_caret.setVisibility(enableCaret && !b ? VISIBLE : GONE);
        }
    }

    @Override
    public void onTop(boolean b) {
        if (top_caret != null) {
            top_caret.setVisibility(enableCaret && !b ? VISIBLE : GONE);
        }
    }

    @Override
    public void registerPlayedListener(PlayedListener l) {
    }
}
