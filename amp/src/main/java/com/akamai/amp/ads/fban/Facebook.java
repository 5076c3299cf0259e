package com.akamai.amp.ads.fban;

import java.util.ArrayList;
import java.util.List;

/**
 * Static factory. Each overload returns a new, independent handler whose given seconds become
 * mandatory midrolls.
 */
public class Facebook {
    /**
     * Creates an FacebookAudienceNetworkHandler using the provided PlacementID given by Facebook Audience Network account
     *
     * @param PLACEMENT_ID Facebook Audience Network placement id
     * @return FacebookAudienceNetworkHandler ready to use
     */
    public static AmpFacebookAudienceManager create(String PLACEMENT_ID) {
        // No mandatory midrolls. Optional ones can be added later through addOptionalMidrolls().
        return new FacebookAudienceNetworkHandler(PLACEMENT_ID, new ArrayList<Integer>());
    }

    /**
     * Creates an FacebookAudienceNetworkHandler using the provided PlacementID given by Facebook Audience Network account
     *
     * @param PLACEMENT_ID Facebook Audience Network placement id
     * @param adsMidrollAtSeconds array of seconds to play ads.
     * @return FacebookAudienceNetworkHandler ready to use
     */
    public static AmpFacebookAudienceManager create(String PLACEMENT_ID, int[] adsMidrollAtSeconds) {
        // A null array becomes an empty list, so the handler starts with no mandatory midrolls.
        return new FacebookAudienceNetworkHandler(PLACEMENT_ID, FacebookAdsUtils.convert(adsMidrollAtSeconds));
    }

    /**
     * Creates an FacebookAudienceNetworkHandler using the provided PlacementID given by Facebook Audience Network account
     *
     * @param PLACEMENT_ID Facebook Audience Network placement id
     * @param adsMidrollAtSeconds list of seconds to play ads.
     * @return FacebookAudienceNetworkHandler ready to use
     */
    public static AmpFacebookAudienceManager create(String PLACEMENT_ID, List<Integer> adsMidrollAtSeconds) {
        return new FacebookAudienceNetworkHandler(PLACEMENT_ID, adsMidrollAtSeconds);
    }
}
