package com.akamai.amp.bidder.aps;

import android.content.Context;

import com.akamai.amp.ads.bidder.Bid;
import com.akamai.amp.ads.bidder.BidderCallback;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.utils.LogManager;
import com.akamai.amp.utils.Utils;
import com.amazon.device.ads.aftv.AdBreakPattern;
import com.amazon.device.ads.aftv.AmazonFireTVAdCallback;
import com.amazon.device.ads.aftv.AmazonFireTVAdRequest;
import com.amazon.device.ads.aftv.AmazonFireTVAdResponse;
import com.amazon.device.ads.aftv.AmazonFireTVAdsKeyValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApsBidderHandler implements AmpBidderManager
{
    private static final String TAG = ApsBidderHandler.class.getSimpleName();
    private final BidderCallback callback;
    private final Context context;
    private final String appId;
    private final long timeoutMillis;
    private final boolean testFlag;

    /**
     * Constructs new instance using paramater values provided.
     * @param callback interface to communicate specifics of requestBids, as required per vendor to gather
     *                 required information for bid process.
     * @param context Android application context reference
     * @param appId vendor ID this vendor provides upon registering for their services
     * @param timeoutMillis timeout in milliseconds for bid request using vendor service.
     * @param testFlag indication of whether to assume production environment (false) or test environment (true)
     */
    public ApsBidderHandler(BidderCallback callback, Context context, String appId, long timeoutMillis, boolean testFlag)
    {
        // The version check runs before any argument is validated, so it happens even when
        // construction then fails.
        Utils.checkModuleVersion(TAG, AmazonBidder.VERSION);
        // enforce non-null for all parameters
        this.callback = Utils.requireNonNull(callback);
        this.context = Utils.requireNonNull(context);
        this.appId = Utils.requireNonNull(appId);
        // save remaining in internal fields
        this.timeoutMillis = timeoutMillis;
        this.testFlag = testFlag;
        // toString reads every field, so logging must follow all assignments.
        LogManager.log(TAG, toString());
        // Registering with the callback comes last so it only ever receives a fully initialized
        // handler.
        this.callback.setBidder(this);
    }

    /**
     * Executes request for bids along with media attributes from MediaResource.
     * @param resource
     * @param adBreakId
     */
    @Override
    public void requestBids(MediaResource resource, String adBreakId)
    {
        // Checked here because convert dereferences the resource without its own null check.
        Utils.requireNonNull(resource);
        requestBids(convert(resource), adBreakId);
    }

    /**
     * Executes request for bids along with media attributes from ApsContentInfo.
     * @param data
     * @param adBreakId
     */
    @Override
    public void requestBids(ApsContentInfo data, String adBreakId) {
        Utils.requireNonNull(data);
        Utils.requireNonNull(adBreakId);
        // The toString output of ApsContentInfo is the JSON payload of the request, so changing
        // its format changes what is sent.
        String json = data.toString();
        LogManager.log(TAG, String.format("Using JSON: %s", json));
        LogManager.log(TAG, String.format("BidderCallback(%s) adBreakId(%s)", callback, adBreakId));
        // The adBreakId becomes the pattern id, which is why it must not be null.
        AdBreakPattern adBreakPattern = AdBreakPattern.builder().withId(adBreakId).withJsonString(json).build();
        // build an AmazonFireTVAdRequest
        AmazonFireTVAdRequest adRequest = buildRequest(adBreakPattern);
        // send the request
        adRequest.executeRequest();
    }

    /**
     * Provides a plain text description of this object.
     * @return description of this object
     */
    @Override
    public String toString()
    {
        return String.format(Locale.getDefault(),
                "Using AppID(%s) Timeout(%d millis) TestFlag(%b) BidderCallback(%s) Context(%s)",
                appId, timeoutMillis, testFlag, callback, context);
    }

    //  convert MediaResource to ApsContentInfo, to build JSON for use in request
    private ApsContentInfo convert(MediaResource resource)
    {
        return new ApsContentInfo(resource.getGuid(),
                resource.getRating(),
                resource.getGenres(),
                resource.getChannel(),
                resource.getDuration());
    }

    //  build AmazonFireTVAdRequest using AdBreakPattern
    private AmazonFireTVAdRequest buildRequest(AdBreakPattern adBreakPattern)
    {
        // A new request is built per call, but all requests share the same settings and the same
        // callback instance.
        return AmazonFireTVAdRequest.builder()
                .withAppID(appId)
                .withContext(context)
                .withAdBreakPattern(adBreakPattern)
                .withTimeOut(timeoutMillis).withCallback(amazonFireTVAdCallback)
                .withTestFlag(testFlag)
                .build();
    }

    // callback to receive responses from requestBids to network targeted ad servers
    private final AmazonFireTVAdCallback amazonFireTVAdCallback = new AmazonFireTVAdCallback()
    {
        @Override
        public void onSuccess(AmazonFireTVAdResponse amazonFireTVAdResponse)
        {
            List<AmazonFireTVAdsKeyValuePair> amazonKeyWords = amazonFireTVAdResponse.getAdServerTargetingParams();
            LogManager.log(TAG, "onSuccess: " + amazonKeyWords);
            List<Bid> result = convert(amazonKeyWords);
            // A response with no targeting pairs still reports onBidsFound with an empty list, not
            // onBidsNotFound.
            callback.onBidsFound(result);
        }

        @Override
        public void onFailure(AmazonFireTVAdResponse amazonFireTVAdResponse)
        {
            String reason = amazonFireTVAdResponse.getReasonString();
            LogManager.error(TAG, "onFailure: " + reason);
            // The failure reason is only logged; the callback is told nothing beyond the failure
            // itself.
            callback.onBidsNotFound();
        }
    };

    // converts from List collection of AmazonFireTVAdsKeyValuePair objects to List collection of Bid objects
    // List entries are stored in insertion order, order is not predeterminable.
    private List<Bid> convert(List<AmazonFireTVAdsKeyValuePair> amazonKeyWords)
    {
        List<Bid> result = new ArrayList<>();
        for(AmazonFireTVAdsKeyValuePair amazonPair : amazonKeyWords)
        {
            Bid bid = convert(amazonPair);
            result.add(bid); // insertion ordered
        }
        return result;
    }

    // converts from AmazonFireTVAdsKeyValuePair to Bid
    private Bid convert(AmazonFireTVAdsKeyValuePair amazonPair)
    {
        String key = amazonPair.getKey();
        String value = amazonPair.getValue();
        LogManager.log(TAG,"AmazonFireTVAdsKeyValuePair found: " + key + ", " + value);
        // Key and value are copied as returned, without null or empty checks.
        return new Bid(key, value);
    }

}
