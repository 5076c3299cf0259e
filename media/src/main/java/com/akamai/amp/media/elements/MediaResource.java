package com.akamai.amp.media.elements;

import com.akamai.amp.media.exowrapper2.drm.DrmScheme;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The media to play: its URL and what is known about it (title, poster, duration, content type,
 * extension, DRM keys and metadata).
 */
public class MediaResource {

    private String url;
    private String redirectedUrl;
    private String mimeType;
    private String title;
    private String poster;
    private int duration = -1;
    private String videoContentType;
    private String extension;
    private List<DRMKey> drmKeys = new ArrayList<>();
    private DrmScheme selectedScheme;
    private JSONObject metadata;
    private boolean multipleTracksAvailable;

    public MediaResource() {
    }

    /**
     * @param url the stream URL
     * @param mimeType the MIME type of the stream, or null to detect it from the URL
     */
    public MediaResource(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the URL to load: the redirected URL when one was set, otherwise the resource URL
     */
    public String getResourceUrl() {
        return redirectedUrl != null ? redirectedUrl : url;
    }

    public void setRedirectedUrl(String redirectedUrl) {
        this.redirectedUrl = redirectedUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    /**
     * @return the duration in seconds, or a value of 0 or less when it is not known
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @return true once a positive duration has been set
     */
    public boolean isDurationSet() {
        return duration > 0;
    }

    /**
     * @return "LIVE" or "VOD" when the content type was given, null to detect it from the stream
     */
    public String getVideoContentType() {
        return videoContentType;
    }

    public void setVideoContentType(String videoContentType) {
        this.videoContentType = videoContentType;
    }

    /**
     * @return the stream extension ("m3u8", "mpd", "mp4"...) that overrides the URL's own, or null
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public List<DRMKey> getDrmKeys() {
        return drmKeys;
    }

    public void setDRMKeys(List<DRMKey> drmKeys) {
        this.drmKeys = drmKeys != null ? drmKeys : new ArrayList<DRMKey>();
    }

    /**
     * Replaces the DRM keys with the given one.
     */
    public void setDRMKey(DRMKey drmKey) {
        drmKeys = new ArrayList<>();
        if (drmKey != null) drmKeys.add(drmKey);
    }

    public DrmScheme getSelectedScheme() {
        return selectedScheme;
    }

    public void setSelectedScheme(DrmScheme selectedScheme) {
        this.selectedScheme = selectedScheme;
    }

    /**
     * @return the key of the selected scheme, else the first key, or null when there is none
     */
    public DRMKey getSelectedDRMKey() {
        for (DRMKey key : drmKeys) {
            if (key != null && key.getDRMScheme() == selectedScheme) return key;
        }
        return drmKeys.isEmpty() ? null : drmKeys.get(0);
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    /** @return the "guid" of the metadata, or null */
    public String getGuid() {
        return getMetadataString("guid");
    }

    /** @return the "rating" of the metadata, or null */
    public String getRating() {
        return getMetadataString("rating");
    }

    /** @return the "channel" of the metadata, or null */
    public String getChannel() {
        return getMetadataString("channel");
    }

    /** @return the "genres" of the metadata (an array, or one genre as text), empty when none */
    public List<String> getGenres() {
        List<String> genres = new ArrayList<>();
        if (metadata == null) return genres;
        JSONArray array = metadata.optJSONArray("genres");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) genres.add(array.optString(i));
        } else if (getMetadataString("genres") != null) {
            genres.add(getMetadataString("genres"));
        }
        return genres;
    }

    private String getMetadataString(String key) {
        if (metadata == null || metadata.isNull(key) || !metadata.has(key)) return null;
        return metadata.optString(key);
    }

    public boolean isMultipleTracksAvailable() {
        return multipleTracksAvailable;
    }

    public void setMultipleTracksAvailable(boolean multipleTracksAvailable) {
        this.multipleTracksAvailable = multipleTracksAvailable;
    }
}
