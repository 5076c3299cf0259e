/*
 * Stand-in for the Amazon Publisher Services SDK for Fire TV (com.amazon.device.ads.aftv.*),
 * written for this project so its bidder plugin can run; it is not the Amazon library. See
 * AmazonFireTVAdRequest for how it answers.
 */
package com.amazon.device.ads.aftv;

/** Stand-in: id and JSON description of the ad break pattern that bids are requested for. */
public class AdBreakPattern {
    final String id;
    final String json;

    private AdBreakPattern(String id, String json) {
        this.id = id;
        this.json = json;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String json;

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withJsonString(String json) {
            this.json = json;
            return this;
        }

        public AdBreakPattern build() {
            return new AdBreakPattern(id, json);
        }
    }
}
