/*
 * Converts a Tavern-style world book JSON into Lorebook entries, accepting either a standalone
 * book or a character card that carries a character_book, and writes Lorebook books back out in
 * the standalone object format. parse() detects the form and walks the entries in order through
 * fromCard() or fromStandalone(). It hands each translated entry to add(), which records range and
 * length problems, calls normalize(), and then keeps, drops or disables the entry. Every field the
 * translation cannot carry over is collected in the Result's ignored map with a reason and a
 * count, so callers can show a report next to the imported entries. A fresh Result is the only
 * state a parse writes; the static tables are only filled during class initialisation.
 */
package com.daldenia.cn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
final class LorebookTavern {
    /**
     * Values stored in Result.form, so callers can tell which of the two accepted layouts was
     * read.
     */
    static final String FORM_STANDALONE = "standalone";
    static final String FORM_CARD = "card";
    /**
     * Written into every exported entry under _daldenia_note; that key is in BOOKKEEPING, so a
     * re-imported export does not report it.
     */
    static final String EXPORT_NOTE = "由忆伴导出，position/depth 为占位";

    /**
     * Fallback reason for any unmapped field that has no entry in REASONS.
     */
    static final String REASON_UNKNOWN = "忆伴没有对应功能";

    private LorebookTavern() {}

    /**
     * One line of the ignore report: the field name, the reason passed the first time it was
     * reported, and how many times it was hit across all entries.
     */
    static final class Ignored {
        final String field;
        final String reason;
        int count;

        Ignored(String field, String reason) {
            this.field = field;
            this.reason = reason;
        }
    }

    /**
     * Outcome of one parse() call. error is empty on success; on failure, entries may be empty
     * while the counters keep whatever was counted before the failure.
     */
    static final class Result {
        String error = "";
        String form = "";
        String name = "";
        final List<Lorebook.Entry> entries = new ArrayList<>();
        /**
         * total counts every element of the entries list or object, including ones that are not
         * objects; for a successful parse, imported() plus skippedEmpty equals total.
         */
        int total;
        /**
         * disabledNoKeys counts entries that add() switched off for having no primary keys;
         * constantCount is filled at the end of parse() from the kept entries only.
         */
        int disabledNoKeys;
        int constantCount;
        int skippedEmpty;
        final Map<String, Ignored> ignored = new LinkedHashMap<>();

        boolean ok() {
            return error.isEmpty();
        }

        int imported() {
            return entries.size();
        }

        /**
         * Returns a copy, in first-reported order because ignored is a LinkedHashMap.
         */
        List<Ignored> ignoredList() {
            return new ArrayList<>(ignored.values());
        }

        /**
         * Keyed by field: the first call fixes the reason, and later calls for the same field only
         * raise the count, even with a different reason (group is reported both for a comma list
         * and for an overlong name).
         */
        void ignore(String field, String reason) {
            Ignored item = ignored.get(field);
            if (item == null) {
                item = new Ignored(field, reason);
                ignored.put(field, item);
            }
            item.count++;
        }
    }

    // 已映射到忆伴条目的字段，不算作忽略
    private static final Set<String> MAPPED_STANDALONE = new HashSet<>(Arrays.asList(
            "key", "keysecondary", "selectiveLogic", "selective",
            "comment", "content", "constant", "order", "probability",
            "useProbability", "sticky", "cooldown", "delay", "scanDepth",
            "disable", "group"));
    /**
     * Card entries keep some settings at the top level and the rest inside extensions, and each
     * level is checked against its own set; extensions is listed so the block itself is never
     * reported as a whole.
     */
    private static final Set<String> MAPPED_CARD = new HashSet<>(Arrays.asList(
            "keys", "secondary_keys", "content", "enabled", "insertion_order",
            "comment", "name", "selective", "constant", "extensions"));
    /**
     * Setting keys expected inside a card entry's extensions block; both spellings of the scan
     * depth are read.
     */
    private static final Set<String> MAPPED_CARD_EXTENSIONS = new HashSet<>(Arrays.asList(
            "probability", "useProbability", "group", "sticky", "cooldown",
            "delay", "scan_depth", "scanDepth", "selectiveLogic"));
    /**
     * Identifiers and display fields from either format; they are never reported as ignored.
     */
    private static final Set<String> BOOKKEEPING = new HashSet<>(Arrays.asList(
            "uid", "id", "displayIndex", "display_index", "addMemo", "priority", "_daldenia_note"));

