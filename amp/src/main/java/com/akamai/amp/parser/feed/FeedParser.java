package com.akamai.amp.parser.feed;

import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.Source;
import com.akamai.amp.parser.utils.UtilsParser;
import com.akamai.amp.utils.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON media feed into a {@link MediaResource}. The feed is either a media object as
 * {@link MediaParser} reads it, or an object holding one under "media". The stream played is the
 * HLS source when there is one, else the MP4 source, else the first source.
 */
public class FeedParser {

    private static final String TAG = "FeedParser";
    private static final String HLS_TYPE = "application/x-mpegURL";
    private static final String MP4_TYPE = "video/mp4";

    /**
     * Fills the resource with the feed's media: URL, title, poster, duration, DRM keys and metadata.
     * @param rawFeed the feed text
     * @param mediaResource the resource to fill; its URL stays null when the feed has no source
     */
    public void loadFeedFromString(String rawFeed, MediaResource mediaResource) {
        JSONObject feed = UtilsParser.getObjectFromString(rawFeed);
        if (feed == null || mediaResource == null) {
            LogManager.error(TAG, "The feed is not a JSON object");
            return;
        }
        JSONObject mediaObj = UtilsParser.getObj("media", feed);
        Media media = MediaParser.buildMedia(mediaObj != null ? mediaObj : feed);

        mediaResource.setTitle(media.getTitle());
        mediaResource.setPoster(media.getPoster());
        mediaResource.setDuration(media.getDuration());
        mediaResource.setDRMKeys(media.getDrmKeys());
        if (!media.getDrmKeys().isEmpty())
            mediaResource.setSelectedScheme(media.getDrmKeys().get(0).getDRMScheme());
        if (media.getMetadata() != null) {
            try {
                mediaResource.setMetadata(new JSONObject(media.getMetadata()));
            } catch (JSONException e) {
                LogManager.error(TAG, "Invalid feed metadata: " + e);
            }
        }
        mediaResource.setUrl(selectSource(media));
        LogManager.log(TAG, "Feed loaded, stream: " + mediaResource.getUrl());
    }

    private String selectSource(Media media) {
        if (media.getSource() == null || media.getSource().isEmpty()) return null;
        String mp4 = null;
        for (Source source : media.getSource()) {
            if (HLS_TYPE.equalsIgnoreCase(source.getType())) return source.getSrc();
            if (mp4 == null && MP4_TYPE.equalsIgnoreCase(source.getType())) mp4 = source.getSrc();
        }
        return mp4 != null ? mp4 : media.getSource().get(0).getSrc();
    }

    /**
     * Reads a property of the media by its path, as written in ad tag expressions: "media.title",
     * "media.poster", "media.url", "media.duration", or "media.a.b" for the member b of the
     * member a of the media's metadata.
     * @return the value as text, or null when the media has no such property
     */
    public static String getStringPropertyByPath(String path, MediaResource mediaResource) {
        if (path == null || mediaResource == null) return null;
        String property = path.startsWith("media.") ? path.substring("media.".length()) : path;
        switch (property) {
            case "title": return mediaResource.getTitle();
            case "poster": return mediaResource.getPoster();
            case "url": return mediaResource.getUrl();
            case "duration": return String.valueOf(mediaResource.getDuration());
            default: break;
        }
        Object value = mediaResource.getMetadata();
        for (String part : property.split("\\.")) {
            if (!(value instanceof JSONObject)) return null;
            JSONObject obj = (JSONObject) value;
            if (!obj.has(part) || obj.isNull(part)) return null;
            value = obj.opt(part);
        }
        return value == null ? null : value.toString();
    }
}
