/*
 * Caches pages of the decor list per signed-in account, in a static in-memory map and as JSON
 * files under cacheDir/decor_list/<user id>/. Callers build a key with key(), store a server
 * response with put() and read it back with get(), which tries memory first and then disk. Each
 * entry wraps the page as {"saved": time, "data": {"items", "next_offset"}}. clearKind() drops
 * every page of one kind for the current account, and signature() turns an item list into a
 * comparable string.
 */
package com.daldenia.cn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Per-account cache of decor list pages, kept in memory and in cacheDir.
final class DecorListCache {
    /**
     * Seven days, 604,800,000 ms, measured from the "saved" time of an entry.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * 256 KiB (262,144 bytes) of UTF-8 JSON; larger entries are kept in memory only.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * Keyed "<user id>/<page key>", so accounts never see each other's pages.
     */
    private static final Map<String, JSONObject> MEMORY = new ConcurrentHashMap<>();

    private DecorListCache() {
    }

    static String key(String kind, int page, String ownership) {
        // For example key("frame", 2, null) gives "frame_2_all".
        return kind + "_" + page + "_" + (ownership == null ? "all" : ownership);
    }

    // Memory-first lookup with lazy disk loading; entries older than
    // MAX_AGE_MS are ignored.
    static JSONObject get(Context context, String key) {
        // A memory miss falls through to the file. A file without "saved" is not put in memory, so
        // it is read again on the next call.
        String memoryKey = account(context) + "/" + key;
        JSONObject cached = MEMORY.get(memoryKey);
        if (cached == null) {
            cached = DecorStore.readJson(file(context, key));
            if (!cached.has("saved")) return null;
            MEMORY.put(memoryKey, cached);
        }
        if (cached == null) return null;
        long saved = cached.optLong("saved", 0L);
        // A stale or undated entry yields null but stays in memory until put() or clearKind()
        // replaces or removes it.
        if (saved <= 0L || System.currentTimeMillis() - saved > MAX_AGE_MS) return null;
        return cached.optJSONObject("data");
    }

    // Stores the page in memory at once and writes it to disk in the
    // background when it is small enough.
    static void put(Context context, String key, JSONObject response) {
        if (response == null) return;
        // A missing "items" array becomes an empty one and a missing "next_offset" becomes -1, so
        // get() always returns both fields.
        JSONObject entry = new JSONObject();
        try {
            entry.put("saved", System.currentTimeMillis());
            entry.put("data", new JSONObject()
                    .put("items", response.optJSONArray("items") == null
                            ? new JSONArray() : response.optJSONArray("items"))
                    .put("next_offset", response.optInt("next_offset", -1)));
        } catch (JSONException ignored) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Memory is updated at once, so a get() right after put() sees the page before the disk
        // write finishes.
        MEMORY.put(account(applicationContext) + "/" + key, entry);
        byte[] bytes = entry.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) return;
        // The account and path are fixed now, so the background write goes to the folder of the
        // account current at call time.
        File target = file(applicationContext, key);
        DecorStore.runInBackground(() -> {
            File directory = target.getParentFile();
            if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) return;
            // Write to a temporary sibling and rename, so the file is
            // replaced whole or the previous one survives.
            File temporary = new File(directory, target.getName() + ".part");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            } catch (Exception ignored) {
                temporary.delete();
                return;
            }
            // If the rename fails the temporary file is deleted and the older file, if any, stays.
            if (!temporary.renameTo(target)) temporary.delete();
        });
    }

    static void clearKind(Context context, String kind) {
        String prefix = account(context) + "/" + kind + "_";
        for (String key : MEMORY.keySet()){
            // Removing while iterating is allowed because ConcurrentHashMap key sets are weakly
            // consistent.
            if (key.startsWith(prefix)) MEMORY.remove(key);
        }
        File[] files = new File(context.getCacheDir(), "decor_list/" + account(context)).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(kind + "_")) file.delete();
        }
    }

    static String signature(List<DecorItem> items) {
        StringBuilder builder = new StringBuilder();
        for (DecorItem item : items) {
            // Comparing two signatures reveals a change in any of these fields or in the order of
            // the items.
            builder.append(item.id).append('|').append(item.price).append('|').append(item.owned)
                    .append('|').append(item.available).append('|').append(item.animated)
                    .append('|').append(item.version).append('|').append(item.updatedAt)
                    .append('|').append(item.name).append('|').append(item.developer)
                    .append('\n');
        }
        return builder.toString();
    }

    private static File file(Context context, String key) {
        // Characters outside letters, digits and underscore become "_", so "owned-only" is stored
        // as "owned_only".
        return new File(context.getCacheDir(), "decor_list/" + account(context) + "/"
                + key.replaceAll("[^A-Za-z0-9_]", "_") + ".json");
    }

    private static String account(Context context) {
        return String.valueOf(AuthSession.getUserId(context));
    }
}
