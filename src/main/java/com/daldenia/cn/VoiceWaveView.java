package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

/**
 * Voice-message waveform.
 *
 * The envelope comes from {@link #setSeed(String, int)}: a deterministic pseudo-random
 * draw keyed on the seed string, so the same seed always yields the same shape.
 *
 * Three presentations, all drawn as rounded bars with gaps:
 *   - idle: rest colour, or active colour when solid;
 *   - loading: bars pulse in height with a travelling sine;
 *   - playing: bars up to the progress point take the active colour and the bars
 *     near the playhead lift slightly.
 * Motion runs only while loading or playing and honours the platform animation setting.
 */
final class VoiceWaveView extends View {

    static final int IDLE = 0;
    static final int LOADING = 1;
    static final int PLAYING = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final int activeColor;
    private final int restColor;
    private final int mutedColor;
    private float[] heights = new float[0];
    private int mode = IDLE;
    private float progress;
    private float phase;
    private boolean solid;
    private boolean muted;
    private ValueAnimator ticker;

    VoiceWaveView(Context context, int barCount) {
        super(context);
        activeColor = ContextCompat.getColor(context, R.color.brand_green);
        // The rest colour is the active colour moved 62% toward the card surface.
        restColor = blend(activeColor, ContextCompat.getColor(context, R.color.card_surface), 0.62f);
        mutedColor = ContextCompat.getColor(context, R.color.text_hint);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setSeed("", barCount);
    }

    /** Redraw the waveform from a fixed seed; the same seed always draws the same shape. */
    void setSeed(String seed, int barCount) {
        // At least one bar even for a zero or negative count, so the envelope below never divides
        // by zero.
        heights = new float[Math.max(1, barCount)];
        int count = heights.length;
        // Spreads the 32-bit hash over the 64-bit state before the first step. Long overflow
        // wraps, so the result is still deterministic. A null seed takes a fixed 17, so it too
        // draws one stable shape.
        long state = (seed == null ? 17 : seed.hashCode()) * 2654435761L + 7;
        for (int index = 0; index < count; index++) {
            // Linear congruential step.
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Arch that peaks mid-row; the +0.5 keeps the end bars above zero. For 4 bars: about
            // 0.38, 0.92, 0.92, 0.38.
            float envelope = (float) Math.sin((index + 0.5f) * Math.PI / count);
            // Takes 16 bits from above bit 33 and scales them to 0..1. The low bits of this
            // generator repeat with short periods.
            float random = ((state >>> 33) & 0xFFFFL) / 65535f;
            // 0.3..1 keeps the quietest bar well above a dot: short clips stay legible.
            heights[index] = 0.3f + 0.7f * Math.max(0.12f, envelope * 0.55f + random * 0.45f);
        }
        invalidate();
    }

    void setSolid(boolean played) {
        solid = played;
        invalidate();
    }

    void setMuted(boolean on) {
        muted = on;
        invalidate();
    }

    /** Switch presentation; the ticker runs only where it has something to animate. */
    void setMode(int value) {
        if (mode == value) return;
        mode = value;
        // Leaving PLAYING resets progress, so the next playback starts filling from the left.
        if (mode != PLAYING) progress = 0f;
        updateTicker();
        invalidate();
    }

    void setProgress(float value) {
        progress = Math.max(0f, Math.min(1f, value));
        // While the ticker runs, its next frame redraws anyway.
        if (!isTicking()) invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the ticker, so reattaching has to restart it if the mode is still
        // live.
        updateTicker();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite animator from invalidating a view that is off screen.
        if (ticker != null) ticker.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = heights.length;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing to draw without bars or before layout.
        if (count == 0 || width <= 0 || height <= 0) return;
        // Example: 200 px wide with 20 bars gives a slot of 10. At a height of 40, barWidth is
        // min(5, 7.2) = 5, and never below 2.
        float slot = width / (float) count;
        // Natural bar-and-gap: thin bars instead of solid filled slots.
        float barWidth = Math.max(2f, Math.min(slot * 0.5f, height * 0.18f));
        // A radius of half the width makes both bar ends full semicircles.
        float radius = barWidth / 2f;
        float midline = getPaddingTop() + height / 2f;
        for (int index = 0; index < count; index++) {
            float amount = heights[index];
            // The bar midpoint as a 0..1 fraction, in the same units as progress.
            float center = (index + 0.5f) / count;
            int base = muted ? mutedColor : (solid ? activeColor : restColor);
            int color;
            if (mode == LOADING) {
                // Scales height by 0.35..1. Each bar is offset 0.42 rad from its neighbour, so the
                // pulse travels along the row.
                amount *= 0.35f + 0.65f * (float) Math.abs(Math.sin(phase + index * 0.42f));
                color = muted ? base : activeColor;
            } else if (mode == PLAYING) {
                // Bars whose centre the playhead has passed count as played. A muted played bar is
                // the muted colour moved 25% toward black.
                color = center <= progress
                        ? (muted ? blend(mutedColor, 0xFF000000, 0.25f) : activeColor) : base;
                // Kick the playhead bar upward and let it settle back over a few bars.
                float distance = Math.abs(center - progress) * count;
                if (distance < 3f) {
                    amount *= 1f + 0.25f * (1f - distance / 3f) * Math.abs((float) Math.sin(phase * 2f + index));
                    amount = Math.min(1f, amount);
                }
            } else {
                color = base;
            }
            // Never shorter than its width, so the lowest bar still draws as a round dot.
            float barHeight = Math.max(barWidth, amount * height);
            // Centres the bar in its slot.
            float left = getPaddingLeft() + index * slot + (slot - barWidth) / 2f;
            bar.set(left, midline - barHeight / 2f, left + barWidth, midline + barHeight / 2f);
            paint.setColor(color);
            canvas.drawRoundRect(bar, radius, radius, paint);
        }
    }

