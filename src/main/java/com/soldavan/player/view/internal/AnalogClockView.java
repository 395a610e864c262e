/*
 * Draws an analog clock face showing the device time reported by the injected controller. Each
 * onClockUpdate copies that time into the Clock and invalidates the view, and the resulting onDraw
 * repaints the face centred in the view.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.soldavan.player.Clock;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.api.Controller;
import com.soldavan.player.view.ClockView;

import java.util.Date;

import javax.inject.Inject;

public class AnalogClockView extends View implements ClockView.OnClockUpdate {

    private final Clock clock;

    @Inject
    Controller controller;

    private final int color;

    public AnalogClockView(Context context, int color) {
        super(context);
        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
        clock = new Clock();
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        final float cx = w / 2f;
        final float cy = h / 2f;
        // For a 400 by 300 view the centre is (200, 150) and the radius is 150, so the face fits
        // the shorter side.
        final float radius = Math.min(cx, cy);
        clock.drawClock(canvas, cx, cy, radius, 1, 1, false, false, false, false, false,
                0, color);
    }

    @Override
    public void onClockUpdate() {
        Date deviceTime = controller.getDeviceTime();
        clock.setTime(deviceTime.getTime());
        invalidate();
    }

}
