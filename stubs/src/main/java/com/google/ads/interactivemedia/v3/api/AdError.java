/*
 * Stand-in for the IMA SDK (com.google.ads.interactivemedia.v3): not the real library. It loads the
 * ad tag or stream data it is given from the network (a server on this machine) and fires the SDK
 * callbacks from what it read.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * A load or playback failure, with a VAST-style error code.
 */
public class AdError extends Exception {

    public enum AdErrorType { LOAD, PLAY }

    public enum AdErrorCode {
        VAST_MALFORMED_RESPONSE(100),
        VAST_LOAD_TIMEOUT(301),
        VAST_TOO_MANY_REDIRECTS(302),
        VIDEO_PLAY_ERROR(400),
        VAST_MEDIA_LOAD_TIMEOUT(402),
        VAST_LINEAR_ASSET_MISMATCH(403),
        FAILED_TO_REQUEST_ADS(1005),
        VAST_EMPTY_RESPONSE(1009),
        INVALID_ARGUMENTS(1101),
        STREAM_INITIALIZATION_FAILED(1020);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }

        public int getErrorNumber() {
            return number;
        }
    }

    private final AdErrorType type;
    private final AdErrorCode code;

    public AdError(AdErrorType type, AdErrorCode code, String message) {
        super(message);
        this.type = type;
        this.code = code;
    }

    public int getErrorCodeNumber() {
        return code.getErrorNumber();
    }

    @Override
    public String toString() {
        return "AdError [errorType: " + type + ", errorCode: " + code.getErrorNumber() + " " + code
                + ", message: " + getMessage() + "]";
    }
}
