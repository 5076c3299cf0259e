package example;

import android.content.Intent;

import com.akamai.amp.AmpPlayer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.List;

/**
 * Runs the example app under Robolectric against the media served on 127.0.0.1; the app records
 * the player events it sees.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class PlayerTestBase {

    protected static LocalMediaServer server;
    protected ActivityController<ExampleActivity> controller;
    protected List<String> events;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalMediaServer(new File(System.getProperty("example.media", "media"))).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AmpPlayer.nullifyLatestException();
    }

    /** Starts the example app on a path of the local server (or a full URL) with the options. */
    protected AmpPlayer launch(String pathOrUrl, String options) {
        ExampleHost.prepareHost(options.contains("background"));
        String url = pathOrUrl.startsWith("/") ? server.baseUrl() + pathOrUrl : pathOrUrl;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_URL, url)
                .putExtra(ExampleActivity.EXTRA_OPTIONS, options);
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        MediaPlayerHost.watch(controller.get(), url);
        AmpPlayer player = controller.get().getAmpPlayer();
        events = controller.get().getEvents();
        return player;
    }

    /** Runs the main looper for the given player time. */
    protected static void runFor(long millis) throws InterruptedException {
        ExampleHost.runFor(millis);
    }

    /** Runs the main looper until the event is seen, for at most the given player time. */
    protected boolean runUntil(String event, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !events.contains(event); t += 50) {
            runFor(50);
        }
        return events.contains(event);
    }
}
