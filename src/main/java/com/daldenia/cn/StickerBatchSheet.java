/*
 * Runs a step-by-step dialog that shows each picked image in turn, asks for a non-empty emotion
 * label for it, and then saves all of them into one sticker group. The current page index and the
 * labels typed so far live in small arrays captured by the listeners. render redraws the page from
 * that shared state, confirm checks the label and either moves forward or starts the save, and
 * prev steps back. Saving runs off the main thread and counts how many images succeed. It then
 * dismisses the dialog, shows a full or partial result toast and calls onDone on the main thread.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 批量表情制作向导。
 *
 * <p>逐张预览所选图片并填写"情绪"，点上/下一张切换；情绪为空时不能翻页。
 * 最后一张确认后在后台把全部图片写入指定分组。</p>
 */
final class StickerBatchSheet {

    /** 一次最多添加的表情张数。 */
    static final int MAX = 9;

    /**
     * One background thread shared by every sheet, so saves from batches confirmed close together
     * run one after another rather than in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private StickerBatchSheet() { }

    static void show(Activity activity, String groupId, List<Uri> uris, Runnable onDone) {
        // A finishing or destroyed activity or an empty image list shows nothing, and onDone is
        // never called.
        if (activity.isFinishing() || activity.isDestroyed() || uris.isEmpty()) {
            return;
        }
        // One label slot per image, at the same index as uris; a slot stays null until its page is
        // confirmed or left with prev.
        String[] emotions = new String[uris.size()];
        // Single-element array so the lambdas below can change the current page index.
        int[] position = {0};

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity,
                title(0, uris.size()));
        // May be null when the sheet content has no TextView within reach; render then leaves the
        // title alone.
        TextView titleView = findTitle(content);

        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackground(CatViews.round(activity,
                CatViews.color(activity, R.color.line_soft), 16f, 0, 0));
        preview.setClipToOutline(true);
        int p = CatViews.dp(activity, 8f);
        preview.setPadding(p, p, p, p);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                CatViews.dp(activity, 168f), CatViews.dp(activity, 168f));
        previewParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        previewParams.topMargin = CatViews.dp(activity, 6f);
        content.addView(preview, previewParams);

        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setHint(R.string.stickers_emotion_hint);
        edit.setTextSize(15f);
        edit.setTextColor(CatViews.color(activity, R.color.text_primary));
        edit.setHintTextColor(CatViews.color(activity, R.color.text_hint));
        edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        edit.setPadding(CatViews.dp(activity, 14f), 0,
                CatViews.dp(activity, 14f), 0);
        edit.setBackground(CatViews.round(activity,
                CatViews.color(activity, R.color.card_surface), 12f,
                CatViews.color(activity, R.color.line_soft), 1));
        content.addView(edit, CatViews.params(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                CatViews.dp(activity, 46f), 0f, 16f, 0, 0));

        LinearLayout nav = CatViews.row(activity);
        TextView prev = UiKit.primaryButton(activity, UiText.s(R.string.sticker_batch_prev));
        UiKit.styleButton(prev, false);
        TextView next = UiKit.primaryButton(activity, UiText.s(R.string.sticker_batch_next));
        nav.addView(prev, new LinearLayout.LayoutParams(0,
                CatViews.dp(activity, 46f), 1f));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                0, CatViews.dp(activity, 46f), 1f);
        nextParams.setMarginStart(CatViews.dp(activity, 10f));
        nav.addView(next, nextParams);
        content.addView(nav, CatViews.params(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16f, 0, 0));

        // Held in an array so the click listeners and the first call after show all invoke the
        // same render.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            int pos = position[0];
            if (titleView != null) {
                titleView.setText(title(pos, uris.size()));
            }
            // The image starts transparent and fades in over 150 ms. Clearing the image first
            // makes the next call load even when the URI equals the one already shown, since
            // ImageView skips an equal URI.
            preview.setAlpha(0f);
            preview.setImageURI(null);
            preview.setImageURI(uris.get(pos));
            preview.animate().alpha(1f).setDuration(150).start();
            // Restores the label saved for this page, or blank on a first visit, with the caret at
            // the end.
            edit.setText(emotions[pos] == null ? "" : emotions[pos]);
            edit.setSelection(edit.getText().length());
            // The keyboard action reads Done on the last page and Next elsewhere; the editor
            // listener below treats both the same.
            edit.setImeOptions(pos == uris.size() - 1
                    ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
            // No back button on the first page.
            prev.setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
            // On the last page the forward button becomes the finish label formatted with the
            // total, e.g. 4 for four images.
            next.setText(pos == uris.size() - 1
                    ? UiText.f(R.string.sticker_batch_done, uris.size())
                    : activity.getString(R.string.sticker_batch_next));
        };
        // Empty or whitespace-only labels are refused with a toast and the page stays. Otherwise
        // the trimmed label is stored and the index moves on, e.g. with 3 images pages 0 and 1
        // move forward while page 2 starts the save.
        View.OnClickListener confirm = v -> {
            String emotion = edit.getText().toString().trim();
            if (emotion.isEmpty()) {
                UiKit.toast(activity,
                        activity.getString(R.string.sticker_batch_tag_hint), false);
                return;
            }
            emotions[position[0]] = emotion;
            if (position[0] < uris.size() - 1) {
                position[0]++;
                render[0].run();
                return;
            }
            // Controls are disabled before the save so further taps cannot start it again.
            next.setEnabled(false);
            prev.setEnabled(false);
            edit.setEnabled(false);
            next.setText(activity.getString(R.string.sticker_batch_saving));
            // Each image is saved on its own. An exception, including the store rejecting a label
            // longer than 32 characters or a missing group, skips that image and leaves it out of
            // the count.
            EXECUTOR.execute(() -> {
                int added = 0;
                for (int i = 0; i < uris.size(); i++) {
                    try {
                        StickerStore.createSticker(activity, groupId, emotions[i], uris.get(i));
                        added++;
                    } catch (Exception ignored) {
                        // 单张失败不影响其余
                    }
                }
                int finalAdded = added;
                activity.runOnUiThread(() -> {
                    // If the activity is gone by the time saving ends, no toast is shown and
                    // onDone is not called.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // When every image is saved, the plain count is shown. Otherwise the partial
                    // message gets the saved and failed counts, e.g. 3 of 5 gives 3 and 2. The
                    // toast is marked positive only when at least one image was saved.
                    UiKit.toast(activity,
                            finalAdded == uris.size()
                                    ? UiText.f(R.string.sticker_batch_added, finalAdded)
                                    : UiText.f(R.string.sticker_batch_added_partial,
                                    finalAdded, uris.size() - finalAdded),
                            finalAdded > 0);
                    if (onDone != null) {
                        onDone.run();
                    }
                });
            });
        };
        next.setOnClickListener(confirm);
        prev.setOnClickListener(v -> {
            // Going back keeps whatever is typed, trimmed but unchecked, so it reappears when this
            // page is shown again.
            emotions[position[0]] = edit.getText().toString().trim();
            if (position[0] > 0) {
                position[0]--;
                render[0].run();
            }
        });
        // Any keyboard action, whatever its id, acts as a tap on the forward button, and returning
        // true consumes it.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            // 模拟点下一张（确认当前张并翻页，最后一张则保存）。
            confirm.onClick(next);
            return true;
        });

        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
        // Fills in page 0 once the dialog is on screen.
        render[0].run();
        edit.requestFocus();
        // The keyboard is requested 200 ms after focus, and only if the input service is
        // available.
        edit.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /**
     * A single image gets the plain title; otherwise the progress title uses a 1-based page, e.g.
     * index 0 of 4 gives 1 and 4.
     */
    private static String title(int position, int count) {
        if (count <= 1) {
            return UiText.s(R.string.sticker_batch_title);
        }
        return UiText.f(R.string.sticker_batch_title_progress, position + 1, count);
    }

    /**
     * Order matters: a row that comes earlier in content wins over a direct TextView after it.
     * Nothing deeper than one level is searched, and null means none was found.
     */
    private static TextView findTitle(LinearLayout content) {
        // 取第一个 TextView 作为标题，也查找嵌套一层的行
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
            if (child instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) child;
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof TextView) {
                        return (TextView) row.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }
}
