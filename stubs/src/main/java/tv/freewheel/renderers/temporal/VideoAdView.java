/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.renderers.temporal;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** Stand-in: the view an ad is rendered in while it plays; a tap runs the click action given. */
public class VideoAdView extends FrameLayout {
    private final Runnable onClick;

    public VideoAdView(Context context, Runnable onClick) {
        super(context);
        this.onClick = onClick;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onClick != null) {
            onClick.run();
            return true;
        }
        return event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
