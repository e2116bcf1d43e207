/*
 * Sends a recorded audio file to the backend for speech-to-text. transcribe wraps the callback
 * with usage logging, then reads the whole file on a cached thread pool, Base64-encodes it and
 * posts it to speech_to_text.php with a 75 s read timeout. text pulls the trimmed transcript out
 * of a response.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 云端语音转文字：上传录音，由后端完成识别。 */
final class SpeechApi {
    static final String ERROR_EMPTY = "speech_empty";

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final int READ_TIMEOUT_MS = 75_000;

    private SpeechApi() {}

    static void transcribe(Context context,
                           String characterId,
                           Uri fileUri,
                           long durationMs,
                           AuthApi.Callback callback) {
        // The application context is used so that the worker thread does not hold on to the
        // caller's Activity.
        Context appContext = context.getApplicationContext();
        AuthApi.Callback loggedCallback =
                UsageLogStore.recordingSpeechCallback(appContext, characterId, durationMs, callback);
        EXECUTOR.execute(() -> {
            try {
                JSONObject payload = AuthApi.payload(
                        "session_token", AuthSession.getSessionToken(appContext),
                        "format", "m4a");
                payload.put("audio_base64",
                        Base64.encodeToString(readAll(appContext, fileUri), Base64.NO_WRAP));
                // A negative duration is sent as 0.
                payload.put("duration_ms", Math.max(0L, durationMs));
                // character_id is left out of the payload when it is null or empty.
                if (characterId != null && !characterId.isEmpty()) payload.put("character_id", characterId);
                AuthApi.post("speech_to_text.php", payload, loggedCallback,
                        READ_TIMEOUT_MS, Runnable::run);
            } catch (Exception error) {
                // Local failures, such as read or encoding errors, go to the unwrapped callback on
                // the main thread, so they bypass the usage-log wrapper.
                String message = error.getMessage();
                new Handler(Looper.getMainLooper())
                        .post(() -> callback.onFailure(message));
            }
        });
    }

    private static byte[] readAll(Context context, Uri uri) throws IOException {
        // file: URIs are opened directly by path, and every other scheme goes through the
        // ContentResolver. The ContentResolver can return null, which is turned into an
        // IOException.
        try (InputStream input = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("无法读取语音文件");
            // The whole file is buffered in memory in 16 KiB chunks, and Base64 then enlarges it
            // by about a third.
            byte[] buffer = new byte[16 * 1024];
            int size;
            while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size);
            return output.toByteArray();
        }
    }

    static String text(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        // optString gives an empty string for a missing key, so this never returns null.
        return data == null ? "" : data.optString("text").trim();
    }
}
