/*
 * Shows a blocking progress dialog while a task runs off the main thread, then closes it and hands
 * back a message on the main thread. run opens the dialog through show and executes the Work on a
 * shared thread pool. It turns the result or exception into message text, then posts the close so
 * the dialog stays up at least MIN_SHOW_MS. The other static helpers act directly on the given
 * activity, callback or character list and use neither the dialog nor the pool.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 同步闸门：弹出带进度条的同步窗，后台执行任务，
 * 至少展示 {@link #MIN_SHOW_MS} 后关窗并回主线程收尾。
 */
final class SyncGate {
    /** {@link #enter} 在当前页面 Intent 上置位的标志。 */
    static final String EXTRA_PULLED = "sync_gate_pulled";
    private static final String EXTRA_RELAUNCH = "sync_gate_relaunch";
    /** 同步窗最短展示时长。 */
    private static final long MIN_SHOW_MS = 600L;
    /**
     * Grows threads as needed, so several run calls can execute their work at once.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Posts each completion back to the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SyncGate() { }

    /** 后台任务：返回值交给 {@link Done}；抛出异常时改传错误文案。 */
    interface Work {
        /**
         * Runs on a pool thread; the returned string, null included, is passed straight to done.
         */
        String run() throws Exception;
    }

    /** 回主线程收尾。 */
    interface Done {
        void done(String toast);
    }

    interface IntentUpdater {
        void update(Intent intent);
    }

    /** 通用闸门：同步窗 → 后台 work → 最短展示 → 回主线程收尾。 */
    static void run(Activity activity, String message, Work work, Done done) {
        // Nothing is shown and done is never called when the activity is missing, finishing or
        // destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = show(activity, message);
        // Monotonic clock, so wall-clock changes do not affect the minimum display time.
        long startedAt = SystemClock.elapsedRealtime();
        IO.execute(() -> {
            String toast;
            try {
                toast = work.run();
            } catch (Exception error) {
                // An exception without a message falls back to the fixed failure text.
                String detail = error.getMessage();
                toast = detail != null && !detail.isEmpty() ? detail
                        : "\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
            }
            // Remaining display time: work that took 250 ms waits 350 ms more, while 900 ms gives
            // max(0, -300) = 0.
            long wait = Math.max(0, MIN_SHOW_MS
                    - (SystemClock.elapsedRealtime() - startedAt));
            String finalToast = toast;
            MAIN.postDelayed(() -> {
                // Exceptions from dismissing are swallowed so done still runs.
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception ignored) {
                }
                // A finishing but not yet destroyed activity still gets done.
                if (!activity.isDestroyed() && done != null) {
                    done.done(finalToast);
                }
            }, wait);
        });
    }

    /** 只在当前页面 Intent 上置位 {@link #EXTRA_PULLED}。 */
    static void enter(Activity activity, String roomId, boolean isStory,
                      boolean isRoom, IntentUpdater updater) {
        // Sets the flag on the activity's own Intent object, so later getIntent calls on this
        // activity see it; a null intent is skipped.
        Intent intent = activity.getIntent();
        if (intent != null) {
            intent.putExtra(EXTRA_PULLED, true);
        }
    }

    /** 直接执行收尾回调。 */
    static void push(Activity activity, Runnable finish) {
        if (finish != null) {
            finish.run();
        }
    }

    /** 按 id 查找角色，找不到返回 null。 */
    static CharacterStore.CharacterSummary character(Context context, String roomId) {
        // A null roomId returns null at once; otherwise every stored character is scanned in turn.
        if (roomId == null) {
            return null;
        }
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
            if (roomId.equals(character.id)) {
                return character;
            }
        }
        return null;
    }

    /**
     * Builds a card with a spinner, the sync title and the message. The window background is made
     * transparent so only the card's drawable shows.
     */
    private static Dialog show(Activity activity, String message) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it; the posted step in run closes it.
        dialog.setCancelable(false);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = UiKit.dp(activity, 24f);
        box.setPadding(pad, pad, pad, UiKit.dp(activity, 20f));
        box.setBackgroundResource(R.drawable.background_card_group);
        box.setClipToOutline(true);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        box.addView(progress, new LinearLayout.LayoutParams(
                UiKit.dp(activity, 36f), UiKit.dp(activity, 36f)));
        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.data_sync_title));
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = UiKit.dp(activity, 12f);
        box.addView(title, titleParams);
        TextView hint = new TextView(activity);
        hint.setText(message);
        hint.setTextSize(13f);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = UiKit.dp(activity, 4f);
        box.addView(hint, hintParams);
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        UiKit.prepareDialog(dialog, 0);
        dialog.show();
        // Width is applied after show; e.g. a reference width of 400 gives 288.
        if (window != null) {
            // 宽度取参考宽度的 72%
            window.setLayout(
                    Math.round(UiKit.refWidth(activity.getResources()) * 0.72f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /** 始终放行，不拦截关闭。 */
    static boolean beforeFinish(Activity activity, Runnable finish) {
        return false;
    }
}
