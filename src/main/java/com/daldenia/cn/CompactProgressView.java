/*
 * A compaction progress panel with a title showing the turn count, a percentage status, a thin
 * bar, and three step labels. update makes it visible, records the stage and starts a per-frame
 * tick. Each tick turns the stage and the time spent in it into an eased target, and the bar only
 * ever moves forward. finish plays a fill-to-100% and fade, or a shorter path when animations are
 * off, and hideNow resets every field and runs onHidden. The global animator duration scale
 * decides between the animated and the static behaviour.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/** 整理前情提要的进度面板。 */
final class CompactProgressView extends LinearLayout {
    private final TextView title;
    private final TextView status;
    private final Bar bar;
    private final TextView[] steps = new TextView[3];
    private final int ink;
    private final int muted;
    Runnable onHidden;
    private int count;
    /**
     * The fraction currently displayed, 0 to 1. It is the floor that ticks never go below.
     */
    private float shown;
    private String stage = "";
    /**
     * Time the current stage began. Eased progress is measured from here.
     */
    private long stageStartedAt;
    /**
     * True while the frame loop is scheduled, so that update starts at most one loop.
     */
    private boolean running;
    /**
     * Set between finish and hide. While set, shown() reports false and update restarts the panel.
     */
    private boolean finishing;
    private final Runnable tick = this::onTick;
    private final Runnable hideLater = this::hideNow;
    private ValueAnimator fillAnimator;

