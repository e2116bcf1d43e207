package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

/**
 * The "character typing" indicator: three dots hopping one after another in a
 * repeating cycle, drawn in code so the colour follows the theme.
 *
 * <p>When the system has animations turned off, the dots are drawn at rest.
 * {@link #start} and {@link #stop} are the only motion on/off switches; callers
 * own them so the view never animates behind a hidden row.
 */
public final class TypingDotsView extends View {
    /**
     * One full hop cycle for all three dots, in milliseconds.
     */
    private static final long CYCLE_MS = 1200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Animator progress in [0, 1); it is reset to 0 on stop so a later start begins from the first
     * dot.
     */
    private float phase;
    /**
     * The colour's own alpha. onDraw overwrites the paint alpha every frame, so the per-dot fades
     * scale this value rather than a fixed 255.
     */
    private int baseAlpha = 255;

    public TypingDotsView(Context context) {
        this(context, null);
    }

    public TypingDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor(ContextCompat.getColor(context, R.color.text_secondary));
    }

    void setColor(int color) {
        paint.setColor(color);
        baseAlpha = Color.alpha(color);
        invalidate();
    }

    /** Start the repeating hop. Calling it again while running is a no-op. */
    void start() {
        if (animator != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            // Animations are off: draw the dots at rest.
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    void stop() {
        if (animator == null) {
            return;
        }
        animator.cancel();
        // Clearing the animator lets start() run again and makes onDraw take the at-rest branch.
        animator = null;
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Three dots spread across the content width; the leftover space is
        // split into the two gaps between them.
        float radius = Math.min(height * 0.20f, width / 10f);
        // Example: content 100 × 20 gives radius min(4, 10) = 4, and gap (100 − 24) / 2 = 38
        // between dots.
        float gap = (width - radius * 6f) / 2f;
        float baseline = getPaddingTop() + height - radius - height * 0.10f;

        // A null animator, after stop or with animations off, draws every dot flat at 80% of the
        // base alpha.
        boolean animating = animator != null;
        for (int index = 0; index < 3; index++) {
            // Each dot hops a fraction of a cycle behind the previous one.
            float local = (phase - 0.16f * index) % 1f;
            if (local < 0f) {
                local += 1f;
            }
            // A half-sine bump: rises and falls on the first half of the
            // phase, rests on the second.
            float rise = animating && local < 0.5f ? (float) Math.sin(local * 2f * Math.PI) : 0f;
            float cx = getPaddingLeft() + radius + index * (radius * 2f + gap);
            float cy = baseline - rise * height * 0.4f;
            // While moving, alpha runs from 45% of the base at rest to 100% at the top of the hop.
            paint.setAlpha(Math.round(baseAlpha * (animating ? 0.45f + 0.55f * rise : 0.8f)));
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
