/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

import java.util.HashMap;

/** Stand-in: an SDK event, its name and its info map. */
public interface IEvent {
    String getType();

    HashMap<String, Object> getData();
}
