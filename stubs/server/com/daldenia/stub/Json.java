// Stands in for the backend's reply shape {success, message, error_code, data}: small JSON builders for endpoint groups.
package com.daldenia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Json {
    private Json() {
    }

    /** An object from key/value pairs; null values are left out. */
    public static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) object.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    public static JSONArray arr(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return array;
    }

    /** {success:true}. */
    public static JSONObject ok() {
        return obj("success", true);
    }

    /** {success:true, data}. */
    public static JSONObject ok(JSONObject data) {
        return obj("success", true, "data", data == null ? new JSONObject() : data);
    }

    /** {success:true, message, data}. */
    public static JSONObject ok(String message, JSONObject data) {
        return obj("success", true, "message", message, "data", data == null ? new JSONObject() : data);
    }

    /** A deep copy, so callers can hand out state without sharing it. */
    public static JSONObject copy(JSONObject object) {
        try {
            return object == null ? new JSONObject() : new JSONObject(object.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
