/*
 * Runs the download feature two ways: through the example app's "download" option, checking the
 * lines it logs, and through AmpDownloadHandler directly, recording listener callbacks in
 * thread-safe lists. Each test gets its own LocalMediaServer. DownloadExample's offline switch is
 * bound to that server's stop, so once the download is done the app can cut the network and
 * playback must come from storage. Waits never block on a callback: runUntilPrefix and the polling
 * loops step the host in 50 ms slices of player time until the expected entry shows up or 30000 ms
 * have passed.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.akamai.amp.downloader.AmpDownloadHandler;
import com.akamai.amp.downloader.AmpDownloadService;
import com.akamai.amp.downloader.listener.OfflineLicenseDownloadListener;
import com.akamai.amp.downloader.listener.PrepareDownloadListener;
import com.akamai.amp.downloader.listener.RendererSelectionListener;
import com.akamai.amp.media.elements.MediaResource;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The download job: prepare, choose tracks, download, list, play offline, remove; and its failures. */
public class DownloadTest extends PlayerTestBase {

    /** A server of this test's own, which the example stops to go offline. */
    private LocalMediaServer ownServer;

    /**
     * The offline switch is a method reference to this test's server, so the example can only stop
     * the server this test started, never the base class's server.
     */
    @Before
    public void prepareDevice() throws Exception {
        DownloadHost.prepare();
        // The media folder comes from -Dexample.media and defaults to a "media" folder relative to
        // the working directory.
        ownServer = new LocalMediaServer(new File(System.getProperty("example.media", "media"))).start();
        DownloadExample.setOfflineSwitch(ownServer::stop);
    }

    /**
     * Teardown runs in the reverse order of setup: the activity first, then the switch, the
     * download host and the server.
     */
    @After
    public void endProcess() throws Exception {
        // The controller stays null in tests that use the handler without launching the app, so
        // the activity is only torn down if it was started.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        // The switch is set on the DownloadExample class and outlives this test, so it is cleared
        // before the server it stops is shut down.
        DownloadExample.setOfflineSwitch(null);
        DownloadHost.reset();
        ownServer.stop();
    }

    /**
     * This is the full HLS path: preparation offers several options, one track is chosen for each
     * of video, audio and text, the download runs to completion, is listed with a non-zero size,
     * plays back with the server stopped, and is then removed.
     */
    @Test
    public void hlsStreamIsDownloadedPlayedOfflineAndRemoved() throws Exception {
        launch(ownServer.baseUrl() + "/hls/master.m3u8", "download");
        assertTrue(runUntilPrefix("download multiple options", 30000));
        assertTrue(has("download chosen video: 0 video/avc 81400 b/s") && has("download chosen audio: group_aud:English")
                && has("download chosen text: subs:English"));
        assertTrue(runUntilPrefix("download offline", 30000));
        assertTrue(has("download DOWNLOADING"));
        assertTrue(has("download COMPLETED 100% "));
        // first returns "" when nothing matches, and the assertion message is the line itself, so
        // a failure shows what was actually listed.
        String listed = first("download listed ");
        // Rejecting "(0 bytes" catches a listing that counts the download but stored nothing.
        assertTrue(listed, listed.startsWith("download listed 1 (") && !listed.contains("(0 bytes"));
        // The server is stopped: the stream plays from the download.
        assertTrue(runUntilPrefix("download playing from local storage", 30000));
        assertTrue(runUntilPrefix("download played to its end", 30000));
        assertFalse(has("error "));
        assertTrue(runUntilPrefix("download removed", 30000));
        // last is used because the earlier "listed 1" line is still in the events; only the final
        // listing, after removal, must report zero.
        assertEquals("download listed 0 (0 bytes stored)", last("download listed "));
    }

