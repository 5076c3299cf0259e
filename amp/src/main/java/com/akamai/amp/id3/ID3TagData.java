package com.akamai.amp.id3;

/**
 * One ID3 tag found in the stream's timed metadata.
 */
public class ID3TagData {

    private final String id;
    private final String text;

    /**
     * @param id   the frame id, for example "PRIV" or "TXXX"
     * @param text the frame's text (a PRIV frame's owner, a text frame's value)
     */
    public ID3TagData(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return id + ": " + text;
    }
}
