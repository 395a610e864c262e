/*
 * Shows a shape, a rectangle by default, drawn as a PNG by a remote render service from the
 * module's size and the shape options. initialize parses the options into fields, and download
 * turns them into a request URL and a CRC32-based file name. onDownloadFileCompleted recycles the
 * shown bitmap and decodes the new file into this view. Only the Module constructor sets module
 * and FIT_XY scaling, which stretches the image to the view's bounds, and the playback methods
 * keep no state.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;

import java.util.Iterator;
import java.util.zip.CRC32;

public class ShapeView extends ImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    private Module module;
    private String foreColor = "FFFFFF";
    private String backColor = "";
    private String type = "Rectangle";
    /**
     * Parsed from the StrokeWidth option; it stays 0 when the option is missing or not a number.
     */
    private long strokeWidth = 0;
    private String strokeColor = "";
    private long radius = 0;
    private String shadow = "";

    public ShapeView(Context context, AttributeSet attrs) {
        // These leave module null. download, initialize and the getters read it, so they need the
        // Module constructor.
        super(context, attrs);
    }

    public ShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShapeView(Context context, Module module) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        this.module = module;
    }

    protected void download() {
        // The type, stroke color and shadow are URL-encoded; the sizes, numbers and the two fill
        // colors are written as they are.
        String url = MainActivity.RevelServiceUrl + "/Render/Shape?type=" +
                Uri.encode(type) + "&h=" + module.height + "&w=" + module.width +
                "&fg=" + foreColor + "&bg=" + backColor + "&sw=" + strokeWidth +
                "&sc=" + Uri.encode(strokeColor) + "&r=" + radius +
                "&shdw=" + Uri.encode(shadow);
        CRC32 hash = new CRC32();
        hash.update(foreColor.getBytes());
        hash.update(backColor.getBytes());
        hash.update(type.getBytes());
        // The sizes go through updateLong and so add all eight bytes. strokeWidth below is cast to
        // int and, through update(int), adds only its low byte.
        updateLong(hash, module.width);
        updateLong(hash, module.height);
        hash.update((int)strokeWidth);
        hash.update(strokeColor.getBytes());
        updateLong(hash, radius);
        hash.update(shadow.getBytes());
        long id = hash.getValue();
        File file = new File();
        file.name = Long.toString(id);
        file.id = 0;
        file.fileName = "shape!" + Long.toString(id) + ".png";
        file.isDownloaded = false;
        new DownloadFileTask2.Builder(getContext())
                .file(file)
                .onCompleted(this)
                .url(url)
                .build()
                .execute();
    }

    /**
     * Feeds value into the checksum as eight bytes, most significant first: each shift moves one
     * byte to the bottom, and update(int) keeps just those eight bits. For 300 (0x12C) the calls
     * add 00 00 00 00 00 00 01 2C.
     */
    private static void updateLong(CRC32 hash, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            hash.update((int) (value >>> shift));
        }
    }

    @Override
    public void initialize(com.soldavan.player.api.Module settings) {
        for(Option o: module.options) {
            if ("ForeColor".equals(o.name)) {
                foreColor = o.value;
            } else if ("BackColor".equals(o.name)) {
                backColor = o.value;
            } else if ("ShapeType".equals(o.name)) {
                type = o.value;
            } else if ("StrokeWidth".equals(o.name)) {
                // A value Long.parseLong rejects, such as 2.5, leaves the earlier width in place.
                try {
                    strokeWidth = Long.parseLong(o.value);
                } catch(NumberFormatException ex) {
                    // Nothing to do.
                }
            } else if ("StrokeColor".equals(o.name)) {
                strokeColor = o.value;
            } else if ("Radius".equals(o.name)) {
                try {
                    radius = Long.parseLong(o.value);
                } catch(NumberFormatException ex) {
                    // Nothing to do.
                }
            } else if ("DropShadowEffect".equals(o.name)) {
                shadow = o.value;
            }
        }
        // download runs once, after every option has been read.
        download();
    }

    @Override
    public void dispose() {
        // Nothing to do.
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
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        // Nothing to do.
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void start() {
        // Nothing to do.
    }

    @Override
    public void stop() {
        // Nothing to do.
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public void onDownloadFileCompleted(File file) {
        if (file.isDownloaded) {
            Drawable d = getDrawable();
            // The old bitmap's pixels are freed before the new one is set, so repeated renders do
            // not keep both.
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).getBitmap().recycle();
            }

            // Both sizes must be positive for the sampled decode; otherwise the file is decoded at
            // full size.
            if (module.width > 0 && module.height > 0) {
                setImageBitmap(Utils.decodeSampledBitmapFromFile(
                        file.getMediaFile(), module.width, module.height));
            } else {
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
            }
        }
    }

}
