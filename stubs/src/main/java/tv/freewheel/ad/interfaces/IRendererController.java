/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

/** Stand-in: lets the app send an event (such as a click) for the ad being rendered. */
public interface IRendererController {
    void processEvent(String eventName);
}
