package com.akamai.amp.media.exowrapper2;

/**
 * A captions file to play beside the stream (for example a WebVTT file): its URL, MIME type and
 * language.
 */
public class SideloadedCaptionsData {

    private final String url;
    private final String mimeType;
    private final String language;

    /**
     * @param url the captions file URL
     * @param mimeType its MIME type, for example "text/vtt"
     * @param language its language code, for example "en"
     */
    public SideloadedCaptionsData(String url, String mimeType, String language) {
        this.url = url;
        this.mimeType = mimeType;
        this.language = language;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getLanguage() {
        return language;
    }
}
