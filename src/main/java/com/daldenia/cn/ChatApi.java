/*
 * Runs one chat turn for a character, from building the request to handing the final reply back.
 * Each entry point fills a Turn and queues run() on EXECUTOR. run() calls build() once, then loops
 * exchange() and runCalls() on the same body, so every step sends the conversation grown by the
 * tool results before it. After the loop, finishData() merges this phone's tool trace and thinking
 * into the last response, apply() lands its side changes, and the callback is posted to the main
 * thread. ACTIVE lets abort() reach a running user turn, and THIN_EVENTS is drained by
 * eventObject() when a wakeup turn is built.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天请求。用户的一轮、唤醒器到点和系统事件都在这里拼请求，发到 chat_completions.php（开了流式时是
 * chat_stream.php）；回复要求调用本机工具时就地执行，把结果接在消息后面继续发，直到拿到最终回复。
 * 读回复的几个 response* 函数也给服务器代生成的回复（唤醒器、断线回复）用，它们的 data 形状一样。
 */
final class ChatApi {
    /**
     * Used for the plain, non-streaming post: either the stream flag is off or the streaming node
     * answered 404 or stream_unavailable in exchangeOnce.
     */
    static final String ENDPOINT = "chat_completions.php";
    static final String STREAM_ENDPOINT = "chat_stream.php";
    /** 一轮里最多接着发几次工具结果；到了就要求模型直接回复。 */
    static final int MAX_TOOL_STEPS = 8;
    /**
     * Read timeout for both the streamed and the plain chat post; 180,000 ms is three minutes,
     * long enough for a step that waits on the model.
     */
    private static final int READ_TIMEOUT_MS = 180_000;
    /**
     * Applies only to the image task submit in generateImage, not to the chat request itself.
     */
    private static final int IMAGE_TIMEOUT_MS = 30_000;
    /**
     * Target long edge in pixels for images sent to the model; visualDataUrl first samples toward
     * twice this, then scales exactly to it.
     */
    private static final int IMAGE_EDGE = 1280;
    /**
     * clip() appends an ellipsis after cutting, so a stored trace argument can be one character
     * longer than this limit.
     */
    private static final int TRACE_ARGUMENT_CHARS = 2_000;
    private static final int TRACE_SUMMARY_CHARS = 400;

    /**
     * Sent to the server as the body's "kind". Only chat turns register in ACTIVE, retry on
     * transport failure and update ReplyPhase; snapshot turns never go through run(), only through
     * captureWakeSnapshot.
     */
    static final String KIND_CHAT = "chat";
    static final String KIND_WAKEUP = "wakeup";
    static final String KIND_EVENT = "event";
    static final String KIND_SNAPSHOT = "snapshot";

    /** 唤醒器给下一轮留的结构化事件（按角色）；发出这一轮时取走。 */
    static final Map<String, JSONObject> THIN_EVENTS = new ConcurrentHashMap<>();

    /** 正在进行的用户一轮，按角色；abort 用它断开流式连接。 */
    private static final Map<String, Control> ACTIVE = new ConcurrentHashMap<>();
    /**
     * A cached pool gives each turn or snapshot its own background thread, so the blocking posts
     * and the retry sleeps in exchange() never run on the main thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Every callback outcome is posted through this handler, so callers' onSuccess and onFailure
     * run on the main looper, whatever thread finished the work.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Static helpers only; there is nothing to instantiate.
     */
    private ChatApi() {
    }

    // ───── 回复里读出来的东西 ─────

    /** 最终回复：要显示的文字（已去掉重复和语音里说过的部分）与要发的表情包 id。 */
    static final class Reply {
        final String text;
        final List<String> stickerIds;

        /**
         * Null text or sticker list becomes empty here, so readers of a Reply never need null
         * checks.
         */
        Reply(String text, List<String> stickerIds) {
            this.text = text == null ? "" : text;
            this.stickerIds = stickerIds == null ? Collections.emptyList() : stickerIds;
        }
    }

    /** 语音回复：音频是 Base64，text 是它说的内容。 */
    static final class VoiceReply {
        final String text;
        final String audio;
        final String format;
        final long durationMs;
        final String emotion;

        /**
         * A null or empty format falls back to m4a, and a negative duration is clamped to 0.
         */
        VoiceReply(String text, String audio, String format, long durationMs, String emotion) {
            this.text = text == null ? "" : text;
            this.audio = audio == null ? "" : audio;
            this.format = format == null || format.isEmpty() ? "m4a" : format;
            this.durationMs = Math.max(0L, durationMs);
            this.emotion = emotion == null ? "" : emotion;
        }
    }

    /** 回复里设的下一个唤醒器：dueAt（绝对时间）优先，否则按 minutes。 */
    static final class Wakeup {
        /**
         * 0 when the reply gave no usable absolute time; responseWakeup then relies on minutes
         * instead.
         */
        final long dueAt;
        final int minutes;
        final String note;

        /**
         * responseWakeup only builds one when dueAt or minutes is positive, so at least one of the
         * two is always usable.
         */
        Wakeup(long dueAt, int minutes, String note) {
            this.dueAt = dueAt;
            this.minutes = minutes;
            this.note = note == null ? "" : note;
        }
    }

    // ───── 发起一轮 ─────

    private static final class Turn {
        /**
         * One of the KIND_* values; it decides which history is cut, which events are attached and
         * whether chat-only steps run.
         */
        final String kind;
        final Context app;
        String token = "";
        String characterId = "";
        long modelId;
        String setting = "";
        List<ChatStore.Message> history = Collections.emptyList();
        float temperature = ChatStore.TEMPERATURE_FALLBACK;
        List<StickerStore.Sticker> stickers = Collections.emptyList();
        int rounds = ContextBudget.DEFAULT_ROUNDS;
        boolean timeAware = true;
        /**
         * Empty means answer the whole history; otherwise upToAnchor cuts the history at this
         * message id.
         */
        String anchorId = "";
        boolean manual;
        String event = "";
        /**
         * Set by each entry point after turn(); it flows into the rhythm note, the event object
         * and the body's allow_wakeup.
         */
        boolean allowWakeup;
        /**
         * Defaults to never stale; turn() only replaces it when the caller passed a supplier, so a
         * null from the caller keeps this default.
         */
        BooleanSupplier stale = () -> false;

        /**
         * Keeps the application context, which outlives any screen, because the turn is held by a
         * background thread for the whole request.
         */
        Turn(String kind, Context context) {
            this.kind = kind;
            this.app = context.getApplicationContext();
        }

        /**
         * True only for user turns; wakeup, event and snapshot turns skip the chat-only steps that
         * test this.
         */
        boolean chat() {
            return KIND_CHAT.equals(kind);
        }
    }

    private static final class Control {
        /**
         * Each Control gets its own id, passed to postStreamAt and to abortStream so abort() can
         * cut exactly this turn's stream connection. It is separate from the requestId in run(),
         * which the server uses to deduplicate.
         */
        final String sessionId = ChatResume.newRequestId();
        /**
         * Volatile because abort() sets it from another thread while run() and exchange() read it
         * between steps and attempts.
         */
        volatile boolean aborted;
    }

    /** 用户发来消息后的一轮。anchorId 是这一轮回答到的那条消息；manual 表示用户手动催回复。 */
    static void complete(Context context, String sessionToken, String characterId, long modelId,
                         String setting, List<ChatStore.Message> history, float temperature,
                         List<StickerStore.Sticker> stickers, ChatStore.ReplySegmentation segmentation,
                         int contextRounds, boolean timeAwareness, String anchorId, boolean manual,
                         BooleanSupplier cancelled, AuthApi.DetailedCallback callback) {
        Turn turn = turn(KIND_CHAT, context, sessionToken, characterId, modelId, setting, history,
                temperature, stickers, contextRounds, timeAwareness, cancelled);
        // A null anchor becomes "", which build() treats as no anchor: the whole history is
        // answered and no through_id is sent.
        turn.anchorId = anchorId == null ? "" : anchorId;
        turn.manual = manual;
        // Needs both the wakeup plugin switch and this character's scheduler switch to be on.
        turn.allowWakeup = wakeupAllowed(turn.app, characterId);
        start(turn, callback);
    }

    /** 唤醒器到点：角色决定要不要主动发消息。 */
    static void completeProactive(Context context, String sessionToken, String characterId, long modelId,
                                  String setting, List<ChatStore.Message> history, float temperature,
                                  List<StickerStore.Sticker> stickers,
                                  ChatStore.ReplySegmentation segmentation, int contextRounds,
                                  boolean timeAwareness, String event, boolean allowNext,
                                  BooleanSupplier stale, AuthApi.DetailedCallback callback) {
        Turn turn = turn(KIND_WAKEUP, context, sessionToken, characterId, modelId, setting, history,
                temperature, stickers, contextRounds, timeAwareness, stale);
        turn.event = event == null ? "" : event;
        // The next wakeup is offered only if the caller allows another and the plugin and
        // scheduler switches are both on.
        turn.allowWakeup = allowNext && wakeupAllowed(turn.app, characterId);
        start(turn, callback);
    }

