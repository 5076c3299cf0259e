/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic;

import android.util.Log;

import com.yospace.android.hls.analytic.advert.AdBreak;
import com.yospace.android.hls.analytic.advert.Advert;
import com.yospace.util.event.Event;
import com.yospace.util.event.EventListener;

/** Stand-in: a live session; reports the breaks and adverts the playhead crosses. */
public class SessionLive extends Session {
    /** A forward move of at most this much is playback, so each advert passed is reported. */
    private static final long PLAY_THROUGH_MILLIS = 2500;

    private AdBreak currentBreak;
    private Advert currentAdvert;
    private long lastPlayhead = -1;

    SessionLive(SessionProperties properties) {
        super(properties);
    }

    /**
     * Opens the session on a new thread; the listener is called there with the session, whatever
     * its state.
     */
    public static void create(final EventListener<Session> listener, SessionProperties properties) {
        final SessionLive session = new SessionLive(properties);
        new Thread(new Runnable() {
            @Override
            public void run() {
                session.open();
                listener.handle(new Event<Session>(session));
            }
        }, "Yospace-session").start();
    }

    /**
     * The player's position in the stream, in milliseconds. A forward move of up to 2.5 s is
     * playback: every advert start and end passed on the way is reported in order, even between
     * two ticks. A longer or backward move is a seek: only leaving the current advert or break
     * and entering the one at the new position are reported, so a jump over a break reports
     * nothing.
     */
    public synchronized void onPlayheadUpdate(long playheadMillis) {
        if (shutDown) return;
        if (lastPlayhead >= 0 && playheadMillis > lastPlayhead && playheadMillis - lastPlayhead <= PLAY_THROUGH_MILLIS) {
            for (AdBreak b : breaks) {
                for (Advert a : b.getAdverts()) {
                    long start = a.getStartMillis();
                    long end = start + a.getDuration() * 1000L;
                    if (start > lastPlayhead && start < playheadMillis) moveTo(start);
                    if (end > lastPlayhead && end < playheadMillis) moveTo(end);
                }
            }
        }
        moveTo(playheadMillis);
        lastPlayhead = playheadMillis;
    }

    private void moveTo(long playheadMillis) {
        AdBreak newBreak = null;
        Advert newAdvert = null;
        for (AdBreak b : breaks) {
            if (playheadMillis >= b.getStartMillis() && playheadMillis < b.getStartMillis() + b.getDuration()) {
                newBreak = b;
                for (Advert a : b.getAdverts()) {
                    if (playheadMillis >= a.getStartMillis() && playheadMillis < a.getStartMillis() + a.getDuration() * 1000L) newAdvert = a;
                }
            }
        }
        if (newAdvert == currentAdvert && newBreak == currentBreak) return;
        Log.i(TAG, "playhead " + playheadMillis + " ms");
        if (currentAdvert != null && newAdvert != currentAdvert) {
            for (AnalyticEventListener l : analyticListeners) l.onAdvertEnd(currentAdvert);
        }
        if (currentBreak != null && newBreak != currentBreak) {
            for (AnalyticEventListener l : analyticListeners) l.onAdvertBreakEnd(currentBreak);
        }
        if (newBreak != null && newBreak != currentBreak) {
            for (AnalyticEventListener l : analyticListeners) l.onAdvertBreakStart(newBreak);
        }
        if (newAdvert != null && newAdvert != currentAdvert) {
            for (AnalyticEventListener l : analyticListeners) l.onAdvertStart(newAdvert);
        }
        currentBreak = newBreak;
        currentAdvert = newAdvert;
    }
}
