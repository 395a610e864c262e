/*
 * Plays the raw resource videoloop silently and endlessly in a full-screen VideoView, with the
 * action bar and system bars hidden.
 */
package com.soldavan.player;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class VideoLoopActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_loop);
        final VideoView videoView = findViewById(R.id.videoview);
        // Looping and zero volume are set in the prepared callback, because the MediaPlayer is
        // handed over only there.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0, 0);
        });
        videoView.setVideoURI(Uri.parse("android.resource://com.soldavan.player/" + getResources().getIdentifier("videoloop", "raw", getPackageName())));
        videoView.requestFocus();
        videoView.start();
        hide();
    }

    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Hide the system bars.
        View decorView = getWindow().getDecorView();
        // Immersive sticky keeps the bars hidden; a swipe from the edge shows them only briefly
        // before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
