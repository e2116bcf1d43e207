/*
 * Builds the context window for one chat request and the estimate shown before sending. mode()
 * decides whether automatic compaction applies and, only then, loads the current summary.
 * history() picks the first turn to send: by round count alone, or in auto mode by token budget
 * and then by a message cap. It also records folded text for long messages in History.folded.
 * index() then reads that map, so the preview's per-message tokens match what history() priced,
 * and it counts cut messages that the summary does not cover.
 */
package com.daldenia.cn;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 统一生成上下文窗口和发送前估算。 */
final class RequestPlan {
    static final String DRAFT_ID = "__draft__";
    /**
     * Reserve added to the reply limit before calibration in history(), so the history budget
     * leaves room for it.
     */
    static final int SERVER_FIXED_TOKENS = 6000;
    /**
     * Step size in turns, shared by the window picker and capMessages() when they drop history.
     */
    static final int STEP_TURNS = 16;
    /**
     * Fallback text for the "app.summary_style_note" prompt key; summaryText() appends it after
     * the summary.
     */
    static final String SUMMARY_STYLE_NOTE = "\uff08\u4ee5\u4e0a\u524d\u60c5\u63d0\u8981\u7531\u7cfb\u7edf\u6574\u7406\uff0c\u53ea\u7528\u6765\u8ba9\u4f60\u8bb0\u5f97\u53d1\u751f\u8fc7\u7684\u4e8b\uff1b\u6761\u76ee\u5f0f\u7684\u7b80\u77ed\u5199\u6cd5\u662f\u4e3a\u4e86\u8282\u7701\u7bc7\u5e45\uff0c\u4e0d\u662f\u4f60\u8bf4\u8bdd\u7684\u65b9\u5f0f\u3002\u56de\u590d\u65f6\u7167\u65e7\u6309\u4f60\u7684\u4eba\u8bbe\u548c\u4e0b\u9762\u6700\u8fd1\u7684\u804a\u5929\u539f\u6587\u6765\u8bf4\u8bdd\u2014\u2014\u8bed\u6c14\u3001\u957f\u5ea6\u3001\u53e3\u7656\u3001\u6807\u70b9\u4e0e\u5206\u6bb5\u4e60\u60ef\u90fd\u4ee5\u539f\u6587\u4e3a\u51c6\uff0c\u4e0d\u8981\u6a21\u4eff\u63d0\u8981\u7684\u7b80\u77ed\u53e3\u543b\uff0c\u4e5f\u4e0d\u8981\u5728\u56de\u590d\u91cc\u63d0\u5230\u300c\u524d\u60c5\u63d0\u8981\u300d\u3002\uff09";

    /** 前情提要文本：提要、置顶内容和风格说明；没有提要时为空。 */
    static String summaryText(Context context, String characterId,
            List<ChatStore.Message> messages, ContextCompactor.Summary summary) {
        // With no summary, or an empty rendering, no pinned block or style note is sent either.
        if (summary == null || summary.rendered.isEmpty()) return "";
        // Pinned content is gathered only up to the time the summary covers.
        String pinned = ContextCompactor.pinnedBlock(context, characterId, messages, summary.coverToTime);
        // The blank-line separator is added only when a pinned block exists.
        String text = pinned.isEmpty() ? summary.rendered : summary.rendered + "\n\n" + pinned;
        return text + "\n\n" + AppPrompts.text("app.summary_style_note", SUMMARY_STYLE_NOTE);
    }

    private RequestPlan() {
    }

    static final class Mode {
        ContextBudget.Settings settings;
        ContextCompactor.Config config;
        ContextCompactor.Summary summary;
        boolean auto;
    }

    static final class History {
        /**
         * Maps message id to its folded text; filled by history() and read by index().
         */
        final Map<String, String> folded = new HashMap<>();
        boolean auto;
        int turnCount;
        /**
         * Index of the first turn that is sent; earlier turns are cut.
         */
        int first;
        int messageCount;
        int pickTokens;
        boolean over;
        boolean capped;
        ContextBudget.Plan budget;
    }

    static final class Index {
        final List<ContextIndex.Item> items = new ArrayList<>();
        int omitted;
    }

