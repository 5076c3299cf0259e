package com.akamai.amp.media.hls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One variant stream of an HLS master playlist (an #EXT-X-STREAM-INF entry): its bitrate in bps,
 * its resolution, the H.264 profile named by its CODECS attribute ("" when not given) and its URL.
 * Variants sort by ascending bitrate; the text form is the bitrate in kbps.
 */
public class VariantItem implements Parcelable, Comparable<VariantItem> {

    private final int mBitrate;
    private final int mWidth;
    private final int mHeight;
    private final String mVideoProfile;
    private final String mUrl;

    public VariantItem(int bitrate, int width, int height, String videoProfile, String url) {
        mBitrate = bitrate;
        mWidth = width;
        mHeight = height;
        mVideoProfile = videoProfile == null ? "" : videoProfile;
        mUrl = url;
    }

    /**
     * Builds a variant from the attribute list of an #EXT-X-STREAM-INF tag and the URL on the line
     * that follows it. Attributes: BANDWIDTH, RESOLUTION (WxH) and CODECS, whose avc1.PPCCLL entry
     * gives the profile from its profile_idc byte PP (42 Baseline, 4D Main, 58 Extended, 64 High).
     */
    public static VariantItem fromStreamInf(String attributes, String url) {
        int bitrate = 0, width = 0, height = 0;
        String profile = "";
        for (String attr : attributes.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = attr.indexOf('=');
            if (eq < 0)
                continue;
            String name = attr.substring(0, eq).trim();
            String value = attr.substring(eq + 1).trim().replace("\"", "");
            try {
                if (name.equals("BANDWIDTH")) {
                    bitrate = Integer.parseInt(value);
                } else if (name.equals("RESOLUTION")) {
                    int x = value.indexOf('x');
                    width = Integer.parseInt(value.substring(0, x));
                    height = Integer.parseInt(value.substring(x + 1));
                } else if (name.equals("CODECS")) {
                    for (String codec : value.split(",")) {
                        codec = codec.trim();
                        if (codec.startsWith("avc1.") && codec.length() >= 7)
                            profile = profileName(codec.substring(5, 7));
                    }
                }
            } catch (RuntimeException e) {
                // A malformed value leaves that attribute at its default.
            }
        }
        return new VariantItem(bitrate, width, height, profile, url);
    }

    private static String profileName(String profileIdc) {
        switch (profileIdc.toUpperCase()) {
            case "42": return "Baseline";
            case "4D": return "Main";
            case "58": return "Extended";
            case "64": return "High";
            default: return "";
        }
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getVideoProfile() {
        return mVideoProfile;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public int compareTo(VariantItem other) {
        return Integer.compare(mBitrate, other.mBitrate);
    }

    @Override
    public String toString() {
        return String.valueOf(mBitrate / 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBitrate);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeString(mVideoProfile);
        dest.writeString(mUrl);
    }

    public static final Parcelable.Creator<VariantItem> CREATOR = new Parcelable.Creator<VariantItem>() {
        @Override
        public VariantItem createFromParcel(Parcel in) {
            return new VariantItem(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public VariantItem[] newArray(int size) {
            return new VariantItem[size];
        }
    };
}