    CompactProgressView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.chat_input_bar));
        int side = UiKit.dp(context, 16);
        setPadding(side, UiKit.dp(context, 10), side, UiKit.dp(context, 8));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(true);
        ink = ContextCompat.getColor(context, R.color.text_primary);
        muted = ContextCompat.getColor(context, R.color.text_secondary);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        title = text(context, "整理前情提要", 13.5f, ink, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        status = text(context, "", 12.5f, muted, false);
        status.setFontFeatureSettings("tnum");
        top.addView(status);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bar = new Bar(context, ContextCompat.getColor(context, R.color.icon_primary));
        LayoutParams barLp = new LayoutParams(-1, UiKit.dp(context, 4));
        barLp.topMargin = UiKit.dp(context, 8);
        addView(bar, barLp);

        LinearLayout sequence = new LinearLayout(context);
        sequence.setOrientation(HORIZONTAL);
        sequence.setGravity(Gravity.CENTER_VERTICAL);
        String[] labels = {"准备", "整理", "写入"};
        for (int index = 0; index < labels.length; index++) {
            if (index > 0) {
                View separator = new View(context);
                separator.setBackgroundColor(withAlpha(muted, 64));
                LinearLayout.LayoutParams separatorLp = new LinearLayout.LayoutParams(
                    UiKit.dp(context, 18),
                    Math.max(1, UiKit.dp(context, 1))
                );
                separatorLp.leftMargin = UiKit.dp(context, 6);
                separatorLp.rightMargin = UiKit.dp(context, 6);
                sequence.addView(separator, separatorLp);
            }
            steps[index] = text(context, labels[index], 11.5f, muted, false);
            sequence.addView(steps[index]);
        }
        LayoutParams sequenceLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sequenceLp.topMargin = UiKit.dp(context, 6);
        addView(sequence, sequenceLp);
        setVisibility(GONE);
    }

    /**
     * A fixed 64 dp, independent of the measured content.
     */
    static int heightPx(Context context) {
        return UiKit.dp(context, 64);
    }

    boolean shown() {
        return getVisibility() == VISIBLE && !finishing;
    }

    void update(int turns, String nextStage) {
        // A new update during the finish animation cancels the fill, the fade and the delayed
        // hide, then starts again from zero.
        if (finishing) {
            animate().cancel();
            if (fillAnimator != null) fillAnimator.cancel();
            removeCallbacks(hideLater);
            setAlpha(1);
            shown = 0;
            stage = "";
            finishing = false;
        }
        boolean firstShow = getVisibility() != VISIBLE;
        if (firstShow) {
            shown = 0;
            stage = "";
            setAlpha(1);
            setVisibility(VISIBLE);
        }
        // The count only grows while the panel is shown; hideNow resets it.
        count = Math.max(count, turns);
        // The stage timer restarts only when the stage changes, so repeated updates for the same
        // stage keep their elapsed time.
        if (!nextStage.equals(stage)) {
            stage = nextStage;
            stageStartedAt = System.currentTimeMillis();
        }
        title.setText(count > 0 ? "整理前情提要 · " + count + " 条" : "整理前情提要");
        // Any unknown stage falls back to step 0. Earlier steps stay in the ink color, and only
        // the active step is bold.
        int activeStep = CompactLock.STAGE_WRITING.equals(stage) ? 2
            : CompactLock.STAGE_COMPACTING.equals(stage) ? 1 : 0;
        for (int index = 0; index < steps.length; index++) {
            steps[index].setTextColor(index <= activeStep ? ink : muted);
            steps[index].setTypeface(Typeface.DEFAULT, index == activeStep ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (!running) {
            running = true;
            postOnAnimation(tick);
        }
    }

    void finish(boolean animated) {
        running = false;
        removeCallbacks(tick);
        if (getVisibility() != VISIBLE) return;
        finishing = true;
        // With motion on, the bar fills from its current value to 1 in 320 ms, and the fade begins
        // 700 ms in and lasts 220 ms. With motion off, it jumps to 100% and hides after 600 ms.
        // The non-animated path only fades out over 180 ms.
        if (animated && motionOn()) {
            ValueAnimator animator = fillAnimator = ValueAnimator.ofFloat(shown, 1);
            animator.setDuration(320);
            animator.setInterpolator(new DecelerateInterpolator(1.5f));
            animator.addUpdateListener(animation -> setProgress((Float) animation.getAnimatedValue(), "完成"));
            animator.start();
            animate().alpha(0f).setStartDelay(700).setDuration(220)
                .withEndAction(this::hideNow).start();
        } else if (animated) {
            setProgress(1, "完成");
            postDelayed(hideLater, 600);
        } else {
            animate().alpha(0f).setStartDelay(0).setDuration(180)
                .withEndAction(this::hideNow).start();
        }
    }

    void hideNow() {
        running = false;
        finishing = false;
        removeCallbacks(tick);
        animate().cancel();
        setVisibility(GONE);
        setAlpha(1);
        shown = 0;
        count = 0;
        stage = "";
        // The parent is asked to lay out again so the space the panel took collapses.
        if (getParent() instanceof View) ((View) getParent()).requestLayout();
        if (onHidden != null) onHidden.run();
    }

    /** 按当前阶段和已用时间估算进度，进度只增不减。 */
    private void onTick() {
        if (!running) return;
        long elapsed = System.currentTimeMillis() - stageStartedAt;
        boolean motion = motionOn();
        float target;
        String label;
        if (CompactLock.STAGE_WRITING.equals(stage)) {
            // Writing moves from 0.92 toward 0.98. After 1200 ms the ease is about 0.90, so the
            // bar shows about 0.974.
            target = motion ? (0.92f + 0.06f * ease(elapsed, 1_200)) : 0.95f;
            label = "写入";
        } else if (CompactLock.STAGE_COMPACTING.equals(stage)) {
            // The expected compaction time is 4 s plus 120 ms per turn, clamped to 6 to 60 s. 50
            // turns give 10 s, and 10 turns give 5.2 s, raised to 6 s.
            long expected = Math.max(6_000, Math.min(60_000, 4_000 + 120L * count));
            // Compaction spans 0.12 to 0.88; preparing spans 0 to 0.12.
            target = motion ? (0.12f + 0.76f * ease(elapsed, expected)) : 0.5f;
            label = "整理中";
        } else {
            target = motion ? (0.12f * ease(elapsed, 1_500)) : 0.06f;
            label = "准备";
        }
        // Taking the max keeps the bar monotonic, even when a stage change would give a lower
        // target.
        setProgress(Math.max(shown, target), label);
        // With animations off, one static value is shown and the loop stops until the next update.
        if (motion) postOnAnimation(tick);
        else running = false;
    }

    private static float ease(long elapsed, long expected) {
        // The curve approaches 1 and reaches about 0.90 when elapsed equals expected. The max of 1
        // prevents division by zero.
        return (float) (1 - Math.exp(-2.3 * elapsed / Math.max(1, expected)));
    }

    private void setProgress(float progress, String label) {
        shown = Math.max(0, Math.min(1, progress));
        bar.setValue(shown);
        int percent = Math.round(shown * 100);
        status.setText(label + " " + percent + "%");
        setContentDescription("正在整理前情提要，" + label + "，" + percent + "%");
    }

    private boolean motionOn() {
        // An animator scale of 0 means animations are off; the default of 1 applies when the
        // setting is absent.
        return Settings.Global.getFloat(
            getContext().getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1
        ) != 0;
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the frame loop so it does not keep posting after detach.
        running = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    private static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte: 64 is about 25% and 38 about 15% opacity.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private float value;

        Bar(Context context, int color) {
            super(context);
            track.setColor(withAlpha(color, 38));
            fill.setColor(color);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setValue(float nextValue) {
            // An unchanged value skips the redraw.
            if (nextValue == value) return;
            value = nextValue;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float radius = getHeight() / 2f;
            box.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(box, radius, radius, track);
            if (value <= 0) return;
            // The fill is never narrower than the bar's height, so a small value still draws a
            // round cap instead of a thin sliver.
            float endpoint = Math.max(getHeight(), getWidth() * value);
            box.set(0, 0, endpoint, getHeight());
            canvas.drawRoundRect(box, radius, radius, fill);
        }
    }
}
