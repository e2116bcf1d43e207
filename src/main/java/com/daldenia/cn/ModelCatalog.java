/*
 * Serves the list of selectable models from a cache in shared preferences, keyed by API
 * environment and user id, and refreshes that cache from the server in the background. Each read
 * first starts a refresh when the entry is older than ten minutes, then parses the stored JSON
 * into Model objects, reusing the last parse while key and text are unchanged. Refresh requests
 * that overlap join one running request: their callbacks wait in a list that is drained when the
 * reply or failure arrives. A reply is stored only if environment and account still match the key
 * taken at the start.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 可选模型目录：models.php 的结果按 环境 x 账号 缓存在 prefs {@code model_catalog}，
 * 读取永远走缓存，缓存过期时在后台刷新。
 */
final class ModelCatalog {

    private static final String PREFS = "model_catalog";
    /** 缓存超过这个时间后，下一次读取会在后台刷新。 */
    private static final long STALE_MS = 10L * 60 * 1000;
    /** 刷新失败后至少隔这么久才再试。 */
    private static final long RETRY_MS = 60L * 1000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Callbacks from every refresh request that arrives while one is running; finished runs all of
     * them together.
     */
    private static final List<Runnable> WAITING = new ArrayList<>();

    /** Parsed copy of the stored entry; reparsed only when the stored text changes. */
    private static String parsedKey = "";
    private static String parsedRaw = "";
    private static List<Model> parsed = Collections.emptyList();
    /**
     * refreshing and lastAttempt, like the parse fields, are guarded by the class lock, which the
     * synchronized read method also holds.
     */
    private static boolean refreshing;
    private static long lastAttempt;

    private ModelCatalog() {
    }

    static final class Model {
        final long id;
        final String displayName;
        /** "plan" 表示套餐内模型（带角标）。 */
        final String tier;
        /** "percall" 表示按次计费，其余按量。 */
        final String billing;
        final String category;
        final long categoryId;
        final int categorySort;
        /** 是否支持思考强度。 */
        final boolean thinking;
        /** 用量倍率：1 token 计多少额度。 */
        final double usageMultiplier;
        final String provider;
        final String status;
        final String image;
        private final int window;
        private final int outputCap;
        private final int percallLeft;
        private final int percallQuota;
        /** 按次余量的下次重置时间（秒），0 为不重置。 */
        private final long percallResetAt;

        private Model(JSONObject item) {
            id = item.optLong("id");
            String name = item.optString("display_name", "").trim();
            // A blank display_name falls back to name.
            displayName = name.isEmpty() ? item.optString("name", "").trim() : name;
            tier = item.optString("tier", "");
            billing = item.optString("billing", "usage");
            category = item.optString("category", "").trim();
            categoryId = Math.max(0L, item.optLong("category_id", 0L));
            categorySort = item.optInt("category_sort", 0);
            thinking = item.optBoolean("thinking", false);
            double multiplier = item.optDouble("usage_multiplier", 1d);
            // A missing, NaN, zero or negative multiplier becomes 1, so usage is never scaled to
            // zero or below.
            usageMultiplier = Double.isNaN(multiplier) || multiplier <= 0 ? 1d : multiplier;
            provider = item.optString("provider", "");
            status = item.optString("status", "ok");
            image = item.optString("image_url", "");
            window = Math.max(0, item.optInt("context_window", 0));
            outputCap = Math.max(0, item.optInt("max_output", 0));
            percallLeft = item.optInt("percall_left", 0);
            percallQuota = item.optInt("percall_quota", 0);
            percallResetAt = item.optLong("percall_reset_at", 0L);
        }

        boolean isPercall() {
            return "percall".equals(billing);
        }

        boolean isDown() {
            return "down".equals(status);
        }

        boolean isPlanModel() {
            return "plan".equals(tier);
        }

        boolean isGemini() {
            return provider.toLowerCase(Locale.ROOT).contains("gemini")
                    || displayName.toLowerCase(Locale.ROOT).contains("gemini");
        }

        /** 上下文窗口（token），0 为未知。 */
        int window() {
            return window;
        }

        /** 单次回复上限（token），0 为未知。 */
        int outputCap() {
            return outputCap;
        }

