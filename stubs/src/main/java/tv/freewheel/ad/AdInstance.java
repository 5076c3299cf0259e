/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad;

import java.util.HashMap;

import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.ICreativeRendition;
import tv.freewheel.ad.interfaces.IRendererController;
import tv.freewheel.utils.Logger;

/** Stand-in: one ad of a slot, as the response gives it. */
class AdInstance implements IAdInstance {
    final Slot slot;
    private final int adId;
    private final double duration;
    final CreativeRendition rendition;

    AdInstance(Slot slot, int adId, double duration, CreativeRendition rendition) {
        this.slot = slot;
        this.adId = adId;
        this.duration = duration;
        this.rendition = rendition;
    }

    @Override
    public int getAdId() {
        return adId;
    }

    @Override
    public double getDuration() {
        return duration;
    }

    @Override
    public ICreativeRendition getActiveCreativeRendition() {
        return rendition;
    }

    /** A click is logged and fired as the click event with the slot and ad id. */
    @Override
    public IRendererController getRendererController() {
        return new IRendererController() {
            @Override
            public void processEvent(String eventName) {
                Logger.log(1, "processEvent " + eventName + " slot " + slot.getCustomId() + " ad " + adId);
                HashMap<String, Object> data = slot.adData(AdInstance.this);
                slot.context.fire(eventName, data);
            }
        };
    }

    @Override
    public String toString() {
        return "ad " + adId + " (" + duration + "s " + rendition.url + ")";
    }
}
