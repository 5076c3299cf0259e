package com.akamai.amp.errors;

import com.akamai.amp.media.errors.ErrorType;

/**
 * Receives the playback errors of a player, each with its type and the exception that caused it.
 */
public interface IErrorCallback {

    /**
     * @param errorType the kind of failure
     * @param exception the cause, or null when none is known
     */
    void onError(ErrorType errorType, Exception exception);
}
