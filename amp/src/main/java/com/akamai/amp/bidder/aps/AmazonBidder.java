package com.akamai.amp.bidder.aps;

import android.content.Context;

import com.akamai.amp.ads.bidder.BidderCallback;

/*
 * This class is used to provide access to Amazon as a bidder in the AMP SDK.
 */

public class AmazonBidder {

    /**
     * Checked by Utils.checkModuleVersion each time an ApsBidderHandler is constructed.
     */
    public static final String VERSION = "9.10.4";

    public static AmpBidderManager create(BidderCallback callback, Context context, String appId, long timeoutMillis, boolean testFlag) {
        return new ApsBidderHandler(callback, context, appId, timeoutMillis, testFlag);
    }

}
