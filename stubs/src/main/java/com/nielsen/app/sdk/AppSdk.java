/*
 * Stand-in for the Nielsen App SDK (com.nielsen.app.sdk), which is not served here. Not the real
 * library: it sends nothing to Nielsen, it records each call it gets with one android.util.Log line
 * (name and values). It checks the app configuration and metadata JSON it is given and reports
 * its life-cycle events to the notifier.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in measurement SDK instance.
 */
public class AppSdk {

    private static final String TAG = "NielsenAppSdk";
    private static final String METER_VERSION = "stand-in-8.0";
    private static final String URL_OPT_OUT = "nielsenappsdk://1";
    private static final String URL_OPT_IN = "nielsenappsdk://0";

    private final IAppNotifier notifier;
    private final Handler handler;
    private String appId;
    private String deviceId;
    private boolean valid;
    private boolean closed;
    private boolean apiDisabled;
    private boolean optedOut;
    private String lastError = "";
    private String lastEvent = "";

    /**
     * @param context    the app context, used for the device id; may be null
     * @param configJson the app configuration, which needs a non-empty "appid"
     * @param notifier   receives the initiate and startup events, or null
     */
    public AppSdk(Context context, String configJson, IAppNotifier notifier) {
        this.notifier = notifier;
        Looper looper = Looper.getMainLooper();
        this.handler = looper == null ? null : new Handler(looper);
        notify(2000, "initiate");
        try {
            JSONObject config = new JSONObject(configJson);
            appId = config.optString("appid", "");
            valid = !appId.isEmpty();
            if (!valid) {
                lastError = "appid missing in the configuration";
            }
        } catch (JSONException | NullPointerException e) {
            lastError = "invalid configuration JSON: " + e.getMessage();
        }
        if (context != null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        record("new AppSdk config=" + configJson + " valid=" + valid + (valid ? "" : " error=" + lastError));
        if (valid) {
            notify(2001, "startup appid=" + appId);
        }
    }

    public static String getMeterVersion() {
        return METER_VERSION;
    }

    public boolean isValid() {
        return valid && !closed;
    }

    public String getLastError() {
        return lastError;
    }

    public String getLastEvent() {
        return lastEvent;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return an id made from the app id and the device id
     */
    public String getNielsenId() {
        String seed = appId + ":" + deviceId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getDemographicId() {
        return "";
    }

    /**
     * @return the opt-out page address for this app id
     */
    public String userOptOutURLString() {
        return "nielsenappsdk://optout?appid=" + appId;
    }

    /**
     * @param url "nielsenappsdk://1" opts out, "nielsenappsdk://0" opts in
     * @return whether the URL was understood
     */
    public boolean userOptOut(String url) {
        boolean known = URL_OPT_OUT.equals(url) || URL_OPT_IN.equals(url);
        if (known) {
            optedOut = URL_OPT_OUT.equals(url);
        } else {
            lastError = "unknown opt-out URL " + url;
        }
        record("userOptOut " + url + " optedOut=" + optedOut);
        return known;
    }

    public boolean getOptOutStatus() {
        return optedOut;
    }

    public void appDisableApi(boolean disable) {
        apiDisabled = disable;
        record("appDisableApi " + disable);
    }

    public void play(String channelInfo) {
        measure("play " + checkJson(channelInfo));
    }

    public void loadMetadata(String metadata) {
        measure("loadMetadata " + checkJson(metadata));
    }

    public void loadMetadata(JSONObject metadata) {
        measure("loadMetadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        measure("setPlayheadPosition " + position);
    }

    public void sendID3(String id3) {
        measure("sendID3 " + id3);
    }

    public void stop() {
        measure("stop");
    }

    public void end() {
        measure("end");
    }

    public void updateOTT(JSONObject ottInfo) {
        measure("updateOTT " + ottInfo);
    }

    public void close() {
        closed = true;
        record("close");
        notify(2002, "shutdown");
    }

    // Measurement calls are dropped while the SDK is invalid, closed, disabled or opted out.
    private void measure(String call) {
        lastEvent = call;
        String dropped = !valid ? " (dropped: invalid)" : closed ? " (dropped: closed)"
                : apiDisabled ? " (dropped: api disabled)" : optedOut ? " (dropped: opted out)" : "";
        record(call + dropped);
    }

    private String checkJson(String json) {
        try {
            return new JSONObject(json).toString();
        } catch (JSONException | NullPointerException e) {
            lastError = "invalid JSON " + json;
            return json + " (invalid JSON)";
        }
    }

    private void record(String call) {
        Log.i(TAG, "AppSdk." + call);
    }

    // Events reach the notifier after the call that caused them, as from the SDK's own thread.
    private void notify(final int code, final String description) {
        if (notifier == null) {
            return;
        }
        final long timestamp = System.currentTimeMillis() / 1000;
        if (handler != null) {
            handler.post(() -> notifier.onAppSdkEvent(timestamp, code, description));
        } else {
            notifier.onAppSdkEvent(timestamp, code, description);
        }
    }
}
