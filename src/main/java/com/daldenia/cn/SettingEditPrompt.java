/*
 * Shows the detail panel for a setting-edit notice. show looks up the stored record on a
 * background thread, then back on the UI thread either shows a toast that it is missing or builds
 * the dialog. present lays out the date, the reason, each find/replace pair as added, removed or
 * changed text, and the before and after character counts inside a height-capped scroll area. It
 * offers a revert button only while the record is not yet reverted. runRevert calls
 * SettingEditHistory.revert on the same background thread and maps its integer result to a forced
 * second confirmation, success handling or an error toast.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 点开「人设已修改」消息后的面板：显示修改理由、每一处改动和前后字数，未撤回时可以撤回。
 *
 * <p>撤回直接走 {@link SettingEditHistory}。
 */
final class SettingEditPrompt {

    /** 单段正文超过这个长度只显示前缀。 */
    private static final int MAX_FRAGMENT_SHOWN = 400;

    /**
     * One shared single-thread executor, so record lookups and reverts run off the UI thread one
     * at a time, in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private SettingEditPrompt() {}

    /**
     * notice supplies the character id and record id used for the lookup. onReverted may be null;
     * it is run on the UI thread only after a successful revert.
     */
    static void show(Activity activity, SettingEditHistory.Notice notice, Runnable onReverted) {
        // Storage calls get the application context; the activity is used only to post back to the
        // UI thread and to build the panel.
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            SettingEditHistory.Record record =
                    SettingEditHistory.find(app, notice.characterId, notice.id);
            activity.runOnUiThread(() -> {
                // The lookup may finish after the user has left the screen; the result is then
                // dropped instead of building a dialog on a finishing or destroyed activity.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (record == null) {
                    // 记录找不到时只提示，不打开面板。
                    UiKit.toast(activity, activity.getString(R.string.setting_edit_missing), false);
                    return;
                }
                present(activity, notice, record, onReverted);
            });
        });
    }

    private static void present(Activity activity, SettingEditHistory.Notice notice,
                                SettingEditHistory.Record record, Runnable onReverted) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // An empty notice name falls back to the app name in the sheet title.
        String name = notice.name.isEmpty() ? activity.getString(R.string.app_name) : notice.name;
        LinearLayout content = UiKit.sheetContent(activity,
                activity.getString(R.string.setting_edit_sheet_title, name));

        // record.time is passed to Date as epoch milliseconds and formatted with a pattern from
        // resources in the China locale.
        String date = new SimpleDateFormat(UiText.s(R.string.profile_edit_date_format),
                Locale.CHINA).format(new Date(record.time));
        // 已撤回的在日期后标出。
        String when = record.reverted
                ? date + " · " + activity.getString(R.string.setting_edit_sheet_reverted)
                : date;
        content.addView(text(activity, when, 12f, R.color.text_secondary),
                new LinearLayout.LayoutParams(-1, -2));

        // 高度封顶：多改几处的人设不能把面板撑出屏幕，下面还有按钮。
        int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.5f);
        // An anonymous subclass, so the height cap applies while the width spec passes through
        // unchanged.
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // 内容少时随内容高，最多到 maxHeight。
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        body.addView(label(activity, R.string.setting_edit_reason), labelParams(activity, 12));
        body.addView(text(activity, record.reason, 14f, R.color.text_primary),
                new LinearLayout.LayoutParams(-1, -2));

        body.addView(label(activity, R.string.setting_edit_changes), labelParams(activity, 14));
        // Each entry of the stored edits array becomes one block. Entries that are not objects are
        // skipped, as are entries whose trimmed find and replace are both empty.
        for (int i = 0; i < record.edits.length(); i++) {
            JSONObject edit = record.edits.optJSONObject(i);
            if (edit == null) continue;
            String find = edit.optString("find").trim();
            String replace = edit.optString("replace").trim();
            if (find.isEmpty() && replace.isEmpty()) continue;

            LinearLayout part = new LinearLayout(activity);
            part.setOrientation(LinearLayout.VERTICAL);
            int padH = dp(activity, 10), padV = dp(activity, 8);
            part.setPadding(padH, padV, padH, padV);
            // 一处改动一块底，才分得清哪句删了、哪句改了。
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(ContextCompat.getColor(activity, R.color.search_surface));
            bg.setCornerRadius(dp(activity, 12));
            part.setBackground(bg);

            // Empty find means the text was appended, so only the replacement is shown as added.
            // Empty replace means the found text was deleted. Otherwise both the original and the
            // new text are shown, 6 dp apart.
            if (find.isEmpty()) {
                part.addView(fragment(activity, R.string.setting_edit_added, replace),
                        new LinearLayout.LayoutParams(-1, -2));
            } else if (replace.isEmpty()) {
                part.addView(fragment(activity, R.string.setting_edit_removed, find),
                        new LinearLayout.LayoutParams(-1, -2));
            } else {
                part.addView(fragment(activity, R.string.setting_edit_original, find),
                        new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-1, -2);
                gap.topMargin = dp(activity, 6);
                part.addView(fragment(activity, R.string.setting_edit_changed_to, replace), gap);
            }
            // Each change block sits 6 dp below the previous element.
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-1, -2);
            gap.topMargin = dp(activity, 6);
            body.addView(part, gap);
        }

        // 改前、改后的字数。
        LinearLayout.LayoutParams info = new LinearLayout.LayoutParams(-1, -2);
        info.topMargin = dp(activity, 10);
        // The two counts fill the setting_edit_chars format string in before, after order.
        body.addView(text(activity, activity.getString(R.string.setting_edit_chars,
                        record.beforeChars(), record.afterChars()), 12f, R.color.text_secondary), info);

        // body is the scroll view's single child. Only this middle section scrolls; the title,
        // date and buttons in content stay fixed.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        TextView close = new TextView(activity);
        close.setText(R.string.setting_edit_close);
        close.setOnClickListener(v -> dialog.dismiss());

        LinearLayout.LayoutParams buttonGap = new LinearLayout.LayoutParams(-1, -2);
        buttonGap.topMargin = dp(activity, 18);
        if (record.reverted) {
            // 已撤回的只留关闭按钮，单独成行。
            UiKit.styleButton(close, false);
            // A full-width 46 dp row. The top margin is set on the params after addView, because
            // the view now holds those params; buttonGap is not used on this path.
            content.addView(close, new LinearLayout.LayoutParams(-1, dp(activity, 46)));
            ((LinearLayout.LayoutParams) close.getLayoutParams()).topMargin = dp(activity, 18);
        } else {
            UiKit.styleButton(close, false);
            TextView revert = new TextView(activity);
            revert.setText(R.string.setting_edit_revert);
            UiKit.styleButton(revert, true);
            // 撤回前先确认一次。
            revert.setOnClickListener(v -> UiKit.confirmAction(activity,
                    activity.getString(R.string.setting_edit_revert_title),
                    activity.getString(R.string.setting_edit_revert_message),
                    activity.getString(R.string.setting_edit_revert_confirm), true,
                    () -> runRevert(activity, dialog, notice, false, onReverted)));
            // Close and revert share one action row placed 18 dp below the scroll area.
            content.addView(UiKit.actionRow(activity, close, revert), buttonGap);
        }

        // The sheet is prepared and themed before show, and layoutSheet is called only after show.
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        ThemedSheet.apply(activity, content);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /**
     * force is false on the first attempt and true only on the retry that follows the conflict
     * confirmation.
     */
    private static void runRevert(Activity activity, Dialog dialog, SettingEditHistory.Notice notice,
                                  boolean force, Runnable onReverted) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            int result;
            // Any exception from revert becomes -1, which falls through to the generic failure
            // toast.
            try {
                result = SettingEditHistory.revert(app, notice.characterId, notice.id, force);
            } catch (Exception e) {
                result = -1;
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            int outcome = result;
            activity.runOnUiThread(() -> {
                // The same liveness check as in show: a result arriving after the activity has
                // gone is dropped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Result 1 does not close the panel. Confirming calls runRevert again with force
                // set to true.
                if (outcome == 1) {
                    // 有冲突：再确认一次，确认后强制撤回。
                    UiKit.confirmAction(activity, activity.getString(R.string.setting_edit_conflict_title),
                            activity.getString(R.string.setting_edit_conflict_message),
                            activity.getString(R.string.setting_edit_conflict_confirm), true,
                            () -> runRevert(activity, dialog, notice, true, onReverted));
                    return;
                }
                // Results 0 and 3 are both treated as reverted: the panel closes if it is still
                // open, the success toast shows and onReverted runs.
                if (outcome == 0 || outcome == 3) {
                    if (dialog.isShowing()) dialog.dismiss();
                    // 只有结果为 0 时才推送同步。
                    if (outcome == 0) SyncGate.push(activity, null);
                    UiKit.toast(activity, activity.getString(R.string.setting_edit_reverted_toast), true);
                    if (onReverted != null) onReverted.run();
                    return;
                }
                // Result 2 reuses the missing-record message; -1 and any other value show the
                // generic failure.
                UiKit.toast(activity, activity.getString(outcome == 2
                        ? R.string.setting_edit_missing : R.string.setting_edit_revert_failed), false);
            });
        });
    }

    /**
     * Example: a 1000-char fragment shows its first 400 chars plus an ellipsis, after the label
     * and a full-width colon.
     */
    private static TextView fragment(Activity activity, int labelRes, String fragment) {
        String shown = fragment.length() > MAX_FRAGMENT_SHOWN
                ? fragment.substring(0, MAX_FRAGMENT_SHOWN) + "…" : fragment;
        TextView view = text(activity, activity.getString(labelRes) + "：" + shown,
                14f, R.color.text_primary);
        // Adds 2 dp of extra line spacing and keeps the multiplier at 1.
        view.setLineSpacing(dp(activity, 2), 1f);
        return view;
    }

    private static TextView label(Activity activity, int labelRes) {
        return text(activity, activity.getString(labelRes), 13f, R.color.text_secondary);
    }

    /**
     * Section labels get a caller-chosen top margin in dp and a fixed 4 dp gap below.
     */
    private static LinearLayout.LayoutParams labelParams(Activity activity, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(activity, topDp);
        params.bottomMargin = dp(activity, 4);
        return params;
    }

    private static TextView text(Activity activity, String text, float sp, int colorRes) {
        TextView view = new TextView(activity);
        view.setText(text);
        // The size comes from UiTokens.ladderRes given the requested sp and the color resource,
        // not from sp directly.
        view.setTextSize(UiTokens.ladderRes(sp, colorRes));
        view.setTextColor(ContextCompat.getColor(activity, colorRes));
        return view;
    }

    /**
     * Converts dp to pixels and rounds. For example, 10 dp at density 2.75 gives 27.5, which
     * rounds to 28 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
