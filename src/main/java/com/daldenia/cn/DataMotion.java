/*
 * Shared timings and helpers for animating changed data: counting a number between values,
 * recolouring a dot with a pulse, and fading in new or listed views. Each helper first checks
 * on(). When motion is off or there is nothing to animate, it applies the end state at once; the
 * fade-ins instead leave the view as it is. countTo keeps its running animator in a view tag so a
 * new count replaces the old one.
 */
package com.daldenia.cn;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.function.DoubleFunction;

final class DataMotion {
    static final int COUNT_MS = 600;
    static final int GROW_MS = 500;
    static final int SEGMENT_STEP_MS = 30;
    static final int CALENDAR_ROW_MS = 200;
    static final int PROGRESS_MS = 350;
    static final int UPTIME_STEP_MS = 12;
    static final int FILL_MS = 250;
    static final float PULSE_SCALE = 1.25f;
    static final int FADE_MS = 350;

    private static final ArgbEvaluator ARGB = new ArgbEvaluator();

    private DataMotion() {
    }

    /**
     * False for a null view, so every helper can accept a missing view; otherwise the app-wide
     * Motion setting decides.
     */
    static boolean on(View view) {
        return view != null && Motion.enabled(view.getContext());
    }

    static int blend(int from, int to, float fraction) {
        // The fraction is clamped first, so 1.4 yields to and -0.2 yields from.
        return ((Integer) ARGB.evaluate(Math.max(0f, Math.min(1f, fraction)), from, to)).intValue();
    }

    static void countTo(TextView view, double from, double to, int durationMs, DoubleFunction<String> format) {
        if (view == null) {
            return;
        }
        // Cancelling an animator already stored on the view stops an older count from overwriting
        // the new text; cancelling one that has finished does nothing.
        Object running = view.getTag(R.id.data_motion_animator);
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
        }
        // NaN endpoints would give NaN at every step, so they jump straight to the end text.
        if (!on(view) || from == to || Double.isNaN(from) || Double.isNaN(to)) {
            view.setText(format.apply(to));
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
            // Using the exact to value on the last frame avoids float drift; counting from 10 to
            // 20, t = 0.25 shows 12.5.
            double value = t >= 1f ? to : from + (to - from) * t;
            view.setText(format.apply(value));
        });
        view.setTag(R.id.data_motion_animator, animator);
        view.setText(format.apply(from));
        animator.start();
    }

    static void dotTo(View view, GradientDrawable bg, int from, int to) {
        if (view == null || bg == null) {
            return;
        }
        if (from == to || !on(view)) {
            bg.setColor(to);
            return;
        }
        bg.setColor(from);
        ValueAnimator recolor = ValueAnimator.ofFloat(0f, 1f);
        recolor.setDuration(FILL_MS);
        recolor.addUpdateListener(a ->
                bg.setColor(blend(from, to, (Float) a.getAnimatedValue())));
        recolor.start();
        // The pulse grows to 1.25x over 125 ms and shrinks back over 125 ms, so it ends together
        // with the 250 ms colour fade.
        view.animate().scaleX(PULSE_SCALE).scaleY(PULSE_SCALE).setDuration(FILL_MS / 2)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f)
                        .setDuration(FILL_MS / 2).start())
                .start();
    }

    static void insertIn(View view) {
        if (!on(view)) {
            return;
        }
        view.setAlpha(0f);
        view.setTranslationY(UiKit.dp(view.getContext(), 8));
        view.animate().alpha(1f).translationY(0f).setDuration(FILL_MS)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    static void rowsIn(android.view.ViewGroup list, int fromIndex, int stepMs) {
        if (!on(list)) {
            return;
        }
        for (int i = fromIndex; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.setAlpha(0f);
            // Each row waits stepMs / 4 longer than the previous one, in integer ms. With
            // CALENDAR_ROW_MS of 200, row fromIndex + 3 starts at 150 ms; a step below 4 gives no
            // stagger.
            row.animate().alpha(1f).setStartDelay((long) (i - fromIndex) * (stepMs / 4))
                    .setDuration(stepMs).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
