/*
 * Handles the edit_setting tool. run checks the character, the reason and the edit count, then has
 * apply compute the new setting text. It saves the result to CharacterStore, records it in
 * SettingEditHistory, appends a notice to the chat and returns a JSON payload with a summary line.
 * applyServerEdit takes a setting already saved by a server message and repeats the save, history
 * and chat steps locally without checking the edits. apply works on the text one edit at a time in
 * array order, so later finds see earlier replacements, and rejects the whole batch at the first
 * bad entry.
 */
package com.daldenia.cn;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具 edit_setting：由角色自己修改人设。
 *
 * 模型只给「原文哪一段 → 换成什么」，这里逐处在当前人设里精确替换，而不是整篇重写。
 * 限制是：总长上限、每处长度上限、一次最多几处、前后不得完全一样。改完直接保存生效，
 * 并在聊天里留一条可查看、可撤回的提示。
 */
final class SettingEditor {

    /** 工具名。 */
    static final String TOOL = "edit_setting";

    /** 一次最多改几处。 */
    private static final int MAX_EDITS = 5;
    /** 修改后人设的长度上限。 */
    private static final int MAX_SETTING_CHARS = 20000;
    /** 单处 find / replace 的长度上限。 */
    private static final int MAX_FRAGMENT_CHARS = 1000;

    private SettingEditor() {}

    /**
     * Outcome of one tool call: payload is the JSON answer for the call, and summary is a one-line
     * text form of it.
     */
    static final class Result {
        final JSONObject payload;
        final String summary;

        Result(JSONObject payload, String summary) {
            this.payload = payload;
            this.summary = summary;
        }
    }

    /** 替换结果：成功时 after 为新人设，失败时 error 为原因。 */
    static final class Plan {
        /**
         * Exactly one of after and error is non-null, as built by apply.
         */
        final String after;
        final String error;

        private Plan(String after, String error) {
            this.after = after;
            this.error = error;
        }
    }

    /** 执行一次工具调用：校验入参，逐处替换后保存，并在聊天里留下提示。 */
    static Result run(Context context, String characterId, JSONObject input,
                      BooleanSupplier shouldStop) throws Exception {
        // find scans every stored character by id.
        CharacterStore.CharacterSummary character = find(context, characterId);
        if (character == null) {
            return failure("找不到这个角色");
        }

        // The reason is trimmed and then stored in the history record and used in the summary.
        String reason = input.optString("reason").trim();
        if (reason.isEmpty()) {
            return failure("reason 不能为空，写一句给用户看的理由");
        }
        JSONArray edits = input.optJSONArray("edits");
        if (edits == null || edits.length() == 0) {
            return failure("edits 不能为空");
        }
        if (edits.length() > MAX_EDITS) {
            return failure("一次最多修改 " + MAX_EDITS + " 处");
        }

        String setting = character.setting;
        Plan plan = apply(setting, edits);
        if (plan.error != null) {
            return failure(plan.error);
        }
        String after = plan.after;
        // The counts use code points, so a character outside the Basic Multilingual Plane counts
        // once; these are the numbers reported in the payload, the summary and the log.
        int beforeChars = setting.codePointCount(0, setting.length());
        int afterChars = after.codePointCount(0, after.length());

        // The setting is saved before the history record and chat notice, so an exception thrown
        // after this point leaves the change applied.
        CharacterStore.update(context, characterId, character.name, after, null, character.modelId,
                character.stickerGroupIds);
        SettingEditHistory.Record record =
                SettingEditHistory.add(context, characterId, reason, edits, setting, after);
        // Failures while appending the chat notice or broadcasting are swallowed, so the call
        // still reports success once the setting and history are saved.
        try {
            ChatStore.appendMessage(context, characterId,
                    SettingEditHistory.message(record, characterId, character.name));
            ConversationDeliveryService.broadcast(context, characterId, "message");
        } catch (Exception ignored) {
        }

        NetworkMonitor.step(characterId,
                "修改设定：已直接保存（" + beforeChars + " → " + afterChars + " 字），用户可以在聊天里撤回");

        JSONObject payload = new JSONObject()
                .put("saved", true)
                .put("before_chars", beforeChars)
                .put("after_chars", afterChars)
                .put("note", "新人设已保存并立即生效，从这条回复起按它来；用户会在聊天里看到提示，可以查看或撤回");
        return new Result(payload, "修改了人设（" + reason + "）：" + beforeChars + " → " + afterChars + " 字");
    }

