package com.akamai.amp.config.data;

/**
 * Nielsen DCR settings: the application configuration and the content and ad metadata.
 */
public class NielsenData extends GenericData {

    private NielsenAppData appData = new NielsenAppData();
    private NielsenContentData contentData = new NielsenContentData();
    private NielsenAdData adData = new NielsenAdData();

    public NielsenAppData getAppData() {
        return appData;
    }

    public NielsenContentData getContentData() {
        return contentData;
    }

    public NielsenAdData getAdData() {
        return adData;
    }
}
