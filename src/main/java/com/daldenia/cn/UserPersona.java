package com.daldenia.cn;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;

/**
 * How the user introduces themselves to one character: a custom intro kept in that character's
 * settings, or, without one, the global intro from ProfileStore.
 */
final class UserPersona {
    private static final String KEY = "user_persona";

    private UserPersona() {
    }

    static boolean isCustom(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) return false;
        return AppStorage.readCharacterSettings(context, characterId).has(KEY);
    }

    static String customText(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) return "";
        return AppStorage.readCharacterSettings(context, characterId).optString(KEY, "");
    }

    /** The intro the character sees: the custom one when set, otherwise the global one. */
    static String effective(Context context, String characterId) {
        return isCustom(context, characterId)
                ? customText(context, characterId) : ProfileStore.getUserSetting(context);
    }

    /** Saves the custom intro as given, without the editor's length cap. */
    static void saveCustomTextUnclipped(Context context, String characterId, String text)
            throws IOException {
        synchronized (AppStorage.class) {
            JSONObject settings = AppStorage.readCharacterSettings(context, characterId);
            try {
                settings.put(KEY, text == null ? "" : text);
            } catch (Exception e) {
                throw new IOException("Unable to write user persona", e);
            }
            AppStorage.writeCharacterSettings(context, characterId, settings);
        }
    }
}
