package com.akamai.amp.ads.yospace;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yospace.android.hls.analytic.advert.Advert;

/**
 * Overlay shown over the player while a Yospace advert plays: a label with the advert's title
 * and length.
 */
public class YospaceUi extends FrameLayout {

    private final Activity activity;
    private final TextView label;

    public YospaceUi(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0x80000000);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
    }

    /**
     * Shows the advert's title and length, for example "Ad 1: Spring sale (15s)". Called from the
     * session thread, so the label is set on the UI thread.
     */
    public void setAdvert(final Advert advert) {
        if (advert == null) return;
        final String text = "Ad " + advert.getSequence() + ": " + advert.getAdTitle() + " (" + advert.getDuration() + "s)";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                label.setText(text);
            }
        });
    }
}
