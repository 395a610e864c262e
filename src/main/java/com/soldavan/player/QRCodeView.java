/*
 * Shows a QR code image that a remote render service draws from the module's text, size and
 * colors. initialize reads the options and download requests the PNG under a file name built from
 * a CRC32 of the same inputs. onDownloadFileCompleted recycles the previous bitmap and decodes the
 * finished file into this view. setText repeats the request with new text, and the playback
 * methods report a control that is always started and auto-started.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.appcompat.widget.AppCompatImageView;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;

import java.util.Iterator;
import java.util.zip.CRC32;

public class QRCodeView extends AppCompatImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    private Module module;
    private String text = "";
    /**
     * Used when no ForeColor option is given, while backColor then goes out empty.
     */
    private String foreColor = "FFFFFF";
    private String backColor = "";

    public QRCodeView(Context context, Module module) {
        super(context);
        this.module = module;
    }

    protected void download() {
        // Only the text is URL-encoded; the colors and sizes go into the query as they are.
        String url = MainActivity.RevelServiceUrl + "/Render/QRCode?text=" +
                Uri.encode(text) + "&w=" + module.width + "&h=" + module.height +
                "&fg=" + foreColor + "&bg=" + backColor;
        CRC32 hash = new CRC32();
        // update(int) adds just the low eight bits, so each size contributes one byte. The text
        // and colors add their bytes in the platform's default charset.
        hash.update(module.width);
        hash.update(module.height);
        hash.update(text.getBytes());
        hash.update(foreColor.getBytes());
        hash.update(backColor.getBytes());
        long id = hash.getValue();
        File file = new File();
        file.name = Long.toString(id);
        file.id = 0;
        // Equal text, size and colors always give the same checksum and so the same file name.
        file.fileName = "qrcode!" + id + ".png";
        file.isDownloaded = false;
        new DownloadFileTask2.Builder(getContext())
                .file(file)
                .onCompleted(this)
                .url(url)
                .build()
                .execute();
    }

    @Override
    public void initialize(com.soldavan.player.api.Module settings) {
        // The settings argument is not read; values come from the module's options. A later option
        // of the same name overrides an earlier one, and unknown names are ignored.
        for(Option o: module.options) {
            if ("Text".equals(o.name)) {
                text = o.value;
            } else if ("ForeColor".equals(o.name)) {
                foreColor = o.value;
            } else if ("BackColor".equals(o.name)) {
                backColor = o.value;
            }
        }
        download();
    }

    public void setText(String text) {
        this.text = text;
        // Each call starts a new render request, even when the text is unchanged.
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
            // Recycling frees the old image's pixels before the new bitmap replaces it on repeated
            // renders.
            if (d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).getBitmap().recycle();
            }

            // With both sizes positive the file is decoded sampled toward the module size;
            // otherwise it is decoded at full size.
            if (module.width > 0 && module.height > 0) {
                setImageBitmap(Utils.decodeSampledBitmapFromFile(
                        file.getMediaFile(), module.width, module.height));
            } else {
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
            }
        }
    }
}
