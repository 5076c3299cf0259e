package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.AmpPlayer;

import org.junit.Test;

/**
 * Client-side IMA ads through the example app ("ads=ima:TAG"): a VMAP's pre-roll and mid-roll
 * around the content, a failing tag, a companion, the ads switched off, a percent mid-roll and a
 * post-roll, and a stalled ad ended by the progress checker.
 */
public class ImaAdsTest extends AdEventsTestBase {

    private static final String DONE = "PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED";

    @Test
    public void prerollAndMidrollPlayAroundTheContent() throws Exception {
        launch("/clip.mp4", "ads=ima:/ads/vmap.xml");
        assertTrue(runUntil(DONE, 25000));
        int pre = index("ad onAdsStarted PREROLL id=pre-1");
        int mid1 = index("ad onAdsStarted MIDROLL id=mid-1");
        int mid2 = index("ad onAdsStarted MIDROLL id=mid-2");
        assertTrue(events.toString(), pre >= 0 && pre < mid1 && mid1 < mid2 && mid2 < events.indexOf(DONE));
        assertEquals(0, position(pre));
        assertTrue(events.get(mid1), position(mid1) >= 3000 && position(mid1) < 4000);
        // each ad reports its quartiles and completion, each break gives the content back
        assertEquals(3, count("ad onAdsTrackProgress 3"));
        assertEquals(3, count("ad onAdsTrackProgress 0"));
        assertEquals(2, count("ad onAdBreakEnded"));
        assertTrue(index("ad onResumeContentRequested") > pre);
        assertTrue(events.indexOf("PLAYER_EVENT_TYPE_FINISHED") > lastIndex("ad onResumeContentRequested"));
        assertTrue(playerPosition() >= 5900);
        assertFalse(has("ad onAdsError"));
    }

    @Test
    public void failingTagEndsInTheErrorPathAndTheContentPlays() throws Exception {
        launch("/clip.mp4", "ads=ima:/ads/missing.xml");
        assertTrue(runUntil(DONE, 12000));
        assertTrue(events.toString(), events.get(index("ad onAdsError")).contains("1005"));
        assertFalse(has("ad onAdsStarted"));
        assertTrue(playerPosition() >= 5900);
    }

    @Test
    public void companionIsShownWithItsAd() throws Exception {
        launch("/clip.mp4", "ads=ima-companion:/ads/preroll.xml");
        assertTrue(waitFor("companion ", 8000));
        assertTrue(events.get(index("companion ")).endsWith("/ads/companion.png"));
        assertTrue(index("ad onAdsStarted PREROLL id=pre-1") >= 0);
    }

    @Test
    public void disabledAdsRequestNothing() throws Exception {
        launch("/clip.mp4", "ads=ima-off:/ads/vmap.xml");
        assertTrue(runUntil(DONE, 12000));
        assertFalse(server.requests().toString(), server.requests().stream().anyMatch(r -> r.contains("/ads/")));
        assertFalse(has("ad on"));
    }

    /** VMAP "50%" is read against the content duration, "end" plays after the content ends. */
    @Test
    public void percentMidrollFailsAloneAndPostrollPlaysAfterTheEnd() throws Exception {
        launch("/clip.mp4", "ads=ima:/ads/vmap_post.xml");
        assertTrue(runUntil(DONE, 12000));
        int error = index("ad onAdsError");
        assertTrue(events.toString(), error >= 0 && events.get(error).contains("1009"));
        assertTrue(events.get(error), position(error) >= 2900 && position(error) < 4500);
        assertTrue(waitFor("ad onAdsStarted POSTROLL id=pre-1", 6000));
        assertTrue(index("ad onAdsStarted POSTROLL") > events.indexOf("PLAYER_EVENT_TYPE_FINISHED"));
        assertTrue(waitFor("ad onAdBreakEnded", 6000));
        assertFalse(has("ad onAdsStarted PREROLL") || has("ad onAdsStarted MIDROLL"));
    }

    /** An ad whose media stops moving is ended through the ad error path; the content goes on. */
    @Test
    public void stalledAdIsEndedByTheProgressChecker() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "ads=ima:/ads/preroll.xml");
        assertTrue(waitFor("ad onAdsStarted PREROLL", 8000));
        runFor(300);
        adsVideoView().pause();
        assertTrue(waitFor("ad onAdsError", 11000));
        assertTrue(events.get(index("ad onAdsError")).contains("is stuck"));
        long at = player.getVideoPlayerView().getTimePositionMS();
        runFor(1500);
        assertTrue(player.getVideoPlayerView().getTimePositionMS() > at + 500);
    }
}
