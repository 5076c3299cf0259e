package com.akamai.amp.bidder.aps;

import com.akamai.amp.ads.bidder.AdsBidder;
import com.akamai.amp.media.elements.MediaResource;

/**
 * A bidder the app asks for bids once the media is known. The answer goes to the
 * {@link com.akamai.amp.ads.bidder.BidderCallback} given at creation.
 */
public interface AmpBidderManager extends AdsBidder {

    /**
     * Requests bids for the content described by the media resource.
     * @param resource media whose id, rating, genres, channel and duration describe the content
     * @param adBreakId id of the ad break pattern the bids are for
     */
    void requestBids(MediaResource resource, String adBreakId);

    /**
     * Requests bids for the content described by the given information.
     * @param data content information sent with the request
     * @param adBreakId id of the ad break pattern the bids are for
     */
    void requestBids(ApsContentInfo data, String adBreakId);
}
