package com.akamai.amp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the thread that created the holder (the main thread when it has no looper of its
 * own): at once when already on it, else posted to it.
 */
public class ThreadHolder {

    private final Handler handler;

    public ThreadHolder() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void execute(Runnable runnable) {
        if (runnable == null) return;
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
