/*
 * Estimates token counts for text and keeps a per-character correction ratio in SharedPreferences.
 * estimate() gives the raw count, estimateMessage() adds the fixed overhead, and calibrated()
 * scales a raw count by ratio(). calibrate() folds an observed actual/raw ratio into the stored
 * value by exponential moving average, clamped to 0.5–2.0; nextRatio() applies the same rule
 * without storage. format() turns a count into a short label.
 */
package com.daldenia.cn;

import android.content.SharedPreferences;

/**
 * Token 估算：CJK 一字一 token，非 CJK 按 UTF-8 字节/4 向上取整，另加每条消息的固定开销。
 * 按角色保存校准比例，用实际用量做 EMA 更新。
 */
final class TokenEstimator {
    /** 单条消息的固定开销。 */
    static final int MESSAGE_OVERHEAD = 4;

    /**
     * One preferences file for all characters, one float per key "ratio_<id>".
     */
    private static final String PREFS = "token_estimator";
    /**
     * Weight of each new observation in the moving average.
     */
    private static final float ALPHA = 0.2f;
    private static final float MIN_RATIO = 0.5f;
    private static final float MAX_RATIO = 2.0f;

    private TokenEstimator() {
    }

    /** 原始估算：CJK 1 token/字 + 其余 UTF-8 字节/4 向上取整（不含消息开销）。*/
    static int estimate(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int cjk = 0;
        long nonCjkBytes = 0;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            // codePointAt yields one code point for a surrogate pair, so a supplementary character
            // costs 4 bytes.
            index += Character.charCount(codePoint);
            if (isCjk(codePoint)) {
                cjk++;
            } else {
                nonCjkBytes += utf8Length(codePoint);
            }
        }
        // Adding 3 rounds up: "hello" has 5 bytes, giving 2; "你好ab" gives 2 + 1 = 3.
        return cjk + (int) ((nonCjkBytes + 3) / 4);
    }

    /** 单条消息总数：原始估算 + 消息开销。*/
    static int estimateMessage(String text) {
        return estimate(text) + MESSAGE_OVERHEAD;
    }

    /** 读取角色的校准比例（缺省 1.0）。*/
    static float ratio(android.content.Context context, long characterId) {
        // A null context or a non-positive id gives 1.0; stored values are clamped on read.
        if (context != null && characterId > 0) {
            return clampRatio(prefs(context).getFloat(key(characterId), 1f));
        }
        return 1f;
    }

    /** 校准后的估算：raw × ratio。*/
    static int calibrated(android.content.Context context, long characterId, int raw) {
        return Math.round(raw * ratio(context, characterId));
    }

    /** 用实际用量更新角色的校准比例（EMA）。*/
    static void calibrate(android.content.Context context, long characterId, int rawEstimate, int actual) {
        if (context == null || characterId <= 0 || rawEstimate <= 0 || actual <= 0) {
            return;
        }
        // With a stored 1.0, actual 150 and raw 100 give observed 1.5, and the next ratio is 1.0 +
        // 0.2 × 0.5 = 1.1.
        float observed = actual / (float) rawEstimate;
        if (observed < 0.2f || observed > 5f) {
            return; // 离谱的观测值不计入
        }
        SharedPreferences prefs = prefs(context);
        // NaN marks "no ratio yet", and then the first observation is stored as is.
        float current = prefs.getFloat(key(characterId), Float.NaN);
        float next = Float.isNaN(current) ? observed : current + ALPHA * (observed - current);
        prefs.edit().putFloat(key(characterId), clampRatio(next)).apply();
    }

    /** 纯计算的下一比例：EMA 后钳到允许范围内（无 android 依赖）。*/
    static float nextRatio(float current, int rawEstimate, int actual) {
        float observed = actual / (float) rawEstimate;
        return clampRatio(Float.isNaN(current) ? observed : current + ALPHA * (observed - current));
    }

    private static float clampRatio(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1f;
        }
        return Math.max(MIN_RATIO, Math.min(MAX_RATIO, value));
    }

    private static String key(long characterId) {
        return "ratio_" + characterId;
    }

    private static SharedPreferences prefs(android.content.Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    /** 用量文案："≈ N"（<1000 原数）/ "≈ X.XK"（<100000）/ "≈ NK"（≥100000）。*/
    static String format(int tokens) {
        if (tokens < 1000) {
            return "≈ " + Math.max(0, tokens);
        }
        if (tokens < 100_000) {
            // 1500 gives "≈ 1.5K" and 2000 gives "≈ 2K". 99 960 rounds to "≈ 100.0K", which
            // becomes "≈ 100K".
            return String.format(java.util.Locale.ROOT, "≈ %.1fK", tokens / 1000f).replace(".0K", "K");
        }
        // 123 456 gives "≈ 123K".
        return "≈ " + Math.round(tokens / 1000f) + "K";
    }

    /** 按一字一 token 计的 CJK 区间。*/
    static boolean isCjk(int codePoint) {
        return (codePoint >= 0x2E80 && codePoint <= 0x9FFF)
                || (codePoint >= 0xAC00 && codePoint <= 0xD7AF)
                || (codePoint >= 0xF900 && codePoint <= 0xFAFF)
                || (codePoint >= 0xFE30 && codePoint <= 0xFE4F)
                || (codePoint >= 0xFF00 && codePoint <= 0xFFEF);
    }

    private static int utf8Length(int codePoint) {
        if (codePoint < 0x80) {
            return 1;
        }
        if (codePoint < 0x800) {
            return 2;
        }
        if (codePoint < 0x10000) {
            return 3;
        }
        return 4;
    }
}
