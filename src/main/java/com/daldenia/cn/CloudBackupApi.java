/*
 * Wraps the cloud backup endpoints as JSON POSTs through AuthApi, each carrying the session token.
 * status is asynchronous on its own single-thread executor, while the other calls block the
 * calling thread. They use a 15 s timeout for control requests and 60 s for part transfers.
 * Responses are unwrapped from their data envelope, and parts travel as unwrapped Base64 strings.
 */
package com.daldenia.cn;

import android.util.Base64;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CloudBackupApi {
    private static final int STATUS_TIMEOUT_MS = 15000;
    private static final int PART_TIMEOUT_MS = 60000;
    private static final ExecutorService STATUS_EXECUTOR = Executors.newSingleThreadExecutor();

    private CloudBackupApi() {
    }

    static void status(String token, AuthApi.Callback callback) {
        AuthApi.post("cloud_backup_status.php", AuthApi.payload("session_token", token),
                callback, STATUS_TIMEOUT_MS, STATUS_EXECUTOR);
    }

    /**
     * Returns null when the status response has no backup object, which restore reports as having
     * nothing to restore.
     */
    static JSONObject currentBackup(String token) throws AuthApi.ApiException {
        JSONObject data = data(AuthApi.postBlocking("cloud_backup_status.php",
                AuthApi.payload("session_token", token), STATUS_TIMEOUT_MS));
        return data.optJSONObject("backup");
    }

    static JSONObject begin(String token, long sizeBytes, String sha256)
            throws AuthApi.ApiException {
        return data(AuthApi.postBlocking("cloud_backup_begin.php", request(
                "session_token", token,
                "size_bytes", sizeBytes,
                "sha256", sha256), STATUS_TIMEOUT_MS));
    }

    /**
     * Only the first count bytes of the buffer are encoded, so a reused, partly filled buffer can
     * be sent as-is.
     */
    static void uploadPart(String token, String uploadId, int index, byte[] bytes, int count)
            throws AuthApi.ApiException {
        AuthApi.postBlocking("cloud_backup_part.php", request(
                "session_token", token,
                "upload_id", uploadId,
                "index", index,
                "data", Base64.encodeToString(bytes, 0, count, Base64.NO_WRAP)),
                PART_TIMEOUT_MS);
    }

    /**
     * Never returns null; a missing backup object becomes an empty one.
     */
    static JSONObject commit(String token, String uploadId) throws AuthApi.ApiException {
        JSONObject data = data(AuthApi.postBlocking("cloud_backup_commit.php", request(
                "session_token", token,
                "upload_id", uploadId), STATUS_TIMEOUT_MS));
        JSONObject backup = data.optJSONObject("backup");
        return backup != null ? backup : new JSONObject();
    }

    /**
     * Invalid Base64 in the response becomes an ApiException, so callers handle it like any server
     * error.
     */
    static byte[] downloadPart(String token, String backupId, int index)
            throws AuthApi.ApiException {
        JSONObject data = data(AuthApi.postBlocking("cloud_backup_download.php", request(
                "session_token", token,
                "backup_id", backupId,
                "index", index), PART_TIMEOUT_MS));
        try {
            return Base64.decode(data.optString("data", ""), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new AuthApi.ApiException("云端备份分片无效", -1, "");
        }
    }

    /**
     * A missing or non-object data field yields an empty object, so callers can use opt methods
     * without null checks.
     */
    private static JSONObject data(JSONObject envelope) {
        JSONObject data = envelope.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /**
     * Takes alternating keys and values. An odd count, a non-String key or a JSON error all
     * surface as IllegalStateException rather than a checked exception.
     */
    private static JSONObject request(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            for (int index = 0; index < pairs.length; index += 2) {
                body.put((String) pairs[index], pairs[index + 1]);
            }
            return body;
        } catch (Exception e) {
            throw new IllegalStateException("Could not create API request", e);
        }
    }
}
