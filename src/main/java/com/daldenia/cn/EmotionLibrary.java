/*
 * Keeps a per-memory emotion library as one JSON file: a bounded list of named emotions, a pointer
 * to the current one with a round counter and switch time, and a trimmed change log. Every
 * mutation reads the file, copies it into a mutable Draft, edits that draft and writes
 * Draft.build() back, all inside the shared LOCK so edits made through this class do not
 * interleave. applyModelOps runs one round of model operations through Draft.apply, then repairs
 * the pointer with ensureCurrent and advances the held counter. The manual methods make single
 * user edits the same way and log them with source manual. requestPayload and callPayload turn a
 * Library into outgoing JSON, describe gives a one-line summary, and Library, Emotion and Change
 * are immutable snapshots with Draft as the only mutable form.
 */
package com.daldenia.cn;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 角色的情绪库：一份有界的 JSON，记着若干情绪（名字、状态、好转程度、发言规则）、
 * 指向其中一个的"当前情绪"，以及变更日志。模型按轮提交操作，用户也可以手动编辑。
 *
 * 1. 模型的 delete 只删它点名的那一个，且那个正是当前情绪时删不动；清空只由用户操作。
 * 2. 一轮最多执行 MAX_OPS 个操作，多出来的忽略；整本最多 MAX_EMOTIONS 个情绪。
 * 3. 当前情绪缺失时，回到本轮第一个新建的情绪，没有则取库里第一个。
 *
 * 读-改-写都在 LOCK 里完成。
 */
final class EmotionLibrary {

    /**
     * File name inside the memory's storage, read by read() and written by write() through
     * AppStorage.
     */
    static final String FILE = "emotions.json";

    static final String ACTION = "manage_emotion";

    /** 模型操作数组里的 op：切换 / 新建 / 修改 / 删除。 */
    static final String OP_SWITCH = "switch";
    static final String OP_CREATE = "create";
    static final String OP_UPDATE = "update";
    static final String OP_DELETE = "delete";
    /** 当前情绪缺失时自动补选，记一条日志；不是模型可用的操作词。 */
    static final String OP_AUTO = "auto";
    /** 用户/App 清空情绪库；模型的操作不能使用这个操作词。 */
    static final String OP_CLEAR = "clear";

    /** 编辑和结算都只产生这两种来源。 */
    static final String SOURCE_MANUAL = "manual";
    static final String SOURCE_MODEL = "model";

    /** 整本情绪库的情绪数上限。 */
    static final int MAX_EMOTIONS = 30;
    /** 一轮最多执行的操作数；多出来的忽略。 */
    static final int MAX_OPS = 8;
    /** 变更日志最多保留的条数。 */
    static final int MAX_CHANGES = 60;
    /**
     * Length limits below are counted in code points by clip(): names are cut to 20, state,
     * recovery and rules text to 4000, and reasons to 200.
     */
    static final int NAME_CHARS = 20;
    static final int TEXT_CHARS = 4000;
    static final int REASON_CHARS = 200;

    /**
     * Placeholder recovery stored when an emotion is created without one, both by the model path
     * and by saveManual.
     */
    private static final String DEFAULT_RECOVERY = "刚开始";

    /**
     * Strips a leading or trailing run of whitespace, ideographic spaces, quote marks and bracket
     * characters, so "  [Calm]  " becomes "Calm"; the same characters inside a name are left
     * alone.
     */
    private static final Pattern NAME_EDGES = Pattern.compile(
            "^[\\s\\u3000\"'“”‘’「」『』【】\\[\\]()（）《》<>]+|"
                    + "[\\s\\u3000\"'“”‘’「」『』【】\\[\\]()（）《》<>]+$");
    /**
     * Collapses any whitespace run to one space, both in names and in brief().
     */
    private static final Pattern SPACES = Pattern.compile("\\s+");
    /** 所有读-改-写共用的锁。 */
    private static final Object LOCK = new Object();

    private EmotionLibrary() {
    }

    /** 读盘面；文件不存在或读不出来时当空盘面。 */
    static Library load(Context context, String memoryId) {
        // Taking the lock means a load never overlaps a write made by this class, so it does not
        // see a half-applied round.
        synchronized (LOCK) {
            try {
                return read(context, memoryId);
            } catch (IOException e) {
                return Library.empty();
            }
        }
    }

    /** 只有文件不存在或为空时才是空盘面；读不出来就抛出，免得写回时把存着的情绪清掉。 */
    private static Library read(Context context, String memoryId) throws IOException {
        // Any failure, including malformed JSON thrown by JSONObject, is rethrown as IOException,
        // so write paths abort instead of saving an empty library over the stored one.
        try {
            String text = AppStorage.readMemoryFile(context, memoryId, FILE);
            if (text == null || text.trim().isEmpty()) {
                return Library.empty();
            }
            return Library.fromJson(new JSONObject(text));
        } catch (Exception e) {
            throw new IOException("Unable to read emotions", e);
        }
    }

