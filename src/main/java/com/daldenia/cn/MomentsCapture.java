/*
 * Renders a short slice of the local chat with one character into an image for each moment capture
 * task, then uploads that image to the post named by the task. Tasks run strictly in sequence. A
 * chain of `next` calls hops between the single `WORKER` thread, which does store reads, file I/O
 * and network calls, and the main looper, which starts each render. The next task starts only
 * after the previous upload has finished. A task with no usable transcript, or whose render fails,
 * still gets an upload, with a null image.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders chat snapshots for moments capture tasks and uploads them, one task
 * at a time. Any failure along the way degrades to uploading <em>no</em> image.
 */
final class MomentsCapture {

    private MomentsCapture() {
    }

    /** Snapshot payloads above this are re-encoded as JPEG before upload. */
    private static final int MAX_UPLOAD_BYTES = 3_800_000;

    /** Delay before the first snapshot is rendered. */
    private static final long DELAY_MS = 2_500L;

    /** Single worker: captures are processed one at a time. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * `ChatSnapshot.render` and every `next` step are posted here, so task sequencing always
     * happens on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Start capturing the given {@code capture_tasks}. */
    static void schedule(Context context, String characterId, JSONArray captureTasks) {
        // A null argument or an empty task array schedules nothing at all.
        if (context == null || characterId == null || captureTasks == null
                || captureTasks.length() == 0) {
            return;
        }
        // The application context is kept rather than the caller's, so the delayed chain does not
        // hold on to an Activity.
        Context app = context.getApplicationContext();
        List<JSONObject> tasks = new ArrayList<>();
        for (int i = 0; i < captureTasks.length(); i++) {
            JSONObject task = captureTasks.optJSONObject(i);
            // Entries that are not objects, or that lack a positive `post_id` or a non-empty
            // `task_id`, are dropped without any log.
            if (task != null && task.optLong("post_id") > 0
                    && !task.optString("task_id").isEmpty()) {
                tasks.add(task);
            }
        }
        if (tasks.isEmpty()) {
            return;
        }
        // Starts the chain at index 0; each step posts the following index when it completes.
        MAIN.postDelayed(() -> next(app, characterId, tasks, 0), DELAY_MS);
    }

    /** Process tasks sequentially, one render at a time. */
    private static void next(Context context, String characterId,
                             List<JSONObject> tasks, int index) {
        if (index >= tasks.size()) {
            return;
        }
        JSONObject task = tasks.get(index);
        long postId = task.optLong("post_id");
        String taskId = task.optString("task_id");
        // `count` is clamped to 1..12 and defaults to 4. For example, a missing count gives 4, 0
        // gives 1 and 20 gives 12.
        int window = Math.max(1, Math.min(12, task.optInt("count", 4)));
        String anchor = task.optString("from", "");

        // `buildRequest` reads the character, chat and profile stores, so it runs on the worker
        // thread rather than on main.
        WORKER.execute(() -> {
            ChatSnapshot.Request request = buildRequest(context, characterId, window, anchor);
            MAIN.post(() -> {
                if (request == null) {
                    // No usable history — upload without an image.
                    WORKER.execute(() -> {
                        upload(context, characterId, postId, taskId, null);
                        // The next task is posted only after this upload returns, which keeps at
                        // most one task in flight.
                        MAIN.post(() -> next(context, characterId, tasks, index + 1));
                    });
                    return;
                }
                // Rendering is started from the main thread with a context that carries the user's
                // light or dark choice. Its callback hands the file work back to the worker
                // thread.
                ChatSnapshot.render(themed(context), request, (files, error) ->
                        WORKER.execute(() -> {
                            // Only the first rendered file is uploaded. An empty list, a read
                            // error or an oversized image that cannot be shrunk all give null
                            // bytes.
                            byte[] bytes = files.isEmpty() ? null : readForUpload(files.get(0));
                            // Every rendered file is removed whether or not it was read. Files
                            // that cannot be deleted now are scheduled for deletion at VM exit.
                            for (File file : files) {
                                if (!file.delete()) {
                                    file.deleteOnExit();
                                }
                            }
                            if (bytes == null) {
                                NetworkMonitor.error(characterId, "动态聊天截图",
                                        error == null ? "生成失败" : error);
                            }
                            // The upload runs even with null bytes, so the server still hears
                            // about the task and gets no image.
                            upload(context, characterId, postId, taskId, bytes);
                            MAIN.post(() -> next(context, characterId, tasks, index + 1));
                        }));
            });
        });
    }

