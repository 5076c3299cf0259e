package com.akamai.amp.utils;

import android.util.Log;

/**
 * The SDK's log: writes to the Android log while logging is enabled (errors always) and keeps
 * the recent lines for the debug report.
 */
public final class LogManager {

    /** Receives log lines, for example those of one component. */
    public interface Logs {
        void log(String message);
    }

    private static boolean logEnabled = false;

    private LogManager() {
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void log(String tag, String message) {
        Utils.addLogLine(tag + ": " + message);
        if (logEnabled) Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Utils.addLogLine("E " + tag + ": " + message);
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Throwable error) {
        error(tag, String.valueOf(error), error);
    }

    public static void error(String tag, String message, Throwable error) {
        Utils.addLogLine("E " + tag + ": " + message + " " + error);
        Log.e(tag, String.valueOf(message), error);
    }
}
