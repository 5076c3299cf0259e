package com.akamai.amp.ads.fban;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.akamai.amp.ads.AdPosition;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.Listeners;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InstreamVideoAdListener;
import com.facebook.ads.InstreamVideoAdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the Ad View setup, Ad Loading and Ad Playing for Facebook Audience Network instream ads.
 *
 * Each handler is attached to its own VideoPlayerView and VideoPlayerContainer
 * and works independently from other handlers.
 */
public class FacebookAudienceNetworkHandler implements AmpFacebookAudienceManager {
    public static final String VERSION = "9.10.4";

    private static final String TAG = "AmpFacebookAudienceNetwork";

    private final String PLACEMENT_ID;
    private final List<Integer> pendingAds;
    private final List<Integer> optionalPendingAds;

    private boolean prerollEnabled = false;
    private boolean postrollEnabled = false;

    private AdPosition latestAdPosition = AdPosition.MIDROLL; //anything that is != from PREROLL or POSTROLL
    private AdsCount latestAdsCount = AdsCount.UNKNOWN;
    private int previousPlayheadSeconds = -1;

    private Ad latestAd;

    private Listeners<IAdsComponentListener> adListeners = new Listeners<>();

    private VideoPlayerContainer videoPlayerContainer;
    private VideoPlayerView videoPlayerView;

    /**
     * View which an ad video will be attached to
     */
    private InstreamVideoAdView instreamVideoAdView;
    /**
     * View container where Facebook Ads will place content (Mainly Ad View)
     */
    private RelativeLayout mAdViewContainer;

    /**
     * Creates a handler using the provided placement id given by the Facebook Audience Network account,
     * without mandatory midrolls.
     *
     * For optional ads, use addOptionalMidrolls({@link #addOptionalMidrolls(int[])} method
     *
     * @param PLACEMENT_ID {@link FacebookAudienceNetworkHandler#PLACEMENT_ID}
     */
    public FacebookAudienceNetworkHandler(String PLACEMENT_ID) {
        this(PLACEMENT_ID, new ArrayList<Integer>());
    }

    /**
     * Creates a handler using the provided placement id given by the Facebook Audience Network account.
     *
     * ADS_AT_SECONDS seconds are MANDATORY, which means that the user can't skip them by seeking past them.
     *
     * integer representing seconds. IF invalid data (negative, 0) is in the array, just won't be used.
     *
     * For optional ads, use addOptionalMidrolls({@link #addOptionalMidrolls(int[])} method
     *
     * @param PLACEMENT_ID {@link FacebookAudienceNetworkHandler#PLACEMENT_ID}
     * @param adsAtSeconds {@link FacebookAudienceNetworkHandler#pendingAds}
     */
    public FacebookAudienceNetworkHandler(String PLACEMENT_ID, int[] adsAtSeconds) {
        this(PLACEMENT_ID, FacebookAdsUtils.convert(adsAtSeconds));
    }

    /**
     * Creates a handler using the provided placement id given by the Facebook Audience Network account.
     *
     * ADS_AT_SECONDS seconds are MANDATORY, which means that the user can't skip them by seeking past them.
     *
     * List of integers representing seconds. IF invalid data (negative, 0, null) is in the list, just won't be used.
     *
     * For optional ads, use addOptionalMidrolls({@link #addOptionalMidrolls(int[])} method
     *
     * @param PLACEMENT_ID {@link FacebookAudienceNetworkHandler#PLACEMENT_ID}
     * @param adsAtSeconds {@link FacebookAudienceNetworkHandler#pendingAds}
     */
    public FacebookAudienceNetworkHandler(String PLACEMENT_ID, List<Integer> adsAtSeconds) {
        Utils.checkModuleVersion(TAG, VERSION);

        this.PLACEMENT_ID = Utils.requireNonNull(PLACEMENT_ID);
        //Create new list in order not to modify the source one
        this.pendingAds = clean(adsAtSeconds);
        // Optional midrolls start empty and are filled only by addOptionalMidrolls().
        this.optionalPendingAds = new ArrayList<>();

        LogManager.log(TAG, "AmpFacebookAudienceNetworkManager created, using library version " + getExternalLibVersion());
        LogManager.log(TAG, "PLACEMENT_ID <" + PLACEMENT_ID + ">");
        LogManager.log(TAG, "ADS_AT_SECONDS " + this.pendingAds);

        // The count is refreshed when the preroll or postroll flags change or a listener
        // registers. Removing played midrolls does not refresh it.
        latestAdsCount = countAds();
    }

