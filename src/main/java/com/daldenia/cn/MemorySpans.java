/*
 * Splits one character's chat messages into calendar-day spans for the local memory index. Each
 * span holds boundary ids and times, message, outgoing and token counts, top word grams, topic
 * words, how many messages a summary covers, and the summary sections that overlap it. refresh
 * groups messages by day and loads cached rows from SQLite. A cached day is reused when its
 * fingerprint matches; otherwise the day is recomputed and upserted, with all writes in one
 * transaction, and rows for days that no longer have messages are deleted. Topic words, summary
 * coverage and overlapping sections are then rebuilt on every call. Rows are keyed by account,
 * character id and day.
 */
package com.daldenia.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 把本地聊天记录划成「天区间」——本地记忆索引的历史地基。
 *
 * 每个自然日一段：字数、边界时间、话题词、是否进过压缩摘要、归属的摘要段。
 *
 * 每段带内容指纹（各条消息 id + 各条长度），指纹没变就整段跳过——不重新分词。
 *
 * 指纹与词频单独持久化到 memory_spans.db。
 */
final class MemorySpans {

    /** 每段保留的前 N 个高频词。 */
    static final int KEEP_GRAMS = 30;
    /** 每段标签词上限。 */
    static final int TOPICS = 4;

    /**
     * Filler words that dayGrams drops, together with one-character grams and grams made only of
     * digits.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "我们", "你们", "他们", "她们", "什么", "怎么", "一下", "这个", "那个", "就是", "没有", "可以",
            "不是", "还是", "自己", "知道", "觉得", "现在", "然后", "因为", "所以", "一个", "时候", "真的",
            "哈哈", "嗯嗯", "好的", "这样", "那样", "已经", "一起", "但是", "如果", "我的", "你的", "不会",
            "不要", "有点", "感觉", "应该", "一点", "这么", "那么", "还有", "其实", "我也", "你也", "是的",
            "好吧", "的时", "了我", "我就", "你就", "我是", "你是", "是我", "是你", "的话", "啊啊", "呜呜"));

    /** 一段 = 一个自然日的记忆索引单元。 */
    static final class Day {
        /**
         * Key produced by dayKey; it is also the day column of the stored row.
         */
        final String day;                 // yyyy-MM-dd
        /**
         * Ids of the first and last message of the day, in input list order.
         */
        String fromId = "", toId = "";
        long fromTime, toTime;
        int count, outgoing, tokens;      // tokens 为估算的令牌数
        Map<String, Integer> grams = new LinkedHashMap<>();
        String fingerprint = "";          // 各条 id + 长度：未变则跳过重算
        final List<String> topics = new ArrayList<>();
        final List<ContextCompactor.Section> sections = new ArrayList<>();
        /**
         * Rebuilt on every refresh from the current summary and never stored, like topics and
         * sections.
         */
        int compressed;                   // 这段里有多少条消息落进了压缩摘要

        Day(String day) { this.day = day; }
    }

    private MemorySpans() { }

