/*
 * Holds server-supplied prompt texts in memory and in a private preferences file, and renders them
 * with named placeholders. initialize loads the last saved copy once per process; text looks a key
 * up, falls back to the caller's default, and then fill substitutes {{name}} pairs. refresh and
 * refreshIfStale start at most one background fetch at a time, gated by an AtomicBoolean. A
 * successful, complete response replaces the map, version and fetch time together and persists
 * them, while any failure pushes the next stale-triggered try one minute out.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** 应用内提示文案的拉取与缓存。取不到时 text() 退回调用方传入的默认文案。 */
final class AppPrompts {

    private static final String PREFERENCES = "app_prompts";
    private static final String KEY_TEXTS = "texts_v2";
    private static final String KEY_VERSION = "version_v2";
    private static final String KEY_FETCHED_AT = "fetched_at_v2";

    /** 旧版缓存只清一次的标记。 */
    private static final String KEY_CLEARED = "legacy_cleared_1528";

    /** 缓存超过这个时间就在后台刷新一次。 */
    static final long STALE_MS = 10 * 60_000L;
    private static final long RETRY_MS = 60_000L;
    private static final int READ_TIMEOUT_MS = 10_000;

    /**
     * Guards against overlapping fetches: only the caller that flips it from false to true starts
     * a thread, and that thread resets it in finally even if fetch throws.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean(false);
    private static volatile Context app;
    /**
     * Always replaced as a whole with a map from parse, which is unmodifiable, so readers on other
     * threads see either the old map or the new one.
     */
    private static volatile Map<String, String> texts = Collections.emptyMap();
    private static volatile String version = "";
    private static volatile long fetchedAt;
    private static volatile long nextTryAt;

    private AppPrompts() {
    }

    /** 只初始化一次，读出上次拉到的那份文案。 */
    static void initialize(Context context) {
        // Later calls do nothing because app is already set; refresh also uses a null app to mean
        // not yet initialized.
        if (context == null || app != null) {
            return;
        }
        app = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        if (!prefs.getBoolean(KEY_CLEARED, false)) {
            // The first time the flag is missing, every key in this file is wiped, saved texts
            // included, and the flag is set; the reads below then see empty values because apply
            // updates the in-memory copy at once.
            prefs.edit().clear().putBoolean(KEY_CLEARED, true).apply();
        }
        texts = parse(prefs.getString(KEY_TEXTS, ""));
        version = prefs.getString(KEY_VERSION, "");
        fetchedAt = prefs.getLong(KEY_FETCHED_AT, 0L);
    }

    static String text(String key, String fallback, Object... args) {
        String value = key == null ? null : texts.get(key);
        // Blank or whitespace-only server text counts as missing, so a stored " " yields the
        // fallback; a null fallback becomes the empty string.
        String text = value == null || value.trim().isEmpty() ? (fallback == null ? "" : fallback) : value;
        return fill(text, args);
    }

    /** 当前缓存文案对应的版本。 */
    static String version() {
        return version;
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Map<String, String> parse(String json) {
        if (json == null || json.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> result = new HashMap<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, object.optString(key, ""));
            }
            return Collections.unmodifiableMap(result);
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /** 把模板里的 {{名字}} 占位按成对传入的 名字、值 替换；不认识的占位原样留着。 */
    static String fill(String template, Object... args) {
        // Fewer than two args means no name/value pair, so the template is returned untouched.
        // Example: fill("Hi {{n}} {{x}}", "n", "Li") finds {{n}}, matches the first pair and
        // writes Li, then finds no pair for x and copies {{x}}, giving "Hi Li {{x}}".
        if (args.length < 2 || !template.contains("{{")) {
            return template;
        }
        StringBuilder out = new StringBuilder(template.length() + 32);
        int position = 0;
        while (position < template.length()) {
            int open = template.indexOf("{{", position);
            if (open < 0) {
                out.append(template, position, template.length());
                break;
            }
            int close = template.indexOf("}}", open + 2);
            // An unclosed {{ stops substitution, and the rest of the template is copied literally.
            if (close < 0) {
                out.append(template, position, template.length());
                break;
            }
            String name = template.substring(open + 2, close);
            String value = null;
            // Pairs are checked in order, so for a duplicate name the first value wins; an odd
            // trailing argument is never matched.
            for (int i = 0; i + 1 < args.length; i += 2) {
                if (name.equals(String.valueOf(args[i]))) {
                    value = String.valueOf(args[i + 1]);
                    break;
                }
            }
            out.append(template, position, open).append(value == null ? template.substring(open, close + 2) : value);
            position = close + 2;
        }
        return out.toString();
    }

    /** 缓存超过十分钟且不在重试冷却中时，后台刷新。 */
    static void refreshIfStale() {
        long now = System.currentTimeMillis();
        // fetchedAt starts at 0 when nothing is saved, so the first call after install counts as
        // stale.
        if (now - fetchedAt >= STALE_MS && now >= nextTryAt) {
            refresh(false);
        }
    }

    static void refresh(boolean force) {
        if (app == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if ((force || (now - fetchedAt >= STALE_MS && now >= nextTryAt))
                && fetching.compareAndSet(false, true)) {
            Thread thread = new Thread(() -> {
                try {
                    fetch();
                } finally {
                    fetching.set(false);
                }
            }, "app-prompts");
            thread.setDaemon(true);
            thread.start();
        }
    }

    static void beforeRound() {
        refreshIfStale();
    }

    private static void fetch() {
        try {
            AuthApi.Result result = AuthApi.postForResult("prompt_texts.php", new JSONObject(), READ_TIMEOUT_MS);
            JSONObject data = result.success && result.response != null
                    ? result.response.optJSONObject("data") : null;
            JSONObject object = data == null ? null : data.optJSONObject("texts");
            // A response without complete set to true is treated like a failure, so a partial set
            // never replaces the cached texts.
            if (object == null || !data.optBoolean("complete", false)) {
                nextTryAt = System.currentTimeMillis() + RETRY_MS;
                return;
            }
            String json = object.toString();
            Map<String, String> parsed = parse(json);
            String newVersion = data.optString("version", "");
            long now = System.currentTimeMillis();
            texts = parsed;
            version = newVersion;
            fetchedAt = now;
            prefs().edit()
                    .putString(KEY_TEXTS, json)
                    .putString(KEY_VERSION, newVersion)
                    .putLong(KEY_FETCHED_AT, now)
                    .apply();
        } catch (Exception e) {
            nextTryAt = System.currentTimeMillis() + RETRY_MS;
        }
    }
}
