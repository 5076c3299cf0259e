package example;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.media.hls.AkamaiHLSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The device's media player for the android.media.MediaPlayer engines. Robolectric's
 * ShadowMediaPlayer plays any data source it is told about: this tells it the length of the media
 * (the sum of the HLS playlist's segments, or the MP4's mvhd duration, read from the local server;
 * the hardware engine's local stream has the length of the stream the app plays). As on a device
 * ({@link DeviceMediaPlayer}), a local file that is not there fails as it is set as the data
 * source, media that cannot be read fails 1 ms into its preparation, and the first video frame
 * shows 1 ms after the first start wherever playback starts. Binding the hardware engine's HLS
 * service reaches a running instance of it. Robolectric never sizes a surface, so
 * {@link #sizeSurfaces()} does, as the device's window does, once per engine view.
 */
final class MediaPlayerHost {

    private static WeakReference<Activity> watched = new WeakReference<>(null);
    private static String playedUrl;
    private static final Set<View> sized = Collections.newSetFromMap(new WeakHashMap<>());

    private MediaPlayerHost() {
    }

    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(MediaPlayerHost::mediaInfo);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AkamaiHLSService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AkamaiHLSService.class),
                Robolectric.setupService(AkamaiHLSService.class).onBind(intent));
    }

    /** The example activity whose engine views get a sized surface, and the URL it plays. */
    static void watch(Activity activity, String url) {
        watched = new WeakReference<>(activity);
        playedUrl = url;
    }

    /** Sizes the surface of each MediaPlayer engine view of the watched activity, once per view. */
    static void sizeSurfaces() {
        Activity activity = watched.get();
        if (activity != null && activity.getWindow() != null) {
            sizeSurfaces(activity.getWindow().getDecorView());
        }
    }

    /** Sizes the surface of the MediaPlayer engine views in the tree, once per view. */
    static void sizeSurfaces(View view) {
        if (view instanceof VideoPlayerView && !(view instanceof VideoPlayerViewExo) && sized.add(view)) {
            int width = view.getWidth() > 0 ? view.getWidth() : 640;
            int height = view.getHeight() > 0 ? view.getHeight() : 360;
            ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, width, height);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sizeSurfaces(group.getChildAt(i));
            }
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        if (url == null || !url.startsWith("http")) {
            url = playedUrl;
        }
        ShadowMediaPlayer.MediaInfo info;
        try {
            info = new ShadowMediaPlayer.MediaInfo(durationMs(url), 100);
        } catch (IOException | RuntimeException e) {
            // Never prepared: DeviceMediaPlayer fails its preparation.
            info = new ShadowMediaPlayer.MediaInfo(0, -1);
        }
        return info;
    }

    /** The HLS stream's length (its first variant's segments) or the MP4's, in milliseconds. */
    static int durationMs(String url) throws IOException {
        byte[] data = load(url);
        if (!url.contains(".m3u8")) {
            return mp4DurationMs(data);
        }
        String playlist = new String(data, StandardCharsets.UTF_8);
        String[] lines = playlist.split("\r?\n");
        double seconds = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                return durationMs(new URL(new URL(url), lines[i + 1].trim()).toString());
            }
            if (lines[i].startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(lines[i].substring(8).split(",")[0]);
            }
        }
        return (int) Math.round(seconds * 1000);
    }

    /** The duration in the MP4's mvhd box (version 0 or 1), in milliseconds. */
    private static int mp4DurationMs(byte[] data) throws IOException {
        for (int i = 4; i + 32 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                boolean version1 = data[i + 4] == 1;
                long timescale = readInt(data, i + (version1 ? 24 : 16), 4);
                long duration = readInt(data, i + (version1 ? 28 : 20), version1 ? 8 : 4);
                return (int) (duration * 1000 / timescale);
            }
        }
        throw new IOException("not an MP4: " + data.length + " bytes");
    }

    private static long readInt(byte[] data, int offset, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    private static byte[] load(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The device's MediaPlayer (registered in robolectric.properties): Robolectric's, but the first
     * start of a readable media reports its first video frame 1 ms later, wherever playback starts,
     * as a start position's seek right after start would jump over a frame scheduled in the media;
     * a local path or file URL that is not there throws FileNotFoundException from setDataSource,
     * and media that cannot be read reports MEDIA_ERROR_IO 1 ms into prepareAsync instead of being
     * prepared.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        @Override
        @Implementation
        protected void setDataSource(String path) throws IOException {
            Uri uri = Uri.parse(path);
            if ((uri.getScheme() == null || "file".equals(uri.getScheme())) && !new File(uri.getPath()).exists()) {
                throw new FileNotFoundException(path);
            }
            super.setDataSource(path);
        }

        @Override
        @Implementation
        protected void prepareAsync() {
            super.prepareAsync();
            if (getMediaInfo().getPreparationDelay() < 0) {
                postEventDelayed((mp, smp) -> smp.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO), 1);
            }
        }

        @Override
        @Implementation
        protected void start() {
            boolean first = getState() == State.PREPARED && getMediaInfo().duration > 0;
            super.start();
            if (first) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (getState() == State.STARTED) {
                        invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }, 1);
            }
        }
    }
}
