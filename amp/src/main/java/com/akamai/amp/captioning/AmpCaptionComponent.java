package com.akamai.amp.captioning;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.akamai.amp.R;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.utils.LogManager;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the current caption cues of the playing stream over the video. It receives the cues of
 * the selected text track (the stream's own or a sideloaded one) from the player and draws them
 * while closed captions are on.
 */
public class AmpCaptionComponent extends FrameLayout implements TextOutput {

    private static final String TAG = "AmpCaptionComponent";

    private final TextView captionText;
    private VideoPlayerView videoPlayerView;
    private boolean ccEnabled;
    private boolean hasCaptions;
    private List<Cue> currentCues = new ArrayList<>();

    public AmpCaptionComponent(Context context) {
        this(context, null);
    }

    public AmpCaptionComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        captionText = new TextView(context);
        captionText.setTextColor(Color.WHITE);
        captionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        captionText.setGravity(Gravity.CENTER);
        captionText.setBackgroundColor(ContextCompat.getColor(context, R.color.amp_caption_background_color));
        captionText.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                getResources().getDisplayMetrics());
        addView(captionText, params);
    }

    /**
     * Connects to the player whose cues are shown. The player is asked to render its caption
     * tracks and to hand their cues to this view.
     */
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        if (this.videoPlayerView instanceof VideoPlayerViewExo) {
            ((VideoPlayerViewExo) this.videoPlayerView).clearTextOutput(this);
        }
        this.videoPlayerView = videoPlayerView;
        hasCaptions = false;
        currentCues = new ArrayList<>();
        render();
        if (videoPlayerView instanceof VideoPlayerViewExo) {
            VideoPlayerViewExo exo = (VideoPlayerViewExo) videoPlayerView;
            exo.enableCloseCaptions();
            exo.setTextRendererOutput(this);
        }
    }

    /**
     * Looks again for caption tracks in the stream, for example once its tracks are known.
     *
     * @param language the preferred language, such as "en"
     * @return whether the stream has captions
     */
    public boolean validateCaptionsAvailable(String language) {
        List<Pair<Integer, Integer>> tracks = getTextTracks();
        if (!tracks.isEmpty()) {
            hasCaptions = true;
        }
        LogManager.log(TAG, "caption tracks: " + tracks.size() + ", preferred language " + language
                + " found: " + (findTrack(language) != null));
        return hasCaptions;
    }

    /**
     * Turns closed captions on or off. Turning them on selects the caption track of the language,
     * or the first caption track when none has that language, and shows this view.
     *
     * @return true when captions were turned off, or turned on with a caption track selected
     */
    public boolean loadCaptionsLanguage(boolean enable, String language) {
        ccEnabled = enable;
        VideoPlayerViewExo exo = videoPlayerView instanceof VideoPlayerViewExo ? (VideoPlayerViewExo) videoPlayerView : null;
        boolean result = true;
        if (enable) {
            Pair<Integer, Integer> track = findTrack(language);
            if (track == null) {
                List<Pair<Integer, Integer>> tracks = getTextTracks();
                track = tracks.isEmpty() ? null : tracks.get(0);
            }
            if (track != null && exo != null) {
                exo.setTrackIndexes(track.first, track.second);
            }
            result = track != null;
            setVisibility(VISIBLE);
            if (exo != null) {
                exo.onCCEnabled();
            }
        } else if (exo != null) {
            exo.onCCDisabled();
        }
        LogManager.log(TAG, "captions " + (enable ? "on" : "off") + " (" + language + "), track selected: " + result);
        render();
        return result;
    }

    public boolean isCCEnabled() {
        return ccEnabled;
    }

    /**
     * Whether the user turned captions on in the system's accessibility settings.
     */
    public boolean isCaptioningManagerEnabled() {
        CaptioningManager manager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        return manager != null && manager.isEnabled();
    }

    /**
     * Whether the stream has captions: it has a caption track now, or one was found or cues have
     * arrived earlier.
     */
    public boolean hasCaptions() {
        if (!hasCaptions && !getTextTracks().isEmpty()) {
            hasCaptions = true;
        }
        return hasCaptions;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    /**
     * The caption text on screen now, empty when none is shown.
     */
    public CharSequence getCaptionText() {
        return captionText.getVisibility() == VISIBLE ? captionText.getText() : "";
    }

    @Override
    public void onCues(List<Cue> cues) {
        currentCues = cues == null ? new ArrayList<Cue>() : new ArrayList<>(cues);
        if (!currentCues.isEmpty()) {
            hasCaptions = true;
        }
        render();
    }

    private void render() {
        StringBuilder text = new StringBuilder();
        if (ccEnabled) {
            for (Cue cue : currentCues) {
                if (cue.text == null || cue.text.length() == 0) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(cue.text);
            }
        }
        String shown = text.toString();
        if (!shown.contentEquals(captionText.getText())) {
            LogManager.log(TAG, "caption: " + (shown.isEmpty() ? "(none)" : shown.replace('\n', '|')));
        }
        captionText.setText(shown);
        captionText.setVisibility(shown.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The caption tracks of the stream as (track group, format) indexes, in order.
     */
    private List<Pair<Integer, Integer>> getTextTracks() {
        List<Pair<Integer, Integer>> tracks = new ArrayList<>();
        if (videoPlayerView instanceof VideoPlayerViewExo) {
            Map<Pair<Integer, Integer>, String> dataTracks = ((VideoPlayerViewExo) videoPlayerView).getDataTracks();
            if (dataTracks != null) {
                tracks.addAll(dataTracks.keySet());
            }
        }
        Collections.sort(tracks, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> a, Pair<Integer, Integer> b) {
                int byGroup = Integer.compare(a.first, b.first);
                return byGroup != 0 ? byGroup : Integer.compare(a.second, b.second);
            }
        });
        return tracks;
    }

    /**
     * The first caption track whose language or label contains the given language, or null.
     */
    private Pair<Integer, Integer> findTrack(String language) {
        if (language == null || !(videoPlayerView instanceof VideoPlayerViewExo)) {
            return null;
        }
        Map<Pair<Integer, Integer>, String> dataTracks = ((VideoPlayerViewExo) videoPlayerView).getDataTracks();
        String wanted = language.toLowerCase(Locale.US);
        for (Pair<Integer, Integer> track : getTextTracks()) {
            String name = dataTracks.get(track);
            if (name != null && name.toLowerCase(Locale.US).contains(wanted)) {
                return track;
            }
        }
        return null;
    }
}
