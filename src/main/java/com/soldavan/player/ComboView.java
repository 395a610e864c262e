/*
 * A scrollable column. Views added through addView go into a LinearLayout inside a
 * ComboScrollView, not into this RelativeLayout. Two caret images scroll the content by 250 px up
 * or down. The scroll view reports to this view whether it is at the top or bottom, and each caret
 * is shown only when carets are enabled and that edge has not been reached. Name, z-index,
 * playlist, options and type come from the module; lifecycle, download and played callbacks do
 * nothing.
 */
package com.soldavan.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Feed;

import java.util.Iterator;

public class ComboView extends RelativeLayout implements RevelControl, DownloadFeedTask2.OnCompleted, DownloadFileTask2.OnCompleted, PlayedHandler, ComboScrollView.OnScrollPositionListener {
    private static final String TAG = "ComboView";
    private com.soldavan.player.api.Module module;

    private boolean autoStart = true;
    /**
     * When false, both carets stay hidden whatever the scroll position.
     */
    private boolean enableCaret = true;

    private LinearLayout layout;
    private ComboScrollView scrollView;
    private ImageView top_caret;
    private ImageView bottom_caret;

    @Override
    public void dispose() {

    }

    public ComboView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = module;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.combo_view, this, true);

        top_caret = findViewById(R.id.top_caret);
        bottom_caret = findViewById(R.id.bottom_caret);

        // The click handlers use scrollView, which is assigned a few lines below; they only run
        // after construction, so it is set by then.
        top_caret.setOnClickListener(view -> {
            scrollView.smoothScrollBy(0, -250);
        });
        bottom_caret.setOnClickListener(view -> {
            scrollView.smoothScrollBy(0, 250);
        });

        layout = findViewById(R.id.linear_layout);
        scrollView = findViewById(R.id.scroller);

        scrollView.setOnScrollLimitListener(this);
        // The content starts at the top, so the up caret starts hidden. The down caret keeps its
        // layout visibility until the first scroll event.
        top_caret.setVisibility(GONE);
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Sends children to the inner column instead of this RelativeLayout.
     */
    @Override
    public void addView(View view) {
        layout.addView(view);
    }

    @Override
    public void addView(View view, int width, int height) {
        // The size is wrapped in LinearLayout params because the inner column is the parent.
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        layout.addView(view);
    }

    /**
     * Jumps to the top without animation; the scroll change then updates the carets.
     */
    public void reset() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * Disabling hides both carets at once. Enabling shows nothing until the next scroll event.
     */
    public void setShowCarets(boolean value) {
        enableCaret = value;
        if(!enableCaret) {
            top_caret.setVisibility(GONE);
            bottom_caret.setVisibility(GONE);
        }
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public int getZIndex() {
        return module.getSequence();
    }

    @Override
    public String getName() {
        return module.getName();
    }

    @Override
    public Playlist getPlaylist() {
        return module.getPlaylist();
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.getOptions();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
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
        return true;
    }

    @Override
    public void onDownloadFileCompleted(File file) {

    }

    @Override
    public void onDownloadFeedCompleted(Feed feed) {

    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {

    }

    @Override
    public void onBottom(boolean value) {
        // Shows the down caret only while carets are enabled and the bottom has not been reached.
        bottom_caret.setVisibility(enableCaret && !value ? VISIBLE : GONE);
    }

    @Override
    public void onTop(boolean value) {
        top_caret.setVisibility(enableCaret && !value ? VISIBLE : GONE);
    }

    @Override
    public void onPositionChanged(int scrollPositionY) {

    }
}
