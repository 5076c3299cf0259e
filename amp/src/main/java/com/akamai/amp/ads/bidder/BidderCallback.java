package com.akamai.amp.ads.bidder;

import java.util.List;

/**
 * Connects a bidder with the ads plugin that waits for its bids.
 */
public interface BidderCallback {

    /**
     * Called once by the bidder when it is created, so the plugin knows it must wait for bids.
     */
    void setBidder(AdsBidder bidder);

    /**
     * The bid key-values to add to the ad request.
     */
    void onBidsFound(List<Bid> bids);

    /**
     * The bid request failed; the ad request goes out without bid key-values.
     */
    void onBidsNotFound();
}
