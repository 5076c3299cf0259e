package com.akamai.amp.uimobile.generic.media;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.akamai.amp.utils.LogManager;

/**
 * Talks to the system accessibility service: whether a spoken-feedback service (TalkBack) is on,
 * and spoken announcements.
 */
public class AccessibilityHelper {

    private static final String TAG = "AccessibilityHelper";

    private AccessibilityHelper() {
    }

    /**
     * True when accessibility is on with touch exploration, which is what TalkBack turns on.
     */
    public static boolean isTalkBackEnabled(Context context) {
        AccessibilityManager manager = getManager(context);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Sends the text as an announcement event from the given class. Nothing is sent while
     * accessibility is off.
     */
    public static void announce(String text, Context context, Class<?> source) {
        AccessibilityManager manager = getManager(context);
        if (manager == null || !manager.isEnabled()) {
            LogManager.log(TAG, "announcement skipped, accessibility is off: " + text);
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(source.getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(text);
        manager.sendAccessibilityEvent(event);
        LogManager.log(TAG, "announced: " + text);
    }

    private static AccessibilityManager getManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }
}
