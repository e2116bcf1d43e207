/*
 * Keeps the developer-options unlock flag in app-wide preferences under a versioned key. Reads
 * look only at the newer key, and every write also deletes the older one.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores whether the developer options are unlocked. */
final class DevOptions {

    private static final String PREFERENCES_NAME = "dev_options";
    private static final String KEY_UNLOCKED = "unlocked_v2";
    private static final String KEY_UNLOCKED_OLD = "unlocked";

    private DevOptions() {}

    static boolean isUnlocked(Context context) {
        return preferences(context).getBoolean(KEY_UNLOCKED, false);
    }

    /**
     * The write goes through apply, so it is stored asynchronously.
     */
    static void setUnlocked(Context context, boolean unlocked) {
        preferences(context).edit()
                .putBoolean(KEY_UNLOCKED, unlocked)
                .remove(KEY_UNLOCKED_OLD)
                .apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
