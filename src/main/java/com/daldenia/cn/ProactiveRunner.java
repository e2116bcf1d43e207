/*
 * Runs a character's proactive turn on a background pool, either when a scheduled wakeup fires or
 * when a system event arrives. It first checks the character, its model and the session token,
 * then claims a generation from ConversationDeliveryService. It builds the request from stored
 * history, stickers and reply segmentation, and sends it through ChatApi. The callback turns the
 * payload into messages with replyMessages and withVoice. deliver then saves them one by one with
 * a short pause, checking proactiveStale with that generation before and after each save. In the
 * shown code, each callback branch ends in finish, which releases the generation, reindexes memory
 * only when not stale, and posts onDone on the main thread.
 */
package com.daldenia.cn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs proactive turns: when a wakeup fires, the character decides whether to send
 * the user a message; a system event (such as an image result) lets the character
 * tell the user about it.
 */
final class ProactiveRunner {

    /**
     * A cached pool creates threads on demand. The request work and, later, each deliver loop are
     * submitted here as separate tasks, so deliver's sleeps do not run inside the API callback.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Used only to add a 0–500 ms jitter between delivered messages.
     */
    private static final Random RANDOM = new Random();

    private ProactiveRunner() {
    }

    /**
     * Returns at once; all work, including the character lookup, happens on EXECUTOR. onDone is
     * posted on the main thread on every branch shown, including the early exits.
     */
    static void run(Context context, ProactiveScheduler.Wakeup wakeup, Runnable onDone) {
        // The application context is captured so the pooled task does not keep the caller's
        // context alive.
        Context app = context.getApplicationContext();
        String id = wakeup.characterId;
        EXECUTOR.execute(() -> {
            CharacterStore.CharacterSummary summary = findCharacter(app, id);
            String token = AuthSession.getSessionToken(app);
            // A modelId of zero or below, an unknown character or an empty token ends the turn
            // before any generation is claimed, so there is nothing to release and only done is
            // called.
            if (summary == null || summary.modelId <= 0 || token.isEmpty()) {
                done(onDone);
                return;
            }
            // A negative generation means the proactive slot was not granted; this wakeup is
            // simply dropped and not retried here.
            int generation = ConversationDeliveryService.beginProactive(id);
            if (generation < 0) {
                NetworkMonitor.step(id, "唤醒器到点时正在对话，跳过这次唤醒");
                done(onDone);
                return;
            }
            NetworkMonitor.step(id, "唤醒器到点（本机），思考是否主动发消息");
            // The same supplier is handed to ChatApi and checked again in onSuccess, so a
            // conversation that moves on mid-request invalidates this turn.
            BooleanSupplier stale = () -> ConversationDeliveryService.proactiveStale(id, generation);
            List<ChatStore.Message> history = ChatStore.getMessages(app, id);
            List<StickerStore.Sticker> stickers = StickerStore.getStickers(app, summary.stickerGroupIds);
            ChatStore.ReplySegmentation segmentation = ChatStore.getReplySegmentation(app, id);
            // The event text is built from history read just above, so the unanswered count
            // reflects the stored chat at this moment.
            String event = wakeupEvent(wakeup, history);
            try {
                // Records a wakeup-type event for this character in ChatApi.THIN_EVENTS; any
                // exception from building the JSON is swallowed so the turn still proceeds.
                ChatApi.THIN_EVENTS.put(id, new JSONObject().put("type", "wakeup")
                        .put("created_at", wakeup.setAt).put("note", wakeup.note)
                        .put("allow_next", true).put("task_id", wakeup.taskId));
            } catch (Exception ignored) {
            }
            // Blocks this pool thread until CompactLock reports the character unlocked, before the
            // request is sent.
            CompactLock.awaitUnlocked(app, id);
            ChatApi.completeProactive(app, token, id, summary.modelId, summary.setting, history,
                    ChatStore.getTemperature(app, id), stickers, segmentation,
                    ChatStore.getContextRounds(app, id),
                    ChatStore.getTimeAwareness(app, id), event, true, stale,
                    new AuthApi.DetailedCallback() {
                        @Override
                        public void onSuccess(JSONObject payload) {
                            // When stale, pending images in the payload are discarded and a
                            // receipt is sent with delivered=false and an empty transcript.
                            if (stale.getAsBoolean()) {
                                ImageTasks.discard(app, payload);
                                DynamicThinking.receiptAsync(app, id, DynamicThinking.roundId(payload), false, "");
                                finish(app, id, generation, onDone);
                                return;
                            }
                            // The next wakeup is scheduled even when this turn sends nothing, so a
                            // character can decline now and try again later.
                            ChatApi.Wakeup nextWakeup = ChatApi.responseWakeup(payload);
                            if (nextWakeup != null) {
                                ProactiveScheduler.schedule(app, id, nextWakeup);
                            }
                            JSONArray pendingImages = ChatApi.responseImageTasks(payload);
                            // Image tasks are registered before the empty check, so a turn that
                            // only draws still produces images later, as the log line below
                            // distinguishes.
                            ImageTasks.register(app, id, pendingImages);
                            ChatApi.VoiceReply voice = ChatApi.responseVoice(payload);
                            // Built without a voice message first; if a voice reply exists,
                            // withVoice rebuilds the list with it at the front.
                            List<ChatStore.Message> replies = replyMessages(app, id, payload, stickers, segmentation, history, null);
                            // An empty reply with no voice is a deliberate choice not to message
                            // the user; finish still runs so the generation is released.
                            if (replies.isEmpty() && voice == null) {
                                NetworkMonitor.step(id,
                                        pendingImages.length() > 0
                                                ? "主动唤醒：这次只画了图，画好后发到聊天里"
                                                : "主动唤醒：决定这次不发消息");
                                finish(app, id, generation, onDone);
                                return;
                            }
                            // withVoice runs inside the new task, so incomingVoice is not executed
                            // on the callback's thread.
                            EXECUTOR.execute(() -> deliver(app, id, generation,
                                    withVoice(app, id, payload, stickers, segmentation, history, replies, voice),
                                    DynamicThinking.roundId(payload), onDone));
                        }

                        @Override
                        public void onFailure(String message) {
                            NetworkMonitor.error(id, "主动唤醒失败", String.valueOf(message));
                            finish(app, id, generation, onDone);
                        }

                        @Override
                        public void onFailure(String message, String responseCode, int statusCode) {
                            NetworkMonitor.error(id, "主动唤醒失败", String.valueOf(message));
                            finish(app, id, generation, onDone);
                        }
                    });
        });
    }

