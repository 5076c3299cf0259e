package com.akamai.amp.rendering;

import com.akamai.amp.media.VideoPlayerContainer;

/**
 * Builds the {@link AmpRenderingManager} of a custom renderer (for example a 360 video
 * renderer). PlayerManager.initRenderer fills it with the container and the modes of the current
 * playback state, then builds it.
 */
public class RendererBuilder {

    private VideoPlayerContainer videoPlayerContainer;
    private int displayMode;
    private int interactiveMode;
    private int projectionMode;
    private SurfaceReadyListener surfaceReadyListener;

    /** The container whose video player renders into the renderer's surface. */
    public RendererBuilder setVideoPlayerContainer(VideoPlayerContainer videoPlayerContainer) {
        this.videoPlayerContainer = videoPlayerContainer;
        return this;
    }

    public RendererBuilder setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        return this;
    }

    public RendererBuilder setInteractiveMode(int interactiveMode) {
        this.interactiveMode = interactiveMode;
        return this;
    }

    public RendererBuilder setProjectionMode(int projectionMode) {
        this.projectionMode = projectionMode;
        return this;
    }

    /** Told once the renderer's surface is ready to receive the video. */
    public RendererBuilder setSurfaceReadyListener(SurfaceReadyListener surfaceReadyListener) {
        this.surfaceReadyListener = surfaceReadyListener;
        return this;
    }

    /**
     * Creates the rendering manager: its surface is created at once and the listener is told on
     * the main thread.
     */
    public AmpRenderingManager build() {
        return new AmpRenderingManager(videoPlayerContainer, displayMode, interactiveMode, projectionMode, surfaceReadyListener);
    }
}
