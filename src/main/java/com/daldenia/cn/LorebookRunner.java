/*
 * Runs the lorebook step for each chat round. forRound checks the plugin switch and settings,
 * loads the character's active books and stored state, splits the chat history into rounds, and
 * passes all of it to LorebookEngine.run. The resulting texts go back to the caller as an Outcome.
 * The engine's new state is pruned and saved, and log records are appended at most once per round
 * key. Any throwable yields an Outcome that has only a summary, so nothing is injected;
 * previewConstant runs the engine as a dry run to return only the constant text.
 */
package com.daldenia.cn;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** 世界书每轮调度：读状态 → 跑引擎 → 写状态与触发记录。 */
final class LorebookRunner {

    static final String SYSTEM_PART = "plugin.lorebook";

    static final String HEADER_PROMPT = "app.lorebook_header";

    /** 一轮的出口。 */
    static final class Outcome {
        String keywordText = "";
        String constantText = "";
        String summary = "";
        /**
         * Shared instance returned on early exits. Its fields are not final, so writing to it
         * would change every later early-exit result.
         */
        static final Outcome EMPTY = new Outcome();

        /**
         * An Outcome counts as empty when neither text is set; a summary alone does not count.
         */
        boolean isEmpty() {
            return keywordText.isEmpty() && constantText.isEmpty();
        }
    }

    private LorebookRunner() {
    }

    static Outcome forRound(Context context, String characterId, String personaFixed,
                            List<ChatStore.Message> records, String excludeId,
                            String triggerKey, String currentText) {
        // 任何一步出错都降级为不注入
        try {
            Context appContext = context.getApplicationContext();
            if (!PluginSettings.isEnabled(appContext, "lorebook")) return Outcome.EMPTY;
            Lorebook.Settings settings = LorebookStore.settings(appContext);
            // When a triggerKey is passed, the round is skipped unless settings.wakeTrigger is on.
            if (triggerKey != null && !settings.wakeTrigger) return Outcome.EMPTY;

            List<Lorebook.Book> books = LorebookStore.activeBooks(appContext, characterId);
            if (books.isEmpty()) return Outcome.EMPTY;

            LorebookEngine.Rounds rounds = splitHistory(records, excludeId, currentText);
            JSONObject state = LorebookStore.readState(appContext, characterId);

            LorebookEngine.Input input = new LorebookEngine.Input();
            input.books = books;
            input.settings = settings;
            input.current = rounds.current;
            input.previousRounds = rounds.previous;
            input.roundsSoFar = rounds.completed;
            input.persona = persona(appContext, characterId, personaFixed);
            // This key identifies the round's input; it is compared with the key in the stored
            // state to detect a retried round.
            input.roundKey = DynamicThinking.inputKey(records, excludeId, triggerKey, currentText);
            input.seed = characterId;
            input.state = state;
            input.header = AppPrompts.text(HEADER_PROMPT, "【世界设定】");

            LorebookEngine.Result result = LorebookEngine.run(input);
            Outcome outcome = new Outcome();
            outcome.summary = result.describe();
            // On an engine error only the summary is kept, so nothing is injected and the state
            // and log are left untouched.
            if (!result.error.isEmpty()) return outcome;

            outcome.keywordText = result.keywordText;
            outcome.constantText = result.constantText;
            if (result.newState != null) {
                Set<String> live = new HashSet<>();
                for (Lorebook.Book book : books) live.add(book.id);
                // The set holds the id of each book used this round and is handed to pruneState
                // together with the new state before it is written.
                LorebookStore.pruneState(result.newState, live);
                try {
                    LorebookStore.writeState(appContext, characterId, result.newState);
                } catch (Exception ignored) {
                    // 状态写失败不影响本轮注入
                }
            }
            // 记录做轮次幂等：同一轮重试不重复入账
            if (settings.log && !input.roundKey.equals(state.optString("key", ""))) {
                List<LorebookEngine.LogRecord> fresh = result.logRecords(
                        System.currentTimeMillis(), characterId,
                        characterName(appContext, characterId));
                if (!fresh.isEmpty())
                    LorebookStore.appendLog(appContext, LorebookEngine.toJson(fresh));
            }
            return outcome;
        } catch (Throwable error) {
            Outcome outcome = new Outcome();
            outcome.summary = "世界书：出错，本轮不注入（" + error.getClass().getSimpleName() + "）";
            return outcome;
        }
    }

