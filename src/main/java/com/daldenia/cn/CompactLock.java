/*
 * Tracks a per-dialogue compaction lock that other screens read. The deadline and turn count are
 * persisted in SharedPreferences under a key made from the user id and the dialogue id, while the
 * current stage and the last outcome live only in memory maps. lock starts the lock in the
 * preparing stage, stage advances it, and unlock ends it and can leave an outcome that takeOutcome
 * reads once. Expiry is noticed lazily: whenever remainingMs sees a past deadline, it clears the
 * lock and reports an unlock. Every change is posted to listeners on the main thread, and
 * awaitUnlocked lets background threads block until the lock ends.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** 整理前情提要面板的跨界面状态：阶段、剩余时间、完成结果。 */
final class CompactLock {
    static final String STAGE_PREPARING = "preparing";
    static final String STAGE_COMPACTING = "compacting";
    static final String STAGE_WRITING = "writing";

    interface Listener { void onCompactLockChanged(String dialogueId, boolean locked, int turns, String stage); }

    private static final String PREFS = "compact_lock";
    /**
     * Upper bound on any lock, and on how long awaitUnlocked waits.
     */
    private static final long MAX_LOCK_MS = 5 * 60_000L;
    /**
     * A copy-on-write set, so a listener may remove itself during a callback without breaking the
     * iteration.
     */
    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    private static final Map<String, String> STAGES = new ConcurrentHashMap<>();
    private static final Map<String, String> OUTCOMES = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private CompactLock() {}

    static void addListener(Listener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    private static String key(Context context, String dialogueId) {
        // Including the user id keeps locks of different accounts apart on the same dialogue.
        return AuthSession.getUserId(context) + ":" + dialogueId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void lock(Context context, String dialogueId, long maxDuration, int turns) {
        if (context == null || dialogueId == null) return;
        String key = key(context, dialogueId);
        // The duration is clamped to 5 s to 5 min: 1000 ms becomes 5000 ms, and 10 minutes becomes
        // 5 minutes.
        long until = System.currentTimeMillis() + Math.max(5_000L, Math.min(maxDuration, MAX_LOCK_MS));
        prefs(context).edit()
            .putLong(key + "|until", until)
            .putInt(key + "|count", Math.max(0, turns))
            .apply();
        STAGES.put(key, STAGE_PREPARING);
        notifyChanged(dialogueId, true, turns, STAGE_PREPARING);
    }

    static void stage(Context context, String dialogueId, String stage) {
        // Ignored when the dialogue is not locked. An expired lock is cleared as a side effect of
        // this check.
        if (!isLocked(context, dialogueId)) return;
        String key = key(context, dialogueId);
        STAGES.put(key, stage);
        notifyChanged(dialogueId, true, count(context, dialogueId), stage);
    }

    static void unlock(Context context, String dialogueId) {
        unlock(context, dialogueId, "");
    }

    static void unlock(Context context, String dialogueId, String outcome) {
        if (context == null || dialogueId == null) return;
        String key = key(context, dialogueId);
        // A null or empty outcome drops any outcome left from an earlier run.
        if (outcome != null && !outcome.isEmpty()) OUTCOMES.put(key, outcome);
        else OUTCOMES.remove(key);
        prefs(context).edit().remove(key + "|until").remove(key + "|count").apply();
        STAGES.remove(key);
        notifyChanged(dialogueId, false, 0, "");
    }

    static boolean isLocked(Context context, String dialogueId) {
        return remainingMs(context, dialogueId) > 0;
    }

    /** 剩余锁定时间；已过期的锁在这里清除并通知解锁。 */
    static long remainingMs(Context context, String dialogueId) {
        if (context == null || dialogueId == null) return 0;
        String key = key(context, dialogueId);
        SharedPreferences preferences = prefs(context);
        long until = preferences.getLong(key + "|until", 0L);
        if (until <= 0) return 0;
        long remaining = until - System.currentTimeMillis();
        // An expired lock is cleaned up here just as in unlock, but any stored outcome is left in
        // place.
        if (remaining <= 0) {
            preferences.edit().remove(key + "|until").remove(key + "|count").apply();
            STAGES.remove(key);
            notifyChanged(dialogueId, false, 0, "");
            return 0;
        }
        return remaining;
    }

    /** 读取并清除一次完成结果。 */
    static String takeOutcome(Context context, String dialogueId) {
        if (context == null || dialogueId == null) return "";
        String outcome = OUTCOMES.remove(key(context, dialogueId));
        return outcome == null ? "" : outcome;
    }

    static int count(Context context, String dialogueId) {
        if (context == null || dialogueId == null) return 0;
        return prefs(context).getInt(key(context, dialogueId) + "|count", 0);
    }

    static String stage(Context context, String dialogueId) {
        if (context == null || dialogueId == null) return STAGE_PREPARING;
        String stage = STAGES.get(key(context, dialogueId));
        return stage == null ? STAGE_PREPARING : stage;
    }

    static void awaitUnlocked(Context context, String dialogueId) {
        // Never blocks the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        long remaining = remainingMs(context, dialogueId);
        if (remaining <= 0) return;
        // The wait is bounded by the remaining time (at most 5 min) plus 1 s. It polls every 500
        // ms, and each poll can also expire the lock.
        long deadline = System.currentTimeMillis() + Math.min(remaining, MAX_LOCK_MS) + 1_000;
        NetworkMonitor.step(dialogueId, "正在整理前情提要：这一轮顺延到整理完成后");
        while (isLocked(context, dialogueId) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void notifyChanged(String dialogueId, boolean locked, int turns, String stage) {
        // Nothing is posted when there are no listeners. Listeners read the set when the runnable
        // runs, not when it is posted.
        if (LISTENERS.isEmpty()) return;
        MAIN.post(() -> {
            for (Listener listener : LISTENERS) listener.onCompactLockChanged(dialogueId, locked, turns, stage);
        });
    }
}
