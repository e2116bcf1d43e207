/*
 * Keeps per-character delivery state for user reply rounds and proactive messages, and broadcasts
 * a change signal whenever a chat changes. send raises the character's generation and replying
 * count, cancels the pending wakeup, and runs request on a cached thread pool. A successful
 * response hands off to deliver, which appends messages one by one with a pause between them.
 * finish then closes the round whatever happened. A proactive message may start only while no
 * round is replying, and any later send makes it stale by bumping the generation. Every State
 * field is touched only under the class lock, either through synchronized static methods or
 * synchronized blocks on the class.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 消息投递：用户这一轮的请求与逐条送达、主动消息和对话之间的让路，以及"聊天有变化"的广播。
 * 对话界面收 {@link #ACTION_UPDATED} 广播刷新；打字点只看这里记的"正在回复"。
 */
final class ConversationDeliveryService {
    /** 某个角色的聊天有变化；附带角色 id 和变化种类（message、replying、failed）。 */
    static final String ACTION_UPDATED = "com.daldenia.cn.action.CONVERSATION_UPDATED";
    /**
     * Extra keys for the ACTION_UPDATED intent: the character id is always set, and kind defaults
     * to "message" when null.
     */
    static final String EXTRA_CHARACTER_ID = "character_id";
    static final String EXTRA_KIND = "kind";
    /** kind 为 failed 时的失败原因（给人看的话）。 */
    static final String EXTRA_MESSAGE = "message";

    /**
     * request and deliver each run as separate tasks here. deliver sleeps between messages and so
     * holds a thread for a whole round, so the cached pool adds threads instead of queueing rounds
     * behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Only used for the random part of the pause between delivered messages.
     */
    private static final Random RANDOM = new Random();

    /** 每个角色的投递状态；只在类锁下读写。 */
    private static final Map<String, State> STATES = new HashMap<>();

    /**
     * Created lazily by state() and never removed from STATES in this class, so a character keeps
     * its generation counter across rounds.
     */
    private static final class State {
        /** 用户每开一轮加一，进行中的主动消息据此知道自己过期了。 */
        int generation;
        /** 进行中的主动消息所持的代号，没有时为 -1。 */
        int proactive = -1;
        /** 还没送达完的用户轮数。 */
        int replying;
        /**
         * proactiveIds is cleared when a proactive message begins and when it ends. replyIds is
         * cleared only when replying drops to zero, so overlapping rounds keep each other's ids
         * hidden from indexing.
         */
        final Set<String> proactiveIds = new HashSet<>();
        final Set<String> replyIds = new HashSet<>();
        /**
         * Rounds not yet finished. stop copies this list, and finish removes an entry by identity,
         * which also decides whether the replying count is lowered.
         */
        final List<Reply> replies = new ArrayList<>();
    }

    /** 一次用户轮；stop 之后不再发请求、不再送达剩下的消息。 */
    private static final class Reply {
        /**
         * Set by stop on the caller's thread and read on pool threads and through the stop
         * supplier given to ChatApi.complete.
         */
        volatile boolean stopped;
        /**
         * Stays empty until onSuccess reads data.round.request_id. stop and deliver mark usage as
         * interrupted only when it is non-empty.
         */
        String requestId = "";
    }

    private ConversationDeliveryService() {
    }

    /**
     * Callers must hold the class lock. The read-only queries use STATES.get directly so that
     * asking about a character never creates an entry.
     */
    private static State state(String characterId) {
        State state = STATES.get(characterId);
        if (state == null) {
            state = new State();
            STATES.put(characterId, state);
        }
        return state;
    }

    // ───── 广播 ─────

    static void broadcast(Context context, String characterId, String kind) {
        // Sends kind without a failure message.
        broadcast(context, characterId, kind, null);
    }

    private static void broadcast(Context context, String characterId, String kind, String message) {
        // A null context or character id sends nothing. setPackage limits delivery to receivers
        // inside this app's own package.
        if (context == null || characterId == null) return;
        Context app = context.getApplicationContext();
        Intent intent = new Intent(ACTION_UPDATED).setPackage(app.getPackageName())
                .putExtra(EXTRA_CHARACTER_ID, characterId)
                .putExtra(EXTRA_KIND, kind == null ? "message" : kind);
        if (message != null) intent.putExtra(EXTRA_MESSAGE, message);
        app.sendBroadcast(intent);
    }

    // ───── 状态 ─────

    /** 这个角色有没有还在路上的回复（请求中或正在逐条送达）。 */
    static synchronized boolean isReplying(String characterId) {
        State state = STATES.get(characterId);
        return state != null && state.replying > 0;
    }

