package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/**
 * FreeWheel ads through the example app ("ads=freewheel[-aps]:/fw/ads.json"): the pre-, mid- and
 * post-roll slots of the served response around the content, with the APS bid's key-values in
 * the request; a failing ad request.
 */
public class FreewheelAdsTest extends AdEventsTestBase {

    @Test
    public void apsBidGoesIntoTheRequestAndTheSlotsPlayAtTheirTimes() throws Exception {
        launch("/hls/master.m3u8", "ads=freewheel-aps:/fw/ads.json");
        assertTrue(events.toString(), waitFor("ad onAllPostrollsEnded", 40000));
        List<String> adRequests = server.requests().stream().filter(r -> r.startsWith("GET /fw/ads.json"))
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
}
