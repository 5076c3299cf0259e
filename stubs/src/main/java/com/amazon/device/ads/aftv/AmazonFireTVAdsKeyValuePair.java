/*
 * Stand-in for the Amazon Publisher Services SDK for Fire TV (com.amazon.device.ads.aftv.*),
 * written for this project so its bidder plugin can run; it is not the Amazon library. See
 * AmazonFireTVAdRequest for how it answers.
 */
package com.amazon.device.ads.aftv;

/** Stand-in: one ad server targeting key-value of a bid. */
public class AmazonFireTVAdsKeyValuePair {
    private final String key;
    private final String value;

    AmazonFireTVAdsKeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
