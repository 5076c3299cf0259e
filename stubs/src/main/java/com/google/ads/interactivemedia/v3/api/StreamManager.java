/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Server-side (DAI) stream manager. init() has the app's VideoStreamPlayer load the stream URL;
 * then the player's position (stream time) is polled: entering an ad break fires AD_BREAK_STARTED
 * and onAdBreakStarted(), each ad in it LOADED and STARTED at its start, quartiles at 25/50/75% and
 * COMPLETED at its end, and leaving the break AD_BREAK_ENDED and onAdBreakEnded().
 */
public class StreamManager extends BaseManager {
    private final String streamId;
    private final String streamUrl;
    private final VideoStreamPlayer player;
    /** Breaks in stream time, sorted; each cue's ads in breakAds at the same index. */
    private final List<CuePoint> cuePoints;
    private final List<List<Ad>> breakAds;
    private int currentBreak = -1;
    private int currentAd = -1;
    private int quartilesFired;
    private double streamTime;
    private double lastStreamTime = -1;

    StreamManager(String streamId, String streamUrl, VideoStreamPlayer player, List<CuePoint> cuePoints,
                  List<List<Ad>> breakAds) {
        this.streamId = streamId;
        this.streamUrl = streamUrl;
        this.player = player;
        this.cuePoints = cuePoints;
        this.breakAds = breakAds;
    }

    public String getStreamId() {
        return streamId;
    }

    public List<CuePoint> getCuePoints() {
        return cuePoints;
    }

    /** Stream seconds less the ad time before them (inside a break: the break's start). */
    public double getContentTimeForStreamTime(double streamTime) {
        double content = streamTime;
        for (CuePoint c : cuePoints) {
            if (c.endTime <= streamTime) {
                content -= c.endTime - c.startTime;
            } else if (c.startTime < streamTime) {
                content -= streamTime - c.startTime;
            }
        }
        return content;
    }

    /** Content seconds plus the ad time of the breaks before them. */
    public double getStreamTimeForContentTime(double contentTime) {
        double stream = contentTime;
        for (CuePoint c : cuePoints) {
            if (c.startTime <= stream) {
                stream += c.endTime - c.startTime;
            }
        }
        return stream;
    }

    /** The last break starting before streamTime, or null. */
    public CuePoint getPreviousCuePointForStreamTime(double streamTime) {
        CuePoint previous = null;
        for (CuePoint c : cuePoints) {
            if (c.startTime < streamTime) {
                previous = c;
            }
        }
        return previous;
    }

    @Override
    void onInit() {
        Log.d(Net.TAG, "stream " + streamId + " " + streamUrl + " cue points " + cuePoints);
        fire(AdEvent.AdEventType.CUEPOINTS_CHANGED, null);
        player.loadUrl(streamUrl, new ArrayList<HashMap<String, String>>());
    }

    @Override
    public AdProgressInfo getAdProgressInfo() {
        if (currentAd < 0) {
            return null;
        }
        Ad ad = breakAds.get(currentBreak).get(currentAd);
        return new AdProgressInfo(streamTime - adStart(currentBreak, currentAd), ad.duration);
    }

    @Override
    void onPoll() {
        VideoProgressUpdate p = player.getContentProgress();
        if (p == null || p == VideoProgressUpdate.VIDEO_TIME_NOT_READY || p.getCurrentTimeMs() < 0) {
            return;
        }
        double previous = lastStreamTime;
        streamTime = p.getCurrentTime();
        lastStreamTime = streamTime;
        // a break is entered only while the stream plays, so not while it still loads at 0
        boolean moving = previous >= 0 && streamTime != previous;
        int inBreak = -1;
        for (int i = 0; i < cuePoints.size(); i++) {
            if (cuePoints.get(i).startTime <= streamTime && streamTime < cuePoints.get(i).endTime) {
                inBreak = i;
            }
        }
        if (currentBreak >= 0 && inBreak != currentBreak) {
            leaveBreak(previous);
        }
        if (inBreak < 0 || (currentBreak < 0 && !moving)) {
            return;
        }
        if (currentBreak < 0) {
            currentBreak = inBreak;
            currentAd = -1;
            fire(AdEvent.AdEventType.AD_BREAK_STARTED, null);
            player.onAdBreakStarted();
        }
        List<Ad> ads = breakAds.get(currentBreak);
        int adNow = -1;
        for (int i = 0; i < ads.size(); i++) {
            if (adStart(currentBreak, i) <= streamTime) {
                adNow = i;
            }
        }
        if (adNow != currentAd) {
            if (currentAd >= 0) {
                completeAd();
            }
            currentAd = adNow;
            quartilesFired = 0;
            Ad ad = ads.get(currentAd);
            Net.ping("impression", ad.impressions);
            fire(AdEvent.AdEventType.LOADED, ad);
            fire(AdEvent.AdEventType.STARTED, ad);
        }
        Ad ad = ads.get(currentAd);
        fire(AdEvent.AdEventType.AD_PROGRESS, ad);
        if (ad.duration > 0) {
            fireQuartilesUpTo((int) Math.floor(4 * (streamTime - adStart(currentBreak, currentAd)) / ad.duration));
        }
    }

    /**
     * Leaves the current break: its last ad completes if the break was played to its end (the
     * poll before was within a second of it), not when a seek left it.
     */
    private void leaveBreak(double previous) {
        CuePoint cue = cuePoints.get(currentBreak);
        if (streamTime >= cue.endTime && previous >= cue.endTime - 1 && currentAd >= 0) {
            completeAd();
            cue.played = true;
        }
        currentBreak = -1;
        currentAd = -1;
        fire(AdEvent.AdEventType.AD_BREAK_ENDED, null);
        player.onAdBreakEnded();
    }

    private void completeAd() {
        fireQuartilesUpTo(3);
        fire(AdEvent.AdEventType.COMPLETED, breakAds.get(currentBreak).get(currentAd));
    }

    private void fireQuartilesUpTo(int n) {
        Ad ad = breakAds.get(currentBreak).get(currentAd);
        while (quartilesFired < Math.min(n, 3)) {
            quartilesFired++;
            fire(quartilesFired == 1 ? AdEvent.AdEventType.FIRST_QUARTILE
                    : quartilesFired == 2 ? AdEvent.AdEventType.MIDPOINT : AdEvent.AdEventType.THIRD_QUARTILE, ad);
        }
    }

    private double adStart(int cue, int ad) {
        double start = cuePoints.get(cue).startTime;
        for (int i = 0; i < ad; i++) {
            start += breakAds.get(cue).get(i).duration;
        }
        return start;
    }
}
