/*
 * Fetches the model status aggregate from model_status.php and keeps the last accepted data object
 * in the "model_status" preferences, under a key built from the environment and user id. Callers
 * read cached() and pass the result to fetch. fetch sends the cached etag and, on not_modified,
 * reuses a copy of the cached data with a fresh next_update_at. Data is checked before it is
 * written, onSuccess receives it wrapped as {"data": data}, and every rejected path reports
 * onFailure, mostly with "".
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 模型状态页聚合的拉取 + 按 账号 x 环境 分隔的展示缓存。 */
final class ModelStatusApi {

    private ModelStatusApi() {}

    /**
     * Produces "<environment>:<userId>", so switching either one reads and writes a separate
     * entry.
     */
    private static String key(Context ctx) {
        // 展示缓存按环境与账号隔离。
        return ApiEnvironment.current() + ":" + AuthSession.getUserId(ctx);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("model_status", Context.MODE_PRIVATE);
    }

    /** 展示缓存；未登录或无可解析的缓存时返回 null。 */
    static JSONObject cached(Context ctx) {
        // Signed-out users get null without the preferences being read.
        if (!AuthSession.isSignedIn(ctx)) {
            return null;
        }
        try {
            // A missing entry or unparsable stored text ends in the catch and yields null.
            return new JSONObject(prefs(ctx).getString(key(ctx), ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 拉取聚合。带上缓存的 etag：服务端返回 not_modified 时直接沿用旧数据。
     * onSuccess 的 data 永远是可用数据。
     */
    static void fetch(Context ctx, JSONObject cached, AuthApi.Callback callback) {
        // Without a token, the call fails at once and no request is sent.
        String token = AuthSession.getSessionToken(ctx);
        if (token.isEmpty()) {
            callback.onFailure("");
            return;
        }
        // The callback uses the application context, so it holds no reference to the passed
        // context.
        Context app = ctx.getApplicationContext();
        // The key is captured before the request so that onSuccess can detect an account or
        // environment change that happened while the request was in flight.
        final String cacheKey = key(ctx);
        AuthApi.post(
                "model_status.php",
                AuthApi.payload("session_token", token, "etag", cached != null ? cached.optString("etag") : ""),
                new AuthApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        if (!cacheKey.equals(key(app)) || !token.equals(AuthSession.getSessionToken(app))) {
                            // 请求途中账号/环境变了：旧响应不落盘。
                            callback.onFailure("");
                            return;
                        }
                        JSONObject data = body.optJSONObject("data");
                        if (data == null) {
                            callback.onFailure("");
                            return;
                        }
                        try {
                            // not_modified with no cached copy has nothing to reuse and fails. The
                            // cached data is copied through toString so the caller's object is not
                            // changed. The response's next_update_at wins, with the cached value
                            // as fallback.
                            if (data.optBoolean("not_modified")) {
                                if (cached == null) {
                                    callback.onFailure("");
                                    return;
                                }
                                data = new JSONObject(cached.toString());
                                data.put("next_update_at", body.getJSONObject("data")
                                        .optLong("next_update_at", cached.optLong("next_update_at")));
                            }
                            // 功能关闭时补一个 30 秒后的 next_update_at。
                            if (!data.optBoolean("enabled")) {
                                // Epoch seconds: for example, now = 1000 s gives 1030.
                                data.put("next_update_at", System.currentTimeMillis() / 1000 + 30);
                            }
                            // 落盘前先校验数据能被正常消费，不能就丢弃。
                            if (data.optBoolean("enabled")
                                    && (data.optJSONArray("models") == null || data.optInt("slot_minutes") != 30)) {
                                // Enabled data that lacks a models array or whose slot_minutes is
                                // not 30 is rejected, and the stored cache stays as it was.
                                callback.onFailure("");
                                return;
                            }
                            // apply() writes asynchronously. The result is rewrapped under "data"
                            // to match the shape of the response body.
                            prefs(app).edit().putString(cacheKey, data.toString()).apply();
                            callback.onSuccess(new JSONObject().put("data", data));
                        } catch (Exception e) {
                            // Exceptions from put or getJSONObject are reported as failures, and
                            // nothing is cached.
                            callback.onFailure("");
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Transport errors pass through with their original error string.
                        callback.onFailure(error);
                    }
                },
                10_000);
    }
}