    private static void write(Context context, String memoryId, Library library)
            throws IOException {
        String json;
        try {
            // Encoding errors surface as IOException, the same type callers already handle for
            // storage failures.
            json = library.toJson().toString();
        } catch (Exception e) {
            throw new IOException("Unable to encode emotions", e);
        }
        AppStorage.writeMemoryFile(context, memoryId, FILE, json);
    }

    /** 完整盘面：每个情绪连同状态、好转程度和发言规则。 */
    static JSONObject requestPayload(Library library) throws Exception {
        // Sends every emotion in full; the created and updated times stay on disk only.
        JSONArray emotions = new JSONArray();
        for (Emotion emotion : library.emotions) {
            emotions.put(new JSONObject()
                    .put("name", emotion.name)
                    .put("state", emotion.state)
                    .put("recovery", emotion.recovery)
                    .put("rules", emotion.rules));
        }
        // since is sent as a formatted local time, or an empty string when it is 0, meaning no
        // switch time is recorded.
        return new JSONObject()
                .put("library", emotions)
                .put("current", library.current)
                .put("held", library.held)
                .put("since", library.since > 0 ? formatTime(library.since) : "");
    }

    /**
     * 完整盘面超过 128 KiB 时，只保留当前情绪的正文，其余情绪只传名字，
     * 并带上 {@code "inactive_details_omitted":true}。
     */
    static JSONObject callPayload(Library library) throws Exception {
        JSONObject full = requestPayload(library);
        // 131072 bytes is 128 KiB of UTF-8; Chinese characters take three bytes each, so the check
        // measures encoded size rather than string length, and for example a 200 KiB payload falls
        // through to the reduced form.
        if (full.toString().getBytes(StandardCharsets.UTF_8).length <= 131072) {
            return full;
        }
        JSONArray emotions = new JSONArray();
        for (Emotion emotion : library.emotions) {
            JSONObject item = new JSONObject().put("name", emotion.name);
            // Only the emotion named by current keeps its state, recovery and rules; if current is
            // empty, every entry is sent name-only.
            if (emotion.name.equals(library.current)) {
                item.put("state", emotion.state)
                        .put("recovery", emotion.recovery)
                        .put("rules", emotion.rules);
            }
            emotions.put(item);
        }
        // put replaces the library array on the same object, so current, held and since from the
        // full payload are kept.
        return full.put("library", emotions).put("inactive_details_omitted", true);
    }

    /** 盘面的一句话概述。 */
    static String describe(Library library) {
        // An empty list is reported as empty before the pointer is looked at.
        if (library.isEmpty()) {
            return "情绪库为空";
        }
        Emotion current = library.currentEmotion();
        // held 0 reads as just switched, otherwise as lasting held rounds; for example held 3
        // gives the lasting-3-rounds wording.
        String position = current == null
                ? "未选定当前情绪"
                : current.name + "（" + (library.held > 0
                        ? "已持续 " + library.held + " 轮" : "刚切换") + "）";
        return position + "，情绪库 " + library.emotions.size() + " 个";
    }

