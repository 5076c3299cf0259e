package com.akamai.amp.media.errors;

/**
 * Reports the last error of the player.
 */
public interface IErrorsReporter {

    /** Stands for "no exception": the last exception while nothing has failed. */
    Exception NO_EXCEPTION = new Exception("No exception");

    /** @return true when the last playback ended in an error */
    boolean hasError();

    /** @return the type of the last error, or null when there is none */
    ErrorType getLastErrorType();

    /** @return the last exception, or {@link #NO_EXCEPTION} */
    Exception getLastException();

    /** @return the HTTP response code of the last failed request, or -1 when it was not HTTP */
    int getLastHttpErrorCode();
}
