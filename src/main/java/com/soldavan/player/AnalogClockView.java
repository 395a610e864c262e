/*
 * Draws an analog clock in the given colour, centred in the view; onClockUpdate loads the current
 * device time into the Clock and invalidates, so the next onDraw shows that time.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class AnalogClockView extends View implements ClockView.OnClockUpdate {
	private Clock clock = new Clock();
	private int color;
	
	public AnalogClockView(Context context, int color) {
		super(context);
		this.color = color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		
		float x = w / 2F;
		float y = h / 2F;
		
		// The radius is half the shorter side, e.g. a 400x300 view gives centre (200, 150) and
		// radius 150.
		float r = Math.min(x, y);

		clock.drawClock(canvas, //
				x, //
				y, //
				r, //
				1.0f, 1.0f, //
				false, false, false, //
				false, false, 0, color);
	}

	@Override
	public void onClockUpdate() {
		clock.setTime(MainActivity.getDeviceTimeInternal(null).getTime());
		invalidate();
	}
}
