/*
 * Ranks past chat messages, notes and uploaded memories against a query, turns the best message
 * hits into short runs of neighbouring chat lines, and writes every run to a local SQLite log.
 * compute is the shared pipeline. It splits the query into grams and reads an optional time
 * phrase, then builds candidate lists from keyword scores (index or scan), the time range,
 * matching summary sections, week-centroid vectors and the caller's v1 ids. It fuses those lists
 * by rank, applies weights, may rerank, filters the result and grows episodes around the
 * survivors. searchV2, shadowAsync and prefetchNote call compute in three modes, while
 * recallHistory returns raw messages for a time window without ranking. Shared static state is one
 * daemon worker thread and a lazily created log helper; the switch helpers choose between a cached
 * server value and local settings.
 */
package com.daldenia.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * v2 分段召回。
 * <p>
 * 关键词、时间区间、摘要分章、向量、v1 结果几路候选用 RRF 融合，
 * 再按时间、分章和 pinned 加权，可选重排，最后扩成聊天片段；笔记与上传的记忆单独排序。<br>
 * 每一次召回都在本地写一份日志。
 */
final class MemoryRecall {

    /** 笔记与上传的记忆两类文档。 */
    static final String DOC_NOTE = "note";
    /**
     * Kind strings compared in docRank, where uploads skip time decay, and copied into each doc's
     * JSON "kind", which searchV2 matches against the literal "upload" to choose the source label.
     */
    static final String DOC_UPLOAD = "upload";

    /** 召回模式，写进日志；只有 v2 模式会调用重排。 */
    static final String MODE_SHADOW = "shadow";
    /**
     * Apart from the log label, shadow mode gives index sync 5000 ms instead of 150 ms and
     * rebuilds missing week centroids; prefetch differs from shadow only in those two points and
     * in its label.
     */
    static final String MODE_PREFETCH = "prefetch";
    static final String MODE_V2 = "v2";

    /** 单个片段的 token 上限。 */
    static final int EPISODE_TOKENS = 300;

    /** recall_history 一次最多跨 7 天。 */
    static final int HISTORY_MAX_DAYS = 7;

    /** 所有片段的 token 总预算。 */
    static final int TOTAL_TOKENS = 1200;
    /** 预取片段的字数上限。 */
    static final int PREFETCH_CHARS = 300;

    /** 预取片段前的说明头。 */
    private static final String PREFETCH_HEADER =
            "可能相关的旧事（召回 v2 预取，只供参考：确实相关时自然地想起来，不必说是查到的）：";

    /** 文档最多取几条，以及它们的 token 预算和单条字数上限。 */
    static final int DOC_HITS = 3;
    /**
     * Together these cap the doc output at 3 items and 600 estimated tokens, each counted on text
     * clipped to 300 chars; docRank always takes the first doc, even past the budget.
     */
    static final int DOC_TOKENS = 600;
    static final int DOC_CHARS = 300;
    /**
     * At most 8 message ids leave finalScores to seed episodes; episodes then add neighbouring
     * lines around them.
     */
    static final int FINAL_HITS = 8;
    /**
     * Token budget for the lines recallHistory returns; historyTake always keeps the first line
     * even when it alone exceeds this.
     */
    static final int HISTORY_TOKENS = 1500;

    /** 原文回溯工具名。 */
    static final String TOOL_HISTORY = "recall_history";

    /** 相邻消息间隔超过这个值就不再并进同一片段。 */
    static final long SESSION_GAP_MS = 30 * 60 * 1000;

    /** RRF 常数 k。 */
    static final int RRF_K = 60;
    /** 重排只看加权后的前 24 名。 */
    static final int RERANK_POOL = 24;
    /** 重排分低于这个值的候选可被去掉（见 finalScores）。 */
    static final double RERANK_MIN = 0.10;
    /** 每个角色保留的日志条数。 */
    private static final int KEEP_LOGS = 200;
    /**
     * SharedPreferences file that holds only the local "v2_enabled" flag; DAY is a fixed 24-hour
     * millisecond count used for all day arithmetic below.
     */
    private static final String PREFS = "memory_recall";
    private static final long DAY = 86_400_000L;

    /**
     * One daemon thread at minimum priority, so shadow runs execute one at a time in submission
     * order and never keep the process alive; tasks queue without bound behind a slow run.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "memory-recall-shadow");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    /** 召回日志库，按账号列区分。 */
    private static LogStore logStore;

    // ---- 时间解析 ----

    private static final Pattern YMD =
            Pattern.compile("(\\d{4})[-/年](\\d{1,2})[-/月](\\d{1,2})");
    /**
     * Month-day form with no year requires a 日 or 号 suffix, so "7月" alone does not match; DAYS_AGO
     * takes 1 to 3 digits, i.e. at most 999 days back.
     */
    private static final Pattern MD =
            Pattern.compile("(\\d{1,2})月(\\d{1,2})[日号]");
    private static final Pattern DAYS_AGO = Pattern.compile("(\\d{1,3})天前");

    /**
     * Holds only static members and is never instantiated.
     */
    private MemoryRecall() {}

    // ---- 切词 ----

