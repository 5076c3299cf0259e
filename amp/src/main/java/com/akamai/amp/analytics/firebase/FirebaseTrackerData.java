package com.akamai.amp.analytics.firebase;

import com.akamai.amp.config.data.GenericData;

/**
 * Settings of the Firebase tracker: the events it logs (an event, or a category for all the
 * events under it) and the custom parameters sent with them.
 */
public class FirebaseTrackerData extends GenericData {

    private AmpFirebaseEvent[] trackEvents;
    private AmpFirebaseCustomParams customParams;

    /**
     * @param trackEvents the events to log; none logs nothing
     */
    public FirebaseTrackerData(AmpFirebaseEvent... trackEvents) {
        this.trackEvents = trackEvents;
    }

    public AmpFirebaseEvent[] getTrackEvents() {
        return trackEvents;
    }

    public AmpFirebaseCustomParams getCustomParams() {
        return customParams;
    }

    public void setCustomParams(AmpFirebaseCustomParams customParams) {
        this.customParams = customParams;
    }
}
