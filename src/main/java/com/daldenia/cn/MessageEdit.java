/*
 * Pure helpers for editing a message: one decides whether an edited text may be saved, the other
 * strips that message's lines from newline-separated vector text.
 */
package com.daldenia.cn;

/**
 * 编辑消息时的本地保存规则（纯函数）。
 * 并负责把那条消息的引用从换行式向量文件里清掉。
 */
final class MessageEdit {

    /** 编辑后文本的字数上限。 */
    static final int MAX_CHARS = 5000;

    private MessageEdit() { }

    /**
     * 去掉含 "id":"…" 的向量行（空行也一并去掉）；原文为空或没命中任何行时返回 null（不重写）。
     */
    static String dropVectorLines(String vectors, String messageId) {
        if (vectors == null || vectors.isEmpty() || messageId == null || messageId.isEmpty()) {
            return null;
        }
        // The match is on the exact text "id":"<messageId>" with no spaces, so lines written with
        // other spacing are kept.
        String marker = "\"id\":\"" + messageId + "\"";
        StringBuilder kept = new StringBuilder(vectors.length());
        boolean dropped = false;
        int start = 0;
        while (start < vectors.length()) {
            int end = vectors.indexOf('\n', start);
            if (end < 0) end = vectors.length();
            String line = vectors.substring(start, end);
            if (!line.isEmpty() && line.contains(marker)) {
                dropped = true;
            } else if (!line.isEmpty()) {
                kept.append(line).append('\n');
            }
            // Each kept line is rewritten with a trailing newline and empty lines are dropped; for
            // example "A\n\nB" with B matching becomes "A\n".
            start = end + 1;
        }
        return dropped ? kept.toString() : null;
    }

    /** 为空 / 超限 / 未改动时都不接受。 */
    static boolean acceptable(String original, String edited) {
        if (edited == null) return false;
        String trimmed = edited.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_CHARS) return false;
        // Both sides are compared after trimming, with a null original counting as empty, so
        // whitespace-only changes are rejected.
        return !trimmed.equals(original == null ? "" : original.trim());
    }
}