    /**
     * Entry point for events from outside; handled the same way as {@link #runEvent}.
     */
    static boolean runExternal(Context context, String characterId, String event, Runnable onDone) {
        // Delegates unchanged, so the return value and onDone rules are those of runEvent.
        return runEvent(context, characterId, event, onDone);
    }

    /**
     * Unlike run, the checks happen synchronously on the caller's thread. It returns false only
     * when the generation cannot be claimed, and in that case onDone is not posted. It returns
     * true otherwise, including when the character or token is missing, where onDone is posted
     * right away.
     */
    static boolean runEvent(Context context, String characterId, String event, Runnable onDone) {
        Context app = context.getApplicationContext();
        CharacterStore.CharacterSummary summary = findCharacter(app, characterId);
        String token = AuthSession.getSessionToken(app);
        if (summary == null || summary.modelId <= 0 || token.isEmpty()) {
            done(onDone);
            return true;
        }
        int generation = ConversationDeliveryService.beginProactive(characterId);
        if (generation < 0) {
            return false;
        }
        EXECUTOR.execute(() -> {
            NetworkMonitor.step(characterId, "系统事件：让角色告诉用户画图结果");
            BooleanSupplier stale = () -> ConversationDeliveryService.proactiveStale(characterId, generation);
            List<ChatStore.Message> history = ChatStore.getMessages(app, characterId);
            List<StickerStore.Sticker> stickers = StickerStore.getStickers(app, summary.stickerGroupIds);
            ChatStore.ReplySegmentation segmentation = ChatStore.getReplySegmentation(app, characterId);
            CompactLock.awaitUnlocked(app, characterId);
            ChatApi.completeEvent(app, token, characterId, summary.modelId, summary.setting, history,
                    ChatStore.getTemperature(app, characterId), stickers, segmentation,
                    ChatStore.getContextRounds(app, characterId),
                    ChatStore.getTimeAwareness(app, characterId), event, stale, new AuthApi.DetailedCallback() {
                        @Override
                        public void onSuccess(JSONObject payload) {
                            // Unlike the wakeup path, pending images in the payload are not
                            // discarded here.
                            if (stale.getAsBoolean()) {
                                DynamicThinking.receiptAsync(app, characterId, DynamicThinking.roundId(payload), false, "");
                                finish(app, characterId, generation, onDone);
                                return;
                            }
                            ChatApi.VoiceReply voice = ChatApi.responseVoice(payload);
                            List<ChatStore.Message> replies = replyMessages(app, characterId, payload, stickers, segmentation, history, null);
                            if (replies.isEmpty() && voice == null) {
                                finish(app, characterId, generation, onDone);
                                return;
                            }
                            EXECUTOR.execute(() -> deliver(app, characterId, generation,
                                    withVoice(app, characterId, payload, stickers, segmentation, history, replies, voice),
                                    DynamicThinking.roundId(payload), onDone));
                        }

                        @Override
                        public void onFailure(String message) {
                            NetworkMonitor.error(characterId, "系统事件失败", String.valueOf(message));
                            finish(app, characterId, generation, onDone);
                        }

                        @Override
                        public void onFailure(String message, String responseCode, int statusCode) {
                            NetworkMonitor.error(characterId, "系统事件失败", String.valueOf(message));
                            finish(app, characterId, generation, onDone);
                        }
                    });
        });
        return true;
    }

