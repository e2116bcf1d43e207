/*
 * Detects replies that repeat themselves and cuts them down to one copy, and removes reply pieces
 * that a voice text already contains. collapse first splits the reply into sentence segments and
 * drops any block of segments that directly repeats. It then checks whether the whole
 * non-whitespace text is one unit repeated and, if so, keeps only the first unit. withoutVoice
 * cuts the reply at punctuation and whitespace and drops pieces whose letters and digits appear in
 * the voice text. All methods are static and share no state.
 */
package com.daldenia.cn;

import java.util.ArrayList;
import java.util.List;

/** 发现并折叠回复中的循环重复。 */
final class ReplyRepeat {
    /**
     * Shortest repeat, counted in code points of the comparison key, that either pass will
     * collapse; a doubled shorter phrase is left alone.
     */
    static final int MIN_RUNES = 10;
    /**
     * Replies with more segments than this skip the segment pass, which bounds its nested loops;
     * the period pass still runs.
     */
    private static final int MAX_SEGMENTS = 200;
    /**
     * Minimum letters and digits for both the voice text and a removable piece.
     */
    private static final int VOICE_MIN_RUNES = 4;
    private static final String TERMINATORS = "。！？!?…；;~～.";
    private static final String TRAILING = TERMINATORS + "，,、：:";
    private static final String VOICE_CUTS = TRAILING;
    private static final String VOICE_TRAILING = "，,、：:";

    private ReplyRepeat() {}

    /**
     * Null and empty input come back as is; when neither pass changes anything, the original
     * instance is returned.
     */
    static String collapse(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        String collapsed = collapsePeriod(collapseSegments(raw));
        return collapsed.equals(raw) ? raw : collapsed;
    }

    private static String collapseSegments(String raw) {
        List<Segment> segments = split(raw);
        if (segments.size() < 2 || segments.size() > MAX_SEGMENTS) return raw;
        boolean changed = false;
        int i = 0;
        while (i < segments.size()) {
            boolean collapsed = false;
            // Tries the longest block first: len runs from half the remaining segments down to 1,
            // and the first block equal by key to the block right after it, with at least
            // MIN_RUNES key code points, loses its second copy. Example: keys A,B,A,B with A+B ≥
            // 10 runes become A,B at len 2.
            for (int len = (segments.size() - i) / 2; len >= 1; len--) {
                if (!sameBlock(segments, i, len) || blockRunes(segments, i, len) < MIN_RUNES) continue;
                // Each removal shifts the next segment into index i + len, so len removals delete
                // exactly the second copy.
                for (int j = 0; j < len; j++) segments.remove(i + len);
                changed = true;
                collapsed = true;
                break;
            }
            // 折叠后在同一位置再检查一次，可能还有更多重复
            if (!collapsed) i++;
        }
        if (!changed) return raw;
        StringBuilder out = new StringBuilder();
        for (Segment s : segments) out.append(s.raw);
        return out.toString().trim();
    }

    private static boolean sameBlock(List<Segment> s, int start, int len) {
        for (int j = 0; j < len; j++) {
            if (!s.get(start + j).key.equals(s.get(start + len + j).key)) return false;
        }
        return true;
    }

    private static int blockRunes(List<Segment> s, int start, int len) {
        int n = 0;
        for (int j = 0; j < len; j++) {
            String k = s.get(start + j).key;
            n += k.codePointCount(0, k.length());
        }
        return n;
    }

