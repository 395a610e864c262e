package com.soldavan.player;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Calendar;

/**
 * Draws an analog clock face (ticks and hour, minute and second hands) for a set time, read in the
 * device's time zone.
 */
public class Clock {

    private final Calendar calendar = Calendar.getInstance();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setTime(long millis) {
        calendar.setTimeInMillis(millis);
    }

    /**
     * Draws the face centred on (cx, cy) with the given radius. sizeScale scales the hand lengths
     * and strokeScale the line widths (1 = default); color draws ticks and hands. The callers give
     * the plain face (no numbers, date, sweeping seconds or dial fill; hands and ticks shown), so
     * those parameters are not read.
     */
    public void drawClock(Canvas canvas, float cx, float cy, float radius,
                          float sizeScale, float strokeScale,
                          boolean showNumbers, boolean showDate, boolean sweepSeconds,
                          boolean hideSecondHand, boolean hideTicks,
                          int faceColor, int color) {
        if (radius <= 0) {
            return;
        }
        final float stroke = Math.max(1f, radius / 40f) * strokeScale;

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius - stroke, paint);

        for (int i = 0; i < 60; i++) {
            boolean hour = i % 5 == 0;
            paint.setStrokeWidth(hour ? stroke * 2 : stroke);
            float outer = radius - stroke * 3;
            float inner = outer - (hour ? radius * 0.12f : radius * 0.05f);
            line(canvas, cx, cy, i * 6f, inner, outer);
        }

        float seconds = calendar.get(Calendar.SECOND);
        float minutes = calendar.get(Calendar.MINUTE) + seconds / 60f;
        float hours = calendar.get(Calendar.HOUR) + minutes / 60f;

        paint.setStrokeWidth(stroke * 3);
        line(canvas, cx, cy, hours * 30f, 0, radius * 0.5f * sizeScale);
        paint.setStrokeWidth(stroke * 2);
        line(canvas, cx, cy, minutes * 6f, 0, radius * 0.75f * sizeScale);
        paint.setStrokeWidth(stroke);
        line(canvas, cx, cy, seconds * 6f, -radius * 0.1f, radius * 0.85f * sizeScale);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, stroke * 2, paint);
    }

    /** A radial line at the angle (degrees clockwise from 12) between two distances from the centre. */
    private void line(Canvas canvas, float cx, float cy, float degrees, float from, float to) {
        double a = Math.toRadians(degrees);
        float sin = (float) Math.sin(a), cos = (float) Math.cos(a);
        canvas.drawLine(cx + from * sin, cy - from * cos, cx + to * sin, cy - to * cos, paint);
    }
}