    /** 常驻条目预览（试运行，出错时返回空串）。 */
    static String previewConstant(Context context, String characterId) {
        try {
            Context appContext = context.getApplicationContext();
            if (!PluginSettings.isEnabled(appContext, "lorebook")) return "";
            List<Lorebook.Book> books = LorebookStore.activeBooks(appContext, characterId);
            if (books.isEmpty()) return "";
            // Only books, settings, the round threshold, dryRun and the header are filled;
            // history, state and the round key keep their Input defaults.
            LorebookEngine.Input input = new LorebookEngine.Input();
            input.books = books;
            input.settings = LorebookStore.settings(appContext);
            input.roundsSoFar = Integer.MAX_VALUE; // 预览永远视为常驻门槛已满
            input.dryRun = true;
            input.header = AppPrompts.text(HEADER_PROMPT, "【世界设定】");
            return LorebookEngine.run(input).constantText;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 把附加内容接到本轮备注之后；备注为空时以标题开头。 */
    static String appendToTurnNote(String base, String addition, String header) {
        // Examples: a null base with an empty addition gives "". A blank base with addition "x"
        // gives header + "\nx". A base of "a" gives "a\n\nx".
        if (addition == null || addition.isEmpty()) return base == null ? "" : base;
        if (base == null || base.trim().isEmpty()) return header + "\n" + addition;
        return base + "\n\n" + addition;
    }

    private static String persona(Context context, String characterId, String personaFixed) {
        StringBuilder builder = new StringBuilder();
        // The fixed persona comes first, followed by the effective persona on a new line, but only
        // when that persona has non-blank text.
        if (personaFixed != null) builder.append(personaFixed);
        String effective = UserPersona.effective(context, characterId);
        if (effective != null && !effective.trim().isEmpty())
            builder.append('\n').append(effective);
        return builder.toString();
    }

    private static String characterName(Context context, String characterId) {
        // Linear scan over all characters; an unknown id yields "", which the log page shows
        // without a name prefix.
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
            if (summary.id.equals(characterId)) return summary.name;
        }
        return "";
    }

    /**
     * 把截至指定消息 id（含该条）的历史切成轮次，只保留最近 20 轮。
     * 语音气泡取它的转写。
     */
    static LorebookEngine.Rounds splitHistory(List<ChatStore.Message> records, String excludeId,
                                              String currentInput) {
        List<LorebookEngine.Line> lines = new ArrayList<>();
        if (records != null) {
            for (int index = 0; index < records.size(); index++) {
                ChatStore.Message record = records.get(index);
                if (record == null) continue;
                // A record without usable text adds no line but still takes part in the cut-off
                // check below.
                String text = textOf(record);
                if (!text.isEmpty())
                    lines.add(new LorebookEngine.Line(
                            "outgoing".equals(record.direction), text));
                // The loop breaks after the matching record has been added, so that record is kept
                // and every message after it is left out.
                if (excludeId != null && !excludeId.isEmpty()
                        && excludeId.equals(record.id)) break;
            }
        }
        LorebookEngine.Rounds rounds = LorebookEngine.splitRounds(lines, currentInput);
        // Keeps only the last 20 previous rounds by clearing the oldest ones from the front; for
        // example, with 25 rounds the first 5 are removed.
        if (rounds.previous.size() > 20)
            rounds.previous.subList(0, rounds.previous.size() - 20).clear();
        return rounds;
    }

    private static String textOf(ChatStore.Message record) {
        if (record == null) return "";
        boolean out = "outgoing".equals(record.direction);
        boolean in = "incoming".equals(record.direction);
        // Only outgoing and incoming messages contribute text; any other direction gives "".
        if (!out && !in) return "";
        if ("text".equals(record.type))
            return record.content == null ? "" : record.content.trim();
        // Voice messages use their transcript; any other message type gives "".
        if (record.isVoice() && record.transcript != null)
            return record.transcript.trim();
        return "";
    }

}