    /**
     * With no voice reply, the given replies are returned unchanged. Otherwise the list is rebuilt
     * from the response with the voice message first, and the replies argument is not used.
     */
    static List<ChatStore.Message> withVoice(Context context, String characterId, JSONObject response,
                                             List<StickerStore.Sticker> stickers,
                                             ChatStore.ReplySegmentation segmentation,
                                             List<ChatStore.Message> history,
                                             List<ChatStore.Message> replies,
                                             ChatApi.VoiceReply reply) {
        if (reply == null) {
            return replies;
        }
        return replyMessages(context, characterId, response, stickers, segmentation, history,
                ConversationDeliveryService.incomingVoice(context, characterId, reply));
    }

    /**
     * Builds messages in a fixed order: the voice message, then text split by splitReply, then
     * stickers. Example: text split into two parts plus stickerIds [s1, x], where only s1 is in
     * stickers, gives 2 text messages and 1 sticker, so 3 in all. The tool trace and quote attach
     * only to the first message.
     */
    static List<ChatStore.Message> replyMessages(Context context, String characterId, JSONObject response,
                                                 List<StickerStore.Sticker> stickers,
                                                 ChatStore.ReplySegmentation segmentation,
                                                 List<ChatStore.Message> history,
                                                 ChatStore.Message voice) {
        ChatApi.Reply reply = ChatApi.responseReply(response);
        List<ChatStore.Message> messages = new ArrayList<>();
        if (voice != null) {
            messages.add(voice);
        }
        // An empty reply text adds no text messages, so a sticker-only reply is possible.
        if (!reply.text.isEmpty()) {
            for (String part : ConversationDeliveryService.splitReply(context, characterId, reply.text, segmentation)) {
                messages.add(ChatStore.createIncomingText(part, false));
            }
        }
        Set<String> validIds = new HashSet<>();
        for (StickerStore.Sticker sticker : stickers) {
            validIds.add(sticker.id);
        }
        // Ids not among the character's stickers are dropped; a repeated valid id is added once
        // per occurrence.
        for (String stickerId : reply.stickerIds) {
            if (validIds.contains(stickerId)) {
                messages.add(ChatStore.createIncomingSticker(stickerId, false));
            }
        }
        String toolTrace = ChatApi.responseToolTrace(response);
        if (!messages.isEmpty() && !toolTrace.isEmpty()) {
            // Replaces the first element with the result of withToolTrace; skipped when nothing
            // will be sent.
            messages.set(0, messages.get(0).withToolTrace(toolTrace));
        }
        if (!messages.isEmpty()) {
            // Thinking is recorded only when at least one message will be delivered.
            ReplyThinking.record(context, characterId, ChatApi.responseThinking(response));
        }
        // A null quote means no history message matched the excerpt, and nothing is attached.
        ChatStore.Quote quote = ChatStore.quoteForExcerpt(history, ChatApi.responseQuote(response));
        if (!messages.isEmpty() && quote != null) {
            messages.set(0, messages.get(0).withQuote(quote));
        }
        return messages;
    }

