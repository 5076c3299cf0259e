package com.akamai.amp.rendering;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;
import com.akamai.amp.utils.LogManager;

/**
 * Owns the surface of a custom renderer. The video player of the container draws its frames into
 * that surface (a SurfaceTexture, which the renderer attaches to its own GL context) instead of
 * its own view: the surface is handed to the player when the container creates it, and again
 * when the player resumes.
 */
public class AmpRenderingManager {

    private static final String TAG = "AmpRenderingManager";

    private final VideoPlayerContainer videoPlayerContainer;
    private final int displayMode;
    private final int interactiveMode;
    private final int projectionMode;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private boolean paused = false;

    private final VideoPlayerContainer.VideoPlayerContainerCallback containerCallback = new VideoPlayerContainer.VideoPlayerContainerCallback() {
        @Override
        public void onVideoPlayerCreated() {
            attachSurface();
        }

        @Override
        public void onResourceReady(MediaResource mediaResource) {
        }

        @Override
        public void onResourceError(ErrorType errorType, Exception ex) {
        }
    };

    AmpRenderingManager(VideoPlayerContainer videoPlayerContainer, int displayMode, int interactiveMode, int projectionMode,
                        final SurfaceReadyListener surfaceReadyListener) {
        this.videoPlayerContainer = videoPlayerContainer;
        this.displayMode = displayMode;
        this.interactiveMode = interactiveMode;
        this.projectionMode = projectionMode;
        // Created detached: the renderer attaches it to its GL context on its own thread.
        surfaceTexture = new SurfaceTexture(false);
        surface = new Surface(surfaceTexture);
        if (videoPlayerContainer != null) {
            videoPlayerContainer.addVideoPlayerContainerCallback(containerCallback);
        }
        // A player that already exists renders into the new surface at once.
        attachSurface();
        LogManager.log(TAG, "surface created, display mode " + displayMode + ", interactive mode " + interactiveMode
                + ", projection mode " + projectionMode);
        if (surfaceReadyListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    surfaceReadyListener.surfaceReady();
                }
            });
        }
    }

    private void attachSurface() {
        if (videoPlayerContainer == null) {
            return;
        }
        VideoPlayerView videoPlayerView = videoPlayerContainer.getVideoPlayer();
        if (videoPlayerView == null) {
            return;
        }
        videoPlayerView.setSurface(surface);
        LogManager.log(TAG, "surface handed to the video player");
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Stops rendering while the Activity is paused. */
    public void onPause() {
        paused = true;
    }

    /** Resumes rendering; the resumed player gets the surface again. */
    public void onResume() {
        paused = false;
        attachSurface();
    }
}
