/*
 * Exercises the mobile PlayerControlsOverlay while the example app plays a six-second stream. Most
 * tests launch with an option that makes the example write "controls ..." lines into the event
 * list. Each line holds position, duration, remaining time, seek-bar progress and the play
 * button's label, and the tests poll for those lines in 50 ms steps. Other checks find overlay
 * views by resource id and read their text, visibility or state, or click them and look for the
 * example's "button N" events. Two tests build the overlay or feed its ads listener directly, to
 * check the cue points, hiding and accessibility announcements that playback alone does not reach.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.R;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.exowrapper2.SideloadedCaptionsData;
import com.akamai.amp.uimobile.generic.media.CuePointSeekBar;
import com.akamai.amp.uimobile.generic.media.PlayerControlsOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The mobile controls overlay while a stream plays: time labels, play/pause, captions (the
 * stream's own track and sideloaded), quality and audio tracks, thumbnails, auto-hide, buttons,
 * cue points and accessibility announcements.
 */
public class ControlsOverlayTest extends PlayerTestBase {

    /**
     * The overlay is found by id in the player's view tree, so each call sees the one the player
     * currently holds.
     */
    private PlayerControlsOverlay overlay(AmpPlayer player) {
        return player.findViewById(R.id.playerControls);
    }

    /**
     * String.valueOf turns the label's CharSequence into a String, so it can be compared with
     * assertEquals.
     */
    private String text(AmpPlayer player, int id) {
        return String.valueOf(((TextView) overlay(player).findViewById(id)).getText());
    }

    /** Runs until a "controls" line of the example contains the text. */
    private boolean runUntilLine(String text, long maxMillis) throws InterruptedException {
        // Steps the player in 50 ms slices until the line appears or the time is spent. The final
        // check catches a line that arrived during the last slice.
        for (long t = 0; t < maxMillis && !hasLine(text); t += 50) {
            runFor(50);
        }
        return hasLine(text);
    }

    /**
     * Only lines that begin with "controls " count, so a button or error event holding the same
     * text is not taken for an overlay line.
     */
    private boolean hasLine(String text) {
        return events.stream().anyMatch(e -> e.startsWith("controls ") && e.contains(text));
    }

    /** Runs until the overlay shows the stream's duration, i.e. playback has started. */
    private boolean runUntilStarted() throws InterruptedException {
        // The spaces around " / 0:06 " pin the match to the duration field, which shows 0:06 only
        // once the stream's length is known.
        return runUntilLine(" / 0:06 ", 5000);
    }

    /**
     * Collected as a list so that a failing assertion can print every error seen.
     */
    private List<String> errors() {
        return events.stream().filter(e -> e.startsWith("error ")).collect(Collectors.toList());
    }

