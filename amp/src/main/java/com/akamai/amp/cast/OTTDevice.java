package com.akamai.amp.cast;

/**
 * Describes a cast (OTT) device that the app connected to. The fields are filled by the app's cast
 * code and read by the trackers that report the connection.
 */
public class OTTDevice {

    /**
     * Kind of connection, for example "casting".
     */
    public String type;
    public String name;
    public String device;
    public String manufacturer;
    public String deviceName;
    public String deviceID;
    public String deviceModel;
    public String deviceVersion;

    @Override
    public String toString() {
        return "OTTDevice{type=" + type + ", name=" + name + ", device=" + device
                + ", manufacturer=" + manufacturer + ", deviceName=" + deviceName
                + ", deviceID=" + deviceID + ", deviceModel=" + deviceModel
                + ", deviceVersion=" + deviceVersion + "}";
    }
}
