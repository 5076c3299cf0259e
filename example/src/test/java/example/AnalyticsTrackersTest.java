package example;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.analytics.comscorestreamsense.ComscoreStreamsense;
import com.akamai.amp.analytics.firebase.AmpFirebaseEvent;
import com.akamai.amp.analytics.firebase.FirebaseEventsHandler;
import com.akamai.amp.analytics.firebase.FirebaseTrackerData;
import com.akamai.amp.config.data.streamsense.StreamsenseData;
import com.akamai.amp.media.VideoPlayerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The analytics trackers, set by the example app (option tracker=...), report what the player
 * does with the media's own values; each analytics library (stand-in, or the host's comScore
 * replacement) logs what it is sent. Without ads the app pauses 1 s into the playback, resumes
 * 1 s later and seeks to 4 s.
 */
public class AnalyticsTrackersTest extends PlayerTestBase {

    @Test
    public void heartbeatReportsTheSessionWithTheMediaValues() throws Exception {
        List<String> sent = playToTheEnd("heartbeat", "MediaHeartbeat");
        assertInOrder(sent,
                "trackSessionStart mediaInfo={name=clip.mp4, id=/clip.mp4, length=6.0, streamType=vod",
                "trackPlay", "trackPause", "trackPlay", "trackEvent SeekStart", "trackEvent SeekComplete",
                "trackComplete", "trackSessionEnd");
        // The Activity's first resume comes before the session: no play is sent outside it.
        assertTrue(sent.toString(), indexOf(sent, "trackPlay", 0) > indexOf(sent, "trackSessionStart", 0));
    }

    @Test
    public void experiencePlatformReportsTheSessionWithTheMediaValues() throws Exception {
        List<String> sent = playToTheEnd("aep", "AEPMedia");
        assertInOrder(sent,
                "MediaTracker.trackSessionStart mediaInfo={media.type=video, media.streamType=vod, "
                        + "media.id=/clip.mp4, media.length=6.0, media.name=clip.mp4}",
                "MediaTracker.trackPlay", "MediaTracker.trackPause", "MediaTracker.trackPlay",
                "MediaTracker.trackEvent SeekStart", "MediaTracker.trackEvent SeekComplete",
                "MediaTracker.trackComplete", "MediaTracker.trackSessionEnd");
        assertTrue(sent.toString(), indexOf(sent, "MediaTracker.trackPlay", 0) > indexOf(sent, "MediaTracker.trackSessionStart", 0));
    }

    @Test
    public void comscoreReportsThePlaybackWithTheContentMetadata() throws Exception {
        List<String> sent = playToTheEnd("comscore", "comScore");
        assertInOrder(sent, "new StreamingAnalytics()",
                "setMetadata content {uniqueId=/clip.mp4, programTitle=clip.mp4, length=6000, mediaType=111}",
                "createPlaybackSession", "notifyPlay", "notifyPause", "notifyPlay", "notifySeekStart",
                "notifyPlay", "notifyEnd", "Analytics.notifyUxInactive");
    }

    @Test
    public void nielsenReportsTheContentWithItsLength() throws Exception {
        List<String> sent = playToTheEnd("nielsen", "NielsenAppSdk");
        assertInOrder(sent, "AppSdk.new AppSdk config={\"appid\":",
                "AppSdk.play {\"channelName\":\"clip.mp4\"}",
                "AppSdk.loadMetadata {\"assetid\":\"\\/clip.mp4\",\"program\":\"clip.mp4\","
                        + "\"title\":\"clip.mp4\",\"type\":\"content\",\"length\":\"6\",\"adloadtype\":\"2\"}",
                "AppSdk.stop", "AppSdk.loadMetadata", "AppSdk.setPlayheadPosition 4", "AppSdk.stop", "AppSdk.end",
                "AppSdk.close");
    }

    @Test
    public void nielsenGetsTheStreamsId3TagsOnlyOnLiveStreams() throws Exception {
        // The same segments, with Nielsen ID3 tags, listed as a live stream and as a VOD stream.
        launch("/live/live.m3u8", "tracker=nielsen");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        runFor(3000);
        // The first segment's first tag is at 0.5 s, before the app pauses.
        assertInOrder(messages("NielsenAppSdk"), "AppSdk.loadMetadata {\"assetid\":\"\\/live\\/live.m3u8\"",
                "AppSdk.sendID3 www.nielsen.com/X100zdCIGeIlgZnkYj6UvQ==/X100zdCIGeIlgZnkYj6UvQ==/segment0/01");
        controller.pause().stop().destroy();
        ShadowLog.reset();

        launch("/live/vod.m3u8", "tracker=nielsen");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        runFor(3000);
        assertTrue(messages("NielsenDcrAnalyticsAMP").stream().anyMatch(line -> line.startsWith("VOD stream, NOT sending")));
        assertTrue(messages("NielsenAppSdk").stream().noneMatch(line -> line.startsWith("AppSdk.sendID3")));
    }

