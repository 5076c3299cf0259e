package example;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The device's decoders: Robolectric has none, so ExoPlayer leaves the video and audio tracks out
 * unless a quality level or an audio track is forced, which then fails. {@link #install()} adds a
 * plain H.264 decoder (Robolectric's pass-through codec); {@link #installAudio()} an AAC decoder
 * that gives silence of the right length (1024 samples of 16-bit PCM per channel for each AAC
 * frame), so that the renderers run and quality levels and audio tracks can be chosen. Robolectric's audio output counts every byte
 * written as played at once, which would run the audio clock ahead; writes are held back so
 * that what is written stays at most {@link #AUDIO_LEAD_MS} ahead of the device clock.
 */
final class DecoderHost {

    private static final String AVC_NAME = "example.avc.decoder";
    private static final String AAC_NAME = "example.aac.decoder";

    static final long AUDIO_LEAD_MS = 300;
    private static ShadowAudioTrack.OnAudioDataWrittenListener pacer;

    private DecoderHost() {
    }

    static void install() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        addCodec(AVC_NAME, MediaFormat.MIMETYPE_VIDEO_AVC, new MediaCodecInfo.CodecProfileLevel[] {level},
                new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodec.addDecoder(AVC_NAME, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // ExoPlayer keeps the decoders it found for the life of the process (here: the sandbox)
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /**
     * Adds the AAC decoder and paces the audio output. The audio renderer then drives the player
     * clock, so positions follow the written audio; only flows that choose an audio track need it.
     */
    static void installAudio() {
        addCodec(AAC_NAME, MediaFormat.MIMETYPE_AUDIO_AAC, new MediaCodecInfo.CodecProfileLevel[0], new int[0]);
        ShadowMediaCodec.addDecoder(AAC_NAME, new ShadowMediaCodec.CodecConfig(8 * 1024, 16 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            private int frameBytes = 1024 * 2 * 2;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                frameBytes = 1024 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The codec setup (2 bytes) and the end of stream (empty) give no samples.
                if (in.remaining() > 2) {
                    out.put(new byte[frameBytes]);
                }
                in.position(in.limit());
            }
        }));
        if (pacer != null) {
            ShadowAudioTrack.removeAudioDataListener(pacer);
        }
        pacer = new AudioPacer();
        ShadowAudioTrack.addAudioDataListener(pacer);
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Holds the writing thread while the audio written runs ahead of the device clock. */
    private static final class AudioPacer implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private long baseMs = -1;
        private long lastMs;
        private double writtenMs;

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            advance(track);
            writtenMs += data.length * 1000.0 / (format.getChannelCount() * 2) / format.getSampleRate();
            long realDeadline = System.nanoTime() + 250_000_000L;
            while (writtenMs - AUDIO_LEAD_MS > lastMs - baseMs && System.nanoTime() < realDeadline) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                advance(track);
            }
        }

        /** Counts the device time that passed, leaving out gaps in the writing (pause, seek). */
        private void advance(AudioTrack track) {
            long now = SystemClock.elapsedRealtime();
            if (baseMs < 0) {
                baseMs = now;
            } else if (now - lastMs > AUDIO_LEAD_MS) {
                baseMs += now - lastMs;
            }
            lastMs = now;
        }
    }

    private static void addCodec(String name, String mime, MediaCodecInfo.CodecProfileLevel[] levels, int[] colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(levels)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
    }
}
