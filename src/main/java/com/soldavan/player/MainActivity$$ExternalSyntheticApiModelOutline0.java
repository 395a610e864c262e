/*
 * Static factories that wrap constructors of Notification.Builder with a channel,
 * NotificationChannel and WifiNetworkSuggestion.Builder. These platform types exist only from
 * Android 8.0 and 10 on, so callers must check the SDK level first.
 */
package com.soldavan.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.net.wifi.WifiNetworkSuggestion;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static WifiNetworkSuggestion.Builder createWifiNetworkSuggestionBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}
