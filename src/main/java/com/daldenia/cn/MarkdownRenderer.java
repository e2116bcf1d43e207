/*
 * Turns a Markdown subset into Android views appended in source order to a vertical layout.
 * `render` makes a single pass over the lines and keeps four pieces of state: a paragraph buffer,
 * an open fenced-code buffer, an open quote buffer, and a counter for consecutive numbered list
 * items. Every block-level line first flushes any pending paragraph. A code or quote buffer is
 * emitted when its block ends or at end of input. Text inside paragraphs, headings, list items and
 * quotes goes through `inline`, which applies code, bold, italic and link spans.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Renders a small Markdown subset into views appended to a vertical layout. */
final class MarkdownRenderer {
    /**
     * Only one to three '#' count as a heading; "#### x" matches no block rule and ends up as
     * paragraph text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,3})\\s+(.*)$");
    /**
     * Leading indentation is accepted but nesting is not tracked. The number written in the source
     * is ignored; items are renumbered from `ordered`.
     */
    private static final Pattern LIST = Pattern.compile("^\\s*([-*]|\\d+\\.)\\s+(.*)$");
    /**
     * Must be the entire line, with an http/https URL containing no spaces or ')'; an image
     * mid-paragraph stays as text.
     */
    private static final Pattern IMAGE = Pattern.compile("^!\\[([^\\]]*)\\]\\((https?:[^)\\s]+)\\)\\s*$");
    /**
     * Alternation order matters. Code spans are tried first, so `**x**` inside backticks stays
     * literal. Bold is tried before italic, so "**x**" is not read as two italics. Each group
     * excludes its own delimiter, so spans do not nest.
     */
    private static final Pattern INLINE = Pattern.compile("`([^`]+)`|\\*\\*([^*]+)\\*\\*|\\*([^*]+)\\*|\\[([^\\]]+)\\]\\((https?:[^)\\s]+)\\)");

    private MarkdownRenderer() {}

    static void render(Activity activity, LinearLayout parent, String markdown) {
        // Removing '\r' lets CRLF input split cleanly, and limit -1 keeps trailing empty lines,
        // which just flush.
        String normalized = markdown == null ? "" : markdown.replace("\r", "");
        String[] lines = normalized.split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        StringBuilder code = null;
        StringBuilder quote = null;
        // Running number for consecutive numbered items; any other block resets it. For example,
        // "3. a" then "7. b" render as "1." and "2.".
        int ordered = 0;

        for (String line : lines) {
            // Inside a fence every line is taken raw until a closing fence. Anything after the
            // backticks, such as a language tag, is ignored because only `startsWith` is checked.
            if (code != null) {
                if (line.trim().startsWith("```")) {
                    parent.addView(codeBlock(activity, code.toString()), params(activity, 6, 12));
                    code = null;
                } else {
                    // Adds separators only between lines so the block has no leading newline.
                    if (code.length() > 0) code.append('\n');
                    code.append(line);
                }
                continue;
            }

            // Tested on the untrimmed line, so an indented '>' is not a quote.
            boolean quoteLine = line.startsWith(">");
            // A quote closes when a non-quote line arrives and is added before that line's view,
            // which keeps source order.
            if (quote != null && !quoteLine) {
                parent.addView(tip(activity, quote.toString()), params(activity, 6, 12));
                quote = null;
            }

            Matcher heading = HEADING.matcher(line);
            Matcher list = LIST.matcher(line);
            Matcher image = IMAGE.matcher(line);
            // The fence test comes before all others, so a fence line is never taken as a heading
            // or paragraph.
            if (line.trim().startsWith("```")) {
                flush(activity, parent, paragraph);
                code = new StringBuilder();
                ordered = 0;
            } else if (heading.matches()) {
                flush(activity, parent, paragraph);
                int level = heading.group(1).length();
                TextView view = text(activity, inline(activity, heading.group(2)),
                        level == 1 ? 22 : level == 2 ? 18 : 16, true);
                parent.addView(view, params(activity, level == 1 ? 8 : 18, 8));
                ordered = 0;
            } else if (list.matches()) {
                flush(activity, parent, paragraph);
                // Numbered versus bullet is decided by the marker's first character.
                boolean numbered = Character.isDigit(list.group(1).charAt(0));
                ordered = numbered ? ordered + 1 : 0;
                parent.addView(listItem(activity, list.group(2),
                        numbered ? ordered + "." : null), params(activity, 0, 6));
            } else if (quoteLine) {
                flush(activity, parent, paragraph);
                // Drops only one '>', so ">> x" is stored as "> x".
                String value = line.substring(1).trim();
                if (quote == null) quote = new StringBuilder(value);
                else quote.append('\n').append(value);
                ordered = 0;
            } else if (line.trim().equals("---") || line.trim().equals("***")) {
                flush(activity, parent, paragraph);
                View divider = new View(activity);
                divider.setBackgroundColor(CatViews.color(activity, R.color.line_soft));
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.max(1, CatViews.dp(activity, 1)));
                dp.setMargins(0, CatViews.dp(activity, 10), 0, CatViews.dp(activity, 14));
                parent.addView(divider, dp);
                ordered = 0;
            } else if (image.matches()) {
                flush(activity, parent, paragraph);
                parent.addView(image(activity, image.group(2)), params(activity, 4, 12));
                ordered = 0;
            } else if (line.trim().isEmpty()) {
                flush(activity, parent, paragraph);
                ordered = 0;
            } else {
                // Keep source-wrapped prose readable: ordinary English lines flow as
                // one paragraph, while Chinese/fullwidth line breaks stay tight.
                String piece = line.trim();
                // Source line breaks become a space only when neither side of the join is CJK.
                // "hello" + "world" gives "hello world"; two Han lines join with no space. `piece`
                // is never empty here because blank lines were handled above, so `charAt(0)` is
                // safe.
                if (paragraph.length() > 0
                        && !isCjk(paragraph.charAt(paragraph.length() - 1))
                        && !isCjk(piece.charAt(0))) {
                    paragraph.append(' ');
                }
                paragraph.append(piece);
                ordered = 0;
            }
        }

