package example;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.util.Log;

import com.comscore.Analytics;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.AssetMetadata;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;
import com.comscore.streaming.StreamingConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Host stand-ins (Robolectric shadows) for the native part of the real comScore 6.5.0 library.
 * On a device comScore's Java classes hand every call to comScore's native library, which is
 * built for Android only: on this host {@code new StreamingAnalytics()} throws
 * UnsatisfiedLinkError. Robolectric stands in for the device, so these shadows stand in for the
 * native library: the real comScore classes stay on the class path and run, and each call that
 * would reach the native library is logged with its values under the tag {@link #TAG}
 * (the metadata builders record the values they are given, so setMetadata shows them). Registered
 * for every example test and the host in src/test/resources/robolectric.properties.
 */
public final class ComscoreNativeShadows {

    public static final String TAG = "comScore";

    /** The values each built metadata was given, by metadata object. */
    private static final Map<AssetMetadata, Map<String, Object>> VALUES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ComscoreNativeShadows() {
    }

    static String describe(AssetMetadata metadata) {
        if (metadata == null) {
            return "null";
        }
        Map<String, Object> values = VALUES.get(metadata);
        return (metadata instanceof AdvertisementMetadata ? "advertisement " : "content ") + values;
    }

    /** StreamingAnalytics: each call logged with its values. */
    @Implements(StreamingAnalytics.class)
    public static class ShadowStreamingAnalytics {

        @Implementation
        protected void __constructor__() {
            Log.d(TAG, "new StreamingAnalytics()");
        }

        @Implementation
        protected void __constructor__(StreamingConfiguration configuration) {
        }

        @Implementation
        protected void setMediaPlayerName(String name) {
            Log.d(TAG, "setMediaPlayerName " + name);
        }

        @Implementation
        protected void setMediaPlayerVersion(String version) {
            Log.d(TAG, "setMediaPlayerVersion " + version);
        }

        @Implementation
        protected void createPlaybackSession() {
            Log.d(TAG, "createPlaybackSession");
        }

        @Implementation
        protected void setMetadata(AssetMetadata metadata) {
            Log.d(TAG, "setMetadata " + describe(metadata));
        }

        @Implementation
        protected void startFromPosition(long position) {
            Log.d(TAG, "startFromPosition " + position);
        }

        @Implementation
        protected void setDvrWindowLength(long length) {
            Log.d(TAG, "setDvrWindowLength " + length);
        }

        @Implementation
        protected void notifyPlay() {
            Log.d(TAG, "notifyPlay");
        }

        @Implementation
        protected void notifyPause() {
            Log.d(TAG, "notifyPause");
        }

        @Implementation
        protected void notifyEnd() {
            Log.d(TAG, "notifyEnd");
        }

        @Implementation
        protected void notifyBufferStart() {
            Log.d(TAG, "notifyBufferStart");
        }

        @Implementation
        protected void notifyBufferStop() {
            Log.d(TAG, "notifyBufferStop");
        }

        @Implementation
        protected void notifySeekStart() {
            Log.d(TAG, "notifySeekStart");
        }
    }

    /** Analytics: the application-wide notifications, logged. */
    @Implements(Analytics.class)
    public static class ShadowAnalytics {

        @Implementation
        protected static void start(Context context) {
            Log.d(TAG, "Analytics.start");
        }

        @Implementation
        protected static void notifyUxActive() {
            Log.d(TAG, "Analytics.notifyUxActive");
        }

        @Implementation
        protected static void notifyUxInactive() {
            Log.d(TAG, "Analytics.notifyUxInactive");
        }

        @Implementation
        protected static void notifyEnterForeground() {
            Log.d(TAG, "Analytics.notifyEnterForeground");
        }

        @Implementation
        protected static void notifyExitForeground() {
            Log.d(TAG, "Analytics.notifyExitForeground");
        }

        @Implementation
        protected static void notifyHiddenEvent() {
            Log.d(TAG, "Analytics.notifyHiddenEvent");
        }
    }

    /** ContentMetadata.Builder: records the values given, for setMetadata to show. */
    @Implements(ContentMetadata.Builder.class)
    public static class ShadowContentMetadataBuilder {

        @RealObject
        private ContentMetadata.Builder builder;
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        protected ContentMetadata.Builder uniqueId(String id) {
            values.put("uniqueId", id);
            return builder;
        }

        @Implementation
        protected ContentMetadata.Builder programTitle(String title) {
            values.put("programTitle", title);
            return builder;
        }

        @Implementation
        protected ContentMetadata.Builder length(long length) {
            values.put("length", length);
            return builder;
        }

        @Implementation
        protected ContentMetadata.Builder mediaType(int type) {
            values.put("mediaType", type);
            return builder;
        }

        @Implementation
        protected ContentMetadata build() {
            ContentMetadata metadata = reflector(ContentBuilderReflector.class, builder).build();
            VALUES.put(metadata, new LinkedHashMap<>(values));
            return metadata;
        }
    }

    /** AdvertisementMetadata.Builder: records the values given, for setMetadata to show. */
    @Implements(AdvertisementMetadata.Builder.class)
    public static class ShadowAdvertisementMetadataBuilder {

        @RealObject
        private AdvertisementMetadata.Builder builder;
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        protected AdvertisementMetadata.Builder mediaType(int type) {
            values.put("mediaType", type);
            return builder;
        }

        @Implementation
        protected AdvertisementMetadata.Builder relatedContentMetadata(ContentMetadata content) {
            values.put("relatedContentMetadata", content == null ? null : VALUES.get(content));
            return builder;
        }

        @Implementation
        protected AdvertisementMetadata.Builder length(long length) {
            values.put("length", length);
            return builder;
        }

        @Implementation
        protected AdvertisementMetadata.Builder totalInBreak(int total) {
            values.put("totalInBreak", total);
            return builder;
        }

        @Implementation
        protected AdvertisementMetadata.Builder numberInBreak(int number) {
            values.put("numberInBreak", number);
            return builder;
        }

        @Implementation
        protected AdvertisementMetadata build() {
            AdvertisementMetadata metadata = reflector(AdBuilderReflector.class, builder).build();
            VALUES.put(metadata, new LinkedHashMap<>(values));
            return metadata;
        }
    }

    @ForType(ContentMetadata.Builder.class)
    interface ContentBuilderReflector {
        @Direct
        ContentMetadata build();
    }

    @ForType(AdvertisementMetadata.Builder.class)
    interface AdBuilderReflector {
        @Direct
        AdvertisementMetadata build();
    }
}