    /** 把服务器已保存的人设修改同步到本地，并在聊天里留下提示。 */
    static void applyServerEdit(Context context, String characterId, JSONObject message) {
        try {
            CharacterStore.CharacterSummary character = find(context, characterId);
            if (character == null) {
                return;
            }
            // An empty after, or one equal to the current setting, is ignored. Repeated delivery
            // of the same message therefore adds no second history entry or notice.
            String after = message.optString("after");
            if (after.isEmpty() || after.equals(character.setting)) {
                return;
            }
            String setting = character.setting;
            // Missing edits become an empty array so the history record can still be stored.
            JSONArray edits = message.optJSONArray("edits");
            if (edits == null) {
                edits = new JSONArray();
            }
            CharacterStore.update(context, characterId, character.name, after, null, character.modelId,
                    character.stickerGroupIds);
            SettingEditHistory.Record record = SettingEditHistory.add(context, characterId,
                    message.optString("reason"), edits, setting, after);
            ChatStore.appendMessage(context, characterId,
                    SettingEditHistory.message(record, characterId, character.name));
            ConversationDeliveryService.broadcast(context, characterId, "message");
            // These counts come from the server message; optInt gives 0 when a field is absent.
            NetworkMonitor.step(characterId,
                    "修改设定：服务器已保存，手机上已同步（" + message.optInt("before_chars") + " → "
                            + message.optInt("after_chars") + " 字），用户可以在聊天里撤回");
        } catch (Exception e) {
            // Failures are logged instead of thrown, so a bad server message does not reach the
            // caller.
            NetworkMonitor.error(characterId, "修改设定没能同步到手机", String.valueOf(e.getMessage()));
        }
    }

    /**
     * 在当前人设里逐处替换。任何一处对不上就整体拒绝。
     *
     * find 为空表示把 replace 追加到末尾。
     */
    static Plan apply(String setting, JSONArray edits) {
        // A null setting is treated as empty.
        String result = setting == null ? "" : setting;
        for (int i = 0; i < edits.length(); i++) {
            String where = "第 " + (i + 1) + " 处";
            JSONObject edit = edits.optJSONObject(i);
            if (edit == null) {
                return new Plan(null, where + "格式错误");
            }
            String find = edit.optString("find");
            String replace = edit.optString("replace");
            // Limits apply to the raw, untrimmed lengths, counted in UTF-16 units.
            if (find.length() > MAX_FRAGMENT_CHARS || replace.length() > MAX_FRAGMENT_CHARS) {
                return new Plan(null, where + "内容过长，每段不超过 " + MAX_FRAGMENT_CHARS + " 字");
            }
            if (find.trim().isEmpty()) {
                if (replace.trim().isEmpty()) {
                    continue; // 两边都空，跳过。
                }
                // Example: setting "A" with replace "  B " becomes "A\nB"; an empty or blank
                // setting becomes just "B".
                result = result.trim().isEmpty() ? replace.trim() : result + "\n" + replace.trim();
                continue;
            }
            // find is matched verbatim and untrimmed against the text as already changed by
            // earlier edits.
            int at = result.indexOf(find);
            if (at < 0) {
                return new Plan(null, where + "的 find 在人设里找不到：find 必须从人设原文整段逐字复制，"
                        + "不能改写、概括或拼接");
            }
            // Searching from at + 1 also catches overlapping repeats. find "aa" in "aaa" is found
            // at 0 and again at 1, so it is rejected as ambiguous.
            if (result.indexOf(find, at + 1) >= 0) {
                return new Plan(null, where + "的 find 在人设里出现了不止一次：多带几个前后的字，让它只出现一次");
            }
            // Splicing by index replaces exactly that one occurrence and gives no special meaning
            // to any characters in find or replace.
            result = result.substring(0, at) + replace + result.substring(at + find.length());
        }
        // The trimmed result is compared with the trimmed original, so edits that only change
        // surrounding whitespace count as no change.
        String after = result.trim();
        if (after.equals(setting == null ? "" : setting.trim())) {
            return new Plan(null, "这次修改前后完全一样，没有执行。不要为了确认、核对或清理调用 edit_setting，直接回复用户");
        }
        if (after.isEmpty()) {
            return new Plan(null, "不能清空人设");
        }
        // This limit counts UTF-16 units, while run reports code points.
        if (after.length() > MAX_SETTING_CHARS) {
            return new Plan(null, "修改后的人设过长");
        }
        return new Plan(after, null);
    }

    /**
     * Failures come back as saved=false results instead of exceptions, so the caller gets the
     * error text in the payload.
     */
    private static Result failure(String error) throws Exception {
        return new Result(new JSONObject().put("saved", false).put("error", error),
                "修改人设失败：" + error);
    }

    private static CharacterStore.CharacterSummary find(Context context, String characterId) {
        for (CharacterStore.CharacterSummary candidate : CharacterStore.getAll(context)) {
            if (candidate.id.equals(characterId)) {
                return candidate;
            }
        }
        return null;
    }
}
