package com.akamai.amp.ads.ima;

import com.akamai.amp.ads.IAdsPlugin;
import com.akamai.amp.ads.ima.adprogress.AdProgressChecker;
import com.akamai.amp.media.networking.IAutoRecoveryCallback;
import com.akamai.amp.plugins.VideoBasedPlugin;
import com.akamai.amp.utils.LogManager;
import com.google.ads.interactivemedia.v3.api.Ad;

import java.util.Map;

/**
 * What the IMA ads plugins share, for client-side ads ({@link AmpIMAManager}) and for server-side
 * streams ({@link AmpDAIManager}).
 */
public interface IMAAdsPlugin extends IAdsPlugin {

    /**
     * Ends the playing ad through the ad error path, with the message of the
     * {@link AdProgressChecker}.
     */
    void forceError();

    /** @return the checker that watches the progress of the playing ad */
    AdProgressChecker getAdProgressChecker();

    /** @return the callback the container calls when it recovers the playback by itself */
    IAutoRecoveryCallback getAutoRecoveryCallback();

    /** Sets the parameters added to the ad request. */
    void setAdTagParameters(Map<String, String> adParams);

    Map<String, String> getAdTagParemeters();

    /** Sets where the plugin writes its ad log lines. */
    void setLog(LogManager.Logs aLog);

    /** Writes a line to the ad log set by {@link #setLog}. */
    void log(String message);

    void clearEventsListener();

    /** Whether the content resumes by itself when the ads end (true by default). */
    void setResumeVideoAutomatically(boolean value);

    /** @return the ad loaded or playing last, or null */
    Ad getLatestAd();

    boolean isAdPlaying();

    boolean isAdStarted();

    void setAdsEnabled(boolean value);

    /** Call from the activity's onResume. */
    void onResume(boolean isPlaying);

    /** Call from the activity's onPause. */
    void onPause();

    void pauseAd();

    void resumeAd();

    /**
     * An IMA plugin that plays its ads over the content, so that the controls overlay can pause
     * and resume them.
     */
    interface IMAVideoBasedPlugin extends IMAAdsPlugin, VideoBasedPlugin {
    }
}
