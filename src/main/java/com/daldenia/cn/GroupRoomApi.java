/*
 * Sends group-chat actions to the server and turns each reply into a Result. call runs callSync on
 * a background pool and posts the outcome to the main thread. callSync, callWithToken and poll all
 * go through send, which copies the body, adds the action and session token, posts through AuthApi
 * with a read timeout, and maps a missing reply to "network" and some 401s to "unauthorized".
 * describe picks user-facing text for a failed Result, preferring the server's own message.
 * deviceId and avatarWebp are standalone helpers: a per-install id kept in shared preferences, and
 * a size-bounded WebP Base64 avatar.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊 HTTP 动作：经 AuthApi 加密 POST 到 group_room.php，请求体 {session_token, action, …}，
 * 应答信封 {success, data, message, error_code}。
 */
final class GroupRoomApi {
    static final String PATH = "group_room.php";
    /**
     * Read timeout for every action except poll.
     */
    private static final int READ_TIMEOUT_MS = 20_000;
    /** 长轮询：服务器最多挂 25 秒，读超时要留出余量。 */
    private static final int POLL_READ_TIMEOUT_MS = 40_000;
    /**
     * The longest edge an avatar is scaled down to.
     */
    private static final int AVATAR_EDGE = 512;
    /**
     * Largest encoded avatar accepted, 524288 bytes.
     */
    private static final int AVATAR_MAX_BYTES = 512 * 1024;
    private static final String PREFS = "group_room";
    private static final String KEY_DEVICE = "device_id";

    /**
     * A cached pool starts a new thread when none is idle, so a 40-second poll does not hold up
     * other calls. Daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService EXEC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "group-api");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private GroupRoomApi() {
    }

    interface Callback {
        void onSuccess(JSONObject data);
        void onFailure(Result result);
    }

    static final class Result {
        final boolean ok;
        /** 应答的 data；没有时为 null。 */
        final JSONObject data;
        /** 整个应答体，网络失败时也不为 null。 */
        final JSONObject body;
        /** error_code；网络失败为 "network"，401 为 "unauthorized"。 */
        final String code;
        final String message;
        final int status;
        private final boolean network;

        /**
         * Normalises nulls so callers can read fields directly. body becomes an empty object, code
         * and message become empty strings, and data is the body's "data" object (null if that is
         * absent or not an object).
         */
        Result(boolean ok, int status, JSONObject body, String code, String message, boolean network) {
            this.ok = ok;
            this.status = status;
            this.body = body == null ? new JSONObject() : body;
            this.data = this.body.optJSONObject("data");
            this.code = code == null ? "" : code;
            this.message = message == null ? "" : message;
            this.network = network;
        }

        /**
         * Only failures match, so a successful result never matches, whatever its code.
         */
        boolean is(String errorCode) {
            return !ok && code.equals(errorCode);
        }

        /** 没拿到服务器的应答（断网、超时、无法解析）。 */
        boolean network() {
            return network;
        }