    // 未映射字段 → 忽略理由
    private static final Map<String, String> REASONS = new LinkedHashMap<>();

    static {
        // Both camelCase and snake_case spellings are listed because standalone books and card
        // extensions name the same setting differently, and reportUnmapped looks fields up by
        // exact name.
        REASONS.put("position", "忆伴固定把触发条目放进本轮说明、常驻条目放进系统段，不支持自选插入位置");
        REASONS.put("depth", "忆伴固定把触发条目放进本轮说明、常驻条目放进系统段，不支持自选插入位置");
        REASONS.put("role", "不支持以指定身份（系统 / 用户 / 角色）插入");
        REASONS.put("vectorized", "不支持向量匹配，只按关键词触发");
        REASONS.put("groupWeight", "互斥组固定只保留顺序最高的一条，不支持权重与打分");
        REASONS.put("group_weight", "互斥组固定只保留顺序最高的一条，不支持权重与打分");
        REASONS.put("groupOverride", "互斥组固定只保留顺序最高的一条，不支持权重与打分");
        REASONS.put("group_override", "互斥组固定只保留顺序最高的一条，不支持权重与打分");
        REASONS.put("useGroupScoring", "互斥组固定只保留顺序最高的一条，不支持权重与打分");
        REASONS.put("use_group_scoring", "互斥组固定只保留顺序最高的一条，不支持权重与打分");
        REASONS.put("automationId", "不支持自动化脚本");
        REASONS.put("automation_id", "不支持自动化脚本");
        REASONS.put("caseSensitive", "忆伴用固定匹配策略：英文按整词、忽略大小写，中文按子串");
        REASONS.put("case_sensitive", "忆伴用固定匹配策略：英文按整词、忽略大小写，中文按子串");
        REASONS.put("matchWholeWords", "忆伴用固定匹配策略：英文按整词、忽略大小写，中文按子串");
        REASONS.put("match_whole_words", "忆伴用固定匹配策略：英文按整词、忽略大小写，中文按子串");
        REASONS.put("excludeRecursion", "递归扫描由世界书设置统一控制（开 / 关、深度 1），不支持按条设置");
        REASONS.put("exclude_recursion", "递归扫描由世界书设置统一控制（开 / 关、深度 1），不支持按条设置");
        REASONS.put("preventRecursion", "递归扫描由世界书设置统一控制（开 / 关、深度 1），不支持按条设置");
        REASONS.put("prevent_recursion", "递归扫描由世界书设置统一控制（开 / 关、深度 1），不支持按条设置");
        REASONS.put("delayUntilRecursion", "递归扫描由世界书设置统一控制（开 / 关、深度 1），不支持按条设置");
        REASONS.put("delay_until_recursion", "递归扫描由世界书设置统一控制（开 / 关、深度 1），不支持按条设置");
        REASONS.put("characterFilter", "书在哪位角色身上生效由绑定决定，不支持条目级角色过滤");
        REASONS.put("character_filter", "书在哪位角色身上生效由绑定决定，不支持条目级角色过滤");
        // The six matchXxx flags share one reason, so they are filled in a loop.
        for (String name : new String[] {"matchPersonaDescription", "matchCharacterDescription",
                "matchCharacterPersonality", "matchCharacterDepthPrompt", "matchScenario", "matchCreatorNotes"}) {
            REASONS.put(name, "忆伴的扫描范围是最近几轮聊天（可选带上人设），不支持按条加扫其他来源");
        }
        REASONS.put("triggers", "不区分生成类型，每轮都按关键词判断");
        REASONS.put("ignoreBudget", "忆伴不限制预算，无需此设置");
        REASONS.put("outletName", "不支持出口（outlet）");
    }

    // ——入口——

