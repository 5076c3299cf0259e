package com.akamai.amp.media.elements.loaders;

import android.net.Uri;

import com.akamai.amp.media.elements.MediaResource;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells whether a resource is a progressive media download (a single media file, such as MP4,
 * rather than an HLS or DASH stream), which the Android native engine plays.
 */
public class PMDFactoryLoader {

    private static final List<String> PMD_EXTENSIONS = Arrays.asList(
            "mp4", "m4v", "m4a", "3gp", "webm", "mkv", "mp3", "aac", "ogg", "wav");

    private PMDFactoryLoader() {
    }

    /**
     * @return true when the resource's MIME type, extension or URL names a progressive media file
     */
    public static boolean canHandle(MediaResource mediaResource) {
        if (mediaResource == null) return false;
        String mimeType = mediaResource.getMimeType();
        if (mimeType != null) {
            String type = mimeType.toLowerCase(Locale.US);
            if (type.contains("mpegurl") || type.contains("dash")) return false;
            if (type.startsWith("video/") || type.startsWith("audio/")) return true;
        }
        String extension = mediaResource.getExtension();
        if (extension == null && mediaResource.getUrl() != null) {
            String path = Uri.parse(mediaResource.getUrl()).getPath();
            if (path != null && path.lastIndexOf('.') >= 0)
                extension = path.substring(path.lastIndexOf('.') + 1);
        }
        if (extension == null) return false;
        extension = extension.toLowerCase(Locale.US);
        if (extension.startsWith(".")) extension = extension.substring(1);
        return PMD_EXTENSIONS.contains(extension);
    }
}
