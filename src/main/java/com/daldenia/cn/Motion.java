/*
 * Shared motion constants and helpers. enabled decides from the global animator switch (API 26+)
 * and the animator duration scale whether motion runs. revealImage, smoothScrollToEnd and
 * InsertItemAnimator fall back to an instant result when it returns false. InsertItemAnimator
 * animates only additions: animateAdd queues holders in pending, runPendingAnimations moves them
 * to running, and each holder is reported finished to RecyclerView when its animation ends or is
 * cut short.
 */
package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

/** 统一动效——一处定义，全 app 共用。
 *  系统动画关闭或动画时长缩放为 0 时一律关闭。 */
final class Motion {

    /** 新气泡/新帖升起距离（dp）。 */
    static final int BUBBLE_RISE_DP = 16;
    /** 转圈动画时长。 */
    static final int SPIN_MS = 900;
    /** 列表插入动效时长（删除瞬间移除）。 */
    static final int LIST_INSERT_MS = 250;
    /** 插入动效起点下沉 dp：极小，只是方向感没存在感。 */
    static final int LIST_INSERT_DP = 8;
    /** 图片渐显时长。 */
    static final int IMAGE_FADE_MS = 200;
    /** 骨架占位淡出时长。 */
    static final int SKELETON_FADE_MS = 200;
    /** 底栏指示器动画时长。 */
    static final int NAV_INDICATOR_MS = 250;
    /**
     * Page transition timing: 250 ms over 32 dp.
     */
    static final int PAGE_MS = 250;
    static final int PAGE_DISTANCE_DP = 32;
    /** 历史项最多级联 5 项 × 30ms。 */
    static final int HISTORY_STAGGER_MS = 30;
    static final int HISTORY_STAGGER_COUNT = 5;
    static final int NAV_ICON_DOWN_MS = 140;
    static final int NAV_ICON_UP_MS = 110;
    static final float NAV_ICON_SCALE = 1.12f;
    /**
     * smoothScrollToEnd scrolls smoothly all the way only when the target is at most this many
     * items past the last visible one.
     */
    static final int SMOOTH_SCROLL_NEAR = 6;

    private Motion() {}

    /* ======= 对外 ======= */

    /** M3 emphasized 缓动曲线。 */
    static Interpolator emphasized() {
        // Cubic Bézier with control points (0.2, 0) and (0, 1); each call returns a new instance.
        return new PathInterpolator(0.2f, 0f, 0f, 1f);
    }

