package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides once, on the first start of a version that has it, whether this install is new or was
 * upgraded from an earlier version ("legacy"). New installs start with the chat tools on; legacy
 * installs keep the old default of tools off until the user turns them on.
 */
final class FirstRunDefaults {
    private static final String PREFS = "first_run_defaults";
    private static final String KEY_RESOLVED = "resolved";
    private static final String KEY_LEGACY = "legacy";
    /** Preference files that only an install which has already run can hold. */
    private static final String[] EARLIER_PREFS = {
            "auth_session", "plugin_settings", "character_index", "local_profile", "app_storage"
    };

    private FirstRunDefaults() {
    }

    /** Must run before anything else writes preferences, so earlier data is told apart from ours. */
    static void resolve(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_RESOLVED, false)) return;
        // commit() so the answer is on disk before the first PluginSettings read.
        prefs.edit()
                .putBoolean(KEY_RESOLVED, true)
                .putBoolean(KEY_LEGACY, hasEarlierData(context))
                .commit();
    }

    static boolean legacy(Context context) {
        return prefs(context).getBoolean(KEY_LEGACY, false);
    }

    /** Default state of a tool the user has not switched yet. */
    static boolean pluginDefault(Context context) {
        return !legacy(context);
    }

    private static boolean hasEarlierData(Context context) {
        Context app = context.getApplicationContext();
        for (String name : EARLIER_PREFS) {
            if (!app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().isEmpty()) return true;
        }
        return new java.io.File(app.getFilesDir(), "user_data").isDirectory();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
