package example;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.ui.tv.MediaControlBarManager;
import com.akamai.amp.ui.tv.MediaPlayerController;

import java.util.ArrayList;

/**
 * The TV flow of the example ("tv" option): the leanback playback controls
 * ({@link MediaPlayerController}) over the player, driven by {@link MediaControlBarManager}. Each
 * time the control row's time labels change they are printed with its progress bar and the
 * player's position ("tv time 0:02 / 0:06 progress 33% position 2000 ms"); after the given
 * seconds of play (tv=SECONDS, 2 by default) the play/pause button is clicked, and 2.5 s later
 * clicked again, printing whether the player paused and resumed. Each step is also recorded in
 * the Activity's events as "tv ...".
 */
public class TvExample {

    private static final String FRAGMENT_TAG = "tv";

    private final ExampleActivity activity;
    private final MediaPlayerController controller = new MediaPlayerController();
    private final MediaControlBarManager manager;
    private final VideoPlayerView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long firstClickMs;
    private String shownLabels;
    private boolean clicksScheduled;

    /**
     * Adds the controls over the player of the Activity; call it once the player is preparing.
     *
     * @param clickAfterSeconds when to click play/pause, in seconds of play
     */
    public TvExample(ExampleActivity activity, ViewGroup root, AmpPlayer ampPlayer, String url, int clickAfterSeconds) {
        this.activity = activity;
        this.firstClickMs = clickAfterSeconds * 1000L;
        // The leanback controls take their icons and colours from a leanback theme, as a TV app's
        // playback screen has.
        activity.setTheme(androidx.leanback.R.style.Theme_Leanback);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        container.setTag(this);
        root.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.getFragmentManager().beginTransaction().add(container.getId(), controller, FRAGMENT_TAG).commit();

        manager = new MediaControlBarManager(activity, action -> {
            step("action " + action + " " + activity.describePlayer());
            return true;
        }, controller);
        view = ampPlayer.getVideoPlayerView();
        manager.setTitle(Uri.parse(url).getLastPathSegment());
        manager.setVideoPlayerView(view);
        // With an ad plugin (ads=...), the controls follow the ads: no seeking while an ad plays.
        ampPlayer.addAdsComponentListener(manager.getAdsComponentListener());
        view.addEventsListener(new IPlayerEventsListener() {
            @Override
            public boolean onPlayerEvent(int eventType) {
                if (eventType == 0) {
                    printLabels();
                } else if (eventType == 3 && !clicksScheduled) {
                    clicksScheduled = true;
                    step("controls ready");
                    handler.postDelayed(() -> clickAndReport(), firstClickMs);
                    handler.postDelayed(() -> clickAndReport(), firstClickMs + 2500);
                }
                return false;
            }

            @Override
            public boolean onPlayerExtendedEvent(int type, int arg1, int arg2) {
                return false;
            }
        });
    }

    /** The TV flow of an Activity started with the "tv" option, or null. */
    public static TvExample of(Activity activity) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        return (TvExample) ((View) fragment.getView().getParent()).getTag();
    }

    public MediaControlBarManager getManager() {
        return manager;
    }

    /**
     * Clicks the control row's button whose label is given (as a user would with the remote's
     * select key), such as "Play", "Pause", "Rewind" or "Fast Forward".
     *
     * @return false when no such button is shown
     */
    public boolean click(String label) {
        View root = controller.getView();
        if (root == null) {
            return false;
        }
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View button : found) {
            if (button.isClickable()) {
                return button.performClick();
            }
        }
        return false;
    }

    /** Clicks play/pause, whichever of the two the button shows. */
    public boolean clickPlayPause() {
        return click(activity.getString(androidx.leanback.R.string.lb_playback_controls_pause))
                || click(activity.getString(androidx.leanback.R.string.lb_playback_controls_play));
    }

    private void clickAndReport() {
        if (!clickPlayPause()) {
            step("no play/pause button");
            return;
        }
        // The player reports the new state after its own handler ran.
        handler.post(() -> step((view.isPlaying() ? "resumed " : "paused ") + activity.describePlayer()));
    }

    /** Prints the control row's labels and progress when they changed. */
    private void printLabels() {
        View root = controller.getView();
        if (root == null) {
            return;
        }
        TextView current = root.findViewById(androidx.leanback.R.id.current_time);
        TextView total = root.findViewById(androidx.leanback.R.id.total_time);
        ProgressBar progress = root.findViewById(androidx.leanback.R.id.playback_progress);
        if (current == null || total == null) {
            return;
        }
        String labels = current.getText() + " / " + total.getText();
        if (labels.equals(shownLabels)) {
            return;
        }
        shownLabels = labels;
        String percent = progress == null || progress.getMax() == 0 ? "-"
                : (int) (100L * progress.getProgress() / progress.getMax()) + "%";
        step("time " + labels + " progress " + percent + " position " + view.getTimePositionMS() + " ms");
    }

    private void step(String text) {
        activity.getEvents().add("tv " + text);
        ExampleActivity.print("tv " + text);
    }
}
