/*
 * Stores profile cards in two kinds of book. Each character has its own "self" book, saved as a
 * JSON memory file. All characters share one "user" book, saved in a profile blob. Each book holds
 * sectioned entries and a capped, newest-first change log. Tool calls come in through run (card
 * ops) and runIntro (text edits to the user's intro); user edits from the screen go through
 * userSave and userDelete. revert and revertIntro undo logged changes. selfBlock and userBlock
 * render books into prompt text whose bracketed ids the ops refer back to, and load, save and
 * revertIntro share one class-level lock.
 */
package com.daldenia.cn;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class ProfileCards {
    static final String SCOPE_SELF = "self";
    static final String SCOPE_USER = "user";
    static final String HOBBY = "hobby";
    static final String HABIT = "habit";
    static final String NAME = "name";
    static final String NOTE = "note";
    static final String TOOL = "update_profile";
    static final String TOOL_INTRO = "edit_user_intro";
    /**
     * Outcome codes from revertIntro: done, current text differs from the recorded result, record
     * not found or failed, or already undone.
     */
    static final int REVERT_DONE = 0;
    static final int REVERT_CONFLICT = 1;
    static final int REVERT_MISSING = 2;
    static final int REVERT_ALREADY = 3;

    /**
     * Per-book entry caps are applied through Book.limit. Title and detail caps are counted in
     * code points. MAX_LOG trims each book's change log, and MAX_OPS limits how many ops one run
     * call may carry.
     */
    static final int MAX_SELF = 40;
    static final int MAX_USER = 80;
    static final int MAX_TITLE = 24;
    static final int MAX_DETAIL = 400;
    static final int MAX_LOG = 60;
    static final int MAX_OPS = 8;
    /**
     * Number of times selfBlock may show the empty-card seeding prompt while the self card is
     * still uninitialized.
     */
    private static final int MAX_HINTS = 3;
    private static final String CARD_FILE = "profile_card.json";
    private static final String USER_BLOB = "user_profile_cards";
    private static final int MAX_SELF_BLOCK_CHARS = 3000;
    private static final int MAX_USER_BLOCK_CHARS = 4000;

    private ProfileCards() {}

    /**
     * One-letter id prefix per section, so nextId produces ids such as h1 or b2. Unknown sections
     * fall back to the hobby prefix.
     */
    static String prefix(String section) {
        switch (section) {
            case HOBBY: return "h";
            case HABIT: return "b";
            case NAME: return "n";
            case NOTE: return "o";
            default: return "h";
        }
    }

    /**
     * Label used in rendered blocks, change descriptions and error text. Unknown sections get the
     * hobby label.
     */
    static String sectionName(String section) {
        switch (section) {
            case HOBBY: return "爱好";
            case HABIT: return "习惯";
            case NAME: return "称呼";
            case NOTE: return "其他信息";
            default: return "爱好";
        }
    }

    /**
     * Hobby and habit are valid in both scopes, while name and note are valid only for the user
     * book. For example, ("self", "name") is false and ("user", "note") is true.
     */
    static boolean validSection(String scope, String section) {
        if (HOBBY.equals(section) || HABIT.equals(section)) return true;
        return SCOPE_USER.equals(scope) && (NAME.equals(section) || NOTE.equals(section));
    }

    /**
     * A single card line. Id and section never change after creation; title, detail, author,
     * source and time are overwritten by updates and reverts.
     */
    static final class Entry {
        final String id;
        final String section;
        String title;
        String detail;
        String by;
        String source;
        long time;

        Entry(String id, String section, String title, String detail, String by, String source, long time) {
            this.id = id;
            this.section = section;
            this.title = title;
            this.detail = detail;
            this.by = by == null ? "" : by;
            this.source = source == null ? "chat" : source;
            this.time = time;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("id", id).put("section", section).put("title", title).put("detail", detail)
                    .put("by", by).put("source", source).put("time", time);
        }

        /**
         * Returns null when id or title is blank, so parse skips the item. A missing section
         * defaults to hobby and a missing time to 0.
         */
        static Entry fromJson(JSONObject item) {
            if (item == null || item.optString("id").isEmpty() || item.optString("title").isEmpty()) return null;
            return new Entry(
                    item.optString("id"), item.optString("section", HOBBY), item.optString("title"),
                    item.optString("detail"), item.optString("by"), item.optString("source", "chat"),
                    item.optLong("time")
            );
        }

        /**
         * Snapshots stored in Change use copies, so later edits to the live entry do not alter
         * what the log recorded.
         */
        Entry copy() { return new Entry(id, section, title, detail, by, source, time); }
    }

    /**
     * One logged mutation. An add carries only after, a remove only before, and an update carries
     * both. The reverted flag is set by revert and consulted by idReplaced.
     */
    static final class Change {
        final String id;
        final long time;
        final String by;
        final String op;
        final Entry before;
        final Entry after;
        boolean reverted;

        Change(String id, long time, String by, String op, Entry before, Entry after, boolean reverted) {
            this.id = id;
            this.time = time;
            this.by = by;
            this.op = op;
            this.before = before;
            this.after = after;
            this.reverted = reverted;
        }

        JSONObject toJson() throws Exception {
            JSONObject item = new JSONObject().put("id", id).put("time", time).put("by", by).put("op", op).put("reverted", reverted);
            if (before != null) item.put("before", before.toJson());
            if (after != null) item.put("after", after.toJson());
            return item;
        }

        /**
         * Requires an id. Before and after are parsed independently and become null when absent or
         * lacking id or title.
         */
        static Change fromJson(JSONObject item) {
            if (item == null || item.optString("id").isEmpty()) return null;
            return new Change(
                    item.optString("id"), item.optLong("time"), item.optString("by"), item.optString("op"),
                    Entry.fromJson(item.optJSONObject("before")), Entry.fromJson(item.optJSONObject("after")),
                    item.optBoolean("reverted")
            );
        }

        /**
         * Describes the entry from after when present, otherwise from before. An op that is
         * neither add nor remove gets the "modify" wording.
         */
        String describe() {
            Entry e = after != null ? after : before;
            if (e == null) return "";
            String action = "add".equals(op) ? "新增" : "remove".equals(op) ? "删除" : "修改";
            return action + sectionName(e.section) + "「" + e.title + "」";
        }
    }

    /**
     * In-memory form of one book. initialized marks that the card has been filled at least once,
     * and hints counts seeding prompts already shown. characterId is blank for the shared user
     * book.
     */
    static final class Book {
        final String scope;
        final String characterId;
        final List<Entry> entries = new ArrayList<>();
        final List<Change> log = new ArrayList<>();
        boolean initialized;
        int hints;

        Book(String scope, String characterId) {
            this.scope = scope;
            this.characterId = characterId == null ? "" : characterId;
        }

        Entry find(String id) {
            for (Entry e : entries) if (e.id.equals(id)) return e;
            return null;
        }

        /**
         * Title matching is case-insensitive and limited to one section; callers use it to reject
         * duplicate titles.
         */
        Entry findTitle(String section, String title) {
            for (Entry e : entries) if (e.section.equals(section) && e.title.equalsIgnoreCase(title)) return e;
            return null;
        }

        List<Entry> section(String section) {
            List<Entry> result = new ArrayList<>();
            for (Entry entry : entries) if (entry.section.equals(section)) result.add(entry);
            return result;
        }

        int limit() { return SCOPE_SELF.equals(scope) ? MAX_SELF : MAX_USER; }

        /**
         * Parses the numeric tail of every id carrying this section's prefix and returns the
         * highest plus one. For example, h1, h3 and hx give h4, because hx fails to parse and is
         * skipped. Removing h3 makes the next id h2, so the highest number can be handed out
         * again.
         */
        String nextId(String section) {
            String p = prefix(section);
            int max = 0;
            for (Entry e : entries) {
                if (!e.id.startsWith(p)) continue;
                try { max = Math.max(max, Integer.parseInt(e.id.substring(p.length()))); } catch (NumberFormatException ignored) {}
            }
            return p + (max + 1);
        }

        /**
         * Newest change goes to index 0, and the oldest are dropped past MAX_LOG. A dropped change
         * can no longer be found by revert.
         */
        void remember(Change change) {
            log.add(0, change);
            while (log.size() > MAX_LOG) log.remove(log.size() - 1);
        }

        /**
         * Writes a version field that parse does not read back.
         */
        JSONObject toJson() throws Exception {
            JSONArray entryJson = new JSONArray();
            for (Entry e : entries) entryJson.put(e.toJson());
            JSONArray logJson = new JSONArray();
            for (Change c : log) logJson.put(c.toJson());
            return new JSONObject()
                    .put("version", 1).put("initialized", initialized).put("hints", hints)
                    .put("entries", entryJson).put("log", logJson);
        }

        /**
         * Null or blank text gives an empty book. A parse exception is swallowed, so the book
         * keeps whatever entries and changes were read before it. Invalid items are skipped one by
         * one.
         */
        static Book parse(String scope, String characterId, String text) {
            Book book = new Book(scope, characterId);
            if (text == null || text.trim().isEmpty()) return book;
            try {
                JSONObject root = new JSONObject(text);
                book.initialized = root.optBoolean("initialized");
                book.hints = root.optInt("hints");
                JSONArray entries = root.optJSONArray("entries");
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    Entry e = Entry.fromJson(entries.optJSONObject(i));
                    if (e != null) book.entries.add(e);
                }
                JSONArray log = root.optJSONArray("log");
                for (int i = 0; log != null && i < log.length(); i++) {
                    Change c = Change.fromJson(log.optJSONObject(i));
                    if (c != null) book.log.add(c);
                }
            } catch (Exception ignored) {}
            return book;
        }
    }

    /**
     * Self books come from the character's memory file, and a read failure yields an empty book.
     * The user scope ignores characterId and reads the shared blob. Synchronized together with
     * save on the class.
     */
    static synchronized Book load(Context context, String scope, String characterId) {
        if (SCOPE_SELF.equals(scope)) {
            try {
                return Book.parse(scope, characterId, AppStorage.readMemoryFile(context, characterId, CARD_FILE));
            } catch (Exception e) {
                return new Book(scope, characterId);
            }
        }
        return Book.parse(scope, "", ProfileStore.getBlob(context, USER_BLOB));
    }

    /**
     * Serializes the whole book and overwrites the matching store. Self books also schedule a card
     * sync for that character. Write errors propagate to the caller.
     */
    static synchronized void save(Context context, Book book) throws Exception {
        String content = book.toJson().toString();
        if (SCOPE_SELF.equals(book.scope)) {
            AppStorage.writeMemoryFile(context, book.characterId, CARD_FILE, content);
            GroupCharacterInvite.syncCardLater(context, book.characterId);
        } else {
            ProfileStore.putBlob(context, USER_BLOB, content);
        }
    }

    /**
     * Counts only hobby and habit entries and returns "" when both are zero. For example, 2
     * hobbies and 1 habit give "爱好 2 · 习惯 1", while 0 hobbies and 1 habit drop the first part and
     * its separator.
     */
    static String summary(Context context, String characterId) {
        Book book = load(context, SCOPE_SELF, characterId);
        int hobbies = book.section(HOBBY).size();
        int habits = book.section(HABIT).size();
        if (hobbies + habits == 0) return "";
        StringBuilder text = new StringBuilder();
        if (hobbies > 0) text.append("爱好 ").append(hobbies);
        if (habits > 0) text.append(text.length() > 0 ? " · " : "").append("习惯 ").append(habits);
        return text.toString();
    }

    /**
     * For an empty card, the seeding prompt is added only when countHint is set, the card is
     * uninitialized and fewer than MAX_HINTS prompts were shown. The counter is then incremented
     * and saved, so the prompt appears at most three times. In every other empty case the whole
     * block is "".
     */
    static String selfBlock(Context context, String characterId, boolean countHint) {
        Book book = load(context, SCOPE_SELF, characterId);
        StringBuilder block = new StringBuilder();
        block.append("【你的资料卡】\n");
        block.append("这是你自己的爱好和习惯，和人设、笔记本分开。得知或想起新的、具体的爱好或习惯时，")
                .append("用 update_profile（scope=self）记下来、改掉过时的；每项写详细（具体做什么、怎么做、什么时候、为什么喜欢），群聊和朋友圈都会用到。");
        if (book.entries.isEmpty()) {
            if (countHint && !book.initialized && book.hints < MAX_HINTS) {
                book.hints++;
                // A failed save is ignored: the prompt is still shown, but the counter increase is
                // not kept.
                try { save(context, book); } catch (Exception ignored) {}
                block.append("\n（还是空的。请先根据你的人设，用一次 update_profile 把你的爱好和习惯整理进来，")
                        .append("尽量一次写完；只整理人设里有依据的，不要凭空编造。）");
            } else return "";
            return block.toString();
        }
        // Only hobby and habit are rendered for the self card, without author or date, and the
        // result is clipped to MAX_SELF_BLOCK_CHARS.
        appendSection(block, book, HOBBY, false);
        appendSection(block, book, HABIT, false);
        return clip(block.toString(), MAX_SELF_BLOCK_CHARS);
    }

    static String userBlock(Context context) {
        return userBlock(context, true);
    }

    /**
     * includeRules adds the editing instructions. An empty book gives a placeholder line when
     * rules are included and "" otherwise. Sections are rendered in the order name, hobby, habit,
     * note, with author and date, and clipped to MAX_USER_BLOCK_CHARS.
     */
    static String userBlock(Context context, boolean includeRules) {
        Book book = load(context, SCOPE_USER, "");
        StringBuilder block = new StringBuilder();
        block.append("【大家一起记的用户资料】\n");
        block.append("所有角色共同维护的用户资料：称呼（可以有多个）、爱好、习惯、其他有用的信息。");
        if (includeRules) {
            block.append(
                    "对话里得知用户长期有用的新信息（称呼、爱好、习惯、作息、重要的人和事…）时，"
                            + "用 update_profile（scope=user）记下来，写详细；信息变了就改、不对了就删，已有的同类条目不要重复新增；一次性的、临时的事不要记。"
            );
        }
        if (book.entries.isEmpty()) return includeRules ? block.append("\n（还没有内容）").toString() : "";
        appendSection(block, book, NAME, true);
        appendSection(block, book, HOBBY, true);
        appendSection(block, book, HABIT, true);
        appendSection(block, book, NOTE, true);
        return clip(block.toString(), MAX_USER_BLOCK_CHARS);
    }

    /**
     * Each line reads "- [id] title", followed by the detail when it is non-empty. Author and date
     * are added only when includeMeta is set and the author is non-empty. Sections with no entries
     * add nothing, not even a heading.
     */
    private static void appendSection(StringBuilder block, Book book, String section, boolean includeMeta) {
        List<Entry> entries = book.section(section);
        if (entries.isEmpty()) return;
        block.append('\n').append(sectionName(section)).append('：');
        for (Entry entry : entries) {
            block.append("\n- [").append(entry.id).append("] ").append(entry.title);
            if (!entry.detail.isEmpty()) block.append("：").append(entry.detail);
            if (includeMeta && !entry.by.isEmpty()) block.append("（").append(entry.by).append(" · ").append(shortDate(entry.time)).append("）");
        }
    }

    /**
     * Length is measured in UTF-16 units, and the marker is appended after the cut. For example,
     * 3005 characters with max 3000 give the first 3000 characters plus the marker, which is
     * slightly more than max.
     */
    private static String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "…（太长，已截断）";
    }

    /**
     * Month and day without padding in the default time zone; March 5 becomes "3-5". A new
     * formatter is created on each call.
     */
    private static String shortDate(long time) {
        return new SimpleDateFormat("M-d", Locale.CHINA).format(new Date(time));
    }

    /**
     * Ops are applied in order to freshly loaded in-memory books. Every failure returns before any
     * save, so a rejected call persists none of its ops. Later ops see the effects of earlier
     * ones: an add followed by an update of the new id within one call succeeds.
     */
    static Result run(Context context, String characterId, JSONObject input) throws Exception {
        String actor = characterName(context, characterId);
        String reason = input.optString("reason").trim();
        JSONArray ops = input.optJSONArray("ops");
        if (reason.isEmpty()) return failure("reason 不能为空，写一句给用户看的理由");
        if (ops == null || ops.length() == 0) return failure("ops 不能为空");
        if (ops.length() > MAX_OPS) return failure("一次最多 " + MAX_OPS + " 项改动");
        Book selfBook = load(context, SCOPE_SELF, characterId);
        Book userBook = load(context, SCOPE_USER, "");
        // Self entries added before the card was ever initialized are drawn from the persona.
        boolean autoSeed = !selfBook.initialized;
        boolean dirtySelf = false;
        boolean dirtyUser = false;
        long now = System.currentTimeMillis();
        List<String> summaries = new ArrayList<>();
        List<ProfileEditPrompt.Item> promptItems = new ArrayList<>();
        JSONArray applied = new JSONArray();
        for (int index = 0; index < ops.length(); index++) {
            // One-based position used to prefix every per-op error message.
            String where = "第 " + (index + 1) + " 项";
            JSONObject op = ops.optJSONObject(index);
            if (op == null) return failure(where + "格式错误");
            String scope = op.optString("scope").trim();
            String kind = op.optString("op").trim();
            String section = op.optString("section").trim();
            String title = op.optString("title").trim();
            String detail = op.optString("detail").trim();
            String id = op.optString("id").trim();
            if (!SCOPE_SELF.equals(scope) && !SCOPE_USER.equals(scope)) {
                return failure(where + "的 scope 只能是 self 或 user");
            }
            Book book = SCOPE_SELF.equals(scope) ? selfBook : userBook;
            if (!validSection(scope, section)) {
                return failure(where + "的 section 不对：self 只有 hobby、habit；user 还有 name（称呼）、note（其他信息）");
            }
            // Counts code points, so a character outside the BMP counts once toward the
            // 24-character limit.
            if (title.codePointCount(0, title.length()) > MAX_TITLE) return failure(where + "的 title 太长（最多 " + MAX_TITLE + " 字）");
            if (detail.codePointCount(0, detail.length()) > MAX_DETAIL) return failure(where + "的 detail 太长（最多 " + MAX_DETAIL + " 字）");
            Change change;
            if ("add".equals(kind)) {
                if (title.isEmpty() || detail.isEmpty()) return failure(where + "：新增要写 title 和 detail（写详细一点）");
                Entry same = book.findTitle(section, title);
                if (same != null) return failure(where + "：已经有同名的" + sectionName(section) + "「" + title + "」[" + same.id + "]，请用 update 改它的内容");
                // Capacity is checked against the in-memory book, so several adds in one call
                // together count toward the 40 or 80 cap.
                if (book.entries.size() >= book.limit()) return failure(where + "：这份资料已满（最多 " + book.limit() + " 条），请先删掉过时的");
                String source = SCOPE_SELF.equals(scope) && autoSeed ? "persona" : "chat";
                // The id is minted against entries added earlier in this call, so two hobby adds
                // in one call get consecutive ids.
                Entry created = new Entry(book.nextId(section), section, title, detail, actor, source, now);
                book.entries.add(created);
                // The logged after is a copy, so a later update in the same call does not rewrite
                // this add's snapshot.
                change = new Change(UUID.randomUUID().toString(), now, actor, "add", null, created.copy(), false);
            } else if ("update".equals(kind) || "remove".equals(kind)) {
                if (id.isEmpty()) return failure(where + "：要写 id（资料里方括号里的编号）");
                // The lookup covers only the book chosen by this op's scope, so an id from the
                // other book fails here.
                Entry target = book.find(id);
                if (target == null) return failure(where + "：没有编号 " + id + "（只能用资料里列出的编号）");
                if ("remove".equals(kind)) {
                    book.entries.remove(target);
                    change = new Change(UUID.randomUUID().toString(), now, actor, "remove", target.copy(), null, false);
                } else {
                    // Blank title or detail keeps the old value. The section cannot be changed by
                    // an update.
                    if (title.isEmpty() && detail.isEmpty()) return failure(where + "：update 要写新的 title 或 detail");
                    Entry before = target.copy();
                    if (!title.isEmpty()) {
                        Entry same = book.findTitle(target.section, title);
                        // Renaming to a differently cased form of the same title is allowed,
                        // because the match is the target itself.
                        if (same != null && same != target) return failure(where + "：已有同名条目 [" + same.id + "]");
                        target.title = title;
                    }
                    if (!detail.isEmpty()) target.detail = detail;
                    // Author and time are refreshed even when only the detail changed.
                    target.by = actor;
                    target.time = now;
                    change = new Change(UUID.randomUUID().toString(), now, actor, "update", before, target.copy(), false);
                }
            } else return failure(where + "的 op 只能是 add、update、remove");
            // Each applied op is logged in its own book. The scope and change id pair lets the
            // chat notice point at exact log entries for viewing or undo.
            book.remember(change);
            promptItems.add(new ProfileEditPrompt.Item(scope, change.id));
            summaries.add((SCOPE_SELF.equals(scope) ? "自己的" : "用户的") + change.describe());
            // Reports the surviving snapshot: after for add and update, before for remove.
            applied.put(new JSONObject().put("scope", scope).put("op", change.op)
                    .put("id", (change.after != null ? change.after : change.before).id).put("title", (change.after != null ? change.after : change.before).title));
            if (SCOPE_SELF.equals(scope)) dirtySelf = true; else dirtyUser = true;
        }
        // initialized is set only when a self op actually applied. This ends the seeding prompts
        // and makes later self adds count as "chat".
        if (dirtySelf) {
            selfBook.initialized = true;
            save(context, selfBook);
        }
        if (dirtyUser) save(context, userBook);
        // Runs after both saves; errors while posting the notice are swallowed inside notice.
        notice(context, characterId, ProfileEditPrompt.Notice.cards(characterId, actor, reason, promptItems));
        NetworkMonitor.step(characterId, "更新资料：" + join(summaries, "；"));
        return new Result(new JSONObject().put("saved", true).put("applied", applied)
                .put("note", "已保存并立即生效；用户会在聊天里看到提示，可以查看、修改或撤回"), "更新了资料（" + reason + "）：" + join(summaries, "；"));
    }

    /**
     * Applies at most five text edits, through SettingEditor, to either this character's custom
     * intro or the global user setting. It saves the result, then logs before and after so
     * revertIntro can restore them.
     */
    static Result runIntro(Context context, String characterId, JSONObject input) throws Exception {
        String reason = input.optString("reason").trim();
        JSONArray edits = input.optJSONArray("edits");
        if (reason.isEmpty()) return introFailure("reason 不能为空，写一句给用户看的理由");
        if (edits == null || edits.length() == 0) return introFailure("edits 不能为空");
        if (edits.length() > 5) return introFailure("一次最多修改 5 处");
        boolean custom = UserPersona.isCustom(context, characterId);
        // The per-character custom text wins when present. Only in that case is the record given a
        // target, which revertIntro uses to choose where to restore.
        String before = custom ? UserPersona.customText(context, characterId) : ProfileStore.getUserSetting(context);
        SettingEditor.Plan plan = SettingEditor.apply(before, edits);
        if (plan.error != null) {
            // Rewords SettingEditor's error text to refer to this tool and to the intro.
            return introFailure(plan.error.replace("edit_setting", "edit_user_intro").replace("人设", "自我介绍"));
        }
        String after = plan.after;
        // The 20000 limit counts UTF-16 units, while the lengths reported below are code points.
        if (after.length() > 20000) return introFailure("修改后的自我介绍过长");
        String actor = characterName(context, characterId);
        if (custom) {
            UserPersona.saveCustomTextUnclipped(context, characterId, after);
        } else {
            ProfileStore.saveProfile(context, ProfileStore.getDisplayName(context, ""), after);
        }
        JSONObject record = new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("time", System.currentTimeMillis())
                .put("character_id", characterId).put("character", actor).put("reason", reason)
                .put("edits", edits).put("before", before).put("after", after).put("reverted", false);
        if (custom) record.put("target", characterId);
        // Uses the same class lock as load, save and revertIntro, so rewriting the record list
        // cannot interleave with a revert.
        synchronized (ProfileCards.class) {
            JSONArray records = loadIntroRecords(context);
            // The new record goes first, followed by up to 19 older ones; records past
            // MAX_INTRO_RECORDS are dropped.
            JSONArray kept = new JSONArray().put(record);
            for (int index = 0; index < records.length() && kept.length() < MAX_INTRO_RECORDS; index++) {
                kept.put(records.get(index));
            }
            ProfileStore.putBlob(context, INTRO_BLOB, kept.toString());
        }
        notice(context, characterId, ProfileEditPrompt.Notice.intro(characterId, actor, reason, record.optString("id")));
        int beforeLength = before.codePointCount(0, before.length());
        int afterLength = after.codePointCount(0, after.length());
        NetworkMonitor.step(characterId, "修改用户自我介绍：已直接保存（" + beforeLength + " → " + afterLength + " 字），用户可以撤回");
        return new Result(new JSONObject().put("saved", true).put("before_chars", beforeLength).put("after_chars", afterLength)
                .put("note", "新的自我介绍已保存并立即生效；用户会在聊天里看到提示，可以查看或撤回"), "修改了用户的自我介绍（" + reason + "）：" + beforeLength + " → " + afterLength + " 字");
    }

    private static final String INTRO_BLOB = "user_intro_edits";
    private static final int MAX_INTRO_RECORDS = 20;
    private static final int INTRO_MAX_CHARS = 20_000;

    /**
     * A blank blob, a read error or unparsable JSON all give an empty array.
     */
    static JSONArray loadIntroRecords(Context context) {
        try {
            String raw = ProfileStore.getBlob(context, INTRO_BLOB);
            return raw.isEmpty() ? new JSONArray() : new JSONArray(raw);
        } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Unless force is set, the revert refuses with REVERT_CONFLICT when the current text no longer
     * equals the record's after, so later edits are not overwritten. An unknown id or any
     * exception returns REVERT_MISSING.
     */
    static synchronized int revertIntro(Context context, String id, boolean force) {
        try {
            JSONArray records = loadIntroRecords(context);
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.optJSONObject(index);
                if (record == null || !id.equals(record.optString("id"))) continue;
                if (record.optBoolean("reverted")) return REVERT_ALREADY;
                String target = record.optString("target", "");
                // A blank target means the edit went to the global setting; otherwise it names the
                // character whose custom intro was edited.
                String currentText = target.isEmpty()
                        ? ProfileStore.getUserSetting(context) : UserPersona.customText(context, target);
                if (!force && !currentText.equals(record.optString("after"))) return REVERT_CONFLICT;
                if (target.isEmpty()) {
                    ProfileStore.saveProfile(context, ProfileStore.getDisplayName(context, ""), record.optString("before"));
                } else {
                    UserPersona.saveCustomTextUnclipped(context, target, record.optString("before"));
                }
                // The record is flagged in place and the whole array rewritten, so a second
                // attempt returns REVERT_ALREADY.
                record.put("reverted", true).put("reverted_at", System.currentTimeMillis());
                ProfileStore.putBlob(context, INTRO_BLOB, records.toString());
                return REVERT_DONE;
            }
            return REVERT_MISSING;
        } catch (Exception e) { return REVERT_MISSING; }
    }

    /**
     * Saves an edit made by the user. A null or empty id adds a new entry; any other id updates
     * that entry. Author becomes "我" and source becomes the user scope. Returns null on success or
     * a message to show. The section is taken as given and the detail may be empty.
     */
    static String userSave(Context context, Book book, String id, String section, String title, String detail) {
        title = title.trim();
        detail = detail.trim();
        if (title.isEmpty()) return "名称不能为空";
        if (title.codePointCount(0, title.length()) > MAX_TITLE) return "名称最多 " + MAX_TITLE + " 字";
        if (detail.codePointCount(0, detail.length()) > MAX_DETAIL) return "描述最多 " + MAX_DETAIL + " 字";
        long now = System.currentTimeMillis();
        Change change;
        // Computed once for both branches. In the update branch, a match on the target itself is
        // allowed.
        Entry dup = book.findTitle(section, title);
        if (id == null || id.isEmpty()) {
            if (dup != null) return "已经有同名的" + sectionName(section) + "了";
            if (book.entries.size() >= book.limit()) return "已满（最多 " + book.limit() + " 条），请先删掉一些";
            Entry created = new Entry(book.nextId(section), section, title, detail, "我", SCOPE_USER, now);
            book.entries.add(created);
            change = new Change(UUID.randomUUID().toString(), now, "我", "add", null, created.copy(), false);
        } else {
            Entry target = book.find(id);
            if (target == null) return "这一条已经不在了";
            if (dup != null && dup != target) return "已经有同名的" + sectionName(section) + "了";
            Entry before = target.copy();
            // Title and detail are both replaced, even with an empty detail; the entry keeps its
            // own section.
            target.title = title;
            target.detail = detail;
            target.by = "我";
            target.source = SCOPE_USER;
            target.time = now;
            change = new Change(UUID.randomUUID().toString(), now, "我", "update", before, target.copy(), false);
        }
        book.remember(change);
        try {
            // Any user edit to a self card marks it initialized, which stops the seeding prompt.
            if (SCOPE_SELF.equals(book.scope)) book.initialized = true;
            save(context, book);
            return null;
        } catch (Exception e) { return "保存失败"; }
    }

    /**
     * An unknown id counts as nothing to do and returns null, the same as success.
     */
    static String userDelete(Context context, Book book, String id) {
        Entry target = book.find(id);
        if (target == null) return null;
        book.entries.remove(target);
        book.remember(new Change(UUID.randomUUID().toString(), System.currentTimeMillis(), "我", "remove",
                target.copy(), null, false));
        try {
            if (SCOPE_SELF.equals(book.scope)) book.initialized = true;
            save(context, book);
            return null;
        } catch (Exception e) { return "保存失败"; }
    }

    /**
     * Undoes one logged change. An add removes the entry, a remove puts a copy back, and an update
     * restores the earlier fields onto the entry now holding the id. The change is flagged
     * reverted without a new log entry. Returns null on success or a message.
     */
    static String revert(Context context, Book book, String changeId) {
        Change change = null;
        // Keeps the last match; change ids are random UUIDs, so there is normally just one.
        for (Change candidate : book.log) if (candidate.id.equals(changeId)) change = candidate;
        if (change == null) return "找不到这条记录";
        if (change.reverted) return "已经撤回过了";
        if ("add".equals(change.op)) {
            Entry target = book.find(change.after.id);
            // Refuses when the id now belongs to a different entry, so reverting an old add does
            // not delete a newer entry that reused its id.
            if (target == null || idReplaced(book, change, change.after.id)) return "这一条已经不在了";
            book.entries.remove(target);
        } else if ("remove".equals(change.op)) {
            Entry restore = change.before.copy();
            // The id may have been reused by a later add; mint a fresh one then.
            if (book.find(restore.id) != null) {
                restore = new Entry(book.nextId(restore.section), restore.section, restore.title,
                        restore.detail, restore.by, restore.source, restore.time);
            }
            if (book.findTitle(restore.section, restore.title) != null) return "已经有同名的" + sectionName(restore.section) + "了，没法加回去";
            // The restored entry keeps its original author, source and time, and is checked
            // against the title and capacity rules of the current book.
            if (book.entries.size() >= book.limit()) return "已满，没法加回去";
            book.entries.add(restore);
        } else {
            Entry target = book.find(change.after.id);
            if (target == null || idReplaced(book, change, change.after.id)) return "这一条已经不在了";
            // The duplicate check uses the title being restored; the target matching itself is
            // allowed.
            Entry dup = book.findTitle(change.before.section, change.before.title);
            if (dup != null && dup != target) return "已经有同名的" + sectionName(change.before.section) + "了";
            target.title = change.before.title;
            target.detail = change.before.detail;
            target.by = change.before.by;
            target.source = change.before.source;
            target.time = change.before.time;
        }
        // Reverting a remove leaves the flag set, which makes idReplaced ignore that remove.
        change.reverted = true;
        try { save(context, book); return null; } catch (Exception e) { return "保存失败"; }
    }

    /**
     * True when a change newer than the given one removed the id (and was not undone) or added
     * a new entry under it, so the entry now holding the id is a different one.
     */
    private static boolean idReplaced(Book book, Change change, String id) {
        // The log is newest first, so scanning until the given change covers exactly the newer
        // ones. For example, with log [add h2 (C), remove h2 (B), add h2 (A)], reverting A stops
        // at C and returns true.
        for (Change c : book.log) {
            if (c == change) return false;
            if ("add".equals(c.op) && c.after != null && c.after.id.equals(id)) return true;
            // An un-reverted remove means the entry was deleted afterward; a reverted one was put
            // back.
            if ("remove".equals(c.op) && !c.reverted && c.before != null && c.before.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * Posts a profile-edit message into the character's chat and broadcasts so views refresh.
     * Errors are swallowed, so a failed notice never fails an edit that was already saved.
     */
    private static void notice(Context context, String characterId, ProfileEditPrompt.Notice notice) {
        try {
            ChatStore.appendMessage(context, characterId, ChatStore.createProfileEdit(notice.toJson()));
            ConversationDeliveryService.broadcast(context, characterId, "message");
        } catch (Exception ignored) {}
    }

    /**
     * Shows at most three parts, then a count of all of them. For example, five parts give "a；b；c等
     * 5 项", with no separator before the count.
     */
    private static String join(List<String> parts, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i == 3) {
                text.append("等 ").append(parts.size()).append(" 项");
                break;
            }
            if (i > 0) text.append(separator);
            text.append(parts.get(i));
        }
        return text.toString();
    }

    /**
     * Linear scan of all characters. An unknown id or an empty name falls back to a generic label.
     */
    private static String characterName(Context context, String characterId) {
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
            if (character.id.equals(characterId)) return character.name.isEmpty() ? "角色" : character.name;
        }
        return "角色";
    }

    /**
     * Builds the standard rejection: saved=false with the error in the payload, and the same error
     * in the summary line.
     */
    private static Result failure(String error) throws Exception {
        return new Result(new JSONObject().put("saved", false).put("error", error), "更新资料失败：" + error);
    }

    private static Result introFailure(String error) throws Exception {
        return new Result(new JSONObject().put("saved", false).put("error", error), "修改自我介绍失败：" + error);
    }

    /**
     * payload carries the structured outcome (saved flag plus either error or applied details);
     * summary is a one-line readable account of the same outcome.
     */
    static final class Result {
        final JSONObject payload;
        final String summary;

        Result(JSONObject payload, String summary) {
            this.payload = payload;
            this.summary = summary;
        }
    }
}
