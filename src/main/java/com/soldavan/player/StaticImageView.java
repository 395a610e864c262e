/*
 * A static image module that shows one picture chosen by its options. The picture is either a
 * local media file, rendered from SVG or decoded as a bitmap at the module size, or a URL that is
 * downloaded in the background and shown when onDownloadFileCompleted reports the file. Playback
 * methods do nothing, and the view always reports itself as started and auto-starting.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Option;
import com.scand.svg.SVGHelper;

import java.io.File;
import java.util.Iterator;

public class StaticImageView extends AppCompatImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    private static final String TAG = "StaticImageView";
    private com.soldavan.player.json.Module module;

    /**
     * Stretches to fill by default; a ScaleType option or an SVG load can change this.
     */
    public StaticImageView(Context context, com.soldavan.player.json.Module module) {
        super(context);
        this.module = module;
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Options apply in list order, so a ScaleType option placed after an SVG File overrides
        // the FIT_CENTER that loadSVG sets.
        for (Option option : this.module.options) {
            if ("File".equals(option.name)) {
                // The path resolves to RevelRoot/Media/<option value>.
                File file = new File(MainActivity.RevelRoot, File.separator + "Media" + File.separator + option.value);
                String mediaFile = file.getAbsolutePath();
                // SVG is chosen here by a case-sensitive ".svg" extension only.
                if (mediaFile.endsWith(".svg")) {
                    loadSVG(mediaFile);
                }
                else {
                    setImageBitmap(Utils.decodeSampledBitmapFromFile(new File(mediaFile), this.module.width, this.module.height));
                }
            }
            else if ("Url".equals(option.name)) {
                // The file name comes from the URL's hash code, so the same URL always maps to the
                // same "staticimage!<hash>.png" file.
                int key = option.value.hashCode();
                String fileName = key + ".png";
                com.soldavan.player.json.File staticimage = new com.soldavan.player.json.File();
                staticimage.name = Long.toString(key);
                staticimage.id = 0;
                staticimage.fileName = "staticimage!" + fileName;
                staticimage.isDownloaded = false;
                new DownloadFileTask2.Builder(getContext())
                        .file(staticimage)
                        .onCompleted(this)
                        .url(option.value)
                        .build()
                        .execute();
            }
            else if ("ScaleType".equals(option.name)) {
                if ("Fill".equals(option.value))
                    setScaleType(ImageView.ScaleType.FIT_XY);
                else if ("Center".equals(option.value))
                    setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    private void loadSVG(String mediaFile) {
        // The SVG is rendered at the module size with its aspect ratio kept, then centred without
        // stretching. On failure the error is logged and the current image stays.
        try {
            // Render the SVG at the module size
            Bitmap drawMe = SVGHelper.noContext()
                    .open(new File(mediaFile))
                    .setBaseBounds(module.width, module.height)
                    .setRequestBounds(module.width, module.height)
                    .setKeepAspectRatio(true)
                    .getBitmap();
            setImageBitmap(drawMe);
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        catch (Exception exc) {
            Log.w(TAG, exc);
        }
    }

    public void setBitmap(String base64) {
        setImageBitmap(Utils.base64DecodeBitmap(base64));
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public int getZIndex() {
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
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {

    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onDownloadFileCompleted(com.soldavan.player.json.File file) {
        // Failed downloads are ignored and the current image stays.
        if (!file.isDownloaded) return;

        // Here SVG is detected by MIME type instead of by file extension.
        if ("image/svg+xml".equals(file.getMimeType())) {
            loadSVG(file.getMediaFile().getPath());
        }
        else {
            // The previous bitmap is recycled before the new one replaces it.
            Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable)
                ((BitmapDrawable) drawable).getBitmap().recycle();
            // Resize image when sizes are specified
            if (module.width > 0 && module.height > 0)
                setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getMediaFile(), module.width, module.height));
            else
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
        }
    }
}
