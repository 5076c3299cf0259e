package example;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.analytics.BaseTracker;
import com.akamai.amp.analytics.adobeexperienceplatform.AdobeExperience;
import com.akamai.amp.analytics.adobeexperienceplatform.AmpAdobeExperienceAnalyticsTracker;
import com.akamai.amp.analytics.adobeheartbeat.AdobeHeartbeat;
import com.akamai.amp.analytics.adobeheartbeat.AmpAdobeHeartbeatAnalyticsTracker;
import com.akamai.amp.analytics.comscorestreamsense.AmpComscoreStreamsenseAnalyticsTracker;
import com.akamai.amp.analytics.comscorestreamsense.ComscoreStreamsense;
import com.akamai.amp.analytics.firebase.AmpFirebaseEvent;
import com.akamai.amp.analytics.firebase.FirebaseEventsHandler;
import com.akamai.amp.analytics.firebase.FirebaseTrackerData;
import com.akamai.amp.analytics.googleanalytics.GoogleAnalyticsEventsHandler;
import com.akamai.amp.analytics.nielsenanalytics.NielsenDcrEventsHandler;
import com.akamai.amp.config.data.GoogleAnalyticsData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.config.data.experienceplatform.ExperiencePlatformData;
import com.akamai.amp.config.data.heartbeat.HeartbeatConfigurationData;
import com.akamai.amp.config.data.heartbeat.HeartbeatData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.ContentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Option tracker=heartbeat|aep|comscore|nielsen|firebase|ga (several, comma separated): the app
 * creates the named analytics trackers, as an app does, and hands them to the player with
 * AmpPlayer.setAnalyticsPlugins before the playback is prepared. The media's id is the URL's path
 * and its name the last part of the path; length and stream type come from the player. Without
 * ads, 1 s into the playback the app pauses for 1 s, then seeks to 4 s (see followPlayback). Each
 * analytics library (stand-in) logs what it is sent: MediaHeartbeat, AEPMedia, comScore,
 * NielsenAppSdk, FirebaseAnalytics, GoogleAnalytics. Without an ads option, the Adobe trackers
 * are told that there are no prerolls or postrolls; with one, the ads plugin tells them.
 */
public class TrackerExample {

    /** Creates the trackers named and sets them on the player; call before preparePlayback. */
    public static List<BaseTracker> setUp(Activity activity, AmpPlayer ampPlayer, String url, String names, boolean withAds) {
        String id = Uri.parse(url).getPath();
        String name = Uri.parse(url).getLastPathSegment();
        List<BaseTracker> trackers = new ArrayList<>();
        AmpComscoreStreamsenseAnalyticsTracker comscore = null;
        for (String tracker : names.split(",")) {
            switch (tracker) {
                case "heartbeat":
                    trackers.add(heartbeat(id, name, withAds));
                    break;
                case "aep":
                    trackers.add(experiencePlatform(activity, id, name, withAds));
                    break;
                case "comscore":
                    comscore = comscore(activity);
                    trackers.add(comscore);
                    break;
                case "nielsen":
                    trackers.add(nielsen(id, name));
                    break;
                case "firebase":
                    trackers.add(new FirebaseEventsHandler(new FirebaseTrackerData(AmpFirebaseEvent.PLAYBACK, AmpFirebaseEvent.ADS)));
                    break;
                case "ga":
                    GoogleAnalyticsData data = new GoogleAnalyticsData();
                    data.setTrackingId("UA-000000-1");
                    trackers.add(new GoogleAnalyticsEventsHandler(data));
                    break;
                default:
                    ExampleActivity.print("unknown tracker " + tracker);
            }
        }
        ampPlayer.setAnalyticsPlugins(trackers.toArray(new BaseTracker[0]));
        followPlayback(ampPlayer, id, name, comscore, withAds);
        return trackers;
    }

