package example;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.R;
import com.akamai.amp.captioning.AmpCaptionComponent;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.uimobile.generic.media.PlayerControlsOverlay;
import com.akamai.amp.uimobile.generic.media.ThumbnailContainer;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.List;
import java.util.Map;

/**
 * The mobile controls overlay flow of the example. With "controls" (or any option below) the
 * overlay's labels and buttons are printed each time they change while the stream plays
 * ("controls 0:02 / 0:06 remaining -0:04 bar 2/6 button Pause cc 'Second caption' quality auto
 * audio en"). Once playback starts: "captions" clicks the overlay's CC button; "quality=INDEX"
 * switches to that entry of the player's quality levels and marks it in the overlay's picker;
 * "audio=INDEX" switches to that audio track; "thumbnails=PATH" (a WebVTT thumbnails file, sprite
 * images beside it) sets the seek bar previews, and 3 s into playback the seek bar is dragged to
 * 5/6 of its length, printing the preview, then released (which seeks). Each step is also recorded
 * in the Activity's events as "controls ...".
 */
public class ControlsExample {

    private static final long TICK_MS = 100;
    private static final String[] KEYS = {"controls", "captions", "quality", "audio", "thumbnails"};

    private final ExampleActivity activity;
    private final AmpPlayer ampPlayer;
    private final PlayerControlsOverlay overlay;
    private final Map<String, String> options;
    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String shownLabels;
    private boolean started;

    /** True when one of the options of this flow is given. */
    static boolean wanted(Map<String, String> options) {
        for (String key : KEYS) {
            if (options.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /** Follows the overlay of the player; call it before the player prepares the URL. */
    public ControlsExample(ExampleActivity activity, AmpPlayer ampPlayer, String url, Map<String, String> options) {
        this.activity = activity;
        this.ampPlayer = ampPlayer;
        this.url = url;
        this.options = options;
        this.overlay = ampPlayer.findViewById(R.id.playerControls);
        // The player's own listener list: AmpPlayer keeps a single listener of the app.
        ampPlayer.getVideoPlayerContainer().addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback() {
            @Override
            public void onVideoPlayerCreated() {
                ampPlayer.getVideoPlayerView().addEventsListener(new IPlayerEventsListener() {
                    @Override
                    public boolean onPlayerEvent(int eventType) {
                        if (eventType == 3 && !started) {
                            started = true;
                            onPlaybackStarted();
                        }
                        return true;
                    }

                    @Override
                    public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
                        return true;
                    }
                });
            }

            @Override
            public void onResourceReady(MediaResource resource) {
            }

            @Override
            public void onResourceError(ErrorType error, Exception e) {
            }
        });
        handler.post(ticker);
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (activity.isDestroyed()) {
                return;
            }
            String labels = describeOverlay();
            if (!labels.equals(shownLabels)) {
                shownLabels = labels;
                step(labels);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    private void onPlaybackStarted() {
        VideoPlayerView view = ampPlayer.getVideoPlayerView();
        if (options.containsKey("captions")) {
            overlay.findViewById(R.id.cc_button).performClick();
            step("cc button clicked, captions " + (ampPlayer.getCaptionComponent().isCCEnabled() ? "on" : "off"));
        }
        if (options.containsKey("quality")) {
            int index = Integer.parseInt(options.get("quality"));
            List<QualityLevel> levels = view.getQualityLevels();
            view.setQualityLevel(index);
            overlay.setQualityLevel(index);
            step("quality levels " + levels + ", chose " + index);
        }
        if (options.containsKey("audio")) {
            int index = Integer.parseInt(options.get("audio"));
            TrackGroupArray tracks = view.getAvailableAudioTracks();
            view.switchAudioTrack(index);
            step("audio tracks " + (tracks == null ? 0 : tracks.length) + ", chose " + index);
        }
        if (options.containsKey("thumbnails")) {
            String vtt = resolve(options.get("thumbnails"));
            view.setThumbnails(vtt, vtt.substring(0, vtt.lastIndexOf('/') + 1));
            step("thumbnails " + vtt);
            handler.postDelayed(this::dragSeekBar, 3000);
        }
    }

    /** Drags the seek bar thumb as a finger does, shows the preview, and lets go 1 s later. */
    private void dragSeekBar() {
        final SeekBar bar = overlay.getSeekBar();
        final float y = bar.getHeight() / 2f;
        final float toX = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 5f / 6f;
        final long down = SystemClock.uptimeMillis();
        touch(bar, down, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
        touch(bar, down, MotionEvent.ACTION_MOVE, toX, y);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThumbnailContainer preview = overlay.findViewById(R.id.preview_container);
                Drawable image = preview.getThumbnailImage().getDrawable();
                step("seek bar held at " + bar.getProgress() + ", preview " + (preview.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + " time " + preview.getTargetTime() + " image " + preview.getRequestedUrl()
                        + (image == null ? " (none)" : " (" + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + ")"));
                touch(bar, down, MotionEvent.ACTION_UP, toX, y);
                step("seek bar released, preview " + (preview.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        }, 1000);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The overlay's labels and buttons, the caption on screen, and the quality and audio track playing. */
    String describeOverlay() {
        TextView current = overlay.findViewById(R.id.current_position);
        TextView duration = overlay.findViewById(R.id.video_duration);
        TextView remaining = overlay.findViewById(R.id.time_remaining);
        SeekBar bar = overlay.getSeekBar();
        AmpCaptionComponent caption = ampPlayer.getCaptionComponent();
        VideoPlayerView view = ampPlayer.getVideoPlayerView();
        String quality = "none";
        String audio = "none";
        if (view != null) {
            int picked = view.getSelectionOverride();
            List<QualityLevel> levels = view.getQualityLevels();
            quality = picked >= 0 && picked < levels.size() ? String.valueOf(levels.get(picked)) : "auto";
            TrackGroupArray tracks = view.getAvailableAudioTracks();
            int track = view.getCurrentAudioTrackIndex();
            if (tracks != null && track >= 0 && track < tracks.length) {
                audio = String.valueOf(tracks.get(track).getFormat(0).language);
            }
        }
        return current.getText() + " / " + duration.getText() + " remaining " + remaining.getText()
                + " bar " + bar.getProgress() + "/" + bar.getMax()
                + " button " + overlay.findViewById(R.id.androidsdk_playPauseCtrl).getContentDescription()
                + " cc '" + caption.getCaptionText() + "' quality " + quality + " audio " + audio;
    }

    /** A path starting with "/" is taken on the played URL's origin. */
    private String resolve(String pathOrUrl) {
        if (!pathOrUrl.startsWith("/")) {
            return pathOrUrl;
        }
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + pathOrUrl;
    }

    private void step(String text) {
        activity.getEvents().add("controls " + text);
        ExampleActivity.print("controls " + text);
    }
}
