package com.akamai.amp.media.elements;

/**
 * One video quality of the stream that the viewer can pick: its bitrate and frame size.
 */
public class QualityLevel {

    private final int bitrate;
    private final int width;
    private final int height;

    public QualityLevel(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    /** @return the bitrate in bits per second */
    public int getBitrate() {
        return bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return a label such as "720p (2500 kbps)", or only what of the two is known
     */
    @Override
    public String toString() {
        String kbps = bitrate > 0 ? (bitrate / 1000) + " kbps" : null;
        if (height <= 0) return kbps != null ? kbps : "auto";
        return kbps != null ? height + "p (" + kbps + ")" : height + "p";
    }
}
