/*
 * Drives the example app through PlayerTestBase's launch and looper helpers to check that playback
 * goes on or stops when the Activity pauses, that media-session buttons reach the player and are
 * broadcast, and that a custom renderer gets the player's surface. Buttons and transport calls are
 * delivered by reading the framework callback out of the static PlayerManager.mSession by
 * reflection, so they need a session to exist. The session test shows that the static field
 * follows the newest screen: destroying an older screen releases only its own session, and
 * destroying the last one leaves the field null.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.PlayerManager;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.rendering.RendererBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Background playback, the media session and custom rendering. */
public class BackgroundPlaybackTest extends PlayerTestBase {

    @Test
    public void backgroundPlaybackGoesOnWhileTheScreenIsPaused() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "background");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        controller.pause();
        assertTrue(player.isBackgroundPlaybackRunning());
        long pausedAt = player.getVideoPlayerView().getTimePositionMS();
        runFor(2000);
        assertTrue(player.getVideoPlayerView().isPlaying());
        // The looper ran for 2000 ms, so the position should have moved by about that much; the
        // 1500 ms bound leaves room for timing drift while still proving that playback went on in
        // the background.
        assertTrue(player.getVideoPlayerView().getTimePositionMS() >= pausedAt + 1500);
        controller.resume();
    }

    @Test
    public void withoutBackgroundPlaybackPausingTheScreenPausesVod() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        controller.pause();
        // Gives the pause time to reach the player before its state is read.
        runFor(500);
        assertFalse(player.isBackgroundPlaybackRunning());
        assertFalse(player.getVideoPlayerView().isPlaying());
        controller.resume();
    }

    @Test
    public void mediaButtonsDriveThePlayerAndAreBroadcast() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "background");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        runFor(300);
        assertFalse(player.getVideoPlayerView().isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        runFor(300);
        assertTrue(player.getVideoPlayerView().isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        runFor(100);
        // NEXT has no named event type here, so the app records it by its raw code.
        assertTrue(events.contains("PLAYER_EVENT_TYPE_UNKNOWN(25)"));
        List<Intent> broadcasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Event 16 must arrive on a broadcast with the background-playback action, while event 25
        // is accepted on a broadcast with any action.
        assertTrue(broadcasts.stream().anyMatch(i -> PlayerManager.BACKGROUND_PLAYBACK_ACTION.equals(i.getAction())
                && i.getIntExtra("playerEvent", -1) == 16));
        assertTrue(broadcasts.stream().anyMatch(i -> i.getIntExtra("playerEvent", -1) == 25));
    }

    @Test
    public void playAndPauseBeforeThePlayerExistsDoNotCrash() throws Exception {
        // Built with nulls and a bare container, without an Activity or a stream, so the callbacks
        // below reach a manager that has no video player view yet. sessionCallback reads
        // PlayerManager.mSession, so this construction must have set it.
        PlayerManager manager = new PlayerManager(null, null, new VideoPlayerContainer(RuntimeEnvironment.getApplication()), null);
        sessionCallback().onPlay();
        sessionCallback().onPause();
        runFor(300);
        assertNull(manager.getVideoPlayerView());
        manager.onDestroy();
    }

    @Test
    public void destroyingTheScreenReleasesItsMediaSessionOnly() throws Exception {
        launch("/clip.mp4", "");
        // This is captured before the second screen is built, because building that screen
        // replaces the static session with its own.
        MediaSessionCompat first = PlayerManager.mSession;
        ActivityController<ExampleActivity> second = Robolectric.buildActivity(ExampleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                        .putExtra(ExampleActivity.EXTRA_URL, server.baseUrl() + "/clip.mp4")
                        .putExtra(ExampleActivity.EXTRA_OPTIONS, "")).setup();
        MediaSessionCompat newer = PlayerManager.mSession;
        runFor(1500);
        // Destroying the first screen must release only the session captured as first. The newer
        // one has to stay live and stay in the static field.
        controller.pause().stop().destroy();
        controller = second;
        assertTrue(isReleased(first));
        assertSame(newer, PlayerManager.mSession);
        assertFalse(isReleased(newer));
        assertTrue(second.get().getAmpPlayer().getVideoPlayerView().isPlaying());
        // The button reaches the second screen's player through the session that is still held in
        // the static field.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        runFor(300);
        assertFalse(second.get().getAmpPlayer().getVideoPlayerView().isPlaying());
        second.pause().stop().destroy();
        controller = null;
        assertTrue(isReleased(newer));
        assertNull(PlayerManager.mSession);
    }

    private static boolean isReleased(MediaSessionCompat session) {
        // Reads the compat session's implementation object and then its mDestroyed flag.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mDestroyed");
    }

    @Test
    public void customRendererReceivesThePlayersSurface() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "");
        // Re-prepares the running player with a custom renderer and the same clip. The assertion
        // below expects display mode 2, the second of the three values passed here.
        player.prepare().withCustomRenderer(new RendererBuilder(), 1, 2, 3).withStream(server.baseUrl() + "/clip.mp4").init();
        runFor(2000);
        assertTrue(player.getVideoPlayerView().isPlaying());
        // Compared by identity: the renderer and the view must hold the same Surface object.
        assertSame(player.getCustomRenderer().getSurface(), player.getVideoPlayerView().getSurface());
        assertEquals(2, player.getCustomRenderer().getDisplayMode());
    }

    /**
     * Delivers a media button to the player's session as the system does; Robolectric's session
     * binder does not forward it, so the framework session's callback is called directly.
     */
    private static void pressMediaButton(int keyCode) {
        sessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** The framework session's callback, as the system calls it for buttons and transport controls. */
    private static MediaSession.Callback sessionCallback() {
        // The callback is two levels down: the framework session's mCallback field holds a
        // wrapper, and that wrapper's own mCallback field holds the callback.
        MediaSession session = (MediaSession) PlayerManager.mSession.getMediaSession();
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }
}
