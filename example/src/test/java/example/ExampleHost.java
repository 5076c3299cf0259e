package example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.akamai.amp.BackgroundPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The host of the example app: Robolectric stands in for the Android device. It serves the
 * example's media folder on 127.0.0.1, starts {@link ExampleActivity} with the URL and options
 * given on the command line (-Dexample.url, -Dexample.options), and runs the main looper for
 * -Dexample.seconds seconds of player time, in small steps so that the clock moves while the
 * player loads from the local server. With the background option the screen is paused after two
 * seconds.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        LocalMediaServer server = new LocalMediaServer(new File(System.getProperty("example.media", "media"))).start();
        try {
            String url = System.getProperty("example.url", "/hls/master.m3u8");
            if (url.startsWith("/")) {
                url = server.baseUrl() + url;
            }
            int seconds = Integer.parseInt(System.getProperty("example.seconds", "10"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_URL, url)
                    .putExtra(ExampleActivity.EXTRA_OPTIONS, System.getProperty("example.options", ""));
            prepareHost(intent.getStringExtra(ExampleActivity.EXTRA_OPTIONS).contains("background"));
            if (intent.getStringExtra(ExampleActivity.EXTRA_OPTIONS).contains("audio=")) {
                DecoderHost.installAudio();
            }
            DownloadHost.prepare();
            DownloadExample.setOfflineSwitch(server::stop);
            ExampleActivity.print("playing " + url + " for " + seconds + " s");
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            MediaPlayerHost.watch(controller.get(), url);
            if (intent.getStringExtra(ExampleActivity.EXTRA_OPTIONS).contains("background")) {
                // The app goes to the background while it plays: the screen is paused.
                runFor(2000);
                controller.pause();
                runFor(seconds * 1000L - 2000);
                controller.resume();
            } else {
                runFor(seconds * 1000L);
            }
            ExampleActivity.print("end " + controller.get().describePlayer());
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Sets up the parts of the device that the app relies on: the SDK's log goes to the output,
     * the device has a video decoder ({@link DecoderHost}) and a media player ({@link MediaPlayerHost}), and, for background playback,
     * binding the background playback service reaches a running instance of it.
     */
    public static void prepareHost(boolean background) {
        ShadowLog.stream = System.out;
        DecoderHost.install();
        MediaPlayerHost.install();
        if (!background) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundPlaybackService.class),
                Robolectric.setupService(BackgroundPlaybackService.class).onBind(new Intent()));
    }

    /**
     * Idles the main looper for the given player time, in 50 ms steps with real time between; the
     * surfaces of new MediaPlayer engine views get their size first.
     */
    public static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            MediaPlayerHost.sizeSurfaces();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            DownloadHost.runStartedServices();
            Thread.sleep(20);
        }
    }
}
