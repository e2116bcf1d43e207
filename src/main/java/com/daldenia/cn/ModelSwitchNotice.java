/*
 * Holds at most one pending switch message per work id in a concurrent map. post replaces any
 * earlier message. take keeps returning the text for SHOW_MS after its first call, drops a message
 * that was never taken within STALE_MS of posting, and removes the entry once either window
 * passes. Timing uses elapsedRealtime, so wall-clock changes do not shift the windows.
 */
package com.daldenia.cn;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单次性的"模型已切换"提示，按会话存放。
 */
final class ModelSwitchNotice {

    /** 提示从首次显示起的显示时长。 */
    static final long SHOW_MS = 6000L;

    /** 发出后两分钟内没被显示过：静默丢弃。 */
    private static final long STALE_MS = 120_000L;

    /**
     * shownAt of 0 means the message has not been taken yet. It is read and written only while
     * holding the entry's lock.
     */
    private static final class Entry {
        final String text;
        final long postedAt;
        long shownAt;

        Entry(String text, long postedAt) {
            this.text = text;
            this.postedAt = postedAt;
        }
    }

    /** 按会话 id 存放。 */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ModelSwitchNotice() {}

    /** 只记提示文本；id 或文本为空时忽略。 */
    static void post(String workId, String text) {
        if (workId == null || workId.isEmpty() || text == null || text.trim().isEmpty()) {
            return;
        }
        // A new post resets both timers, even when the text is the same.
        ENTRIES.put(workId, new Entry(text.trim(), SystemClock.elapsedRealtime()));
    }

    /**
     * 仍在显示期：返回文本（每次都返回，消费方可以安全地无脑拼接）；
     * 显示期结束或从未被显示：返回空串并移除——此后提示绝不再出现。
     */
    static String take(String workId) {
        if (workId == null) {
            return "";
        }
        Entry entry = ENTRIES.get(workId);
        if (entry == null) {
            return "";
        }
        long now = SystemClock.elapsedRealtime();
        // 显示期从第一次显示算起，而不是从发出算起。
        synchronized (entry) {
            // Example: posted at t, first taken at t+10 s. Takes return the text until t+16 s, and
            // the next take after that removes the entry. If the first take comes after t+120 s,
            // the entry is dropped instead.
            if (entry.shownAt == 0L) {
                if (now - entry.postedAt > STALE_MS) {
                    // The two-argument remove deletes only this exact entry, so a newer post under
                    // the same id survives.
                    ENTRIES.remove(workId, entry);
                    return "";
                }
                entry.shownAt = now;
            } else if (now - entry.shownAt > SHOW_MS) {
                ENTRIES.remove(workId, entry);
                return "";
            }
            return entry.text;
        }
    }
}
