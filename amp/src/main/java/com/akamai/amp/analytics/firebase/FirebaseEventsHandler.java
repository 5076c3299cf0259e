/*
 * Forwards player, ad and caption callbacks to Firebase Analytics as named events. Each track
 * method first asks isBeaconAvailable whether the configured track-event list enables that event,
 * either directly or through its parent group. It then builds a bundle holding the session id and
 * a timestamp, then the global and per-group custom params, then the event's own params, and hands
 * it to doLogCustomEvent. init() must run first to obtain the FirebaseAnalytics instance and the
 * session id. cleanup() clears both, after which events and user properties are silently dropped
 * until init() runs again.
 */
package com.akamai.amp.analytics.firebase;

import android.os.Bundle;

import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.analytics.AnalyticsTracker;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.UUID;

/**
 *
 * Google Analytics events handler
 * <p>
 * This instance must be initialized with {@link #init()} before it can log any event.
 *
 */
public class FirebaseEventsHandler extends AnalyticsTracker<FirebaseTrackerData> implements AmpFirebaseAnalyticsTracker
{
    private static final String LOG_TAG = FirebaseEventsHandler.class.getSimpleName();

    public static final String VERSION = "9.10.4";

    /**
     * Created in init() and cleared in cleanup(); it tags every event bundle so events from one
     * session can be grouped.
     */
    private UUID sessionId;
    /**
     * Holds the custom params from the tracker data; after either constructor it is never null,
     * because initCustomParams substitutes an empty instance.
     */
    private AmpFirebaseCustomParams customParams;

    /**
     * Null before init() and after cleanup(); setUserProperty and doLogCustomEvent both test it,
     * so that is the only gate on sending.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseEventsHandler(FirebaseTrackerData data)
    {
        super(data, LOG_TAG, VERSION);

        initCustomParams();
    }

    public FirebaseEventsHandler(VideoPlayerView videoPlayerView, FirebaseTrackerData data)
    {
        super(videoPlayerView, data, LOG_TAG, VERSION);

        initCustomParams();
    }

    /**
     * Called by both constructors, so the track methods can call the custom-param getters without
     * a null check.
     */
    private void initCustomParams()
    {
        customParams = getData().getCustomParams();

        if (null == customParams) customParams = new AmpFirebaseCustomParams();
    }

