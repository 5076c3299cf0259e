/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * How ads are rendered: accepted media types, preferred bitrate, media load timeout and UI.
 */
public class AdsRenderingSettings {
    List<String> mimeTypes = new ArrayList<String>();
    int loadVideoTimeout = 8000;
    int bitrateKbps = -1;
    boolean disableUi;
    boolean enablePreloading;
    Set<UiElement> uiElements;

    AdsRenderingSettings() {
    }

    public void setMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    public void setLoadVideoTimeout(int loadVideoTimeout) {
        this.loadVideoTimeout = loadVideoTimeout;
    }

    public void setBitrateKbps(int bitrateKbps) {
        this.bitrateKbps = bitrateKbps;
    }

    public void setDisableUi(boolean disableUi) {
        this.disableUi = disableUi;
    }

    public void setEnablePreloading(boolean enablePreloading) {
        this.enablePreloading = enablePreloading;
    }

    public void setUiElements(Set<UiElement> uiElements) {
        this.uiElements = uiElements;
    }

    @Override
    public String toString() {
        return "AdsRenderingSettings [mimeTypes=" + mimeTypes + ", loadVideoTimeout=" + loadVideoTimeout
                + ", bitrateKbps=" + bitrateKbps + ", disableUi=" + disableUi + ", enablePreloading="
                + enablePreloading + ", uiElements=" + uiElements + "]";
    }
}
