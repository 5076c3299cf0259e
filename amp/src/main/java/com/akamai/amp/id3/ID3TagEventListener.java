package com.akamai.amp.id3;

/**
 * Receives the ID3 tags of the playing stream.
 */
public interface ID3TagEventListener {

    /**
     * @return true when the tag was used
     */
    boolean onID3TagEvent(ID3TagData id3TagData);
}
