package com.daldenia.cn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reply formatting rules: cleaning whitespace in reply text and
 * splitting an AI reply into chat bubbles.
 *
 * Splitting, when enabled, cuts on line breaks (blank lines are
 * dropped) and after runs of delimiter marks that follow some
 * bubble text. Closing quotes and brackets right after a
 * delimiter run stay with the bubble they close. Delimiters
 * inside parentheses do not cut. With the whitelist switch on,
 * only whitelisted marks of a cutting delimiter run are kept;
 * otherwise the whole run is kept.
 */
final class ReplyText {
  /** Default values for the editable symbol fields, used when a
   *  field has never been saved. */
  static final String DEFAULT_WHITELIST = "？！～~...…";
  static final String DEFAULT_DELIMITERS = "。！？～~...…";
  static final String ADDED_SYMBOLS = "～~...…";

  /** Quote and bracket marks that belong to the sentence before
   *  them: they are consumed after a separator and carried with
   *  the finished bubble. */
  private static final String CLOSING_MARKS = "”’」』】》〉］";

  private ReplyText() { }

  /** Symbols parsed from an editable field. Dots stay flags because
   *  their meaning depends on run length; the character set stores all
   *  non-dot marks. */
  static final class Symbols {
    private final String characters;

    final boolean anyDot;
    final boolean dotRun;

    private Symbols(String characters, boolean anyDot, boolean dotRun) {
      this.characters = characters;
      this.anyDot = anyDot;
      this.dotRun = dotRun;
    }

    boolean has(int codePoint) {
      return codePoint != '.' && characters.indexOf(codePoint) >= 0;
    }

    boolean dots(int length) {
      return length > 0 && (anyDot || dotRun && length >= 2);
    }

    boolean isEmpty() {
      return characters.isEmpty() && !anyDot && !dotRun;
    }
  }

  /** Parse one reply-form value into the small matching structure used
   *  during scanning. Whitespace and line breaks never belong here. */
  static Symbols parse(String input) {
    String source = input == null ? "" : input;
    StringBuilder characters = new StringBuilder();
    boolean anyDot = false;
    boolean dotRun = false;
    int i = 0;
    while (i < source.length()) {
      int codePoint = source.codePointAt(i);
      if (codePoint == '.') {
        int end = dotRunEnd(source, i);
        if (end - i >= 2) {
          dotRun = true;
        } else {
          anyDot = true;
        }
        i = end;
        continue;
      }
      if (!isSpace(codePoint) && !isLineBreak(codePoint)
          && characters.indexOf(asString(codePoint)) < 0) {
        characters.appendCodePoint(codePoint);
      }
      i += Character.charCount(codePoint);
    }
    return new Symbols(characters.toString(), anyDot, dotRun);
  }

  /** Merge typed addition-symbol text into a reply-form field value.
   *  Addition text is appended in typed order. Marks already present
   *  in the destination symbols or the addition text are skipped. */
  static String mergeSymbols(String primaryInput, String addedInput) {
    String primary = primaryInput == null ? "" : primaryInput;
    String added = addedInput == null ? "" : addedInput;
    Symbols primarySymbols = parse(primary);
    boolean anyDot = primarySymbols.anyDot;
    boolean dotRun = primarySymbols.dotRun;
    StringBuilder characters = new StringBuilder(primary);
    StringBuilder addedCharacters = new StringBuilder();
    int i = 0;
    while (i < added.length()) {
      int codePoint = added.codePointAt(i);
      if (codePoint == '.') {
        int end = dotRunEnd(added, i);
        boolean run = end - i >= 2;
        boolean duplicate = anyDot || run && dotRun;
        if (!duplicate) {
          if (characters.length() > 0
              && characters.charAt(characters.length() - 1) == '.') {
            characters.append(' ');
          }
          characters.append(added, i, end);
          if (run) {
            dotRun = true;
          } else {
            anyDot = true;
          }
        }
        i = end;
        continue;
      }
      if (!isSpace(codePoint) && !isLineBreak(codePoint)
          && !primarySymbols.has(codePoint)
          && addedCharacters.indexOf(asString(codePoint)) < 0) {
        characters.appendCodePoint(codePoint);
        addedCharacters.appendCodePoint(codePoint);
      }
      i += Character.charCount(codePoint);
    }
    return characters.toString();
  }

  /** Collapse whitespace: a single space stays as it is; a run of two
   *  or more, or any run containing a line break, becomes one ordinary
   *  space. The result is trimmed. */
  static String clean(String input) {
    String source = normalizeLineBreaks(input);
    StringBuilder result = new StringBuilder(source.length());
    int i = 0;
    while (i < source.length()) {
      int codePoint = source.codePointAt(i);
      if (!isSpace(codePoint) && !isLineBreak(codePoint)) {
        result.appendCodePoint(codePoint);
        i += Character.charCount(codePoint);
        continue;
      }
      int spaceCount = 0;
      boolean sawLineBreak = false;
      while (i < source.length()) {
        int whitespace = source.codePointAt(i);
        if (!isSpace(whitespace) && !isLineBreak(whitespace)) break;
        if (isLineBreak(whitespace)) sawLineBreak = true;
        spaceCount++;
        i += Character.charCount(whitespace);
      }
      if (!sawLineBreak && spaceCount < 2) {
        result.appendCodePoint(codePoint);
      } else {
        result.append(' ');
      }
    }
    return trim(result);
  }

