package com.akamai.amp.ads.ima;

import android.content.Context;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.BaseManager;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamManager;

/**
 * Server-side IMA ads (DAI). The stream is requested with a live asset key or a VOD content
 * source id and video id; the SDK has the player load the stream, with its ads stitched in, and
 * reports the ad breaks as the stream plays through them. A seek over an ad break not played yet
 * plays that break first and then goes on to the seek target (snap-back); a bookmark starts a VOD
 * stream at a content time.
 */
public class IMADAIAdsHandler extends IMAAdsHandler implements AmpDAIManager {

    private static final String TAG = IMADAIAdsHandler.class.getSimpleName();
    private static final String SERVER_SIDE = "server side ads";
    private boolean seekingToBookmark;

    /**
     * Seeks to the bookmark once the stream is first ready.
     */
    private final IPlayerEventsListener bookmarkListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int eventType) {
            if (3 == eventType && mBookMarkContentTime > 0 && getStreamManager() != null) {
                int streamTime = (int) Math.round(getStreamManager().getStreamTimeForContentTime(mBookMarkContentTime));
                LogManager.log(TAG, "bookmark " + mBookMarkContentTime + " -> stream time " + streamTime);
                mBookMarkContentTime = 0;
                seekingToBookmark = true;
                mVideoPlayerView.seek(streamTime);
                seekingToBookmark = false;
            }
            return true;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
            return true;
        }
    };

    public IMADAIAdsHandler(Context context, String fallbackURL, boolean disableAdsCountdown, ImaSdkSettings sdkSettings) {
        super(context, fallbackURL, disableAdsCountdown, sdkSettings);
        createServerSideAdsLoader();
    }

    @Override
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        super.setVideoPlayerView(videoPlayerView);
        if (mVideoPlayerView != null) {
            mVideoPlayerView.addEventsListener(bookmarkListener);
        }
    }

    @Override
    public boolean isClientSideAds() {
        return false;
    }

    @Override
    public boolean isServerSideAds() {
        return true;
    }

    @Override
    public void playWithServerAds(String assetKey) {
        setLiveAssetKey(assetKey);
        requestStream();
    }

    @Override
    public void playWithServerAds(String contentSourceId, String videoId) {
        setVodContentSourceId(contentSourceId);
        setVodVideoID(videoId);
        requestStream();
    }

    private void requestStream() {
        String requestUrl = mAdsLoader.requestStream(buildStreamRequest());
        log("AMP/IMAAdsPlugin: STREAM REQUESTED:" + requestUrl);
    }

    @Override
    public void setAdsUrl(String adsUrl) {
        reportInvalid(SERVER_SIDE, "setAdsUrl");
    }

    @Override
    public void doProxyInit() {
        reportInvalid(SERVER_SIDE, "doProxyInit");
    }

    @Override
    public void doSessionInit() {
        reportInvalid(SERVER_SIDE, "doSessionInit");
    }

    @Override
    public void doProxyInit(int debugFlags) {
        reportInvalid(SERVER_SIDE, "doProxyInit");
    }

    @Override
    public void doSessionInit(int debugFlags) {
        reportInvalid(SERVER_SIDE, "doSessionInit");
    }

    /** Stream seconds to content seconds: the ad time before them is left out. */
    @Override
    public int getContentPosition(int streamPositionInSeconds) {
        StreamManager streamManager = getStreamManager();
        if (streamManager == null) {
            return streamPositionInSeconds;
        }
        return (int) Math.round(streamManager.getContentTimeForStreamTime(streamPositionInSeconds));
    }

    @Override
    public int getStreamPosition(int contentPositionInSeconds) {
        StreamManager streamManager = getStreamManager();
        if (streamManager == null) {
            return contentPositionInSeconds;
        }
        return (int) Math.round(streamManager.getStreamTimeForContentTime(contentPositionInSeconds));
    }

    @Override
    public int getContentDuration(int duration) {
        return getContentPosition(duration);
    }

    /** The ads are part of the stream: they pause and resume with it. */
    @Override
    public void onResume(boolean isPlaying) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void pauseAd() {
    }

    @Override
    public void resumeAd() {
    }

    @Override
    protected void onContentComplete() {
    }

    @Override
    protected void handlePlaybackFinishedEvent(boolean isEnded) {
    }

    /**
     * A seek that lands after an ad break not played yet goes to the start of that break instead;
     * the seek target is kept as the snap-back time, sought when the break ends.
     */
    @Override
    protected void onSeekingStarted() {
        StreamManager streamManager = getStreamManager();
        if (streamManager == null || seekingToBookmark || mSnapBackTime > 0 || mVideoPlayerView == null) {
            return;
        }
        int target = mVideoPlayerView.getCurrentStreamPosition();
        CuePoint cuePoint = streamManager.getPreviousCuePointForStreamTime(target);
        if (cuePoint != null && !cuePoint.isPlayed() && target >= cuePoint.getEndTime()) {
            LogManager.log(TAG, "snap-back from " + target + " to ad break at " + cuePoint.getStartTime());
            mSnapBackTime = target;
            mVideoPlayerView.seek((int) Math.floor(cuePoint.getStartTime()));
        }
    }

    @Override
    protected BaseManager getManager(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        if (mAdsManager != null) {
            mAdsManager.destroy();
        }
        return adsManagerLoadedEvent.getStreamManager();
    }

    @Override
    protected void startOnLoaded() {
    }

    @Override
    protected void doOnAdLoaded(Ad ad) {
        onLoaded(convert(ad));
    }

    @Override
    protected void doOnAdStarted(String adId) {
        LogManager.log(TAG, "ad started " + adId);
    }

    @Override
    protected void doOnAdBreakEnded() {
        LogManager.log(TAG, "ad break ended");
    }

    private StreamManager getStreamManager() {
        return mAdsManager instanceof StreamManager ? (StreamManager) mAdsManager : null;
    }
}
