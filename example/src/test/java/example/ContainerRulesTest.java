/*
 * Checks three pieces of library logic that the container flows rest on, each without a running
 * player. PMDFactoryLoader.canHandle sorts a resource by its URL, MIME type and extension.
 * FeedParser picks one source and one DRM key from a JSON feed. AMPConfigLoader reads a
 * configuration into the shared Config singleton or refuses it. The config test clears that
 * singleton before each load and again after its last check, because the state is kept between
 * tests. With the looper paused, the loader's listener only runs once idleMainLooper drains the
 * main looper.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.config.AMPConfigLoader;
import com.akamai.amp.config.Config;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.loaders.PMDFactoryLoader;
import com.akamai.amp.media.exowrapper2.drm.DrmScheme;
import com.akamai.amp.parser.feed.FeedParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the container jobs rest on: which resources are progressive downloads, which feed
 * source is played and how its DRM keys are read, and how a configuration is read or refused.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContainerRulesTest {

    /**
     * Builds a resource from the three hints; a null means the hint is not given, so each case
     * below can test one hint at a time.
     */
    private static boolean pmd(String url, String mimeType, String extension) {
        MediaResource resource = new MediaResource(url, mimeType);
        resource.setExtension(extension);
        return PMDFactoryLoader.canHandle(resource);
    }

    @Test
    public void progressiveDownloadsAreToldFromStreams() {
        // A plain path ending in .mp4 is taken as a progressive download.
        assertTrue(pmd("http://h/clip.mp4", null, null));
        // The path is matched without regard to case, and the .m3u8 in the query string does not
        // make it a stream.
        assertTrue(pmd("http://h/CLIP.MP4?list=a.m3u8", null, null));
        assertFalse(pmd("http://h/hls/master.m3u8", null, null));
        // An HLS MIME type outweighs an .mp4 path.
        assertFalse(pmd("http://h/clip.mp4", "application/x-mpegURL", null));
        assertFalse(pmd("http://h/manifest", "application/dash+xml", null));
        // With a path that tells nothing, the MIME type alone decides; the next case shows the
        // same for an upper-case extension with its dot.
        assertTrue(pmd("http://h/stream", "video/mp4", null));
        assertTrue(pmd("http://h/stream", null, ".MP3"));
        // Without any hint the resource is not a progressive download, and a null resource gives
        // false rather than an exception.
        assertFalse(pmd("http://h/stream", null, null));
        assertFalse(PMDFactoryLoader.canHandle(null));
    }

    /**
     * The parser fills the blank resource in place, so the helper returns that same object.
     */
    private static MediaResource feed(String json) {
        MediaResource resource = new MediaResource();
        new FeedParser().loadFeedFromString(json, resource);
        return resource;
    }

    @Test
    public void feedPlaysHlsThenMp4ThenItsFirstSourceWithItsFirstDrmKey() {
        // The MP4 source is listed first, yet the HLS one is played. The lower-case HLS type still
        // counts, and the first DRM key, named under "drmScheme", is selected.
        MediaResource hls = feed("{\"media\":{\"source\":[{\"src\":\"a.mp4\",\"type\":\"video/mp4\"},"
                + "{\"src\":\"b.m3u8\",\"type\":\"application/x-mpegurl\"}],"
                + "\"drmKeys\":[{\"drmScheme\":\"PlayReady\",\"licenseUrl\":\"L1\"},{\"scheme\":\"widevine\",\"licenseUrl\":\"L2\"}]}}");
        assertEquals("b.m3u8", hls.getUrl());
        assertEquals(DrmScheme.PLAYREADY, hls.getSelectedScheme());
        assertEquals("L1", hls.getSelectedDRMKey().getLicenseUrl());

        // A feed without the "media" wrapper, whose source is a single object, still gives its URL
        // and title. The selected key's scheme for this entry reads null.
        MediaResource single = feed("{\"title\":\"T\",\"source\":{\"src\":\"c.webm\",\"type\":\"video/webm\"},"
                + "\"drmKeys\":[{\"scheme\":\"fairplay\",\"licenseUrl\":\"L3\"}]}");
        assertEquals("c.webm", single.getUrl());
        assertEquals("T", single.getTitle());
        assertNull(single.getSelectedDRMKey().getDRMScheme());

        // A feed with no source leaves the URL null, and a JSON array instead of an object leaves
        // the title null without throwing.
        assertNull(feed("{\"media\":{\"title\":\"no source\"}}").getUrl());
        assertNull(feed("[\"not\", \"an object\"]").getTitle());
    }

    /**
     * The one-element array lets the lambda record the listener call. Clearing first means a
     * configuration loaded earlier cannot make a refused load look loaded.
     */
    private static boolean[] load(String json) {
        final boolean[] told = new boolean[1];
        Config.getConfig().clearConfig();
        new AMPConfigLoader(() -> told[0] = true).loadConfig(json, false);
        ShadowLooper.idleMainLooper();
        return told;
    }

    /**
     * A truncated document still reaches the listener, but configLoaded stays false.
     */
    @Test
    public void configIsReadOrRefusedAndTheListenerToldEitherWay() throws Exception {
        assertTrue(load("{ \"media\": { \"title\": ")[0]);
        assertFalse(Config.getConfig().configLoaded);

        assertTrue(load("{\"feedData\":{\"media\":{\"source\":{\"src\":\"f.m3u8\",\"type\":\"application/x-mpegURL\"}}},"
                + "\"ima\":{\"adTagUrl\":\"T\"},\"freewheel\":{\"networkId\":42,\"enabled\":false},"
                + "\"streamsense\":{\"publisherId\":\"P\",\"persistentLabels\":{\"k\":\"v\"}},"
                + "\"heartbeat\":{\"trackingServer\":\"S\"}}")[0]);
        Config c = Config.getConfig();
        assertTrue(c.configLoaded);
        assertFalse(c.isRemoteConfig);
        // The feed data is kept as raw JSON text, so it is parsed here to reach the source.
        assertEquals("f.m3u8", new JSONObject(c.feedData).getJSONObject("media").getJSONObject("source").getString("src"));
        // With an ad tag given and no enabled flag, IMA ads read as enabled.
        assertTrue(c.imaData.getAdsEnabled());
        assertEquals(42, c.freewheelData.getFwNetworkId());
        assertFalse(c.freewheelData.isFreewheelEnabled());
        assertEquals("v", c.streamsenseData.getPersistentLabels().get("k"));
        assertEquals("S", c.heartbeatConfigurationData.getTrackingServer());
        // An SSL setting that is absent reads null, not false.
        assertNull(c.heartbeatConfigurationData.getSslEnabled());
        // Loading keeps the feed as text only; no media resource is built from it.
        assertNull(c.media);
        // Cleared so that later tests in the same process start from no configuration.
        c.clearConfig();
    }
}
