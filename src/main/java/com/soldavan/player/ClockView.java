/*
 * A layout that hosts one clock child, chosen by the module's ClockType option, and refreshes it
 * with a runnable that posts itself again. initialize reads the options, builds an analog, digital
 * or real-time clock view and adds it full size. start posts the first update and stop cancels
 * pending updates. The runnable uses the clock built in initialize, so initialize must come before
 * start.
 */
package com.soldavan.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.util.Iterator;

public class ClockView extends LinearLayout implements RevelControl {

    protected com.soldavan.player.api.Module module;
    /**
     * Stays DIGITAL unless a ClockType option says otherwise.
     */
    private ClockType clockType = ClockType.DIGITAL;
    enum ClockType { DIGITAL, ANALOG, REALTIME };

    final Handler h = new Handler();
    private Handler handler;
    private Runnable runnable;

    public ClockView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = module;

        handler = new Handler();
        // Each pass casts the clock to OnClockUpdate, so every clock view used here must implement
        // it. For the digital delay: at device time 12:00:45.300, getTime() % 60000 is 45300, so
        // the next update comes 14700 ms later, on the minute.
        runnable = () -> {
            ((OnClockUpdate)clock).onClockUpdate();
            // Reposts after each update: 1000 ms for analog, until the device time's next minute
            // for digital, 1 ms for realtime. The gap is this delay plus the update time.
            handler.postDelayed(runnable, clockType == ClockType.ANALOG ? 1000 : clockType == ClockType.DIGITAL ? 60000 - MainActivity.getDeviceTimeInternal(null).getTime() % 60000 : 1);
        };

        setOrientation(LinearLayout.VERTICAL);
    }

    private View clock;

    public interface OnClockUpdate
    {
         void onClockUpdate();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Defaults are white text, format "t", Arial, and no shadow. An option that is missing
        // keeps its default.
        Iterator<? extends Option> iterator = module.getOptions();

        int foreColor = Color.WHITE;
        String dateTimeFormat = "t", fontFamily = "Arial", shadowEffect ="";

        while(iterator.hasNext()) {
            Option option = iterator.next();
            if("ForeColor".equals(option.getName())) {
                // The colour is given as hex without '#', which is added here; an empty value
                // keeps white.
                if(!"".equals(option.getValue()))
                    foreColor = Color.parseColor("#" + option.getValue());
            }
            else if("ClockType".equals(option.getName()))
                clockType = "Analog".equals(option.getValue())
                        ? ClockType.ANALOG
                        : "Digital".equals(option.getValue()) ? ClockType.DIGITAL : ClockType.REALTIME;
            else if("DateTimeFormat".equals(option.getName()))
                dateTimeFormat = option.getValue();
            else if("FontFamily".equals(option.getName()))
                fontFamily = option.getValue();
            else if("DropShadowEffect".equals(option.getName()))
                shadowEffect = option.getValue();
        }
        // The analog clock takes only the colour. The digital and real-time clocks also take the
        // font, format and shadow.
        if(clockType == ClockType.ANALOG) clock = new AnalogClockView(getContext(), foreColor);
        else if(clockType == ClockType.DIGITAL) clock = new DigitalClockView(getContext(), foreColor, fontFamily, dateTimeFormat, shadowEffect);
        else clock = new RealTimeClockView(getContext(), foreColor, fontFamily, dateTimeFormat, shadowEffect);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(clock, params);
    }

    @Override
    public void start() {
        // The first update comes 30 ms after start, and after that the runnable sets its own pace.
        handler.postDelayed(runnable, 30);
    }

    @Override
    public void stop() {
        // Removes every pending post of the runnable, which stops the chain.
        handler.removeCallbacks(runnable);
    }

    @Override
    public int getZIndex() {
        return module.getSequence();
    }

    @Override
    public String getName() {
        return module.getName();
    }

    @Override
    public Playlist getPlaylist() {
        return module.getPlaylist();
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.getOptions();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
    }

    @Override
    public boolean isAutoStart() {
        // Always reports auto-start, and setAutoStart has no effect.
        return true;
    }

    @Override
    public void setAutoStart(boolean value) {

    }

    @Override
    public boolean isStarted() {
        return true;
    }
}
