/*
 * Writes one log line per life-cycle event with the app's package name and the licence data last
 * set; events tracked before setLicenseData report no licence and zero days.
 */
package com.akamai.amp.tracker;

import android.content.Context;

import com.akamai.amp.utils.LogManager;

/**
 * Records the player's life-cycle events with the licence data of the session: one log line per
 * event.
 */
public class AMPTracker {

    private static final String TAG = "AMPTracker";

    private final String packageName;
    private String license = "";
    private String licensePackageName = "";
    private long daysUntilExpiration;

    public AMPTracker(Context context) {
        packageName = context.getPackageName();
    }

    public void setLicenseData(String license, String licensePackageName, long daysUntilExpiration) {
        // Nulls are stored as empty strings, so the isEmpty check in trackEvent never throws and a
        // missing licence reads as licensed=false.
        this.license = license != null ? license : "";
        this.licensePackageName = licensePackageName != null ? licensePackageName : "";
        this.daysUntilExpiration = daysUntilExpiration;
    }

    public void trackEvent(AkamaiEvent event) {
        LogManager.log(TAG, "event=" + event + " app=" + packageName
                + " licensed=" + !license.isEmpty() + " licensePackage=" + licensePackageName
                + " daysUntilExpiration=" + daysUntilExpiration);
    }
}
