/*
 * Displays the device time reported by the injected Controller as text, refreshed whenever
 * onClockUpdate is called, in the color and font given to the constructor.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

import com.soldavan.player.api.Controller;

import java.util.Date;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RealTimeClockView extends AppCompatTextView implements ClockView.OnClockUpdate {

    @Inject Controller controller;

    private DateTimeFormatter formatter;
    private String color;
    private String font;
    private String shadow;

    public RealTimeClockView(Context context, int foreColor, String font, String timeFormat, String shadow) {
        super(context);
        ((PlayerApplication) context.getApplicationContext()).
                getNetComponent().inject(this);

        // Integer.toHexString gives lowercase hex without leading zeros, so opaque red becomes
        // ffff0000.
        this.color = Integer.toHexString(foreColor);
        this.font = font;
        this.shadow = shadow;
        setTextColor(foreColor);
        setTypeface(Typeface.create(font, Typeface.NORMAL));
        setTextSize(20);
        // A fixed pattern: year, month and day, then 24-hour time down to milliseconds.
        formatter = DateTimeFormat.forPattern("yyyy MM dd HH:mm:ss.SSS");
    }

    @Override
    public void onClockUpdate() {
        // With no controller the text is left unchanged.
        if (controller != null) {
            Date currentDate = controller.getDeviceTime();
            setText(formatter.print(new DateTime(currentDate)));
        }
    }
}
