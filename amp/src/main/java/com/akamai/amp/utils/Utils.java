package com.akamai.amp.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Small helpers shared by the SDK: device and app information, Android version checks, view
 * helpers and the recent log lines kept for the debug report.
 */
public final class Utils {

    /** Version of the core library; each module checks its own version against it. */
    public static final String CORE_VERSION = "9.10.4";

    private static final String TAG = "Utils";
    private static final int MAX_LOG_LINES = 500;
    private static final ArrayDeque<String> logLines = new ArrayDeque<>();

    private Utils() {
    }

    /** Time of day helpers. */
    public static final class Time {

        private Time() {
        }

        /**
         * @return the seconds elapsed since midnight of today in the given time zone (null: the
         * device's time zone)
         */
        public static int getSecondsSinceMidnight(TimeZone timeZone) {
            Calendar now = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
            return now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        }

        public static int getSecondsSinceMidnightInLocalTimeZone() {
            return getSecondsSinceMidnight(TimeZone.getDefault());
        }
    }

    /**
     * Logs an error when a module's version differs from the core version, since modules are
     * only tested with the core of the same version.
     */
    public static void checkModuleVersion(String moduleTag, String moduleVersion) {
        if (!CORE_VERSION.equals(moduleVersion)) {
            LogManager.error(TAG, moduleTag + " version " + moduleVersion + " does not match the core version " + CORE_VERSION);
        }
    }

    /**
     * @throws NullPointerException when the value is null
     */
    public static <T> T requireNonNull(T value) {
        if (value == null) throw new NullPointerException("Required value was null");
        return value;
    }

    public static UUID generateSessionId() {
        return UUID.randomUUID();
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : info.packageName;
    }

    public static String getApplicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceInfo() {
        return "Manufacturer: " + Build.MANUFACTURER + ", Model: " + Build.MODEL
                + ", Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * @return the music stream volume as a percentage of its maximum
     */
    public static int getDeviceVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return 0;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) return 0;
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }

    /**
     * @return the value of a static field of the named class as text, or null when the class or
     * field cannot be read
     */
    public static String getFieldName(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return String.valueOf(field.get(null));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the index after the last child, so a view added there is drawn on top
     */
    public static int getNextIndex(ViewGroup viewGroup) {
        return viewGroup.getChildCount();
    }

    public static boolean isAndroid30_orAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAndroid31_orAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean isAndroid40_orAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isAndroid41_orAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAndroid6_orAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isFireTV(Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Removes the view from its parent, if it has one.
     */
    public static void tryRemoveFromParent(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * @return true when both dates fall in the same second (two nulls are equal)
     */
    public static boolean equalDatesSecondLevel(Date first, Date second) {
        if (first == null || second == null) return first == second;
        return first.getTime() / 1000 == second.getTime() / 1000;
    }

    static void addLogLine(String line) {
        synchronized (logLines) {
            logLines.addLast(line);
            while (logLines.size() > MAX_LOG_LINES) logLines.removeFirst();
        }
    }

    /**
     * @return the recent log lines, one per line
     */
    public static String getLogLines() {
        StringBuilder builder = new StringBuilder();
        synchronized (logLines) {
            for (String line : logLines) builder.append(line).append('\n');
        }
        return builder.toString();
    }

    public static void resetLog() {
        synchronized (logLines) {
            logLines.clear();
        }
    }
}
