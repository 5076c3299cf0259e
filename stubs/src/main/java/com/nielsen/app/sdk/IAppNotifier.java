/*
 * Stand-in for the Nielsen App SDK (com.nielsen.app.sdk), which is not served here. Not the real
 * library: it sends nothing to Nielsen.
 */
package com.nielsen.app.sdk;

/**
 * Receives the SDK's life-cycle events (2000 initiate, 2001 startup, 2002 shutdown).
 */
public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
