/*
 * Stores each account's per-character archive pages, an audit log and one organizing-job row per
 * character in a local SQLite database, and keeps character edit records in shared preferences.
 * The periodic organize call moves a job through idle, prepared and answered stages. In each pass
 * it cuts a batch of chat messages past a saved watermark, or a periodic lint request, posts it to
 * wiki.php, and applies the returned page operations only after local checks on path, lock,
 * citation and size. Chat context, the read and edit tools, revert and the UI queries all read the
 * same pages table. Multi-page writes in applyAnswer, migrate, editTool and revertEdit each run
 * inside one transaction.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 角色档案在账号本地的存储与逻辑：页面、审计、整理任务、角色编辑与界面查询。
 *
 * 模型调用走 wiki.php；模型返回的修改建议在本机校验后才落库。
 */
final class LocalWiki {

    /**
     * The persona page is written only by ensurePersona, and always as locked. applyOperations
     * skips it, editTool rejects it and change refuses it, so the copy always follows the app's
     * user persona.
     */
    static final String PERSONA = "user/自我介绍.md";
    static final String DISLIKES = "user/雷点.md";
    /**
     * The follow-ups page is rewritten whole from lint answers and parsed back by followUps.
     * editTool refuses it, but it passes validPath, so organize operations and change can still
     * write it.
     */
    static final String FOLLOW = "followups.md";
    static final String CORE = "core.md";

    /**
     * These limits are counted in code points and used only by limitOf for editTool.
     * PAGE_EDIT_LIMIT also caps how much of a page readTool returns. Organize answers use the
     * server's coreLimit and pageLimit instead.
     */
    static final int PAGE_EDIT_LIMIT = 3000;    // 编辑工具的普通页上限
    static final int CORE_LIMIT = 1200;         // 核心档案与雷点单独限长
    static final int DISLIKES_LIMIT = 1000;

    /** 一次角色档案编辑最多改几处。 */
    static final int MAX_EDITS = 5;

    static final String EDIT_TOOL = "edit_wiki";
    static final String TOOL = "read_wiki";
    /**
     * Caps how many non-empty paths readTool handles in one call. A path that has no page still
     * uses up one of the slots.
     */
    private static final int MAX_READ_PAGES = 3;

    private static final String ENDPOINT = "wiki.php";
    private static final String EDITS_PREFS = "local_wiki_edits";
    /**
     * SHORT_TIMEOUT_MS covers the config, export and purge calls. The organize call uses
     * ORGANIZE_TIMEOUT_MS.
     */
    private static final int SHORT_TIMEOUT_MS = 30000;
    /** 整理单独一个超时：它是最慢的网络调用，不套用短请求超时。 */
    private static final int ORGANIZE_TIMEOUT_MS = 9 * 60 * 1000;
    /**
     * A cached config younger than this is reused without a network call unless config is called
     * with force.
     */
    private static final long CONFIG_TTL_MS = 30L * 60L * 1000L;

    /**
     * On a character's first job, the watermark is placed so that only the newest 200 messages are
     * pending. With 250 messages, the watermark is message index 49, so indices 50 to 249 are left
     * for ingest.
     */
    private static final int INITIAL_BACKLOG = 200;
    /**
     * saveEditRecord keeps the new record plus at most 29 older ones, newest first.
     */
    private static final int MAX_EDIT_RECORDS = 30;
    private static final int MAX_ROUNDS = 6;       // 一次周期内最多连跑几轮，其余交给下一次
    /**
     * send indexes this by attempts minus one, capped at the last entry: 30 s, 2 min, 10 min, 30
     * min, then 2 h. organize also uses entry 2 when no config exists at all, and entry 1 after an
     * exception.
     */
    private static final long[] BACKOFF_MS = {
            30L * 1000L,
            2L * 60L * 1000L,
            10L * 60L * 1000L,
            30L * 60L * 1000L,
            2L * 60L * 60L * 1000L};

    /**
     * Stage values persisted in jobs.stage. PREPARED means request holds a payload still to send.
     * ANSWERED means response holds the server answer still to apply. Saving each stage lets a
     * crash or timeout resume at the same step without redoing earlier ones.
     */
    private static final String IDLE = "idle";
    private static final String PREPARED = "prepared";
    private static final String ANSWERED = "answered";

    /**
     * Accepts core.md, followups.md, or a name of 1 to 60 characters with no slash or backslash,
     * ending in .md, directly under one of the five folders. For example "people/x.md" passes,
     * while "people/a/b.md" and "notes/x.md" fail.
     */
    private static final Pattern PAGE_PATH = Pattern.compile(
            "^(?:core\\.md|followups\\.md|(?:user|people|events|us|timeline)/[^/\\\\]{1,60}\\.md)$");
    /**
     * Matches a follow-up line of the form "- [YYYY-MM-DD] topic". Group 1 is the date and group 2
     * is the rest of the line, which may still carry a " [^…]" citation suffix.
     */
    private static final Pattern FOLLOW_LINE = Pattern.compile("^- \\[(\\d{4}-\\d{2}-\\d{2})\\] (.+)$");

    /**
     * Returns false for null. Every write path in this class checks this first, except importJsonl
     * and the lint follow-ups write, which use their own paths.
     */
    static boolean validPath(String path) {
        return path != null && PAGE_PATH.matcher(path).matches();
    }

    private LocalWiki() {
    }

    // ───── 存储 ─────

    private static final class Store extends SQLiteOpenHelper {
        /**
         * Built on the application context, so the helper cached in the static store field does
         * not hold an Activity.
         */
        Store(Context context) {
            super(context.getApplicationContext(), "local_wiki.db", null, 1);
        }

        /**
         * pages is keyed by account, character and path, so writePage's REPLACE both creates and
         * overwrites. The autoincrement id in logs gives the order used for trimming and for log
         * listing. jobs holds exactly one row per account and character.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE pages (account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                    + "path TEXT NOT NULL, content TEXT NOT NULL, summary TEXT NOT NULL DEFAULT '', "
                    + "version INTEGER NOT NULL DEFAULT 1, updated_by TEXT NOT NULL DEFAULT '', "
                    + "locked INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL, "
                    + "PRIMARY KEY (account, character_id, path))");
            db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER NOT NULL, "
                    + "character_id TEXT NOT NULL, created_at INTEGER NOT NULL, action TEXT NOT NULL, "
                    + "summary TEXT NOT NULL, failed INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE INDEX logs_by_character ON logs (account, character_id, id)");
            db.execSQL("CREATE TABLE jobs (account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                    + "wm_time INTEGER NOT NULL DEFAULT 0, wm_id TEXT NOT NULL DEFAULT '', "
                    + "last_lint_at INTEGER NOT NULL DEFAULT 0, stage TEXT NOT NULL DEFAULT 'idle', "
                    + "kind TEXT NOT NULL DEFAULT '', batch_end_time INTEGER NOT NULL DEFAULT 0, "
                    + "batch_end_id TEXT NOT NULL DEFAULT '', batch_count INTEGER NOT NULL DEFAULT 0, "
                    + "request_json TEXT NOT NULL DEFAULT '', response_json TEXT NOT NULL DEFAULT '', "
                    + "batch_limit INTEGER NOT NULL DEFAULT 0, attempts INTEGER NOT NULL DEFAULT 0, "
                    + "next_try_at INTEGER NOT NULL DEFAULT 0, last_error TEXT NOT NULL DEFAULT '', "
                    + "migrated INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (account, character_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Created lazily once. Access goes through the synchronized db method.
     */
    private static Store store;

    /**
     * Holding the class lock makes store creation happen once even when the UI worker and
     * background threads call this together.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (store == null) store = new Store(context);
        return store.getWritableDatabase();
    }

    /**
     * 把本机这个账号的全部档案、审计、任务状态导成 JSONL——每行一个对象，自带 t=page/log/job。
     */
    static byte[] exportJsonl(Context context) {
        // Returns an empty byte array when the account id is not positive. Jobs export only
        // watermark, lint time and migrated, so in-flight stage and payloads are not carried into
        // another import.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int account = AuthSession.getUserId(context);
        if (account <= 0) return out.toByteArray();
        SQLiteDatabase db = db(context);
        String where = "account = ?";
        String[] args = {String.valueOf(account)};
        dump(db, "SELECT character_id, path, content, summary, version, updated_by, locked, updated_at "
                + "FROM pages WHERE " + where, args, "page", out);
        dump(db, "SELECT character_id, created_at, action, summary, failed FROM logs WHERE " + where
                + " ORDER BY id", args, "log", out);
        dump(db, "SELECT character_id, wm_time, wm_id, last_lint_at, migrated FROM jobs WHERE " + where,
                args, "job", out);
        return out.toByteArray();
    }

    /**
     * Writes one JSON object per row, tagged with "t". Only INTEGER and STRING columns are copied,
     * so null, float or blob values are left out. A row whose JSON cannot be built is skipped, not
     * written partly.
     */
    private static void dump(SQLiteDatabase db, String sql, String[] args, String type,
                             ByteArrayOutputStream out) {
        try (Cursor c = db.rawQuery(sql, args)) {
            String[] names = c.getColumnNames();
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                try {
                    o.put("t", type);
                    for (int i = 0; i < names.length; i++) {
                        int t = c.getType(i);
                        if (t == Cursor.FIELD_TYPE_INTEGER) o.put(names[i], c.getLong(i));
                        else if (t == Cursor.FIELD_TYPE_STRING) o.put(names[i], c.getString(i));
                    }
                } catch (JSONException ignored) {
                    continue;
                }
                // Each object ends in a newline as UTF-8, which is the line framing importJsonl
                // reads back with readLine.
                byte[] line = (o.toString() + "\n").getBytes(StandardCharsets.UTF_8);
                out.write(line, 0, line.length);
            }
        }
    }

