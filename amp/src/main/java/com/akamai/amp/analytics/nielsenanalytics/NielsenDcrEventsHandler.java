/*
 * Reports video playback to the measurement AppSdk, turning player, ad, ID3 and cast-device events
 * into SDK calls (play, loadMetadata, setPlayheadPosition, stop, end, sendID3, updateOTT). One
 * static AppSdk is created lazily by init() and shared by every handler until closeSession() nulls
 * it; every SDK call first checks isNielsenInitialized(). Instance flags (isAdPlaying,
 * isEngineStopped, latestPlay, hasAdPlayed, prerollsOnVod) decide which calls reach the SDK, so
 * playheads are only reported after a play or ad start has cleared isEngineStopped. Metadata JSON
 * is built from the shared NielsenData maps, with content-only fields added before the
 * mandatory-value check.
 */
package com.akamai.amp.analytics.nielsenanalytics;

import android.content.Context;

import com.akamai.amp.ads.AdsHelper;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.analytics.AnalyticsTracker;
import com.akamai.amp.cast.OTTDevice;
import com.akamai.amp.cast.OTTDeviceEventsListener;
import com.akamai.amp.config.Config;
import com.akamai.amp.config.data.GenericData;
import com.akamai.amp.config.data.NielsenAdData;
import com.akamai.amp.config.data.NielsenAppData;
import com.akamai.amp.config.data.NielsenContentData;
import com.akamai.amp.config.data.NielsenData;
import com.akamai.amp.id3.ID3TagEventListener;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.utils.LogManager;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event entry points are the public track* methods; all SDK traffic goes through the private
 * helpers near the end, each of which returns early when the SDK is null or not valid.
 */
