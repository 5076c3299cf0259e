package com.akamai.amp.ui;

import android.view.View;

import com.akamai.amp.cast.OTTDeviceEventsListener;

/**
 * A user interface laid over the player: its view, and the listener that follows cast events.
 */
public interface UserInterfacePlugin {

    View getView();

    OTTDeviceEventsListener getCastEventsListener();
}
