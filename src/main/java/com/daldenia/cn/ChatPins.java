/*
 * Keeps, for each chat key, the time the chat was pinned in a private preferences file. A stored
 * positive timestamp means pinned, and removing the key unpins it.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 聊天置顶：用 SharedPreferences 记录每个聊天被置顶的时间。
 */
final class ChatPins {
    private static final String PREFS = "chat_pins";

    private ChatPins() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 这个聊天是什么时候被置顶的（没置顶就返回 0）。 */
    static long pinnedAt(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    static boolean isPinned(Context context, String key) {
        return pinnedAt(context, key) > 0L;
    }

    /** 切换置顶。返回切换之后是不是“置顶中了”。 */
    static boolean toggle(Context context, String key) {
        // An unpinned chat toggled once returns true; toggling it again removes the key and
        // returns false.
        boolean pinned = isPinned(context, key);
        if (pinned) {
            prefs(context).edit().remove(key).apply();
        } else {
            // The current time doubles as the pinned flag, since it is always above 0.
            prefs(context).edit().putLong(key, System.currentTimeMillis()).apply();
        }
        return !pinned;
    }

    /** 群聊的置顶 key。 */
    static String groupKey(long groupId) {
        // Group 42 yields "group:42".
        return "group:" + groupId;
    }

    /** 把一个置顶记录清掉。 */
    static void forget(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