    /** 系统「动画时长」开关：关（=0）时全员短路。 */
    static boolean enabled(Context context) {
        // On API 26 and above, the global animator switch overrides the duration-scale setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            return false;
        }
        // With no context, the setting cannot be read, so motion counts as on once the API check
        // passes.
        if (context == null) return true;
        try {
            // A scale of 0 disables motion; if reading the setting throws, motion is treated as
            // on.
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** 设置图片并渐显；动画关闭或 bitmap 为空时直接设置。 */
    static void revealImage(ImageView view, Bitmap bitmap) {
        if (view == null) return;
        // A null bitmap clears the image at once through setImageBitmap(null).
        if (bitmap == null || !enabled(view.getContext())) {
            view.setImageBitmap(bitmap);
            return;
        }
        // A fresh BitmapDrawable lets alpha be animated on this view's drawable alone.
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        drawable.setAlpha(0);
        view.setImageDrawable(drawable);
        ValueAnimator animation = ValueAnimator.ofInt(0, 255);
        animation.setDuration(IMAGE_FADE_MS);
        animation.setInterpolator(new DecelerateInterpolator());
        // Alpha climbs from 0 to 255 over 200 ms, easing out.
        animation.addUpdateListener(item -> drawable.setAlpha((Integer) item.getAnimatedValue()));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after a cancel, so the image always ends fully opaque.
                drawable.setAlpha(255);
            }
        });
        animation.start();
    }

    /** 无背景且按轮廓裁剪的图片占位用 surface_muted；已有背景的不动。 */
    static void placeholder(ImageView view) {
        // Only views with no background and clip-to-outline turned on get the muted fill.
        if (view == null || view.getBackground() != null || !view.getClipToOutline()) return;
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.surface_muted));
    }

    /** 滚动到目标位置：动画开启时平滑滚动，否则直接跳转。 */
    static void smoothScrollToEnd(RecyclerView list, int targetPosition) {
        if (list == null || targetPosition < 0) return;
        RecyclerView.LayoutManager layout = list.getLayoutManager();
        // Stops any running fling or smooth scroll so the new target takes over.
        list.stopScroll();
        if (!enabled(list.getContext()) || !(layout instanceof LinearLayoutManager)) {
            list.scrollToPosition(targetPosition);
            return;
        }
        int lastVisible = ((LinearLayoutManager) layout).findLastVisibleItemPosition();
        // For example, with lastVisible 40, target 44 (distance 4) scrolls smoothly. Target 100
        // jumps to 94 first. A lastVisible below 0 means nothing is laid out yet.
        if (lastVisible < 0 || targetPosition - lastVisible <= SMOOTH_SCROLL_NEAR) {
            list.smoothScrollToPosition(targetPosition);
            return;
        }
        // 距离较远时先跳到目标附近，再平滑滚动剩下的几项。
        list.scrollToPosition(targetPosition - SMOOTH_SCROLL_NEAR);
        // Posting defers the smooth scroll until the layout pass after the jump.
        list.post(() -> list.smoothScrollToPosition(targetPosition));
    }

    /** 列表动画：add 升起淡入、remove 瞬移、move/change 零动画。 */
    static final class InsertItemAnimator extends SimpleItemAnimator {

        /**
         * Adds waiting for runPendingAnimations; running holds those whose view animation has been
         * started.
         */
        private final List<RecyclerView.ViewHolder> pending = new ArrayList<>();
        private final List<RecyclerView.ViewHolder> running = new ArrayList<>();
        /**
         * Rise in pixels; for example, 8 dp at density 3.0 is 24 px.
         */
        private final float rise;
        /**
         * Read once at construction, so changing the system setting later does not affect an
         * existing animator.
         */
        private final boolean on;

        InsertItemAnimator(Context context) {
            rise = LIST_INSERT_DP * context.getResources().getDisplayMetrics().density;
            on = enabled(context);
            // With change animations off, RecyclerView rebinds the same holder instead of
            // animating between two.
            setSupportsChangeAnimations(false);
            setAddDuration(LIST_INSERT_MS);
            setRemoveDuration(0L);
            setMoveDuration(0L);
            setChangeDuration(0L);
        }

        @Override public boolean animateRemove(RecyclerView.ViewHolder holder) {
            dispatchRemoveFinished(holder);
            // false tells RecyclerView there is nothing to run later for this removal.
            return false;
        }

        @Override public boolean animateAdd(RecyclerView.ViewHolder holder) {
            View view = holder.itemView;
            // A recycled view may still carry a previous animation.
            view.animate().cancel();
            if (!on) {
                reset(view);
                dispatchAddFinished(holder);
                return false;
            }
            // Start state: invisible and lowered by rise, animated back to rest in
            // runPendingAnimations.
            view.setAlpha(0f);
            view.setTranslationY(rise);
            pending.add(holder);
            // true asks RecyclerView to call runPendingAnimations.
            return true;
        }

        @Override public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY,
                int toX, int toY) {
            // Moves snap at once: any leftover translation is cleared and the move is reported
            // finished.
            holder.itemView.setTranslationX(0f);
            holder.itemView.setTranslationY(0f);
            dispatchMoveFinished(holder);
            return false;
        }

        @Override public boolean animateChange(RecyclerView.ViewHolder oldHolder,
                RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            // The old holder is reported as the old item, and a different new holder is reset and
            // reported as the new item.
            if (oldHolder != null) dispatchChangeFinished(oldHolder, true);
            if (newHolder != null && newHolder != oldHolder) {
                reset(newHolder.itemView);
                dispatchChangeFinished(newHolder, false);
            }
            return false;
        }

        @Override public void runPendingAnimations() {
            if (pending.isEmpty()) return;
            // Copying, then clearing, sends adds queued during dispatch into the next batch.
            List<RecyclerView.ViewHolder> batch = new ArrayList<>(pending);
            pending.clear();
            for (RecyclerView.ViewHolder item : batch) {
                View view = item.itemView;
                running.add(item);
                view.animate().alpha(1f).translationY(0f).setDuration(getAddDuration())
                        .setInterpolator(new DecelerateInterpolator(1.5f))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationStart(Animator animation) {
                                dispatchAddStarting(item);
                            }
                            @Override public void onAnimationCancel(Animator animation) {
                                // A cancel restores the resting state; onAnimationEnd follows and
                                // does the dispatch.
                                reset(view);
                            }
                            @Override public void onAnimationEnd(Animator animation) {
                                // Clears the listener so a later animate() on the recycled view
                                // does not fire it again.
                                view.animate().setListener(null);
                                reset(view);
                                // remove returns false once endAnimations has cleared running,
                                // which prevents a second finish report.
                                if (running.remove(item)) dispatchAddFinished(item);
                                if (!isRunning()) dispatchAnimationsFinished();
                            }
                        }).start();
            }
        }

        @Override public void endAnimation(RecyclerView.ViewHolder holder) {
            holder.itemView.animate().cancel();
            // Only a still-pending holder is reported here; a running one is reported from its own
            // end listener.
            if (pending.remove(holder)) {
                reset(holder.itemView);
                dispatchAddFinished(holder);
            }
            if (!isRunning()) dispatchAnimationsFinished();
        }

        @Override public void endAnimations() {
            // Iterates over a copy, because dispatching can trigger calls that touch the list.
            for (RecyclerView.ViewHolder item : new ArrayList<>(pending)) {
                reset(item.itemView);
                dispatchAddFinished(item);
            }
            pending.clear();
            for (RecyclerView.ViewHolder item : new ArrayList<>(running)) {
                // Cancels the remaining add animations before the list is emptied.
                item.itemView.animate().cancel();
            }
            running.clear();
            dispatchAnimationsFinished();
        }

        @Override public boolean isRunning() {
            // Busy while any add is waiting or animating.
            return !pending.isEmpty() || !running.isEmpty();
        }

        private static void reset(View view) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
        }
    }

}
