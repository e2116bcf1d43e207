package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pictures a character is drawing on the server. Each task from a reply (or from a group tool
 * call) is kept in preferences and polled on {@code image_tasks.php} until it is done; the finished
 * image then goes into the private chat as the character's photo, or to the group room the task
 * came from. How a private chat's drawing ended is then told in the character's event round
 * ({@link ProactiveRunner#runEvent}). Pending tasks survive a restart through {@link #resume}.
 */
final class ImageTasks {
    static final String ENDPOINT = "image_tasks.php";
    static final String TOOL_NAME = "generate_image";
    private static final String PREFS = "image_tasks";
    private static final String KEY_PENDING = "pending";
    /** A task not finished within an hour is given up. */
    private static final long MAX_AGE_MS = 60L * 60L * 1000L;
    private static final int MAX_DELIVERY_ATTEMPTS = 5;
    private static final int TIMEOUT_MS = 15_000;
    private static final long FIRST_POLL_MS = 3_000L;
    private static final long FAST_POLL_MS = 5_000L;
    private static final long SLOW_POLL_MS = 20_000L;
    /** Tasks younger than this are polled at the fast rate. */
    private static final long FAST_WINDOW_MS = 3L * 60L * 1000L;

    private enum Outcome { DELIVERED, GONE, RETRY }

    /** Every read and write of the pending list happens on this one thread. */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "image-tasks");
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledFuture<?> nextPoll;

    private ImageTasks() {
    }

    /** Picks up tasks left pending by an earlier process. */
    static void resume(Context context) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            if (load(app).length() > 0) schedule(app, FIRST_POLL_MS);
        });
    }

    static void register(Context context, String characterId, JSONArray tasks) {
        if (context == null || characterId == null || characterId.isEmpty()
                || tasks == null || tasks.length() == 0) {
            return;
        }
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        WORKER.execute(() -> {
            JSONArray pending = load(app);
            boolean added = false;
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                String id = taskId(task);
                // A task already registered (the same reply delivered twice) is kept once.
                if (id.isEmpty() || indexOf(pending, id) >= 0) continue;
                try {
                    pending.put(new JSONObject()
                            .put("task_id", id)
                            .put("character_id", characterId)
                            .put("registered_at", now)
                            .put("attempts", 0)
                            .put("group_gid", task.optLong("group_gid"))
                            .put("group_gc", task.optLong("group_gc"))
                            .put("group_ticket", task.optString("group_ticket"))
                            .put("caption", caption(task)));
                    added = true;
                } catch (Exception ignored) {
                }
            }
            if (!added) return;
            save(app, pending);
            schedule(app, FIRST_POLL_MS);
        });
    }

    /**
     * Drops the image tasks of a reply that will not be shown, and asks the server to stop
     * drawing them.
     */
    static void discard(Context context, JSONObject payload) {
        if (context == null || payload == null) return;
        JSONArray tasks = ChatApi.responseImageTasks(payload);
        if (tasks.length() == 0) return;
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            JSONArray pending = load(app);
            String token = AuthSession.getSessionToken(app);
            for (int i = 0; i < tasks.length(); i++) {
                String id = taskId(tasks.optJSONObject(i));
                if (id.isEmpty()) continue;
                int index = indexOf(pending, id);
                if (index >= 0) pending.remove(index);
                if (!token.isEmpty()) {
                    AuthApi.postForResult(ENDPOINT, AuthApi.payload("session_token", token,
                            "action", "cancel", "task_id", id), TIMEOUT_MS);
                }
            }
            save(app, pending);
        });
    }

    private static void schedule(Context app, long delayMs) {
        if (nextPoll != null && !nextPoll.isDone()) {
            // An earlier poll already due sooner keeps its time.
            if (nextPoll.getDelay(TimeUnit.MILLISECONDS) <= delayMs) return;
            nextPoll.cancel(false);
        }
        nextPoll = WORKER.schedule(() -> poll(app), delayMs, TimeUnit.MILLISECONDS);
    }

    private static void poll(Context app) {
        // This poll is running, so the next one may be scheduled from it.
        nextPoll = null;
        JSONArray pending = load(app);
        if (pending.length() == 0) return;
        String token = AuthSession.getSessionToken(app);
        // Signed out: the tasks wait for the next start, when a session may exist again.
        if (token.isEmpty()) return;
        long now = System.currentTimeMillis();
        JSONArray kept = new JSONArray();
        long youngest = Long.MAX_VALUE;
        for (int i = 0; i < pending.length(); i++) {
            JSONObject record = pending.optJSONObject(i);
            if (record == null) continue;
            // An ended task whose result is still to be told waits for the loop below.
            if (record.has("event")) continue;
            String id = record.optString("task_id");
            String characterId = record.optString("character_id");
            long age = now - record.optLong("registered_at", now);
            if (age > MAX_AGE_MS) {
                NetworkMonitor.error(characterId, "画图", "等待超时，已放弃");
                traceResult(app, record, "画图超时，没有画出来");
                continue;
            }
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT, AuthApi.payload(
                    "session_token", token, "action", "status", "task_id", id), TIMEOUT_MS);
            if (!result.success) {
                // Transport trouble and server errors are retried; any other refusal means the
                // server no longer knows the task.
                if (result.transport || result.statusCode >= 500 || result.statusCode == 429) {
                    kept.put(record);
                    youngest = Math.min(youngest, age);
                } else {
                    traceResult(app, record, result.message.isEmpty() ? "画图失败" : result.message);
                }
                continue;
            }
            JSONObject data = result.data();
            JSONObject task = data.optJSONObject("task") == null ? data : data.optJSONObject("task");
            String status = task.optString("status");
            if (isFailed(status)) {
                String reason = task.optString("error", task.optString("message", "画图失败"));
                NetworkMonitor.error(characterId, "画图", reason);
                traceResult(app, record, reason);
                continue;
            }
            if (!isDone(status)) {
                kept.put(record);
                youngest = Math.min(youngest, age);
                continue;
            }
            Outcome outcome = deliver(app, record, task);
            if (outcome == Outcome.RETRY) {
                int attempts = record.optInt("attempts") + 1;
                if (attempts < MAX_DELIVERY_ATTEMPTS) {
                    try {
                        record.put("attempts", attempts);
                    } catch (Exception ignored) {
                    }
                    kept.put(record);
                    youngest = Math.min(youngest, age);
                } else {
                    NetworkMonitor.error(characterId, "画图", "图片画好了但没能送达");
                }
            }
        }
        // The character tells the user how the drawing ended; while a reply holds the chat the
        // result is kept and told on the next poll.
        for (int i = 0; i < pending.length(); i++) {
            JSONObject record = pending.optJSONObject(i);
            if (record != null && record.has("event") && !ProactiveRunner.runEvent(app,
                    record.optString("character_id"), record.optString("event"), null)) {
                kept.put(record);
                youngest = 0;
            }
        }
        save(app, kept);
        if (kept.length() > 0) schedule(app, youngest < FAST_WINDOW_MS ? FAST_POLL_MS : SLOW_POLL_MS);
    }

    private static Outcome deliver(Context app, JSONObject record, JSONObject task) {
        String url = task.optString("image_url", task.optString("url"));
        String characterId = record.optString("character_id");
        if (url.isEmpty()) {
            traceResult(app, record, "画图服务没有返回图片");
            return Outcome.GONE;
        }
        File file = RemoteImage.fetch(app, url);
        if (file == null) return Outcome.RETRY;
        String caption = task.has("caption") || task.has("description")
                ? caption(task) : record.optString("caption");
        long gid = record.optLong("group_gid");
        if (gid > 0) {
            String error = GroupToolRelay.postImage(app, gid, record.optLong("group_gc"),
                    record.optString("group_ticket"), file, caption);
            if (error == null) return Outcome.DELIVERED;
            NetworkMonitor.error(characterId, "画图发到群里", error);
            return "gone".equals(error) ? Outcome.GONE : Outcome.RETRY;
        }
        if (ProactiveRunner.findCharacter(app, characterId) == null) return Outcome.GONE;
        String safeId = record.optString("task_id").replaceAll("[^A-Za-z0-9_-]", "");
        if (safeId.length() > 80) safeId = safeId.substring(safeId.length() - 80);
        try {
            Uri saved = AppStorage.saveGeneratedImage(app, characterId, "gen_" + safeId, file);
            ChatStore.Message message = ChatStore.createIncomingImage("img_" + safeId,
                    saved.toString(), caption, false);
            // The message id comes from the task id, so a retried delivery never shows twice.
            if (ChatStore.appendMessageIfAbsent(app, characterId, message)) {
                NetworkMonitor.step(characterId, "画图完成，图片已发到聊天里");
                MessageNotifier.onIncoming(app, characterId, message);
                ConversationDeliveryService.broadcast(app, characterId, "message");
            }
            traceResult(app, record, "图片已发送");
            return Outcome.DELIVERED;
        } catch (IOException error) {
            NetworkMonitor.error(characterId, "画图保存失败", String.valueOf(error.getMessage()));
            return Outcome.RETRY;
        }
    }

    /**
     * Fills in the result of the reply's traced drawing call, when the reply carried one, and
     * keeps it on the record as the event the character is told.
     */
    private static void traceResult(Context app, JSONObject record, String result) {
        if (record.optLong("group_gid") > 0) return;
        try {
            String caption = record.optString("caption");
            record.put("event", "画图结果" + (caption.isEmpty() ? "" : "（" + caption + "）") + "：" + result);
            ChatStore.updateToolResult(app, record.optString("character_id"), TOOL_NAME,
                    record.optString("task_id"), result);
        } catch (IOException | JSONException ignored) {
        }
    }

    private static boolean isDone(String status) {
        return "done".equals(status) || "succeeded".equals(status) || "success".equals(status)
                || "completed".equals(status);
    }

    private static boolean isFailed(String status) {
        return "failed".equals(status) || "error".equals(status) || "canceled".equals(status)
                || "cancelled".equals(status) || "expired".equals(status);
    }

    private static String taskId(JSONObject task) {
        if (task == null) return "";
        String id = task.optString("task_id");
        return id.isEmpty() ? task.optString("id") : id;
    }

    private static String caption(JSONObject task) {
        String caption = task.optString("caption");
        return caption.isEmpty() ? task.optString("description") : caption;
    }

    private static int indexOf(JSONArray pending, String id) {
        for (int i = 0; i < pending.length(); i++) {
            JSONObject record = pending.optJSONObject(i);
            if (record != null && id.equals(record.optString("task_id"))) return i;
        }
        return -1;
    }

    private static JSONArray load(Context app) {
        try {
            return new JSONArray(prefs(app).getString(KEY_PENDING, "[]"));
        } catch (Exception unreadable) {
            return new JSONArray();
        }
    }

    private static void save(Context app, JSONArray pending) {
        // commit() on the worker thread, so a process death right after a delivery does not bring
        // the delivered task back.
        prefs(app).edit().putString(KEY_PENDING, pending.toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
