/*
 * Runs a long-poll loop on a daemon thread, sending the listener's cursors, a 25-second wait and
 * the last event cursor, then passing returned events and cursors back. A loop keeps working only
 * while running is set and it is the current thread, so stop or a new start retires an old loop.
 */
package com.daldenia.cn;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupPollClient {
    interface Listener {
        JSONObject cursors();
        void events(JSONArray events, JSONObject cursors);
        boolean failed(GroupRoomApi.Result result);
    }

    private volatile Thread thread;
    private volatile boolean running;
    /**
     * start does not reset it, so a restarted loop resumes from the last event cursor.
     */
    private long evCursor;

    void start(Context context, Listener listener) {
        Context app = context.getApplicationContext();
        running = true;
        // An older loop sees the replaced thread field at its next active check and exits.
        thread = new Thread(() -> loop(app, listener), "group-poll");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    boolean running() {
        return running;
    }

    private boolean active() {
        return running && thread == Thread.currentThread();
    }

    private void loop(Context context, Listener listener) {
        int failures = 0;
        while (active()) {
            GroupRoomApi.Result result = GroupRoomApi.poll(context, GroupRoomApi.obj(
                    "cursors", listener.cursors(), "wait_s", 25, "ev_cursor", evCursor));
            // stop (or a restart) may have happened while the poll was blocked, so that result is dropped.
            if (!active()) return;
            if (result.ok && result.data != null) {
                failures = 0;
                // Keeps the previous cursor when the reply has no ev_cursor.
                evCursor = result.data.optLong("ev_cursor", evCursor);
                JSONArray events = result.data.optJSONArray("events");
                if (events == null) events = new JSONArray();
                listener.events(events, result.data.optJSONObject("cursors"));
                continue;
            }
            // The listener decides whether a failed poll is worth retrying.
            if (!listener.failed(result)) {
                // Cleared so running() reports that polling has ended.
                running = false;
                return;
            }
            try {
                // failures counts consecutive failed polls, starting at 0, and is reset by any
                // success.
                Thread.sleep(GroupRoomLinks.backoffMs(failures++, Math.random()));
            } catch (InterruptedException error) {
                return;
            }
        }
    }
}
