/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

import java.util.List;

/** Stand-in: a temporal slot of the response, with its ads. */
public interface ISlot {
    String getCustomId();

    double getTimePosition();

    double getEndTimePosition();

    IConstants.TimePositionClass getSlotTimePositionClass();

    int getWidth();

    int getHeight();

    List<IAdInstance> getAdInstances();

    void play();

    void pause();

    void resume();
}
