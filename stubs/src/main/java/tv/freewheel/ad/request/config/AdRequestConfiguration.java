/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad.request.config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tv.freewheel.ad.request.config.utils.Size;

/** Stand-in: everything one ad request sends; {@link #buildUrl(int)} makes the request URL. */
public class AdRequestConfiguration {
    private final String serverUrl;
    private final String profile;
    private final Size size;
    private SiteSectionConfiguration siteSection;
    private VideoAssetConfiguration videoAsset;
    private final List<KeyValueConfiguration> keyValues = new ArrayList<>();
    private final List<TemporalSlotConfiguration> slots = new ArrayList<>();

    public AdRequestConfiguration(String serverUrl, String profile) {
        this(serverUrl, profile, null);
    }

    public AdRequestConfiguration(String serverUrl, String profile, Size size) {
        this.serverUrl = serverUrl;
        this.profile = profile;
        this.size = size;
    }

    public void setSiteSectionConfiguration(SiteSectionConfiguration configuration) {
        siteSection = configuration;
    }

    public void setVideoAssetConfiguration(VideoAssetConfiguration configuration) {
        videoAsset = configuration;
    }

    public void addKeyValueConfiguration(KeyValueConfiguration keyValue) {
        keyValues.add(keyValue);
    }

    public void addSlotConfiguration(TemporalSlotConfiguration slot) {
        slots.add(slot);
    }

    /**
     * The server URL with the request appended as query parameters, in this order: nw (network
     * id), prof, csid, caid, vdur (seconds), ssz (WIDTHxHEIGHT), one key=value per key-value, one
     * slot=customId,adUnit,timePosition per slot. Absent values are left out; all are URL-encoded.
     */
    public String buildUrl(int networkId) {
        StringBuilder url = new StringBuilder(serverUrl);
        char sep = serverUrl.contains("?") ? '&' : '?';
        sep = append(url, sep, "nw", String.valueOf(networkId));
        sep = append(url, sep, "prof", profile);
        if (siteSection != null) sep = append(url, sep, "csid", siteSection.id);
        if (videoAsset != null) {
            sep = append(url, sep, "caid", videoAsset.id);
            sep = append(url, sep, "vdur", number(videoAsset.duration));
        }
        if (size != null) sep = append(url, sep, "ssz", size.width + "x" + size.height);
        for (KeyValueConfiguration kv : keyValues) sep = append(url, sep, kv.key, kv.value);
        for (TemporalSlotConfiguration slot : slots) {
            sep = append(url, sep, "slot", slot.customId + "," + slot.adUnit + "," + number(slot.timePosition));
        }
        return url.toString();
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static char append(StringBuilder url, char sep, String key, String value) {
        if (key == null || value == null) return sep;
        try {
            url.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return '&';
    }
}
