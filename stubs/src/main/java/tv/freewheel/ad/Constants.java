/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad;

import tv.freewheel.ad.interfaces.IConstants;

/** Stand-in: the names used by this stand-in for events, info keys, ad units and parameters. */
public class Constants implements IConstants {
    public String EVENT_REQUEST_COMPLETE() { return "requestComplete"; }
    public String EVENT_SLOT_STARTED() { return "slotStarted"; }
    public String EVENT_SLOT_ENDED() { return "slotEnded"; }
    public String EVENT_AD_IMPRESSION() { return "adImpression"; }
    public String EVENT_AD_IMPRESSION_END() { return "adImpressionEnd"; }
    public String EVENT_AD_STARTED() { return "adStarted"; }
    public String EVENT_ERROR() { return "error"; }
    public String EVENT_AD_BUFFERING_START() { return "adBufferingStart"; }
    public String EVENT_AD_BUFFERING_END() { return "adBufferingEnd"; }
    public String EVENT_AD_RESUME() { return "adResume"; }
    public String EVENT_AD_CLICK() { return "adClick"; }
    public String EVENT_ACTIVITY_STATE_CHANGED() { return "activityStateChanged"; }
    public String INFO_KEY_SUCCESS() { return "success"; }
    public String INFO_KEY_MESSAGE() { return "message"; }
    public String INFO_KEY_SLOT_CUSTOM_ID() { return "slotCustomId"; }
    public String INFO_KEY_AD_ID() { return "adId"; }
    public String ADUNIT_PREROLL() { return "preroll"; }
    public String ADUNIT_MIDROLL() { return "midroll"; }
    public String ADUNIT_POSTROLL() { return "postroll"; }
    public String PARAMETER_CLICK_DETECTION() { return "clickDetection"; }
}
