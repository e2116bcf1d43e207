/*
 * Shows the sheet for choosing or removing the user's portrait and runs the storage work that
 * follows. show only builds the dialog. Picking hands off to the system picker through
 * startActivityForResult, and deleting goes through a confirmation to the caller's onDelete.
 * delete and handleResult do the file work on the caller's executor, then return to the main
 * thread to report the outcome and run done, skipping both once the activity is finishing or
 * destroyed.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 用户形象照：角色发图时参考的“你长什么样”。入口面板、相册选图的结果认领与删除。
 * identity 为 null 时是账号全局的一张，否则是某个角色专用的一张（见 {@link AppStorage#saveUserPortrait}）。
 */
final class UserPortraitSheet {

    private UserPortraitSheet() {
    }

    /**
     * 面板：说明、当前状态、选图与删除。选图结果回到 {@code requestCode}，交给 {@link #handleResult}。
     */
    static void show(Activity activity, boolean has, int requestCode, Runnable onDelete) {
        // No sheet is built for an activity that is closing or already gone.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity,
                activity.getString(R.string.user_portrait_title),
                activity.getString(R.string.user_portrait_hint));

        TextView state = UiKit.stateText(activity, activity.getString(has
                ? R.string.user_portrait_global_set : R.string.user_portrait_global_empty));
        content.addView(state, new LinearLayout.LayoutParams(-1, -2));

        TextView pick = UiKit.primaryButton(activity, activity.getString(R.string.user_portrait_change));
        pick.setOnClickListener(v -> {
            // The sheet closes before the picker launches; if no picker app exists, only a toast
            // is shown.
            dialog.dismiss();
            try {
                // The picker is asked for one image, matching the single result read in
                // handleResult.
                activity.startActivityForResult(ImagePicker.intent(1), requestCode);
            } catch (ActivityNotFoundException e) {
                UiKit.toast(activity, activity.getString(R.string.add_friend_no_image_picker), false);
            }
        });
        LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 46));
        pickParams.topMargin = UiKit.dp(activity, 14);
        content.addView(pick, pickParams);

        // The delete row appears only when a portrait exists and the caller supplied a handler.
        if (has && onDelete != null) {
            TextView delete = new TextView(activity);
            delete.setText(R.string.user_portrait_delete);
            UiKit.styleButton(delete, false);
            delete.setTextColor(activity.getColor(R.color.danger_red));
            delete.setOnClickListener(v -> {
                dialog.dismiss();
                // onDelete runs only after confirmation; the sheet itself deletes nothing.
                UiKit.confirmDelete(activity, activity.getString(R.string.user_portrait_delete), null, onDelete);
            });
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 46));
            deleteParams.topMargin = UiKit.dp(activity, 10);
            content.addView(delete, deleteParams);
        }

        TextView cancel = new TextView(activity);
        cancel.setText(R.string.auth_cancel);
        UiKit.styleButton(cancel, false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 46));
        cancelParams.topMargin = UiKit.dp(activity, 10);
        content.addView(cancel, cancelParams);

        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /** 后台删除形象照，完成后在主线程运行 {@code done}（页面还在时），失败时提示。 */
    static void delete(Activity activity, String identity, ExecutorService executor, Runnable done) {
        // The file work runs on the caller's executor, off the main thread.
        executor.execute(() -> {
            boolean ok;
            try {
                AppStorage.deleteUserPortrait(activity, identity);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            boolean deleted = ok;
            activity.runOnUiThread(() -> {
                // When the page is gone, neither the toast nor done runs.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Success shows itself in the emptied card summary; only a failure is told.
                if (!deleted) UiKit.toast(activity, activity.getString(R.string.user_portrait_failed), false);
                // done runs after success and failure alike, so the caller can refresh in both
                // cases.
                if (done != null) done.run();
            });
        });
    }

    /**
     * 认领选图结果：请求码不是 {@code expected} 时返回 false，交给调用方自己处理；
     * 是的话（含取消）返回 true，选到图就在后台存下。
     */
    static boolean handleResult(Activity activity, int requestCode, int expected, int resultCode,
                                Intent data, String identity, ExecutorService executor, Runnable done) {
        // Any other request code is left for the caller's own result handling.
        if (requestCode != expected) return false;
        // A cancelled pick is still claimed, so the caller does nothing further with it.
        if (resultCode != Activity.RESULT_OK) return true;
        List<Uri> picked = ImagePicker.results(data, 1);
        // An OK result with no readable image is also claimed and silently ignored.
        if (picked.isEmpty()) return true;
        Uri source = picked.get(0);
        executor.execute(() -> {
            boolean ok;
            try {
                // A null return from saveUserPortrait counts as failure, as does any exception.
                ok = AppStorage.saveUserPortrait(activity, identity, source) != null;
            } catch (Exception e) {
                ok = false;
            }
            boolean saved = ok;
            activity.runOnUiThread(() -> {
                // Unlike delete, a save reports both outcomes with a toast.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                UiKit.toast(activity, activity.getString(saved
                        ? R.string.user_portrait_saved : R.string.user_portrait_failed), saved);
                if (done != null) done.run();
            });
        });
        // Returns before the save finishes; the outcome arrives later through the toast and done.
        return true;
    }
}
