/*
 * Drives the leanback TV controls of the example app under Robolectric and checks both directions
 * of their link with the player. Label and progress events follow playback, and play/pause clicks,
 * remote keys, rewind and fast-forward reach the VideoPlayerView. Most tests launch the app on the
 * 6 s HLS stream and wait for a "tv ..." event prefix through runUntilPrefix. They then advance
 * the paused main looper in small steps with runFor before reading the view's state. The last test
 * builds a bare MediaPlayerController with no listener set and no layout yet.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.ui.tv.MediaControlBarManager;
import com.akamai.amp.ui.tv.MediaPlayerController;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The TV controller job: the leanback controls follow playback and drive the player. */
public class TvControllerTest extends PlayerTestBase {

    @Test
    public void timeLabelsFollowPlaybackAndPlayPauseClicksPauseAndResume() throws Exception {
        // With the plain "tv" option the app drives the clicks itself, and the test only watches
        // for the "tv paused" and "tv resumed" events it logs.
        AmpPlayer player = launch("/hls/master.m3u8", "tv");
        assertTrue(runUntilPrefix("tv paused", 30000));
        VideoPlayerView view = player.getVideoPlayerView();
        assertFalse(view.isPlaying());
        // The player thread stops its clock when it handles the pause; from then on the position
        // stays until the second click, 2.5 s after the first.
        runFor(500);
        // A position above zero shows the pause came after playback had moved, so the frozen-clock
        // check below means something.
        long pausedAt = view.getTimePositionMS();
        assertTrue("paused at " + pausedAt, pausedAt > 0);
        runFor(1000);
        // An unchanged position after a further second of looper time shows the clock really
        // stopped.
        assertEquals(pausedAt, view.getTimePositionMS());
        assertTrue(runUntilPrefix("tv resumed", 5000));
        assertTrue(view.isPlaying());
        runFor(2000);
        // Two seconds after resuming, the position must be more than one second past the pause
        // point, which leaves slack for the restart.
        assertTrue(view.getTimePositionMS() > pausedAt + 1000);
        List<String> times = events.stream().filter(e -> e.startsWith("tv time ")).collect(Collectors.toList());
        assertTrue(times.toString(), times.size() >= 2);
        // Each label pair shows the position in whole seconds of the 6 s stream, with the progress
        // bar at the same point; they move forward with playback.
        int previous = -1;
        for (String time : times) {
            // Takes the two second digits after "tv time 0:". For example, "tv time 0:03 / 0:06
            // progress 50%" gives 3.
            int seconds = Integer.parseInt(time.substring("tv time 0:".length(), "tv time 0:".length() + 2));
            // The strict increase rejects a repeated label. The progress percent uses integer
            // division, so 4 s of 6 gives 400 / 6 = 66%.
            assertTrue(times.toString(), seconds > previous
                    && time.startsWith("tv time 0:0" + seconds + " / 0:06 progress " + (100 * seconds / 6) + "%"));
            previous = seconds;
        }
        // The labels must reach at least 0:02, so more than the first second or two is covered.
        assertTrue(times.toString(), previous >= 2);
    }

