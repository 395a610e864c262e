/*
 * Shows HTML rendered to a PNG by a remote service at the module's size, with an optional drop
 * shadow. initialize reads the Html and DropShadowEffect options and calls download once. download
 * names the file by a CRC32 of the same inputs and hands it to a download task that reports back
 * to onDownloadFileCompleted. The playback methods hold no state, and the control reports itself
 * started and auto-started.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;

import java.util.Iterator;
import java.util.zip.CRC32;

public class RichTextView extends ImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    private Module module;
    private String html = "";
    private String shadow = "";

    public RichTextView(Context context, Module module) {
        super(context);
        this.module = module;
    }

    protected void download() {
        // html and shadow are URL-encoded because they may hold characters that would break the
        // query.
        String url = MainActivity.RevelServiceUrl + "/Render/Html?html=" +
                Uri.encode(html) + "&w=" + module.width + "&h=" + module.height + "&shdw=" + Uri.encode(shadow);
        CRC32 hash = new CRC32();
        hash.update(html.getBytes());
        // update(int) takes only the low byte of each size into the checksum.
        hash.update(module.width);
        hash.update(module.height);
        hash.update(shadow.getBytes());
        long id = hash.getValue();
        File file = new File();
        file.name = Long.toString(id);
        file.id = 0;
        // The html! prefix keeps these names apart from the qrcode! and shape! files built with
        // the same checksum scheme.
        file.fileName = "html!" + Long.toString(id) + ".png";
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
        // The settings argument is not read, and a later option of the same name overrides an
        // earlier one.
        for(Option o: module.options) {
            if ("Html".equals(o.name)) {
                html = o.value;
            } else if ("DropShadowEffect".equals(o.name)) {
                shadow = o.value;
            }
        }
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
            // Positive sizes decode the PNG sampled toward the module size; a zero or negative
            // size decodes it whole.
            if (module.width > 0 && module.height > 0) {
                setImageBitmap(Utils.decodeSampledBitmapFromFile(
                        file.getMediaFile(), module.width, module.height));
            } else {
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
            }
        }
    }
}
