package com.akamai.amp.ads.yospace;

import com.yospace.android.hls.analytic.PolicyHandler;

/**
 * The player policy given to each Yospace session. It keeps the session's default rules.
 */
public class PlayerPolicy implements PolicyHandler {
}
