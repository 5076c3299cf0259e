package com.akamai.amp.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * Checks the player licence. No licence format is accepted by this build: a licence string that
 * is given never validates and reports a non-zero cause, which refuses playback. With no licence
 * given the cause is 0: playback is allowed and the expiry notice is shown.
 */
public class LicenseManager {

    private static final String TAG = "LicenseManager";

    /** Cause when no licence was given: plays, with the expiry notice. */
    private static final int CAUSE_NO_LICENSE = 0;
    /** Cause when the given licence could not be validated: playback is refused. */
    private static final int CAUSE_INVALID_LICENSE = 1;

    private final Context context;
    private final ViewGroup container;
    private boolean licenseValid = false;
    private int cause = CAUSE_NO_LICENSE;
    private TextView notice;

    /**
     * @param context the context of the player
     * @param container the view that shows the expiry notice
     */
    public LicenseManager(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    /**
     * Checks the licence and keeps the result for {@link #getLicenseValidValue()} and
     * {@link #getCause()}.
     *
     * @return false: an empty licence has none to validate, and a given one cannot be validated
     */
    public boolean isLicenseValid(String license) {
        licenseValid = false;
        if (license == null || license.isEmpty()) {
            cause = CAUSE_NO_LICENSE;
        } else {
            cause = CAUSE_INVALID_LICENSE;
            LogManager.error(TAG, "The licence given is not valid, playback is not allowed");
        }
        return licenseValid;
    }

    /** @return the result of the last check */
    public boolean getLicenseValidValue() {
        return licenseValid;
    }

    /** @return the reason of the last check's result: 0 when no licence was given */
    public int getCause() {
        return cause;
    }

    /** @return the package the licence was issued for; empty, as no licence validated */
    public String getLicensePackageName() {
        return "";
    }

    /** @return the days left on the licence; 0, as no licence validated */
    public long getDaysUntilExpiration() {
        return 0;
    }

    /** @return the expiry date of the licence; null, as no licence validated */
    public Date getLicenseExpirationDate() {
        return null;
    }

    /**
     * Shows a notice at the bottom of the container saying that the player has no valid licence.
     */
    public void showExpiredNotification() {
        LogManager.error(TAG, "No valid player licence: the licence is missing or expired");
        if (container == null || notice != null) return;
        notice = new TextView(context);
        notice.setText("Player licence missing or expired");
        notice.setTextColor(Color.WHITE);
        notice.setBackgroundColor(0x99000000);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        container.addView(notice, params);
    }
}
