package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.ads.ima.IMAAdsHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * IMA ads through the example app. Client side ("ads=ima:TAG"): a VMAP's pre-roll and mid-roll
 * around the content, a failing tag, a companion, the ads switched off, a percent mid-roll and a
 * post-roll, a stalled ad ended by the progress checker, a failed request's timeout and a STARTED
 * event without an ad. DAI VOD ("ads=dai:CMS/VID", the played URL as the fallback): the stream
 * with its ad breaks, a failed request falling back, a bookmark and the snap-back of a seek over
 * an ad break; the served stream is /clip.mp4 (6 s) with a 2 s pre-roll break and a break of two
 * 1 s ads at 3 s.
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
        assertTrue(events.get(pre), position(pre) < 500);
        assertTrue(events.get(mid1), position(mid1) >= 3000 && position(mid1) < 5000);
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
        assertFalse(requests().toString(), requested("/ads/"));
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

    /** After a failed request, its timeout does not later act: content the user paused stays paused. */
    @Test
    public void failedRequestLeavesNoTimeoutBehind() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "ads=ima:/ads/missing.xml");
        assertTrue(waitFor("ad onAdsError", 8000));
        runFor(1000);
        player.getVideoPlayerView().pause();
        long at = playerPosition();
        runFor(11000);
        assertTrue("position " + playerPosition(), playerPosition() < at + 500);
    }

    /** A STARTED event that carries no ad is reported as a start without ad details. */
    @Test
    public void startedEventWithoutAnAdIsReported() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "ads=ima:/ads/preroll.xml");
        assertTrue(waitFor("ad onAdsStarted PREROLL id=pre-1", 8000));
        Field listener = IMAAdsHandler.class.getDeclaredField("adEventListener");
        listener.setAccessible(true);
        Constructor<AdEvent> event = AdEvent.class.getDeclaredConstructor(AdEvent.AdEventType.class, Ad.class, Map.class);
        event.setAccessible(true);
        ((AdEvent.AdEventListener) listener.get(player.getAdsManager()[0]))
                .onAdEvent(event.newInstance(AdEvent.AdEventType.STARTED, null, null));
        assertTrue(has("ad onAdsStarted (no ad info)"));
        assertTrue(runUntil(DONE, 15000));
    }

    @Test
    public void vodStreamPlaysWithItsAdBreaksReported() throws Exception {
        launch("/hls/master.m3u8", "ads=dai:cms1/vid1");
        assertTrue(runUntil(DONE, 12000));
        assertTrue(requested("/dai/ondemand/hls/content/cms1/vid/vid1/streams"));
        assertTrue(requested("/clip.mp4"));
        assertFalse(requested("/hls/master.m3u8"));
        int pre = index("ad onAdsStarted PREROLL id=dai-pre-1");
        int mid1 = index("ad onAdsStarted MIDROLL id=dai-mid-1");
        int mid2 = index("ad onAdsStarted MIDROLL id=dai-mid-2");
        assertTrue(events.toString(), pre >= 0 && pre < mid1 && mid1 < mid2);
        assertTrue(events.get(mid1), position(mid1) >= 3000 && position(mid1) < 4000);
        // the breaks start at 0 s and 3 s of the stream
        assertEquals(2, events.stream().filter(e -> e.startsWith("ad onAdBreakStarted"))
                .map(e -> Long.parseLong(e.substring(e.lastIndexOf('@') + 1)) / 1000).distinct().count());
        assertTrue(lastIndex("ad onAdBreakEnded") > mid2);
        assertEquals(3, count("ad onAdsTrackProgress 3"));
        assertFalse(has("ad onAdsError"));
    }

    @Test
    public void failedStreamRequestPlaysTheFallback() throws Exception {
        launch("/hls/master.m3u8", "ads=dai:cms1/missing");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 6000));
        assertTrue(events.toString(), events.get(index("ad onAdsError")).contains("1020"));
        assertTrue(requested("/hls/master.m3u8"));
        runFor(1000);
        assertTrue(playerPosition() > 500);
    }

    /** Content time 1 s is stream time 5 s: both breaks before it are passed. */
    @Test
    public void bookmarkStartsAtTheContentTime() throws Exception {
        launch("/hls/master.m3u8", "ads=dai:cms1/vid1 start=1");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 6000));
        runFor(500);
        assertTrue("position " + playerPosition(), playerPosition() >= 5000);
        assertFalse(has("ad onAdBreakStarted"));
    }

    /** A seek over the unplayed break plays the break first, then goes on to the seek target. */
    @Test
    public void seekOverAnAdBreakSnapsBack() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "ads=dai:cms1/vid1");
        assertTrue(waitFor("ad onAdBreakEnded", 6000));
        runFor(200);
        player.getVideoPlayerView().seek(5);
        assertTrue(waitFor("ad onAdsStarted MIDROLL id=dai-mid-1", 3000));
        int mid = index("ad onAdsStarted MIDROLL id=dai-mid-1");
        assertTrue(events.get(mid), position(mid) >= 3000 && position(mid) < 4000);
        for (long t = 0; t < 4000 && lastIndex("ad onAdBreakEnded") < mid; t += 50) {
            runFor(50);
        }
        int end = lastIndex("ad onAdBreakEnded");
        assertTrue(end > mid);
        // then the seek to the target
        runFor(300);
        assertTrue(events.subList(end, events.size()).contains("PLAYER_EVENT_TYPE_SEEKING"));
        assertTrue("position " + playerPosition(), playerPosition() >= 5000);
    }
}
