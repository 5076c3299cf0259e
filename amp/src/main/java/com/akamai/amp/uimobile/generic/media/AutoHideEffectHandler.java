package com.akamai.amp.uimobile.generic.media;

import android.os.Handler;
import android.os.Looper;

/**
 * Hides the overlay's controls a few seconds after they were last shown or used, while auto-hide
 * is enabled in the overlay state.
 */
public class AutoHideEffectHandler {

    /**
     * Time the controls stay up after the last show or tap.
     */
    public static final long AUTO_HIDE_DELAY_MS = 3000;

    private final PlayerControlsOverlay overlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Auto-hide may have been turned off since the countdown started.
            if (overlay.getCurrentOverlayState().isAutoHideEnabled()) {
                overlay.manageControlBarVisibility(false);
            }
        }
    };

    public AutoHideEffectHandler(PlayerControlsOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * Starts the countdown again from the full delay. Nothing is scheduled while auto-hide is off.
     */
    public void startAutoHideCountDown() {
        handler.removeCallbacks(hideRunnable);
        if (overlay.getCurrentOverlayState().isAutoHideEnabled()) {
            handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
        }
    }

    public void cancelAutoHide() {
        handler.removeCallbacks(hideRunnable);
    }
}
