package com.soldavan.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Option;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Shows the module's text in one of two ways: as a native single-line text view that auto-sizes,
 * or as an image rendered by the server and shown in an ImageView. useNativeRendering picks the
 * mode and defaults to image.
 */
public class TextView extends RelativeLayout implements RevelControl, DownloadFileTask2.OnCompleted {

	private static final String TAG = TextView.class.getSimpleName();

	private String foreColor = "FFFFFF";
	private String text = "";
	private int width = 0;
	private String font = "Arial";
	private String shadow = "";
	private boolean useNativeRendering = false;

	private com.soldavan.player.json.Module module;
	private AppCompatTextView textView;
	private ImageView imageView;

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This is the only constructor that stores a module. start, stop and dispose read module.name,
	 * so a view built from the XML constructors needs initialize to run first.
	 */
	public TextView(Context context, com.soldavan.player.json.Module module) {
		super(context);
		if (module == null)
			throw new NullPointerException("Module cannot be null for TextView constructor");
		this.module = module;
	}

	/**
	 * Sets the text content to be displayed. In native rendering mode, this
	 * directly updates the TextView. In image rendering mode, this downloads
	 * the text rendered as an image.
	 */
	public void setText(String text) {
		// Null is stored as an empty string, so the checksum and the request body in download()
		// never get null.
		if (text == null) {
			text = "";
		}
		this.text = text;
		if (useNativeRendering) {
			if (textView != null) { // Ensure textView was initialized
				textView.setText(text);
			} else {
				Log.w(TAG, "setText called in native mode, but native TextView is null. Initialize might not have run yet.");
			}
		} else {
			// In image mode every call sends a new render request. Unchanged inputs produce the
			// same checksum and so the same file name.
			download();
		}
	}

	/**
	 * Sets the concrete view type for rendering text (native TextView or
	 * ImageView). This method will require re-initializing the view.
	 * 
	 * @param useNative
	 *            If true, uses native AppCompatTextView; otherwise, uses
	 *            ImageView for rendered text.
	 */
	public void setUseNativeRendering(boolean useNative) {
		// This returns early only when the flag already matches and the view for that mode exists.
		// A matching flag with no view still falls through and builds one.
		if (this.useNativeRendering == useNative && (useNative && textView != null || !useNative && imageView != null)) {
			Log.d(TAG, "setUseNativeRendering called with the same mode. No change needed.");
			return; // Avoid re-initialization if already in the desired state
		}

		this.useNativeRendering = useNative;
		Log.d(TAG, "Setting rendering mode to: " + (useNative ? "Native" : "Image"));

		// Clean up existing views before re-initializing
		removeAllViews();

		// Re-initialize with the module and the new rendering mode
		if (this.module != null) {
			// initialize re-reads the options. A "Text" option therefore replaces any text set
			// earlier through setText.
			initialize(this.module);
		} else {
			Log.w(TAG, "Cannot re-initialize after changing rendering mode: Module data is missing.");
		}
	}

	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		if (!(module instanceof com.soldavan.player.json.Module)) {
			Log.w(TAG, "Invalid module type passed to TextView.initialize(). Expected com.soldavan.player.json.Module.");
			return;
		}
		this.module = (com.soldavan.player.json.Module) module;
		Log.d(TAG, "Initializing TextView with module: " + this.module.name + ", Mode: " + (useNativeRendering ? "Native" : "Image"));

		// Width is taken from the module before the options loop, so any recognised Alignment can
		// reset it to 0. download() then sends w=0.
		this.width = this.module.width; // Store module width for image rendering
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		if (this.module.options != null) {
			for (Option option : this.module.options) {
				if (option.name == null || option.value == null)
					continue;
				switch (option.name) {
				case "Text":
					this.text = option.value;
					break;
				case "ForeColor": // Expects Hex color string like "FFFFFF"
					this.foreColor = option.value;
					break;
				case "Alignment":
					// Alignment values other than Right, Left and Center keep the full-size layout
					// and the module width.
					if ("Right".equalsIgnoreCase(option.value)) {
						this.width = 0;
						layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(ALIGN_PARENT_RIGHT);
					} else if ("Left".equalsIgnoreCase(option.value)) {
						this.width = 0;
						layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(ALIGN_PARENT_LEFT);										
					}else if ("Center".equalsIgnoreCase(option.value)) {
						this.width = 0;
						layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(CENTER_IN_PARENT);										
					}
					break;
				case "FontFamily":
					this.font = option.value;
					break;
				case "DropShadowEffect":
					this.shadow = option.value;
					break;
				}
			}
		}

