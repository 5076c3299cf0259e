package com.akamai.amp.analytics.adobeexperienceplatform;

import android.app.Application;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.Signal;
import com.akamai.amp.config.data.experienceplatform.ExperiencePlatformData;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;

import java.util.TimeZone;

/**
 * Akamai extension for the AEP Media Mobile Core Android Extension.
 *
 */
public class AdobeExperience {

    private static final String LOG_TAG = AdobeExperience.class.getSimpleName();

    /**
     * External version.
     */
    public static final String VERSION = "9.10.4";

    public static final String EXTERNAL_SDK = "AdobeVideoHeartbeatSDK";
    /** Default AdBreak name */
    public static final String DEFAULT_AD_BREAK_NAME = "AD_BREAK";
    /** Client-set TimeZone */
    private static TimeZone parameterizedTimeZone;

    /**
     * Creates a tracker to stream dummy content.
     *
     * @param data instance of {@link ExperiencePlatformData}
     * @return a valid tracker.
     */
    public static AmpAdobeExperienceAnalyticsTracker create(ExperiencePlatformData data) {
        return new AdobeExperienceEventsHandler(data);
    }

    /**
     * Creates a tracker to play real content.
     *
     * @param videoPlayerView a valid video player
     * @param data instance of {@link ExperiencePlatformData}
     * @return a valid tracker.
     */
    public static AmpAdobeExperienceAnalyticsTracker create(
            VideoPlayerView videoPlayerView,
            ExperiencePlatformData data) {

        return new AdobeExperienceEventsHandler(videoPlayerView, data);
    }

    /**
     * Returns the client-set TimeZone
     * @return the client-set TimeZone; null is possible
     */
    public static TimeZone getTimeZone() {
        // Null means no zone was set. getPlayheadPositionForLive passes this value unchanged to
        // getSecondsSinceMidnight, so every live playhead depends on it.
        return parameterizedTimeZone;
    }

    /**
     * Parameterize an existing TimeZone to calculate the seconds since midnight.
     * @param tz a java.util.TimeZone object or null
     */
    public static void setTimeZone(TimeZone tz) {
        // Stored statically, so it affects every tracker in the process, including ones already
        // created, because they read it at each live playhead query.
        parameterizedTimeZone = tz;
        LogManager.log(LOG_TAG, "Setting java.util.TimeZone: " + tz);
        // Both values are logged so the set zone can be compared with the device zone.
        LogManager.log(LOG_TAG, "Seconds since midnight: Using the above TimeZone ("
                + Utils.Time.getSecondsSinceMidnight(tz) + ")");
        LogManager.log(LOG_TAG, "Seconds since midnight: Using the Local TimeZone ("
                + Utils.Time.getSecondsSinceMidnightInLocalTimeZone() + ")");
    }

    // -- AEP -- //

    /**
     * Must be called when the <code>Application.onCreate()</code> method is called.
     *
     * @param app instance of the Android Application object
     * @param launchEnvironmentFileID the Launch App environment file ID
     * @param appID the Analytics App ID
     */
    public static void onApplicationCreate(Application app, String launchEnvironmentFileID, String appID) {
        LogManager.log(LOG_TAG, "Invoked AdobeHeartbeat.onApplicationCreate() with "
                + "Application " + app);
        LogManager.log(LOG_TAG, "launchEnvironmentFileID " + launchEnvironmentFileID);
        LogManager.log(LOG_TAG, "appID " + appID);

        // The Application is handed to MobileCore before any extension is registered or the core
        // is started.
        MobileCore.setApplication(app);
        // Verbose AEP logging is forced for every app that calls this.
        MobileCore.setLogLevel(LoggingMode.VERBOSE);

        try {
            Media.registerExtension();
            Analytics.registerExtension();
            Identity.registerExtension();
            Lifecycle.registerExtension();
            Signal.registerExtension();

            // The core is first configured with the Launch environment file ID.
            MobileCore.configureWithAppID(launchEnvironmentFileID);
            MobileCore.start(new AdobeCallback() {
                @Override
                public void call(Object o) {

                    // re-configure with the Analytics App ID
                    LogManager.log(LOG_TAG, "AEP Mobile SDK is initialized");

                    // Runs only after start() calls back, so the configuration left in effect is
                    // the one for appID.
                    MobileCore.configureWithAppID(appID);
                }
            });
        } catch (InvalidInitException e) {
            // The exception is only logged and never rethrown. Tracker init() later reports the
            // problem as an IllegalStateException if no tracker can be created.
            LogManager.error(LOG_TAG, e);
        }


        LogManager.log(LOG_TAG, "Called com.akamai.amp.analytics.adobeexperienceplatform.adobeheartbeat.onApplicationCreate()"
                + " with Application " + app);
    }
}
