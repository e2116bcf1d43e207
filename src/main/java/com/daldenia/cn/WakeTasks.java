/*
 * Syncs scheduled wake tasks between this device and the server, so that a character's proactive
 * reply can be produced by the server when the app is not in the foreground. upload trims a chat
 * snapshot with fit and sends it with retries. cancelBlocking and the cancel queue withdraw server
 * copies of tasks, and the queue keeps undelivered cancels until the next pull. pullBlocking,
 * reached via heartbeat, pullAsync or pullFromBackground, reads server timing, writes finished
 * replies into chat through deliver, and acknowledges each item. The atomics LAST_SYNC, NEXT_DUE
 * and LEAD_MS carry timing state between pulls and callers.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WakeTasks {
    /**
     * Every request posts to this one endpoint, and base() adds an action field that selects the
     * operation.
     */
    static final String ENDPOINT = "wake.php";
    /**
     * Default for LEAD_MS when the pull response carries no lead_ms.
     */
    static final long HEARTBEAT_MS = 60_000L;

    // cancelBlocking 的结果码；TAKEN 表示这次取消收回了服务端还没执行的任务，由本机执行
    static final int CANCEL_TAKEN = 0;
    /**
     * Server said status none or replaced, so it held no copy to cancel.
     */
    static final int CANCEL_NONE = 1;
    /**
     * Server reports the task as running or ready, so the server copy already exists or is being
     * made.
     */
    static final int CANCEL_SERVER_HAS = 2;
    /**
     * Returned for any other status, including a missing or empty one.
     */
    static final int CANCEL_ENDED = 3;
    /**
     * Not signed in, a failed or unparseable response, no data object, or any exception.
     */
    static final int CANCEL_FAILED = 4;

    /**
     * A new pull cannot be claimed until 20 seconds after the last claimed one.
     */
    private static final long MIN_INTERVAL_MS = 20_000L;
    /**
     * Waits before the second, third and fourth upload attempts, so one upload makes at most four
     * posts.
     */
    private static final long[] RETRY_DELAYS_MS = {5_000L, 30_000L, 120_000L};
    /**
     * Limit on the snapshot's serialized length in characters (1,048,576), enforced by fit.
     */
    private static final int SNAPSHOT_MAX = 1024 * 1024;
    private static final String PREFS = "wake_client";
    private static final String KEY_DEVICE = "device";
    /**
     * Comma-separated task ids already written into chat, capped at 100 by markDelivered.
     */
    private static final String KEY_DELIVERED = "delivered";
    /**
     * JSON array of pending cancel requests, at most one per character and at most 50 in total.
     */
    private static final String KEY_QUEUE = "cancel_queue";
    private static final int TIMEOUT_MS = 15000;

    /**
     * A single thread, so cancels, pulls and sign-out work run one at a time in submission order.
     */
    private static final java.util.concurrent.ExecutorService EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    // 上传单独用一个线程池，重试等待时不会堵住拉取和取消
    private static final java.util.concurrent.ExecutorService UPLOADS =
            java.util.concurrent.Executors.newCachedThreadPool();
    /**
     * Wall-clock time of the last claimed pull. It is set when the pull is claimed, before the
     * request runs, so a failed pull still throttles the next one.
     */
    private static final java.util.concurrent.atomic.AtomicLong LAST_SYNC =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Earliest server-side pending due time, converted to local clock; 0 when none is pending.
     */
    private static final java.util.concurrent.atomic.AtomicLong NEXT_DUE =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Lead time read from the last pull, never negative.
     */
    private static final java.util.concurrent.atomic.AtomicLong LEAD_MS =
            new java.util.concurrent.atomic.AtomicLong(HEARTBEAT_MS);

    private WakeTasks() {
    }

    static long leadMs() {
        return LEAD_MS.get();
    }

    static long nextServerDue() {
        return NEXT_DUE.get();
    }

    static long lastSyncAt() {
        return LAST_SYNC.get();
    }

    // 快照只抓一次，重试时沿用同一份
    static void upload(Context context, ProactiveScheduler.Wakeup wakeup) {
        // The application context is captured so the asynchronous work does not hold the caller's
        // context.
        Context app = context.getApplicationContext();
        ChatApi.captureWakeSnapshot(app, wakeup.characterId, snapshot -> {
            UPLOADS.execute(() -> uploadBlocking(app, wakeup, snapshot));
        });
    }

    /**
     * Runs on the UPLOADS pool and may sleep for minutes between retries.
     */
    private static void uploadBlocking(Context context, ProactiveScheduler.Wakeup wakeup, JSONObject snapshot) {
        // Without a snapshot, the failure count still rises by one so the recorded count reflects
        // this attempt.
        if (snapshot == null) {
            ProactiveScheduler.markUpload(context, wakeup.characterId, wakeup.taskId,
                    "failed", wakeup.failedUploads + 1);
            NetworkMonitor.error(wakeup.characterId,
                    "唤醒器：快照没拼出来，只在软件在前台时执行", "");
            return;
        }
        // Trims the snapshot in place once, so every retry sends the same trimmed copy.
        fit(snapshot);

        // Starts from the count already stored on the wakeup, and the server receives the running
        // total in failed_uploads.
        int failed = wakeup.failedUploads;
        for (int attempt = 0; attempt <= RETRY_DELAYS_MS.length; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(RETRY_DELAYS_MS[attempt - 1]);
                } catch (InterruptedException error) {
                    // An interrupted wait abandons the upload without recording a failure.
                    return;
                }
                // 睡着的时候任务可能已经取消或被顶掉了，醒来核对一下，别传了作废的任务
                ProactiveScheduler.Wakeup current = ProactiveScheduler.get(context, wakeup.characterId);
                if (current == null || !current.taskId.equals(wakeup.taskId)) {
                    return;
                }
            }
            AuthApi.Result result;
            try {
                result = AuthApi.postForResult(ENDPOINT, base(context, "upload")
                        .put("character_id", wakeup.characterId)
                        .put("task_id", wakeup.taskId)
                        .put("due_at", wakeup.dueAt)
                        .put("note", wakeup.note)
                        .put("set_at", wakeup.setAt)
                        .put("snapshot", snapshot)
                        .put("failed_uploads", failed), 20000);
            } catch (Exception error) {
                // A thrown request stops retrying and falls through to record failure, without
                // counting this attempt.
                break;
            }
            if (result.success) {
                ProactiveScheduler.markUpload(context, wakeup.characterId, wakeup.taskId,
                        "uploaded", 0);
                NetworkMonitor.step(wakeup.characterId, "唤醒器：快照已上传，到点不在前台时由服务器生成");
                // 上传期间任务已经结束的，补发一次取消
                String endedReason = ProactiveScheduler.endedReason(context, wakeup.characterId, wakeup.taskId);
                // A non-null reason means the local task ended while the upload was in flight.
                if (endedReason != null) {
                    if (cancelBlocking(context, wakeup.characterId, wakeup.taskId, endedReason)
                            == CANCEL_FAILED) {
                        enqueue(context, wakeup.characterId, wakeup.taskId, endedReason);
                    }
                }
                return;
            }
            // Counted before the retry check, so a final 4xx is included in the stored total.
            failed++;
            // 只有网络错误和 5xx 才重试
            if (!result.transport && result.statusCode < 500) {
                break;
            }
        }
        // 到这里说明上传从没成功过，记下失败次数
        ProactiveScheduler.markUpload(context, wakeup.characterId, wakeup.taskId,
                "failed", failed);
        NetworkMonitor.error(wakeup.characterId,
                "唤醒器：快照没传上，只在软件在前台时执行", "");
    }

    /**
     * Drops the oldest chat messages until the snapshot fits, keeping a leading system message and
     * at least four messages. Each pass removes a quarter of the non-system messages, and at least
     * one. For example, with 21 messages and a system message first, offset is 1 and (21-1)/4 = 5
     * messages at indexes 1 to 5 are removed. The array is edited inside the snapshot, so the next
     * length check sees the smaller size.
     */
    static void fit(JSONObject snapshot) {
        JSONObject request = snapshot.optJSONObject("request");
        JSONArray messages = request == null ? null : request.optJSONArray("messages");
        if (messages == null) {
            return;
        }
        while (snapshot.toString().length() > SNAPSHOT_MAX && messages.length() > 4) {
            int offset = messages.optJSONObject(0) != null
                    && "system".equals(messages.optJSONObject(0).optString("role")) ? 1 : 0;
            int drop = Math.max(1, (messages.length() - offset) / 4);
            for (int i = 0; i < drop; i++) {
                messages.remove(offset);
            }
        }
    }

    /**
     * Runs the cancel on EXECUTOR, so it never blocks the caller and is ordered after any earlier
     * pull.
     */
    static void cancelAsync(Context context, String characterId, String taskId, String reason) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            // 够不到服务器时结果未知，放进补发队列，下次拉取时再撤
            if (cancelBlocking(app, characterId, taskId, reason) == CANCEL_FAILED) {
                enqueue(app, characterId, taskId, reason);
            }
        });
    }

    /**
     * Blocks on the network for up to 10 seconds and maps the server reply to one of the CANCEL_
     * codes.
     */
    static int cancelBlocking(Context context, String characterId, String taskId, String reason) {
        if (!AuthSession.isSignedIn(context)) {
            return CANCEL_FAILED;
        }
        try {
            JSONObject body = base(context, "cancel")
                    .put("character_id", characterId)
                    .put("reason", reason);
            // Without a task id, the request names only the character.
            if (taskId != null && !taskId.isEmpty()) {
                body.put("task_id", taskId);
            }
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT, body, 10000);
            if (!result.success || result.response == null) {
                return CANCEL_FAILED;
            }
            JSONObject data = result.response.optJSONObject("data");
            if (data == null) {
                return CANCEL_FAILED;
            }
            // taken is checked before status, so a taken reply wins whatever status it carries.
            if (data.optBoolean("taken")) {
                return CANCEL_TAKEN;
            }
            String status = data.optString("status");
            if ("none".equals(status) || "replaced".equals(status)) {
                return CANCEL_NONE;
            }
            if ("running".equals(status) || "ready".equals(status)) {
                return CANCEL_SERVER_HAS;
            }
            return CANCEL_ENDED;
        } catch (Exception error) {
            return CANCEL_FAILED;
        }
    }

    // 任务要在本地执行时先撤掉服务端那份，把结果码交给回调
    static void cancelForLocalRun(Context context, ProactiveScheduler.Wakeup wakeup,
            java.util.function.IntConsumer callback) {
        Context app = context.getApplicationContext();
        // The callback runs on the EXECUTOR thread, not the main thread.
        EXECUTOR.execute(() -> callback.accept(
                cancelBlocking(app, wakeup.characterId, wakeup.taskId, "local_run")));
    }

    // 在后台线程处理退出登录，完成后回到主线程执行 done
    static void signedOutAsync(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        android.os.Handler main =
                new android.os.Handler(android.os.Looper.getMainLooper());
        // done is posted even when the sign-out work throws.
        EXECUTOR.execute(() -> {
            try {
                ProactiveScheduler.signedOutBlocking(app);
            } catch (Exception ignored) {
            }
            main.post(done);
        });
    }

    // 取消没送达的任务，攒着等下次拉取补发
    private static synchronized void enqueue(Context context, String characterId,
            String taskId, String reason) {
        // Every failure is swallowed, so a cancel that cannot be saved is dropped.
        try {
            JSONArray queue = new JSONArray(prefs(context).getString(KEY_QUEUE, "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                // 同一个角色只留最新一条
                if (item != null && !characterId.equals(item.optString("character_id"))) {
                    kept.put(item);
                }
            }
            kept.put(new JSONObject()
                    .put("character_id", characterId)
                    .put("task_id", taskId == null ? "" : taskId)
                    .put("reason", reason));
            // Past 50 entries, the oldest are removed first.
            while (kept.length() > 50) {
                kept.remove(0);
            }
            prefs(context).edit().putString(KEY_QUEUE, kept.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the whole queue under the class lock and clears the stored copy, then sends outside
     * the lock. enqueue calls made during sending therefore start a fresh queue.
     */
    private static void flushQueue(Context context) {
        JSONArray queue;
        synchronized (WakeTasks.class) {
            try {
                queue = new JSONArray(prefs(context).getString(KEY_QUEUE, "[]"));
            } catch (Exception error) {
                queue = new JSONArray();
            }
            if (queue.length() == 0) {
                return;
            }
            prefs(context).edit().remove(KEY_QUEUE).apply();
        }
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            String characterId = item.optString("character_id");
            if (cancelBlocking(context, characterId, item.optString("task_id"),
                    item.optString("reason")) == CANCEL_FAILED) {
                // A cancel that still fails goes back into the queue for the next pull.
                enqueue(context, characterId, item.optString("task_id"), item.optString("reason"));
            }
        }
    }

    // 有任务到点超过 40 秒、不到 20 分钟时立即拉取，否则每 10 分钟拉一次
    private static final long FAST_SYNC_INTERVAL_MS = 600_000L;

    /**
     * Decides whether a periodic tick should pull. It checks both the server's earliest due time
     * and every local pending wakeup.
     */
    static void heartbeat(Context context) {
        if (context == null || !AuthSession.isSignedIn(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        long nextDue = NEXT_DUE.get();
        // With a due time T, a tick at T+45s is in the window, while ticks at T+30s or T+21min are
        // not.
        boolean inWindow = nextDue > 0
                && now >= nextDue + 40_000L
                && now - nextDue < 1_200_000L;
        if (!inWindow) {
            for (ProactiveScheduler.Wakeup wakeup : ProactiveScheduler.pendingAll(context).values()) {
                if (now >= wakeup.dueAt + 40_000L
                        && now - wakeup.dueAt < 1_200_000L) {
                    inWindow = true;
                    break;
                }
            }
        }
        // pullAsync still applies its own 20-second throttle.
        if (inWindow || now - LAST_SYNC.get() >= FAST_SYNC_INTERVAL_MS) {
            pullAsync(context);
        }
    }

    /**
     * Only one caller can claim a pull slot. The claimed pull runs on EXECUTOR, followed by a
     * reply inbox sync.
     */
    static void pullAsync(Context context) {
        if (context == null || !AuthSession.isSignedIn(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        long previous = LAST_SYNC.get();
        // If another thread updated LAST_SYNC first, the compareAndSet fails and this call backs
        // off.
        if (now - previous < MIN_INTERVAL_MS || !LAST_SYNC.compareAndSet(previous, now)) {
            return;
        }
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            pullBlocking(app);
            ReplyInbox.syncBlocking(app);
        });
    }

    /**
     * Runs on the caller's thread with no throttle, but stamps LAST_SYNC so foreground pulls wait
     * 20 seconds afterwards.
     */
    static void pullFromBackground(Context context) {
        LAST_SYNC.set(System.currentTimeMillis());
        pullBlocking(context.getApplicationContext());
        ReplyInbox.syncBlocking(context.getApplicationContext());
    }

    /**
     * Synchronized on the class, so it also excludes enqueue, markDelivered and flushQueue's
     * critical section for its whole run. It returns the ids of characters that received at least
     * one new message.
     */
    static synchronized java.util.Set<String> pullBlocking(Context context) {
        java.util.Set<String> delivered = new java.util.HashSet<>();
        if (!AuthSession.isSignedIn(context)) {
            return delivered;
        }
        // Queued cancels go out before the pull, so the server sees withdrawn tasks first.
        flushQueue(context);
        JSONObject data;
        try {
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT, base(context, "pull"), TIMEOUT_MS);
            if (!result.success || result.response == null) {
                return delivered;
            }
            data = result.response.optJSONObject("data");
        } catch (Exception error) {
            return delivered;
        }
        if (data == null) {
            return delivered;
        }
        long now = System.currentTimeMillis();
        // 设备时钟与服务器时钟的差，服务器时间都按它换算成本地时间
        long offset = now - data.optLong("server_now", now);
        LEAD_MS.set(Math.max(0L, data.optLong("lead_ms", HEARTBEAT_MS)));
        // 记下服务端还在等待的任务里最早的到点时间
        JSONArray pending = data.optJSONArray("pending");
        long next = 0;
        if (pending != null) {
            for (int i = 0; i < pending.length(); i++) {
                JSONObject item = pending.optJSONObject(i);
                // Entries that are missing or not objects yield 0 and are ignored by the due > 0
                // test.
                long due = item == null ? 0 : item.optLong("due_at") + offset;
                if (due > 0 && (next == 0 || due < next)) {
                    next = due;
                }
            }
        }
        // Overwritten on every successful pull, so it falls to 0 once no server task is pending.
        NEXT_DUE.set(next);
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return delivered;
        }
        // begin and end bracket only pulls that actually have items.
        MessageSyncStatus.begin();
        try {
            MessageSyncStatus.found(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String taskId = item.optString("task_id");
                String characterId = item.optString("character_id");
                if (taskId.isEmpty() || characterId.isEmpty()) {
                    continue;
                }
                // 服务端已经生成了这条任务，本地的同一任务不再需要
                ProactiveScheduler.dropLocal(context, characterId, taskId);
                // 已经写进聊天过的任务只补一次确认，避免重复插入
                if (wasDelivered(context, taskId)) {
                    ack(context, taskId, "fetched", "", "之前已写进聊天，补确认");
                    continue;
                }
                if (ProactiveRunner.findCharacter(context, characterId) == null) {
                    ack(context, taskId, "discarded", "character_gone", "");
                    continue;
                }
                // 布置任务之后用户又发过言，这条回复就作废
                if (spokeAfter(context, characterId, item.optLong("set_at") + offset)) {
                    ack(context, taskId, "discarded", "user_spoke_after", "");
                    continue;
                }
                // Taking the smaller value keeps generated replies from being stamped later than
                // the local time now.
                long when = Math.min(now, item.optLong("generated_at") + offset);
                JSONObject reply = item.optJSONObject("data");
                try {
                    if (reply == null) {
                        reply = new JSONObject();
                    }
                    // An item that produced no messages is still marked delivered and acknowledged
                    // as fetched below.
                    if (deliver(context, characterId, reply, when)) {
                        delivered.add(characterId);
                    }
                } catch (Exception error) {
                    // 坏数据只影响这一条，直接作废回执
                    NetworkMonitor.error(characterId, "唤醒器：写进聊天失败",
                            String.valueOf(error.getMessage()));
                    ack(context, taskId, "discarded", "bad_result",
                            String.valueOf(error.getMessage()));
                    continue;
                }
                // 写完先记账再回执:回执没送达、下次拉取再领这条时,靠的就是这张本地存根
                markDelivered(context, taskId);
                ack(context, taskId, "fetched", "", "");
            }
        } finally {
            MessageSyncStatus.end();
        }
        return delivered;
    }

    // 回执失败不影响本地结果
    private static void ack(Context context, String taskId, String result,
            String reason, String detail) {
        // Sent once with a 10-second timeout and no retry. Blank reason or detail fields are left
        // out of the body.
        try {
            JSONObject body = base(context, "ack")
                    .put("task_id", taskId).put("result", result);
            if (!reason.isEmpty()) {
                body.put("reason", reason);
            }
            if (!detail.isEmpty()) {
                body.put("detail", detail);
            }
            AuthApi.postForResult(ENDPOINT, body, 10000);
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks from the newest message back and stops at the first one at or before afterMs. Any
     * outgoing message newer than afterMs returns true. The early stop holds only when the list
     * runs oldest first.
     */
    static boolean spokeAfter(Context context, String characterId, long afterMs) {
        List<ChatStore.Message> messages = ChatStore.getMessages(context, characterId);
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatStore.Message message = messages.get(i);
            if (message.timestamp <= afterMs) {
                return false;
            }
            if ("outgoing".equals(message.direction)) {
                return true;
            }
        }
        return false;
    }

    // 把服务器生成的回复写进聊天，消息从 afterMs 起每条间隔 1.6 秒
    static boolean deliver(Context context, String characterId, JSONObject reply,
            long afterMs) throws Exception {
        // Returns false without touching chat if the character no longer exists.
        CharacterStore.CharacterSummary character = ProactiveRunner.findCharacter(context, characterId);
        if (character == null) {
            return false;
        }
        // Wraps the reply under data so the ChatApi and ProactiveRunner helpers get the same shape
        // they parse.
        JSONObject root = new JSONObject().put("data", reply);
        JSONObject meta = reply.optJSONObject("reply");
        if (meta != null) {
            JSONArray ops = meta.optJSONArray("emotion_ops");
            if (ops != null && ops.length() > 0 && PluginSettings.isEnabled(context, "tool_emotion")) {
                try {
                    EmotionLibrary.applyModelOps(context, characterId, ops);
                } catch (Exception ignored) {
                }
            }
            JSONArray notes = meta.optJSONArray("notebook");
            if (notes != null && PluginSettings.isEnabled(context, "tool_notebook")) {
                // At most the first three notebook entries are saved, and blank ones are skipped.
                for (int i = 0; i < notes.length() && i < 3; i++) {
                    String text = notes.optString(i).trim();
                    if (!text.isEmpty()) {
                        MemoryStore.addNote(context, characterId, text);
                    }
                }
            }
        }
        // 登记回复里带的配图任务
        ImageTasks.register(context, characterId, ChatApi.responseImageTasks(root));
        List<StickerStore.Sticker> stickerPool = StickerStore.getStickers(context,
                character.stickerGroupIds);
        ChatStore.ReplySegmentation segmentation = ChatStore.getReplySegmentation(context,
                characterId);
        List<ChatStore.Message> visiblePool = ChatStore.getMessages(context, characterId);
        List<ChatStore.Message> converted = ProactiveRunner.replyMessages(context, characterId, root,
                stickerPool, segmentation, visiblePool, null);
        converted = ProactiveRunner.withVoice(context, characterId, root, stickerPool, segmentation,
                visiblePool, converted, ChatApi.responseVoice(root));
        // Example: afterMs 10,000 stamps three messages at 10,000, 11,600 and 13,200. An afterMs
        // of 0 or less starts from the current time.
        long cursor = afterMs > 0L ? afterMs : System.currentTimeMillis();
        for (int i = 0; i < converted.size(); i++) {
            ChatStore.Message message = converted.get(i)
                    .withTimestamp(cursor + i * 1600L);
            // A notification fires only for messages the store accepted.
            if (ChatStore.insertMessageByTime(context, characterId, message)) {
                MessageNotifier.onIncoming(context, characterId, message);
            }
        }
        if (!converted.isEmpty()) {
            NetworkMonitor.step(characterId, "取回服务器生成的 " + converted.size() + " 条消息");
            ConversationDeliveryService.broadcast(context, characterId, "message");
        }
        RedPackets.syncAsync(context, characterId);
        // Returns true when messages were built, even if the store accepted none of them.
        return !converted.isEmpty();
    }

    private static boolean wasDelivered(Context context, String taskId) {
        // Wrapping both sides in commas matches whole ids only. With stored "a1,b2", the text
        // ",a1,b2," contains ",b2," but not ",b,".
        return ("," + prefs(context).getString(KEY_DELIVERED, "") + ",").contains("," + taskId + ",");
    }

    /**
     * Appends without checking for duplicates. Once the list passes 100 ids, the oldest are
     * dropped.
     */
    private static synchronized void markDelivered(Context context, String taskId) {
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (String id : prefs(context).getString(KEY_DELIVERED, "").split(",")) {
            if (!id.isEmpty()) {
                kept.add(id);
            }
        }
        kept.add(taskId);
        while (kept.size() > 100) {
            kept.remove(0);
        }
        prefs(context).edit().putString(KEY_DELIVERED, String.join(",", kept)).apply();
    }

    // 从最新一条往回找用户最后一次发言，并数出那之后角色发了几条
    static JSONObject snapshotMeta(List<ChatStore.Message> messages) throws JSONException {
        // lastUserAt stays 0 if the user never spoke, and then the count covers every incoming
        // message.
        long lastUserAt = 0;
        int set = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatStore.Message message = messages.get(i);
            if ("outgoing".equals(message.direction)) {
                lastUserAt = message.timestamp;
                break;
            }
            if ("incoming".equals(message.direction)) {
                set++;
            }
        }
        // 带上设备时区偏移（分钟）
        int tzOffsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return new JSONObject()
                .put("last_user_at", lastUserAt)
                .put("sent_since", set)
                .put("tz_offset_min", tzOffsetMin);
    }

    /**
     * Fields shared by every request: session, action, platform, app version and device id.
     */
    static JSONObject base(Context context, String action) throws JSONException {
        return new JSONObject()
                .put("session_token", AuthSession.getSessionToken(context))
                .put("action", action)
                .put("platform", "android")
                .put("app_version", AppUpdateApi.installedVersionName(context))
                .put("device_id", deviceId(context));
    }

    static String deviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE, "");
        if (id == null || id.isEmpty()) {
            // Created on first use as the first 16 hex characters of a random UUID and then
            // reused.
            id = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString(KEY_DEVICE, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        // Always opened through the application context, so callers may pass any context.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