    @Test
    public void firebaseAndGoogleAnalyticsReportThePlaybackEvents() throws Exception {
        playToTheEnd("firebase,ga", "FirebaseAnalytics");
        assertInOrder(messages("FirebaseAnalytics"), "logEvent ampPlayRequest", "logEvent ampPlaybackStart {ampDeliveryType=vod",
                "logEvent ampPause", "logEvent ampResume", "logEvent ampSeekStarted", "logEvent ampSeekEnded",
                "logEvent ampPlaybackEnd");
        // Each play-control hit carries its category and its action.
        assertInOrder(messages("GoogleAnalytics"), "newTracker UA-000000-1",
                "Tracker.send {&ea=ak_sdk_play_event, &ec=ak_sdk_play_cat, &el=play",
                "Tracker.send {&ea=ak_sdk_play_event, &ec=ak_sdk_play_cat, &el=pause",
                "Tracker.send {&ea=ak_sdk_play_event, &ec=ak_sdk_play_cat, &el=end");
    }

    @Test
    public void firebaseLogsAPlayTrackedWithoutAPlayerView() {
        // Created with its data only, initialized and told of a play by the app.
        FirebaseEventsHandler firebase = new FirebaseEventsHandler(new FirebaseTrackerData(AmpFirebaseEvent.START));
        firebase.init();
        firebase.trackPlayEvent();
        assertInOrder(messages("FirebaseAnalytics"), "logEvent ampPlaybackStart {ampSessionId=");
    }

    @Test
    public void adsPluginEventsReachTheTrackers() throws Exception {
        launch("/clip.mp4", "tracker=heartbeat,comscore ads=ima:/ads/preroll.xml");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED", 20000));
        List<String> heartbeat = messages("MediaHeartbeat");
        // With a preroll, play waits for the ad start.
        assertInOrder(heartbeat, "trackSessionStart mediaInfo={name=clip.mp4, id=/clip.mp4",
                "trackEvent AdBreakStart", "trackEvent AdStart info={name=Preroll one, id=pre-1, position=1, length=3.0",
                "trackPlay", "trackEvent AdComplete", "trackEvent AdBreakComplete", "trackComplete", "trackSessionEnd");
        assertTrue(heartbeat.toString(), indexOf(heartbeat, "trackPlay", 0) > indexOf(heartbeat, "trackEvent AdStart", 0));
        assertTrue(messages("comScore").stream().anyMatch(line -> line.startsWith("setMetadata advertisement")
                && line.endsWith(", length=3000, totalInBreak=1, numberInBreak=1}")));
        assertInOrder(messages("comScore"),
                "setMetadata advertisement {mediaType=211, relatedContentMetadata={uniqueId=/clip.mp4, programTitle=clip.mp4",
                "notifyPlay", "notifyEnd", "setMetadata content {uniqueId=/clip.mp4", "notifyPlay", "notifyEnd");
    }

    @Test
    public void adobeTrackersFollowPausesAndPlaysAfterThePreroll() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "tracker=heartbeat,aep ads=ima:/ads/preroll.xml");
        // The content plays after the preroll; the app pauses and resumes it, then stops it and
        // plays it again.
        assertTrue(runUntil("PLAYER_EVENT_TYPE_RESUME", 20000));
        runFor(1000);
        VideoPlayerView view = player.getVideoPlayerView();
        view.pause();
        runFor(500);
        view.resume();
        runFor(500);
        view.stop();
        events.clear();
        view.play(view.getMediaResource());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        runFor(500);
        assertInOrder(messages("MediaHeartbeat"), "trackEvent AdStart", "trackPlay", "trackEvent AdComplete",
                "trackPause", "trackPlay", "trackPause", "trackPlay");
        assertInOrder(messages("AEPMedia"), "MediaTracker.trackEvent AdStart", "MediaTracker.trackPlay",
                "MediaTracker.trackEvent AdComplete", "MediaTracker.trackPause", "MediaTracker.trackPlay",
                "MediaTracker.trackPause", "MediaTracker.trackPlay");
    }

    @Test
    public void comscoreGoesOnWhenAnotherTrackerReleasedTheSharedInstance() throws Exception {
        AmpPlayer player = launch("/live/live.m3u8", "tracker=comscore");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        // Another player's tracker is destroyed; its cleanup releases the instance all share.
        ComscoreStreamsense.create(new StreamsenseData("1000001", new HashMap<>())).onDestroy();
        // The app goes to the background and comes back, then the live stream is played again.
        controller.pause().resume();
        VideoPlayerView view = player.getVideoPlayerView();
        view.stop();
        events.clear();
        view.play(view.getMediaResource());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        runFor(1000);
        assertTrue(events.toString(), events.contains("PLAYER_EVENT_TYPE_UPDATE_PLAYBACK_INFO"));
    }

    /** Plays the MP4 clip to its end with the trackers and closes the app; returns the tag's lines. */
    private List<String> playToTheEnd(String trackers, String tag) throws Exception {
        launch("/clip.mp4", "tracker=" + trackers);
        assertTrue(runUntil("PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED", 15000));
        controller.pause().stop().destroy();
        controller = null;
        runFor(200);
        return messages(tag);
    }

    static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Fails unless lines starting with the prefixes come in that order. */
    static void assertInOrder(List<String> lines, String... prefixes) {
        int from = 0;
        for (String prefix : prefixes) {
            int found = indexOf(lines, prefix, from);
            if (found < 0) {
                fail("no '" + prefix + "' after line " + from + " in\n" + String.join("\n", lines));
            }
            from = found + 1;
        }
    }

    static int indexOf(List<String> lines, String prefix, int from) {
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
