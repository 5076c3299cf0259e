/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side ads manager. Plays the breaks read from the ad response through the app's
 * VideoAdPlayer: a pre-roll after start(), a mid-roll when the content progress reaches its offset,
 * a post-roll after AdsLoader.contentComplete(). Events come from the ad player's callbacks and
 * progress: LOADED and CONTENT_PAUSE_REQUESTED, STARTED when the media plays, FIRST_QUARTILE,
 * MIDPOINT and THIRD_QUARTILE at 25/50/75% of the ad, COMPLETED when it ends, CONTENT_RESUME_REQUESTED
 * after the last ad of the break, ALL_ADS_COMPLETED when no break is left.
 */
public class AdsManager extends BaseManager {
    private final List<AdBreak> breaks;
    private final AdDisplayContainer container;
    private final VideoAdPlayer player;
    private final ContentProgressProvider contentProgress;
    private AdBreak pendingBreak;
    private AdBreak currentBreak;
    private int adIndex;
    private Ad currentAd;
    private AdMediaInfo currentMedia;
    private boolean adPlaying;
    private boolean adStarted;
    private int quartilesFired;
    private boolean started;
    private boolean contentCompleted;
    private boolean allCompleted;
    private double contentDurationSec;

    private final Runnable mediaTimeout = new Runnable() {
        @Override
        public void run() {
            if (currentAd != null && !adStarted) {
                adFailed(new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VAST_MEDIA_LOAD_TIMEOUT,
                        "Ad media " + currentMedia.getUrl() + " did not start within " + settings.loadVideoTimeout + " ms"));
            }
        }
    };

    /**
     * Only play, pause, resume, end and error reports from the app's player drive events here;
     * this stub never fires CLICKED, TAPPED or SKIPPED, which the IMA SDK fires from user actions
     * on its ad UI.
     */
    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay(AdMediaInfo media) {
            if (media != currentMedia || adStarted) {
                return;
            }
            adStarted = true;
            adPlaying = true;
            handler.removeCallbacks(mediaTimeout);
            Net.ping("impression", currentAd.impressions);
            track(currentAd, "creativeView");
            track(currentAd, "start");
            fillCompanions(currentAd);
            fire(AdEvent.AdEventType.STARTED, currentAd);
        }

        @Override
        public void onPause(AdMediaInfo media) {
            if (media == currentMedia && adPlaying) {
                adPlaying = false;
                track(currentAd, "pause");
                fire(AdEvent.AdEventType.PAUSED, currentAd);
            }
        }

        @Override
        public void onResume(AdMediaInfo media) {
            if (media == currentMedia && !adPlaying) {
                adPlaying = true;
                track(currentAd, "resume");
                fire(AdEvent.AdEventType.RESUMED, currentAd);
            }
        }

        @Override
        public void onEnded(AdMediaInfo media) {
            if (media != currentMedia) {
                return;
            }
            Ad ad = currentAd;
            fireQuartilesUpTo(3);
            track(ad, "complete");
            adPlaying = false;
            currentAd = null;
            fire(AdEvent.AdEventType.COMPLETED, ad);
            nextAd();
        }

        @Override
        public void onError(AdMediaInfo media) {
            if (media == currentMedia) {
                adFailed(new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR,
                        "Ad media " + media.getUrl() + " failed to play"));
            }
        }
    };

    AdsManager(AdDisplayContainer container, List<AdBreak> breaks, ContentProgressProvider contentProgress) {
        this.container = container;
        this.player = container.getPlayer();
        this.breaks = breaks;
        this.contentProgress = contentProgress;
    }

    @Override
    void onInit() {
        player.addCallback(callback);
        Log.d(Net.TAG, "ad breaks " + breaks);
        AdBreak first = breaks.isEmpty() ? null : breaks.get(0);
        if (first != null && first.isPreroll()) {
            loadBreak(first);
        } else {
            // no pre-roll: the content that waits for the ads goes on
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null);
        }
    }

    /** Plays the loaded break (the pre-roll, or a break waiting for start). */
    public void start() {
        started = true;
        if (pendingBreak != null && currentBreak == null) {
            playBreak();
        }
    }

    public void pause() {
        if (currentAd != null && adPlaying) {
            player.pauseAd(currentMedia);
        }
    }

    public void resume() {
        if (currentAd != null && !adPlaying) {
            player.playAd(currentMedia);
        }
    }

    @Override
    public AdProgressInfo getAdProgressInfo() {
        if (currentAd == null) {
            return null;
        }
        VideoProgressUpdate p = player.getAdProgress();
        double duration = p.getDurationMs() > 0 ? p.getDuration() : currentAd.duration;
        return new AdProgressInfo(Math.max(0, p.getCurrentTime()), duration);
    }

    @Override
    public void destroy() {
        if (currentMedia != null) {
            player.stopAd(currentMedia);
        }
        player.removeCallback(callback);
        currentAd = null;
        super.destroy();
    }

    /** Called by AdsLoader.contentComplete: the post-roll, if any, is loaded. */
    void contentComplete() {
        if (destroyed || contentCompleted) {
            return;
        }
        contentCompleted = true;
        for (AdBreak b : breaks) {
            if (b.isPostroll() && !b.played) {
                loadBreak(b);
                return;
            }
        }
        allAdsCompleted();
    }

    @Override
    void onPoll() {
        if (currentAd != null) {
            pollAd();
            return;
        }
        if (currentBreak != null || pendingBreak != null || contentCompleted || contentProgress == null) {
            return;
        }
        VideoProgressUpdate p = contentProgress.getContentProgress();
        if (p == null || p == VideoProgressUpdate.VIDEO_TIME_NOT_READY || p.getCurrentTimeMs() < 0) {
            return;
        }
        contentDurationSec = p.getDuration();
        double position = p.getCurrentTime();
        // the last unplayed mid-roll whose offset has been reached plays; earlier ones are passed
        AdBreak due = null;
        for (AdBreak b : breaks) {
            double offset = b.resolve(contentDurationSec);
            if (!b.played && !b.isPreroll() && !b.isPostroll() && !Double.isNaN(offset) && offset <= position) {
                if (due != null) {
                    due.played = true;
                }
                due = b;
            }
        }
        if (due != null) {
            Log.d(Net.TAG, "content at " + position + " s reached " + due);
            loadBreak(due);
        }
    }

    private void pollAd() {
        if (!adStarted || !adPlaying) {
            return;
        }
        fire(AdEvent.AdEventType.AD_PROGRESS, currentAd);
        if (currentAd == null) {
            return;
        }
        VideoProgressUpdate p = player.getAdProgress();
        double durationMs = p.getDurationMs() > 0 ? p.getDurationMs() : currentAd.duration * 1000;
        if (durationMs <= 0 || p.getCurrentTimeMs() < 0) {
            return;
        }
        fireQuartilesUpTo((int) Math.floor(4 * p.getCurrentTimeMs() / durationMs));
    }

    /** Fires the quartiles not fired yet up to n (1 first quartile, 2 midpoint, 3 third quartile). */
    private void fireQuartilesUpTo(int n) {
        while (currentAd != null && quartilesFired < Math.min(n, 3)) {
            quartilesFired++;
            Ad ad = currentAd;
            if (quartilesFired == 1) {
                track(ad, "firstQuartile");
                fire(AdEvent.AdEventType.FIRST_QUARTILE, ad);
            } else if (quartilesFired == 2) {
                track(ad, "midpoint");
                fire(AdEvent.AdEventType.MIDPOINT, ad);
            } else {
                track(ad, "thirdQuartile");
                fire(AdEvent.AdEventType.THIRD_QUARTILE, ad);
            }
        }
    }

    /** A break is loaded: a failed one is logged and passed, else LOADED fires for its first ad. */
    private void loadBreak(AdBreak b) {
        b.played = true;
        if (b.error != null || b.ads.isEmpty()) {
            AdError e = b.error != null ? b.error : new AdError(AdError.AdErrorType.LOAD,
                    AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "Ad break " + b.breakId + " has no ads");
            Map<String, String> data = new HashMap<String, String>();
            data.put("type", "adLoadError");
            data.put("errorCode", String.valueOf(e.getErrorCodeNumber()));
            data.put("errorMessage", e.getMessage());
            fire(AdEvent.AdEventType.LOG, null, data);
            if (b.isPreroll() || b.isPostroll()) {
                fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null);
            }
            if (b.isPostroll()) {
                allAdsCompleted();
            }
            return;
        }
        pendingBreak = b;
        fire(AdEvent.AdEventType.LOADED, b.ads.get(0));
        if (started && pendingBreak == b && currentBreak == null) {
            playBreak();
        }
    }

    private void playBreak() {
        currentBreak = pendingBreak;
        pendingBreak = null;
        adIndex = 0;
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, null);
        playAd();
    }

    /**
     * No ad UI such as a countdown, skip or learn-more control is drawn, so disableUi and
     * uiElements in the settings have no effect in this stub; the IMA SDK draws that UI over the
     * ad unless told not to.
     */
    private void playAd() {
        Ad ad = currentBreak.ads.get(adIndex);
        if (adIndex > 0) {
            fire(AdEvent.AdEventType.LOADED, ad);
        }
        String url = chooseMedia(ad);
        currentAd = ad;
        adStarted = false;
        adPlaying = false;
        quartilesFired = 0;
        if (url == null) {
            adFailed(new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LINEAR_ASSET_MISMATCH,
                    "No media file of types " + settings.mimeTypes + " for ad " + ad.adId));
            return;
        }
        ad.contentType = typeOf(ad, url);
        currentMedia = new AdMediaInfo(url);
        Log.d(Net.TAG, "playing ad " + ad.adId + " (" + (adIndex + 1) + "/" + currentBreak.ads.size() + ") " + url);
        // Each ad's media is loaded only when it is about to play, after the previous ad ends, so
        // enablePreloading has no effect in this stub; with preloading on, the IMA SDK can load
        // the next ad ahead of time.
        player.loadAd(currentMedia, ad.adPodInfo);
        player.playAd(currentMedia);
        handler.postDelayed(mediaTimeout, settings.loadVideoTimeout);
    }

    private void nextAd() {
        handler.removeCallbacks(mediaTimeout);
        if (currentBreak != null && adIndex + 1 < currentBreak.ads.size()) {
            adIndex++;
            playAd();
            return;
        }
        endBreak(true);
    }

    private void endBreak(boolean resumeContent) {
        AdBreak b = currentBreak;
        currentBreak = null;
        currentAd = null;
        if (currentMedia != null) {
            player.stopAd(currentMedia);
            currentMedia = null;
        }
        if (resumeContent) {
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null);
        }
        boolean left = false;
        for (AdBreak other : breaks) {
            left |= !other.played;
        }
        if (!left || (b != null && b.isPostroll())) {
            allAdsCompleted();
        }
    }

    /** The ad could not play: error listeners hear of it and the break ends (they resume the content). */
    private void adFailed(AdError error) {
        handler.removeCallbacks(mediaTimeout);
        if (currentAd != null) {
            Net.ping("error", currentAd.errorUrls);
        }
        currentAd = null;
        fireError(error);
        endBreak(false);
    }

    private void allAdsCompleted() {
        if (!allCompleted) {
            allCompleted = true;
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
        }
    }

    /**
     * The first media file whose type is accepted; with a bitrate set, the accepted one of highest
     * bitrate not above it.
     */
    private String chooseMedia(Ad ad) {
        String best = null;
        int bestRate = -1;
        for (String[] mf : ad.mediaFiles) {
            if (!settings.mimeTypes.isEmpty() && !settings.mimeTypes.contains(mf[1])) {
                continue;
            }
            int rate = parseInt(mf[2]);
            if (best == null) {
                best = mf[0];
                bestRate = rate;
            } else if (settings.bitrateKbps > 0 && rate <= settings.bitrateKbps
                    && (bestRate > settings.bitrateKbps || rate > bestRate)) {
                best = mf[0];
                bestRate = rate;
            }
        }
        return best;
    }

    private static String typeOf(Ad ad, String url) {
        for (String[] mf : ad.mediaFiles) {
            if (mf[0].equals(url)) {
                return mf[1];
            }
        }
        return null;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Shows each companion whose size matches a slot: an ImageView tagged with its resource URL. */
    private void fillCompanions(Ad ad) {
        // No companion image or HTML is fetched or drawn: the matching slot only gets an empty
        // ImageView that carries the resource URL as its tag and description, whereas the IMA SDK
        // renders the companion creative itself.
        for (CompanionAdSlot slot : container.companionSlots) {
            for (String[] c : ad.companions) {
                ViewGroup group = slot.getContainer();
                if (group != null && parseInt(c[0]) == slot.getWidth() && parseInt(c[1]) == slot.getHeight()) {
                    group.removeAllViews();
                    ImageView view = new ImageView(group.getContext());
                    view.setContentDescription(c[2]);
                    view.setTag(c[2]);
                    group.addView(view);
                    Log.d(Net.TAG, "companion " + c[0] + "x" + c[1] + " " + c[2]);
                    break;
                }
            }
        }
    }
}
