/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.utils;

import android.util.Log;

/** Stand-in: the SDK's log; lines at or above the level set are written to android.util.Log. */
public class Logger {
    public static final int VERBOSE = 0;
    private static volatile int level = VERBOSE;

    public static void setLogLevel(int newLevel) {
        level = newLevel;
        Log.i("FreeWheel", "setLogLevel " + newLevel);
    }

    /** Writes a line when the level set allows it; 1 is info, 2 is error. */
    public static void log(int lineLevel, String message) {
        if (lineLevel < level) return;
        if (lineLevel >= 2) Log.e("FreeWheel", message); else Log.i("FreeWheel", message);
    }
}
