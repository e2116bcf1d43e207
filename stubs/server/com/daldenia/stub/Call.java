// Stands in for the backend's per-request context: opened body, path and the signed-in account.
package com.daldenia.stub;

import org.json.JSONObject;

public final class Call {
    public final Backend backend;
    public final String path;
    public final JSONObject body;
    private final Accounts.Account account;

    Call(Backend backend, String path, JSONObject body, Accounts.Account account) {
        this.backend = backend;
        this.path = path;
        this.body = body == null ? new JSONObject() : body;
        this.account = account;
    }

    /** The account of the request's live session_token, or null when none was sent. */
    public Accounts.Account account() {
        return account;
    }

    /** The signed-in account; a request without a session answers 401 session_expired. */
    public Accounts.Account requireAccount() {
        if (account == null) throw ApiError.sessionExpired("请先登录");
        return account;
    }

    /** A string field, trimmed; "" when missing. */
    public String text(String key) {
        return body.optString(key, "").trim();
    }

    /** A string field exactly as sent (passwords); "" when missing. */
    public String raw(String key) {
        return body.optString(key, "");
    }

    /** A non-empty trimmed string field, else 422 with {@code message}. */
    public String required(String key, String message) {
        String value = text(key);
        if (value.isEmpty()) throw ApiError.invalid(message);
        return value;
    }
}
