package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.ads.bidder.AdsBidder;
import com.akamai.amp.ads.bidder.Bid;
import com.akamai.amp.ads.freewheel.FreewheelAdsHandler;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * FreeWheel ads through the example app ("ads=freewheel[-aps]:/fw/ads.json"): the pre-, mid- and
 * post-roll slots of the served response around the content, with the APS bid's key-values in
 * the request; a failing ad request. A handler set up in the test: a duration given by the app,
 * no container, bids while the ads are off; the cue-point timer at destroy.
 */
public class FreewheelAdsTest extends AdEventsTestBase {

    @Test
    public void apsBidGoesIntoTheRequestAndTheSlotsPlayAtTheirTimes() throws Exception {
        launch("/hls/master.m3u8", "ads=freewheel-aps:/fw/ads.json");
        assertTrue(events.toString(), waitFor("ad onAllPostrollsEnded", 40000));
        List<String> adRequests = requests().stream().filter(r -> r.startsWith("GET /fw/ads.json"))
                .collect(Collectors.toList());
        assertEquals(1, adRequests.size());
        String request = adRequests.get(0);
        assertTrue(request, request.contains("nw=12345&prof=prof1&csid=site1&caid=asset1"));
        assertTrue(request, request.matches(".*&amzn_b=[0-9a-f]{12}&amzn_h=pattern1&amznslots=pattern1_1b&amzn_test=1( .*|$)"));

        assertTrue(has("ad onAdsLoaded AdsCount{prerolls=1, midrolls=1, postrolls=1}"));
        int pre = index("ad onAdsStarted PREROLL id=9101 name=pre1");
        int mid = index("ad onAdsStarted MIDROLL id=201 name=mid1");
        int post = index("ad onAdsStarted POSTROLL id=301 name=post1");
        assertTrue(events.toString(), pre >= 0 && pre < mid && mid < post);
        assertTrue(events.get(pre), position(pre) < 500);
        // a midroll plays within a second of its time position (3 s)
        assertTrue(events.get(mid), position(mid) >= 2000 && position(mid) <= 4000);
        assertTrue(events.indexOf("PLAYER_EVENT_TYPE_FINISHED") < post);
        assertTrue(events.get(post), position(post) >= 5900);
        // each slot is a break, and the content resumes after the preroll and the midroll
        assertEquals(3, count("ad onAdBreakStarted"));
        assertEquals(3, count("ad onAdBreakEnded"));
        assertTrue(index("ad onResumeContentRequested") > pre);
        assertTrue(lastIndex("ad onResumeContentRequested") > mid);
        assertFalse(has("ad onAdsError"));
    }

    @Test
    public void failingAdRequestLeavesTheContentPlaying() throws Exception {
        launch("/hls/master.m3u8", "ads=freewheel:/fw/missing.json");
        assertTrue(events.toString(), runUntil("PLAYER_EVENT_TYPE_FINISHED", 30000));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /fw/missing.json?nw=12345")));
        assertTrue(has("ad onAdsError Request failed: IOException: HTTP 404"));
        assertTrue(index("ad onResumeContentRequested") > index("ad onAdsError"));
        assertFalse(has("ad onAdsStarted"));
        assertTrue(playerPosition() >= 5900);
    }

    /** A duration given by the app is sent, and the request goes out, while the media has none yet. */
    @Test
    public void givenDurationIsSentWhileTheMediaHasNone() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        FreewheelAdsHandler freewheel = handler();
        freewheel.setVideoDuration(42);
        player.setAdsPlugin(freewheel);
        // the next media is played with the plugin: its duration is not known when the player is created
        player.preparePlayback(server.baseUrl() + "/clip.mp4");
        try {
            for (long t = 0; t < 6000 && !requested("/fw/ads.json"); t += 50) {
                runFor(50);
            }
            assertTrue(requests().toString(), requests().stream().anyMatch(r -> r.startsWith("GET /fw/ads.json?") && r.contains("&vdur=42&")));
        } finally {
            freewheel.onDestroy();
        }
    }

    /** Without a container the request is sent at once, sized from the display. */
    @Test
    public void requestWithoutAContainerGoesOut() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        FreewheelAdsHandler freewheel = handler();
        freewheel.setVideoPlayerView(player.getVideoPlayerView());
        try {
            player.getVideoPlayerView().fireEvent(22);
            runFor(1000);
            assertTrue(requests().toString(), requests().stream().anyMatch(r -> r.startsWith("GET /fw/ads.json?") && r.contains("&ssz=")));
        } finally {
            freewheel.onDestroy();
        }
    }

    /** Bids that arrive while the ads are turned off send nothing and leave the content playing. */
    @Test
    public void bidsWhileAdsAreOffRequestNothing() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        FreewheelAdsHandler freewheel = handler();
        freewheel.setAdsEnabled(false);
        freewheel.setVideoPlayerView(player.getVideoPlayerView());
        freewheel.setVideoPlayerContainer(player.getVideoPlayerContainer());
        freewheel.getBidderCallback().setBidder(new AdsBidder() { });
        freewheel.getBidderCallback().onBidsFound(Collections.singletonList(new Bid("amzn_b", "1")));
        long at = playerPosition();
        runFor(1000);
        assertFalse(requested("/fw/"));
        assertTrue(playerPosition() > at + 500);
    }

    /** The cue-point timer that waits for the midroll ends with the screen. */
    @Test
    public void midrollTimerEndsWhenTheScreenIsDestroyed() throws Exception {
        Set<Thread> before = timerThreads();
        launch("/clip.mp4", "ads=freewheel:/fw/ads.json");
        assertTrue(events.toString(), waitFor("ad onAdBreakEnded", 10000));
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        assertFalse(timers.isEmpty());
        controller.pause().stop().destroy();
        controller = null;
        runFor(500);
        for (Thread timer : timers) {
            timer.join(2000);
            assertFalse(timer.getName(), timer.isAlive());
        }
    }

    private FreewheelAdsHandler handler() {
        return new FreewheelAdsHandler(controller.get(), 12345, server.baseUrl() + "/fw/ads.json", "site1", "asset1", "prof1");
    }

    private static Set<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
                .collect(Collectors.toCollection(HashSet::new));
    }
}
