package com.akamai.amp.ads.yospace;

import com.akamai.amp.ads.IAdsComponentListener;
import com.akamai.amp.ads.IAdsPlugin;
import com.akamai.amp.media.networking.IAutoRecoveryCallback;
import com.akamai.amp.media.networking.IConnectionSwitchCallback;

/**
 * Ads plugin for Yospace server-side ads on live streams, prepared through
 * {@link #doProxyInit(int)} or {@link #doSessionInit(int)}.
 */
public interface AmpYospaceManager extends IAdsPlugin {

    /**
     * The callback to register for connection changes (for example with
     * VideoPlayerContainer.enableAutoRecovery): on reconnect a session that did not start is
     * created again.
     */
    IConnectionSwitchCallback getConnectionSwitchCallback();

    /**
     * The listener to add to another ads plugin: while its ads play, no Yospace session is
     * (re)started.
     */
    IAdsComponentListener getAlternateAdProviderListener();

    /**
     * Notified whenever a reconnect makes the plugin recreate its player.
     */
    void setAutoRecoveryTriggeredCallback(IAutoRecoveryCallback autoRecoveryTriggeredCallback);
}
