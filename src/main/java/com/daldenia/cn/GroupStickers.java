/*
 * Builds a sticker catalog for a character by collecting up to MAX usable stickers from
 * StickerStore. A sticker is usable if it has an emotion, a portable id, at most MAX_BYTES of data
 * and a sniffed image type, and each one gets a SHA-256 digest. It then asks the server in one
 * request which digests it lacks and uploads only those. A sticker is listed only if the server
 * already had it or its upload echoed back the same digest. Digests are cached process-wide in
 * SHA, and all network work blocks through post, which returns null on any failure.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Uploads only the character's own stickers (+ emotions), capped to keep it cheap. */
final class GroupStickers {

    static final int MAX = 40; // most stickers offered in one catalog
    /**
     * Per-file read limit: 2 MiB, that is 2,097,152 bytes; read abandons a file as soon as its
     * running total passes this.
     */
    private static final long MAX_BYTES = 2L * 1024 * 1024;
    /**
     * Digest cache keyed by imageUri + '#' + byte length, shared by every call in the process and
     * never cleared; the concurrent map lets different threads read and fill it.
     */
    private static final Map<String, String> SHA = new ConcurrentHashMap<>();

    private GroupStickers() {
    }

    /** Build the sticker catalog for the room: upload the missing ones, then return ids with
     *  emotions. Synchronous network work; call off the main thread. */
    static JSONArray catalog(Context context, CharacterStore.CharacterSummary character) {
        // Returned empty on every early exit, so callers always get an array, never null.
        JSONArray out = new JSONArray();
        if (character == null || !PluginSettings.isEnabled(context, "tool_sticker")) {
            return out; // toggle off: no catalog
        }
        List<StickerStore.Sticker> all = StickerStore.getStickers(
                context, character.stickerGroupIds);
        List<Item> items = new ArrayList<>();
        for (StickerStore.Sticker sticker : all) {
            // The cap counts accepted items only, so stickers skipped for a bad id, emotion or
            // file do not use up slots.
            if (items.size() >= MAX) {
                break; // the cap keeps upload + catalog bounded
            }
            String emotion = sticker.emotion == null ? "" : sticker.emotion.trim();
            // The pattern allows 1 to 64 letters, digits, underscores or hyphens; for example
            // "cat_01" passes, while "cat 01" or a 65-character id is skipped.
            if (emotion.isEmpty() || sticker.id == null || !sticker.id.matches("[A-Za-z0-9_-]{1,64}")) {
                continue; // a sticker must have an emotion and a portable id
            }
            Item item = read(context, sticker, emotion);
            if (item != null) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            return out;
        }
        // Null means the query itself failed, not that nothing is missing; an empty set means
        // every sticker is already on the server.
        Set<String> missing = missing(context, items);
        if (missing == null) {
            return out; // failure — omit the catalog rather than describe unsendable stickers
        }
        for (Item item : items) {
            // Present stickers are listed without uploading; a missing one is listed only if its
            // own upload succeeds, so one failed upload drops just that sticker.
            if (!missing.contains(item.sha) || upload(context, item)) { // confirmed by the server
                out.put(GroupRoomApi.obj("id", item.id, "emotion", item.emotion,
                        "sha256", item.sha, "mime", item.mime));
            }
        }
        return out;
    }

    /** Read one sticker; null (skipped) for oversized/unreadable/not-an-image files. */
    private static Item read(Context context, StickerStore.Sticker sticker, String emotion) {
        // Any exception here is caught below and turns into null, including a bad URI, an I/O
        // error or no SHA-256 provider; the stream is closed either way.
        try (InputStream in = context.getContentResolver()
                .openInputStream(Uri.parse(sticker.imageUri))) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[32 * 1024];
            long total = 0;
            int read;
            // The total is checked before each write, so the buffer never holds more than
            // MAX_BYTES; the loop ends when read returns 0 or -1.
            while ((read = in.read(chunk)) > 0) {
                total += read;
                if (total > MAX_BYTES) {
                    return null;
                }
                buf.write(chunk, 0, read);
            }
            Item item = new Item();
            item.data = buf.toByteArray();
            item.mime = GroupRoomMedia.stickerMime(item.data);
            if (item.mime == null) {
                return null; // sniffed: only bytes we know are an image get uploaded
            }
            item.id = sticker.id;
            // A 40-character emotion keeps only its first 32 characters.
            item.emotion = emotion.length() > 32 ? emotion.substring(0, 32) : emotion;
            // Re-reading the same URI with the same length reuses the cached digest and skips
            // hashing.
            String key = sticker.imageUri + '#' + item.data.length;
            String sha = SHA.get(key);
            if (sha == null) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest(item.data)) {
                    // Two lowercase hex digits per byte give a 64-character digest.
                    hex.append(String.format(Locale.ROOT, "%02x", b));
                }
                sha = hex.toString();
                SHA.put(key, sha);
            }
            item.sha = sha;
            return item;
        } catch (Exception error) {
            return null;
        }
    }

    /** Which of these shas the server doesn't already have; null on failure. */
    private static Set<String> missing(Context context, List<Item> items) {
        JSONArray shas = new JSONArray();
        for (Item item : items) {
            shas.put(item.sha);
        }
        // All digests go in one JSON body under the sha256 key, encoded as UTF-8.
        JSONObject response = post(context, "missing", "application/json",
                GroupRoomApi.obj("sha256", shas).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject data = response == null ? null : response.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("missing");
        // A null response, a missing data object or a missing missing-array all count as failure.
        if (array == null) {
            return null;
        }
        Set<String> out = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    /** Upload one sticker; true only once the server confirms the sha. */
    private static boolean upload(Context context, Item item) {
        // The body is the raw image bytes, sent with the sniffed mime as Content-Type.
        JSONObject response = post(context, "upload", item.mime, item.data);
        JSONObject data = response == null ? null : response.optJSONObject("data");
        // A success response counts only if its echoed sha256 equals the local digest; if the
        // field is absent, optString gives "" and the check fails.
        return data != null && item.sha.equals(data.optString("sha256"));
    }

    /**
     * POSTs to the sticker endpoint under suffix with the session bearer token. It returns the
     * parsed JSON only when the status is below 400 and success is true; any other case, including
     * any exception, gives null.
     */
    private static JSONObject post(Context context, String suffix,
                                   String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = MonitoredConnection.open(
                    new URL(ApiEnvironment.baseUrl() + "v1/group/sticker/" + suffix));
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            // Fixed-length mode sends the known body length up front instead of chunking.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Authorization",
                    "Bearer " + AuthSession.getSessionToken(context));
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Returns before getInputStream, which throws for error statuses.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, read);
                }
                JSONObject response = new JSONObject(
                        new String(buf.toByteArray(), StandardCharsets.UTF_8));
                return response.optBoolean("success") ? response : null;
            }
        } catch (Exception error) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null returns.
                connection.disconnect();
            }
        }
    }

    /**
     * One accepted sticker as filled in by read: id, hex digest, sniffed mime, trimmed emotion and
     * raw bytes.
     */
    private static final class Item {
        String id;
        String sha;
        String mime;
        String emotion;
        byte[] data;
    }
}
