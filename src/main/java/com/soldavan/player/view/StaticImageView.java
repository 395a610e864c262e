/*
 * Shows one image for a module, taken from a local media file, an SVG, Base64 text or a URL that
 * is downloaded. initialize applies the module's options in list order: a "File" option decodes at
 * once, while a "Url" option builds a DownloadFileTask2 with this view as its completion listener,
 * so the result arrives in onDownloadFileCompleted. Raster images are downsampled to the module's
 * width and height when both are positive. SVGs are rendered only when both are positive. dispose
 * recycles the shown bitmap and clears the drawable, and start and stop do nothing because the
 * image shows as soon as it is set.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;
import com.scand.svg.SVGHelper;

import java.util.Collections;
import java.util.Iterator;

/**
 * A static image view.
 *
 */
public class StaticImageView extends AppCompatImageView implements RevelControl, DownloadFileTask2.OnCompleted {

	private static final String TAG = StaticImageView.class.getSimpleName();
	
	/**
	 * Set by the constructor and replaced by initialize. Its width, height and options drive
	 * decoding, and every RevelControl getter reads it behind a null check.
	 */
	private Module module;

	/**
	 * Constructor to use when creating new view.
	 * @param context The context
	 */
	public StaticImageView(Context context, Module module) {
		super(context);
		if (module == null) {
			throw new NullPointerException("Module cannot be null for StaticImageView constructor");
		}
		this.module = module;
		// Fill is the starting scale; a "ScaleType" option or a successful SVG load can change it
		// later.
		setScaleType(ScaleType.FIT_XY);
	}
	
	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		// Only the JSON module carries the options, dimensions and name read below. Any other
		// implementation is rejected and the constructor's module stays in place.
		if (!(module instanceof Module)) {
			Log.w(TAG, "Invalid module type passed to StaticImageView.initialize(). Expected com.soldavan.player.json.Module.");
			return;
		}
		this.module = (Module) module;
		if (this.module.options == null) {
			Log.w(TAG, "Module options are null for module: " + this.module.name);
			return;
		}
		
