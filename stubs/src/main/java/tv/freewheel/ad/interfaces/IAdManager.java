/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

/** Stand-in: entry point that creates ad contexts for a network. */
public interface IAdManager {
    void setNetwork(int networkId);

    IAdContext newContext();
}
