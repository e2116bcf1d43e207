/*
 * Starts a memory index backfill at most once per foreground entry, when a session exists,
 * onboarding allows popups, the index is not paused and a backlog remains. The static running flag
 * and lastEntry are shared by every activity that calls autoCheck. Backfill callbacks are posted
 * to the main thread, where a Session dialog shows progress and the run's result is reported by
 * toast. The dialog can be closed at any time without stopping the backfill.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Runs the memory index backfill for pending content and shows its progress. */
final class MemoryBackfillController {
    /**
     * Set in start and cleared only in the main-thread post from onFinished; while true, autoCheck
     * and the status callback both return early.
     */
    private static boolean running;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The last foreground entry count handled; -1 means the next check runs whatever the count is.
     */
    private static int lastEntry = -1;

    private MemoryBackfillController() {
    }

    /** Starts a backfill at most once per foreground entry when the index has a backlog. */
    static void autoCheck(Activity activity) {
        if (running || AuthSession.getSessionToken(activity).isEmpty()
                || OnboardingGuide.blocksPopups(activity)) {
            return;
        }
        int entry = DaldeniaApplication.foregroundEntryCount();
        if (entry == lastEntry) {
            return;
        }
        // Recorded before the asynchronous refresh, so a second autoCheck in the same entry does
        // nothing even while the status is pending.
        lastEntry = entry;
        MemoryIndexGate.refresh(activity, new MemoryIndexGate.StatusCallback() {
            @Override public void onStatus(boolean paused) {
                // running is checked again because a backfill may have started while the status
                // was loading.
                if (paused || running || !MemoryIndexGate.hasBacklog(activity)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()
                        || OnboardingGuide.blocksPopups(activity)) {
                    lastEntry = -1; // try again on the next real entry
                    return;
                }
                start(activity);
            }

            @Override public void onUnavailable() {
            }
        });
    }

    private static void start(Activity activity) {
        running = true;
        // The dialog is not created here; it appears only after onCounted reports a positive
        // total.
        Session session = new Session(activity);
        MemoryStore.backfillAsync(activity, new MemoryStore.BackfillListener() {
            @Override public void onCounted(int total) {
                // With nothing to index no dialog opens, but onFinished still runs and clears the
                // backlog.
                if (total <= 0) {
                    return;
                }
                MAIN.post(() -> session.show(total));
            }

            @Override public void onProgress(int done, int total) {
                MAIN.post(() -> session.update(done, total));
            }

            @Override public void onFinished(int done, int total, MemoryApi.MemoryException error) {
                MAIN.post(() -> {
                    // Reset before finish runs, so a check made after the toast can start a new
                    // run.
                    running = false;
                    session.dismiss();
                    finish(activity, done, total, error);
                });
            }
        });
    }

    /**
     * Success clears the backlog and toasts only when something was indexed. A paused index keeps
     * the backlog so a later entry retries. Insufficient fish clears it, and any other error keeps
     * it.
     */
    private static void finish(
            Activity activity, int done, int total, MemoryApi.MemoryException error) {
        if (error == null) {
            MemoryIndexGate.clearBacklog(activity);
            if (total > 0) {
                toast(activity, activity.getString(R.string.memory_backfill_done, done), true);
            }
            return;
        }
        if (error.indexPaused) {
            toast(activity, activity.getString(R.string.memory_backfill_paused_again), false);
            return;
        }
        if (error.insufficientFish) {
            MemoryIndexGate.clearBacklog(activity);
            toast(activity, activity.getString(R.string.memory_backfill_insufficient), false);
            return;
        }
        toast(activity, activity.getString(R.string.memory_backfill_failed), false);
    }

    /**
     * Toasts are skipped once the activity is finishing or destroyed.
     */
    private static void toast(Activity activity, String text, boolean success) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        UiKit.toast(activity, text, success);
    }

    /** Progress dialog for one backfill run. */
    private static final class Session {
        private final Activity activity;
        private Dialog dialog;
        private ProgressBar bar;
        private TextView progress;
        /**
         * Set by tapping the background, by cancelling, or when the popup slot is refused; once
         * true, show returns early for the rest of this run.
         */
        private boolean closedByUser;

        Session(Activity activity) {
            this.activity = activity;
        }

        void show(int total) {
            if (closedByUser || dialog != null
                    || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // A nonzero reply is taken as another popup holding the slot, and this run shows no
            // dialog.
            if (LaunchPopups.request(2) != 0) {
                closedByUser = true; // another popup holds the slot
                return;
            }
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_memory_backfill, null, false);
            bar = view.findViewById(R.id.memoryBackfillBar);
            progress = view.findViewById(R.id.memoryBackfillProgress);
            view.findViewById(R.id.memoryBackfillBackground)
                    .setOnClickListener(v -> {
                        closedByUser = true;
                        dismiss();
                    });
            dialog.setContentView(view);
            // Dismissible from the first frame; progress never locks the app.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(d -> closedByUser = true);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.32f;
                window.setAttributes(params);
                // Dim the content behind the dialog.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // Filled in before the dialog is shown, so it opens at 0 of total.
            update(0, total);
            UiKit.prepareDialog(dialog);
            dialog.show();
            if (window != null) {
                // Width is 80 percent of UiKit.refWidth, with the height wrapping the content.
                window.setLayout(
                        (int) (UiKit.refWidth(activity.getResources()) * 0.8f),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        void update(int done, int total) {
            if (dialog == null || progress == null || bar == null) {
                return;
            }
            // With 30 done of 120 the bar reads 25; a total of 0 divides by 1 and the bar is
            // capped at 100, while the text still shows the raw numbers.
            int safeTotal = Math.max(1, total);
            bar.setProgress(Math.min(100, done * 100 / safeTotal));
            progress.setText(activity.getString(R.string.memory_backfill_progress, done, total));
        }

        void dismiss() {
            if (dialog == null) {
                return;
            }
            try {
                if (dialog.isShowing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // The activity may already be gone for good.
            }
            // The fields are cleared even when dismissing failed, so later update calls do nothing
            // and the dialog is never dismissed twice.
            dialog = null;
            bar = null;
            progress = null;
        }
    }
}
