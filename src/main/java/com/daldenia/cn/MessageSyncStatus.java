package com.daldenia.cn;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether a pull of pending messages (reply inbox, wake-up results) is running, and how many
 * messages it found. Pulls may overlap: the status stays active until the last one ends.
 * Listeners hear every change on the main thread.
 */
final class MessageSyncStatus {
    interface Listener {
        /** changed: messages were found during the phase that just ended. */
        void onChanged(boolean active, int foundCount, boolean changed);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static int running;
    private static int found;

    private MessageSyncStatus() {
    }

    static synchronized void begin() {
        if (running++ == 0) found = 0;
        notifyListeners(true, found, false);
    }

    static synchronized void found(int count) {
        if (running == 0 || count <= 0) return;
        found += count;
        notifyListeners(true, found, true);
    }

    static synchronized void end() {
        if (running == 0) return;
        if (--running > 0) return;
        notifyListeners(false, found, found > 0);
    }

    static synchronized boolean active() {
        return running > 0;
    }

    static synchronized int foundCount() {
        return found;
    }

    static void add(Listener listener) {
        synchronized (LISTENERS) {
            if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
        }
    }

    static void remove(Listener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    private static void notifyListeners(boolean active, int count, boolean changed) {
        MAIN.post(() -> {
            List<Listener> copy;
            synchronized (LISTENERS) {
                copy = new ArrayList<>(LISTENERS);
            }
            for (Listener listener : copy) listener.onChanged(active, count, changed);
        });
    }
}
