package com.akamai.amp.media.hls;

/**
 * Estimates the client bandwidth from the throughput of the last downloads: the estimate is the
 * mean of the last {@link #WINDOW} measurements, in bps, and 0 before the first one.
 */
public class BandwidthManager {

    private static final int WINDOW = 5;

    private final int[] mMeasurements = new int[WINDOW];
    private int mCount = 0;
    private int mNext = 0;

    public synchronized void reset() {
        mCount = 0;
        mNext = 0;
    }

    /**
     * @param bps throughput of one download in bits per second; negative values are ignored.
     */
    public synchronized void addMeasurement(int bps) {
        if (bps < 0)
            return;
        mMeasurements[mNext] = bps;
        mNext = (mNext + 1) % WINDOW;
        if (mCount < WINDOW)
            mCount++;
    }

    public synchronized int getEstimatedBandwidth() {
        if (mCount == 0)
            return 0;
        long sum = 0;
        for (int i = 0; i < mCount; i++)
            sum += mMeasurements[i];
        return (int) (sum / mCount);
    }
}
