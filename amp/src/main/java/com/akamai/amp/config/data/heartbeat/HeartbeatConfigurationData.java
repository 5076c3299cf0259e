/*
 * Holds Adobe Media Heartbeat settings as nullable fields set one by one through setters; nothing
 * is validated or defaulted here. Every field starts null, including the SSL flag, which is a
 * Boolean rather than a boolean so that an unset value can be told apart from false.
 */
package com.akamai.amp.config.data.heartbeat;

/**
 * Adobe Media Heartbeat settings: tracking server, channel, online video platform, SSL, player
 * name, application version, Adobe user id and Audience Manager ids. A null value leaves the
 * library's default.
 */
public class HeartbeatConfigurationData {

    /**
     * Null until it is set, like every field here; values are stored as given.
     */
    private String trackingServer;
    private String channel;
    private String ovp;
    /**
     * Boxed so that it has three states: null for unset, true and false; callers that unbox it
     * must check for null first.
     */
    private Boolean sslEnabled;
    private String playerName;
    private String appVersion;
    private String adobeUserId;
    /**
     * The two Audience Manager ids are held and set independently; nothing here requires both to
     * be present.
     */
    private String audienceManagerDpid;
    private String audienceManagerDpuuid;

    public String getTrackingServer() {
        return trackingServer;
    }

    public void setTrackingServer(String trackingServer) {
        this.trackingServer = trackingServer;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getOvp() {
        return ovp;
    }

    public void setOvp(String ovp) {
        this.ovp = ovp;
    }

    /**
     * May return null, and assigning the result to a boolean would then throw
     * NullPointerException.
     */
    public Boolean getSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(Boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAdobeUserId() {
        return adobeUserId;
    }

    public void setAdobeUserId(String adobeUserId) {
        this.adobeUserId = adobeUserId;
    }

    public String getAudienceManagerDpid() {
        return audienceManagerDpid;
    }

    public void setAudienceManagerDpid(String audienceManagerDpid) {
        this.audienceManagerDpid = audienceManagerDpid;
    }

    public String getAudienceManagerDpuuid() {
        return audienceManagerDpuuid;
    }

    public void setAudienceManagerDpuuid(String audienceManagerDpuuid) {
        this.audienceManagerDpuuid = audienceManagerDpuuid;
    }
}
