/*
 * Displays a shape rendered as a PNG by the remote Shape endpoint, covering its type, fill,
 * stroke, corner radius, shadow and an optional gradient. initialize copies the module's options
 * into fields, skipping null entries and numbers that cannot be parsed. download then turns those
 * fields and the module size into a query string and a checksum-based file name, and starts a
 * DownloadFileTask2. onDownloadFileCompleted decodes the PNG into the view and recycles the
 * previous bitmap, or clears the view. The image is stretched to the view bounds, and start and
 * stop do nothing.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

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
 * Views built with the two AttributeSet constructors have no module, so download does nothing and
 * the getters return defaults until initialize supplies one.
 */
public class ShapeView extends AppCompatImageView implements RevelControl, DownloadFileTask2.OnCompleted {

    private Module module;
    /**
     * The fill colour; with a Gradient background it is also the first gradient colour.
     */
    private String foreColor = "FFFFFF";
    private String backColor = "";
    private String type = "Rectangle";
    /**
     * The numeric options stay at 0 unless a value that can be parsed arrives.
     */
    private long strokeWidth = 0;
    private String strokeColor = "";
    private long radius = 0;
    private String shadow = "";
    /**
     * Only the exact value "Gradient" adds the gradient parameter; any other value renders without
     * it.
     */
    private String backgroundType = "Solid";
    private String secondaryColor = "";
    private long gradientAngle = 0;

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
        setScaleType(ScaleType.FIT_XY);
    }

    public ShapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_XY);
    }

    public ShapeView(Context context, Module module) {
        super(context);
        // Throws on a null module, unlike the AttributeSet constructors, which leave module null.
        if (module == null) {
            throw new NullPointerException("Module cannot be null for ShapeView constructor");
        }
        setScaleType(ScaleType.FIT_XY);
        this.module = module;
    }

    protected void download() {
        // Needs a module with positive width and height; otherwise no request is made.
        if (module != null && module.width > 0 && module.height > 0) {
            // The fg and bg colours are appended unescaped, while the type, stroke colour and
            // shadow pass through Uri.encode.
            String url = MainActivity.RevelServiceUrl + "/Render/Shape?type=" + Uri.encode(type) +
                    "&h=" + module.height +
                    "&w=" + module.width +
                    "&fg=" + foreColor +
                    "&bg=" + backColor +
                    "&sw=" + strokeWidth +
                    "&sc=" + Uri.encode(strokeColor) +
                    "&r=" + radius +
                    "&shdw=" + Uri.encode(shadow);
            if (backgroundType.equals("Gradient")) {
                // For example, foreColor "FF0000", secondaryColor "0000FF" and angle 45 give
                // "&gradient=FF0000%2C0000FF%2C45", with the commas escaped.
                url += "&gradient=" + Uri.encode(foreColor + "," + secondaryColor + "," + gradientAngle);
            }

            // Calculate hash
            CRC32 crc = new CRC32();
            // Every field that reaches the URL is hashed, plus backgroundType, so a solid shape
            // and a gradient shape with otherwise equal settings normally get different names.
            crc.update(foreColor.getBytes());
            crc.update(backColor.getBytes());
            crc.update(type.getBytes());
            crc.update(String.valueOf(module.width).getBytes());
            crc.update(String.valueOf(module.height).getBytes());
            crc.update(String.valueOf(strokeWidth).getBytes());
            crc.update(strokeColor.getBytes());
            crc.update(String.valueOf(radius).getBytes());
            crc.update(shadow.getBytes());
            crc.update(backgroundType.getBytes());
            crc.update(secondaryColor.getBytes());
            crc.update(String.valueOf(gradientAngle).getBytes());
            long hashValue = crc.getValue();

            File file = new File();
            file.name = Long.toString(hashValue);
            file.id = 0;
            // Produces names of the form "shape!<checksum>.png", which keeps shapes apart from the
            // other rendered images.
            file.fileName = "shape!" + hashValue + ".png";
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
        // A module of any other implementation is ignored, and the current settings are left as
        // they are.
        if (!(module instanceof Module)) {
            return;
        }
        this.module = (Module)module;

        if (this.module.options != null) {
            for (Option option : this.module.options) {
                // An option with a null name or value is skipped, so its field keeps its previous
                // or default value.
                if (option.name == null || option.value == null) {
                    continue;
                }
                // Unknown option names pass through the switch without effect, and a repeated name
                // keeps its last value.
                switch (option.name) {
                    case "ShapeType":
                        this.type = option.value;
                        break;
                    case "ForeColor":
                        this.foreColor = option.value;
                        break;
                    case "BackColor":
                        this.backColor = option.value;
                        break;
                    case "StrokeColor":
                        this.strokeColor = option.value;
                        break;
                    case "StrokeWidth":
                        try {
                            // For example, "3" sets the width to 3, while "3px" throws and leaves
                            // the earlier value in place.
                            strokeWidth = Long.parseLong(option.value);
                        } catch (NumberFormatException ex) {
                            // ignore!
                        }
                        break;
                    case "DropShadowEffect":
                        shadow = option.value;
                        break;
                    case "BackgroundType":
                        backgroundType = option.value;
                        break;
                    case "SecondaryColor":
                        secondaryColor = option.value;
                        break;
                    case "Radius":
                        try {
                            radius = Long.parseLong(option.value);
                        } catch (NumberFormatException ex) {
                            // ignore!
                        }
                        break;
                    case "GradientAngle":
                        try {
                            gradientAngle = Long.parseLong(option.value);
                        } catch (NumberFormatException ex) {
                            // ignore!
                        }
                        break;
                }
            }
        }
        // Every initialize sends a new request.
        download();
    }

    public void dispose() {
        // Dispose of existing bitmap, if available
        Drawable drawable = getDrawable();
        // Only a bitmap drawable owns a bitmap that can be recycled; the view is cleared either
        // way.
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
        return module != null && module.name != null ? module.name : "ShapeView";
    }

    @Override
    public Playlist getPlaylist() {
        return this.module != null ? module.playlist : null;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        if (module != null && module.options != null) {
            // Returns an empty iterator when there is no module or no options, as after an
            // AttributeSet constructor.
            return module.options.iterator();
        }
        return Collections.emptyIterator();
    }

    @Override
    public ModuleType getType() {
        if (module != null && module.type != null) {
            try {
                // A type string that fromString rejects becomes UNKNOWN.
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
        // Always reports auto-start; setAutoStart does not change it.
        return true;
    }

    @Override
    public void setAutoStart(boolean autostart) {
        // Ignore!
    }

    @Override
    public boolean isStarted() {
        // Reports started while an image is shown.
        return getDrawable() != null;
    }

    @Override
    public void onDownloadFileCompleted(File file) {
        // If any check fails, the image is cleared instead of keeping an outdated shape.
        if (file != null && file.isDownloaded && file.getMediaFile() != null && file.getMediaFile().exists()) {
            // Dispose of existing bitmap, if available
            Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
                    // The old bitmap is recycled just before the new one replaces it.
                    bitmapDrawable.getBitmap().recycle();
                }
            }

            if (module != null && module.width > 0 && module.height > 0) {
                // The module size is passed as the decode target; the else branch decodes at full
                // size, which FIT_XY then stretches to the view.
                setImageBitmap(Utils.decodeSampledBitmapFromFile(file.getMediaFile(), module.width, module.height));
            } else {
                setImageBitmap(BitmapFactory.decodeFile(file.getMediaFile().getPath()));
            }
        } else {
            setImageDrawable(null);
        }
    }
}
