package example;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.config.AMPConfig;
import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.IMAData;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The container jobs of the example app: configuration (remote, local and built in code), media
 * feeds, DRM, request settings, API key, poster, abort and auto-recovery. A path value starting
 * with "/" is taken on the played URL's origin. Options:
 * <ul>
 * <li>config=/container/config.json: remote configuration; with from=media|feed|feeddata its media,
 * feed URL or feed data is played, else the URL (after the configuration is loaded);</li>
 * <li>configdata: a local JSON configuration whose media is the URL, played through it;</li>
 * <li>configbuilder: a configuration built in code (IMA data and a feed of the URL), its feed played;</li>
 * <li>feed=/container/feed.json: a media feed, its source played;</li>
 * <li>header=Name:value[,Name:value], useragent=TEXT, apikey=KEY, chunkless, lowlatency: request
 * settings;</li>
 * <li>drm=widevine|playready|clearkey:/licence/url: the URL is played with that DRM scheme;</li>
 * <li>poster=/container/poster.png: a poster shown until playback starts;</li>
 * <li>abort=SECONDS: the playback is aborted after that time;</li>
 * <li>autorecovery: network switching recovery, with the network lost at 1 s and back at 3 s;
 * autorecovery=ATTEMPTS,RATE: errors retried; streamrecovery=/poster.png: a stream that went down
 * is polled and played again once it answers.</li>
 * </ul>
 */
public class ContainerExample {

    private static final java.util.List<String> OPTIONS = java.util.Arrays.asList("config", "configdata", "configbuilder",
            "feed", "header", "useragent", "apikey", "chunkless", "lowlatency", "drm", "poster", "abort", "autorecovery",
            "streamrecovery");

    private ContainerExample() {
    }

