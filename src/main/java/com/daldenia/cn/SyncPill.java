/*
 * Shows a small capsule at the top centre of the activity while MessageSyncStatus reports an
 * active message sync, driven by onChanged calls after attach registers the instance. If no
 * messages have been found yet, the pill waits SHOW_DELAY_MS before it appears. Once shown, it
 * stays at least MIN_VISIBLE_MS. A sync that ended with changes swaps to a check mark for
 * DONE_HOLD_MS. All timing goes through one main-looper Handler, whose showLater and hide posts
 * are cancelled and reposted as reports arrive. The view is built lazily inside the content frame,
 * and detach must be called to unregister and drop pending posts.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 显示“正在同步消息”的顶部居中胶囊。
 *
 * <p>尚未发现消息时等待 {@link #SHOW_DELAY_MS} 后再显示；
 * 一旦显示，至少保留 {@link #MIN_VISIBLE_MS}；同步结束且发现消息数量大于 0 时，
 * 短暂显示“已同步 N 条”。</p>
 */
final class SyncPill implements MessageSyncStatus.Listener {

    private static final long SHOW_DELAY_MS = 350L;
    private static final long MIN_VISIBLE_MS = 600L;
    private static final long DONE_HOLD_MS = 1_200L;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout pill;
    private ProgressBar spinner;
    private ImageView check;
    private TextView label;
    /**
     * True from showNow until hideNow. It turns false as soon as the fade-out starts, so the
     * fade's end action can tell whether the pill was shown again meanwhile.
     */
    private boolean showing;
    /**
     * Wall-clock time of the last hidden-to-shown change, used to work out how much minimum
     * visible time is left when the sync ends.
     */
    private long shownAt;

    /**
     * Rechecks active because the sync may have ended during the delay. It reads the count at run
     * time rather than the count seen when it was posted.
     */
    private final Runnable showLater = () -> {
        if (MessageSyncStatus.active()) {
            setSyncing(MessageSyncStatus.foundCount());
            showNow();
        }
    };

    private final Runnable hide = this::hideNow;

    private SyncPill(Activity host) {
        activity = host;
    }

    /**
     * A non-null existing instance is reused with its original host activity. If a sync is already
     * running, the current state is replayed with changed false, so the pill follows the normal
     * delay-or-count path.
     */
    static SyncPill attach(Activity host, SyncPill existing) {
        SyncPill pill = existing != null ? existing : new SyncPill(host);
        MessageSyncStatus.add(pill);
        if (MessageSyncStatus.active()) {
            pill.onChanged(true, MessageSyncStatus.foundCount(), false);
        }
        return pill;
    }

    /**
     * Unregisters first, then clears every pending showLater and hide post, then hides at once.
     * This order means no delayed runnable can bring the pill back afterwards.
     */
    static void detach(SyncPill pill) {
        if (pill == null) {
            return;
        }
        MessageSyncStatus.remove(pill);
        pill.main.removeCallbacksAndMessages(null);
        pill.hideNow();
    }

