package com.akamai.amp.ads;

/**
 * Where an ad plays relative to the content: before it, inside it or after it.
 */
public enum AdPosition {
    PREROLL,
    MIDROLL,
    POSTROLL
}
