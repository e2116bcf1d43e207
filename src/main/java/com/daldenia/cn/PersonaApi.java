/*
 * Builds and posts persona_plaza.php requests: payload adds an action to AuthApi's session
 * payload, call sends it, disabled matches one fixed server message.
 */
package com.daldenia.cn;

import org.json.JSONObject;

final class PersonaApi {
    private PersonaApi() {
    }

    static JSONObject payload(String userId, String action) {
        JSONObject data = AuthApi.payload("session_token", userId);
        // A failed put is ignored, returning the payload without the action.
        try { data.put("action", action); } catch (Exception ignored) {}
        return data;
    }

    static void call(JSONObject data, AuthApi.Callback callback) {
        AuthApi.post("persona_plaza.php", data, callback);
    }

    static boolean disabled(String message) {
        return message != null && message.contains("人设广场暂未开放");
    }
}
