/*
 * Shows a dialog sheet that breaks down a ContextIndex snapshot: a heading with the recording time
 * or a draft title, the total against the denominator, a stacked bar, and rows for the fixed part,
 * the summary and the history. The history row toggles a hidden list of items, newest first;
 * tapping an item dismisses the dialog and hands its id to scrollToId. The summary row and the two
 * action buttons dismiss the dialog and open the memory index or the budget settings screen for
 * the character. A null snapshot shows just an empty message above the buttons. bar, row, text,
 * secondary and button are view factories used by show.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/** Details sheet for a context index snapshot. */
final class ContextIndexSheet {
    private ContextIndexSheet() {}

    /**
     * Builds the whole view tree on each call; the dialog is a local, so every click listener
     * captures it to dismiss before navigating.
     */
    static void show(Activity activity, String characterId, ContextIndex.Snapshot s,
                     Consumer<String> scrollToId) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title comes from UiKit.sheetContent; the scroll view and the action row are appended
        // to this root further down.
        LinearLayout root = UiKit.sheetContent(activity, activity.getString(R.string.context_index_sheet_title));

        // The scrollable body is limited to 80% of the display height.
        LinearLayout sheetBody = new LinearLayout(activity);
        sheetBody.setOrientation(LinearLayout.VERTICAL);
        // Example: a 2000 px tall display gives 1600 px minus 150dp, leaving room for the title
        // and buttons.
        int maxBody = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.8f)
                - UiKit.dp(activity, 150);
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // AT_MOST lets short content wrap while long content stops at maxBody, which is
                // raised to at least 160dp on small screens.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        Math.max(maxBody, UiKit.dp(activity, 160)), MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(sheetBody, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        if (s == null) {
            sheetBody.addView(secondary(activity, activity.getString(R.string.context_index_empty), 14, 0));
        } else {
            // Drafts get a fixed title; recorded snapshots show their time as month-day
            // hour:minute in the default time zone, with Locale.ROOT digits.
            sheetBody.addView(text(activity, s.preview
                            ? activity.getString(R.string.context_index_title_preview)
                            : activity.getString(R.string.context_index_title, new SimpleDateFormat(
                            "MM-dd HH:mm", Locale.ROOT).format(new Date(s.at))), 15, true, 0),
                    new LinearLayout.LayoutParams(-2, -2));
            // Any approximation prefix is stripped from the denominator so only the total carries
            // it; the mode label depends on whether a budget plan was used.
            sheetBody.addView(secondary(activity, activity.getString(R.string.context_index_total,
                    TokenEstimator.format(s.total()), TokenEstimator.format(s.denominator)
                            .replace("≈ ", ""),
                    activity.getString(s.auto ? R.string.context_index_mode_auto
                            : R.string.context_index_mode_rounds)), 14, 4));
            sheetBody.addView(bar(activity, s));
            sheetBody.addView(row(activity, R.color.text_secondary,
                    activity.getString(R.string.context_index_fixed), s.fixed, s.total(), null));
            // build sets summaryVersion to 0 when there is no summary, so the row is hidden in
            // that case.
            if (s.summaryVersion > 0) {
                String label = activity.getString(R.string.context_index_summary, s.summaryVersion,
                        s.coverCount) + (s.summaryStale
                        ? activity.getString(R.string.context_index_summary_stale) : "");
                sheetBody.addView(row(activity, R.color.warn_accent, label, s.summaryTokens,
                        s.total(), v -> {
                            dialog.dismiss();
                            activity.startActivity(new Intent(activity, MemoryIndexActivity.class)
                                    .putExtra("character_id", characterId));
                        }));
            }

            LinearLayout historyBody = new LinearLayout(activity);
            historyBody.setOrientation(LinearLayout.VERTICAL);
            // Starts collapsed; the history row below toggles it.
            historyBody.setVisibility(View.GONE);
            View historyRow = row(activity, R.color.brand_green,
                    activity.getString(R.string.context_index_history, s.items.size()),
                    s.historyTokens, s.total(), null);
            // Flips visibility and updates the state description so accessibility services
            // announce whether the list can be expanded or collapsed.
            historyRow.setOnClickListener(v -> {
                boolean open = historyBody.getVisibility() != View.VISIBLE;
                historyBody.setVisibility(open ? View.VISIBLE : View.GONE);
                ViewCompat.setStateDescription(v, activity.getString(open
                        ? R.string.context_index_history_collapse : R.string.context_index_history_expand));
            });
            ViewCompat.setStateDescription(historyRow,
                    activity.getString(R.string.context_index_history_expand));
            sheetBody.addView(historyRow);
            // Shows how many items the caller reported as omitted.
            if (s.omitted > 0) sheetBody.addView(secondary(activity,
                    activity.getString(R.string.context_index_omitted, s.omitted), 13, 4));
            // The over-budget note appears only for auto-mode draft previews.
            if (s.preview && s.auto && s.over) sheetBody.addView(secondary(activity,
                    activity.getString(R.string.context_index_over_preview), 13, 4));

            // Newest first; the draft entry is display-only and not clickable.
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.ROOT);
            // Items are stored oldest first, so walking backwards lists the newest at the top.
            for (int i = s.items.size() - 1; i >= 0; i--) {
                ContextIndex.Item it = s.items.get(i);
                // Draft rows are bold, have no option background and no click listener.
                if (it.draft) {
                    TextView tv = text(activity, activity.getString(R.string.context_index_draft)
                                    + "  " + it.preview + "  " + TokenEstimator.format(it.tokens),
                            13, true, 0);
                    tv.setMaxLines(2); tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setGravity(Gravity.CENTER_VERTICAL); tv.setMinHeight(UiKit.dp(activity, 54));
                    tv.setPadding(UiKit.dp(activity, 18), UiKit.dp(activity, 4),
                            UiKit.dp(activity, 8), UiKit.dp(activity, 4));
                    // The spoken description uses the token count without the approximation
                    // prefix.
                    tv.setContentDescription(activity.getString(R.string.context_index_draft_description,
                            activity.getString(R.string.context_index_draft), it.preview,
                            TokenEstimator.format(it.tokens).replace("≈ ", "")));
                    historyBody.addView(tv, new LinearLayout.LayoutParams(-1, -2));
                    continue;
                }
                TextView tv = text(activity, fmt.format(new Date(it.time)) + "  " + it.who + "  "
                        + it.preview + "  " + TokenEstimator.format(it.tokens), 13, false, 0);
                tv.setMaxLines(2); tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setGravity(Gravity.CENTER_VERTICAL); tv.setMinHeight(UiKit.dp(activity, 54));
                tv.setPadding(UiKit.dp(activity, 18), UiKit.dp(activity, 4),
                        UiKit.dp(activity, 8), UiKit.dp(activity, 4));
                tv.setBackgroundResource(R.drawable.background_sheet_option);
                tv.setContentDescription(activity.getString(R.string.context_index_item_description,
                        fmt.format(new Date(it.time)), it.who, it.preview,
                        TokenEstimator.format(it.tokens).replace("≈ ", "")));
                // Dismisses before calling back, so the chat scrolls with the sheet already gone;
                // a null scrollToId only closes the sheet.
                tv.setOnClickListener(v -> { dialog.dismiss();
                    if (scrollToId != null) scrollToId.accept(it.id); });
                historyBody.addView(tv, new LinearLayout.LayoutParams(-1, -2));
            }
            sheetBody.addView(historyBody);
        }
        scroll.setPadding(0, 0, 0, UiKit.dp(activity, 4));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        // The negative side margins and the matching 8dp body padding cancel horizontally, so body
        // content lines up with root's content edges while the scroll view spans 8dp further on
        // each side.
        scrollParams.leftMargin = -UiKit.dp(activity, 8);
        scrollParams.rightMargin = -UiKit.dp(activity, 8);
        sheetBody.setPadding(UiKit.dp(activity, 8), 0, UiKit.dp(activity, 8), 0);
        root.addView(scroll, scrollParams);
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, UiKit.dp(activity, 12), 0, 0);
        TextView openMemory = button(activity, activity.getString(R.string.context_index_open_memory), false);
        openMemory.setOnClickListener(v -> { dialog.dismiss();
            activity.startActivity(new Intent(activity, MemoryIndexActivity.class)
                    .putExtra("character_id", characterId)); });
        TextView settings = button(activity, activity.getString(R.string.context_index_open_settings), false);
        settings.setOnClickListener(v -> { dialog.dismiss();
            activity.startActivity(new Intent(activity, ContextBudgetActivity.class)
                    .putExtra("character_id", characterId)); });
        // Both buttons take weight 1 and zero width, splitting the row equally at 46dp tall.
        actions.addView(openMemory, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 46), 1));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 46), 1);
        settingsParams.setMarginStart(UiKit.dp(activity, 10)); actions.addView(settings, settingsParams);
        root.addView(actions); dialog.setContentView(root);
        UiKit.prepareSheet(dialog); dialog.show(); UiKit.layoutSheet(dialog);
    }

    /**
     * Stacked bar whose segments use token counts as layout weights, so their widths are
     * proportional to each part.
     */
    private static View bar(Activity activity, ContextIndex.Snapshot s) {
        LinearLayout bar = new LinearLayout(activity);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 10));
        p.topMargin = UiKit.dp(activity, 10); p.bottomMargin = UiKit.dp(activity, 8);
        bar.setLayoutParams(p); GradientDrawable track = new GradientDrawable();
        track.setColor(ContextCompat.getColor(activity, R.color.search_surface));
        track.setCornerRadius(UiKit.dp(activity, 5)); bar.setBackground(track); bar.setClipToOutline(true);
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Example: fixed 2000, summary 1000, history 5000, denominator 16000 leaves 8000 unused,
        // an uncolored half of the bar; when the total exceeds the denominator, den equals the
        // total, the remainder is 0 and the colored parts fill the bar.
        int den = Math.max(s.denominator, s.total()); int[] values = {s.fixed, s.summaryTokens,
                s.historyTokens, Math.max(0, den - s.total())};
        int[] colors = {R.color.text_secondary, R.color.warn_accent, R.color.brand_green, 0};
        for (int i = 0; i < values.length; i++) {
            // Zero or negative parts get no view, so they take no width and add no gap.
            if (values[i] <= 0) continue; View v = new View(activity);
            if (colors[i] != 0) v.setBackgroundColor(ContextCompat.getColor(activity, colors[i]));
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, -1, values[i]);
            // A 1dp gap precedes each colored segment after the first index; the uncolored
            // remainder has none.
            if (i > 0 && colors[i] != 0) vp.setMarginStart(UiKit.dp(activity, 1));
            bar.addView(v, vp);
        }
        return bar;
    }

    /**
     * A row with a colored dot, a label, and the token count with its share of total as a
     * percentage.
     */
    private static View row(Activity activity, int dotColor, String text, int tokens, int total,
                            View.OnClickListener click) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(UiKit.dp(activity, 54));
        row.setPadding(UiKit.dp(activity, 8), UiKit.dp(activity, 4),
                UiKit.dp(activity, 4), UiKit.dp(activity, 4));
        row.setBackgroundResource(R.drawable.background_sheet_option);
        View dot = new View(activity); GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(ContextCompat.getColor(activity, dotColor)); dot.setBackground(round);
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                UiKit.dp(activity, 8), UiKit.dp(activity, 8));
        dp.setMarginEnd(UiKit.dp(activity, 10)); row.addView(dot, dp);
        TextView label = text(activity, text, 15, false, 0);
        label.setMaxLines(2); row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        // Example: 1800 of 8000 is 22.5, which Math.round makes 23; a zero total shows 0.
        int ratio = total <= 0 ? 0 : Math.round(tokens * 100f / total);
        TextView value = secondary(activity, activity.getString(R.string.context_index_row_value,
                TokenEstimator.format(tokens), ratio), 14, 0);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(-2, -2);
        vp.setMarginStart(UiKit.dp(activity, 8)); row.addView(value, vp);
        // The chevron and listener are added only when one is passed; the history row gets its
        // listener afterwards, so it shows no chevron.
        if (click != null) {
            LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(
                    UiKit.dp(activity, 16), UiKit.dp(activity, 16));
            sep.setMarginStart(UiKit.dp(activity, 4));
            row.addView(UiKit.chevron(activity), sep);
            row.setOnClickListener(click);
        }
        return row;
    }

    private static TextView text(Activity activity, String value, float size, boolean bold, int topDp) {
        TextView tv = new TextView(activity); tv.setText(value);
        // The size goes through UiTokens.ladder; secondary calls it again with different flags and
        // replaces this size.
        tv.setTextSize(UiTokens.ladder(size, false, false));
        tv.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, UiKit.dp(activity, topDp), 0, 0); return tv;
    }

    private static TextView secondary(Activity activity, String value, float size, int topDp) {
        // Reuses text for creation and padding, then replaces its size, color and line spacing.
        TextView tv = text(activity, value, size, false, topDp);
        tv.setTextSize(UiTokens.ladder(size, true, false));
        tv.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        tv.setLineSpacing(0f, 1.25f); return tv;
    }

    private static TextView button(Activity activity, String text, boolean primary) {
        TextView b = new TextView(activity); b.setText(text); UiKit.styleButton(b, primary);
        // Set after styleButton, so 15sp is the size that applies.
        b.setTextSize(15); return b;
    }
}