    /**
     * 执行一轮模型操作，并原子落档盘面与变更日志。
     *
     * <p>按数组次序执行；之后补齐当前情绪；本轮没有切换且有当前情绪时 held 加一。
     */
    static Outcome applyModelOps(Context context, String memoryId, JSONArray ops) throws IOException {
        synchronized (LOCK) {
            // One timestamp is used for every change entry, emotion update and since value of this
            // round.
            long now = System.currentTimeMillis();
            // read rather than load: an unreadable file throws here, so nothing is written over
            // it.
            Library library = read(context, memoryId);
            Draft draft = new Draft(library);
            List<OpResult> results = new ArrayList<>();
            JSONArray summaries = new JSONArray();
            JSONArray argumentItems = new JSONArray();
            // The cap counts only executed ops: null items, empty names and unknown op words are
            // skipped without using a slot, so with ten valid ops the first eight run and the last
            // two are ignored.
            for (int i = 0; ops != null && i < ops.length() && results.size() < MAX_OPS; i++) {
                JSONObject item = ops.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // The op word is trimmed and lower-cased, so "Switch " matches; names get the same
                // normalization as stored names, so lookups compare like with like.
                String op = item.optString("op").trim().toLowerCase(Locale.ROOT);
                String name = normalizeName(item.optString("name"));
                // isOp rejects auto and clear, so the model cannot clear the library or write an
                // automatic pick itself.
                if (name.isEmpty() || !isOp(op)) {
                    continue;
                }
                String state = clipText(item.optString("state"));
                String recovery = clipText(item.optString("recovery"));
                String rules = clipText(item.optString("rules"));
                String reason = clip(item.optString("reason").trim(), REASON_CHARS);
                // Each op changes the draft at once, so later ops in the same array see its
                // effect; a failed op leaves the draft unchanged and the loop goes on.
                OpResult result = draft.apply(op, name, state, recovery, rules, reason, now,
                        SOURCE_MODEL);
                results.add(result);
                // A failure building this echo entry only drops it from the returned JSON; the op
                // has already been applied to the draft.
                try {
                    summaries.put(new JSONObject().put("op", op).put("name", name)
                            .put("reason", reason));
                } catch (Exception ignored) {
                }
                try {
                    // argumentItems record the cleaned inputs together with whether each op
                    // applied and its log message.
                    argumentItems.put(new JSONObject()
                            .put("op", op)
                            .put("name", name)
                            .put("state", state)
                            .put("recovery", recovery)
                            .put("rules", rules)
                            .put("reason", reason)
                            .put("applied", result.applied)
                            .put("result", result.message));
                } catch (Exception ignored) {
                }
            }
            // Runs after all ops, so a deleted or never-set current is repaired once, and the
            // automatic pick is added as an extra result beyond the MAX_OPS cap.
            OpResult auto = draft.ensureCurrent(now, SOURCE_MODEL);
            if (auto != null) {
                results.add(auto);
            }
            // held counts rounds spent on one emotion: with held 3 and a round of only updates it
            // becomes 4, while any switch, including the automatic one, leaves the 0 it set. A
            // null or empty ops array still counts as a round.
            if (!draft.switched && !draft.current.isEmpty()) {
                draft.held++;
            }
            // The whole round is written in one call; if write throws, the exception leaves this
            // method and no Outcome is produced.
            Library next = draft.build();
            write(context, memoryId, next);
            List<String> summary = new ArrayList<>();
            // rejected is true when any result was not applied; the automatic pick is always
            // logged as applied, so it never sets this.
            boolean rejected = false;
            for (OpResult result : results) {
                summary.add(result.message);
                rejected = rejected || !result.applied;
            }
            // arguments holds the short op, name and reason list; output holds the detailed per-op
            // echo plus the saved current, held and emotion count.
            String arguments = "{}";
            try {
                arguments = new JSONObject().put("ops", summaries).toString();
            } catch (Exception ignored) {
            }
            String output = "{}";
            try {
                output = new JSONObject()
                        .put("ops", argumentItems)
                        .put("current", next.current)
                        .put("held", next.held)
                        .put("emotions", next.emotions.size())
                        .toString();
            } catch (Exception ignored) {
            }
            // summary joins each result's log message with a full-width semicolon, in execution
            // order.
            return new Outcome(results, next, TextUtils.join("；", summary), arguments,
                    output, rejected);
        }
    }

    /** 模型可用的四种操作。 */
    private static boolean isOp(String op) {
        // Only these four words pass; auto and clear entries are written by this class itself.
        return OP_CREATE.equals(op) || OP_UPDATE.equals(op) || OP_DELETE.equals(op)
                || OP_SWITCH.equals(op);
    }

