/*
 * Each onClockUpdate reads the injected controller's device time, formats it with the formatter
 * picked from the format code, and asks the service's Render/Text endpoint for an image of that
 * text at this view's size. The image is loaded into this view. Injection in the constructor must
 * finish before any update, because the update reads controller.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.widget.AppCompatImageView;

import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.api.Controller;
import com.soldavan.player.view.ClockView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows the controller's device time as an image rendered by the service, refreshed on each clock
 * update.
 */
public class DigitalClockView extends AppCompatImageView implements ClockView.OnClockUpdate {
    private DateTimeFormatter formatter;
    private String color, font, shadow;
    @Inject
    Controller controller;

    public DigitalClockView(Context context, int foreColor, String fontFamily, String dateTimeFormat, String shadowEffect) {
        super(context);
        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
        // The colour becomes lowercase hex of the ARGB int, alpha first: Color.WHITE gives
        // "ffffffff".
        color = Integer.toHexString(foreColor);
        font = fontFamily;
        shadow = shadowEffect;
        Map<String, DateTimeFormatter> formats = new HashMap<>();
        formats.put("t", DateTimeFormat.shortTime());
        formats.put("T", DateTimeFormat.mediumTime());
        formats.put("d", DateTimeFormat.shortDate());
        formats.put("M", DateTimeFormat.forPattern("MMMM d"));
        formats.put("D", DateTimeFormat.fullDate());
        // "f" uses the full date style with the short time style.
        formats.put("f", DateTimeFormat.forStyle("FS"));
        // Supported codes are t, T, d, M, D and f. Any other code falls back to t, the clock's
        // default format.
        formatter = formats.get(dateTimeFormat);
        if (formatter == null) {
            formatter = formats.get("t");
        }
    }

    @Override
    public void onClockUpdate() {
        Date deviceTime = controller.getDeviceTime();
        String time = formatter.print(new DateTime(deviceTime));
        // Width and height are the view's current size, which is 0 before layout. Text, font and
        // shadow are URI-encoded, and the background is left empty.
        String path = MainActivity.RevelServiceUrl + "/Render/Text?text=" + Uri.encode(time) + "&w=" + getWidth() + "&h=" + getHeight() + "&font=" + Uri.encode(font) + "&fg=" + color + "&bg=&shdw=" + Uri.encode(shadow);
        DownloadImageTask2 task = new DownloadImageTask2.Builder(getContext())
                .view(this)
                .cached(false)
                .url(path).build();
        task.execute();
    }
}
