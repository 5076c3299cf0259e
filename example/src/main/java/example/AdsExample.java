package example;

import android.net.Uri;

import com.akamai.amp.AmpPlayer;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.fban.AmpFacebookAudienceManager;
import com.akamai.amp.ads.fban.Facebook;
import com.akamai.amp.ads.freewheel.FreewheelAdsHandler;
import com.akamai.amp.ads.yospace.YospaceAdsHandler;
import com.akamai.amp.bidder.aps.AmazonBidder;
import com.akamai.amp.bidder.aps.AmpBidderManager;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;

/**
 * The ads flow of the example ("ads=PLUGIN:DOCUMENT" option): sets an ads plugin on the player
 * before the playback is prepared, with a listener that prints each ad event with the player's
 * state and position and records it in the Activity's events as "ad CALLBACK [DETAILS] @POSITION"
 * (position of the player view in ms). DOCUMENT is what the plugin reads, a path on the local
 * server or a full URL:
 * <ul>
 * <li>freewheel: FreeWheel ad response (network 12345, site section site1, asset asset1, profile
 * prof1); the request goes out when the content starts;</li>
 * <li>freewheel-aps: the same, with the Amazon APS bidder asked once the player is created, its
 * bid key-values going into the FreeWheel request;</li>
 * <li>yospace, yospace-proxy: a Yospace session, opened as a session or through the proxy; the
 * session's stream is played instead of the URL;</li>
 * <li>facebook: a Facebook Audience Network instream ad, as preroll and as a midroll at 3 s.</li>
 * <li>ima, ima-companion, ima-off, dai: IMA client-side ads (VAST or VMAP tag) and DAI streams,
 * see {@link ImaExample}.</li>
 * </ul>
 */
public class AdsExample {

    private static final int FACEBOOK_MIDROLL_SECONDS = 3;

    private final ExampleActivity activity;
    private final AmpPlayer ampPlayer;

    private AdsExample(ExampleActivity activity, AmpPlayer ampPlayer) {
        this.activity = activity;
        this.ampPlayer = ampPlayer;
    }

    /**
     * Sets up the plugin named in the option value.
     *
     * @param url the played URL; a document path starting with "/" is resolved against its origin
     * @return true when the plugin prepares the playback itself, so the URL is not prepared
     */
    public static boolean setUp(ExampleActivity activity, AmpPlayer ampPlayer, String url, String value) {
        int colon = value.indexOf(':');
        String plugin = colon < 0 ? value : value.substring(0, colon);
        String document = colon < 0 ? "" : value.substring(colon + 1);
        if (document.startsWith("/")) {
            Uri played = Uri.parse(url);
            document = played.getScheme() + "://" + played.getEncodedAuthority() + document;
        }
        return new AdsExample(activity, ampPlayer).start(plugin, document);
    }

    private boolean start(String plugin, String document) {
        ExampleActivity.print("ads " + plugin + " " + document);
        switch (plugin) {
            case "freewheel":
            case "freewheel-aps":
                FreewheelAdsHandler freewheel = new FreewheelAdsHandler(activity, 12345, document, "site1", "asset1", "prof1");
                if (plugin.equals("freewheel-aps")) {
                    AmpBidderManager bidder = AmazonBidder.create(freewheel.getBidderCallback(), activity, "app-1", 2000, true);
                    requestBidsWhenCreated(bidder);
                }
                ampPlayer.setAdsPlugin(freewheel, listener);
                return false;
            case "yospace":
            case "yospace-proxy":
                ampPlayer.setAdsPlugin(new YospaceAdsHandler(activity, document), listener);
                if (plugin.equals("yospace")) {
                    ampPlayer.prepare().withYospaceSession().init();
                } else {
                    ampPlayer.prepare().withYospaceProxy().init();
                }
                return true;
            case "facebook":
                AmpFacebookAudienceManager facebook = Facebook.create(document, new int[]{FACEBOOK_MIDROLL_SECONDS});
                facebook.enablePreroll(true);
                ampPlayer.setAdsPlugin(facebook, listener);
                return false;
            case "ima":
            case "ima-companion":
            case "ima-off":
            case "dai":
                return ImaExample.start(activity, ampPlayer, plugin, document, listener);
            default:
                ExampleActivity.print("ads: unknown plugin " + plugin);
                return false;
        }
    }