    /** 系统事件（比如画好了图）：让角色把这件事告诉用户。 */
    static void completeEvent(Context context, String sessionToken, String characterId, long modelId,
                              String setting, List<ChatStore.Message> history, float temperature,
                              List<StickerStore.Sticker> stickers,
                              ChatStore.ReplySegmentation segmentation, int contextRounds,
                              boolean timeAwareness, String event, BooleanSupplier stale,
                              AuthApi.DetailedCallback callback) {
        Turn turn = turn(KIND_EVENT, context, sessionToken, characterId, modelId, setting, history,
                temperature, stickers, contextRounds, timeAwareness, stale);
        turn.event = event == null ? "" : event;
        // Event turns get the same wakeup rule as user turns, with no extra caller flag.
        turn.allowWakeup = wakeupAllowed(turn.app, characterId);
        start(turn, callback);
    }

    /** 停下这个角色正在进行的用户一轮：断开流式连接，工具之间也不再继续。 */
    static void abort(String characterId) {
        // Only chat turns are registered in ACTIVE, so for a wakeup or event turn this finds
        // nothing and returns.
        Control control = characterId == null ? null : ACTIVE.get(characterId);
        if (control == null) return;
        // The flag is set before the connection is cut, so when the stream returns a failure run()
        // sees stop as true and reports the turn as stopped rather than as an error.
        control.aborted = true;
        AuthApi.abortStream(control.sessionId);
    }

    private static Turn turn(String kind, Context context, String token, String characterId,
                             long modelId, String setting, List<ChatStore.Message> history,
                             float temperature, List<StickerStore.Sticker> stickers, int rounds,
                             boolean timeAware, BooleanSupplier stale) {
        // Normalizes every nullable input to an empty value here, so build() and run() never check
        // them for null.
        Turn turn = new Turn(kind, context);
        turn.token = token == null ? "" : token;
        turn.characterId = characterId == null ? "" : characterId;
        turn.modelId = modelId;
        turn.setting = setting == null ? "" : setting;
        turn.history = history == null ? Collections.emptyList() : history;
        turn.temperature = temperature;
        turn.stickers = stickers == null ? Collections.emptyList() : stickers;
        turn.rounds = rounds;
        turn.timeAware = timeAware;
        if (stale != null) turn.stale = stale;
        return turn;
    }

    private static boolean wakeupAllowed(Context app, String characterId) {
        // Both switches must be on; either one off removes wakeups from the turn.
        return PluginSettings.isEnabled(app, PluginSettings.TOOL_WAKEUP)
                && ProactiveScheduler.isEnabled(app, characterId);
    }

    private static void start(Turn turn, AuthApi.DetailedCallback callback) {
        // Returns at once; the result arrives through the callback on the main thread.
        EXECUTOR.execute(() -> run(turn, callback));
    }