    /**
     * 中英混合切词：中文按相邻两字切，只有一个字的片段单独保留；
     * 英数按整词小写，长度至少 2，数字开头的不限长度。
     */
    static List<String> grams(String text) {
        // LinkedHashSet keeps first-seen order and drops repeats, so keywordScore counts each gram
        // once; for example "今天天气" gives 今天, 天天, 天气, and "AI chat 2" gives "ai", "chat", "2".
        LinkedHashSet<String> grams = new LinkedHashSet<>();
        // Null text yields an empty list, which makes keywordScore return 0 for every text.
        if (text == null) return new ArrayList<>(grams);
        StringBuilder cjk = new StringBuilder();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            // A character counts as CJK only if it is also a letter, so CJK punctuation ends a run
            // just like a space does.
            boolean isCjk = TokenEstimator.isCjk(c) && Character.isLetter(c);
            // The two builders flush independently: a CJK character ends the current ASCII word
            // and an ASCII character ends the CJK run, so "我a" yields the single gram "我" while
            // the lone "a" is dropped.
            boolean isAscii = c < 0x80 && Character.isLetterOrDigit(c);
            // 末尾补一个空格，保证最后一段也会被 flush
            if (isCjk) cjk.append(c); else flushCjk(cjk, grams);
            if (isAscii) word.append(Character.toLowerCase(c)); else flushWord(word, grams);
        }
        return new ArrayList<>(grams);
    }

    private static void flushCjk(StringBuilder cjk, Set<String> grams) {
        // A one-character run is kept whole; a run of n characters yields n − 1 overlapping
        // bigrams, and an empty run adds nothing.
        if (cjk.length() == 1) grams.add(cjk.toString());
        for (int k = 0; k + 1 < cjk.length(); k++) grams.add(cjk.substring(k, k + 2));
        cjk.setLength(0);
    }

    private static void flushWord(StringBuilder word, Set<String> grams) {
        String w = word.toString();
        // Words of length 1 survive only when they start with a digit, so "2" is kept but "a" is
        // dropped; the builder is reset either way.
        if (w.length() >= 2 || (!w.isEmpty() && Character.isDigit(w.charAt(0)))) grams.add(w);
        word.setLength(0);
    }

    /** 命中 gram 的占比，0~1。 */
    static double keywordScore(List<String> grams, String text) {
        if (grams.isEmpty() || text == null || text.isEmpty()) return 0;
        // Grams are already lowercase, so lowering the text makes ASCII matching case-insensitive;
        // matching is plain substring search, so "ai" also hits inside "again". Example: grams
        // [今天, 天天, 天气] against "今天下雨" gives 1/3 ≈ 0.33.
        String lower = text.toLowerCase(Locale.ROOT);
        int hit = 0;
        for (String g : grams) if (lower.contains(g)) hit++;
        return hit / (double) grams.size();
    }

    /** 左闭右开的时间区间 [from, to)，label 是提问里的时间说法。 */
    static final class TimeRange {
        final long from;
        final long to;
        final String label;

        TimeRange(long from, long to, String label) {
            this.from = from;
            this.to = to;
            this.label = label;
        }

        /**
         * Half-open: a message stamped exactly at to falls outside; the single-day ranges below
         * therefore end at the next midnight.
         */
        boolean contains(long time) {
            return time >= from && time < to;
        }
    }

    /**
     * 从提问里抽一个时间区间，没有时间词就返回 null。
     * 能识别：绝对日期 (2026-7-15 / 2026年7月15号 / 7月15号)、N 天前、
     * 前天/昨天/今天、上周/本周、上个月/本月、国庆、前几天/最近。
     */
    static TimeRange parseTime(String text, long now) {
        if (text == null || text.isEmpty()) return null;
        // Start of the local day containing now; every relative phrase below is measured from this
        // midnight.
        Calendar cal = startOfDay(now);
        long dayStart = cal.getTimeInMillis();
        Matcher m;

        // Patterns are tried in a fixed order and the first match wins, so an absolute date beats
        // any relative phrase in the same text, e.g. "昨天说的7月15号" resolves to July 15.
        m = YMD.matcher(text);
        // If the month or day is out of range, day() returns null and that null is returned
        // directly; later phrases in the text are not tried.
        if (m.find()) return day(Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group());
        m = MD.matcher(text);
        if (m.find()) {
            int month = Integer.parseInt(m.group(1));
            int dayOfMonth = Integer.parseInt(m.group(2));
            int year = cal.get(Calendar.YEAR);
            // 今年还没到的日子按去年算
            TimeRange range = day(year, month, dayOfMonth, m.group());
            // Example: with now on 2025-03-10, "7月15号" first gives 2025-07-15, which lies after
            // now, so it becomes 2024-07-15; on July 15 itself the range starts before now and
            // stays in the current year.
            if (range != null && range.from > now) range = day(year - 1, month, dayOfMonth, m.group());
            return range;
        }
        m = DAYS_AGO.matcher(text);
        if (m.find()) {
            // One whole day ending at the midnight N − 1 days back; "3天前" on the 10th gives [7th
            // 00:00, 8th 00:00).
            long from = dayStart - (long) Integer.parseInt(m.group(1)) * DAY;
            return new TimeRange(from, from + DAY, m.group());
        }
        // 前天 is tested before 昨天; past days end at a midnight, while 今天 ends at now + 1 so the
        // half-open range still includes now.
        if (text.contains("前天")) return new TimeRange(dayStart - 2 * DAY, dayStart - DAY, "前天");
        if (text.contains("昨天") || text.contains("昨晚"))
            return new TimeRange(dayStart - DAY, dayStart, "昨天");
        if (text.contains("今天") || text.contains("今晚"))
            return new TimeRange(dayStart, now + 1, "今天");

        Calendar weekCal = (Calendar) cal.clone();
        weekCal.setFirstDayOfWeek(Calendar.MONDAY);
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday whatever the first-day setting, so
        // (dow + 5) % 7 is the number of days since Monday: Monday (2) gives 0, Sunday (1) gives
        // 6.
        long monday = dayStart - (((weekCal.get(Calendar.DAY_OF_WEEK) + 5) % 7) * DAY);
        // String.matches must cover the whole text, hence the leading and trailing .* around the
        // alternatives.
        if (text.matches(".*(上周|上星期|上个星期|上礼拜).*"))
            return new TimeRange(monday - 7 * DAY, monday, "上周");
        if (text.matches(".*(这周|本周|这星期|这个星期).*"))
            return new TimeRange(monday, now + 1, "本周");

        Calendar monthCal = (Calendar) cal.clone();
        // monthCal stays at midnight, so this is the first instant of the month; add(MONTH, -1)
        // carries January back to December of the prior year.
        monthCal.set(Calendar.DAY_OF_MONTH, 1);
        long monthStart = monthCal.getTimeInMillis();
        if (text.matches(".*(上个月|上月).*")) {
            Calendar prev = (Calendar) monthCal.clone();
            prev.add(Calendar.MONTH, -1);
            return new TimeRange(prev.getTimeInMillis(), monthStart, "上个月");
        }
        if (text.matches(".*(这个月|本月).*"))
            return new TimeRange(monthStart, now + 1, "本月");

        // Seven days from October 1, using last year's holiday when this year's has not started
        // yet.
        if (text.contains("国庆")) {
            int year = cal.get(Calendar.YEAR);
            TimeRange range = day(year, 10, 1, "国庆");
            if (range != null && range.from > now) range = day(year - 1, 10, 1, "国庆");
            return range == null ? null
                    : new TimeRange(range.from, range.from + 7 * DAY, "国庆");
        }
        // Loosest fallback: the 7 days before today's midnight through now.
        if (text.contains("前几天") || text.contains("最近"))
            return new TimeRange(dayStart - 7 * DAY, now + 1, "最近一周");
        return null;
    }

    /**
     * Uses the default time zone, so "today" follows the device's local calendar.
     */
    private static Calendar startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Only a coarse 1–31 check; a day such as 30 in February is not rejected here, and Calendar's
     * default lenient mode rolls it into March.
     */
    private static TimeRange day(int year, int month, int day, String label) {
        if (month < 1 || month > 12 || day < 1 || day > 31) return null;
        Calendar cal = Calendar.getInstance();
        // clear() resets every field, including milliseconds, so from is exactly local midnight;
        // the month is converted to Calendar's 0-based value.
        cal.clear();
        cal.set(year, month - 1, day, 0, 0, 0);
        long from = cal.getTimeInMillis();
        return new TimeRange(from, from + DAY, label);
    }

    /** Reciprocal Rank Fusion：分数只看名次，不同路的分数尺度不可比。 */
    static Map<String, Double> rrf(List<List<String>> lists) {
        // Each list adds 1/(60 + rank) with 1-based rank; nulls and repeats within one list are
        // skipped, so only an id's first position counts. Example: rank 1 in two lists gives 2/61
        // ≈ 0.0328, beating rank 1 in one list (≈ 0.0164).
        Map<String, Double> fused = new HashMap<>();
        for (List<String> ids : lists) {
            if (ids == null) continue;
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                if (id == null || !seen.add(id)) continue;
                fused.merge(id, 1.0 / (RRF_K + i + 1), Double::sum);
            }
        }
        return fused;
    }

    /** 时间衰减：30 天减半，最低 0.35。用户显式说了时间区间的不降权。 */
    static double timeFactor(long msgTime, long now, boolean inExplicitRange) {
        if (inExplicitRange) return 1.0;
        // Age is clamped at 0, so future timestamps get 1.0. Example: 30 days gives 0.5, 60 days
        // gives 0.25, which the floor lifts to 0.35; the floor is reached at about 45 days.
        double ageDays = Math.max(0, (now - msgTime) / (double) DAY);
        return Math.max(0.35, Math.pow(0.5, ageDays / 30));
    }

    /** 按摘要分章类型给权重，锁定的再 ×1.1。 */
    static double sectionFactor(String kind, boolean locked) {
        double weight;
        // Unknown or null kinds fall through to 1.0; the largest result is a locked promise at 1.2
        // × 1.1 = 1.32.
        if ("promise".equals(kind)) weight = 1.2;
        else if ("event".equals(kind)) weight = 1.15;
        else if ("relation".equals(kind) || "unsure".equals(kind)) weight = 1.1;
        else if ("ongoing".equals(kind)) weight = 1.05;
        else weight = 1.0;
        return locked ? weight * 1.1 : weight;
    }

    /** pinned ×1.25，很短的消息降权，结果夹在 0.6~1.6。 */
    static double importance(boolean pinned, double importance, int textLen) {
        // compute passes the section factor in as importance; values ≤ 0 count as 1. Example:
        // pinned, section 1.2, 3 chars gives 1.2 × 1.25 × 0.7 = 1.05; a pinned locked promise
        // reaches 1.65 and is clamped to 1.6.
        double imp = importance <= 0 ? 1.0 : importance;
        if (pinned) imp *= 1.25;
        if (textLen <= 4) imp *= 0.7; else if (textLen <= 10) imp *= 0.9;
        return Math.max(0.6, Math.min(1.6, imp));
    }

    /**
     * 最终排序：有重排分的乘上 (0.5 + 重排分)，没有重排分的保持融合分。
     * 重排分低于 RERANK_MIN、不在时间区间内、关键词分不足 0.5 的丢掉；
     * 但已保留不足两条时，有关键词命中的仍然保留。
     *
     * dropped[0] 累计被丢的数量。
     */
    static Map<String, Double> finalScores(List<String> poolIds, Map<String, Double> weighted,
                                           Map<String, Double> rerank, Map<String, Double> kwScores,
                                           Set<String> inRange, int limit, int[] dropped) {
        Map<String, Double> kept = new HashMap<>();
        // Counts kept ids in poolIds order, which is descending weighted score, so the keyword
        // safety net applies to the two highest survivors.
        int safety = 0;
        for (String id : poolIds) {
            Double fused = weighted.get(id);
            if (fused == null) continue;
            Double rs = rerank == null ? null : rerank.get(id);
            double kw = kwScores == null ? 0 : kwScores.getOrDefault(id, 0.0);
            boolean sure = inRange != null && inRange.contains(id);
            // A drop needs all of: a rerank score below 0.10, outside the time range, keyword
            // score under 0.5, and either two ids already kept or no keyword hit at all. Ids
            // without a rerank score are never dropped. Example: three low-rerank ids with keyword
            // 0.3 each: the first two are kept, the third is dropped.
            if (rs != null && rs < RERANK_MIN && !sure && kw < 0.5 && (safety >= 2 || !(kw > 0))) {
                if (dropped != null && dropped.length > 0) dropped[0]++;
                continue;
            }
            // The rerank score is clamped to [0, 1], so the factor ranges from 0.5 to 1.5; fused
            // 0.03 with rerank 0.8 becomes 0.039.
            double factor = rs == null ? 1.0 : 0.5 + Math.max(0, Math.min(1, rs));
            kept.put(id, fused * factor);
            safety++;
        }
        Map<String, Double> out = new HashMap<>();
        // Only the top limit ids by adjusted score are returned, so the map size is at most limit.
        for (String id : topIds(kept, limit)) out.put(id, kept.get(id));
        return out;
    }

    /**
     * 笔记 / 上传的记忆排序：关键词命中、时间区间内的关键词命中、v1 命中三路 RRF 融合，
     * 笔记按时间衰减，再按 token 预算最多取 docHits 条（第一条不受预算限制）。
     */
    static List<Doc> docRank(List<Doc> docs, List<String> grams, TimeRange range,
                             List<String> v1Ids, long now, int docHits, int docTokens) {
        Map<String, Doc> byId = new HashMap<>();
        Map<String, Double> kwScores = new HashMap<>();
        for (Doc d : docs) {
            // Doc text is never null (the constructor replaces null), so only blank docs are
            // skipped; a repeated id overwrites the earlier doc in byId.
            if (d == null || d.text.trim().isEmpty()) continue;
            byId.put(d.id, d);
            double score = keywordScore(grams, d.text);
            if (score > 0) kwScores.put(d.id, score);
        }
        // 关键词命中量降序, 同分时间倒序
        List<String> kwRanked = new ArrayList<>(kwScores.keySet());
        Collections.sort(kwRanked, (a, b) -> {
            int cmp = Double.compare(kwScores.get(b), kwScores.get(a));
            return cmp != 0 ? cmp : Long.compare(byId.get(b).time, byId.get(a).time);
        });
        // A range hit must also have a keyword hit; time alone does not make a doc a candidate
        // here.
        List<String> rangeHits = new ArrayList<>();
        if (range != null) {
            for (Doc d : byId.values())
                if (range.contains(d.time) && kwScores.containsKey(d.id)) rangeHits.add(d.id);
            Collections.sort(rangeHits, (a, b) -> Long.compare(byId.get(b).time, byId.get(a).time));
        }
        List<String> v1Hits = new ArrayList<>();
        Set<String> v1Set = new HashSet<>();
        // v1 ids are limited to known doc ids and deduplicated, keeping the caller's order.
        if (v1Ids != null) {
            for (String id : v1Ids)
                if (byId.containsKey(id) && v1Set.add(id)) v1Hits.add(id);
        }
        Map<String, Double> fused = rrf(Arrays.asList(kwRanked, rangeHits, v1Hits));
        List<Doc> candidates = new ArrayList<>();
        // Every fused id came from one of the three lists, and every list holds only byId keys, so
        // d is never null.
        for (Map.Entry<String, Double> entry : fused.entrySet()) {
            Doc d = byId.get(entry.getKey());
            double kw = kwScores.getOrDefault(d.id, 0.0);
            boolean inRange = range != null && range.contains(d.time);
            // 只留关键词分 ≥0.2、v1 命中、或在时间区间内且有关键词命中的
            if (kw < 0.2 && !v1Set.contains(d.id) && !(inRange && kw > 0)) continue;
            // 上传的记忆不做时间衰减
            double time = DOC_UPLOAD.equals(d.kind) ? 1.0 : timeFactor(d.time, now, inRange);
            // Writes the score into the caller's Doc object, which toJson later rounds to four
            // decimals.
            d.score = entry.getValue() * time;
            candidates.add(d);
        }
        Collections.sort(candidates, (x, y) -> {
            int cmp = Double.compare(y.score, x.score);
            return cmp != 0 ? cmp : Long.compare(y.time, x.time);
        });
        List<Doc> picked = new ArrayList<>();
        int usedTokens = 0;
        // A doc that would overflow the budget is skipped rather than ending the loop, so smaller
        // docs further down can still fit. Example: budget 600, docs of 400, 300 and 150 tokens:
        // the 300 one is skipped and the total ends at 550.
        for (Doc d : candidates) {
            if (picked.size() >= docHits) break;
            int t = TokenEstimator.estimate(d.clipped());
            if (!picked.isEmpty() && usedTokens + t > docTokens) continue;
            picked.add(d);
            usedTokens += t;
        }
        return picked;
    }

    // ---- episode 构建 ----

    /**
     * 从高分消息向两侧长：时间间隔超过 gapMs 或碰到已被占用的消息就停，
     * 单条 episode 封顶 maxTokens。累计 token 超过 totalTokens 就不再继续。
     */
    static List<Episode> episodes(List<Msg> messages, Map<String, Double> scores,
                                  long gapMs, int maxTokens, int totalTokens,
                                  long compressCover) {
        // Growth compares neighbours by list position, so messages are expected in time order; an
        // id appearing twice maps to its last position.
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) index.put(messages.get(i).id, i);
        List<Map.Entry<String, Double>> hits = new ArrayList<>(scores.entrySet());
        // Highest-scoring hits claim their neighbourhoods first; hit ids missing from messages are
        // skipped.
        Collections.sort(hits, (x, y) -> Double.compare(y.getValue(), x.getValue()));

        List<Episode> out = new ArrayList<>();
        // Maps each message position to the episode that holds it, so no message appears in two
        // episodes and growth stops at another episode's edge.
        Map<Integer, Episode> owner = new HashMap<>();
        int totalUsed = 0;
        for (Map.Entry<String, Double> h : hits) {
            Integer center = index.get(h.getKey());
            if (center == null) continue;
            Episode hitOwner = owner.get(center);
            if (hitOwner != null) {
                // 已经被别的命中扩进去了, 分数带给这个片段
                hitOwner.score = Math.max(hitOwner.score, h.getValue());
                continue;
            }
            int lo = center;
            int hi = center;
            // The centre line is kept even if it alone exceeds maxTokens; the cap only limits
            // growth.
            int tokens = TokenEstimator.estimateMessage(messages.get(center).line);
            boolean grew = true;
            // Each round tries one step on each side, so episodes grow roughly evenly until both
            // sides are blocked by a gap, an owned neighbour, a list end or the token cap.
            while (grew) {
                grew = false;
                if (lo > 0 && !owner.containsKey(lo - 1)
                        && messages.get(lo).timestamp - messages.get(lo - 1).timestamp <= gapMs) {
                    int keep = tokens + TokenEstimator.estimateMessage(messages.get(lo - 1).line);
                    if (keep <= maxTokens) { lo--; tokens = keep; grew = true; }
                }
                if (hi + 1 < messages.size() && !owner.containsKey(hi + 1)
                        && messages.get(hi + 1).timestamp - messages.get(hi).timestamp <= gapMs) {
                    int keep = tokens + TokenEstimator.estimateMessage(messages.get(hi + 1).line);
                    if (keep <= maxTokens) { hi++; tokens = keep; grew = true; }
                }
            }
            // The tokens are added before the check, so the episode that crosses the total is
            // discarded and the loop ends; smaller later hits are not tried. Example: four
            // 300-token episodes fill 1200 exactly, and any fifth ends the loop.
            totalUsed += tokens;
            if (totalUsed > totalTokens) break;
            Episode ep = new Episode();
            ep.score = h.getValue();
            ep.tokens = tokens;
            for (int i = lo; i <= hi; i++) {
                ep.messages.add(messages.get(i));
                owner.put(i, ep);
                // 已被摘要覆盖的对话, 标记为已压缩
                if (messages.get(i).timestamp <= compressCover) ep.compressed = true;
            }
            out.add(ep);
        }
        return out;
    }

    // ---- recall_history 工具：原文回溯 ----

    /** 长文本消息原文最多保留的字数。 */
    private static final int HISTORY_KEEP = 6000;

    /**
     * Requires non-null content; trims it, cuts it at 6000 chars with an ellipsis, and names
     * outgoing messages 用户 and others by the character name or the fallback 角色.
     */
    private static String fullLine(ChatStore.Message message, String characterName) {
        String body = message.content.trim();
        if (body.length() > HISTORY_KEEP) body = body.substring(0, HISTORY_KEEP) + "…";
        String name = "outgoing".equals(message.direction)
                ? "用户" : (characterName == null || characterName.isEmpty() ? "角色" : characterName);
        return "[" + ContextCompactor.minute(message.timestamp) + "] " + name + "：" + body;
    }

    /**
     * 按时间区间返回原文，不做检索。长文本消息给全文。
     * 返回 payload 是给模型的 tool result，summary 给日志用。
     */
    static HistoryResult recallHistory(Context ctx, String characterId, String fromIso,
                                       String toIso, Set<String> excludeIds) {
        HistoryResult out = new HistoryResult();
        // A null range means unparsable input or from later than to; the model gets accepted=false
        // with the expected format.
        long[] range = historyRange(fromIso, toIso);
        try {
            if (range == null) {
                out.payload.put("accepted", false)
                        .put("error", "from / to 格式应为 2026-10-08 或 2026-10-08 21:30，"
                                + "且 from 不晚于 to");
                out.summary = "时间格式不对";
                return out;
            }
            List<ChatStore.Message> all = ChatStore.getMessages(ctx, characterId);
            ContextCompactor.Summary summary = ContextCompactor.current(ctx, characterId);
            // Messages at or before coverToTime are already in the summary; with no summary,
            // MIN_VALUE marks none as covered.
            long coveredTo = summary == null ? Long.MIN_VALUE : summary.coverToTime;
            String characterName = ContextCompactor.characterName(
                    ctx.getApplicationContext(), characterId);
            List<ChatStore.Message> picked = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            List<Long> times = new ArrayList<>();
            // 逐条估算 token, 再按预算截取
            List<Integer> estimates = new ArrayList<>();
            for (ChatStore.Message m : all) {
                // Both ends are inclusive because historyRange returns the last millisecond of the
                // window as its end.
                if (m.timestamp < range[0] || m.timestamp > range[1]) continue;
                if (excludeIds != null && excludeIds.contains(m.id)) continue;
                String line;
                // Text messages over 600 chars use fullLine (up to 6000 chars) instead of
                // ContextCompactor.line.
                if ("text".equals(m.type) && m.content != null
                        && m.content.length() > 600) {
                    line = fullLine(m, characterName);
                } else {
                    line = ContextCompactor.line(m, characterName);
                }
                // Messages without a formatted line are skipped and count toward neither count nor
                // total.
                if (line == null) continue;
                picked.add(m);
                lines.add(line);
                times.add(m.timestamp);
                estimates.add(TokenEstimator.estimateMessage(line));
            }
            // Lines are taken from the front in list order; next_from is then the time of the
            // first line left out.
            int take = historyTake(estimates, HISTORY_TOKENS);
            JSONArray messages = new JSONArray();
            boolean anyCompressed = false;
            for (int i = 0; i < take; i++) {
                messages.put(lines.get(i));
                // Only returned lines set the compressed note, so an omitted tail cannot trigger
                // it.
                anyCompressed |= picked.get(i).timestamp <= coveredTo;
            }
            out.payload.put("accepted", true)
                    .put("from", ContextCompactor.minute(range[0]))
                    .put("to", ContextCompactor.minute(range[1]))
                    .put("count", take).put("total", lines.size()).put("messages", messages);
            if (take < lines.size()) out.payload.put("truncated", true)
                    .put("next_from", ContextCompactor.minute(times.get(take)));
            if (anyCompressed) out.payload.put("note", "其中较早的部分已经整理进前情提要，"
                    + "这里是原文，以原文为准");
            // With no lines, anyCompressed is false, so this note never overwrites the other one.
            if (lines.isEmpty()) out.payload.put("note",
                    "这段时间没有可返回的聊天记录（或已经在当前上下文里）");
            out.summary = ContextCompactor.minute(range[0]) + " ~ "
                    + ContextCompactor.minute(range[1]) + "：" + take + " / " + lines.size() + " 条";
        } catch (Exception e) {
            // The payload is replaced whole, so fields written before the failure do not leak into
            // the error result.
            out.summary = "失败：" + e.getMessage();
            try {
                out.payload = new JSONObject().put("accepted", false)
                        .put("error", "读取聊天记录失败：" + e.getMessage());
            } catch (Exception ignore) {}
        }
        return out;
    }

    /** 宽松解析：to 留空则取 from 那天（或那一分钟）的结束，区间最长 HISTORY_MAX_DAYS 天。 */
    static long[] historyRange(String fromIso, String toIso) {
        // Example: "2026-10-08" with no to gives 00:00:00.000 to 23:59:59.999 that day;
        // "2026-10-08 21:30" alone covers that minute only.
        long from = parseLoose(fromIso, false);
        if (from == Long.MIN_VALUE) return null;
        long to = toIso == null || toIso.trim().isEmpty()
                ? parseLoose(fromIso, true) : parseLoose(toIso, true);
        if (to == Long.MIN_VALUE || to < from) return null;
        // The end is capped at 7 days minus 1 ms after from; from 2026-10-01 to 2026-10-20 ends at
        // 2026-10-07 23:59:59.999.
        return new long[]{from, Math.min(to, from + HISTORY_MAX_DAYS * DAY - 1)};
    }

    private static long parseLoose(String text, boolean endOfDay) {
        if (text == null) return Long.MIN_VALUE;
        // Slashes and a T separator are normalised, so "2026/10/08" and "2026-10-08T21:30" both
        // parse.
        String t = text.trim().replace('/', '-').replace('T', ' ');
        try {
            if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                SimpleDateFormat date = new SimpleDateFormat("yyyy-M-d", Locale.ROOT);
                // Non-lenient parsing rejects values such as month 13 or day 32 instead of rolling
                // them over; times use the default time zone.
                date.setLenient(false);
                long base = date.parse(t).getTime();
                return endOfDay ? base + DAY - 1 : base;
            }
            if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}(:\\d{2})?")) {
                SimpleDateFormat date = new SimpleDateFormat("yyyy-M-d H:mm", Locale.ROOT);
                date.setLenient(false);
                // Drops a trailing ":ss" so the minute pattern still parses, e.g. "2026-10-08
                // 21:30:15" becomes "2026-10-08 21:30".
                if (t.length() > 16 && t.lastIndexOf(':') > 13)
                    t = t.substring(0, t.lastIndexOf(':'));
                // For an end bound, 59,999 ms is added so the whole minute is inclusive.
                return date.parse(t).getTime() + (endOfDay ? 59_999 : 0);
            }
        } catch (Exception ignore) {}
        // Any text that fits neither pattern, or fails to parse, yields MIN_VALUE, which
        // historyRange treats as invalid.
        return Long.MIN_VALUE;
    }

    /** 按预算从头截取，第一条总是保留。 */
    static int historyTake(List<Integer> lineTokens, int budget) {
        // Stops at the first line that would overflow instead of skipping it. Example: [1000, 400,
        // 200] with budget 1500 gives 1400 after two lines, then 1600 > 1500, so take = 2; an
        // empty list gives 0.
        int take = 0;
        int used = 0;
        for (int i = 0; i < lineTokens.size(); i++) {
            if (i > 0 && used + lineTokens.get(i) > budget) break;
            used += lineTokens.get(i);
            take++;
        }
        return take;
    }

    // ---- 发送前预取 ----

    /** 含这些说法的消息视为在回忆旧事。 */
    private static final String[] RECALL_CUES = {
            "还记得", "记不记得", "记得吗", "上次", "上回", "之前说", "之前聊", "之前提",
            "那次", "那天", "以前", "你说过", "我说过", "我们聊过", "说好的", "答应过"
    };

    /** 时间区间在今天之前，或含回忆类说法，才值得预取。 */
    static boolean prefetchWorthy(String message, long nowMs) {
        if (message == null) return false;
        String text = message.trim();
        // Trimmed messages under 6 chars never trigger a prefetch.
        if (text.length() < 6) return false;
        TimeRange range = parseTime(text, nowMs);
        // The range must end by today's midnight, i.e. lie wholly in the past; 今天, 本周 and 最近 end
        // at now + 1 and qualify only through a recall cue.
        if (range != null && range.to <= startOfDay(nowMs).getTimeInMillis()) return true;
        for (String cue : RECALL_CUES) if (text.contains(cue)) return true;
        return false;
    }

    /** 发消息前预取一个片段；未命中、关闭或出错一律返回 ""。 */
    static String prefetchNote(Context ctx, String characterId,
                               List<ChatStore.Message> all, Set<String> excludeIds) {
        try {
            Context app = ctx.getApplicationContext();
            // Checks run in order: global switch, non-empty history, the character's auto budget,
            // then a cached config that is enabled and ready.
            if (!enabled(app) || all == null || all.isEmpty()) return "";
            if (!ContextBudget.forCharacter(app, characterId).auto()) return "";
            ContextCompactor.Config cfg = ContextCompactor.cachedConfig(app);
            if (cfg == null || !cfg.enabled || !cfg.ready) return "";
            // 取最后一条用户消息
            String userMessage = "";
            // Scans back for the newest outgoing message, using the transcript for voice; with
            // none found, userMessage stays empty and prefetchWorthy rejects it.
            for (int i = all.size() - 1; i >= 0; i--) {
                ChatStore.Message m = all.get(i);
                if (!"outgoing".equals(m.direction)) continue;
                userMessage = "voice".equals(m.type)
                        ? (m.transcript == null ? "" : m.transcript)
                        : (m.content == null ? "" : m.content);
                break;
            }
            if (!prefetchWorthy(userMessage, System.currentTimeMillis())) return "";
            List<String> query = new ArrayList<>();
            query.add(userMessage.trim());
            // Runs the pipeline in prefetch mode with the whole message as the one keyword, no v1
            // ids and empty hints, so the vector path and reranking are skipped; the run is still
            // logged.
            JSONObject result = compute(app, characterId, query,
                    excludeIds == null ? Collections.<String>emptySet()
                            : new HashSet<>(excludeIds),
                    new ArrayList<String>(), MODE_PREFETCH, new Hints());
            // Only the top episode is used; docs in the result are ignored here.
            JSONArray episodes = result.optJSONArray("episodes");
            JSONObject top = episodes == null || episodes.length() == 0
                    ? null : episodes.optJSONObject(0);
            if (top == null) return "";
            String text = top.optString("text", "").trim();
            // 没有时间条件时, 片段要跟消息有足够的关键词重合
            boolean noTime = result.optString("time").isEmpty();
            if (text.isEmpty() || (noTime
                    && keywordScore(grams(userMessage), text) < 0.2)) return "";
            // Clipped to 300 chars before the token estimate and the header are added.
            if (text.length() > PREFETCH_CHARS) text = text.substring(0, PREFETCH_CHARS) + "…";
            NetworkMonitor.step(characterId, "召回 v2 预取：附带 1 个片段（约 "
                    + TokenEstimator.format(TokenEstimator.estimate(text)) + " tokens）");
            return PREFETCH_HEADER + "\n" + text;
        } catch (Exception e) {
            // 预取失败 → 空串
            return "";
        }
    }

    // ---- 影子召回 ----

    /**
     * 可复用的查询向量与重排分；fish 累计重排的花费。
     */
    static final class Hints {
        /**
         * A null or empty queryVector turns off the vector path; rerank is keyed by message id and
         * only read by compute, which adds each rerank charge to fish.
         */
        float[] queryVector;
        String queryModel;
        final Map<String, Double> rerank = new HashMap<>();
        double fish;

        /**
         * The given scores are copied into a new map, while the vector array is stored by
         * reference.
         */
        static Hints of(float[] vector, String model, Map<String, Double> scores) {
            Hints hints = new Hints();
            hints.queryVector = vector;
            hints.queryModel = model;
            if (scores != null) hints.rerank.putAll(scores);
            return hints;
        }
    }

    static void shadowAsync(Context ctx, String characterId, List<String> keywords,
                            Set<String> excludeIds, List<String> v1Ids) {
        // Same as below with empty hints, so no vector path and no reused rerank scores.
        shadowAsync(ctx, characterId, keywords, excludeIds, v1Ids, new Hints());
    }

    /** 后台单线程跑一次影子召回，结果只进 recall_log，不影响本轮上下文。 */
    static void shadowAsync(Context ctx, String characterId, List<String> keywords,
                            Set<String> excludeIds, List<String> v1Ids, Hints hints) {
        // Silently does nothing without a context, character or keywords.
        if (ctx == null || characterId == null || keywords == null || keywords.isEmpty()) return;
        Context app = ctx.getApplicationContext();
        // Copies are made on the calling thread, so later changes by the caller do not reach the
        // queued task.
        Set<String> exclude = excludeIds == null ? Collections.<String>emptySet() : new HashSet<>(excludeIds);
        List<String> v1 = v1Ids == null ? new ArrayList<String>() : new ArrayList<>(v1Ids);
        // Errors are reported instead of thrown, since no caller waits on the task; compute logs
        // its own result.
        WORKER.execute(() -> {
            try {
                compute(app, characterId, new ArrayList<>(keywords), exclude, v1, MODE_SHADOW,
                        hints == null ? new Hints() : hints);
            } catch (Exception e) {
                NetworkMonitor.error(characterId, "召回 v2（影子）失败",
                        String.valueOf(e.getMessage()));
            }
        });
    }

    // ---- 对外召回（v2） ----

    /**
     * v2 召回，结果给模型。
     * <p>失败或未命中返回 null，调用方据此退回原来的检索。
     */
    static JSONObject searchV2(Context ctx, String characterId, List<String> grams,
                               Set<String> excludeIds, List<String> v1Ids) {
        // Empty hints: no vector path, and rerank scores are fetched fresh for the whole pool.
        return searchV2(ctx, characterId, grams, excludeIds, v1Ids, new Hints());
    }

    static JSONObject searchV2(Context ctx, String characterId, List<String> grams,
                               Set<String> excludeIds, List<String> v1Ids, Hints hints) {
        try {
            Context app = ctx.getApplicationContext();
            // Runs the pipeline in v2 mode, the only mode that calls the rerank API; inputs are
            // copied first.
            JSONObject result = compute(app, characterId, new ArrayList<>(grams),
                    excludeIds == null ? Collections.<String>emptySet() : new HashSet<>(excludeIds),
                    v1Ids == null ? new ArrayList<String>() : new ArrayList<>(v1Ids),
                    MODE_V2, hints == null ? new Hints() : hints);
            JSONArray episodes = result.optJSONArray("episodes");
            JSONArray docs = result.optJSONArray("docs");
            // Null when neither episodes nor docs were found, which the caller takes as a signal
            // to fall back.
            if ((episodes == null || episodes.length() == 0)
                    && (docs == null || docs.length() == 0)) return null;
            JSONArray results = new JSONArray();
            for (int i = 0; episodes != null && i < episodes.length(); i++) {
                JSONObject ep = episodes.optJSONObject(i);
                if (ep == null) continue;
                // Episodes touching summarised messages are labelled as originals of material
                // already in the summary.
                results.put(new JSONObject()
                        .put("source", ep.optBoolean("compressed")
                                ? "较早的聊天（已整理进前情提要，这是原文）" : "聊天记录")
                        .put("text", ep.optString("text")));
            }
            // 文档的日期写进 source 标签
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            // A doc with a non-positive time gets a label with no date.
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject d = docs.optJSONObject(i);
                if (d == null) continue;
                long time = d.optLong("time");
                String when = time > 0 ? day.format(new Date(d.optLong("time"))) : "";
                String label = "upload".equals(d.optString("kind"))
                        ? "上传的记忆" + (when.isEmpty() ? "" : "（记忆时间 " + when + "）")
                        : "你的笔记" + (when.isEmpty() ? "" : "（记于 " + when + "）");
                results.put(new JSONObject().put("source", label).put("text", d.optString("text")));
            }
            // found counts episodes plus docs; keywords echoes the grams list passed in, not the
            // derived grams.
            JSONObject out = new JSONObject().put("found", results.length())
                    .put("keywords", new JSONArray(grams)).put("results", results);
            if (!result.optString("time").isEmpty())
                out.put("time_condition", result.optString("time"));
            return out;
        } catch (Exception e) {
            NetworkMonitor.error(characterId, "召回 v2 失败，改用原来的检索",
                    String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * 核心流水线：各模式共用。
     * mode 标记写进日志，方便分开看。
     */
    private static JSONObject compute(Context ctx, String characterId, List<String> keywords,
                                      Set<String> excludeIds, List<String> v1Ids, String mode,
                                      Hints hints) throws Exception {
        float[] queryVector = hints.queryVector;
        String queryModel = hints.queryModel;
        // One timestamp drives time parsing, decay and the elapsed figure, so all stages agree on
        // "now".
        long now = System.currentTimeMillis();
        // Keywords are joined with spaces; the grams and the time phrase are both read from this
        // joined string.
        String query = String.join(" ", keywords);
        List<String> grams = grams(query);
        TimeRange range = parseTime(query, now);
        // The current summary supplies coverToTime for compressed flags and the sections used for
        // routing and weighting.
        ContextCompactor.Summary confirmed = ContextCompactor.current(ctx, characterId);
        long compressCover = confirmed == null ? Long.MIN_VALUE : confirmed.coverToTime;

        List<Msg> messages = new ArrayList<>();
        Map<String, Double> kwScores = new HashMap<>();
        Map<String, Long> timeOf = new HashMap<>();
        Map<String, Integer> textLenById = new HashMap<>();
        List<ChatStore.Message> all = ChatStore.getMessages(ctx, characterId);
        long indexStart = System.currentTimeMillis();
        Map<String, Double> indexed = null;
        try {
            // 影子模式在后台, 给索引同步更多时间
            long syncBudget = MODE_SHADOW.equals(mode) ? 5000 : 150;
            // Index scores are used only when sync reports success within the budget; otherwise
            // kwScores is filled by scanning below.
            if (RecallIndex.sync(ctx, characterId, all, syncBudget))
                indexed = RecallIndex.scores(ctx, characterId, grams);
        } catch (Exception e) {
            // 索引不可用 → 逐条扫描
            NetworkMonitor.error(characterId, "召回 v2 索引不可用，本次逐条扫描",
                    String.valueOf(e.getMessage()));
        }
        long indexMs = System.currentTimeMillis() - indexStart;
        // Lines are formatted with 你 as the name; messages with no line are never candidates,
        // since later weighting skips ids with no time.
        for (ChatStore.Message m : all) {
            String line = ContextCompactor.line(m, "你");
            if (line == null) continue;
            Msg msg = new Msg(m.id, m.timestamp, line);
            messages.add(msg);
            timeOf.put(m.id, m.timestamp);
            String selectText = "voice".equals(m.type) ? m.transcript : m.content;
            textLenById.put(m.id, selectText == null ? 0 : selectText.trim().length());
            // Excluded messages still enter messages and timeOf, so episodes can grow across them;
            // only their own keyword scores are skipped.
            if (excludeIds.contains(m.id) || indexed != null) continue;
            double hit = keywordScore(grams, selectText);
            if (hit > 0) kwScores.put(m.id, hit);
        }
        // 索引模式下关键词分取自索引
        if (indexed != null) {
            // Index results count only when positive, for a known message and not excluded.
            for (Map.Entry<String, Double> entry : indexed.entrySet())
                if (entry.getValue() > 0 && timeOf.containsKey(entry.getKey())
                        && !excludeIds.contains(entry.getKey()))
                    kwScores.put(entry.getKey(), entry.getValue());
        }
        String keywordMode = indexed != null ? "index" : "scan";
        // Keyword path keeps the top 50 by hit ratio.
        List<String> kwRank = topIds(kwScores, 50);

        // 时间区间内的消息, 按关键词分降序、时间倒序, 取前 30
        List<String> timeRank = new ArrayList<>();
        if (range != null) {
            List<String> inRange = new ArrayList<>();
            for (Msg m : messages)
                if (range.contains(m.timestamp) && !excludeIds.contains(m.id)) inRange.add(m.id);
            Collections.sort(inRange, (x, y) -> {
                int cmp = Double.compare(kwScores.getOrDefault(y, 0.0), kwScores.getOrDefault(x, 0.0));
                return cmp != 0 ? cmp : Long.compare(timeOf.get(y), timeOf.get(x));
            });
            // In-range messages with keyword hits come first, newest first among equal scores,
            // capped at 30.
            timeRank = inRange.subList(0, Math.min(30, inRange.size()));
        }

        // 分章路由：提问命中摘要分章时, 把该段时间内的消息作为候选
        List<String> routeRank = new ArrayList<>();
        List<String> routed = new ArrayList<>();
        List<long[]> routeRanges = new ArrayList<>();
        long rerankMs = 0;
        if (confirmed != null) {
            Map<String, Double> routeScores = new HashMap<>();
            for (ContextCompactor.Section section : confirmed.sections) {
                double sectionHit = keywordScore(grams, section.text);
                // A section needs a keyword hit and a positive start time to route.
                if (sectionHit <= 0 || section.fromTime <= 0) continue;
                routed.add(section.kind + "：" + section.text);
                // The end is stored as toTime + 1 for half-open use, while the message loop below
                // treats toTime as inclusive.
                routeRanges.add(new long[]{section.fromTime, section.toTime + 1});
                for (Msg m : messages) {
                    if (m.timestamp < section.fromTime || m.timestamp > section.toTime
                            || excludeIds.contains(m.id)) continue;
                    // Route score is the section hit plus the message's own keyword score, keeping
                    // the best section. Example: section hit 0.5 and message keyword 0.25 give
                    // 0.75.
                    routeScores.merge(m.id, sectionHit + kwScores.getOrDefault(m.id, 0.0),
                            Math::max);
                }
            }
            routeRank = topIds(routeScores, 30);
        }

        // 向量路：按周质心挑出要精算的周
        List<String> vectorRank = new ArrayList<>();
        JSONObject vectorReport = new JSONObject();

        if (queryVector != null && queryVector.length > 0) {
            try {
                if (MODE_SHADOW.equals(mode)) // 影子模式顺便补建缺失的周质心
                    WeekCentroids.rebuildMissing(ctx, characterId, queryModel, queryVector.length, 12);
                // Weeks in the asked time range and in routed sections are always scored, with no
                // duplicates added.
                List<String> mustWeeks = new ArrayList<>();
                if (range != null) mustWeeks.addAll(
                        WeekCentroids.weeksBetween(range.from, range.to, 8));
                // 分章命中的时间段所在周也必须精算
                for (long[] routeRange : routeRanges) {
                    for (String week : WeekCentroids.weeksBetween(routeRange[0], routeRange[1], 2))
                        if (!mustWeeks.contains(week)) mustWeeks.add(week);
                }
                // Receives the excluded ids and the ids of messages that produced a line; a
                // failure here clears only the vector path.
                WeekCentroids.Result vr = WeekCentroids.vectorRank(ctx, characterId,
                        queryVector, queryModel, mustWeeks, excludeIds, timeOf.keySet());
                vectorRank = vr.ids;
                vectorReport.put("weeks_scanned", vr.weeks.size())
                        .put("weeks_total", vr.weeksTotal)
                        .put("centroid_weeks", vr.centroidWeeks)
                        .put("must_weeks", mustWeeks.size());
            } catch (Exception e) {
                NetworkMonitor.error(characterId, "召回 v2 向量一路失败（其余几路照常）",
                        String.valueOf(e.getMessage()));
            }
        }

        // 笔记与上传的记忆
        List<Doc> docs = new ArrayList<>();
        // If loading fails, docs keeps whatever loaded before the error, e.g. notes without
        // uploads.
        try {
            for (MemoryStore.Note note : MemoryStore.notes(ctx, characterId))
                docs.add(new Doc(note.id, DOC_NOTE, note.createdAt, note.content));
            for (MemoryStore.Upload upload : MemoryStore.recallUploads(ctx, characterId))
                docs.add(new Doc(upload.id, DOC_UPLOAD, upload.createdAt, upload.text));
        } catch (Exception e) {
            NetworkMonitor.error(characterId, "召回 v2 读取笔记与上传的记忆失败（聊天记录照常）",
                    String.valueOf(e.getMessage()));
        }
        List<Doc> pickedDocs = docRank(docs, grams, range, v1Ids, now, DOC_HITS, DOC_TOKENS);

        // Five lists are fused; v1 ids that are not chat messages get fused scores but are dropped
        // below for lacking a time, so docs reach output only through docRank.
        Map<String, Double> fused = rrf(Arrays.asList(kwRank, timeRank, routeRank, vectorRank, v1Ids));
        Set<String> pinned = new HashSet<>(ContextCompactor.pinnedIds(ctx, characterId));
        Map<String, Double> weighted = new HashMap<>();
        Map<String, Double> importances = new HashMap<>();
        Set<String> inRange = new HashSet<>();
        for (Map.Entry<String, Double> e : fused.entrySet()) {
            Long time = timeOf.get(e.getKey());
            if (time == null) continue;
            boolean explicit = range != null && range.contains(time);
            if (explicit) inRange.add(e.getKey());
            double section = 1.0;
            // The section factor is the largest among all summary sections covering the message
            // time, whether or not the query hit them; with none it stays 1.0.
            if (confirmed != null) for (ContextCompactor.Section s : confirmed.sections)
                if (s.fromTime > 0 && time >= s.fromTime && time <= s.toTime)
                    section = Math.max(section, sectionFactor(s.kind, s.locked));
            double importance = importance(pinned.contains(e.getKey()), section,
                    textLenById.getOrDefault(e.getKey(), 0));
            importances.put(e.getKey(), importance);
            // weighted = fused × time decay × importance. Example: 0.0328 (rank 1 in two lists),
            // 15 days old (≈ 0.707), importance 1.15 gives about 0.0267.
            weighted.put(e.getKey(), e.getValue() * timeFactor(time, now, explicit) * importance);
        }

        // The 24 best weighted ids form the pool; ids outside it cannot reach the final result.
        List<String> poolIds = topIds(weighted, RERANK_POOL);

        // 先复用已有的重排分
        Map<String, Double> rerankScores = new HashMap<>();
        for (String id : poolIds)
            if (hints.rerank.containsKey(id)) rerankScores.put(id, hints.rerank.get(id));
        // Reused scores come from the hints and are counted separately from newly fetched ones in
        // the log.
        int reused = rerankScores.size();
        int called = 0;
        String rerankError = "";

        // 只有 v2 模式才调用重排接口
        if (MODE_V2.equals(mode) && rerankScores.size() < poolIds.size()) {
            Map<String, Msg> byId = new HashMap<>();
            for (Msg m : messages) byId.put(m.id, m);
            List<String> rerankIds = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            for (String id : poolIds) {
                Msg m = byId.get(id);
                if (rerankScores.containsKey(id) || m == null) continue;
                // Each line is clipped to 600 chars and prefixed with its time for the reranker.
                String text = m.line.length() > 600 ? m.line.substring(0, 600) : m.line;
                rerankIds.add(id);
                texts.add("[" + format.format(new Date(m.timestamp)) + "] " + text);
            }
            if (!rerankIds.isEmpty()) {
                long rerankStart = System.currentTimeMillis();
                try {
                    // Result indexes refer to positions in rerankIds, which lines up with texts.
                    MemoryApi.Reranked result = MemoryApi.rerank(ctx, characterId, query,
                            texts, rerankIds.size());
                    hints.fish += result.fishCharged;
                    for (MemoryApi.Ranked r : result.results)
                        rerankScores.put(rerankIds.get(r.index), r.score);
                    // called counts ids sent, not scores returned.
                    called = rerankIds.size();
                } catch (Exception e) {
                    // 重排失败 → 按融合分数排序。
                    rerankError = String.valueOf(e.getMessage());
                    NetworkMonitor.error(characterId, "召回 v2 重排序失败（按融合分数排序）",
                            rerankError);
                }
                rerankMs = System.currentTimeMillis() - rerankStart;
            }
        }

        // One-element array used as an out-parameter for the drop count.
        int[] droppedCount = {0};
        Map<String, Double> scores = finalScores(poolIds, weighted, rerankScores, kwScores,
                inRange, FINAL_HITS, droppedCount);
        int weightedCount = 0;
        // Counts final ids whose importance differs from 1, meaning pins, sections or short text
        // changed their weight.
        for (String id : scores.keySet())
            if (Math.abs(importances.getOrDefault(id, 1.0) - 1.0) > 1e-9) weightedCount++;
        JSONObject rerankReport = new JSONObject().put("pool", poolIds.size())
                .put("reused", reused).put("called", called).put("scored", rerankScores.size())
                .put("dropped", droppedCount[0]).put("weighted", weightedCount).put("ms", rerankMs);
        if (!rerankError.isEmpty()) rerankReport.put("error", rerankError);

        // Fixed caps: 30-minute gap, 300 tokens per episode, 1200 in total.
        List<Episode> selected = episodes(messages, scores, SESSION_GAP_MS,
                EPISODE_TOKENS, TOTAL_TOKENS, compressCover);

        // 与 v1 的重合数：片段和文档都算
        Set<String> v2Items = new HashSet<>();
        for (Episode ep : selected)
            for (Msg m : ep.messages) v2Items.add(m.id);
        for (Doc d : pickedDocs) v2Items.add(d.id);
        // Counts v1 ids found in any episode message or picked doc.
        int overlap = 0;
        for (String id : v1Ids) if (v2Items.contains(id)) overlap++;

        long elapsed = System.currentTimeMillis() - now;
        JSONArray chosen = new JSONArray();
        for (Episode ep : selected) chosen.put(ep.toJson());
        JSONArray chosenDocs = new JSONArray();
        for (Doc d : pickedDocs) chosenDocs.put(d.toJson());

        // Serves both as the stored log record and as what callers read (episodes, docs, time).
        JSONObject result = new JSONObject()
                .put("query", query).put("grams", new JSONArray(grams))
                .put("time", range == null ? "" : range.label).put("routed", new JSONArray(routed))
                .put("candidates", new JSONObject().put("keyword", kwRank.size())
                        .put("time", timeRank.size()).put("route", routeRank.size())
                        .put("vector", vectorRank.size()).put("v1", v1Ids.size())
                        .put("docs", docs.size()))
                .put("vector", vectorReport)
                .put("episodes", chosen).put("docs", chosenDocs).put("v1_ids", new JSONArray(v1Ids))
                .put("overlap", overlap).put("elapsed_ms", elapsed)
                .put("keyword_path", keywordMode).put("index_ms", indexMs)
                .put("rerank", rerankReport);
        // Saved in every mode before returning; an exception while saving propagates to the
        // caller.
        saveLog(ctx, characterId, result, mode);
        NetworkMonitor.step(characterId, (MODE_V2.equals(mode) ? "召回 v2：" : "召回 v2（影子，不影响结果）：")
                + selected.size() + " 个片段"
                + (pickedDocs.isEmpty() ? "" : " + " + pickedDocs.size() + " 条笔记 / 上传的记忆") + "，与 v1 重合 " + overlap + "/" + v1Ids.size()
                + (range == null ? "" : "，时间条件「" + range.label + "」") + "，" + elapsed + " ms（关键词"
                + ("index".equals(keywordMode) ? "走索引" : "逐条扫描") + "，索引 " + indexMs + " ms"
                + (vectorReport.has("weeks_scanned")
                    ? "；向量精算 " + vectorReport.optInt("weeks_scanned") + "/"
                    + vectorReport.optInt("weeks_total") + " 周" : "")
                + "；重排 " + rerankScores.size() + "/" + poolIds.size() + " 条有分数"
                + (called > 0 ? "（另算 " + called + " 条）" : "")
                + (droppedCount[0] > 0 ? "，去掉 " + droppedCount[0] + " 条不相关" : "") + "）");
        return result;
    }

    // ---- 日志 ----

    private static List<String> topIds(Map<String, Double> scores, int limit) {
        // Sorted by descending score; ties keep HashMap iteration order, so their order is not
        // fixed across maps.
        List<Map.Entry<String, Double>> entries = new ArrayList<>(scores.entrySet());
        Collections.sort(entries, (x, y) -> Double.compare(y.getValue(), x.getValue()));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < limit; i++) ids.add(entries.get(i).getKey());
        return ids;
    }

    /** Lazily opened recall log database. */
    private static synchronized SQLiteDatabase logDb(Context ctx) {
        // Synchronized so concurrent first calls create one helper; SQLiteOpenHelper returns its
        // cached database on later calls.
        if (logStore == null) logStore = new LogStore(ctx);
        return logStore.getWritableDatabase();
    }

    static List<JSONObject> recentLogs(Context ctx, String characterId, int limit) {
        List<JSONObject> out = new ArrayList<>();
        // Newest first by id for the current account; the limit is at least 1.
        try (Cursor cursor = logDb(ctx).rawQuery("SELECT created_at, mode, detail "
                        + "FROM recall_log WHERE account = ? AND character_id = ? ORDER BY id DESC LIMIT "
                        + Math.max(1, limit),
                new String[]{String.valueOf(AuthSession.getUserId(ctx)), characterId})) {
            while (cursor.moveToNext()) {
                try {
                    // Stored detail JSON has created_at and mode added to it; unparsable rows are
                    // skipped, and any query error returns what was read so far.
                    out.add(new JSONObject(cursor.getString(2))
                            .put("created_at", cursor.getLong(0))
                            .put("mode", cursor.getString(1)));
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** Backup: account-scoped recall trace rows as JSONL. */
    static byte[] exportJsonl(Context ctx) throws Exception {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // Rows for every character of the current account, oldest first, each written with the tag
        // "recall".
        try (Cursor cursor = logDb(ctx).rawQuery("SELECT character_id, created_at, mode, detail "
                + "FROM recall_log WHERE account = ? ORDER BY id",
                new String[]{String.valueOf(AuthSession.getUserId(ctx))})) {
            while (cursor.moveToNext()) LocalDbJsonl.writeRow(output, "recall", cursor);
        }
        return output.toByteArray();
    }

    /** Restore: import recall rows when this account has no trace for that character. */
    static int importJsonl(Context ctx, BufferedReader reader) throws Exception {
        int account = AuthSession.getUserId(ctx);
        // Without a positive account id nothing is imported.
        if (account <= 0) return 0;
        SQLiteDatabase db = logDb(ctx);
        int inserted = 0;
        // The empty check runs once per character before that character's first insert, so all
        // rows for a character with no logs are imported, while a character that already has logs
        // gets none.
        java.util.Map<String, Boolean> emptyCache = new java.util.HashMap<>();
        // One transaction: an exception skips setTransactionSuccessful, so the whole import rolls
        // back.
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject object;
                try {
                    object = new JSONObject(line);
                } catch (Exception ignored) {
                    continue;
                }
                if (!"recall".equals(object.optString("t", ""))) continue;
                String characterId = object.optString("character_id", "");
                if (characterId.isEmpty()) continue;
                Boolean empty = emptyCache.get(characterId);
                if (empty == null) {
                    try (Cursor cursor = db.rawQuery("SELECT 1 FROM recall_log "
                                    + "WHERE account = ? AND character_id = ? LIMIT 1",
                            new String[]{String.valueOf(account), characterId})) {
                        empty = !cursor.moveToFirst();
                    }
                    emptyCache.put(characterId, empty);
                }
                if (!empty) continue;
                // The id column is excluded so rows get new ids; the 200-row trim happens only at
                // the next saveLog.
                if (LocalDbJsonl.insert(db, "recall_log", object, account,
                        java.util.Collections.singleton("id"))) inserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    private static void saveLog(Context ctx, String characterId, JSONObject result, String mode) {
        // Rows are keyed by the current account id, so accounts on the device keep separate logs.
        int account = AuthSession.getUserId(ctx);
        SQLiteDatabase db = logDb(ctx);
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("character_id", characterId);
        values.put("created_at", System.currentTimeMillis());
        values.put("mode", mode);
        values.put("detail", result.toString());
        db.insert("recall_log", null, values);
        // Keeps only the newest 200 rows by id for this account and character.
        db.execSQL("DELETE FROM recall_log WHERE account = ? AND character_id = ? AND id NOT IN "
                        + "(SELECT id FROM recall_log WHERE account = ? AND character_id = ? "
                        + "ORDER BY id DESC LIMIT " + KEEP_LOGS + ")",
                new Object[]{account, characterId, account, characterId});
    }

    /**
     * Version 1 schema; the index on (account, character_id, id) serves the per-character reads
     * and the trim subquery.
     */
    private static final class LogStore extends SQLiteOpenHelper {
        LogStore(Context context) {
            super(context.getApplicationContext(), "memory_recall.db", null, 1);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE recall_log (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account INTEGER NOT NULL, character_id TEXT NOT NULL, "
                    + "created_at INTEGER NOT NULL, mode TEXT NOT NULL, detail TEXT NOT NULL)");
            db.execSQL("CREATE INDEX recall_log_by_character "
                    + "ON recall_log (account, character_id, id)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one schema version so far.
        }
    }

    // ---- 数据结构 ----

    static final class Doc {
        final String id;
        final String kind;
        final long time;
        final String text;
        /**
         * Mutable score written by docRank and rounded to four decimals in toJson.
         */
        double score;

        Doc(String id, String kind, long time, String text) {
            this.id = id;
            this.kind = kind;
            this.time = time;
            this.text = text == null ? "" : text;
        }

        /** 文本最多保留 DOC_CHARS 字 */
        String clipped() {
            // The token estimate and the output both use this clipped text.
            if (text.length() <= DOC_CHARS) return text;
            return text.substring(0, DOC_CHARS) + "…";
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id).put("kind", kind).put("time", time)
                        .put("score", Math.round(score * 10000) / 10000.0)
                        .put("tokens", TokenEstimator.estimate(clipped())).put("text", clipped());
            } catch (Exception ignore) {}
            return o;
        }
    }

    static final class Msg {
        final String id;
        final long timestamp;
        /**
         * Formatted chat line used both for token estimates and for episode text; null becomes
         * empty.
         */
        final String line;

        Msg(String id, long timestamp, String line) {
            this.id = id;
            this.timestamp = timestamp;
            this.line = line == null ? "" : line;
        }
    }

    /** recall_history 的结果：payload 给模型，summary 给日志。 */
    static final class HistoryResult {
        /**
         * Defaults to an empty payload and summary until recallHistory fills them.
         */
        JSONObject payload = new JSONObject();
        String summary = "";
    }

    static final class Episode {
        /**
         * Messages are added from lo to hi, so they are in list order; score is the best hit
         * inside the episode.
         */
        final List<Msg> messages = new ArrayList<>();
        double score;
        int tokens;
        boolean compressed;

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                JSONArray ids = new JSONArray();
                StringBuilder text = new StringBuilder();
                for (Msg m : messages) {
                    ids.put(m.id);
                    // Lines are joined with newlines and the final one is trimmed off.
                    text.append(m.line).append('\n');
                }
                o.put("ids", ids).put("score", Math.round(score * 10000) / 10000.0)
                        .put("tokens", tokens).put("compressed", compressed)
                        .put("text", text.toString().trim());
            } catch (Exception ignore) {}
            return o;
        }
    }

    // ---- 开关 ----

    /** 服务端有决定（≥0）时以它为准，否则用本地设定。 */
    static boolean effective(int serverValue, boolean perCharacterAuto) {
        // Any server value ≥ 0 decides: only 1 turns it on, so 0 or 2 mean off; −1 falls back to
        // the local setting.
        if (serverValue >= 0) return serverValue == 1;
        return perCharacterAuto;
    }

    /** 生效开关：服务端决定优先，没有时用全局设定。 */
    static boolean enabled(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Global switch: the server value first, then the global recallV2 setting.
        return effective(serverDecision(app), ContextBudget.global(app).recallV2());
    }

    /** 同上，但服务端没有决定时用该角色自己的开关。 */
    static boolean enabled(Context ctx, String characterId) {
        Context app = ctx.getApplicationContext();
        int sdk = serverDecision(app);
        // Same server precedence, with the character's own recallV2 setting as the fallback.
        if (sdk >= 0) return sdk == 1;
        return ContextBudget.forCharacter(app, characterId).recallV2();
    }

    /** 缓存配置里的 recallV2；没有配置时返回 -1。 */
    static int serverDecision(Context ctx) {
        ContextCompactor.Config cfg = ContextCompactor.cachedConfig(ctx.getApplicationContext());
        // −1 when no config is cached, otherwise the config's value as is.
        return cfg == null ? -1 : cfg.recallV2;
    }

    /** 本机保存的 v2 开关。 */
    static boolean localEnabled(Context ctx) {
        // False when the flag has never been written.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("v2_enabled", false);
    }

    static void setEnabled(Context ctx, boolean value) {
        // apply() writes in the background, so the new value is readable at once but may not yet
        // be on disk.
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("v2_enabled", value).apply();
    }
}
