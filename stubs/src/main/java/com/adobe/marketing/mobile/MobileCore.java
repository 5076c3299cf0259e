/*
 * Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile), which is not
 * served here. Not the real library: it sends nothing, it records each call it gets with one
 * android.util.Log line (name and values).
 */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in core of the Mobile SDK: keeps the Application, the registered extensions, the app ID and
 * whether it was started.
 */
public final class MobileCore {

    static final String TAG = "AEPMobileCore";

    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static String appId;
    private static boolean started;
    private static final List<String> extensions = new ArrayList<>();

    private MobileCore() {
    }

    public static void setApplication(Application app) {
        application = app;
        Log.i(TAG, "setApplication " + app);
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
        Log.i(TAG, "setLogLevel " + mode);
    }

    public static void configureWithAppID(String id) {
        appId = id;
        Log.i(TAG, "configureWithAppID " + id);
    }

    /**
     * Starts the core with the registered extensions and calls back once started.
     */
    public static void start(AdobeCallback callback) {
        started = application != null;
        Log.i(TAG, "start extensions=" + extensions + " appId=" + appId + " started=" + started);
        if (started && callback != null) {
            callback.call(null);
        }
    }

    // Registration needs the Application, as the real core does.
    static void registerExtension(String name) throws InvalidInitException {
        if (application == null) {
            throw new InvalidInitException("MobileCore.setApplication() was not called before registering " + name);
        }
        if (!extensions.contains(name)) {
            extensions.add(name);
        }
        Log.i(TAG, "registerExtension " + name);
    }

    static boolean isReady(String extension) {
        return started && extensions.contains(extension);
    }

    static String getAppId() {
        return appId;
    }
}
