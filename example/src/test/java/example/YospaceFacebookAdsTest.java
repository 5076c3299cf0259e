package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.yospace.YospaceAdsHandler;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Yospace server-side ads ("ads=yospace[-proxy]:/ys/session.json": the session's stream with an
 * ad break of two adverts at 2 s) and Facebook Audience Network instream ads
 * ("ads=facebook:/fb/ad.json": a preroll and a midroll at 3 s) through the example app; a bad
 * session URL and an ad that fails to load. A Yospace handler set up in the test: reconnects
 * without a container, over other ads and while the session opens.
 */
public class YospaceFacebookAdsTest extends AdEventsTestBase {

    private static final String FINISHED = "PLAYER_EVENT_TYPE_FINISHED";

    @Test
    public void yospaceSessionReportsTheBreakAndAdvertsAtTheirTimes() throws Exception {
        int before = server.requests().size();
        launch("/clip.mp4", "ads=yospace:/ys/session.json");
        assertTrue(events.toString(), runUntil(FINISHED, 30000));
        // the session's stream is played, not the URL the app was given
        List<String> requests = server.requests().subList(before, server.requests().size());
        assertTrue(requests.get(0).startsWith("GET /ys/session.json"));
        assertTrue(requests.get(1).startsWith("GET /hls/master.m3u8"));
        assertFalse(requests.stream().anyMatch(r -> r.startsWith("GET /clip.mp4")));
        assertAdvertsAtTheirTimes();
    }

    @Test
    public void yospaceProxyReportsTheBreakAndAdverts() throws Exception {
        launch("/clip.mp4", "ads=yospace-proxy:/ys/session.json");
        assertTrue(events.toString(), runUntil(FINISHED, 30000));
        assertAdvertsAtTheirTimes();
    }

    private void assertAdvertsAtTheirTimes() {
        int breakStart = index("ad onAdBreakStarted");
        int ad1 = index("ad onAdsStarted MIDROLL id=ad1 name=Spring sale length=1s 1/");
        int ad2 = index("ad onAdsStarted MIDROLL id=ad2 name=Cars length=1s 2/");
        int breakEnd = index("ad onAdBreakEnded");
        assertTrue(events.toString(), breakStart >= 0 && breakStart < ad1 && ad1 < ad2 && ad2 < breakEnd);
        // The playhead reaches the session once a second, so a crossing is seen within one tick.
        assertTrue(events.get(ad1), position(ad1) >= 2000 && position(ad1) < 3200);
        assertTrue(events.get(ad2), position(ad2) >= 3000 && position(ad2) < 4200);
        assertTrue(events.get(breakEnd), position(breakEnd) >= 4000 && position(breakEnd) < 5200);
        assertEquals(2, count("ad onAdsEnded"));
        assertEquals(1, count("ad onAdBreakStarted"));
    }

    @Test
    public void badYospaceSessionUrlReportsNoAds() throws Exception {
        launch("/clip.mp4", "ads=yospace:/ys/missing.json");
        runFor(3000);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /ys/missing.json")));
        assertFalse(has("ad onAdBreakStarted"));
        assertFalse(has("ad onAdsStarted"));
    }

    /** A reconnect before a container is set, or while another provider's ads play, restarts nothing. */
    @Test
    public void yospaceReconnectLeavesThePlaybackAloneWithoutAContainerOrOverOtherAds() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        String session = server.baseUrl() + "/ys/session.json";
        new YospaceAdsHandler(controller.get(), session).getConnectionSwitchCallback().onConnect();
        YospaceAdsHandler yospace = new YospaceAdsHandler(controller.get(), session);
        yospace.setVideoPlayerContainer(player.getVideoPlayerContainer());
        yospace.getAlternateAdProviderListener().onAdsLoaded(AdsCount.UNKNOWN);
        yospace.getConnectionSwitchCallback().onConnect();
        long at = playerPosition();
        runFor(1000);
        assertFalse(requested("/ys/"));
        assertTrue(playerPosition() > at + 500);
    }

    /** A reconnect while the session is still being opened opens no second one. */
    @Test
    public void yospaceReconnectWhileTheSessionOpensOpensNoOther() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 8000));
        List<Socket> opened = new CopyOnWriteArrayList<>();
        try (ServerSocket slowServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // accepts the session requests and does not answer them while the test runs
            new Thread(() -> {
                try {
                    while (true) {
                        opened.add(slowServer.accept());
                    }
                } catch (IOException closed) {
                }
            }).start();
            YospaceAdsHandler yospace = new YospaceAdsHandler(controller.get(),
                    "http://127.0.0.1:" + slowServer.getLocalPort() + "/ys/session.json");
            yospace.setVideoPlayerContainer(player.getVideoPlayerContainer());
            yospace.doSessionInit();
            yospace.getConnectionSwitchCallback().onConnect();
            for (int t = 0; t < 3000 && opened.isEmpty(); t += 50) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
            assertEquals(1, opened.size());
        } finally {
            for (Socket s : opened) {
                s.close();
            }
        }
    }

    @Test
    public void facebookPrerollAndMidrollPlayAndTheContentResumes() throws Exception {
        launch("/hls/master.m3u8", "ads=facebook:/fb/ad.json");
        assertTrue(events.toString(), runUntil(FINISHED, 30000));
        int pre = index("ad onAdsStarted PREROLL");
        int mid = index("ad onAdsStarted MIDROLL");
        assertTrue(events.toString(), pre >= 0 && pre < mid);
        // the preroll is asked for when the content starts and pauses it once loaded
        assertTrue(events.get(pre), position(pre) < 1500);
        // at the tick that reaches 3 s, or at the next one where a tick steps over that second
        assertTrue(events.get(mid), position(mid) >= 3000 && position(mid) < 4300);
        // each ad ends and gives the content back, which then plays to its end
        assertTrue(index("ad onResumeContentRequested") > pre);
        assertTrue(lastIndex("ad onResumeContentRequested") > mid);
        assertTrue(events.indexOf(FINISHED) > lastIndex("ad onResumeContentRequested"));
        assertTrue(playerPosition() >= 5900);
        assertFalse(has("ad onAdsError"));
    }

    @Test
    public void facebookMandatoryMidrollSeekedPastStillPlays() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "ads=facebook:/fb/ad.json");
        assertTrue(events.toString(), waitFor("ad onResumeContentRequested", 20000));
        player.getVideoPlayerView().seek(5);
        assertTrue(events.toString(), runUntil(FINISHED, 30000));
        int mid = index("ad onAdsStarted MIDROLL");
        assertTrue(events.toString(), mid > events.indexOf("PLAYER_EVENT_TYPE_SEEKING_SUCCEEDED"));
        assertTrue(events.get(mid), position(mid) >= 5000);
        assertEquals(1, count("ad onAdsStarted MIDROLL"));
    }

    @Test
    public void facebookAdThatFailsToLoadLeavesTheContentPlaying() throws Exception {
        launch("/hls/master.m3u8", "ads=facebook:/fb/missing.json");
        assertTrue(events.toString(), runUntil(FINISHED, 30000));
        assertTrue(has("ad onAdsError Network error: HTTP 404"));
        assertFalse(has("ad onAdsStarted"));
        assertTrue(playerPosition() >= 5900);
    }
}
