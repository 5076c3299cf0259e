/*
 * Plays the local HLS stream and clip through the example app on engines built on
 * android.media.MediaPlayer, and checks their events, positions, variant bitrates and error
 * reporting. Each playing test calls launch with a server path and a "mode=" option, then waits
 * for events with runUntil. Engines that exist only below Android 6 are reached by setting the
 * container's default mode and preparing again through prepareOnAndroid5. That method sets
 * Build.VERSION.SDK_INT to 5.1 only for the call and clears the events the replaced engine leaves
 * behind. The last test calls the playlist parsing and bandwidth averaging directly, without a
 * player.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.ViewGroup;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.media.ISegmentInfoListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.VideoPlayerViewHardware;
import com.akamai.amp.media.VideoPlayerViewHardwareAdvanced;
import com.akamai.amp.media.VideoPlayerViewNativeBasic;
import com.akamai.amp.media.VideoPlayerViewSoftware;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.hls.AkamaiHLSService;
import com.akamai.amp.media.hls.BandwidthManager;
import com.akamai.amp.media.hls.VariantItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The android.media.MediaPlayer engines (hardware advanced, native basic, and the hardware and
 * software engines that the container chooses below Android 6) play the HLS stream served here
 * through the example app; and the playlist and bandwidth rules they rest on.
 */
public class EnginesTest extends PlayerTestBase {