    /**
     * 用户编辑情绪库：新建或按原名更新，source=manual。
     *
     * <p>状态和发言规则必须写全；新建时好转程度留白则落占位文字；改名的是当前情绪时
     * 当前指针跟着改。
     *
     * @return {@code null} 表示已保存，否则是给用户看的错误文案
     */
    static String saveManual(Context context, String memoryId, String originalName,
                             String name, String state, String recovery, String rules)
            throws IOException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // Both names get the stored-name normalization; an empty original name means create,
            // any other value means edit that entry.
            String cleanName = normalizeName(name);
            String previousName = normalizeName(originalName);
            String cleanState = clipText(state);
            String cleanRecovery = clipText(recovery);
            String cleanRules = clipText(rules);
            // Validation runs before the file is read, so an incomplete form never touches
            // storage.
            if (cleanName.isEmpty()) {
                return "请填写情绪名称";
            }
            if (cleanState.isEmpty() || cleanRules.isEmpty()) {
                return "状态和发言规则都要填写";
            }
            Library library = read(context, memoryId);
            Draft draft = new Draft(library);
            // index is where the new name already sits, if anywhere, and serves the duplicate
            // check in both branches.
            int index = draft.indexOf(cleanName);
            if (previousName.isEmpty()) {
                if (index >= 0) {
                    return "已经有「" + cleanName + "」了";
                }
                // Unlike the model path, a duplicate name is refused here rather than merged, and
                // the 30-emotion cap is checked before adding.
                if (draft.emotions.size() >= MAX_EMOTIONS) {
                    return "情绪库已满（" + MAX_EMOTIONS + " 个）";
                }
                draft.emotions.add(new Emotion(cleanName, cleanState,
                        cleanRecovery.isEmpty() ? DEFAULT_RECOVERY : cleanRecovery,
                        cleanRules, now, now));
                draft.log(now, SOURCE_MANUAL, OP_CREATE, cleanName,
                        "新建情绪「" + cleanName + "」", "", true);
            } else {
                // original locates the entry being edited; if it has been deleted meanwhile, the
                // user gets an error text instead of a new entry.
                int original = draft.indexOf(previousName);
                if (original < 0) {
                    return "情绪库里已经没有「" + previousName + "」了";
                }
                // Keeping the same name gives index == original and is allowed; only a clash with
                // a different entry is refused.
                if (index >= 0 && index != original) {
                    return "已经有「" + cleanName + "」了";
                }
                Emotion old = draft.emotions.get(original);
                // The entry is replaced wholesale at the same position, keeping createdAt;
                // recovery is stored as given, so an empty field clears it instead of falling back
                // to the placeholder.
                draft.emotions.set(original, new Emotion(
                        cleanName, cleanState, cleanRecovery, cleanRules, old.createdAt, now));
                // Renaming the current emotion moves the pointer with it; otherwise current would
                // name no emotion and the next read would clear it. held and since are not reset.
                if (previousName.equals(draft.current)) {
                    draft.current = cleanName;
                }
                draft.log(now, SOURCE_MANUAL, OP_UPDATE, cleanName,
                        previousName.equals(cleanName)
                                ? "修改情绪「" + cleanName + "」"
                                : "修改情绪「" + previousName + "」，改名为「" + cleanName + "」",
                        "", true);
            }
            write(context, memoryId, draft.build());
            return null;
        }
    }

    /**
     * Builds the update log text: lists state and rules when they were given, then appends
     * recovery through brief(); with only recovery given, the base text is followed by the
     * recovery phrase and no field list.
     */
    private static String updateMessage(String name, String state, String recovery,
                                        String rules) {
        List<String> fields = new ArrayList<>();
        if (!state.isEmpty()) {
            fields.add("状态");
        }
        if (!rules.isEmpty()) {
            fields.add("发言规则");
        }
        StringBuilder message = new StringBuilder("修改情绪「").append(name).append("」");
        if (!fields.isEmpty()) {
            message.append("的").append(TextUtils.join("、", fields));
        }
        if (!recovery.isEmpty()) {
            message.append(fields.isEmpty() ? "的" : "，").append("好转程度：")
                    .append(brief(recovery));
        }
        return message.toString();
    }

    /** 删除指定情绪；删的是当前情绪时清空当前指针、held 和 since。 */
    static void deleteManual(Context context, String memoryId, String name) throws IOException {
        // A name not in the library does nothing and writes nothing, so a repeated delete changes
        // nothing.
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            Draft draft = new Draft(read(context, memoryId));
            int index = draft.indexOf(normalizeName(name));
            if (index >= 0) {
                String deleted = draft.emotions.remove(index).name;
                boolean wasCurrent = deleted.equals(draft.current);
                // Unlike the model's delete, the user may remove the current emotion; the pointer
                // is cleared and the next applyModelOps fills it through ensureCurrent.
                if (wasCurrent) {
                    draft.current = "";
                    draft.held = 0;
                    draft.since = 0;
                }
                draft.log(now, SOURCE_MANUAL, OP_DELETE, deleted,
                        "删除情绪「" + deleted + "」"
                                + (wasCurrent ? "（原当前情绪，下一轮由角色重新选择）" : ""), "", true);
                write(context, memoryId, draft.build());
            }
        }
    }

    /** 手动切当前：held 清零、since 记为此刻、好转程度清空。 */
    static void setCurrentManual(Context context, String memoryId, String name)
            throws IOException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            Draft draft = new Draft(read(context, memoryId));
            String target = normalizeName(name);
            // Unknown names and the already-current emotion return without writing, so no log
            // entry is added and held keeps counting.
            if (draft.indexOf(target) < 0 || target.equals(draft.current)) {
                return;
            }
            String previous = draft.current;
            int targetIndex = draft.indexOf(target);
            // The target's recovery is emptied, as a model switch without a recovery value does,
            // and its updatedAt moves to now.
            draft.emotions.set(targetIndex,
                    draft.emotions.get(targetIndex).withRecovery("", now));
            draft.current = target;
            draft.held = 0;
            draft.since = now;
            // An empty previous pointer is logged as setting the current emotion, otherwise as
            // previous→target.
            draft.log(now, SOURCE_MANUAL, OP_SWITCH, target,
                    previous.isEmpty()
                            ? "设为当前情绪「" + target + "」"
                            : "切换情绪 " + previous + "→" + target, "", true);
            write(context, memoryId, draft.build());
        }
    }

    /** 清空整个情绪库并记一条日志。 */
    static void clearManual(Context context, String memoryId) throws IOException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // The file is read first so the change log survives; only emotions and the pointer are
            // reset, and the clear entry is appended to that log.
            Draft draft = new Draft(read(context, memoryId));
            draft.emotions.clear();
            draft.current = "";
            draft.held = 0;
            draft.since = 0;
            draft.log(now, SOURCE_MANUAL, OP_CLEAR, "", "清空情绪库", "", true);
            write(context, memoryId, draft.build());
        }
    }

    /** 单个情绪：名字、状态、好转程度、发言规则和创建/修改时刻。 */
    static final class Emotion {
        final String name;
        final String state;
        final String recovery;
        final String rules;
        final long createdAt;
        final long updatedAt;

        Emotion(String name, String state, String recovery, String rules,
                long createdAt, long updatedAt) {
            // Null fields become empty strings, so callers can use isEmpty() without null checks.
            this.name = name == null ? "" : name;
            this.state = state == null ? "" : state;
            this.recovery = recovery == null ? "" : recovery;
            this.rules = rules == null ? "" : rules;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        /**
         * Returns a copy with only recovery and updatedAt replaced; an empty newRecovery clears
         * the recovery.
         */
        Emotion withRecovery(String newRecovery, long at) {
            return new Emotion(name, state, newRecovery, rules, createdAt, at);
        }

        /** 空字段沿用原值。 */
        Emotion merged(String newState, String newRecovery, String newRules, long at) {
            // Arguments must be non-null since isEmpty() is called on each; name and createdAt
            // never change through a merge, e.g. merged("", "better", "", t) keeps state and rules
            // and stamps t.
            return new Emotion(name,
                    newState.isEmpty() ? state : newState,
                    newRecovery.isEmpty() ? recovery : newRecovery,
                    newRules.isEmpty() ? rules : newRules,
                    createdAt, at);
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("name", name)
                    .put("state", state)
                    .put("recovery", recovery)
                    .put("rules", rules)
                    .put("created_at", createdAt)
                    .put("updated_at", updatedAt);
        }

        /**
         * Returns null for a missing object or a name that normalizes to empty, and
         * Library.fromJson skips those; text is clipped again on load and missing timestamps read
         * as 0.
         */
        static Emotion fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            String name = normalizeName(json.optString("name"));
            if (name.isEmpty()) {
                return null;
            }
            return new Emotion(name, clipText(json.optString("state")),
                    clipText(json.optString("recovery")),
                    clipText(json.optString("rules")),
                    json.optLong("created_at"), json.optLong("updated_at"));
        }
    }

    /** 一条变更日志：时刻、来源、操作、情绪名、摘要、理由和是否生效。 */
    static final class Change {
        final long at;
        final String source;
        final String op;
        final String name;
        final String summary;
        final String reason;
        final boolean applied;

        Change(long at, String source, String op, String name, String summary, String reason,
               boolean applied) {
            this.at = at;
            // Null text fields become empty strings, matching what toJson writes.
            this.source = source == null ? "" : source;
            this.op = op == null ? "" : op;
            this.name = name == null ? "" : name;
            this.summary = summary == null ? "" : summary;
            this.reason = reason == null ? "" : reason;
            this.applied = applied;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("at", at)
                    .put("source", source)
                    .put("op", op)
                    .put("name", name)
                    .put("summary", summary)
                    .put("reason", reason)
                    .put("applied", applied);
        }

        static Change fromJson(JSONObject json) {
            // Entries without a summary are dropped; a missing applied flag is read as true.
            if (json == null || json.optString("summary").isEmpty()) {
                return null;
            }
            return new Change(json.optLong("at"),
                    json.optString("source"), json.optString("op"),
                    json.optString("name"), json.optString("summary"),
                    json.optString("reason"), json.optBoolean("applied", true));
        }
    }

    /** 盘面：情绪列表、当前情绪、持续轮数、切换时刻和变更日志，存为一个文件。 */
    static final class Library {
        final List<Emotion> emotions;
        final String current;
        final int held;
        final long since;
        final List<Change> changes;

        Library(List<Emotion> emotions, String current, int held, long since, List<Change> changes) {
            // Both lists are copied and wrapped read-only, so later edits to a Draft's lists
            // cannot reach a built Library.
            this.emotions = Collections.unmodifiableList(new ArrayList<>(emotions));
            this.current = current == null ? "" : current;
            // held is clamped to 0..99999 and since to at least 0, so a held of 99999 plus one
            // more round stays 99999.
            this.held = Math.max(0, Math.min(held, 99999));
            this.since = Math.max(0, since);
            this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
        }

        static Library empty() {
            return new Library(Collections.emptyList(), "", 0, 0, Collections.emptyList());
        }

        boolean isEmpty() {
            return emotions.isEmpty();
        }

        /**
         * Linear search by exact name; names are unique because fromJson drops duplicates and
         * every add or rename path checks indexOf first.
         */
        Emotion find(String name) {
            for (Emotion emotion : emotions) {
                if (emotion.name.equals(name)) {
                    return emotion;
                }
            }
            return null;
        }

        Emotion currentEmotion() {
            // Returns null when current is empty or names no emotion in the list.
            return current.isEmpty() ? null : find(current);
        }

        JSONObject toJson() throws Exception {
            JSONArray list = new JSONArray();
            for (Emotion emotion : emotions) {
                list.put(emotion.toJson());
            }
            JSONArray journal = new JSONArray();
            for (Change change : changes) {
                journal.put(change.toJson());
            }
            // version is always written as 1; fromJson does not read it.
            return new JSONObject()
                    .put("version", 1)
                    .put("current", current)
                    .put("held", held)
                    .put("since", since)
                    .put("emotions", list)
                    .put("changes", journal);
        }

        static Library fromJson(JSONObject json) {
            List<Emotion> parsed = new ArrayList<>();
            JSONArray list = json.optJSONArray("emotions");
            for (int i = 0; list != null && i < list.length(); i++) {
                Emotion emotion = Emotion.fromJson(list.optJSONObject(i));
                // Invalid entries are skipped, and once 30 are kept every later entry is ignored;
                // among duplicate names the first one wins.
                if (emotion == null || parsed.size() >= MAX_EMOTIONS) {
                    continue;
                }
                boolean duplicate = false;
                for (Emotion existing : parsed) {
                    if (existing.name.equals(emotion.name)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    parsed.add(emotion);
                }
            }
            List<Change> parsedChanges = new ArrayList<>();
            JSONArray journal = json.optJSONArray("changes");
            for (int i = 0; journal != null && i < journal.length(); i++) {
                Change change = Change.fromJson(journal.optJSONObject(i));
                if (change != null) {
                    parsedChanges.add(change);
                }
            }
            // Keeps the newest 60 log entries by dropping from the front, the same trimming
            // Draft.log does.
            while (parsedChanges.size() > MAX_CHANGES) {
                parsedChanges.remove(0);
            }
            // A current that names no kept emotion resets current, held and since together, so
            // held never counts rounds for a missing emotion.
            String current = normalizeName(json.optString("current"));
            boolean currentValid = false;
            for (Emotion emotion : parsed) {
                if (emotion.name.equals(current)) {
                    currentValid = true;
                    break;
                }
            }
            return new Library(parsed, currentValid ? current : "",
                    currentValid ? json.optInt("held") : 0,
                    currentValid ? json.optLong("since") : 0,
                    parsedChanges);
        }
    }

    /** 一条操作落盘后的结果，按顺序回传。 */
    static final class OpResult {
        final String op;
        final String name;
        final String reason;
        final boolean applied;
        /**
         * message is the same summary text written to the change log for this op.
         */
        final String message;

        OpResult(String op, String name, String reason, boolean applied, String message) {
            this.op = op;
            this.name = name;
            this.reason = reason;
            this.applied = applied;
            this.message = message;
        }
    }

    /** 一整轮结算的产物：落档后的盘面 + 逐操作结果。 */
    static final class Outcome {
        final List<OpResult> results;
        final Library library;
        final String summary;
        final String arguments;
        final String output;
        final boolean rejected;

        Outcome(List<OpResult> results, Library library, String summary,
                String arguments, String output, boolean rejected) {
            // results is wrapped, not copied; applyModelOps builds it fresh for each call and does
            // not touch it after returning.
            this.results = Collections.unmodifiableList(results);
            this.library = library;
            this.summary = summary;
            this.arguments = arguments;
            this.output = output;
            this.rejected = rejected;
        }

        /**
         * True when at least one op ran or an automatic pick was made.
         */
        boolean hasOps() {
            return !results.isEmpty();
        }
    }

    /**
     * 内存里的草稿盘面，改完后一次写盘；每条操作独立校验，失败不影响后续操作。
     */
    private static final class Draft {
        final List<Emotion> emotions;
        final List<Change> changes;
        /**
         * Names whose recovery was set during this round (created, given explicitly, or written on
         * entering), so a later switch or automatic pick in the same round keeps that value.
         */
        final Set<String> recoveryWritten = new HashSet<>();
        String current;
        int held;
        long since;
        /**
         * First emotion created in this round, preferred by ensureCurrent when the pointer is
         * missing at the end.
         */
        String firstCreated;
        /**
         * Set by any real switch, including ensureCurrent, so applyModelOps does not increment
         * held for this round.
         */
        boolean switched;

        Draft(Library library) {
            // Copies of the snapshot's lists; the Library passed in stays unchanged.
            emotions = new ArrayList<>(library.emotions);
            changes = new ArrayList<>(library.changes);
            current = library.current;
            held = library.held;
            since = library.since;
        }

        int indexOf(String name) {
            for (int i = 0; i < emotions.size(); i++) {
                if (emotions.get(i).name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        OpResult log(long at, String source, String op, String name, String summary,
                     String reason, boolean applied) {
            // Every log call trims to the newest 60 entries and returns the same text as the
            // result message, so the log and the reply use one wording.
            changes.add(new Change(at, source, op, name, summary, reason, applied));
            while (changes.size() > MAX_CHANGES) {
                changes.remove(0);
            }
            return new OpResult(op, name, reason, applied, summary);
        }

        OpResult apply(String op, String name, String state, String recovery, String rules,
                       String reason, long at, String source) {
            // The name is looked up once; each branch below decides on this index.
            int index = indexOf(name);
            // Labels are matched by value, not by position, so only the word switch reaches
            // default here; isOp keeps every other unknown word out.
            switch (op) {
                case OP_CREATE:
                    if (index >= 0) {
                        // 重复名合并：把新信息当更新处理，不新建第二格。
                        Emotion old = emotions.get(index);
                        // A merge keeps fields the op left empty and is not counted as a creation,
                        // so firstCreated and recoveryWritten are untouched.
                        emotions.set(index, old.merged(state, recovery, rules, at));
                        return log(at, source, op, name,
                                "情绪「" + name + "」已经有了，按修改处理", reason, true);
                    }
                    // A new emotion needs both state and rules; only recovery may fall back to the
                    // placeholder.
                    if (state.isEmpty() || rules.isEmpty()) {
                        return log(at, source, op, name,
                                "未能新建情绪「" + name + "」：状态和发言规则都要写", reason, false);
                    }
                    if (emotions.size() >= MAX_EMOTIONS) {
                        return log(at, source, op, name,
                                "未能新建情绪「" + name + "」：情绪库已满（" + MAX_EMOTIONS
                                        + " 个），先删掉不用的", reason, false);
                    }
                    emotions.add(new Emotion(name, state,
                            recovery.isEmpty() ? DEFAULT_RECOVERY : recovery, rules, at, at));
                    // Marks the recovery as written, so creating X with recovery R and then
                    // switching to X in the same round leaves R in place.
                    recoveryWritten.add(name);
                    if (firstCreated == null) {
                        firstCreated = name;
                    }
                    return log(at, source, op, name, "新建情绪「" + name + "」", reason, true);
                default:
                    // 其余操作一律按切换处理。
                    if (index < 0) {
                        // 切换目标必须已存在——模型想出新情绪应先 create 再切。
                        return log(at, source, OP_SWITCH, name,
                                "未能切换到「" + name + "」：情绪库里没有这个情绪，要先新建再切换",
                                reason, false);
                    }
                    // The recovery value is shown in the log message in shortened form through
                    // brief().
                    boolean explicitRecovery = !recovery.isEmpty();
                    String recoveryDegree = explicitRecovery
                            ? "，好转程度：" + brief(recovery) : "";
                    // Switching to the current emotion is a keep: held and since are untouched and
                    // switched stays false, so held still grows this round.
                    if (name.equals(current)) {
                        if (explicitRecovery) {
                            Emotion old = emotions.get(index);
                            emotions.set(index, old.merged("", recovery, "", at));
                            recoveryWritten.add(name);
                        }
                        return log(at, source, OP_SWITCH, name, "保持情绪「" + name + "」"
                                + recoveryDegree, reason, true);
                    }
                    // Example: entering emotion Y with no recovery given and none written this
                    // round empties Y's recovery; entering it with recovery R stores R.
                    if (explicitRecovery || !recoveryWritten.contains(name)) {
                        // 进入新情绪时写入好转程度；本轮已写过且没给新值时保留。
                        Emotion old = emotions.get(index);
                        emotions.set(index, old.withRecovery(recovery, at));
                        recoveryWritten.add(name);
                    }
                    String previous = current;
                    current = name;
                    held = 0;
                    since = at;
                    switched = true;
                    // A reason that already starts with the two characters 因为 has them removed,
                    // since the message adds that word itself.
                    String cause = reason.startsWith("因为") ? reason.substring(2) : reason;
                    return log(at, source, OP_SWITCH, name, (previous.isEmpty()
                            ? "切换到情绪「" + name + "」" : "切换情绪 " + previous + "→" + name)
                                    + recoveryDegree + (cause.isEmpty() ? "" : "，因为" + cause),
                            reason, true);
                case OP_UPDATE:
                    if (index < 0) {
                        return log(at, source, op, name,
                                "未能修改情绪「" + name + "」：情绪库里没有这个情绪", reason, false);
                    }
                    // An update must change at least one field; fields left empty keep their old
                    // values through merged().
                    if (state.isEmpty() && recovery.isEmpty() && rules.isEmpty()) {
                        return log(at, source, op, name,
                                "修改情绪「" + name + "」时没有写要改的内容", reason, false);
                    }
                    Emotion old = emotions.get(index);
                    emotions.set(index, old.merged(state, recovery, rules, at));
                    if (!recovery.isEmpty()) {
                        recoveryWritten.add(name);
                    }
                    return log(at, source, op, name,
                            updateMessage(name, state, recovery, rules), reason, true);
                case OP_DELETE:
                    if (index < 0) {
                        return log(at, source, op, name,
                                "未能删除情绪「" + name + "」：情绪库里没有这个情绪", reason, false);
                    }
                    if (name.equals(current)) {
                        // 当前情绪不能删，要先切走。
                        return log(at, source, op, name,
                                "未能删除情绪「" + name + "」：它是当前情绪，要先切换到别的情绪",
                                reason, false);
                    }
                    // Deleting may remove firstCreated; ensureCurrent checks that it still exists
                    // before picking it.
                    emotions.remove(index);
                    return log(at, source, op, name, "删除情绪「" + name + "」",
                            reason, true);
            }
        }

        OpResult ensureCurrent(long at, String source) {
            // Nothing to do while current names an existing emotion; with an empty library the
            // pointer is just cleared and no log entry is made.
            if (!current.isEmpty() && indexOf(current) >= 0) {
                return null;
            }
            if (emotions.isEmpty()) {
                current = "";
                return null;
            }
            // Prefers this round's first created emotion if it still exists, otherwise the first
            // emotion in list order.
            String fallback = firstCreated != null && indexOf(firstCreated) >= 0
                    ? firstCreated : emotions.get(0).name;
            // The picked emotion's recovery is emptied unless this round already wrote one for it.
            if (!recoveryWritten.contains(fallback)) {
                int index = indexOf(fallback);
                Emotion old = emotions.get(index);
                emotions.set(index, old.withRecovery("", at));
            }
            current = fallback;
            held = 0;
            since = at;
            switched = true;
            return log(at, source, OP_AUTO, fallback, "当前情绪设为「" + fallback + "」", "", true);
        }

        Library build() {
            // The Library constructor copies the lists, so the snapshot does not change if the
            // Draft is edited afterwards.
            return new Library(emotions, current, held, since, changes);
        }
    }

    /**
     * Null becomes empty; edge stripping, whitespace collapsing and the 20-code-point cut run in
     * that order, so a long name can end in a space after the cut.
     */
    static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        String name = NAME_EDGES.matcher(value).replaceAll("");
        name = SPACES.matcher(name).replaceAll(" ");
        return clip(name, NAME_CHARS);
    }

    /**
     * Trims, then clips to 4000 code points; null becomes empty.
     */
    static String clipText(String value) {
        if (value == null) {
            return "";
        }
        return clip(value.trim(), TEXT_CHARS);
    }

    /**
     * Counts and cuts by code points, so a surrogate pair is never split; with limit 20, a
     * 25-code-point string keeps its first 20.
     */
    private static String clip(String value, int limit) {
        if (value == null) {
            return "";
        }
        if (value.codePointCount(0, value.length()) <= limit) {
            return value;
        }
        return value.substring(0, value.offsetByCodePoints(0, limit));
    }

    /**
     * For log messages: whitespace collapsed and trimmed, cut to 60 code points, with an ellipsis
     * added only when something was cut.
     */
    private static String brief(String value) {
        String text = SPACES.matcher(value).replaceAll(" ").trim();
        String clipped = clip(text, 60);
        return clipped.length() < text.length() ? clipped + "…" : clipped;
    }

    /**
     * Formats in the device's default time zone; a new SimpleDateFormat per call means no instance
     * of that non-thread-safe class is shared.
     */
    static String formatTime(long at) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(at));
    }
}