        // An unclosed fence or quote at end of input is still rendered instead of being lost.
        if (code != null) parent.addView(codeBlock(activity, code.toString()), params(activity, 6, 12));
        if (quote != null) parent.addView(tip(activity, quote.toString()), params(activity, 6, 12));
        flush(activity, parent, paragraph);
    }

    /**
     * Covers Han-script characters, the CJK Symbols and Punctuation block (U+3000–U+303F) and the
     * Halfwidth and Fullwidth Forms block (U+FF00–U+FFEF). Kana is not included, so a line break
     * at a kana character gets a space.
     */
    private static boolean isCjk(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN
                || (c >= 0x3000 && c <= 0x303F)
                || (c >= 0xFF00 && c <= 0xFFEF);
    }

    /**
     * Does nothing when the buffer is empty; otherwise it emits one body-text view and clears the
     * buffer for reuse.
     */
    private static void flush(Activity activity, LinearLayout parent, StringBuilder paragraph) {
        if (paragraph.length() == 0) return;
        parent.addView(text(activity, inline(activity, paragraph.toString()), 15, false),
                params(activity, 0, 12));
        paragraph.setLength(0);
    }

    /**
     * Full-width row with vertical margins given in dp.
     */
    private static LinearLayout.LayoutParams params(Activity activity, float top, float bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, CatViews.dp(activity, top), 0, CatViews.dp(activity, bottom));
        return lp;
    }

    /**
     * Headings use tighter line spacing (1.10) than body text (1.30).
     */
    private static TextView text(Activity activity, CharSequence value, float sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(UiTokens.ladder(sp, false, false));
        view.setTextColor(CatViews.color(activity, R.color.text_primary));
        view.setLineSpacing(0, bold ? 1.10f : 1.30f);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        // A movement method is set only when link spans exist; without it taps on a ClickableSpan
        // are not delivered.
        if (value instanceof Spanned
                && ((Spanned) value).getSpans(0, value.length(), ClickableSpan.class).length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        view.setTextIsSelectable(false);
        return view;
    }

    /**
     * With a null marker the row shows a 6 dp dot; otherwise it shows the number text. The body
     * takes the remaining width through weight 1, so wrapped lines stay indented past the marker.
     */
    private static View listItem(Activity activity, String body, String marker) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (marker == null) {
            View dot = new View(activity);
            dot.setBackground(CatViews.round(activity, CatViews.color(activity, R.color.brand_green), 3, 0, 0));
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                    CatViews.dp(activity, 6), CatViews.dp(activity, 6));
            dp.setMargins(CatViews.dp(activity, 4), CatViews.dp(activity, 9),
                    CatViews.dp(activity, 10), 0);
            row.addView(dot, dp);
        } else {
            TextView number = CatViews.text(activity, marker, 15, R.color.brand_green_deep, true);
            // A 20 dp minimum width keeps bodies lined up between short and longer numbers, e.g.
            // "1." and "10.".
            number.setMinWidth(CatViews.dp(activity, 20));
            row.addView(number, CatViews.params(activity, -2, -2,
                    0, 0, 6, 0));
        }
        row.addView(text(activity, inline(activity, body), 15, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * A rounded green box with a leading icon, used for blockquotes; a multi-line quote keeps its
     * line breaks.
     */
    private static View tip(Activity activity, String body) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(CatViews.dp(activity, 14), CatViews.dp(activity, 12),
                CatViews.dp(activity, 14), CatViews.dp(activity, 12));
        row.setBackground(CatViews.round(activity, CatViews.color(activity, R.color.brand_green_soft), 16, 0, 0));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ic_qr_cat_logo);
        icon.setColorFilter(CatViews.color(activity, R.color.brand_green_deep));
        row.addView(icon, CatViews.params(activity, CatViews.dp(activity, 20), CatViews.dp(activity, 20),
                        0, 1f, 10, 0));
        TextView content = text(activity, inline(activity, body), 14, false);
        content.setTextColor(CatViews.color(activity, R.color.brand_green_deep));
        row.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * The text sits inside a HorizontalScrollView so long code lines scroll sideways instead of
     * wrapping.
     */
    private static View codeBlock(Activity activity, String code) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setBackground(CatViews.round(activity, CatViews.color(activity, R.color.line_soft), 12, 0, 0));
        TextView view = CatViews.text(activity, code, 13, R.color.text_primary, false);
        view.setTypeface(Typeface.MONOSPACE);
        view.setPadding(CatViews.dp(activity, 12), CatViews.dp(activity, 10),
                CatViews.dp(activity, 12), CatViews.dp(activity, 10));
        scroll.addView(view);
        return scroll;
    }

    /**
     * Screen width is passed to `RemoteImage.load`. The 120 dp minimum height gives the view a
     * visible placeholder before the image arrives.
     */
    private static View image(Activity activity, String url) {
        ImageView view = new ImageView(activity);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setMaxHeight(CatViews.dp(activity, 360));
        view.setBackground(CatViews.round(activity, CatViews.color(activity, R.color.line_soft), 12, 0, 0));
        view.setClipToOutline(true);
        view.setMinimumHeight(CatViews.dp(activity, 120));
        RemoteImage.load(activity, view, url, activity.getResources().getDisplayMetrics().widthPixels);
        return view;
    }

    /**
     * Copies the unmatched text before each match and then the styled match content without its
     * delimiters; `last` marks where the previous match ended. For example, "a **b** c" becomes "a
     * b c" with bold on "b".
     */
    static CharSequence inline(Activity activity, String value) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher matcher = INLINE.matcher(value);
        int last = 0;
        while (matcher.find()) {
            out.append(value, last, matcher.start());
            int start = out.length();
            if (matcher.group(1) != null) {
                out.append(matcher.group(1));
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(CatViews.color(activity, R.color.line_soft)),
                        start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(2) != null) {
                out.append(matcher.group(2));
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(3) != null) {
                out.append(matcher.group(3));
                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String url = matcher.group(5);
                out.append(matcher.group(4));
                int color = CatViews.color(activity, R.color.brand_green_deep);
                // A link shows only its label and opens the URL with ACTION_VIEW. A start failure,
                // such as no app able to handle the URL, is swallowed so the tap does nothing.
                out.setSpan(new ClickableSpan() {
                    @Override public void onClick(View widget) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception ignored) {
                        }
                    }
                    @Override public void updateDrawState(TextPaint paint) {
                        paint.setColor(color);
                        paint.setUnderlineText(false);
                    }
                }, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // This colour span is set in addition to `updateDrawState`, so the label is
                // coloured through both spans.
                out.setSpan(new ForegroundColorSpan(color), start, out.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = matcher.end();
        }
        // Appends the text after the last match, or the whole string when nothing matched.
        out.append(value, last, value.length());
        return out;
    }
}
