/*
 * Keeps a versioned digest of older chat history for each account and character in SQLite, and
 * renders it as text to inject into context. A trigger picks the oldest uncovered messages as a
 * batch, records a prepared job, posts the batch with the current sections to the compact
 * endpoint, and stores the reply as answered. applyStored then writes the new version, its anchors
 * and its facts in one transaction. The RUNNING key set is also checked by rebuild, edits and
 * up-to requests, so only one job runs per account and character. Two single-thread executors run
 * the work off the caller's thread.
 */
package com.daldenia.cn;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * maps, executors, database helper and SharedPreferences below.
 */
final class ContextCompactor {
    /**
     * Name of the SharedPreferences file that holds the server config cache, per-character history
     * budgets, failure streaks, backoff deadlines and the one-time failure notice flags.
     */
    private static final String PREFS = "context_compactor";
    private static final String ENDPOINT = "compact.php";
    /**
     * Stages of the single compact_jobs row per account and character. It is idle between runs and
     * prepared when a batch is about to be posted. It becomes answered once the reply is stored
     * and waiting for applyStored, then returns to idle after a write or a reset.
     */
    private static final String IDLE = "idle";
    private static final String PREPARED = "prepared";
    private static final String ANSWERED = "answered";
    /**
     * line() cuts message text longer than this to its first 600 characters and appends an
     * ellipsis.
     */
    private static final int LINE_MAX = 600;
    /**
     * For ten minutes (600,000 ms) after a run finds nothing to compact, coolingDown reports true;
     * this cooldown is kept only in NOOP_AT memory.
     */
    private static final long NOOP_COOLDOWN_MS = 10 * 60 * 1000L;
    /**
     * Cached config younger than thirty minutes is used without a network call; older cache is
     * used only as a fallback when the request fails.
     */
    private static final long CONFIG_TTL_MS = 30 * 60 * 1000L;
    /**
     * Timeout in milliseconds for the config request.
     */
    private static final int SHORT_TIMEOUT_MS = 30000;
    /**
     * Upper bound on batches compacted by one run call; the lock timeout deadline can stop the
     * loop sooner.
     */
    private static final int MAX_BATCHES_PER_RUN = 6;
    /**
     * Minimum number of user rounds an automatic selectBatch folds, when that many are foldable;
     * forced selection lowers this to one.
     */
    private static final int MIN_BATCH_ROUNDS = 8;

    /**
     * Results of prepareUpTo: started, target inside the kept recent rounds, target already
     * covered, compaction unavailable or target not found, or another job busy.
     */
    static final int UPTO_STARTED = 0;
    static final int UPTO_TOO_RECENT = 1;
    static final int UPTO_ALREADY = 2;
    static final int UPTO_UNAVAILABLE = 3;
    static final int UPTO_BUSY = 4;

    /**
     * Results of editSection: written, refused while a job or lock is active, or summary or
     * section index gone.
     */
    static final int EDIT_OK = 0;
    static final int EDIT_BUSY = 1;
    static final int EDIT_GONE = 2;

    /**
     * Status values for RebuildPlan. A plan needing more than REBUILD_MAX_BATCHES batches is
     * refused with REBUILD_TOO_LONG by planRebuild and with an exception by rebuild.
     */
    static final int REBUILD_OK = 0;
    static final int REBUILD_NONE = 1;
    static final int REBUILD_UNAVAILABLE = 2;
    static final int REBUILD_BUSY = 3;
    static final int REBUILD_TOO_LONG = 4;
    static final int REBUILD_MAX_BATCHES = 40;

    /**
     * pinnedBlock spends at most this many estimated tokens on pinned lines. setPinned refuses a
     * new pin once PIN_MAX pins exist for the account and character.
     */
    static final int PIN_TOKENS_MAX = 1500;
    static final int PIN_MAX = 20;
    /**
     * Passed to AppPrompts.text together with the app.pinned_header key as the default header of
     * the pinned block.
     */
    static final String PINNED_HEADER =
            "【钉住的消息】用户希望你一直记得的原话（时间早于前情提要覆盖的范围，以原文为准）：";

    /**
     * Number shown in the failure notice text that notifyFailures builds.
     */
    static final int FAIL_NOTICE_AFTER = 3;

    /**
     * Trigger names passed to maybeCompactAsync and stored as the job reason. send compacts only
     * past the full history budget. manual and upto skip the cooldown, and upto also needs a
     * target in UPTO_TARGET.
     */
    static final String TRIGGER_SEND = "send";
    static final String TRIGGER_IDLE = "idle";
    static final String TRIGGER_LEAVE = "leave";
    static final String TRIGGER_MANUAL = "manual";
    static final String TRIGGER_UPTO = "upto";

    /**
     * Outcomes that run returns and the worker passes to CompactLock.unlock; failed is also used
     * when run throws.
     */
    static final String OUTCOME_COMPACTED = "compacted";
    static final String OUTCOME_NOOP = "noop";
    static final String OUTCOME_SKIPPED = "skipped";
    static final String OUTCOME_FAILED = "failed";

    /**
     * Parallel arrays: KIND_LABELS[i] is the heading for KINDS[i], and render groups sections in
     * this order. Section.fromJson maps any kind not listed here to unsure.
     */
    static final String[] KINDS = {"relation", "ongoing", "promise", "event", "state", "unsure"};
    static final String[] KIND_LABELS = {"关系与称呼", "正在进行的事", "约定与承诺", "重要事件", "近况与情绪", "待确认"};

