/*
 * Stores one thinking level per character id in its own SharedPreferences file. put adds that
 * level as "thinking_level" to a request JSON, but only when the model catalogue marks the chosen
 * model as supporting thinking. Every read and write passes through normalize, so anything other
 * than low, medium or high becomes high.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

// Per-character thinking level, sent with requests for models that support thinking.
final class ThinkingLevel {
    static final String LOW = "low";
    static final String MEDIUM = "medium";
    static final String HIGH = "high";
    static final String DEFAULT = HIGH;
    static final String[] ALL = { LOW, MEDIUM, HIGH };

    private static final String PREFS = "thinking_level";

    private ThinkingLevel() {
    }

    static boolean supported(Context context, long modelId) {
        ModelCatalog.Model model = ModelCatalog.find(context, modelId);
        return model != null && model.thinking;
    }

    static String normalize(String level) {
        // A null or unknown value, e.g. "max", returns DEFAULT.
        if (LOW.equals(level) || MEDIUM.equals(level) || HIGH.equals(level)) {
            return level;
        }
        return DEFAULT;
    }

    static String get(Context context, String characterId) {
        // Without a context or a non-empty character id, the default is returned without reading
        // preferences.
        if (context == null || characterId == null || characterId.isEmpty()) {
            return DEFAULT;
        }
        return normalize(prefs(context).getString(characterId, DEFAULT));
    }

    static void set(Context context, String characterId, String level) {
        if (context == null || characterId == null || characterId.isEmpty()) {
            return;
        }
        prefs(context).edit().putString(characterId, normalize(level)).apply();
    }

    static void put(Context context, String characterId, long modelId, JSONObject json) {
        // A missing JSON, an unknown model or one without thinking leaves the request unchanged.
        if (json == null || !supported(context, modelId)) {
            return;
        }
        try {
            json.put("thinking_level", get(context, characterId));
        } catch (Exception ignored) {
            // JSONObject.put cannot realistically fail here.
        }
    }

    static int labelRes(String level) {
        // Any string other than low or medium, including unnormalised ones, gets the high label.
        if (LOW.equals(level)) {
            return R.string.thinking_level_low;
        }
        if (MEDIUM.equals(level)) {
            return R.string.thinking_level_medium;
        }
        return R.string.thinking_level_high;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
