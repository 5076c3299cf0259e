package com.akamai.amp.config.data;

/**
 * The Nielsen content metadata values, and whether the content is live.
 */
public class NielsenContentData extends GenericData {

    private boolean live;

    /** Marks the content as live. */
    public void setLive() {
        live = true;
    }

    public boolean isLive() {
        return live;
    }
}
