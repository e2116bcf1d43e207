/*
 * Requests the model list from models.php with the session token and image_urls set to true, and
 * passes both outcomes to the caller's callback unchanged. models() pulls data.models out of a
 * response body.
 */
package com.daldenia.cn;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModelsApi {

    private ModelsApi() {
    }

    public static void list(String sessionToken, final AuthApi.Callback callback) {
        JSONObject payload = AuthApi.payload("session_token", sessionToken);
        try {
            // A failure to add the flag is ignored, so the request is still sent.
            payload.put("image_urls", true);
        } catch (Exception ignored) {}

        AuthApi.post("models.php", payload, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                callback.onSuccess(body);
            }

            @Override
            public void onFailure(String code) {
                callback.onFailure(code);
            }
        });
    }

    /**
     * Never returns null: a missing data object or models array gives an empty array.
     */
    public static JSONArray models(JSONObject body) {
        JSONObject data = body.optJSONObject("data");
        if (data == null) {
            return new JSONArray();
        }
        JSONArray models = data.optJSONArray("models");
        return models == null ? new JSONArray() : models;
    }
}
