package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Which characters float over other apps while this app is in the background. */
final class CharacterFloatSettings {
    private static final String PREFS = "character_floats";
    private static final String KEY_ENABLED = "enabled_ids";

    private CharacterFloatSettings() {
    }

    static boolean isEnabled(Context context, String characterId) {
        return characterId != null && enabledIds(context).contains(characterId);
    }

    static void setEnabled(Context context, String characterId, boolean enabled) {
        if (context == null || characterId == null || characterId.isEmpty()) return;
        Set<String> ids = enabledIds(context);
        boolean changed = enabled ? ids.add(characterId) : ids.remove(characterId);
        if (changed) prefs(context).edit().putStringSet(KEY_ENABLED, ids).apply();
    }

    /** A copy, so callers may change it freely. */
    static Set<String> enabledIds(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_ENABLED, new HashSet<>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
