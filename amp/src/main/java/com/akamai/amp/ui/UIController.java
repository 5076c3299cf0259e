/*
 * Passes the user's control actions to each registered listener; a listener is added only once.
 */
package com.akamai.amp.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the user's actions on the controls to every registered {@link UIEventsListener}.
 */
public class UIController {

    /**
     * A copy-on-write list lets listeners be added or cleared during dispatch without breaking the
     * loop, which runs over a snapshot.
     */
    private final List<UIEventsListener> listeners = new CopyOnWriteArrayList<>();

    public void addEventsListener(UIEventsListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void onScrubbingEnded() {
        for (UIEventsListener listener : listeners) {
            listener.onScrubbingEnded();
        }
    }
}
