// Stands in for the backend's memory, summary, wiki, dynamic-thinking and drawing endpoints: answers are built from the request (hashed word vectors, word-overlap ranking, summaries and wiki pages cut from the sent messages, placeholder pictures).
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * memory_embed.php / memory_rerank.php / memory_status.php (vector index, pausable with
 * {@link #setIndexPaused}), compact.php (前情提要), wiki.php (角色档案整理), dynamic_thinking.php
 * (rounds added with {@link #addRound}), image_tasks.php (tasks added with {@link #createTask} or a
 * group tool's submit; each finished task serves a PNG drawn here at image_task.png).
 */
public final class MemoryEndpoints {
    /** Length of the hashed word vectors memory_embed.php answers. */
    public static final int DIMENSION = 64;
    static final String EMBED_MODEL = "stub-hash-64";
    static final String IMAGE_PATH = "image_task.png";
    private static final Pattern COMPACT_LINE =
            Pattern.compile("^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})\\] ([^：]{1,40})：(.*)$");
    private static final Pattern WIKI_LINE =
            Pattern.compile("^\\[([^\\]\\s]+)\\] (\\d{4}-\\d{2}-\\d{2}) (\\d{2}:\\d{2}) ([^：]{1,40})：(.*)$");
    private static final Pattern WORD = Pattern.compile("[a-z0-9]+");
    private static final String[] SCOPE_LABELS = {"private", "私聊", "group", "群聊", "voice", "语音通话", "wake", "主动唤醒"};

    private final Backend backend;
    private volatile boolean indexPaused;
    private final JSONObject compactConfig = Json.obj("enabled", true, "ready", true,
            "model_name", "整理模型（本地）", "batch_max", 300, "lock_timeout_sec", 90,
            "summary_limits", Json.obj("short", 300, "medium", 600, "long", 1200),
            "input_max_cap", 64000);
    private final JSONObject wikiConfig = Json.obj("enabled", true, "ready", true,
            "ingest_after", 20, "idle_minutes", 30, "lint_days", 7, "batch", 60, "max_ops", 8,
            "core_limit", 800, "page_limit", 1500);
    private final AtomicLong sequence = new AtomicLong(1000);

    MemoryEndpoints(Backend backend) {
        this.backend = backend;
        backend.register("memory_embed.php", this::embed);
        backend.register("memory_rerank.php", this::rerank);
        backend.register("memory_status.php", call -> {
            call.requireAccount();
            return Json.ok(Json.obj("paused", indexPaused));
        });
        backend.register("compact.php", this::compact);
        backend.register("wiki.php", this::wiki);
        backend.register("dynamic_thinking.php", this::dynamicThinking);
        backend.register("image_tasks.php", this::imageTasks);
        backend.registerRaw(IMAGE_PATH, this::image);
    }

    // ───── switches for tests ─────

    /** While paused, memory_status.php says so and embedding for indexing answers memory_index_paused. */
    public void setIndexPaused(boolean paused) {
        indexPaused = paused;
    }

    public boolean indexPaused() {
        return indexPaused;
    }

    public void setCompactConfig(String key, Object value) {
        put(compactConfig, key, value);
    }

    public void setWikiConfig(String key, Object value) {
        put(wikiConfig, key, value);
    }

    /** A wiki page kept on the server, handed back once by wiki.php export. */
    public void putServerWikiPage(int userId, String characterId, String path, String content) {
        State state = state(userId);
        synchronized (state) {
            state.serverWiki.computeIfAbsent(characterId, k -> new JSONArray()).put(Json.obj(
                    "path", path, "content", content, "summary", "", "version", 1,
                    "updated_by", "server", "locked", false));
        }
    }

    public List<JSONObject> serverWikiPages(int userId, String characterId) {
        State state = state(userId);
        synchronized (state) {
            List<JSONObject> out = new ArrayList<>();
            JSONArray pages = state.serverWiki.get(characterId);
            for (int i = 0; pages != null && i < pages.length(); i++) out.add(Json.copy(pages.optJSONObject(i)));
            return out;
        }
    }

    /** Lets an account choose whether dynamic thinking may be switched off. */
    public void setDynamicThinkingPolicy(int userId, boolean allowOff, boolean available) {
        State state = state(userId);
        synchronized (state) {
            state.allowOff = allowOff;
            state.dtAvailable = available;
        }
    }

    // ───── vectors ─────

    private JSONObject embed(Call call) {
        call.requireAccount();
        JSONArray texts = call.body.optJSONArray("texts");
        if (texts == null || texts.length() == 0) throw ApiError.invalid("没有要转换的文本");
        if (indexPaused && !"search".equals(call.text("purpose"))) {
            throw new ApiError(409, "memory_index_paused", "向量入库暂停中");
        }
        JSONArray vectors = new JSONArray();
        for (int i = 0; i < texts.length(); i++) vectors.put(encode(vector(texts.optString(i))));
        return Json.ok(Json.obj("model", EMBED_MODEL, "dimension", DIMENSION, "vectors", vectors,
                "billing", Json.obj("fish_charged", 0)));
    }

    private JSONObject rerank(Call call) {
        call.requireAccount();
        JSONArray documents = call.body.optJSONArray("documents");
        Set<String> query = terms(call.raw("query"));
        int topN = Math.max(1, call.body.optInt("top_n", 10));
        List<double[]> scored = new ArrayList<>();
        for (int i = 0; documents != null && i < documents.length(); i++) {
            Set<String> doc = terms(documents.optString(i));
            int shared = 0;
            for (String term : query) if (doc.contains(term)) shared++;
            scored.add(new double[]{i, query.isEmpty() ? 0 : (double) shared / query.size()});
        }
        scored.sort((a, b) -> a[1] != b[1] ? Double.compare(b[1], a[1]) : Double.compare(a[0], b[0]));
        JSONArray results = new JSONArray();
        for (int i = 0; i < Math.min(topN, scored.size()); i++) {
            results.put(Json.obj("index", (int) scored.get(i)[0],
                    "score", Math.round(scored.get(i)[1] * 1000) / 1000.0));
        }
        return Json.ok(Json.obj("results", results, "billing", Json.obj("fish_charged", 0)));
    }

    /** Words (ASCII runs) plus single characters and character pairs of everything else. */
    static Set<String> terms(String text) {
        Set<String> out = new LinkedHashSet<>();
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        Matcher words = WORD.matcher(lower);
        while (words.find()) out.add(words.group());
        StringBuilder run = new StringBuilder();
        for (int i = 0; i <= lower.length(); i++) {
            char c = i < lower.length() ? lower.charAt(i) : ' ';
            if (Character.isLetter(c) && c > 0x7f) {
                run.append(c);
                continue;
            }
            for (int j = 0; j < run.length(); j++) {
                out.add(String.valueOf(run.charAt(j)));
                if (j + 1 < run.length()) out.add(run.substring(j, j + 2));
            }
            run.setLength(0);
        }
        return out;
    }

    /** A unit vector: each term adds ±1 at a slot picked by its hash, so shared words pull texts together. */
    static float[] vector(String text) {
        float[] v = new float[DIMENSION];
        for (String term : terms(text)) {
            int h = fnv(term);
            v[Math.floorMod(h, DIMENSION)] += (h & 0x40000000) == 0 ? 1f : -1f;
            v[Math.floorMod(h >>> 7, DIMENSION)] += 0.5f;
        }
        double norm = 0;
        for (float x : v) norm += x * x;
        if (norm == 0) {
            v[0] = 1f;
            return v;
        }
        float scale = (float) (1 / Math.sqrt(norm));
        for (int i = 0; i < v.length; i++) v[i] *= scale;
        return v;
    }

    private static String encode(float[] vector) {
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float x : vector) buffer.putFloat(x);
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    private static int fnv(String text) {
        int h = 0x811c9dc5;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h *= 16777619;
        }
        return h;
    }

    // ───── 前情提要 ─────

    private JSONObject compact(Call call) {
        call.requireAccount();
        String action = call.text("action");
        if ("config".equals(action)) {
            synchronized (compactConfig) {
                return Json.ok(Json.copy(compactConfig));
            }
        }
        if (!"compact".equals(action)) throw ApiError.invalid("未知操作：" + action);
        List<String[]> lines = new ArrayList<>();
        for (String raw : call.raw("messages").split("\n")) {
            Matcher m = COMPACT_LINE.matcher(raw.trim());
            if (m.matches()) lines.add(new String[]{m.group(1), m.group(2).trim(), m.group(3).trim()});
        }
        if (lines.isEmpty()) throw ApiError.invalid("没有可整理的消息");
        JSONArray sections = new JSONArray();
        JSONArray previous = call.body.optJSONArray("previous");
        // Locked sections always come back; the rest keep only their latest few.
        List<JSONObject> kept = new ArrayList<>();
        for (int i = 0; previous != null && i < previous.length(); i++) {
            JSONObject section = previous.optJSONObject(i);
            if (section != null && !section.optString("text").trim().isEmpty()) kept.add(section);
        }
        int unlockedLeft = 8;
        for (int i = kept.size() - 1; i >= 0; i--) {
            if (!kept.get(i).optBoolean("locked") && unlockedLeft-- <= 0) kept.remove(i);
        }
        for (JSONObject section : kept) sections.put(Json.copy(section));

        String from = lines.get(0)[0];
        String to = lines.get(lines.size() - 1)[0];
        String name = call.text("character_name").isEmpty() ? "角色" : call.text("character_name");
        StringBuilder event = new StringBuilder();
        int shown = 0;
        for (String[] line : lines) {
            if (line[2].isEmpty() || shown >= 3) continue;
            event.append(shown == 0 ? "" : "；").append(line[1]).append("说“").append(clip(line[2], 40)).append("”");
            shown++;
        }
        sections.put(Json.obj("kind", "event", "text",
                "聊了 " + lines.size() + " 条：" + event, "from", from, "to", to));
        String[] last = lines.get(lines.size() - 1);
        sections.put(Json.obj("kind", "state", "text",
                "最近一句是" + last[1] + "说的“" + clip(last[2], 40) + "”", "from", last[0], "to", last[0]));
        JSONArray facts = new JSONArray();
        for (String[] line : lines) {
            if (facts.length() >= 3) break;
            if (!name.equals(line[1]) && line[2].contains("我")) facts.put("用户说过：" + clip(line[2], 60));
        }
        return Json.ok(Json.obj("sections", sections, "facts", facts, "model_id", 1));
    }

    // ───── 角色档案 ─────

    private JSONObject wiki(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        String action = call.text("action");
        String characterId = call.text("character_id");
        State state = state(account.id);
        switch (action) {
            case "config":
                synchronized (wikiConfig) {
                    return Json.ok(Json.copy(wikiConfig));
                }
            case "export":
                synchronized (state) {
                    JSONArray pages = state.serverWiki.get(characterId);
                    return Json.ok(Json.obj("items", pages == null ? new JSONArray() : new JSONArray(pages.toString())));
                }
            case "purge":
                synchronized (state) {
                    JSONArray removed = state.serverWiki.remove(characterId);
                    return Json.ok(Json.obj("purged", removed == null ? 0 : removed.length()));
                }
            case "organize":
                return Json.ok("ingest".equals(call.text("kind")) ? ingest(call) : lint(call));
            default:
                throw ApiError.invalid("未知操作：" + action);
        }
    }

    /** Files the batch under events/<first day>.md, citing every message it used; starts core.md once. */
    private JSONObject ingest(Call call) {
        List<String[]> lines = new ArrayList<>();
        for (String raw : call.raw("messages").split("\n")) {
            Matcher m = WIKI_LINE.matcher(raw.trim());
            if (m.matches()) {
                lines.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4).trim(), m.group(5).trim()});
            }
        }
        if (lines.isEmpty()) throw ApiError.invalid("这批消息里没有可整理的文字");
        String day = lines.get(0)[1];
        StringBuilder content = new StringBuilder();
        JSONArray sources = new JSONArray();
        for (String[] line : lines) {
            if (sources.length() >= 12) break;
            content.append(content.length() == 0 ? "" : "\n").append("- ").append(line[2]).append(' ')
                    .append(line[3]).append('：').append(clip(line[4], 80));
            sources.put(line[0]);
        }
        String eventPath = "events/" + day + ".md";
        JSONArray operations = new JSONArray();
        JSONObject index = new JSONObject();
        String pages = call.raw("index");
        if (!pages.contains("core.md")) {
            String name = call.text("character_name").isEmpty() ? "角色" : call.text("character_name");
            operations.put(Json.obj("op", "create", "path", "core.md",
                    "content", "# 核心档案\n- " + name + "和用户从 " + day + " 开始聊天",
                    "sources", Json.arr(lines.get(0)[0])));
            put(index, "core.md", "最重要的几件事");
        }
        operations.put(Json.obj("op", pages.contains(eventPath) ? "append" : "create", "path", eventPath,
                "content", pages.contains(eventPath) ? content.toString() : "# " + day + "\n" + content,
                "sources", sources));
        put(index, eventPath, day + " 聊了什么");
        return Json.obj("operations", operations, "index", index, "follow_ups", new JSONArray(),
                "log", "整理了 " + lines.size() + " 条消息");
    }

    /** A check-up finds nothing to change and asks to follow up on the latest event day. */
    private JSONObject lint(Call call) {
        JSONArray followUps = new JSONArray();
        Matcher day = Pattern.compile("events/(\\d{4}-\\d{2}-\\d{2})\\.md").matcher(call.raw("index"));
        String latest = "";
        while (day.find()) if (day.group(1).compareTo(latest) > 0) latest = day.group(1);
        if (!latest.isEmpty()) {
            String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                    .format(new Date(System.currentTimeMillis() + 86_400_000L));
            followUps.put(Json.obj("ask_after", tomorrow, "topic", "问问 " + latest + " 聊到的事后来怎样了",
                    "sources", new JSONArray()));
        }
        return Json.obj("operations", new JSONArray(), "index", new JSONObject(),
                "follow_ups", followUps, "log", "体检完成");
    }

    // ───── 动态思考 ─────

    /**
     * Adds a finished round for a character, as the chat endpoint does when it plans a reply;
     * returns a copy of the round.
     */
    public JSONObject addRound(int userId, String characterId, String scope, String inputText, String replyText) {
        State state = state(userId);
        String scopeName = scope == null || scope.isEmpty() ? "private" : scope;
        String input = inputText == null ? "" : inputText.trim();
        String reply = replyText == null ? "" : replyText.trim();
        JSONObject round = Json.obj(
                "round_id", "r" + UUID.randomUUID().toString().replace("-", "").substring(0, 20),
                "character_id", characterId,
                "scope", scopeName,
                "conv_id", "private".equals(scopeName) ? characterId : "",
                "scope_label", scopeLabel(scopeName),
                "status", "completed",
                "status_label", "已完成",
                "trigger", "wake".equals(scopeName) ? "wake" : "group".equals(scopeName) ? "group"
                        : "voice".equals(scopeName) ? "voice" : "user",
                "created_at", System.currentTimeMillis(),
                "seq", sequence.incrementAndGet(),
                "error_code", "",
                "run_mode", "normal",
                "input_text", input,
                "plan", Json.obj(
                        "understanding", input.isEmpty() ? "主动找用户聊聊" : "用户说：" + clip(input, 60),
                        "steps", "先回应用户的话，再接着聊",
                        "actions", new JSONArray(),
                        "reply_strategy", "简短自然地回复"),
                "plan_revision", 1,
                "actions", new JSONArray(),
                "handoff", Json.obj("draft_by_system", false,
                        "draft", Json.obj("done", reply.isEmpty() ? "" : "回复了：" + clip(reply, 60),
                                "pending", "", "carry", input.isEmpty() ? "" : "用户提到：" + clip(input, 40),
                                "avoid", ""),
                        "reply_brief", clip(reply, 80)),
                "delivery", "generated",
                "delivered_text", "",
                "correction", false);
        synchronized (state) {
            state.rounds.add(round);
        }
        return Json.copy(round);
    }

    public List<JSONObject> rounds(int userId) {
        State state = state(userId);
        synchronized (state) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject round : state.rounds) out.add(Json.copy(round));
            return out;
        }
    }

    private JSONObject dynamicThinking(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        State state = state(account.id);
        String action = call.text("action");
        synchronized (state) {
            switch (action) {
                case "get_mode":
                    return Json.ok(modeData(state));
                case "set_mode": {
                    String mode = call.text("run_mode");
                    if (!"economy".equals(mode) && !"off".equals(mode)) mode = "normal";
                    if ("off".equals(mode) && !state.allowOff) {
                        throw new ApiError(403, "dt_off_not_allowed", "这个账号暂时不能关闭动态思考");
                    }
                    long at = call.body.optLong("run_mode_at_ms", System.currentTimeMillis());
                    if (state.runMode == null || at >= state.runModeAt) {
                        state.runMode = mode;
                        state.runModeAt = at;
                    }
                    return Json.ok(modeData(state));
                }
                case "state":
                    return Json.ok(dtState(state, call.text("character_id")));
                case "history":
                    return Json.ok(history(state, call));
                case "round": {
                    JSONObject round = findRound(state, call.text("round_id"));
                    if (round == null) throw new ApiError(404, "dt_round_not_found", "这一轮记录不存在");
                    return Json.ok(Json.obj("round", Json.copy(round)));
                }
                case "item_versions": {
                    JSONObject item = findItem(state, call.text("character_id"), call.text("item_id"));
                    if (item == null) throw new ApiError(404, "dt_item_not_found", "这个事项不存在");
                    return Json.ok(Json.obj("versions", new JSONArray(item.optJSONArray("versions").toString())));
                }
                case "receipt": {
                    JSONObject round = findRound(state, call.text("round_id"));
                    if (round == null) throw new ApiError(404, "dt_round_not_found", "这一轮记录不存在");
                    String delivery = "interrupted".equals(call.text("delivery")) ? "interrupted" : "delivered";
                    round.put("delivery", delivery);
                    round.put("delivered_text", clip(call.raw("delivered_text"), 400));
                    if ("interrupted".equals(delivery)) {
                        round.put("status", "interrupted");
                        round.put("status_label", "已中断");
                    }
                    return Json.ok(Json.obj("round_id", round.optString("round_id"), "delivery", delivery));
                }
                case "migrate_notes":
                    return Json.ok(migrateNotes(state, call));
                default:
                    throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private static JSONObject modeData(State state) {
        return Json.obj("run_mode", state.runMode == null ? "normal" : state.runMode,
                "run_mode_at_ms", state.runModeAt, "stored", state.runMode != null,
                "allow_off", state.allowOff, "modes", Json.arr("economy", "normal"),
                "default_mode", "normal", "available", state.dtAvailable);
    }

    private JSONObject dtState(State state, String characterId) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject item : state.items) {
            if (!characterId.equals(item.optString("character_id"))
                    || !"active".equals(item.optString("status"))) continue;
            JSONObject shown = Json.copy(item);
            shown.remove("versions");
            items.put(shown);
        }
        // The newest round of each conversation carries its handoff.
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        List<JSONObject> ordered = new ArrayList<>(state.rounds);
        ordered.sort(NEWEST_FIRST);
        for (JSONObject round : ordered) {
            if (!characterId.equals(round.optString("character_id"))) continue;
            latest.putIfAbsent(round.optString("scope") + "|" + round.optString("conv_id"), round);
        }
        JSONArray conversations = new JSONArray();
        for (JSONObject round : latest.values()) {
            conversations.put(Json.obj("scope", round.optString("scope"), "conv_id", round.optString("conv_id"),
                    "scope_label", round.optString("scope_label"), "delivery", round.optString("delivery"),
                    "delivered_text", round.optString("delivered_text"),
                    "handoff", Json.copy(round.optJSONObject("handoff"))));
        }
        return Json.obj("enabled", !"off".equals(state.runMode), "items", items,
                "limits", Json.obj("max_active_items", 8), "corrections", new JSONArray(),
                "conversations", conversations);
    }

    private JSONObject history(State state, Call call) {
        String characterId = call.text("character_id");
        String scope = call.text("scope");
        String status = call.text("status");
        boolean correction = call.body.optBoolean("correction");
        long fromMs = call.body.optLong("from_ms");
        long beforeMs = call.body.optLong("before_ms");
        long beforeSeq = call.body.optLong("before_seq");
        int limit = Math.max(1, Math.min(50, call.body.optInt("limit", 20)));
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject round : state.rounds) {
            if (!characterId.equals(round.optString("character_id"))) continue;
            if (!scope.isEmpty() && !scope.equals(round.optString("scope"))) continue;
            if (!status.isEmpty() && !status.equals(round.optString("status"))) continue;
            if (correction && !round.optBoolean("correction")) continue;
            long at = round.optLong("created_at");
            if (fromMs > 0 && at < fromMs) continue;
            if (beforeMs > 0 && (at > beforeMs || at == beforeMs && round.optLong("seq") >= beforeSeq)) continue;
            matched.add(round);
        }
        matched.sort(NEWEST_FIRST);
        JSONArray rounds = new JSONArray();
        for (int i = 0; i < Math.min(limit, matched.size()); i++) {
            JSONObject round = matched.get(i);
            rounds.put(Json.obj("round_id", round.optString("round_id"), "scope", round.optString("scope"),
                    "conv_id", round.optString("conv_id"), "scope_label", round.optString("scope_label"),
                    "status_label", round.optString("status_label"), "created_at", round.optLong("created_at"),
                    "error_code", round.optString("error_code")));
        }
        JSONObject page = Json.obj("rounds", rounds);
        if (matched.size() > limit) {
            JSONObject last = matched.get(limit - 1);
            put(page, "next_before", last.optLong("created_at"));
            put(page, "next_before_seq", last.optLong("seq"));
            put(page, "next_before_id", last.optString("round_id"));
        }
        return page;
    }

    private JSONObject migrateNotes(State state, Call call) throws Exception {
        String characterId = call.required("character_id", "缺少角色");
        JSONArray notes = call.body.optJSONArray("notes");
        int migrated = 0;
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            String content = note == null ? "" : note.optString("content").trim();
            if (content.isEmpty()) continue;
            String id = "i" + note.optString("id", String.valueOf(i));
            if (findItem(state, characterId, id) != null) continue;
            long now = System.currentTimeMillis();
            JSONObject item = Json.obj("id", id, "character_id", characterId, "content", content,
                    "scope_label", "私聊", "migrated", true, "updated_at", now, "status", "active",
                    "source", "旧笔记 " + note.optString("recorded_at"));
            item.put("versions", Json.arr(Json.obj("version", 1, "updated_at", now, "content", content,
                    "status", "active", "source", item.optString("source"))));
            state.items.add(item);
            migrated++;
        }
        return Json.obj("migrated", migrated);
    }

    private static JSONObject findRound(State state, String roundId) {
        for (JSONObject round : state.rounds) if (round.optString("round_id").equals(roundId)) return round;
        return null;
    }

    private static JSONObject findItem(State state, String characterId, String itemId) {
        for (JSONObject item : state.items) {
            if (item.optString("id").equals(itemId) && characterId.equals(item.optString("character_id"))) {
                return item;
            }
        }
        return null;
    }

    private static final Comparator<JSONObject> NEWEST_FIRST = (a, b) -> {
        int at = Long.compare(b.optLong("created_at"), a.optLong("created_at"));
        return at != 0 ? at : Long.compare(b.optLong("seq"), a.optLong("seq"));
    };

    private static String scopeLabel(String scope) {
        for (int i = 0; i + 1 < SCOPE_LABELS.length; i += 2) if (SCOPE_LABELS[i].equals(scope)) return SCOPE_LABELS[i + 1];
        return scope;
    }

    // ───── 画图 ─────

    /** A drawing task the way a chat reply hands it out; it finishes at once. */
    public JSONObject createTask(int userId, String characterId, String prompt) {
        State state = state(userId);
        String id = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String caption = prompt == null || prompt.trim().isEmpty() ? "一张图" : clip(prompt.trim(), 60);
        JSONObject task = Json.obj("task_id", id, "character_id", characterId, "status", "done",
                "prompt", prompt == null ? "" : prompt, "caption", caption,
                "image_url", backend.url() + IMAGE_PATH + "?task_id=" + id);
        synchronized (state) {
            state.tasks.put(id, task);
        }
        synchronized (images) {
            images.put(id, prompt == null ? "" : prompt);
        }
        return Json.copy(task);
    }

    private final Map<String, String> images = new LinkedHashMap<>();

    private JSONObject imageTasks(Call call) {
        Accounts.Account account = call.requireAccount();
        State state = state(account.id);
        String action = call.text("action");
        if ("submit".equals(action)) {
            JSONObject arguments;
            try {
                arguments = new JSONObject(call.body.optString("arguments", "{}"));
            } catch (Exception bad) {
                arguments = new JSONObject();
            }
            String prompt = arguments.optString("prompt", arguments.optString("description", ""));
            JSONObject task = createTask(account.id, call.text("character_id"), prompt);
            return Json.ok(Json.obj("result", Json.obj("accepted", true, "task_id", task.optString("task_id"),
                    "note", "已经开始画了，画好会自动发出"), "task", task));
        }
        JSONObject task;
        synchronized (state) {
            task = state.tasks.get(call.text("task_id"));
            if (task == null) throw new ApiError(404, "task_not_found", "没有这个画图任务");
            if ("cancel".equals(action)) put(task, "status", "cancelled");
            else if (!"status".equals(action)) throw ApiError.invalid("未知操作：" + action);
            task = Json.copy(task);
        }
        return Json.ok(Json.obj("task", task));
    }

    private void image(HttpExchange exchange, Backend backend) throws IOException {
        String taskId = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("task_id=")) taskId = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
        }
        String prompt;
        synchronized (images) {
            prompt = images.get(taskId);
        }
        if (prompt == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] png = png(taskId + "\n" + prompt, 256, 256);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(png);
        }
    }

    /** A picture seeded by the text: a two-colour gradient with a round spot. */
    static byte[] png(String seed, int width, int height) throws IOException {
        int h = fnv(seed);
        int[] a = {64 + (h & 0x7f), 64 + (h >>> 7 & 0x7f), 64 + (h >>> 14 & 0x7f)};
        int[] b = {255 - (h >>> 21 & 0x7f), 200 - (h >>> 3 & 0x3f), 160 + (h >>> 11 & 0x3f)};
        int cx = width / 3 + Math.floorMod(h, width / 3);
        int cy = height / 3 + Math.floorMod(h >>> 9, height / 3);
        int r = Math.min(width, height) / 5;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                float t = (x + y) / (float) (width + height - 2);
                boolean spot = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
                for (int c = 0; c < 3; c++) {
                    int value = Math.round(a[c] + (b[c] - a[c]) * t);
                    raw.write(spot ? 255 - value / 3 : value);
                }
            }
        }
        return Png.encode(width, height, Png.RGB, raw.toByteArray());
    }

    // ───── state ─────

    /** Per-account memory-side state, kept in the account's state map. */
    private static final class State {
        final Map<String, JSONArray> serverWiki = new LinkedHashMap<>();
        final List<JSONObject> rounds = new ArrayList<>();
        final List<JSONObject> items = new ArrayList<>();
        final Map<String, JSONObject> tasks = new LinkedHashMap<>();
        String runMode;
        long runModeAt;
        boolean allowOff = true;
        boolean dtAvailable = true;
    }

    private State state(int userId) {
        Accounts.Account account = backend.accounts.byId(userId);
        if (account == null) throw new IllegalArgumentException("no account " + userId);
        return (State) account.state.computeIfAbsent("memory", k -> new State());
    }

    private static String clip(String text, int max) {
        String value = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        return value.codePointCount(0, value.length()) <= max ? value
                : value.substring(0, value.offsetByCodePoints(0, max)) + "…";
    }

    private static void put(JSONObject object, String key, Object value) {
        synchronized (object) {
            try {
                object.put(key, value);
            } catch (Exception error) {
                throw new IllegalArgumentException(error);
            }
        }
    }
}