    @Test
    public void labelsAndPlayButtonFollowPlayback() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "controls");
        // The labels follow the player's whole-second position updates, which may pass over a second.
        assertTrue(runUntilLine("0:02 / 0:06 remaining -0:04 bar 2/6 button Pause", 4000)
                || hasLine("0:03 / 0:06 remaining -0:03 bar 3/6 button Pause"));
        assertEquals("0:06", text(player, R.id.video_duration));

        // Pausing must report "button 1", mark the overlay state paused and change the button's
        // description to "Play".
        overlay(player).findViewById(R.id.androidsdk_playPauseCtrl).performClick();
        runFor(300);
        assertTrue(events.contains("button 1"));
        assertTrue(overlay(player).getCurrentOverlayState().isPaused());
        assertEquals("Play", String.valueOf(overlay(player).findViewById(R.id.androidsdk_playPauseCtrl).getContentDescription()));
        // While paused, the position label must not move over 1.5 seconds.
        String shown = text(player, R.id.current_position);
        runFor(1500);
        assertEquals(shown, text(player, R.id.current_position));
        assertTrue(errors().isEmpty());
    }

    @Test
    public void ccButtonShowsTheStreamCuesAndHidesThem() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "captions");
        // The test waits for the example's "button 4" line, then for two successive stream cues.
        assertTrue(runUntil("button 4", 5000));
        assertTrue(runUntilLine("cc 'Second caption'", 4000));
        assertTrue(runUntilLine("cc 'Third caption'", 3000));

        overlay(player).findViewById(R.id.cc_button).performClick();
        runFor(300);
        // The reduce keeps the last button event, which after the click must be "button 5". The
        // caption text is then empty.
        assertEquals("button 5", events.stream().filter(e -> e.startsWith("button ")).reduce((a, b) -> b).get());
        assertEquals("", String.valueOf(player.getCaptionComponent().getCaptionText()));
    }

    @Test
    public void sideloadedCaptionsShowOnAProgressiveClip() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "controls");
        assertTrue(runUntilStarted());
        // The callback is added before preparePlayback, so the subtitle file can be sideloaded
        // onto the view created for the new playback. The file's URL is built from the test
        // server's base URL.
        player.getVideoPlayerContainer().addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback() {
            @Override
            public void onVideoPlayerCreated() {
                ((VideoPlayerViewExo) player.getVideoPlayerView()).sideload(Collections.singletonList(
                        new SideloadedCaptionsData(server.baseUrl() + "/hls/subs.vtt", "text/vtt", "en")));
            }

            @Override
            public void onResourceReady(MediaResource resource) {
            }

            @Override
            public void onResourceError(ErrorType error, Exception e) {
            }
        });
        player.preparePlayback(server.baseUrl() + "/clip.mp4");
        runFor(1000);
        overlay(player).findViewById(R.id.cc_button).performClick();
        String seen = "";
        // Polls up to 40 times at 100 ms, about four seconds, for the second cue of the sideloaded
        // file.
        for (int i = 0; i < 40 && !seen.equals("Second caption"); i++) {
            runFor(100);
            seen = String.valueOf(player.getCaptionComponent().getCaptionText());
        }
        assertEquals("Second caption", seen);
    }

    @Test
    public void qualityOptionAndPickerSwitchTheLevel() throws Exception {
        // "quality=1" forces the 180p level; its bitrate of 158400 bits/s appears in the label as
        // 158 kbps.
        AmpPlayer player = launch("/hls/master.m3u8", "quality=1");
        assertTrue(runUntilLine("quality 180p (158 kbps)", 5000));
        VideoPlayerView view = player.getVideoPlayerView();
        runFor(1000);
        assertEquals(158400, view.getCurrentBitrate());

        overlay(player).showQualityPicker(true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The picker lists "Auto" and then the two levels. Clicking list position 1, the 90p
        // level, closes the picker and sets selection override 0, one less than the list position
        // because "Auto" takes position 0. After two seconds the bitrate is the 81400 of that
        // level.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("Auto", dialog.getListView().getItemAtPosition(0));
        assertEquals("90p (81 kbps)", dialog.getListView().getItemAtPosition(1));
        Shadows.shadowOf(dialog).clickOnItem(1);
        assertFalse(overlay(player).isQualityPickerShowing());
        assertEquals(0, view.getSelectionOverride());
        runFor(2000);
        assertEquals(81400, view.getCurrentBitrate());
        assertTrue(errors().toString(), errors().isEmpty());
    }

    @Test
    public void audioOptionSwitchesTheTrack() throws Exception {
        // Without an audio decoder, forcing an audio track would fail, so DecoderHost adds one
        // before launch.
        DecoderHost.installAudio();
        AmpPlayer player = launch("/hls/master.m3u8", "audio=1");
        // With "audio=1" the second of the two audio tracks, labelled "es", is selected.
        assertTrue(runUntilLine("audio es", 5000));
        assertEquals(2, player.getVideoPlayerView().getAvailableAudioTracks().length);
        assertEquals(1, player.getVideoPlayerView().getCurrentAudioTrackIndex());
        assertTrue(errors().toString(), errors().isEmpty());
    }

    @Test
    public void thumbnailPreviewWhileDraggingThenSeek() throws Exception {
        launch("/hls/master.m3u8", "thumbnails=/thumbs.vtt");
        // The example holds the seek bar at 5 seconds and then releases it. While held, the
        // preview shows the sprite tile whose media fragment gives x=160, y=0 and a 160x90 size.
        // After release, playback continues from 0:05.
        assertTrue(runUntilLine("seek bar released, preview hidden", 9000));
        assertTrue(events.contains("controls seek bar held at 5, preview shown time 0:05 image "
                + server.baseUrl() + "/sprite.png#xywh=160,0,160,90 (160x90)"));
        assertTrue(events.contains("button 2"));
        assertTrue(runUntilLine("0:05 / 0:06 remaining -0:01 bar 5/6", 1000));
    }

    @Test
    public void touchShowsControlsThatHideWhilePlayingAndButtonsReport() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "controls");
        assertTrue(runUntilStarted());
        PlayerControlsOverlay overlay = overlay(player);
        View video = player.getVideoPlayerView();
        // A single ACTION_DOWN on the video at (10,10) shows both panels.
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.top_panel).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.bottom_panel).getVisibility());
        // After 3.2 seconds of playing without touches, the panels are INVISIBLE rather than GONE.
        runFor(3200);
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.top_panel).getVisibility());
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.bottom_panel).getVisibility());

        overlay.findViewById(R.id.share_button).performClick();
        overlay.findViewById(R.id.close_player).performClick();
        overlay.findViewById(R.id.androidsdk_fullscreenCtrl).performClick();
        // containsAll ignores order; each of the three buttons must report its own number.
        assertTrue(events.containsAll(java.util.Arrays.asList("button 10", "button 9", "button 3")));
    }

    @Test
    public void aPrerollLoadedWhileTheControlsShowHidesThem() throws Exception {
        // A bare activity and null attributes are enough to build an overlay with no player
        // attached. An ads-loaded notification hides the overlay even though it was set to show at
        // start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerControlsOverlay overlay = new PlayerControlsOverlay(activity, null);
        overlay.setShowControlsAtStart(true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.getAdsComponentListener().onAdsLoaded(new AdsCount(1, 0, 0));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void cuePointsOnTheBarAndAdAnnouncements() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "controls");
        assertTrue(runUntilStarted());
        PlayerControlsOverlay overlay = overlay(player);
        AdsInfo ad = new AdsInfo();
        // The cue sits at 4 seconds, on a bar whose maximum is the stream's 6 seconds. A time past
        // the end, 7, has no place and gives -1, and the cue at 4 lies to the right of 0.
        ad.positionInStream = 4;
        ad.positionInAdBreak = 1;
        ad.adBreakTotal = 2;
        overlay.setCuePoints(Collections.singletonList(ad));
        CuePointSeekBar bar = (CuePointSeekBar) overlay.getSeekBar();
        assertEquals(1, bar.getCuePoints().size());
        assertEquals(6, bar.getMax());
        assertEquals(-1f, bar.getCuePointX(7), 0f);
        assertTrue(bar.getCuePointX(4) > bar.getCuePointX(0));

        // Accessibility is off by default, so the first ad start sends nothing.
        AccessibilityManager manager = (AccessibilityManager) player.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        ShadowAccessibilityManager shadow = Shadows.shadowOf(manager);
        overlay.getAdsComponentListener().onAdsStarted(ad);
        assertTrue(shadow.getSentAccessibilityEvents().isEmpty());
        shadow.setEnabled(true);
        // Once it is enabled, the start and the end are each announced once, built from position 1
        // in a break of 2.
        overlay.getAdsComponentListener().onAdsStarted(ad);
        overlay.getAdsComponentListener().onAdsEnded();
        List<String> said = shadow.getSentAccessibilityEvents().stream()
                .map(AccessibilityEvent::getText).map(String::valueOf).collect(Collectors.toList());
        assertEquals("[[Ad 1 of 2 started], [Ad 1 of 2 ended]]", said.toString());
    }
}