    /**
     * Backoff ladder of 2, 5, 15 and 30 minutes, indexed by the failure streak minus one and
     * clamped to the last entry.
     */
    private static final long[] FAIL_BACKOFF_MS = {
            2 * 60 * 1000L, 5 * 60 * 1000L, 15 * 60 * 1000L, 30 * 60 * 1000L
    };
    /**
     * insertVersion deletes versions at or below the new version minus five, so at most five
     * versions remain per account and character.
     */
    private static final int KEEP_VERSIONS = 5;
    // 单批整理材料的字符上限。
    static final int MATERIAL_MAX_CHARS = 140_000;
    /**
     * Time of the last no-op run per account:character key. coolingDown reads it and clearCooldown
     * removes it; it is lost when the process restarts.
     */
    private static final Map<String, Long> NOOP_AT =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Single daemon thread that runs compaction and startup resume one after another, so two runs
     * cannot overlap, even for different characters.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "context-compactor");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Keys of the form userId:characterId for jobs in flight. Compaction and rebuild both add to
     * this set, so they exclude each other per key. Edits, up-to requests and rebuild plans report
     * busy while a key is present.
     */
    private static final java.util.Set<String> RUNNING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Separate daemon thread for rebuilds, so a long rebuild does not queue ahead of ordinary
     * compaction on WORKER.
     */
    private static final java.util.concurrent.ExecutorService REBUILDER =
            java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "context-rebuild");
                thread.setDaemon(true);
                // 后台重建跑在最低优先级。
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    /**
     * Compaction settings sent by the server. Fields keep these defaults when the JSON lacks them,
     * and parseConfig clamps batchMax and lockTimeoutSec.
     */
    static final class Config {
        boolean enabled;
        boolean ready;
        String modelName = "";
        int batchMax = 300;
        int lockTimeoutSec = 90;
        int shortLimit = 600;
        int mediumLimit = 1200;
        int longLimit = 2400;
        int inputMaxCap = 131072;
        // -1：服务器没有下发该字段；0 关；1 开。
        int recallV2 = -1;
    }

    /**
     * One stored summary version. The cover fields bound the messages the digest replaces, and
     * coverCount totals the messages folded into it. edited marks a user edit, and stale is set by
     * markStaleIfCovered.
     */
    static final class Summary {
        int version;
        List<Section> sections = new ArrayList<>();
        String rendered = "";
        int tokens;
        String coverFromId = "";
        String coverToId = "";
        long coverFromTime;
        long coverToTime;
        int coverCount;
        long modelId;
        long createdAt;
        boolean edited;
        boolean stale;

    }

    /**
     * One digest entry. from and to are minute strings in the yyyy-MM-dd HH:mm form that
     * parseMinute reads. The local anchor fields are filled by resolveAnchors before saving and by
     * loadAnchors when reading.
     */
    static final class Section {
        String kind = "unsure";
        String text = "";
        String from = "";
        String to = "";
        boolean locked;
        // 以下是本地推导值，不发给服务器：
        String fromId = "";
        String toId = "";
        long fromTime;
        long toTime;

        /**
         * Serializes only the server-facing fields, as stored in sections_json and sent as
         * previous. A JSON error leaves a partly filled object instead of throwing.
         */
        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("kind", kind).put("text", text).put("from", from).put("to", to);
                // locked 只在为真时写出。
                if (locked) object.put("locked", true);
            } catch (Exception ignored) {
            }
            return object;
        }

        /**
         * A null object yields an empty section of kind unsure. Text is trimmed, so
         * whitespace-only text counts as empty. applyStored and rebuild drop empty sections, while
         * current keeps whatever was stored.
         */
        static Section fromJson(JSONObject object) {
            Section section = new Section();
            if (object == null) return section;
            String kind = object.optString("kind", "unsure");
            section.kind = ContextCompactor.kindIndex(kind) >= 0 ? kind : "unsure";
            section.text = object.optString("text", "").trim();
            section.from = object.optString("from", "");
            section.to = object.optString("to", "");
            section.locked = object.optBoolean("locked", false);
            return section;
        }
    }

    /**
     * messages and lines are parallel and in chat order. foldTokens sums the costs of the chosen
     * messages, and rawTokens sums the costs of every candidate considered.
     */
    static final class Batch {
        final List<ChatStore.Message> messages = new ArrayList<>();
        final List<String> lines = new ArrayList<>();
        int foldTokens;
        int rawTokens;
    }

    private ContextCompactor() {
    }

    /**
     * Creates the helper on first use. The method lock keeps two threads from building separate
     * helpers, and each call returns the helper's writable database.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store.getWritableDatabase();
    }

    private static Store store;

    /**
     * Both tables use IF NOT EXISTS, so calling this from onCreate and from onUpgrade leaves
     * existing data alone.
     */
    private static void createPins(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pins ("
                + "account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                + "message_id TEXT NOT NULL, message_time INTEGER NOT NULL DEFAULT 0, "
                + "pinned_at INTEGER NOT NULL, "
                + "PRIMARY KEY (account, character_id, message_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS facts ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                + "text TEXT NOT NULL, created_at INTEGER NOT NULL, "
                + "used INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Schema version 2. A fresh install runs onCreate, while a version 1 database only gains pins
     * and facts in onUpgrade.
     */
    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            // v2 起有 pins 和 facts 表。
            super(context.getApplicationContext(), "context_summary.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every version is its own row, keyed by account, character and version, so undo can
            // drop the newest and fall back to the one below.
            db.execSQL("CREATE TABLE summaries ("
                    + "account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                    + "version INTEGER NOT NULL, sections_json TEXT NOT NULL, "
                    + "rendered TEXT NOT NULL, tokens INTEGER NOT NULL DEFAULT 0, "
                    + "cover_from_id TEXT NOT NULL DEFAULT '', cover_to_id TEXT NOT NULL DEFAULT '', "
                    + "cover_from_time INTEGER NOT NULL DEFAULT 0, cover_to_time INTEGER NOT NULL DEFAULT 0, "
                    + "cover_count INTEGER NOT NULL DEFAULT 0, model_id INTEGER NOT NULL DEFAULT 0, "
                    + "created_at INTEGER NOT NULL, edited INTEGER NOT NULL DEFAULT 0, "
                    + "stale INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (account, character_id, version))");
            // Anchors are keyed by version and idx, the position of the section in sections_json.
            // They are stored apart from the JSON sent to the server.
            db.execSQL("CREATE TABLE summary_anchors ("
                    + "account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                    + "version INTEGER NOT NULL, idx INTEGER NOT NULL, kind TEXT NOT NULL, "
                    + "from_id TEXT NOT NULL DEFAULT '', to_id TEXT NOT NULL DEFAULT '', "
                    + "from_time INTEGER NOT NULL DEFAULT 0, to_time INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (account, character_id, version, idx))");
            // One job row per account and character. compactBatch replaces it for every batch, and
            // the stage column drives resume after a restart.
            db.execSQL("CREATE TABLE compact_jobs ("
                    + "account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                    + "stage TEXT NOT NULL DEFAULT 'idle', reason TEXT NOT NULL DEFAULT '', "
                    + "request_json TEXT NOT NULL DEFAULT '', response_json TEXT NOT NULL DEFAULT '', "
                    + "batch_from_id TEXT NOT NULL DEFAULT '', batch_from_time INTEGER NOT NULL DEFAULT 0, "
                    + "batch_to_id TEXT NOT NULL DEFAULT '', batch_to_time INTEGER NOT NULL DEFAULT 0, "
                    + "batch_count INTEGER NOT NULL DEFAULT 0, attempts INTEGER NOT NULL DEFAULT 0, "
                    + "next_try_at INTEGER NOT NULL DEFAULT 0, last_error TEXT NOT NULL DEFAULT '', "
                    + "failures INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (account, character_id))");
            createPins(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) createPins(db);
        }
    }

    // ------------------------------------------------------------------
    // 读取
    // ------------------------------------------------------------------

    static Summary current(Context context, String characterId) {
        // Loads the highest version for the current account. Any failure, including unparseable
        // sections_json, returns null, which callers read as no summary yet.
        if (context == null || characterId == null) return null;
        int userId = AuthSession.getUserId(context);
        try (Cursor cursor = db(context).rawQuery(
                "SELECT version, sections_json, rendered, tokens, cover_from_id, cover_to_id, "
                        + "cover_from_time, cover_to_time, cover_count, model_id, created_at, edited, stale "
                        + "FROM summaries WHERE account = ? AND character_id = ? ORDER BY version DESC LIMIT 1",
                new String[]{String.valueOf(userId), characterId})) {
            if (!cursor.moveToFirst()) return null;
            Summary summary = new Summary();
            summary.version = cursor.getInt(0);
            // Sections keep their stored order, which is the idx that loadAnchors uses.
            JSONArray sections = new JSONArray(cursor.getString(1));
            for (int i = 0; i < sections.length(); i++) {
                summary.sections.add(Section.fromJson(sections.optJSONObject(i)));
            }
            summary.rendered = cursor.getString(2);
            summary.tokens = cursor.getInt(3);
            summary.coverFromId = cursor.getString(4);
            summary.coverToId = cursor.getString(5);
            summary.coverFromTime = cursor.getLong(6);
            summary.coverToTime = cursor.getLong(7);
            summary.coverCount = cursor.getInt(8);
            summary.modelId = cursor.getLong(9);
            summary.createdAt = cursor.getLong(10);
            summary.edited = cursor.getInt(11) == 1;
            summary.stale = cursor.getInt(12) == 1;
            // Anchors are read after the sections exist because each anchor is placed by index
            // into that list.
            loadAnchors(context, userId, characterId, summary);
            return summary;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void loadAnchors(Context context, int userId, String characterId, Summary summary) {
        try (Cursor cursor = db(context).rawQuery(
                "SELECT idx, from_id, to_id, from_time, to_time FROM summary_anchors "
                        + "WHERE account = ? AND character_id = ? AND version = ? ORDER BY idx",
                new String[]{String.valueOf(userId), characterId, String.valueOf(summary.version)})) {
            while (cursor.moveToNext()) {
                int index = cursor.getInt(0);
                // Rows whose idx has no matching section are skipped.
                if (index < 0 || index >= summary.sections.size()) continue;
                Section section = summary.sections.get(index);
                section.fromId = cursor.getString(1);
                section.toId = cursor.getString(2);
                section.fromTime = cursor.getLong(3);
                section.toTime = cursor.getLong(4);
            }
        }
    }

    /**
     * Counts stored versions, which pruning keeps to at most KEEP_VERSIONS; errors count as zero.
     */
    static int versionCount(Context context, String characterId) {
        try (Cursor cursor = db(context).rawQuery(
                "SELECT COUNT(*) FROM summaries WHERE account = ? AND character_id = ?",
                new String[]{String.valueOf(AuthSession.getUserId(context)), characterId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static boolean isRunning(Context context, String characterId) {
        // Reports only in-memory state: a compaction or rebuild in this process for the current
        // account.
        return RUNNING.contains(AuthSession.getUserId(context) + ":" + characterId);
    }

    // 注入到上下文里的前情提要文本，按 KINDS 的顺序分组。
    static String render(Summary summary) {
        // A missing or empty summary renders as an empty string. The header states the covered
        // date range and count. Each kind then gets its label once, followed by one bullet per
        // non-empty section in list order, tagged with the month-day part of its to time, or of
        // its from time when to is empty.
        if (summary == null || summary.sections.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        out.append("【前情提要】更早的聊天已整理如下（覆盖 ")
                .append(day(summary.coverFromTime)).append(" 至 ")
                .append(day(summary.coverToTime)).append("，共 ")
                .append(summary.coverCount).append(" 条）。这些原文已不在上下文里，需要细节时可以检索记忆。");
        // The outer loop over KINDS fixes the group order regardless of how sections are ordered.
        for (int i = 0; i < KINDS.length; i++) {
            boolean head = false;
            for (Section section : summary.sections) {
                if (!KINDS[i].equals(section.kind) || section.text.isEmpty()) continue;
                if (!head) {
                    out.append('\n').append(KIND_LABELS[i]).append('：');
                    head = true;
                }
                out.append("\n- ").append(section.text);
                // shortDay returns an empty string for malformed minute strings, and then no date
                // tag is appended.
                String day = shortDay(section.to.isEmpty() ? section.from : section.to);
                if (!day.isEmpty()) out.append('（').append(day).append('）');
            }
        }
        return out.toString();
    }

    // 发送时记下"本轮历史占了多少 token"，整理任务读它判断什么时候该折叠。
    static void recordHistoryBudget(Context context, String characterId, int tokens) {
        // Null inputs and non-positive counts are ignored, so a value stored here is always
        // positive.
        if (context == null || characterId == null || tokens <= 0) return;
        prefs(context).edit().putInt("h:" + AuthSession.getUserId(context) + ":" + characterId, tokens).apply();
    }

    static int historyBudget(Context context, String characterId, ContextBudget.Settings settings) {
        // Key is h:userId:characterId; zero means nothing has been recorded for this pair.
        int stored = prefs(context).getInt("h:" + AuthSession.getUserId(context) + ":" + characterId, 0);
        // Example of the fallback: inputMax 8000 gives 4000, while inputMax 3000 gives 1500, which
        // is raised to 2048.
        if (stored > 0) return stored;
        // 没有记录时按输入预算的一半算，且不低于 2048。
        return Math.max(2048, settings.inputMax / 2);
    }

    // ------------------------------------------------------------------
    // 触发：后台整理
    // ------------------------------------------------------------------

    static void maybeCompactAsync(Context context, String characterId, String trigger) {
        // Blank character ids are ignored. The work runs on WORKER with the application context,
        // so the caller's context is not held.
        if (context == null || characterId == null || characterId.isEmpty()) return;
        Context appContext = context.getApplicationContext();
        String key = AuthSession.getUserId(appContext) + ":" + characterId;
        // 同一账户同一角色同时只跑一个整理任务。
        if (!RUNNING.add(key)) return;
        // outcome starts as failed, so an exception reaches CompactLock.unlock as failed. The
        // finally block frees the RUNNING key and calls unlock on every path, including early
        // skips inside run.
        WORKER.execute(() -> {
            String outcome = OUTCOME_FAILED;
            try {
                outcome = run(appContext, characterId, trigger);
            } catch (Exception error) {
                NetworkMonitor.error(characterId, "整理前情提要失败", String.valueOf(error.getMessage()));
                // An empty error code gives the streak-based backoff rather than the longest step.
                recordFailure(appContext, characterId, "");
            } finally {
                RUNNING.remove(key);
                CompactLock.unlock(appContext, characterId, outcome);
            }
        });
    }

    // 冷却按账户 + 角色区分。
    private static String coolKey(Context context, String characterId) {
        return AuthSession.getUserId(context) + ":" + characterId;
    }

    /**
     * True while a no-op mark in NOOP_AT is under ten minutes old, or while a persisted fail_until
     * deadline is still ahead; null inputs give false.
     */
    static boolean coolingDown(Context context, String characterId) {
        if (context == null || characterId == null) return false;
        Context appContext = context.getApplicationContext();
        String key = coolKey(appContext, characterId);
        long now = System.currentTimeMillis();
        Long noop = NOOP_AT.get(key);
        if (noop != null && now - noop < NOOP_COOLDOWN_MS) return true;
        return prefs(appContext).getLong("fail_until:" + key, 0) > now;
    }

    // 没有需要整理的内容不算失败，只在内存里做一次短暂冷却。
    private static void recordNoop(Context context, String characterId) {
        NOOP_AT.put(coolKey(context, characterId), System.currentTimeMillis());
    }

    /**
     * Each failure raises the persisted streak and sets fail_until. For example, the first failure
     * waits 2 minutes, the third 15 (index 2), and the fifth and later 30 (index clamped to 3).
     * compact_no_funds jumps straight to 30 minutes. The streak survives restarts until
     * clearCooldown.
     */
    private static void recordFailure(Context context, String characterId, String errorCode) {
        String key = coolKey(context, characterId);
        SharedPreferences preferences = prefs(context);
        int streak = preferences.getInt("fail_streak:" + key, 0) + 1;
        // 余额不足时直接退避到最长档。
        int level = "compact_no_funds".equals(errorCode) ? FAIL_BACKOFF_MS.length - 1
                : Math.min(streak - 1, FAIL_BACKOFF_MS.length - 1);
        preferences.edit()
                .putInt("fail_streak:" + key, streak)
                .putLong("fail_until:" + key, System.currentTimeMillis() + FAIL_BACKOFF_MS[level])
                .apply();
    }

    /**
     * run calls this after every successful batch, so one success clears both the no-op mark and
     * the failure streak.
     */
    private static void clearCooldown(Context context, String characterId) {
        String key = coolKey(context, characterId);
        NOOP_AT.remove(key);
        prefs(context).edit().remove("fail_streak:" + key).remove("fail_until:" + key).apply();
    }

    /**
     * Returns the character's model id, or 0 when the character is absent or CharacterStore
     * throws; selectBatch passes it to TokenEstimator.calibrated.
     */
    static long characterModelId(Context context, String characterId) {
        try {
            for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
                if (characterId.equals(summary.id)) return summary.modelId;
            }
        } catch (RuntimeException ignored) {
        }
        return 0;
    }

    // 启动时恢复：已拿到回复但还没写入的整理任务补写进去，其余未完成的重置。
    static void resumePendingAsync(Context context) {
        Context appContext = context.getApplicationContext();
        // Runs on WORKER, so resume is ordered with any compaction queued after it.
        WORKER.execute(() -> {
            config(appContext);
            int userId = AuthSession.getUserId(appContext);
            List<String> characters = new ArrayList<>();
            try (Cursor cursor = db(appContext).rawQuery(
                    "SELECT character_id, stage FROM compact_jobs WHERE account = ? AND stage != ?",
                    new String[]{String.valueOf(userId), IDLE})) {
                while (cursor.moveToNext()) {
                    // A prepared job never received a reply, so it is reset to idle. Answered ids
                    // are collected and applied only after the cursor closes.
                    if (!ANSWERED.equals(cursor.getString(1))) {
                        resetJob(appContext, userId, cursor.getString(0), "");
                        continue;
                    }
                    characters.add(cursor.getString(0));
                }
            } catch (Exception ignored) {
                // A query failure ends the resume without applying anything.
                return;
            }
            for (String characterId : characters) {
                try {
                    applyStored(appContext, userId, characterId);
                } catch (Exception error) {
                    // A reply that cannot be applied is dropped, and its error is kept in
                    // last_error.
                    resetJob(appContext, userId, characterId, String.valueOf(error.getMessage()));
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // 整理
    // ------------------------------------------------------------------

    // 返回值交给 CompactLock.unlock，作为这次整理的结果。
    private static String run(Context context, String characterId, String trigger) throws Exception {
        // Guards run in this order: automatic mode, enabled and ready config, a signed-in account,
        // then the cooldown for unforced triggers. Each failing guard returns skipped without
        // taking the lock.
        ContextBudget.Settings settings = ContextBudget.forCharacter(context, characterId);
        if (!settings.auto()) return OUTCOME_SKIPPED;
        Config config = config(context);
        if (config == null || !config.enabled || !config.ready) return OUTCOME_SKIPPED;
        int userId = AuthSession.getUserId(context);
        if (userId <= 0) return OUTCOME_SKIPPED;
        // 手动和"整理到这里"不受冷却限制。
        boolean forced = TRIGGER_MANUAL.equals(trigger) || TRIGGER_UPTO.equals(trigger);
        if (!forced && coolingDown(context, characterId)) return OUTCOME_SKIPPED;

        // 上一轮已经拿到回复但没写进去的，先补写；写不进去就丢弃。
        if (ANSWERED.equals(jobStage(context, userId, characterId))) {
            try {
                applyStored(context, userId, characterId);
            } catch (Exception error) {
                resetJob(context, userId, characterId, String.valueOf(error.getMessage()));
                NetworkMonitor.error(characterId, "上次的整理结果写不进去，已丢弃",
                        String.valueOf(error.getMessage()));
            }
        }

        // send compacts only when pending tokens exceed the whole history budget; other triggers
        // use ContextBudget.SOFT_TRIGGER as the fraction.
        int budget = historyBudget(context, characterId, settings);
        float threshold = TRIGGER_SEND.equals(trigger) ? 1.0f : ContextBudget.SOFT_TRIGGER;
        String characterName = characterName(context, characterId);
        // The up-to target is removed as it is read, so each request is served by one run; an upto
        // trigger without a target is skipped.
        String uptoId = TRIGGER_UPTO.equals(trigger)
                ? UPTO_TARGET.remove(userId + ":" + characterId) : null;
        if (TRIGGER_UPTO.equals(trigger) && uptoId == null) return OUTCOME_SKIPPED;
        Batch batch = uptoId != null
                ? selectUpTo(context, characterId, settings, config.batchMax, uptoId, characterName)
                : selectBatch(context, characterId, settings, budget, threshold, config.batchMax, forced, characterName);
        // When there is no batch, only unforced runs start the ten-minute no-op cooldown.
        if (batch == null) {
            if (!forced) recordNoop(context, characterId);
            NetworkMonitor.step(characterId, "上下文：检查过，暂时没有需要整理的原文");
            return OUTCOME_NOOP;
        }

        // The lock is taken only once a batch exists, using the timeout and the first batch's
        // message count.
        CompactLock.lock(context, characterId,
                config.lockTimeoutSec * 1000L, batch.messages.size());
        // 一次触发可以连续整理多批，但受批数和锁超时限制。
        long deadline = System.currentTimeMillis() + config.lockTimeoutSec * 1000L;
        int done = 0;
        // Later batches pass ignoreThreshold false, so a manual run continues only while pending
        // tokens still exceed the threshold. An up-to run repeats selectUpTo until the target
        // falls inside the cover and no batch is left.
        while (batch != null && done < MAX_BATCHES_PER_RUN && System.currentTimeMillis() < deadline) {
            if (!compactBatch(context, userId, characterId, characterName, settings,
                    config, batch, trigger)) {
                // A failed batch ends the run, but earlier successes still count as compacted.
                return done > 0 ? OUTCOME_COMPACTED : OUTCOME_FAILED;
            }
            done++;
            clearCooldown(context, characterId);
            batch = uptoId != null
                    ? selectUpTo(context, characterId, settings, config.batchMax, uptoId, characterName)
                    : selectBatch(context, characterId, settings, budget, threshold,
                    config.batchMax, false, characterName);
        }
        return OUTCOME_COMPACTED;
    }

    // ------------------------------------------------------------------
    // 用户指定"整理到这条为止"
    // ------------------------------------------------------------------

    private static final Map<String, String> UPTO_TARGET =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Folds history through messageId. It reads only the cached config, so no network request is
     * made here. Checks run in order: availability, busy, target found, target not yet covered,
     * then a dry selectUpTo with no batch cap. A null result there means the target lies within
     * the recent rounds kept raw.
     */
    static int prepareUpTo(Context context, String characterId, String messageId) {
        Context appContext = context.getApplicationContext();
        ContextBudget.Settings settings = ContextBudget.forCharacter(appContext, characterId);
        Config config = cachedConfig(appContext);
        if (!settings.auto() || config == null || !config.enabled || !config.ready) {
            return UPTO_UNAVAILABLE;
        }
        int userId = AuthSession.getUserId(appContext);
        if (userId <= 0) return UPTO_UNAVAILABLE;
        if (RUNNING.contains(userId + ":" + characterId)
                || CompactLock.isLocked(appContext, characterId)) return UPTO_BUSY;

        Summary summary = current(appContext, characterId);
        ChatStore.Message target = null;
        for (ChatStore.Message message : ChatStore.getMessages(appContext, characterId)) {
            if (message.id.equals(messageId)) {
                target = message;
                break;
            }
        }
        // A message id that is not in the current history is reported as unavailable.
        if (target == null) return UPTO_UNAVAILABLE;
        // 已经在摘要覆盖范围里了。
        if (summary != null && target.timestamp <= summary.coverToTime) return UPTO_ALREADY;

        Batch batch = selectUpTo(appContext, characterId, settings, Integer.MAX_VALUE,
                messageId, characterName(appContext, characterId));
        if (batch == null) return UPTO_TOO_RECENT;

        // The target must be in UPTO_TARGET before the task starts, because run takes it from
        // there.
        UPTO_TARGET.put(userId + ":" + characterId, messageId);
        maybeCompactAsync(appContext, characterId, TRIGGER_UPTO);
        return UPTO_STARTED;
    }

    /**
     * A query error counts as not pinned.
     */
    static boolean isPinned(Context context, String characterId, String messageId) {
        try (Cursor cursor = db(context).rawQuery(
                "SELECT 1 FROM pins WHERE account = ? AND character_id = ? AND message_id = ?",
                new String[]{String.valueOf(AuthSession.getUserId(context)), characterId, messageId})) {
            return cursor.moveToFirst();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A query error counts as zero pins.
     */
    static int pinCount(Context context, String characterId) {
        try (Cursor cursor = db(context).rawQuery(
                "SELECT COUNT(*) FROM pins WHERE account = ? AND character_id = ?",
                new String[]{String.valueOf(AuthSession.getUserId(context)), characterId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Unpinning deletes the row and returns true even when nothing was pinned. Pinning an already
     * pinned message returns true without writing. A new pin is refused with false once PIN_MAX
     * pins exist. message_time is stored so pinnedIds can order pins by chat time.
     */
    static boolean setPinned(Context context, String characterId,
                              ChatStore.Message message, boolean pinned) {
        if (message == null || characterId == null) return false;
        String[] key = {String.valueOf(AuthSession.getUserId(context)), characterId, message.id};
        if (!pinned) {
            db(context).delete("pins", "account = ? AND character_id = ? AND message_id = ?", key);
            return true;
        }
        if (isPinned(context, characterId, message.id)) return true;
        if (pinCount(context, characterId) >= PIN_MAX) return false;
        ContentValues values = new ContentValues();
        values.put("account", AuthSession.getUserId(context));
        values.put("character_id", characterId);
        values.put("message_id", message.id);
        values.put("message_time", message.timestamp);
        values.put("pinned_at", System.currentTimeMillis());
        db(context).insertWithOnConflict("pins", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return true;
    }

    // 钉住的消息 id，按消息时间排序。
    static List<String> pinnedIds(Context context, String characterId) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery(
                "SELECT message_id FROM pins WHERE account = ? AND character_id = ? ORDER BY message_time",
                new String[]{String.valueOf(AuthSession.getUserId(context)), characterId})) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        } catch (Exception ignored) {
        }
        return ids;
    }

    // 钉住消息的注入块：只收录不晚于 summaryCoverToTime 的消息。
    static String pinnedBlock(Context context, String characterId,
                              List<ChatStore.Message> history, long summaryCoverToTime) {
        List<String> ids = pinnedIds(context, characterId);
        if (ids.isEmpty() || history == null) return "";
        // When history has duplicate ids, the later message wins.
        java.util.Map<String, ChatStore.Message> byId = new java.util.HashMap<>();
        for (ChatStore.Message message : history) byId.put(message.id, message);
        String name = characterName(context.getApplicationContext(), characterId);
        List<String> lines = new ArrayList<>();
        for (String id : ids) {
            ChatStore.Message message = byId.get(id);
            // Pins that are not in history, or are newer than the cover end, are left out.
            if (message == null || message.timestamp > summaryCoverToTime) continue;
            String line = line(message, name);
            if (line != null) lines.add(line);
        }
        // 从最后一条往前累计，超过 PIN_TOKENS_MAX 时更早的不再收录。
        int budget = PIN_TOKENS_MAX;
        // keepFrom marks the first kept line. Example with budget 1500 and lines costing 400, 700
        // and 600 from oldest: 600 leaves 900 (keepFrom 2), 700 leaves 200 (keepFrom 1), and 400
        // does not fit, so the last two lines are kept. The walk stops at the first line that does
        // not fit, so no earlier, smaller line is added.
        int keepFrom = lines.size();
        for (int i = lines.size(); i > 0; i--) {
            int cost = TokenEstimator.estimateMessage(lines.get(i - 1));
            if (budget - cost < 0) break;
            budget -= cost;
            keepFrom = i - 1;
        }
        // Also reached when the newest line alone exceeds the budget.
        if (keepFrom >= lines.size()) return "";
        StringBuilder block = new StringBuilder(AppPrompts.text("app.pinned_header",
                PINNED_HEADER));
        for (int i = keepFrom; i < lines.size(); i++) block.append('\n').append(lines.get(i));
        return block.toString();
    }

    // ------------------------------------------------------------------
    // 事实
    // ------------------------------------------------------------------

    static final int FACTS_PER_BATCH = 12;
    /**
     * FACTS_PER_BATCH caps the facts stored from one reply. FACTS_KEEP is how many applyStored
     * leaves per account and character, keeping the highest ids.
     */
    static final int FACTS_KEEP = 60;

    /**
     * A fact row; a higher id means a later insert.
     */
    static final class Fact {
        long id;
        String text = "";
        long createdAt;
    }

    // 取出还没用过的事实，并标记为已用。
    static List<Fact> takeFacts(Context context, String characterId, int limit) {
        List<Fact> facts = new ArrayList<>();
        int userId = AuthSession.getUserId(context);
        // limit is raised to at least 1, and facts come oldest first.
        try (Cursor cursor = db(context).rawQuery(
                "SELECT id, text, created_at FROM facts "
                        + "WHERE account = ? AND character_id = ? AND used = 0 "
                        + "ORDER BY id LIMIT " + Math.max(1, limit),
                new String[]{String.valueOf(userId), characterId})) {
            while (cursor.moveToNext()) {
                Fact fact = new Fact();
                fact.id = cursor.getLong(0);
                fact.text = cursor.getString(1);
                fact.createdAt = cursor.getLong(2);
                facts.add(fact);
            }
        } catch (Exception ignored) {
            // On a query error nothing is marked used, and the facts read so far are returned.
            return facts;
        }
        // Each row is marked used by its own statement after the cursor closes, outside a
        // transaction.
        for (Fact fact : facts) {
            db(context).execSQL("UPDATE facts SET used = 1 WHERE id = ?", new Object[]{fact.id});
        }
        return facts;
    }

    // ------------------------------------------------------------------
    // 用户编辑 / 撤销
    // ------------------------------------------------------------------

    static int editSection(Context context, String characterId, int index,
                           String text, Boolean locked, boolean remove) {
        // Never changes a stored version. It copies the current sections into version + 1, applies
        // the change at one index, and saves the copy with edited set. A signed-out account or a
        // bad index gives EDIT_GONE, and a running job or held lock gives EDIT_BUSY.
        int userId = AuthSession.getUserId(context);
        if (userId <= 0) return EDIT_GONE;
        if (RUNNING.contains(userId + ":" + characterId)
                || CompactLock.isLocked(context, characterId)) return EDIT_BUSY;
        Summary summary = current(context, characterId);
        if (summary == null || index < 0 || index >= summary.sections.size()) return EDIT_GONE;

        Summary next = new Summary();
        next.version = summary.version + 1;
        for (int i = 0; i < summary.sections.size(); i++) {
            Section old = summary.sections.get(i);
            // remove drops the section at index, so later sections shift down one place in the new
            // version.
            if (i == index && remove) continue;
            Section copy = new Section();
            copy.kind = old.kind;
            copy.text = old.text;
            copy.from = old.from;
            copy.to = old.to;
            copy.locked = old.locked;
            copy.fromId = old.fromId;
            copy.toId = old.toId;
            copy.fromTime = old.fromTime;
            copy.toTime = old.toTime;
            if (i == index) {
                // Blank text keeps the old text. New text is trimmed and its newlines become
                // spaces, so the rendered bullet stays on one line.
                if (text != null && !text.trim().isEmpty()) copy.text = text.trim().replace('\n', ' ');
                // A null locked leaves the flag unchanged.
                if (locked != null) copy.locked = locked;
            }
            next.sections.add(copy);
        }
        next.coverFromId = summary.coverFromId;
        next.coverToId = summary.coverToId;
        next.coverFromTime = summary.coverFromTime;
        next.coverToTime = summary.coverToTime;
        next.coverCount = summary.coverCount;
        next.modelId = summary.modelId;
        next.createdAt = System.currentTimeMillis();
        next.edited = true;
        // The stale flag carries over because the cover range is unchanged.
        next.stale = summary.stale;
        next.rendered = render(next);
        // Rendering and the token estimate are redone so rendered and tokens match the edited
        // sections.
        next.tokens = TokenEstimator.estimate(next.rendered);

        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            insertVersion(db, userId, characterId, next);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return EDIT_OK;
    }

    /**
     * Deletes the newest version and its anchors so the one below becomes current; returns false
     * only when no summary exists. After pruning, at most four earlier versions remain to fall
     * back to.
     */
    static boolean undo(Context context, String characterId) {
        Summary summary = current(context, characterId);
        if (summary == null) return false;
        String[] key = {String.valueOf(AuthSession.getUserId(context)), characterId, String.valueOf(summary.version)};
        db(context).delete("summaries", "account = ? AND character_id = ? AND version = ?", key);
        db(context).delete("summary_anchors", "account = ? AND character_id = ? AND version = ?", key);
        return true;
    }

    /**
     * Removes every stored row for this character under the current account, including pins and
     * facts. Cooldowns and budgets in SharedPreferences stay.
     */
    static void clear(Context context, String characterId) {
        String[] key = {String.valueOf(AuthSession.getUserId(context)), characterId};
        db(context).delete("summaries", "account = ? AND character_id = ?", key);
        db(context).delete("summary_anchors", "account = ? AND character_id = ?", key);
        db(context).delete("compact_jobs", "account = ? AND character_id = ?", key);
        db(context).delete("pins", "account = ? AND character_id = ?", key);
        db(context).delete("facts", "account = ? AND character_id = ?", key);
    }

    // ------------------------------------------------------------------
    // 选取
    // ------------------------------------------------------------------

    // 从摘要覆盖范围之后的消息里选出下一批；未超过阈值（且不是强制）时返回 null。
    static Batch selectBatch(Context context, String characterId,
                             ContextBudget.Settings settings, int historyTokens,
                             float triggerRatio, int batchMax, boolean ignoreThreshold,
                             String characterName) {
        // Finds where the cover ends in chat order: the index after the message matching
        // coverToId, or else the first message later than coverToTime. If neither is found, every
        // message counts as covered and nothing is pending.
        List<ChatStore.Message> history = ChatStore.getMessages(context, characterId);
        Summary summary = current(context, characterId);
        int coveredEnd = 0;
        if (summary != null) {
            coveredEnd = history.size();
            for (int i = 0; i < history.size(); i++) {
                ChatStore.Message message = history.get(i);
                if (message.id.equals(summary.coverToId)) {
                    coveredEnd = i + 1;
                    break;
                }
                if (message.timestamp > summary.coverToTime) {
                    coveredEnd = i;
                    break;
                }
            }
        }
        List<ChatStore.Message> pool = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        List<Integer> costs = new ArrayList<>();
        List<Boolean> rounds = new ArrayList<>();
        long modelId = characterModelId(context, characterId);
        // Pending candidates are every lineable message after the cover end. Their costs use the
        // calibrated estimate for the character's model.
        for (int i = coveredEnd; i < history.size(); i++) {
            ChatStore.Message message = history.get(i);
            String line = line(message, characterName);
            if (line == null) continue;
            pool.add(message);
            lines.add(line);
            costs.add(TokenEstimator.calibrated(context, modelId, TokenEstimator.estimateMessage(line)));
            // An outgoing message marks a user turn; foldCount uses these flags to find round
            // starts.
            rounds.add("outgoing".equals(message.direction));
        }
        int pending = 0;
        for (int cost : costs) pending += cost;
        // Example: historyTokens 4000 with ratio 1.0 needs more than 4000 pending tokens; exactly
        // 4000 returns null.
        if (!ignoreThreshold && pending <= historyTokens * triggerRatio) return null;
        // 折叠到剩余不超过历史预算的 0.6；手动整理不设水位。
        int foldReserve = ignoreThreshold ? 0 : Math.round(historyTokens * ContextBudget.FOLD_TARGET);
        // foldCount picks whole rounds from the oldest while keeping settings.minRawRounds recent
        // rounds, then capByChars trims to the material size. Forced runs need only one round
        // instead of MIN_BATCH_ROUNDS.
        int count = capByChars(lines, foldCount(costs, rounds, foldReserve,
                settings.minRawRounds, ignoreThreshold ? 1 : MIN_BATCH_ROUNDS, batchMax), MATERIAL_MAX_CHARS);
        // Zero means nothing may be folded, for example when every pending round is among the kept
        // recent rounds.
        if (count <= 0) return null;
        Batch batch = new Batch();
        batch.rawTokens = pending;
        for (int i = 0; i < count; i++) {
            batch.messages.add(pool.get(i));
            batch.lines.add(lines.get(i));
            batch.foldTokens += costs.get(i);
        }
        return batch;
    }

    // 从摘要覆盖范围之后的消息里，选出直到 upToId 为止的一批。
    static Batch selectUpTo(Context context, String characterId,
                            ContextBudget.Settings settings, int batchMax, String upToId,
                            String characterName) {
        // Unlike selectBatch, this skips covered messages by time alone, uses uncalibrated
        // estimates and applies no token threshold. The batch ends at the target, clipped by the
        // kept rounds, batchMax and the character cap.
        List<ChatStore.Message> history = ChatStore.getMessages(context, characterId);
        Summary summary = current(context, characterId);
        List<ChatStore.Message> pool = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        List<Integer> costs = new ArrayList<>();
        List<Boolean> rounds = new ArrayList<>();
        // Stays -1 when the target is not among the uncovered messages; upToCount then returns 0
        // and this method returns null. It also stays -1 when the target is the first uncovered
        // message and has no line.
        int upTo = -1;
        for (ChatStore.Message message : history) {
            if (summary != null && message.timestamp <= summary.coverToTime) continue;
            String line = line(message, characterName);
            if (line == null) {
                if (!message.id.equals(upToId)) continue;
                // 目标消息本身不成行时，截止到它之前的最后一条。
                upTo = pool.size() - 1;
            } else {
                pool.add(message);
                lines.add(line);
                costs.add(TokenEstimator.estimateMessage(line));
                rounds.add("outgoing".equals(message.direction));
                if (!message.id.equals(upToId)) continue;
                upTo = pool.size() - 1;
            }
        }
        int kept = capByChars(lines,
                upToCount(costs, rounds, upTo, settings.minRawRounds, batchMax), MATERIAL_MAX_CHARS);
        if (kept <= 0) return null;
        Batch batch = new Batch();
        // rawTokens counts every uncovered line, including those after the target.
        for (int cost : costs) batch.rawTokens += cost;
        for (int i = 0; i < kept; i++) {
            batch.messages.add(pool.get(i));
            batch.lines.add(lines.get(i));
            batch.foldTokens += costs.get(i);
        }
        return batch;
    }

    // 按字符数截断条数：超出 maxChars 时只取之前的，至少保留一条。
    static int capByChars(List<String> lines, int count, int maxChars) {
        // Counts characters plus one newline per line, matching how compactBatch joins lines.
        // Example: three 99-character lines against a limit of 250 give running totals 100, 200
        // and 300, so 2 is returned. A first line over the limit still returns 1, and a count
        // within the limit is returned unchanged.
        int bytes = 0;
        for (int i = 0; i < count && i < lines.size(); i++) {
            bytes += lines.get(i).length() + 1;
            if (bytes > maxChars) return Math.max(1, i);
        }
        return count;
    }

    // 折叠到 upTo（含）为止，但不越过 foldCount 保留的最后几轮，也不超过 batchMax。
    static int upToCount(List<Integer> costs, List<Boolean> rounds, int upTo, int lastKept, int batchMax) {
        // Example: a target at index 9 allows 10 messages. If foldCount, with no watermark and the
        // kept rounds, returns 7 and batchMax is 300, the result is 7. An out-of-range index gives
        // 0.
        if (upTo < 0 || upTo >= costs.size()) return 0;
        return Math.max(0, Math.min(Math.min(upTo + 1,
                foldCount(costs, rounds, 0, lastKept, 1, Integer.MAX_VALUE)), batchMax));
    }

    // 按用户轮次从最早处折叠，保留最后 lastKept 轮；折叠到剩余 token 不超过 watermark
    // 且至少 minFold 轮为止。返回要折叠的条数。
    static int foldCount(List<Integer> costs, List<Boolean> rounds, int watermark,
                         int lastKept, int minFold, int batchMax) {
        // Splits the list into user rounds, each starting at an outgoing message that follows a
        // non-outgoing one, and folds whole rounds from the oldest. Example: flags T,F,T,F,F,T,F
        // at cost 10 each give starts 0, 2 and 5. With lastKept 1, two rounds are foldable.
        // Watermark 25 removes round one (70 to 50) and round two (50 to 20), so 5 messages are
        // returned.
        int total = costs.size();
        if (total == 0) return 0;
        List<Integer> roundStarts = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            // Consecutive outgoing messages stay in one round.
            if (rounds.get(i) && (i == 0 || !rounds.get(i - 1))) roundStarts.add(i);
        }
        // 第一轮总是从下标 0 开始；没有用户轮时整段算作一轮。
        if (roundStarts.isEmpty()) roundStarts.add(0);
        else roundStarts.set(0, 0);
        // No round is foldable when lastKept is at least the number of rounds.
        int foldable = roundStarts.size() - Math.max(0, lastKept);
        if (foldable <= 0) return 0;
        int remaining = 0;
        for (int cost : costs) remaining += cost;
        int folded = 0;
        // Folding continues while the tokens left exceed the watermark, or until minFold rounds
        // are folded, but it never reaches the kept rounds.
        while (folded < foldable && (remaining > watermark || folded < Math.min(minFold, foldable))) {
            int start = roundStarts.get(folded);
            int end = folded + 1 < roundStarts.size() ? roundStarts.get(folded + 1) : total;
            for (int i = start; i < end; i++) remaining -= costs.get(i);
            folded++;
        }
        if (folded == 0) return 0;
        // The count ends at the start of the first unfolded round, or at the end of the list when
        // every round folds.
        int count = folded < roundStarts.size() ? roundStarts.get(folded) : total;
        // 超过 batchMax 时退到不超过它的最后一个轮次起点。
        if (batchMax > 0 && count > batchMax) {
            int capped = 0;
            // Example: starts 0, 2 and 5 with batchMax 4 give 2. When no start other than 0 fits,
            // batchMax itself is returned and the cut may fall inside a round.
            for (int start : roundStarts) if (start > 0 && start <= batchMax) capped = start;
            return capped > 0 ? capped : batchMax;
        }
        return count;
    }

    // 把一条消息转成整理材料里的一行；系统消息和空内容返回 null。
    static String line(ChatStore.Message message, String characterName) {
        // Produces "[yyyy-MM-dd HH:mm] speaker：text". System messages and blank content return
        // null, and every selector skips them.
        if (message == null || "system".equals(message.direction)) return null;
        String content;
        if ("text".equals(message.type)) {
            content = message.content;
        } else if ("voice".equals(message.type)) {
            // A voice message with a blank transcript becomes a placeholder instead of being
            // dropped.
            content = message.transcript != null && !message.transcript.trim().isEmpty()
                    ? message.transcript : "[语音]";
        } else if ("image".equals(message.type)) {
            content = "[图片]";
        } else if ("red_packet".equals(message.type)) {
            content = RedPackets.historyText(message);
        } else if ("gift".equals(message.type)) {
            content = Gifts.historyText(message);
        } else {
            // Other types become their type name in brackets, so they still appear in the
            // material.
            content = "[" + message.type + "]";
        }
        if (content == null || content.trim().isEmpty()) return null;
        String text = content.trim().replace('\n', ' ');
        if (text.length() > LINE_MAX) text = text.substring(0, LINE_MAX) + "…";
        String speaker;
        if ("outgoing".equals(message.direction)) {
            speaker = "用户";
        } else {
            // Any message that is not outgoing is attributed to the character, with a generic
            // label when the name is blank.
            speaker = characterName == null || characterName.isEmpty() ? "角色" : characterName;
        }
        return "[" + minute(message.timestamp) + "] " + speaker + "：" + text;
    }

    // 发送一批去整理：先把任务记成 prepared，拿到回复记成 answered，再写入摘要。
    private static boolean compactBatch(Context context, int userId, String characterId, String characterName,
                                        ContextBudget.Settings settings, Config config, Batch batch,
                                        String trigger) throws Exception {
        // Sends one batch. The job row is written as prepared before the post, so after a crash
        // resumePendingAsync only resets it. The reply is stored as answered before applying, so a
        // crash before the write can be completed on resume. Returns false after recording the
        // failure and the backoff.
        Summary summary = current(context, characterId);
        // The current sections are sent as previous, and applyStored replaces them wholesale with
        // the sections in the reply.
        JSONArray previous = new JSONArray();
        if (summary != null) {
            for (Section section : summary.sections) previous.put(section.toJson());
        }
        StringBuilder messages = new StringBuilder();
        for (String line : batch.lines) messages.append(line).append('\n');
        JSONObject request = new JSONObject()
                .put("session_token", AuthSession.getSessionToken(context))
                .put("action", "compact")
                .put("character_id", characterId)
                .put("request_id", UUID.randomUUID().toString())
                .put("character_name", characterName)
                .put("now", minute(System.currentTimeMillis()))
                .put("length", settings.summaryLength)
                .put("previous", previous)
                .put("messages", messages.toString().trim())
                .put("count", batch.messages.size());
        // Both selectors return null rather than an empty batch, so first and last exist.
        ChatStore.Message first = batch.messages.get(0);
        ChatStore.Message last = batch.messages.get(batch.messages.size() - 1);
        ContentValues job = new ContentValues();
        job.put("account", userId);
        job.put("character_id", characterId);
        job.put("stage", PREPARED);
        job.put("reason", trigger == null ? "" : trigger);
        job.put("request_json", "");
        job.put("response_json", "");
        job.put("batch_from_id", first.id);
        job.put("batch_from_time", first.timestamp);
        job.put("batch_to_id", last.id);
        job.put("batch_to_time", last.timestamp);
        job.put("batch_count", batch.messages.size());
        // CONFLICT_REPLACE rewrites the whole row, so the failure count is read first and carried
        // over; attempts and last_error fall back to their column defaults.
        job.put("failures", jobFailures(context, userId, characterId));
        db(context).insertWithOnConflict("compact_jobs", null, job, SQLiteDatabase.CONFLICT_REPLACE);
        CompactLock.stage(context, characterId, CompactLock.STAGE_COMPACTING);
        NetworkMonitor.step(characterId, "整理前情提要：" + batch.messages.size() + " 条（约 "
                + TokenEstimator.format(batch.foldTokens) + " tokens）");
        // Timeout in milliseconds: at least 15 seconds, otherwise the lock timeout.
        AuthApi.Result result = AuthApi.postForResultOnce(ENDPOINT, request,
                Math.max(15, config.lockTimeoutSec) * 1000);
        if (!result.success) {
            // failJob sets the row to idle and raises failures, which notifyFailures reads next.
            failJob(context, userId, characterId, result.message);
            recordFailure(context, characterId, result.errorCode);
            notifyFailures(context, userId, characterId, characterName);
            NetworkMonitor.error(characterId, "整理前情提要没有完成，本轮按省略处理",
                    String.valueOf(result.message));
            return false;
        }
        ContentValues answered = new ContentValues();
        answered.put("stage", ANSWERED);
        // The raw reply is saved before the write, so a crash here can still be applied by
        // resumePendingAsync or by the next run.
        answered.put("response_json", result.data().toString());
        db(context).update("compact_jobs", answered, "account = ? AND character_id = ?",
                new String[]{String.valueOf(userId), characterId});
        CompactLock.stage(context, characterId, CompactLock.STAGE_WRITING);
        try {
            applyStored(context, userId, characterId);
            return true;
        } catch (Exception error) {
            // The stored reply is discarded, and the failure feeds the backoff with an empty code.
            resetJob(context, userId, characterId, String.valueOf(error.getMessage()));
            recordFailure(context, characterId, "");
            NetworkMonitor.error(characterId, "整理结果写不进去，本轮按省略处理",
                    String.valueOf(error.getMessage()));
            return false;
        }
    }

    // ------------------------------------------------------------------
    // 重建：以锁定段为起点，把摘要覆盖范围内的原文按批重新整理
    // ------------------------------------------------------------------

    static RebuildPlan planRebuild(Context context, String characterId) {
        // Dry run of a rebuild that uses only the cached config. The status stays REBUILD_NONE
        // when there is no summary or no lineable message in its cover. Otherwise it reports the
        // message count, tokens, per-batch sizes and locked sections.
        RebuildPlan plan = new RebuildPlan();
        Context appContext = context.getApplicationContext();
        ContextBudget.Settings settings = ContextBudget.forCharacter(appContext, characterId);
        Config config = cachedConfig(appContext);
        int userId = AuthSession.getUserId(appContext);
        if (!settings.auto() || config == null || !config.enabled || !config.ready || userId <= 0) {
            plan.status = REBUILD_UNAVAILABLE; return plan;
        }
        if (RUNNING.contains(userId + ":" + characterId)
                || CompactLock.isLocked(appContext, characterId)) {
            plan.status = REBUILD_BUSY; return plan;
        }
        Summary summary = current(appContext, characterId);
        if (summary != null) {
            Batch covered = coveredBatch(appContext, characterId, summary,
                    characterName(appContext, characterId));
            if (!covered.messages.isEmpty()) {
                plan.messages = covered.messages.size();
                plan.tokens = covered.foldTokens;
                plan.batches.addAll(batchSizes(covered, config.batchMax));
                for (Section section : summary.sections) if (section.locked) plan.lockedSections++;
                // More than 40 batches is reported as too long; rebuild refuses the same plan.
                plan.status = plan.batches.size() > REBUILD_MAX_BATCHES
                        ? REBUILD_TOO_LONG : REBUILD_OK;
            }
        }
        return plan;
    }

    static boolean isRebuilding(Context context, String characterId) {
        // True from the start of rebuildAsync until its finally block removes the progress entry.
        return REBUILD_PROGRESS.containsKey(AuthSession.getUserId(context) + ":" + characterId);
    }

    // [已完成批数, 总批数]
    static int[] rebuildProgress(Context context, String characterId) {
        int[] progress = REBUILD_PROGRESS.get(AuthSession.getUserId(context) + ":" + characterId);
        // Returns a copy, so callers cannot alter the live array.
        return progress == null ? null : progress.clone();
    }

    static String takeRebuildResult(Context context, String characterId) {
        // Removing the result means each result is handed out once.
        return REBUILD_RESULT.remove(AuthSession.getUserId(context) + ":" + characterId);
    }

    /**
     * Progress per key as [done, total]; total is 0 until rebuild has sized the batches.
     */
    private static final Map<String, int[]> REBUILD_PROGRESS =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Final message of the last rebuild per key, either done or failed, held until
     * takeRebuildResult takes it.
     */
    private static final Map<String, String> REBUILD_RESULT =
            new java.util.concurrent.ConcurrentHashMap<>();

    static boolean rebuildAsync(Context context, String characterId) {
        if (context == null || characterId == null || characterId.isEmpty()) return false;
        Context appContext = context.getApplicationContext();
        int userId = AuthSession.getUserId(appContext);
        String key = userId + ":" + characterId;
        // Refused when signed out, while the lock is held, or when a compaction or another rebuild
        // already holds the shared RUNNING key.
        if (userId <= 0 || CompactLock.isLocked(appContext, characterId) || !RUNNING.add(key)) {
            return false;
        }
        // Progress is set before the task is queued, so isRebuilding is true at once; any result
        // left from an earlier rebuild is cleared.
        REBUILD_PROGRESS.put(key, new int[]{0, 0});
        REBUILD_RESULT.remove(key);
        REBUILDER.execute(() -> {
            try {
                // Whatever happens, the finally block releases progress and the RUNNING key.
                REBUILD_RESULT.put(key, rebuild(appContext, userId, characterId, key));
            } catch (Exception error) {
                NetworkMonitor.error(characterId, "重建前情提要没有完成，原来的前情提要不变",
                        String.valueOf(error.getMessage()));
                REBUILD_RESULT.put(key, appContext.getString(R.string.context_budget_rebuild_failed,
                        String.valueOf(error.getMessage())));
            } finally {
                REBUILD_PROGRESS.remove(key);
                RUNNING.remove(key);
            }
        });
        return true;
    }

    private static String rebuild(Context context, int userId, String characterId,
                                  String key) throws Exception {
        // Config is fetched again here, which may use the network, since the plan used only the
        // cache.
        ContextBudget.Settings settings = ContextBudget.forCharacter(context, characterId);
        Config config = config(context);
        if (!settings.auto() || config == null || !config.enabled || !config.ready) {
            throw new IllegalStateException("上下文压缩没有开启");
        }
        Summary summary = current(context, characterId);
        if (summary == null) {
            throw new IllegalStateException("还没有前情提要");
        }
        String characterName = characterName(context, characterId);
        Batch covered = coveredBatch(context, characterId, summary, characterName);
        if (covered.messages.isEmpty()) {
            throw new IllegalStateException("覆盖范围里没有可整理的消息");
        }
        List<Integer> sizes = batchSizes(covered, config.batchMax);
        if (sizes.size() > REBUILD_MAX_BATCHES) {
            throw new IllegalStateException("覆盖的消息太多（需要 " + sizes.size() + " 批）");
        }
        // The total batch count is published before the first request.
        REBUILD_PROGRESS.put(key, new int[]{0, sizes.size()});

        // Locked sections seed previous for the first batch. After that, previous holds whatever
        // the server returned for the last batch.
        List<Section> locked = new ArrayList<>();
        for (Section section : summary.sections) if (section.locked) locked.add(section);
        List<Section> previous = new ArrayList<>(locked);
        long modelId = summary.modelId;
        int offset = 0;
        // Batches walk the covered messages in order, and offset advances through covered.lines so
        // each message is sent once.
        for (int i = 0; i < sizes.size(); i++) {
            int count = sizes.get(i);
            JSONArray previousJson = new JSONArray();
            for (Section section : previous) previousJson.put(section.toJson());
            StringBuilder messages = new StringBuilder();
            for (int j = offset; j < offset + count; j++) {
                messages.append(covered.lines.get(j)).append('\n');
            }
            offset += count;
            JSONObject request = new JSONObject()
                    .put("session_token", AuthSession.getSessionToken(context))
                    .put("action", "compact")
                    .put("character_id", characterId)
                    .put("request_id", UUID.randomUUID().toString())
                    .put("character_name", characterName)
                    .put("now", minute(System.currentTimeMillis()))
                    .put("length", settings.summaryLength)
                    .put("previous", previousJson)
                    .put("messages", messages.toString().trim())
                    .put("count", count);
            NetworkMonitor.step(characterId, "重建前情提要：第 " + (i + 1) + "/"
                    + sizes.size() + " 批，" + count + " 条");
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT, request,
                    Math.max(15, config.lockTimeoutSec) * 1000);
            if (!result.success) throw new IllegalStateException(String.valueOf(result.message));
            // Sections with empty text are dropped, as in applyStored.
            JSONArray sections = result.data().optJSONArray("sections");
            if (sections == null) {
                throw new IllegalStateException("压缩结果缺少 sections");
            }
            previous = new ArrayList<>();
            for (int j = 0; j < sections.length(); j++) {
                Section parsed = Section.fromJson(sections.optJSONObject(j));
                if (!parsed.text.isEmpty()) previous.add(parsed);
            }
            // The model id from the last batch wins; a batch without one keeps the earlier value.
            modelId = result.data().optLong("model_id", modelId);
            REBUILD_PROGRESS.put(key, new int[]{i + 1, sizes.size()});

            // 每批之后确认摘要没有在重建期间被撤销或编辑。
            Summary now = current(context, characterId);
            // A version change means an undo or edit happened, so the rebuild stops without
            // writing.
            if (now == null || now.version != summary.version) {
                throw new IllegalStateException("重建期间前情提要有变动（撤销或编辑），这次没有写入");
            }
        }
        // 锁定段必须保留：按文本匹配，找不到就原样补回。
        for (Section required : locked) {
            boolean found = false;
            for (Section section : previous) {
                // Matching is by exact text. A match is marked locked, and a locked section with
                // no match is appended at the end.
                if (section.text.equals(required.text)) {
                    section.locked = true;
                    found = true;
                    break;
                }
            }
            if (!found) previous.add(required);
        }

        // The new version keeps the old cover bounds, counts the covered messages afresh, and
        // leaves edited and stale false.
        Summary next = new Summary();
        next.version = summary.version + 1;
        next.sections.addAll(previous);
        next.coverFromId = summary.coverFromId;
        next.coverFromTime = summary.coverFromTime;
        next.coverToId = summary.coverToId;
        next.coverToTime = summary.coverToTime;
        next.coverCount = covered.messages.size();
        next.modelId = modelId;
        next.createdAt = System.currentTimeMillis();
        resolveAnchors(ChatStore.getMessages(context, characterId), next);
        next.rendered = render(next);
        next.tokens = TokenEstimator.estimate(next.rendered);
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            // The version is checked again inside the transaction, right before the insert.
            Summary now = current(context, characterId);
            if (now == null || now.version != summary.version) {
                throw new IllegalStateException("重建期间前情提要有变动（撤销或编辑），这次没有写入");
            }
            insertVersion(db, userId, characterId, next);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        NetworkMonitor.step(characterId, "前情提要已重建：v" + next.version + "，"
                + next.sections.size() + " 段，" + TokenEstimator.format(next.tokens)
                + " tokens（" + sizes.size() + " 批）");
        return context.getString(R.string.context_budget_rebuild_done,
                next.version, next.sections.size());
    }

    /**
     * Collects lineable messages whose time falls inside the cover range, with both ends
     * inclusive. Costs are uncalibrated, and rawTokens equals foldTokens.
     */
    private static Batch coveredBatch(Context context, String characterId,
                                      Summary summary, String characterName) {
        Batch batch = new Batch();
        for (ChatStore.Message message : ChatStore.getMessages(context, characterId)) {
            if (message.timestamp < summary.coverFromTime
                    || message.timestamp > summary.coverToTime) continue;
            String line = line(message, characterName);
            if (line == null) continue;
            batch.messages.add(message);
            batch.lines.add(line);
            batch.foldTokens += TokenEstimator.estimateMessage(line);
        }
        batch.rawTokens = batch.foldTokens;
        return batch;
    }

    /**
     * Rebuilds the cost and round lists for the covered messages and splits them with
     * rebuildBatches.
     */
    private static List<Integer> batchSizes(Batch covered, int batchMax) {
        List<Integer> costs = new ArrayList<>();
        List<Boolean> rounds = new ArrayList<>();
        for (int i = 0; i < covered.messages.size(); i++) {
            costs.add(TokenEstimator.estimateMessage(covered.lines.get(i)));
            rounds.add("outgoing".equals(covered.messages.get(i).direction));
        }
        return rebuildBatches(costs, rounds, batchMax);
    }

    // 把整段消息切成若干批，返回每批条数，每批不超过 batchMax。
    static List<Integer> rebuildBatches(List<Integer> costs, List<Boolean> rounds, int batchMax) {
        // Each chunk is foldCount on the remainder with no watermark and no kept rounds, which
        // folds every round and then cuts back to the last round start within batchMax. Example:
        // 10 messages with starts 0, 4 and 8 and batchMax 6 give chunks of 4 and 6.
        List<Integer> sizes = new ArrayList<>();
        int total = costs.size();
        int offset = 0;
        while (offset < total) {
            int chunk = foldCount(
                    costs.subList(offset, total), rounds.subList(offset, total),
                    0, 0, 1, batchMax);
            // Keeps the loop advancing if foldCount ever returns 0, since the chunk is then at
            // least one message.
            if (chunk <= 0) chunk = Math.min(total - offset, Math.max(1, batchMax));
            sizes.add(chunk);
            offset += chunk;
        }
        return sizes;
    }

    // ------------------------------------------------------------------
    // 应用结果
    // ------------------------------------------------------------------

    private static void applyStored(Context context, int userId, String characterId) throws Exception {
        // Applies the stored answered reply for this account and character, and returns quietly
        // when no answered row exists. Parse and write errors are thrown to the caller, which
        // resets the job.
        SQLiteDatabase db = db(context);
        String responseJson;
        String batchFromId;
        String batchToId;
        long batchFromTime;
        long batchToTime;
        int batchCount;
        try (Cursor cursor = db.rawQuery(
                "SELECT response_json, batch_from_id, batch_to_id, batch_from_time, batch_to_time, batch_count "
                        + "FROM compact_jobs WHERE account = ? AND character_id = ? AND stage = ?",
                new String[]{String.valueOf(userId), characterId, ANSWERED})) {
            if (!cursor.moveToFirst()) return;
            responseJson = cursor.getString(0);
            batchFromId = cursor.getString(1);
            batchToId = cursor.getString(2);
            batchFromTime = cursor.getLong(3);
            batchToTime = cursor.getLong(4);
            batchCount = cursor.getInt(5);
        }

        JSONObject response = new JSONObject(responseJson);
        JSONArray stored = response.optJSONArray("sections");
        if (stored == null) {
            throw new IllegalStateException("压缩结果缺少 sections");
        }
        Summary summary = current(context, characterId);
        Summary next = new Summary();
        // The first summary starts at version 1.
        next.version = summary == null ? 1 : summary.version + 1;
        for (int i = 0; i < stored.length(); i++) {
            Section section = Section.fromJson(stored.optJSONObject(i));
            if (!section.text.isEmpty()) next.sections.add(section);
        }
        // A first summary starts its cover at the batch. Later ones keep the old start, move the
        // end to the batch's last message, and add the batch count.
        next.coverFromId = summary == null ? batchFromId : summary.coverFromId;
        next.coverFromTime = summary == null ? batchFromTime : summary.coverFromTime;
        next.coverToId = batchToId;
        next.coverToTime = batchToTime;
        next.coverCount = (summary == null ? 0 : summary.coverCount) + batchCount;
        // A reply without model_id stores 0.
        next.modelId = response.optLong("model_id", 0);
        next.createdAt = System.currentTimeMillis();
        List<ChatStore.Message> history = ChatStore.getMessages(context, characterId);
        resolveAnchors(history, next);

        JSONArray facts = response.optJSONArray("facts");
        next.rendered = render(next);
        next.tokens = TokenEstimator.estimate(next.rendered);

        // The version, the facts and the job reset commit together, so either all of them are
        // saved or none are.
        db.beginTransaction();
        try {
            insertVersion(db, userId, characterId, next);
            // At most 12 facts are taken per reply; blank ones are skipped, and any longer than
            // 300 characters are cut to 300.
            int factCount = facts == null ? 0 : Math.min(facts.length(), FACTS_PER_BATCH);
            for (int i = 0; i < factCount; i++) {
                String fact = facts.optString(i, "").trim();
                if (fact.isEmpty()) continue;
                ContentValues values = new ContentValues();
                values.put("account", userId);
                values.put("character_id", characterId);
                values.put("text", fact.length() > 300 ? fact.substring(0, 300) : fact);
                values.put("created_at", System.currentTimeMillis());
                db.insert("facts", null, values);
            }
            // 每个角色只保留最近 60 条事实。
            db.execSQL("DELETE FROM facts WHERE account = ? AND character_id = ? AND id NOT IN "
                            + "(SELECT id FROM facts WHERE account = ? AND character_id = ? ORDER BY id DESC LIMIT " + FACTS_KEEP + ")",
                    new Object[]{userId, characterId, userId, characterId});

            // The job goes idle, with its failure count cleared, only when the write commits.
            ContentValues job = new ContentValues();
            job.put("stage", IDLE);
            job.put("response_json", "");
            job.put("attempts", 0);
            job.put("failures", 0);
            job.put("last_error", "");
            db.update("compact_jobs", job, "account = ? AND character_id = ?",
                    new String[]{String.valueOf(userId), characterId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // 写入成功后，失败提醒可以再次出现。
        prefs(context).edit().remove(failKey(userId, characterId)).apply();
        NetworkMonitor.step(characterId, "前情提要已更新：v" + next.version + "，"
                + next.sections.size() + " 段，" + TokenEstimator.format(next.tokens) + " tokens");
    }

    /**
     * Writes one version and its anchors, and CONFLICT_REPLACE lets an existing version number be
     * overwritten. Every caller wraps it in a transaction, so the version, anchors and pruning
     * commit together.
     */
    private static void insertVersion(SQLiteDatabase db, int userId, String characterId, Summary summary) {
        JSONArray sections = new JSONArray();
        for (Section section : summary.sections) sections.put(section.toJson());
        ContentValues version = new ContentValues();
        version.put("account", userId);
        version.put("character_id", characterId);
        version.put("version", summary.version);
        version.put("sections_json", sections.toString());
        version.put("rendered", summary.rendered);
        version.put("tokens", summary.tokens);
        version.put("cover_from_id", summary.coverFromId);
        version.put("cover_to_id", summary.coverToId);
        version.put("cover_from_time", summary.coverFromTime);
        version.put("cover_to_time", summary.coverToTime);
        version.put("cover_count", summary.coverCount);
        version.put("model_id", summary.modelId);
        version.put("created_at", summary.createdAt);
        version.put("edited", summary.edited ? 1 : 0);
        version.put("stale", summary.stale ? 1 : 0);
        db.insertWithOnConflict("summaries", null, version, SQLiteDatabase.CONFLICT_REPLACE);

        // One anchor row per section index, matching the order in sections_json.
        for (int i = 0; i < summary.sections.size(); i++) {
            Section section = summary.sections.get(i);
            ContentValues anchor = new ContentValues();
            anchor.put("account", userId);
            anchor.put("character_id", characterId);
            anchor.put("version", summary.version);
            anchor.put("idx", i);
            anchor.put("kind", section.kind);
            anchor.put("from_id", section.fromId);
            anchor.put("to_id", section.toId);
            anchor.put("from_time", section.fromTime);
            anchor.put("to_time", section.toTime);
            db.insertWithOnConflict("summary_anchors", null, anchor, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // 只保留最近 KEEP_VERSIONS 个版本。
        String[] key = {String.valueOf(userId), characterId, String.valueOf(summary.version - KEEP_VERSIONS)};
        // Example: inserting version 7 deletes versions up to 2, leaving 3 to 7.
        db.delete("summaries", "account = ? AND character_id = ? AND version <= ?", key);
        db.delete("summary_anchors", "account = ? AND character_id = ? AND version <= ?", key);
    }

    // 按段落的起止时间把锚点落到覆盖范围内的消息上；段没有时间时退回整个覆盖范围。
    static void resolveAnchors(List<ChatStore.Message> history, Summary summary) {
        // Only messages inside the cover range, with both ends inclusive, can become anchors.
        List<ChatStore.Message> covered = new ArrayList<>();
        for (ChatStore.Message message : history) {
            if (message.timestamp >= summary.coverFromTime && message.timestamp <= summary.coverToTime) {
                covered.add(message);
            }
        }
        for (Section section : summary.sections) {
            long from = parseMinute(section.from);
            long to = parseMinute(section.to);
            // A missing or unparseable from time falls back to the cover start.
            if (from <= 0) from = summary.coverFromTime;
            // 结束时间只精确到分钟，包含这一分钟内的消息。
            to = to <= 0 ? summary.coverToTime : to + 59_999L;
            ChatStore.Message first = null;
            ChatStore.Message last = null;
            // first and last become the earliest and latest covered messages inside the section's
            // window, in history order.
            for (ChatStore.Message message : covered) {
                if (message.timestamp < from || message.timestamp > to) continue;
                if (first == null) first = message;
                last = message;
            }
            // When no message falls in the window, the anchor spans the whole cover.
            section.fromId = first == null ? summary.coverFromId : first.id;
            section.toId = last == null ? summary.coverToId : last.id;
            section.fromTime = first == null ? summary.coverFromTime : first.timestamp;
            section.toTime = last == null ? summary.coverToTime : last.timestamp;
        }
    }

    /**
     * Result of planRebuild; status stays REBUILD_NONE when there is nothing to rebuild.
     */
    static final class RebuildPlan {
        int status = REBUILD_NONE;
        int messages;
        int tokens;
        // 每批的条数。
        final List<Integer> batches = new ArrayList<>();
        // 会原样带进重建的锁定段数。
        int lockedSections;
    }

    /**
     * Flags the current version stale when the given time is at or before its cover end. Only the
     * current row changes, and applyStored and rebuild write stale as false.
     */
    static void markStaleIfCovered(Context context, String characterId, long messageTimestamp) {
        Summary summary = current(context, characterId);
        if (summary == null || messageTimestamp > summary.coverToTime) return;
        ContentValues values = new ContentValues();
        values.put("stale", 1);
        db(context).update("summaries", values,
                "account = ? AND character_id = ? AND version = ?",
                new String[]{String.valueOf(AuthSession.getUserId(context)), characterId, String.valueOf(summary.version)});
    }

    // ------------------------------------------------------------------
    // 任务状态 / 导出导入
    // ------------------------------------------------------------------

    private static String jobStage(Context context, int userId, String characterId) {
        // A missing row or a query error reads as idle.
        try (Cursor cursor = db(context).rawQuery(
                "SELECT stage FROM compact_jobs WHERE account = ? AND character_id = ?",
                new String[]{String.valueOf(userId), characterId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : IDLE;
        } catch (Exception ignored) {
            return IDLE;
        }
    }

    private static int jobFailures(Context context, int userId, String characterId) {
        // A missing row or a query error reads as zero failures.
        try (Cursor cursor = db(context).rawQuery(
                "SELECT failures FROM compact_jobs WHERE account = ? AND character_id = ?",
                new String[]{String.valueOf(userId), characterId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    // 连续失败的提醒每个角色只弹一次，成功写入后重置。
    private static String failKey(int userId, String characterId) {
        return "fail_notified:" + userId + ":" + characterId;
    }

    private static void notifyFailures(Context context, int userId,
                                       String characterId, String characterName) {
        // The notice appears only after three recorded failures and only while the flag is unset;
        // applyStored clears the flag after a successful write.
        if (jobFailures(context, userId, characterId) < 3) return;
        SharedPreferences preferences = prefs(context);
        String key = failKey(userId, characterId);
        if (preferences.getBoolean(key, false)) return;
        preferences.edit().putBoolean(key, true).apply();
        String who = characterName == null || characterName.isEmpty() ? "这个角色" : characterName;
        String text = context.getString(R.string.compact_fail_notice, who, FAIL_NOTICE_AFTER);
        // The Toast is posted to the main looper because this method runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Exports the summaries, anchors and pins of the current account as JSON lines tagged summary,
     * anchor and pin; jobs and facts are not included.
     */
    static byte[] exportJsonl(Context context) throws Exception {
        String[] key = {String.valueOf(AuthSession.getUserId(context))};
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        try (Cursor cursor = db(context).rawQuery(
                "SELECT * FROM summaries WHERE account = ?", key)) {
            while (cursor.moveToNext()) LocalDbJsonl.writeRow(output, "summary", cursor);
        }
        try (Cursor cursor = db(context).rawQuery(
                "SELECT * FROM summary_anchors WHERE account = ?", key)) {
            while (cursor.moveToNext()) LocalDbJsonl.writeRow(output, "anchor", cursor);
        }
        try (Cursor cursor = db(context).rawQuery(
                "SELECT * FROM pins WHERE account = ?", key)) {
            while (cursor.moveToNext()) LocalDbJsonl.writeRow(output, "pin", cursor);
        }
        return output.toByteArray();
    }

    /**
     * Imports in one transaction, skipping blank or unparseable lines and unknown tags. The count
     * is the number of rows LocalDbJsonl.insert reports as inserted. A signed-out account imports
     * nothing, and an exception from the reader rolls back the whole import.
     */
    static int importJsonl(Context context, BufferedReader reader) throws Exception {
        int imported = 0;
        int userId = AuthSession.getUserId(context);
        if (userId <= 0) return 0;
        SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject record;
                try { record = new JSONObject(line); } catch (Exception ignored) { continue; }
                String type = record.optString("t", "");
                String table = "summary".equals(type) ? "summaries"
                        : "anchor".equals(type) ? "summary_anchors"
                        : "pin".equals(type) ? "pins" : null;
                if (table != null && LocalDbJsonl.insert(db, table, record, userId, null)) imported++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return imported;
    }

    static int characterCount(Context context) {
        // Counts the characters that have at least one stored version for this account.
        try (Cursor cursor = db(context).rawQuery(
                "SELECT COUNT(DISTINCT character_id) FROM summaries WHERE account = ?",
                new String[]{String.valueOf(AuthSession.getUserId(context))})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void failJob(Context context, int userId, String characterId, String error) {
        // Used when the post fails: the stage returns to idle, attempts and failures rise, and the
        // error text is kept.
        db(context).execSQL(
                "UPDATE compact_jobs SET stage = ?, attempts = attempts + 1, "
                        + "failures = failures + 1, last_error = ? WHERE account = ? AND character_id = ?",
                new Object[]{IDLE, error == null ? "" : error, userId, characterId});
    }

    private static void resetJob(Context context, int userId, String characterId, String error) {
        // Used when a reply cannot be applied: clears the stored reply but leaves the failure
        // count alone.
        ContentValues values = new ContentValues();
        values.put("stage", IDLE);
        values.put("response_json", "");
        values.put("last_error", error == null ? "" : error);
        db(context).update("compact_jobs", values,
                "account = ? AND character_id = ?", new String[]{String.valueOf(userId), characterId});
    }

    // ------------------------------------------------------------------
    // 配置
    // ------------------------------------------------------------------

    static Config config(Context context) {
        // Returns the cached config when it belongs to this account and is under thirty minutes
        // old. Otherwise it requests the config and caches the reply with the time and account. On
        // failure the older cache is used even past its age, and null means no config at all.
        SharedPreferences preferences = prefs(context);
        long now = System.currentTimeMillis();
        int userId = AuthSession.getUserId(context);
        String cached = cachedFor(preferences, userId);
        if (!cached.isEmpty() && now - preferences.getLong("config_at", 0) < CONFIG_TTL_MS) {
            return parseConfig(cached);
        }
        try {
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT,
                    new JSONObject().put("session_token", AuthSession.getSessionToken(context)).put("action", "config"),
                    SHORT_TIMEOUT_MS);
            if (result.success) {
                String json = result.data().toString();
                preferences.edit().putString("config", json).putLong("config_at", now)
                        .putInt("config_account", userId).apply();
                return parseConfig(json);
            }
        } catch (Exception ignored) {
        }
        // 请求失败时退回缓存。
        return cached.isEmpty() ? null : parseConfig(cached);
    }

    // 只读本地缓存，不走网络；没有缓存时返回 null。
    static Config cachedConfig(Context context) {
        String cached = cachedFor(prefs(context), AuthSession.getUserId(context));
        return cached.isEmpty() ? null : parseConfig(cached);
    }

    // 缓存属于别的账户时不用。
    private static String cachedFor(SharedPreferences preferences, int userId) {
        // -1 means no account was recorded, in which case the cache is returned as it is.
        int cachedAccount = preferences.getInt("config_account", -1);
        if (cachedAccount >= 0 && cachedAccount != userId) return "";
        return preferences.getString("config", "");
    }

    static Config parseConfig(String json) {
        // Malformed JSON returns defaults with enabled and ready false, so callers treat
        // compaction as off. batchMax is at least 40, and lockTimeoutSec is held within 20 to 300
        // seconds; recallV2 stays -1 when the field is absent.
        Config config = new Config();
        try {
            JSONObject object = new JSONObject(json);
            config.enabled = object.optBoolean("enabled", false);
            config.ready = object.optBoolean("ready", false);
            config.modelName = object.optString("model_name", "");
            config.batchMax = Math.max(40, object.optInt("batch_max", 300));
            config.lockTimeoutSec = Math.max(20, Math.min(300, object.optInt("lock_timeout_sec", 90)));
            JSONObject limits = object.optJSONObject("summary_limits");
            if (limits != null) {
                config.shortLimit = limits.optInt("short", config.shortLimit);
                config.mediumLimit = limits.optInt("medium", config.mediumLimit);
                config.longLimit = limits.optInt("long", config.longLimit);
            }
            config.inputMaxCap = object.optInt("input_max_cap", config.inputMaxCap);
            if (object.has("recall_v2")) config.recallV2 = object.optBoolean("recall_v2", false) ? 1 : 0;
        } catch (Exception ignored) {
        }
        return config;
    }

    private static SharedPreferences prefs(Context context) {
        // Always uses the application context, so every caller shares one preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static int kindIndex(String kind) {
        // Returns -1 for unknown or null kinds.
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return i;
        return -1;
    }

    static String characterName(Context context, String characterId) {
        // Returns the trimmed name, or the generic label when the character is absent, unnamed, or
        // CharacterStore throws.
        try {
            for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
                if (characterId.equals(character.id)) {
                    return character.name == null || character.name.trim().isEmpty()
                            ? "角色" : character.name.trim();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return "角色";
    }

    static String minute(long time) {
        // Builds a new formatter per call, in the device's default time zone; parseMinute reads
        // the same pattern back.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT)
                .format(new java.util.Date(time));
    }

    private static String day(long time) {
        // Non-positive times render as an empty string.
        if (time <= 0) return "";
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                .format(new java.util.Date(time));
    }

    static String shortDay(String minute) {
        // Takes characters 5 to 10 of a yyyy-MM-dd HH:mm string, which is the MM-dd part. Shorter
        // strings, or ones without a dash at index 4, give an empty string.
        return minute == null || minute.length() < 10 || minute.charAt(4) != '-'
                ? "" : minute.substring(5, 10);
    }

    static long parseMinute(String minute) {
        // Blank or unparseable strings give 0, which resolveAnchors treats as no time. Otherwise
        // the result is the start of the minute.
        if (minute == null || minute.trim().isEmpty()) return 0;
        try {
            java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT)
                    .parse(minute.trim());
            return date == null ? 0 : date.getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
