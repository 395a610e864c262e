/*
 * Builds the ad request for one module and content source from the globally stored network
 * settings. newRequest fills in the network id, API key, device registration key, current time and
 * a single display area derived from the module. For sources of type VistarMediaEx it then reads
 * overrides from the source's JSON value. It returns null when the settings are missing.
 */
package com.soldavan.player.vistarmedia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldavan.player.MainActivity;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Source;
import com.soldavan.player.json.VistarMedia;
import com.soldavan.player.json.VistarSource;
import com.soldavan.player.vistarmedia.api.models.AdRequest;
import com.soldavan.player.vistarmedia.api.models.DisplayArea;

import java.util.Arrays;

public class RequestBuilder {

    public static AdRequest newRequest(final Module module, final Source source) {
        // With no stored ad network settings no request is built at all, so callers must handle
        // null.
        if (!MainActivity.Globals.containsKey("VistarMedia"))
            return null;
        final VistarMedia vistarMedia = (VistarMedia)MainActivity.Globals.get("VistarMedia");
        final AdRequest request = new AdRequest()
                .withNetworkId(vistarMedia.networkId)
                .withApiKey(vistarMedia.apiKey)
                .withDeviceId(MainActivity.RegistrationKey)
                .withDirectConnection(false)
                .withDisplayTime(System.currentTimeMillis() / 1000L)
                .withDisplayArea(Arrays.asList(
                        RequestBuilder.getDisplayArea(module)
                ))
                .withVenueId(source.value);
        if (source.type.equals("VistarMediaEx") && source.value != null) {
            final Gson gson = new GsonBuilder().create();
            final VistarSource vistarSource = gson.fromJson(source.value, VistarSource.class);
            // JSON that parses to null leaves the request with its defaults.
            if (vistarSource == null) return request;
            if (vistarSource.venueId != null) request.withVenueId(vistarSource.venueId);
            for (final DisplayArea a : request.getDisplayArea()) {
                // Skips the null area produced for unsupported module types.
                if (a == null) continue;
                if (vistarSource.allowAudio != null) a.withAllowAudio(vistarSource.allowAudio);
                // The durations are copied without a null check, unlike allowAudio, which is
                // changed only when present.
                a.withMinDuration(vistarSource.minDuration);
                a.withMaxDuration(vistarSource.maxDuration);
                a.withStaticDuration(vistarSource.staticDuration);
            }
        }
        return request;
    }

    private static DisplayArea getDisplayArea(Module m) {
        // Gallery areas accept video and allow audio. Image areas accept only still images and
        // have audio off.
        if (m.type.equals("Gallery")) {
            return new DisplayArea()
                    .withId(m.name)
                    .withWidth(m.width)
                    .withHeight(m.height)
                    .withAllowAudio(true)
                    .withSupportedMedia(Arrays.asList(new String[]{"image/jpeg", "image/gif", "image/png", "video/mp4"}));
        } else if (m.type.equals("Image")) {
            return new DisplayArea()
                    .withId(m.name)
                    .withWidth(m.width)
                    .withHeight(m.height)
                    .withAllowAudio(false)
                    .withSupportedMedia(Arrays.asList(new String[]{"image/jpeg", "image/gif", "image/png"}));
        } else {
            return null;
        }
    }
}
