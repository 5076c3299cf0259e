/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic.advert;

/** Stand-in: one advert of an ad break, as the session document gives it. */
public class Advert {
    private final String id;
    private final String title;
    private final int durationSeconds;
    private final int sequence;
    private final long startMillis;
    private final String vast;

    public Advert(String id, String title, int durationSeconds, int sequence, long startMillis, String vast) {
        this.id = id;
        this.title = title;
        this.durationSeconds = durationSeconds;
        this.sequence = sequence;
        this.startMillis = startMillis;
        this.vast = vast;
    }

    public String getId() {
        return id;
    }

    public String getAdTitle() {
        return title;
    }

    /** Length in whole seconds. */
    public int getDuration() {
        return durationSeconds;
    }

    /** Position in its break, from 1. */
    public int getSequence() {
        return sequence;
    }

    /** Start in the stream, in milliseconds. */
    public long getStartMillis() {
        return startMillis;
    }

    /** The VAST text given in the session document, or null. */
    public String getVast() {
        return vast;
    }

    @Override
    public String toString() {
        return "Advert{id=" + id + ", title=" + title + ", duration=" + durationSeconds + "s, sequence=" + sequence
                + ", start=" + startMillis + "ms}";
    }
}