		// Options are applied in order, so a "ScaleType" listed after an SVG "File" replaces the
		// FIT_CENTER that loadSVG sets. Names not matched by the switch are ignored.
		for (Option option : this.module.options) {
			if (option.name == null || option.value == null) {
				continue;
			}
			switch (option.name) {
				case "ScaleType":
					if ("Fill".equalsIgnoreCase(option.value)) {
						setScaleType(ScaleType.FIT_XY);
					}
					else if ("Center".equalsIgnoreCase(option.value)) {
						setScaleType(ScaleType.FIT_CENTER); // base the scale on the width
					}
					else {
						Log.w(TAG, "Unsupported ScaleType value: " + option.value + ". Using default.");
					}
					break;
				case "File":
					// Resolves to the Media folder under MainActivity.RevelRoot, with the option
					// value as the file name inside it.
					java.io.File file = new java.io.File(MainActivity.RevelRoot, 
							java.io.File.separator + "Media" + java.io.File.separator + option.value);
					String path = file.getAbsolutePath();
					// The extension test is case-insensitive, so "logo.SVG" also goes to the SVG
					// renderer.
					if (path.toLowerCase().endsWith(".svg")) {
						loadSVG(path);
					} else {
						// Sampled decoding keeps the bitmap near the module's box. Without both
						// dimensions the image is decoded at full size.
						if (this.module.width > 0 && this.module.height > 0) {
							Bitmap bitmap = Utils.decodeSampledBitmapFromFile(new java.io.File(path), this.module.width, this.module.height);
							setImageBitmap(bitmap);
						} else {
							setImageBitmap(BitmapFactory.decodeFile(path));
							Log.w(TAG, "Loading image file '" + path + "' without specified dimensions. May result in high memory usage.");
						}
					}
					break;
				case "Url":
					int pos = option.value.hashCode();
					File tempfile = new File();
					tempfile.name = Long.toString(pos);
					tempfile.id = 0;
					tempfile.fileName = "staticimage!" + pos +  getFileExtensionFromUrl(option.value, ".png");
					tempfile.isDownloaded = false;

					// The downloaded file is delivered to onDownloadFileCompleted on this view,
					// which decides SVG or raster by MIME type.
					new DownloadFileTask2.Builder(getContext())
							.file(tempfile)
							.onCompleted(this)
							.url(option.value)
							.build()
							.execute();
					break;
			}
		}		
	}

	private String getFileExtensionFromUrl(String url, String defaultExtension) {
		if (url == null || url.isEmpty()) {
			return defaultExtension;
		}
		// Remove query parameters
		int queryParamStart = url.indexOf('?');
		if (queryParamStart != -1) {
			url = url.substring(0, queryParamStart);
		}
		// Find the last '.' for the extension, only within the last path segment
		int dotIndex = url.lastIndexOf('.');
		int slashIndex = url.lastIndexOf('/');
		if (dotIndex != -1 && dotIndex > slashIndex && dotIndex < url.length() -1) {
			// Ensure there's at least one character after the dot
			return url.substring(dotIndex).toLowerCase(); // Return extension in lowercase
		}
		return defaultExtension; // No extension found or dot is the last character
	}
	
	private void loadSVG(String p) {
		if (p == null || p.isEmpty()) {
			Log.w(TAG, "SVG path is null or empty. Cannot load SVG.");
			return;
		}
		// An SVG needs a target size, so without positive dimensions the current image is left as
		// it is.
		if (this.module == null || this.module.width <= 0 || this.module.height <= 0) {
			Log.w(TAG, "Cannot load SVG: Module is null or dimensions are invalid for path: " + p);
			return;
		}
		try {
			Log.d(TAG, "Loading SVG from path: " + p + " with dimensions: " + this.module.width + "x" + this.module.height);
			java.io.File svgFile = new java.io.File(p);
			// Renders at the module's size with the aspect ratio kept, then centres the result. If
			// rendering throws, the exception is logged and the previous image stays.
			Bitmap bm = SVGHelper.noContext().open(svgFile)
				.setBaseBounds(module.width, module.height)
				.setRequestBounds(module.width, module.height)
				.setKeepAspectRatio(true)
				.getBitmap();
			setImageBitmap(bm);
			setScaleType(ScaleType.FIT_CENTER);
		} catch (Exception e) {
			Log.w(TAG, "Error loading SVG from path: " + p, e);
		}
	}
	
	/**
	 * Decodes Base64 image data through Utils and shows the result.
	 */
	public void setBitmap(String data) { 
		Bitmap bitmap = Utils.base64DecodeBitmap(data);
		setImageBitmap(bitmap);
	}
	
	/**
	 * Recycles the previous bitmap before showing the new one. Callers must not draw or reuse that
	 * old bitmap afterwards, since a recycled Bitmap cannot be drawn.
	 */
	public void setBitmap(Bitmap bitmap) { 
		// Recycle the old bitmap before setting a new one
		Drawable currentDrawable = getDrawable();
		if (currentDrawable instanceof BitmapDrawable) {
			BitmapDrawable bmDrawable = (BitmapDrawable) currentDrawable;
			if (bmDrawable.getBitmap() != null && !bmDrawable.getBitmap().isRecycled()) {
				bmDrawable.getBitmap().recycle();
			}
		}
		setImageBitmap(bitmap);
	}
	
	@Override
	public void dispose() {
		// Recycling frees the pixels, and clearing the drawable afterwards stops the view from
		// drawing the recycled bitmap. The view stays empty until a new image is set.
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
				bitmapDrawable.getBitmap().recycle();
				Log.d(TAG, "Disposed and recycled bitmap for module: " + (module != null ? module.name : "N/A"));
			}
		}
		setImageDrawable(null); // Clear the image view
	}
	
	// RevelControl implementation
	
	@Override
	public int getZIndex() {
		return module != null ? module.sequence : 0;
	}

	@Override
	public String getName() {
		return (module != null && module.name != null) ? module.name : TAG;
	}

	@Override
	public Playlist getPlaylist() {
		return module != null ? module.playlist : null;
	}

	@Override
	public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
		return (module != null && module.options != null) ? module.options.iterator() : Collections.emptyIterator();
	}

	@Override
	public ModuleType getType() {
		if (module != null && module.type != null) {
			try {
				return ModuleType.fromString(module.type);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Module type string '" + module.type + "' not recognized. Falling back to UNKNOWN.");
				return ModuleType.UNKNOWN;
			}
		}
		return ModuleType.UNKNOWN;
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		// True only once an image has been set and the view is visible, so a failed or pending
		// load reads as not started.
		return getDrawable() != null && getVisibility() == VISIBLE;
	}

	@Override
	public boolean isAutoStart() {
		// Static images are displayed immediately upon initialization.
		return true;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
	}

	@Override
	public void onDownloadFileCompleted(File file) {
		// A null file, a file not flagged as downloaded, or a file missing on disk leaves the
		// current image unchanged.
		if (file == null || !file.isDownloaded || file.getMediaFile() == null || !file.getMediaFile().exists()) {
			Log.w(TAG, "Image download failed or file is invalid: " + (file != null ? file.fileName : "null file object"));
			return;
		}

		Log.d(TAG, "Download completed for file: " + file.fileName + ", MIME type: " + file.getMimeType());

		// The MIME type, not the generated ".png"/URL extension, selects the SVG path.
		if ("image/svg+xml".equals(file.getMimeType())) {
			loadSVG(file.getMediaFile().getAbsolutePath());
		} else {
			// For non-SVG images, load with module dimensions for scaling when available
			Bitmap oldImage = null;
			// The old bitmap is recycled before decoding. If decoding then fails, the view must be
			// cleared because the recycled bitmap can no longer be drawn.
			Drawable currentDrawable = getDrawable();
			if (currentDrawable instanceof BitmapDrawable) {
				oldImage = ((BitmapDrawable) currentDrawable).getBitmap();
				if (oldImage != null && oldImage.isRecycled()){
					oldImage = null; // Avoid reusing a recycled bitmap
				} else if (oldImage != null) {
					oldImage.recycle(); // Recycle the old bitmap before creating a new one
					Log.d(TAG, "Recycled existing bitmap before loading new downloaded image.");
				}
			}

			Bitmap image;
			if (module != null && module.width > 0 && module.height > 0) {
				// Use sampled bitmap to avoid OOM if image is larger than view
				image = Utils.decodeSampledBitmapFromFile(file.getMediaFile(), module.width, module.height);
			} else {
				Log.w(TAG, "Decoding downloaded image '"+file.fileName+"' without specified dimensions. May result in high memory usage.");
				image = BitmapFactory.decodeFile(file.getMediaFile().getPath());
			}

			if (image != null) {
				setImageBitmap(image);
				Log.d(TAG, "Successfully set downloaded image: " + file.fileName);
			} else {
				Log.e(TAG, "Failed to decode downloaded bitmap for file: " + file.fileName);
				if (oldImage != null) {
					setImageDrawable(null); // The old bitmap was recycled above and cannot be drawn
				}
			}
		}
	}

}
