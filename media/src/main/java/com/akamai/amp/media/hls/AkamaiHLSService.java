package com.akamai.amp.media.hls;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that runs an HLS session for the hardware engine. The client talks to it through
 * Messengers: it loads the master playlist and reports its variants, loads the chosen variant's
 * media playlist and reports the duration (VOD) or the DVR window (live), downloads the segments
 * ahead of playback (reporting each one's throughput and data), keeps the playback clock, and
 * answers seeks and bitrate changes with the time offset at which the new stream starts.
 * Network work runs on its own thread; messages are handled on the main thread.
 * It does not serve the local RTSP stream that the engine plays
 * (VideoPlayerViewHardware.RTSP_PATH); on this host the device's MediaPlayer plays that address
 * as the app's stream.
 */
public class AkamaiHLSService extends Service {

    private static final String TAG = AkamaiHLSService.class.getSimpleName();

    // Message codes shared with the client (VideoPlayerViewHardware)
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_LOAD_MAIN_PLAYLIST = 3;
    static final int MSG_MAIN_PLAYLIST_LOADED = 4;
    static final int MSG_COMPRESSED_BANDWIDTHS_LOADED = 5;
    static final int MSG_SERVICE_STARTED = 6;
    static final int MSG_NUMBER_OF_BUFFERS = 8;
    static final int MSG_SEEK_ABSOLUTE = 10;
    static final int MSG_SEEK_RESULT = 11;
    static final int MSG_START_BUFFERING = 12;
    static final int MSG_END_BUFFERING = 13;
    static final int MSG_BANDWIDTH_UPDATE = 14;
    static final int MSG_CHANGE_BITRATE = 15;
    static final int MSG_SERVICE_POSITION = 16;
    static final int MSG_SERVICE_POSITION_UPDATE = 17;
    static final int MSG_BITRATE_CHANGED = 18;
    static final int MSG_PLAYBACK_FINISHED = 19;
    static final int MSG_NET_SESSION_MODE = 21;
    static final int MSG_PLAYBACK_ERROR = 22;
    static final int MSG_DOWNLOADED_SEGMENT = 23;

    /** Segments kept downloaded ahead of the playback position. */
    private static final int MAX_BUFFERS = 3;
    /**
     * Size of one buffer handed on to the output: 7 MPEG-TS packets of 188 bytes, the usual
     * payload of one RTP packet.
     */
    private static final int BUFFER_BYTES = 7 * 188;
    /** Error kind for a segment that is not an MPEG-TS: reported, playback goes on. */
    private static final int ERROR_TS_SEGMENT_INVALID = 6;
    private static final int ERROR_NETWORK_RESOURCE = 2;

    /** One media segment: its URL, its duration and its start time in the playlist, in seconds. */
    public static class Segment {
        public final String url;
        public final double duration;
        public final double start;

        Segment(String url, double duration, double start) {
            this.url = url;
            this.duration = duration;
            this.start = start;
        }
    }

    private final Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Messenger mClient;
    private HandlerThread mNetworkThread;
    private Handler mNetwork;
    private final BandwidthManager mBandwidth = new BandwidthManager();

    // Session state, touched on the main thread only
    private String mMasterUrl;
    private VariantItem[] mVariants = new VariantItem[0];
    private VariantItem mVariant;
    private List<Segment> mSegments = new ArrayList<>();
    private boolean mLive;
    private int mSession = 0;
    private int mNextDownload;
    /** Buffers in each downloaded segment, by segment index. */
    private int[] mSegmentBuffers = new int[0];
    /** Buffers downloaded since the session (re)started. */
    private int mProcessedBuffers;
    private int mStartSegment;
    private boolean mDownloading;
    private long mBytesLoaded;
    private int mStartPosition;
    private int mStartOffset;
    private int mSeekOffset;
    private long mPlayedMs;
    private long mClockStart = -1;
    private boolean mBuffering;
    private boolean mFinished;
    private int mLastHttpCode;
    private int mNetSessionMode;

    @Override
    public void onCreate() {
        super.onCreate();
        mNetworkThread = new HandlerThread("AkamaiHLSService");
        mNetworkThread.start();
        mNetwork = new Handler(mNetworkThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mSession++;
        mMainHandler.removeCallbacks(mEndCheck);
        mNetworkThread.quit();
        super.onDestroy();
    }

    private class IncomingHandler extends Handler {
        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mSession++;
                    mMainHandler.removeCallbacks(mEndCheck);
                    mClient = null;
                    break;
                case MSG_LOAD_MAIN_PLAYLIST:
                    mClient = msg.replyTo;
                    loadMainPlaylist(msg.getData().getString("HlsServerUrl"), msg.getData().getInt("StartPositionKey"));
                    break;
                case MSG_COMPRESSED_BANDWIDTHS_LOADED:
                    startVariant(findVariant(msg.arg1), mStartPosition, MSG_SERVICE_STARTED);
                    break;
                case MSG_CHANGE_BITRATE:
                    startVariant(findVariant(msg.arg1), getPosition(), MSG_BITRATE_CHANGED);
                    break;
                case MSG_SEEK_ABSOLUTE:
                    // Live targets come as an offset from the live edge (0 is the edge).
                    int target = mLive ? (int) totalDuration(mSegments) + msg.arg1 : msg.arg1;
                    startVariant(mVariant, Math.max(0, target), MSG_SEEK_RESULT);
                    break;
                case MSG_START_BUFFERING:
                    pauseClock();
                    mBuffering = true;
                    checkEnd();
                    break;
                case MSG_END_BUFFERING:
                    mBuffering = false;
                    break;
                case MSG_SERVICE_POSITION:
                    reportPosition();
                    break;
                case MSG_NET_SESSION_MODE:
                    mNetSessionMode = msg.arg1;
                    Log.d(TAG, "Net session mode: " + mNetSessionMode);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void loadMainPlaylist(final String url, int startPosition) {
        final int session = ++mSession;
        mMasterUrl = url;
        mStartPosition = Math.max(0, startPosition);
        mBandwidth.reset();
        mBytesLoaded = 0;
        mNetwork.post(new Runnable() {
            @Override
            public void run() {
                VariantItem[] variants;
                int httpCode = 200;
                try {
                    String text = loadText(url);
                    variants = parseVariants(url, text);
                    if (variants.length == 0) {
                        // A media playlist given directly is its own single variant.
                        variants = new VariantItem[]{new VariantItem(0, 0, 0, "", url)};
                    }
                } catch (HttpException e) {
                    variants = null;
                    httpCode = e.code;
                } catch (IOException e) {
                    variants = null;
                    httpCode = 0;
                }
                final VariantItem[] result = variants;
                final int code = httpCode;
                post(session, new Runnable() {
                    @Override
                    public void run() {
                        mLastHttpCode = code;
                        Message reply = Message.obtain(null, MSG_MAIN_PLAYLIST_LOADED);
                        if (result != null) {
                            mVariants = result;
                            reply.arg1 = 0;
                            Bundle b = new Bundle();
                            b.putParcelableArray("Bandwidths", result);
                            reply.setData(b);
                        } else {
                            reply.arg1 = -1;
                            reply.arg2 = code;
                        }
                        send(reply);
                    }
                });
            }
        });
    }

    private VariantItem findVariant(int bitrate) {
        for (VariantItem v : mVariants) {
            if (v.getBitrate() == bitrate)
                return v;
        }
        return mVariants.length > 0 ? mVariants[0] : null;
    }

    /**
     * Loads the variant's media playlist and restarts the session at the segment holding the given
     * position. The reply tells the client where the new stream starts: MSG_SERVICE_STARTED (live
     * flag and length), MSG_SEEK_RESULT (offset) or MSG_BITRATE_CHANGED (bitrate and offset).
     */
    private void startVariant(final VariantItem variant, final int position, final int replyCode) {
        if (variant == null)
            return;
        final int session = ++mSession;
        mDownloading = false;
        mNetwork.post(new Runnable() {
            @Override
            public void run() {
                List<Segment> segments = null;
                boolean live = false;
                int code = 200;
                try {
                    String text = loadText(variant.getUrl());
                    segments = parseSegments(variant.getUrl(), text);
                    live = isLive(text);
                } catch (HttpException e) {
                    code = e.code;
                } catch (IOException e) {
                    code = 0;
                }
                final List<Segment> result = segments;
                final boolean isLive = live;
                final int httpCode = code;
                post(session, new Runnable() {
                    @Override
                    public void run() {
                        mLastHttpCode = httpCode;
                        if (result == null || result.isEmpty()) {
                            Message reply = Message.obtain(null, replyCode == MSG_SERVICE_STARTED ? MSG_SERVICE_STARTED : MSG_PLAYBACK_ERROR);
                            reply.arg1 = replyCode == MSG_SERVICE_STARTED ? -1 : httpCode;
                            reply.arg2 = replyCode == MSG_SERVICE_STARTED ? httpCode : ERROR_NETWORK_RESOURCE;
                            send(reply);
                            return;
                        }
                        mVariant = variant;
                        mSegments = result;
                        mLive = isLive;
                        int startSegment = isLive && replyCode == MSG_SERVICE_STARTED
                                ? Math.max(0, result.size() - MAX_BUFFERS) : segmentAt(position);
                        int startTime = (int) result.get(startSegment).start;
                        mStartSegment = startSegment;
                        mNextDownload = startSegment;
                        mSegmentBuffers = new int[result.size()];
                        mProcessedBuffers = 0;
                        mPlayedMs = 0;
                        mClockStart = -1;
                        mFinished = false;
                        Message reply = Message.obtain(null, replyCode);
                        if (replyCode == MSG_SERVICE_STARTED) {
                            mStartOffset = startTime;
                            mSeekOffset = 0;
                            reply.arg1 = isLive ? 0 : 1;
                            reply.arg2 = (int) totalDuration(result);
                        } else if (replyCode == MSG_SEEK_RESULT) {
                            mStartOffset = 0;
                            mSeekOffset = startTime;
                            reply.arg1 = isLive ? -1 : startTime;
                        } else {
                            mStartOffset = 0;
                            mSeekOffset = startTime;
                            reply.arg1 = variant.getBitrate();
                            reply.arg2 = startTime;
                        }
                        send(reply);
                        downloadNext(session);
                    }
                });
            }
        });
    }

    /**
     * Downloads the next segment when fewer than MAX_BUFFERS are ahead of the playback position,
     * reports its throughput and data, and goes on with the next one.
     */
    private void downloadNext(final int session) {
        if (session != mSession || mDownloading || mNextDownload >= mSegments.size())
            return;
        if (mNextDownload - processedSegments() >= MAX_BUFFERS)
            return;
        final Segment segment = mSegments.get(mNextDownload);
        mDownloading = true;
        mNetwork.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                int code = 200;
                long started = SystemClock.elapsedRealtime();
                try {
                    data = loadBytes(segment.url);
                } catch (HttpException e) {
                    code = e.code;
                } catch (IOException e) {
                    code = 0;
                }
                final long elapsed = Math.max(1, SystemClock.elapsedRealtime() - started);
                final byte[] result = data;
                final int httpCode = code;
                post(session, new Runnable() {
                    @Override
                    public void run() {
                        mDownloading = false;
                        mLastHttpCode = httpCode;
                        if (result == null) {
                            Message error = Message.obtain(null, MSG_PLAYBACK_ERROR);
                            error.arg1 = httpCode;
                            error.arg2 = ERROR_NETWORK_RESOURCE;
                            send(error);
                            return;
                        }
                        int buffers = (result.length + BUFFER_BYTES - 1) / BUFFER_BYTES;
                        mSegmentBuffers[mNextDownload] = buffers;
                        mProcessedBuffers += buffers;
                        mNextDownload++;
                        mBytesLoaded += result.length;
                        mBandwidth.addMeasurement((int) Math.min(Integer.MAX_VALUE, result.length * 8000L / elapsed));

                        Message bandwidth = Message.obtain(null, MSG_BANDWIDTH_UPDATE);
                        bandwidth.arg1 = mBandwidth.getEstimatedBandwidth();
                        Bundle b = new Bundle();
                        b.putLong("BytesLenPositionKey", mBytesLoaded);
                        bandwidth.setData(b);
                        send(bandwidth);

                        Message downloaded = Message.obtain(null, MSG_DOWNLOADED_SEGMENT);
                        Bundle d = new Bundle();
                        d.putByteArray("SegmentDownloadedDataKey", result);
                        d.putString("SegmentDownloadedUrlKey", segment.url);
                        downloaded.setData(d);
                        send(downloaded);

                        // MPEG-TS packets start with the sync byte 0x47.
                        if (result.length == 0 || result[0] != 0x47) {
                            Message error = Message.obtain(null, MSG_PLAYBACK_ERROR);
                            error.arg1 = httpCode;
                            error.arg2 = ERROR_TS_SEGMENT_INVALID;
                            send(error);
                        }
                        reportBuffers();
                        checkEnd();
                        downloadNext(session);
                    }
                });
            }
        });
    }

    /**
     * Playback clock: runs from the first position request after a (re)start, and stops while the
     * client reports buffering.
     */
    private void pauseClock() {
        if (mClockStart >= 0) {
            mPlayedMs += SystemClock.uptimeMillis() - mClockStart;
            mClockStart = -1;
        }
    }

    /** Playback position in seconds from the start of the playlist. */
    private int getPosition() {
        return (int) getExactPosition();
    }

    private double getExactPosition() {
        long played = mPlayedMs;
        if (mClockStart >= 0)
            played += SystemClock.uptimeMillis() - mClockStart;
        double start = mSegments.isEmpty() ? 0 : mSegments.get(mStartSegment).start;
        return start + played / 1000.0;
    }

    /**
     * Downloaded buffers not played yet: a segment's buffers are used up in proportion to the
     * time played inside it.
     */
    private int buffersInMemory() {
        double position = getExactPosition();
        double left = 0;
        for (int i = mStartSegment; i < mNextDownload; i++) {
            Segment seg = mSegments.get(i);
            double played = seg.duration <= 0 ? 1 : (position - seg.start) / seg.duration;
            left += mSegmentBuffers[i] * (1 - Math.max(0, Math.min(1, played)));
        }
        return (int) Math.ceil(left);
    }

    private int segmentAt(double position) {
        for (int i = mSegments.size() - 1; i >= 0; i--) {
            if (mSegments.get(i).start <= position)
                return i;
        }
        return 0;
    }

    private int processedSegments() {
        int position = getPosition();
        int processed = mStartSegment;
        while (processed < mNextDownload && mSegments.get(processed).start + mSegments.get(processed).duration <= position)
            processed++;
        return processed;
    }

    /**
     * Answers a position request with the position, the buffer state and, at the end of a VOD
     * stream, MSG_PLAYBACK_FINISHED.
     */
    private void reportPosition() {
        if (mSegments.isEmpty() || mVariant == null)
            return;
        if (mClockStart < 0 && !mBuffering)
            mClockStart = SystemClock.uptimeMillis();
        int position = getPosition();
        double total = totalDuration(mSegments);
        int current = segmentAt(position);

        Message update = Message.obtain(null, MSG_SERVICE_POSITION_UPDATE);
        Bundle b = new Bundle();
        b.putInt("DVRPositionKey", position);
        b.putLong("DatePositionKey", System.currentTimeMillis() - (long) ((total - position) * 1000));
        b.putInt("StartOffsetPositionKey", mStartOffset);
        b.putString("CurrentSegmentUrlKey", mSegments.get(current).url);
        update.setData(b);
        send(update);

        reportBuffers();
        checkEnd();
        downloadNext(mSession);
    }

    /**
     * Sends MSG_PLAYBACK_FINISHED once the clock of a VOD stream has reached its end with every
     * segment downloaded; until then it looks again when the clock should get there.
     */
    private void checkEnd() {
        mMainHandler.removeCallbacks(mEndCheck);
        if (mLive || mFinished || mSegments.isEmpty())
            return;
        double left = totalDuration(mSegments) - getExactPosition();
        if (left <= 0 && mNextDownload >= mSegments.size()) {
            mFinished = true;
            Message finished = Message.obtain(null, MSG_PLAYBACK_FINISHED);
            finished.arg1 = mLastHttpCode;
            send(finished);
        } else if (mClockStart >= 0) {
            mMainHandler.postDelayed(mEndCheck, Math.max(100, (long) (left * 1000)));
        }
    }

    private final Runnable mEndCheck = new Runnable() {
        @Override
        public void run() {
            checkEnd();
        }
    };

    /**
     * Tells the client how many buffers wait to be played, how many were processed since the
     * (re)start, how many segments are left to download and the PTS (90 kHz) of the end of the
     * downloaded data. Sent on each position request and after each download, so that the client
     * also hears while its player is paused for rebuffering.
     */
    private void reportBuffers() {
        Message buffers = Message.obtain(null, MSG_NUMBER_OF_BUFFERS);
        buffers.arg1 = buffersInMemory();
        buffers.arg2 = mProcessedBuffers;
        Bundle nb = new Bundle();
        nb.putInt("BuffersToDownloadPositionKey", mSegments.size() - mNextDownload);
        double downloadedEnd = mNextDownload > 0 ? mSegments.get(mNextDownload - 1).start + mSegments.get(mNextDownload - 1).duration : 0;
        nb.putLong("LastPtsPositionKey", (long) ((downloadedEnd - mSeekOffset) * 90000));
        buffers.setData(nb);
        send(buffers);
    }

    private void post(final int session, final Runnable r) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == mSession)
                    r.run();
            }
        });
    }

    private void send(Message msg) {
        if (mClient == null)
            return;
        try {
            mClient.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Client gone: " + e.getMessage());
            mClient = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Playlist helpers, shared with the hardware advanced engine
    // ---------------------------------------------------------------------------------------

    /** An HTTP answer other than 2xx. */
    public static class HttpException extends IOException {
        public final int code;

        HttpException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public static byte[] loadBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new HttpException(code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    public static String loadText(String url) throws IOException {
        return new String(loadBytes(url), StandardCharsets.UTF_8);
    }

    /** Variants of a master playlist, in playlist order; empty for a media playlist. */
    public static VariantItem[] parseVariants(String baseUrl, String playlist) {
        List<VariantItem> variants = new ArrayList<>();
        String[] lines = playlist.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("#EXT-X-STREAM-INF:"))
                continue;
            for (int j = i + 1; j < lines.length; j++) {
                String uri = lines[j].trim();
                if (uri.length() > 0 && !uri.startsWith("#")) {
                    variants.add(VariantItem.fromStreamInf(line.substring(18), resolve(baseUrl, uri)));
                    i = j;
                    break;
                }
            }
        }
        return variants.toArray(new VariantItem[0]);
    }

    /** Segments of a media playlist, from its #EXTINF entries. */
    public static List<Segment> parseSegments(String baseUrl, String playlist) {
        List<Segment> segments = new ArrayList<>();
        double start = 0;
        double duration = -1;
        for (String raw : playlist.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                try {
                    duration = Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    duration = 0;
                }
            } else if (line.length() > 0 && !line.startsWith("#") && duration >= 0) {
                segments.add(new Segment(resolve(baseUrl, line), duration, start));
                start += duration;
                duration = -1;
            }
        }
        return segments;
    }

    public static boolean isLive(String mediaPlaylist) {
        return !mediaPlaylist.contains("#EXT-X-ENDLIST");
    }

    public static double totalDuration(List<Segment> segments) {
        double total = 0;
        for (Segment s : segments)
            total += s.duration;
        return total;
    }

    static String resolve(String baseUrl, String uri) {
        try {
            return new URL(new URL(baseUrl), uri).toString();
        } catch (IOException e) {
            return uri;
        }
    }
}
