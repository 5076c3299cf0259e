package example;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import com.google.android.exoplayer2.C;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's DRM engine (a Robolectric shadow of android.media.MediaDrm, registered in
 * robolectric.properties), as Robolectric has none. It serves the schemes that the SDK offers
 * (Widevine, PlayReady, ClearKey) by their UUIDs, opens sessions, makes each key request from the
 * stream's init data (the PSSH, sent as it is) and takes the licence server's response as the
 * session's keys. Nothing is decrypted: the example's segments are plain, and the host's decoders
 * play their samples ({@link DecoderHost}).
 */
@Implements(MediaDrm.class)
public class DrmHost {

    private static final String TAG = "MediaDrm";
    private static final AtomicInteger lastSession = new AtomicInteger();

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String packageName) throws UnsupportedSchemeException {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        UUID scheme = new UUID(bytes.getLong(), bytes.getLong());
        if (!Arrays.asList(C.WIDEVINE_UUID, C.PLAYREADY_UUID, C.CLEARKEY_UUID).contains(scheme)) {
            throw new UnsupportedSchemeException("no DRM engine for " + scheme);
        }
    }

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        return ByteBuffer.allocate(4).putInt(lastSession.incrementAndGet()).array();
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] initData, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", initData);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        Log.d(TAG, "session " + ByteBuffer.wrap(scope).getInt() + " key request from " + initData.length + " bytes of " + mimeType + " init data");
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
        Log.d(TAG, "session " + ByteBuffer.wrap(scope).getInt() + " keys from the licence response: " + response.length + " bytes");
        return new byte[0];
    }
}
