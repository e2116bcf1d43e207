/*
 * Sends voice requests for the account's session to the server and uploads local audio. Each
 * voice.php request starts from a body holding the session token and an action name; optional
 * fields are added to it and it goes out through AuthApi, which reports to the caller's callback.
 * The card-order calls post to their own endpoints. upload blocks the calling thread. It first
 * asks the server for an upload id and a part size, then reads the file in parts of that size,
 * encodes each part as Base64 and posts it with a rising index, retrying on network errors. It
 * fails if the bytes sent differ from the declared size.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class VoiceApi {
    static final String ENDPOINT = "voice.php";
    /**
     * Used for the blocking upload_begin request and each upload_part request.
     */
    private static final int PART_TIMEOUT_MS = 60_000;
    /**
     * Used for preview, speak, purchase and key import; all other async calls use AuthApi's
     * default timeout.
     */
    private static final int SLOW_TIMEOUT_MS = 150_000;
    private VoiceApi() {}

    /**
     * Every voice.php body starts here, so the session token and action are always present.
     * Callers add their own fields to the returned object afterwards.
     */
    private static JSONObject body(Context c, String action) {
        return AuthApi.payload("session_token", AuthSession.getSessionToken(c), "action", action);
    }

    static void overview(Context c, AuthApi.Callback cb) { AuthApi.post(ENDPOINT, body(c, "overview"), cb); }
    static void preview(Context c, String upload, int voice, String name, String text,
            String series, AuthApi.Callback cb) {
        // Passes an empty source, which the full overload then leaves out of the request.
        preview(c, upload, voice, name, text, series, "", cb);
    }
    static void preview(Context c, String upload, int voice, String name, String text,
            String series, String source, AuthApi.Callback cb) {
        JSONObject b = body(c, "preview");
        try {
            // source and upload_id are sent only when non-empty, and voice only when positive. A
            // voice of 0 therefore sends no voice field at all.
            if (source != null && !source.isEmpty()) b.put("source", source);
            if (upload != null && !upload.isEmpty()) b.put("upload_id", upload);
            if (voice > 0) b.put("voice", voice);
            // Null name and text become empty strings, but series is put as given. org.json drops
            // the key when the value is null.
            b.put("name", name == null ? "" : name).put("text", text == null ? "" : text)
                    .put("series", series);
        } catch (JSONException ignored) {}
        AuthApi.post(ENDPOINT, b, cb, SLOW_TIMEOUT_MS);
    }
    static void speak(Context c, int voice, String language, float speed, String emotion,
            String text, AuthApi.Callback cb) {
        // Defaults the series to "hd".
        speak(c, voice, language, speed, emotion, "hd", text, cb);
    }
    static void speak(Context c, int voice, String language, float speed, String emotion,
            String series, String text, AuthApi.Callback cb) {
        // Unlike preview, speak always sends voice, even when it is zero or negative.
        JSONObject b = withVoice(body(c, "speak"), voice);
        try {
            b.put("language", language == null ? "" : language).put("speed", speed)
                    .put("series", series).put("emotion", emotion == null ? "" : emotion)
                    .put("text", text == null ? "" : text);
        } catch (JSONException ignored) {}
        AuthApi.post(ENDPOINT, b, cb, SLOW_TIMEOUT_MS);
    }
    static void purchase(Context c, int voice, AuthApi.Callback cb) {
        AuthApi.post(ENDPOINT, withVoice(body(c, "purchase"), voice), cb, SLOW_TIMEOUT_MS);
    }
    static void keyImport(Context c, String key, AuthApi.Callback cb) {
        // A null key is sent as an empty api_key.
        JSONObject b = body(c, "key_import"); try { b.put("api_key", key == null ? "" : key); }
        catch (JSONException ignored) {} AuthApi.post(ENDPOINT, b, cb, SLOW_TIMEOUT_MS);
    }
    static void keyFetch(Context c, AuthApi.Callback cb) {
        AuthApi.post(ENDPOINT, body(c, "key_fetch"), cb);
    }
    static void keyRemove(Context c, AuthApi.Callback cb) {
        AuthApi.post(ENDPOINT, body(c, "key_remove"), cb);
    }
    static void rename(Context c, int voice, String name, AuthApi.Callback cb) {
        JSONObject b = withVoice(body(c, "rename"), voice);
        try { b.put("name", name); }
        catch (JSONException ignored) {}
        AuthApi.post(ENDPOINT, b, cb);
    }
    static void delete(Context c, int voice, AuthApi.Callback cb) {
        AuthApi.post(ENDPOINT, withVoice(body(c, "delete"), voice), cb);
    }
    /**
     * Posts to a separate order endpoint, so there is no action field. quantity is put as a JSON
     * number.
     */
    static void createOrder(Context c, String method, int quantity, AuthApi.Callback cb) {
        JSONObject b = AuthApi.payload("session_token", AuthSession.getSessionToken(c),
                "payment_method", method);
        try { b.put("quantity", quantity); } catch (JSONException ignored) {}
        AuthApi.post("voice_card_create_order.php", b, cb);
    }
    static void orderStatus(Context c, String orderNo, AuthApi.Callback cb) {
        AuthApi.post("voice_card_order_status.php", AuthApi.payload("session_token",
                AuthSession.getSessionToken(c), "order_no", orderNo), cb);
    }
    /**
     * Puts the voice into the given object and returns that same object, so it can wrap body(...)
     * inline.
     */
    private static JSONObject withVoice(JSONObject b, int voice) {
        try { b.put("voice", voice); } catch (JSONException ignored) {} return b;
    }

    /** Blocking upload in parts. The source is closed before returning. */
    static String upload(Context c, Uri uri, long bytes, long durationMs, Progress progress)
            throws Exception {
        return upload(c, uri, bytes, durationMs, "", progress);
    }
    static String upload(Context c, Uri uri, long bytes, long durationMs, String source,
            Progress progress) throws Exception {
        // seconds is fractional: 90500 ms becomes 90.5.
        JSONObject b = body(c, "upload_begin");
        if (source != null && !source.isEmpty()) b.put("source", source);
        b.put("bytes", bytes).put("seconds", durationMs / 1000.0);
        JSONObject session = AuthApi.postBlocking(ENDPOINT, b, PART_TIMEOUT_MS).optJSONObject("data");
        String uploadId = session == null ? "" : session.optString("upload_id", "");
        int partBytes = session == null ? 0 : session.optInt("part_bytes", 0);
        // A missing upload id, or a part size of zero or less, fails before the file is opened.
        if (uploadId.isEmpty() || partBytes <= 0) throw new IOException(
                c.getString(R.string.voice_upload_failed));
        // A single buffer is reused for every part. Only the first read bytes are encoded, so
        // leftovers from the previous part are never sent.
        byte[] part = new byte[partBytes]; long sent = 0; int index = 0;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(c.getString(R.string.voice_file_unreadable));
            int read;
            // readFully fills the buffer unless the stream ends, so every part except the last is
            // exactly partBytes long. The loop stops when a read returns 0. Example: 250000 bytes
            // with 100000-byte parts go out as indexes 0, 1 and 2, of 100000, 100000 and 50000
            // bytes.
            while ((read = readFully(in, part)) > 0) {
                JSONObject p = body(c, "upload_part").put("upload_id", uploadId)
                        .put("index", index++)
                        .put("data", Base64.encodeToString(part, 0, read, Base64.NO_WRAP));
                postPart(p); sent += read;
                // The fraction is capped at 1, and Math.max(1, bytes) avoids dividing by zero when
                // bytes is 0. Example: 100000 of 250000 sent gives 0.4.
                if (progress != null) progress.onProgress(Math.min(1f,
                        sent / (float) Math.max(1, bytes)));
            }
        }
        // All parts have already been posted by this point. Reading more or fewer bytes than
        // declared still fails instead of returning the id.
        if (sent != bytes) throw new IOException(c.getString(R.string.voice_file_unreadable));
        return uploadId;
    }
    /**
     * Only network ApiExceptions are retried, for at most three tries in all. After the first
     * failure attempts becomes 1 and it sleeps 800 ms; after the second it becomes 2 and it sleeps
     * 1600 ms; on the third failure 2 >= 2 holds and the error is thrown.
     */
    private static void postPart(JSONObject body) throws AuthApi.ApiException {
        int attempts = 0;
        while (true) {
            try {
                AuthApi.postBlocking(ENDPOINT, body, PART_TIMEOUT_MS);
                return;
            } catch (AuthApi.ApiException e) {
                if (!e.network || attempts++ >= 2) throw e;
                try { Thread.sleep(800L * attempts); }
                catch (InterruptedException cancelled) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until the buffer is full
     * or the stream ends. It returns the count filled, which is 0 only when the stream is already
     * at its end.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int read = in.read(buffer, total, buffer.length - total);
            if (read < 0) break;
            total += read;
        }
        return total;
    }

    /**
     * Called on the uploading thread after each part, with a value from 0 to 1.
     */
    interface Progress { void onProgress(float fraction); }
}
