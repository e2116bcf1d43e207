/*
 * Keeps the signed-in user's session token, username and numeric id in a private preferences file,
 * and a non-empty token is what counts as signed in. Saving a session also schedules background
 * inbox pulls. Clearing it signs out of group room sync, wipes the file and cancels those pulls.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthSession {
    private static final String PREFERENCES_NAME = "auth_session";
    private static final String KEY_TOKEN = "session_token";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_USER_ID = "user_id";

    private AuthSession() {
    }

    public static boolean isSignedIn(Context context) {
        // An empty or absent token both read as signed out.
        return !preferences(context).getString(KEY_TOKEN, "").isEmpty();
    }

    public static void save(Context context, String token, String username, int userId) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // values at once.
        preferences(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USERNAME, username)
                .putInt(KEY_USER_ID, userId)
                .apply();
        // 登录后排定信箱的后台拉取。
        InboxPullWorker.ensureScheduled(context);
    }

    public static String getUsername(Context context) {
        return preferences(context).getString(KEY_USERNAME, "");
    }

    public static String getSessionToken(Context context) {
        return preferences(context).getString(KEY_TOKEN, "");
    }

    public static int getUserId(Context context) {
        // 0 when no user id has been saved.
        return preferences(context).getInt(KEY_USER_ID, 0);
    }

    public static void clear(Context context) {
        // Group room sync is signed out before the stored session is erased.
        GroupRoomSync.signOut();
        // Removes every key in this file, not just the three written by save().
        preferences(context).edit().clear().apply();
        // 退出后撤掉信箱的后台拉取，重新登录时再排。
        InboxPullWorker.cancel(context);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