    /** 正在送达、还不该进记忆索引的消息 id。 */
    static synchronized Set<String> activeReplyIds(String characterId) {
        // Returns a new set built under the lock, so the caller may iterate it after the lock is
        // released. Returns an immutable empty set when the character has no state yet.
        State state = STATES.get(characterId);
        if (state == null) return Collections.emptySet();
        Set<String> ids = new HashSet<>(state.proactiveIds);
        ids.addAll(state.replyIds);
        return ids;
    }

    /**
     * 主动消息开始：返回这次的代号；对话正在进行或已有一条主动消息在跑时返回 -1，这次就不做了。
     */
    static synchronized int beginProactive(String characterId) {
        // Example: generation 4, nothing replying, no proactive message running → generation
        // becomes 5 and 5 is returned. A later send raises generation to 6, so proactiveStale(id,
        // 5) becomes true.
        State state = state(characterId);
        if (state.replying > 0 || state.proactive >= 0) return -1;
        state.generation++;
        state.proactive = state.generation;
        state.proactiveIds.clear();
        return state.proactive;
    }

    /** 用户在主动消息进行中开了新的一轮（或它已经结束），这条主动消息就作废了。 */
    static synchronized boolean proactiveStale(String characterId, int generation) {
        State state = STATES.get(characterId);
        // Stale when there is no state, when the proactive slot was ended or taken by another
        // code, or when a user round has raised the generation since.
        return state == null || state.proactive != generation || state.generation != generation;
    }

    static synchronized void endProactive(String characterId, int generation) {
        State state = STATES.get(characterId);
        // An end call carrying an old code is ignored, so it cannot clear a newer proactive
        // message's slot or ids.
        if (state == null || state.proactive != generation) return;
        state.proactive = -1;
        state.proactiveIds.clear();
    }

    static synchronized void trackProactiveReply(String characterId, String messageId) {
        if (messageId == null) return;
        state(characterId).proactiveIds.add(messageId);
    }

    // ───── 用户的一轮 ─────

    /**
     * 用户发完消息后开一轮回复：作废进行中的主动消息和待触发的唤醒器，请求回复后逐条送达。
     * anchorId 是这一轮回答到的那条消息（空则到最新一条）；manual 表示用户手动催回复。
     * 角色、模型或登录缺一样时返回 false。
     */
    static boolean send(Context context, String characterId, String anchorId, boolean manual) {
        Context app = context.getApplicationContext();
        CharacterStore.CharacterSummary character = ProactiveRunner.findCharacter(app, characterId);
        String token = AuthSession.getSessionToken(app);
        // Returns before any state change, so a refused send leaves neither a replying count nor a
        // broadcast behind.
        if (character == null || character.modelId <= 0 || token.isEmpty()) return false;
        Reply reply = new Reply();
        // Raising generation marks any running proactive message stale. A replying count above
        // zero blocks beginProactive until finish lowers it.
        synchronized (ConversationDeliveryService.class) {
            State state = state(characterId);
            state.generation++;
            state.replying++;
            state.replies.add(reply);
        }
        ProactiveScheduler.cancel(app, characterId);
        broadcast(app, characterId, "replying");
        // The network call leaves the caller's thread. send returns true as soon as the round is
        // queued.
        EXECUTOR.execute(() -> request(app, character, token, anchorId, manual, reply));
        return true;
    }

    /** 停下这个角色正在进行的回复：还没回来的请求作废，没送达的消息不再送。 */
    static void stop(Context context, String characterId) {
        List<Reply> replies;
        // The list is copied under the lock and then flagged outside it. Rounds still waiting on
        // the network have no request id yet, so they are stopped only through the flag and
        // ChatApi.abort.
        synchronized (ConversationDeliveryService.class) {
            State state = STATES.get(characterId);
            replies = state == null ? Collections.emptyList() : new ArrayList<>(state.replies);
        }
        for (Reply reply : replies) {
            reply.stopped = true;
            if (!reply.requestId.isEmpty()) UsageLogStore.markInterrupted(context, reply.requestId);
        }
        ChatApi.abort(characterId);
    }

