package example;

import android.view.View;
import android.view.ViewGroup;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.ads.ima.ImaSDK.AdsVideoView;

import java.util.List;

/**
 * Ad tests through the example app: the app records each ad callback as "ad CALLBACK [DETAILS]
 * @POSITION_MS" among its events.
 */
public abstract class AdEventsTestBase extends PlayerTestBase {

    private int requestsBefore;

    @Override
    protected AmpPlayer launch(String pathOrUrl, String options) {
        requestsBefore = server.requests().size();
        return super.launch(pathOrUrl, options);
    }

    /** The requests that reached the local server since the last launch. */
    protected List<String> requests() {
        return server.requests().subList(requestsBefore, server.requests().size());
    }

    protected boolean requested(String pathPrefix) {
        return requests().stream().anyMatch(r -> r.startsWith("GET " + pathPrefix));
    }

    /** Runs the main looper until an event starting with the prefix is seen. */
    protected boolean waitFor(String prefix, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !has(prefix); t += 50) {
            runFor(50);
        }
        return has(prefix);
    }

    protected boolean has(String prefix) {
        return index(prefix) >= 0;
    }

    protected int index(String prefix) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    protected int lastIndex(String prefix) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    protected long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    /** The player position recorded with the event ("... @MS"). */
    protected long position(int index) {
        String event = events.get(index);
        return Long.parseLong(event.substring(event.lastIndexOf('@') + 1));
    }

    /** The content player's position now, in ms. */
    protected long playerPosition() {
        return controller.get().getAmpPlayer().getVideoPlayerView().getTimePositionMS();
    }

    /** The ad media surface in the Activity's views, or null. */
    protected AdsVideoView adsVideoView() {
        return find(controller.get().getWindow().getDecorView());
    }

    private static AdsVideoView find(View view) {
        if (view instanceof AdsVideoView) {
            return (AdsVideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdsVideoView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
