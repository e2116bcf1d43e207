/*
 * Keeps a per-message usage average and its sample count both in memory and in shared preferences.
 * warm loads the stored pair once. messagesLeft divides the remaining units by the average.
 * onRound folds each qualifying round into the average under the class lock, then writes both
 * values back with an asynchronous apply.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每条消息平均消耗多少额度（用量单位），由本地账本的成功轮滚动算出，
 * 用来把剩余额度换算成“约可再聊多少条”。
 *
 * <p>{@link UsageMeterController.Usage#parse} 没有 Context，所以均值先由 {@link #warm} 读进内存。
 */
final class UsageAverage {
    private static final String PREFS = "usage_average";
    private static final String KEY_AVERAGE = "average";
    private static final String KEY_SAMPLES = "samples";
    /** 样本少于这个数时均值还不可靠，按未知处理。 */
    private static final int MIN_SAMPLES = 5;
    /** 前 20 轮取算术平均，之后按 1/20 的权重滑动，跟上最近的聊天习惯。 */
    private static final int WINDOW = 20;

    /**
     * -1 marks an unknown average; volatile lets messagesLeft read it without taking the lock.
     */
    private static volatile double average = -1d;
    private static volatile int samples;
    private static volatile boolean warmed;

    private UsageAverage() {
    }

    static void warm(Context context) {
        if (warmed || context == null) return;
        SharedPreferences prefs = prefs(context);
        synchronized (UsageAverage.class) {
            // Checked again under the lock, so two threads that both passed the first check load
            // the preferences only once.
            if (warmed) return;
            average = prefs.getFloat(KEY_AVERAGE, -1f);
            samples = prefs.getInt(KEY_SAMPLES, 0);
            warmed = true;
        }
    }

    /** 剩余额度还够聊几条；均值未知时返回 -1。 */
    static long messagesLeft(long remainingTokens) {
        double perMessage = average;
        // Example: with 4 samples no estimate is given, even if an average is stored.
        if (samples < MIN_SAMPLES || perMessage <= 0d) return -1L;
        if (remainingTokens <= 0L) return 0L;
        // Example: 1000 remaining units at an average of 300 gives floor(3.33) = 3; 100 remaining
        // gives 0, which is raised to 1 because some quota is still left.
        return Math.max(1L, (long) Math.floor(remainingTokens / perMessage));
    }

    /** 在账本写线程上调用：只计成功、非语音、未中止且有用量的轮。 */
    static void onRound(Context context, UsageLogStore.Round round) {
        if (context == null || round == null || !round.success || round.interrupted
                || round.isSpeech()) {
            return;
        }
        long units = round.usageUnits(context);
        if (units <= 0L) return;
        // The stored values are loaded first so the update builds on the persisted history rather
        // than on the -1 default.
        warm(context);
        synchronized (UsageAverage.class) {
            int count = samples;
            double current = average;
            double next;
            // A missing or non-positive average restarts the history with this round as its only
            // sample.
            if (count <= 0 || current <= 0d) {
                next = units;
                count = 1;
            } else if (count < WINDOW) {
                // Example: an average of 100 over 3 samples plus a round of 200 gives (300 + 200)
                // / 4 = 125 with 4 samples.
                next = (current * count + units) / (count + 1);
                count++;
            } else {
                // At 20 samples the count stops growing; example: an average of 100 and a round of
                // 300 gives 100 + 200 / 20 = 110.
                next = current + (units - current) / WINDOW;
            }
            average = next;
            samples = count;
            // Written inside the lock so the stored pair matches the in-memory pair; the average
            // is narrowed to float for storage.
            prefs(context).edit()
                    .putFloat(KEY_AVERAGE, (float) next)
                    .putInt(KEY_SAMPLES, count)
                    .apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
