package com.akamai.amp.media.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * A media as described by a feed or a configuration: title, poster, duration, its sources, its DRM
 * keys and its metadata (a JSON text).
 */
public class Media {

    private String title;
    private String poster;
    private int duration = -1;
    private List<Source> source;
    private List<DRMKey> drmKeys = new ArrayList<>();
    private String metadata;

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
     * @return the duration in seconds, -1 when not known
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @return the sources, or null when the media has none
     */
    public List<Source> getSource() {
        return source;
    }

    public void setSource(List<Source> source) {
        this.source = source;
    }

    /**
     * @return the DRM keys, never null
     */
    public List<DRMKey> getDrmKeys() {
        return drmKeys;
    }

    public void setDrmKeys(List<DRMKey> drmKeys) {
        this.drmKeys = drmKeys != null ? drmKeys : new ArrayList<DRMKey>();
    }

    /**
     * @return the metadata as a JSON text, or null
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