    private boolean isTicking() {
        return ticker != null && ticker.isRunning();
    }

    private void updateTicker() {
        boolean live = mode == LOADING || mode == PLAYING;
        // Not live, detached, or animations disabled: the bars are drawn static.
        if (!live || !isAttachedToWindow() || !animationsEnabled()) {
            if (ticker != null) {
                ticker.cancel();
                // Reset the animation phase.
                phase = 0f;
            }
            return;
        }
        // Created once and reused across mode changes.
        if (ticker == null) {
            // One full 0..2π turn every 1200 ms. Every sine of phase repeats over 2π, so the loop
            // wraps without a jump.
            ticker = ValueAnimator.ofFloat(0f, 6.2831855f);
            ticker.setDuration(1200L);
            ticker.setRepeatCount(ValueAnimator.INFINITE);
            ticker.setInterpolator(new LinearInterpolator());
            ticker.addUpdateListener(a -> {
                phase = (Float) a.getAnimatedValue();
                invalidate();
            });
        }
        // Starting an animator that is already started would restart it at phase 0.
        if (!ticker.isStarted()) ticker.start();
    }

    static boolean animationsEnabled() {
        // ValueAnimator.areAnimatorsEnabled exists only from API 26. Older releases are treated as
        // enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return ValueAnimator.areAnimatorsEnabled();
    }

    /** Linear channel blend from aColor toward bColor; the result is fully opaque. */
    static int blend(int aColor, int bColor, float towardB) {
        // Alpha is ignored. Example: channel 0 toward 255 at 0.62 gives round(158.1) = 158.
        float towardA = 1f - towardB;
        return Color.argb(255,
                Math.round(Color.red(aColor) * towardA + Color.red(bColor) * towardB),
                Math.round(Color.green(aColor) * towardA + Color.green(bColor) * towardB),
                Math.round(Color.blue(aColor) * towardA + Color.blue(bColor) * towardB));
    }

    /** Play/pause disc: a filled circle with a centred glyph. */
    static final class PlayButton extends View {
        private final Paint fill;
        private final Paint glyph;
        private final Path triangle = new Path();
        private final RectF pause = new RectF();
        private boolean playing;

        PlayButton(Context context, boolean primary) {
            super(context);
            fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(ContextCompat.getColor(context,
                    primary ? R.color.brand_green : R.color.brand_green_soft));
            glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
            glyph.setColor(ContextCompat.getColor(context,
                    primary ? R.color.onBrand : R.color.brand_green_deep));
            // TalkBack announces the action, not the glyph.
            setClickable(true);
            setFocusable(true);
            setContentDescription(context.getString(R.string.voice_play));
        }

        void setPlaying(boolean value) {
            // Unchanged state skips the string lookup and the redraw.
            if (playing == value) return;
            playing = value;
            // The description names the action a tap performs next.
            setContentDescription(getContext().getString(
                    playing ? R.string.voice_pause : R.string.voice_play));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Sized by the shorter side so the disc fits inside a non-square view.
            float size = Math.min(getWidth(), getHeight());
            if (size <= 0) return; // before layout: no degenerate geometry
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            canvas.drawCircle(centerX, centerY, size / 2f, fill);
            // Glyph geometry is in 1/34 of the diameter. On a 34 px disc the pause bars are 3.4
            // wide, 11 tall and 5.2 apart.
            float unit = size / 34f;
            if (playing) {
                float stroke = unit * 3.4f;
                float gap = unit * 2.6f;
                float radius = stroke / 2f;
                pause.set(centerX - gap - stroke, centerY - unit * 5.5f,
                        centerX - gap, centerY + unit * 5.5f);
                canvas.drawRoundRect(pause, radius, radius, glyph);
                pause.set(centerX + gap, centerY - unit * 5.5f,
                        centerX + gap + stroke, centerY + unit * 5.5f);
                canvas.drawRoundRect(pause, radius, radius, glyph);
            } else {
                triangle.reset();
                // The triangle spans -3.4 to +6.6 units, so the tip sits further from centre than
                // the base.
                triangle.moveTo(centerX - unit * 3.4f, centerY - unit * 6.2f);
                triangle.lineTo(centerX + unit * 6.6f, centerY);
                triangle.lineTo(centerX - unit * 3.4f, centerY + unit * 6.2f);
                triangle.close();
                canvas.drawPath(triangle, glyph);
            }
        }
    }
}