    @Override
    public void onChanged(boolean active, int foundCount, boolean changed) {
        // Reports that arrive after the host is finishing or destroyed leave the view untouched.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (active) {
            // An active report cancels a pending hide, so a sync that restarts during the
            // minimum-visible or done hold keeps the pill up.
            main.removeCallbacks(hide);
            if (foundCount > 0) {
                setSyncing(foundCount);
                showNow();
            } else if (!showing) {
                // Removing before posting restarts the delay instead of stacking posts. With
                // reports at 0 ms and 200 ms, the pill appears at 550 ms, and only if the sync is
                // still active then.
                main.removeCallbacks(showLater);
                main.postDelayed(showLater, SHOW_DELAY_MS);
            } else {
                setSyncing(foundCount);
            }
            return;
        }
        // The sync has ended, so any delayed show is dropped. A sync shorter than SHOW_DELAY_MS
        // that finds nothing never shows the pill.
        main.removeCallbacks(showLater);
        if (changed && foundCount > 0) {
            setDone(foundCount);
            showNow();
            main.postDelayed(hide, DONE_HOLD_MS);
        } else if (showing) {
            // Example: shown at 1000 ms and ended at 1200 ms leaves 400 ms before hiding. Ended at
            // 1800 ms gives -200, which is clamped to 0, so hide runs on the next loop.
            long remaining = MIN_VISIBLE_MS - (System.currentTimeMillis() - shownAt);
            main.postDelayed(hide, Math.max(0L, remaining));
        }
    }

    /**
     * Builds the views once. If the content view is not a FrameLayout, pill stays null and every
     * caller returns without effect.
     */
    private void ensureView() {
        if (pill != null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            return;
        }

        pill = new LinearLayout(activity);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(14), dp(8), dp(16), dp(8));
        GradientDrawable bg = new GradientDrawable();
        // A radius far larger than half the height rounds both ends fully into a capsule.
        bg.setCornerRadius(dp(999f));
        bg.setColor(UiKit.themeColor(activity, R.attr.mpCardSurface));
        bg.setStroke(dp(1f), UiKit.themeColor(activity, R.attr.mpCardStroke));
        pill.setBackground(bg);
        pill.setElevation(dp(6f));
        pill.setClickable(false);
        pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The polite live region lets accessibility services announce label changes without
        // interrupting.
        pill.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(
                UiKit.themeColor(activity, R.attr.mpBrandGreen)));
        pill.addView(spinner, new LinearLayout.LayoutParams(dp(18), dp(18)));

        check = new ImageView(activity);
        check.setImageResource(R.drawable.ic_status_check);
        check.setVisibility(View.GONE);
        pill.addView(check, new LinearLayout.LayoutParams(dp(18), dp(18)));

        label = new TextView(activity);
        label.setTextSize(13f);
        label.setTextColor(UiKit.themeColor(activity, R.attr.mpTextPrimary));
        label.setText(R.string.sync_messages_running);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setMarginStart(dp(8));
        pill.addView(label, text);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // 状态栏高度再向下 62dp。
        lp.topMargin = topInset() + dp(62f);
        pill.setVisibility(View.GONE);
        content.addView(pill, lp);
    }

    /**
     * Status bar height in pixels, read only when the pill is built, so the margin does not follow
     * later inset changes. Before the decor view has insets, it falls back to 24 dp. API 30+ asks
     * for the status-bar inset type, and older versions use the system window top inset.
     */
    private int topInset() {
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        if (insets == null) {
            return dp(24f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return insets.getInsets(WindowInsets.Type.statusBars()).top;
        }
        return insets.getSystemWindowInsetTop();
    }

    /**
     * A count of 0 shows the generic running text; any other count uses the count text. In both
     * cases the spinner is shown and the check is hidden.
     */
    private void setSyncing(int count) {
        ensureView();
        if (pill == null) {
            return;
        }
        spinner.setVisibility(View.VISIBLE);
        check.setVisibility(View.GONE);
        label.setText(count > 0
                ? activity.getString(R.string.sync_messages_count, count)
                : activity.getString(R.string.sync_messages_running));
    }

    /**
     * Switches to the finished look: check shown, spinner hidden, label carrying the number of
     * messages found.
     */
    private void setDone(int count) {
        ensureView();
        if (pill == null) {
            return;
        }
        spinner.setVisibility(View.GONE);
        check.setVisibility(View.VISIBLE);
        label.setText(activity.getString(R.string.sync_messages_done, count));
    }

    /**
     * bringToFront runs on every call, so the pill stays above views added to the content frame
     * later. The rest runs only on a hidden-to-shown change, so shownAt marks the first
     * appearance. Cancelling the animator stops a fade-out that is still in progress.
     */
    private void showNow() {
        ensureView();
        if (pill == null) {
            return;
        }
        pill.bringToFront();
        if (showing) {
            return;
        }
        showing = true;
        shownAt = System.currentTimeMillis();
        pill.animate().cancel();
        pill.setVisibility(View.VISIBLE);
        if (Motion.enabled(activity)) {
            pill.setAlpha(0f);
            pill.setTranslationY(-dp(10f));
            pill.animate().alpha(1f).translationY(0f)
                    .setDuration(250L)
                    .setInterpolator(Motion.emphasized()).start();
        } else {
            // Without motion, the pill snaps to its final alpha and position, undoing values left
            // by an interrupted animation.
            pill.setAlpha(1f);
            pill.setTranslationY(0f);
        }
    }

    /**
     * Does nothing if the pill was never built or is already hidden.
     */
    private void hideNow() {
        if (pill == null || !showing) {
            return;
        }
        showing = false;
        pill.animate().cancel();
        // A view that is not attached skips the animation and is hidden directly.
        if (Motion.enabled(activity) && pill.isAttachedToWindow()) {
            pill.animate().alpha(0f).translationY(-dp(10f))
                    .setDuration(250L)
                    .setInterpolator(Motion.emphasized())
                    .withEndAction(() -> {
                        // If showNow ran during the fade-out, showing is true again and the pill
                        // must stay visible.
                        if (!showing) {
                            pill.setVisibility(View.GONE);
                        }
                    }).start();
        } else {
            pill.setVisibility(View.GONE);
        }
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }
}
