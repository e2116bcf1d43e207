package com.daldenia.cn;

import android.content.Context;

/** The per-character switch of the character wiki (角色档案), kept in the character's settings. */
final class WikiArchive {
    static final String KEY = "wiki_enabled";

    private WikiArchive() {
    }

    static boolean isEnabled(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) return false;
        return AppStorage.readCharacterSettings(context, characterId).optBoolean(KEY, true);
    }
}