    /** 读回一份档案：一行一个 t=page/log/job，不认识的类型跳过。
     *  整份包进一个事务，中途失败不留半份档案。 */
    static int importJsonl(Context context, BufferedReader reader) throws IOException {
        // Returns the number of rows actually inserted. A non-positive account id imports nothing.
        // Rows always go to the current account, whatever account they were exported from.
        int account = AuthSession.getUserId(context);
        if (account <= 0) return 0;
        SQLiteDatabase db = db(context);
        int imported = 0;
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject o;
                try {
                    // Unparsable lines are skipped, as are lines without a character_id, so one
                    // bad line does not abort the import.
                    o = new JSONObject(line);
                } catch (JSONException ignored) {
                    continue;
                }
                String cid = o.optString("character_id", "");
                if (cid.isEmpty()) continue;
                ContentValues v = new ContentValues();
                v.put("account", account);
                v.put("character_id", cid);
                String table;
                switch (o.optString("t")) {
                    case "page":
                        table = "pages";
                        // A page row needs a non-empty path. The path is not run through validPath
                        // here, so imported pages keep whatever path the file holds.
                        if (o.optString("path", "").isEmpty()) continue;
                        v.put("path", o.optString("path"));
                        v.put("content", o.optString("content", ""));
                        v.put("summary", o.optString("summary", ""));
                        v.put("version", o.optInt("version", 1));
                        v.put("updated_by", o.optString("updated_by", ""));
                        v.put("locked", o.optInt("locked", 0));
                        // A missing updated_at falls back to the time of import. Missing version
                        // and locked fall back to 1 and 0, which match the table defaults.
                        v.put("updated_at", o.optLong("updated_at", System.currentTimeMillis()));
                        break;
                    case "log":
                        table = "logs";
                        v.put("created_at", o.optLong("created_at", 0));
                        v.put("action", o.optString("action", ""));
                        v.put("summary", o.optString("summary", ""));
                        v.put("failed", o.optInt("failed", 0));
                        break;
                    case "job":
                        table = "jobs";
                        v.put("wm_time", o.optLong("wm_time", 0));
                        v.put("wm_id", o.optString("wm_id", ""));
                        v.put("last_lint_at", o.optLong("last_lint_at", 0));
                        v.put("migrated", o.optInt("migrated", 0));
                        break;
                    default:
                        continue;
                }
                // 已有的一行不覆盖。
                if (db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1L) {
                    // insertWithOnConflict returns -1 when the IGNORE conflict drops the row, so
                    // only new rows are counted.
                    imported++;
                }
            }
            // This is reached only if the whole reader is consumed. An IOException ends the
            // transaction uncommitted and propagates to the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return imported;
    }

    /** 档案总页数（不分角色）。 */
    static int pageCount(Context context) {
        // Counts pages across all characters of the signed-in account. A non-positive account or
        // any query error yields 0.
        int account = AuthSession.getUserId(context);
        if (account <= 0) return 0;
        try (Cursor c = db(context).rawQuery("SELECT COUNT(*) FROM pages WHERE account = ?",
                new String[]{String.valueOf(account)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The argument order matches every "account = ? AND character_id = ?" clause in this class.
     */
    private static String[] key(int account, String characterId) {
        return new String[]{String.valueOf(account), characterId};
    }

    /**
     * In-memory copy of one pages row. Its field defaults match the column defaults.
     */
    static final class Page {
        String path = "";
        String content = "";
        String summary = "";
        int version = 1;
        String updatedBy = "";
        boolean locked;
        long updatedAt;
    }

    /**
     * Rows come back sorted by path. That order carries into renderIndex, renderPages and the
     * first-eight cut in relevantPages.
     */
    private static List<Page> pages(SQLiteDatabase db, int account, String characterId) {
        List<Page> result = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT path, content, summary, version, updated_by, locked, updated_at"
                + " FROM pages WHERE account = ? AND character_id = ? ORDER BY path",
                key(account, characterId))) {
            while (c.moveToNext()) {
                Page page = new Page();
                page.path = c.getString(0);
                page.content = c.getString(1);
                page.summary = c.getString(2);
                page.version = c.getInt(3);
                page.updatedBy = c.getString(4);
                page.locked = c.getInt(5) != 0;
                page.updatedAt = c.getLong(6);
                result.add(page);
            }
        }
        return result;
    }

    /**
     * A LinkedHashMap keeps the path order from pages, so code that iterates the map sees the same
     * order.
     */
    private static Map<String, Page> byPath(List<Page> pages) {
        Map<String, Page> map = new LinkedHashMap<>();
        for (Page page : pages) map.put(page.path, page);
        return map;
    }

    /**
     * REPLACE on the primary key creates or overwrites the row. The caller must set version and
     * updatedAt itself. A null summary or updatedBy is stored as "" to satisfy NOT NULL.
     */
    private static void writePage(SQLiteDatabase db, int account, String characterId, Page page) {
        ContentValues v = new ContentValues();
        v.put("account", account);
        v.put("character_id", characterId);
        v.put("path", page.path);
        v.put("content", page.content);
        v.put("summary", page.summary == null ? "" : page.summary);
        v.put("version", page.version);
        v.put("updated_by", page.updatedBy == null ? "" : page.updatedBy);
        v.put("locked", page.locked ? 1 : 0);
        v.put("updated_at", page.updatedAt);
        db.insertWithOnConflict("pages", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deleting a path that has no row is a no-op.
     */
    private static void deletePage(SQLiteDatabase db, int account, String characterId, String path) {
        db.delete("pages", "account = ? AND character_id = ? AND path = ?",
                new String[]{String.valueOf(account), characterId, path});
    }

    // ───── 审计记录（每个角色保留最近 200 条）─────

    private static void addLog(SQLiteDatabase db, int account, String characterId,
                               String action, String summary, boolean failed) {
        // Summary is clipped to 300 code points. created_at is taken at insert time, not from the
        // caller.
        ContentValues v = new ContentValues();
        v.put("account", account);
        v.put("character_id", characterId);
        v.put("created_at", System.currentTimeMillis());
        v.put("action", action);
        v.put("summary", clip(summary, 300));
        v.put("failed", failed ? 1 : 0);
        db.insert("logs", null, v);
        // 按角色各留 200 条。
        db.delete("logs", "account = ? AND character_id = ? AND id NOT IN ("
                        + "SELECT id FROM logs WHERE account = ? AND character_id = ? ORDER BY id DESC LIMIT 200)",
                new String[]{String.valueOf(account), characterId,
                        String.valueOf(account), characterId});
    }

    // ───── 整理任务状态 ─────

    private static final class Job {
        /**
         * Mirrors one jobs row. wmTime and wmId form the watermark of the last handled message,
         * compared as a (timestamp, id) pair. The batchEnd fields hold the end of the prepared
         * batch and become the watermark only once that batch is applied or skipped.
         */
        long wmTime;
        String wmId = "";
        long lastLintAt;
        String stage = IDLE;
        String kind = "";
        long batchEndTime;
        String batchEndId = "";
        int batchCount;
        String request = "";
        String response = "";
        int batchLimit;
        int attempts;
        long nextTryAt;
        String lastError = "";
        boolean migrated;
    }

    /**
     * Returns the stored row when present. Otherwise it builds and saves a fresh job, so later
     * calls always find a row.
     */
    private static Job loadJob(Context context, SQLiteDatabase db, int account,
                               String characterId, Config config) {
        try (Cursor c = db.rawQuery("SELECT wm_time, wm_id, last_lint_at, stage, kind, batch_end_time,"
                + " batch_end_id, batch_count, request_json, response_json, batch_limit,"
                + " attempts, next_try_at, last_error, migrated FROM jobs"
                + " WHERE account = ? AND character_id = ?", key(account, characterId))) {
            if (c.moveToFirst()) {
                Job job = new Job();
                job.wmTime = c.getLong(0);
                job.wmId = c.getString(1);
                job.lastLintAt = c.getLong(2);
                job.stage = c.getString(3);
                job.kind = c.getString(4);
                job.batchEndTime = c.getLong(5);
                job.batchEndId = c.getString(6);
                job.batchCount = c.getInt(7);
                job.request = c.getString(8);
                job.response = c.getString(9);
                job.batchLimit = c.getInt(10);
                job.attempts = c.getInt(11);
                job.nextTryAt = c.getLong(12);
                job.lastError = c.getString(13);
                job.migrated = c.getInt(14) != 0;
                return job;
            }
        }
        // 没有任务记录 = 这个角色第一次开档案。
        // 起点定在「最近 200 条」之前，更早的对话直接跳过：只前进水位线，一条也不读。
        Job job = new Job();
        job.batchLimit = config.batch;
        job.lastLintAt = System.currentTimeMillis();   // 头一次体检从现在起算一个周期
        List<ChatStore.Message> all = sortedMessages(context, characterId);
        if (all.size() > INITIAL_BACKLOG) {
            // Worked example: 250 sorted messages give index 250 − 200 − 1 = 49 as the watermark.
            // With 200 or fewer messages the watermark stays at 0 and "", and all messages stay
            // pending.
            ChatStore.Message first = all.get(all.size() - INITIAL_BACKLOG - 1);
            job.wmTime = first.timestamp;
            job.wmId = first.id;
        }
        // Saved at once, so the backlog skip and the lint start time are fixed from the first call
        // on.
        saveJob(db, account, characterId, job);
        return job;
    }

    /**
     * A full-row REPLACE, so every field of the Job is written each time. Null strings become "",
     * and lastError is clipped to 300 code points.
     */
    private static void saveJob(SQLiteDatabase db, int account, String characterId, Job job) {
        ContentValues v = new ContentValues();
        v.put("account", account);
        v.put("character_id", characterId);
        v.put("wm_time", job.wmTime);
        v.put("wm_id", job.wmId == null ? "" : job.wmId);
        v.put("last_lint_at", job.lastLintAt);
        v.put("stage", job.stage);
        v.put("kind", job.kind == null ? "" : job.kind);
        v.put("batch_end_time", job.batchEndTime);
        v.put("batch_end_id", job.batchEndId == null ? "" : job.batchEndId);
        v.put("batch_count", job.batchCount);
        v.put("request_json", job.request == null ? "" : job.request);
        v.put("response_json", job.response == null ? "" : job.response);
        v.put("batch_limit", job.batchLimit);
        v.put("attempts", job.attempts);
        v.put("next_try_at", job.nextTryAt);
        v.put("last_error", clip(job.lastError == null ? "" : job.lastError, 300));
        v.put("migrated", job.migrated ? 1 : 0);
        db.insertWithOnConflict("jobs", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ───── 整理开关与额度参数 ─────

    /** 服务器下发的整理参数，本机缓存。 */
    static final class Config {
        /**
         * Defaults apply when a key is missing from the server body. parseConfig clamps each
         * numeric field before use.
         */
        boolean enabled;
        boolean ready;
        int ingestAfter = 20;
        int idleMinutes = 30;
        int lintDays = 7;
        int batch = 60;
        int maxOps = 8;
        int coreLimit = 800;
        int pageLimit = 1500;
    }

    /**
     * Uses the cached body if it is younger than the TTL and force is false. Otherwise it fetches
     * from the server and caches the data object. On failure it falls back to the stale cache, and
     * returns null only when there has never been a cached body.
     */
    private static Config config(Context context, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences("local_wiki", Context.MODE_PRIVATE);
        String cached = prefs.getString("config", "");
        long cachedAt = prefs.getLong("config_at", 0L);
        long now = System.currentTimeMillis();
        if (!force && !cached.isEmpty() && now - cachedAt < CONFIG_TTL_MS) {
            return parseConfig(cached);
        }
        try {
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT,
                    base(context, "config", ""), SHORT_TIMEOUT_MS);
            if (result.success) {
                String body = result.data().toString();
                prefs.edit().putString("config", body).putLong("config_at", now).apply();
                return parseConfig(body);
            }
        } catch (Exception ignored) {
        }
        return cached.isEmpty() ? null : parseConfig(cached);
    }

    /**
     * Clamping examples: batch 500 becomes 200 and batch 0 becomes 1, while coreLimit 50 becomes
     * 100. ready defaults to enabled when absent. An unparsable body leaves all defaults, so
     * enabled is false and organize does nothing.
     */
    private static Config parseConfig(String body) {
        Config config = new Config();
        try {
            JSONObject o = new JSONObject(body);
            config.enabled = o.optBoolean("enabled", false);
            config.ready = o.optBoolean("ready", config.enabled);
            config.ingestAfter = Math.max(1, o.optInt("ingest_after", 20));
            config.idleMinutes = Math.max(1, o.optInt("idle_minutes", 30));
            config.lintDays = Math.max(1, o.optInt("lint_days", 7));
            config.batch = Math.max(1, Math.min(200, o.optInt("batch", 60)));
            config.maxOps = Math.max(1, o.optInt("max_ops", 8));
            config.coreLimit = Math.max(100, o.optInt("core_limit", 800));
            config.pageLimit = Math.max(200, o.optInt("page_limit", 1500));
        } catch (Exception ignored) {
        }
        return config;
    }

    /**
     * Fields shared by config, export and purge requests. A null characterId is sent as "".
     */
    private static JSONObject base(Context context, String action, String characterId)
            throws Exception {
        return new JSONObject()
                .put("session_token", AuthSession.getSessionToken(context))
                .put("action", action)
                .put("character_id", characterId == null ? "" : characterId);
    }

    // ───── 周期任务 ─────

    /**
     * 返回下一次该叫醒的毫秒数，或 -1 表示这个角色本次没有动作。
     */
    static long organize(Context context, String characterId) {
        // Uses the application context for all storage and network work. It returns -1 when signed
        // out, when the archive is off for this character, or when the config disables organizing.
        context = context.getApplicationContext();
        if (!AuthSession.isSignedIn(context) || !WikiArchive.isEnabled(context, characterId)) return -1L;
        Config config = config(context, false);
        // No config could be fetched or read from cache, so try again in 10 minutes.
        if (config == null) return BACKOFF_MS[2];
        if (!config.enabled || !config.ready) return -1L;

        int account = AuthSession.getUserId(context);
        SQLiteDatabase db = db(context);
        try {
            Job job = loadJob(context, db, account, characterId, config);
            // Migration is tried on each call until migrated is set. Its own failures are
            // swallowed, so organizing still goes ahead.
            if (!job.migrated) migrate(context, db, account, characterId, job);

            long now = System.currentTimeMillis();
            // Honors a pending backoff. An ANSWERED job skips the wait, because its answer is
            // already stored locally and applying it needs no network.
            if (job.nextTryAt > now && !ANSWERED.equals(job.stage)) return job.nextTryAt - now;

            // 一次周期最多连跑 MAX_ROUNDS 轮。
            for (int round = 0; round < MAX_ROUNDS; round++) {
                // Each round performs exactly one step on the saved job. A normal batch takes
                // three rounds: prepare, send, apply. So six rounds can finish two batches.
                if (ANSWERED.equals(job.stage)) {
                    applyAnswer(context, db, account, characterId, job, config);
                } else if (PREPARED.equals(job.stage)) {
                    // send returns 0 after success or after handling a rejection, and the loop
                    // continues. A positive backoff or -1 for an expired login ends the call.
                    long retryAfter = send(context, db, account, characterId, job);
                    if (retryAfter != 0L) return retryAfter;
                } else {
                    // Returns 0 when a batch was prepared or skipped, -1 when nothing is pending,
                    // or a positive wait while messages are still accumulating.
                    long ingest = prepareIngest(context, db, account, characterId, job, config);
                    // 没有可整理的批次时才轮到体检；体检也没准备就按整理的等待时间返回。
                    if (ingest != 0L && !prepareLint(context, db, account, characterId, job, config)) {
                        // A pending wait is returned as is. A -1 from prepareIngest comes out here
                        // as -1.
                        return ingest;
                    }
                }
            }
            // 跑满本次轮数，稍后续跑。
            return 5000L;
        } catch (Exception e) {
            // Any exception gives a 2-minute retry. The job keeps its last saved stage, so the
            // next call resumes from there.
            return BACKOFF_MS[1];
        }
    }

    /**
     * Works on a copy so the list ChatStore returns is not reordered. Messages without an id are
     * dropped, because the watermark and the sort both need the id.
     */
    private static List<ChatStore.Message> sortedMessages(Context context, String characterId) {
        List<ChatStore.Message> messages = new ArrayList<>(ChatStore.getMessages(context, characterId));
        for (Iterator<ChatStore.Message> it = messages.iterator(); it.hasNext(); ) {
            if (it.next().id == null) it.remove();
        }
        // 同一毫秒送达的多条消息用 id 保证稳定顺序，水位线才能不重、不漏。
        Collections.sort(messages, (a, b) -> {
            if (a.timestamp != b.timestamp) return Long.compare(a.timestamp, b.timestamp);
            return a.id.compareTo(b.id);
        });
        return messages;
    }

    /**
     * Keeps messages strictly after the watermark in (timestamp, id) order. With a watermark of
     * (1000, "b"), message (1000, "c") is pending, while (1000, "b") and (999, "z") are not.
     */
    private static List<ChatStore.Message> pendingMessages(Context context, String characterId, Job job) {
        List<ChatStore.Message> pending = new ArrayList<>();
        String marker = job.wmId == null ? "" : job.wmId;
        for (ChatStore.Message m : sortedMessages(context, characterId)) {
            boolean afterMarker = m.timestamp > job.wmTime
                    || (m.timestamp == job.wmTime && m.id.compareTo(marker) > 0);
            if (afterMarker) pending.add(m);
        }
        return pending;
    }

    private static long prepareIngest(Context context, SQLiteDatabase db, int account,
                                      String characterId, Job job, Config config) throws Exception {
        List<ChatStore.Message> pending = pendingMessages(context, characterId, job);
        if (pending.isEmpty()) return -1L;
        long now = System.currentTimeMillis();
        // Example: with idleMinutes 30, ingestAfter 20 and 5 pending messages, the last sent at T,
        // this waits until T + 30 min. It returns at least 1 s so the caller never gets a zero
        // wait.
        long idleUntil = pending.get(pending.size() - 1).timestamp + config.idleMinutes * 60_000L;
        // 攒得不够、也还没停聊够久，就先等。
        if (pending.size() < config.ingestAfter && now < idleUntil) {
            return Math.max(1000L, idleUntil - now);
        }

        // Batch size is min(pending, limit). The limit is job.batchLimit when positive, otherwise
        // config.batch, never above config.batch and never below 1. With batch 60, batchLimit 15
        // and 40 pending, the batch is 15. With batchLimit 0, 60 pending give 60.
        int planned = Math.min(pending.size(), Math.max(1, Math.min(
                job.batchLimit > 0 ? job.batchLimit : config.batch, config.batch)));
        List<ChatStore.Message> batch = pending.subList(0, planned);
        // The batch end is recorded before any request. The watermark moves to it only in
        // applyAnswer or advance.
        job.batchEndTime = batch.get(batch.size() - 1).timestamp;
        job.batchEndId = batch.get(batch.size() - 1).id;
        job.batchCount = batch.size();

        String name = characterName(context, characterId);
        JSONArray sources = new JSONArray();
        // sources is filled only with the ids of messages that produced a transcript line.
        String transcript = renderMessages(batch, name, sources);
        if (transcript.trim().isEmpty()) {
            // 这一批没有可整理的文字：水位线直接越过，不发请求。
            advance(db, account, characterId, job, config);
            return 0L;
        }

        // This may write or update the locked persona page before the page snapshot is taken for
        // the payload.
        List<Page> pages = ensurePersona(context, db, account, characterId);
        // Adds note and fact source ids to the same sources array, so operations may cite them as
        // well as messages.
        String notes = recentNotes(context, characterId, batch.get(0).timestamp, sources);

        // sources stays in the stored request so applyAnswer can check citations later; send
        // strips it before posting. The request_id is new for each preparation, and retries of the
        // same prepared job resend the same id.
        JSONObject payload = new JSONObject()
                .put("kind", "ingest")
                .put("request_id", UUID.randomUUID().toString())
                .put("character_name", name)
                .put("now", nowText())
                .put("index", renderIndex(pages))
                .put("pages", renderPages(relevantPages(pages, transcript)))
                .put("messages", transcript)
                .put("notes", notes)
                .put("sources", sources);

        // The stage is persisted before any network call, so a crash after this point resends the
        // same payload instead of cutting a new batch.
        job.stage = PREPARED;
        job.kind = "ingest";
        job.request = payload.toString();
        job.response = "";
        job.attempts = 0;
        saveJob(db, account, characterId, job);
        return 0L;
    }

    /**
     * Returns true only when a lint request was stored. A false return lets organize return the
     * ingest result instead.
     */
    private static boolean prepareLint(Context context, SQLiteDatabase db, int account,
                                       String characterId, Job job, Config config) throws Exception {
        long now = System.currentTimeMillis();
        if (job.lastLintAt <= 0L) {
            // 还没有起算时间：从现在起算一个周期。
            job.lastLintAt = now;
            saveJob(db, account, characterId, job);
            return false;
        }
        // The lint is due once lintDays have passed since lastLintAt. For 7 days that is 7 ×
        // 86,400,000 = 604,800,000 ms.
        if (now - job.lastLintAt < config.lintDays * 86_400_000L) return false;
        List<Page> pages = ensurePersona(context, db, account, characterId);
        if (pages.isEmpty()) {
            // 档案还是空的：这个周期不体检。
            job.lastLintAt = now;
            saveJob(db, account, characterId, job);
            return false;
        }

        JSONObject payload = new JSONObject()
                .put("kind", "lint")
                .put("request_id", UUID.randomUUID().toString())
                .put("character_name", characterName(context, characterId))
                .put("now", nowText())
                .put("index", renderIndex(pages))
                // 体检带上全部页面；过长时从尾部截掉。
                .put("pages", clip(renderPages(pages), 40000));

        job.stage = PREPARED;
        job.kind = "lint";
        job.request = payload.toString();
        job.response = "";
        job.attempts = 0;
        saveJob(db, account, characterId, job);
        return true;
    }

    /**
     * Rebuilds the request from the stored JSON and adds the session token at send time, so a
     * stored job can be sent after a new sign-in.
     */
    private static long send(Context context, SQLiteDatabase db, int account,
                             String characterId, Job job) throws Exception {
        JSONObject payload = new JSONObject(job.request);
        payload.remove("sources");   // 引用校验只在本机做
        payload.put("session_token", AuthSession.getSessionToken(context))
                .put("action", "organize")
                .put("character_id", characterId);

        AuthApi.Result result = AuthApi.postForResult(ENDPOINT, payload, ORGANIZE_TIMEOUT_MS);
        long now = System.currentTimeMillis();
        if (result.success) {
            // The answer is saved as ANSWERED before it is applied. If applying fails, the next
            // round retries from the stored response without another network call.
            job.response = result.data().toString();
            job.stage = ANSWERED;
            job.attempts = 0;
            job.nextTryAt = 0L;
            job.lastError = "";
            saveJob(db, account, characterId, job);
            return 0L;
        }

        // Only failures reach here. attempts drives the backoff index and the log throttling
        // below.
        job.attempts++;
        job.lastError = result.message;
        int status = result.statusCode;
        String code = result.errorCode;

        // The job stays PREPARED, with no nextTryAt set. Once signed in again, the next organize
        // call sends the same payload at once.
        if (status == 401) {
            saveJob(db, account, characterId, job);
            return -1L;   // 登录过期不报错，等用户重新登录
        }
        // 服务器明确拒绝这份请求：重发也没用。
        if (!result.transport && (status == 400 || status == 413 || status == 422)) {
            if ("ingest".equals(job.kind) && job.batchCount > 1) {
                // Halving sequence for a batch of 60: 30, 15, 7, 3, 1. The stage goes to IDLE and
                // the watermark stays put, so the next round re-cuts a smaller batch from the same
                // messages.
                job.batchLimit = Math.max(1, job.batchCount / 2);   // 批次减半重切
                job.stage = IDLE;
                job.request = "";
                job.attempts = 0;
                saveJob(db, account, characterId, job);
                return 0L;
            }
            if ("ingest".equals(job.kind)) {
                // 只剩一条也整理不了：跳过它，否则后面的消息永远卡在这里。
                addLog(db, account, characterId, "ingest", "有一条消息整理不了，已跳过：" + clip(result.message, 80), true);
                // batchLimit 0 makes the next planning fall back to config.batch. Passing null to
                // advance keeps that 0 instead of writing config.batch.
                job.batchLimit = 0;
                advance(db, account, characterId, job, null);
                return 0L;
            }
            addLog(db, account, characterId, "lint", "体检没有完成，下个周期再做："
                    + clip(result.message, 80), true);
            // A rejected lint restarts the lint period from now, so it is not retried until
            // lintDays pass again.
            job.lastLintAt = now;
            reset(job);
            saveJob(db, account, characterId, job);
            return 0L;
        }
        long wait;
        // Waits: 6 h for missing funds, 1 h for disabled or unavailable model, otherwise the
        // backoff table. attempts 3 uses index 2, which is 10 min. attempts 9 is capped to index
        // 4, which is 2 h.
        if (status == 402 || "wiki_no_funds".equals(code)) {
            wait = 6L * 60L * 60_000L;
        } else if ("wiki_disabled".equals(code) || "wiki_model_unavailable".equals(code)) {
            wait = 60L * 60_000L;
        } else {
            wait = BACKOFF_MS[Math.min(job.attempts, BACKOFF_MS.length) - 1];
        }
        job.nextTryAt = now + wait;
        saveJob(db, account, characterId, job);
        // 反复失败只记第一次和每第 5 次，免得审计记录被同一件事灌满。
        if (job.attempts == 1 || job.attempts % 5 == 0) {
            addLog(db, account, characterId, job.kind, "整理没有完成，稍后自动重试："
                    + clip(result.message, 80), true);
        }
        return wait;
    }

    /**
     * Clears only the in-flight request state. The watermark, batch end, batchLimit and lastLintAt
     * are kept for the caller to set.
     */
    private static void reset(Job job) {
        job.stage = IDLE;
        job.kind = "";
        job.request = "";
        job.response = "";
        job.attempts = 0;
        job.nextTryAt = 0L;
        job.lastError = "";
    }

    /**
     * Moves the watermark past the prepared batch without applying anything. It is used for
     * batches with no text and for a single rejected message.
     */
    private static void advance(SQLiteDatabase db, int account, String characterId,
                                Job job, Config config) {
        job.wmTime = job.batchEndTime;
        job.wmId = job.batchEndId;
        if (config != null) job.batchLimit = config.batch;
        reset(job);
        saveJob(db, account, characterId, job);
    }

    /**
     * Turns the stored server answer into page writes, and advances either the watermark (ingest)
     * or the lint time (lint).
     */
    private static void applyAnswer(Context context, SQLiteDatabase db, int account,
                                    String characterId, Job job, Config config) throws Exception {
        JSONObject response = job.response.isEmpty() ? new JSONObject() : new JSONObject(job.response);
        JSONObject request = job.request.isEmpty() ? new JSONObject() : new JSONObject(job.request);
        boolean ingest = "ingest".equals(job.kind);

        // The allowed citations are exactly the message, note and fact ids that were sent with
        // this request.
        Set<String> allowedSources = new HashSet<>();
        JSONArray sources = request.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            allowedSources.add(sources.optString(i));
        }

        // Page writes, the follow-ups page, the log and the job update commit together. If
        // anything throws, nothing is saved, and the job stays ANSWERED for a later retry.
        db.beginTransaction();
        try {
            Map<String, Page> pages = byPath(pages(db, account, characterId));
            List<String> changes = new ArrayList<>();
            int applied = applyOperations(db, account, characterId,
                    response.optJSONArray("operations"), response.optJSONObject("index"),
                    pages, allowedSources, ingest, config, changes);

            // 体检顺带整理出的待跟进话题，整页重写 followups.md。
            if (!ingest) {
                // Follow-ups are taken only from lint answers. An empty or entirely invalid list
                // leaves the existing page untouched.
                String followUps = renderFollowUps(response.optJSONArray("follow_ups"));
                if (!followUps.isEmpty()) {
                    Page followups = pages.get(FOLLOW);
                    Page page = new Page();
                    page.path = FOLLOW;
                    page.content = followUps;
                    page.summary = "体检整理出的待跟进话题";
                    page.version = followups == null ? 1 : followups.version + 1;
                    page.updatedBy = "model";
                    page.updatedAt = System.currentTimeMillis();
                    writePage(db, account, characterId, page);
                }
            }

            // The server's log line is used when present. Either way, the changed-page count and
            // changed paths are appended for the audit entry.
            String summary = str(response, "log").trim();
            if (summary.isEmpty()) {
                summary = ingest ? "整理了 " + job.batchCount + " 条消息" : "体检完成";
            }
            summary += "（改动 " + applied + " 页"
                    + (changes.isEmpty() ? "" : "：" + join(changes)) + "）";
            addLog(db, account, characterId, ingest ? "ingest" : "lint", summary, false);

            // An ingest answer moves the watermark to the batch end and restores the full batch
            // size after any earlier halving. A lint answer restarts the lint period.
            if (ingest) {
                job.wmTime = job.batchEndTime;
                job.wmId = job.batchEndId;
                job.batchLimit = config.batch;
            } else {
                job.lastLintAt = System.currentTimeMillis();
            }
            reset(job);
            saveJob(db, account, characterId, job);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 返回实际改动页数。引用对不上、路径不合法、自我介绍页、锁定页，一律丢弃。 */
    private static int applyOperations(SQLiteDatabase db, int account, String characterId,
                                       JSONArray operations, JSONObject index,
                                       Map<String, Page> pages, Set<String> allowedSources,
                                       boolean ingest, Config config, List<String> changes) {
        // Operations are applied in array order. Each success updates the pages map, so a later
        // operation in the same answer sees the new content and version.
        long now = System.currentTimeMillis();
        int applied = 0;
        for (int i = 0; operations != null && i < operations.length(); i++) {
            // Only applied operations count toward maxOps. Skipped ones do not use up the quota.
            if (applied >= config.maxOps) break;
            JSONObject op = operations.optJSONObject(i);
            if (op == null) continue;
            String path = str(op, "path").trim();
            if (!validPath(path)) continue;
            // 自我介绍是用户自己写的人设，整理只读。
            if (PERSONA.equals(path)) continue;
            Page old = pages.get(path);

            // The citation check applies only to ingest answers. Lint operations are accepted
            // without sources.
            if (ingest && !cites(op.optJSONArray("sources"), allowedSources)) {
                continue;   // 没有引用本批消息或笔记的内容不入档
            }
            if (old != null && old.locked) continue;

            // Content is clipped, not rejected, at twice the configured size. With pageLimit 1500
            // that is 3000 code points, and with coreLimit 800 it is 1600 for core.md.
            int limit = (CORE.equals(path) ? config.coreLimit : config.pageLimit) * 2;
            String action = str(op, "op").trim().toLowerCase(Locale.ROOT);
            String next;
            // create on an existing page behaves like append: the new text goes after the old
            // content with one newline between them.
            if ("create".equals(action) || "append".equals(action)) {
                next = str(op, "content").trim();
                if (next.isEmpty()) continue;
                if (old != null) next = old.content.trim() + "\n" + next;
            } else if ("patch".equals(action)) {
                String find = str(op, "find");
                // Only the first occurrence of find is replaced. A base_version of 0 or a missing
                // one skips the version check.
                if (old == null || find.isEmpty() || !old.content.contains(find)) continue;
                int base = op.optInt("base_version", 0);
                if (base > 0 && base != old.version) continue;   // 这页在整理期间被改过
                int at = old.content.indexOf(find);
                next = old.content.substring(0, at) + str(op, "replace")
                        + old.content.substring(at + find.length());
            } else if ("delete".equals(action)) {
                // core.md is never deleted, and deleting a missing page does nothing. A successful
                // delete counts toward applied and maxOps.
                if (old != null && !CORE.equals(path)) {
                    deletePage(db, account, characterId, path);
                    pages.remove(path);
                    applied++;
                    changes.add("删除 " + path);
                }
                continue;
            } else continue;

            Page page = new Page();
            page.path = path;
            page.content = clip(next, limit);
            page.summary = old == null ? "" : old.summary;
            // A summary from the answer's index overrides the old one, clipped to 120 code points.
            // Without one, the old summary is kept, or "" for a new page.
            String summary = index == null ? "" : str(index, path).trim();
            if (!summary.isEmpty()) page.summary = clip(summary, 120);
            page.version = old == null ? 1 : old.version + 1;
            page.updatedBy = "model";
            page.updatedAt = now;
            writePage(db, account, characterId, page);
            pages.put(path, page);
            applied++;
            changes.add(path);
        }

        // 只改摘要的页：不升版本。
        if (index != null) {
            // A second pass applies summary-only changes for pages that still exist, including
            // pages written above. It does not change version or updatedAt, and it skips locked
            // pages and unchanged summaries.
            Iterator<String> keys = index.keys();
            while (keys.hasNext()) {
                String path = keys.next();
                Page page = pages.get(path);
                String summary = clip(str(index, path).trim(), 120);
                if (page != null && !page.locked && !summary.isEmpty() && !summary.equals(page.summary)) {
                    page.summary = summary;
                    writePage(db, account, characterId, page);
                }
            }
        }
        return applied;
    }

    /**
     * Returns true at the first cited id found in the allowed set. One leading "[", one "^" and
     * one trailing "]" are stripped, so "[^m1]" and "m1" both match "m1".
     */
    private static boolean cites(JSONArray cited, Set<String> allowedSources) {
        for (int i = 0; cited != null && i < cited.length(); i++) {
            String src = cited.optString(i).trim();
            if (src.startsWith("[")) src = src.substring(1);
            if (src.startsWith("^")) src = src.substring(1);
            if (src.endsWith("]")) src = src.substring(0, src.length() - 1);
            if (allowedSources.contains(src)) return true;
        }
        return false;
    }

    /** 每个角色只做一次：把服务器上的旧档案取回本机，然后请服务器删除。 */
    private static void migrate(Context context, SQLiteDatabase db, int account,
                                String characterId, Job job) {
        // Pulls the server copy into local pages first, then asks the server to purge. migrated is
        // set only after a purge success or a definite 422, so an interrupted run repeats on a
        // later call.
        try {
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT,
                    base(context, "export", characterId), SHORT_TIMEOUT_MS);
            // 没拿到服务器的答复：保持未迁移，下个周期再试；服务器明确答复失败才算迁移完成。
            if (result.transport) return;
            if (!result.success) {
                job.migrated = true;
                saveJob(db, account, characterId, job);
                return;
            }
            // Invalid paths and paths that already exist locally are skipped, so local pages
            // always win and a repeat run writes nothing twice.
            JSONArray items = result.data().optJSONArray("items");
            db.beginTransaction();
            try {
                Map<String, Page> pages = byPath(pages(db, account, characterId));
                int imported = 0;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    String path = item == null ? "" : str(item, "path").trim();
                    if (!validPath(path) || pages.containsKey(path)) continue;
                    Page page = new Page();
                    page.path = path;
                    page.content = str(item, "content");
                    page.summary = str(item, "summary");
                    // The version is at least 1, and updatedAt is set to the import time, not the
                    // server's.
                    page.version = Math.max(1, item.optInt("version", 1));
                    page.updatedBy = str(item, "updated_by");
                    page.locked = item.optBoolean("locked", false);
                    page.updatedAt = System.currentTimeMillis();
                    writePage(db, account, characterId, page);
                    imported++;
                }
                if (imported > 0) {
                    addLog(db, account, characterId, "migrate",
                            "从服务器取回旧档案 " + imported + " 页，之后服务器上的会删除", false);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // 取回之后删除服务器上的副本。删失败不影响本地已落下的档案，下次再删。
            AuthApi.Result purge = AuthApi.postForResult(ENDPOINT,
                    base(context, "purge", characterId), SHORT_TIMEOUT_MS);
            // The && binds tighter than ||. The test is either purge success, or a 422 that came
            // from the server and not from transport.
            if (purge.success || !purge.transport && purge.statusCode == 422) {
                job.migrated = true;
                saveJob(db, account, characterId, job);
            }
        } catch (Exception ignored) {
            // 没迁移成不丢任何本地数据，下个周期再试。
        }
    }

    /**
     * Falls back to a generic name when the character is missing, the name is blank, or the lookup
     * throws.
     */
    private static String characterName(Context context, String characterId) {
        try {
            for (CharacterStore.CharacterSummary item : CharacterStore.getAll(context)) {
                if (characterId.equals(item.id)) {
                    return item.name == null || item.name.trim().isEmpty() ? "角色" : item.name.trim();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return "角色";
    }

    /**
     * Builds lines of the form "[id] yyyy-MM-dd HH:mm speaker：text", with text clipped to 1000
     * code points. Outgoing messages are labeled as the user and all others as the character.
     * Notice, profile_edit and setting_edit messages, and messages with empty text, produce no
     * line and no source id.
     */
    private static String renderMessages(List<ChatStore.Message> batch, String name, JSONArray ids) {
        StringBuilder out = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        for (ChatStore.Message message : batch) {
            String text;
            switch (message.type == null ? "" : message.type) {
                case "image":
                    text = message.caption == null || message.caption.trim().isEmpty()
                            ? "[图片]" : "[图片：" + message.caption.trim() + "]";
                    break;
                case "voice":
                    text = message.transcript == null || message.transcript.trim().isEmpty()
                            ? "（语音）" : "（语音）" + message.transcript.trim();
                    break;
                case "sticker":
                    text = "[表情包]";
                    break;
                case "file":
                case "video":
                    text = message.preview();
                    break;
                case "notice":
                case "profile_edit":
                case "setting_edit":
                    continue;
                default:
                    text = message.content == null ? "" : message.content.trim();
                    break;
            }
            if (text.isEmpty()) continue;
            String speaker = "outgoing".equals(message.direction) ? "用户" : name;
            out.append('[').append(message.id).append("] ")
                    .append(format.format(new Date(message.timestamp))).append(' ')
                    .append(speaker).append('：').append(clip(text, 1000)).append('\n');
            // The id is added only after a line is written, so operations can cite only messages
            // the model actually saw.
            ids.put(message.id);
        }
        return out.toString().trim();
    }

    /**
     * 批次起点前 10 分钟以来的记忆笔记，和待核对的候选事实；每条带可引用的来源号。
     */
    private static String recentNotes(Context context, String characterId, long beforeTime, JSONArray ids) {
        // Includes up to 20 notes created no earlier than 10 minutes before the batch start, then
        // up to 10 facts. A runtime failure in either source drops only that part.
        StringBuilder out = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        int count = 0;
        try {
            for (MemoryStore.Note note : MemoryStore.notes(context, characterId)) {
                if (note.id == null || note.content == null || note.content.trim().isEmpty()) continue;
                // Example: with a batch starting at T, a note made at T − 11 min is skipped and
                // one made at T − 9 min is kept.
                if (note.createdAt < beforeTime - 10 * 60_000L) continue;
                String sourceId = "note:" + note.id;
                ids.put(sourceId);
                out.append('[').append(sourceId).append("] ")
                        .append(format.format(new Date(note.createdAt))).append(' ')
                        .append(clip(note.content.trim(), 500)).append('\n');
                if (++count >= 20) break;
            }
        } catch (RuntimeException ignored) {
        }
        // 候选事实：整理时须回聊天原文核对。
        try {
            for (ContextCompactor.Fact fact : ContextCompactor.takeFacts(context, characterId, 10)) {
                String sourceId = "fact:" + fact.id;
                ids.put(sourceId);
                out.append('[').append(sourceId).append("] ")
                        .append(format.format(new Date(fact.createdAt))).append(" （整理前情提要时记下的候选事实，"
                                + "需与聊天原文核对）")
                        .append(clip(fact.text.trim(), 300)).append('\n');
            }
        } catch (RuntimeException ignored) {
        }
        return out.toString().trim();
    }

    // ───── 档案上下文 ─────

    /**
     * 把用户人设同步成只读的 user/自我介绍.md，返回同步后的全部页面。
     */
    private static List<Page> ensurePersona(Context context, SQLiteDatabase db, int account,
                                            String characterId) {
        // A blank persona leaves the pages as they are, including any earlier persona page. A
        // changed persona bumps the version and re-reads, so the returned list holds the new row.
        List<Page> pages = pages(db, account, characterId);
        String persona = UserPersona.effective(context, characterId);
        if (persona == null) persona = "";
        persona = persona.trim();
        if (persona.isEmpty()) return pages;   // 没有人设——档案保持原样

        String synthesized = "# 自我介绍（用户自己写的，只读）\n"
                + "> 来自 App「用户人设」\n\n" + persona;
        Page existing = byPath(pages).get(PERSONA);
        if (existing != null && synthesized.equals(existing.content)) return pages;

        Page page = new Page();
        page.path = PERSONA;
        page.content = synthesized;
        page.summary = "用户自己写的自我介绍（只读）";
        page.version = existing == null ? 1 : existing.version + 1;
        page.updatedBy = "persona";
        page.locked = true;     // 用户人设只读：改它去 App 的人设页
        page.updatedAt = System.currentTimeMillis();
        writePage(db, account, characterId, page);
        addLog(db, account, characterId, "persona", "用户人设已写入 " + PERSONA, false);
        return pages(db, account, characterId);
    }

    /**
     * Renders one "- path：summary" line per page, using the page title when the summary is empty.
     */
    private static String renderIndex(List<Page> pages) {
        StringBuilder out = new StringBuilder();
        for (Page page : pages) {
            out.append("- ").append(page.path).append('：')
                    .append(page.summary == null || page.summary.isEmpty() ? title(page.path) : page.summary)
                    .append('\n');
        }
        return out.toString().trim();
    }

    /**
     * Each block shows the page version, so an answer can send it back as base_version for patch
     * operations, plus a read-only mark for locked pages.
     */
    private static String renderPages(List<Page> pages) {
        StringBuilder out = new StringBuilder();
        for (Page page : pages) {
            out.append('【').append(page.path).append("】（版本 ").append(page.version)
                    .append(page.locked ? "，只读" : "").append("）\n")
                    .append(page.content.trim()).append("\n\n");
        }
        return out.toString().trim();
    }

    /** 只贴标题在这批消息里出现过的页；核心档案与自我介绍页总是带上。最多 8 页。 */
    private static List<Page> relevantPages(List<Page> pages, String transcript) {
        // Pages are taken in path order, and the cap of eight is checked before the inclusion
        // test, so any page reached after eight picks is left out. A title must have at least two
        // characters to match the transcript.
        List<Page> picked = new ArrayList<>();
        for (Page page : pages) {
            if (picked.size() >= 8) break;
            String topic = title(page.path);
            if (CORE.equals(page.path) || PERSONA.equals(page.path)
                    || topic.length() >= 2 && transcript.contains(topic)) picked.add(page);
        }
        return picked;
    }

    /**
     * Keeps at most five valid items. ask_after must be a digit-only YYYY-MM-DD date, and topics
     * have newlines removed and are clipped to 100. Sources are appended as " [^a,b]", which
     * followUps strips. Since every line starts with "- [date]", the string sort orders by date.
     */
    private static String renderFollowUps(JSONArray items) {
        List<String> kept = new ArrayList<>();
        for (int i = 0; items != null && i < items.length() && kept.size() < 5; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String askAfter = str(item, "ask_after").trim();
            String topic = str(item, "topic").replace('\n', ' ').trim();
            if (!askAfter.matches("\\d{4}-\\d{2}-\\d{2}") || topic.isEmpty()) continue;
            String line = "- [" + askAfter + "] " + clip(topic, 100);
            JSONArray sources = item.optJSONArray("sources");
            if (sources != null && sources.length() > 0) {
                line += " [^";
                for (int j = 0; j < sources.length(); j++) {
                    line += (j == 0 ? "" : ",") + sources.optString(j);
                }
                line += "]";
            }
            kept.add(line);
        }
        if (kept.isEmpty()) return "";
        Collections.sort(kept);
        StringBuilder out = new StringBuilder("# 待跟进话题\n");
        for (String line : kept) out.append('\n').append(line);
        return out.toString();
    }

    /** 聊天请求附带的档案上下文；未登录、档案关闭或出错时返回 null。 */
    static JSONObject chatPayload(Context context, String characterId) {
        // core and dislikes are clipped to 1600 and 1200 code points. due lists follow-ups dated
        // today or earlier. persona only flags whether a non-blank persona exists. ensurePersona
        // may write the persona page as a side effect.
        try {
            if (AuthSession.isSignedIn(context) && WikiArchive.isEnabled(context, characterId)) {
                int account = AuthSession.getUserId(context);
                List<Page> pages = ensurePersona(context.getApplicationContext(), db(context), account, characterId);
                Map<String, Page> map = byPath(pages);
                Page core = map.get(CORE);
                Page dislikes = map.get(DISLIKES);
                Page follow = map.get(FOLLOW);
                String persona = UserPersona.effective(context, characterId);
                return new JSONObject()
                        .put("v", 2)
                        .put("core", core == null ? "" : clip(core.content.trim(), 1600))
                        .put("dislikes", dislikes == null ? "" : clip(dislikes.content.trim(), 1200))
                        .put("due", follow == null ? "" : followUps(follow.content, true).toString())
                        .put("index", renderIndex(pages))
                        .put("persona", persona != null && !persona.trim().isEmpty())
                        .put("edit", true);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ───── 整理工具 read_wiki ─────

    static String readTool(Context context, String characterId, JSONObject args) {
        // Reads straight from the database without a sign-in check. Each found page is clipped to
        // PAGE_EDIT_LIMIT, and missing pages get a not-found line.
        if (!WikiArchive.isEnabled(context, characterId)) {
            return "{\"accepted\":false,\"error\":\"这个联系人的角色档案已关闭\"}";
        }
        try {
            Map<String, Page> pages = byPath(pages(db(context), AuthSession.getUserId(context), characterId));
            JSONArray paths = args == null ? null : args.optJSONArray("paths");
            StringBuilder out = new StringBuilder();
            int found = 0;
            for (int i = 0; paths != null && i < paths.length() && found < MAX_READ_PAGES; i++) {
                String path = paths.optString(i).trim();
                if (path.isEmpty()) continue;
                found++;
                Page page = pages.get(path);
                if (page == null) {
                    out.append('【').append(path).append("】没有这一页。\n\n");
                    continue;
                }
                out.append('【').append(path).append("】\n")
                        .append(clip(page.content, PAGE_EDIT_LIMIT)).append("\n\n");
            }
            String text = found == 0 ? "没有给出要查看的页面路径。" : out.toString().trim();
            return new JSONObject().put("pages", text).toString();
        } catch (Exception e) {
            return "{\"accepted\":false,\"error\":\"角色档案暂时打不开\"}";
        }
    }

    // ───── 待跟进话题 ─────

    /** 给定的列表为空时，改用本机 followups.md 里今天及以后的话题。 */
    static JSONArray followUpsOr(Context context, String characterId, JSONArray current) {
        // Only a null or empty list is replaced, and only with items dated today or later. Without
        // a follow-ups page, or on any error, the given list is returned unchanged.
        if (current == null || current.length() <= 0) {
            try {
                if (AuthSession.isSignedIn(context) && WikiArchive.isEnabled(context, characterId)) {
                    Page page = byPath(pages(db(context), AuthSession.getUserId(context), characterId)).get(FOLLOW);
                    if (page != null) {
                        return ((JSONObject) followUps(page.content, false)).optJSONArray("items");
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return current;
    }

    /**
     * 解析 followups.md。due 为 true 时返回已到期话题的文本；否则返回 {"items":[…]}，
     * 只含今天及以后的话题，按日期排序。
     */
    private static Object followUps(String content, boolean due) throws Exception {
        // today is formatted in the device's default time zone. Zero-padded dates compare
        // correctly as strings, and an item dated today appears in both the due text and the
        // upcoming list.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        StringBuilder out = new StringBuilder();
        List<String[]> upcoming = new ArrayList<>();
        for (String line : content.split("\n")) {
            Matcher matcher = FOLLOW_LINE.matcher(line.trim());
            if (!matcher.matches()) continue;
            String date = matcher.group(1);
            String topic = matcher.group(2);
            int cite = topic.indexOf(" [^");
            if (cite >= 0) topic = topic.substring(0, cite);
            topic = topic.trim();
            if (topic.isEmpty()) continue;
            if (due && date.compareTo(today) <= 0) {
                out.append("- ").append(topic).append("（").append(date).append("）\n");
            }
            if (!due && date.compareTo(today) >= 0) {
                upcoming.add(new String[]{date, topic});
            }
        }
        if (due) return out.toString().trim();
        Collections.sort(upcoming, (a, b) -> a[0].compareTo(b[0]));
        JSONArray items = new JSONArray();
        for (String[] item : upcoming) {
            items.put(new JSONObject().put("topic", item[1]).put("ask_after", item[0]));
        }
        return new JSONObject().put("items", items);
    }

    // ───── 角色档案编辑 ─────

    static final class EditResult {
        /** 回给模型的结果。 */
        final JSONObject payload;
        /** 一句话摘要。 */
        final String summary;

        EditResult(JSONObject payload, String summary) {
            this.payload = payload;
            this.summary = summary;
        }
    }

    /**
     * editTool limits by path: 1200 for core.md, 1000 for the dislikes page, 3000 for all others.
     */
    private static int limitOf(String path) {
        return CORE.equals(path) ? CORE_LIMIT : DISLIKES.equals(path) ? DISLIKES_LIMIT : PAGE_EDIT_LIMIT;
    }

    /**
     * The summary given to a page that has none when editTool or revertEdit writes it.
     */
    private static String defaultSummary(String path) {
        return CORE.equals(path) ? "核心档案" : DISLIKES.equals(path) ? "用户的雷点与讨厌的事" : title(path);
    }

    /**
     * Counts non-overlapping matches. "aa" in "aaaa" gives 2. Callers pass only a find that is not
     * blank.
     */
    private static int occurrences(String text, String find) {
        int count = 0;
        int from = text.indexOf(find);
        while (from >= 0) {
            count++;
            from = text.indexOf(find, from + find.length());
        }
        return count;
    }

    /**
     * 角色直接改自己的档案——立即生效；用户会在聊天里看到提示，可以查看或撤回。
     */
    static synchronized EditResult editTool(Context context, String characterId, JSONObject args) {
        // synchronized on the class, so editTool and revertEdit never interleave. Every edit is
        // first checked and applied in memory, and only then are pages written.
        try {
            if (!AuthSession.isSignedIn(context)) {
                return editFailure("没有登录，档案暂时不能修改");
            }
            if (!WikiArchive.isEnabled(context, characterId)) {
                return editFailure("这个联系人的角色档案已关闭，这次没有修改");
            }

            // The checks run in order: sign-in, archive enabled, reason, non-empty edits, at most
            // MAX_EDITS. The first failure returns without touching pages.
            String reason = args == null ? "" : args.optString("reason").trim();
            JSONArray edits = args == null ? null : args.optJSONArray("edits");
            if (reason.isEmpty()) {
                return editFailure("reason 不能为空，写一句给用户看的理由");
            }
            if (edits == null || edits.length() == 0) {
                return editFailure("edits 不能为空");
            }
            if (edits.length() > MAX_EDITS) {
                return editFailure("一次最多改 " + MAX_EDITS + " 处");
            }

            Context app = context.getApplicationContext();
            int account = AuthSession.getUserId(app);
            SQLiteDatabase db = db(app);
            // ensurePersona runs first, so the locked persona page is current before edits are
            // checked against it.
            Map<String, Page> pages = byPath(ensurePersona(app, db, account, characterId));

            // 先把全部改动在内存里拼好：任何一处对不上原文就整批不存。
            Map<String, String> next = new LinkedHashMap<>();
            Map<String, String> baseline = new LinkedHashMap<>();
            JSONArray applied = new JSONArray();
            for (int i = 0; i < edits.length(); i++) {
                JSONObject e = edits.optJSONObject(i);
                if (e == null) return editFailure("第 " + (i + 1) + " 处格式不对");
                String path = str(e, "path").trim();
                String find = str(e, "find");
                String replace = str(e, "replace");
                if (!validPath(path)) {
                    return editFailure("第 " + (i + 1) + " 处的 path「" + clip(path, 40)
                            + "」不对：只能是 core.md、user/雷点.md，或 user/、people/、events/、us/ 下的 名字.md");
                }
                // 自我介绍是用户自己写的人设，通用编辑不能碰。
                if (PERSONA.equals(path)) {
                    return editFailure("user/自我介绍.md 是用户自己写的人设，只读（要改请用 edit_user_intro）");
                }
                if (FOLLOW.equals(path)) {
                    return editFailure("followups.md 由系统维护，不能直接修改");
                }

                Page current = pages.get(path);
                if (current != null && current.locked) {
                    return editFailure(path + " 是只读页面");
                }
                // 每页记住档案原文：是否真有改动按原文比。
                if (!baseline.containsKey(path)) {
                    String base = current == null ? "" : current.content;
                    baseline.put(path, base);
                    next.put(path, base);
                }
                String text = next.get(path);

                // A blank find means append. If the page already contains the trimmed text, the
                // edit is skipped and not added to the applied list.
                if (find.trim().isEmpty()) {
                    // 空 find = 往页尾追加；已有同样内容就跳过。
                    String add = replace.trim();
                    if (add.isEmpty()) {
                        return editFailure("第 " + (i + 1) + " 处 find 和 replace 都是空的");
                    }
                    if (text.contains(add)) continue;
                    if (!text.trim().isEmpty()) add = text.trim() + "\n" + add;
                    next.put(path, add);
                } else {
                    // A find-and-replace needs existing text. On a missing or empty page, the
                    // model must append instead.
                    if (text.isEmpty()) {
                        return editFailure(path + " 还没有这一页（新增内容时 find 留空）");
                    }
                    // find must occur exactly once, so the replaced span is never ambiguous.
                    int hits = occurrences(text, find);
                    if (hits == 0) {
                        return editFailure("第 " + (i + 1) + " 处在 " + path
                                + " 里找不到 find 的原文：从档案原文逐字复制，不要凭记忆改字");
                    }
                    if (hits > 1) {
                        return editFailure("第 " + (i + 1) + " 处的 find 在 " + path + " 里出现了 "
                                + hits + " 次：多带几个字，让它只出现一次");
                    }
                    int at = text.indexOf(find);
                    next.put(path, text.substring(0, at) + replace + text.substring(at + find.length()));
                }

                applied.put(new JSONObject().put("path", path).put("find", find).put("replace", replace));
            }

            // 只收真的动了的页：改完又回到原样的不算修改。
            List<String> paths = new ArrayList<>();
            for (Map.Entry<String, String> entry : next.entrySet()) {
                String path = entry.getKey();
                // Trimmed before and after are compared, so an edit that is undone by a later edit
                // in the same call saves nothing for that page.
                String after = entry.getValue().trim();
                String before = baseline.get(path).trim();
                if (after.equals(before)) continue;
                // 改完超出本页上限就整批退回。
                int chars = after.codePointCount(0, after.length());
                if (chars > limitOf(path)) {
                    return editFailure(path + " 改完有 " + chars + " 字，超过上限 " + limitOf(path)
                            + " 字：精简后再改（删掉过时、重复的，次要细节挪到别的页面）");
                }
                paths.add(path);
            }
            // Nothing changed, so the call is accepted with saved false, and no log, record or
            // notice is written.
            if (paths.isEmpty()) {
                return new EditResult(
                        new JSONObject().put("accepted", true).put("saved", false).put("note", "这些内容档案里已经有了，没有改动"),
                        "维护角色档案：内容已经有了，没有改动");
            }

            long now = System.currentTimeMillis();
            String who = characterName(app, characterId);
            JSONArray detail = new JSONArray();

            // 全部写入或全部不写入——档案不能出现改了一半的页面。
            db.beginTransaction();
            try {
                for (String path : paths) {
                    String content = next.get(path).trim();
                    Page before = pages.get(path);
                    // detail keeps the full before text and the trimmed after text. revertEdit
                    // restores from before and detects later changes by comparing with after.
                    detail.put(new JSONObject()
                            .put("path", path)
                            .put("existed", before != null)
                            .put("before", before == null ? "" : before.content)
                            .put("after", content));
                    // An edit that leaves a page empty deletes it. existed still records whether
                    // the page was there before, so a revert knows to restore it.
                    if (content.isEmpty()) {
                        deletePage(db, account, characterId, path);
                    } else {
                        Page page = new Page();
                        page.path = path;
                        page.content = content;
                        // The old summary is kept when non-empty, otherwise a default by path.
                        // locked stays false.
                        page.summary = before != null && before.summary != null && !before.summary.isEmpty()
                                ? before.summary : defaultSummary(path);
                        page.version = before == null ? 1 : before.version + 1;
                        page.updatedBy = "character";
                        page.updatedAt = now;
                        writePage(db, account, characterId, page);
                    }
                }
                addLog(db, account, characterId, "character", who + "：" + clip(reason, 80)
                                + "（" + join(paths) + "）", false);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // 编辑记录：用户查看或撤回时从这里取改动前后的内容。
            String editId = UUID.randomUUID().toString();
            saveEditRecord(app, account, characterId, new JSONObject()
                    .put("id", editId)
                    .put("time", now)
                    .put("character_id", characterId)
                    .put("character", who)
                    .put("reason", reason)
                    .put("edits", applied)
                    .put("pages", detail)
                    .put("reverted", false));

            // 在聊天流里插一条提示，用户可以查看或撤回。
            postNotice(app, characterId, ProfileEditPrompt.Notice.wiki(characterId, who, reason, editId));
            NetworkMonitor.step(characterId, "维护角色档案：已直接保存（"
                    + join(paths) + "），用户可以撤回");
            return new EditResult(
                    new JSONObject().put("accepted", true).put("saved", true)
                            .put("pages", new JSONArray(paths))
                            .put("note", "角色档案已保存并立即生效；用户会在聊天里看到提示，可以查看或撤回"),
                    "维护了角色档案（" + reason + "）：" + join(paths));
        } catch (Exception e) {
            return editFailure("档案暂时打不开：" + e.getMessage());
        }
    }

    /**
     * Appends a profile_edit message to the chat and broadcasts it. Any failure is swallowed, so a
     * saved edit is not reported as failed.
     */
    private static void postNotice(Context context, String characterId, ProfileEditPrompt.Notice notice) {
        try {
            ChatStore.appendMessage(context, characterId,
                    ChatStore.createProfileEdit(notice.toJson()));
            ConversationDeliveryService.broadcast(context, characterId, "message");
        } catch (Exception ignored) {
        }
    }

    /**
     * payload is returned to the model and summary is the one-line result. If building the JSON
     * throws, an empty payload is returned.
     */
    private static EditResult editFailure(String error) {
        try {
            return new EditResult(
                    new JSONObject().put("accepted", false).put("error", error),
                    "维护角色档案没有成功：" + error);
        } catch (Exception ignored) {
            return new EditResult(new JSONObject(), "维护角色档案没有成功");
        }
    }

    // ───── 档案编辑记录 ─────

    private static String editsKey(int account, String characterId) {
        // Records are keyed per account and character in one preferences file.
        return "edits_" + account + "_" + characterId;
    }

    /**
     * Returns the records newest first. A missing key or a corrupt value yields an empty array,
     * never null.
     */
    static JSONArray editRecords(Context context, String characterId) {
        try {
            int account = AuthSession.getUserId(context);
            String text = context.getApplicationContext().getSharedPreferences(EDITS_PREFS, Context.MODE_PRIVATE)
                    .getString(editsKey(account, characterId), "");
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Prepends the new record and copies older ones until 30 are kept, dropping the oldest.
     * apply() writes the value asynchronously.
     */
    private static void saveEditRecord(Context context, int account, String characterId, JSONObject record) {
        JSONArray current = editRecords(context, characterId);
        JSONArray kept = new JSONArray().put(record);
        for (int i = 0; i < current.length() && kept.length() < MAX_EDIT_RECORDS; i++) {
            kept.put(current.opt(i));
        }
        context.getSharedPreferences(EDITS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(editsKey(account, characterId), kept.toString()).apply();
    }

    /**
     * Linear scan by id. Returns null when no record matches.
     */
    static JSONObject editRecord(Context context, String characterId, String id) {
        JSONArray records = editRecords(context, characterId);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && record.optString("id").equals(id)) return record;
        }
        return null;
    }

    /** 已经撤回的编辑号，一次读出来。 */
    static Set<String> revertedEditIds(Context context, String characterId) {
        // Returns an empty set for a null or empty characterId without reading preferences.
        Set<String> ids = new HashSet<>();
        if (characterId == null || characterId.isEmpty()) return ids;
        JSONArray records = editRecords(context, characterId);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && record.optBoolean("reverted")) ids.add(record.optString("id"));
        }
        return ids;
    }

    /**
     * 撤回一次角色编辑，把涉及的页恢复成修改前的内容。
     * 返回 0 成功；1 页面在那之后又被改过（force 可越过）；2 找不到记录或出错；3 已经撤回过。
     */
    static synchronized int revertEdit(Context context, String characterId, String id, boolean force) {
        // Returns 0 on success, 1 when a page changed after the edit and force is false, 2 for a
        // missing record or any error, 3 when already reverted. The loop keeps scanning, so the
        // last record with a matching id is the one used.
        try {
            Context app = context.getApplicationContext();
            int account = AuthSession.getUserId(app);
            JSONArray records = editRecords(app, characterId);
            JSONObject record = null;
            for (int i = 0; i < records.length(); i++) {
                JSONObject candidate = records.optJSONObject(i);
                if (candidate != null && candidate.optString("id").equals(id)) {
                    record = candidate;
                }
            }
            if (record == null) return 2;
            if (record.optBoolean("reverted")) return 3;
            SQLiteDatabase db = db(app);
            Map<String, Page> live = byPath(pages(db, account, characterId));
            JSONArray detail = record.optJSONArray("pages");

            // 不强制时：只要某页已不是这次修改后的样子，就不撤，免得抹掉之后的改动。
            if (!force) {
                for (int i = 0; detail != null && i < detail.length(); i++) {
                    JSONObject item = detail.optJSONObject(i);
                    if (item == null) continue;
                    Page page = live.get(item.optString("path"));
                    String current = page == null ? "" : page.content.trim();
                    if (!current.equals(item.optString("after").trim())) return 1;
                }
            }

            long now = System.currentTimeMillis();
            db.beginTransaction();
            try {
                for (int i = 0; detail != null && i < detail.length(); i++) {
                    JSONObject item = detail.optJSONObject(i);
                    if (item == null) continue;
                    String path = item.optString("path");
                    String beforeText = item.optString("before").trim();
                    Page page = live.get(path);
                    // A page restores its before text only if it existed and that text is
                    // non-empty. Otherwise it is deleted. Restored pages get the next version
                    // after the live one and are marked as written by the user.
                    if (item.optBoolean("existed") && !beforeText.isEmpty()) {
                        // 恢复成修改前的内容，版本继续往后走。
                        Page restored = new Page();
                        restored.path = path;
                        restored.content = beforeText;
                        restored.summary = page == null || page.summary == null || page.summary.isEmpty()
                                ? defaultSummary(path) : page.summary;
                        restored.version = page == null ? 1 : page.version + 1;
                        restored.updatedBy = "user";
                        restored.updatedAt = now;
                        writePage(db, account, characterId, restored);
                    } else {
                        // 修改前没有这一页：删掉。
                        deletePage(db, account, characterId, path);
                    }
                }
                addLog(db, account, characterId, "revert", "你撤回了" + record.optString("character", "角色") + "对档案的一次修改", false);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // The record object is the one inside records, so writing records back persists the
            // reverted flag at the record's original position.
            record.put("reverted", true).put("reverted_at", now);
            app.getSharedPreferences(EDITS_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(editsKey(account, characterId), records.toString()).apply();

            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    // ───── 角色档案页面（界面读取）─────

    static void async(Activity activity, Callable<JSONObject> work, String failure, WikiPages.Loaded callback) {
        // Runs the work on one daemon thread and posts the result to the UI thread. A thrown
        // exception or a null result becomes the failure message. The callback is skipped when the
        // activity is finishing or destroyed.
        UI_WORKER.execute(() -> {
            JSONObject data = null;
            try { data = work.call(); } catch (Exception ignored) {}
            final JSONObject payload = data;
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    callback.loaded(payload, payload == null ? failure : null);
                }
            });
        });
    }

    /**
     * A single thread runs UI loads one at a time in submission order. Daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService UI_WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "local-wiki-ui");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Lists every page of the character with code-point counts and display times. core also
     * returns core.md's full content. local is always true.
     */
    static JSONObject list(Context context, String characterId) throws Exception {
        SQLiteDatabase db = db(context);
        int account = AuthSession.getUserId(context);
        JSONArray items = new JSONArray();
        String core = "";
        for (Page page : pages(db, account, characterId)) {
            if (CORE.equals(page.path)) core = page.content;
            items.put(new JSONObject()
                    .put("path", page.path)
                    .put("title", title(page.path))
                    .put("summary", page.summary)
                    .put("version", page.version)
                    .put("updated_by", page.updatedBy)
                    .put("locked", page.locked)
                    .put("updated_at", timeText(page.updatedAt))
                    .put("chars", page.content.codePointCount(0, page.content.length())));
        }
        parseConfig(context.getSharedPreferences("local_wiki", Context.MODE_PRIVATE)
                .getString("config", "{\"enabled\":true}"));
        return new JSONObject()
                .put("items", items)
                .put("core", core)
                .put("enabled", WikiArchive.isEnabled(context, characterId))
                .put("local", true);
    }

    /**
     * The path is trimmed before lookup. Returns null for a missing page or any error.
     */
    static JSONObject get(Context context, String characterId, String path) {
        try {
            Page page = byPath(pages(db(context), AuthSession.getUserId(context), characterId))
                    .get(path == null ? "" : path.trim());
            if (page == null) return null;
            return new JSONObject()
                    .put("path", page.path).put("title", title(page.path))
                    .put("content", page.content).put("summary", page.summary)
                    .put("version", page.version).put("locked", page.locked)
                    .put("updated_by", page.updatedBy)
                    .put("updated_at", timeText(page.updatedAt));
        } catch (Exception e) {
            return null;
        }
    }

    /** 用户在界面直接改档案。返回 null 表示成功，否则是说明。 */
    static String change(Context context, String characterId, String action, String path,
                         String content, String summary) {
        // Returns null on success, otherwise a message for the user. Invalid paths and the persona
        // page are refused. Other pages are written unlocked whatever their stored flag.
        try {
            int account = AuthSession.getUserId(context);
            SQLiteDatabase db = db(context);
            path = path == null ? "" : path.trim();
            if (!validPath(path) || PERSONA.equals(path)) {
                return "这一页不能在这里修改（自我介绍请到「用户人设」里改）";
            }
            if ("delete".equals(action)) {
                // Deletion does not check that the page exists, so the audit entry is written
                // either way.
                deletePage(db, account, characterId, path);
                addLog(db, account, characterId, "user", "你删除了 " + path, false);
                return null;
            }
            content = content == null ? "" : content.trim();
            // Content is trimmed first, then must hold 1 to 6000 code points.
            if (content.isEmpty() || content.codePointCount(0, content.length()) > 6000) {
                return "内容不能为空，最多 6000 字";
            }
            Page old = byPath(pages(db, account, characterId)).get(path);
            Page page = new Page();
            page.path = path;
            page.content = content;
            // The summary is the given text, else the old page's summary, else a default for new
            // pages.
            page.summary = summary == null || summary.trim().isEmpty()
                    ? (old == null ? "用户写的" : old.summary) : summary.trim();
            page.version = old == null ? 1 : old.version + 1;
            page.updatedBy = "user";
            page.locked = false;
            page.updatedAt = System.currentTimeMillis();
            writePage(db, account, characterId, page);
            addLog(db, account, characterId, "user", "你修改了 " + path, false);
            return null;
        } catch (Exception e) {
            return "没有保存成功：" + e.getMessage();
        }
    }

    /**
     * Returns the newest 50 entries by id, each with a display label and formatted time.
     */
    static JSONObject log(Context context, String characterId) throws Exception {
        JSONArray items = new JSONArray();
        try (Cursor c = db(context).rawQuery("SELECT created_at, action, summary, failed FROM logs"
                        + " WHERE account = ? AND character_id = ? ORDER BY id DESC LIMIT 50",
                key(AuthSession.getUserId(context), characterId))) {
            while (c.moveToNext()) {
                String action = c.getString(1);
                items.put(new JSONObject()
                        .put("time", timeText(c.getLong(0)))
                        .put("action", action)
                        .put("label", label(action))
                        .put("summary", c.getString(2))
                        .put("failed", c.getInt(3) != 0));
            }
        }
        return new JSONObject().put("items", items);
    }

    /**
     * Known actions map to display labels. An unknown action is shown as is, and null as "".
     */
    private static String label(String action) {
        switch (action == null ? "" : action) {
            case "ingest": return "整理";
            case "lint": return "体检";
            case "revert": return "撤回";
            case "migrate": return "迁移";
            case "character": return "角色更新";
            case "user": return "你修改";
            case "persona": return "用户人设";
            default: return action == null ? "" : action;
        }
    }

    /**
     * The three fixed pages have set titles. Any other path gives its file name without ".md", so
     * "people/Name.md" gives "Name".
     */
    static String title(String path) {
        if (path == null) return "";
        if (CORE.equals(path)) return "核心档案";
        if (FOLLOW.equals(path)) return "待跟进话题";
        if (DISLIKES.equals(path)) return "雷点与讨厌的事";
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".md") ? name.substring(0, name.length() - 3) : name;
    }

    // ───── 工具函数 ─────

    private static String str(JSONObject o, String key) {
        // A missing key or JSON null gives "". Non-string values are turned into text, so 5
        // becomes "5" and true becomes "true".
        if (o == null || o.isNull(key)) return "";
        Object value = o.opt(key);
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    /**
     * Counts and cuts by code points, so a surrogate pair is never split. Example: clip("a😀b", 2)
     * gives "a😀". null gives "".
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        return value.codePointCount(0, value.length()) <= max ? value
                : value.substring(0, value.offsetByCodePoints(0, max));
    }

    /**
     * Joins with the Chinese enumeration comma, matching the text of the log and result messages.
     */
    private static String join(List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) out.append('、');
            out.append(item);
        }
        return out.toString();
    }

    /**
     * Minute-level time in the device's default time zone, sent to the server as the request's
     * "now".
     */
    private static String nowText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /**
     * A zero or negative time gives "", so pages and logs without a time show blank.
     */
    private static String timeText(long time) {
        return time <= 0L ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