        /** 按次模型此刻还能用几次：过了重置时间按整份额度算。 */
        int percallLeftNow() {
            // The reset time is in seconds, so the clock is divided by 1000: with percall_reset_at
            // 1700 and the clock at 1700 seconds the full quota is returned, while before that the
            // server's remaining count is.
            if (percallResetAt > 0 && System.currentTimeMillis() / 1000 >= percallResetAt) {
                return Math.max(0, percallQuota);
            }
            return Math.max(0, percallLeft);
        }

        /** 模型配图地址，没有时为空串。 */
        String displayImage() {
            return image;
        }
    }

    /** 缓存里的全部模型，服务端顺序；没有缓存时为空列表。 */
    static List<Model> getAll(Context context) {
        if (context == null) return Collections.emptyList();
        Context app = context.getApplicationContext();
        // This only starts a background refresh; the call still returns the current cache.
        refreshIfStale(app);
        return read(app);
    }

    static Model find(Context context, long id) {
        if (id <= 0) return null;
        for (Model model : getAll(context)) {
            if (model.id == id) return model;
        }
        return null;
    }

    /**
     * 立即向服务端刷新一次；{@code done} 在主线程运行（成功失败都会），之后 {@link #getAll} 读到新结果。
     */
    static void refresh(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        String token = AuthSession.getSessionToken(app);
        // Without a session no request is made, and done is posted to the main thread at once.
        if (token.isEmpty()) {
            if (done != null) MAIN.post(done);
            return;
        }
        synchronized (ModelCatalog.class) {
            if (done != null) WAITING.add(done);
            // A running refresh adopts this caller's done; lastAttempt marks the start, which also
            // throttles refreshIfStale.
            if (refreshing) return;
            refreshing = true;
            lastAttempt = System.currentTimeMillis();
        }
        // The key is taken now, so a reply that arrives after an account switch is not stored.
        String key = key(app);
        ModelsApi.list(token, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (key.equals(key(app))) {
                    store(app, key, ModelsApi.models(response));
                }
                finished();
            }

            @Override
            public void onFailure(String message) {
                finished();
            }
        });
    }

    /**
     * The waiting list is copied and cleared under the lock and the callbacks run outside it, so a
     * callback that calls refresh again starts a new round instead of joining the finished one.
     */
    private static void finished() {
        List<Runnable> done;
        synchronized (ModelCatalog.class) {
            refreshing = false;
            done = new ArrayList<>(WAITING);
            WAITING.clear();
        }
        for (Runnable runnable : done) runnable.run();
    }

    private static void refreshIfStale(Context app) {
        if (!AuthSession.isSignedIn(app)) return;
        long now = System.currentTimeMillis();
        synchronized (ModelCatalog.class) {
            // After any attempt, successful or not, the next automatic refresh waits at least a
            // minute.
            if (refreshing || now - lastAttempt < RETRY_MS) return;
        }
        long at = prefs(app).getLong(key(app) + ":at", 0L);
        // Fresh means younger than ten minutes and not in the future: an entry stored five minutes
        // ago is kept, one stored eleven minutes ago is refreshed, and a time ahead of the clock
        // is refreshed too.
        if (now - at < STALE_MS && at <= now) return;
        refresh(app, null);
    }

    private static void store(Context app, String key, JSONArray models) {
        prefs(app).edit()
                .putString(key, models.toString())
                .putLong(key + ":at", System.currentTimeMillis())
                .apply();
    }

    private static synchronized List<Model> read(Context app) {
        String key = key(app);
        String raw = prefs(app).getString(key, "");
        // An unchanged key and text return the earlier list, so repeated reads cost no parsing.
        if (key.equals(parsedKey) && raw.equals(parsedRaw)) return parsed;
        List<Model> models = new ArrayList<>();
        try {
            JSONArray items = raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries without a positive id can never be chosen or found, so they are dropped.
                if (item != null && item.optLong("id") > 0) models.add(new Model(item));
            }
        } catch (Exception ignored) {
            // Malformed stored text yields an empty list, not a partial one.
            models.clear();
        }
        parsedKey = key;
        parsedRaw = raw;
        // The list is shared by every caller until the next reparse, so it is read-only.
        parsed = Collections.unmodifiableList(models);
        return parsed;
    }

    /** 按 环境 x 账号 分开，例如 "release:42"。 */
    private static String key(Context context) {
        return ApiEnvironment.current() + ":" + AuthSession.getUserId(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
