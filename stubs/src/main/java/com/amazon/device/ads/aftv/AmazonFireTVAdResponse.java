/*
 * Stand-in for the Amazon Publisher Services SDK for Fire TV (com.amazon.device.ads.aftv.*),
 * written for this project so its bidder plugin can run; it is not the Amazon library. See
 * AmazonFireTVAdRequest for how it answers.
 */
package com.amazon.device.ads.aftv;

import java.util.List;

/** Stand-in: the answer to a bid request, its key-values or the reason it failed. */
public class AmazonFireTVAdResponse {
    private final List<AmazonFireTVAdsKeyValuePair> targetingParams;
    private final String reason;

    AmazonFireTVAdResponse(List<AmazonFireTVAdsKeyValuePair> targetingParams, String reason) {
        this.targetingParams = targetingParams;
        this.reason = reason;
    }

    public List<AmazonFireTVAdsKeyValuePair> getAdServerTargetingParams() {
        return targetingParams;
    }

    public String getReasonString() {
        return reason;
    }
}
