/*
 * Builds JSON requests for the decor shop endpoint and hands them to AuthApi, either with a
 * callback or blocking on the calling thread. Every request starts from session_token and action,
 * and each method then adds its own fields. Offsets and prices are clamped at zero, sort and query
 * are normalised, and motion is sent only when it narrows the results. The blocking calls return
 * only the response's data object, or an empty one, and let AuthApi.ApiException propagate.
 */
package com.daldenia.cn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class DecorApi {

    static final String ENDPOINT = "decor_shop.php";
    /**
     * Query limit in chars, applied after trimming, so a 45-character query sends only its first
     * 30.
     */
    static final int MAX_QUERY = 30;
    static final String SORT_HOT = "hot";
    static final String SORT_NEW = "new";
    static final String KIND_FRAME = "frame";
    static final String KIND_BUBBLE = "bubble";
    static final String KIND_THEME = "theme";

    static final String ERROR_SESSION = "session_expired";
    static final String ERROR_SHOP_CLOSED = "shop_closed";
    static final String ERROR_INSUFFICIENT = "insufficient_fish";
    static final String ERROR_PRICE_CHANGED = "price_changed";
    static final String ERROR_UNAVAILABLE = "item_unavailable";
    static final String ERROR_NOT_OWNED = "not_owned";

    /**
     * Only animated and static are sent; all, like null or any other value, leaves the motion
     * field out.
     */
    static final String MOTION_ALL = "all";
    static final String MOTION_ANIMATED = "animated";
    static final String MOTION_STATIC = "static";

    /**
     * Per-request timeout for download, frame_view and preview_pack; mineAllBlocking uses 15 s per
     * page instead.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 20_000;

    private DecorApi() {
    }

    static void config(String sessionToken, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, request(sessionToken, "config"), callback);
    }

    static void list(String sessionToken, String kind, String sort, String query,
            int offset, AuthApi.Callback callback) {
        // Defaults to MOTION_ALL, so no motion filter is sent.
        list(sessionToken, kind, sort, query, MOTION_ALL, offset, callback);
    }

    static void list(String sessionToken, String kind, String sort, String query,
            String motion, int offset, AuthApi.Callback callback) {
        JSONObject payload = request(sessionToken, "list");
        putMotion(payload, motion);
        // Android's JSONObject.put removes the key for a null value, so a null kind sends no kind
        // field.
        put(payload, "kind", kind);
        // Any sort other than new, null included, is sent as hot.
        put(payload, "sort", SORT_NEW.equals(sort) ? SORT_NEW : SORT_HOT);
        String q = query == null ? "" : query.trim();
        if (q.length() > MAX_QUERY) {
            q = q.substring(0, MAX_QUERY);
        }
        put(payload, "q", q);
        // Negative offsets are sent as 0, so an offset of -5 starts at the first page.
        put(payload, "offset", Math.max(0, offset));
        AuthApi.post(ENDPOINT, payload, callback);
    }

    static void mine(String sessionToken, String kind, int offset, AuthApi.Callback callback) {
        mine(sessionToken, kind, MOTION_ALL, offset, callback);
    }

    static void mine(String sessionToken, String kind, String motion, int offset,
            AuthApi.Callback callback) {
        JSONObject payload = request(sessionToken, "mine");
        putMotion(payload, motion);
        put(payload, "kind", kind);
        put(payload, "offset", Math.max(0, offset));
        AuthApi.post(ENDPOINT, payload, callback);
    }

    static void remove(String sessionToken, long itemId, AuthApi.Callback callback) {
        JSONObject payload = request(sessionToken, "remove");
        put(payload, "item_id", itemId);
        AuthApi.post(ENDPOINT, payload, callback);
    }

    static void restore(String sessionToken, long itemId, AuthApi.Callback callback) {
        JSONObject payload = request(sessionToken, "restore");
        put(payload, "item_id", itemId);
        AuthApi.post(ENDPOINT, payload, callback);
    }

    static void detail(String sessionToken, long itemId, AuthApi.Callback callback) {
        JSONObject payload = request(sessionToken, "detail");
        put(payload, "item_id", itemId);
        AuthApi.post(ENDPOINT, payload, callback);
    }

    static void buy(String sessionToken, long itemId, int expectPrice,
            AuthApi.ResponseCallback callback) {
        JSONObject payload = request(sessionToken, "buy");
        put(payload, "item_id", itemId);
        // Sends the price the caller expects, clamped at 0; this is the only call here that takes
        // a ResponseCallback rather than a Callback.
        put(payload, "expect_price", Math.max(0, expectPrice));
        AuthApi.post(ENDPOINT, payload, callback);
    }

    static JSONObject downloadBlocking(String sessionToken, long itemId) throws AuthApi.ApiException {
        JSONObject payload = request(sessionToken, "download");
        put(payload, "item_id", itemId);
        JSONObject envelope = AuthApi.postBlocking(ENDPOINT, payload, DOWNLOAD_TIMEOUT_MS);
        // A missing or non-object data field yields an empty object rather than null, so callers
        // can read fields with opt methods.
        JSONObject data = envelope.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    static JSONObject frameViewBlocking(String sessionToken, long itemId, long ownerUid)
            throws AuthApi.ApiException {
        JSONObject payload = request(sessionToken, "frame_view");
        put(payload, "item_id", itemId);
        put(payload, "owner_uid", ownerUid);
        JSONObject envelope = AuthApi.postBlocking(ENDPOINT, payload, DOWNLOAD_TIMEOUT_MS);
        JSONObject data = envelope.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static void putMotion(JSONObject payload, String motion) {
        if (MOTION_ANIMATED.equals(motion) || MOTION_STATIC.equals(motion)) {
            put(payload, "motion", motion);
        }
    }

    // Fetches the preview pack of an item and returns the response's "data"
    // object (empty if absent). Blocking - call from a background thread.
    static JSONObject previewPackBlocking(String sessionToken, long itemId)
            throws AuthApi.ApiException {
        JSONObject payload = request(sessionToken, "preview_pack");
        put(payload, "item_id", itemId);
        JSONObject envelope = AuthApi.postBlocking(ENDPOINT, payload, DOWNLOAD_TIMEOUT_MS);
        JSONObject data = envelope.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    // Paginates mine() until exhausted or maxItems reached.
    // Blocking - call from a background thread.
    static List<DecorItem> mineAllBlocking(String sessionToken, String kind, int maxItems)
            throws AuthApi.ApiException {
        List<DecorItem> result = new ArrayList<>();
        int offset = 0;
        while (offset >= 0 && result.size() < maxItems) {
            // Pages are requested without a motion field, so items of every motion are gathered.
            JSONObject payload = request(sessionToken, "mine");
            put(payload, "kind", kind);
            put(payload, "offset", offset);
            // Each page waits up to 15 s, so the whole call can take that long for every page
            // fetched.
            JSONObject envelope = AuthApi.postBlocking(ENDPOINT, payload, 15000);
            JSONObject data = envelope.optJSONObject("data");
            if (data == null) {
                break;
            }
            result.addAll(DecorItem.listFrom(data.optJSONArray("items")));
            // A missing next_offset reads as -1, and any value not past the current offset ends
            // the loop, so a repeating or backward offset cannot cycle forever.
            int next = data.optInt("next_offset", -1);
            if (next <= offset) {
                break;
            }
            offset = next;
        }
        // A page can push the total past maxItems, and the excess is dropped; with maxItems 50 and
        // pages of 20, the call fetches 60 and keeps the first 50.
        return result.size() > maxItems ? new ArrayList<>(result.subList(0, maxItems)) : result;
    }

    private static JSONObject request(String sessionToken, String action) {
        // A null token is sent as an empty string rather than omitted.
        return AuthApi.payload("session_token", sessionToken == null ? "" : sessionToken,
                "action", action);
    }

    private static void put(JSONObject payload, String key, Object value) {
        try {
            payload.put(key, value);
        } catch (JSONException e) {
            // JSONException is checked, so wrapping it as IllegalStateException keeps the request
            // builders free of throws clauses.
            throw new IllegalStateException("Could not create decor request", e);
        }
    }
}
