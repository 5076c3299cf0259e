package com.akamai.amp.media.elements;

/**
 * One source of a media: the stream URL and its MIME type ("application/x-mpegURL", "video/mp4"...).
 */
public class Source {

    private String src;
    private String type;

    public Source(String src, String type) {
        this.src = src;
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Source{" + type + ", " + src + "}";
    }
}
