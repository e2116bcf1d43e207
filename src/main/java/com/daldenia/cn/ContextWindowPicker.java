package com.daldenia.cn;

import java.util.List;

/** 自动上下文：挑出这一轮要带上的历史轮次，并把较早的长文折叠成摘录。 */
final class ContextWindowPicker {
    /** 超过这么多 token 的文字消息算长文。 */
    static final int LONG_TOKENS = 800;
    /** 最近这么多轮的长文原样发送，不折叠。 */
    static final int RAW_TAIL_TURNS = 6;
    /** 折叠后保留的开头和结尾字数。 */
    static final int HEAD_CHARS = 240;
    static final int TAIL_CHARS = 80;

    private ContextWindowPicker() {
    }

    /** 选取结果：从第 first 轮起发送，共 tokens；over 表示即使只留最少轮次也超出预算。 */
    static final class Pick {
        int first;
        int tokens;
        boolean over;
    }

    /** 长文且不在最近几轮里才折叠。 */
    static boolean shouldFold(int turnIndex, int turnCount, int tokens) {
        return tokens > LONG_TOKENS && turnIndex < turnCount - RAW_TAIL_TURNS;
    }

    /**
     * 只留开头和结尾，中间换成一句说明：什么时候发的、省略了多少，需要原文时按时间回溯。
     * 文本本身不够长时原样返回。
     */
    static String foldLong(String content, String minuteLabel, int tokens) {
        String text = content == null ? "" : content.trim();
        int length = text.codePointCount(0, text.length());
        if (length <= HEAD_CHARS + TAIL_CHARS) return text;
        int headEnd = text.offsetByCodePoints(0, HEAD_CHARS);
        int tailStart = text.offsetByCodePoints(0, length - TAIL_CHARS);
        String note = AppPrompts.text("app.fold_long_note",
                "……（{{minute}} 的长文，约 {{tokens}} tokens，中间已省略；需要原文时用 recall_history 查这个时间的聊天记录）……",
                "minute", minuteLabel == null ? "" : minuteLabel,
                "tokens", tokens);
        return text.substring(0, headEnd) + "\n" + note + "\n" + text.substring(tailStart);
    }

    /**
     * 从最新一轮往前收，直到预算用完。前情提要已经覆盖的轮次（时间不晚于 coverTo）不再原样发送，
     * 但最新的 minTurns 轮总是保留。丢弃按 step 轮一档进行，起点在相邻几轮之间不会来回变动。
     */
    static Pick pick(List<Long> times, List<Integer> costs, long coverTo, int budget,
                     int minTurns, int step) {
        Pick out = new Pick();
        int count = Math.min(times.size(), costs.size());
        int keepFrom = Math.max(0, count - Math.max(0, minTurns));
        int earliest = 0;
        if (coverTo != Long.MIN_VALUE) {
            // Turns are in time order; the first turn newer than the summary's cover starts the raw
            // part.
            earliest = count;
            for (int i = 0; i < count; i++) {
                if (times.get(i) > coverTo) {
                    earliest = i;
                    break;
                }
            }
        }
        int first = Math.min(earliest, keepFrom);
        int total = 0;
        for (int i = first; i < count; i++) total += Math.max(0, costs.get(i));
        int stride = Math.max(1, step);
        while (total > budget && first < keepFrom) {
            int next = Math.min(keepFrom, first + stride);
            for (int i = first; i < next; i++) total -= Math.max(0, costs.get(i));
            first = next;
        }
        out.first = first;
        out.tokens = total;
        out.over = total > budget;
        return out;
    }
}
