package com.akamai.amp.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.hls.AkamaiHLSService;
import com.akamai.amp.media.hls.VariantItem;
import com.akamai.amp.utils.LicenseManager;
import com.akamai.amp.utils.LogManager;

import java.util.Arrays;
import java.util.List;

/**
 * Hardware advanced engine: the platform's android.media.MediaPlayer plays the stream, HLS
 * included (Android 4.0 and later), as in {@link VideoPlayerViewNativeBasic}. On top of that it
 * reads the HLS playlists itself, on a background thread, to report the variant bitrates, whether
 * the stream is live, the length of its DVR window and, until the player reports one, the VOD
 * duration.
 */
public class VideoPlayerViewHardwareAdvanced extends VideoPlayerViewNativeBasic {

	private static final String TAG = VideoPlayerViewHardwareAdvanced.class.getSimpleName();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private VariantItem[] mVariants;
	private boolean mLive = false;
	private int mDvrLength = 0;
	private int mPlaylistDuration = 0;
	/**
	 * Counts the loads, so the playlist answer of an earlier load is dropped.
	 */
	private int mLoadId = 0;

	public VideoPlayerViewHardwareAdvanced(Context context, LicenseManager licenseManager) {
		super(context, licenseManager);
	}

	@Override
	public void play(MediaResource media, int startPosition) {
		readPlaylists(media.getResourceUrl());
		super.play(media, startPosition);
	}

	@Override
	public void playAudio(MediaResource media, int startPosition) {
		readPlaylists(media.getResourceUrl());
		super.playAudio(media, startPosition);
	}

	/**
	 * Reads the master playlist for its variants, then the first variant's media playlist: a
	 * playlist without #EXT-X-ENDLIST is live, and the sum of its segment durations is the DVR
	 * window. URLs that are not .m3u8 are left to the player alone.
	 */
	private void readPlaylists(final String url) {
		final int loadId = ++mLoadId;
		mVariants = null;
		mLive = false;
		mDvrLength = 0;
		mPlaylistDuration = 0;
		if (url == null || !url.contains(".m3u8"))
			return;

		new Thread("HardwareAdvancedPlaylist") {
			@Override
			public void run() {
				try {
					String master = AkamaiHLSService.loadText(url);
					final VariantItem[] variants = AkamaiHLSService.parseVariants(url, master);
					String mediaUrl = url;
					String mediaPlaylist = master;
					if (variants.length > 0) {
						mediaUrl = variants[0].getUrl();
						mediaPlaylist = AkamaiHLSService.loadText(mediaUrl);
					}
					final boolean live = AkamaiHLSService.isLive(mediaPlaylist);
					final List<AkamaiHLSService.Segment> segments = AkamaiHLSService.parseSegments(mediaUrl, mediaPlaylist);
					final int window = (int) AkamaiHLSService.totalDuration(segments);
					Arrays.sort(variants);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (loadId != mLoadId)
								return;
							mVariants = variants;
							mLive = live;
							mDvrLength = live ? window : 0;
							mPlaylistDuration = live ? 0 : window;
							LogManager.log(TAG, "Playlist read. Variants: " + variants.length + ", live: " + live + ", segments: " + segments.size());
						}
					});
				} catch (Exception e) {
					LogManager.error(TAG, "Failed to read the playlist: " + e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public int getBitratesCount() {
		return mVariants != null ? mVariants.length : 0;
	}

	@Override
	public int getBitrateByIndex(int index) {
		if (mVariants != null && index >= 0 && index < mVariants.length)
			return mVariants[index].getBitrate();
		return 0;
	}

	/**
	 * Returns the last index whose bitrate is at most the given one, or 0 when none is.
	 */
	@Override
	public int getIndexByBitrate(int bitrate) {
		int res = 0;
		if (mVariants != null) {
			for (int i = 0; i < mVariants.length; i++)
				if (bitrate >= mVariants[i].getBitrate())
					res = i;
		}
		return res;
	}

	@Override
	public String getStreamsInfo() {
		String res = "";
		if (mVariants != null) {
			for (VariantItem variant : mVariants)
				res = res + "Bandwidth: " + variant + " Kbps; ";
		}
		return res;
	}

	/**
	 * The player's duration once it reports one, before that the sum of the VOD playlist's
	 * segment durations.
	 */
	@Override
	public int getStreamDuration() {
		int duration = super.getStreamDuration();
		return duration > 0 ? duration : mPlaylistDuration;
	}

	@Override
	public boolean isLive() {
		return mLive;
	}

	@Override
	public long getDVRLength() {
		return mDvrLength;
	}
}
