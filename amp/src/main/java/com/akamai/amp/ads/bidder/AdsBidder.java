package com.akamai.amp.ads.bidder;

/**
 * A header bidder that an ads plugin waits for before sending its ad request. The bidder hands
 * itself to the plugin through {@link BidderCallback#setBidder(AdsBidder)} and reports its bids
 * through the same callback.
 */
public interface AdsBidder {
}
