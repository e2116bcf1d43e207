package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

/**
 * 猫粮余额：按账号缓存在本地，App 在前台时定时向 catfood.php 报到并刷新余额。
 * 红包页、红包弹窗与角色资产面板都读这里的缓存。
 */
final class CatfoodHeartbeat {
    private static final String ENDPOINT = "catfood.php";
    private static final String PREFS = "catfood";
    private static final long INTERVAL_MS = 5 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface Callback {
        /** 主线程回调；失败时为 null。 */
        void onResult(JSONObject data);
    }

    private static Context appContext;
    private static boolean foreground;
    private static final Runnable BEAT = CatfoodHeartbeat::beat;

    private CatfoodHeartbeat() {
    }

    static long cachedBalance(Context context) {
        return prefs(context).getLong(key(context), 0L);
    }

    /** 整数原样；十万及以上写成“12.3万”。 */
    static String format(long value) {
        if (Math.abs(value) < 100_000L) return String.valueOf(value);
        return BigDecimal.valueOf(value).movePointLeft(4).setScale(1, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString() + "万";
    }

    /** 记下服务端回报的余额；没有 balance 字段时不动缓存。 */
    static void remember(Context context, JSONObject data) {
        if (context == null || data == null || !data.has("balance")) return;
        prefs(context).edit().putLong(key(context), Math.max(0L, data.optLong("balance"))).apply();
    }

    /**
     * 刷新自己的余额；给了角色 id 时回复里还带 {@code character{id, balance}}。
     */
    static void refreshAsync(Context context, String characterId, Callback callback) {
        Context app = context.getApplicationContext();
        String token = AuthSession.getSessionToken(app);
        if (token.isEmpty()) {
            if (callback != null) MAIN.post(() -> callback.onResult(null));
            return;
        }
        JSONObject payload = AuthApi.payload("session_token", token, "action", "balance");
        try {
            if (characterId != null && !characterId.isEmpty()) payload.put("character_id", characterId);
        } catch (Exception ignored) {
        }
        AuthApi.post(ENDPOINT, payload, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // 回复到达前换了账号：不写进新账号的缓存。
                if (data != null && token.equals(AuthSession.getSessionToken(app))) remember(app, data);
                if (callback != null) callback.onResult(data);
            }

            @Override public void onFailure(String message) {
                if (callback != null) callback.onResult(null);
            }
        });
    }

    static void onAppForeground(Activity activity) {
        appContext = activity.getApplicationContext();
        foreground = true;
        MAIN.removeCallbacks(BEAT);
        MAIN.post(BEAT);
    }

    static void onAppBackground() {
        foreground = false;
        MAIN.removeCallbacks(BEAT);
    }

    private static void beat() {
        Context context = appContext;
        if (!foreground || context == null) return;
        if (FeatureFlags.catfood(context) && AuthSession.isSignedIn(context)) {
            String token = AuthSession.getSessionToken(context);
            AuthApi.post(ENDPOINT, AuthApi.payload("session_token", token, "action", "heartbeat"),
                    new AuthApi.Callback() {
                        @Override public void onSuccess(JSONObject response) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null && token.equals(AuthSession.getSessionToken(context))) {
                                remember(context, data);
                            }
                        }

                        @Override public void onFailure(String message) {
                        }
                    });
        }
        MAIN.removeCallbacks(BEAT);
        MAIN.postDelayed(BEAT, INTERVAL_MS);
    }

    private static String key(Context context) {
        return "balance_" + AuthSession.getUserId(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
