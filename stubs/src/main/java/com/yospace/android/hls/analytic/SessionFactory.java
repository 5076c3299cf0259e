/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic;

import com.yospace.util.event.Event;
import com.yospace.util.event.EventListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in: proxy set-up of a live session. The session is opened on a new thread, which then
 * calls the listener; getPlayerUrl waits (at most 10 s) until the document has been read.
 */
public class SessionFactory {
    private final SessionLive session;
    private final CountDownLatch opened = new CountDownLatch(1);

    private SessionFactory(SessionLive session) {
        this.session = session;
    }

    public static SessionFactory createForLiveWithThread(final EventListener<Session> listener, Session.SessionProperties properties) {
        final SessionFactory factory = new SessionFactory(new SessionLive(properties));
        new Thread(new Runnable() {
            @Override
            public void run() {
                factory.session.open();
                factory.opened.countDown();
                listener.handle(new Event<Session>(factory.session));
            }
        }, "Yospace-proxy").start();
        return factory;
    }

    /** The stream to play (see Session.getPlayerUrl). */
    public String getPlayerUrl() {
        try {
            opened.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return session.getPlayerUrl();
    }
}
