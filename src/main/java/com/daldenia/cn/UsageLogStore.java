/*
 * Keeps a local ledger of model-call rounds: wrapped request callbacks turn each finished request,
 * success or failure, into a Round. The Round is queued on the single writer thread, appended to a
 * 50-round chunk file, and folded into per-day, per-model totals in the summary file. The
 * summary's next_seq and first_seq bound the stored window, and each seq maps to its chunk file by
 * arithmetic, so readers find rounds without an index. The writer thread and the read methods
 * (paged listing, nearby rounds, stats) all hold LOCK while touching the files. After a write
 * succeeds, a package-scoped broadcast tells screens to refresh.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用量流水账本：每轮大模型调用（{@link Round}）只落本地，给计费流水 / 调用统计页吐数据。
 *
 * <p>落盘：{@code rounds_NNNNNN.json} + {@code summary.json}——按轮次区间分卷，每卷 50 轮；
 * 累计总表只存聚合（趋势图用）；磁盘只留最近 {@link #MAX_ROUNDS} 轮，窗口之前的卷删除即丢。
 * 全部写入在单线程执行器上串行，读写共用 {@link #LOCK}。
 */
public final class UsageLogStore {

    /** 列表（计费流水页）一页轮数。 */
    public static final int PAGE_SIZE = 50;
    /** 磁盘窗口轮数。 */
    public static final int MAX_ROUNDS = 5000;

    /** 语音轮的模型 id 哨兵。 */
    public static final long SPEECH_MODEL_ID = -2L;

    /**
     * Sent after a round is saved or flagged; record and markInterrupted limit it to this app's
     * package with setPackage, so only in-app receivers get it.
     */
    public static final String ACTION_USAGE_UPDATED = "com.daldenia.cn.action.USAGE_UPDATED";
    // Call.action 的取值；未知动作记为 none。
    public static final String ACTION_NONE = "none";
    public static final String ACTION_TOOL_CALL = "tool_call";
    public static final String ACTION_REPLY = "reply";
    public static final String ACTION_SPEECH = "speech";
    public static final String ACTION_INTENT = "intent";
    public static final String ACTION_EMOTION = "emotion";
    public static final String ACTION_ANCHOR = "anchor";
    public static final String ACTION_REGENERATE = "regenerate";
    public static final String ACTION_PLAN = "plan";
    public static final String ACTION_REVIEW = "review";

    private static final String SUMMARY_FILE = "summary.json";
    /**
     * Caps applied by ToolOutput: longer arguments or outputs keep only their first N characters
     * plus a truncation marker.
     */
    private static final int MAX_ARGUMENT_CHARS = 2_000;
    private static final int MAX_OUTPUT_CHARS = 20_000;
    /**
     * Also caps tools per call and outputs per call in Round.create; entries past the cap are
     * dropped without notice.
     */
    private static final int MAX_CALLS = 12;
    /// 单轮 dt 段的本地存留封顶（字符数）——超出只留身份子项，不截半条破坏解析。
    static final int MAX_DT_CHARS = 12_000;

    /**
     * Values for Filter.status; STATUS_ALL skips the success check entirely.
     */
    public static final int STATUS_ALL = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * One lock for every ledger file access, shared by the writer thread and the public read
     * methods called from other threads, so a read never interleaves with an append's
     * chunk-then-summary update.
     */
    private static final Object LOCK = new Object();
    /**
     * A single thread runs writes in submission order, so seq allocation from next_seq never
     * races, and markInterrupted runs after any record queued before it.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    private UsageLogStore() {}

    /**
     * Entry point for text-model requests: there is no audio, so audioMs is 0.
     */
    static AuthApi.Callback recordingCallback(Context context, String characterId, long modelId,
                                              BooleanSupplier interrupted, AuthApi.Callback callback) {
        return recordingCallback(context, characterId, modelId, interrupted, 0L, callback);
    }

