package com.akamai.amp.ads.bidder;

/**
 * One key-value pair returned by a bidder, added as-is to the ad request.
 */
public class Bid {

    private final String key;
    private final String value;

    public Bid(String key, String value) {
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
