/*
 * Shows rich text as an image rendered by the remote Html endpoint. initialize collects the Html
 * and DropShadowEffect options, and download then requests a PNG at the module's size. The HTML
 * travels as a plain-text request body, while the size and shadow go in the query string.
 * onDownloadFileCompleted puts the decoded bitmap into the view and recycles the one it replaces,
 * or clears the view on failure. start and stop do nothing, and the view reports started once it
 * has a drawable.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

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

import java.util.Collections;
import java.util.Iterator;
import java.util.zip.CRC32;

public class RichTextView extends AppCompatImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    private Module module;
    /**
     * The markup, sent as the request body; it stays empty until an Html option is read.
     */
    private String html = "";
    /**
     * The shadow setting; it is escaped with Uri.encode in the URL and is also part of the
     * checksum.
     */
    private String shadow = "";

    public RichTextView(Context context, Module module) {
        super(context);
        // Rejects a null module at construction, so the later size checks work on a real module.
        if (module == null) {
            throw new NullPointerException("Module cannot be null for RichTextView constructor");
        }
        this.module = module;
    }

    protected void download() {
        // A zero or negative width or height skips the request and leaves the current image in
        // place.
        if (module != null && module.width > 0 && module.height > 0) {
            // For example, a 640 by 80 module with shadow "2 2" gives
            // ".../Render/Html?w=640&h=80&shdw=2%202".
            String url = MainActivity.RevelServiceUrl + "/Render/Html?w=" + module.width +
                    "&h=" + module.height + "&shdw=" + Uri.encode(shadow);

            // Calculate hash
            CRC32 crc = new CRC32();
            // The HTML goes into the checksum together with size and shadow because it is not part
            // of the URL; without it, different markup at the same size would share one file name.
            // The markup is posted as the body, so it never has to be escaped for the query
            // string.
            crc.update(html.getBytes());
            crc.update(String.valueOf(module.width).getBytes());
            crc.update(String.valueOf(module.height).getBytes());
            crc.update(shadow.getBytes());
            long hashValue = crc.getValue();

            File file = new File();
            file.name = Long.toString(hashValue);
            file.id = 0;
            // Produces names of the form "html!<checksum>.png", which keeps these images apart
            // from the other rendered kinds.
            file.fileName = "html!" + hashValue + ".png";
            file.isDownloaded = false;

            // Download image
            new DownloadFileTask2.Builder(getContext())
                    .file(file)
                    .onCompleted(this)
                    .url(url)
                    .postPlainText(html)
                    .build()
                    .execute();
        }
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // A module of any other implementation is ignored, and the previous settings are kept.
        if (!(module instanceof Module)) {
            return;
        }
        this.module = (Module)module;

        if (this.module.options != null) {
            // A later option overrides an earlier one with the same name; a null value resets the
            // field to empty.
            for (Option option : this.module.options) {
                if ("Html".equals(option.name)) {
                    this.html = option.value != null ? option.value : "";
                } else if ("DropShadowEffect".equals(option.name)) {
                    this.shadow = option.value != null ? option.value : "";
                }
            }
        }
        // A request is sent on every initialize.
        download();
    }

    @Override
    public void dispose() {
        // Dispose of existing bitmap, if available
        Drawable drawable = getDrawable();
        // Only a bitmap drawable is recycled; any drawable is detached by the
        // setImageDrawable(null) that follows.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
                bitmapDrawable.getBitmap().recycle();
            }
        }
        setImageDrawable(null);
    }

    @Override
    public int getZIndex() {
        // The module's sequence is the stacking order, and 0 is returned without a module.
        return module != null ? module.sequence : 0;
    }

    @Override
    public void start() {
        // Ignore!
    }

    @Override
    public void stop() {
        // Ignore!
    }

    @Override
    public String getName() {
        return module != null && module.name != null ? module.name : "RichTextView";
    }

    @Override
    public Playlist getPlaylist() {
        return this.module != null ? module.playlist : null;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        if (module != null && module.options != null) {
            return module.options.iterator();
        } else if (this.module != null && this.module.options != null) {
            return this.module.options.iterator();
        }
        return Collections.emptyIterator();
    }

    @Override
    public ModuleType getType() {
        if (module != null && module.type != null) {
            try {
                // A type string that fromString does not recognise becomes UNKNOWN.
                return ModuleType.fromString(module.type);
            } catch (IllegalArgumentException ex) {
                // ignore!
                return ModuleType.UNKNOWN;
            }
        }
        return ModuleType.UNKNOWN;
    }

    @Override
    public boolean isAutoStart() {
        // Always reports auto-start; the setter below does not change this.
        return true;
    }

    @Override
    public void setAutoStart(boolean autostart) {
        // Ignore!
    }

    @Override
    public boolean isStarted() {
        // Started means an image is currently shown.
        return getDrawable() != null;
    }

    @Override
    public void onDownloadFileCompleted(File file) {
        // If any check fails, the view is cleared instead of keeping a stale image.
        if (file != null && file.isDownloaded && file.getMediaFile() != null && file.getMediaFile().exists()) {
            // Dispose of existing bitmap, if available
            Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
                    // Recycling the old bitmap before the replacement frees its pixels; the new
                    // bitmap is set immediately after.
                    bitmapDrawable.getBitmap().recycle();
                }
            }

            if (module != null && module.width > 0 && module.height > 0) {
                // The module size is passed as the decode target; without a positive size, the
                // file is decoded at full size in the else branch.
                setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getMediaFile(), module.width, module.height));
            } else {
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
            }
        } else {
            setImageDrawable(null);
        }
    }
}
