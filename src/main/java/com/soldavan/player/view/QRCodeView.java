/*
 * Shows a QR code image that the remote service renders for one layout module. initialize reads
 * the Text, ForeColor and BackColor options into fields. download then builds a render URL from
 * those fields and the module size, and starts a DownloadFileTask2 with this view as its callback.
 * onDownloadFileCompleted decodes the saved PNG into the view and recycles the bitmap it replaces,
 * or clears the view when the download did not succeed. start and stop do nothing, and the view
 * counts as started once it holds a drawable.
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

/**
 * Each instance owns the bitmap it shows; that bitmap is recycled in dispose and when a later
 * successful download replaces it.
 */
public class QRCodeView extends AppCompatImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    /**
     * Set by the constructor and replaced by each initialize that receives a json Module.
     */
    private Module module;
    private String text = "";
    /**
     * Hex colour text appended to the fg parameter without Uri.encode.
     */
    private String foreColor = "FFFFFF";
    private String backColor = "";


    public QRCodeView(Context context, Module module) {
        super(context);
        // Rejects a null module at construction, so the size checks in download and the getters
        // start from a real module.
        if (module == null) {
            throw new NullPointerException("Module cannot be null for QRCodeView constructor");
        }
        this.module = module;
    }

    protected void download() {
        // Without a positive width and height no request is made and the view keeps whatever image
        // it already has.
        if (module != null && module.width > 0 && module.height > 0) {
            // For example, text "a b" on a 200 by 100 module with default colours gives
            // ".../Render/QRCode?text=a%20b&w=200&h=100&fg=FFFFFF&bg="; only the text is escaped.
            String url = MainActivity.RevelServiceUrl + "/Render/QRCode?text=" + Uri.encode(text) + "&w=" + module.width + "&h=" + module.height + "&fg=" + foreColor + "&bg=" + backColor;

            // Calculate hash
            CRC32 crc = new CRC32();
            // The checksum covers every value that changes the rendered image, so the same size,
            // text and colours always give the same file name, and a change gives a new name
            // unless the CRC values collide.
            crc.update(String.valueOf(module.width).getBytes());
            crc.update(String.valueOf(module.height).getBytes());
            crc.update(text.getBytes());
            crc.update(foreColor.getBytes());
            crc.update(backColor.getBytes());
            long hashValue = crc.getValue();

            File file = new File();
            file.name = Long.toString(hashValue);
            file.id = 0;
            // Produces names of the form "qrcode!<checksum>.png", which keeps QR images apart from
            // the other rendered kinds.
            file.fileName = "qrcode!" + hashValue + ".png";
            file.isDownloaded = false;

            // Download image
            new DownloadFileTask2.Builder(getContext())
                    .file(file)
                    .onCompleted(this)
                    .url(url)
                    .build()
                    .execute();
        }
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // A module of any other implementation is ignored and the current settings stay in place.
        if (!(module instanceof Module)) {
            return;
        }
        this.module = (Module)module;

        if (this.module.options != null) {
            // Options are applied in order, so a repeated name keeps its last value; a null value
            // restores that field's default.
            for (Option option : this.module.options) {
                if ("Text".equals(option.name)) {
                    this.text = option.value != null ? option.value : "";
                } else if ("ForeColor".equals(option.name)) {
                    this.foreColor = option.value != null ? option.value : "FFFFFF";
                } else if ("BackColor".equals(option.name)) {
                    this.backColor = option.value != null ? option.value : "";
                }
            }
        }
        // Each initialize sends a new request, even when nothing has changed.
        download();
    }

    /**
     * Replaces only the text; the colours and size stay as last initialized, and a new image is
     * requested immediately.
     */
    public void setText(String text) {
        this.text = text != null ? text : "";
        download();
    }

    public void dispose() {
        // Dispose of existing bitmap, if available
        Drawable drawable = getDrawable();
        // Only a bitmap drawable owns a bitmap that can be recycled; any other drawable is simply
        // detached below.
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
        // The module's sequence is used as the stacking order, and 0 is returned when there is no
        // module.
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
        return module != null && module.name != null ? module.name : "QRCodeView";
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
                // A type string that fromString rejects is mapped to UNKNOWN instead of throwing
                // to the caller.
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
        // Always reports auto-start; setAutoStart below does not change this.
        return true;
    }

    @Override
    public void setAutoStart(boolean autostart) {
        // Ignore!
    }

    @Override
    public boolean isStarted() {
        // True once a downloaded image or any other drawable is set, and false after dispose or a
        // failed download.
        return getDrawable() != null;
    }

    @Override
    public void onDownloadFileCompleted(File file) {
        // All four checks must pass before decoding; if any one fails, the view is cleared
        // instead.
        if (file != null && file.isDownloaded && file.getMediaFile() != null && file.getMediaFile().exists()) {
            // Dispose of existing bitmap, if available
            Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // The old bitmap is recycled just before it is replaced, and the new bitmap is set
                // straight after.
                if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
                    bitmapDrawable.getBitmap().recycle();
                }
            }

            if (module != null && module.width > 0 && module.height > 0) {
                // Passes the module size to Utils.decodeSampledBitmapFromFile as the target size.
                setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getMediaFile(), module.width, module.height));
            } else {
                // Without a positive module size, the file is decoded at its full resolution.
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
            }
        } else {
            setImageDrawable(null);
        }
    }
}
