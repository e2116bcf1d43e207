/*
 * Keeps an in-memory, bounded timeline of network requests, character steps, tool outputs and
 * errors, but only while monitoring is switched on, and tells registered listeners when it
 * changes. The recording methods can be called from any thread. They take the id and timestamps at
 * once and post the actual change to the main looper. A request's start and finish are linked by
 * the id that requestStarted returns, which requestFinished uses to find the open event in
 * PENDING. Listener callbacks are combined into one posted notification, and switching monitoring
 * off empties every collection.
 */
package com.daldenia.cn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class NetworkMonitor {
    static final int KIND_REQUEST = 0;
    static final int KIND_STEP = 1;
    static final int KIND_TOOL = 2;
    static final int KIND_ERROR = 3;
    static final int KIND_ANALYSIS = 4;
    /**
     * add() enforces this cap by dropping the oldest events first.
     */
    static final int MAX_EVENTS = 400;

    private static final int MAX_DETAIL_CHARS = 12000;
    /**
     * Ids start at 1, so the 0 that requestStarted returns while inactive can be told apart;
     * requestFinished ignores any id <= 0.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static final ArrayDeque<Event> EVENTS = new ArrayDeque<>();
    /**
     * Requests that have started but not finished, keyed by id; each is the same object that sits
     * in EVENTS.
     */
    private static final Map<Long, Event> PENDING = new LinkedHashMap<>();
    /**
     * Latest step per label, kept in insertion order so the most recently active label comes last.
     */
    private static final Map<String, Step> STEPS = new LinkedHashMap<>();
    /**
     * Concurrent because label() fills this cache on whichever thread calls a recording method.
     */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile boolean active;
    private static volatile Context appContext;
    private static Handler main;
    /**
     * Set while a notification runnable is queued, so further changes do not queue more.
     */
    private static boolean notifyScheduled;

    interface Listener { void onMonitorChanged(); }

    static final class Event {
        final long id, time;
        final int kind;
        final String title;
        String detail;
        boolean pending, failed;
        int status;
        /**
         * Stays -1 until requestFinished measures the request.
         */
        long durationMs = -1;
        /**
         * Read from elapsedRealtime so durations ignore wall-clock changes; 0 for events that are
         * not requests.
         */
        final long startedClock;

        Event(long id, int kind, long time, String title, String detail, long startedClock) {
            this.id = id; this.kind = kind; this.time = time; this.title = title;
            this.detail = detail; this.startedClock = startedClock;
        }
    }

    static final class Step {
        final String label, text; final long time;
        Step(String label, String text, long time) {
            this.label = label; this.text = text; this.time = time;
        }
    }

    private static synchronized Handler main() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    static boolean isActive() { return active; }

    /**
     * The application context is stored for later name lookups in label(). Switching off also
     * drops pending requests, so any later finish for them is ignored.
     */
    static void setActive(Context context, boolean value) {
        appContext = context.getApplicationContext();
        active = value;
        if (!value) {
            EVENTS.clear(); PENDING.clear(); STEPS.clear(); NAMES.clear();
        }
        notifyChanged();
    }

    static void addListener(Listener listener) { LISTENERS.add(listener); }
    static void removeListener(Listener listener) { LISTENERS.remove(listener); }

    static long requestStarted(String title) {
        if (!active) return 0;
        final long id = IDS.incrementAndGet();
        final long time = System.currentTimeMillis();
        // Wall time is for display, while the monotonic clock is only for measuring duration.
        final long clock = SystemClock.elapsedRealtime();
        main().post(() -> {
            // Monitoring may have been switched off after the post was queued.
            if (!active) return;
            Event event = new Event(id, KIND_REQUEST, time, title, "", clock);
            event.pending = true;
            PENDING.put(id, event);
            add(event);
        });
        return id;
    }

    static void requestFinished(long id, int status, String detail) {
        requestFinished(id, status, detail, "");
    }

    static void requestFinished(long id, int status, String detail, String body) {
        // If the event was evicted or cleared by the time the post runs, the lookup below returns
        // null and the result is dropped.
        if (id <= 0 || !active) return;
        final long clock = SystemClock.elapsedRealtime();
        main().post(() -> {
            Event event = PENDING.remove(id);
            if (event == null) return;
            event.pending = false;
            event.status = status;
            event.durationMs = Math.max(0, clock - event.startedClock);
            // Failure depends only on a non-empty detail, not on status; for example, status 500
            // with an empty detail is not marked failed.
            event.failed = detail != null && !detail.isEmpty();
            // With detail "timeout" and body "x" this gives "timeout\nx"; with an empty detail
            // only the body is kept.
            String text = event.failed ? detail + (body.isEmpty() ? "" : "\n") : "";
            event.detail = clip(text + body);
            notifyChanged();
        });
    }

    static void step(String characterId, String stage) {
        if (!active) return;
        final String label = label(characterId);
        final long time = System.currentTimeMillis();
        final long id = IDS.incrementAndGet();
        main().post(() -> {
            // Re-insert so the latest step of this character moves to the end
            STEPS.remove(label);
            STEPS.put(label, new Step(label, stage, time));
            add(new Event(id, KIND_STEP, time, label + " · " + stage, "", 0));
        });
    }

    static void toolOutput(String characterId, String tool, String args, String output, boolean failed) {
        if (!active) return;
        final String label = label(characterId);
        final long time = System.currentTimeMillis();
        final long id = IDS.incrementAndGet();
        // Empty or "{}" arguments leave out the parameter line, so only the output line remains.
        String detail = (args == null || args.isEmpty() || "{}".equals(args) ? "" : "参数：" + args + "\n")
                + "输出：" + (output == null ? "" : output);
        main().post(() -> {
            Event event = new Event(id, KIND_TOOL, time, label + " · 工具 " + tool, clip(detail), 0);
            event.failed = failed;
            add(event);
        });
    }

    static void error(String characterId, String title, String detail) {
        if (!active) return;
        // A null id leaves out the label prefix entirely.
        String label = characterId == null ? "" : label(characterId) + " · ";
        final long time = System.currentTimeMillis(), id = IDS.incrementAndGet();
        main().post(() -> {
            Event event = new Event(id, KIND_ERROR, time, label + title, clip(detail), 0);
            event.failed = true;
            add(event);
        });
    }

    /**
     * These return copies, so callers can iterate them while the live collections change.
     */
    static List<Event> events() { return new ArrayList<>(EVENTS); }
    static List<Event> pendingRequests() { return new ArrayList<>(PENDING.values()); }
    static List<Step> steps() { return new ArrayList<>(STEPS.values()); }

    static void clearEvents() {
        // In-flight requests are kept so that their finish can still be shown.
        EVENTS.clear(); EVENTS.addAll(PENDING.values()); notifyChanged();
    }

    private static void add(Event event) {
        if (!active) return;
        EVENTS.addLast(event);
        while (EVENTS.size() > MAX_EVENTS) PENDING.remove(EVENTS.removeFirst().id);
        notifyChanged();
    }

    private static void notifyChanged() {
        if (notifyScheduled) return;
        notifyScheduled = true;
        main().post(() -> {
            // The flag is reset before listeners run, so any change they make queues a fresh
            // notification.
            notifyScheduled = false;
            for (Listener listener : LISTENERS) listener.onMonitorChanged();
        });
    }

    /**
     * The first result is cached until monitoring is switched off. If no named character matches,
     * or the store lookup throws, the id is cut to 8 characters; "abcdef123456" becomes
     * "abcdef12".
     */
    private static String label(String id) {
        if (id == null || id.isEmpty()) return "系统";
        String cached = NAMES.get(id);
        if (cached != null) return cached;
        String value = id.length() > 8 ? id.substring(0, 8) : id;
        Context context = appContext;
        if (context != null) {
            try {
                for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
                    if (id.equals(character.id) && character.name != null && !character.name.isEmpty()) {
                        value = character.name; break;
                    }
                }
            } catch (Exception ignored) {}
        }
        NAMES.put(id, value);
        return value;
    }

    private static String clip(String value) {
        if (value == null) return "";
        if (value.length() <= MAX_DETAIL_CHARS) return value;
        // A 12005-character value keeps its first 12000 characters plus the truncation marker.
        return value.substring(0, MAX_DETAIL_CHARS) + "…（已截断）";
    }
}
