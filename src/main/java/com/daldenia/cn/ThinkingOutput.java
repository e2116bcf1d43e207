/*
 * Stores per-character "thinking" toggles in shared preferences and keeps extracted thinking text
 * in a bounded on-disk JSON cache keyed by caller-supplied strings. Callers pull text out of a
 * response with fromResponse or fromData, can merge two pieces with join, then store it with put
 * and read it back with get or has. The cache is one static map, loaded from disk on first use and
 * reused for the rest of the process. Every read or write of it runs under a single lock, and each
 * change rewrites the whole file.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThinkingOutput {
    /**
     * The cap on join's output; anything longer is cut to this many characters plus an ellipsis.
     */
    static final int MAX_CHARS = 20_000;
    /**
     * Upper bound on cached entries; put evicts the oldest-written keys beyond this.
     */
    static final int MAX_ENTRIES = 400;

    private static final String PREFS = "thinking_output";
    private static final String KEY_ENABLED = "enabled:";
    private static final String FILE = "thinking_output.json";
    /**
     * Guards the static cache and file writes; load and save are only called while holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * Null until the first load; afterwards the same map is returned and mutated in place, so
     * later edits never re-read the file.
     */
    private static LinkedHashMap<String, String> cache;

    private ThinkingOutput() {}

    static boolean enabled(Context context, String characterId) {
        if (context == null || characterId == null || characterId.isEmpty()) return false;
        // The preference key is the prefix plus the id, and a character with no stored flag counts
        // as disabled.
        return prefs(context).getBoolean(KEY_ENABLED + characterId, false);
    }

    static void setEnabled(Context context, String characterId, boolean enabled) {
        if (context == null || characterId == null || characterId.isEmpty()) return;
        prefs(context).edit().putBoolean(KEY_ENABLED + characterId, enabled).apply();
    }

    static boolean characterUsesGemini(Context context, String characterId) {
        if (context == null || characterId == null) return false;
        // The first summary with a matching id decides; an unknown id yields false.
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
            if (characterId.equals(summary.id)) return modelIsGemini(context, summary.modelId);
        }
        return false;
    }

    static boolean modelIsGemini(Context context, long modelId) {
        ModelCatalog.Model model = ModelCatalog.find(context, modelId);
        return model != null && model.isGemini();
    }

    static boolean shouldRequest(Context context, String characterId, long modelId) {
        return enabled(context, characterId);
    }

    static String fromData(JSONObject data) {
        JSONObject value = data == null ? null : data.optJSONObject("thinking");
        if (value == null) return "";
        // A non-blank top-level "text" wins outright and segments are ignored.
        String direct = value.optString("text", "").trim();
        if (!direct.isEmpty()) return direct;
        JSONArray segments = value.optJSONArray("segments");
        StringBuilder builder = new StringBuilder();
        for (int index = 0; segments != null && index < segments.length(); index += 1) {
            JSONObject segment = segments.optJSONObject(index);
            // Missing or blank segments are skipped, so no empty paragraphs are produced; for
            // segments "a", " ", "b " the result is "a\n\nb".
            if (segment == null || segment.optString("text").trim().isEmpty()) continue;
            if (builder.length() > 0) builder.append("\n\n");
            builder.append(segment.optString("text").trim());
        }
        return builder.toString();
    }

    static String fromResponse(JSONObject response) {
        return fromData(response == null ? null : response.optJSONObject("data"));
    }

    static String join(String first, String second) {
        String left = first == null ? "" : first.trim();
        String right = second == null ? "" : second.trim();
        // Both sides are trimmed first, so join(" a ", null) gives "a" and join("a", "b") gives
        // "a\n\nb".
        String combined = left.isEmpty() ? right : right.isEmpty() ? left : left + "\n\n" + right;
        // The result can be MAX_CHARS + 1 characters long because the ellipsis is appended after
        // the cut.
        return combined.length() > MAX_CHARS ? combined.substring(0, MAX_CHARS) + "…" : combined;
    }

    static void put(Context context, String cacheKey, String text) {
        // Blank text is never stored, which lets has treat an empty get result as absent.
        if (context == null || cacheKey == null || cacheKey.isEmpty() || text == null || text.trim().isEmpty()) return;
        synchronized (LOCK) {
            LinkedHashMap<String, String> values = load(context);
            // Removing before re-inserting moves an existing key to the end of insertion order, so
            // rewriting a key makes it newest.
            values.remove(cacheKey);
            values.put(cacheKey, text.trim());
            Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
            // Eviction walks from the front, the oldest-written end; with 400 entries, adding a
            // new key makes 401 and removes exactly the first one.
            while (values.size() > MAX_ENTRIES && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
            save(context, values);
        }
    }

    static String get(Context context, String cacheKey) {
        if (context == null || cacheKey == null || cacheKey.isEmpty()) return "";
        synchronized (LOCK) {
            String value = load(context).get(cacheKey);
            return value == null ? "" : value;
        }
    }

    static boolean has(Context context, String cacheKey) {
        return !get(context, cacheKey).isEmpty();
    }

    static void remove(Context context, Collection<String> cacheKeys) {
        if (context == null || cacheKeys == null || cacheKeys.isEmpty()) return;
        synchronized (LOCK) {
            LinkedHashMap<String, String> values = load(context);
            boolean changed = false;
            // The file is rewritten only if at least one key was actually present.
            for (String key : cacheKeys) changed |= values.remove(key) != null;
            if (changed) save(context, values);
        }
    }

    private static LinkedHashMap<String, String> load(Context context) {
        if (cache != null) return cache;
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        File file = new File(context.getApplicationContext().getFilesDir(), FILE);
        if (file.isFile()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i += 1) {
                    JSONObject value = array.optJSONObject(i);
                    // Entries without an id are dropped; a repeated id overwrites the earlier text
                    // but keeps the earlier position.
                    if (value == null || value.optString("id").isEmpty()) continue;
                    values.put(value.optString("id"), value.optString("text"));
                }
            } catch (Exception ignored) {
                // An unreadable cache file is treated as empty.
            }
        }
        cache = values;
        return values;
    }

    private static void save(Context context, LinkedHashMap<String, String> values) {
        JSONArray array = new JSONArray();
        try {
            // Entries are written in insertion order, so the eviction order survives a restart.
            for (Map.Entry<String, String> entry : values.entrySet()) {
                array.put(new JSONObject().put("id", entry.getKey()).put("text", entry.getValue()));
            }
            File directory = context.getApplicationContext().getFilesDir();
            File temp = new File(directory, FILE + ".tmp");
            // The full content goes to a temporary file first, so a failed write does not touch
            // the existing cache file.
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
            File target = new File(directory, FILE);
            // If the rename fails, the target is written directly and the temporary file removed.
            if (!temp.renameTo(target)) {
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.write(array.toString().getBytes(StandardCharsets.UTF_8));
                }
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        } catch (Exception ignored) {
            // Write failures are ignored; the in-memory cache stays current.
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the preferences do not depend on which context the
        // caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
