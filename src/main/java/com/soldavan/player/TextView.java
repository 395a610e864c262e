/*
 * Shows a line of text as an image rendered by the remote service instead of drawing it with
 * Android text views. initialize reads the color, alignment, text, font and shadow options, adds
 * an ImageView sized by the alignment and starts a download; setText changes the text and
 * downloads again. Each download goes through DownloadFileTask2 under a file name built from a
 * CRC32 of every rendering parameter. When the task calls back, the new bitmap replaces the old
 * one, which is recycled first.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Option;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.zip.CRC32;

public class TextView extends RelativeLayout implements RevelControl, DownloadFileTask2.OnCompleted {
    private com.soldavan.player.json.Module module;
    private String foreColor = "FFFFFF";
    private String text = "";
    /**
     * initialize sets this from the module width, and any recognized alignment then sets it to
     * zero.
     */
    private int width = 0;
    private String font = "Arial";
    private String shadow = "";
    
    private ImageView imageView;
    
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);        
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);        
    }
    
    /**
     * Only this constructor sets module. The other two leave it null, yet initialize, download and
     * the getters all read it.
     */
    public TextView(Context context, com.soldavan.player.json.Module module) {
        super(context);        
        this.module = module;
    }
    
    

    protected void download() {
        // Text, font and shadow are URL-encoded, while width, height and color go in as they are.
        String url = MainActivity.RevelServiceUrl + "/Render/Text?text=" +
                Uri.encode(text) + "&h=" + module.height + "&w=" + width + "&font=" +
                Uri.encode(font) + "&fg=" + foreColor + "&bg=&shdw=" + Uri.encode(shadow);
        // The checksum covers every value the URL carries except the service address, so changing
        // any one of them gives a different file name.
        CRC32 crc = new CRC32();
        crc.update(foreColor.getBytes());        
        // Width and height each go in as four bytes, so every size gives its own checksum input.
        crc.update(ByteBuffer.allocate(8).putInt(width).putInt(module.height).array());
        crc.update(text.getBytes());
        crc.update(font.getBytes());
        crc.update(shadow.getBytes());
        long crcValue = crc.getValue();
        File file = new File();
        file.name = Long.toString(crcValue);
        file.id = 0;
        // The name depends only on the checksum, so two views with identical settings ask for the
        // same file.
        file.fileName = "text!" + crcValue + ".png";
        file.isDownloaded = false;
        DownloadFileTask2 task = new DownloadFileTask2.Builder(getContext())
            .file(file)
            .onCompleted(this)
            .url(url)
            .build();
        task.execute();
    }

    /**
     * Every call starts a new download even if the text is unchanged. initialize must have run
     * first so the ImageView exists when the download completes.
     */
    public void setText(String text) {
        this.text = text;
        download();
    }
    
	@Override
	public void initialize(com.soldavan.player.api.Module moduleSpec) {
	    this.width = this.module.width;
        LayoutParams sizing = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        for (Option o : this.module.options) {
            if ("ForeColor".equals(o.name)) {
                foreColor = o.value;                
            } else if ("Alignment".equals(o.name)) {
                // All three alignments render at width zero and wrap the image to its own size,
                // pinned by the rule. Any other value keeps the full-size layout and the module
                // width.
                if ("Right".equals(o.value)) {
                    width = 0;
                    sizing = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    sizing.addRule(ALIGN_PARENT_RIGHT);
                } else if ("Left".equals(o.value)) {
                    width = 0;
                    sizing = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    sizing.addRule(ALIGN_PARENT_LEFT);
                } else if ("Center".equals(o.value)) {
                    width = 0;
                    sizing = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    sizing.addRule(CENTER_IN_PARENT);
                }                
            } else if ("Text".equals(o.name)) {
                text = o.value;                
            } else if ("FontFamily".equals(o.name)) {
                font = o.value;                
            } else if ("DropShadowEffect".equals(o.name)) {
                shadow = o.value;                
            }
        }
        imageView = new ImageView(getContext());
        imageView.setBackgroundColor(Color.TRANSPARENT);
        addView(imageView, sizing);
        download();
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
    public void start() {
    }

    @Override
    public void stop() {        
    }

    @Override
    public void dispose() {        
    }

    /**
     * The image appears as soon as initialize runs, so this reports auto-start and isStarted
     * reports started, while start, stop and dispose have nothing to do.
     */
    @Override
    public boolean isAutoStart() {        
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onDownloadFileCompleted(File file) {
        // A failed download returns here and leaves the previous image on screen.
        if (!file.isDownloaded) return;
        // The old bitmap is recycled before the new one is set, so anything else still holding
        // that bitmap can no longer draw it.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            if (bmpDrawable.getBitmap() != null) {
                bmpDrawable.getBitmap().recycle();
            }
        }
        // When both module sizes are positive, the file is decoded with sampling to those bounds
        // to limit memory. Otherwise it is decoded at full size.
        if (module.width > 0 && module.height > 0) {
            imageView.setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getMediaFile(), module.width, module.height));
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
        }
    }
}
