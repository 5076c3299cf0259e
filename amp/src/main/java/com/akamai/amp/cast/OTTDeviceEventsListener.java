package com.akamai.amp.cast;

/**
 * Callbacks from the app's cast code: the cast application started, a device connected, the
 * device disconnected.
 */
public interface OTTDeviceEventsListener {

    void onCastAppInit();

    void onCastAppConnected(OTTDevice device);

    void onCastAppDisconnected();
}