    /**
     * Runs on a pool thread and sleeps between messages. It counts how many were saved while still
     * current and reports that in a receipt, with the spoken or written text when delivery was
     * partial.
     */
    private static void deliver(Context context, String characterId, int generation,
                                List<ChatStore.Message> messages, String roundId, Runnable onDone) {
        StringBuilder transcript = new StringBuilder();
        int delivered = 0;
        boolean complete = false;
        for (int i = 0; i < messages.size(); i++) {
            if (i > 0) {
                try {
                    // The delay is 1500 + nextInt(501), so 1500–2000 ms inclusive. It is skipped
                    // before the first message, and an interrupt stops delivery of the rest.
                    Thread.sleep(1500L + RANDOM.nextInt(501));
                } catch (InterruptedException ex) {
                    break;
                }
            }
            // Checked before saving, so a conversation that started during the pause stops
            // delivery without writing anything.
            if (ConversationDeliveryService.proactiveStale(characterId, generation)) {
                break;
            }
            ChatStore.Message message = messages.get(i);
            // The id is registered as a proactive reply before the message is saved.
            ConversationDeliveryService.trackProactiveReply(characterId, message.id);
            try {
                ChatStore.appendMessage(context, characterId, message);
            } catch (IOException saveError) {
                NetworkMonitor.error(characterId, "主动消息保存失败", String.valueOf(saveError.getMessage()));
                break;
            }
            // If the turn went stale while saving, the already stored message is excluded from
            // memory and not counted as delivered. The broadcast still lets listeners see the new
            // message before the loop stops.
            if (ConversationDeliveryService.proactiveStale(characterId, generation)) {
                MemoryStore.excludeAsync(context, characterId, Collections.singleton(message.id));
                ConversationDeliveryService.broadcast(context, characterId, "message");
                break;
            }
            delivered++;
            // Voice contributes its transcript and text its content; stickers and other types add
            // nothing to the transcript.
            String visible = message.isVoice() ? message.transcript : "text".equals(message.type) ? message.content : "";
            if (visible != null && !visible.isEmpty()) {
                transcript.append(transcript.length() > 0 ? " " : "").append(visible);
            }
            // Progress is logged as index/total, for example 2/3 after the second message.
            NetworkMonitor.step(characterId, "主动消息 " + (i + 1) + "/" + messages.size());
            MessageNotifier.onIncoming(context, characterId, message);
            ConversationDeliveryService.broadcast(context, characterId, "message");
        }
        // Example: 3 messages, stale after 2 are saved, gives delivered=2, so complete is false
        // and the receipt carries the two visible texts joined by a space.
        complete = delivered == messages.size();
        DynamicThinking.receiptAsync(context, characterId, roundId,
                complete,
                complete ? "" : transcript.toString());
        finish(context, characterId, generation, onDone);
    }

    /**
     * Staleness is sampled before endProactive releases the generation. Memory is reindexed only
     * for a turn that was still current.
     */
    private static void finish(Context context, String characterId, int generation, Runnable onDone) {
        boolean stale = ConversationDeliveryService.proactiveStale(characterId, generation);
        ConversationDeliveryService.endProactive(characterId, generation);
        if (!stale) {
            MemoryStore.indexAsync(context, characterId);
        }
        done(onDone);
    }

    /**
     * A null onDone is allowed; otherwise it always runs on the main looper, whatever thread
     * finished the work.
     */
    private static void done(Runnable onDone) {
        if (onDone != null) {
            new Handler(Looper.getMainLooper()).post(onDone);
        }
    }