    @Test
    public void progressiveFileIsOneOptionAndDownloadsWhole() throws Exception {
        launch(ownServer.baseUrl() + "/clip.mp4", "download");
        assertTrue(runUntilPrefix("download single option", 30000));
        assertTrue(runUntilPrefix("download playing from local storage", 30000));
        // The completed size must equal the byte length of clip.mp4 in the media folder. That
        // proves the progressive file was stored whole and not in part.
        assertTrue(has("download COMPLETED 100% " + new File(System.getProperty("example.media", "media"), "clip.mp4").length() + " bytes"));
        assertFalse(has("error "));
    }

    @Test
    public void aFailingUrlReachesOnFailed() throws Exception {
        launch(ownServer.baseUrl() + "/missing.m3u8", "download");
        assertTrue(runUntilPrefix("download failed ", 30000));
        // Without a QUEUED line, a failed preparation never enqueues a download.
        assertFalse(has("download QUEUED"));
    }

    @Test
    public void withSeveralTracksAndNoneChosenNothingStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AmpDownloadHandler handler = new AmpDownloadHandler(app);
        MediaResource resource = new MediaResource(ownServer.baseUrl() + "/hls/master.m3u8", null);
        resource.setTitle("master");
        List<String> seen = new CopyOnWriteArrayList<>();
        // Every download state change would be appended after "multiple", so the final equality
        // also proves that nothing changed state.
        handler.addListener(download -> seen.add("changed " + download.state));
        handler.toggleDownload(app, resource, recordPrepare(seen));
        // The loop stops at the first callback or after 600 steps of 50 ms.
        for (int t = 0; t < 30000 && seen.isEmpty(); t += 50) {
            runFor(50);
        }
        assertEquals(Collections.singletonList("multiple"), seen);
        assertTrue(resource.isMultipleTracksAvailable());
        // With every renderer disabled and no overrides, the selection chooses no track at all.
        handler.extractSelectedRenderers(new RendererSelectionListener() {
            @Override
            public boolean isRendererDisabled(int rendererIndex) {
                return true;
            }

            @Override
            public List<DefaultTrackSelector.SelectionOverride> getSelectionOverrides(int rendererIndex) {
                return Collections.emptyList();
            }
        });
        handler.startDownload(resource);
        // One second gives any download that had been started time to report a change before the
        // checks.
        runFor(1000);
        assertEquals(Collections.singletonList("multiple"), seen);
        assertTrue(handler.getDownloadList().isEmpty());
        // Robolectric records every started service intent; none may name AmpDownloadService.
        assertFalse(Shadows.shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> AmpDownloadService.class.getName().equals(intent.getComponent().getClassName())));
    }

    @Test
    public void anOfflineLicenceIsRefusedForAStreamNotDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AmpDownloadHandler handler = new AmpDownloadHandler(app);
        MediaResource resource = new MediaResource(ownServer.baseUrl() + "/hls/master.m3u8", null);
        resource.setTitle("master");
        // The stream has never been downloaded here, so the handler's downloaded check is false
        // before the licence is requested.
        assertFalse(handler.isVideoDownloaded(Uri.parse(resource.getResourceUrl())));
        List<String> failures = new CopyOnWriteArrayList<>();
        handler.updateDownloadDRMConfiguration(app, resource, new OfflineLicenseDownloadListener() {
            @Override
            public void onLicenseFetch(MediaResource mediaResource, DownloadHelper downloadHelper, byte[] keySetId) {
                failures.add("fetched");
            }

            @Override
            public void onFailed(IOException exception) {
                failures.add(exception.getMessage());
            }
        });
        // No looper step runs between the call and this check, so the refusal reaches onFailed
        // while updateDownloadDRMConfiguration is still running.
        assertEquals(Collections.singletonList(
                "It is not allowed to download the DRM key for a video that hasn't been previously downloaded"), failures);
    }

    @Test
    public void aSecondHandlerDownloadsWhileLicenceRefreshesOfOtherStreamsRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This first handler is only created so that the shared manager exists before the second
        // handler is made.
        new AmpDownloadHandler(app);
        // A handler made after the shared manager exists works on the same downloads.
        AmpDownloadHandler handler = new AmpDownloadHandler(app);
        MediaResource clip = new MediaResource(ownServer.baseUrl() + "/clip.mp4", null);
        clip.setTitle("clip");
        MediaResource master = new MediaResource(ownServer.baseUrl() + "/hls/master.m3u8", null);
        master.setTitle("master");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Test", "1");
        List<String> seen = new CopyOnWriteArrayList<>();
        // The clip is prepared; meanwhile a licence refresh of the stream, not downloaded, is refused.
        handler.toggleDownload(app, clip, recordPrepare(seen), headers);
        handler.updateDownloadDRMConfiguration(app, master, recordLicence(seen), headers);
        for (int t = 0; t < 30000 && seen.size() < 2; t += 50) {
            runFor(50);
        }
        // The expected order follows from the timing: the licence refusal arrives during the call
        // itself, while "single" waits for preparation on the looper.
        assertEquals(Arrays.asList("licence failed It is not allowed to download the DRM key for a video that hasn't been previously downloaded",
                "single"), seen);
        // This listener is added after preparation, so it sees only the clip download's own state
        // changes.
        List<Integer> states = new CopyOnWriteArrayList<>();
        handler.addListener(download -> states.add(download.state));
        handler.startDownload(clip);
        for (int t = 0; t < 30000 && !states.contains(Download.STATE_COMPLETED); t += 50) {
            runFor(50);
        }
        // The clip now counts as downloaded, so its licence refresh below gets past the downloaded
        // check and fails later, for the missing DRM format.
        assertTrue(handler.isVideoDownloaded(Uri.parse(clip.getResourceUrl())));
        // The stream is prepared; meanwhile a licence refresh of the stored clip (no DRM) runs.
        seen.clear();
        // These calls use the overloads without headers.
        handler.toggleDownload(app, master, recordPrepare(seen));
        handler.updateDownloadDRMConfiguration(app, clip, recordLicence(seen));
        for (int t = 0; t < 30000 && seen.size() < 2; t += 50) {
            runFor(50);
        }
        // containsAll leaves the order of the two callbacks unchecked, and the message prints what
        // arrived.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("multiple", "licence failed DRM License format not found")));
    }

    /**
     * Turns the three prepare callbacks into the words single, multiple and failed, so that tests
     * can compare whole sequences.
     */
    private static PrepareDownloadListener recordPrepare(List<String> seen) {
        return new PrepareDownloadListener() {
            @Override
            public void onSingleDownloadOptionAvailable(MediaResource mediaResource) {
                seen.add("single");
            }

            @Override
            public void onMultipleDownloadOptionsAvailable(MediaResource mediaResource,
                                                           MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                                           DefaultTrackSelector.Parameters parameters) {
                seen.add("multiple");
            }

            @Override
            public void onFailed(IOException exception) {
                seen.add("failed");
            }
        };
    }

    /**
     * A failure is recorded with its exception message, so each refusal is told apart by its text.
     */
    private static OfflineLicenseDownloadListener recordLicence(List<String> seen) {
        return new OfflineLicenseDownloadListener() {
            @Override
            public void onLicenseFetch(MediaResource mediaResource, DownloadHelper downloadHelper, byte[] keySetId) {
                seen.add("licence fetched");
            }

            @Override
            public void onFailed(IOException exception) {
                seen.add("licence failed " + exception.getMessage());
            }
        };
    }

    /**
     * has is evaluated once more after the loop, so a match that arrives during the last 50 ms
     * step still counts. With 30000 the loop runs at most 600 steps.
     */
    private boolean runUntilPrefix(String prefix, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !has(prefix); t += 50) {
            runFor(50);
        }
        return has(prefix);
    }

    /**
     * Matches by prefix against all recorded events, so details at the end of a line, such as
     * sizes or percentages, can differ.
     */
    private boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private String first(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse("");
    }

    /**
     * reduce keeps the later of each pair, which leaves the most recent match, or "" if there is
     * none.
     */
    private String last(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }
}
