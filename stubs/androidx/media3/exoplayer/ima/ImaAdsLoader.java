/*
 * Stand-in for media3's IMA extension (androidx.media3:media3-exoplayer-ima, not served here): an
 * AdsLoader that loads no ads. It reports every ad request as failed (to the ad error listener and
 * to the media source), with an empty ad schedule, so the content plays on without ads.
 */
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;

    private ImaAdsLoader(Builder builder) {
        this.adErrorListener = builder.adErrorListener;
    }

    public static final class Builder {
        private AdErrorEvent.AdErrorListener adErrorListener;
        private AdEvent.AdEventListener adEventListener;
        private long vastLoadTimeoutMs, mediaLoadTimeoutMs;
        private boolean debugModeEnabled;

        public Builder(Context context) {
        }

        public Builder setDebugModeEnabled(boolean enabled) {
            this.debugModeEnabled = enabled;
            return this;
        }

        public Builder setVastLoadTimeoutMs(int timeoutMs) {
            this.vastLoadTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int timeoutMs) {
            this.mediaLoadTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            this.adErrorListener = listener;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            this.adEventListener = listener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    /**
     * Unlike media3's ImaAdsLoader, which requests the ad tag through the IMA SDK, this stub never
     * requests anything. It posts one failure for all ads with an empty schedule and calls only
     * the error listener. The context, debug flag, timeouts and ad event listener given to the
     * Builder are never used.
     */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        final AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
                "No IMA ads loader in this build: " + adTagDataSpec.uri);
        handler.post(() -> {
            eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
            eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(new IOException(error)), adTagDataSpec);
            if (adErrorListener != null) {
                adErrorListener.onAdError(new AdErrorEvent() {
                    @Override
                    public AdError getError() {
                        return error;
                    }

                    @Override
                    public Object getUserRequestContext() {
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }
}
