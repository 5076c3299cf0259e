package com.akamai.amp.uimobile.generic.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.uimobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek bar that marks the ad cue points on its track. The bar's max is the timeline duration in
 * seconds, so a cue at 30 s on a 120 s bar is drawn a quarter of the way along.
 */
public class CuePointSeekBar extends SeekBar {

    private static final float MARKER_WIDTH_DP = 4f;

    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<AdsInfo> cuePoints = new ArrayList<>();

    public CuePointSeekBar(Context context) {
        this(context, null);
    }

    public CuePointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(ContextCompat.getColor(context, R.color.amp_cue_point_color));
        markerPaint.setStyle(Paint.Style.FILL);
    }

    public void setCuePoints(List<AdsInfo> cuePoints) {
        this.cuePoints.clear();
        if (cuePoints != null) {
            this.cuePoints.addAll(cuePoints);
        }
        invalidate();
    }

    public List<AdsInfo> getCuePoints() {
        return new ArrayList<>(cuePoints);
    }

    /**
     * Horizontal centre of the marker for a position in seconds, or -1 when it lies off the bar.
     */
    public float getCuePointX(double positionInSeconds) {
        int max = getMax();
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (max <= 0 || positionInSeconds < 0 || positionInSeconds > max) {
            return -1;
        }
        return getPaddingLeft() + (float) (trackWidth * positionInSeconds / max);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = MARKER_WIDTH_DP * getResources().getDisplayMetrics().density / 2f;
        float top = getHeight() / 2f - half;
        float bottom = getHeight() / 2f + half;
        for (AdsInfo cuePoint : cuePoints) {
            if (cuePoint == null) {
                continue;
            }
            float x = getCuePointX(cuePoint.positionInStream);
            if (x >= 0) {
                canvas.drawRect(x - half, top, x + half, bottom, markerPaint);
            }
        }
    }
}
