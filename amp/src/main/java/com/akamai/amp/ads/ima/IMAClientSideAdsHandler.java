package com.akamai.amp.ads.ima;

import android.content.Context;

import com.akamai.amp.utils.LogManager;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.BaseManager;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

/**
 * Client-side IMA ads. The ad tag set with {@link #setAdsUrl} is requested when the content starts
 * playing from its beginning; the ads play in the ad layer over the paused content, and the
 * post-roll after the content ends.
 */
public class IMAClientSideAdsHandler extends IMAAdsHandler implements AmpIMAManager {

    private static final String TAG = IMAClientSideAdsHandler.class.getSimpleName();
    private static final String CLIENT_SIDE = "client side ads";

    public IMAClientSideAdsHandler(Context context, boolean disableAdsCountdown, ImaSdkSettings sdkSettings) {
        super(context, disableAdsCountdown, sdkSettings);
        // The ad player holder is both the ad view group and the SDK's ad player.
        mAdsContainer = ImaSdkFactory.createAdDisplayContainer(mAdsPlayerHolder, mAdsPlayerHolder);
        createClientSideAdsLoader();
    }

    @Override
    public boolean isClientSideAds() {
        return true;
    }

    @Override
    public boolean isServerSideAds() {
        return false;
    }

    /**
     * The ad tag set here is kept over the one of the loaded config.
     */
    @Override
    public void setAdsUrl(String adsUrl) {
        tagURL = adsUrl;
        isIMADataSetManually = true;
        LogManager.log(TAG, "setAdsUrl " + adsUrl);
    }

    @Override
    public void playWithServerAds(String assetKey) {
        reportInvalid(CLIENT_SIDE, "playWithServerAds");
    }

    @Override
    public void playWithServerAds(String contentSourceId, String videoId) {
        reportInvalid(CLIENT_SIDE, "playWithServerAds");
    }

    @Override
    public void doProxyInit() {
        reportInvalid(CLIENT_SIDE, "doProxyInit");
    }

    @Override
    public void doSessionInit() {
        reportInvalid(CLIENT_SIDE, "doSessionInit");
    }

    @Override
    public void doProxyInit(int debugFlags) {
        reportInvalid(CLIENT_SIDE, "doProxyInit");
    }

    @Override
    public void doSessionInit(int debugFlags) {
        reportInvalid(CLIENT_SIDE, "doSessionInit");
    }

    /** The ads play beside the content, so the stream is the content. */
    @Override
    public int getContentDuration(int duration) {
        return duration;
    }

    @Override
    public void onResume(boolean isPlaying) {
        if (isPlaying) {
            resumeAd();
        }
    }

    @Override
    public void onPause() {
        pauseAd();
    }

    @Override
    public void pauseAd() {
        if (mAdsManager != null && mIsAdStarted) {
            ((AdsManager) mAdsManager).pause();
        }
    }

    @Override
    public void resumeAd() {
        if (mAdsManager != null && mIsAdStarted) {
            ((AdsManager) mAdsManager).resume();
        }
    }

    @Override
    protected void onContentComplete() {
        if (mAdsLoader != null) {
            mAdsLoader.contentComplete();
        }
    }

    /**
     * Content that played to its end lets the post-roll play.
     */
    @Override
    protected void handlePlaybackFinishedEvent(boolean isEnded) {
        if (isEnded) {
            onContentComplete();
        }
    }

    /** The SDK finds the mid-rolls passed by a seek from the content progress. */
    @Override
    protected void onSeekingStarted() {
    }

    @Override
    protected BaseManager getManager(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        if (mAdsManager != null) {
            mAdsManager.destroy();
        }
        return adsManagerLoadedEvent.getAdsManager();
    }

    /** A loaded ad break is started at once. */
    @Override
    protected void startOnLoaded() {
        if (mAdsManager != null) {
            ((AdsManager) mAdsManager).start();
        }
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
    }
}
