package com.akamai.amp.media.hls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide cache of downloaded HLS data (playlists and segments by URL). When it holds
 * more than {@link #MAX_ENTRIES} entries the least recently used one is dropped.
 */
public class LRUCache extends LinkedHashMap<String, byte[]> {

    public static final int MAX_ENTRIES = 32;

    private static final LRUCache instance = new LRUCache();

    private LRUCache() {
        super(16, 0.75f, true);
    }

    public static LRUCache getInstance() {
        return instance;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
        return size() > MAX_ENTRIES;
    }
}
