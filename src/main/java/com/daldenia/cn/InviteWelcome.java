package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the invitation result that a completed registration returns, so the main screen can greet
 * the new user with it once. Registrations without an invitation leave nothing behind.
 */
final class InviteWelcome {
    private static final String PREFS = "invite_welcome";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SAVED_AT = "saved_at";

    private InviteWelcome() {
    }

    /** {@code data} is the registration reply's data object; its {@code invite} object is kept. */
    static void remember(Context context, JSONObject data) {
        if (context == null || data == null) return;
        JSONObject invite = data.optJSONObject("invite");
        if (invite == null || invite.length() == 0) return;
        prefs(context).edit()
                .putString(KEY_PENDING, invite.toString())
                .putInt(KEY_USER_ID, data.optInt("user_id", 0))
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
