package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.AmpPlayer;

import org.junit.Test;

/**
 * IMA DAI VOD streams through the example app ("ads=dai:CMS/VID", the played URL as the fallback):
 * the stream with its ad breaks, a failed request falling back, a bookmark and the snap-back of a
 * seek over an ad break. The served stream is /hls/master.m3u8 (6 s) with a 1 s pre-roll break and
 * a break of two 1 s ads at 2 s.
 */
public class ImaDaiTest extends AdEventsTestBase {

    private static final String DONE = "PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED";

    @Test
    public void vodStreamPlaysWithItsAdBreaksReported() throws Exception {
        launch("/clip.mp4", "ads=dai:cms1/vid1");
        assertTrue(runUntil(DONE, 12000));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /dai/ondemand/hls/content/cms1/vid/vid1/streams")));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /hls/master.m3u8")));
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("GET /clip.mp4")));
        int pre = index("ad onAdsStarted PREROLL id=dai-pre-1");
        int mid1 = index("ad onAdsStarted MIDROLL id=dai-mid-1");
        int mid2 = index("ad onAdsStarted MIDROLL id=dai-mid-2");
        assertTrue(events.toString(), pre >= 0 && pre < mid1 && mid1 < mid2);
        assertTrue(events.get(mid1), position(mid1) >= 2000 && position(mid1) < 3000);
        assertEquals(2, count("ad onAdBreakStarted"));
        assertEquals(2, count("ad onAdBreakEnded"));
        assertEquals(3, count("ad onAdsTrackProgress 3"));
        assertFalse(has("ad onAdsError"));
    }

    @Test
    public void failedStreamRequestPlaysTheFallback() throws Exception {
        launch("/clip.mp4", "ads=dai:cms1/missing");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 6000));
        assertTrue(events.toString(), events.get(index("ad onAdsError")).contains("1020"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /clip.mp4")));
        runFor(1000);
        assertTrue(playerPosition() > 500);
    }

    /** Content time 2 s is stream time 5 s: both breaks before it are passed. */
    @Test
    public void bookmarkStartsAtTheContentTime() throws Exception {
        launch("/clip.mp4", "ads=dai:cms1/vid1 start=2");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 6000));
        runFor(500);
        assertTrue("position " + playerPosition(), playerPosition() >= 5000);
        assertFalse(has("ad onAdBreakStarted"));
    }

    /** A seek over the unplayed break plays the break first, then goes on to the seek target. */
    @Test
    public void seekOverAnAdBreakSnapsBack() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "ads=dai:cms1/vid1");
        assertTrue(waitFor("ad onAdBreakEnded", 6000));
        runFor(200);
        player.getVideoPlayerView().seek(5);
        assertTrue(waitFor("ad onAdsStarted MIDROLL id=dai-mid-1", 3000));
        int mid = index("ad onAdsStarted MIDROLL id=dai-mid-1");
        assertTrue(events.get(mid), position(mid) >= 2000 && position(mid) < 3000);
        for (long t = 0; t < 4000 && count("ad onAdBreakEnded") < 2; t += 50) {
            runFor(50);
        }
        assertEquals(2, count("ad onAdBreakEnded"));
        runFor(300);
        assertTrue("position " + playerPosition(), playerPosition() >= 5000);
    }
}
