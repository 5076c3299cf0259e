package com.akamai.amp.ads;

/**
 * Description of one ad, filled by the ads plugin that plays it and handed to the
 * {@link IAdsComponentListener}s when the ad starts.
 */
public class AdsInfo {

    /** Id of the ad in the ad server, null when unknown. */
    public String adId;
    /** Title of the ad. */
    public String name;
    /** Preroll, midroll or postroll; null when unknown. */
    public AdPosition adPosition;
    /** Duration of the ad in seconds. */
    public int lengthInSeconds;
    /** Number of ads in the ad break this ad belongs to. */
    public int adBreakTotal;
    /** 1-based position of this ad in its ad break. */
    public int positionInAdBreak;
    /** Maximum duration of the ad break, in seconds. */
    public double adPodMaxDuration;
    /** Position of the ad in the stream, in seconds. */
    public double positionInStream;

    public boolean isPreroll() {
        return adPosition == AdPosition.PREROLL;
    }

    public boolean isMidroll() {
        return adPosition == AdPosition.MIDROLL;
    }

    public boolean isPostroll() {
        return adPosition == AdPosition.POSTROLL;
    }

    /**
     * @return true for the last ad of a postroll break
     */
    public boolean isLastPostroll() {
        return isPostroll() && positionInAdBreak >= adBreakTotal;
    }

    /**
     * @return the position as a lower-case word ("preroll", "midroll", "postroll"), or "ad" when
     * the position is unknown
     */
    public String getPosition() {
        if (adPosition == null) {
            return "ad";
        }
        return adPosition.name().toLowerCase(java.util.Locale.US);
    }

    @Override
    public String toString() {
        return "AdsInfo{adId=" + adId + ", name=" + name + ", adPosition=" + adPosition
                + ", lengthInSeconds=" + lengthInSeconds + ", positionInAdBreak=" + positionInAdBreak
                + "/" + adBreakTotal + ", positionInStream=" + positionInStream + "}";
    }
}
