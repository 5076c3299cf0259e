/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile), which is not
 * served here. Not the real library: it sends nothing, it records each call it gets with one
 * android.util.Log line (name and values).
 */
package com.adobe.marketing.mobile;

import java.util.Map;

/**
 * Stand-in media tracker made by {@link Media#createTracker(Map)}.
 */
public interface MediaTracker {

    void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData);

    void trackPlay();

    void trackPause();

    void trackComplete();

    void trackSessionEnd();

    void trackEvent(Media.Event event, Map<String, Object> info, Map<String, String> contextData);

    void updateCurrentPlayhead(double time);
}
