/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.List;

import tv.freewheel.ad.request.config.AdRequestConfiguration;

/** Stand-in: one ad request with its slots and events. */
public interface IAdContext {
    IConstants getConstants();

    void setActivity(Activity activity);

    void registerVideoDisplayBase(ViewGroup base);

    void setParameter(String name, String value, IConstants.ParameterLevel level);

    void addEventListener(String eventName, IEventListener listener);

    void submitRequestWithConfiguration(AdRequestConfiguration configuration, double timeoutSeconds);

    List<ISlot> getSlotsByTimePositionClass(IConstants.TimePositionClass timePositionClass);

    ISlot getSlotByCustomId(String customId);

    void setVideoState(IConstants.VideoState state);

    void setActivityState(IConstants.ActivityState state);

    void loadExtension(String extensionName);

    void dispose();
}
