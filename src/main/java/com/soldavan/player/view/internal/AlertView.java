/*
 * Shows a full-screen alert: the text from the module options sits over a background that switches
 * between red and black every two seconds, while a looping warning tone from the app assets plays.
 * The constructor inflates the layout and prepares the media player once. initialize applies the
 * Text and Volume options, start begins the blinking and the sound, and stop halts both and
 * prepares the player again so a later start can play. The blink runnable and count are state
 * shared by start, stop and the handler, and dispose releases the player for good.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavan.player.R;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.io.IOException;
import java.util.Iterator;

public class AlertView extends RelativeLayout implements RevelControl {

    /**
     * Number of blink ticks so far; its parity picks the background colour.
     */
    private int count = 0;
    private static final String TAG = AlertView.class.getSimpleName();
    protected Module module;
    private final View layout;
    private final MediaPlayer mediaPlayer;
    private final Handler handler;

    public AlertView(Context context, Module module) {
        super(context);
        this.module = module;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.alert_view, this, true);
        layout = findViewById(R.id.layout1);
        mediaPlayer = new MediaPlayer();
        handler = new Handler();
        text = findViewById(R.id.fontFitTextView1);
        text.setTextColor(Color.WHITE);
        try {

            AssetFileDescriptor afd = context.getAssets().openFd("warningtone.mp3");
            // The asset lies inside the package file, so its offset and length are passed with the
            // descriptor, which is closed once the player holds the data source.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            // Looping keeps the tone sounding until stop is called.
            mediaPlayer.setLooping(true);
        } catch (IOException ioe) {
            // If the asset cannot be opened or prepared, the error is only logged and the view is
            // still built.
            Log.w(TAG, ioe);
        }
    }

    private final TextView text;

    @Override
    public void initialize(Module module) {
        Iterator<? extends Option> iter = module.getOptions();
        while (iter.hasNext()) {
            Option option = iter.next();
            if ("Text".equals(option.getName())) {
                text.setText(option.getValue());
            } else if ("Volume".equals(option.getName())) {

                // Volume is read as a percentage, so "50" becomes 0.5 on both channels; a
                // non-numeric value throws NumberFormatException.
                float volume = Float.parseFloat(option.getValue()) / 100.0f;
                mediaPlayer.setVolume(volume, volume);
            }
        }

    }

    @Override
    public void start() {
        // The first colour change comes two seconds after start, while the tone begins at once.
        handler.postDelayed(blink, 2000);
        mediaPlayer.start();
    }

    @Override
    public void stop() {
        // Removes every pending post of blink, which ends the self-reposting loop.
        handler.removeCallbacks(blink);
        mediaPlayer.stop();
        try {
            // A stopped MediaPlayer must be prepared again before start can play it.
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
        }
    }

    @Override
    public void dispose() {
        mediaPlayer.release();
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
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
     }

    @Override
    public boolean isStarted() {
        return true;
    }

    protected Runnable blink = new Runnable() {

        @Override
        public void run() {
            // count is incremented before the test, so the first tick (count 1) paints black and
            // the second (count 2) paints red.
            layout.setBackgroundColor((++count % 2 == 0) ? Color.RED : Color.BLACK);
            // Reposting itself keeps the blink running until stop removes it.
            handler.postDelayed(this, 2000);
        }
    };
}
