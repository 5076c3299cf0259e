package com.akamai.amp.rendering;

/**
 * Told when the surface of a custom renderer is ready to receive the video.
 */
public interface SurfaceReadyListener {

    void surfaceReady();
}