    private static AmpAdobeHeartbeatAnalyticsTracker heartbeat(String id, String name, boolean withAds) {
        HeartbeatConfigurationData config = new HeartbeatConfigurationData();
        config.setTrackingServer("heartbeats.example.test");
        config.setChannel("example-channel");
        config.setOvp("example-ovp");
        AmpAdobeHeartbeatAnalyticsTracker tracker = AdobeHeartbeat.create(new HeartbeatData(config));
        tracker.setContentLabel(AdobeHeartbeat.KEY_MEDIA_ID, id);
        tracker.setContentLabel(AdobeHeartbeat.KEY_MEDIA_FRIENDLY_NAME, name);
        if (!withAds) {
            tracker.trackPlayAfterSessionStart();
            tracker.trackSessionEndAfterTrackComplete();
        }
        return tracker;
    }

    private static AmpAdobeExperienceAnalyticsTracker experiencePlatform(Activity activity, String id, String name, boolean withAds) {
        AdobeExperience.onApplicationCreate(activity.getApplication(), "example-launch-environment", "example-app-id");
        AmpAdobeExperienceAnalyticsTracker tracker = AdobeExperience.create(new ExperiencePlatformData("example-channel", name, id));
        if (!withAds) {
            tracker.trackPlayAfterSessionStart();
            tracker.trackSessionEndAfterTrackComplete();
        }
        return tracker;
    }

    private static AmpComscoreStreamsenseAnalyticsTracker comscore(Activity activity) {
        Map<String, String> labels = new HashMap<>();
        labels.put("c3", "example");
        ComscoreStreamsense.onApplicationCreate(activity, "1000001");
        return ComscoreStreamsense.create(new StreamsenseData("1000001", labels));
    }

    /**
     * Once the player exists: gives comScore the content's metadata, again with the length the
     * player knows when the playback starts (before the tracker reports the play), and, without
     * ads, drives the player so that the trackers report it: 1 s into the playback it pauses, 1 s
     * later it resumes, and 0.5 s after that it seeks to 4 s.
     */
    private static void followPlayback(AmpPlayer ampPlayer, String id, String name, AmpComscoreStreamsenseAnalyticsTracker comscore, boolean withAds) {
        VideoPlayerContainer container = ampPlayer.getVideoPlayerContainer();
        Handler handler = new Handler(Looper.getMainLooper());
        container.addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback() {
            private boolean started;

            @Override
            public void onVideoPlayerCreated() {
                VideoPlayerView view = container.getVideoPlayer();
                view.addEventsListener(new IPlayerEventsListener() {
                    @Override
                    public boolean onPlayerEvent(int eventType) {
                        if (eventType != 3 || started) {
                            return true;
                        }
                        started = true;
                        if (comscore != null) {
                            comscore.setContentMetadata(new ContentMetadata.Builder()
                                    .uniqueId(id)
                                    .programTitle(name)
                                    .length(view.getDuration() * 1000L)
                                    .mediaType(view.isLive() ? ContentType.LIVE : ContentType.SHORT_FORM_ON_DEMAND)
                                    .build());
                        }
                        if (withAds) {
                            return true;
                        }
                        handler.postDelayed(() -> {
                            ExampleActivity.print("trackers: pause");
                            view.pause();
                        }, 1000);
                        handler.postDelayed(() -> {
                            ExampleActivity.print("trackers: resume");
                            view.resume();
                        }, 2000);
                        handler.postDelayed(() -> {
                            ExampleActivity.print("trackers: seek to 4 s");
                            view.seek(4);
                        }, 2500);
                        return true;
                    }

                    @Override
                    public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
                        return true;
                    }
                });
                if (comscore != null) {
                    // Known before any ad starts (an ad's metadata carries the content's).
                    comscore.setContentMetadata(new ContentMetadata.Builder().uniqueId(id).programTitle(name).build());
                    // The tracker listens again, after the listener above.
                    comscore.setVideoPlayerView(view);
                }
            }

            @Override
            public void onResourceReady(MediaResource mediaResource) {
            }

            @Override
            public void onResourceError(ErrorType errorType, Exception exception) {
            }
        });
    }

    private static NielsenDcrEventsHandler nielsen(String id, String name) {
        NielsenData data = new NielsenData();
        data.getAppData().addValue("appid", "PDA7D5EE6-B1B8-4123-9277-2A788BC65A8D");
        data.getAppData().addValue("channelName", name);
        data.getContentData().addValue("assetid", id);
        data.getContentData().addValue("program", name);
        data.getContentData().addValue("title", name);
        return new NielsenDcrEventsHandler(data);
    }
}
