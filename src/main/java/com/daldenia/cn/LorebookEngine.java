/*
 * Picks which lorebook entries to inject for one chat round and returns the injected text, the
 * per-entry hits, log rows and the counter state for the next round. run wraps runUnsafe, which
 * reads sticky/cooldown counters from the incoming state and scans books and entries in order, up
 * to MAX_ENTRIES of them. It sorts entries into constant, sticky, cooling, delayed or
 * keyword-matched, then does one recursion pass over the unmatched ones, prunes groups, sorts, and
 * builds the text and the next state. Scanner builds lowercased scan text per depth from
 * Input.previousRounds (which splitRounds can produce), the current text and the persona. The
 * caller is expected to feed each Result.newState back in as Input.state on the next run, and
 * Result.logRecords turns the hits into LogRecord rows that serialize to JSON.
 */
package com.daldenia.cn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 世界书注入引擎：按常驻、粘性/冷却、关键词（含选择性逻辑）、概率、分组与递归挑选条目，
 * 产出注入文本、日志记录与下一轮状态。
 *
 * <p>纯计算；运行中的异常全部吞掉并记入 {@link Result#error}，绝不抛向调用方。
 */
final class LorebookEngine {

    /**
     * Counts only enabled entries with non-blank content in enabled, unbroken books; once this
     * many have been seen, the rest are tallied into Result.limitSkipped without being evaluated.
     */
    static final int MAX_ENTRIES = 500;
    /** 注入文本的默认页眉。 */
    static final String DEFAULT_HEADER = "\u3010世界设定\u3011";

    /**
     * Source tags are stored in Hit.source and copied into LogRecord.source, which toJson
     * persists, so stored logs depend on these exact values.
     */
    static final String SOURCE_CONSTANT = "constant";
    static final String SOURCE_KEY = "key";
    static final String SOURCE_RECURSION = "recursion";
    static final String SOURCE_STICKY = "sticky";

    /**
     * Skip tags go into Hit.skip and LogRecord.reason; an empty string means the hit passed.
     * skipText and detailText switch on these values.
     */
    static final String SKIP_BUDGET = "budget";
    static final String SKIP_GROUP = "group";
    static final String SKIP_PROBABILITY = "probability";

    // ============ 对外数据结构 ============

    /** 引擎输出中内部保留的候选命中。 */
    static final class Hit {
        /**
         * The book and entry the hit came from; logRecords and the next-state pass read their ids
         * to build "bookId/entryId" pair keys.
         */
        Lorebook.Book book;
        Lorebook.Entry entry;
        String source = SOURCE_KEY;
        /** 触发的 key（常驻/粘性为空）。 */
        String matchedKey = "";
        /**
         * Order of discovery during the scan (book order, then entry order, with recursion hits
         * after all first-pass hits); it is the last tie-breaker in the sort and decides group
         * ties.
         */
        int sequence;
        /** 跳过原因（{@code SKIP_*}），空=通过。 */
        String skip = "";
        /** 概率掷骰值（-1=未掷）。 */
        int roll = -1;
        /**
         * injected is set only in the output stage, for hits whose skip is still empty; tokens is
         * estimated for every hit, skipped ones included, so logs show the size of what was
         * dropped.
         */
        boolean injected;
        int tokens;

        /** 日志里“为什么命中”那一栏的文案。 */
        String reasonText() {
            // Builds the "why it matched" label; any source other than sticky, constant or
            // recursion is shown as a plain keyword hit naming matchedKey.
            switch (source) {
                case SOURCE_STICKY:
                    return "粘性延续";
                case SOURCE_CONSTANT:
                    return "常驻";
                case SOURCE_RECURSION:
                    return "递归命中「" + matchedKey + "」";
                default:
                    return "命中「" + matchedKey + "」";
            }
        }

        String skipText() {
            switch (skip) {
                case SKIP_BUDGET:
                    return "预算截断";
                case SKIP_GROUP:
                    return "同组已有更高顺序";
                case SKIP_PROBABILITY:
                    return "概率未中";
                default:
                    return "";
            }
        }
    }

    /**
     * On an engine failure only error is set: the texts stay empty, hits stays empty and newState
     * stays null.
     */
    static final class Result {
        /** 非空=引擎异常的原因摘要。 */
        String error = "";
        String keywordText = "";
        String constantText = "";
        final List<Hit> hits = new ArrayList<>();
        /** 关键词段已注入条目的 token 合计。 */
        int keywordTokens;
        int constantTokens;
        /** 本轮因冷却中而跳过的条目数（日志「冷却中 · N 条」）。 */
        int coolingSkipped;
        /** 超出单轮 500 条扫描上限而未评估的条目数。 */
        int limitSkipped;
        /** 新的引擎状态（dry-run 为 null）。 */
        JSONObject newState;

        /**
         * Recounts on each call rather than caching, so it reflects the current injected flags in
         * hits.
         */
        int injectedCount() {
            int n = 0;
            for (Hit h : hits) if (h.injected) n++;
            return n;
        }

        int injectedTokens() {
            return keywordTokens + constantTokens;
        }

        /** 完整预览：常驻段在前。 */
        String preview() {
            // The constant section comes first, and the two sections are separated by one blank
            // line only when both are non-empty.
            if (constantText.isEmpty()) return keywordText;
            if (keywordText.isEmpty()) return constantText;
            return constantText + "\n\n" + keywordText;
        }

        /**
         * 本轮要落盘的日志行：常驻合并一行 + 其余逐条 + 冷却中/单轮扫描超限两条汇总；
         * 本轮什么都没有 → 空列表。
         */
        List<LogRecord> logRecords(long time, String characterId, String characterName) {
            // Example: injected constant hits from books named A, A and B give one merged row with
            // count 3, the token sum, and bookName "A、B"; the LinkedHashSet removes repeated names
            // and keeps first-seen order.
            List<LogRecord> out = new ArrayList<>();
            // 已注入的常驻条目合并为一行。
            LinkedHashSet<String> cBooks = new LinkedHashSet<>();
            int cCount = 0, cTok = 0;
            for (Hit h : hits) {
                if (SOURCE_CONSTANT.equals(h.source) && h.injected) {
                    cCount++; cTok += h.tokens; cBooks.add(h.book.name);
                }
            }
            if (cCount > 0) {
                LogRecord lr = new LogRecord();
                lr.time = time;
                lr.characterId = characterId == null ? "" : characterId;
                lr.characterName = characterName == null ? "" : characterName;
                lr.source = SOURCE_CONSTANT;
                lr.injected = true;
                lr.tokens = cTok;
                lr.count = cCount;
                StringBuilder bn = new StringBuilder();
                for (String b : cBooks) {
                    if (bn.length() > 0) bn.append('、');
                    bn.append(b);
                }
                String bns = bn.toString();
                // The joined book names are capped at 60 UTF-16 chars, with an ellipsis appended
                // when they are cut.
                lr.bookName = bns.length() > 60 ? bns.substring(0, 60) + "…" : bns;
                out.add(lr);
            }
            for (Hit h : hits) {
                // Only injected constants are merged; a constant that lost its group still gets
                // its own row with reason "group".
                if (SOURCE_CONSTANT.equals(h.source) && h.injected) continue; // 已合并
                LogRecord lr = new LogRecord();
                lr.time = time;
                lr.characterId = characterId == null ? "" : characterId;
                lr.characterName = characterName == null ? "" : characterName;
                lr.bookId = h.book.id;
                lr.bookName = h.book.name;
                lr.entryId = h.entry.id;
                lr.label = h.entry.logLabel();
                lr.source = h.source;
                lr.matchedKey = h.matchedKey == null ? "" : h.matchedKey;
                lr.tokens = h.tokens;
                lr.injected = h.injected;
                // reason carries the skip tag, so it is empty for injected rows; detailText relies
                // on this.
                lr.reason = h.skip;
                out.add(lr);
            }
            // Summary rows leave entryId empty and count positive, which is exactly what summary()
            // checks.
            if (coolingSkipped > 0) {
                LogRecord lr = new LogRecord();
                lr.time = time;
                lr.characterId = characterId == null ? "" : characterId;
                lr.characterName = characterName == null ? "" : characterName;
                lr.reason = "cooldown";
                lr.count = coolingSkipped;
                out.add(lr);
            }
            if (limitSkipped > 0) {
                LogRecord lr = new LogRecord();
                lr.time = time;
                lr.characterId = characterId == null ? "" : characterId;
                lr.characterName = characterName == null ? "" : characterName;
                lr.reason = "limit";
                lr.count = limitSkipped;
                out.add(lr);
            }
            return out;
        }

        /** 一行可读摘要（聊天气泡用）。 */
        String describe() {
            // limitSkipped is not reported here. Example: 5 hits with 3 injected and
            // coolingSkipped 2 gives "注入 3 条…，未注入 2 条，冷却中 2 条", with the token brackets added only
            // for sections that have tokens.
            if (!error.isEmpty()) return "世界书：出错，本轮不注入（" + error + "）";
            if (hits.isEmpty() && coolingSkipped == 0) return "世界书：本轮没有命中";
            int skipped = hits.size() - injectedCount();
            StringBuilder sb = new StringBuilder("世界书：注入 ").append(injectedCount()).append(" 条");
            if (constantTokens > 0) sb.append("（常驻 ≈").append(constantTokens).append("）");
            if (keywordTokens > 0) sb.append("（关键词 ≈").append(keywordTokens).append("）");
            if (skipped > 0) sb.append("，未注入 ").append(skipped).append(" 条");
            if (coolingSkipped > 0) sb.append("，冷却中 ").append(coolingSkipped).append(" 条");
            return sb.toString();
        }
    }

    /** 注入日志单行（常驻合并为一行，见 {@link Result#logRecords}）。 */
    static final class LogRecord {
        long time;
        String characterId = "";
        String characterName = "";
        String bookId = "";
        String bookName = "";
        String entryId = "";
        String label = "";
        String source = "";
        String matchedKey = "";
        int tokens;
        boolean injected;
        String reason = "";
        /** 汇总行计数（常驻合并行=命中条数；cooldown/limit 行=N 条；个体行为0）。 */
        int count;

        /** 汇总行：无具体条目且 count 大于 0。 */
        boolean summary() {
            // The merged constant row has count equal to the number of merged hits and no entryId;
            // individual rows keep count 0, and cooldown/limit rows have count N.
            return count > 0 && entryId.isEmpty();
        }

        /** 命中细节文案（日志面板展开区用）。 */
        String detailText() {
            // Injected rows are labelled by source; the merged constant row (a summary) adds its
            // joined book names, while a lone constant row shows only "常驻".
            if (injected) {
                if (SOURCE_CONSTANT.equals(source)) {
                    return summary() ? "常驻 · " + bookName : "常驻";
                }
                String in = bookName.isEmpty() ? "" : " · " + bookName;
                switch (source) {
                    case SOURCE_STICKY:
                        return "粘性延续" + in;
                    case SOURCE_KEY:
                        return (matchedKey.isEmpty() ? "关键词命中" : "命中「" + matchedKey + "」") + in;
                    case SOURCE_RECURSION:
                        return (matchedKey.isEmpty() ? "递归命中" : "递归命中「" + matchedKey + "」") + in;
                    default:
                        return bookName;
                }
            }
            // Rows that were not injected are labelled by reason; "cooldown" and "limit" are plain
            // strings written only by logRecords' summary rows.
            switch (reason) {
                case SKIP_PROBABILITY:
                    return "概率未中" + (matchedKey.isEmpty() ? "" : " · 命中「" + matchedKey + "」");
                case "cooldown":
                    return "冷却中 · " + count + " 条";
                case SKIP_BUDGET:
                    return "预算截断（旧版本记录）";
                case SKIP_GROUP:
                    return "同组已有更高顺序";
                case "limit":
                    return "超出单轮 " + MAX_ENTRIES + " 条扫描上限 · " + count + " 条";
                default:
                    return reason;
            }
        }

        /** 日志行主标题（设定名优先，常驻合并行=常驻设定 N 条）。 */
        String titleText() {
            if (!label.isEmpty()) return label;
            if ("cooldown".equals(reason)) return "冷却中的条目";
            if ("limit".equals(reason)) return "未扫描的条目";
            if (SOURCE_CONSTANT.equals(source)) return "常驻设定 " + count + " 条";
            return bookName.isEmpty() ? "世界书" : bookName;
        }

        /**
         * The time is stored under "t". matchedKey and count are left out when empty or zero, and
         * fromJson's optString/optInt defaults bring them back as "" and 0.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject()
                    .put("t", time)
                    .put("characterId", characterId)
                    .put("characterName", characterName)
                    .put("bookId", bookId)
                    .put("bookName", bookName)
                    .put("entryId", entryId)
                    .put("label", label)
                    .put("source", source)
                    .put("tokens", tokens)
                    .put("injected", injected)
                    .put("reason", reason);
            if (!matchedKey.isEmpty()) o.put("matchedKey", matchedKey);
            if (count > 0) o.put("count", count);
            return o;
        }

        /**
         * A null object gives a record with every field at its default rather than throwing;
         * fields that are missing fall back the same way.
         */
        static LogRecord fromJson(JSONObject o) {
            LogRecord r = new LogRecord();
            if (o == null) return r;
            r.time = o.optLong("t");
            r.characterId = o.optString("characterId");
            r.characterName = o.optString("characterName");
            r.bookId = o.optString("bookId");
            r.bookName = o.optString("bookName");
            r.entryId = o.optString("entryId");
            r.label = o.optString("label");
            r.source = o.optString("source");
            r.matchedKey = o.optString("matchedKey");
            r.tokens = o.optInt("tokens");
            r.injected = o.optBoolean("injected");
            r.reason = o.optString("reason");
            r.count = o.optInt("count");
            return r;
        }
    }

    /**
     * Remaining rounds for one entry; an entry with sticky > 0 is carried along without keywords,
     * and one with only cooldown > 0 is skipped.
     */
    private static final class Counter {
        int stickyRounds;
        int cooldownRounds;
    }

    /** pairKey（bookId/entryId）→ 粘性/冷却剩余轮数。 */
    private static Map<String, Counter> readCounters(JSONObject container) {
        Map<String, Counter> map = new HashMap<>();
        if (container == null) return map;
        Iterator<String> books = container.keys();
        while (books.hasNext()) {
            String bookId = books.next();
            JSONObject byEntry = container.optJSONObject(bookId);
            if (byEntry == null) continue;
            Iterator<String> entries = byEntry.keys();
            while (entries.hasNext()) {
                String entryId = entries.next();
                JSONObject counter = byEntry.optJSONObject(entryId);
                if (counter == null) continue;
                Counter c = new Counter();
                c.stickyRounds = Math.max(0, counter.optInt("s"));
                c.cooldownRounds = Math.max(0, counter.optInt("c"));
                if (c.stickyRounds > 0 || c.cooldownRounds > 0) {
                    map.put(bookId + "/" + entryId, c);
                }
            }
        }
        return map;
    }

    /**
     * Inverse of readCounters: splits each pair key at its first '/', nests the counters back
     * under the book id and leaves out pairs that have run down.
     */
    private static JSONObject writeCounters(Map<String, Counter> map) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Counter> e : map.entrySet()) {
            Counter c = e.getValue();
            if (c.stickyRounds <= 0 && c.cooldownRounds <= 0) continue;
            int slash = e.getKey().indexOf('/');
            String bookId = e.getKey().substring(0, slash);
            String entryId = e.getKey().substring(slash + 1);
            JSONObject byEntry = out.optJSONObject(bookId);
            if (byEntry == null) {
                byEntry = new JSONObject();
                out.put(bookId, byEntry);
            }
            byEntry.put(entryId, new JSONObject().put("s", c.stickyRounds).put("c", c.cooldownRounds));
        }
        return out;
    }

    // ============ 跑分 ============

    static Result run(Input in) {
        // Catches Throwable, Errors included, and reports the simple class name plus any message;
        // the Result it returns has no newState, so the caller gets no state update for this
        // round.
        try {
            return runUnsafe(in);
        } catch (Throwable t) {
            Result r = new Result();
            r.error = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
            return r;
        }
    }

    /** 面板试跑：对空状态跑一次，不产出状态。 */
    static Result dryRun(List<Lorebook.Book> books, Lorebook.Settings settings, String current, String header) {
        Input in = new Input();
        in.books = books;
        in.settings = settings == null ? new Lorebook.Settings() : settings;
        in.current = current == null ? "" : current;
        in.roundsSoFar = Integer.MAX_VALUE; // 延迟全通过：试跑无历史，让用户看到全部条目的最大可能命中面
        in.dryRun = true;
        in.header = header == null ? DEFAULT_HEADER : header;
        return run(in);
    }

    /** 可注入的概率掷骰器。 */
    interface Roller {
        int roll(String seed);
    }

    /**
     * Call parameters for one run; state should be the newState from the previous run, or null on
     * the first round.
     */
    static final class Input {
        List<Lorebook.Book> books = new ArrayList<>();
        JSONObject state;
        Lorebook.Settings settings = new Lorebook.Settings();
        String current = "";
        /**
         * Ordered oldest to newest: Scanner.text takes entries from the end of this list.
         */
        List<String> previousRounds = new ArrayList<>();
        String persona = "";
        /**
         * Identifies the round; if it equals the "key" stored in state, the run counts as a rerun
         * of that round.
         */
        String roundKey = "";
        /** 已进行的轮数（与条目 delay 比较）。 */
        int roundsSoFar;
        boolean dryRun;
        String header = DEFAULT_HEADER;
        /** null=有 roundKey 时按种子确定性掷骰，试跑或无 roundKey 时随机。 */
        Roller roller;
        String seed = "";
    }

    /**
     * Stages run in a fixed order: the scan and probability come before recursion, recursion
     * before group pruning, and pruning before sorting and text building, because each stage reads
     * the skip flags the previous one set.
     */
    private static Result runUnsafe(Input in) throws JSONException {
        Result r = new Result();
        Lorebook.Settings settings = in.settings == null ? new Lorebook.Settings() : in.settings;

        JSONObject root = in.state == null ? new JSONObject() : in.state;
        String roundKey = in.roundKey == null ? "" : in.roundKey;
        JSONObject booksContainer;
        // On a rerun, "prev" holds the counters the earlier run of this round started from, so
        // counters are not decremented twice. Example: prev {s:2} and books {s:1}; the rerun reads
        // 2 again and writes books s:1 again.
        if (!roundKey.isEmpty() && roundKey.equals(root.optString("key", null))) {
            booksContainer = root.optJSONObject("prev"); // 同一轮重跑：回退到上一轮的计数器
        } else {
            booksContainer = root.optJSONObject("books");
        }
        // A dry run ignores the state, so no entry is sticky or cooling.
        Map<String, Counter> counters = in.dryRun
                ? new HashMap<String, Counter>() : readCounters(booksContainer);

        // 候选扫描（稳定顺序：书 → 条），单轮最多扫描 MAX_ENTRIES 条。
        Scanner scanner = new Scanner(in, settings);
        List<Hit> hits = new ArrayList<>();
        // Hits that fail probability are also added here, so the recursion pass does not retry
        // them.
        Set<String> triggered = new HashSet<>(); // 命中集合（递归喂入判定用，含分组落败者）
        List<Slot> unmatched = new ArrayList<>();
        int seq = 0, scanned = 0;
        for (Lorebook.Book book : in.books) {
            // Skipped books and entries do not count toward MAX_ENTRIES.
            if (book == null || book.broken || !book.enabled) continue;
            for (Lorebook.Entry e : book.entries) {
                if (!e.enabled || e.content.trim().isEmpty()) continue;
                // Post-increment: entries 1–500 pass with scanned at 0–499, and from the 501st on
                // each one is only counted.
                if (scanned++ >= MAX_ENTRIES) {
                    r.limitSkipped++;
                    continue;
                }
                String pairKey = book.id + "/" + e.id;
                Counter cd = counters.get(pairKey);
                // Constant entries bypass counters, keywords and probability; only delay can hold
                // them back.
                if (e.constant) {
                    if (in.roundsSoFar < e.delay) continue;
                    hits.add(hit(book, e, SOURCE_CONSTANT, "", seq++));
                    triggered.add(pairKey);
                    continue;
                }
                // Sticky is checked before cooldown and before delay, so a sticky entry keeps
                // coming back even if its delay was raised.
                if (cd != null && cd.stickyRounds > 0) { // 粘性剩余中：免关键词直接带上
                    hits.add(hit(book, e, SOURCE_STICKY, "", seq++));
                    triggered.add(pairKey);
                    continue;
                }
                if (cd != null && cd.cooldownRounds > 0) {
                    r.coolingSkipped++;
                    continue;
                }
                // An entry becomes eligible once roundsSoFar ≥ delay. Example: with delay 3 it is
                // skipped while roundsSoFar is 0, 1 or 2.
                if (in.roundsSoFar < e.delay) continue;
                String matched = scanner.match(e, scanner.text(e));
                // Only entries that were scanned and failed to match become recursion candidates;
                // cooling or delayed entries never do.
                if (matched == null) {
                    unmatched.add(new Slot(book, e));
                    continue;
                }
                Hit h = hit(book, e, SOURCE_KEY, matched, seq++);
                // roll may mark the hit as skipped, but it is still kept so it shows up in the
                // log.
                roll(h, in, roundKey);
                hits.add(h);
                triggered.add(pairKey);
            }
        }

        // 递归：用未被跳过的命中条目正文再扫一次未命中条目；递归命中同样过概率。
        if (settings.recursive && !unmatched.isEmpty()) {
            StringBuilder recursive = new StringBuilder();
            for (Hit h : hits) {
                // Hits that failed probability add nothing to the recursion text.
                if (h.skip.isEmpty()) recursive.append(h.entry.content).append('\n');
            }
            if (recursive.length() > 0) {
                // Cached per depth because each candidate's scan text is its depth's round text
                // followed by the recursion text.
                Map<Integer, Scanner.Prepared> byDepth = new HashMap<>();
                for (Slot s : unmatched) {
                    String pk = s.book.id + "/" + s.entry.id;
                    if (triggered.contains(pk)) continue; // 已命中的不重复
                    int depth = s.entry.scanDepth != null ? s.entry.scanDepth : settings.scanDepth;
                    Scanner.Prepared p = byDepth.get(depth);
                    if (p == null) {
                        p = scanner.prepare(scanner.text(s.entry).lower + "\n" + recursive);
                        byDepth.put(depth, p);
                    }
                    String m = scanner.match(s.entry, p);
                    if (m == null) continue;
                    Hit h = hit(s.book, s.entry, SOURCE_RECURSION, m, seq++);
                    roll(h, in, roundKey);
                    hits.add(h);
                    triggered.add(pk);
                }
            }
        }

        // 分组：每组保留 order 最高者（同 order 取先到者），其余标记 group。
        Map<String, Hit> winners = new LinkedHashMap<>();
        for (Hit h : hits) {
            if (!h.skip.isEmpty() || h.entry.group.isEmpty()) continue;
            Hit cur = winners.get(h.entry.group);
            if (cur == null || h.entry.order > cur.entry.order) winners.put(h.entry.group, h);
        }
        for (Hit h : hits) {
            if (!h.skip.isEmpty()) continue;
            if (!h.entry.group.isEmpty() && winners.get(h.entry.group) != h) h.skip = SKIP_GROUP;
        }

        // 排序 + token 估算。
        List<Hit> ordered = new ArrayList<>(hits);
        // Constants come first, then higher order, then earlier sequence; the same order decides
        // both the text layout and the hit order in the log.
        Collections.sort(ordered, (a, b) -> {
            boolean ca = SOURCE_CONSTANT.equals(a.source);
            boolean cb = SOURCE_CONSTANT.equals(b.source);
            if (ca != cb) return ca ? -1 : 1;
            if (a.entry.order != b.entry.order) return Integer.compare(b.entry.order, a.entry.order);
            return Integer.compare(a.sequence, b.sequence);
        });
        StringBuilder kwText = new StringBuilder();
        StringBuilder constText = new StringBuilder();
        for (Hit h : ordered) {
            // Estimated before the skip check, so skipped hits also carry a token count, but only
            // injected ones add to the totals.
            h.tokens = TokenEstimator.estimate(h.entry.content);
            if (!h.skip.isEmpty()) continue;
            h.injected = true;
            boolean constantHit = SOURCE_CONSTANT.equals(h.source);
            StringBuilder target = constantHit ? constText : kwText;
            // Entries are separated by one blank line and trimmed before being joined.
            if (target.length() > 0) target.append("\n\n");
            target.append(h.entry.content.trim());
            if (constantHit) r.constantTokens += h.tokens;
            else r.keywordTokens += h.tokens;
        }
        // A null or blank header falls back to DEFAULT_HEADER; each non-empty section starts with
        // the header on its own line.
        String header = in.header == null || in.header.trim().isEmpty()
                ? DEFAULT_HEADER : in.header.trim();
        if (constText.length() > 0) r.constantText = header + "\n" + constText;
        if (kwText.length() > 0) r.keywordText = header + "\n" + kwText;

        // hits 输出顺序：注入在前，未注入在后。
        for (Hit h : ordered) if (h.injected) r.hits.add(h);
        for (Hit h : ordered) if (!h.injected) r.hits.add(h);

        // 下一状态：原计数器逐轮递减（粘性结束后进入冷却）；本轮新注入且无计数器的条目写入新的粘性/冷却。
        // dry-run 不产出状态。
        if (!in.dryRun) {
            // Runs in two phases: existing counters are aged first, then new counters are added
            // for injected entries that had none.
            Map<String, Counter> next = new HashMap<>();
            Set<String> distinctInjected = new HashSet<>();
            Map<String, Lorebook.Entry> injectedByPair = new HashMap<>();
            for (Hit h : r.hits) {
                if (!h.injected) continue;
                String pair = h.book.id + "/" + h.entry.id;
                distinctInjected.add(pair);
                injectedByPair.put(pair, h.entry);
            }
            Map<String, Lorebook.Entry> entries = new HashMap<>();
            for (Lorebook.Book b : in.books) {
                if (b == null) continue;
                for (Lorebook.Entry e : b.entries) entries.put(b.id + "/" + e.id, e);
            }
            // Example: sticky 1 with cooldown 3 becomes s:0 c:3, then c:2, c:1, then it is
            // dropped. Cooldown uses the entry's current cooldown value at the moment sticky ends.
            for (Map.Entry<String, Counter> prev : counters.entrySet()) {
                Lorebook.Entry e = entries.get(prev.getKey());
                // The lookup includes disabled and broken books, so their entries' counters keep
                // ageing too.
                if (e == null || e.constant) continue; // 条目消失/改为常驻：计数器随之作废
                Counter c = prev.getValue();
                Counter nc = new Counter();
                if (c.stickyRounds > 0) {
                    nc.stickyRounds = c.stickyRounds - 1;
                    if (nc.stickyRounds == 0) nc.cooldownRounds = e.cooldown; // 粘性刚结束才进入冷却
                } else if (c.cooldownRounds > 0) {
                    nc.cooldownRounds = c.cooldownRounds - 1;
                }
                if (nc.stickyRounds > 0 || nc.cooldownRounds > 0) next.put(prev.getKey(), nc);
            }
            // Example: sticky 0 with cooldown 2 writes c:2, so the entry is skipped in the next
            // two rounds and is eligible in the third. With sticky 2, it is carried along in the
            // next two rounds and then cooldown begins.
            for (String pair : distinctInjected) {
                Counter prev = counters.get(pair);
                if (prev != null && (prev.stickyRounds > 0 || prev.cooldownRounds > 0)) continue; // 已有计数器的不重置
                Lorebook.Entry e = injectedByPair.get(pair);
                // Constants never get counters, since the scan ignores counters for them.
                if (e.constant) continue;
                Counter c = new Counter();
                c.stickyRounds = e.sticky;
                if (e.sticky == 0) c.cooldownRounds = e.cooldown;
                if (c.stickyRounds > 0 || c.cooldownRounds > 0) next.put(pair, c);
            }
            // "prev" stores the counters this run started from, which is what a rerun with the
            // same key reads back; "rounds" echoes roundsSoFar.
            JSONObject nextState = new JSONObject();
            nextState.put("format", 1);
            nextState.put("key", roundKey);
            nextState.put("books", writeCounters(next));
            nextState.put("prev", writeCounters(counters));
            nextState.put("rounds", in.roundsSoFar);
            r.newState = nextState;
        }
        return r;
    }

    /**
     * A null matchedKey becomes "" so that reasonText and logRecords never print null.
     */
    private static Hit hit(Lorebook.Book book, Lorebook.Entry e, String source, String matchedKey, int seq) {
        Hit h = new Hit();
        h.book = book;
        h.entry = e;
        h.source = source;
        h.matchedKey = matchedKey == null ? "" : matchedKey;
        h.sequence = seq;
        return h;
    }

    /** 概率判定：掷骰值不小于条目概率则标记跳过。 */
    private static void roll(Hit h, Input in, String roundKey) {
        // Probability ≥ 100 never rolls and leaves roll at -1; probability 0 or lower always
        // skips, because every value is ≥ 0.
        if (h.entry.probability >= 100) return;
        String material = in.seed + '|' + roundKey + '|' + h.book.id + '|' + h.entry.id;
        int value;
        if (in.roller != null) {
            value = in.roller.roll(material);
        } else if (in.dryRun || roundKey.isEmpty()) {
            value = new Random().nextInt(100);
        } else {
            value = seededRoll(material);
        }
        h.roll = value;
        // Example: probability 30 lets rolls 0–29 through (30 of 100 values) and skips 30–99.
        if (value >= h.entry.probability) h.skip = SKIP_PROBABILITY;
    }

    /** SHA-256 前 4 字节取模 100 的确定性掷骰。 */
    static int seededRoll(String material) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            long value = ((long) (hash[0] & 255) << 24)
                    | ((long) (hash[1] & 255) << 16)
                    | ((long) (hash[2] & 255) << 8)
                    | (hash[3] & 255);
            return (int) (value % 100);
        } catch (Exception e) {
            return Math.floorMod(material.hashCode(), 100);
        }
    }

    /**
     * An entry that was scanned but did not match, kept for the recursion pass.
     */
    private static final class Slot {
        final Lorebook.Book book;
        final Lorebook.Entry entry;

        Slot(Lorebook.Book book, Lorebook.Entry entry) {
            this.book = book;
            this.entry = entry;
        }
    }

    // ============ 扫描文本与选择性逻辑 ============

    /** 逐条扫描器：负责按条目深度拼文本、match、选择性逻辑；内部小写化与缓存。 */
    static final class Scanner {
        private final Map<Integer, Prepared> byDepth = new HashMap<>();
        private final Input in;
        private final Lorebook.Settings s;

        Scanner(Input in, Lorebook.Settings s) {
            this.in = in;
            this.s = s;
        }

        /** 已小写化的扫描面。 */
        static final class Prepared {
            /**
             * Locale.ROOT keeps the case mapping the same whatever the device locale is, for
             * example for the Turkish dotted/dotless i.
             */
            final String lower;

            Prepared(String rawText) {
                this.lower = rawText.toLowerCase(Locale.ROOT);
            }
        }

        /** 把原始文本包装为扫描面。 */
        Prepared prepare(String rawText) {
            return new Prepared(rawText == null ? "" : rawText);
        }

        /** 按 scanDepth 取最近轮文本（按深度缓存）。 */
        Prepared text(Lorebook.Entry e) {
            // Takes the last `depth` previous rounds, oldest first and skipping empty ones, then
            // the current text, then the persona if enabled. Example: depth 2 with previous
            // [a,b,c] gives "b\nc\n" + current + "\n"; depth 0 gives only the current text.
            int depth = e.scanDepth != null ? e.scanDepth : s.scanDepth;
            Prepared p = byDepth.get(depth);
            if (p != null) return p;
            StringBuilder sb = new StringBuilder();
            List<String> prev = in.previousRounds == null ? Collections.<String>emptyList() : in.previousRounds;
            int from = Math.max(0, prev.size() - depth);
            for (int i = from; i < prev.size(); i++) {
                String l = prev.get(i);
                if (l != null && !l.isEmpty()) sb.append(l).append('\n');
            }
            if (in.current != null) sb.append(in.current).append('\n');
            if (s.scanPersona && in.persona != null && !in.persona.isEmpty()) {
                sb.append(in.persona).append('\n');
            }
            p = prepare(sb.toString());
            byDepth.put(depth, p);
            return p;
        }

        /** 主词命中且选择性逻辑通过 → 返回命中的主词；否则 null。 */
        String match(Lorebook.Entry e, Prepared p) {
            String primary = null;
            // Returns the first key in list order that is found; the secondary check runs once,
            // not for each key.
            for (String k : e.keys) if (contains(p.lower, k)) { primary = k; break; }
            if (primary == null) return null;
            return secondaryPasses(e, p) ? primary : null;
        }

        /** 按 secondaryLogic 判定次要关键词；无次要关键词即 true。 */
        static boolean secondaryPasses(Lorebook.Entry e, Prepared p) {
            if (e.secondaryKeys.isEmpty()) return true;
            int hit = 0;
            for (String k : e.secondaryKeys) if (contains(p.lower, k)) hit++;
            int n = e.secondaryKeys.size();
            switch (e.secondaryLogic) {
                case "and_all": return hit == n;
                case "not_all": return hit < n;
                case "not_any": return hit == 0;
                default:        return hit > 0; // and_any（默认）
            }
        }

        /**
         * 词匹配「尽量整词」：ASCII 关键词两端落在词字符边界才算命中
         * （非 ASCII 关键词直接子串匹配）；haystack 已小写化。
         */
        static boolean contains(String haystack, String keyword) {
            // Word boundaries are enforced only on a side where the keyword's own end character is
            // a word character. Example: "cat" does not match "concat" but does match "cat's", and
            // "c++" matches inside "c++x".
            if (keyword == null) return false;
            String needle = keyword.trim().toLowerCase(Locale.ROOT);
            if (needle.isEmpty()) return false;
            if (!isAscii(needle)) return haystack.contains(needle);
            boolean left = isWordChar(needle.charAt(0));
            boolean right = isWordChar(needle.charAt(needle.length() - 1));
            int from = 0;
            while ((from = haystack.indexOf(needle, from)) >= 0) {
                int end = from + needle.length();
                boolean leftOk = !left || from == 0 || !isWordChar(haystack.charAt(from - 1));
                boolean rightOk = !right || end >= haystack.length() || !isWordChar(haystack.charAt(end));
                if (leftOk && rightOk) return true;
                // Advances one character at a time so that overlapping occurrences are also
                // checked.
                from++;
            }
            return false;
        }

        private static boolean isAscii(String s) {
            for (int i = 0; i < s.length(); i++) if (s.charAt(i) >= 128) return false;
            return true;
        }

        /** ASCII 字母/数字/下划线（用于「整词」边界判定） */
        private static boolean isWordChar(char c) {
            // Non-ASCII characters never count as word characters, so an ASCII keyword next to CJK
            // text still has boundaries: "ai" matches in "我是ai助手".
            return c < 128 && (Character.isLetterOrDigit(c) || c == '_');
        }
    }

    // ============ 回合切分 ============

    static final class Line {
        final boolean outgoing;
        final String text;

        Line(boolean outgoing, String text) {
            this.outgoing = outgoing;
            this.text = text == null ? "" : text;
        }
    }

    /**
     * previous is ordered oldest first, matching what Input.previousRounds expects.
     */
    static final class Rounds {
        /** 当前轮文本（调用方给定，或末尾尚无回复的一轮）。 */
        String current = "";
        final List<String> previous = new ArrayList<>();
        /** 前序轮中已有回复的轮数。 */
        int completed;
    }

    /**
     * 按消息切分回合：发出的消息紧跟在收到的消息之后即开新回合，连续同向消息并入同一轮。
     * 未给定 currentText 时，末尾尚无回复的一轮作为当前轮取出；completed 只数前序中有回复的轮。
     */
    static Rounds splitRounds(List<Line> lines, String currentText) {
        Rounds r = new Rounds();
        List<StringBuilder> bodies = new ArrayList<>();
        List<Boolean> complete = new ArrayList<>();
        if (lines != null) {
            boolean lastIncoming = true;
            for (Line line : lines) {
                // Empty lines are skipped without updating lastIncoming, so they never split or
                // join rounds.
                if (line == null || line.text.isEmpty()) continue;
                if (bodies.isEmpty() || (line.outgoing && lastIncoming)) {
                    bodies.add(new StringBuilder());
                    complete.add(false);
                }
                StringBuilder b = bodies.get(bodies.size() - 1);
                if (b.length() > 0) b.append('\n');
                b.append(line.text);
                if (!line.outgoing) complete.set(complete.size() - 1, true);
                lastIncoming = !line.outgoing;
            }
        }
        int last = bodies.size() - 1;
        // When currentText is given, even as "", a trailing round with no reply stays in previous
        // and is not counted in completed.
        if (currentText != null) {
            // 调用方已给定当前轮文本。
            r.current = currentText;
        } else if (last >= 0 && !complete.get(last)) {
            r.current = bodies.get(last).toString();
            bodies.remove(last);
            complete.remove(last);
        }
        for (int i = 0; i < bodies.size(); i++) {
            r.previous.add(bodies.get(i).toString());
            if (complete.get(i)) r.completed++;
        }
        return r;
    }

    // ============ JSON 导出辅助 ============

    static JSONArray toJson(List<LogRecord> records) throws JSONException {
        JSONArray a = new JSONArray();
        for (LogRecord r : records) a.put(r.toJson());
        return a;
    }

}
