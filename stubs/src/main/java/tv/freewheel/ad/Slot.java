/*
 * Stand-in for the FreeWheel Android SDK (tv.freewheel.*), written for this project so its
 * FreeWheel plugin can run; it is not the FreeWheel library. See tv.freewheel.ad.AdContext for
 * the ad request and response formats it uses.
 */
package tv.freewheel.ad;

import android.os.SystemClock;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.freewheel.ad.interfaces.IAdInstance;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.ISlot;
import tv.freewheel.renderers.temporal.VideoAdView;
import tv.freewheel.utils.Logger;

/**
 * Stand-in: a temporal slot of the response. play() plays its ads one after another: each creative
 * is fetched, shown in a VideoAdView on the display base and ends after its duration.
 */
class Slot implements ISlot {
    final AdContext context;
    private final String customId;
    private final IConstants.TimePositionClass timePositionClass;
    private final double timePosition;
    final List<IAdInstance> ads = new ArrayList<>();

    private boolean playing;
    private boolean paused;
    private int current = -1;
    private boolean impressionSent;
    private long remainingMillis;
    private long endAt;
    private VideoAdView view;
    private final Runnable endOfAd = new Runnable() {
        @Override
        public void run() {
            endAd();
        }
    };

    Slot(AdContext context, String customId, IConstants.TimePositionClass timePositionClass, double timePosition) {
        this.context = context;
        this.customId = customId;
        this.timePositionClass = timePositionClass;
        this.timePosition = timePosition;
    }

    @Override
    public String getCustomId() {
        return customId;
    }

    @Override
    public double getTimePosition() {
        return timePosition;
    }

    /** The time position plus the length of all its ads. */
    @Override
    public double getEndTimePosition() {
        double end = timePosition;
        for (IAdInstance ad : ads) end += ad.getDuration();
        return end;
    }

    @Override
    public IConstants.TimePositionClass getSlotTimePositionClass() {
        return timePositionClass;
    }

    /** The display base's size, 0 before one is registered and laid out. */
    @Override
    public int getWidth() {
        return context.displayBase == null ? 0 : context.displayBase.getWidth();
    }

    @Override
    public int getHeight() {
        return context.displayBase == null ? 0 : context.displayBase.getHeight();
    }

    @Override
    public List<IAdInstance> getAdInstances() {
        return ads;
    }

    @Override
    public void play() {
        if (context.disposed || playing) return;
        Logger.log(1, "slot " + customId + " play (" + ads.size() + " ads)");
        playing = true;
        paused = false;
        context.fire(context.constants.EVENT_SLOT_STARTED(), slotData());
        playAd(0);
    }

    @Override
    public void pause() {
        if (!playing || paused) return;
        paused = true;
        if (impressionSent) {
            context.main.removeCallbacks(endOfAd);
            remainingMillis = Math.max(0, endAt - SystemClock.uptimeMillis());
        }
        Logger.log(1, "slot " + customId + " paused, " + remainingMillis + " ms left in ad");
    }

    @Override
    public void resume() {
        if (!playing || !paused) return;
        paused = false;
        Logger.log(1, "slot " + customId + " resumed");
        if (impressionSent) {
            scheduleEnd();
            context.fire(context.constants.EVENT_AD_RESUME(), adData((AdInstance) ads.get(current)));
        }
    }

    /** Drops the running ad and its view without firing anything (context disposed). */
    void stop() {
        playing = false;
        context.main.removeCallbacks(endOfAd);
        removeView();
    }

    private void playAd(final int index) {
        current = index;
        impressionSent = false;
        removeView();
        if (index >= ads.size()) {
            playing = false;
            context.fire(context.constants.EVENT_SLOT_ENDED(), slotData());
            return;
        }
        final AdInstance ad = (AdInstance) ads.get(index);
        showView(ad);
        context.fire(context.constants.EVENT_AD_BUFFERING_START(), adData(ad));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // Unlike the FreeWheel SDK, which plays the creative as video, this stub only
                    // downloads the creative and drops its body, then ends the ad on a main-looper
                    // timer after the response's duration (for example, a 5-second ad ends 5000 ms
                    // after adImpression, with time spent paused added on).
                    context.get(ad.rendition.url);
                } catch (Exception e) {
                    error = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                final String message = error;
                context.main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!playing || current != index) return;
                        context.fire(context.constants.EVENT_AD_BUFFERING_END(), adData(ad));
                        if (message != null) {
                            HashMap<String, Object> data = adData(ad);
                            data.put(context.constants.INFO_KEY_MESSAGE(), message);
                            context.fire(context.constants.EVENT_ERROR(), data);
                            playAd(index + 1);
                            return;
                        }
                        impressionSent = true;
                        remainingMillis = (long) (ad.getDuration() * 1000);
                        context.fire(context.constants.EVENT_AD_IMPRESSION(), adData(ad));
                        if (!paused) scheduleEnd();
                    }
                });
            }
        }, "FreeWheel-creative").start();
    }

    private void scheduleEnd() {
        endAt = SystemClock.uptimeMillis() + remainingMillis;
        context.main.postDelayed(endOfAd, remainingMillis);
    }

    private void endAd() {
        if (!playing) return;
        context.fire(context.constants.EVENT_AD_IMPRESSION_END(), adData((AdInstance) ads.get(current)));
        playAd(current + 1);
    }

    private void showView(final AdInstance ad) {
        ViewGroup base = context.displayBase;
        if (base == null) return;
        view = new VideoAdView(base.getContext(), new Runnable() {
            @Override
            public void run() {
                if (context.isClickDetectionOn()) ad.getRendererController().processEvent(context.constants.EVENT_AD_CLICK());
            }
        });
        base.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void removeView() {
        if (view == null) return;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    HashMap<String, Object> slotData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put(context.constants.INFO_KEY_SLOT_CUSTOM_ID(), customId);
        return data;
    }

    HashMap<String, Object> adData(AdInstance ad) {
        HashMap<String, Object> data = slotData();
        data.put(context.constants.INFO_KEY_AD_ID(), ad.getAdId());
        return data;
    }

    @Override
    public String toString() {
        return customId + "(" + timePositionClass + "@" + timePosition + "s " + ads + ")";
    }
}
