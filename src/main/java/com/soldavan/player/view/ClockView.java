/*
 * Hosts one of three clock views chosen from module options and drives their refresh from a
 * main-looper timer. initialize reads color, clock type, format, font and shadow options, replaces
 * any earlier child and adds the new clock full size. start schedules a self-reposting runnable
 * that calls onClockUpdate when the child implements OnClockUpdate, at a rate set by the clock
 * type; stop and dispose cancel it.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.soldavan.player.MainActivity;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.view.internal.AnalogClockView;
import com.soldavan.player.view.internal.DigitalClockView;
import com.soldavan.player.view.internal.RealTimeClockView;

import java.util.Collections;
import java.util.Iterator;

public class ClockView extends LinearLayout implements RevelControl {

    private final Handler handler;
    protected Module module;

    enum ClockType {
        DIGITAL, ANALOG, REALTIME;
    }

    private ClockType clockType = ClockType.DIGITAL;
    private Runnable runnable;
    

    public ClockView(Context context, Module module) {
        super(context);
        this.module = module;


        // The main Looper makes the runnable touch views on the UI thread whichever thread builds
        // this view.
        handler = new Handler(Looper.getMainLooper());
        runnable = ()  -> {
            if (clock instanceof OnClockUpdate) {
                ((OnClockUpdate) clock).onClockUpdate();
            }

            // REALTIME keeps this 1 ms delay, so it re-posts almost continuously.
            long delay = 1L;
            switch (clockType) {
                case DIGITAL:
                    // Aligns to the next minute: if the time is 45000 ms into the minute, the
                    // delay is 60000 - 45000 = 15000 ms.
                    delay = 60 * 1000L - (MainActivity.getDeviceTimeInternal(null).getTime() % (60 * 1000L));
                    break;
                case ANALOG:
                    delay = 1000L;
                    break;
            }
            handler.postDelayed(runnable, delay);
        };


        setOrientation(LinearLayout.VERTICAL);


    }

    @Override
    public int getZIndex() {
        if (module != null) {
            return module.getSequence();
        } else {
            return 0;
        }
    }

    @Override
    public String getName() {
        if (module != null) {
            return module.getName();
        } else {
            return null;
        }
    }

    public Playlist getPlaylist() {
        if (module != null) {
            return module.getPlaylist();
        } else {
            return null;
        }
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        if (module != null && module.getOptions() != null) {
            return module.getOptions();
        } else {
            return Collections.emptyIterator();
        }
    }

    @Override
    public ModuleType getType() {
        if (module != null && module.getType() != null) {
            return ModuleType.fromString(module.getType());
        } else {
            return null;
        }
    }

    private View clock;

    @Override
    public void initialize(Module module) {
        this.module = module;
        Iterator<? extends Option> i = module.getOptions();
        // Defaults used for any option the module does not set.
        int color = Color.WHITE;
        String dateTimeFormat = "t";
        String fontFamily = "Arial";
        String effect = "";
        while (i.hasNext()) {
            Option option = i.next();
            String name = option.getName();
            String value = option.getValue();
            if ("ForeColor".equals(name)) {
                if (value != null && !value.isEmpty()) {
                    try {
                        // The option carries the hex digits without '#', e.g. "FF0000" becomes
                        // "#FF0000"; an unparseable value keeps the earlier color.
                        color = Color.parseColor("#" + value);
                    } catch (IllegalArgumentException ignore) {}
                }
            } else if ("ClockType".equals(name)) {
                if ("Analog".equals(value)) {
                    clockType = ClockType.ANALOG;
                } else if ("Digital".equals(value)) {
                    clockType = ClockType.DIGITAL;
                } else if ("Realtime".equals(value)) {
                    clockType = ClockType.REALTIME;
                }
            } else if ("DateTimeFormat".equals(name)) {
                // A null value replaces the default with null here and for FontFamily and
                // DropShadowEffect.
                dateTimeFormat = value;
            } else if ("FontFamily".equals(name)) {
                fontFamily = value;
            } else if ("DropShadowEffect".equals(name)) {
                effect = value;
            }
        }

        // Removed first so repeated initialize calls leave exactly one clock child.
        if (clock != null) {
            removeView(clock);
            clock = null;
        }


        switch (clockType) {
            case DIGITAL:
                clock = new DigitalClockView(getContext(), color, fontFamily,
                    dateTimeFormat, effect);
                break;
            case ANALOG:
                clock = new AnalogClockView(getContext(), color);
                break;
            case REALTIME:
            // Any other type falls back to the real-time clock.
            default:
                clock = new RealTimeClockView(getContext(), color, fontFamily,
                    dateTimeFormat, effect);
        }


        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        addView(clock, params);

    }

    @Override
    public void start()  {
        // Cleared first so repeated start calls never run two refresh loops; the first tick comes
        // after 30 ms.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 30);
    }



    @Override
    public void stop() {
        handler.removeCallbacks(runnable);
    }

    @Override
    public void dispose() {
        stop();
    }

    /**
     * Only a child implementing this is refreshed by the timer; a child that does not is never
     * updated by this class.
     */
    public interface OnClockUpdate {
        public void onClockUpdate();
    }

    @Override
    public boolean isAutoStart() {
        // Always true whatever start or stop did; setAutoStart below ignores its value.
        return true;
    }

    @Override
    public void setAutoStart(boolean value) {}

    @Override
    public boolean isStarted() {
        return true;
    }
}
