package com.akamai.amp.utils;

import android.content.Intent;
import android.net.Uri;

import com.akamai.amp.media.elements.DRMKey;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.exowrapper2.ExoWrapper;
import com.google.android.exoplayer2.MediaItem;

/**
 * Carries a media resource in an Intent (its URI, title, extension and DRM licence) and builds
 * the ExoPlayer MediaItem of it.
 */
public final class IntentUtil {

    public static final String TITLE_EXTRA = "title";
    public static final String EXTENSION_EXTRA = "extension";
    public static final String DRM_SCHEME_EXTRA = "drm_scheme";
    public static final String DRM_LICENSE_URL_EXTRA = "drm_license_url";

    private IntentUtil() {
    }

    public static Intent getIntentFromMediaSource(MediaResource mediaResource) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(mediaResource.getResourceUrl()));
        intent.putExtra(TITLE_EXTRA, mediaResource.getTitle());
        intent.putExtra(EXTENSION_EXTRA, mediaResource.getExtension());
        DRMKey key = mediaResource.getSelectedDRMKey();
        if (key != null && key.getDRMScheme() != null) {
            intent.putExtra(DRM_SCHEME_EXTRA, key.getDRMScheme().getUuid().toString());
            intent.putExtra(DRM_LICENSE_URL_EXTRA, key.getLicenseUrl());
        }
        return intent;
    }

    /**
     * @return the MediaItem of the intent's URI, with the title as media id, the MIME type of
     * the stream type and the DRM licence when the intent has one
     */
    public static MediaItem createMediaItemFromIntent(MediaResource mediaResource, Intent intent) {
        Uri uri = intent.getData();
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(intent.getStringExtra(TITLE_EXTRA) != null ? intent.getStringExtra(TITLE_EXTRA) : String.valueOf(uri))
                .setMimeType(ExoWrapper.getMimeType(mediaResource));
        String scheme = intent.getStringExtra(DRM_SCHEME_EXTRA);
        if (scheme != null) {
            builder.setDrmUuid(java.util.UUID.fromString(scheme))
                    .setDrmLicenseUri(intent.getStringExtra(DRM_LICENSE_URL_EXTRA));
        }
        return builder.build();
    }
}
