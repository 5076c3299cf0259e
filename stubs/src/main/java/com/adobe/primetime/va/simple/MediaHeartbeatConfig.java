/*
 * Stand-in for the Adobe Media Heartbeat SDK (com.adobe.primetime.va.simple), which is not served
 * here. Not the real library: it only records what the caller sends to it.
 */
package com.adobe.primetime.va.simple;

/**
 * Stand-in configuration of a MediaHeartbeat; its values are logged when the heartbeat is made.
 */
public class MediaHeartbeatConfig {

    public String trackingServer;
    public String channel;
    public String ovp;
    public String appVersion;
    public String playerName;
    public Boolean ssl = Boolean.FALSE;
    public Boolean debugLogging = Boolean.FALSE;

    @Override
    public String toString() {
        return "{trackingServer=" + trackingServer + ", channel=" + channel + ", ovp=" + ovp
                + ", appVersion=" + appVersion + ", playerName=" + playerName + ", ssl=" + ssl
                + ", debugLogging=" + debugLogging + "}";
    }
}
