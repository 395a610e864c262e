/*
 * Shows the Controller's device time as text, formatted to milliseconds, and refreshes it each
 * time onClockUpdate is called. The Controller is injected from the application's network
 * component in the constructor. The constructor fixes colour, typeface and a 20 text size.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

import com.soldavan.player.PlayerApplication;
import com.soldavan.player.api.Controller;
import com.soldavan.player.view.ClockView;

import java.util.Date;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RealTimeClockView extends AppCompatTextView implements ClockView.OnClockUpdate {
    private final DateTimeFormatter formatter;
    private final String color;
    private final String font;
    private final String shadow;
    /**
     * Assigned during construction by the injection call; package-private so the members injector
     * can set it.
     */
    @Inject
    Controller controller;

    public RealTimeClockView(Context context, int color, String font,
                             String align, String shadow) {
        super(context);
        ((PlayerApplication) (context.getApplicationContext())).getNetComponent().inject(this);
        // The colour is also stored as a hex string, e.g. 0xFFFF0000 becomes "ffff0000".
        this.color = Integer.toHexString(color);
        this.font = font;
        this.shadow = shadow;
        setTextColor(color);
        setTypeface(Typeface.create(font, Typeface.NORMAL));
        setTextSize(20.0f);

        // Year, month and day separated by spaces, then 24-hour time with milliseconds.
        formatter = DateTimeFormat.forPattern("yyyy MM dd HH:mm:ss.SSS");
    }

    @Override
    public void onClockUpdate() {
        // Reads the field once into a local so the null check and the call use the same reference.
        Controller ctl = controller;
        if (ctl != null) {
            Date device_time = ctl.getDeviceTime();
            setText(formatter.print(new DateTime(device_time)));
        }
    }
}
