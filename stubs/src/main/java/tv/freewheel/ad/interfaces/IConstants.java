/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

/** Stand-in: names of events, info keys, ad units and parameters, and the SDK's enums. */
public interface IConstants {
    enum ActivityState { STARTED, RESUMED, PAUSED, STOPPED, RESTARTED }

    enum VideoState { PLAYING, PAUSED, COMPLETED }

    enum IdType { CUSTOM }

    enum VideoAssetDurationType { EXACT }

    enum VideoAssetAutoPlayType { ATTENDED }

    enum ParameterLevel { GLOBAL }

    enum TimePositionClass { PREROLL, MIDROLL, POSTROLL }

    String EVENT_REQUEST_COMPLETE();

    String EVENT_SLOT_STARTED();

    String EVENT_SLOT_ENDED();

    String EVENT_AD_IMPRESSION();

    String EVENT_AD_IMPRESSION_END();

    String EVENT_AD_STARTED();

    String EVENT_ERROR();

    String EVENT_AD_BUFFERING_START();

    String EVENT_AD_BUFFERING_END();

    String EVENT_AD_RESUME();

    String EVENT_AD_CLICK();

    String EVENT_ACTIVITY_STATE_CHANGED();

    String INFO_KEY_SUCCESS();

    String INFO_KEY_MESSAGE();

    String INFO_KEY_SLOT_CUSTOM_ID();

    String INFO_KEY_AD_ID();

    String ADUNIT_PREROLL();

    String ADUNIT_MIDROLL();

    String ADUNIT_POSTROLL();

    String PARAMETER_CLICK_DETECTION();
}
