/*
 * Adds the usage units of successful non-speech rounds into a 24-slot hourly ring, kept as a JSON
 * array in shared preferences together with the newest hour seen. Each call reads the ring under
 * the class lock, clears the hours skipped since the last write, adds the round and writes
 * everything back.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * 用量节奏：按小时累计最近 24 小时成功轮的用量单位，
 * 存成 24 格环形数组（下标 = 小时序号 % 24）。
 */
final class UsagePace {
    private static final String PREFS = "usage_pace";
    private static final String KEY_HOURS = "hours";
    private static final String KEY_LAST_HOUR = "last_hour";
    private static final long HOUR_MS = 60L * 60L * 1000L;

    private UsagePace() {
    }

    /** 在账本写线程上调用。 */
    static void onRound(Context context, UsageLogStore.Round round) {
        if (context == null || round == null || !round.success || round.isSpeech()) return;
        long units = round.usageUnits(context);
        if (units <= 0L) return;
        // Hours since the epoch; a negative start time counts as 0.
        long hour = Math.max(0L, round.startedAt) / HOUR_MS;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (UsagePace.class) {
            long[] buckets = new long[24];
            // On first use the last hour defaults to this round's hour, so no slots are cleared.
            long lastHour = prefs.getLong(KEY_LAST_HOUR, hour);
            try {
                JSONArray stored = new JSONArray(prefs.getString(KEY_HOURS, "[]"));
                // Unreadable or short stored data leaves the remaining slots at 0.
                for (int i = 0; i < 24 && i < stored.length(); i++) buckets[i] = stored.optLong(i);
            } catch (Exception ignored) {
            }
            // 一轮晚于已记录的最新小时：中间空过的小时清零；早于 24 小时前的轮不计。
            if (hour > lastHour) {
                // The h - lastHour <= 24 bound stops after one lap; example: lastHour 10 and hour
                // 100 clears hours 11 through 34, each slot once, instead of looping 90 times.
                for (long h = lastHour + 1; h <= hour && h - lastHour <= 24; h++) {
                    buckets[(int) (h % 24)] = 0L;
                }
                lastHour = hour;
            } else if (lastHour - hour >= 24) {
                // Example: lastHour 50 and a round at hour 26 differ by 24, so slot 2 already
                // belongs to hour 50 and the round is dropped.
                return;
            }
            // A round inside the window but older than lastHour still adds to its own hour's slot.
            buckets[(int) (hour % 24)] += units;
            JSONArray out = new JSONArray();
            for (long value : buckets) out.put(value);
            prefs.edit().putString(KEY_HOURS, out.toString()).putLong(KEY_LAST_HOUR, lastHour).apply();
        }
    }
}
