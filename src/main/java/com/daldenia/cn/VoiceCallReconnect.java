/*
 * Retries busy-coded connections only on attempts 1 to 4; delayMs clamps attempt to 1–5, giving
 * 1.5, 3, 5, 8 or 12 seconds.
 */
package com.daldenia.cn;

/** Retry policy for busy voice call connections. */
final class VoiceCallReconnect {
    private VoiceCallReconnect() {}

    static boolean retryBusy(int attempt, String code) {
        return attempt > 0 && attempt < 5 && ("voice_call_busy".equals(code)
                || "busy".equals(code));
    }

    static long delayMs(int attempt) {
        return new long[]{0, 1500, 3000, 5000, 8000, 12000}[Math.max(1, Math.min(attempt, 5))];
    }
}