    private static void run(Turn turn, AuthApi.DetailedCallback callback) {
        Context app = turn.app;
        String id = turn.characterId;
        // A fresh Control per run, so an abort meant for an earlier turn of this character cannot
        // mark this one.
        Control control = new Control();
        // put replaces any earlier control for this character, so abort() always targets the
        // newest user turn. The finally block removes only this same control, so an older run
        // ending later never unregisters a newer one.
        if (turn.chat()) ACTIVE.put(id, control);
        // One stop test for both causes: the user's abort and the caller's staleness check. The
        // loop, the tools and the usage recorder all share it.
        BooleanSupplier stop = () -> control.aborted || turn.stale.getAsBoolean();
        // Every outcome goes through this wrapper so usage is logged; the raw callback is never
        // called directly below.
        AuthApi.Callback recorded = UsageLogStore.recordingCallback(app, id, turn.modelId, stop, callback);
        // One id for the whole turn, reused by every tool step and every retry as
        // client_request_id, so the server can recognize a resent request.
        String requestId = ChatResume.newRequestId();
        // ChatResume.finished is only called in the catch block when ChatResume.sent already ran;
        // an exception thrown while building skips it.
        boolean sent = false;
        try {
            // Runs ahead of build(), which reads AppPrompts text and version.
            AppPrompts.beforeRound();
            if (turn.chat() && DynamicThinking.available(app)) DynamicThinking.migrateNotesAsync(app, id);
            Built built = build(turn);
            JSONObject body = built.body;
            body.put("client_request_id", requestId);
            // The same array object held inside body; runCalls appends to it, so each next
            // exchange sends the grown conversation without rebuilding the body.
            JSONArray messages = body.getJSONArray("messages");
            // Receives the ids of the history messages actually sent, so the memory tools can tell
            // what the model already sees.
            ToolState tools = new ToolState(built.contextIds, stop);
            String thinking = "";
            JSONObject lastData = null;
            AuthApi.Result result = null;
            ChatResume.sent(requestId);
            sent = true;
            // Steps 0 to 7 may run tools. At step 8, tool_choice is set to none before the
            // request, and the loop ends after it even if the reply still asks for tools: at most
            // 9 requests and 8 rounds of tool calls per turn.
            for (int step = 0; ; step++) {
                // Checked before every request, so an abort during a tool run stops before the
                // next post and reports the billing of the last step that succeeded.
                if (stop.getAsBoolean()) {
                    stopped(turn, recorded, lastData);
                    ChatResume.finished(app, requestId, false);
                    return;
                }
                if (step >= MAX_TOOL_STEPS) body.put("tool_choice", "none");
                result = exchange(turn, control, body);
                // A failed request while stopping is almost always the cut stream itself, so it is
                // reported as stopped, not as a network error.
                if (!result.success && stop.getAsBoolean()) {
                    stopped(turn, recorded, lastData);
                    ChatResume.finished(app, requestId, false);
                    return;
                }
                if (!result.success) break;
                // Kept so stopped() can carry the billing and round of the most recent successful
                // step.
                lastData = result.data();
                // Thinking from every step is joined in order, so reasoning shown before a tool
                // call is not lost when the final step answers.
                thinking = ThinkingOutput.join(thinking, ThinkingOutput.fromResponse(result.response));
                JSONObject message = assistantMessage(lastData);
                JSONArray calls = message == null ? null : message.optJSONArray("tool_calls");
                // Ends the loop on a final reply, on a reply with no readable message, or once the
                // step limit is reached.
                if (calls == null || calls.length() == 0 || step >= MAX_TOOL_STEPS) break;
                runCalls(turn, message, calls, messages, tools);
                // The server's round id is echoed in later steps so all of this turn's requests
                // count as one round.
                JSONObject round = lastData.optJSONObject("round");
                String roundId = round == null ? "" : round.optString("request_id");
                if (!roundId.isEmpty()) body.put("round_id", roundId);
                // After the emotion tool changes the library, the next step sends the reloaded
                // library; the flag is cleared so the reload happens once per change.
                if (tools.emotionChanged) {
                    body.put("emotion", EmotionLibrary.callPayload(EmotionLibrary.load(app, id)));
                    tools.emotionChanged = false;
                }
            }
            // Leaves the tool phase whether the loop ended in success or in failure, so the chat
            // screen never stays on a tool display.
            if (turn.chat()) ReplyPhase.replying(id);
            if (!result.success) {
                ChatResume.finished(app, requestId, false);
                NetworkMonitor.error(id, "没有拿到回复", result.message);
                fail(recorded, result);
                return;
            }
            // The last step's response becomes the turn's response; an empty data object is added
            // when missing so finishData always has somewhere to write.
            JSONObject response = result.response;
            JSONObject data = response.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
                response.put("data", data);
            }
            // Runs before ChatResume.finished and apply(), so the response passed to the callback
            // already holds the merged trace, image tasks and thinking.
            finishData(data, tools, thinking);
            ChatResume.finished(app, requestId, true);
            // If the turn went stale or was aborted after the final reply arrived, the side
            // changes are skipped, but onSuccess is still posted.
            if (!stop.getAsBoolean()) apply(turn, built, response);
            NetworkMonitor.step(id, "收到回复");
            MAIN.post(() -> recorded.onSuccess(response));
        } catch (Exception error) {
            if (turn.chat()) ReplyPhase.replying(id);
            if (sent) ChatResume.finished(app, requestId, false);
            String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            NetworkMonitor.error(id, "聊天请求失败", message);
            MAIN.post(() -> recorded.onFailure(message));
        } finally {
            // Two-argument remove: only deletes the entry if it still maps to this run's control.
            if (turn.chat()) ACTIVE.remove(id, control);
        }
    }

    /** 一次请求；用户一轮遇到传输失败时按 ChatResume 的间隔再试，服务器凭 client_request_id 去重。 */
    private static AuthApi.Result exchange(Turn turn, Control control, JSONObject body) {
        // Only user turns retry; one retry per entry of RETRY_DELAYS_MS. With three entries, a
        // turn gets up to four attempts, waiting the first, second and third delay between them.
        int retries = turn.chat() ? ChatResume.RETRY_DELAYS_MS.length : 0;
        for (int attempt = 0; ; attempt++) {
            AuthApi.Result result = exchangeOnce(turn, control, body);
            // A failure that is not a transport failure means the server answered, so resending
            // would not help and the result goes back at once.
            if (result.success || !result.transport || control.aborted || attempt >= retries) {
                return result;
            }
            long delay = ChatResume.RETRY_DELAYS_MS[attempt];
            NetworkMonitor.step(turn.characterId, "没收到回复（" + ChatResume.friendly(result.message)
                    + "），" + delay / 1000 + " 秒后重试");
            try {
                Thread.sleep(delay);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so code above can still see it, and gives up with
                // the last failed result.
                Thread.currentThread().interrupt();
                return result;
            }
        }
    }

    private static AuthApi.Result exchangeOnce(Turn turn, Control control, JSONObject body) {
        Context app = turn.app;
        // The base is read again on each attempt; a transport failure reported to ServerRouter
        // below can affect what the next attempt gets.
        String base = ServerRouter.chatBase(app);
        // Paired with endRound in finally, so every begun round is ended even when the post
        // throws.
        ServerRouter.beginRound(base);
        try {
            if (FeatureFlags.chatStream(app)) {
                // These keys stay on the shared body for every later step of the turn.
                body.put("stream", true)
                        .put("stream_full", FeatureFlags.chatStreamFull(app))
                        .put("progress", FeatureFlags.chatProgress(app));
                AuthApi.Result streamed = AuthApi.postStreamAt(base, STREAM_ENDPOINT, body, READ_TIMEOUT_MS,
                        control.sessionId, frame -> onFrame(turn, frame));
                // A transport failure that is not the user's own abort is reported against this
                // base.
                if (streamed.transport && !control.aborted) ServerRouter.chatBaseFailed(app, base);
                // Any result other than 404 or stream_unavailable, success or failure, is final
                // for this attempt; only those two fall through to the plain post.
                if (streamed.statusCode != 404 && !"stream_unavailable".equals(streamed.errorCode)) {
                    return streamed.at(base);
                }
                // 这个节点不支持流式：本次改走普通请求，下次刷新开关前都不再尝试。
                FeatureFlags.markDisabled(app, FeatureFlags.CHAT_STREAM);
                NetworkMonitor.step(turn.characterId, "流式回复不可用，改用普通请求");
                // Without the stream key the plain endpoint answers in one piece; the feature flag
                // also stays off for later turns.
                body.remove("stream");
            }
            return AuthApi.postForResultVia(base, ENDPOINT, body, READ_TIMEOUT_MS);
        } catch (Exception error) {
            // Any exception becomes a failed Result tagged with this base, status -1 and the
            // exception's message, so callers only ever handle Results.
            return new AuthApi.Result(false, true, -1, null,
                    error.getMessage() == null ? "请求失败" : error.getMessage(), "").at(base);
        } finally {
            ServerRouter.endRound(base);
        }
    }

    /** 流式帧：工具阶段、开始作答与进度提示。 */
    private static void onFrame(Turn turn, JSONObject frame) {
        // Called for each frame while the stream is open; frames of other types are ignored.
        String type = frame.optString("type");
        String id = turn.characterId;
        if ("tools".equals(type)) {
            // Wakeup and event turns show no reply phase, so only chat turns update it; progress
            // text is logged for every kind.
            if (turn.chat()) ReplyPhase.tools(id, names(frame.optJSONArray("names")));
        } else if ("replying".equals(type)) {
            if (turn.chat()) ReplyPhase.replying(id);
        } else if ("progress".equals(type)) {
            String text = frame.optString("text");
            if (!text.isEmpty()) NetworkMonitor.step(id, text);
        }
    }

    /**
     * A null array gives an empty list; names are trimmed and blank ones dropped.
     */
    private static List<String> names(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            String name = array.optString(i).trim();
            if (!name.isEmpty()) out.add(name);
        }
        return out;
    }

    /** 执行这一步要求的工具，把助手消息和每个工具结果接到 messages 后面。 */
    private static void runCalls(Turn turn, JSONObject message, JSONArray calls, JSONArray messages,
                                 ToolState tools) throws Exception {
        // Names are gathered first so the phase display shows every tool of this step before any
        // of them runs.
        String id = turn.characterId;
        List<String> toolNames = new ArrayList<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            JSONObject function = call == null ? null : call.optJSONObject("function");
            if (function != null) toolNames.add(function.optString("name"));
        }
        if (turn.chat()) ReplyPhase.tools(id, toolNames);
        // The assistant message carrying the original tool_calls goes in before any result, so the
        // server sees each tool result after the call that asked for it.
        messages.put(new JSONObject()
                .put("role", "assistant")
                .put("content", contentText(message.opt("content")))
                .put("tool_calls", calls));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            if (call == null) continue;
            JSONObject function = call.optJSONObject("function");
            String name = function == null ? "" : function.optString("name");
            Object rawArguments = function == null ? null : function.opt("arguments");
            // A missing or JSON-null argument becomes "{}"; anything else is turned into text, so
            // an object argument is passed on as its JSON.
            String arguments = rawArguments == null || rawArguments == JSONObject.NULL
                    ? "{}" : String.valueOf(rawArguments);
            // offered() is checked per call, so a name that is not offered this turn, including
            // one the model made up, gets an error result instead of running.
            ToolResult result = offered(turn.app, id).contains(name)
                    ? runTool(turn.app, id, name, arguments(arguments), tools)
                    : ToolResult.error("这个工具现在用不了：" + name);
            // A result counts as failed when its output text contains the "error" key in quotes,
            // as every ToolResult.error output does.
            boolean failed = result.output.contains("\"error\"");
            NetworkMonitor.toolOutput(id, name, arguments, result.output, failed);
            // Each call adds a trace entry, including calls that were refused.
            tools.trace.put(traceEntry(name, arguments, result));
            messages.put(new JSONObject()
                    .put("role", "tool")
                    .put("tool_call_id", call.optString("id"))
                    .put("name", name)
                    .put("content", result.parts != null && result.parts.length() > 0
                            ? result.parts : result.output));
        }
    }

    private static JSONObject traceEntry(String name, String arguments, ToolResult result) throws Exception {
        // Arguments are cut to 2,000 characters and the summary to 400, so a long tool call cannot
        // bloat the stored trace.
        JSONObject entry = new JSONObject()
                .put("name", name)
                .put("arguments", clip(arguments, TRACE_ARGUMENT_CHARS))
                .put("summary", clip(result.summary, TRACE_SUMMARY_CHARS));
        // 画图的结果要等图画好，ImageTasks 按 task_id 回填 result。
        if (!result.taskId.isEmpty()) entry.put("task_id", result.taskId).put("result", "");
        return entry;
    }

    /**
     * Never throws: blank input gives an empty object, and malformed JSON also gives an empty
     * object, so the tool then runs with no arguments.
     */
    private static JSONObject arguments(String raw) {
        try {
            return new JSONObject(raw == null || raw.trim().isEmpty() ? "{}" : raw);
        } catch (Exception malformed) {
            return new JSONObject();
        }
    }

    /** 把本机工具留下的记录、画图任务和各步的思考合进最终回复的 data。 */
    private static void finishData(JSONObject data, ToolState tools, String thinking) throws Exception {
        // Server trace entries come first and this phone's entries follow, in the order they ran.
        if (tools.trace.length() > 0) {
            JSONArray trace = data.optJSONArray("tool_trace");
            JSONArray merged = new JSONArray();
            for (int i = 0; trace != null && i < trace.length(); i++) merged.put(trace.opt(i));
            for (int i = 0; i < tools.trace.length(); i++) merged.put(tools.trace.opt(i));
            data.put("tool_trace", merged);
        }
        // Tasks are appended to any array the server already sent, not used to replace it.
        if (tools.imageTasks.length() > 0) {
            JSONArray tasks = data.optJSONArray("image_tasks");
            if (tasks == null) {
                tasks = new JSONArray();
                data.put("image_tasks", tasks);
            }
            for (int i = 0; i < tools.imageTasks.length(); i++) tasks.put(tools.imageTasks.opt(i));
        }
        // Stored as an object with a text field, the shape responseThinking is then given to read.
        if (!thinking.isEmpty()) data.put("thinking", new JSONObject().put("text", thinking));
    }

    /** 用户停下或这一轮作废：不再接着发，已经产生的费用照记。 */
    private static void stopped(Turn turn, AuthApi.Callback recorded, JSONObject lastData) {
        if (turn.chat()) ReplyPhase.replying(turn.characterId);
        // Shaped like a server failure with error_code stopped, so callers handle it like any
        // other failed response.
        JSONObject body = new JSONObject();
        try {
            body.put("success", false).put("error_code", "stopped").put("message", "这一轮已停止");
            // Billing and round from the last successful step are copied over, so usage recording
            // still sees the cost of what already ran.
            if (lastData != null) {
                if (lastData.has("billing")) body.put("billing", lastData.opt("billing"));
                if (lastData.has("round")) body.put("round", lastData.opt("round"));
            }
        } catch (Exception ignored) {
        }
        NetworkMonitor.step(turn.characterId, "这一轮已停止");
        MAIN.post(() -> {
            // Only a ResponseCallback receives the body with billing; other callbacks get the
            // message alone.
            if (recorded instanceof AuthApi.ResponseCallback) {
                ((AuthApi.ResponseCallback) recorded).onFailure("这一轮已停止", "stopped", 0, body);
            } else {
                recorded.onFailure("这一轮已停止");
            }
        });
    }

    private static void fail(AuthApi.Callback recorded, AuthApi.Result result) {
        // The fixed message is used only when the server flagged insufficient fish and gave no
        // message of its own.
        String message = isInsufficientFish(result.errorCode, result.statusCode) && result.message.isEmpty()
                ? "猫粮不足" : result.message;
        MAIN.post(() -> {
            // A transport failure has no server response, so it takes the plain message path even
            // when a richer callback is available.
            if (result.transport) {
                recorded.onFailure(message);
            } else if (recorded instanceof AuthApi.ResponseCallback) {
                ((AuthApi.ResponseCallback) recorded).onFailure(message, result.errorCode,
                        result.statusCode, result.response);
            } else if (recorded instanceof AuthApi.DetailedCallback) {
                ((AuthApi.DetailedCallback) recorded).onFailure(message, result.errorCode, result.statusCode);
            } else {
                recorded.onFailure(message);
            }
        });
    }

    /** 回复里顺带的变化：笔记、情绪、资源库介绍、人设同步、待跟进、截图任务、用量校准等。 */
    private static void apply(Turn turn, Built built, JSONObject response) {
        // One try covers every change below, so an exception stops the remaining ones and is
        // logged; only the emotion step catches its own IOException and lets the rest continue.
        Context app = turn.app;
        String id = turn.characterId;
        JSONObject data = response.optJSONObject("data");
        if (data == null) return;
        JSONObject reply = data.optJSONObject("reply");
        JSONObject round = data.optJSONObject("round");
        try {
            // Reads round data when present, else the whole data object.
            DynamicThinking.observe(app, round != null ? round : data);
            JSONObject switched = data.optJSONObject("model_switch");
            if (switched != null) ModelSwitchNotice.post(id, switched.optString("notice"));
            JSONObject voiceStatus = data.optJSONObject("voice_status");
            if (voiceStatus != null) VoicePack.recordStatus(app, id, voiceStatus);
            if (data.has("media_tool_offered")) {
                // A key that is present but not a boolean reads as true.
                MediaTool.rememberOffered(app, turn.modelId, data.optBoolean("media_tool_offered", true));
            }
            if (reply != null) {
                MediaTool.applyNotes(app, id, reply);
                JSONArray notes = reply.optJSONArray("notebook");
                if (notes != null && PluginSettings.isEnabled(app, PluginSettings.TOOL_NOTEBOOK)) {
                    // At most the first three notebook entries are saved per reply; blank ones are
                    // skipped but still count toward the three.
                    for (int i = 0; i < notes.length() && i < 3; i++) {
                        String text = notes.optString(i).trim();
                        if (!text.isEmpty()) MemoryStore.addNote(app, id, text);
                    }
                }
                JSONArray ops = reply.optJSONArray("emotion_ops");
                if (ops != null && ops.length() > 0 && PluginSettings.isEnabled(app, PluginSettings.TOOL_EMOTION)) {
                    try {
                        EmotionLibrary.applyModelOps(app, id, ops);
                    } catch (IOException error) {
                        // An unreadable library stays as it is; the reply's other changes still land.
                        NetworkMonitor.error(id, "情绪操作没落地", String.valueOf(error.getMessage()));
                    }
                }
            }
            JSONArray edits = data.optJSONArray("setting_edits");
            for (int i = 0; edits != null && i < edits.length(); i++) {
                JSONObject edit = edits.optJSONObject(i);
                if (edit != null) SettingEditor.applyServerEdit(app, id, edit);
            }
            MomentsCapture.schedule(app, id, data.optJSONArray("capture_tasks"));
            if (turn.chat()) {
                // Follow-ups come only from user turns; LocalWiki.followUpsOr decides between them
                // and the reply's follow_ups.
                ProactiveScheduler.scheduleFollowUps(app, id, LocalWiki.followUpsOr(app, id,
                        reply == null ? null : reply.optJSONArray("follow_ups")));
            }
            // Calibration runs for every kind of turn; context recording only for chat turns.
            calibrate(turn, built, data);
            if (turn.chat()) recordContext(turn, built);
        } catch (Exception error) {
            NetworkMonitor.error(id, "回复附带的改动没能全部落地", String.valueOf(error.getMessage()));
        }
    }

    /** 用第一次调用的实际输入量校准这个模型的估算比例。 */
    private static void calibrate(Turn turn, Built built, JSONObject data) {
        // The first call's prompt_tokens is preferred because that request matches what build()
        // estimated; later steps also carry tool results. The billing total is the fallback.
        JSONObject round = data.optJSONObject("round");
        JSONArray calls = round == null ? null : round.optJSONArray("calls");
        JSONObject first = calls == null || calls.length() == 0 ? null : calls.optJSONObject(0);
        long actual = first != null ? first.optLong("prompt_tokens")
                : data.optJSONObject("billing") == null ? 0 : data.optJSONObject("billing").optLong("prompt_tokens");
        // Needs both numbers positive. With an estimate of 5,000 and an actual 6,000, the
        // estimator is told 5,000 became 6,000; the actual is clamped to the int range first.
        if (actual > 0 && built.promptEstimate > 0) {
            TokenEstimator.calibrate(turn.app, turn.modelId, built.promptEstimate, (int) Math.min(actual, Integer.MAX_VALUE));
        }
    }

    /** 记下这一轮的上下文构成（上下文面板）和历史占用（整理前情提要用）。 */
    private static void recordContext(Turn turn, Built built) {
        // Does nothing unless build() planned a history; the summary comes only from the planning
        // mode.
        if (built.history == null || built.turns == null) return;
        ContextCompactor.Summary summary = built.mode == null ? null : built.mode.summary;
        RequestPlan.Index index = RequestPlan.index(turn.app, turn.modelId, built.turns, built.history, summary);
        int summaryTokens = summary == null ? 0 : summary.tokens;
        // The fixed part here counts the local fixed text, the server's fixed allowance and the
        // summary together.
        ContextIndex.recordRound(turn.app, turn.characterId, turn.modelId, built.history.budget, summary,
                built.fixedTokens + RequestPlan.SERVER_FIXED_TOKENS + summaryTokens, index.items, index.omitted);
        int historyTokens = 0;
        // History usage is the sum of the indexed items' tokens, which ContextCompactor keeps for
        // later summarizing.
        for (ContextIndex.Item item : index.items) historyTokens += item.tokens;
        ContextCompactor.recordHistoryBudget(turn.app, turn.characterId, historyTokens);
    }

    // ───── 拼请求 ─────

    private static final class Built {
        /**
         * contextIds is the same set instance that ToolState receives, so the memory tools see
         * exactly the messages that were sent.
         */
        final JSONObject body = new JSONObject();
        final Set<String> contextIds = new HashSet<>();
        /**
         * mode, history, turns and fixedTokens are kept only for recordContext after the reply;
         * promptEstimate is used by calibrate.
         */
        RequestPlan.Mode mode;
        RequestPlan.History history;
        List<List<ChatStore.Message>> turns;
        int fixedTokens;
        int promptEstimate;
    }

    private static Built build(Turn turn) throws Exception {
        Context app = turn.app;
        String id = turn.characterId;
        boolean chat = turn.chat();
        boolean snapshot = KIND_SNAPSHOT.equals(turn.kind);
        Built built = new Built();
        JSONObject body = built.body;
        CharacterStore.CharacterSummary character = ProactiveRunner.findCharacter(app, id);
        String name = character == null || character.name == null ? "" : character.name;
        // Chat turns stop at the anchor; other kinds use the whole history they were given.
        List<ChatStore.Message> all = chat ? upToAnchor(turn.history, turn.anchorId) : turn.history;

        LorebookRunner.Outcome lore;
        String constantText;
        // A snapshot is answered later by the server, so it uses the constant lore preview and no
        // keyword matching against the current history.
        if (snapshot) {
            lore = LorebookRunner.Outcome.EMPTY;
            constantText = LorebookRunner.previewConstant(app, id);
        } else {
            lore = chat
                    ? LorebookRunner.forRound(app, id, turn.setting, all, turn.anchorId, null, null)
                    : LorebookRunner.forRound(app, id, turn.setting, all, null, turn.kind, "");
            constantText = lore.constantText;
            if (!lore.summary.isEmpty()) NetworkMonitor.step(id, lore.summary);
        }
        // When dynamic thinking is active, the latest notes go into the turn note and the notebook
        // block is left out of the system prompt; the two never both appear.
        boolean notesInline = DynamicThinking.active(app);
        boolean notebook = PluginSettings.isEnabled(app, PluginSettings.TOOL_NOTEBOOK);
        String system = systemPrompt(app, id, name, turn.setting, constantText,
                notebook && !notesInline, chat);

        String note = "";
        if (chat) {
            // The rhythm note comes first; the current time is used only when rhythm produced
            // nothing and time awareness is on.
            note = ConversationRhythm.forReply(app, id, all, turn.allowWakeup,
                    PluginSettings.isEnabled(app, PluginSettings.TOOL_SILENCE));
            if (note.isEmpty() && turn.timeAware) note = "现在：" + nowWithWeekday();
        }
        if (notebook && notesInline) {
            // Only the latest MIGRATE_NOTES notes are added, joined on a new line after any rhythm
            // or time note.
            note = join(note, MemoryStore.latestNotesNote(app, id, DynamicThinking.MIGRATE_NOTES));
        }
        note = LorebookRunner.appendToTurnNote(note, lore.keywordText,
                AppPrompts.text("app.turn_note_header", "【本轮备注】"));

        JSONArray stickerList = stickerPayload(app, turn.stickers);
        String eventText = eventText(turn, all);
        // Fixed cost covers the system prompt, the note so far, the event text and the sticker
        // list; RequestPlan then fits history into what is left.
        int fixed = TokenEstimator.estimate(system) + TokenEstimator.estimate(note)
                + TokenEstimator.estimate(eventText)
                + (stickerList == null ? 0 : TokenEstimator.estimate(stickerList.toString()));

        List<List<ChatStore.Message>> turns = turns(all);
        RequestPlan.Mode mode = RequestPlan.mode(app, id);
        // A negative first round means no history is cut; the loop below clamps it to 0.
        RequestPlan.History history = RequestPlan.history(app, turn.modelId, mode, turns, turn.rounds, fixed);
        built.mode = mode;
        built.history = history;
        built.turns = turns;
        built.fixedTokens = fixed;

        // The summary only exists in auto mode and is appended to the system message after a blank
        // line.
        String summaryText = mode.auto ? RequestPlan.summaryText(app, id, all, mode.summary) : "";
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "system")
                .put("content", summaryText.isEmpty() ? system : system + "\n\n" + summaryText));

        // Only chat turns attach images; other kinds send every message as text.
        Set<String> visuals = chat ? currentVisualIds(all, turn.anchorId, turn.manual) : Collections.emptySet();
        boolean mediaTool = MediaTool.availableFor(app, id);
        int historyRaw = 0;
        for (int r = Math.max(0, history.first); r < turns.size(); r++) {
            for (ChatStore.Message message : turns.get(r)) {
                // folded gives the planner's shortened text for a message; null means the message
                // goes out in full.
                JSONObject wire = wireMessage(app, id, message, history.folded.get(message.id),
                        turn.timeAware, visuals.contains(message.id), mediaTool);
                // Messages with no readable text are left out and not added to contextIds, so the
                // tools treat them as not in context.
                if (wire == null) continue;
                messages.put(wire);
                built.contextIds.add(message.id);
                // Only the text is estimated; an attached image adds nothing to historyRaw.
                historyRaw += TokenEstimator.estimateMessage(contentText(wire.opt("content")));
            }
        }

        if (chat && !snapshot) {
            // Runs after the history loop because it needs contextIds to skip messages the model
            // already sees.
            String prefetch = MemoryRecall.prefetchNote(app, id, all, built.contextIds);
            note = LorebookRunner.appendToTurnNote(note, prefetch,
                    AppPrompts.text("app.turn_note_header", "【本轮备注】"));
        }
        // For example, fixed 1,200 plus SERVER_FIXED_TOKENS plus a 300-token auto summary plus
        // 4,000 of history text; the summary counts only in auto mode.
        built.promptEstimate = fixed + RequestPlan.SERVER_FIXED_TOKENS
                + (mode.summary == null || !mode.auto ? 0 : mode.summary.tokens) + historyRaw;

        body.put("session_token", turn.token)
                .put("kind", turn.kind)
                .put("character_id", id)
                .put("model_id", turn.modelId)
                .put("character", new JSONObject().put("id", id).put("name", name))
                .put("messages", messages)
                .put("temperature", (double) turn.temperature)
                .put("tz_offset_minutes", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000)
                .put("time_awareness", turn.timeAware)
                .put("output_mode", ChatStore.getOutputMode(app, id))
                .put("device_search", !snapshot)
                .put("allow_wakeup", turn.allowWakeup)
                .put("prompt_version", AppPrompts.version())
                .put("dt_run_mode", DynamicThinking.runMode(app))
                .put("dt_run_mode_at_ms", DynamicThinking.runModeAt(app))
                // A snapshot is answered while the phone may be away, so it offers no phone tools.
                .put("tools", snapshot ? new JSONArray() : new JSONArray(offered(app, id)));
        if (!note.isEmpty()) body.put("turn_note", note);
        // Only chat turns with an anchor tell the server where the answer stops and whether the
        // user asked for it by hand.
        if (chat && !turn.anchorId.isEmpty()) body.put("through_id", turn.anchorId).put("merge", turn.manual);
        JSONObject plugins = new JSONObject();
        // Every plugin switch is sent, on or off, not only the enabled ones.
        for (String plugin : PluginSettings.ALL) plugins.put(plugin, PluginSettings.isEnabled(app, plugin));
        body.put("plugins", plugins);
        // Auto mode sends the planned budget and caps the reply at its reply share; otherwise the
        // server gets a plain round count.
        body.put("context", mode.auto && history.budget != null
                ? ContextBudget.payload(mode.settings, history.budget)
                : new JSONObject().put("mode", ContextBudget.MODE_ROUNDS).put("rounds", turn.rounds));
        if (mode.auto && history.budget != null) body.put("max_tokens", history.budget.reply);
        ThinkingLevel.put(app, id, turn.modelId, body);
        if (ThinkingOutput.shouldRequest(app, id, turn.modelId)) body.put("include_thinking", true);
        if (stickerList != null) body.put("stickers", stickerList);
        // Every non-chat kind, snapshots included, carries an event object, even when its text is
        // empty.
        if (!KIND_CHAT.equals(turn.kind)) body.put("event", eventObject(turn, eventText));
        putVoicePack(app, turn, body);
        JSONObject wiki = LocalWiki.chatPayload(app, id);
        if (wiki != null) body.put("wiki", wiki);
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_EMOTION)) {
            body.put("emotion", EmotionLibrary.requestPayload(EmotionLibrary.load(app, id)));
        }
        // Sent under the store's key only when an earlier emotion reading exists.
        ChatStore.EmotionState previous = ChatStore.getPreviousEmotion(app, id);
        if (previous != null) {
            body.put(ChatStore.KEY_PREVIOUS_USER_EMOTION, new JSONObject()
                    .put("emotion", previous.emotion).put("intensity", previous.intensity));
        }
        if (mediaTool) {
            JSONObject library = MediaTool.libraryPayload(app, id);
            if (library != null) body.put("media_library", library);
        }
        // A wakeup the user's message cancelled is reported only on chat turns that may set a new
        // one, and only if it had a positive due time.
        JSONObject cancelled = chat && turn.allowWakeup ? ProactiveScheduler.cancelledWakeup(app, id) : null;
        if (cancelled != null && cancelled.optLong("due") > 0) {
            body.put("cancelled_wakeup_at", cancelled.optLong("due"))
                    .put("cancelled_wakeup_note", cancelled.optString("note"));
        }
        // Coordinates are sent only with the weather plugin on and a city chosen.
        WeatherStore.City city = PluginSettings.isEnabled(app, PluginSettings.TOOL_WEATHER)
                ? WeatherStore.city(app) : null;
        if (city != null) {
            body.put("weather_location", new JSONObject()
                    .put("city_name", city.name)
                    .put("latitude", city.latitude)
                    .put("longitude", city.longitude));
        }
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_IMAGE)) {
            // Sends a count of the character's reference images with the image plugin on, the same
            // count generateImage attaches to a submit.
            body.put("image_references", AppStorage.countCharacterReferences(app, id));
        }
        return built;
    }

    private static String systemPrompt(Context app, String id, String name, String setting,
                                       String constantText, boolean notebook, boolean chat) {
        // Blocks go in this order: setting, the user's introduction, profile cards, notebook,
        // constant lore. Blank blocks are dropped, and the rest are trimmed and joined by a blank
        // line.
        List<String> blocks = new ArrayList<>();
        String persona = setting == null ? "" : setting.trim();
        // With no setting, a one-line persona is made from the name; with neither, the setting
        // block is only its header.
        if (persona.isEmpty() && !name.isEmpty()) persona = "你是" + name + "。";
        blocks.add(AppPrompts.text("app.setting_header", "【角色设定】") + "\n" + persona);
        String intro = UserPersona.effective(app, id);
        if (intro != null && !intro.trim().isEmpty()) {
            blocks.add(AppPrompts.text("app.user_intro_header", "【用户的自我介绍】") + "\n" + intro.trim());
        }
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_PROFILE)) {
            // Only a real reply spends one of the empty card's nudges.
            blocks.add(ProfileCards.selfBlock(app, id, chat));
            blocks.add(ProfileCards.userBlock(app));
        }
        if (notebook) blocks.add(MemoryStore.notebookPrompt(app, id));
        blocks.add(constantText == null ? "" : constantText);
        StringBuilder out = new StringBuilder();
        for (String block : blocks) {
            if (block == null || block.trim().isEmpty()) continue;
            if (out.length() > 0) out.append("\n\n");
            out.append(block.trim());
        }
        return out.toString();
    }

    private static String eventText(Turn turn, List<ChatStore.Message> all) {
        // Chat and snapshot turns carry no event text; snapshots still get an event object through
        // eventObject.
        if (turn.chat() || KIND_SNAPSHOT.equals(turn.kind)) return "";
        String text = turn.event == null ? "" : turn.event;
        if (KIND_WAKEUP.equals(turn.kind)) {
            // For wakeups, a rhythm line is added on its own line after the given event text.
            String rhythm = ConversationRhythm.forWakeupEvent(all, turn.allowWakeup);
            if (!rhythm.isEmpty()) text = text + "\n" + rhythm;
        }
        return text;
    }

    private static JSONObject eventObject(Turn turn, String text) throws Exception {
        // A stored wakeup event is taken out of THIN_EVENTS once, so a second wakeup turn for the
        // same character will not see it, and it is copied through its text so later puts do not
        // touch the stored object.
        JSONObject event = null;
        if (KIND_WAKEUP.equals(turn.kind)) {
            JSONObject stored = THIN_EVENTS.remove(turn.characterId);
            if (stored != null) event = new JSONObject(stored.toString());
        }
        // Without a stored event, the type is the turn kind, except a snapshot reports itself as a
        // wakeup, since the server answers it when the wakeup is due.
        if (event == null) event = new JSONObject().put("type", KIND_SNAPSHOT.equals(turn.kind) ? KIND_WAKEUP : turn.kind);
        // The turn's text and allow_next overwrite whatever the stored event held under those
        // keys.
        if (!text.isEmpty()) event.put("text", text);
        event.put("allow_next", turn.allowWakeup);
        return event;
    }

    /** 语音包只在角色设了、不是内心 OS、语音回复也开着时随请求发。 */
    private static void putVoicePack(Context app, Turn turn, JSONObject body) throws Exception {
        String id = turn.characterId;
        JSONObject pack = VoicePack.payload(app, id);
        // The missing-pack notice shows only for chat turns and only when no pack is stored at
        // all; a stored pack that yields no payload is skipped silently.
        if (pack == null) {
            if (turn.chat() && VoicePack.read(app, id) == null) {
                NetworkMonitor.step(id, "语音回复：这个角色没有设置语音包（编辑好友 → 语音包）");
            }
        } else if (ChatStore.isInnerOs(app, id)) {
            NetworkMonitor.step(id, "语音回复：内心 OS 不支持语音，这一轮不带语音包");
        } else if (!PluginSettings.isEnabled(app, PluginSettings.TOOL_VOICE)) {
            NetworkMonitor.step(id, "语音回复：「插件 → 工具」里的语音回复已关闭，这一轮不带语音包");
        } else {
            body.put("voice_pack", pack);
        }
    }

    private static JSONArray stickerPayload(Context app, List<StickerStore.Sticker> stickers) throws Exception {
        // Null, not an empty array, when there are no stickers or the plugin is off, so the body
        // has no stickers key and the fixed cost counts 0.
        if (stickers == null || stickers.isEmpty()
                || !PluginSettings.isEnabled(app, PluginSettings.TOOL_STICKER)) return null;
        JSONArray out = new JSONArray();
        for (StickerStore.Sticker sticker : stickers) {
            out.put(new JSONObject().put("id", sticker.id)
                    .put("emotion", sticker.emotion == null ? "" : sticker.emotion));
        }
        return out;
    }

    /** 回答到 anchor 为止：之后才发来的消息留给下一轮。 */
    private static List<ChatStore.Message> upToAnchor(List<ChatStore.Message> history, String anchorId) {
        if (anchorId == null || anchorId.isEmpty()) return history;
        // Searches from the newest message. With history a, b, c, d and anchor b, the result is a,
        // b as a view of the same list; an unknown anchor gives the whole history.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (anchorId.equals(history.get(i).id)) return history.subList(0, i + 1);
        }
        return history;
    }

    /** 连续同一方向的消息算一轮；系统提示不进上下文。 */
    static List<List<ChatStore.Message>> turns(List<ChatStore.Message> messages) {
        // For outgoing, outgoing, incoming, outgoing the result is three turns: the first two
        // messages, then one, then one. Messages of other directions are skipped without closing
        // the current turn.
        List<List<ChatStore.Message>> turns = new ArrayList<>();
        String direction = null;
        for (ChatStore.Message message : messages) {
            if (!ChatStore.DIRECTION_OUTGOING.equals(message.direction)
                    && !ChatStore.DIRECTION_INCOMING.equals(message.direction)) continue;
            if (!message.direction.equals(direction)) {
                turns.add(new ArrayList<>());
                direction = message.direction;
            }
            turns.get(turns.size() - 1).add(message);
        }
        return turns;
    }

    /** 一条聊天记录在请求里的样子；读不出内容时返回 null。 */
    private static JSONObject wireMessage(Context app, String id, ChatStore.Message message, String folded,
                                          boolean timeAware, boolean visual, boolean mediaTool) throws Exception {
        // Returns before any prefixes, so a message with no readable text never becomes a bare
        // timestamp.
        String text = historyText(app, id, message, folded, mediaTool);
        if (text == null || text.trim().isEmpty()) return null;
        // Quotes are shown only on the user's own messages; the time prefix goes in front of the
        // quote.
        if (message.quote != null && ChatStore.DIRECTION_OUTGOING.equals(message.direction)) {
            text = "（引用：" + message.quote.singleLine() + "）" + text;
        }
        if (timeAware) text = "[" + ContextCompactor.minute(message.timestamp) + "] " + text;
        JSONObject wire = new JSONObject()
                .put("role", ChatStore.DIRECTION_OUTGOING.equals(message.direction) ? "user" : "assistant")
                .put("id", message.id);
        // An image that cannot be encoded falls back to the plain text form.
        String url = visual ? visualDataUrl(app, message) : null;
        if (url == null) return wire.put("content", text);
        // With an image, content becomes a text part followed by an image_url part carrying the
        // data URL.
        return wire.put("content", new JSONArray()
                .put(new JSONObject().put("type", "text").put("text", text))
                .put(new JSONObject().put("type", "image_url")
                        .put("image_url", new JSONObject().put("url", url))));
    }

    private static String historyText(Context app, String id, ChatStore.Message message, String folded,
                                      boolean mediaTool) {
        String type = message.type == null ? "" : message.type;
        switch (type) {
            case ChatStore.TYPE_TEXT:
                // Planner-folded text replaces the stored text only for plain text messages.
                return folded != null ? folded : message.content;
            case ChatStore.TYPE_VOICE:
                // A blank transcript gives the voice placeholder.
                return message.transcript.trim().isEmpty() ? "[语音]" : message.transcript.trim();
            case ChatStore.TYPE_IMAGE:
            case ChatStore.TYPE_VIDEO:
            case ChatStore.TYPE_FILE:
                // With the media tool available, a placeholder the model can ask about replaces
                // the plain excerpt.
                if (mediaTool) return MediaTool.placeholder(app, id, message);
                return ChatStore.Quote.excerptOf(message);
            case ChatStore.TYPE_STICKER:
                StickerStore.Sticker sticker = StickerStore.findSticker(app, message.content);
                String emotion = sticker == null || sticker.emotion == null ? "" : sticker.emotion.trim();
                return emotion.isEmpty() ? "[表情包]" : "[表情包：" + emotion + "]";
            case ChatStore.TYPE_CALL:
                return "[语音通话]";
            case "red_packet":
                return RedPackets.historyText(message);
            case "gift":
                return Gifts.historyText(message);
            // Unknown types give null, which drops the message from the request.
            default:
                return null;
        }
    }

    private static String nowWithWeekday() {
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, hence the minus one into this
        // Sunday-first array; Locale.US keeps the digits ASCII.
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calendar.getTime())
                + " " + weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    private static String join(String first, String second) {
        // Either side may be null or blank; the second part is trimmed and goes on its own line
        // only when both have text.
        if (second == null || second.trim().isEmpty()) return first == null ? "" : first;
        if (first == null || first.trim().isEmpty()) return second.trim();
        return first + "\n" + second.trim();
    }

    // ───── 唤醒器快照 ─────

    /**
     * 拼一份唤醒器用的请求快照 {request, meta}，交给服务器在到点时代为生成；拼不出来时回调 null。
     * 回调在后台线程。
     */
    static void captureWakeSnapshot(Context context, String characterId, Consumer<JSONObject> callback) {
        // Uses the character's stored settings, not a caller's, since no chat screen is involved.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            JSONObject snapshot = null;
            try {
                CharacterStore.CharacterSummary character = ProactiveRunner.findCharacter(app, characterId);
                // A missing character or a model id of 0 or less yields a null snapshot, not an
                // error.
                if (character != null && character.modelId > 0) {
                    List<ChatStore.Message> history = ChatStore.getMessages(app, characterId);
                    Turn turn = turn(KIND_SNAPSHOT, app, "", characterId, character.modelId,
                            character.setting, history, ChatStore.getTemperature(app, characterId),
                            StickerStore.getStickers(app, character.stickerGroupIds),
                            ChatStore.getContextRounds(app, characterId),
                            ChatStore.getTimeAwareness(app, characterId), null);
                    turn.allowWakeup = wakeupAllowed(app, characterId);
                    JSONObject request = build(turn).body;
                    // The session token is removed so the stored request does not carry it.
                    request.remove("session_token");
                    snapshot = new JSONObject()
                            .put("request", request)
                            .put("meta", WakeTasks.snapshotMeta(history));
                }
            } catch (Exception error) {
                NetworkMonitor.error(characterId, "唤醒器快照没拼出来", String.valueOf(error.getMessage()));
                // Any failure gives null, and the callback runs exactly once on the executor
                // thread either way.
                snapshot = null;
            }
            callback.accept(snapshot);
        });
    }

    // ───── 本机工具 ─────

    private static final class ToolState {
        /**
         * MemoryStore.search gets a copy of this set, while MemoryRecall gets the set itself.
         */
        final Set<String> contextIds;
        final BooleanSupplier stop;
        final JSONArray trace = new JSONArray();
        final JSONArray imageTasks = new JSONArray();
        /**
         * Running total of characters MediaTool attached during this turn, passed into each later
         * media call.
         */
        long mediaChars;
        boolean emotionChanged;

        ToolState(Set<String> contextIds, BooleanSupplier stop) {
            this.contextIds = contextIds == null ? new HashSet<>() : contextIds;
            this.stop = stop == null ? () -> false : stop;
        }
    }

    private static final class ToolResult {
        /**
         * Defaults are an empty JSON object and empty text, so a result always has valid output
         * and a summary.
         */
        String output = "{}";
        JSONArray parts;
        String summary = "";
        String taskId = "";

        static ToolResult of(String output, String summary) {
            ToolResult result = new ToolResult();
            result.output = output == null ? "{}" : output;
            result.summary = summary == null ? "" : summary;
            return result;
        }

        static ToolResult error(String message) {
            // The output always has accepted false and the message under error, which is the
            // substring runCalls looks for to mark a call as failed.
            String output;
            try {
                output = new JSONObject().put("accepted", false).put("error", message).toString();
            } catch (Exception ignored) {
                output = "{\"accepted\":false}";
            }
            return of(output, message);
        }
    }

    /** 这台手机这一轮能替角色执行的工具，按插件和角色的开关来。 */
    static List<String> offered(Context app, String characterId) {
        // Two plugins each add two tools; the media tool and the wiki follow per-character checks
        // instead of plugin switches.
        List<String> names = new ArrayList<>();
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_MEMORY_SEARCH)) {
            names.add(MemoryStore.TOOL_SEARCH);
            names.add(MemoryRecall.TOOL_HISTORY);
        }
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_NOTEBOOK)) names.add(MemoryStore.TOOL_NOTEBOOK);
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_PROFILE)) {
            names.add(ProfileCards.TOOL);
            names.add(ProfileCards.TOOL_INTRO);
        }
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_SETTING_EDIT)) names.add(SettingEditor.TOOL);
        if (MediaTool.availableFor(app, characterId)) {
            names.add(MediaTool.LIST);
            names.add(MediaTool.NAME);
        }
        if (WikiArchive.isEnabled(app, characterId)) {
            names.add(LocalWiki.TOOL);
            names.add(LocalWiki.EDIT_TOOL);
        }
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_EMOTION)) names.add(EmotionLibrary.ACTION);
        if (PluginSettings.isEnabled(app, PluginSettings.TOOL_IMAGE)) names.add(ImageTasks.TOOL_NAME);
        return names;
    }

    /**
     * 群聊里要这台手机替角色执行的工具（view_media、天气、情绪和画图由 GroupToolRelay 自己处理）。
     * 返回给模型的 JSON 文本；关掉的工具返回错误。
     */
    static String runGroupDeviceTool(Context context, String characterId, String tool, String argsJson) {
        Context app = context.getApplicationContext();
        // Tools that are off return an error output, not an exception.
        if (!offered(app, characterId).contains(tool)) {
            return ToolResult.error("这个工具在这台手机上没有开启：" + tool).output;
        }
        // A fresh ToolState with an empty context set and no stop check; only the output text is
        // returned, so any multipart parts are dropped.
        return runTool(app, characterId, tool, arguments(argsJson), new ToolState(new HashSet<>(), null)).output;
    }

    private static ToolResult runTool(Context app, String id, String name, JSONObject args, ToolState state) {
        // Any exception, including a tool name missing from the switch, comes back as an error
        // result, so one failing tool never ends the turn and the model sees why.
        try {
            switch (name) {
                case MemoryStore.TOOL_SEARCH: {
                    // Matches against the keywords taken from the first key that yields any words.
                    MemoryStore.SearchResult result = MemoryStore.search(app, id, keywords(args),
                            new HashSet<>(state.contextIds));
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case MemoryStore.TOOL_NOTEBOOK: {
                    MemoryStore.NoteResult result = MemoryStore.addNote(app, id,
                            firstText(args, "content", "note", "text"));
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case MemoryRecall.TOOL_HISTORY: {
                    MemoryRecall.HistoryResult result = MemoryRecall.recallHistory(app, id,
                            args.optString("from"), args.optString("to"), state.contextIds);
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case MediaTool.LIST: {
                    MediaTool.Listing listing = MediaTool.list(app, id, args);
                    return ToolResult.of(listing.output, listing.summary);
                }
                case MediaTool.NAME: {
                    // Passes the running total in and then adds what this call attached, so the
                    // limit spans all media calls of the turn.
                    MediaTool.Result result = MediaTool.run(app, id, args, state.mediaChars, false);
                    state.mediaChars += result.attachedChars;
                    ToolResult out = ToolResult.of(result.output, result.summary);
                    out.parts = result.parts;
                    return out;
                }
                case ProfileCards.TOOL: {
                    ProfileCards.Result result = ProfileCards.run(app, id, args);
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case ProfileCards.TOOL_INTRO: {
                    ProfileCards.Result result = ProfileCards.runIntro(app, id, args);
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case SettingEditor.TOOL: {
                    SettingEditor.Result result = SettingEditor.run(app, id, args, state.stop);
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case LocalWiki.TOOL: {
                    String output = LocalWiki.readTool(app, id, args);
                    return ToolResult.of(output, "查看了角色档案");
                }
                case LocalWiki.EDIT_TOOL: {
                    LocalWiki.EditResult result = LocalWiki.editTool(app, id, args);
                    return ToolResult.of(result.payload.toString(), result.summary);
                }
                case EmotionLibrary.ACTION: {
                    // The tool's single argument object is wrapped as a one-item list of
                    // operations, the same path the reply's emotion_ops take in apply().
                    EmotionLibrary.Outcome outcome = EmotionLibrary.applyModelOps(app, id,
                            new JSONArray().put(args));
                    state.emotionChanged = true;
                    return ToolResult.of(outcome.output, outcome.summary);
                }
                case ImageTasks.TOOL_NAME:
                    return generateImage(app, id, args, state);
                default:
                    return ToolResult.error("这台手机不支持这个工具：" + name);
            }
        } catch (Exception error) {
            return ToolResult.error(error.getMessage() == null ? "工具执行失败" : error.getMessage());
        }
    }

    /** 提交一张画图任务；模型立刻拿到受理结果，画好的图由 ImageTasks 送进聊天。 */
    private static ToolResult generateImage(Context app, String id, JSONObject args, ToolState state) throws Exception {
        // Submitting only registers the task; the model gets the acceptance result, not the
        // finished image.
        JSONObject request = AuthApi.payload(
                "session_token", AuthSession.getSessionToken(app),
                "action", "submit",
                "character_id", id,
                "arguments", args.toString())
                .put("references", AppStorage.countCharacterReferences(app, id));
        AuthApi.Result response = AuthApi.postForResult(ImageTasks.ENDPOINT, request, IMAGE_TIMEOUT_MS);
        if (!response.success || response.response == null) {
            return ToolResult.error(response.message.isEmpty() ? "画图服务暂时不可用" : response.message);
        }
        JSONObject data = response.data();
        JSONObject result = data.optJSONObject("result");
        JSONObject task = data.optJSONObject("task");
        // The task is recorded even when no result came back, so the caller can still wait on it.
        if (task != null) state.imageTasks.put(task);
        if (result == null) return ToolResult.error("画图服务没有返回结果");
        ToolResult out = ToolResult.of(result.toString(),
                "开始画图：" + clip(firstText(args, "prompt", "description", "caption"), 60));
        if (task != null) {
            String taskId = task.optString("task_id");
            // task_id is preferred, with id as the fallback.
            out.taskId = taskId.isEmpty() ? task.optString("id") : taskId;
        }
        return out;
    }

    private static List<String> keywords(JSONObject args) {
        List<String> out = new ArrayList<>();
        // Keys are tried in order and the first one that yields any words wins; later keys are
        // ignored.
        for (String key : new String[]{"keywords", "query", "queries"}) {
            Object value = args.opt(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    String word = array.optString(i).trim();
                    if (!word.isEmpty()) out.add(word);
                }
            } else if (value != null && value != JSONObject.NULL) {
                // Strings split on ASCII and full-width commas, the enumeration comma, semicolons
                // and whitespace, so "cat, dog fish" gives three words.
                for (String word : String.valueOf(value).split("[,，、;；\\s]+")) {
                    if (!word.trim().isEmpty()) out.add(word.trim());
                }
            }
            if (!out.isEmpty()) break;
        }
        return out;
    }

    private static String firstText(JSONObject args, String... keys) {
        // Blank values are passed over; "" when none of the keys has text.
        for (String key : keys) {
            String value = args.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private static String clip(String text, int max) {
        String value = text == null ? "" : text;
        // For example "abcdef" with max 4 gives "abcd…"; null gives "".
        return value.length() > max ? value.substring(0, max) + "…" : value;
    }

    // ───── 读回复 ─────

    private static JSONObject data(JSONObject response) {
        // Never returns null, so every response reader can chain opt calls on the result.
        JSONObject data = response == null ? null : response.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** choices[0].message，没有 choices 时读 data.message。 */
    private static JSONObject assistantMessage(JSONObject data) {
        JSONArray choices = data == null ? null : data.optJSONArray("choices");
        JSONObject choice = choices == null || choices.length() == 0 ? null : choices.optJSONObject(0);
        JSONObject message = choice == null ? null : choice.optJSONObject("message");
        // Falls back to data.message when choices is missing or empty or has no message.
        return message != null ? message : data == null ? null : data.optJSONObject("message");
    }

    /** content 可以是字符串，也可以是 [{type:text,text}] 这样的分段。 */
    private static String contentText(Object content) {
        // Parts of any type other than text, such as images, are ignored; null or other types give
        // "".
        if (content instanceof String) return (String) content;
        if (!(content instanceof JSONArray)) return "";
        JSONArray parts = (JSONArray) content;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null && "text".equals(part.optString("type"))) out.append(part.optString("text"));
        }
        return out.toString();
    }

    static Reply responseReply(JSONObject response) {
        JSONObject data = data(response);
        JSONObject reply = data.optJSONObject("reply");
        // The server's reply text is preferred; an empty or blank one falls back to the raw
        // assistant message content.
        String text = reply == null ? "" : reply.optString("text", "");
        if (text.trim().isEmpty()) {
            JSONObject message = assistantMessage(data);
            text = message == null ? "" : contentText(message.opt("content"));
        }
        text = ReplyRepeat.collapse(text == null ? "" : text);
        VoiceReply voice = responseVoice(response);
        // Voice text is removed from the shown text only when a voice reply with text exists, so
        // what was spoken is not also shown as text.
        if (voice != null && !voice.text.isEmpty()) text = ReplyRepeat.withoutVoice(text, voice.text);
        text = ReplyText.cleanKeepingLines(text == null ? "" : text);
        List<String> stickers = new ArrayList<>();
        JSONArray ids = reply == null ? null : reply.optJSONArray("stickers");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = ids.optJSONObject(i);
            // Sticker entries may be objects with an id or plain strings; ids are trimmed and
            // duplicates dropped, keeping the first order.
            String stickerId = item != null ? item.optString("id") : ids.optString(i);
            if (stickerId != null && !stickerId.trim().isEmpty() && !stickers.contains(stickerId.trim())) {
                stickers.add(stickerId.trim());
            }
        }
        return new Reply(text, stickers);
    }

    static VoiceReply responseVoice(JSONObject response) {
        JSONObject voice = data(response).optJSONObject("voice");
        if (voice == null) return null;
        String audio = voice.optString("audio", "").trim();
        // Text without audio is not treated as a voice reply.
        if (audio.isEmpty()) return null;
        return new VoiceReply(voice.optString("text", "").trim(), audio, voice.optString("format", "m4a"),
                voice.optLong("duration_ms"), voice.optString("emotion", ""));
    }

    static Wakeup responseWakeup(JSONObject response) {
        JSONObject data = data(response);
        JSONObject reply = data.optJSONObject("reply");
        // A wakeup in reply takes precedence over one at the data level.
        JSONObject wake = reply == null ? null : reply.optJSONObject("wakeup");
        if (wake == null) wake = data.optJSONObject("wakeup");
        if (wake == null) return null;
        long now = System.currentTimeMillis();
        long dueAt = -1;
        String at = wake.optString("at", "").trim();
        // The at text is parsed first; due_at is used only when at gave nothing usable and only if
        // it lies in the future.
        if (!at.isEmpty()) dueAt = ProactiveScheduler.parseWakeupAt(at, now);
        if (dueAt <= 0 && wake.optLong("due_at") > now) dueAt = wake.optLong("due_at");
        int minutes = wake.optInt("minutes", 0);
        // Null when there is neither a usable time nor positive minutes; a dueAt of -1 reaches the
        // Wakeup as 0.
        if (dueAt <= 0 && minutes <= 0) return null;
        return new Wakeup(Math.max(0L, dueAt), minutes, wake.optString("note", ""));
    }

    /** 这一轮要等的画图任务；没有时是空数组。 */
    static JSONArray responseImageTasks(JSONObject response) {
        JSONArray tasks = data(response).optJSONArray("image_tasks");
        // A new empty array when absent, so callers can loop without checks.
        return tasks == null ? new JSONArray() : tasks;
    }

    /** 工具调用记录（JSON 数组文本），挂在这一轮的第一条消息上；没有时是 ""。 */
    static String responseToolTrace(JSONObject response) {
        JSONArray trace = data(response).optJSONArray("tool_trace");
        return trace == null || trace.length() == 0 ? "" : trace.toString();
    }

    static String responseThinking(JSONObject response) {
        // Reads the thinking finishData stored, among whatever else ThinkingOutput reads.
        return ThinkingOutput.fromResponse(response);
    }

    /** 回复引用的用户原话片段；没有时是 ""。 */
    static String responseQuote(JSONObject response) {
        JSONObject reply = data(response).optJSONObject("reply");
        return reply == null ? "" : reply.optString("quote", "").trim();
    }

    // ───── 图片与杂项 ─────

    /**
     * 这一轮要让模型直接看到的图片：从 anchor 往前的用户连发里的图片。手动催回复时取到上一条角色消息为止，
     * 自动回复只取 30 分钟内的这一串。
     */
    static Set<String> currentVisualIds(List<ChatStore.Message> messages, String anchorId, boolean manual) {
        // A LinkedHashSet keeps the images in newest-first order of the walk.
        Set<String> ids = new LinkedHashSet<>();
        if (messages == null || messages.isEmpty()) return ids;
        int end = messages.size() - 1;
        if (anchorId != null && !anchorId.isEmpty()) {
            // With an anchor, the walk starts at it; an anchor not found in the list yields no
            // images.
            end = -1;
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (anchorId.equals(messages.get(i).id)) {
                    end = i;
                    break;
                }
            }
            if (end < 0) return ids;
        }
        long newest = -1;
        for (int i = end; i >= 0; i--) {
            ChatStore.Message message = messages.get(i);
            // The walk stops at the first character message, so only the user's latest unbroken
            // run counts.
            if (ChatStore.DIRECTION_INCOMING.equals(message.direction)) break;
            if (!ChatStore.DIRECTION_OUTGOING.equals(message.direction)) continue;
            if (newest < 0) newest = message.timestamp;
            else if (!manual && newest - message.timestamp > 30L * 60L * 1000L) break;
            if (ChatStore.TYPE_IMAGE.equals(message.type)) ids.add(message.id);
        }
        return ids;
    }

    /** 图片消息压成长边 1280 的 JPEG data URL；不是图片或读不出来时返回 null。 */
    static String visualDataUrl(Context context, ChatStore.Message message) {
        // Non-image messages and empty content return null at once, before any decoding.
        if (context == null || message == null || !ChatStore.TYPE_IMAGE.equals(message.type)
                || message.content == null || message.content.isEmpty()) return null;
        try {
            Uri source = Uri.parse(message.content);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the size; the stream is opened three times because each
            // decode consumes it.
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sampling only reduces in coarse steps toward twice the target edge; the exact scale
            // to 1,280 comes after rotation.
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, IMAGE_EDGE * 2);
            Bitmap bitmap;
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return null;
            int orientation;
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                orientation = ImageNormalize.orientation(input);
            }
            // The bitmap is turned upright by its stored orientation, then made opaque, since JPEG
            // has no alpha.
            bitmap = ImageNormalize.opaque(ImageNormalize.upright(bitmap, orientation));
            int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (edge > IMAGE_EDGE) {
                // For example a long edge of 2,560 gives scale 0.5; each side is rounded and kept
                // at least 1 pixel.
                float scale = IMAGE_EDGE / (float) edge;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // The unscaled bitmap is freed only when scaling made a new object.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // JPEG quality 82; a failed or empty compression returns null.
            boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
            bitmap.recycle();
            if (!done || output.size() == 0) return null;
            String url = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // A payload of fewer than 200 Base64 characters gives null instead of the URL.
            return base64PayloadChars(url) < 200 ? null : url;
        } catch (Exception | OutOfMemoryError error) {
            return null;
        }
    }

    /** data URL 里 "base64," 之后的字符数；不是 Base64 data URL 时为 0。 */
    static int base64PayloadChars(String dataUrl) {
        if (dataUrl == null) return 0;
        int marker = dataUrl.indexOf("base64,");
        // For the URL "data:image/jpeg;base64,QUJD" the result is 3.
        return marker < 0 ? 0 : dataUrl.length() - marker - "base64,".length();
    }

    /** 字节数的读法：512 B、1.5 KB、2.3 MB。 */
    static String formatBytes(long bytes) {
        // Negative input prints as "0 B"; 1,536 gives "1.5 KB". Locale.ROOT keeps the decimal
        // point a dot.
        if (bytes < 1024) return Math.max(0, bytes) + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** 猫粮不够：错误码 insufficient_fish 或 HTTP 402。 */
    static boolean isInsufficientFish(String errorCode, int statusCode) {
        // Either condition alone is enough: the error code, or an HTTP 402 status with any code.
        return "insufficient_fish".equals(errorCode) || statusCode == 402;
    }
}
