/*
 * Stand-in for the Adobe Media Heartbeat SDK (com.adobe.primetime.va), which is not served here.
 * Not the real library: it only records what the caller sends to it.
 */
package com.adobe.primetime.va;

/**
 * Stand-in version holder of the Media Heartbeat SDK.
 */
public final class Version {

    private static final String VERSION = "stand-in-2.0";

    private Version() {
    }

    /**
     * @return the version string of this stand-in
     */
    public static String getVersion() {
        return VERSION;
    }
}