    /** Asks the bidder for bids on the played media once the player is created. */
    private void requestBidsWhenCreated(final AmpBidderManager bidder) {
        ampPlayer.getVideoPlayerContainer().addVideoPlayerContainerCallback(new VideoPlayerContainer.VideoPlayerContainerCallback() {
            @Override
            public void onVideoPlayerCreated() {
                final VideoPlayerView view = ampPlayer.getVideoPlayerContainer().getVideoPlayer();
                view.addEventsListener(new IPlayerEventsListener() {
                    @Override
                    public boolean onPlayerEvent(int eventType) {
                        if (eventType == 22) {
                            bidder.requestBids(view.getMediaResource(), "pattern1");
                        }
                        return false;
                    }

                    @Override
                    public boolean onPlayerExtendedEvent(int eventType, int arg1, int arg2) {
                        return false;
                    }
                });
            }

            @Override
            public void onResourceReady(MediaResource mediaResource) {
            }

            @Override
            public void onResourceError(ErrorType errorType, Exception exception) {
            }
        });
    }

    private void ad(String event) {
        long position = ampPlayer.getVideoPlayerView() == null ? -1 : ampPlayer.getVideoPlayerView().getTimePositionMS();
        activity.getEvents().add("ad " + event + " @" + position);
        ExampleActivity.print("ad " + event + " " + activity.describePlayer());
    }

    private static String describe(AdsInfo info) {
        if (info == null) {
            return "(no ad info)";
        }
        return info.adPosition + " id=" + info.adId + " name=" + info.name + " length=" + info.lengthInSeconds
                + "s " + info.positionInAdBreak + "/" + info.adBreakTotal;
    }

    private final IAdsComponentListener<AdsInfo> listener = new IAdsComponentListener<AdsInfo>() {
        @Override
        public void onListenerRegistered() {
            ad("onListenerRegistered");
        }

        @Override
        public void onAdsInitialized() {
            ad("onAdsInitialized");
        }

        @Override
        public void onAdsLoaded(AdsCount adsCount) {
            ad("onAdsLoaded " + adsCount);
        }

        @Override
        public void onAdsStarted(AdsInfo adsInfo) {
            ad("onAdsStarted " + describe(adsInfo));
        }

        @Override
        public void onAdsPaused() {
            ad("onAdsPaused");
        }

        @Override
        public void onAdsResumed() {
            ad("onAdsResumed");
        }

        @Override
        public void onAdsEnded() {
            ad("onAdsEnded");
        }

        @Override
        public void onAdsTapped() {
            ad("onAdsTapped");
        }

        @Override
        public void onAdsTrackProgress(int progress) {
            ad("onAdsTrackProgress " + progress);
        }

        @Override
        public void onAdsPlayheadUpdate(int position) {
            ExampleActivity.print("ad onAdsPlayheadUpdate " + position);
        }

        @Override
        public void onAdsError(String errorMessage) {
            ad("onAdsError " + errorMessage);
        }

        @Override
        public void onPauseContentRequested() {
            ad("onPauseContentRequested");
        }

        @Override
        public void onResumeContentRequested() {
            ad("onResumeContentRequested");
        }

        @Override
        public void onAdBreakStarted() {
            ad("onAdBreakStarted");
        }

        @Override
        public void onAdBreakEnded() {
            ad("onAdBreakEnded");
        }

        @Override
        public void onAdEvent() {
            ad("onAdEvent");
        }

        @Override
        public void onAllPostrollsEnded() {
            ad("onAllPostrollsEnded");
        }

        @Override
        public void onAdSkipped() {
            ad("onAdSkipped");
        }

        @Override
        public void onAdBufferingStarted() {
            ad("onAdBufferingStarted");
        }

        @Override
        public void onAdBufferingEnded() {
            ad("onAdBufferingEnded");
        }
    };
}