    /**
     * A segment ends after a run of whitespace or terminators, and the next other code point
     * starts a new one: "Hi!! Ok." gives "Hi!! " and "Ok.".
     */
    private static List<Segment> split(String raw) {
        List<Segment> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inTerminalRun = false;
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i); i += Character.charCount(cp);
            boolean terminal = Character.isWhitespace(cp) || TERMINATORS.indexOf(cp) >= 0;
            if (!terminal && inTerminalRun) {
                addSegment(out, cur.toString());
                cur.setLength(0);
                inTerminalRun = false;
            }
            cur.appendCodePoint(cp);
            if (terminal) inTerminalRun = true;
        }
        if (cur.length() > 0) addSegment(out, cur.toString());
        return out;
    }

    private static void addSegment(List<Segment> out, String text) {
        String key = key(text);
        // A segment whose key is empty is appended to the previous one rather than forming its own
        // block; only as the first segment does it stand alone.
        if (key.isEmpty() && !out.isEmpty()) {
            Segment last = out.remove(out.size() - 1);
            out.add(new Segment(last.raw + text, last.key));
        } else {
            out.add(new Segment(text, key));
        }
    }

    /**
     * Strips whitespace and then trailing punctuation, so "Ok." and "Ok!" match while inner
     * punctuation still counts.
     */
    private static String key(String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().filter(c -> !Character.isWhitespace(c)).forEach(b::appendCodePoint);
        int n = b.length();
        while (n > 0 && VOICE_CUTS.indexOf(b.codePointBefore(n)) >= 0) n -= Character.charCount(b.codePointBefore(n));
        return b.substring(0, n);
    }

    private static String collapsePeriod(String raw) {
        int[] data = raw.codePoints().filter(c -> !Character.isWhitespace(c)).toArray();
        int n = data.length;
        while (n > 0 && TRAILING.indexOf(data[n - 1]) >= 0) n--;
        if (n < 2 * MIN_RUNES) return raw;
        int p = smallestPeriod(data, n);
        // The shortest period splits the text into whole copies only when it divides n; p == n
        // gives n / p == 1, so a text with no repeat is returned unchanged.
        if (p < MIN_RUNES || n % p != 0 || n / p < 2) return raw;

        // Counts only non-whitespace code points until p are seen, so the cut follows the original
        // spacing, then keeps punctuation directly after it. Example: "abcdefghijabcdefghij"
        // becomes "abcdefghij".
        int count = 0, i = 0;
        while (i < raw.length() && count < p) {
            int cp = raw.codePointAt(i); i += Character.charCount(cp);
            if (!Character.isWhitespace(cp)) count++;
        }
        while (i < raw.length() && TRAILING.indexOf(raw.codePointAt(i)) >= 0) i += Character.charCount(raw.codePointAt(i));
        return raw.substring(0, i).trim();
    }

    /**
     * KMP prefix function: pi[i] is the longest proper prefix of data[0..i] that is also its
     * suffix, so n − pi[n−1] is the shortest period; a 10-code-point unit twice gives pi[19] = 10,
     * period 10.
     */
    private static int smallestPeriod(int[] data, int n) {
        int[] pi = new int[n];
        for (int i = 1; i < n; i++) {
            int j = pi[i - 1];
            while (j > 0 && data[i] != data[j]) j = pi[j - 1];
            if (data[i] == data[j]) j++;
            pi[i] = j;
        }
        return n - pi[n - 1];
    }

    /** 从回复中去掉内容已包含在语音文本里的片段。 */
    static String withoutVoice(String reply, String voiceContent) {
        if (reply == null || voiceContent == null) return reply;
        String voice = letters(voiceContent);
        if (voice.codePointCount(0, voice.length()) < VOICE_MIN_RUNES || reply.trim().isEmpty()) return reply;
        StringBuilder kept = new StringBuilder();
        boolean removed = false;
        // Pieces are also cut at comma-like marks; a piece is dropped when its key has at least
        // VOICE_MIN_RUNES code points and occurs inside the voice letters.
        for (String segment : voicePieces(reply)) {
            String key = letters(segment);
            if (key.codePointCount(0, key.length()) >= VOICE_MIN_RUNES && voice.contains(key)) {
                removed = true;
            } else {
                kept.append(segment);
            }
        }
        String residue = letters(kept.toString());
        // 剩余内容全部属于语音时，整条回复视为语音，返回空串。
        if (residue.isEmpty() || voice.contains(residue)) return removed || !residue.isEmpty() ? "" : reply;
        if (!removed) return reply;
        // Removing a final piece can leave a comma or colon at the end, so those and whitespace
        // are trimmed; sentence terminators stay.
        String out = kept.toString().trim();
        int n = out.length();
        while (n > 0 && (VOICE_TRAILING.indexOf(out.codePointBefore(n)) >= 0
                || Character.isWhitespace(out.codePointBefore(n)))) {
            n -= Character.charCount(out.codePointBefore(n));
        }
        return out.substring(0, n).trim();
    }

    private static List<String> voicePieces(String raw) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inTerminalRun = false;
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i); i += Character.charCount(cp);
            boolean terminal = Character.isWhitespace(cp) || VOICE_CUTS.indexOf(cp) >= 0;
            if (!terminal && inTerminalRun) {
                out.add(cur.toString()); cur.setLength(0); inTerminalRun = false;
            }
            cur.appendCodePoint(cp);
            if (terminal) inTerminalRun = true;
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /**
     * Keeps letters, digits and other numeric characters, dropping punctuation, symbols and
     * whitespace, so matching ignores formatting.
     */
    private static String letters(String s) {
        StringBuilder out = new StringBuilder(s.length());
        s.codePoints().filter(cp -> {
            int t = Character.getType(cp);
            return Character.isLetter(cp) || Character.isDigit(cp)
                    || t == Character.LETTER_NUMBER || t == Character.OTHER_NUMBER;
        }).forEach(out::appendCodePoint);
        return out.toString();
    }

    /**
     * raw keeps the text with its trailing whitespace and punctuation for output; key is the form
     * used for comparison.
     */
    private static final class Segment {
        final String raw, key;
        Segment(String raw, String key) { this.raw = raw; this.key = key; }
    }
}