    @Override
    public void addOptionalMidrolls(int[] adsAtSeconds) {
        addOptionalMidrolls(FacebookAdsUtils.convert(adsAtSeconds));
    }

    /**
     * clean() drops repeats only within this call, so a second already queued is appended again.
     * Each tick removes one occurrence.
     */
    @Override
    public void addOptionalMidrolls(List<Integer> adsAtSeconds) {
        //Filter invalid and repeated values of the given list
        final List<Integer> optionalMidrolls = this.clean(adsAtSeconds);

        //Will be compared against on checkCurrentPosition() so add them to the list
        this.optionalPendingAds.addAll(optionalMidrolls);

        LogManager.log(TAG, "OPTIONAL_ADS " + optionalMidrolls);
    }

    @Override
    public void requestAd() {
        requestAd(AdPosition.MIDROLL);
    }

    @Override
    public void requestAd(AdPosition adPosition) {
        loadAd(adPosition, "REQUESTED AD");

    }

    @Override
    public boolean getPlayButtonVisibilityOnAds() {
        return false;
    }

    @Override
    public boolean canPreparePlayback() {
        return false;
    }

    @Override
    public void enablePreroll(boolean isPrerollEnabled) {
        this.prerollEnabled = isPrerollEnabled;
        latestAdsCount = countAds();
    }

    @Override
    public void enablePostroll(boolean isPostrollEnabled) {
        this.postrollEnabled = isPostrollEnabled;
        latestAdsCount = countAds();
    }

    /**
     * Adding a view that already has a parent throws, hence the parent check. Also called on the
     * player's resume event.
     */
    @Override
    public void onResume() {
        //onResume() life-cycle event for the impressed Ad view to function properly.
        boolean shouldAddView = instreamVideoAdView != null && instreamVideoAdView.getParent() != mAdViewContainer;
        if (shouldAddView) {
            mAdViewContainer.addView(instreamVideoAdView);
        }
    }

    /**
     * Listeners get onAdsEnded even when no ad is showing, before the container is detached from
     * its parent and dropped and the player's events are no longer followed.
     */
    public void onDestroy() {
        destroyAdView();
        Utils.tryRemoveFromParent(mAdViewContainer);
        mAdViewContainer = null;
        if (videoPlayerView != null) videoPlayerView.removeEventsListener(playerEventsListener);
    }

    @Override
    public String getExternalLibVersion() {
        return "5.1.0";
    }

    /**
     * Stores the player container, initializes Facebook Audience Network and creates the ad container
     *
     * @param videoPlayerContainer player container to bind adManager to
     */
    @Override
    public void setVideoPlayerContainer(VideoPlayerContainer videoPlayerContainer) {
        // Must run before any ad is loaded. Ad views take this container's context and are sized
        // from the ad container built here.
        this.videoPlayerContainer = Utils.requireNonNull(videoPlayerContainer);
        Context context = videoPlayerContainer.getContext();

        // Only listeners registered so far receive onAdsInitialized.
        initFacebookAds(context);
    }

    /**
     * Stores and subscribes to videoPlayerView Listeners in order to know the right times to request ads.
     *
     * @param videoPlayerView player to bind adManager to
     */
    @Override
    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        // The player's own ads listener goes through addEventsListener(), so it receives the
        // current ad count at once.
        this.videoPlayerView = Utils.requireNonNull(videoPlayerView);

        //Subscribe to Player Events so the handler is aware of player state's
        this.videoPlayerView.addEventsListener(playerEventsListener);

