package com.daldenia.cn;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests for sticker_plaza.php, the shared sticker packs. Every body carries the session token
 * and an action name. The blocking calls run on the caller's worker thread and throw with the
 * server's message.
 */
final class PlazaApi {
    private static final String ENDPOINT = "sticker_plaza.php";
    private static final int TIMEOUT_MS = 30_000;
    /** One sticker of up to 2 MiB travels as base64 in the body. */
    private static final int UPLOAD_TIMEOUT_MS = 120_000;

    private PlazaApi() {}

    private static JSONObject body(String token, String action, Object... pairs) {
        JSONObject body = AuthApi.payload("session_token", token == null ? "" : token, "action", action);
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException ignored) {}
        return body;
    }

    /** Published packs sorted "new" or "hot", matching query; data.packs[] and data.next_offset. */
    static void list(String token, String sort, String query, int offset, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "list", "sort", sort, "q", query == null ? "" : query,
                "offset", offset), callback);
    }

    /** The caller's own packs in every status. */
    static void mine(String token, int offset, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "mine", "offset", offset), callback);
    }

    /** A pack's items: data.items[{id, file, tag, animated}]. */
    static void detail(String token, long packId, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "detail", "pack_id", packId), callback);
    }

    /** Like detail, and counts one download. */
    static void download(String token, long packId, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "download", "pack_id", packId), callback);
    }

    static void itemTag(String token, long itemId, String tag, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "item_tag", "item_id", itemId, "tag", tag), callback);
    }

    static void itemDelete(String token, long itemId, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "item_delete", "item_id", itemId), callback);
    }

    static void rename(String token, long packId, String name, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, "rename", "pack_id", packId, "name", name), callback);
    }

    /** action: pack_publish, withdraw, republish or delete. */
    static void packAction(String token, String action, long packId, AuthApi.Callback callback) {
        AuthApi.post(ENDPOINT, body(token, action, "pack_id", packId), callback);
    }

    static void packActionBlocking(String token, String action, long packId) throws IOException {
        AuthApi.postBlocking(ENDPOINT, body(token, action, "pack_id", packId), TIMEOUT_MS);
    }

    /** Creates an empty pack in the uploading state and returns its id. */
    static long createPackBlocking(String token, String name) throws IOException {
        JSONObject response = AuthApi.postBlocking(ENDPOINT, body(token, "create_pack", "name", name),
                TIMEOUT_MS);
        JSONObject data = response.optJSONObject("data");
        long packId = data == null ? 0 : data.optLong("pack_id");
        if (packId <= 0) throw new IOException(UiText.s(R.string.sticker_plaza_upload_failed));
        return packId;
    }

    /** Adds one sticker (base64 of the file's bytes) at position to an uploading pack. */
    static void putItemBlocking(String token, long packId, int position, String tag, String base64)
            throws IOException {
        AuthApi.postBlocking(ENDPOINT, body(token, "put_item", "pack_id", packId, "position", position,
                "tag", tag, "data", base64), UPLOAD_TIMEOUT_MS);
    }
}
