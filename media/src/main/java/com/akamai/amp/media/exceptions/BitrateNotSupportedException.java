package com.akamai.amp.media.exceptions;

/**
 * Thrown when a requested bitrate cannot be played on this device. The code tells why: 0 for an
 * unsupported video profile, 1 for a resolution bigger than the screen.
 */
public class BitrateNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mCode;
    private final int mBitrateIndex;

    public BitrateNotSupportedException(String message, int code, int bitrateIndex) {
        super(message);
        mCode = code;
        mBitrateIndex = bitrateIndex;
    }

    public int getCode() {
        return mCode;
    }

    public int getBitrateIndex() {
        return mBitrateIndex;
    }
}
