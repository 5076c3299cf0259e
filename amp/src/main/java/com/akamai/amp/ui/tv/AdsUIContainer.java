package com.akamai.amp.ui.tv;

import com.akamai.amp.ads.AdsInfo;

/**
 * The host's view of a playing ad on TV, such as a countdown to the ad's end. The
 * {@link MediaControlBarManager} tells it when ads start and end and when its countdown must stop,
 * restart or refresh.
 */
public interface AdsUIContainer {

    void adStarted(AdsInfo ad);

    void adEnded();

    void stopCountdown();

    void resetCountDown();

    void updateTimer();
}