    static Mode mode(Context context, String characterId) {
        Mode out = new Mode();
        out.settings = ContextBudget.forCharacter(context, characterId);
        out.config = ContextCompactor.cachedConfig(context);
        // Auto mode needs the character setting plus a config that is non-null, enabled and ready;
        // otherwise summary stays null.
        out.auto = out.settings.auto()
                && out.config != null && out.config.enabled && out.config.ready;
        out.summary = out.auto ? ContextCompactor.current(context, characterId) : null;
        return out;
    }

    static History history(Context context, long modelId, Mode mode,
            List<List<ChatStore.Message>> turns, int rounds, int replyMaxTokens) {
        History out = new History();
        out.turnCount = turns.size();
        // Round-count cut; when auto is off this is the final answer and no token fields are
        // filled.
        out.first = roundsFirst(turns, rounds);
        if (!mode.auto) return out;

        out.auto = true;
        ModelCatalog.Model model = ModelCatalog.find(context, modelId);
        // For example, replyMaxTokens 2000 gives a 8000-token reserve before model calibration.
        int fixed = TokenEstimator.calibrated(context, modelId, replyMaxTokens + SERVER_FIXED_TOKENS);
        // An unknown model passes 0 for window and output cap, leaving ContextBudget to handle
        // that case.
        out.budget = ContextBudget.plan(
                mode.settings,
                model == null ? 0 : model.window(),
                model == null ? 0 : model.outputCap(),
                mode.config.inputMaxCap,
                fixed,
                mode.summary == null ? 0 : mode.summary.tokens);
        List<Long> times = new ArrayList<>();
        List<Integer> rawCost = new ArrayList<>();
        // Each turn yields its latest timestamp and a calibrated cost; both lists stay
        // index-aligned with turns.
        for (int r = 0; r < turns.size(); r++) {
            // 每轮成本按折叠后的长文计算。
            long updated = 0;
            int raw = 0;
            for (ChatStore.Message message : turns.get(r)) {
                updated = Math.max(updated, message.timestamp);
                int original = TokenEstimator.estimateMessage(message.content);
                int tokens = original;
                // Only text messages are folded, and shouldFold decides from the turn's position
                // and size.
                if ("text".equals(message.type)
                        && ContextWindowPicker.shouldFold(r, turns.size(), original)) {
                    String folded = ContextWindowPicker.foldLong(
                            message.content, ContextCompactor.minute(message.timestamp), original);
                    out.folded.put(message.id, folded);
                    tokens = TokenEstimator.estimateMessage(folded);
                }
                raw += tokens;
            }
            times.add(updated);
            // Calibration is applied once to the turn's summed estimate, not per message.
            rawCost.add(TokenEstimator.calibrated(context, modelId, raw));
        }
        ContextWindowPicker.Pick pick = ContextWindowPicker.pick(
                times,
                rawCost,
                mode.summary == null ? Long.MIN_VALUE : mode.summary.coverToTime,
                out.budget.history,
                mode.settings.minRawRounds * 2,
                STEP_TURNS);
        out.first = pick.first;
        out.pickTokens = pick.tokens;
        out.over = pick.over;

        // Per-turn message counts; kept totals only turns from the token-picked first onward.
        int[] messages = new int[turns.size()];
        int kept = 0;
        for (int r = 0; r < turns.size(); r++) {
            messages[r] = turns.get(r).size();
            if (r >= out.first) kept += messages[r];
        }
        Pick messagePick = capMessages(messages, rawCost, out.first,
                mode.settings.maxMessages, STEP_TURNS);
        // The message cap can only move the cut later; when it does, the dropped turns' costs are
        // subtracted and the result is flagged as capped and over.
        if (messagePick.first > out.first) {
            out.first = messagePick.first;
            out.pickTokens = messagePick.tokens(out.pickTokens);
            out.capped = true;
            out.over = true;
            kept = messagePick.messages;
        }
        out.messageCount = kept;
        return out;
    }

    static final class Pick {
        int first;
        int messages;
        int droppedTokens;

        int tokens(int rawTokens) {
            // Clamped so the remaining estimate is never negative.
            return Math.max(0, rawTokens - droppedTokens);
        }
    }

