/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

/** Stand-in: one ad of a slot. */
public interface IAdInstance {
    int getAdId();

    double getDuration();

    ICreativeRendition getActiveCreativeRendition();

    IRendererController getRendererController();
}
