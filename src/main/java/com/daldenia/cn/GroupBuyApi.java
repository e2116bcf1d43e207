/*
 * Builds session-token payloads that carry an action field and posts them to the group_buy.php
 * endpoint through AuthApi.
 */
package com.daldenia.cn;

import org.json.JSONObject;

final class GroupBuyApi {
    private GroupBuyApi() {
    }

    static JSONObject payload(String token, String action) {
        JSONObject payload = AuthApi.payload("session_token", token);
        try {
            payload.put("action", action);
        } catch (Exception ignored) {
        }
        return payload;
    }

    static void call(JSONObject payload, AuthApi.Callback callback) {
        AuthApi.post("group_buy.php", payload, callback);
    }

    /**
     * Matches the server's fixed message text for this case; a null message never matches.
     */
    static boolean disabled(String message) {
        return message != null && message.contains("拼团活动已结束");
    }
}
