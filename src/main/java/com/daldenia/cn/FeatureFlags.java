/*
 * Keeps server-sent feature switches and small JSON configs in a private SharedPreferences file,
 * so the rest of the app can read them synchronously through static getters. refresh posts the
 * session token to features.php and, on success, rewrites most keys in one batched edit and then
 * calls the listener; on failure the last stored values stay. rememberUsage and markDisabled write
 * some of the same keys between refreshes, and the next successful refresh overwrites the keys it
 * writes. JSON-valued entries are stored as strings and parsed on every read, with null returned
 * for empty or unparsable text.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant is used as a SharedPreferences key; MOMENTS and CATFOOD are also read directly as
 * field names in the server response.
 */
final class FeatureFlags {
    static final String GROUP_BUY = "group_buy";
    static final String PERSONA_PLAZA = "persona_plaza";
    static final String CHAT_STREAM = "chat_stream";
    static final String CHAT_PROGRESS = "chat_progress";
    static final String CHAT_STREAM_FULL = "chat_stream_full";
    static final String VOICE_CLONE = "voice_clone";
    static final String VIEW_MEDIA = "view_media";
    static final String GROUP_CHAT = "group_chat";
    static final String USAGE_PLANS = "usage_plans";
    static final String PERCALL_SALES = "percall_sales";
    static final String TOOL_SWITCHES = "tool_switches";
    static final String TOOL_CATALOG = "tool_catalog";
    static final String DECOR_SHOP = "decor_shop";
    static final String SUPPORT_CHAT = "support_chat";
    static final String MOMENTS = "moments";
    static final String CATFOOD = "catfood";
    static final String CHAT_PASS = "chat_pass";
    static final String APP_INIT_FONT = "app_init_font";
    private static final String PREFS = "feature_flags";
    /**
     * Set only by rememberUsage; refresh never writes it.
     */
    private static final String PLAN_HOLDER = "usage_plan_holder";
    private static final String CHAT_PASS_POPUP = "chat_pass_popup";

    private FeatureFlags() {
    }

    /**
     * Called on the callback thread of AuthApi after a successful refresh has queued its writes.
     */
    interface Listener {
        void onChanged();
    }

    static boolean usagePlans(Context c) {
        // Defaults to true, unlike most flags here, so plans show before the first refresh has
        // stored anything.
        return prefs(c).getBoolean(USAGE_PLANS, true);
    }

    static boolean showPlans(Context c) {
        // Lets a user who holds an active plan still see plans after plan sales are switched off.
        return usagePlans(c) || prefs(c).getBoolean(PLAN_HOLDER, false);
    }

    /**
     * plan_sales_enabled takes precedence over usage_enabled, and USAGE_PLANS is left unchanged
     * when neither is present. For example {"usage_enabled":false} stores false, while
     * {"plan_sales_enabled":true,"usage_enabled":false} stores true.
     */
    static void rememberUsage(Context c, JSONObject d) {
        if (d == null) return;
        SharedPreferences.Editor e = prefs(c).edit().putBoolean(PLAN_HOLDER, PlanApi.activePlan(d) != null);
        if (d.has("plan_sales_enabled")) {
            e.putBoolean(USAGE_PLANS, d.optBoolean("plan_sales_enabled", true));
        } else if (d.has("usage_enabled")) {
            e.putBoolean(USAGE_PLANS, d.optBoolean("usage_enabled", true));
        }
        // Written on every call, so a response without this field resets per-call sales to true.
        e.putBoolean(PERCALL_SALES, d.optBoolean("percall_sales_enabled", true));
        e.apply();
    }

    static boolean percallSales(Context c) {
        return prefs(c).getBoolean(PERCALL_SALES, true);
    }

    static boolean groupBuy(Context c) {
        return prefs(c).getBoolean(GROUP_BUY, false);
    }

    static boolean chatStream(Context c) {
        return prefs(c).getBoolean(CHAT_STREAM, false);
    }

    static boolean chatStreamFull(Context c) {
        return prefs(c).getBoolean(CHAT_STREAM_FULL, false);
    }

