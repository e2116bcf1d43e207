// Stands in for the backend's chat endpoints (chat_completions.php, chat_stream.php, light_task.php): each answer is built from the request itself — the user's last message, the character's name and setting, the event text — with usage figures counted from the text and tool calls a test asks for in the message.
package com.daldenia.stub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wire format of a round (ChatApi): the request carries {@code messages} (OpenAI style: a leading
 * system message, then user/assistant turns, then after a tool step the assistant message with
 * {@code tool_calls} and one {@code role:"tool"} message per call), {@code tools} (names of the
 * tools the phone runs), {@code character {id, name}}, {@code event} on wakeup/system rounds and
 * {@code round_id} on a continuation, {@code previous_user_emotion {emotion, intensity}} while the
 * user set one (the reply asks after it). The reply's {@code data} has {@code choices[0].message}
 * ({@code content}, {@code tool_calls}), {@code reply} (stickers, quote, wakeup, notebook, …),
 * {@code billing} and {@code round} (request_id and every call of the round so far).
 *
 * <p>Directives a test writes into the user's last message:
 * <ul>
 * <li>{@code #tool:NAME{json}} — the model calls that phone tool with those arguments (several may
 * follow each other); the answer after the tool results quotes each result.</li>
 * <li>{@code #reply{json}} — merged into {@code data.reply} (stickers, quote, wakeup, notebook,
 * emotion_ops, media_notes, follow_ups).</li>
 * <li>{@code #data{json}} — merged into {@code data} (voice, image_tasks, setting_edits,
 * model_switch, tool_trace, capture_tasks, voice_status).</li>
 * <li>{@code #voice} — a voice reply, when the request carries a voice pack.</li>
 * <li>{@code #silent} — the character sends nothing (also in an event's text).</li>
 * </ul>
 */
public final class ChatEndpoints {
    public static final String TOOL_MARK = "#tool:";
    public static final String REPLY_MARK = "#reply";
    public static final String DATA_MARK = "#data";
    public static final String VOICE_MARK = "#voice";
    public static final String SILENT_MARK = "#silent";

    private static final Pattern TIME_PREFIX = Pattern.compile("^\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}\\] ");
    private static final Pattern QUOTE_PREFIX = Pattern.compile("^（引用：[^）]*）");
    private static final Pattern TOOL_NAME = Pattern.compile("[A-Za-z0-9_]+");
    /** A few bytes that stand for an m4a clip; the app only stores and plays them. */
    private static final String VOICE_AUDIO = "AAAAGGZ0eXBtcDQyAAAAAGlzb21tcDQy";
    private static final int KEEP_ROUNDS = 200;

    private final Backend backend;
    /** Calls made so far per round id, so a continuation reports the whole round. */
    private final Map<String, JSONArray> rounds = new LinkedHashMap<>();
    /** Rounds still to fail as if the model provider were down ({@link #failNext}). */
    private final AtomicInteger failing = new AtomicInteger();

    public ChatEndpoints(Backend backend) {
        this.backend = backend;
        backend.register("chat_completions.php", call -> {
            Accounts.Account account = call.requireAccount();
            JSONObject data = answer(account, call.body);
            backend.wake.delivering(account, call.body, data);
            return Json.ok(data);
        });
        backend.registerStream("chat_stream.php", this::stream);
        backend.register("light_task.php", this::lightTask);
    }

    /** The next {@code count} rounds answer 502 upstream_error, as when the model provider is down. */
    public void failNext(int count) {
        failing.set(count);
    }

    /** The data object chat_completions.php answers for this request (also used by the stream). */
    public JSONObject answer(Accounts.Account account, JSONObject body) throws Exception {
        if (failing.getAndUpdate(left -> Math.max(0, left - 1)) > 0) {
            throw new ApiError(502, "upstream_error", "模型服务暂时不可用");
        }
        long started = System.currentTimeMillis();
        JSONArray messages = body.optJSONArray("messages");
        if (messages == null || messages.length() == 0) throw ApiError.invalid("messages 不能为空");
        JSONObject character = body.optJSONObject("character");
        String name = character == null ? "" : character.optString("name", "").trim();
        if (name.isEmpty()) name = "TA";
        String clause = settingClause(messages);
        String said = lastUserText(messages);
        JSONObject event = body.optJSONObject("event");
        JSONObject last = messages.optJSONObject(messages.length() - 1);
        boolean afterTools = last != null && "tool".equals(last.optString("role"));

        JSONArray toolCalls = new JSONArray();
        if (!afterTools && event == null && !"none".equals(body.optString("tool_choice"))) {
            List<String> offered = names(body.optJSONArray("tools"));
            for (String[] wanted : toolDirectives(said)) {
                if (!offered.contains(wanted[0])) continue;
                toolCalls.put(Json.obj("id", "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
                        "type", "function",
                        "function", Json.obj("name", wanted[0], "arguments", wanted[1])));
            }
        }
        String plain = stripDirectives(said);
        // An event round answers the event, so only directives in the event's own text count.
        String marks = event == null ? said : event.optString("text", "");
        String text;
        if (toolCalls.length() > 0) {
            text = "";
        } else if (event != null) {
            text = eventReply(name, clause, event);
        } else {
            text = chatReply(name, clause, plain, hasImage(messages), toolResults(messages));
        }
        JSONObject mood = body.optJSONObject("previous_user_emotion");
        if (mood != null && !text.isEmpty()) {
            int level = mood.optInt("intensity", 3);
            text = "你上次" + (level >= 4 ? "很" : level <= 2 ? "有点" : "") + mood.optString("emotion")
                    + "，现在好些了吗？\n" + text;
        }
        if (marks.contains(SILENT_MARK)) text = "";

        JSONObject data = new JSONObject();
        JSONObject reply = Json.obj("text", text);
        JSONObject message = Json.obj("role", "assistant", "content", text);
        if (toolCalls.length() > 0) message.put("tool_calls", toolCalls);
        data.put("choices", Json.arr(Json.obj("index", 0, "message", message,
                "finish_reason", toolCalls.length() > 0 ? "tool_calls" : "stop")));
        merge(reply, directiveObject(marks, REPLY_MARK));
        data.put("reply", reply);
        if (body.optBoolean("include_thinking")) {
            data.put("thinking", Json.obj("text", event != null
                    ? "这次是" + ("wakeup".equals(event.optString("type")) ? "唤醒器到点" : "系统事件") + "，想想要不要开口。"
                    : "先看对方说了什么：" + clip(plain, 60)));
        }
        if (toolCalls.length() == 0 && marks.contains(VOICE_MARK) && body.optJSONObject("voice_pack") != null
                && !text.isEmpty()) {
            data.put("voice", Json.obj("text", text, "audio", VOICE_AUDIO, "format", "m4a",
                    "duration_ms", Math.max(1000L, text.length() * 250L)));
        }
        merge(data, directiveObject(marks, DATA_MARK));

        int prompt = tokens(messages.toString()) + 600;
        int completion = Math.max(1, tokens(text) + tokens(toolCalls.toString()));
        JSONObject round = round(body, toolCalls, prompt, completion, System.currentTimeMillis() - started);
        if (toolCalls.length() == 0) dynamicRound(account, body, round, plain, text);
        data.put("round", round);
        data.put("billing", billing(round));
        return data;
    }

    private JSONObject stream(Call call, Endpoint.Frames out) throws Exception {
        Accounts.Account account = call.requireAccount();
        if (call.body.optBoolean("progress")) out.send(Json.obj("type", "progress", "text", "正在读聊天记录"));
        JSONObject data = answer(account, call.body);
        JSONObject message = data.optJSONArray("choices").optJSONObject(0).optJSONObject("message");
        JSONArray calls = message.optJSONArray("tool_calls");
        if (calls != null && calls.length() > 0) {
            JSONArray toolNames = new JSONArray();
            for (int i = 0; i < calls.length(); i++) {
                toolNames.put(calls.optJSONObject(i).optJSONObject("function").optString("name"));
            }
            out.send(Json.obj("type", "tools", "names", toolNames));
        } else {
            out.send(Json.obj("type", "replying"));
            String text = message.optString("content");
            for (int i = 0; i < text.length(); i += 8) {
                out.send(Json.obj("type", "delta", "text", text.substring(i, Math.min(text.length(), i + 8))));
            }
        }
        return Json.ok(data);
    }

    /** light_task.php translate: the text marked as translated, line by line. */
    private JSONObject lightTask(Call call) {
        call.requireAccount();
        String action = call.text("action");
        if (!"translate".equals(action)) throw ApiError.invalid("未知操作：" + action);
        String text = call.raw("text").trim();
        if (text.isEmpty()) throw ApiError.invalid("没有要翻译的内容");
        String target = call.text("target").isEmpty() ? "zh" : call.text("target");
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append("【").append(target).append("】").append(line.trim());
        }
        return Json.ok(Json.obj("translation", out.toString(), "target", target));
    }

    // ───── round and usage ─────

    private JSONObject round(JSONObject body, JSONArray toolCalls, int prompt, int completion, long ms)
            throws Exception {
        String id = body.optString("round_id", "");
        if (!id.matches("[A-Za-z0-9_-]{1,32}")) {
            id = "r" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        }
        JSONArray tools = new JSONArray();
        for (int i = 0; i < toolCalls.length(); i++) {
            tools.put(toolCalls.optJSONObject(i).optJSONObject("function").optString("name"));
        }
        JSONObject call = Json.obj("action", toolCalls.length() > 0 ? "tool_call" : "reply",
                "tools", tools, "status", "success", "http_status", 200,
                "prompt_tokens", prompt, "completion_tokens", completion,
                "duration_ms", Math.max(1L, ms), "phase", "oneshot");
        JSONArray calls;
        synchronized (rounds) {
            calls = rounds.get(id);
            if (calls == null) {
                calls = new JSONArray();
                rounds.put(id, calls);
                Iterator<String> oldest = rounds.keySet().iterator();
                while (rounds.size() > KEEP_ROUNDS && oldest.hasNext()) {
                    oldest.next();
                    oldest.remove();
                }
            }
            calls.put(call);
            calls = new JSONArray(calls.toString());
        }
        return Json.obj("request_id", id, "calls", calls,
                "server_timing", Json.obj("total_ms", Math.max(1L, ms)));
    }

    private static JSONObject billing(JSONObject round) {
        JSONArray calls = round.optJSONArray("calls");
        long prompt = 0;
        long completion = 0;
        for (int i = 0; calls != null && i < calls.length(); i++) {
            prompt += calls.optJSONObject(i).optLong("prompt_tokens");
            completion += calls.optJSONObject(i).optLong("completion_tokens");
        }
        double fish = Math.round((prompt + completion * 4) / 100.0) / 1000.0;
        return Json.obj("prompt_tokens", prompt, "completion_tokens", completion,
                "fish_charged", fish, "usage_multiplier", 1.0, "chat_pass", false);
    }

    /** With dynamic thinking on, the round is kept as a dynamic-thinking round the receipt can find. */
    private void dynamicRound(Accounts.Account account, JSONObject body, JSONObject round, String input,
                              String text) throws Exception {
        String mode = body.optString("dt_run_mode", "off");
        if (!"normal".equals(mode) && !"economy".equals(mode)) return;
        String kind = body.optString("kind");
        JSONObject dtRound = backend.memory.addRound(account.id, body.optString("character_id"),
                "chat".equals(kind) ? "private" : "wake", input, text);
        round.put("dt", Json.obj("mode", "dynamic", "round_id", dtRound.optString("round_id"),
                "status", "completed", "plan_revision", dtRound.optInt("plan_revision", 1),
                "run_mode", mode, "at_ms", System.currentTimeMillis()));
    }

    /** Rough token count: one per CJK character, one per four other characters. */
    static int tokens(String text) {
        if (text == null || text.isEmpty()) return 0;
        int cjk = 0;
        int other = 0;
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (c >= 0x2E80 && c <= 0x9FFF) cjk++;
            else other++;
        }
        return cjk + (other + 3) / 4;
    }

    // ───── reading the request ─────

    /** The first sentence of the character's setting, from the system message. */
    private static String settingClause(JSONArray messages) {
        JSONObject first = messages.optJSONObject(0);
        if (first == null || !"system".equals(first.optString("role"))) return "";
        String content = first.optString("content", "");
        String[] lines = content.split("\n");
        for (String line : lines) {
            String value = line.trim();
            if (value.isEmpty() || value.startsWith("【")) continue;
            int end = value.length();
            for (char mark : new char[]{'。', '！', '？', '.', '!', '?'}) {
                int at = value.indexOf(mark);
                if (at > 0 && at < end) end = at;
            }
            String clause = clip(value.substring(0, end), 40);
            // The setting talks to the character ("你是…"); the reply speaks as it ("我是…").
            return clause.startsWith("你") ? "我" + clause.substring(1) : clause;
        }
        return "";
    }

    /** The text of the newest user message, without the time prefix and quote the app adds. */
    private static String lastUserText(JSONArray messages) {
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !"user".equals(message.optString("role"))) continue;
            String text = text(message.opt("content"));
            text = TIME_PREFIX.matcher(text).replaceFirst("");
            return QUOTE_PREFIX.matcher(text).replaceFirst("").trim();
        }
        return "";
    }

    private static boolean hasImage(JSONArray messages) {
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !"user".equals(message.optString("role"))) continue;
            JSONArray parts = message.optJSONArray("content");
            for (int j = 0; parts != null && j < parts.length(); j++) {
                if ("image_url".equals(parts.optJSONObject(j).optString("type"))) return true;
            }
            return false;
        }
        return false;
    }

    /** The tool results that follow the newest assistant tool call, as "name：result" lines. */
    private static List<String> toolResults(JSONArray messages) {
        List<String> out = new ArrayList<>();
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null || !"tool".equals(message.optString("role"))) break;
            out.add(0, message.optString("name") + "：" + clip(text(message.opt("content")), 80));
        }
        return out;
    }

    private static String text(Object content) {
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

    private static List<String> names(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    // ───── directives ─────

    /** {name, arguments} for every "#tool:NAME{json}" (arguments "{}" when no object follows). */
    static List<String[]> toolDirectives(String text) {
        List<String[]> out = new ArrayList<>();
        int from = 0;
        while (true) {
            int at = text.indexOf(TOOL_MARK, from);
            if (at < 0) return out;
            Matcher matcher = TOOL_NAME.matcher(text);
            int nameStart = at + TOOL_MARK.length();
            if (!matcher.find(nameStart) || matcher.start() != nameStart) {
                from = nameStart;
                continue;
            }
            String name = matcher.group();
            int end = matcher.end();
            String arguments = "{}";
            int close = end < text.length() && text.charAt(end) == '{' ? objectEnd(text, end) : -1;
            if (close > 0) {
                arguments = text.substring(end, close + 1);
                end = close + 1;
            }
            out.add(new String[]{name, arguments});
            from = end;
        }
    }

    /** The JSON object after "#reply" / "#data", or null. */
    private static JSONObject directiveObject(String text, String mark) {
        int at = text.indexOf(mark + "{");
        if (at < 0) return null;
        int start = at + mark.length();
        int close = objectEnd(text, start);
        if (close < 0) return null;
        try {
            return new JSONObject(text.substring(start, close + 1));
        } catch (Exception malformed) {
            return null;
        }
    }

    /** The user's words with every directive taken out. */
    private static String stripDirectives(String text) {
        String out = text;
        for (String[] tool : toolDirectives(text)) {
            out = out.replace(TOOL_MARK + tool[0] + tool[1], "").replace(TOOL_MARK + tool[0], "");
        }
        for (String mark : new String[]{REPLY_MARK, DATA_MARK}) {
            int at = out.indexOf(mark + "{");
            if (at >= 0) {
                int close = objectEnd(out, at + mark.length());
                if (close > 0) out = out.substring(0, at) + out.substring(close + 1);
            }
        }
        return out.replace(VOICE_MARK, "").replace(SILENT_MARK, "").trim();
    }

    /** Index of the brace closing the object that opens at {@code start}, or -1. */
    private static int objectEnd(String text, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }

    private static void merge(JSONObject target, JSONObject extra) throws Exception {
        if (extra == null) return;
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, extra.get(key));
        }
    }

    // ───── the words ─────

    private static String chatReply(String name, String clause, String said, boolean image, List<String> tools) {
        StringBuilder out = new StringBuilder();
        if (said.isEmpty()) {
            out.append(image ? "我看到你发来的图片了。" : "嗯？我在呢。");
        } else {
            out.append("你说「").append(clip(said, 80)).append("」，").append(name).append("听到了！");
            if (image) out.append("图片我也看到了。");
        }
        for (String tool : tools) out.append("\n（用过 ").append(tool).append("）");
        if (!clause.isEmpty()) out.append("\n").append(clause).append("，会一直陪着你。");
        return out.toString();
    }

    private static String eventReply(String name, String clause, JSONObject event) {
        String text = event.optString("text", "");
        if (text.contains(SILENT_MARK)) return "";
        if ("wakeup".equals(event.optString("type"))) {
            String note = stripDirectives(event.optString("note", ""));
            return name + "来找你了。" + (note.isEmpty() ? "在忙吗？" : "还记得" + clip(note, 40) + "吗？")
                    + (clause.isEmpty() ? "" : "\n" + clause + "，想和你说说话。");
        }
        String line = "";
        for (String part : text.split("\n")) {
            String value = part.trim();
            if (!value.isEmpty() && !value.startsWith("【")) {
                line = value;
                break;
            }
        }
        return name + "：" + (line.isEmpty() ? "有件事想告诉你。" : "刚刚" + clip(line, 40) + "。");
    }

    private static String clip(String text, int max) {
        String value = text == null ? "" : text;
        return value.length() > max ? value.substring(0, max) + "…" : value;
    }
}
