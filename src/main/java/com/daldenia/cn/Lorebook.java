/*
 * Holds the lorebook data model: books of keyword-triggered entries, bindings from characters to
 * books, and global scan settings, with the shared rules that keep their values in range. Each
 * type reads itself with a static fromJson that fills defaults for missing fields and then calls
 * normalize. Any object read from JSON therefore already has clipped text, clamped numbers and
 * valid ids before callers see it. Book.normalize runs Entry.normalize on every entry and then
 * makes entry ids unique within the book. The static helpers newId, clip, clamp and normalizeKeys
 * are shared by all the types.
 */
package com.daldenia.cn;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Lorebook {

    static final String LOGIC_AND_ANY = "and_any";
    static final String LOGIC_AND_ALL = "and_all";
    static final String LOGIC_NOT_ANY = "not_any";
    static final String LOGIC_NOT_ALL = "not_all";
    static final String[] LOGICS = {LOGIC_AND_ANY, LOGIC_AND_ALL, LOGIC_NOT_ANY, LOGIC_NOT_ALL};

    static final int BOOK_BUDGET_DEFAULT = 600;
    static final int TOTAL_BUDGET_DEFAULT = 1200;
    static final int ENTRY_SCAN_DEPTH_MIN = 0;
    static final int SCAN_DEPTH_MIN = 1;
    static final int SCAN_DEPTH_MAX = 20;
    static final int SCAN_DEPTH_DEFAULT = 4;
    static final int BOOK_BUDGET_MIN = 1;
    static final int TOTAL_BUDGET_MIN = 1;

    static final int ORDER_MIN = -9999;
    static final int ORDER_MAX = 9999;
    static final int ORDER_DEFAULT = 100;
    static final int PROBABILITY_MIN = 0;
    static final int PROBABILITY_MAX = 100;
    static final int ROUNDS_MAX = 999;
    static final int KEYS_MAX = 40;
    static final int KEY_MAX_CHARS = 60;

    static final int GROUP_MAX_CHARS = 40;
    static final int CONSTANT_PER_BOOK_LIMIT = 5;
    static final int NAME_MAX_CHARS = 40;
    static final int TITLE_MAX_CHARS = 60;
    static final int CONTENT_MAX_CHARS = 8000;

    static final int BUDGET_MAX_DIGITS = 9;

    /**
     * One SecureRandom instance serves every newId call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    private Lorebook() {}

    /**
     * The id is the prefix, the current time in base 36, then six random characters from ID_CHARS.
     * For example, prefix "b" at 1000 ms gives "brs" plus six characters. Base 36 of any long
     * needs at most 13 characters, so with a one-letter prefix the id stays within the 48
     * characters validId accepts.
     */
    static String newId(String prefix) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        builder.append(Long.toString(System.currentTimeMillis(), 36));
        for (int index = 0; index < 6; index++) {
            builder.append(ID_CHARS[RANDOM.nextInt(ID_CHARS.length)]);
        }
        return builder.toString();
    }

    /**
     * Accepts 1 to 48 ASCII letters, digits, underscores or hyphens; null is rejected.
     */
    static boolean validId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Matching is exact and case-sensitive, so "AND_ANY", null or any unknown value falls back to
     * and_any.
     */
    static String logicOrDefault(String logic) {
        for (String item : LOGICS) {
            if (item.equals(logic)) return item;
        }
        return LOGIC_AND_ANY;
    }

    /**
     * Keys keep their first spelling and input order. Later duplicates are dropped when they match
     * case-insensitively under Locale.ROOT, so ["Cat", " cat ", "", "Dog"] becomes ["Cat", "Dog"].
     * Null, blank and over-limit entries are handled before the check, and the loop stops once 40
     * keys are kept.
     */
    static List<String> normalizeKeys(List<String> keys) {
        List<String> output = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (keys == null) return output;
        for (String raw : keys) {
            if (raw == null) continue;
            // A newline becomes a space before trimming, so a key never spans lines, and the text
            // is clipped to 60 characters.
            String item = clip(raw.replace('\n', ' ').trim(), KEY_MAX_CHARS);
            if (item.isEmpty()) continue;
            String lower = item.toLowerCase(Locale.ROOT);
            if (!seen.add(lower)) continue;
            output.add(item);
            if (output.size() >= KEYS_MAX) break;
        }
        return output;
    }

    static List<String> splitKeys(String raw) {
        List<String> keys = new ArrayList<>();
        if (raw == null) return keys;
        // Splits on ASCII and full-width commas and semicolons, the ideographic enumeration comma
        // and newlines. Because empties and duplicates are then dropped by normalizeKeys, "a，b;;a"
        // yields ["a", "b"].
        for (String item : raw.split("[,，、;；\\n]")) keys.add(item);
        return normalizeKeys(keys);
    }

    /**
     * Returns value limited to min..max; clamp(120, 0, 100) is 100 and clamp(-5, 0, 100) is 0.
     */
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Any value below 1, including 0 and negatives, is replaced by the fallback; no upper limit is
     * applied here.
     */
    static int budgetOrDefault(int value, int fallback) {
        return value >= BOOK_BUDGET_MIN ? value : fallback;
    }

    /**
     * Null becomes "". If the cut would end on a high surrogate, one more char is dropped so no
     * half of a surrogate pair is left. For example, a limit of 60 with a high surrogate at index
     * 59 returns 59 chars.
     */
    static String clip(String value, int maxChars) {
        if (value == null) return "";
        if (value.length() <= maxChars) return value;
        int end = maxChars;
        if (Character.isHighSurrogate(value.charAt(end - 1))) end--;
        return value.substring(0, end);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * JSON nulls are skipped and other values become their string form, so a number 5 in the array
     * becomes "5".
     */
    static List<String> strings(JSONArray array) {
        List<String> output = new ArrayList<>();
        if (array == null) return output;
        for (int index = 0; index < array.length(); index++) {
            Object value = array.opt(index);
            if (value != null && value != JSONObject.NULL) output.add(String.valueOf(value));
        }
        return output;
    }

    static final class Book {
        String id = "";
        String name = "";
        boolean enabled = true;
        /**
         * The per-book budget has a lower bound of 1 through budgetOrDefault.
         */
        int budget = BOOK_BUDGET_DEFAULT;
        List<Entry> entries = new ArrayList<>();
        long updatedAt;

        /**
         * toJson does not write this flag and fromJson never sets it; copy carries it over.
         */
        transient boolean broken;

        /**
         * Linear search by id; a null id or no match returns null.
         */
        Entry find(String entryId) {
            if (entryId == null) return null;
            for (Entry entry : entries) {
                if (entryId.equals(entry.id)) return entry;
            }
            return null;
        }

        int constantCount() {
            int count = 0;
            for (Entry entry : entries) {
                if (entry.constant) count++;
            }
            return count;
        }

        int enabledEntryCount() {
            int count = 0;
            for (Entry entry : entries) if (entry.enabled) count++;
            return count;
        }

        /**
         * The copy is deep for entries: each is copied through Entry.copy, so edits to the copy's
         * entries or key lists leave this book unchanged.
         */
        Book copy() {
            Book copy = new Book();
            copy.id = id;
            copy.name = name;
            copy.enabled = enabled;
            copy.budget = budget;
            for (Entry entry : entries) copy.entries.add(entry.copy());
            copy.updatedAt = updatedAt;
            copy.broken = broken;
            return copy;
        }

        /**
         * Mutates this book in place and returns it. Null entries are dropped and blank names get
         * a fixed default.
         */
        Book normalize() {
            if (id == null || id.trim().isEmpty()) id = newId("b");
            name = clip(nonNull(name).trim(), NAME_MAX_CHARS);
            if (name.isEmpty()) name = "未命名世界书";
            budget = budgetOrDefault(budget, BOOK_BUDGET_DEFAULT);
            List<Entry> normalized = new ArrayList<>();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (Entry entry : entries) {
                if (entry == null) continue;
                // Each entry must be normalized before the uniqueness check, because that is where
                // a blank id gets its generated value.
                entry.normalize();
                while (!seen.add(entry.id)) entry.id = newId("e");
                normalized.add(entry);
            }
            entries = normalized;
            return this;
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            // Written as a marker of the layout; fromJson does not read it back.
            object.put("format", 1);
            object.put("id", id);
            object.put("name", name);
            object.put("enabled", enabled);
            object.put("budget", budget);
            JSONArray items = new JSONArray();
            for (Entry entry : entries) items.put(entry.toJson());
            object.put("entries", items);
            object.put("updatedAt", updatedAt);
            return object;
        }

        static Book fromJson(JSONObject object) throws JSONException {
            if (object == null) throw new JSONException("empty book");
            Book book = new Book();
            // getString throws when "id" is absent, so a book without an id fails to load instead
            // of getting a new id.
            book.id = object.getString("id");
            if (!validId(book.id)) throw new JSONException("invalid book id");
            book.name = object.optString("name", "");
            book.enabled = object.optBoolean("enabled", true);
            book.budget = object.optInt("budget", BOOK_BUDGET_DEFAULT);
            JSONArray items = object.optJSONArray("entries");
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    // Array items that are not objects are skipped silently.
                    JSONObject entry = items.optJSONObject(index);
                    if (entry != null) book.entries.add(Entry.fromJson(entry));
                }
            }
            book.updatedAt = object.optLong("updatedAt", 0);
            // Normalizing last repairs name, budget and every entry, so the loaded book obeys the
            // same limits as an edited one.
            return book.normalize();
        }
    }

    static final class Entry {
        String id = "";
        String title = "";
        List<String> keys = new ArrayList<>();
        List<String> secondaryKeys = new ArrayList<>();
        String secondaryLogic = LOGIC_AND_ANY;
        boolean constant;
        String content = "";
        int order = ORDER_DEFAULT;
        int probability = PROBABILITY_MAX;
        int sticky;
        int cooldown;
        int delay;
        /**
         * Null means the entry sets no scan depth of its own. When set, it is clamped to 0..20,
         * while Settings.scanDepth uses 1..20.
         */
        Integer scanDepth;
        boolean enabled = true;
        String group = "";

        /**
         * With no title, the entry is labelled by the content up to the first CJK or ASCII full
         * stop, exclamation or question mark, or a newline. Labels longer than 24 chars are cut
         * and end in an ellipsis, so "Rain falls. Then" gives "Rain falls".
         */
        String displayTitle() {
            if (!title.trim().isEmpty()) return title.trim();
            String text = content.trim();
            int end = text.length();
            for (int index = 0; index < text.length(); index++) {
                char c = text.charAt(index);
                if (c == '。' || c == '！' || c == '？' || c == '\n' || c == '.' || c == '!' || c == '?') {
                    end = index;
                    break;
                }
            }
            text = text.substring(0, end).trim();
            if (text.length() > 24) return text.substring(0, 24) + "…";
            return text;
        }

        /**
         * Falls back from the trimmed title to the first key, then to displayTitle.
         */
        String logLabel() {
            if (!title.trim().isEmpty()) return title.trim();
            if (!keys.isEmpty()) return keys.get(0);
            return displayTitle();
        }

        /**
         * After normalize, probability is at most 100, so any value other than the maximum here
         * means a lower chance.
         */
        boolean hasSpecialValues() {
            return constant || probability != PROBABILITY_MAX || sticky > 0
                    || cooldown > 0 || delay > 0;
        }

        Entry copy() {
            Entry copy = new Entry();
            copy.id = id;
            copy.title = title;
            copy.keys = new ArrayList<>(keys);
            copy.secondaryKeys = new ArrayList<>(secondaryKeys);
            copy.secondaryLogic = secondaryLogic;
            copy.constant = constant;
            copy.content = content;
            copy.order = order;
            copy.probability = probability;
            copy.sticky = sticky;
            copy.cooldown = cooldown;
            copy.delay = delay;
            copy.scanDepth = scanDepth;
            copy.enabled = enabled;
            copy.group = group;
            return copy;
        }

        Entry normalize() {
            if (id == null || id.trim().isEmpty()) id = newId("e");
            title = clip(nonNull(title).trim(), TITLE_MAX_CHARS);
            keys = normalizeKeys(keys);
            secondaryKeys = normalizeKeys(secondaryKeys);
            secondaryLogic = logicOrDefault(secondaryLogic);
            // Windows line breaks are converted before trimming and clipping, so each stored
            // newline counts as one character toward the 8000 limit.
            content = clip(nonNull(content).replace("\r\n", "\n").trim(), CONTENT_MAX_CHARS);
            order = clamp(order, ORDER_MIN, ORDER_MAX);
            probability = clamp(probability, PROBABILITY_MIN, PROBABILITY_MAX);
            sticky = clamp(sticky, 0, ROUNDS_MAX);
            cooldown = clamp(cooldown, 0, ROUNDS_MAX);
            delay = clamp(delay, 0, ROUNDS_MAX);
            if (scanDepth != null) scanDepth = clamp(scanDepth, ENTRY_SCAN_DEPTH_MIN, SCAN_DEPTH_MAX);
            group = clip(nonNull(group).trim(), GROUP_MAX_CHARS);
            return this;
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("title", title);
            object.put("keys", new JSONArray(keys));
            object.put("secondaryKeys", new JSONArray(secondaryKeys));
            object.put("secondaryLogic", secondaryLogic);
            object.put("constant", constant);
            object.put("content", content);
            object.put("order", order);
            object.put("probability", probability);
            object.put("sticky", sticky);
            object.put("cooldown", cooldown);
            object.put("delay", delay);
            // scanDepth is omitted when null, so fromJson reads it back as null rather than 0.
            if (scanDepth != null) object.put("scanDepth", scanDepth.intValue());
            object.put("enabled", enabled);
            object.put("group", group);
            return object;
        }

        /**
         * Unlike Book.fromJson, a missing or invalid id is tolerated here because normalize
         * supplies one. A value in "scanDepth" that optInt cannot read becomes 0.
         */
        static Entry fromJson(JSONObject object) {
            Entry entry = new Entry();
            entry.id = object.optString("id", "");
            entry.title = object.optString("title", "");
            entry.keys = strings(object.optJSONArray("keys"));
            entry.secondaryKeys = strings(object.optJSONArray("secondaryKeys"));
            entry.secondaryLogic = object.optString("secondaryLogic", LOGIC_AND_ANY);
            entry.constant = object.optBoolean("constant", false);
            entry.content = object.optString("content", "");
            entry.order = object.optInt("order", ORDER_DEFAULT);
            entry.probability = object.optInt("probability", PROBABILITY_MAX);
            entry.sticky = object.optInt("sticky", 0);
            entry.cooldown = object.optInt("cooldown", 0);
            entry.delay = object.optInt("delay", 0);
            entry.scanDepth = object.has("scanDepth") && !object.isNull("scanDepth")
                    ? Integer.valueOf(object.optInt("scanDepth")) : null;
            entry.enabled = object.optBoolean("enabled", true);
            entry.group = object.optString("group", "");
            return entry.normalize();
        }
    }

    static final class Binding {
        String characterId = "";
        String bookId = "";
        boolean enabled = true;
        long boundAt;

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("characterId", characterId)
                    .put("bookId", bookId)
                    .put("enabled", enabled)
                    .put("boundAt", boundAt);
        }

        /**
         * Returns null for a null object, an empty characterId or a bookId that fails validId, so
         * callers must skip null results.
         */
        static Binding fromJson(JSONObject object) {
            if (object == null) return null;
            Binding binding = new Binding();
            binding.characterId = object.optString("characterId", "");
            binding.bookId = object.optString("bookId", "");
            binding.enabled = object.optBoolean("enabled", true);
            binding.boundAt = object.optLong("boundAt", 0);
            if (binding.characterId.isEmpty() || !validId(binding.bookId)) return null;
            return binding;
        }
    }

    static final class Settings {
        int totalBudget = TOTAL_BUDGET_DEFAULT;
        int scanDepth = SCAN_DEPTH_DEFAULT;
        boolean recursive = true;
        boolean scanPersona;
        boolean wakeTrigger = true;
        boolean log = true;

        /**
         * A total budget below 1 becomes 1200, and scan depth is held to 1..20.
         */
        Settings normalize() {
            totalBudget = budgetOrDefault(totalBudget, TOTAL_BUDGET_DEFAULT);
            scanDepth = clamp(scanDepth, SCAN_DEPTH_MIN, SCAN_DEPTH_MAX);
            return this;
        }

        Settings copy() {
            Settings copy = new Settings();
            copy.totalBudget = totalBudget;
            copy.scanDepth = scanDepth;
            copy.recursive = recursive;
            copy.scanPersona = scanPersona;
            copy.wakeTrigger = wakeTrigger;
            copy.log = log;
            return copy;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("totalBudget", totalBudget)
                    .put("scanDepth", scanDepth)
                    .put("recursive", recursive)
                    .put("scanPersona", scanPersona)
                    .put("wakeTrigger", wakeTrigger)
                    .put("log", log);
        }

        /**
         * A null object yields the default settings.
         */
        static Settings fromJson(JSONObject object) {
            Settings settings = new Settings();
            if (object == null) return settings;
            settings.totalBudget = object.optInt("totalBudget", TOTAL_BUDGET_DEFAULT);
            settings.scanDepth = object.optInt("scanDepth", SCAN_DEPTH_DEFAULT);
            settings.recursive = object.optBoolean("recursive", true);
            settings.scanPersona = object.optBoolean("scanPersona", false);
            settings.wakeTrigger = object.optBoolean("wakeTrigger", true);
            settings.log = object.optBoolean("log", true);
            return settings.normalize();
        }
    }
}
