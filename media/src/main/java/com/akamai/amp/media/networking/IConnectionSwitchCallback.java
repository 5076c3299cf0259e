package com.akamai.amp.media.networking;

/**
 * Told by the {@link NetworkSwitchingBroadcastReceiver} when the device loses or regains its
 * network connection.
 */
public interface IConnectionSwitchCallback {

    /** The device has a network connection again. */
    void onConnect();

    /** The device lost its network connection. */
    void onDisconnect();
}
