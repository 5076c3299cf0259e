package example;

import android.content.Context;
import android.util.Log;

import com.comscore.Analytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (a Robolectric shadow) for the native part of the real comScore 6.5.0 library's
 * Analytics class. On a device Analytics hands each call to comScore's native library, which is
 * built for Android only; on this host each call would only print an UnsatisfiedLinkError. The
 * shadow logs the application-wide notifications the tracker sends, under the tag "comScore".
 * Registered for every example test and the host in src/test/resources/robolectric.properties.
 * (The streaming classes cannot be shadowed, Robolectric cannot instrument them: they are
 * replaced on the test class path, see com.comscore.streaming.StreamingAnalytics there.)
 */
@Implements(Analytics.class)
public class ComscoreAnalyticsShadow {

    private static final String TAG = "comScore";

    @Implementation
    protected static void start(Context context) {
        Log.d(TAG, "Analytics.start");
    }

    @Implementation
    protected static void notifyUxActive() {
        Log.d(TAG, "Analytics.notifyUxActive");
    }

    @Implementation
    protected static void notifyUxInactive() {
        Log.d(TAG, "Analytics.notifyUxInactive");
    }

    @Implementation
    protected static void notifyEnterForeground() {
        Log.d(TAG, "Analytics.notifyEnterForeground");
    }

    @Implementation
    protected static void notifyExitForeground() {
        Log.d(TAG, "Analytics.notifyExitForeground");
    }

    @Implementation
    protected static void notifyHiddenEvent() {
        Log.d(TAG, "Analytics.notifyHiddenEvent");
    }
}
