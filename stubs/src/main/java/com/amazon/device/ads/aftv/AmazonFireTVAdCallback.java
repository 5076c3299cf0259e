/*
 * Stand-in for the Amazon Publisher Services SDK for Fire TV (com.amazon.device.ads.aftv.*),
 * written for this project so its bidder plugin can run; it is not the Amazon library. See
 * AmazonFireTVAdRequest for how it answers.
 */
package com.amazon.device.ads.aftv;

/** Stand-in: receives the answer to a bid request on the main looper. */
public interface AmazonFireTVAdCallback {
    void onSuccess(AmazonFireTVAdResponse response);

    void onFailure(AmazonFireTVAdResponse response);
}