  /** Like clean, but keeps line breaks: each line is cleaned
   *  independently; empty lines are dropped. */
  static String cleanKeepingLines(String input) {
    String source = normalizeLineBreaks(input);
    StringBuilder result = new StringBuilder(source.length());
    for (String line : source.split("\n", -1)) {
      String cleaned = clean(line);
      if (!cleaned.isEmpty()) {
        if (result.length() > 0) result.append('\n');
        result.append(cleaned);
      }
    }
    return result.toString();
  }

  /** Character-index spans of properly paired parentheses, flattened
   *  as start, end pairs (end exclusive). Spans nested inside another
   *  span are dropped, so the result is sorted and non-nested. */
  static int[] asideRanges(CharSequence text) {
    if (text == null || text.length() == 0) return new int[0];
    int[] openings = new int[8];
    int openingCount = 0;
    ArrayList<int[]> ranges = new ArrayList<>();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '（' || c == '(') {
        if (openingCount == openings.length) {
          openings = Arrays.copyOf(openings, openingCount * 2);
        }
        openings[openingCount++] = i;
      } else if ((c == '）' || c == ')') && openingCount > 0) {
        ranges.add(new int[] {openings[--openingCount], i + 1});
      }
    }
    // Pairs arrive in closing order; sort by opening, outer span first,
    // so nested spans can be skipped below.
    ranges.sort((Comparator<int[]>) (a, b) -> a[0] != b[0]
        ? Integer.compare(a[0], b[0]) : Integer.compare(b[1], a[1]));
    ArrayList<int[]> merged = new ArrayList<>();
    for (int[] range : ranges) {
      if (!merged.isEmpty() && range[1] <= merged.get(merged.size() - 1)[1]) {
        continue;
      }
      merged.add(range);
    }
    int[] result = new int[merged.size() * 2];
    for (int i = 0; i < merged.size(); i++) {
      result[i * 2] = merged.get(i)[0];
      result[i * 2 + 1] = merged.get(i)[1];
    }
    return result;
  }

  /** Split a reply into chat bubbles. With splitOnLineBreaks off
   *  the scan is skipped entirely: the cleaned text is one bubble. */
  static List<String> split(String input, boolean splitOnLineBreaks,
      String delimiters, boolean keepWhitelist, String whitelist) {
    List<String> out = new ArrayList<>();
    if (!splitOnLineBreaks) {
      String whole = clean(input);
      if (!whole.isEmpty()) out.add(whole);
      return out;
    }
    String text = normalizeLineBreaks(input);
    Symbols delimiterSymbols = parse(delimiters);
    Symbols whitelistSymbols = parse(whitelist);
    StringBuilder pending = new StringBuilder();
    boolean armed = false;   // the bubble has text a delimiter run can cut after
    int quotes = 0;
    int parens = 0;          // unbalanced opening brackets ahead
    int i = 0;
    while (i < text.length()) {
      int codePoint = text.codePointAt(i);
      int width = Character.charCount(codePoint);
      if (isLineBreak(codePoint)) {
        emit(out, pending);
        armed = false;
        quotes = 0;
        parens = 0;
        i += width;
        continue;
      }
      // A single space is kept as it is; a run of two or more becomes
      // one ordinary space.
      if (isSpace(codePoint)) {
        int spaces = 0;
        while (i < text.length()) {
          int whitespace = text.codePointAt(i);
          if (!isSpace(whitespace)) break;
          spaces++;
          i += Character.charCount(whitespace);
        }
        if (spaces >= 2) {
          pending.append(' ');
        } else {
          pending.appendCodePoint(codePoint);
        }
        continue;
      }

      // Delimiters inside parentheses never cut.
      int after = parens == 0 ? separatorRunEnd(text, i, delimiterSymbols)
          : i;
      if (after > i) {
        int closeEnd = closingMarksEnd(text, after, quotes);
        if (!armed) {
          // Nothing to cut yet: the marks join the current bubble.
          pending.append(text, i, closeEnd);
          quotes += countQuotes(text, after, closeEnd);
        } else {
          String marks = text.substring(i, after);
          if (keepWhitelist) {
            marks = keepWhitelisted(marks, whitelistSymbols);
          }
          pending.append(marks);
          pending.append(text, after, closeEnd);
          emit(out, pending);
          quotes = 0;
          armed = false;
        }
        i = closeEnd;
        continue;
      }

      if (codePoint == '（' || codePoint == '(') {
        parens++;
      } else if ((codePoint == '）' || codePoint == ')') && parens > 0) {
        parens--;
      } else if (codePoint == '"') {
        quotes++;
      }

      // Ordinary text (a dot run is copied whole) arms the next cut.
      if (codePoint == '.') {
        int dotEnd = dotRunEnd(text, i);
        pending.append(text, i, dotEnd);
        i = dotEnd;
      } else {
        pending.appendCodePoint(codePoint);
        i += width;
      }
      armed = true;
    }
    emit(out, pending);
    return out;
  }

  /** End of the run of delimiter marks starting at start. Dots keep
   *  their run-length rule; a single dot or a tilde between digits is
   *  not a delimiter. */
  private static int separatorRunEnd(String text, int start,
      Symbols symbols) {
    if (symbols.isEmpty()) return start;
    int cursor = start;
    while (cursor < text.length()) {
      int codePoint = text.codePointAt(cursor);
      if (codePoint == '.') {
        int end = dotRunEnd(text, cursor);
        int dots = end - cursor;
        if (!symbols.dots(dots)
            || dots == 1 && betweenDigits(text, cursor, end)) break;
        cursor = end;
        continue;
      }
      boolean tildeInsideNumber = (codePoint == '~' || codePoint == '～')
          && betweenDigits(text, cursor, cursor + Character.charCount(codePoint));
      if (!symbols.has(codePoint) || tildeInsideNumber) break;
      cursor += Character.charCount(codePoint);
    }
    return cursor;
  }

  /** Ordinary closing quotation/brackets are a closed set and belong to
   *  the sentence before them. Straight quotation marks are accepted
   *  only while one is open. */
  private static int closingMarksEnd(String text, int start, int quotes) {
    int cursor = start;
    while (cursor < text.length()) {
      int codePoint = text.codePointAt(cursor);
      if (CLOSING_MARKS.indexOf(codePoint) >= 0) {
        cursor += Character.charCount(codePoint);
        continue;
      }
      if (codePoint == '"' && quotes % 2 == 1) {
        quotes++;
        cursor++;
        continue;
      }
      break;
    }
    return cursor;
  }

  private static int countQuotes(String text, int start, int end) {
    int count = 0;
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == '"') count++;
    }
    return count;
  }

  private static String keepWhitelisted(String segment, Symbols symbols) {
    StringBuilder result = new StringBuilder(segment.length());
    int cursor = 0;
    while (cursor < segment.length()) {
      int codePoint = segment.codePointAt(cursor);
      if (codePoint == '.') {
        int end = dotRunEnd(segment, cursor);
        if (symbols.dots(end - cursor)) result.append(segment, cursor, end);
        cursor = end;
        continue;
      }
      if (symbols.has(codePoint)) result.appendCodePoint(codePoint);
      cursor += Character.charCount(codePoint);
    }
    return result.toString();
  }

  private static int dotRunEnd(String text, int start) {
    int i = start;
    while (i < text.length() && text.charAt(i) == '.') i++;
    return i;
  }

  private static boolean betweenDigits(String text, int start, int end) {
    return start > 0 && end < text.length()
        && Character.isDigit(text.codePointBefore(start))
        && Character.isDigit(text.codePointAt(end));
  }

  /** A model may return CRLF, standalone CR, or Unicode paragraph
   *  separators. Each represents one reply boundary, but CR LF is a
   *  single boundary rather than two. */
  private static String normalizeLineBreaks(String input) {
    if (input == null || input.isEmpty()) return "";
    StringBuilder result = new StringBuilder(input.length());
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      if (c == '\r') {
        result.append('\n');
        if (i + 1 < input.length() && input.charAt(i + 1) == '\n') i++;
      } else if (c == '\u2028' || c == '\u2029' || c == '\u0085'
          || c == '\u000B' || c == '\f') {
        result.append('\n');
      } else {
        result.append(c);
      }
    }
    return result.toString();
  }

  private static void emit(List<String> out, StringBuilder pending) {
    String bubble = trim(pending);
    if (!bubble.isEmpty()) out.add(bubble);
    pending.setLength(0);
  }

  /** Strips leading and trailing spaces and line breaks. */
  private static String trim(CharSequence value) {
    int start = 0;
    int end = value.length();
    while (start < end) {
      int codePoint = Character.codePointAt(value, start);
      if (!isSpace(codePoint) && !isLineBreak(codePoint)) break;
      start += Character.charCount(codePoint);
    }
    while (end > start) {
      int codePoint = Character.codePointBefore(value, end);
      if (!isSpace(codePoint) && !isLineBreak(codePoint)) break;
      end -= Character.charCount(codePoint);
    }
    return value.subSequence(start, end).toString();
  }

  private static String asString(int codePoint) {
    return new String(Character.toChars(codePoint));
  }

  private static boolean isLineBreak(int c) {
    return c == 0x0A;
  }

  /** The space set: regular space, tab, non-breaking space,
   *  ideographic space, the U+2000 to U+200A spaces, narrow no-break
   *  space, medium math space and the ogham space mark. */
  static boolean isSpace(int c) {
    if (c == 0x20 || c == 0x09 || c == 0xA0 || c == 0x3000
        || c == 0x202F || c == 0x205F || c == 0x1680) {
      return true;
    }
    return c >= 0x2000 && c <= 0x200A;
  }
}