public class NielsenDcrEventsHandler extends AnalyticsTracker<NielsenData>
        implements AmpNielsenDcrAnalyticsTracker {

    public static final String OPT_OUT_LEGAL = "Nielsen believes that you should have a choice about whether to " +
            "contribute to our research and insights. To opt out of Nielsen measurement on this device, you need only " +
            "to activate the \"Limit Ad Tracking\" (for iOS devices) or \"Opt out of Ads Personalization\" " +
            "(for Android devices) option in your device\u2019s settings.";

    private static final String LOG_TAG = "NielsenDcrAnalyticsAMP";
    private static final String VERSION = "9.10.4";
    private static final String NIELSEN_ACTION = "com.nielsen.app.sdk.AppSdk.";

    private static final String EXTRA_DEBUG_LOG_TAG = "NielsenAMPExtra";
    /**
     * Handed to checkMissingMandatoryValues with every app, content and ad map built in
     * getDataJson.
     */
    private static final String NIELSEN_NULL = "-UNKNOWN-";
    /**
     * Only this URL and NIELSEN_URL_OPT_IN are forwarded by userOptOut; any other string is logged
     * and ignored.
     */
    private static final String NIELSEN_URL_OPT_OUT = "nielsenappsdk://1";
    private static final String NIELSEN_URL_OPT_IN = "nielsenappsdk://0";
    /**
     * Returned by the id and URL getters while the SDK is not initialized, whereas
     * getDemographicId and getOptOutStatus return an empty string instead.
     */
    private static final String DEFAULT_STRING = "?";
    /**
     * trySendID3 forwards a live-stream tag only when it contains this substring.
     */
    private static final String NIELSEN_ID3_MARKER = "www.nielsen.com";
    /**
     * Static, so every handler instance shares one SDK; it is created once under the class lock
     * and nulled by closeSession, which ends it for all instances.
     */
    private static com.nielsen.app.sdk.AppSdk appSdk;
    /**
     * Replaced on each init(); only attached when a player view exists.
     */
    private static ID3TagEventListener id3TagEventListener;

    private boolean isAdPlaying = false;
    /**
     * Starts true, so stop() and playhead reports do nothing until playContent or playAd clears
     * it; stop, end, updateOTT and closeSession set it again.
     */
    private boolean isEngineStopped = true;
    /**
     * Once set, content playheads on VOD are dropped until trackAdBreakEnd sets hasAdPlayed;
     * nothing here ever clears it.
     */
    private boolean prerollsOnVod = false;
    private boolean hasAdPlayed = false;
    private boolean bufferSeekDelayEnabled = false;
    /**
     * Window after a seek in which playheads are held back, used only when bufferSeekDelayEnabled
     * is true.
     */
    private int bufferSeekDelayMillis = 1500;

    /**
     * Set to construction time, so with the delay enabled playheads in the first 1500 ms after
     * construction are also held back.
     */
    private Date latestSeekEnd = Calendar.getInstance().getTime();

    /**
     * Static, so connect and disconnect reports are de-duplicated across all handler instances.
     */
    private static boolean isOTTDeviceConnected = false;

    private Context owner;//Could be null, be aware.

    /**
     * Records whether content or an ad was started last; trackPlayEvent only replays content, and
     * trackResumeContentRequested reloads content metadata only after an ad.
     */
    private enum LatestPlay {
        CONTENT,
        AD;

        public boolean wasAnAd(){
            return AD == this;
        }

        public boolean wasContent(){
            return CONTENT == this;
        }

    }

    private LatestPlay latestPlay = LatestPlay.CONTENT;

    /**
     * Set by playContent and reused by restartPlayingContentOrAd, which does nothing while it is
     * still null.
     */
    private String latestContentUrl;
    private AdsInfo latestAd;

    /**
     * On connect, the SDK is initialized first if needed so the device report in
     * trackDeviceConnected can reach it.
     */
    private OTTDeviceEventsListener ottDeviceEventsListener = new OTTDeviceEventsListener() {
        public void onCastAppInit() {

        }

        public void onCastAppConnected(OTTDevice mOTTDevice) {
            if(!isNielsenInitialized()) init();
            trackDeviceConnected(mOTTDevice);
        }

        public void onCastAppDisconnected() {
            trackDeviceDisconnected();
        }
    };

    public NielsenDcrEventsHandler(NielsenData data) {
        super(data, LOG_TAG, VERSION);
    }

    /**
     * The context is kept as the fallback that getOwner returns when the base class has none, and
     * is what the SDK is created with.
     */
    public NielsenDcrEventsHandler(Context context, NielsenData data){
        super(data, LOG_TAG, VERSION);
        owner = context;
    }

    public NielsenDcrEventsHandler(VideoPlayerView videoPlayerView, NielsenData data) {
        super(videoPlayerView, data, LOG_TAG, VERSION);
    }

    @Override
    public OTTDeviceEventsListener getOttDeviceEventsListener() {
        return ottDeviceEventsListener;
    }

    /**
     * Label setters write into the shared content and ad maps; the values appear in the next
     * metadata JSON built from them.
     */
    public void setContentLabel(String key, String value) {
        NielsenContentData contentData = data.getContentData();
        contentData.addValue(key, value);
    }

    public void setContentLabels(Map<String, String> labels) {
        NielsenContentData contentData = data.getContentData();
        contentData.addValues(labels);
    }

    public void setAdLabel(String key, String value) {
        NielsenAdData adData = data.getAdData();
        adData.addValue(key, value);
    }

    public void setAdLabels(Map<String, String> labels) {
        NielsenAdData adData = data.getAdData();
        adData.addValues(labels);
    }

    /**
     * The SDK is created before the ID3 listener is attached; tags arriving while the SDK is
     * missing or invalid are dropped in trySendID3.
     */
    public void init() {
        LogManager.log(LOG_TAG, "NielsenDcrEventsHandler.init()");

        intializeNielsenSdk();
        setupID3TagsHandler();
    }

    private void setupID3TagsHandler(){
        // The listener is stored even without a player view, but is only registered when
        // mVideoPlayerView is set.
        id3TagEventListener = initID3TagEventListener();
        if (mVideoPlayerView == null) return;
        mVideoPlayerView.addId3TagsEventListener(id3TagEventListener);
    }

    private ID3TagEventListener initID3TagEventListener() {
        return (id3TagData) -> {
            // Returning false reports the tag as not handled; null data or null text never reach
            // the SDK.
            if(id3TagData == null || id3TagData.getText() == null){
                LogManager.error(LOG_TAG, "NULL ID3TagData found");
                return false;
            }

            String id3Tag = id3TagData.getText();

            // Tags shorter than five characters are rejected, e.g. a four-character text returns
            // false without calling trySendID3.
            if(id3Tag.length() < 5) {
                LogManager.error(LOG_TAG, "Invalid id3Tag, length: " + id3Tag.length() + ", content: " + id3Tag);
                return false;
            }

            trySendID3(id3Tag);
            return true;
        };
    }

    public void trackOnDestroy() {
        removeFromPlayerListeners();
        // Player listeners are removed first so no more events arrive. The SDK is then closed on
        // the caller's thread, the one the events are reported on, so no report can find it
        // valid and then closed or null.
        closeSession();
    }

    /**
     * The stopped flag is set first so later stop() calls return early; nulling the field lets the
     * next init() create a new SDK.
     */
    private void closeSession() {
        isEngineStopped = true;
        if (appSdk != null) {
            appSdk.close();
            LogManager.log(LOG_TAG, NIELSEN_ACTION + "close()");
            appSdk = null;
        }
    }

    public String getExternalLibVersion() {
        return com.nielsen.app.sdk.AppSdk.getMeterVersion();
    }

    @Override
    protected NielsenData loadDataFromConfig() {
        return Config.getInstance().nielsenData;
    }

    /**
     * Every SDK helper goes through this check, so an invalid SDK logs its last error and event on
     * each attempted call.
     */
    @Override
    public boolean isNielsenInitialized(){
        if(appSdk == null) return false;

        return isValid(appSdk);
    }

    @Override
    public void resetVideoPlayerView(VideoPlayerView playerView) {
        super.resetVideoPlayerView(playerView);
    }

    @Override
    public boolean isValid(AppSdk sdk) {
        if(sdk== null){
            LogManager.error(LOG_TAG, "NielsenDcrEventsHandler.isValid() received a NULL com.nielsen.app.sdk.AppSdk");
            return false;
        }

        boolean result = sdk.isValid();

        if (!result) {
            String errorMsg = "AppSdk is NOT valid. Last error: <" + sdk.getLastError() + ">, last event: <" + sdk.getLastEvent() + ">";
            LogManager.error(LOG_TAG, errorMsg);
        }

        return result;
    }

    @Override
    public String getOptOutUrl() {
        if (!isNielsenInitialized()) return DEFAULT_STRING;

        String optOutUrl = appSdk.userOptOutURLString();
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "userOptOutURLString() <" + optOutUrl + ">");
        return optOutUrl;
    }

    /**
     * Opt-out and opt-in both go to the same SDK call with the URL unchanged; only the log line
     * differs.
     */
    @Override
    public void userOptOut(String url) {
        if (!isNielsenInitialized()) return;

        if (NIELSEN_URL_OPT_OUT.equals(url)) {
            appSdk.userOptOut(url);
            LogManager.log(LOG_TAG, "userOptOut() The user opted OUT with URL " + url);
        } else if (NIELSEN_URL_OPT_IN.equals(url)) {
            appSdk.userOptOut(url);
            LogManager.log(LOG_TAG, "userOptOut() The user opted IN with URL " + url);
        } else {
            LogManager.error(LOG_TAG, "ERROR: tried to call userOptOut() with unrecognized URL: " + url);
        }
    }

    @Override
    public void appDisableApi(boolean disable) {
        if (!isNielsenInitialized()) return;

        appSdk.appDisableApi(disable);
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "appDisableApi() " + disable);
    }

    @Override
    public String getNielsenId() {
        if (!isNielsenInitialized()) return DEFAULT_STRING;

        String nielsenId = appSdk.getNielsenId();
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "getNielsenId() " + nielsenId);
        return nielsenId;
    }

    @Override
    public String getDeviceId() {
        if (!isNielsenInitialized()) return DEFAULT_STRING;

        String deviceId = appSdk.getDeviceId();
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "getDeviceId(): " + deviceId);
        return deviceId;
    }

    @Override
    public String getAppSdkVersion() {
        return AppSdk.getMeterVersion();
    }

    /**
     * Only live streams forward tags, and only tags with the marker; on VOD every tag is logged
     * and dropped.
     */
    public void trySendID3(String id3Tag){
        if(!isNielsenInitialized()) return;

        if(isLive) {
            if(isNielsenID3(id3Tag)) {
                appSdk.sendID3(id3Tag);
                LogManager.log(LOG_TAG, NIELSEN_ACTION + "sendID3() " + "Valid Nielsen ID3 tag on a Live stream, sending: [" + id3Tag + "]");
            } else {
                LogManager.log(LOG_TAG, "Non Nielsen ID3 tag on a Live stream, NOT sending: [" + id3Tag + "]");
            }
        } else {
            LogManager.log(LOG_TAG, "VOD stream, NOT sending Nielsen DCR ID3 tag: [" + id3Tag + "]");
        }
    }

    /**
     * The live playhead is the current UTC time in seconds.
     */
    public long getPlayheadPositionForLive() {
        // Integer division drops the milliseconds, e.g. 12,345 ms gives 12 seconds.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Reported as a content playhead with isAd false, so setPlayheadPosition drops it while an ad
     * is playing.
     */
    public void trackPositionUpdate(long playheadPosition) {
        if(!mEnabledReporting) return;
        setPlayheadPosition(playheadPosition, false, "content");
    }

    public void trackPlayEvent() {
        LogManager.log(LOG_TAG, "trackPlayEvent");
        if(!mEnabledReporting) return;
        // Nothing happens when the latest play was an ad, or before any content URL has been
        // played.
        if(latestPlay.wasContent()) playContent(latestContentUrl, true);
    }

    public void trackStopPlaying() {
        LogManager.log(LOG_TAG, "trackStopPlaying");
        stop();
    }

    /**
     * The duration and isLive arguments are only logged; metadata uses the inherited duration and
     * isLive fields.
     */
    public void trackStartPlaying(int duration, boolean isLive, String urlToPlay) {
        LogManager.log(LOG_TAG, "trackStartPlaying: " + "duration: " + duration + ", isLive: " + isLive + ", streamUrl: " + urlToPlay);
        if(!mEnabledReporting) return;
        // withBeacon true sends play() with the channel info before the content metadata.
        playContent(urlToPlay, true);
    }

    public void trackPauseEvent() {
        LogManager.log(LOG_TAG, "trackPauseEvent");
        if(!mEnabledReporting) return;
        stop();
    }

    public void trackResumeEvent() {
        LogManager.log(LOG_TAG, "trackResumeEvent");
        if(!mEnabledReporting) return;
        restartPlayingContentOrAd();
    }

    /**
     * end() runs after stop(), and both leave isEngineStopped true.
     */
    public void trackFinish() {
        LogManager.log(LOG_TAG, "trackFinish");
        if(!mEnabledReporting) return;
        stop();
        end();
    }

    /**
     * Not gated by mEnabledReporting, unlike trackPauseEvent and trackResumeEvent.
     */
    public void trackSendToBackground() {
        LogManager.log(LOG_TAG, "trackSendToBackground");
        stop();
    }

    public void trackSendToForeground() {
        LogManager.log(LOG_TAG, "trackSendToForeground");
        restartPlayingContentOrAd();
    }

    public void trackError(String message) {
        LogManager.error(LOG_TAG, "trackError: " + message);
        if(!mEnabledReporting) return;
        stop();
    }

    /**
     * Clears isEngineStopped without calling the SDK, so the next stop() reaches appSdk.stop() and
     * playheads are accepted again.
     */
    public void trackSizeChange() {
        LogManager.error(LOG_TAG, "trackSizeChange");
        isEngineStopped = false;
    }

    /**************ADS*****************/

    public void trackAdsStarted(AdsInfo adsInfo) {
        // The ad is kept for trackAdsResumed, for ad playhead tags and for the preroll check in
        // trackResumeContentRequested.
        if(adsInfo == null) return;
        LogManager.log(LOG_TAG, "onAdsStarted() " + adsInfo);
        latestAd = adsInfo;
        playAd(latestAd);
    }

    /**
     * isAdPlaying stays true, so a later resume or foreground replays the ad rather than content.
     */
    public void trackAdsPaused() {
        LogManager.log(LOG_TAG, "onAdsPaused()");
        stop();
    }

    public void trackAdsResumed() {
        LogManager.log(LOG_TAG, "onAdsResumed()");
        playAd(latestAd);
    }

    /**
     * stopAds only stops when an ad is marked playing, and clears isAdPlaying so content metadata
     * and content playheads are accepted again.
     */
    public void trackAdsEnded() {
        LogManager.log(LOG_TAG, "onAdsEnded()");
        stopAds();
    }

    /**
     * Setting hasAdPlayed lets content playheads through on VOD after prerollsOnVod() was called.
     */
    public void trackAdBreakEnd() {
        LogManager.log(LOG_TAG, "onAdBreakEnded()");
        hasAdPlayed = true;
    }

    /**
     * Only logs; progress is not sent to the SDK.
     */
    public void trackAdsTrackProgress(int code) {
        LogManager.log(LOG_TAG, "onAdsTrackProgress() " + AdsHelper.translateProgressCode(code) + "%");
    }

    /**
     * Not gated by mEnabledReporting; the tag is the ad position, or "ad" when no ad was stored,
     * and is only used in the log.
     */
    public void trackAdsPlayheadUpdate(int adPlayhead) {
        String adTag = getAdTag(latestAd);
        setPlayheadPosition(adPlayhead, true, adTag);
    }

    public void trackAdsError(String errorMessage) {
        LogManager.error(LOG_TAG,"onAdsError: " + errorMessage);
        stopAds();
    }

    public void trackPauseContentRequested() {
        LogManager.log(LOG_TAG, "onPauseContentRequested()");
        stop();
    }

    /**
     * The content metadata reload reaches the SDK only once isAdPlaying has been cleared by
     * trackAdsEnded or trackAdsError, since loadContentMetadata returns while it is true.
     */
    public void trackResumeContentRequested() {
        LogManager.log(LOG_TAG, "onResumeContentRequested()");
        stop();
        boolean comingFromPreroll = latestPlay.wasAnAd() && latestAd.isPreroll();
        if(comingFromPreroll) {
            LogManager.log(LOG_TAG, "Just finished a preroll and will start content, invoking loadMetadata(content) again");
            loadContentMetadata();
        }
    }

    /**
     * Repeat connects are ignored while the static flag is set; the flag is only set after
     * updateOTT is called, and a JSONException leaves it false so a later connect retries.
     */
    public void trackDeviceConnected(OTTDevice mOTTDevice){
        try {
        if(isOTTDeviceConnected) return;
        LogManager.log(LOG_TAG, "trackDeviceConnected() with ottStatus 1 ");
        JSONObject mOttDeviceInfo = new JSONObject();

            mOttDeviceInfo.put("ottStatus","1");

        if(mOTTDevice != null) {
            mOttDeviceInfo.put("ottType",mOTTDevice.type)
            .put("ottName",mOTTDevice.name)
            .put("ottDevice",mOTTDevice.device)
            .put("ottDeviceManufacturer",mOTTDevice.manufacturer)
            .put("ottDeviceName",mOTTDevice.deviceName)
            .put("ottDeviceID",mOTTDevice.deviceID)
            .put("ottDeviceModel",mOTTDevice.deviceModel)
            .put("ottDeviceVersion",mOTTDevice.deviceVersion);
        }else {
            LogManager.log(LOG_TAG, "trackDeviceConnected Device info is null ");
        }
            LogManager.log(LOG_TAG, "trackDeviceConnected Device info: " + mOttDeviceInfo.toString());
        // The current session is stopped and ended before the device switch is sent, and updateOTT
        // then leaves the engine stopped.
        trackFinish();
        updateOTT(mOttDeviceInfo);
        isOTTDeviceConnected = true;
        } catch (JSONException ex){
            isOTTDeviceConnected = false;
            LogManager.error(LOG_TAG, "Error parsing device data -> " + ex.getLocalizedMessage());
        } }

    /**
     * Sends status "0" only if a connect was recorded, then clears the shared flag.
     */
    public void trackDeviceDisconnected(){
        try {
            if(!isOTTDeviceConnected) return;
        LogManager.log(LOG_TAG, "trackDeviceDisconnected() with ottStatus 0 and no args");
        JSONObject mOttDeviceInfo = new JSONObject();
            mOttDeviceInfo.put("ottStatus","0");
        updateOTT(mOttDeviceInfo);
            isOTTDeviceConnected = false;
    } catch (JSONException ex){
        LogManager.error(LOG_TAG, "Error parsing device data -> " + ex.getLocalizedMessage());
    }}

    /**
     * The LinkedHashMap keeps "type" before "ocrtag" in the JSON; latestPlay and isAdPlaying are
     * left unchanged.
     */
    @Override
    public void loadDarTag(String darTag) {
        LogManager.log(LOG_TAG, "loadDarTag -> " + darTag);

        Map<String,String> darData = new LinkedHashMap<>();
        darData.put("type","ad");
        darData.put("ocrtag",darTag);

        JSONObject jsonDarData = new JSONObject(darData);
        loadMetadata(jsonDarData);
    }

    @Override
    public void prerollsOnVod() {
        this.prerollsOnVod = true;
    }

    /**
     * The base-class context wins; the one passed to the constructor is used only when the base
     * class has none.
     */
    @Override
    public Context getOwner() {
        Context ctx = super.getOwner();
        if(ctx == null && owner != null) return owner;
        return ctx;
    }

    /**
     * Returns an empty string, not "?", while the SDK is not initialized.
     */
    @Override
    public String getDemographicId(){
        if(!isNielsenInitialized()) {
            return "";
        }
        return appSdk.getDemographicId();
    }

    @Override
    public String getOptOutStatus(){
        if(!isNielsenInitialized()) {
            return "";
        }
        return String.valueOf(appSdk.getOptOutStatus());
    }

    /*****************PRIVATES***************************/


    private void stopAds() {
        // Without this check a stop would be sent when no ad was playing, and isAdPlaying would be
        // reset for content too.
        if(isAdPlaying){
            isAdPlaying = false;
            stop();
        }
    }

    /**
     * Used only for log lines; a null ad gives "ad".
     */
    private String getAdTag(AdsInfo adsInfo){
        if(adsInfo == null) return "ad";

        return adsInfo.getPosition();
    }

    /**
     * App config goes through the same path as metadata: extra fields when it is content data, the
     * mandatory-value check, then JSON.
     */
    private String buildConfigJson() {
        NielsenAppData appData = data.getAppData();
        return getDataJson(appData);
    }

    /**
     * State is set before loading metadata so ad playheads pass the isAdPlaying and
     * isEngineStopped checks in setPlayheadPosition.
     */
    private void playAd(AdsInfo adsInfo) {
        if(adsInfo == null) return;
        isAdPlaying = true;
        latestPlay = LatestPlay.AD;
        isEngineStopped = false;
        String jsonMetadata = getAdMetadata(adsInfo);
        loadMetadata(jsonMetadata, getAdTag(adsInfo));
    }

    /**
     * "type" and "assetid" are written into the shared ad data object, so they remain in later ad
     * metadata as well.
     */
    private String getAdMetadata(AdsInfo adsInfo) {
        NielsenAdData adData = data.getAdData();
        if(adsInfo != null) {
            adData.addValue("type", "ad");
            adData.addValue("assetid", adsInfo.adId);
        }
        return getDataJson(adData);
    }

    /**
     * A null or empty URL returns before any state changes; withBeacon false, used on resume,
     * resends only the metadata.
     */
    private void playContent(String url, boolean withBeacon) {
        if(url == null || url.isEmpty()) {
            LogManager.error(LOG_TAG, "playContent() with null or empty streamUrl");
            return;
        }
        latestPlay = LatestPlay.CONTENT;
        latestContentUrl = url;
        isEngineStopped = false;
        if(withBeacon) {
            String channelInfoJson = getContentChannelInfo(url);
            LogManager.log(LOG_TAG, "CONTENT channelInfoJson -> " + UtilsParser.prettyPrint(channelInfoJson));
            play(channelInfoJson);
        }
        loadContentMetadata();
    }

    /**
     * Suppressed during an ad so content metadata never replaces the ad metadata mid-break.
     */
    private void loadContentMetadata() {
        if(isAdPlaying) return;
        String jsonMetadata = getContentMetadata();
        loadMetadata(jsonMetadata, "content");
    }

    /**
     * Builds a one-key map, e.g. with no channelName configured the JSON carries the stream URL
     * itself as channelName.
     */
    private String getContentChannelInfo(String streamUrl) {
        Map<String, String> values = new LinkedHashMap<>();

        // Falls back to the stream URL when no channel name is configured.
        String channel = data.getAppData().getValue("channelName");
        if(channel == null || channel.isEmpty()) channel = streamUrl;

        addValue("channelName", channel, values);

        return UtilsParser.mapToJson(values);
    }

    private String getContentMetadata() {
        NielsenContentData contentData = getNielsenContentData();
        return getDataJson(contentData);
    }

    /**
     * Live streams call setLive on the shared content data before it is serialized.
     */
    private NielsenContentData getNielsenContentData() {
        NielsenContentData contentData = data.getContentData();
        if(isLive) contentData.setLive();
        return contentData;
    }

    /**
     * Content fields are added first so the mandatory-value check sees them.
     */
    private String getDataJson(GenericData genericData) {
        setValuesToContentData(genericData);
        this.checkMissingMandatoryValues(genericData, LOG_TAG, NIELSEN_NULL);
        return UtilsParser.mapToJson(genericData.getValues());
    }

    /**
     * Only content data gets these fields; length is the inherited duration as text, e.g. 600
     * gives "600", and adloadtype is "1" when live and "2" otherwise.
     */
    private void setValuesToContentData(GenericData genericData){
        if(genericData instanceof NielsenContentData){
            genericData.addValue("type", "content");
            genericData.putValue("length", duration + "");
            String adloadtype = isLive ? "1" : "2";
            genericData.addValue("adloadtype", adloadtype);
        }
    }

    private boolean isNielsenID3(String id3Tag){
        return id3Tag.contains(NIELSEN_ID3_MARKER);
    }

    /**
     * Used only for callback log text; other codes become "UNKNOWN EVENT".
     */
    private String translateNielsenEventCode(int eventCode) {
        switch (eventCode){
            case 2000:
                return "EVENT_INITIATE";
            case 2001:
                return "EVENT_STARTUP";
            case 2002:
                return "EVENT_SHUTDOWN";
            default:
                return "UNKNOWN EVENT";
        }
    }

    /**
     * An ad still marked playing is replayed; otherwise content is resumed without a play beacon,
     * and nothing happens if no content URL was played yet.
     */
    private void restartPlayingContentOrAd(){
        if(isAdPlaying){
            playAd(latestAd);
        } else {
            boolean validContentUrl = latestContentUrl != null;
            if(validContentUrl) playContent(latestContentUrl, false);
        }
    }

    /**
     * Each getter checks initialization itself, so before startup these lines show "?".
     */
    private void logGeneralNielsenInfo(){
        String generalInfoMsg = "Nielsen information: ";
        LogManager.log(LOG_TAG, generalInfoMsg + "NielsenId(" + getNielsenId() + ")");
        LogManager.log(LOG_TAG, generalInfoMsg + "DeviceId(" + getDeviceId() + ")");
        LogManager.log(LOG_TAG, generalInfoMsg + "SdkVersion(" + AppSdk.getMeterVersion() + ")");
        LogManager.log(LOG_TAG, generalInfoMsg + "UserOptOutUrl(" + getOptOutUrl() + ")");
    }


    //Notifier:
    private final IAppNotifier nielsenAppNotifier = (timestamp, code, description) -> {
        // Runs for every SDK callback; on startup (2001) the ids and opt-out URL are logged.
        String msg = ">>>>CALLBACK<<<< Timestamp(" + timestamp + ") Code(" + translateNielsenEventCode(code) + ") Description(" + description + ")";
        LogManager.log(LOG_TAG, msg);
        // 2001 is the startup event
        boolean isStartup = code == 2001;
        if(isStartup) logGeneralNielsenInfo();
    };

    /**
     * The config JSON is built outside the lock; the class lock guards the static field, so only
     * the first caller creates the SDK and later instances reuse it even with different app data.
     */
    private void intializeNielsenSdk() {
        String configJson = buildConfigJson();
        synchronized (NielsenDcrEventsHandler.class) {
            if (appSdk == null) {
                Context context = getOwner();
                appSdk = new AppSdk(context, configJson, nielsenAppNotifier);
                LogManager.log(LOG_TAG, "Initialized Nielsen DCR's AppSdk with context: " + context);
                LogManager.log(LOG_TAG, UtilsParser.prettyPrint(configJson));
            }
        }

        if (!isNielsenInitialized()) {
            LogManager.error(LOG_TAG, "com.nielsen.app.sdk.AppSdk is not initialized");
        } else {
            logGeneralNielsenInfo();
        }
    }

    /**
     * adTag only labels the log line; the JSON string is sent unchanged.
     */
    private void loadMetadata(String jsonMetadata, String adTag) {
        if(!isNielsenInitialized()) return;

        appSdk.loadMetadata(jsonMetadata);
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "loadMetadata(String, String) for " + adTag + " -> " + jsonMetadata);
    }

    /**
     * Used by loadDarTag, which builds a JSONObject instead of a string.
     */
    private void loadMetadata(JSONObject jsonMetadata) {
        if(!isNielsenInitialized()) return;

        appSdk.loadMetadata(jsonMetadata);
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "loadMetadata(JSONObject) " + jsonMetadata);
    }

    private void play(String jsonMetadata) {
        if(!isNielsenInitialized()) return;

        appSdk.play(jsonMetadata);
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "play() " + (jsonMetadata));
    }

    /**
     * A playhead is dropped when its ad/content kind differs from isAdPlaying, when the engine is
     * stopped, or, e.g., for a VOD content playhead after prerollsOnVod() and before any
     * trackAdBreakEnd.
     */
    private void setPlayheadPosition(long playheadPosition, boolean isAd, String adTag) {
        if(!isNielsenInitialized()) return;

        /*
         * Log String Name: NielsenAMPExtra
         * These logs tell when the method returned without reporting the playhead.
         */

        if(isAdPlaying != isAd) {
            LogManager.log(EXTRA_DEBUG_LOG_TAG, "setPlayheadPosition returns, " + "isAdPlaying " + isAdPlaying + " isAd " + isAd);
            return;
        }

        if(isEngineStopped){
            LogManager.log(EXTRA_DEBUG_LOG_TAG, "setPlayheadPosition returns, " + "isEngineStopped " + isEngineStopped);
            return;
        }
        if(prerollsOnVod && !isLive && !isAd && !hasAdPlayed) {
            LogManager.log(EXTRA_DEBUG_LOG_TAG, "setPlayheadPosition returns, " + "isAd " + isAd + " " + "hasAdPlayed " + hasAdPlayed);
            return;
        }

        checkPlayheadPosition(playheadPosition, adTag);
    }


    /**
     * With the delay enabled, playheads arriving too soon after trackSeekComplete are dropped, not
     * queued.
     */
    private void checkPlayheadPosition(long playheadPosition, String adTag){
        if(bufferSeekDelayEnabled){
            boolean safeSeek = seekEndAllowsPlayhead(playheadPosition, adTag);
            if(safeSeek) executePlayheadPosition(playheadPosition, adTag);
        } else {
            executePlayheadPosition(playheadPosition, adTag);
        }
    }

    /**
     * Relies on setPlayheadPosition having already checked that the SDK exists and is valid.
     */
    private void executePlayheadPosition(long playheadPosition, String adTag) {
        appSdk.setPlayheadPosition(playheadPosition);
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "setPlayheadPosition " + playheadPosition + " " + adTag);
    }

    /**
     * With the seek ending at time t and a 1500 ms delay, a playhead at t+1000 is rejected and one
     * at t+1600 passes; at exactly t+1500 before() is false, so it is rejected.
     */
    private boolean seekEndAllowsPlayhead(long playheadPosition, String adTag) {

        Calendar now = Calendar.getInstance();
        Calendar threshold = Calendar.getInstance();
        threshold.setTime(latestSeekEnd);
        threshold.add(Calendar.MILLISECOND, bufferSeekDelayMillis);
        boolean result = threshold.before(now);

        if(!result) {
            LogManager.log(LOG_TAG, NIELSEN_ACTION + "setPlayheadPosition !seekEndAllowsPlayhead " + playheadPosition + " " + adTag +
                    " latestSeekEnd: " + latestSeekEnd.getTime() +
                    " Now: " + now.get(Calendar.MILLISECOND) +
                    " bufferSeekDelayMillis: " + bufferSeekDelayMillis);
        }
        return result;
    }

    /**
     * The flag makes repeated stops send only one appSdk.stop(); it is only set after the SDK
     * call, so with no valid SDK it stays false.
     */
    private void stop() {
        if(isEngineStopped){
            LogManager.log(LOG_TAG, "AppSdk.stop(), appSdk.stop() already called");
            return;
        }

        if(!isNielsenInitialized()) return;

        appSdk.stop();
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "stop()");
        isEngineStopped = true;
    }

    /**
     * Sent even if stop() already ran; leaves the engine stopped so playheads are dropped until
     * the next play.
     */
    private void end() {
        if(!isNielsenInitialized()) return;

        appSdk.end();
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "end()");
        isEngineStopped = true;
    }

    /**
     * Marks the engine stopped, so playheads are dropped and stop() is skipped until the next play
     * or ad start.
     */
    private void updateOTT(JSONObject jsonParams) {
        if(!isNielsenInitialized()) return;

        appSdk.updateOTT(jsonParams);
        LogManager.log(LOG_TAG, NIELSEN_ACTION + "updateOTT()");
        isEngineStopped = true;
    }

    /***********************buffer fix*******************************************/

    public void trackSeekComplete() {
        // Starts the buffer-seek window used by seekEndAllowsPlayhead.
        latestSeekEnd = Calendar.getInstance().getTime();
    }

    @Override
    public int getBufferSeekDelayMillis(){
        return bufferSeekDelayMillis;
    }

    /**
     * Replaces the 1500 ms default and turns the check on.
     */
    @Override
    public void enableBufferSeekDelay(int bufferSeekDelayMillis){
        this.bufferSeekDelayMillis = bufferSeekDelayMillis;
        this.bufferSeekDelayEnabled = true;
    }

    /**
     * Turns the check on with the current delay, 1500 ms unless changed earlier.
     */
    @Override
    public void enableBufferSeekDelay(){
        this.bufferSeekDelayEnabled = true;
    }
}