    static boolean chatProgress(Context c) {
        return prefs(c).getBoolean(CHAT_PROGRESS, false);
    }

    static boolean personaPlaza(Context c) {
        return prefs(c).getBoolean(PERSONA_PLAZA, false);
    }

    static boolean voiceClone(Context c) {
        return prefs(c).getBoolean(VOICE_CLONE, false);
    }

    /** 工具目录,元素含 key、on、locked 等字段;未取到或为空返回 null */
    static JSONArray toolCatalog(Context c) {
        String raw = prefs(c).getString(TOOL_CATALOG, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONArray a = new JSONArray(raw);
            // An empty array is treated the same as a missing catalog.
            return a.length() == 0 ? null : a;
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject catalogEntry(Context c, String key) {
        JSONArray a = toolCatalog(c);
        if (a == null) return null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Elements that are not objects are skipped, and the first entry whose key matches
            // wins.
            if (o != null && key.equals(o.optString("key"))) return o;
        }
        return null;
    }

    /** 目录中该工具开启且被锁定时为 true */
    static boolean toolLocked(Context c, String key) {
        JSONObject e = catalogEntry(c, key);
        // A missing entry counts as unlocked, and a switched-off entry is never reported as
        // locked.
        return e != null && e.optBoolean("on", true) && e.optBoolean("locked", false);
    }

    /**
     * 用户级工具开关 tool_switches(缺省开启);仅当该 type 下的 key 明确为 false 时返回 false。
     */
    static boolean toolAllowed(Context c, String type, String key) {
        String raw = prefs(c).getString(TOOL_SWITCHES, "");
        // The text "null" is what refresh stores when tool_switches is present in the response but
        // is not an object.
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return true;
        try {
            JSONObject o = new JSONObject(raw).optJSONObject(type);
            // A missing type, a missing key or unparsable text all fall through to allowed.
            if (o != null && o.has(key) && !o.optBoolean(key, true)) return false;
        } catch (JSONException ignore) {
        }
        return true;
    }

    /** 多人群聊开关(默认关闭)。 */
    static boolean groupChat(Context c) {
        return prefs(c).getBoolean(GROUP_CHAT, false);
    }

    /** 装饰商店开关(默认关闭)。 */
    static boolean decorShop(Context c) {
        return prefs(c).getBoolean(DECOR_SHOP, false);
    }

    static boolean supportChat(Context c) {
        return prefs(c).getBoolean(SUPPORT_CHAT, false);
    }

    static boolean chatPass(Context c) {
        return prefs(c).getBoolean(CHAT_PASS, false);
    }

    static JSONObject chatPassPopup(Context c) {
        String raw = prefs(c).getString(CHAT_PASS_POPUP, "");
        if (raw == null || raw.isEmpty()) return null;
        // Stored as an empty string by refresh when chat_pass carries no popup object.
        try { return new JSONObject(raw); } catch (JSONException ignored) { return null; }
    }

    static boolean catfood(Context c) {
        // A null context yields false instead of failing on the preferences lookup.
        return c != null && prefs(c).getBoolean(CATFOOD, false);
    }

    static boolean moments(Context c) {
        return prefs(c).getBoolean(MOMENTS, false);
    }

    static JSONObject appInitFont(Context c) {
        String raw = prefs(c).getString(APP_INIT_FONT, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject font = new JSONObject(raw);
            // A font object without a non-blank url is treated as absent.
            return font.optString("url", "").trim().isEmpty() ? null : font;
        } catch (JSONException ignored) { return null; }
    }

    private static String appInitFontValue(JSONObject data) {
        JSONObject appInit = data == null ? null : data.optJSONObject("app_init");
        JSONObject font = appInit == null ? null : appInit.optJSONObject("font");
        // Returns an empty string when either level is missing, so a refresh without a font clears
        // the stored one.
        return font == null ? "" : font.toString();
    }

    static boolean viewMedia(Context c) {
        return prefs(c).getBoolean(VIEW_MEDIA, false);
    }

    /** 本地即时关闭某开关,下次刷新时以服务端返回为准。 */
    static void markDisabled(Context c, String flag) {
        // Works for any key read with getBoolean. Keys that refresh writes are restored from the
        // next successful response.
        prefs(c).edit().putBoolean(flag, false).apply();
    }

    static void refresh(Context context, final Listener listener) {
        // The callback keeps the application context rather than the caller's context.
        final Context app = context.getApplicationContext();
        JSONObject body = new JSONObject();
        String token = AuthSession.getSessionToken(app);
        // The request is sent without session_token when there is no token.
        if (token != null && !token.isEmpty()) {
            try { body.put("session_token", token); } catch (JSONException ignored) { }
        }
        AuthApi.post("features.php", body, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject d = data.optJSONObject("data");
                // Without a data object nothing is stored and the listener is not called.
                if (d == null) return;
                // 服务端返回充值优惠配置时落盘,供充值页读取
                if (d.has("recharge_discount")) RechargeDiscount.rememberValue(d.optJSONObject("recharge_discount"));
                // Boolean fields missing from the response fall back to their defaults, so an
                // omitted feature is switched off, except usage_plans, which falls back to true.
                // tool_switches and tool_catalog keep their previous strings when absent. apply
                // makes the new values visible in memory at once and writes them to disk in the
                // background.
                prefs(app).edit()
                        .putBoolean(GROUP_BUY, d.optBoolean("group_buy", false))
                        .putBoolean(PERSONA_PLAZA, d.optBoolean("persona_plaza", false))
                        .putBoolean(CHAT_STREAM, d.optBoolean("chat_stream", false))
                        .putBoolean(CHAT_PROGRESS, d.optBoolean("chat_progress", false))
                        .putBoolean(CHAT_STREAM_FULL, d.optBoolean("chat_stream_full", false))
                        .putBoolean(VOICE_CLONE, d.optBoolean("voice_clone", false))
                        .putBoolean(VIEW_MEDIA, d.optBoolean("view_media", false))
                        .putBoolean(GROUP_CHAT, d.optBoolean("group_chat", false))
                        .putBoolean(USAGE_PLANS, d.optBoolean("usage_plans", true))
                        .putBoolean(DECOR_SHOP, d.optBoolean("decor_shop", false))
                        .putBoolean(SUPPORT_CHAT, d.optBoolean("support_chat", false))
                        .putBoolean(MOMENTS, d.optBoolean(MOMENTS, false))
                        .putBoolean(CATFOOD, d.optBoolean(CATFOOD, false))
                        .putBoolean(CHAT_PASS, chatPassObject(d).optBoolean("enabled", false))
                        .putString(CHAT_PASS_POPUP, chatPassObject(d).optJSONObject("popup") == null ? "" : String.valueOf(chatPassObject(d).optJSONObject("popup")))
                        .putString(TOOL_SWITCHES, d.has("tool_switches") ? String.valueOf(d.optJSONObject("tool_switches")) : prefs(app).getString(TOOL_SWITCHES, ""))
                        .putString(TOOL_CATALOG, d.optJSONArray("tool_catalog") != null ? String.valueOf(d.optJSONArray("tool_catalog")) : prefs(app).getString(TOOL_CATALOG, ""))
                        .putString(APP_INIT_FONT, appInitFontValue(d))
                        .apply();
                // The policy is passed on only when it arrives as an object.
                if (d.optJSONObject("dynamic_thinking") != null) DynamicThinking.rememberPolicy(app, d.optJSONObject("dynamic_thinking"));
                // Started on each successful refresh, after the flags above have been queued for
                // storage.
                GroupRoomSync.start(app);
                // A null listener is allowed for callers that only want the stored values updated.
                if (listener != null) listener.onChanged();
            }

            @Override
            public void onFailure(String message) {
                // 刷新失败时保留上次已知状态。
            }
        });
    }

    /**
     * Returns an empty object rather than null, so refresh can chain optBoolean and optJSONObject
     * without null checks.
     */
    private static JSONObject chatPassObject(JSONObject data) {
        JSONObject value = data == null ? null : data.optJSONObject("chat_pass");
        return value == null ? new JSONObject() : value;
    }

    private static SharedPreferences prefs(Context c) {
        // Each call looks up the same named file, so every getter and writer here shares one
        // store.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