    /**
     * Drops whole turns from earliest in steps until the kept count fits maxMessages, never
     * dropping the last turn; maxMessages of 0 or less disables the cap. Example: counts [3,3,3],
     * max 4, step 1 drops turn 0 (6 left) then turn 1 (3 left), giving first 2 and messages 3.
     */
    static Pick capMessages(int[] roundMessages, List<Integer> roundTokens,
            int earliest, int maxMessages, int stepTurns) {
        Pick out = new Pick();
        int rounds = roundMessages.length;
        int first = Math.max(0, earliest);
        int kept = 0;
        for (int r = first; r < rounds; r++) kept += roundMessages[r];
        int from = Math.max(0, earliest);
        // Forcing at least 1 guarantees the loop advances.
        int step = Math.max(1, stepTurns);
        while (maxMessages > 0 && kept > maxMessages && rounds - from > 1) {
            // Clamped so at least one turn always remains, even if it alone exceeds the cap.
            int drop = Math.min(step, rounds - from - 1);
            for (int r = from; r < from + drop; r++) {
                kept -= roundMessages[r];
                // A shorter token list is tolerated; missing turns add no dropped tokens.
                if (r < roundTokens.size()) out.droppedTokens += roundTokens.get(r);
            }
            from += drop;
        }
        out.first = from;
        out.messages = kept;
        return out;
    }

    /**
     * Walks back from the newest turn; each change of direction starts a new round, and an empty
     * turn counts as incoming. Returns the index after the turn that would exceed keep, or 0 if
     * all fit. With rounds 1, keep is 2: newest out, in, then out again makes count 3, so the cut
     * falls after that turn.
     */
    static int roundsFirst(List<List<ChatStore.Message>> turns, int rounds) {
        // 连续同向的轮按一轮计；超过门槛时从该处截断。
        int keep = Math.max(1, Math.min(rounds, 100)) * 2;
        int counted = 0;
        Boolean previous = null;
        for (int r = turns.size() - 1; r >= 0; r--) {
            List<ChatStore.Message> turn = turns.get(r);
            boolean outgoing = !turn.isEmpty() && "outgoing".equals(turn.get(0).direction);
            if (previous == null || previous.booleanValue() != outgoing) {
                counted++;
                previous = outgoing;
                if (counted > keep) return r + 1;
            }
        }
        return 0;
    }

    /**
     * Overload that estimates from a total message count only. Example: total 30, rounds 5 gives
     * keep 10, over 20, atoms 4, result 20; total 11, rounds 3 gives keep 6, over 5, atoms 2,
     * result 6.
     */
    static int roundsFirst(int total, int rounds) {
        // 只按消息总数估算，超出部分按步长向上取整。
        int keep = Math.max(1, Math.min(rounds, 100)) * 2;
        int over = total - keep;
        int maxAtoms = Math.min(STEP_TURNS, Math.max(2, keep / 2));
        // The step is kept even and between 2 and 16.
        int atoms = Math.max(2, maxAtoms % 2 == 1 ? maxAtoms - 1 : maxAtoms);
        return over <= 0 ? 0 : (over + atoms - 1) / atoms * atoms;
    }

    static Index index(Context context, long modelId,
            List<List<ChatStore.Message>> turns, History history,
            ContextCompactor.Summary summary) {
        Index out = new Index();
        // Without a summary, cover is Long.MIN_VALUE, so every cut message counts as omitted.
        long cover = summary == null ? Long.MIN_VALUE : summary.coverToTime;
        for (int r = 0; r < turns.size(); r++) {
            for (ChatStore.Message message : turns.get(r)) {
                if (r < history.first) {
                    // Cut messages newer than the summary's coverage are counted as lost context.
                    if (message.timestamp > cover) out.omitted++;
                    continue;
                }
                ContextIndex.Item item = new ContextIndex.Item();
                item.id = message.id;
                item.time = message.timestamp;
                item.who = "outgoing".equals(message.direction) ? "我" : "角色";
                item.preview = ContextIndex.preview(message);
                item.draft = DRAFT_ID.equals(message.id);
                // Token cost uses the folded text when history() folded this message, matching
                // what is sent.
                String sent = history.folded.containsKey(message.id)
                        ? history.folded.get(message.id) : message.content;
                item.tokens = TokenEstimator.calibrated(context, modelId,
                        TokenEstimator.estimateMessage(sent));
                out.items.add(item);
            }
        }
        return out;
    }
}
