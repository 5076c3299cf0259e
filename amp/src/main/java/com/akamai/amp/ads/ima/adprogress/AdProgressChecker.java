package com.akamai.amp.ads.ima.adprogress;

import android.os.SystemClock;

import com.akamai.amp.ads.ima.IMAAdsPlugin;
import com.akamai.amp.utils.LogManager;

/**
 * Watches the progress reports of the playing ad. When the same ad reports the same position for
 * longer than {@link #STUCK_TIMEOUT_MS}, the ad is taken as stuck: the error message is kept and
 * the plugin is asked to end the ad through {@link IMAAdsPlugin#forceError()}.
 */
public class AdProgressChecker {

    private static final String TAG = AdProgressChecker.class.getSimpleName();
    /** How long, in milliseconds, an ad may report the same position. */
    public static final long STUCK_TIMEOUT_MS = 8000;

    private final IMAAdsPlugin plugin;
    private AdProgressData lastData;
    private long unchangedSince;
    private String errorMessage;

    public AdProgressChecker(IMAAdsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks one progress report; a new ad or a moved position starts the watch again.
     */
    public void checkAdProgress(AdProgressData data) {
        long now = SystemClock.uptimeMillis();
        if (lastData == null || !sameAd(lastData, data) || lastData.getCurrentTime() != data.getCurrentTime()) {
            lastData = data;
            unchangedSince = now;
            return;
        }
        if (now - unchangedSince >= STUCK_TIMEOUT_MS) {
            errorMessage = "Ad " + data.getAdId() + " is stuck at " + data.getCurrentTime() + " of "
                    + data.getDuration() + " seconds for " + (now - unchangedSince) + " ms";
            LogManager.error(TAG, errorMessage);
            lastData = null;
            plugin.forceError();
        }
    }

    /**
     * @return the message of the last stuck ad, or null when no ad got stuck
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    private static boolean sameAd(AdProgressData a, AdProgressData b) {
        return a.getAdId() == null ? b.getAdId() == null : a.getAdId().equals(b.getAdId());
    }
}