    /**
     * SimpleDateFormat uses the device's default time zone, so days split at local midnight.
     * Locale.ROOT keeps the digits ASCII, and a new formatter per call avoids sharing one across
     * threads.
     */
    static String dayKey(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(time));
    }

    /** 指纹：消息 id + 文本长度按序摘要。 */
    static String fingerprint(List<String> ids, List<Integer> lengths) {
        // Polynomial hash with multiplier 31 over every id's characters and then that message's
        // length; long overflow simply wraps. A null id hashes as empty and a missing length as 0.
        // The result is prefixed with the message count, for example "3:" followed by hex for
        // three messages.
        long hash = 1125899906842597L;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i) == null ? "" : ids.get(i);
            for (int j = 0; j < id.length(); j++) hash = 31 * hash + id.charAt(j);
            hash = 31 * hash + (i < lengths.size() ? lengths.get(i) : 0);
        }
        return ids.size() + ":" + Long.toHexString(hash);
    }

    /** 一段文本的词元计数（保留头部 N 个高频）。 */
    static Map<String, Integer> dayGrams(List<String> texts, int keep) {
        Map<String, Integer> freq = new HashMap<>();
        for (String text : texts) {
            // Grams come from MemoryRecall.grams; only their counts are aggregated here.
            List<String> grams = MemoryRecall.grams(text);
            for (String gram : grams) {
                // Length below 2, stop words and all-digit grams are skipped.
                if (gram.length() < 2 || STOP.contains(gram) || allDigits(gram)) continue;
                freq.merge(gram, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(freq.entrySet());
        // Sorts by count descending, with ties broken alphabetically so the kept set is stable;
        // for example {b:3, a:3, c:5} orders as c, a, b.
        sorted.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue(), a.getValue());
            return byCount != 0 ? byCount : a.getKey().compareTo(b.getKey());
        });
        Map<String, Integer> top = new LinkedHashMap<>();
        // Keeps at most keep entries; a LinkedHashMap preserves the sorted order for save and
        // topics.
        for (int i = 0; i < sorted.size() && i < keep; i++) {
            top.put(sorted.get(i).getKey(), sorted.get(i).getValue());
        }
        return top;
    }

    private static boolean allDigits(String gram) {
        for (int i = 0; i < gram.length(); i++) {
            if (!Character.isDigit(gram.charAt(i))) return false;
        }
        return true;
    }

    /** 抽段标签词：词频 × 稀有度（出现在太多天里的泛词会被压）。 */
    static List<String> topics(Map<String, Integer> grams, Map<String, Integer> docFreq, int totalDays, int limit) {
        // If any gram occurs at least twice, grams seen only once are excluded; if every gram
        // occurs once, all of them stay candidates.
        int max = 0;
        for (int v : grams.values()) max = Math.max(max, v);
        int minFreq = max >= 2 ? 2 : 1;
        List<String> candidates = new ArrayList<>();
        Map<String, Double> score = new HashMap<>();
        for (Map.Entry<String, Integer> entry : grams.entrySet()) {
            if (entry.getValue() < minFreq) continue;
            // A missing docFreq or an unknown gram counts as df 1, the rarest case.
            int df = Math.max(1, docFreq == null ? 1 : docFreq.getOrDefault(entry.getKey(), 1));
            // rarity = ln(totalDays/df + 1), using double division. With 10 days, df 1 gives ln 11
            // ≈ 2.40 and df 10 gives ln 2 ≈ 0.69. A count of 3 therefore scores about 7.19 on a
            // one-day gram and 2.08 on one seen every day.
            double rarity = Math.log((double) Math.max(1, totalDays) / df + 1.0);
            score.put(entry.getKey(), entry.getValue() * rarity);
            candidates.add(entry.getKey());
        }
        candidates.sort((a, b) -> {
            // Equal scores fall back to alphabetical order, keeping topic lists deterministic.
            int byScore = Double.compare(score.get(b), score.get(a));
            return byScore != 0 ? byScore : a.compareTo(b);
        });
        // 去掉首尾相接的 2 字词，留几个互不重叠的词。
        List<String> out = new ArrayList<>();
        // Walks candidates best-first until limit are kept. Only pairs of two-character words are
        // compared: with 天气 kept, 气温 is dropped because 天气's second character equals 气温's first.
        // Longer words are never dropped this way.
        for (String candidate : candidates) {
            if (out.size() >= limit) break;
            boolean overlap = false;
            for (String kept : out) {
                if (kept.length() == 2 && candidate.length() == 2
                        && (kept.charAt(1) == candidate.charAt(0) || kept.charAt(0) == candidate.charAt(1))) {
                    overlap = true;
                }
            }
            if (!overlap) out.add(candidate);
        }
        return out;
    }

    /**
     * 刷新整条记忆天图：按日分段、指纹没变的跳过重算、落盘指纹与词频。
     * 返回新到旧排序的天列表。
     */
    static List<Day> refresh(Context context, String characterId, List<ChatStore.Message> all,
                             ContextCompactor.Summary summary) {
        Context app = context.getApplicationContext();
        // The account id, together with characterId, scopes every cache read and write.
        int account = AuthSession.getUserId(app);
        // 1) 把消息按天分组，过滤 system 消息。
        Map<String, List<ChatStore.Message>> groups = new LinkedHashMap<>();
        for (ChatStore.Message message : all) {
            // Null and system messages are skipped. Groups keep first-seen order, so the final
            // reverse yields newest first when all is in ascending time order.
            if (message == null || "system".equals(message.direction)) continue;
            groups.computeIfAbsent(dayKey(message.timestamp), key -> new ArrayList<>()).add(message);
        }
        // Matched days are removed from this map as the loop goes, so whatever is left afterwards
        // is a day with no messages now.
        Map<String, Day> cached = load(app, account, characterId);
        List<Day> days = new ArrayList<>();
        SQLiteDatabase db = null;
        // If the database cannot be opened, spans are still computed but nothing is saved or
        // deleted.
        try { db = db(app); } catch (Exception ignored) { }
        // One transaction wraps every upsert and stale-row delete for this refresh.
        if (db != null) db.beginTransaction();
        try {
            for (Map.Entry<String, List<ChatStore.Message>> entry : groups.entrySet()) {
                List<ChatStore.Message> msgs = entry.getValue();
                List<String> ids = new ArrayList<>();
                List<Integer> lengths = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                for (ChatStore.Message m : msgs) {
                    String text = body(m);
                    ids.add(m.id);
                    lengths.add(text.length());
                    texts.add(text);
                }
                String fingerprint = fingerprint(ids, lengths);
                Day old = cached.remove(entry.getKey());
                Day day;
                // On a matching fingerprint, counts, tokens and grams all come from the cached row
                // unchanged.
                if (old != null && fingerprint.equals(old.fingerprint)) {
                    day = old;     // 指纹没变：复用整段，零分词
                } else {
                    day = new Day(entry.getKey());
                    day.fingerprint = fingerprint;
                    // Boundaries come from list order, not from sorting by timestamp.
                    day.fromId = msgs.get(0).id;
                    day.fromTime = msgs.get(0).timestamp;
                    day.toId = msgs.get(msgs.size() - 1).id;
                    day.toTime = msgs.get(msgs.size() - 1).timestamp;
                    day.count = msgs.size();
                    for (int i = 0; i < msgs.size(); i++) {
                        if ("outgoing".equals(msgs.get(i).direction)) day.outgoing++;
                        day.tokens += TokenEstimator.estimateMessage(texts.get(i));
                    }
                    day.grams = dayGrams(texts, KEEP_GRAMS);
                    // Only recomputed days are written; reused days keep their stored row.
                    if (db != null) save(db, account, characterId, day);
                }
                // 摘要归属每次重算，不缓存。
                day.compressed = 0;
                if (summary != null) {
                    for (ChatStore.Message m : msgs) {
                        if (m.timestamp >= summary.coverFromTime && m.timestamp <= summary.coverToTime) {
                            day.compressed++;
                        }
                    }
                }
                days.add(day);
            }
            if (db != null) {
                // 已没有消息的天：清掉缓存行。
                for (String staleDay : cached.keySet()) {
                    db.delete("memory_index_spans", "account = ? AND character_id = ? AND day = ?",
                            new String[]{String.valueOf(account), characterId, staleDay});
                }
                // Marked successful only after the whole loop finishes, so an exception rolls back
                // every save and delete from this call.
                db.setTransactionSuccessful();
            }
        } finally {
            if (db != null) db.endTransaction();
        }
        // 2) 标签词：用全体天的文档频率做稀有度加权。
        Map<String, Integer> docFreq = new HashMap<>();
        for (Day day : days) {
            for (String gram : day.grams.keySet()) docFreq.merge(gram, 1, Integer::sum);
        }
        for (Day day : days) {
            day.topics.clear();
            day.topics.addAll(topics(day.grams, docFreq, days.size(), TOPICS));
            day.sections.clear();
            if (summary != null) {
                for (ContextCompactor.Section section : summary.sections) {
                    // A section is attached when its fromTime is positive and its range overlaps
                    // the day's. For example, a section spanning 09:00–11:00 attaches to a day
                    // running 10:00–22:00 but not to one starting at 12:00.
                    if (section.fromTime <= 0 || section.fromTime > day.toTime || section.toTime < day.fromTime) {
                        continue;
                    }
                    day.sections.add(section);
                }
            }
        }
        Collections.reverse(days);
        return days;
    }

    /** 取某一天的原文消息。 */
    static List<ChatStore.Message> messagesOf(List<ChatStore.Message> all, String day) {
        // Applies the same filter and dayKey as refresh, so it returns exactly the messages that
        // were grouped under that day.
        List<ChatStore.Message> out = new ArrayList<>();
        for (ChatStore.Message message : all) {
            if (message == null || "system".equals(message.direction)) continue;
            if (day.equals(dayKey(message.timestamp))) out.add(message);
        }
        return out;
    }

    /** 丢掉索引缓存（characterId 为 null 时清掉当前账号的全部）。 */
    static void clear(Context context, String characterId) {
        // Any failure, including a failure to open the database, is ignored and leaves the rows as
        // they were.
        try {
            String account = String.valueOf(AuthSession.getUserId(context));
            SQLiteDatabase db = db(context);
            if (characterId == null) {
                db.delete("memory_index_spans", "account = ?", new String[]{account});
            } else {
                db.delete("memory_index_spans", "account = ? AND character_id = ?",
                        new String[]{account, characterId});
            }
        } catch (Exception ignored) { }
    }

    private static String body(ChatStore.Message message) {
        // Voice messages are measured and tokenised by transcript; text is trimmed and null
        // becomes empty, so whitespace changes do not alter lengths.
        String content = "voice".equals(message.type) ? message.transcript : message.content;
        return content == null ? "" : content.trim();
    }

    // ===== 持久化 =====

    private static Map<String, Day> load(Context context, int account, String characterId) {
        // Any query failure yields an empty map, so refresh then recomputes every day.
        Map<String, Day> out = new HashMap<>();
        try (Cursor cursor = db(context).rawQuery(
                "SELECT day, from_id, to_id, from_time, to_time, count, outgoing, tokens, grams, fingerprint"
                        + " FROM memory_index_spans WHERE account = ? AND character_id = ?",
                new String[]{String.valueOf(account), characterId})) {
            while (cursor.moveToNext()) {
                Day day = new Day(cursor.getString(0));
                day.fromId = cursor.getString(1);
                day.toId = cursor.getString(2);
                day.fromTime = cursor.getLong(3);
                day.toTime = cursor.getLong(4);
                day.count = cursor.getInt(5);
                day.outgoing = cursor.getInt(6);
                day.tokens = cursor.getInt(7);
                try {
                    // A malformed grams column leaves this day's grams empty instead of dropping
                    // the whole row.
                    JSONObject json = new JSONObject(cursor.getString(8));
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String gram = keys.next();
                        day.grams.put(gram, json.optInt(gram));
                    }
                } catch (Exception ignored) { }
                day.fingerprint = cursor.getString(9);
                out.put(day.day, day);
            }
        } catch (Exception ignored) { }
        return out;
    }

    private static void save(SQLiteDatabase db, int account, String characterId, Day day) {
        // Grams are stored as a JSON object mapping word to count and read back by load.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Integer> gram : day.grams.entrySet()) {
                json.put(gram.getKey(), gram.getValue());
            }
        } catch (Exception ignored) { }
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("character_id", characterId);
        values.put("day", day.day);
        values.put("from_id", day.fromId);
        values.put("to_id", day.toId);
        values.put("from_time", day.fromTime);
        values.put("to_time", day.toTime);
        values.put("count", day.count);
        values.put("outgoing", day.outgoing);
        values.put("tokens", day.tokens);
        values.put("grams", json.toString());
        values.put("fingerprint", day.fingerprint);
        values.put("updated_at", System.currentTimeMillis());
        // The primary key is account, character_id and day, so CONFLICT_REPLACE overwrites any
        // earlier row for that day.
        db.insertWithOnConflict("memory_index_spans", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static Store store;
    /**
     * Synchronised so concurrent callers create at most one helper and share its database.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (store == null) store = new Store(context);
        return store.getWritableDatabase();
    }

    private static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context.getApplicationContext(), "memory_spans.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE memory_index_spans ("
                    + "account INTEGER NOT NULL, character_id TEXT NOT NULL, day TEXT NOT NULL,"
                    + " from_id TEXT NOT NULL DEFAULT '', to_id TEXT NOT NULL DEFAULT '',"
                    + " from_time INTEGER NOT NULL DEFAULT 0, to_time INTEGER NOT NULL DEFAULT 0,"
                    + " count INTEGER NOT NULL DEFAULT 0, outgoing INTEGER NOT NULL DEFAULT 0,"
                    + " tokens INTEGER NOT NULL DEFAULT 0, grams TEXT NOT NULL DEFAULT '{}',"
                    + " fingerprint TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL DEFAULT 0,"
                    + " PRIMARY KEY (account, character_id, day))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The table only caches derived data; after it is dropped, the next refresh finds no
            // cached days and rebuilds them all.
            db.execSQL("DROP TABLE IF EXISTS memory_index_spans");
            onCreate(db);
        }
    }
}