        /**
         * Builds a local failure with status 0 and a body carrying the message. Because network
         * stays false, describe returns that message as if the server had sent it.
         */
        static Result failure(String code, String message) {
            return new Result(false, 0, obj("success", false, "error_code", code, "message", message),
                    code, message, false);
        }
    }

    /** 键值对拼一个对象；值为 null 的键略过。 */
    static JSONObject obj(Object... kv) {
        JSONObject object = new JSONObject();
        // Reads pairs; a trailing odd key is ignored, e.g. obj("a", 1, "b") gives {"a":1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object value = kv[i + 1];
            if (value == null) continue;
            // Maps and collections are wrapped into JSON objects or arrays. A value that put
            // rejects throws JSONException, which is swallowed, so that key is dropped.
            if (value instanceof Map || value instanceof Collection) value = JSONObject.wrap(value);
            try {
                object.put(String.valueOf(kv[i]), value);
            } catch (JSONException ignored) {
            }
        }
        return object;
    }

    /** 异步调用；两个回调都在主线程。 */
    static void call(Context context, String action, JSONObject body, Callback callback) {
        // Uses the application context, so the queued task does not hold an Activity.
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            Result result = callSync(app, action, body);
            MAIN.post(() -> {
                // A success without a data object still delivers an empty object, so onSuccess
                // never gets null.
                if (result.ok) callback.onSuccess(result.data == null ? new JSONObject() : result.data);
                else callback.onFailure(result);
            });
        });
    }

    /** 阻塞调用，不要在主线程用。永不返回 null。 */
    static Result callSync(Context context, String action, JSONObject body) {
        return callWithToken(context, action, body, AuthSession.getSessionToken(context));
    }

    /** 指定会话令牌（退出登录后仍要用旧会话收尾的调用）。 */
    static Result callWithToken(Context context, String action, JSONObject body, String token) {
        return send(action, body, token, READ_TIMEOUT_MS);
    }

    static Result poll(Context context, JSONObject body) {
        return send("poll", body, AuthSession.getSessionToken(context), POLL_READ_TIMEOUT_MS);
    }

    private static Result send(String action, JSONObject body, String token, int readTimeoutMs) {
        // With no session token, fails as "unauthorized" without any network request.
        if (token == null || token.isEmpty()) return Result.failure("unauthorized", "请先登录");
        JSONObject request;
        try {
            // 复制一份：调用方的对象（如待发队列里的帧）不被加上 action / 令牌。
            request = body == null ? new JSONObject() : new JSONObject(body.toString());
            // Added after the copy, so these override any action or session_token keys already in
            // the body.
            request.put("action", action);
            request.put("session_token", token);
        } catch (JSONException error) {
            return Result.failure("bad_request", "请求无法生成");
        }
        AuthApi.Result r = AuthApi.postForResult(PATH, request, readTimeoutMs);
        // No parsed reply. The HTTP status is kept, and network() reports true.
        if (r.response == null) {
            return new Result(false, r.statusCode, obj("success", false, "error_code", "network",
                    "message", r.message), "network", r.message, true);
        }
        String code = r.errorCode;
        // Only a 401 whose code is empty or equals SessionGate.ERROR_CODE is renamed to
        // "unauthorized". Any other code on a 401 is kept.
        if (!r.success && r.statusCode == 401 && (code.isEmpty() || SessionGate.ERROR_CODE.equals(code))) {
            code = "unauthorized";
        }
        // On failure, prefers the server's trimmed "message". If that is blank, AuthApi's own
        // message is used instead.
        String message = r.success ? r.message : r.response.optString("message", "").trim();
        return new Result(r.success, r.statusCode, r.response, code, message.isEmpty() ? r.message : message, false);
    }

    /** 失败结果的用户可读说明。 */
    static String describe(Result result) {
        // Order of choice: null result, network failure, the server's message, the code table,
        // then the stored message.
        if (result == null) return "操作失败，请稍后再试";
        if (result.network()) return "网络连接失败，请检查网络后重试";
        String server = result.body.optString("message", "").trim();
        if (!server.isEmpty()) return server;
        switch (result.code) {
            case "unauthorized": return "登录已失效，请重新登录";
            case "group_disabled": return "群聊暂未开放";
            case "server_busy": return "服务器繁忙，请稍后再试";
            case "rate_limited": return "操作太频繁，请稍后再试";
            case "not_member": return "你已不在这个群里";
            case "group_dissolved": return "群聊已解散";
            case "group_banned": return "该群因违规已被封禁";
            case "not_found": return "群聊不存在";
            case "no_permission": return "没有权限进行这个操作";
            case "media_expired": return "文件已过期";
            case "not_implemented": return "服务器暂不支持这个操作";
            default: return result.message.isEmpty() ? "操作失败，请稍后再试" : result.message;
        }
    }

    /** 本机的稳定标识（首次生成后保存）。 */
    static synchronized String deviceId(Context context) {
        // synchronized so that two first-time callers cannot each create and save a different id.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE, "");
        if (id == null || id.isEmpty()) {
            // 32 hex characters. apply writes to disk in the background, but later reads see the
            // value at once.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE, id).apply();
        }
        return id;
    }

    /** 头像转 WebP 的 Base64（长边不超过 512，体积过大时降质量）；图不可用返回 null。 */
    @SuppressWarnings("deprecation")
    static String avatarWebp(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return null;
        try {
            Bitmap scaled = bitmap;
            int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (edge > AVATAR_EDGE) {
                // Keeps the aspect ratio, e.g. 2000×1000 gives a ratio of 0.256 and a 512×256
                // bitmap.
                float ratio = AVATAR_EDGE / (float) edge;
                scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            }
            // From API 30 onward the older WEBP format is deprecated, so the lossy variant is
            // named there.
            Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
            byte[] bytes = null;
            // Tries qualities 85, 70, 55 and 40, and stops at the first result within the byte
            // limit.
            for (int quality = 85; quality >= 40; quality -= 15) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (!scaled.compress(format, quality, out)) return null;
                bytes = out.toByteArray();
                if (bytes.length <= AVATAR_MAX_BYTES) break;
            }
            // Still over the limit at quality 40, so returns null rather than an oversized avatar.
            if (bytes == null || bytes.length == 0 || bytes.length > AVATAR_MAX_BYTES) return null;
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (RuntimeException error) {
            return null;
        }
    }
}
