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
     * and strokeScale the line widths (1 = default). The flags add extras to the plain face: hour
     * numbers, the day of month, a sweeping second hand; or leave parts out: the second hand, the
     * ticks. faceColor fills the dial (0 = none); color draws ticks and hands.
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

        if (faceColor != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(faceColor);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius - stroke, paint);

        if (!hideTicks) {
            for (int i = 0; i < 60; i++) {
                boolean hour = i % 5 == 0;
                paint.setStrokeWidth(hour ? stroke * 2 : stroke);
                float outer = radius - stroke * 3;
                float inner = outer - (hour ? radius * 0.12f : radius * 0.05f);
                line(canvas, cx, cy, i * 6f, inner, outer);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        if (showNumbers) {
            paint.setTextSize(radius * 0.16f);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int h = 1; h <= 12; h++) {
                double a = Math.toRadians(h * 30);
                float r = radius * 0.68f;
                canvas.drawText(Integer.toString(h), cx + (float) (r * Math.sin(a)),
                        cy - (float) (r * Math.cos(a)) + paint.getTextSize() / 3, paint);
            }
        }
        if (showDate) {
            paint.setTextSize(radius * 0.14f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)),
                    cx + radius * 0.45f, cy + paint.getTextSize() / 3, paint);
        }

        float seconds = calendar.get(Calendar.SECOND)
                + (sweepSeconds ? calendar.get(Calendar.MILLISECOND) / 1000f : 0);
        float minutes = calendar.get(Calendar.MINUTE) + seconds / 60f;
        float hours = calendar.get(Calendar.HOUR) + minutes / 60f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke * 3);
        line(canvas, cx, cy, hours * 30f, 0, radius * 0.5f * sizeScale);
        paint.setStrokeWidth(stroke * 2);
        line(canvas, cx, cy, minutes * 6f, 0, radius * 0.75f * sizeScale);
        if (!hideSecondHand) {
            paint.setStrokeWidth(stroke);
            line(canvas, cx, cy, seconds * 6f, -radius * 0.1f, radius * 0.85f * sizeScale);
        }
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
