package com.akamai.amp.uimobile.generic.media;

import android.widget.ImageButton;

import java.util.Locale;

/**
 * Small helpers shared by the controls overlays.
 */
public class PlayerControlUtils {

    private PlayerControlUtils() {
    }

    /**
     * Sets the button's image. A button that was never bound (null) is skipped.
     */
    public static void changeButtonIcon(ImageButton button, int iconResId) {
        if (button == null) {
            return;
        }
        button.setImageResource(iconResId);
    }

    /**
     * Formats seconds as m:ss, or h:mm:ss from one hour on. Example: 75 gives "1:15", 3725 gives
     * "1:02:05". Negative values are shown as 0.
     */
    public static String getStringFromSeconds(int seconds) {
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
