package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.media.VideoPlayerView;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The TV controller job: the leanback controls follow playback and drive the player. */
public class TvControllerTest extends PlayerTestBase {

    @Test
    public void timeLabelsFollowPlaybackAndPlayPauseClicksPauseAndResume() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "tv");
        assertTrue(runUntilPrefix("tv paused", 6000));
        VideoPlayerView view = player.getVideoPlayerView();
        assertFalse(view.isPlaying());
        List<String> times = events.stream().filter(e -> e.startsWith("tv time ")).collect(Collectors.toList());
        assertTrue(times.toString(), times.size() >= 2);
        assertTrue(times.toString(), times.stream().anyMatch(e -> e.startsWith("tv time 0:01 / 0:06 ")));
        long pausedAt = view.getTimePositionMS();
        runFor(1000);
        assertEquals(pausedAt, view.getTimePositionMS());
        assertTrue(runUntilPrefix("tv resumed", 2000));
        assertTrue(view.isPlaying());
        runFor(1000);
        assertTrue(view.getTimePositionMS() > pausedAt);
    }

    @Test
    public void aPendingPrerollBlocksTheControlsUntilTheAdBreakEnds() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "tv=60");
        assertTrue(runUntilPrefix("tv controls ready", 5000));
        runFor(500);
        TvExample tv = TvExample.of(controller.get());
        assertNotNull(tv);
        VideoPlayerView view = player.getVideoPlayerView();
        tv.getManager().getAdsComponentListener().onListenerRegistered();
        assertTrue(tv.clickPlayPause());
        runFor(300);
        assertTrue(view.isPlaying());
        tv.getManager().getAdsComponentListener().onAdBreakEnded();
        assertTrue(tv.clickPlayPause());
        runFor(300);
        assertFalse(view.isPlaying());
    }

    @Test
    public void playPauseKeyPausesAndResumes() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "tv=60");
        assertTrue(runUntilPrefix("tv controls ready", 5000));
        runFor(500);
        TvExample tv = TvExample.of(controller.get());
        VideoPlayerView view = player.getVideoPlayerView();
        assertTrue(tv.getManager().handleRemoteControlActions(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        runFor(300);
        assertFalse(view.isPlaying());
        assertTrue(tv.getManager().handleRemoteControlActions(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        runFor(300);
        assertTrue(view.isPlaying());
    }

    @Test
    public void rewindStopsAtTheStartAndFastForwardAtTheEnd() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "tv=60");
        assertTrue(runUntilPrefix("tv controls ready", 5000));
        runFor(2500);
        TvExample tv = TvExample.of(controller.get());
        VideoPlayerView view = player.getVideoPlayerView();
        assertTrue(view.getTimePositionMS() >= 2000);
        assertTrue(tv.click(controller.get().getString(androidx.leanback.R.string.lb_playback_controls_rewind)));
        runFor(300);
        assertTrue("position " + view.getTimePositionMS(), view.getTimePositionMS() < 1000);
        assertTrue(tv.click(controller.get().getString(androidx.leanback.R.string.lb_playback_controls_fast_forward)));
        runFor(500);
        assertTrue("position " + view.getTimePositionMS(), view.getTimePositionMS() >= 5900);
    }

    private boolean runUntilPrefix(String prefix, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && events.stream().noneMatch(e -> e.startsWith(prefix)); t += 50) {
            runFor(50);
        }
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }
}
