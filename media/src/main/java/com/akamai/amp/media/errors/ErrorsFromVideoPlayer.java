/*
 * Adapts the last error state of a VideoPlayerView to IErrorsReporter, reading whichever view is
 * held at each call; without a view it reports no error, NO_EXCEPTION and HTTP code -1.
 */
package com.akamai.amp.media.errors;

import com.akamai.amp.media.VideoPlayerView;

/**
 * Reads the errors from the current video player view.
 */
public class ErrorsFromVideoPlayer implements IErrorsReporter {

    private VideoPlayerView videoPlayerView;

    public ErrorsFromVideoPlayer(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    public void setVideoPlayerView(VideoPlayerView videoPlayerView) {
        this.videoPlayerView = videoPlayerView;
    }

    @Override
    public boolean hasError() {
        return videoPlayerView != null && videoPlayerView.getLastErrorCode() != VideoPlayerView.ERROR_SUCCESS;
    }

    @Override
    public ErrorType getLastErrorType() {
        // hasError also covers a null view, so fromPlayerCode only sees a non-success code; codes
        // other than source or renderer map to TYPE_UNEXPECTED.
        if (!hasError()) return null;
        return ErrorType.fromPlayerCode(videoPlayerView.getLastErrorCode());
    }

    @Override
    public Exception getLastException() {
        // Callers never get null: a missing exception becomes NO_EXCEPTION.
        if (videoPlayerView == null || videoPlayerView.getLastException() == null) return NO_EXCEPTION;
        return videoPlayerView.getLastException();
    }

    @Override
    public int getLastHttpErrorCode() {
        if (videoPlayerView == null) return -1;
        return videoPlayerView.getLastHttpErrorCode();
    }
}
