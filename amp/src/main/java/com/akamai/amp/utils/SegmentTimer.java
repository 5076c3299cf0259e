package com.akamai.amp.utils;

import android.os.Handler;
import android.os.Looper;

import com.akamai.amp.media.VideoPlayerView;

/**
 * Reports once a second, while the view plays, which segment is playing and for how many seconds
 * it has played, through {@link VideoPlayerView#onSegmentProgress(String, int)}. The offset starts
 * again at 0 whenever the view's current segment URL changes.
 */
public class SegmentTimer {

    private static final long TICK_MS = 1000;

    private final VideoPlayerView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mSegmentUrl;
    private int mOffset;

    public SegmentTimer(VideoPlayerView view) {
        mView = view;
    }

    /**
     * @param segmentUrl the segment playing now, "" when none is known yet.
     */
    public void start(String segmentUrl) {
        mSegmentUrl = segmentUrl;
        mOffset = 0;
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mView.isPlaying()) {
                String url = mView.getCurrentSegmentUrl();
                if (url != null && !url.equals(mSegmentUrl)) {
                    mSegmentUrl = url;
                    mOffset = 0;
                }
                if (mSegmentUrl != null && mSegmentUrl.length() > 0) {
                    mView.onSegmentProgress(mSegmentUrl, mOffset);
                }
                mOffset++;
            }
            mHandler.postDelayed(this, TICK_MS);
        }
    };
}
