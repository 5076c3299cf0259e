package com.akamai.amp.media.exowrapper2.drm;

import com.google.android.exoplayer2.C;

import java.util.UUID;

/**
 * The DRM systems a protected stream can use, each with the UUID that ExoPlayer's DRM session
 * manager takes.
 */
public enum DrmScheme {
    WIDEVINE(C.WIDEVINE_UUID),
    PLAYREADY(C.PLAYREADY_UUID),
    CLEARKEY(C.CLEARKEY_UUID);

    private final UUID uuid;

    DrmScheme(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
