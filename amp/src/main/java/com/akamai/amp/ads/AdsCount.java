package com.akamai.amp.ads;

/**
 * How many prerolls, midrolls and postrolls an ads plugin has loaded for the content.
 */
public class AdsCount {

    /** The count before any ads are loaded: no ads of any position. */
    public static final AdsCount UNKNOWN = new AdsCount(0, 0, 0);

    private final int prerolls;
    private final int midrolls;
    private final int postrolls;

    public AdsCount(int prerolls, int midrolls, int postrolls) {
        this.prerolls = prerolls;
        this.midrolls = midrolls;
        this.postrolls = postrolls;
    }

    /**
     * Counts the single ad given, at its position. A null ad, or one without a position, counts
     * nothing.
     */
    public AdsCount(AdsInfo ad) {
        this(ad != null && ad.adPosition == AdPosition.PREROLL ? 1 : 0,
                ad != null && ad.adPosition == AdPosition.MIDROLL ? 1 : 0,
                ad != null && ad.adPosition == AdPosition.POSTROLL ? 1 : 0);
    }

    public boolean hasPrerolls() {
        return prerolls > 0;
    }

    public boolean hasPostrolls() {
        return postrolls > 0;
    }

    @Override
    public String toString() {
        return "AdsCount{prerolls=" + prerolls + ", midrolls=" + midrolls + ", postrolls=" + postrolls + "}";
    }
}
