/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad;

import android.content.Context;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.utils.Logger;

/** Stand-in: makes ad contexts for the network set. */
public class AdManager implements IAdManager {
    private final Context context;
    private int networkId;

    private AdManager(Context context) {
        this.context = context;
    }

    /** A new manager for the context. */
    public static IAdManager getInstance(Context context) {
        return new AdManager(context);
    }

    @Override
    public void setNetwork(int networkId) {
        this.networkId = networkId;
        Logger.log(1, "AdManager.setNetwork " + networkId);
    }

    @Override
    public IAdContext newContext() {
        return new AdContext(context, networkId);
    }
}
