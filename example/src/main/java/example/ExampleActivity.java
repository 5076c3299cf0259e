package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.PlayerEvents;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example app: one screen that lays out {@link AmpPlayer} as an app does, configures it and
 * plays the media URL it is started with. Options (extra "options", "key=value" words separated by
 * spaces): mode=exo|hardware_advanced|native_basic|hardware|software, start=SECONDS,
 * licence=TEXT, background (playback goes on in a bound service while the screen is paused),
 * download (see {@link DownloadExample}), tv[=SECONDS] (see {@link TvExample}), controls, captions, quality=INDEX,
 * audio=INDEX, thumbnails=PATH (see {@link ControlsExample}), config, configdata, configbuilder, feed, header,
 * useragent, apikey, chunkless, lowlatency, drm, poster, abort, autorecovery, streamrecovery (see {@link ContainerExample}), ads=PLUGIN:DOCUMENT (see {@link AdsExample}). Each player event is printed with the player's state and position.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_OPTIONS = "options";

    private AmpPlayer ampPlayer;
    private final Map<String, String> options = new HashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        parseOptions(getIntent().getStringExtra(EXTRA_OPTIONS));

        FrameLayout root = new FrameLayout(this);
        ampPlayer = new AmpPlayer(this);
        root.addView(ampPlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 360));
        setContentView(root);

        if (options.containsKey("licence")) {
            ampPlayer.configure(this, options.get("licence"));
        } else {
            ampPlayer.configure(this, buttonId -> {
                events.add("button " + buttonId);
                print("button " + buttonId);
            }, options.containsKey("background"));
            ampPlayer.configureVisually(1, 1, true);
        }
        ampPlayer.setErrorCallback((errorType, exception) -> {
            events.add("error " + errorType);
            print("error " + errorType + ": " + exception);
        });
        ampPlayer.addPlayerEventsListener(new IPlayerEventsListener() {
            @Override
            public boolean onPlayerEvent(int eventType) {
                events.add(PlayerEvents.toString(eventType));
                print("event " + PlayerEvents.toString(eventType) + " " + describePlayer());
                return true;
            }

            @Override
            public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
                print("extended event " + eventType + " (" + arg1 + ", " + arg2 + ")");
                return true;
            }
        });
        if (options.containsKey("mode")) {
            ampPlayer.getVideoPlayerContainer().setDefaultMode(modeOf(options.get("mode")));
        }

        if (options.containsKey("tracker")) {
            TrackerExample.setUp(this, ampPlayer, url, options.get("tracker"), options.containsKey("ads"));
        }
        if (ControlsExample.wanted(options)) {
            new ControlsExample(this, ampPlayer, url, options);
        }
        if (options.containsKey("ads") && AdsExample.setUp(this, ampPlayer, url, options.get("ads"))) {
            // the ads plugin prepared the playback (see AdsExample)
        } else if (ContainerExample.setUp(this, ampPlayer, options, url)) {
            // a feed, configuration or DRM option prepared the playback (see ContainerExample)
        } else if (options.containsKey("download")) {
            new DownloadExample(this, ampPlayer, url).start();
        } else if (options.containsKey("start")) {
            ampPlayer.preparePlayback(url, Integer.parseInt(options.get("start")));
        } else {
            ampPlayer.preparePlayback(url);
        }
        if (options.containsKey("tv")) {
            new TvExample(this, root, ampPlayer, url, "true".equals(options.get("tv")) ? 2 : Integer.parseInt(options.get("tv")));
        }
    }

    public AmpPlayer getAmpPlayer() {
        return ampPlayer;
    }

    /** The names of the player events, and "error TYPE" for each error, seen so far, in order. */
    public List<String> getEvents() {
        return events;
    }

    /** The player's state and position, as printed with each event. */
    public String describePlayer() {
        VideoPlayerView view = ampPlayer.getVideoPlayerView();
        if (view == null) {
            return "state=none";
        }
        return "state=" + (view.isPlaying() ? "playing" : "not-playing")
                + " position=" + view.getTimePositionMS() + "ms duration=" + view.getDuration() + "s";
    }

    @Override
    protected void onStart() {
        super.onStart();
        ampPlayer.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ampPlayer.onResume();
    }

    @Override
    protected void onPause() {
        ampPlayer.onPause();
        print("screen paused, background playback running=" + ampPlayer.isBackgroundPlaybackRunning());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ampPlayer.onDestroy();
        super.onDestroy();
    }

    private void parseOptions(String text) {
        if (text == null) {
            return;
        }
        for (String word : text.trim().split("\\s+")) {
            int equals = word.indexOf('=');
            if (equals > 0) {
                options.put(word.substring(0, equals), word.substring(equals + 1));
            } else if (!word.isEmpty()) {
                options.put(word, "true");
            }
        }
    }

    private static int modeOf(String name) {
        switch (name) {
            case "hardware_advanced": return VideoPlayerContainer.MODE_HARDWARE_ADVANCED;
            case "native_basic": return VideoPlayerContainer.MODE_NATIVE_BASIC;
            case "hardware": return VideoPlayerContainer.MODE_HARDWARE;
            case "software": return VideoPlayerContainer.MODE_SOFTWARE;
            default: return VideoPlayerContainer.MODE_EXO;
        }
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