    /**
     * Walks history from newest to oldest until the latest outgoing message, counting incoming
     * ones after it. Example: [outgoing at t, incoming, incoming] gives lastOutgoing=t and
     * unanswered=2. With no outgoing message, lastOutgoing stays 0 and the last-user sentence is
     * left out.
     */
    static String wakeupEvent(ProactiveScheduler.Wakeup wakeup, List<ChatStore.Message> history) {
        long now = System.currentTimeMillis();
        long lastOutgoing = 0L;
        int unanswered = 0;
        for (int i = history.size() - 1; i >= 0; i--) {
            ChatStore.Message message = history.get(i);
            if ("outgoing".equals(message.direction)) {
                lastOutgoing = message.timestamp;
                break;
            }
            if ("incoming".equals(message.direction)) {
                unanswered++;
            }
        }
        // AppPrompts.text takes a key, a default text and name/value pairs that fill the {{name}}
        // placeholders.
        StringBuilder event = new StringBuilder(AppPrompts.text(
                "app.wakeup_intro",
                "【唤醒器：这不是用户发来的消息，用户看不到这段话】\n现在是 {{now}}。用户没有主动发消息，你可以主动给用户发一条消息。",
                "now", formatWithWeekday(now)));
        // The unanswered clause is empty when the newest message is itself outgoing.
        if (lastOutgoing > 0) {
            String unansweredText = unanswered > 0
                    ? AppPrompts.text("app.wakeup_unanswered",
                    "，之后你已经发了 {{count}} 条消息，用户还没有回复", "count", unanswered)
                    : "";
            event.append(AppPrompts.text(
                    "app.wakeup_last_user",
                    "用户最后一次给你发消息是 {{time}}（{{elapsed}}前）{{unanswered}}。",
                    "time", ProactiveScheduler.formatTime(lastOutgoing),
                    "elapsed", elapsed(now - lastOutgoing),
                    "unanswered", unansweredText));
        }
        // The note sentence is appended only when the wakeup carries a non-empty note. The
        // remaining sections are always added, in this order.
        event.append(AppPrompts.text("app.wakeup_think",
                "\n发之前先想一想：\n"
                        + "- 此刻用户是不是在休息？（深夜、刚说过去睡觉、在忙或在上课上班，就别打扰）\n"
                        + "- 上下文里有没有争吵、冷战或不愉快？需要你主动道歉、先把气氛缓和下来吗？\n"
                        + "- 用户现在大概在干什么？需要你吗？你想关心他什么、和他聊什么？\n"))
                .append(!wakeup.note.isEmpty() ? AppPrompts.text(
                        "app.wakeup_note",
                        "你在 {{time}} 设这个唤醒器时想的是：{{note}}。那只是当时的想法，按现在的情况决定说什么，不要照着它念。\n",
                        "time", ProactiveScheduler.formatTime(wakeup.setAt),
                        "note", wakeup.note) : "")
                .append(AppPrompts.text("app.wakeup_how",
                        "想发就像平时聊天一样自然地开口，不要提到“唤醒器”“系统”“提醒”；拿不准用户的作息或之前提过的计划，可以先用 search_memory 查。现在不适合打扰就把 text 留空、也不要发表情包，这次就什么都不发。\n"))
                .append(AppPrompts.text("app.wakeup_next",
                        "现在不合适、或想过一会儿再看看，可以再设一个唤醒器，换到更合适的时间（例如深夜先不打扰，改到他明早醒来时）；不需要就不设。"));
        return event.toString();
    }

    /**
     * DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 indexes an array that starts on Sunday.
     * The Calendar uses the default time zone and locale.
     */
    private static String formatWithWeekday(long time) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return ProactiveScheduler.formatTime(time) + " "
                + weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Negative spans clamp to 0. Examples: 59 minutes gives "59 分钟", 125 gives "2 小时 5 分钟", and
     * 2880 (48 hours) gives "2 天". Days use integer division, so 71 hours also gives "2 天".
     */
    private static String elapsed(long millis) {
        long minutes = Math.max(0L, millis / 60000L);
        if (minutes < 60) {
            return minutes + " 分钟";
        }
        long hours = minutes / 60;
        if (hours < 48) {
            return hours + " 小时 " + (minutes % 60) + " 分钟";
        }
        return hours / 24 + " 天";
    }

    /**
     * Linear scan of all characters, returning the first with a matching id, or null when none
     * matches.
     */
    static CharacterStore.CharacterSummary findCharacter(Context context, String characterId) {
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
            if (characterId.equals(summary.id)) {
                return summary;
            }
        }
        return null;
    }
}
