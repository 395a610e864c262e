/*
 * Shows an alert: configured text over a background that switches between red and black every two
 * seconds while a looping warning tone plays. The constructor inflates the layout and prepares the
 * tone from a bundled asset once. initialize applies the Text and Volume options, and start
 * schedules the blink and plays the tone. stop cancels the blink and prepares the player again so
 * a later start can replay it. dispose cancels the blink and releases the player for good.
 */
package com.soldavan.player;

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

import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.io.IOException;
import java.util.Iterator;

public class AlertView extends RelativeLayout implements RevelControl {
	private static final String TAG = "AlertView";
	protected Module module;
	private View layout;
	private Handler handler;	
	private TextView text;
	private MediaPlayer mediaPlayer;
	private int count = 0;
	/**
	 * The runnable reposts itself every 2000 ms until removeCallbacks cancels it; count is
	 * incremented before the parity test, so the first run (count 1) paints black and the second
	 * (count 2) paints red.
	 */
	protected Runnable blink = new Runnable() {

		@Override
		public void run() {
			layout.setBackgroundColor(++count % 2 == 0 ? Color.RED : Color.BLACK);
			handler.postDelayed(this, 2000);
		}
	};

	public AlertView(Context context, Module module) {
		super(context);

		this.module = module;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.alert_view, this, true);

		layout = (View) findViewById(R.id.layout1);
		mediaPlayer = new MediaPlayer();
		handler = new Handler();
		text = (TextView) findViewById(R.id.fontFitTextView1);
		text.setTextColor(Color.WHITE);
		// A missing asset or a failed prepare is only logged, and the view is still built, so the
		// blink works without sound.
		try {
			AssetFileDescriptor afd = context.getAssets().openFd("warningtone.mp3");
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The descriptor is closed in finally, so it is closed even when setDataSource
				// throws.
				afd.close();
			}
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public void dispose() {
		handler.removeCallbacks(blink);
		mediaPlayer.release();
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
	public ModuleType getType() {
		return ModuleType.fromString(module.getType());
	}

	@Override
	public void initialize(Module m) {
		Iterator<? extends Option> options = m.getOptions();
		while (options.hasNext()) {
			Option option = (Option) options.next();			
			if ("Text".equals(option.getName())) {
				text.setText(option.getValue());
			} else if ("Volume".equals(option.getName())) {
				// Volume is a percentage, so "50" gives 0.5 on both channels; a non-numeric value
				// makes parseFloat throw out of initialize.
				float volume = Float.parseFloat(option.getValue()) / 100f;
				mediaPlayer.setVolume(volume, volume);
			}						
		}
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public void start() {
		// The first colour change comes two seconds after start, while the tone begins at once.
		handler.postDelayed(blink, 2000);
		mediaPlayer.start();
	}

	@Override
	public void stop() {
		handler.removeCallbacks(blink);
		mediaPlayer.stop();
		// A stopped player must be prepared again before the next start().
		try {
			mediaPlayer.prepare();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public void setAutoStart(boolean startOnLoad) {
		
	}

	@Override
	public boolean isAutoStart() {
		return true;
	}

	@Override
	public int getZIndex() {
		// The module's sequence number serves as the stacking order.
		return module.getSequence();
	}

	@Override
	public Iterator<? extends Option> getOptions() {
		return module.getOptions();
	}
}
