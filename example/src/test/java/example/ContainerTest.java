/*
 * Drives the example app through PlayerTestBase.launch, which takes a stream path and an option
 * string of space-separated settings. Each test then runs the player until a named event appears
 * or for a fixed time. It checks the recorded events, the shared Config, the player's media
 * resource, the log lines and the requests the test server recorded. Requests are counted only
 * from a mark taken before each test, so traffic from earlier tests is left out. Where nothing
 * marks the end of a step, as with a licence failure or recovery, the test runs for fixed spans
 * and checks counts at each point.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.config.Config;
import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The container jobs through the example app (see {@link ContainerExample}): configurations,
 * feeds, DRM, request settings, API key, poster, abort and auto-recovery, on documents served here.
 */
public class ContainerTest extends PlayerTestBase {

    /**
     * The event most tests wait for as the sign that playback began.
     */
    private static final String START = "PLAYER_EVENT_TYPE_START_PLAYING";

    /**
     * Index into server.requests() taken before each test; every request helper reads from it
     * onward.
     */
    private int firstRequest;

    @Before
    public void markRequests() {
        firstRequest = server.requests().size();
    }

    /**
     * Rebuilt on each call, so requests made since the last call are included.
     */
    private List<String> requests() {
        return server.requests().subList(firstRequest, server.requests().size());
    }

    /**
     * Request lines begin with the method and path, so a prefix such as "/hls/" counts every GET
     * under that directory.
     */
    private long requestsOf(String prefix) {
        return requests().stream().filter(r -> r.startsWith("GET " + prefix)).count();
    }

    /**
     * Both parts must occur in the same request line; headers appear there as Name=value, with the
     * capitalisation shown in the tests, such as "X-api-key=K-1".
     */
    private boolean requested(String part, String header) {
        return requests().stream().anyMatch(r -> r.contains(part) && r.contains(header));
    }

    @Test
    public void remoteConfigIsLoadedWithTheApiKeyAndItsMediaPlays() throws Exception {
        // "from=media" plays the media named by the configuration instead of the launched URL, so
        // no request under /hls/ is expected.
        AmpPlayer player = launch("/hls/master.m3u8", "config=/container/config.json from=media apikey=K-1");
        assertTrue(runUntil(START, 6000));
        Config c = Config.getConfig();
        assertTrue(c.configLoaded && c.isRemoteConfig);
        assertTrue(c.imaData.getAdTagUrl().endsWith("/ads/preroll.xml"));
        // The configuration's ad tag is read, yet ads report disabled.
        assertFalse(c.imaData.getAdsEnabled());
        assertEquals("UA-0000-1", c.googleAnalyticsData.getTrackingId());
        assertEquals("LOCAL-APP", c.nielsenData.getAppData().getValue("appid"));
        assertTrue(player.getVideoPlayerView().getMediaResource().getUrl().endsWith("/clip.mp4"));
        // The API key is sent as a header on the configuration request itself.
        assertTrue(requested("/container/config.json", "X-api-key=K-1"));
        assertEquals(0, requestsOf("/hls/"));
    }

    @Test
    public void missingRemoteConfigStillPlaysTheUrlAndReportsTheError() throws Exception {
        // When the configuration cannot be loaded, the launched URL still plays, and an error
        // event with the container error type is reported.
        launch("/clip.mp4", "config=/container/missing.json");
        assertTrue(runUntil(START, 6000));
        assertTrue(events.contains("error VIDEO_PLAYER_CONTAINER_ERROR"));
        assertFalse(Config.getConfig().configLoaded);
    }