    private static void request(Context app, CharacterStore.CharacterSummary character, String token,
                                String anchorId, boolean manual, Reply reply) {
        String id = character.id;
        CompactLock.awaitUnlocked(app, id);
        // history, stickers and segmentation are read once here and passed on to deliver, so the
        // bubbles are built from the same snapshot that was sent with the request.
        List<ChatStore.Message> history = ChatStore.getMessages(app, id);
        List<StickerStore.Sticker> stickers = StickerStore.getStickers(app, character.stickerGroupIds);
        ChatStore.ReplySegmentation segmentation = ChatStore.getReplySegmentation(app, id);
        NetworkMonitor.step(id, "发出回复请求");
        ChatApi.complete(app, token, id, character.modelId, character.setting, history,
                ChatStore.getTemperature(app, id), stickers, segmentation,
                ChatStore.getContextRounds(app, id), ChatStore.getTimeAwareness(app, id),
                anchorId, manual, () -> reply.stopped, new AuthApi.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject payload) {
                        JSONObject data = payload.optJSONObject("data");
                        JSONObject round = data == null ? null : data.optJSONObject("round");
                        // The request id is read before the stopped check so that a round stopped
                        // mid-request can still be marked interrupted.
                        reply.requestId = round == null ? "" : round.optString("request_id");
                        // Stopped while the request was in flight: queued image tasks are
                        // discarded, a negative receipt is sent, and the round is closed without
                        // delivering anything.
                        if (reply.stopped) {
                            ImageTasks.discard(app, payload);
                            DynamicThinking.receiptAsync(app, id, DynamicThinking.roundId(payload), false, "");
                            if (!reply.requestId.isEmpty()) UsageLogStore.markInterrupted(app, reply.requestId);
                            finish(app, id, reply);
                            return;
                        }
                        // Delivery goes to its own pool task so the callback thread is not held
                        // during the pauses between messages.
                        EXECUTOR.execute(() -> deliver(app, id, payload, history, stickers, segmentation, reply));
                    }

                    @Override
                    public void onFailure(String message) {
                        failed(app, id, reply, ChatResume.friendly(message));
                    }

                    @Override
                    public void onFailure(String message, String errorCode, int statusCode) {
                        // Without a response body this overload forwards null to the four-argument
                        // version.
                        onFailure(message, errorCode, statusCode, null);
                    }

                    @Override
                    public void onFailure(String message, String errorCode, int statusCode, JSONObject response) {
                        // A "stopped" error code closes the round quietly, with no failed
                        // broadcast.
                        if ("stopped".equals(errorCode)) {
                            finish(app, id, reply);
                            return;
                        }
                        failed(app, id, reply, ChatApi.isInsufficientFish(errorCode, statusCode)
                                ? "猫粮不足，充值后再让 TA 回复吧" : ChatResume.friendly(message));
                    }
                });
    }

    private static void failed(Context app, String characterId, Reply reply, String message) {
        NetworkMonitor.error(characterId, "回复失败", String.valueOf(message));
        finish(app, characterId, reply);
        // finish has already broadcast "message". The failed broadcast, which carries the reason,
        // is skipped when the user stopped the round.
        if (!reply.stopped) broadcast(app, characterId, "failed", message == null ? "" : message);
    }

    /** 按顺序写进聊天，两条之间停 1.5–2 秒，像在打字。 */
    private static void deliver(Context app, String id, JSONObject payload, List<ChatStore.Message> history,
                                List<StickerStore.Sticker> stickers,
                                ChatStore.ReplySegmentation segmentation, Reply reply) {
        // Declared outside the try so finally can still schedule a wakeup that was parsed before a
        // later step threw.
        ChatApi.Wakeup wakeup = null;
        try {
            wakeup = ChatApi.responseWakeup(payload);
            ImageTasks.register(app, id, ChatApi.responseImageTasks(payload));
            ChatApi.VoiceReply voice = ChatApi.responseVoice(payload);
            List<ChatStore.Message> messages = ProactiveRunner.replyMessages(app, id, payload, stickers,
                    segmentation, history, null);
            messages = ProactiveRunner.withVoice(app, id, payload, stickers, segmentation, history, messages, voice);
            StringBuilder transcript = new StringBuilder();
            int delivered = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (i > 0) {
                    try {
                        // The pause is 1500 + 0..500 ms, so 1.5–2.0 s. The first message goes out
                        // with no pause.
                        Thread.sleep(1500L + RANDOM.nextInt(501));
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and stops delivering, so the round counts as
                        // incomplete.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Checked after the pause, so a stop during the wait prevents the next message
                // from being appended.
                if (reply.stopped) break;
                ChatStore.Message message = messages.get(i);
                synchronized (ConversationDeliveryService.class) {
                    // The id is recorded before the append, so the message is already excluded
                    // from activeReplyIds when it reaches the store.
                    state(id).replyIds.add(message.id);
                }
                try {
                    ChatStore.appendMessage(app, id, message);
                } catch (IOException saveError) {
                    NetworkMonitor.error(id, "回复保存失败", String.valueOf(saveError.getMessage()));
                    // A failed save ends the loop, and the remaining messages count as
                    // undelivered.
                    break;
                }
                delivered++;
                // Voice messages contribute their transcript and text messages their content; any
                // other type adds nothing to the partial transcript.
                String visible = message.isVoice() ? message.transcript
                        : ChatStore.TYPE_TEXT.equals(message.type) ? message.content : "";
                if (visible != null && !visible.isEmpty()) {
                    transcript.append(transcript.length() > 0 ? " " : "").append(visible);
                }
                MessageNotifier.onIncoming(app, id, message);
                broadcast(app, id, "message");
            }
            // Example: 4 messages, stopped after 2 → delivered is 2 and complete is false. The
            // receipt then carries the two visible texts and the request is marked interrupted. An
            // empty list gives 0 == 0 and counts as complete.
            boolean complete = delivered == messages.size();
            if (messages.isEmpty()) NetworkMonitor.step(id, "这一轮角色没有发消息");
            DynamicThinking.receiptAsync(app, id, DynamicThinking.roundId(payload), complete,
                    complete ? "" : transcript.toString());
            if (!complete && !reply.requestId.isEmpty()) UsageLogStore.markInterrupted(app, reply.requestId);
            if (delivered > 0) GroupDmRecall.onRoundDelivered(app, id);
            RedPackets.syncAsync(app, id);
        } catch (RuntimeException error) {
            NetworkMonitor.error(id, "回复送达失败", String.valueOf(error.getMessage()));
        } finally {
            // Runs on every path, including a thrown RuntimeException, so the replying count
            // always drops.
            finish(app, id, reply);
            // Only once the round is over, so a wake-up check during delivery can't take it.
            if (wakeup != null && PluginSettings.isEnabled(app, PluginSettings.TOOL_WAKEUP)) {
                ProactiveScheduler.schedule(app, id, wakeup);
            }
            // Indexing is queued after finish, by which point replyIds may have been cleared and
            // the new messages become eligible.
            MemoryStore.indexAsync(app, id);
            ContextCompactor.maybeCompactAsync(app, id, ContextCompactor.TRIGGER_SEND);
        }
    }

    private static void finish(Context app, String characterId, Reply reply) {
        synchronized (ConversationDeliveryService.class) {
            State state = STATES.get(characterId);
            // remove returns true only the first time for a given Reply, so a repeated finish does
            // not lower the count twice. Math.max keeps the count from going below zero.
            if (state != null && state.replies.remove(reply)) {
                state.replying = Math.max(0, state.replying - 1);
                if (state.replying == 0) state.replyIds.clear();
            }
        }
        // Broadcasts on every call, even a repeated one, so the typing indicator re-reads
        // isReplying.
        broadcast(app, characterId, "message");
    }

    // ───── 组装消息 ─────

    /**
     * 把语音回复存成角色的语音消息；音频存不下来时退成一条文字消息（内容是语音说的话），
     * 连文字也没有时返回 null。
     */
    static ChatStore.Message incomingVoice(Context context, String characterId, ChatApi.VoiceReply voice) {
        if (voice == null) return null;
        // The media id is "v" followed by the 32 hex digits of a random UUID with its dashes
        // removed.
        String mediaId = "v" + UUID.randomUUID().toString().replace("-", "");
        File temp = null;
        try {
            byte[] audio = Base64.decode(voice.audio, Base64.DEFAULT);
            // Empty decoded audio is treated as a save failure, which falls through to the text
            // fallback.
            if (audio.length == 0) throw new IOException("empty audio");
            temp = File.createTempFile("voice_", "." + voice.format, context.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(audio);
            }
            String uri = AppStorage.saveConversationVoice(context, characterId, mediaId, temp).toString();
            return ChatStore.createIncomingVoice(mediaId, uri, voice.durationMs, voice.text, false);
        } catch (Exception | OutOfMemoryError error) {
            NetworkMonitor.error(characterId, "语音回复没存下来", String.valueOf(error.getMessage()));
            return voice.text.isEmpty() ? null : ChatStore.createIncomingText(voice.text, false);
        } finally {
            // The temporary copy is removed on every path. If an immediate delete fails, it is
            // left for deleteOnExit.
            if (temp != null && !temp.delete()) temp.deleteOnExit();
        }
    }

    /** 按这个角色的分段设置把回复切成气泡。 */
    static List<String> splitReply(Context context, String characterId, String text,
                                   ChatStore.ReplySegmentation segmentation) {
        // A null segmentation means the caller has no snapshot, so the stored setting for the
        // character is read.
        ChatStore.ReplySegmentation seg = segmentation != null ? segmentation
                : ChatStore.getReplySegmentation(context, characterId);
        return ReplyText.split(text, seg.enabled, seg.delimiters, seg.removePunctuation, seg.whitelist);
    }
}
