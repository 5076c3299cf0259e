/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.util.event;

/** Stand-in: receives events of one payload type. */
public interface EventListener<T> {
    void handle(Event<T> event);
}
