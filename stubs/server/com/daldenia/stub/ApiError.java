// Stands in for the backend's failure replies: thrown by an endpoint, answered as HTTP status + {success:false, error_code, message}.
package com.daldenia.stub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status codes follow what the app does with them: 429 and 500 are retried by AuthApi, so
 * rule and input failures use 403/404/409/422; 401 with error_code session_expired is a dead
 * session (SessionGate); 503 with error_code maintenance opens the maintenance page.
 */
public final class ApiError extends RuntimeException {
    public final int status;
    public final String errorCode;
    private final JSONObject extra = new JSONObject();

    public ApiError(int status, String errorCode, String message) {
        super(message);
        this.status = status;
        this.errorCode = errorCode == null ? "" : errorCode;
    }

    /** Adds a field to the reply next to success/error_code/message. */
    public ApiError with(String key, Object value) {
        try {
            extra.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }

    public JSONObject body() {
        JSONObject body = Json.copy(extra);
        try {
            body.put("success", false).put("error_code", errorCode).put("message", getMessage());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return body;
    }

    public static ApiError invalid(String message) {
        return new ApiError(422, "invalid_request", message);
    }

    public static ApiError sessionExpired(String message) {
        return new ApiError(401, "session_expired", message);
    }
}
