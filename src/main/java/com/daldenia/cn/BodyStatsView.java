/*
 * Turns a JSON stats object, listing named sections with character counts, into a small panel.
 * sections parses and sorts the slices, total picks the overall count, and detail stacks a header,
 * a proportional Bar and a row list built from the same section list. Bar segments and list dots
 * both get their color from color(name), so one name shows one color in both places. The Bar's
 * entry animation runs only when DataMotion.on allows it; otherwise the final proportions are
 * drawn at once.
 */
package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BodyStatsView {
    /**
     * One slice of the stats: its display name and its character count, which sections keeps only
     * when it is above zero.
     */
    static final class Section {
        final String name;
        final int chars;

        Section(String name, int chars) {
            this.name = name;
            this.chars = chars;
        }
    }

    /**
     * Compact proportional bar; colors come from the section names. Entry grows left-to-right
     * (350ms, each segment eased and staggered) only when motion is enabled; the final state
     * is the plain proportions.
     */
    static final class Bar extends View {
        private static final int ANIM_MS = 350;
        private static final int CASCADE_MS = 30;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Parallel arrays indexed by segment; setSections rebuilds both together so their lengths
         * always match.
         */
        private int[] colors = new int[0];
        private int[] weights = new int[0];
        /**
         * Gap between segments, 2dp converted to pixels.
         */
        private final float gap;
        /** Reveal clock (0..total duration); negative = final state, drawn untouched. */
        private float growTime = -1f;
        private ValueAnimator grow;

        Bar(Context ctx) {
            super(ctx);
            gap = ctx.getResources().getDisplayMetrics().density * 2f;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Replaces the segments and restarts the reveal; sections are drawn in list order, so
         * callers pass them already sorted.
         */
        void setSections(List<Section> sections) {
            colors = new int[sections.size()];
            weights = new int[sections.size()];
            for (int i = 0; i < sections.size(); i++) {
                colors[i] = BodyStatsView.color(sections.get(i).name);
                weights[i] = sections.get(i).chars;
            }
            // Stop any running reveal first so its updates cannot overwrite growTime for the new
            // data.
            if (grow != null) grow.cancel();
            growTime = -1f;
            if (weights.length > 0 && DataMotion.on(this)) {
                // Animating from 0 to ANIM_MS over ANIM_MS milliseconds with a linear interpolator
                // makes the animated value equal the elapsed milliseconds.
                grow = ValueAnimator.ofFloat(0f, ANIM_MS);
                grow.setDuration(ANIM_MS);
                grow.setInterpolator(new LinearInterpolator()); // each segment eases itself
                grow.addUpdateListener(a -> {
                    growTime = (float) a.getAnimatedValue();
                    invalidate();
                });
                grow.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        // Back to the final state so the plain proportions are drawn once the
                        // reveal is over.
                        growTime = -1f;
                        invalidate();
                    }
                });
                grow.start();
            }
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int n = weights.length;
            if (n == 0) return;
            float left = getPaddingLeft();
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            float top = getPaddingTop();
            if (w <= 0 || h <= 0) return;
            long sum = 0;
            for (int c : weights) sum += c;
            // An all-zero total would divide by zero below, so nothing is drawn.
            if (sum <= 0) return;
            float usable = w - gap * (n - 1);
            // Each segment gets at least minW; only the space left over is shared by weight.
            float minW = Math.min(h, usable / n); // keep tiny shares visible; exact % is in the list
            float flexible = Math.max(0f, usable - minW * n);
            float x = left;
            float radius = h / 2f;
            for (int i = 0; i < n; i++) {
                // Example: width 200, gap 2, height 8, weights 50/30/20. usable = 196, minW = 8,
                // flexible = 172, so the segments are 94, 59.6 and 42.4 pixels.
                float full = weights[i] * flexible / sum + minW;
                // The last segment takes whatever width is left, so rounding never leaves a sliver
                // at the right edge.
                float segW = i == n - 1 ? Math.max(minW, left + w - x) : full;
                float drawW = segW;
                if (growTime >= 0) {
                    // later segments start later and get less time, so all finish together
                    float max = Math.max(CASCADE_MS, ANIM_MS - CASCADE_MS * (n - 1));
                    float local = Math.max(0f, Math.min(1f,
                            (growTime - CASCADE_MS * i) / max));
                    // Ease-out curve: at local 0.5 the segment is already 75% of its width.
                    drawW = segW * (1f - (1f - local) * (1f - local));
                }
                if (drawW <= 0.5f) { // effectively collapsed — nothing visible to draw yet
                    // x still advances by the full width, so later segments keep their final
                    // positions while this one is hidden.
                    x += segW + gap;
                    continue;
                }
                rect.set(x, top, x + drawW, top + h);
                paint.setColor(colors[i]);
                // Corner radius is capped at half the drawn width, so a narrow slice stays a
                // rounded pill instead of a distorted shape.
                float cap = Math.min(radius, drawW / 2f); // keep small growing slices circular
                canvas.drawRoundRect(rect, cap, cap, paint);
                x += segW + gap;
            }
        }
    }

    /**
     * Known section names, index-aligned with COLORS; lookups compare against these localized
     * strings.
     */
    private static final String[] NAMES = {
        UiText.s(R.string.context_part_history),
        UiText.s(R.string.common_persona),
        UiText.s(R.string.context_part_persona_and_notes),
        UiText.s(R.string.context_part_tool_protocol),
        UiText.s(R.string.context_part_reply_format),
        UiText.s(R.string.context_part_this_turn),
        UiText.s(R.string.context_part_turn_notes),
        UiText.s(R.string.context_part_wiki),
        UiText.s(R.string.context_part_user_persona),
        UiText.s(R.string.context_part_rules),
        UiText.s(R.string.context_part_emotion_rules),
        UiText.s(R.string.context_part_time_awareness),
        UiText.s(R.string.context_part_output_mode),
        UiText.s(R.string.context_part_tool_results)
    };
    private static final int[] COLORS = {
        -15419226, -11703298, -11703298, -5796870,
        -548789, -757066, -1395960, -9728149,
        -13058568, -298619, -429290, -14498466,
        -4160260, -15817239
    };

    private BodyStatsView() {
    }

    /**
     * Exact name matches get their own color; any other name, null included, maps through its hash
     * code to a fixed color.
     */
    static int color(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return COLORS[i];
        }
        // The remainder is taken before the absolute value, so the index stays within
        // 0..COLORS.length-1 even for negative hash codes.
        return COLORS[Math.abs((name == null ? 0 : name.hashCode()) % COLORS.length)];
    }

    /** Parse body stats and sort them largest first; slices of zero chars or fewer are ignored. */
    static List<Section> sections(JSONObject stats) {
        List<Section> out = new ArrayList<>();
        JSONArray arr = stats == null ? null : stats.optJSONArray("sections");
        // Entries that are not objects, or whose chars are zero or below, are skipped; a missing
        // name becomes an empty string.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            int c = o == null ? 0 : o.optInt("chars");
            if (o != null && c > 0) out.add(new Section(o.optString("name"), c));
        }
        // Largest first; List.sort is stable, so equal counts keep their JSON order.
        out.sort((a, b) -> Integer.compare(b.chars, a.chars));
        return out;
    }

    static int total(JSONObject stats, List<Section> sections) {
        // Prefers "chars", then "total_chars"; if neither gives a positive number, the sum of the
        // parsed slices is used.
        int total = stats == null ? 0 : stats.optInt("chars", stats.optInt("total_chars"));
        if (total > 0) return total;
        for (Section s : sections) total += s.chars;
        return total;
    }

    static String count(int value) {
        // Locale.ROOT keeps comma grouping regardless of device locale: 12345 becomes "12,345".
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Example: 3 of 400 is 0.75, which shows "<1%"; 199 of 400 is 49.75, which rounds to "50%".
     */
    static String percent(int value, int total) {
        if (total <= 0 || value <= 0) return "0%";
        double p = value * 100d / total;
        return p < 1d ? "<1%" : Math.round(p) + "%";
    }

    static Bar bar(Context ctx, List<Section> sections) {
        Bar bar = new Bar(ctx);
        bar.setSections(sections);
        return bar;
    }

    static LinearLayout list(Context ctx, List<Section> sections, int total) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Each row has a color dot, a name that takes the remaining width, and fixed-width
            // count and percent columns, so numbers line up from row to row.
            row.setMinimumHeight(UiKit.dp(ctx, 30));

            View dot = new View(ctx);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(color(s.name));
            dot.setBackground(background);
            row.addView(dot, new LinearLayout.LayoutParams(UiKit.dp(ctx, 8), UiKit.dp(ctx, 8)));

            TextView name = text(ctx, s.name, 14, R.color.text_primary, false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameP = new LinearLayout.LayoutParams(0, -2, 1);
            nameP.setMarginStart(UiKit.dp(ctx, 10));
            row.addView(name, nameP);

            TextView characters = text(ctx,
                    ctx.getString(R.string.cost_body_chars, count(s.chars)),
                    13, R.color.text_secondary, false);
            characters.setGravity(Gravity.END);
            row.addView(characters, new LinearLayout.LayoutParams(UiKit.dp(ctx, 92), -2));

            TextView percent = text(ctx, percent(s.chars, total), 14, R.color.text_primary, true);
            percent.setGravity(Gravity.END);
            row.addView(percent, new LinearLayout.LayoutParams(UiKit.dp(ctx, 52), -2));
            // A single description per row lets accessibility read name, count and share together.
            row.setContentDescription(ctx.getString(R.string.context_part_stat,
                    s.name, count(s.chars), percent(s.chars, total)));

            LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(-1, -2);
            // Spacing only between rows, not above the first one.
            if (i > 0) rowP.topMargin = UiKit.dp(ctx, 4);
            col.addView(row, rowP);
        }
        return col;
    }

    /** Full stats: total summary plus the segmented bar and every slice. */
    static LinearLayout detail(Context ctx, JSONObject stats) {
        // Sections are parsed once and shared by total, the bar and the list, so all three agree.
        List<Section> sections = sections(stats);
        int total = total(stats, sections);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(ctx, ctx.getString(R.string.cost_body_title),
                15, R.color.text_primary, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(text(ctx,
                ctx.getString(R.string.cost_body_chars, count(total)),
                14, R.color.text_secondary, false));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // With no slices only the header with the total is shown.
        if (sections.isEmpty()) return root;

        // The 8dp height is also the bar's h, which caps each segment's minimum width at 8dp.
        LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(-1, UiKit.dp(ctx, 8));
        barP.topMargin = UiKit.dp(ctx, 12);
        root.addView(bar(ctx, sections), barP);

        LinearLayout.LayoutParams listP = new LinearLayout.LayoutParams(-1, -2);
        listP.topMargin = UiKit.dp(ctx, 10);
        root.addView(list(ctx, sections, total), listP);
        return root;
    }

    private static TextView text(Context ctx, CharSequence value, float sp, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setText(value);
        // The sp value and color resource both go to UiTokens.ladderRes, whose result is the
        // applied text size.
        view.setTextSize(UiTokens.ladderRes(sp, color));
        view.setTextColor(ContextCompat.getColor(ctx, color));
        view.setIncludeFontPadding(false);
        view.setFontFeatureSettings("tnum"); // tabular digits keep the number columns aligned
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
}
