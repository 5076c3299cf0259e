package com.akamai.amp.ads.freewheel;

/**
 * A temporal slot the app asks FreeWheel to fill, added with
 * {@link FreewheelAdsHandler#addTemporalSlots(AdSlot...)}.
 */
public class AdSlot {

    private final String name;
    private final String type;
    private final double time;

    /**
     * @param name custom id of the slot
     * @param type "preroll", "midroll" or "postroll"
     * @param time time position of the slot in seconds
     */
    public AdSlot(String name, String type, double time) {
        this.name = name;
        this.type = type;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public double getTime() {
        return time;
    }
}