        //Connect the player's Ad Listener so Player is aware of ad state's changes
        this.addEventsListener(videoPlayerView.getAdsComponentListener());
    }

    @Override
    public void addEventsListener(IAdsComponentListener listener) {
        if (listener == null) {
            return;
        }

        this.adListeners.add(listener);
        LogManager.log(TAG, "IAdsComponentListener added: " + listener);

        //Inform of init is already done
        listener.onListenerRegistered();

        // Recount so the new listener sees current flags and queued seconds. For example, preroll
        // on, two midrolls and postroll off gives 1, 2, 0.
        latestAdsCount = countAds();
        listener.onAdsLoaded(latestAdsCount);
    }

    @Override
    public void playWithServerAds(String assetKey) {
    }

    @Override
    public void playWithServerAds(String asset, String streamId) {
    }

    @Override
    public void setAdsUrl(String adsUrl) {
    }

    @Override
    public void setURLSuffix(String manifestSuffix) {
    }

    @Override
    public boolean isClientSideAds() {
        return true;
    }

    @Override
    public boolean isServerSideAds() {
        return false;
    }

    @Override
    public void doProxyInit() {
    }

    @Override
    public void doSessionInit() {
    }

    @Override
    public void doProxyInit(int debugFlags) {
    }

    @Override
    public void doSessionInit(int debugFlags) {
    }

    @Override
    public int getContentPosition(int position) {
        return position;
    }

    @Override
    public int getStreamPosition(int position) {
        return position;
    }

    @Override
    public int getContentDuration(int duration) {
        return duration;
    }

    /**
     * Preroll and postroll count at most one each. Midrolls are all queued seconds, mandatory plus
     * optional, so played ones drop out only on the next recount.
     */
    private AdsCount countAds() {
        final int PREROLL = prerollEnabled ? 1 : 0;
        final int MIDROLL = pendingAds.size() + optionalPendingAds.size();
        final int POSTROLL = postrollEnabled ? 1 : 0;

        return new AdsCount(PREROLL, MIDROLL, POSTROLL);
    }

    /**
     * Checks parameter and returns filtered version of it
     * Null, Negative numbers and values less than one are removed and repeated values are only included once.
     *
     * @param adsAtSeconds the list to check and parse
     * @return List<Integer> filtered sorted list only with positive integer values
     */
    private List<Integer> clean(List<Integer> adsAtSeconds) {
        // Example: [30, null, -5, 10, 30, 0] becomes [10, 30]. The result is a new list, so the
        // caller's list is never modified by later removals.
        Utils.requireNonNull(adsAtSeconds);

        List<Integer> result = new ArrayList<>();

        //Add each value a unique time ONLY, ignoring null, negative values
        //Set automatically manages unique and if the value exists or not
        Set<Integer> nonRepeatedValues = new HashSet<>(adsAtSeconds);
        for (Integer i : nonRepeatedValues) {
            if (i == null) continue;
            if (i < 1) continue;

            result.add(i);
        }

        //Set iteration order is not sorted
        Collections.sort(result);

        // Ascending order lets hasUnseenAds() and checkSkippedAd() treat index 0 as the earliest
        // mandatory second.
        return result;
    }

    /**
     * Initializes Facebook Audience Network, creates the ad container and notifies listeners
     *
     * @param context context to initialize the SDK and create the container with
     */
    private void initFacebookAds(Context context) {
        // The SDK is initialized before any InstreamVideoAdView is created from this context.
        AudienceNetworkAds.initialize(context);

        createAdContainer(context);

        //Pass on to listeners
        for (IAdsComponentListener adsComponentListener : adListeners) {
            if (adsComponentListener == null) continue;
            adsComponentListener.onAdsInitialized();
        }
    }

    /**
     * Creates the view where the video ad will be placed
     *
     * @param context context to create the view
     */
    private void createAdContainer(Context context) {
        /**
         * Use Relative Layout view of the Ad element.
         */
        mAdViewContainer = new RelativeLayout(context);
        // MATCH_PARENT so the ad container covers the same parent area as the player.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        /**
         * Add new view to the video player container's parent layout
         */
        ViewParent parent = videoPlayerContainer.getParent();
        // Only a ViewGroup parent can host the container. Otherwise it is created but left
        // detached.
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            viewGroup.addView(mAdViewContainer, params);
        }
    }

    /**
     * Replaces any previous ad view with a new one and requests an Ad.
     *
     */
    private void loadAd(AdPosition adPosition, String message) {
        // Set before loading so the started event reports the position of this request.
        latestAdPosition = adPosition;
        // The old view is destroyed before its replacement is assigned. Its late callbacks then
        // fail the identity checks in the listener.
        destroyPreviousAdView();
        createNewAdViewAndPreload();

        LogManager.log(TAG, "--- " + message + " ---");
        // Requires setVideoPlayerView() to have been called.
        LogManager.log(TAG, "loadAd() on second " + videoPlayerView.getCurrentStreamPosition() + " " + latestAdPosition);
    }

    private void destroyPreviousAdView() {
        /**
         * Destroy previous instream ad (if any).
         */
        if (instreamVideoAdView != null) {
            instreamVideoAdView.destroy();
        }
        /**
         * Remove all views from container.
         */
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
        }
    }

    private void createNewAdViewAndPreload() {
        /**
         * Create video ad view.
         */
        instreamVideoAdView = new InstreamVideoAdView(
                videoPlayerContainer.getContext(),
                PLACEMENT_ID,
                getAdSize()
        );

        /**
         * Set listener implementation.
         */
        instreamVideoAdView.setAdListener(instreamVideoAdListener);

        //Pre-load the Ad so it can be displayed as soon as it is loaded
        instreamVideoAdView.loadAd();
    }

    private AdSize getAdSize() {
        // Measured sizes are 0 until the container has been laid out.
        int widthInPx = mAdViewContainer.getMeasuredWidth();
        int heightInPx = mAdViewContainer.getMeasuredHeight();

        final int widthInDp = pxToDP(widthInPx);
        final int heightInDp = pxToDP(heightInPx);

        return new AdSize(widthInDp, heightInDp);
    }

    private final InstreamVideoAdListener instreamVideoAdListener = new InstreamVideoAdListener() {
        @Override
        public void onError(Ad ad, final AdError error) {
            // Callbacks from a view replaced by a later loadAd() are ignored.
            if (ad != instreamVideoAdView) return;

            onAdsError(error);
            // Cleared after endAd(), which may already have started loading the next mandatory ad.
            latestAd = null;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (ad != instreamVideoAdView) return;

            latestAd = ad;
            LogManager.log(TAG, "onAdLoaded() on second " + previousPlayheadSeconds);
            playAdIfValid(latestAd);
        }

        @Override
        public void onAdClicked(Ad ad) {
            if (ad != instreamVideoAdView) return;

            LogManager.log(TAG, "onAdClicked()");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (ad != instreamVideoAdView) return;

            LogManager.log(TAG, "onLoggingImpression()");
        }

        @Override
        public void onAdVideoComplete(Ad ad) {
            if (ad != instreamVideoAdView) return;

            endAd();
            latestAd = null;
        }
    };

    /**
     * Verifies that ad is really loaded and still valid before playing it
     *
     * @param loadedAd: ad to display
     */
    private void playAdIfValid(Ad loadedAd) {
        // On any failed check the ad is dropped without notifying listeners, and the player is
        // left as it is.
        if (instreamVideoAdView == null) {
            LogManager.error(TAG, "playAdIfValid(): instreamVideoAdView is NULL");
            return;
        }

        if (!instreamVideoAdView.isAdLoaded()) {
            LogManager.error(TAG, "playAdIfValid(): instreamVideoAdView is NOT loaded");
            return;
        }

        if (instreamVideoAdView.isAdInvalidated()) {
            LogManager.error(TAG, "playAdIfValid(): instreamVideoAdView isAdInvalidated");
            return;
        }

        playAd(loadedAd);
    }

    private void playAd(Ad loadedAd) {
        // The player is paused and hidden and listeners are asked to pause content before the ad
        // view appears.
        hidePlayer();
        showAdView(loadedAd);
    }

    private void hidePlayer() {
        videoPlayerView.pause();
        videoPlayerContainer.setVisibility(View.INVISIBLE);

        //Ask listeners to pause content
        for (IAdsComponentListener adListener : adListeners) {
            if (adListener == null) continue;

            adListener.onPauseContentRequested();
        }
    }

    private void showAdView(Ad loadedAd) {
        /**
         * Add video ad view to the container if it was not added previously.
         */
        final boolean addedPreviously = instreamVideoAdView.getParent() == mAdViewContainer;
        // Avoids adding a view that already has a parent, which would throw.
        if (!addedPreviously) {
            mAdViewContainer.addView(instreamVideoAdView);
        }

        instreamVideoAdView.show();

        fireOnAdStarted(loadedAd);
    }

    private void fireOnAdStarted(Ad loadedAd) {
        LogManager.log(TAG, "onAdStarted() on second " + previousPlayheadSeconds);
        LogManager.log(TAG, "Ad Hash: " + toStr(loadedAd));

        FacebookAdsInfo adsInfo = new FacebookAdsInfo(loadedAd);
        adsInfo.adPosition = latestAdPosition;

        for (IAdsComponentListener adListener : adListeners) {
            if (adListener == null) continue;

            adListener.onAdsStarted(adsInfo);
        }
    }

    /**
     * Removes the ad view and either plays a mandatory ad that was seeked past,
     * or shows the player again
     */
    private void endAd() {
        // Runs after both completion and errors. Because every ad end comes back here, seeking
        // past several mandatory seconds plays them one after another. For example, pending [10,
        // 30] with position 45 plays 10, then 30, then shows the player.
        destroyAdView();

        if (hasUnseenAds()) {
            checkSkippedAd();
        } else {
            showPlayer();
        }
    }

    /**
     * onAdsEnded is fired on every call, whether or not an ad view existed.
     */
    private void destroyAdView() {
        if (instreamVideoAdView != null) {
            if (mAdViewContainer != null) {
                mAdViewContainer.removeView(instreamVideoAdView);
            }
            instreamVideoAdView.destroy();
            instreamVideoAdView = null;
        }
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
        }

        fireOnAdsEnded();
    }

    private void fireOnAdsEnded() {
        LogManager.log(TAG, "onAdEnded()");

        for (IAdsComponentListener adListener : adListeners) {
            if (adListener == null) continue;

            adListener.onAdsEnded();
        }
    }

    private void showPlayer() {
        videoPlayerContainer.setVisibility(View.VISIBLE);
        videoPlayerView.resume();

        //Ask listeners to resume content
        for (IAdsComponentListener adListener : adListeners) {
            if (adListener == null) continue;

            adListener.onResumeContentRequested();
        }
    }

    private void onAdsError(AdError adErrorEvent) {
        //--- Handle Ads Exception ---
        String adErrorString = adErrorEvent.getErrorMessage();

        /**
         * Log it.
         */
        LogManager.error(TAG, "onAdsError() <" + adErrorString + ">");

        //Inform client
        for (IAdsComponentListener listener : adListeners) {
            if (listener == null) continue;

            // Listeners get onAdsError first, then onAdsEnded from endAd().
            listener.onAdsError(adErrorString);
        }

        /**
         * Make sure we hide the view and resume content.
         */
        endAd();
        //--- Handle Ads Exception ---
    }

    /**
     * Checks if the oldest mandatory ad has been seeked past.
     * If it is, remove it from the pending list and play it.
     */
    private void checkSkippedAd() {
        if (hasUnseenAds()) {
            LogManager.log(TAG, "PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED checkSkippedAd() playing skipped ad");

            // Removes by index, taking the earliest mandatory second. It is removed before
            // loading, so it is not played twice.
            pendingAds.remove(0);
            loadAd(AdPosition.MIDROLL, "MANDATORY AD");
        }
    }

    /**
     * Compares the current video play time against the oldest pending ad to know if an Ad must be shown.
     *
     * @return TRUE if there is an ad that was skipped (via seeking) that needs to be played, FALSE
     * otherwise
     */
    private boolean hasUnseenAds() {
        //Get out if there's nothing to analyze
        if (pendingAds.isEmpty()) {
            return false;
        }

        // Compared in the same unit as the queued seconds.
        int currentPosition = videoPlayerView.getCurrentStreamPosition();

        //Retrieve the oldest ad added,
        int pendingAd = pendingAds.get(0);

        //Must be shown if the current time is greater than the oldest pending ad
        boolean result = pendingAd < currentPosition;
        // Strictly less than, so a second equal to the current position is left for the tick
        // handler. For example, pending 30 at position 30 gives false, and at 31 gives true.
        LogManager.log(TAG, "hasUnseenAds() " + pendingAd + ", currentPosition " + currentPosition + " " + result);
        return result;
    }

    private void checkPreroll() {
        if (prerollEnabled) {
            // Content is paused first because the ad loads asynchronously.
            videoPlayerView.pause();

            LogManager.log(TAG, "PLAYER_EVENT_TYPE_START_PLAYING prerollEnabled TRUE, showing PREROLL");
            loadAd(AdPosition.PREROLL, "MANDATORY AD");
        }
    }

    private void checkPostroll() {
        if (postrollEnabled) {
            LogManager.log(TAG, "PLAYER_EVENT_TYPE_FINISHED postrollEnabled TRUE, showing POSTROLL");
            loadAd(AdPosition.POSTROLL, "MANDATORY AD");

        }
    }

    /**
     * Verifies if player's position has reached any configured Ad position
     * Reached positions are removed from optionalPendingAds and pendingAds,
     * so each configured second plays at most one ad.
     */
    private void checkCurrentPosition() {
        if (videoPlayerView == null) return;

        // Truncated to whole seconds, and ticks within the same second return early. The initial
        // -1 makes the first tick always checked.
        Integer currentPlayheadSeconds = (int) videoPlayerView.getPlayheadPosition();
        if (currentPlayheadSeconds == previousPlayheadSeconds) return;
        previousPlayheadSeconds = currentPlayheadSeconds;

        // Mandatory seconds win. Optional ones are checked only when none matched, so at most one
        // ad starts per second.
        boolean mandatoryPlaying = checkPlayAds(currentPlayheadSeconds, pendingAds, "MANDATORY AD");
        if (mandatoryPlaying) return;
        // A tick can land past a whole second; a mandatory second that it stepped over plays now.
        if (hasUnseenAds()) {
            checkSkippedAd();
            return;
        }

        //only check Optional ones if no mandatory was found. Only one ad at a time
        checkPlayAds(currentPlayheadSeconds, optionalPendingAds, "OPTIONAL AD");
    }

    private boolean checkPlayAds(Integer currentPlayheadSeconds, List<Integer> pendingAds, String message) {
        // The parameter is an Integer, so remove() takes the remove(Object) overload. It drops one
        // matching value, not the element at that index.
        boolean shouldPreloadAd = pendingAds.contains(currentPlayheadSeconds);
        if (shouldPreloadAd) {
            //mark as played
            pendingAds.remove(currentPlayheadSeconds);

            loadAd(AdPosition.MIDROLL, message);
        }

        return shouldPreloadAd;
    }

    private final IPlayerEventsListener playerEventsListener = new IPlayerEventsListener() {
        @Override
        public boolean onPlayerEvent(int eventId) {
            switch (eventId) {
                case 0: //media tick
                    checkCurrentPosition();
                    break;
                case 2: //playback finished
                    checkPostroll();
                    break;
                case 3: //start playing
                    checkPreroll();
                    break;
                case 11: //seeking succeeded
                    checkSkippedAd();
                    break;
                case 18: //resume
                    onResume();
                    break;
                case 23: //destroy
                    onDestroy();
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public boolean onPlayerExtendedEvent(int eventID, int param1, int param2) {
            return false;
        }
    };

    //--- UTILS ---
    private int pxToDP(int px) {
        // Uses the system display density, not the view's context. For example, 1080 px at density
        // 3.0 gives 360 dp, and fractions are truncated.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return (int) (px / dm.density);
    }

    private String toStr(Object obj) {
        // For logging only. obj must be non-null.
        return Integer.toHexString(obj.hashCode());
    }
    //--- UTILS ---
}