    @Test
    public void localConfigDataPlaysItsMedia() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "configdata");
        assertTrue(runUntil(START, 6000));
        assertEquals("Local config media", player.getVideoPlayerView().getMediaResource().getTitle());
        assertEquals("UA-LOCAL", Config.getConfig().googleAnalyticsData.getTrackingId());
    }

    @Test
    public void builtConfigPlaysItsFeedData() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "configbuilder");
        assertTrue(runUntil(START, 6000));
        assertEquals("Feed from the builder", player.getVideoPlayerView().getMediaResource().getTitle());
        assertTrue(Config.getConfig().imaData.getAdTagUrl().endsWith("/ads/preroll.xml"));
    }

    @Test
    public void feedPlaysItsHlsSourceWithItsPoster() throws Exception {
        // The feed's HLS source replaces the launched /clip.mp4, which is never fetched. The
        // feed's poster is fetched exactly once.
        AmpPlayer player = launch("/clip.mp4", "feed=/container/feed.json");
        assertTrue(runUntil(START, 6000));
        assertTrue(player.getVideoPlayerView().getMediaResource().getUrl().endsWith("/hls/master.m3u8"));
        assertEquals(1, requestsOf("/container/poster.png"));
        assertEquals(0, requestsOf("/clip.mp4"));
    }

    @Test
    public void requestSettingsReachTheServer() throws Exception {
        // Headers are given as comma-separated Name:value pairs. The checks cover both the
        // playlist and the ".ts " segment requests; the trailing space matches a path ending in
        // .ts.
        launch("/hls/master.m3u8", "header=X-Demo:one,X-Other:two useragent=ExampleAgent/1 chunkless lowlatency");
        assertTrue(runUntil(START, 6000));
        assertTrue(requested("/hls/master.m3u8", "X-demo=one"));
        assertTrue(requested(".ts ", "X-other=two"));
        assertTrue(requested(".ts ", "User-agent=ExampleAgent/1"));
    }

    @Test
    public void drmStreamGetsItsKeysFromTheLicenceServerAndPlaysToItsEnd() throws Exception {
        // The drm option takes scheme:path. Exactly one licence POST is expected, and the stream
        // must reach FINISHED with no error event at all.
        AmpPlayer player = launch("/drm/widevine.m3u8", "drm=widevine:/drm/licence");
        assertTrue(runUntil(START, 6000));
        DRMKey key = player.getVideoPlayerView().getMediaResource().getSelectedDRMKey();
        assertEquals(DrmScheme.WIDEVINE, key.getDRMScheme());
        assertEquals(1, requests().stream().filter(r -> r.startsWith("POST /drm/licence")).count());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_FINISHED", 8000));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error ")));
    }

    @Test
    public void drmLicenceThatFailsReachesTheErrorCallbackOnce() throws Exception {
        // No event marks this failure, so the test runs a fixed 4000 ms. It then requires exactly
        // one error event, of the source type, and no start.
        AmpPlayer player = launch("/drm/widevine.m3u8", "drm=widevine:/drm/missing");
        runFor(4000);
        assertEquals(events.toString(), 1, events.stream().filter(e -> e.startsWith("error ")).count());
        assertTrue(events.contains("error TYPE_SOURCE"));
        assertTrue(player.errors().hasError());
        assertFalse(events.contains(START));
    }

    @Test
    public void posterIsLoadedAndRemovedOncePlaybackStarts() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "poster=/container/poster.png");
        assertTrue(runUntil(START, 6000));
        // The extra 300 ms gives the container time to remove the poster after START.
        runFor(300);
        assertNull(player.getVideoPlayerContainer().getPoster());
        assertEquals(1, requestsOf("/container/poster.png"));
    }

    @Test
    public void abortStopsThePlayback() throws Exception {
        // START is awaited for only 1400 ms, so playback must begin early. The following 3000 ms
        // lets the abort tear down the view before the clip could finish.
        AmpPlayer player = launch("/clip.mp4", "abort=1.5");
        assertTrue(runUntil(START, 1400));
        runFor(3000);
        assertFalse(player.getVideoPlayerContainer().isVideoPlayerViewAvailable());
        assertTrue(events.contains("PLAYER_EVENT_TYPE_DESTROYED"));
        assertFalse(events.contains("PLAYER_EVENT_TYPE_FINISHED"));
    }

    /**
     * Reads every line that Robolectric's ShadowLog collected for the tag during the test and
     * counts those containing the text.
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    @Test
    public void networkComingBackReinitializesAStreamThatFailed() throws Exception {
        // At 2500 ms there is one disconnect and no re-initialisation yet. One more second later
        // there must be exactly one connect and one re-initialisation, and the playlist must have
        // been requested again.
        launch("/missing-network.m3u8", "autorecovery");
        runFor(2500);
        assertEquals(1, logged("VideoPlayerContainer", "onDisconnect()"));
        assertEquals(0, logged("VideoPlayerContainer", "re-initializing"));
        long requests = requestsOf("/missing-network.m3u8");
        runFor(1000);
        assertEquals(1, logged("VideoPlayerContainer", "onConnect()"));
        assertEquals(1, logged("VideoPlayerContainer", "re-initializing"));
        assertTrue(requestsOf("/missing-network.m3u8") > requests);
    }

    @Test
    public void errorsAreRetriedOneAttemptAtATimeUpToTheGivenNumber() throws Exception {
        // With "autorecovery=2,1", one re-initialisation is logged within 1300 ms of the error.
        // After 12 more seconds there are exactly two, so the count of 2 is never exceeded.
        launch("/missing-retry.m3u8", "autorecovery=2,1");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_ERROR", 5000));
        runFor(1300);
        assertEquals(1, logged("VideoPlayerContainer", "re-initializing"));
        runFor(12000);
        assertEquals(2, logged("VideoPlayerContainer", "re-initializing"));
    }

    @Test
    public void streamThatComesBackIsPlayedAgainAfterThePoster() throws Exception {
        // The stream first fails and the poster is shown in its place. Once the stream plays
        // within 8 seconds, the poster is removed.
        AmpPlayer player = launch("/later/2/clip.mp4", "streamrecovery=/container/poster.png");
        runFor(1000);
        assertTrue(events.contains("PLAYER_EVENT_TYPE_ERROR"));
        assertNotNull(player.getVideoPlayerContainer().getPoster());
        assertTrue(runUntil(START, 8000));
        assertNull(player.getVideoPlayerContainer().getPoster());
    }
}
