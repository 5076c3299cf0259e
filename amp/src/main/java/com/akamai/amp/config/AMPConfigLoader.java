package com.akamai.amp.config;

import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.config.data.FreewheelData;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.hls.httpdownloaders.HttpDownloader;
import com.akamai.amp.parser.feed.MediaParser;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.utils.LogManager;

import org.json.JSONObject;

/**
 * Loads a JSON configuration, remote (downloaded on a background thread) or local, into the shared
 * {@link Config}, then tells its listener on the main thread. The listener is told also when the
 * configuration could not be loaded; the config then stays not loaded and a download error is
 * left for HttpDownloader.fetchLatestExceptionAndNullify().
 * <p>The configuration, every section optional:
 * <pre>
 * { "media": { ...as MediaParser reads it... },
 *   "feedURL": "http://.../feed.json",
 *   "feedData": { ...a feed... },
 *   "ima": { "adTagUrl": "...", "adsEnabled": true },
 *   "freewheel": { "networkId": 42, "adsURL": "...", "profile": "...", "siteSectionId": "...",
 *                  "videoAssetId": "...", "enabled": true },
 *   "googleAnalytics": { "trackingId": "UA-..." },
 *   "streamsense": { "publisherId": "...", "persistentLabels": { "key": "value" } },
 *   "nielsen": { "app": { "appid": "..." }, "content": { ... }, "ad": { ... } },
 *   "heartbeat": { "trackingServer": "...", "channel": "...", "ovp": "...", "ssl": true,
 *                  "playerName": "...", "appVersion": "...", "adobeUserId": "...",
 *                  "audienceManagerDpid": "...", "audienceManagerDpuuid": "..." } }
 * </pre>
 * Values of the Nielsen sections may hold #{media.x} and #{app.x} expressions.
 */
public class AMPConfigLoader {

    private static final String TAG = "AMPConfigLoader";

    /** Told once the configuration has been loaded (or could not be) */
    public interface ConfigLoaderListener {
        void configLoaded();
    }

    private final ConfigLoaderListener listener;

    public AMPConfigLoader(ConfigLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * @param config the URL of the configuration when remote, else the JSON itself
     * @param isRemote true to download the configuration from the URL
     */
    public void loadConfig(final String config, final boolean isRemote) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (!isRemote) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    apply(config, false);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogManager.log(TAG, "Loading remote config " + config);
                final String json = config == null ? null : HttpDownloader.downloadString(config);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        apply(json, true);
                    }
                });
            }
        }, TAG).start();
    }

    private void apply(String json, boolean isRemote) {
        JSONObject obj = UtilsParser.getObjectFromString(json);
        if (obj == null) {
            LogManager.error(TAG, "The config could not be loaded");
        } else {
            parse(obj, Config.getConfig());
            Config.getConfig().isRemoteConfig = isRemote;
            Config.getConfig().configLoaded = true;
            LogManager.log(TAG, "Config loaded: " + UtilsParser.prettyPrint(json));
        }
        if (listener != null) listener.configLoaded();
    }

    private static void parse(JSONObject obj, Config c) {
        JSONObject media = UtilsParser.getObj("media", obj);
        if (media != null) c.media = MediaParser.buildMedia(media);
        c.feedURL = UtilsParser.getString("feedURL", obj);
        c.feedData = UtilsParser.getString("feedData", obj);

        JSONObject ima = UtilsParser.getObj("ima", obj);
        if (ima != null) {
            c.imaData = new IMAData(UtilsParser.getString("adTagUrl", ima),
                    UtilsParser.getBoolean("adsEnabled", ima, true));
        }

        JSONObject fw = UtilsParser.getObj("freewheel", obj);
        if (fw != null) {
            FreewheelData data = new FreewheelData();
            data.setFwNetworkId(UtilsParser.getInt("networkId", fw, 0));
            data.setFwAdsURL(UtilsParser.getString("adsURL", fw));
            data.setFwProfile(UtilsParser.getString("profile", fw));
            data.setFwSiteSectionId(UtilsParser.getString("siteSectionId", fw));
            data.setFwVideoAssetId(UtilsParser.getString("videoAssetId", fw));
            data.setFreewheelEnabled(UtilsParser.getBoolean("enabled", fw, true));
            c.freewheelData = data;
        }

        JSONObject ga = UtilsParser.getObj("googleAnalytics", obj);
        if (ga != null) {
            c.googleAnalyticsData = new GoogleAnalyticsData();
            c.googleAnalyticsData.setTrackingId(UtilsParser.getString("trackingId", ga));
        }

        JSONObject ss = UtilsParser.getObj("streamsense", obj);
        if (ss != null) {
            c.streamsenseData = new StreamsenseData(UtilsParser.getString("publisherId", ss),
                    UtilsParser.getStringMap("persistentLabels", ss));
        }

        JSONObject nielsen = UtilsParser.getObj("nielsen", obj);
        if (nielsen != null) {
            NielsenData data = new NielsenData();
            data.getAppData().addValues(UtilsParser.getStringMap("app", nielsen));
            data.getContentData().addValues(UtilsParser.getStringMap("content", nielsen));
            data.getAdData().addValues(UtilsParser.getStringMap("ad", nielsen));
            c.nielsenData = data;
        }

        JSONObject hb = UtilsParser.getObj("heartbeat", obj);
        if (hb != null) {
            HeartbeatConfigurationData data = new HeartbeatConfigurationData();
            data.setTrackingServer(UtilsParser.getString("trackingServer", hb));
            data.setChannel(UtilsParser.getString("channel", hb));
            data.setOvp(UtilsParser.getString("ovp", hb));
            data.setSslEnabled(UtilsParser.getBooleanOrNull("ssl", hb));
            data.setPlayerName(UtilsParser.getString("playerName", hb));
            data.setAppVersion(UtilsParser.getString("appVersion", hb));
            data.setAdobeUserId(UtilsParser.getString("adobeUserId", hb));
            data.setAudienceManagerDpid(UtilsParser.getString("audienceManagerDpid", hb));
            data.setAudienceManagerDpuuid(UtilsParser.getString("audienceManagerDpuuid", hb));
            c.heartbeatConfigurationData = data;
        }
    }
}