    /** 包一层回调：请求结束（成功或失败）都先记一轮，再转给原回调。 */
    private static AuthApi.Callback recordingCallback(Context context, String characterId, long modelId,
                                                      BooleanSupplier interrupted, long audioMs,
                                                      AuthApi.Callback callback) {
        // The application context is captured so the callback does not keep an Activity alive
        // while the request is in flight.
        Context app = context.getApplicationContext();
        // Wall-clock start is stored for display and day bucketing; duration uses the monotonic
        // elapsedRealtime clock, so a system clock change mid-request cannot skew it.
        long startedAt = System.currentTimeMillis();
        long startedClock = SystemClock.elapsedRealtime();
        return new AuthApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // On success, the billing and round blocks sit under data; either may be absent,
                // and Round.create treats null as no information.
                JSONObject data = response.optJSONObject("data");
                // The round is queued before the original callback runs; interrupted is read at
                // completion, so a stop requested during the call is captured.
                UsageLogStore.record(app, Round.create(characterId, modelId, startedAt,
                        SystemClock.elapsedRealtime() - startedClock, true, "", 200,
                        data == null ? null : data.optJSONObject("billing"),
                        data == null ? null : data.optJSONObject("round"),
                        interrupted.getAsBoolean(), audioMs));
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(String message, String code, int status, JSONObject body) {
                // Failure bodies carry billing and round at the top level rather than under data;
                // a failed round is recorded as not interrupted, and only markInterrupted can flag
                // it later.
                UsageLogStore.record(app, Round.create(characterId, modelId, startedAt,
                        SystemClock.elapsedRealtime() - startedClock, false,
                        UsageLogStore.rejectionReason(app, message, code), status,
                        body == null ? null : body.optJSONObject("billing"),
                        body == null ? null : body.optJSONObject("round"),
                        false, audioMs));
                // Forwards to the richest failure overload the wrapped callback implements,
                // checking the four-argument type first so the body is passed on; a plain callback
                // gets only the message.
                if (callback instanceof AuthApi.ResponseCallback) {
                    ((AuthApi.ResponseCallback) callback).onFailure(message, code, status, body);
                    return;
                }
                if (callback instanceof AuthApi.DetailedCallback) {
                    ((AuthApi.DetailedCallback) callback).onFailure(message, code, status);
                    return;
                }
                callback.onFailure(message);
            }

            @Override
            public void onFailure(String message, String code, int status) {
                // Three-argument failures are recorded exactly like four-argument ones with no
                // body.
                onFailure(message, code, status, null);
            }

            @Override
            public void onFailure(String message) {
                // Plain-message failures have no server body, so the status is parsed from an
                // "HTTP nnn" prefix. "HTTP 502 Bad Gateway" gives 502 and the HTTP text; a message
                // containing "Timeout" gives the timeout text; anything else gives the network
                // text with status 0.
                int status = UsageLogStore.transportStatus(message);
                String error = status > 0
                        ? app.getString(R.string.usage_error_http, status)
                        : message != null && message.contains("Timeout")
                        ? app.getString(R.string.usage_error_timeout)
                        : app.getString(R.string.usage_error_network);
                // No billing or round block here, so tokens, fish and calls stay 0 or empty.
                UsageLogStore.record(app, Round.create(characterId, modelId, startedAt,
                        SystemClock.elapsedRealtime() - startedClock, false, error, status,
                        null, null, false, audioMs));
                callback.onFailure(message);
            }
        };
    }

    /**
     * Speech rounds use the sentinel model id and are always recorded as not interrupted at
     * completion.
     */
    static AuthApi.Callback recordingSpeechCallback(Context context, String characterId, long audioMs,
                                                    AuthApi.Callback callback) {
        return recordingCallback(context, characterId, SPEECH_MODEL_ID, () -> false, audioMs, callback);
    }

    /** 服务端在群里替我扣的一笔（角色回复带的 billing）：ref 记作角色 id（grp:<gid>:<seq>），群聊账单按前缀列出。 */
    static void recordGroupCharge(Context context, String ref, String name, long at, JSONObject billing) {
        // Charge rows use model id 0, zero duration and a 200 success, so the totals count them as
        // one successful round under model 0 with the billed tokens and fish.
        Round round = Round.create(ref, 0L, at, 0L, true, "", 200, billing, null, false, 0L);
        // Set before record so that resolveNames keeps this name unless ref matches a real
        // character id.
        round.characterName = name;
        record(context.getApplicationContext(), round);
    }

    /** 把 request_id 对应的已落盘轮标成用户中止（只查最新两卷）。 */
    static void markInterrupted(Context context, String requestId) {
        // Without an id there is nothing to match; this also avoids matching stored rounds whose
        // rid is empty.
        if (requestId == null || requestId.isEmpty()) return;
        Context app = context.getApplicationContext();
        // Queued on the writer, so if the round being flagged had its record call queued earlier,
        // it is already on disk.
        WRITER.execute(() -> {
            boolean found = false;
            synchronized (LOCK) {
                try {
                    // last is the newest stored seq; the scan covers last's chunk and the one
                    // before, newest entries first, and stops at the first match. With last=120 it
                    // checks chunk 3 (101–150) then chunk 2, so a round in chunk 1 is not found.
                    long last = loadSummary(app).optLong("next_seq", 1L) - 1L;
                    for (long chunk = chunkOf(last);
                         chunk >= Math.max(1L, chunkOf(last) - 1L) && !found; chunk--) {
                        JSONArray rounds = loadChunk(app, chunk);
                        for (int i = rounds.length() - 1; i >= 0; i--) {
                            JSONObject item = rounds.optJSONObject(i);
                            if (item != null && requestId.equals(item.optString("rid"))) {
                                // Only the int flag changes, but the whole chunk file is rewritten
                                // with it.
                                item.put("int", true);
                                AppStorage.writeUsageFile(app, chunkName(chunk), rounds.toString());
                                found = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Broadcasts only when a round changed; a read or parse failure above leaves found
            // false.
            if (found) {
                app.sendBroadcast(new Intent(ACTION_USAGE_UPDATED).setPackage(app.getPackageName()));
            }
        });
    }

    /** 失败轮的人话原因：已知错误码给本地文案，其余用服务端消息（截到 120 字）。 */
    private static String rejectionReason(Context context, String message, String code) {
        // Known codes map to local strings, and the server message is ignored for them.
        if ("insufficient_fish".equals(code)) {
            return context.getString(R.string.usage_error_no_fish);
        }
        if ("speech_empty".equals(code)) {
            return context.getString(R.string.usage_error_speech_empty);
        }
        String text = message == null ? "" : message.trim();
        // A blank message falls back to the network text, so every failed row shows some reason.
        if (text.isEmpty()) {
            return context.getString(R.string.usage_error_network);
        }
        // A 200-character message becomes its first 120 characters plus an ellipsis.
        return text.length() > 120 ? text.substring(0, 120) + "…" : text;
    }

    /** 从 "HTTP 503…" 形的传输错误里取状态码；取不到为 0。 */
    private static int transportStatus(String message) {
        // Only messages starting with exactly "HTTP " count; digits are read from index 5 up to
        // the first non-digit.
        if (message == null || !message.startsWith("HTTP ")) return 0;
        int end = 5;
        while (end < message.length() && Character.isDigit(message.charAt(end))) end++;
        // No digit right after the prefix, as in "HTTP error", gives 0.
        if (end == 5) return 0;
        try {
            // A digit run too long for an int throws here and also yields 0.
            return Integer.parseInt(message.substring(5, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void record(Context context, Round round) {
        // The append runs under LOCK on the writer thread; the hooks and the broadcast follow on
        // the same thread, so they see rounds in seq order.
        WRITER.execute(() -> {
            boolean saved;
            synchronized (LOCK) {
                // Only the file append holds LOCK; the pace and average hooks run outside it.
                saved = append(context, round);
            }
            try {
                // Hook exceptions are swallowed so they cannot skip the broadcast below.
                UsagePace.onRound(context, round);
            } catch (Exception ignored) {
            }
            try {
                UsageAverage.onRound(context, round);
            } catch (Exception ignored) {
            }
            // Listeners are notified only if the append succeeded.
            if (saved) {
                context.sendBroadcast(new Intent(ACTION_USAGE_UPDATED).setPackage(context.getPackageName()));
            }
        });
    }

    /**
     * Must run under LOCK on the writer. Gives the round next_seq and appends it to that seq's
     * chunk. Then it advances next_seq, updates the totals, trims old chunks and writes the
     * summary last. Any exception returns false, and no broadcast follows.
     */
    private static boolean append(Context context, Round round) {
        try {
            // The uu value and the display-name snapshots are filled in before serializing.
            round.resolveNames(context);
            JSONObject summary = loadSummary(context);
            // Both counters are floored at 1, so a missing or blank summary starts the ledger at
            // seq 1 and chunk 1.
            long seq = Math.max(1L, summary.optLong("next_seq", 1L));
            long first = Math.max(1L, summary.optLong("first_seq", 1L));
            round.seq = seq;
            JSONArray rounds = loadChunk(context, chunkOf(seq));
            rounds.put(round.toJson());
            // The chunk is written before the summary, so next_seq advances only after the round
            // itself is stored.
            AppStorage.writeUsageFile(context, chunkName(chunkOf(seq)), rounds.toString());
            long next = seq + 1L;
            summary.put("next_seq", next);
            addToTotals(summary, round);
            // 超出窗口的老卷整卷删除，first_seq 跳到下一卷开头
            while (next - first > MAX_ROUNDS) {
                AppStorage.deleteUsageFile(context, chunkName(chunkOf(first)));
                // chunkOf(first) × 50 + 1 is the first seq of the following chunk, so first always
                // lands on a chunk boundary.
                first = chunkOf(first) * 50L + 1L;
            }
            summary.put("first_seq", first);
            AppStorage.writeUsageFile(context, SUMMARY_FILE, summary.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Folds one round into summary.days[local date].models[modelId], stored as [successes,
     * failures, tokens, fish micros], plus the day's 24 hourly token buckets. A failed round adds
     * only to failures and fish; its tokens and hour are not counted.
     */
    private static void addToTotals(JSONObject summary, Round round) throws Exception {
        // Model 0 and unnamed models never enter the name map; each later round overwrites a
        // model's entry with its current display name.
        if (round.modelId != 0L && !round.modelName.isEmpty()) {
            child(summary, "model_names").put(String.valueOf(round.modelId), round.modelName);
        }
        JSONObject day = child(child(summary, "days"), dayKey(round.startedAt));
        JSONObject models = child(day, "models");
        String key = String.valueOf(round.modelId);
        JSONArray totals = models.optJSONArray(key);
        // The first round for a model on a given day starts from four zeros.
        if (totals == null) {
            totals = new JSONArray().put(0).put(0).put(0).put(0);
            models.put(key, totals);
        }
        if (!round.success) {
            totals.put(1, totals.optLong(1) + 1L);
            totals.put(3, totals.optLong(3) + round.fishMicros);
            return;
        }
        totals.put(0, totals.optLong(0) + 1L);
        totals.put(2, totals.optLong(2) + round.tokens());
        totals.put(3, totals.optLong(3) + round.fishMicros);
        JSONArray hours = day.optJSONArray("hours");
        // A missing hours array, or one of the wrong length, is rebuilt as 24 zeros, discarding
        // the old contents.
        if (hours == null || hours.length() != 24) {
            hours = new JSONArray();
            for (int h = 0; h < 24; h++) hours.put(0);
            day.put("hours", hours);
        }
        // The hour uses the device's current time zone, like dayKey, so a round started at 23:30
        // lands in bucket 23 of that date.
        int hour = calendar(round.startedAt).get(Calendar.HOUR_OF_DAY);
        hours.put(hour, hours.optLong(hour) + round.tokens());
    }

    /** 从 beforeSeq（不含）往前倒序取一页匹配筛选的轮。 */
    public static Page loadPage(Context context, Filter filter, long beforeSeq) {
        List<Round> rounds = new ArrayList<>();
        synchronized (LOCK) {
            try {
                JSONObject summary = loadSummary(context);
                long first = Math.max(1L, summary.optLong("first_seq", 1L));
                // last is the newest seq to consider, kept below both next_seq and beforeSeq. Pass
                // Long.MAX_VALUE for the first page and the oldest returned seq for the next. With
                // next_seq=120 and beforeSeq=MAX, last=119, and chunks 3, 2 and 1 are read in that
                // order.
                long last = Math.min(summary.optLong("next_seq", 1L), beforeSeq) - 1L;
                // An empty ledger, or a beforeSeq at or below first, yields an empty page with no
                // more.
                if (last < first) {
                    return new Page(rounds, false);
                }
                for (long chunk = chunkOf(last); chunk >= chunkOf(first); chunk--) {
                    JSONArray items = loadChunk(context, chunk);
                    for (int i = items.length() - 1; i >= 0; i--) {
                        Round round = Round.fromJson(items.optJSONObject(i));
                        // Skips entries that fail to parse, seqs at or above beforeSeq (already
                        // shown), and seqs below first.
                        if (round == null || round.seq >= beforeSeq || round.seq < first) continue;
                        // Early stop: once a round ended before filter.from, older rounds are
                        // taken to be out of range, so the page ends without hasMore. This only
                        // applies when no query is set.
                        if (filter.isBeforeRange(round)) {
                            return new Page(rounds, false);
                        }
                        if (!filter.matches(round)) continue;
                        // The 51st match is never added; it only proves that an older page exists,
                        // so hasMore is true only after one extra match was actually seen.
                        if (rounds.size() == PAGE_SIZE) {
                            return new Page(rounds, true);
                        }
                        rounds.add(round);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when the oldest chunk is exhausted or an exception cut the scan short; whatever
        // was gathered is returned with no more.
        return new Page(rounds, false);
    }

    /** seq 所在卷及前后各一卷里，同角色、startedAt 在 [from, to] 的其他轮，按时间升序。 */
    public static List<Round> roundsNear(Context context, long seq, String characterId, long from, long to) {
        List<Round> rounds = new ArrayList<>();
        // A non-positive seq means there is no anchor round, so the result is empty.
        if (seq <= 0L) {
            return rounds;
        }
        String character = characterId == null ? "" : characterId;
        synchronized (LOCK) {
            try {
                JSONObject summary = loadSummary(context);
                long first = Math.max(1L, summary.optLong("first_seq", 1L));
                long last = summary.optLong("next_seq", 1L) - 1L;
                if (last < first) {
                    return rounds;
                }
                // The window is the anchor's chunk plus one chunk on each side, clamped to the
                // stored range. Seq 75 (chunk 2) reads chunks 1–3, so matching rounds farther away
                // are not seen.
                long startChunk = Math.max(chunkOf(first), chunkOf(seq) - 1L);
                long endChunk = Math.min(chunkOf(last), chunkOf(seq) + 1L);
                for (long chunk = startChunk; chunk <= endChunk; chunk++) {
                    JSONArray items = loadChunk(context, chunk);
                    for (int i = 0; i < items.length(); i++) {
                        Round round = Round.fromJson(items.optJSONObject(i));
                        // The anchor itself is excluded, and both time bounds are inclusive,
                        // unlike Filter's exclusive upper bound.
                        if (round != null && round.seq != seq && round.seq >= first
                                && character.equals(round.characterId)
                                && round.startedAt >= from && round.startedAt <= to) {
                            rounds.add(round);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Chunks are read in seq order, and seq follows the order of record calls, so results are
        // re-sorted by start time.
        Collections.sort(rounds, (a, b) -> Long.compare(a.startedAt, b.startedAt));
        return rounds;
    }

    /**
     * A read or parse error gives empty stats (nextSeq 1, no days) instead of throwing.
     */
    public static Stats loadStats(Context context) {
        synchronized (LOCK) {
            try {
                return new Stats(loadSummary(context));
            } catch (Exception e) {
                return new Stats(new JSONObject());
            }
        }
    }

    /**
     * A missing or blank summary reads as an empty object, which callers treat as next_seq =
     * first_seq = 1; malformed JSON throws to the caller.
     */
    private static JSONObject loadSummary(Context context) throws Exception {
        String text = AppStorage.readUsageFile(context, SUMMARY_FILE);
        if (text != null && !text.trim().isEmpty()) {
            return new JSONObject(text);
        }
        return new JSONObject();
    }

    /**
     * A missing or blank chunk reads as an empty array; malformed JSON throws to the caller.
     */
    private static JSONArray loadChunk(Context context, long chunk) throws Exception {
        String text = AppStorage.readUsageFile(context, chunkName(chunk));
        if (text != null && !text.trim().isEmpty()) {
            return new JSONArray(text);
        }
        return new JSONArray();
    }

    /** seq 所在卷号（从 1 起，每卷 50 轮）。 */
    private static long chunkOf(long seq) {
        // Seqs 1–50 map to chunk 1, 51–100 to 2, and 120 to 3; zero or negative seqs are treated
        // as 1.
        return (Math.max(1L, seq) - 1L) / 50L + 1L;
    }

    private static String chunkName(long chunk) {
        // Zero-padded to six digits, so chunk 3 is rounds_000003.json.
        return String.format(Locale.US, "rounds_%06d.json", chunk);
    }

    /**
     * Gets or creates a nested object so deep paths can be written in one pass; a non-object value
     * under key is replaced.
     */
    private static JSONObject child(JSONObject parent, String key) throws Exception {
        JSONObject child = parent.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            parent.put(key, child);
        }
        return child;
    }

    /**
     * Uses the default time zone, so day and hour buckets follow the device's zone at the time of
     * the call.
     */
    static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** 本地时区的 yyyy-MM-dd。 */
    public static String dayKey(long millis) {
        // Calendar.MONTH is zero-based, hence the +1.
        Calendar calendar = calendar(millis);
        return String.format(Locale.US, "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Whitelists phases; any other value, including null, is stored as empty.
     */
    static String cleanPhase(String phase) {
        if (phase == null) return "";
        switch (phase) {
            case "oneshot":
            case "execute":
            case "forced":
            case "repair":
            case "plan":
            case "reply":
                return phase;
            default:
                return "";
        }
    }

    /**
     * none itself is not listed, because create uses it as the fallback for unknown actions.
     */
    static boolean knownAction(String action) {
        return ACTION_TOOL_CALL.equals(action) || ACTION_REPLY.equals(action)
                || ACTION_SPEECH.equals(action) || ACTION_INTENT.equals(action)
                || ACTION_EMOTION.equals(action) || ACTION_ANCHOR.equals(action)
                || ACTION_PLAN.equals(action) || ACTION_REVIEW.equals(action)
                || ACTION_REGENERATE.equals(action);
    }

    /** none 动作按阶段/结果补推：plan、repair 阶段记 plan；成功的 2xx 调用记 reply。 */
    static String repairAction(String action, String phase, boolean success, int httpStatus) {
        // Only none is rewritten: a plan or repair phase gives plan, otherwise a successful 2xx
        // call gives reply. none with phase execute and status 500 stays none.
        if (ACTION_NONE.equals(action)) {
            if ("plan".equals(phase) || "repair".equals(phase)) {
                return ACTION_PLAN;
            }
            if (success && httpStatus >= 200 && httpStatus < 300) {
                return ACTION_REPLY;
            }
        }
        return action;
    }

    /**
     * Maps a whitelisted phase to its localized label; an unknown or null phase gives an empty
     * label.
     */
    static String phaseLabel(Context context, String phase) {
        if (phase == null) phase = "";
        switch (phase) {
            case "oneshot":
                return context.getString(R.string.dt_phase_oneshot);
            case "execute":
                return context.getString(R.string.dt_phase_execute);
            case "forced":
                return context.getString(R.string.dt_phase_forced);
            case "repair":
                return context.getString(R.string.dt_phase_repair);
            case "plan":
                return context.getString(R.string.dt_phase_plan);
            case "reply":
                return context.getString(R.string.dt_phase_reply);
            default:
                return "";
        }
    }

    /** 一轮调用记录。 */
    public static final class Round {
        /**
         * Assigned by append; it is 0 until the round is stored, and fromJson rejects non-positive
         * values.
         */
        public long seq;
        /** server request_id；缺失或格式不符存空。 */
        public String requestId = "";
        public long startedAt;        // System.currentTimeMillis()
        /**
         * Measured on the monotonic clock and clamped at 0.
         */
        public long durationMs;
        public String characterId = "";
        /** 落盘当时的显示名快照（角色删了也得看得懂）。 */
        public String characterName = "";
        /**
         * SPEECH_MODEL_ID for speech rounds, 0 for group charges.
         */
        public long modelId;
        /** 落盘当时的模型显示名快照；语音轮给本地文案。 */
        public String modelName = "";
        public boolean success;
        /** 用户主动中止（markInterrupted）：与失败分开呈现。 */
        public boolean interrupted;
        /** 失败原因（人话）；成功轮为空。 */
        public String error = "";
        /** 最后一次 transport 状态码，0=没拿到应答。 */
        public int httpStatus;
        /** 本轮 token 合计（billing 或逐调用累加）。 */
        public long promptTokens, completionTokens;
        /** 服务端耗款 fish_charged × 1e6；0=服务没报。 */
        public long fishMicros;
        /** 语音输入时长（毫秒）；非语音轮=0。 */
        public long audioMs;
        /** 服务端计费秒数（billing.billed_seconds）。 */
        public long billedSeconds;
        /** 用量单位；未知=-1。 */
        public long usageUnits = -1L;
        /** billing.chat_pass。 */
        public boolean chatPass;
        /**
         * At most MAX_CALLS entries, in the order the server sent them.
         */
        public final List<Call> calls = new ArrayList<>();
        /** 服务端 round.dt 原样（只留 mode=dynamic/legacy）；null=本轮无。 */
        public JSONObject dt;
        /** true = dt 段超 {@link UsageLogStore#MAX_DT_CHARS} 被替换，{@link #dt} 只留身份子项。 */
        public boolean dtTrimmed;
        /** 服务端 server_timing 原样；缺则 null。 */
        public JSONObject serverTiming;

        public long tokens() { return promptTokens + completionTokens; }

        /** dt.mode=dynamic 且带 round_id。 */
        public boolean isDynamic() {
            // Needs both the dynamic mode and a non-empty round_id; legacy segments never qualify.
            return dt != null
                    && "dynamic".equals(dt.optString("mode"))
                    && !dt.optString("round_id").isEmpty();
        }

        /** dt.round_id；无 dt 为空。 */
        public String dtRoundId() {
            return dt == null ? "" : dt.optString("round_id");
        }

        /** 语音轮：{@link #modelId} 是 {@link UsageLogStore#SPEECH_MODEL_ID} 哨兵。 */
        public boolean isSpeech() {
            return modelId == SPEECH_MODEL_ID;
        }

        /**
         * Builds a round from the request outcome plus the server's round and billing blocks.
         * Audio time comes from the argument, then from each call's positive audio_ms (the last
         * one wins), then from billing audio_ms if positive. Tokens come from billing when
         * present, otherwise from the sum over the kept calls.
         */
        static Round create(String characterId, long modelId, long startedAt, long durationMs,
                            boolean success, String error, int httpStatus, JSONObject billing,
                            JSONObject round, boolean interrupted, long audioMs) {
            Round item = new Round();
            item.audioMs = Math.max(0L, audioMs);
            item.interrupted = interrupted;
            item.characterId = characterId == null ? "" : characterId;
            item.modelId = modelId;
            item.startedAt = startedAt;
            item.durationMs = Math.max(0L, durationMs);
            item.success = success;
            item.error = error == null ? "" : error;
            item.httpStatus = httpStatus;
            if (round != null) {
                // 不合 [A-Za-z0-9_-]{1,32} 的一律当没有。
                String rid = round.optString("request_id");
                // An id that is too long or contains a space is stored as empty, so
                // markInterrupted can never match it.
                item.requestId = rid.matches("[A-Za-z0-9_-]{1,32}") ? rid : "";
                JSONArray calls = round.optJSONArray("calls");
                // Only the first MAX_CALLS entries are examined; null entries still count toward
                // the cap.
                for (int i = 0; calls != null && i < calls.length() && i < MAX_CALLS; i++) {
                    JSONObject source = calls.optJSONObject(i);
                    if (source == null) continue;
                    Call call = new Call();
                    String action = source.optString("action");
                    call.action = knownAction(action) ? action : ACTION_NONE;
                    JSONArray tools = source.optJSONArray("tools");
                    // Tool names must match the pattern and are deduplicated; the cap counts
                    // entries examined, not names kept.
                    for (int j = 0; tools != null && j < tools.length() && j < MAX_CALLS; j++) {
                        String name = tools.optString(j);
                        if (name.matches("[A-Za-z0-9_.-]{1,64}") && !call.tools.contains(name)) {
                            call.tools.add(name);
                        }
                    }
                    // Only the status "success" counts; any other or missing status marks the call
                    // failed.
                    call.success = "success".equals(source.optString("status"));
                    call.httpStatus = source.optInt("http_status");
                    // Negative counters from the server are clamped to 0.
                    call.promptTokens = Math.max(0L, source.optLong("prompt_tokens"));
                    call.completionTokens = Math.max(0L, source.optLong("completion_tokens"));
                    call.durationMs = Math.max(0L, source.optLong("duration_ms"));
                    call.toolMs = Math.max(0L, source.optLong("tool_ms"));
                    call.audioMs = Math.max(0L, source.optLong("audio_ms"));
                    call.phase = cleanPhase(source.optString("phase"));
                    // Action repair runs after the phase is whitelisted, so it sees only known
                    // phases.
                    call.action = repairAction(call.action, call.phase,
                            call.success, call.httpStatus);
                    // A call's positive audio replaces the argument; with several calls, the last
                    // positive one wins.
                    if (call.audioMs > 0L) item.audioMs = call.audioMs;
                    JSONArray source_outputs = source.optJSONArray("outputs");
                    // Outputs are capped at MAX_CALLS per call, and ToolOutput clips their text.
                    for (int k = 0; source_outputs != null
                            && k < source_outputs.length() && k < MAX_CALLS; k++) {
                        JSONObject output = source_outputs.optJSONObject(k);
                        if (output != null) {
                            call.outputs.add(new ToolOutput(output.optString("name"),
                                    output.optString("arguments"),
                                    output.optString("output")));
                        }
                    }
                    item.calls.add(call);
                }
                item.setDt(round.optJSONObject("dt"));
                item.serverTiming = round.optJSONObject("server_timing");
            }
            if (billing != null) {
                item.promptTokens = Math.max(0L, billing.optLong("prompt_tokens"));
                item.completionTokens = Math.max(0L, billing.optLong("completion_tokens"));
                // Negative or NaN charges end as 0 micros, since Math.round(NaN) is 0. A charge of
                // 0.35 is stored as 350000.
                double fish = Math.max(0d, billing.optDouble("fish_charged", 0d));
                // round(fish_charged × 1e6)
                item.fishMicros = Math.round(fish * 1_000_000d);
                // A positive billing audio value overrides both the argument and the calls.
                if (billing.optLong("audio_ms") > 0L) {
                    item.audioMs = billing.optLong("audio_ms");
                }
                item.billedSeconds = Math.max(0L, billing.optLong("billed_seconds"));
                item.chatPass = billing.optBoolean("chat_pass", false);
                // 服务端给了倍率就直接算 uu；否则落盘前再按本地模型目录算
                double serverUu = billing.optDouble("usage_multiplier", 0d);
                if (!Double.isNaN(serverUu) && serverUu > 0d) {
                    item.usageUnits = units(item.tokens(), serverUu);
                }
            } else {
                // Without billing, the round's tokens are summed over the kept calls only, so
                // calls past MAX_CALLS are not counted.
                for (Call call : item.calls) {
                    item.promptTokens += call.promptTokens;
                    item.completionTokens += call.completionTokens;
                }
            }
            return item;
        }

        /**
         * 只留 mode=dynamic/legacy 的 dt 段；超过 {@link UsageLogStore#MAX_DT_CHARS} 时只留身份子项
         * 并标 {@link #dtTrimmed}。
         */
        void setDt(JSONObject dt) {
            // Both fields are reset first, so a null segment, or one whose mode is neither dynamic
            // nor legacy, clears any earlier value.
            this.dt = null;
            this.dtTrimmed = false;
            if (dt == null) return;
            String mode = dt.optString("mode");
            if (!"dynamic".equals(mode) && !"legacy".equals(mode)) return;
            // Size is measured on the serialized text. A 15,000-character segment is replaced by
            // its seven identity fields and flagged as trimmed.
            if (dt.toString().length() > MAX_DT_CHARS) {
                try {
                    this.dt = new JSONObject()
                            .put("round_id", dt.optString("round_id"))
                            .put("mode", mode)
                            .put("status", dt.optString("status"))
                            .put("plan_revision", dt.optInt("plan_revision"))
                            .put("error", dt.optString("error"))
                            .put("at_ms", dt.optLong("at_ms"))
                            .put("run_mode", dt.optString("run_mode"));
                    this.dtTrimmed = true;
                } catch (Exception ignored) {
                }
                // If building the stub throws, dt stays null and the oversize segment is still not
                // kept.
                return;
            }
            this.dt = dt;
        }

        /** uu = ceil(tokens × 倍率)，倍率非法按 1.0，有 token 时至少 1。 */
        static long units(long tokens, double multiplier) {
            // No tokens means no units, whatever the multiplier.
            if (tokens <= 0L) return 0L;
            if (Double.isNaN(multiplier) || multiplier <= 0d) multiplier = 1d;
            // The 1e-9 tolerance stops a product that floating point puts just above an integer
            // from rounding up. 3 × 0.5 gives 2, 1000 × 1.5 gives 1500, and any positive token
            // count gives at least 1.
            return Math.max(1L, (long) Math.ceil(tokens * multiplier - 1e-9d));
        }

        /** 本轮 uu：已存的直接用；否则按当前模型目录倍率现算，找不到按 1.0。 */
        public long usageUnits(Context context) {
            // A stored value, including 0, wins; only the -1 sentinel triggers a catalog lookup.
            if (usageUnits >= 0L) return usageUnits;
            double multiplier = 1d;
            if (context != null) {
                // Uses the catalog as it is now, so an unstored uu follows later changes to the
                // model's multiplier.
                for (ModelCatalog.Model model : ModelCatalog.getAll(context)) {
                    if (model.id == modelId) { multiplier = model.usageMultiplier; break; }
                }
            }
            return units(tokens(), multiplier);
        }

        /** 本轮成功调用数，至少 1。 */
        public int requestCount() {
            int count = 0;
            // A round with no successful calls, such as a group charge or a round without call
            // details, still counts as one request.
            for (Call call : calls) if (call.success) count++;
            return Math.max(1, count);
        }

        /** 落盘前补 uu 与角色 / 模型显示名快照。 */
        void resolveNames(Context context) {
            // Speech rounds are skipped, so their uu stays -1 unless the server sent a multiplier.
            if (usageUnits < 0L && !isSpeech()) usageUnits = usageUnits(context);
            List<CharacterStore.CharacterSummary> characters = CharacterStore.getAll(context);
            for (CharacterStore.CharacterSummary character : characters) {
                // The name is overwritten only on a match, so a preset name such as a group
                // charge's survives when no character has that id.
                if (character.id.equals(characterId)) {
                    characterName = character.name;
                    break;
                }
            }
            // Speech rounds get the local speech label; others take the catalog display name and
            // stay empty if the id is not listed.
            if (modelId == SPEECH_MODEL_ID) {
                modelName = context.getString(R.string.cost_control_speech_model);
            } else {
                for (ModelCatalog.Model model : ModelCatalog.getAll(context)) {
                    if (model.id == modelId) {
                        modelName = model.displayName;
                        break;
                    }
                }
            }
        }

        /**
         * Uses short keys that fromJson reads back; the two methods must change together.
         */
        JSONObject toJson() throws Exception {
            JSONArray calls = new JSONArray();
            for (Call call : this.calls) {
                JSONArray tools = new JSONArray();
                for (String name : call.tools) tools.put(name);
                JSONObject item = new JSONObject()
                        .put("a", call.action)
                        .put("tools", tools)
                        .put("ok", call.success)
                        .put("http", call.httpStatus)
                        .put("in", call.promptTokens)
                        .put("out", call.completionTokens)
                        .put("ms", call.durationMs)
                        .put("tool_ms", call.toolMs)
                        .put("audio", call.audioMs);
                // An empty phase and empty output lists are left out; fromJson reads them back as
                // empty.
                if (!call.phase.isEmpty()) item.put("ph", call.phase);
                if (!call.outputs.isEmpty()) {
                    JSONArray outputs = new JSONArray();
                    for (ToolOutput output : call.outputs) {
                        outputs.put(new JSONObject()
                                .put("n", output.name)
                                .put("a", output.arguments)
                                .put("o", output.output));
                    }
                    item.put("outs", outputs);
                }
                calls.put(item);
            }
            return new JSONObject()
                    .put("seq", seq)
                    .put("rid", requestId)
                    .put("t", startedAt)
                    .put("ms", durationMs)
                    .put("cid", characterId)
                    .put("cname", characterName)
                    .put("mid", modelId)
                    .put("mname", modelName)
                    .put("ok", success)
                    .put("int", interrupted)
                    .put("err", error)
                    .put("http", httpStatus)
                    .put("in", promptTokens)
                    .put("out", completionTokens)
                    .put("fish", fishMicros)
                    .put("audio", audioMs)
                    .put("bsec", billedSeconds)
                    .put("uu", usageUnits)
                    .put("pass", chatPass)
                    .put("calls", calls)
                    // dt / st 没有就不落键
                    .putOpt("dt", dt)
                    .put("dtt", dtTrimmed)
                    .putOpt("st", serverTiming);
        }

        static Round fromJson(JSONObject item) {
            // Entries without a positive seq count as unreadable, and callers skip the null.
            if (item == null || item.optLong("seq") <= 0L) return null;
            Round round = new Round();
            round.seq = item.optLong("seq");
            round.requestId = item.optString("rid");
            round.startedAt = item.optLong("t");
            round.durationMs = item.optLong("ms");
            round.characterId = item.optString("cid");
            round.characterName = item.optString("cname");
            round.modelId = item.optLong("mid");
            round.modelName = item.optString("mname");
            round.success = item.optBoolean("ok");
            round.interrupted = item.optBoolean("int");
            round.error = item.optString("err");
            round.httpStatus = item.optInt("http");
            round.promptTokens = item.optLong("in");
            round.completionTokens = item.optLong("out");
            round.fishMicros = item.optLong("fish");
            round.audioMs = item.optLong("audio");
            round.billedSeconds = item.optLong("bsec");
            // A missing uu reads as -1, so usageUnits(Context) recomputes it from the catalog.
            round.usageUnits = item.optLong("uu", -1L);
            round.chatPass = item.optBoolean("pass", false);
            round.serverTiming = item.optJSONObject("st");
            JSONArray calls = item.optJSONArray("calls");
            for (int i = 0; calls != null && i < calls.length(); i++) {
                JSONObject source = calls.optJSONObject(i);
                if (source == null) continue;
                Call call = new Call();
                // Stored actions are not checked against knownAction again, but they are repaired
                // like fresh ones.
                call.action = source.optString("a", ACTION_NONE);
                JSONArray tools = source.optJSONArray("tools");
                for (int j = 0; tools != null && j < tools.length(); j++) call.tools.add(tools.optString(j));
                call.success = source.optBoolean("ok");
                call.httpStatus = source.optInt("http");
                call.promptTokens = source.optLong("in");
                call.completionTokens = source.optLong("out");
                call.durationMs = source.optLong("ms");
                call.toolMs = source.optLong("tool_ms");
                call.audioMs = source.optLong("audio");
                // The phase is whitelisted again on read.
                call.phase = cleanPhase(source.optString("ph"));
                call.action = repairAction(call.action, call.phase,
                        call.success, call.httpStatus);
                JSONArray source_outputs = source.optJSONArray("outs");
                for (int k = 0; source_outputs != null && k < source_outputs.length(); k++) {
                    JSONObject output = source_outputs.optJSONObject(k);
                    if (output != null) {
                        // ToolOutput applies the caps again; a value clipped before comes back as
                        // the same prefix with the marker.
                        call.outputs.add(new ToolOutput(output.optString("n"),
                                output.optString("a"), output.optString("o")));
                    }
                }
                round.calls.add(call);
            }
            // dt is read back as stored, with no mode or size check.
            round.dt = item.optJSONObject("dt");
            round.dtTrimmed = item.optBoolean("dtt");
            return round;
        }
    }

    /** 一次模型调用（一轮内按发生序）。 */
    public static final class Call {
        /** tool_call / reply / speech / intent / emotion / anchor / plan / review / regenerate；未知为 none。 */
        public String action = ACTION_NONE;
        /** 本次执行的工具名，至多 12 项。 */
        public final List<String> tools = new ArrayList<>();
        public boolean success;
        public int httpStatus;
        /**
         * Clamped to at least 0 when built from the server payload.
         */
        public long promptTokens, completionTokens;
        /** 本次请求耗时（毫秒）。 */
        public long durationMs;
        /** 本次工具调用总耗时（毫秒）；无工具=0。 */
        public long toolMs;
        /** 本次语音时长（毫秒）。 */
        public long audioMs;
        /** oneshot / execute / forced / repair / plan / reply，其余为空。 */
        public String phase = "";
        /** 工具名、入参、出参（超长截断）。 */
        public final List<ToolOutput> outputs = new ArrayList<>();

        public long tokens() {
            return promptTokens + completionTokens;
        }

    }

    /** 一次工具执行的入参与出参。 */
    public static final class ToolOutput {
        public final String name, arguments, output;
        /**
         * Null fields become empty strings; arguments and output are clipped to their caps.
         */
        ToolOutput(String name, String arguments, String output) {
            this.name = name == null ? "" : name;
            this.arguments = clip(arguments, MAX_ARGUMENT_CHARS);
            this.output = clip(output, MAX_OUTPUT_CHARS);
        }
        private static String clip(String value, int limit) {
            if (value == null) return "";
            // A 25,000-character output keeps its first 20,000 characters plus the truncation
            // marker.
            return value.length() > limit
                    ? value.substring(0, limit) + "…（已截断）" : value;
        }
    }

    /** 总表：summary.json 的聚合，让趋势图不用重放账本。 */
    public static final class Stats {
        public final long nextSeq, storedRounds;
        /** key = 日期 yyyy-MM-dd，本地时区。 */
        public final Map<String, Day> days = new HashMap<>();
        /** id → 模型显示名。 */
        public final Map<Long, String> modelNames = new HashMap<>();

        /**
         * nextSeq is floored at 1, and storedRounds is nextSeq minus first_seq, never negative.
         * Next 5002 with first 51 gives 4951.
         */
        Stats(JSONObject summary) {
            nextSeq = Math.max(1L, summary.optLong("next_seq", 1L));
            storedRounds = Math.max(0L, nextSeq - Math.max(1L, summary.optLong("first_seq", 1L)));
            JSONObject names = summary.optJSONObject("model_names");
            if (names != null) {
                JSONArray keys = names.names();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    String key = keys.optString(i);
                    try {
                        // Non-numeric model keys are skipped.
                        modelNames.put(Long.parseLong(key), names.optString(key));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            JSONObject days = summary.optJSONObject("days");
            JSONArray dayKeys = days == null ? null : days.names();
            for (int i = 0; dayKeys != null && i < dayKeys.length(); i++) {
                String key = dayKeys.optString(i);
                JSONObject source = days.optJSONObject(key);
                if (source == null) continue;
                Day day = new Day();
                JSONArray hours = source.optJSONArray("hours");
                // At most 24 buckets are read; a shorter array leaves the remaining hours at 0.
                for (int h = 0; hours != null && h < 24 && h < hours.length(); h++) {
                    day.hourTokens[h] = hours.optLong(h);
                }
                JSONObject models = source.optJSONObject("models");
                JSONArray modelKeys = models == null ? null : models.names();
                for (int m = 0; modelKeys != null && m < modelKeys.length(); m++) {
                    String modelKey = modelKeys.optString(m);
                    JSONArray parts = models.optJSONArray(modelKey);
                    if (parts == null) continue;
                    try {
                        // Arrays shorter than four read their missing slots as 0.
                        day.models.put(Long.parseLong(modelKey), new long[]{
                                parts.optLong(0), parts.optLong(1), parts.optLong(2),
                                parts.optLong(3)
                        });
                    } catch (NumberFormatException ignored) {
                    }
                }
                this.days.put(key, day);
            }
        }
    }

    public static final class Day {
        /** index=本地小时 0-23，值=成功轮落到该小时的 token。 */
        public final long[] hourTokens = new long[24];
        /** modelId → {成功轮数, 失败轮数, token（仅成功轮）, 耗款微元}。 */
        public final Map<Long, long[]> models = new HashMap<>();
    }

    /** 筛选器（流水页的「筛选」弹窗产出）。 */
    public static final class Filter {
        /** 起止（毫秒时间戳，from ≤ startedAt < to）；0/MAX=不限。 */
        public long from, to = Long.MAX_VALUE;
        /** 空=全部角色。 */
        public String characterId = "";
        /** 0=全部模型。 */
        public long modelId;
        /** STATUS_ALL / STATUS_SUCCESS / STATUS_FAILED。 */
        public int status = STATUS_ALL;
        /** request_id 子串（不分大小写）；非空时不看 from/to，其余条件照用。 */
        public String query = "";

        /**
         * True when every field is at its default, so nothing narrows the list.
         */
        public boolean isEmpty() {
            return from == 0L && to == Long.MAX_VALUE && characterId.isEmpty()
                    && modelId == 0L && status == STATUS_ALL && query.isEmpty();
        }

        /**
         * Uses the round's end time. With from at 10:00, a round that started at 9:59 and ran 2
         * minutes is not before the range, yet matches still rejects it for starting before from.
         */
        boolean isBeforeRange(Round item) {
            return query.isEmpty() && from > 0L && item.startedAt + item.durationMs < from;
        }

        boolean matches(Round item) {
            // With a query, only the request id is checked (case-insensitive substring) and
            // from/to are ignored; otherwise from is inclusive and to is exclusive.
            boolean inRange = query.isEmpty()
                    ? (item.startedAt >= from && item.startedAt < to)
                    : item.requestId.toLowerCase(java.util.Locale.ROOT)
                            .contains(query.toLowerCase(java.util.Locale.ROOT));
            if (!inRange) return false;
            if (!characterId.isEmpty() && !characterId.equals(item.characterId)) return false;
            if (modelId != 0L && modelId != item.modelId) return false;
            if (status == STATUS_SUCCESS && !item.success) return false;
            if (status == STATUS_FAILED && item.success) return false;
            return true;
        }
    }

    /** 一页结果 + 是否还有更老的。 */
    public static final class Page {
        public final List<Round> rounds;
        public final boolean hasMore;

        /**
         * hasMore is set only when loadPage found a match beyond a full page.
         */
        Page(List<Round> rounds, boolean hasMore) {
            this.rounds = rounds;
            this.hasMore = hasMore;
        }
    }
}