    @Override
    public void init()
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getOwner());

        // Sets the inherited session flag at the same point the Firebase instance and session id
        // become available.
        isSessionInitialized = true;

        //A session unique ID
        sessionId = Utils.generateSessionId();

        //Set app info (platform, version)
        setUserProperty("ampPlatform", "Amp Android SDK player");
        // These calls come after mFirebaseAnalytics is assigned; setUserProperty ignores calls
        // while it is null, so moving them earlier would lose both properties.
        setUserProperty("ampVersion", VERSION);
    }

    @Override
    public void cleanup()
    {
        // After this, user properties and events are dropped until init() runs again.
        mFirebaseAnalytics = null;
        sessionId = null;
    }

    @Override
    public String getExternalLibVersion()
    {
        return "17.2.0";
    }

    @Override
    public void trackPlayRequestedEvent()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.PLAY))
        {
            // Passing PLAYBACK as the parent makes the playback group params merge in alongside
            // the global ones.
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampPlayRequest",customParams.getPlayRequestCustomParams());
        }
    }

    @Override
    public void trackStopPlaying()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.STOP))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampStop",customParams.getStopCustomParams());
        }
    }

    @Override
    public void trackPlayEvent()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.START))
        {
            // The delivery type is written into the bundle returned by the getter, after the start
            // custom params, so a custom "ampDeliveryType" key is replaced when a view is
            // attached.
            Bundle params = customParams.getStartCustomParams();
            // The delivery type is left out when no player view is attached, as with the
            // data-only constructor.
            if (null != mVideoPlayerView)
            {
                // For example, a live stream yields "live"; anything else yields "vod".
                String deliveryType = mVideoPlayerView.isLive() ? "live" : "vod";
                params.putString("ampDeliveryType",deliveryType);
            }
            logCustomEvent(AmpFirebaseEvent.PLAYBACK, "ampPlaybackStart",params);
        }
    }

    @Override
    public void trackResumeEvent()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.RESUME))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampResume",customParams.getResumeCustomParams());
        }
    }

    @Override
    public void trackPauseEvent()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.PAUSE))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampPause",customParams.getPauseCustomParams());
        }
    }

    @Override
    public void trackStartRebuffering()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.BUFFER_START))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampBufferingStart",customParams.getBufferStartCustomParams());
        }
    }

    @Override
    public void trackStopRebuffering()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.BUFFER_END))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampBufferingEnd",customParams.getBufferEndCustomParams());
        }
    }

    @Override
    public void trackSeekStarted()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.SEEK_START))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampSeekStarted",customParams.getSeekStartCustomParams());
        }
    }

    @Override
    public void trackSeekComplete()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.SEEK_END))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampSeekEnded",customParams.getSeekEndCustomParams());
        }
    }

    @Override
    public void trackError(String errorMessage)
    {
        if (isBeaconAvailable(AmpFirebaseEvent.ERROR))
        {
            // The superclass error handling runs only when the ERROR beacon is enabled, not on
            // every error.
            super.trackError(errorMessage);

            Bundle params = customParams.getErrorCustomParams();
            params.putString("ampErrorMessage",errorMessage);
            // Uses the overload without a parent, so only global custom params are merged, not
            // playback params; "ampErrorMessage" is applied last and wins over any custom key of
            // that name.
            logCustomEvent("ampError", params);
        }
    }

    @Override
    public void trackSendToBackground()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.ON_BACKGROUND))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampOnBackground",customParams.getOnBackgroundCustomParams());
        }
    }

    @Override
    public void trackSendToForeground()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.ON_FOREGROUND))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampOnForeground",customParams.getOnForegroundCustomParams());
        }
    }

    @Override
    public void trackABR()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.BITRATE_SWITCH))
        {
            Bundle params = customParams.getBitrateSwitchCustomParams();

            if (null != mVideoPlayerView)
            {
                // Read at the moment of the switch, so the logged value is the bitrate the view
                // reports after the change.
                long bitrate = mVideoPlayerView.getCurrentBitrate();
                params.putLong("ampBitrate",bitrate);
            }

            // Without a player view the event carries no "ampBitrate"; like errors, it gets only
            // global custom params.
            logCustomEvent("ampBitrateSwitch", params);
        }
    }

    @Override
    public void trackFinish()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.END))
        {
            logCustomEvent(AmpFirebaseEvent.PLAYBACK,"ampPlaybackEnd",customParams.getEndCustomParams());
        }
    }

    @Override
    public void trackAdsLoaded(AdsCount adCount)
    {
        if (isBeaconAvailable(AmpFirebaseEvent.AD_LOAD))
        {
            logCustomEvent(AmpFirebaseEvent.ADS,"ampAdLoaded",customParams.getAdsLoadCustomParams());
        }
    }

    @Override
    public void trackAdBreakStart()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.ADBREAK_START))
        {
            logCustomEvent(AmpFirebaseEvent.ADS,"ampAdBreakStart", customParams.getAdBreakStartCustomParams());
        }
    }

    @Override
    public void trackAdsStarted(AdsInfo adsInfo)
    {
        if (isBeaconAvailable(AmpFirebaseEvent.AD_START))
        {
            logCustomEvent(AmpFirebaseEvent.ADS,"ampAdStart",customParams.getAdStartCustomParams());
        }
    }

    @Override
    public void trackAdsPaused()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.AD_PAUSE))
        {
            logCustomEvent(AmpFirebaseEvent.ADS,"ampAdPaused",customParams.getAdPauseCustomParams());
        }
    }

    @Override
    public void trackAdsResumed()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.AD_RESUME))
        {
            logCustomEvent(AmpFirebaseEvent.ADS,"ampAdResume",customParams.getAdResumeCustomParams());
        }
    }

    @Override
    public void trackAdsEnded()
    {
         if (isBeaconAvailable(AmpFirebaseEvent.AD_END))
         {
             logCustomEvent(AmpFirebaseEvent.ADS,"ampAdEnd",customParams.getAdEndCustomParams());
         }
    }

    @Override
    public void trackAdBreakEnd()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.ADBREAK_END))
        {
            logCustomEvent(AmpFirebaseEvent.ADS, "ampAdBreakEnd", customParams.getAdBreakEndCustomParams());
        }
    }

    @Override
    public void trackAdsError(String errorMessage)
    {
        if (isBeaconAvailable(AmpFirebaseEvent.AD_ERROR))
        {
            super.trackAdsError(errorMessage);

            // A fresh bundle is built here, so no ad-error custom params are sent, only the
            // message plus the defaults.
            Bundle params = new Bundle();
            params.putString("ampErrorMessage", errorMessage);
            logCustomEvent("ampAdError", params);
        }
    }

    @Override
    public void trackSubtitlesDisabled()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.CAPTIONS_DISABLE))
        {
            logCustomEvent(AmpFirebaseEvent.CAPTIONS, "ampCaptionsDisabled", customParams.getCaptionsDisableCustomParams());
        }
    }

    @Override
    public void trackSubtitlesEnabled()
    {
        if (isBeaconAvailable(AmpFirebaseEvent.CAPTIONS_ENABLE))
        {
            logCustomEvent(AmpFirebaseEvent.CAPTIONS, "ampCaptionsEnabled", customParams.getCaptionsEnableCustomParams());
        }
    }

    @Override
    public void setUserProperty(String key, String value)
    {
        // Dropped without error when init() has not run or cleanup() has cleared the instance.
        if (null != mFirebaseAnalytics) mFirebaseAnalytics.setUserProperty(key, value);
    }

    @Override
    public void logCustomEvent(String key, Bundle params)
    {
        //These are default parameters of log event
        Bundle bundle = getDefaultLogBundle(null);

        // Merge order sets precedence: defaults first, then the event bundle, whose keys overwrite
        // defaults of the same name.
        appendParams(bundle,params);

        doLogCustomEvent(key, bundle);
    }

    @Override
    public void logCustomEvent(AmpFirebaseEvent parentType, String key, Bundle params)
    {
        //These are default parameters of log event
        Bundle bundle = getDefaultLogBundle(parentType);

        appendParams(bundle,params);

        doLogCustomEvent(key, bundle);
    }

    /**
     * Builds the custom part of the default bundle: global params first, then at most one group's
     * params chosen by parentType. Group keys overwrite global keys with the same name; a null
     * parentType, or a group that is not PLAYBACK, ADS or CAPTIONS, adds only the global params.
     */
    private Bundle appendMultiParams(AmpFirebaseEvent parentType)
    {
        Bundle params = new Bundle();

        if (null == customParams) return params;

        appendParams(params,customParams.getGlobalCustomParams());

        if (null != parentType)
        {
            // Comparing ordinals of the same enum type gives the same result as comparing the
            // constants directly.
            if (parentType.ordinal() == AmpFirebaseEvent.PLAYBACK.ordinal())
            {
                appendParams(params,customParams.getPlaybackCustomParams());
            }
            else if (parentType.ordinal() == AmpFirebaseEvent.ADS.ordinal())
            {
                appendParams(params,customParams.getAdsCustomParams());
            }
            else if (parentType.ordinal() == AmpFirebaseEvent.CAPTIONS.ordinal())
            {
                appendParams(params,customParams.getCaptionsCustomParams());
            }
        }

        return params;
    }

    private void appendParams(Bundle defaultBundle, Bundle extraBundle)
    {
        // A null or empty extra bundle leaves the target untouched, so getters that return nothing
        // are harmless.
        if (null == extraBundle || extraBundle.isEmpty()) return;

        defaultBundle.putAll(extraBundle);
    }

    private void doLogCustomEvent(String key, Bundle bundle)
    {
        // Final send point shared by both logCustomEvent overloads.
        if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent(key, bundle);
    }

    //Create default parameters bundle
    private Bundle getDefaultLogBundle(AmpFirebaseEvent parentType)
    {
        Bundle params = new Bundle();
        // sessionId is set only by init() and cleared by cleanup(). Outside that window the event
        // is dropped by the null check in doLogCustomEvent.
        params.putString("ampSessionId", String.valueOf(sessionId));
        // Milliseconds since the Unix epoch, taken when the bundle is built, not when Firebase
        // sends it.
        params.putLong("ampTimestamp", System.currentTimeMillis());

        //Append all custom parameters if exists
        params.putAll(appendMultiParams(parentType));

        return params;
    }

    /**
     * Returns true when the track-event list from the tracker data contains the selected event, or
     * contains the constant its parentType field refers to. For example, a list holding only a
     * group constant enables every event whose parentType is that group.
     */
    private boolean isBeaconAvailable(AmpFirebaseEvent selectedEvent)
    {
        AmpFirebaseEvent[] events = getData().getTrackEvents();

        // A missing or empty list disables every event, so nothing is logged until track events
        // are configured.
        if ((null == events) || (0 == events.length)) return false;

        for (AmpFirebaseEvent event : events)
        {
            if (selectedEvent.ordinal() == event.ordinal())
            {
                return true;
            }

            // Checked on every pass, so the loop stops at the first entry that matches either the
            // event or its parent, regardless of list order.
            if (selectedEvent.parentType.ordinal() == event.ordinal())
            {
                return true;
            }
        }

        return false;
    }
}
