/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic.advert;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: an ad break of the session document with its adverts, back to back from its start. */
public class AdBreak {
    private final long startMillis;
    private final List<Advert> adverts = new ArrayList<>();

    public AdBreak(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /** Sum of the adverts' lengths, in milliseconds. */
    public long getDuration() {
        long total = 0;
        for (Advert a : adverts) total += a.getDuration() * 1000L;
        return total;
    }

    public List<Advert> getAdverts() {
        return adverts;
    }

    @Override
    public String toString() {
        return "AdBreak{start=" + startMillis + "ms, duration=" + getDuration() + "ms, adverts=" + adverts.size() + "}";
    }
}