    @Test
    public void hardwareAdvancedPlaysToItsEndWithTheVariantsOfItsPlaylist() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "mode=hardware_advanced");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        VideoPlayerView view = player.getVideoPlayerView();
        assertEquals(VideoPlayerViewHardwareAdvanced.class, view.getClass());
        // Half a second after start passes before the view's variants and duration are read.
        runFor(500);
        assertEquals(2, view.getBitratesCount());
        assertEquals(158400, view.getBitrateByIndex(1));
        // 100000 lies between the two rates, 81400 and 158400, and maps to index 0; 200000 lies
        // above both and maps to index 1.
        assertEquals(0, view.getIndexByBitrate(100000));
        assertEquals(1, view.getIndexByBitrate(200000));
        // Each variant is listed in whole Kbps: 81400 gives 81 and 158400 gives 158.
        assertEquals("Bandwidth: 81 Kbps; Bandwidth: 158 Kbps; ", view.getStreamsInfo());
        assertFalse(view.isLive());
        // The duration is in seconds. A final position of at least 5900 ms therefore means the 6 s
        // stream played almost to its end.
        assertEquals(6, view.getStreamDuration());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED", 10000));
        assertTrue(events.contains("PLAYER_EVENT_TYPE_FINISHED"));
        assertTrue(view.getTimePositionMS() >= 5900);
    }

    @Test
    public void nativeBasicStartsAtItsStartPositionSeeksAndPlaysToItsEnd() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "mode=native_basic start=2");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        VideoPlayerView view = player.getVideoPlayerView();
        assertEquals(VideoPlayerViewNativeBasic.class, view.getClass());
        long start = view.getTimePositionMS();
        // With start=2, playback begins at 2000 ms. The extra 500 ms allows for the time played
        // before the position is read.
        assertTrue("start " + start, start >= 2000 && start < 2500);
        assertEquals(6, view.getStreamDuration());
        // The native basic engine reports no variants for the same master playlist.
        assertEquals(0, view.getBitratesCount());
        // seek takes seconds: 4 means 4000 ms, and the window allows the 200 ms played since.
        view.seek(4);
        runFor(200);
        long position = view.getTimePositionMS();
        assertTrue("position " + position, position >= 4000 && position < 5000);
        // After the seek only about 2 s remain, so 4000 ms is enough to reach completion.
        assertTrue(runUntil("PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED", 4000));
        assertTrue(events.contains("PLAYER_EVENT_TYPE_FINISHED"));
    }

    @Test
    public void aStreamTheMediaPlayerCannotReadReachesTheErrorCallbackOnce() throws Exception {
        AmpPlayer player = launch("/missing.m3u8", "mode=native_basic");
        runFor(2000);
        // The error line is counted over 2 s of running, so a second report of the same failure
        // would also fail the test.
        assertEquals(1, events.stream().filter(e -> e.startsWith("error ")).count());
        assertTrue(events.contains("PLAYER_EVENT_TYPE_ERROR"));
        assertFalse(events.contains("PLAYER_EVENT_TYPE_START_PLAYING"));
        assertFalse(events.contains("PLAYER_EVENT_TYPE_FINISHED"));
        assertTrue(player.getVideoPlayerView().isError());
    }

    @Test
    public void aLocalFileThatIsNotThereIsReportedAsAnError() throws Exception {
        AmpPlayer player = launch("file:///sdcard/Movies/missing.mp4", "mode=native_basic");
        runFor(1000);
        assertTrue(events.contains("PLAYER_EVENT_TYPE_ERROR"));
        assertTrue(player.getVideoPlayerView().isError());
        assertFalse(events.contains("PLAYER_EVENT_TYPE_START_PLAYING"));
    }

    /**
     * The view is taken out of the layout and put back, then plays again: a seek in the first
     * load adds no rebuffering time to the second.
     */
    @Test
    public void nativeBasicPlaysAgainAfterItsViewIsDetachedAndReattached() throws Exception {
        AmpPlayer player = launch("/clip.mp4", "mode=native_basic");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        VideoPlayerView view = player.getVideoPlayerView();
        // The seek happens during the first load, so its buffering could only affect the second
        // load's rebuffering time by leaking into it.
        view.seek(3);
        runFor(500);
        // the rebuffering time is measured on the wall clock
        Thread.sleep(1100);
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // The events are cleared so that runUntil waits for the second START_PLAYING, not the
        // first.
        events.clear();
        view.play(new MediaResource(server.baseUrl() + "/clip.mp4", null), 0);
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 3000));
        runFor(1500);
        assertTrue("position " + view.getTimePositionMS(), view.getTimePositionMS() >= 1000);
        // A delta of 0 requires the rebuffering time to be exactly zero.
        assertEquals(0, view.getRebufferingTime(), 0);
    }

    /**
     * From Android 6 the hardware and software modes fall back to hardware advanced; below it the
     * container creates the hardware engine (its HLS service feeds the player) and the software
     * engine (its renderer is a stand-in).
     */
    @Test
    public void hardwareAndSoftwareModesChooseTheirEngineByAndroidVersion() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "mode=software");
        VideoPlayerContainer container = player.getVideoPlayerContainer();
        // On the host's Android version, the software mode ends up as hardware advanced, and the
        // container also reports that mode.
        assertEquals(VideoPlayerViewHardwareAdvanced.class, player.getVideoPlayerView().getClass());
        assertEquals(VideoPlayerContainer.MODE_HARDWARE_ADVANCED, container.getMode());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));

        // The default mode is set before the stream is prepared again, so the new engine is
        // created from it.
        container.setDefaultMode(VideoPlayerContainer.MODE_HARDWARE);
        VideoPlayerView hardware = prepareOnAndroid5(player);
        assertEquals(VideoPlayerViewHardware.class, hardware.getClass());
        List<String> segmentEvents = new CopyOnWriteArrayList<>();
        // Each event is recorded as the type, the segment's file name after its last '/', and the
        // data length or value. Returning the result of add answers true.
        hardware.setSegmentInfoListener(new ISegmentInfoListener() {
            @Override
            public boolean onPlayerExtendedEvent(int type, String url, byte[] data) {
                return segmentEvents.add(type + " " + url.substring(url.lastIndexOf('/') + 1) + " " + data.length);
            }

            @Override
            public boolean onPlayerExtendedEvent(int type, String url, int value) {
                return segmentEvents.add(type + " " + url.substring(url.lastIndexOf('/') + 1) + " " + value);
            }
        });
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        assertEquals(2, hardware.getBitratesCount());
        // The pattern asks for a type 1 event on a segment named like 0_0.ts with a positive
        // length, so at least one segment was delivered with data.
        assertTrue(segmentEvents.toString(), segmentEvents.stream().anyMatch(e -> e.matches("1 \\d_0\\.ts [1-9]\\d*")));
        hardware.seek(4);
        runFor(1000);
        long position = hardware.getTimePositionMS();
        // The window is wider than in the native test because this engine has had a full second to
        // play since the seek.
        assertTrue("position " + position, position >= 4000 && position < 5500);
        assertTrue(runUntil("PLAYER_EVENT_TYPE_FINISHED", 3000));
        // A type 2 event must also appear by the time playback finishes.
        assertTrue(segmentEvents.toString(), segmentEvents.stream().anyMatch(e -> e.startsWith("2 ")));

        container.setDefaultMode(VideoPlayerContainer.MODE_SOFTWARE);
        VideoPlayerView software = prepareOnAndroid5(player);
        assertEquals(VideoPlayerViewSoftware.class, software.getClass());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        assertEquals(6, software.getStreamDuration());
        assertTrue(runUntil("PLAYER_EVENT_TYPE_FINISHED", 8000));
    }

    /**
     * The hardware engine checks a variant's own resolution against the screen (320x470 here),
     * and reports a local stream that its player cannot prepare.
     */
    @Test
    public void hardwareEngineChecksEachVariantsResolutionAndReportsALocalStreamThatFailsToPrepare() throws Exception {
        File dir = Files.createTempDirectory("hls").toFile();
        // Both variants point back at the base server's variant playlists; only their declared
        // resolutions differ, 320x180 and 1920x1080.
        Files.write(new File(dir, "master.m3u8").toPath(), ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=81000,RESOLUTION=320x180\n" + server.baseUrl() + "/hls/0.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080\n" + server.baseUrl() + "/hls/1.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));
        LocalMediaServer large = new LocalMediaServer(dir).start();
        try {
            // The first launch only provides the player and its container. prepareOnAndroid5
            // clears its events, so any error checked later comes from the hardware engine.
            AmpPlayer player = launch("/missing.mp4", "mode=software");
            runFor(500);
            player.getVideoPlayerContainer().setDefaultMode(VideoPlayerContainer.MODE_HARDWARE);
            // the local stream, which the host's player reads as the app's stream, cannot be read
            VideoPlayerView hardware = prepareOnAndroid5(player, large.baseUrl() + "/master.m3u8");
            runFor(2000);
            assertEquals(2, hardware.getBitratesCount());
            // Against the 320x470 screen, the 320x180 variant fits and the 1920x1080 variant does
            // not.
            assertTrue(hardware.isBitrateSupported(0));
            assertFalse(hardware.isBitrateSupported(1));
            assertTrue(events.toString(), events.contains("PLAYER_EVENT_TYPE_ERROR"));
            assertTrue(hardware.isError());
        } finally {
            // The second server is stopped even if an assertion fails, so its port and thread do
            // not outlive the test.
            large.stop();
        }
    }

    /** Stopped right after play, the hardware engine loads nothing and lets its service go. */
    @Test
    public void hardwareEngineStoppedRightAfterPlayLoadsNothing() throws Exception {
        AmpPlayer player = launch("/hls/master.m3u8", "mode=software");
        assertTrue(runUntil("PLAYER_EVENT_TYPE_START_PLAYING", 5000));
        player.getVideoPlayerContainer().setDefaultMode(VideoPlayerContainer.MODE_HARDWARE);
        VideoPlayerView hardware = prepareOnAndroid5(player);
        // stop comes straight after prepare, before any looper step has let the engine start
        // loading.
        hardware.stop();
        // The count is taken after stop. Any request made later shows up in the assertion message
        // as the extra part of the request list.
        int requests = server.requests().size();
        runFor(2000);
        assertEquals(server.requests().subList(requests, server.requests().size()).toString(), requests, server.requests().size());
        assertFalse(events.toString(), events.contains("PLAYER_EVENT_TYPE_ERROR"));
        // An empty list of bound connections shows the engine has unbound its HLS service.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /**
     * Defaults to the base server's master playlist.
     */
    private VideoPlayerView prepareOnAndroid5(AmpPlayer player) {
        return prepareOnAndroid5(player, server.baseUrl() + "/hls/master.m3u8");
    }

    /** Prepares the stream again while the device reports Android 5.1, and returns the new engine. */
    private VideoPlayerView prepareOnAndroid5(AmpPlayer player, String url) {
        // The real value is saved and restored in finally, even if preparePlayback throws. SDK_INT
        // is a static field shared by every later test.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            player.preparePlayback(url);
            // the engine it replaces reports FINISHED as it stops
            events.clear();
            return player.getVideoPlayerView();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void playlistAndBandwidthRules() {
        // The attribute list gives the bitrate, the width and height from WxH, and from the avc1
        // codec string the H.264 profile name.
        VariantItem variant = VariantItem.fromStreamInf(
                "BANDWIDTH=158400,RESOLUTION=320x180,CODECS=\"avc1.4D401E,mp4a.40.2\",AUDIO=\"aud\"", "u");
        assertEquals(158400, variant.getBitrate());
        assertEquals(320, variant.getWidth());
        assertEquals(180, variant.getHeight());
        assertEquals("Main", variant.getVideoProfile());
        // toString gives the bitrate in whole Kbps: 158400 becomes "158".
        assertEquals("158", variant.toString());
        // Values that do not parse become 0, and a profile code that is not recognised gives "".
        VariantItem malformed = VariantItem.fromStreamInf("BANDWIDTH=fast,RESOLUTION=wide,CODECS=\"avc1.99\"", "u");
        assertEquals(0, malformed.getBitrate());
        assertEquals(0, malformed.getWidth());
        assertEquals("", malformed.getVideoProfile());

        // The first URI is relative and the second absolute, with a blank line between the tag and
        // the second URI. That line is skipped.
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000\n\nhttp://other/lo.m3u8\n";
        VariantItem[] variants = AkamaiHLSService.parseVariants("http://host/live/master.m3u8", master);
        assertEquals("http://host/live/hi/index.m3u8", variants[0].getUrl());
        assertEquals("http://other/lo.m3u8", variants[1].getUrl());
        // Sorting orders the variants by ascending bitrate, whatever order the playlist listed
        // them in.
        Arrays.sort(variants);
        assertArrayEquals(new int[] {300000, 900000}, new int[] {variants[0].getBitrate(), variants[1].getBitrate()});

        String media = "#EXTM3U\n#EXTINF:2.5,first\na.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:1.5,\n/b.ts\n";
        // The discontinuity tag adds no segment, so two remain. "/b.ts" is resolved against the
        // host root, and its start is the sum of the durations before it, 2.5.
        List<AkamaiHLSService.Segment> segments = AkamaiHLSService.parseSegments("http://host/live/index.m3u8", media);
        assertEquals(2, segments.size());
        assertEquals("http://host/b.ts", segments.get(1).url);
        assertEquals(2.5, segments.get(1).start, 0);
        // The total is the sum of the durations, 2.5 + 1.5 = 4.0.
        assertEquals(4.0, AkamaiHLSService.totalDuration(segments), 0);
        // A playlist without #EXT-X-ENDLIST counts as live; adding the tag makes it on demand.
        assertTrue(AkamaiHLSService.isLive(media));
        assertFalse(AkamaiHLSService.isLive(media + "#EXT-X-ENDLIST\n"));

        BandwidthManager bandwidth = new BandwidthManager();
        assertEquals(0, bandwidth.getEstimatedBandwidth());
        for (int bps : new int[] {100, 200, 300, 400, 500, 600, -1, 1000}) {
            bandwidth.addMeasurement(bps);
        }
        // The expected value skips -1 and averages the last five valid samples, 300, 400, 500, 600
        // and 1000: 2800 / 5 = 560.
        assertEquals((400 + 500 + 600 + 1000 + 300) / 5, bandwidth.getEstimatedBandwidth());
        // After reset, the single new sample is the whole average.
        bandwidth.reset();
        bandwidth.addMeasurement(50);
        assertEquals(50, bandwidth.getEstimatedBandwidth());
    }
}