    /** Build a mirrored render request from the local transcript. */
    private static ChatSnapshot.Request buildRequest(Context context, String characterId,
                                                     int window, String anchor) {
        // Linear scan for the character by id. If the character is missing, the result is null,
        // which leads to an image-less upload.
        CharacterStore.CharacterSummary character = null;
        for (CharacterStore.CharacterSummary item : CharacterStore.getAll(context)) {
            if (characterId.equals(item.id)) {
                character = item;
                break;
            }
        }
        if (character == null) {
            return null;
        }
        List<ChatStore.Message> messages = select(
                ChatStore.getMessages(context, characterId), window, anchor);
        if (messages.isEmpty()) {
            return null;
        }
        ChatSnapshot.Request request = new ChatSnapshot.Request(characterId, messages);
        // These render options are fixed for every capture: a mirrored layout, files prefixed
        // "moment", and the user's profile shown in the header.
        request.mirror = true;
        request.filePrefix = "moment";
        // The profile display name is used as the header title; the fallback string is passed in
        // for when no name is stored.
        request.headerTitle = ProfileStore.getDisplayName(context,
                context.getString(R.string.moments_capture_user_fallback));
        request.headerAvatarUri = ProfileStore.getAvatarUri(context);
        request.characterName = character.name == null ? "" : character.name;
        request.characterAvatarUri = character.avatarUri != null ? character.avatarUri : "";
        request.userAvatarUri = ProfileStore.getAvatarUri(context);
        // The mention ring is not drawn on captures.
        request.showRing = false;
        return request;
    }

    // ----- Chat selection ---------------------------------------------------

    /**
     * The last {@code window} renderable messages; when {@code anchor} matches a
     * text message, up to {@code window} messages starting from the last one
     * containing it.
     */
    static List<ChatStore.Message> select(List<ChatStore.Message> all, int window, String anchor) {
        List<ChatStore.Message> real = new ArrayList<>();
        if (all != null) {
            for (ChatStore.Message message : all) {
                // Keeps only messages that are not null, not system pills, not the
                // `__live_reply__` placeholder, and not in the system direction.
                if (message != null && !ChatStore.isSystemPill(message.type)
                        && !"__live_reply__".equals(message.id)
                        && !"system".equals(message.direction)) {
                    real.add(message);
                }
            }
        }
        // No renderable messages, or a non-positive window, gives an empty list. `buildRequest`
        // turns that into a null request.
        if (real.isEmpty() || window <= 0) {
            return new ArrayList<>();
        }

        // By default the window is the tail. For example, with 10 messages and a window of 4,
        // start=6 and end=10.
        int start = Math.max(0, real.size() - window);
        int end = real.size();
        // Whitespace is stripped from both the anchor and the content, so an anchor of "see you"
        // matches content "seeyou".
        String needle = anchor == null ? "" : anchor.replaceAll("\\s+", "");
        // An anchor shorter than two characters after stripping is ignored and the tail window is
        // used.
        if (needle.length() >= 2) {
            // Last text message containing the anchor; when found, the window
            // starts at it.
            for (int i = real.size() - 1; i >= 0; i--) {
                String content = real.get(i).content == null
                        ? "" : real.get(i).content.replaceAll("\\s+", "");
                if ("text".equals(real.get(i).type) && content.contains(needle)) {
                    // The window runs forward from the match. For example, with 10 messages, a
                    // window of 4 and a match at index 3, the result is messages 3..6; a match at
                    // index 8 gives only 8..9.
                    end = Math.min(real.size(), i + window);
                    start = i;
                    break;
                }
            }
        }
        // Copies the sublist so the result does not stay tied to the filtered list.
        return new ArrayList<>(real.subList(start, end));
    }