    @Test
    public void aPendingPrerollBlocksTheControlsUntilTheAdBreakEnds() throws Exception {
        // With the "tv=60" option the app leaves the controls to the test, which waits for "tv
        // controls ready" before touching them.
        AmpPlayer player = launch("/hls/master.m3u8", "tv=60");
        assertTrue(runUntilPrefix("tv controls ready", 30000));
        runFor(500);
        TvExample tv = TvExample.of(controller.get());
        assertNotNull(tv);
        VideoPlayerView view = player.getVideoPlayerView();
        // Registering the ads component listener puts a preroll break in the pending state.
        tv.getManager().getAdsComponentListener().onListenerRegistered();
        assertTrue(tv.clickPlayPause());
        runFor(300);
        // The click made while the break was pending is refused, so playback goes on.
        assertTrue(view.isPlaying());
        tv.getManager().getAdsComponentListener().onAdBreakEnded();
        // Once the break has ended each click reaches the player: the refused click left the
        // button on Play, so the next one asks to play and playback goes on; the one after pauses.
        assertTrue(tv.clickPlayPause());
        runFor(300);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("tv action PLAY")));
        assertTrue(view.isPlaying());
        assertTrue(tv.clickPlayPause());
        runFor(300);
        assertFalse(view.isPlaying());
    }

    @Test
    public void playPauseKeyPausesAndResumes() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "tv=60");
        assertTrue(runUntilPrefix("tv controls ready", 30000));
        runFor(500);
        TvExample tv = TvExample.of(controller.get());
        VideoPlayerView view = player.getVideoPlayerView();
        // The manager returns true for a handled key. The first play/pause key pauses and the
        // second resumes.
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
        assertTrue(runUntilPrefix("tv controls ready", 30000));
        TvExample tv = TvExample.of(controller.get());
        VideoPlayerView view = player.getVideoPlayerView();
        // Waits, for at most 30 s, until 2 s have played, so the rewind has something to undo.
        for (int t = 0; t < 30000 && view.getTimePositionMS() < 2000; t += 50) {
            runFor(50);
        }
        // The rewind jump (15 s) stops at the start, the fast-forward jump at the end.
        assertTrue(tv.click(controller.get().getString(androidx.leanback.R.string.lb_playback_controls_rewind)));
        // The event is checked right after the click, with no looper run between. Rewinding 15 s
        // from about 2 s falls below zero and is reported as 0ms.
        assertTrue(events.toString(), events.contains("tv action REWIND state=playing position=0ms duration=6s"));
        runFor(300);
        assertTrue(tv.click(controller.get().getString(androidx.leanback.R.string.lb_playback_controls_fast_forward)));
        // Fast-forwarding 15 s from the start passes the 6 s duration and is reported as 6000ms.
        assertTrue(events.toString(), events.contains("tv action FAST_FORWARD state=playing position=6000ms duration=6s"));
        runFor(500);
        // The 100 ms margin below 6000 allows for where the player stops after the jump.
        assertTrue("position " + view.getTimePositionMS(), view.getTimePositionMS() >= 5900);
    }

    @Test
    public void aPlayClickAfterTheAppShowedAnOutsidePauseResumes() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "tv=60");
        assertTrue(runUntilPrefix("tv controls ready", 30000));
        runFor(500);
        TvExample tv = TvExample.of(controller.get());
        MediaPlayerController bar = (MediaPlayerController) controller.get().getFragmentManager().findFragmentByTag("tv");
        VideoPlayerView view = player.getVideoPlayerView();
        // Paused from outside the controls; the app shows it on the button without a callback.
        view.pause();
        // Passing false, false updates the button to Play without reaching the click listener, so
        // only the later click talks to the player.
        bar.togglePlayback(false, false);
        runFor(300);
        assertFalse(view.isPlaying());
        assertTrue(tv.click(controller.get().getString(androidx.leanback.R.string.lb_playback_controls_play)));
        runFor(300);
        assertTrue(view.isPlaying());
    }

    @Test
    public void controlsWithoutAListenerBeforeLayoutThenWithOne() throws Exception {
        // Uses a bare Activity rather than the example app, so no player or listener exists. The
        // Leanback theme lets the controls fragment inflate.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.leanback.R.style.Theme_Leanback);
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        MediaPlayerController bar = new MediaPlayerController();
        bar.setCCEnabled(true, true);
        activity.getFragmentManager().beginTransaction().add(root.getId(), bar).commitNow();
        // Captions start on, and no listener was set.
        bar.setupControlsPresenter(6, "clip", "", Color.DKGRAY, Color.WHITE);
        // A progress report before the first layout.
        assertEquals(0, bar.getView().getWidth());
        // A width of zero means the view has not been laid out yet, and the progress update must
        // cope with that.
        bar.updateProgressAutomation(1000);
        // The app reports that playback runs.
        bar.togglePlayback(true);
        runFor(100);
        List<MediaControlBarManager.RemoteControlAction> actions = new ArrayList<>();
        // The listener is added only after togglePlayback, so the earlier state change produces no
        // action.
        bar.setOnPlayPauseClickedListener((progress, action) -> actions.add(action));
        ArrayList<View> found = new ArrayList<>();
        bar.getView().findViewsWithText(found, activity.getString(androidx.leanback.R.string.lb_playback_controls_pause),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        bar.getView().findViewsWithText(found, activity.getString(androidx.leanback.R.string.lb_playback_controls_play),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Searching for both the Pause and Play descriptions and finding exactly one view shows
        // the button is in a single state. After togglePlayback(true) that state is Pause.
        assertEquals(1, found.size());
        assertTrue(found.get(0).performClick());
        assertEquals(Collections.singletonList(MediaControlBarManager.RemoteControlAction.PAUSE), actions);
    }

    /**
     * Works like runUntil but matches on a prefix, advancing in 50 ms steps. It checks once more
     * after the loop, so it returns false on timeout.
     */
    private boolean runUntilPrefix(String prefix, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && events.stream().noneMatch(e -> e.startsWith(prefix)); t += 50) {
            runFor(50);
        }
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }
}