    /**
     * Applies the container options to the player.
     * @return true when the playback was prepared here (feeds, configurations, DRM)
     */
    public static boolean setUp(ExampleActivity activity, AmpPlayer player, Map<String, String> options, String url) {
        if (java.util.Collections.disjoint(options.keySet(), OPTIONS)) return false;
        final VideoPlayerContainer container = player.getVideoPlayerContainer();
        container.addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback() {
            @Override
            public void onVideoPlayerCreated() {
                container.getVideoPlayer().addEventsListener(posterWatch(container));
            }

            @Override
            public void onResourceReady(MediaResource resource) {
                ExampleActivity.print("resource ready: url=" + resource.getUrl() + " title=" + resource.getTitle()
                        + " poster=" + resource.getPoster() + " drm=" + resource.getSelectedDRMKey() + " pmd=" + container.isPmd());
                Config c = Config.getConfig();
                if (c.configLoaded) {
                    ExampleActivity.print("config loaded: remote=" + c.isRemoteConfig
                            + " media=" + (c.media != null ? c.media.getTitle() : null) + " feedURL=" + c.feedURL
                            + " ima=" + (c.imaData != null ? c.imaData.getAdTagUrl() + " enabled=" + c.imaData.getAdsEnabled() : null)
                            + " ga=" + (c.googleAnalyticsData != null ? c.googleAnalyticsData.getTrackingId() : null)
                            + " nielsen=" + (c.nielsenData != null ? c.nielsenData.getAppData().getValues() : null));
                }
            }

            @Override
            public void onResourceError(ErrorType errorType, Exception ex) {
                ExampleActivity.print("resource error " + errorType + ": " + ex);
            }
        });
        if (options.containsKey("header")) {
            HashMap<String, String> headers = new HashMap<>();
            for (String header : options.get("header").split(",")) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon), header.substring(colon + 1));
            }
            container.setRequestHeaders(headers);
        }
        if (options.containsKey("useragent")) container.setUserAgent(options.get("useragent"));
        if (options.containsKey("apikey")) container.setApiKey(options.get("apikey"));
        if (options.containsKey("chunkless")) container.allowChunklessPreparation(true);
        if (options.containsKey("lowlatency")) container.turnOnLowLatency(false);
        if (options.containsKey("poster")) container.loadPoster(resolve(url, options.get("poster")));
        if (options.containsKey("abort")) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ExampleActivity.print("abort requested");
                container.abortPlayback(true);
            }, (long) (Double.parseDouble(options.get("abort")) * 1000));
        }
        if (options.containsKey("autorecovery")) setUpAutoRecovery(activity, container, options.get("autorecovery"));
        if (options.containsKey("streamrecovery")) {
            container.enableStreamAutoRecovery(resolve(url, options.get("streamrecovery")), 500);
        }

        if (options.containsKey("config")) {
            container.setConfig(resolve(url, options.get("config")));
            String from = options.get("from");
            if ("media".equals(from)) container.setMediaFromConfig();
            else if ("feed".equals(from)) container.setFeedURLFromConfig();
            else if ("feeddata".equals(from)) container.setFeedDataFromConfig();
            return from != null;
        }
        if (options.containsKey("configdata")) {
            container.setConfigData("{\"media\":{\"title\":\"Local config media\",\"source\":[{\"src\":\"" + url
                    + "\",\"type\":\"" + typeOf(url) + "\"}]},\"googleAnalytics\":{\"trackingId\":\"UA-LOCAL\"}}");
            container.setMediaFromConfig();
            return true;
        }
        if (options.containsKey("configbuilder")) {
            container.setConfig(new AMPConfig.Builder()
                    .setIMAData(new IMAData(resolve(url, "/ads/preroll.xml"), false))
                    .setFeedData("{\"media\":{\"title\":\"Feed from the builder\",\"source\":{\"src\":\"" + url
                            + "\",\"type\":\"" + typeOf(url) + "\"}}}")
                    .build());
            container.setFeedDataFromConfig();
            return true;
        }
        if (options.containsKey("feed")) {
            container.setFeedURL(resolve(url, options.get("feed")));
            return true;
        }
        if (options.containsKey("drm")) {
            String value = options.get("drm");
            int colon = value.indexOf(':');
            DrmScheme scheme = DrmScheme.valueOf(value.substring(0, colon).toUpperCase(Locale.US));
            player.prepare().withStream(url).withDRM(scheme, resolve(url, value.substring(colon + 1))).init();
            return true;
        }
        return false;
    }

    /** Prints, once playback has started, whether the poster is still on screen. */
    private static IPlayerEventsListener posterWatch(final VideoPlayerContainer container) {
        return new IPlayerEventsListener() {
            @Override
            public boolean onPlayerEvent(int eventType) {
                if (eventType == 3) {
                    // after the container's own handling of the event
                    new Handler(Looper.getMainLooper()).post(() -> ExampleActivity.print("poster on screen after start: "
                            + (container.getPoster() != null && container.getPoster().getParent() == container)));
                }
                return true;
            }

            @Override
            public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
                return true;
            }
        };
    }

    /** enableAutoRecovery() with a network lost at 1 s and back at 3 s, or enableAutoRecovery(attempts, rate). */
    private static void setUpAutoRecovery(ExampleActivity activity, VideoPlayerContainer container, String value) {
        if (value.contains(",")) {
            String[] parts = value.split(",");
            container.enableAutoRecovery(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            return;
        }
        container.enableAutoRecovery();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            ExampleActivity.print("network lost");
            activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        }, 1000);
        handler.postDelayed(() -> {
            ExampleActivity.print("network back");
            activity.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }, 3000);
    }

    private static String typeOf(String url) {
        return url.contains(".m3u8") ? "application/x-mpegURL" : "video/mp4";
    }

    /** A value starting with "/" is taken on the URL's origin (scheme://host:port). */
    static String resolve(String url, String value) {
        if (!value.startsWith("/")) return value;
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        return (slash < 0 ? url : url.substring(0, slash)) + value;
    }
}