    static Result parse(String text, String fileName) {
        // Every failure path sets error and returns the Result early instead of throwing.
        Result result = new Result();
        Object document;
        try {
            // A null text is treated as empty, which the tokenizer rejects with a missing-value
            // error, ending in the invalid-JSON message.
            String body = text == null ? "" : text.trim();
            // trim() does not remove a byte order mark because U+FEFF is above the space
            // character, so it is stripped separately; any whitespace after it is skipped by the
            // tokenizer.
            if (!body.isEmpty() && body.charAt(0) == '\ufeff') body = body.substring(1);
            JSONTokener tokener = new JSONTokener(body);
            document = tokener.nextValue();
            // nextClean() returns 0 only at the end of input, so text such as {} x is rejected
            // instead of silently keeping the first value.
            if (tokener.nextClean() != 0) throw new JSONException("Trailing data");
        } catch (Exception e) {
            result.error = "文件不是有效的 JSON";
            return result;
        }
        // A top-level array or scalar is valid JSON but matches neither accepted form.
        if (!(document instanceof JSONObject)) {
            result.error = "认不出这个文件：不是酒馆世界书，也不是带世界书的角色卡";
            return result;
        }
        JSONObject root = (JSONObject) document;
        // Card form is tried first, with data.character_book before a top-level one, and it only
        // applies if its entries is an array; a book whose entries is an object falls through to
        // the standalone check on the root.
        JSONObject data = root.optJSONObject("data");
        JSONObject card = data == null ? null : data.optJSONObject("character_book");
        if (card == null) card = root.optJSONObject("character_book"); // 角色卡顶层也可能直接挂 character_book
        try {
            if (card != null && card.optJSONArray("entries") != null) {
                result.form = FORM_CARD;
                // The book name falls back from the book to data.name to the root name; if all are
                // empty, the file name is used later.
                String name = card.optString("name", "").trim();
                if (name.isEmpty() && data != null) name = data.optString("name", "").trim();
                if (name.isEmpty()) name = root.optString("name", "").trim();
                result.name = name;
                JSONArray entries = card.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    result.total++;
                    // Elements that are not objects (null, strings, numbers) count toward total
                    // and skippedEmpty but are never translated.
                    JSONObject item = entries.optJSONObject(i);
                    if (item == null) {
                        result.skippedEmpty++;
                        continue;
                    }
                    add(result, fromCard(item, result));
                }
            } else if (root.has("entries")
                    && (root.optJSONObject("entries") != null || root.optJSONArray("entries") != null)) {
                // The standalone form accepts entries as an array or as an object keyed by uid;
                // standaloneEntries flattens either into one ordered list.
                result.form = FORM_STANDALONE;
                result.name = root.optString("name", "").trim();
                for (JSONObject item : standaloneEntries(root)) {
                    result.total++;
                    if (item == null) {
                        result.skippedEmpty++;
                        continue;
                    }
                    add(result, fromStandalone(item, result));
                }
            } else {
                result.error = "认不出这个文件：不是酒馆世界书，也不是带世界书的角色卡";
                return result;
            }
        } catch (JSONException bad) {
            result.error = "文件结构不完整：" + bad.getMessage();
            result.entries.clear();
            return result;
        }
        // Example: with no name anywhere and fileName books/Elf Lore.json, the name becomes Elf
        // Lore.
        if (result.name.isEmpty()) result.name = cleanFileName(fileName);
        // The length is checked before clipping so the report sees the original; a 41-character
        // name is reported and then passed to Lorebook.clip with a limit of 40.
        if (result.name.length() > 40) {
            result.ignore("name", "书名超过 40 字，已截取前 40 字");
        }
        result.name = Lorebook.clip(result.name, 40);
        // A name that is still empty gets a fixed default, so result.name is never empty on
        // success.
        if (result.name.isEmpty()) result.name = "导入的世界书";
        // Counted after all adds, so entries dropped by add() are not included.
        for (Lorebook.Entry entry : result.entries) if (entry.constant) result.constantCount++;
        return result;
    }

    /**
     * Array order is kept as is, including null slots for non-object elements, which parse() then
     * counts as skipped.
     */
    private static List<JSONObject> standaloneEntries(JSONObject document) {
        List<JSONObject> entries = new ArrayList<>();
        JSONArray array = document.optJSONArray("entries");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) entries.add(array.optJSONObject(i));
            return entries;
        }
        // 对象格式按数字键排序；非数字键按原顺序追加在后面
        JSONObject object = document.optJSONObject("entries");
        // Numeric keys are sorted by value, not as text: keys 10, 2 and x come out as 2, 10, x.
        // Keys that trim to the same number, such as 2 and " 2", share one bucket and keep the
        // order keys() gave them.
        Map<Long, List<JSONObject>> numbered = new TreeMap<>();
        List<JSONObject> rest = new ArrayList<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optJSONObject gives null for a non-object value; the null still takes its place in
            // the order and is later counted as skipped.
            JSONObject item = object.optJSONObject(key);
            try {
                // Keys that are not whole numbers, such as 1.5 or uid-3, fail Long.parseLong and
                // go to the tail list.
                long number = Long.parseLong(key.trim());
                List<JSONObject> bucket = numbered.get(number);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    numbered.put(number, bucket);
                }
                bucket.add(item);
            } catch (NumberFormatException ignored) {
                rest.add(item);
            }
        }
        for (List<JSONObject> bucket : numbered.values()) entries.addAll(bucket);
        entries.addAll(rest);
        return entries;
    }

    /**
     * Each check reports under a fixed field name and reads the entry's values as they came from
     * the file, before entry.normalize() is called; afterwards the entry is dropped, disabled or
     * kept.
     */
    private static void add(Result result, Lorebook.Entry entry) {
        if (entry == null) {
            result.skippedEmpty++;
            return;
        }
        // Lengths are measured on trimmed text, so surrounding whitespace alone never triggers a
        // report.
        if (entry.content.trim().length() > 8000) {
            result.ignore("content", "正文超过 8000 字，已截取前 8000 字");
        }
        if (entry.title.trim().length() > 60) {
            result.ignore("comment", "标题超过 60 字，已截取前 60 字");
        }
        // Either key list holding more than 40 keys produces a single keys report for the entry.
        if (entry.keys.size() > 40 || entry.secondaryKeys.size() > 40) {
            result.ignore("keys", "关键词超过 40 个，已保留前 40 个");
        }
        // The break limits the report to one count per entry, however many keys are too long.
        for (String key : entry.keys) {
            if (key.trim().length() > 60) {
                result.ignore("key", "关键词超过 60 字，已截取前 60 字");
                break;
            }
        }
        for (String key : entry.secondaryKeys) {
            if (key.trim().length() > 60) {
                result.ignore("keysecondary", "次关键词超过 60 字，已截取前 60 字");
                break;
            }
        }
        if (entry.group.length() > 40) {
            result.ignore("group", "互斥组超过 40 字，已截取前 40 字");
        }
        // Example: order 12000 is reported here, order 9999 is not.
        if (entry.order < -9999 || entry.order > 9999) {
            result.ignore("order", "顺序超出范围，已调整至 -9999～9999");
        }
        if (entry.probability < 0 || entry.probability > 100) {
            result.ignore("probability", "概率超出范围，已调整至 0～100");
        }
        // The three turn counters share one report line, counted once per entry even if all three
        // are out of range.
        if (entry.sticky < 0 || entry.sticky > 999
                || entry.cooldown < 0 || entry.cooldown > 999
                || entry.delay < 0 || entry.delay > 999) {
            result.ignore("sticky/cooldown/delay", "轮数超出范围，已调整至 0～999");
        }
        // A null scanDepth means the entry sets none; only a present value is range-checked.
        if (entry.scanDepth != null
                && (entry.scanDepth < 0 || entry.scanDepth > 20)) {
            result.ignore("scanDepth", "扫描深度超出范围，已调整至 0～20");
        }
        entry.normalize();
        // Checked after normalize(), so an entry whose content is empty at that point counts as
        // skipped, not imported.
        if (entry.content.isEmpty()) {
            result.skippedEmpty++;
            return;
        }
        // A non-constant entry with no primary keys is kept but switched off; an entry that was
        // already disabled is not counted.
        if (!entry.constant && entry.keys.isEmpty() && entry.enabled) {
            entry.enabled = false;
            result.disabledNoKeys++;
        }
        result.entries.add(entry);
    }

    // ——翻译——

    private static Lorebook.Entry fromStandalone(JSONObject item, Result result) {
        // Missing or unreadable values fall back to defaults: order 100, probability 100, turn
        // counters 0, no scan depth, enabled.
        Lorebook.Entry entry = new Lorebook.Entry();
        entry.keys = Lorebook.strings(arrayOrSplit(item, "key"));
        entry.secondaryKeys = Lorebook.strings(arrayOrSplit(item, "keysecondary"));
        entry.secondaryLogic = logicFromTavern(item.opt("selectiveLogic"));
        // Only an explicit selective false clears the secondary keys; a missing or true flag keeps
        // them, and with no secondary keys nothing is reported.
        if (item.has("selective") && !item.optBoolean("selective", true) && !entry.secondaryKeys.isEmpty()) {
            // selective=false 时原条目不使用次关键词
            entry.secondaryKeys.clear();
            result.ignore("keysecondary（selective=false）", "原条目没有启用次关键词，按原效果不导入次关键词");
        }
        entry.title = item.optString("comment", "");
        entry.content = item.optString("content", "");
        entry.constant = item.optBoolean("constant", false);
        entry.order = intOr(item.opt("order"), 100);
        entry.probability = probability(item.opt("probability"), item.opt("useProbability"));
        entry.sticky = intOr(item.opt("sticky"), 0);
        entry.cooldown = intOr(item.opt("cooldown"), 0);
        entry.delay = intOr(item.opt("delay"), 0);
        entry.scanDepth = intOrNull(item.opt("scanDepth"));
        // The standalone format stores disable, so enabled is its inverse; a missing flag means
        // enabled.
        entry.enabled = !item.optBoolean("disable", false);
        entry.group = groupName(item.opt("group"));
        // Example: group "north, south" is imported as north and reported once.
        if (item.optString("group", "").contains(",")) {
            result.ignore("group", "忆伴只支持单个互斥组，已采用第一个组名");
        }
        // Runs after mapping, so any remaining field with a meaningful value lands in the report.
        reportUnmapped(item, MAPPED_STANDALONE, result);
        return entry;
    }

    private static Lorebook.Entry fromCard(JSONObject item, Result result) {
        // 缺少扩展块时按空对象处理，读取走默认值
        JSONObject extensions = item.optJSONObject("extensions");
        if (extensions == null) extensions = new JSONObject();
        Lorebook.Entry entry = new Lorebook.Entry();
        entry.keys = Lorebook.strings(arrayOrSplit(item, "keys"));
        entry.secondaryKeys = Lorebook.strings(arrayOrSplit(item, "secondary_keys"));
        entry.secondaryLogic = logicFromTavern(extensions.opt("selectiveLogic"));
        if (item.has("selective") && !item.optBoolean("selective", true) && !entry.secondaryKeys.isEmpty()) {
            // selective=false 时原条目不使用次关键词
            entry.secondaryKeys.clear();
            result.ignore("secondary_keys（selective=false）", "原条目没有启用次关键词，按原效果不导入次关键词");
        }
        String comment = item.optString("comment", "").trim();
        // The title takes comment, and only a blank comment falls back to the entry's name.
        entry.title = comment.isEmpty() ? item.optString("name", "") : comment;
        entry.content = item.optString("content", "");
        entry.constant = item.optBoolean("constant", false);
        // Card entries carry their order as insertion_order; the default of 100 matches the
        // standalone path.
        entry.order = intOr(item.opt("insertion_order"), 100);
        entry.probability = probability(extensions.opt("probability"), extensions.opt("useProbability"));
        entry.sticky = intOr(extensions.opt("sticky"), 0);
        entry.cooldown = intOr(extensions.opt("cooldown"), 0);
        entry.delay = intOr(extensions.opt("delay"), 0);
        // scan_depth wins over scanDepth; the camelCase key is read only when the snake_case one
        // is missing or unreadable.
        Integer depth = intOrNull(extensions.opt("scan_depth"));
        entry.scanDepth = depth != null ? depth : intOrNull(extensions.opt("scanDepth"));
        // Cards store enabled directly, defaulting to true.
        entry.enabled = item.optBoolean("enabled", true);
        entry.group = groupName(extensions.opt("group"));
        if (extensions.optString("group", "").contains(",")) {
            result.ignore("group", "忆伴只支持单个互斥组，已采用第一个组名");
        }
        // Top-level fields and extension fields are checked separately, so an unknown key inside
        // extensions is reported under its own name.
        reportUnmapped(item, MAPPED_CARD, result);
        reportUnmapped(extensions, MAPPED_CARD_EXTENSIONS, result);
        return entry;
    }

    /**
     * For each key that is neither mapped nor bookkeeping and that carries a meaningful value,
     * adds one count under the field name, with its REASONS text or REASON_UNKNOWN.
     */
    private static void reportUnmapped(JSONObject item, Set<String> mapped, Result result) {
        for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String field = keys.next();
            if (mapped.contains(field) || BOOKKEEPING.contains(field)) continue;
            if (!meaningful(item.opt(field))) continue;
            String reason = REASONS.get(field);
            result.ignore(field, reason != null ? reason : REASON_UNKNOWN);
        }
    }

    /**
     * Decides whether an unmapped field is worth reporting: null, false, blank strings and empty
     * arrays or objects are left out, while every number, including 0, counts.
     */
    private static boolean meaningful(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return !((String) value).trim().isEmpty();
        if (value instanceof JSONArray) return ((JSONArray) value).length() > 0;
        if (value instanceof JSONObject) return ((JSONObject) value).length() > 0;
        return true;
    }

    /**
     * Accepts keys either as a JSON array or as one comma-separated string: "elf,dwarf" becomes
     * two elements, the parts are not trimmed here, a blank string gives an empty array, and a
     * number such as 7 is read through optString as "7".
     */
    private static JSONArray arrayOrSplit(JSONObject item, String field) {
        JSONArray array = item.optJSONArray(field);
        if (array != null) return array;
        String text = item.optString(field, "");
        JSONArray out = new JSONArray();
        if (!text.trim().isEmpty()) for (String part : text.split(",")) out.put(part);
        return out;
    }

    // 酒馆 selectiveLogic 的 0~3 对应四种次关键词逻辑，其他值按默认处理
    static String logicFromTavern(Object value) {
        // intOr lets strings and fractions through: "2" gives not_any and 1.4 rounds to 1,
        // not_all; anything outside 1 to 3, or unreadable, gives and_any.
        switch (intOr(value, 0)) {
            case 1: return "not_all";
            case 2: return "not_any";
            case 3: return "and_all";
            default: return "and_any";
        }
    }

    /**
     * Inverse of logicFromTavern for the four logic strings, so an exported value reads back to
     * the same logic.
     */
    static int logicToTavern(String logic) {
        switch (Lorebook.logicOrDefault(logic)) {
            case "not_all": return 1;
            case "not_any": return 2;
            case "and_all": return 3;
            case "and_any":
            default: return 0;
        }
    }

    /**
     * Only a JSON boolean false for useProbability forces 100; a string "false" or a missing flag
     * leaves the probability value, which itself defaults to 100.
     */
    private static int probability(Object value, Object use) {
        if (use instanceof Boolean && !(Boolean) use) return 100;
        return intOr(value, 100);
    }

    /**
     * Keeps the first comma-separated name, trimmed; a number such as 3 becomes "3", and null or
     * JSON null gives an empty group.
     */
    private static String groupName(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        String text = String.valueOf(value).trim();
        int comma = text.indexOf(',');
        return comma >= 0 ? text.substring(0, comma).trim() : text;
    }

    /**
     * Shared numeric reader: 2.5 rounds to 3 and "42" parses to 42, while null, booleans, blanks
     * or text such as abc all yield the fallback.
     */
    static int intOr(Object value, int fallback) {
        Integer result = intOrNull(value);
        return result != null ? result : fallback;
    }

    /**
     * Math.round rounds halves upward, so -2.5 gives -2; booleans return null, so true never
     * becomes a number.
     */
    static Integer intOrNull(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) return toIntRange(Math.round(((Number) value).doubleValue()));
        if (value instanceof Boolean) return null;
        try {
            String text = String.valueOf(value).trim();
            // Strings go through Double.parseDouble, so "1e3" reads as 1000 and " 7 " as 7.
            return text.isEmpty() ? null : toIntRange(Math.round(Double.parseDouble(text)));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // Values beyond the int range are held at its ends, so the range checks in add() still see them.
    private static int toIntRange(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Strips any folder part, using whichever of / or \ comes last, and a .json suffix in any
     * letter case: C:\books\Elf Lore.JSON becomes Elf Lore.
     */
    static String cleanFileName(String file) {
        if (file == null) return "";
        String name = file.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        if (name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            name = name.substring(0, name.length() - 5);
        }
        return name.trim();
    }

    // ——导出（对象格式，以 uid 为键）——

    static String export(Lorebook.Book book) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject entries = new JSONObject();
        // uid starts at 0 and follows list order, serving as both the object key and displayIndex;
        // on re-import, standaloneEntries sorts these numeric keys back into the same order.
        int uid = 0;
        for (Lorebook.Entry entry : book.entries) {
            JSONObject item = new JSONObject();
            item.put("uid", uid);
            item.put("key", new JSONArray(entry.keys));
            item.put("keysecondary", new JSONArray(entry.secondaryKeys));
            item.put("comment", entry.title);
            item.put("content", entry.content);
            item.put("constant", entry.constant);
            item.put("vectorized", false);
            // Written as true, so that parse(), which drops secondary keys when selective is
            // false, keeps them on re-import.
            item.put("selective", true);
            item.put("selectiveLogic", logicToTavern(entry.secondaryLogic));
            item.put("addMemo", !entry.title.isEmpty());
            item.put("order", entry.order);
            // position 0 and depth 4 are the fixed values that EXPORT_NOTE marks as placeholders;
            // on re-import both are reported as ignored, since numbers always count as meaningful.
            item.put("position", 0);
            item.put("disable", !entry.enabled);
            item.put("excludeRecursion", false);
            item.put("preventRecursion", false);
            item.put("delayUntilRecursion", false);
            item.put("probability", entry.probability);
            item.put("useProbability", true);
            item.put("depth", 4);
            item.put("group", entry.group);
            item.put("groupOverride", false);
            item.put("groupWeight", 100);
            // A missing scan depth is written as JSON null, which intOrNull reads back as null.
            item.put("scanDepth", entry.scanDepth == null ? JSONObject.NULL : entry.scanDepth);
            // 忆伴的匹配策略固定，这几项导出为 null，交给酒馆侧的默认设置
            item.put("caseSensitive", JSONObject.NULL);
            item.put("matchWholeWords", JSONObject.NULL);
            item.put("useGroupScoring", JSONObject.NULL);
            // An empty string, like the false flags above, is skipped by meaningful() on
            // re-import, so these fields add nothing to the report.
            item.put("automationId", "");
            item.put("role", JSONObject.NULL);
            item.put("sticky", entry.sticky);
            item.put("cooldown", entry.cooldown);
            item.put("delay", entry.delay);
            item.put("displayIndex", uid);
            item.put("_daldenia_note", EXPORT_NOTE);
            entries.put(String.valueOf(uid), item);
            uid++;
        }
        root.put("entries", entries);
        root.put("name", book.name);
        return root.toString(2);
    }

    /**
     * Every run of whitespace or of characters unsafe in file names becomes one underscore, so My
     * Book? gives My_Book_.json; a null book or an empty result gives worldbook.json.
     */
    static String exportFileName(Lorebook.Book book) {
        String name = book == null ? "" : book.name.replaceAll("[\\\\/:*?\"<>|\\s]+", "_").trim();
        return (name.isEmpty() ? "worldbook" : name) + ".json";
    }
}
