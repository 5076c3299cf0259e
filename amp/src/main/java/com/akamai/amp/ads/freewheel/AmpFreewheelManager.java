package com.akamai.amp.ads.freewheel;

import com.akamai.amp.ads.IAdsPlugin;

/**
 * Ads plugin that plays client-side FreeWheel slots (pre-, mid- and post-roll) around the content.
 */
public interface AmpFreewheelManager extends IAdsPlugin {

    /**
     * Sets the log level of the FreeWheel library.
     * @param level library log level
     */
    void setExternalLogLevel(int level);
}
