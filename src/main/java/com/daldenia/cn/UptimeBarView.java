/*
 * Draws a row of 48 rounded status bars from a JSON array of slots, where each slot's "s" value
 * picks the colour: 1 for ok, 2 for fail, anything else or a missing slot for empty. Each bind
 * works out the target colours, then, when DataMotion.on allows motion, runs one animator: a
 * staggered grow-in when there is no previous data, or a colour blend when some bar changed.
 * onDraw reads the revealTime and colorProgress that this animator updates. Taps, performClick and
 * D-pad keys all end in pick, which selects only ok or fail slots and reports them to the
 * listener.
 */
package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UptimeBarView extends View {

    interface OnSlotClick {
        void onClick(int slotIndex, JSONObject slot, float localX);
    }

    /**
     * Fixes the bar count and the size of both colour arrays; slot indexes past the end of the
     * JSON array read as null and draw as empty.
     */
    private static final int SLOTS = 48;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private JSONArray bars = new JSONArray();
    private int selected = -1;
    private OnSlotClick listener;
    private float downX;
    private float downY;
    private boolean moved;
    private ValueAnimator animator;
    private final int[] fromColors = new int[SLOTS];
    private final int[] toColors = new int[SLOTS];
    /**
     * -1 means no reveal is running and every bar is full height; a colorProgress of 1 means
     * toColors are drawn without blending.
     */
    private float revealTime = -1f;
    private float colorProgress = 1f;

    public UptimeBarView(Context context) {
        super(context);
        setFocusable(true);
        setClickable(true);
    }

    void bind(String modelName, JSONArray slots, OnSlotClick click) {
        bind(modelName, slots, null, click);
    }

    void bind(String modelName, JSONArray slots, JSONArray previous, OnSlotClick click) {
        // A null slots array becomes empty, so every index reads as null and all 48 bars draw
        // empty.
        bars = slots == null ? new JSONArray() : slots;
        listener = click;
        selected = -1;
        int ok = 0;
        int fail = 0;
        for (int i = 0; i < SLOTS; i++) {
            JSONObject slot = bars.optJSONObject(i);
            if (slot != null) {
                if (slot.optInt("s") == 1) ok++;
                if (slot.optInt("s") == 2) fail++;
            }
            toColors[i] = colorFor(slot);
            // With no previous data each from colour equals its to colour, so changed() is false
            // for that bind.
            fromColors[i] = previous == null ? toColors[i] : colorFor(previous.optJSONObject(i));
        }
        setContentDescription(getContext().getString(R.string.model_uptime_accessibility,
                modelName, ok, fail));
        // Only one animation runs at a time; the state reset just below puts the bars back at full
        // height with final colours before a new one may start.
        if (animator != null) {
            animator.cancel();
        }
        revealTime = -1f;
        colorProgress = 1f;
        if (DataMotion.on(this)) {
            if (previous == null) {
                // Staggered reveal: each bar starts 12ms after the previous one
                // and grows for 250ms, 814ms in total for all bars.
                revealTime = 0f;
                // 814 is the start of the last bar, 47 × 12 = 564ms, plus its 250ms grow.
                animator = ValueAnimator.ofFloat(0f, 814f).setDuration(814);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(value -> {
                    revealTime = (float) value.getAnimatedValue();
                    invalidate();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        revealTime = -1f;
                        invalidate();
                    }
                });
                animator.start();
            } else if (changed()) {
                colorProgress = 0f;
                animator = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
                animator.addUpdateListener(value -> {
                    colorProgress = (float) value.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            }
        }
        invalidate();
    }

    private boolean changed() {
        for (int i = 0; i < SLOTS; i++) if (fromColors[i] != toColors[i]) return true;
        return false;
    }

    private int colorFor(JSONObject slot) {
        int state = slot == null ? 0 : slot.optInt("s");
        return ContextCompat.getColor(getContext(),
                state == 1 ? R.color.uptimeOk : state == 2 ? R.color.uptimeFail : R.color.uptimeEmpty);
    }

    void clearSelection() {
        selected = -1;
        invalidate();
    }

    void select(int index) {
        selected = index;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float barWidth() {
        // Forty-seven 2dp gaps are taken from the width first; at 400px and density 2 that is (400
        // − 188) / 48 ≈ 4.42px per bar, and never below 0.
        return Math.max(0f, (getWidth() - dp(2f) * (SLOTS - 1)) / SLOTS);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        revealTime = -1f;
        colorProgress = 1f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = barWidth();
        float gap = dp(2f);
        float normalHeight = dp(26f);
        for (int i = 0; i < SLOTS; i++) {
            // Bar i grows from i × 12ms on; at revealTime 300, bar 10 is (300 − 120) / 250 = 0.72
            // revealed and bar 30 is clamped to 0.
            float reveal = revealTime < 0f ? 1f : Math.max(0f, Math.min(1f, (revealTime - i * 12f) / 250f));
            paint.setColor(colorProgress >= 1f
                    ? toColors[i]
                    : DataMotion.blend(fromColors[i], toColors[i], colorProgress));
            // Setting alpha after the colour replaces the colour's own alpha; while a bar is
            // selected the others dim to 115, and the reveal scales alpha too.
            paint.setAlpha(Math.round((selected < 0 || selected == i ? 255 : 115) * reveal));
            // Bars grow from 60% to 100% of their height, the selected bar is 12% taller, and
            // every bar stays centred vertically.
            float height = (selected == i ? normalHeight * 1.12f : normalHeight) * (0.6f + 0.4f * reveal);
            float top = (getHeight() - height) / 2f;
            rect.set(i * (width + gap), top, i * (width + gap) + width, top + height);
            canvas.drawRoundRect(rect, dp(2f), dp(2f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            moved = false;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Movement beyond 8dp on either axis turns the gesture into a drag, so the lift that
            // follows picks nothing.
            if (Math.abs(event.getX() - downX) > dp(8f) || Math.abs(event.getY() - downY) > dp(8f)) {
                moved = true;
            }
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
            // Calls the parent's performClick so that the override below, which picks the current
            // selection, does not run; a tap picks by position.
            super.performClick();
            // The slot is x divided by one bar plus one gap, clamped to 0 to 47, so a tap inside a
            // gap counts for the bar on its left.
            pick(Math.max(0, Math.min(SLOTS - 1, (int) (event.getX() / (barWidth() + dp(2f))))));
        }
        return true;
    }

    private void pick(int index) {
        JSONObject slot = bars.optJSONObject(index);
        // Empty slots cannot be selected; tapping one leaves the current selection as it was.
        if (slot == null || (slot.optInt("s") != 1 && slot.optInt("s") != 2)) {
            return;
        }
        selected = index;
        invalidate();
        if (listener != null) {
            // localX is the horizontal centre of the picked bar.
            listener.onClick(index, slot, index * (barWidth() + dp(2f)) + barWidth() / 2f);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // With no selection, a click picks the last slot, which counts only when that slot is ok
        // or fail.
        pick(selected < 0 ? SLOTS - 1 : selected);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // With no selection, Right starts the search at slot 0 and Left at slot 47; empty
            // slots are skipped, and at either end the selection stays put without wrapping.
            int index = selected < 0 ? (step > 0 ? -1 : SLOTS) : selected;
            while (true) {
                index += step;
                if (index < 0 || index >= SLOTS) {
                    return true;
                }
                JSONObject slot = bars.optJSONObject(index);
                if (slot != null && (slot.optInt("s") == 1 || slot.optInt("s") == 2)) {
                    pick(index);
                    return true;
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            pick(selected < 0 ? SLOTS - 1 : selected);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
