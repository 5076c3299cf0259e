package com.akamai.amp.ads;

/**
 * Maps stream positions to the timeline shown to the viewer. While the content timeline is in
 * use and a listener is set, the listener converts them; otherwise both are the same.
 */
public class TimelineData {

    private AlternativeTimelineListener timelineListener;
    private boolean useContentData = false;

    public void setTimelineListener(AlternativeTimelineListener timelineListener) {
        this.timelineListener = timelineListener;
    }

    public void setUseContentData(boolean useContentData) {
        this.useContentData = useContentData;
    }

    public int getTimelinePosition(int streamPosition) {
        if (useContentData && timelineListener != null) {
            return timelineListener.getContentPosition(streamPosition);
        }
        return streamPosition;
    }

    public int getStreamPosition(int timelinePosition) {
        if (useContentData && timelineListener != null) {
            return timelineListener.getStreamPosition(timelinePosition);
        }
        return timelinePosition;
    }
}
