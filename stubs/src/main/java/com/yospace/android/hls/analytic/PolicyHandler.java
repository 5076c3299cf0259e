/*
 * Stand-in for the Yospace Android SDK (com.yospace.*), written for this project so its Yospace
 * plugin can run; it is not the Yospace library. See com.yospace.android.hls.analytic.Session for
 * the session document it reads.
 */
package com.yospace.android.hls.analytic;

/** Stand-in: the player policy a session is given; this stand-in applies no rules of its own. */
public interface PolicyHandler {
}