		// Both modes pass through here, so calling initialize again never stacks a second child
		// view.
		removeAllViews(); // Clear any previously added view

		if (useNativeRendering) {
			// The native view always fills the parent. The alignment layout params apply only to
			// the image view.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.textView = new AppCompatTextView(getContext());
			this.textView.setSingleLine(true);
			this.textView.setBackgroundColor(Color.TRANSPARENT); // Ensure
																 // transparent
																 // background
																 // for
																 // overlay

			try {
				// ForeColor is stored without '#'. For example, "FFFFFF" is parsed as "#FFFFFF".
				// On a parse failure the view keeps its default text colour.
				this.textView.setTextColor(Color.parseColor("#" + foreColor));
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Invalid foreground color format: #" + foreColor + ". Using default text color.", e);
			}
			this.textView.setPadding(0, 0, 0, 0); // Remove any default padding
													// for text view itself
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP);					
			this.addView(this.textView, lp);
			this.textView.setText(this.text);
			Log.d(TAG, "Native TextView initialized and added.");

		} else {
			this.imageView = new ImageView(getContext());
			this.imageView.setBackgroundColor(Color.TRANSPARENT); // Ensure
																  // transparent
																  // background
																  // for image
																  // view
			this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			this.addView(this.imageView, layoutParams);
			Log.d(TAG, "ImageView for image rendering initialized and added.");
			// The image view is attached before the request starts, so the completion callback
			// finds imageView set.
			download(); // Only download if not using native rendering
		}
	}

	@Override
	public void start() {
		Log.d(TAG, "start() called on TextView: " + module.name);
		// For native TextView, no play action.
		// For image TextView, no play action.
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop() called on TextView: " + module.name);
		// For native TextView, no stop action.
		// For image TextView, no stop action.
	}

	@Override
	public void dispose() {
		Log.d(TAG, "dispose() called on TextView: " + module.name);
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
					// The bitmap is recycled just before its view is removed, so nothing draws it
					// afterwards.
					bitmapDrawable.getBitmap().recycle();
					Log.d(TAG, "Disposed and recycled bitmap from ImageView.");
				}
			}
		}
		this.removeAllViews();
		imageView = null;
		textView = null;
		// No bitmap to clear from the native TextView here.
	}

	@Override
	public int getZIndex() {
		return this.module != null ? this.module.sequence : 0;
	}

	@Override
	public String getName() {
		return (this.module != null && this.module.name != null) ? this.module.name : "TextView";
	}

	@Override
	public Playlist getPlaylist() {
		return this.module != null ? this.module.playlist : null;
	}

	@Override
	public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
		if (this.module != null && this.module.options != null) {
			return this.module.options.iterator();
		}
		return Collections.emptyIterator();
	}

	@Override
	public ModuleType getType() {
		if (this.module != null && this.module.type != null) {
			try {
				return ModuleType.fromString(this.module.type);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Module type string '" + this.module.type + "' not recognized. Falling back to UNKNOWN.", e);
				return ModuleType.UNKNOWN;
			}
		}
		return ModuleType.UNKNOWN;

	}

	@Override
	public boolean isStarted() {
		boolean textViewVisibleAndNative = false;
		boolean imageViewHasDrawableAndVisible = false;
		// Only the view that belongs to the current mode counts. An image-mode view counts as
		// started only once a drawable has arrived.
		if (useNativeRendering) {
			textViewVisibleAndNative = textView != null && textView.getVisibility() == View.VISIBLE;
		}

		if (!useNativeRendering) {
			imageViewHasDrawableAndVisible = imageView != null && imageView.getDrawable() != null && imageView.getVisibility() == View.VISIBLE;
		}

		return textViewVisibleAndNative || imageViewHasDrawableAndVisible;
	}

	@Override
	public boolean isAutoStart() {
		return true;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		// Not directly applicable to this static text view
	}

	// --- Image Download Logic (only used if useNativeRendering is false) ---

	/**
	 * This method is called by DownloadFileTask2 upon completion of fetching
	 * the text rendered as an image.
	 */
	@Override
	public void onDownloadFileCompleted(File file) {
		// The mode can change between the request and this callback. A late image arriving after a
		// switch to native mode is dropped.
		if (useNativeRendering) {
			// This should ideally not be reachable if download() is guarded by
			// useNativeRendering flag
			Log.d(TAG, "onDownloadFileCompleted called, but view is in native rendering mode. Ignoring downloaded image.");
			return;
		}
		// imageView is null after dispose, so a download that finishes after disposal ends here.
		if (imageView == null) {
			Log.w(TAG, "onDownloadFileCompleted called, but ImageView is null (not in image rendering mode or not initialized).");
			return;
		}

		if (file != null && file.isDownloaded && file.getMediaFile() != null && file.getMediaFile().exists()) {
			Log.d(TAG, "Download completed for text image: " + file.fileName);
			Bitmap bitmap = null;

			// The bitmap previously in the ImageView, recycled once the new one is shown
			Drawable oldDrawable = imageView.getDrawable();
			Bitmap oldBitmap = oldDrawable instanceof BitmapDrawable ? ((BitmapDrawable) oldDrawable).getBitmap() : null;

			// Decode the bitmap sampled to the module's dimensions to save memory
			if (this.module != null && this.module.width > 0 && this.module.height > 0) {
				bitmap = Utils.decodeSampledBitmapFromFile(file.getMediaFile(), this.module.width, this.module.height);
			} else {
				// Fallback if module width/height not set
				Log.d(TAG, "Decoding rendered text image '" + file.fileName + "' without specific sampling dimensions (module width/height might be 0 or module is null).");
				bitmap = BitmapFactory.decodeFile(file.getMediaFile().getPath());
			}

			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				if (oldBitmap != null && oldBitmap != bitmap && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
					Log.d(TAG, "Recycled previous bitmap after loading new rendered text image.");
				}
				Log.d(TAG, "Successfully set downloaded rendered text image: " + file.fileName);
			} else {
				Log.e(TAG, "Failed to decode downloaded bitmap for text image: " + file.fileName);
			}
		} else {
			Log.w(TAG, "Text image download failed or file is invalid: " + (file != null ? file.fileName : "null file object"));
		}
	}

	/**
	 * Initiates the download of the text rendered as an image from the render
	 * service.
	 */
	protected void download() {
		if (this.module == null) {
			Log.e(TAG, "Cannot download text image: Module is null.");
			return;
		}
		if (useNativeRendering) {
			Log.d(TAG, "Download requested, but view is in native rendering mode. Aborting download.");
			return;
		}

		// The text itself is sent as the request body
		String url = MainActivity.RevelServiceUrl + "/Render/Text?h=" + this.module.height + "&w=" + this.width +
				"&font=" + Uri.encode(this.font) + "&fg=" + this.foreColor + "&bg=" +
				"&shdw=" + Uri.encode(this.shadow);

		// Generate a unique name for caching the rendered text image
		CRC32 crc32 = new CRC32();
		crc32.update(this.foreColor.getBytes(StandardCharsets.UTF_8));
		crc32.update(String.valueOf(this.width).getBytes(StandardCharsets.UTF_8));
		crc32.update(this.text.getBytes(StandardCharsets.UTF_8));
		crc32.update(this.font.getBytes(StandardCharsets.UTF_8));
		crc32.update(this.shadow.getBytes(StandardCharsets.UTF_8));
		crc32.update(String.valueOf(this.module.height).getBytes(StandardCharsets.UTF_8));
		long checksum = crc32.getValue();

		File file = new File();
		file.name = Long.toString(checksum); // A logical name, though
											 // fileName
											 // is used for storage
		file.id = 0;

		// This gives names of the form "text!<checksum>.png", where checksum is the unsigned
		// 32-bit CRC value.
		file.fileName = "text!" + checksum + ".png";
		file.isDownloaded = false;

		Log.d(TAG, "Starting download for text image. URL: " + url + ", Filename: " + file.fileName);

		// This runs asynchronously, and the result arrives in onDownloadFileCompleted on this
		// instance.
		new DownloadFileTask2.Builder(this.getContext()).file(file).onCompleted(this).url(url).postPlainText(this.text).build().execute();
	}

}