    // ----- Rendering inputs -------------------------------------------------

    /**
     * Applies the user's theme choice to the given context, which may be a
     * bare Application context.
     */
    private static Context themed(Context context) {
        // Mode 2 forces dark, mode 1 forces light, anything else follows the system.
        int mode = ThemeSettings.getMode(context);
        boolean dark = mode == 2
                || (mode != 1 && (Resources.getSystem().getConfiguration()
                .uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // Copies the context's configuration and replaces only the night bits.
        // `createConfigurationContext` then resolves day or night resources to match the choice.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return ChatSnapshot.themed(context.createConfigurationContext(config));
    }

    // ----- Upload buffer ----------------------------------------------------

    /**
     * The rendered file, within {@link #MAX_UPLOAD_BYTES} — re-encoded as JPEG
     * only when it would otherwise be too large.
     */
    private static byte[] readForUpload(File file) {
        // Reads the whole rendered file into memory in 64 KiB chunks.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            // A file within the limit is returned byte-for-byte in its rendered format; only
            // larger files fall through to JPEG.
            if (buffer.size() <= MAX_UPLOAD_BYTES) {
                return buffer.toByteArray();
            }
        } catch (IOException ignored) {
            // Any read failure gives null, which is logged as a render failure and uploaded as no
            // image.
            return null;
        }

        // An oversized file that cannot be decoded also gives null.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        try {
            // Shrink the edge in steps until the JPEG fits; quality alone is
            // tried first at each size.
            for (float scale = 1f; scale >= 0.5f; scale -= 0.25f) {
                // Scales 1, 0.75 and 0.5 are tried. For example, a 1080×4000 bitmap becomes
                // 810×3000, then 540×2000.
                Bitmap working = scale < 1f
                        ? Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true)
                        : bitmap;
                try {
                    // Qualities 85, 75 and 65 are tried at each scale, up to nine encodings in
                    // all. If none fits, the method returns null.
                    for (int quality = 85; quality >= 65; quality -= 10) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        working.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
                        if (buffer.size() <= MAX_UPLOAD_BYTES) {
                            return buffer.toByteArray();
                        }
                    }
                } finally {
                    // Only scaled copies are recycled here; the decoded original is recycled once,
                    // in the outer finally.
                    if (working != bitmap) {
                        working.recycle();
                    }
                }
            }
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    // ----- Upload -----------------------------------------------------------

    private static void upload(Context context, String characterId, long postId,
                               String taskId, byte[] bytes) {
        // At most three attempts. Only transport failures are retried.
        for (int attempt = 0; attempt < 3; attempt++) {
            MomentsApi.Outcome outcome = new MomentsApi.Outcome();
            String state = MomentsApi.captureUploadBlocking(context, postId, taskId,
                    bytes, outcome);
            if (outcome.ok) {
                NetworkMonitor.step(characterId, "动态聊天截图已上传（#" + postId + "，" + state + "）");
                return;
            }
            // A server-side rejection is logged with its message and not retried.
            if (!outcome.transport) {
                NetworkMonitor.error(characterId, "动态聊天截图上传失败", outcome.message);
                return;
            }
            try {
                // Backs off 2 s, 4 s and then 6 s after successive transport failures. This blocks
                // the single worker, so later tasks wait too.
                Thread.sleep(2_000L * (attempt + 1));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and stops retrying without logging a failure.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Reached after three transport failures: the failure is logged, and the task is left to
        // the server to time out.
        NetworkMonitor.error(characterId, "动态聊天截图上传失败", "连不上服务器，交给服务端超时处理");
    }
}
