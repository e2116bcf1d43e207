package com.daldenia.cn;

import java.util.Calendar;

/** 聊天时间分隔条：与上一条相隔五分钟以上或跨天时显示。 */
final class ChatTimeDivider {
    private static final long GAP_MS = 5 * 60 * 1000L;

    private ChatTimeDivider() {}

    /**
     * previous is the timestamp of the last shown message, 0 before the first one. Messages
     * without a timestamp never get a divider.
     */
    static boolean needed(long previous, long timestamp) {
        if (timestamp <= 0) return false;
        if (previous <= 0) return true;
        if (Math.abs(timestamp - previous) >= GAP_MS) return true;
        return !sameDay(previous, timestamp);
    }

    private static boolean sameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
