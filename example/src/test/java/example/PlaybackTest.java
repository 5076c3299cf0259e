/*
 * Checks AmpPlayer end to end: each test launches the example app on a path served by the local
 * server with an option string, advances time with runUntil or runFor, and then asserts on the
 * player's views and on the recorded event strings. HLS and MP4 streams play through the ExoPlayer
 * engine view; the tests cover start position, pause, seek, mute across rotation, the builder's
 * live flag, a missing stream and a given licence.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.ProgressBar;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.AmpPlayerControlsOverlay;
import com.akamai.amp.R;
import com.akamai.amp.captioning.AmpCaptionComponent;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.VideoPlayerViewExo;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** The core playback job: AmpPlayer plays streams served here through ExoPlayer. */
public class PlaybackTest extends PlayerTestBase {

    @Test
    public void hlsStreamPlaysToItsEnd() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        VideoPlayerView view = player.getVideoPlayerView();
        assertTrue(view instanceof VideoPlayerViewExo);
        // getDuration reports whole seconds while getTimePositionMS reports milliseconds: the 6 s
        // stream gives 6 here, and the end check below allows playback to stop up to 100 ms short
        // of 6000.
        assertEquals(6, view.getDuration());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED", 10000));
        assertTrue(events.contains("PLAYER_EVENT_TYPE_FINISHED"));
        // FINISHED must appear in the recorded events before the run ends; ALL_PLAYBACK_COMPLETED
        // alone is not enough.
        assertTrue(view.getTimePositionMS() >= 5900);
    }

    @Test
    public void playerLayoutHoldsItsFourViews() {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(player.findViewById(R.id.progress_bar) instanceof ProgressBar);
        assertTrue(player.findViewById(R.id.playerControls) instanceof AmpPlayerControlsOverlay);
        assertTrue(player.findViewById(R.id.captionView) instanceof AmpCaptionComponent);
        assertTrue(player.findViewById(R.id.container) instanceof VideoPlayerContainer);
    }

    @Test
    public void mp4StartsAtTheGivenPosition() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "start=3");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        long position = player.getVideoPlayerView().getTimePositionMS();
        // The "start=3" option is in seconds, so the position must be at least 3000 ms, and below
        // 4000 ms because playback has only just started.
        assertTrue("position " + position, position >= 3000 && position < 4000);
    }

    @Test
    public void pauseSeekAndMuteDriveThePlayer() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        VideoPlayerView view = player.getVideoPlayerView();
        view.pause();
        runFor(1000);
        assertFalse(view.isPlaying());
        long pausedAt = view.getTimePositionMS();
        runFor(1000);
        // An unchanged position after a further second shows the player is really paused, not just
        // reporting isPlaying false.
        assertEquals(pausedAt, view.getTimePositionMS());
        // seek takes seconds: seek(4) must land at 4000 ms or later.
        view.seek(4);
        runFor(500);
        assertTrue(view.getTimePositionMS() >= 4000);
        player.mute();
        assertTrue(view.isMuted());
        player.unMute();
        assertFalse(view.isMuted());
    }

    @Test
    public void muteUnMuteAndRotationKeepTheMuteStateOfAMiniPlayer() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        player.configureVisually(1, 1, true, true);
        player.preparePlayback(server.baseUrl() + "/clip.mp4");
        runFor(2000);
        VideoPlayerView view = player.getVideoPlayerView();
        AmpPlayerControlsOverlay overlay = (AmpPlayerControlsOverlay) player.findViewById(R.id.playerControls);
        Configuration landscape = new Configuration(player.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape must not change the mute state; the overlay's volume icon must
        // still match the unmuted view.
        player.onConfigurationChanged(landscape);
        assertFalse(view.isMuted());
        assertTrue(overlay.getCurrentOverlayState().isVolumeOn());
        // The mini-player flag is set again before each mute and unmute, and the overlay's volume
        // state must follow the view's mute state in both directions.
        overlay.setInitAsMiniPlayer(true);
        player.mute();
        assertTrue(view.isMuted());
        assertFalse(overlay.getCurrentOverlayState().isVolumeOn());
        overlay.setInitAsMiniPlayer(true);
        player.unMute();
        assertFalse(view.isMuted());
        assertTrue(overlay.getCurrentOverlayState().isVolumeOn());
    }

    @Test
    public void builderKeepsTheLiveChoiceOfAPlainStream() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        // A plain MP4 rebuilt with isLive(true) must report live, so the builder's flag wins over
        // the kind of stream.
        player.prepare().withStream(server.baseUrl() + "/clip.mp4").isLive(true).init();
        runFor(1000);
        assertTrue(player.getVideoPlayerView().isLive());
    }

    @Test
    public void missingStreamReachesTheErrorCallbackOnce() throws Exception {
        AmpPlayer player = launch("/missing.m3u8", "");
        runFor(3000);
        List<String> errors = events.stream().filter(e -> e.startsWith("error ")).collect(Collectors.toList());
        // Only events starting with "error " are counted; exactly one shows the failure is not
        // reported twice.
        assertEquals(1, errors.size());
        assertTrue(player.errors().hasError());
        assertFalse(events.contains("PLAYER_EVENT_TYPE_START_PLAYING"));
    }

    @Test
    public void aGivenLicenceDoesNotPlay() throws Exception {
        // Any licence text given in the options keeps playback from starting within the 3 s run.
        launch("/clip.mp4", "licence=ANY-LICENCE-TEXT");
        runFor(3000);
        assertFalse(events.contains("PLAYER_EVENT_TYPE_START_PLAYING"));
    }
}
