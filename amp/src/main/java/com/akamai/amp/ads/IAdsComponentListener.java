package com.akamai.amp.ads;

/**
 * Receives the events of an ads plugin ({@link IAdsPlugin#addEventsListener(IAdsComponentListener)}).
 *
 * @param <T> the kind of ad description the plugin reports
 */
public interface IAdsComponentListener<T extends AdsInfo> {

    /** The plugin has registered this listener. */
    void onListenerRegistered();

    /** The plugin is ready to request ads. */
    void onAdsInitialized();

    /** The ads of the content are known. */
    void onAdsLoaded(AdsCount adsCount);

    /** An ad started to play. */
    void onAdsStarted(T adsInfo);

    void onAdsPaused();

    void onAdsResumed();

    /** The ad that was playing ended. */
    void onAdsEnded();

    void onAdsTapped();

    /** The ad reached a quartile: see {@link AdsHelper#translateProgressCode(int)}. */
    void onAdsTrackProgress(int progress);

    /** The position inside the playing ad changed. */
    void onAdsPlayheadUpdate(int position);

    void onAdsError(String errorMessage);

    /** The plugin asks the content to pause for an ad break. */
    void onPauseContentRequested();

    /** The plugin gives the playback back to the content. */
    void onResumeContentRequested();

    void onAdBreakStarted();

    void onAdBreakEnded();

    /** Any other ad event that puts the player in ad mode. */
    void onAdEvent();

    /** Every postroll has played. */
    void onAllPostrollsEnded();

    default void onAdSkipped() {
    }

    default void onAdRequest() {
    }

    default void onAdBufferingStarted() {
    }

    default void onAdBufferingEnded() {
    }
}
