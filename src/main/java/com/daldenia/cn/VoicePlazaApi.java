/*
 * Builds JSON request bodies for the voice plaza endpoint and posts them through AuthApi, which
 * delivers the result to the given callback. Each body carries the current session token and an
 * action name, plus the id, sort, page or reason that action needs.
 */
package com.daldenia.cn;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class VoicePlazaApi {
    private static final String ENDPOINT = "voice_plaza.php";
    private VoicePlazaApi() {}

    private static JSONObject body(Context context, String action) {
        return AuthApi.payload(
                "session_token", AuthSession.getSessionToken(context),
                "action", action
        );
    }

    /**
     * Swallows JSONException so calls can be chained; a value that put rejects is simply left out
     * of the body.
     */
    private static JSONObject put(JSONObject body, String key, Object value) {
        try { body.put(key, value); } catch (JSONException ignored) {}
        return body;
    }

    /**
     * Sends the requested sort order and page number with the list action.
     */
    static void list(Context context, String sort, int page, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, put(put(body(context, "list"), "sort", sort), "page", page), callback);
    }

    static void mine(Context context, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(context, "mine"), callback);
    }

    static void download(Context context, int id, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, put(body(context, "download"), "id", id), callback);
    }

    static void withdraw(Context context, int id, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, put(body(context, "withdraw"), "id", id), callback);
    }

    static void restore(Context context, int id, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, put(body(context, "restore"), "id", id), callback);
    }

    static void report(Context context, int id, String reason, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, put(put(body(context, "report"), "id", id), "reason", reason), callback);
    }
}
