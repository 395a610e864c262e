/*
 * A layout that shows a camera preview with a heat-map overlay on top, built from the camera_view
 * layout resource. start and stop resume and pause the preview. setData passes motion data through
 * to the overlay. Name, z-index, playlist, options and type are all read from the wrapped module.
 */
package com.soldavan.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.camera.CameraPreview;
import com.soldavan.player.camera.HeatMapView;

import java.util.Iterator;
import java.util.List;

public class CameraView extends RelativeLayout implements RevelControl, OnCommandListener {
	private static final String TAG = "CameraView";
	protected com.soldavan.player.api.Module module;
	/**
	 * Starts true and changes only through setAutoStart.
	 */
	protected boolean autoStart = true;
	private SurfaceHolder mHolder;
	private CameraPreview mCameraPreview;
	private HeatMapView mHeatMapView;
	private Camera mCamera;
	private int mCameraId;
	private byte[] mPreviewBuffer;
	private Camera.Size mPreviewSize;
	private List<Camera.Size> mSupportedPreviewSizes;
	private boolean hasSurface;
	private Context mContext;
	private SharedPreferences mPrefs;
	@Override
	public void dispose() {
		
	}
	/**
	 * The layout is inflated straight into this view, so both children exist when they are looked
	 * up just below.
	 */
	public CameraView(Context context, com.soldavan.player.api.Module module) {
		super(context);
		this.module = module;
		mContext = context; 
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.camera_view, this, true);
		mHeatMapView = (HeatMapView)findViewById(R.id.heatMapView1);
		mCameraPreview = (CameraPreview)findViewById(R.id.cameraPreview1);
		// The preview uses a TextureView unless the default shared preference
		// "pref_force_surfaceview" is true; when the preference is absent it reads as false, so a
		// TextureView is used.
		mCameraPreview.setUseTextureView(!mPrefs.getBoolean("pref_force_surfaceview", false));
                

	}
	/**
	 * Nothing is kept here; the data array and motion count go straight to the heat-map overlay
	 * for drawing.
	 */
	public void setData(int[] data, int motionCount) {
		mHeatMapView.setData(data, motionCount);
	}
	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		Iterator<? extends Option> iterator = module.getOptions();
		while(iterator.hasNext()) {
			Option option = iterator.next();
			
		}
		
		
	}
	@Override
	public void start() {
		mCameraPreview.resume();
	}
	@Override
	public void stop() {
		mCameraPreview.pause();
	}
	@Override
	public int getZIndex() {
		// The module's sequence number serves as the z-index.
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
		// The module's type string is turned into a ModuleType by ModuleType.fromString.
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
	public void onCommand(String action, String data) {
		
	}
	
	private void processFrame(byte[] frame, Camera camera) {

	}

}
