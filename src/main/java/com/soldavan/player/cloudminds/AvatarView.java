/*
 * Wraps a Unity player in a SurfaceView so it can serve as a RevelControl module. The surface
 * callbacks hand the current Surface to the player after each size or format change, and start and
 * stop forward to the player. The name, playlist, options, z-order and type are all read from the
 * JSON Module given at construction; the api Module passed to initialize is not used.
 */
package com.soldavan.player.cloudminds;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Module;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

public class AvatarView extends SurfaceView implements SurfaceHolder.Callback, RevelControl {
	private static final String TAG = AvatarView.class.getSimpleName();
	
	private boolean autoStart = true;
	private SurfaceHolder mHolder;
	private Module module;
	private UnityPlayer unityPlayer;
	
	public AvatarView(Context context, Module module, UnityPlayer player) {
		super(context);
		this.module = module;
		this.unityPlayer = player;
		// Registers this view for surface lifecycle callbacks; without it surfaceChanged never
		// runs and the player never receives a surface to draw on.
		getHolder().addCallback(this);
	}
	
	@Override
	public void initialize(com.soldavan.player.api.Module module) {
	}
	
	@Override
	public void start() {
		super.requestFocus();
		unityPlayer.start();
	}

	@Override
	public void stop() {
		unityPlayer.stop();
	}

	@Override
	public void dispose() {
	}

	@Override
	public int getZIndex() {
		// Z-order comes straight from the module's sequence number.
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
		// The module's type string is mapped to the enum again on every call.
		return ModuleType.fromString(module.type);
	}

	@Override
	public boolean isStarted() {
		return true;
	}

	@Override
	public boolean isAutoStart() {
		return autoStart;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "Surface Created");
		mHolder = holder;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    Log.d(TAG, "Surface Changed, width: " + width + ", height: " + height);
	    mHolder = holder;
	    // Hands the new surface to the player as display 0 whenever the size or format changes,
	    // then gives the player focus.
	    unityPlayer.displayChanged(0, mHolder.getSurface());
	    unityPlayer.requestFocus();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "Surface Destroyed");
	}
	
}
