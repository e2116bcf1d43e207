/*
 * Draws a sitting or running cat through BubbleCatPainter and schedules a new frame after each
 * draw while attached and animations are on. onDraw fits the pose's box into the view, centered
 * horizontally and bottom-aligned. Seconds since creation then drive breathing, tail, waving,
 * stride and nodding. Blink timing is the only state kept from frame to frame. setRunMode and
 * setSparkle change the running pose's gait and star overlay.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Random;

/** 重置卡用的猫动画。 */
final class ResetCatView extends View {
    static final int SIT = 0;
    static final int RUN = 1;

    /**
     * Gait values for setRunMode; RUN_STAND is the default, with no bob and straight legs.
     */
    static final int RUN_TROT = 1;
    static final int RUN_FLY = 0;
    static final int RUN_STAND = 2;

    private static final float STRIDE_HZ = 4.4f;
    /**
     * Pose bounds in painter units: x and y offsets, then width and height.
     */
    private static final float[] SIT_BOX = {0f, 3.5f, 48f, 52f};
    private static final float[] RUN_BOX = {-6.4f, 0f, 61.9f, 54.2f};

    private final BubbleCatPainter cat;
    private final int pose;
    /**
     * A fixed seed gives each instance the same sequence of blink gaps.
     */
    private final Random random = new Random(20261011L);

    private final long startAt = SystemClock.uptimeMillis();
    private long blinkAt = -1L;
    /**
     * The first blink comes 1.5 s after creation.
     */
    private long nextBlinkAt = startAt + 1500L;
    private boolean attached;
    private boolean animate = true;
    private int runMode = RUN_STAND;
    private float sparkle = -1f;

    ResetCatView(Context context, int pose) {
        super(context);
        this.pose = pose;
        cat = new BubbleCatPainter(
                ContextCompat.getColor(context, pose == SIT ? R.color.mascot_outline : R.color.usage_cat_outline),
                ContextCompat.getColor(context, pose == SIT ? R.color.mascot_face : R.color.usage_cat_face),
                ContextCompat.getColor(context, R.color.mascot_blush),
                ContextCompat.getColor(context, R.color.brand_green));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** 切换步态并立即重绘。 */
    void setRunMode(int mode) {
        runMode = mode;
        invalidate();
    }

    /** 设置星星进度；不在 0 到 1 之间时不画星星。 */
    void setSparkle(float value) {
        sparkle = value;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Below API 26 animations are assumed enabled; when disabled, time stays 0 and no further
        // frames are posted.
        animate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        long now = SystemClock.uptimeMillis();
        float time = animate ? (now - startAt) / 1000f : 0f;
        float[] box = pose == SIT ? SIT_BOX : RUN_BOX;
        // Uniform scale that fits the whole box. Example: a 96x96 view with the sitting box
        // (48x52) gives scale about 1.846, and the drawing is about 88.6 wide, about 3.7 in from
        // each side.
        float scale = Math.min(width / box[2], height / box[3]);
        int saved = canvas.save();
        canvas.translate((width - box[2] * scale) / 2f, height - box[3] * scale);
        canvas.scale(scale, scale);
        canvas.translate(-box[0], -box[1]);
        // Scale and screen density reach the painter before any shape is drawn.
        cat.lockStroke(scale, getResources().getDisplayMetrics().density);

        if (pose == SIT) {
            drawSitting(canvas, time, now);
        } else {
            drawRunning(canvas, time);
        }
        canvas.restoreToCount(saved);
        // Needing attached stops the frame loop once the view leaves the window.
        if (animate && attached) postInvalidateOnAnimation();
    }

    private void drawSitting(Canvas canvas, float time, long now) {
        float breathe = animate ? (float) Math.sin(2f * Math.PI * time / 3.4) : 0f;
        float tailWag = animate ? (float) Math.sin(2f * Math.PI * time / 2.8) : 0f;
        // Each 3 s wave cycle is offset by 1.6 s, and the cat waves during its first 1.2 s; eyes
        // stay open while waving.
        float waveTime = (time + 1.6f) % 3f;
        boolean wave = animate && waveTime < 1.2f;

        // Back-to-front order: shadow, tail, body, feet, then head and arm on top.
        cat.drawShadow(canvas, 23f, 52.8f, 14f, 1.7f, 0.08f);
        cat.drawSitTail(canvas, tailWag);
        cat.drawSitBody(canvas, breathe);
        cat.drawSitFeet(canvas);

        canvas.save();
        // The head shifts against the breathing at 0.55 of its amplitude.
        canvas.translate(0f, breathe * -0.55f);
        float openness = wave ? 1f : eyeOpenness(now);
        cat.drawHead(canvas, 0f, openness, wave, 0.35f, 0f, 0f);
        canvas.restore();

        float waveAngle = wave
                ? 13f * (float) Math.sin(2f * Math.PI * waveTime * 2.5f) : 0f;
        canvas.save();
        canvas.rotate(waveAngle, 31.4f, 40f);
        cat.drawArm(canvas, 31.4f, 40f, 41.2f, 20.2f);
        canvas.restore();
    }

    private void drawRunning(Canvas canvas, float time) {
        double phase = 2d * Math.PI * STRIDE_HZ * time;
        boolean trot = animate && runMode == RUN_TROT;
        // Flying needs no animation flag, so its static pose still shows when animations are off;
        // trotting falls back to standing.
        boolean fly = runMode == RUN_FLY;
        // The body bobs up to 1.4 units, twice per stride because of the absolute value.
        float bob = trot ? -1.4f * (float) Math.abs(Math.sin(phase)) : 0f;

        // 飞行期离地，只有支撑步和站立保留接触阴影。
        if (!fly) {
            // The shadow widens slightly with the bob.
            cat.drawShadow(canvas, 20f, 52.1f, 17f * (1f + 0.03f * bob), 1.6f, 0.10f);
        }
        canvas.save();
        canvas.translate(0f, bob);

        float tail = trot ? 3f * (float) Math.sin(phase * 0.5f)
                : fly ? -3f : animate ? 1.6f * (float) Math.sin(time * 2.6) : 0f;
        cat.drawRunTail(canvas, tail);
        // Legs flagged 0 in leg[4] are drawn behind the body; those flagged 1 are drawn after it,
        // in front.
        for (float[] leg : BubbleCatPainter.RUN_LEGS) {
            if (leg[4] == 0f) drawLeg(canvas, leg, phase, trot, fly);
        }
        cat.drawRunBody(canvas);
        for (float[] leg : BubbleCatPainter.RUN_LEGS) {
            if (leg[4] == 1f) drawLeg(canvas, leg, phase, trot, fly);
        }
        canvas.restore();

        // 头比身体晚一拍点头。
        float nod = trot ? 4f + 2.4f * (float) Math.sin(phase * 2 - 0.8)
                : fly ? -6f : animate ? 2f * (float) Math.sin(time * 3f) : 0f;
        canvas.save();
        canvas.translate(10f, -2.4f + bob * 1.15f);
        canvas.rotate(nod, 23f, 37f);
        cat.drawHead(canvas, 2.4f, 1f, !fly, 0.35f, 0f, 0f);
        canvas.restore();

        if (sparkle >= 0f && sparkle <= 1f) {
            // The second and third stars lag by 0.15 and 0.28 of progress, so they appear one
            // after another.
            cat.drawStar(canvas, 44f, 4f, sparkle);
            cat.drawStar(canvas, 16f, 5f, sparkle - 0.15f);
            cat.drawStar(canvas, 51.5f, 22f, sparkle - 0.28f);
        }
    }

    private void drawLeg(Canvas canvas, float[] leg, double phase, boolean trot, boolean fly) {
        // Trotting swings each leg 28 degrees, phase-shifted by leg[2] half-cycles; flying splays
        // legs to 34 degrees, with direction chosen by leg[3].
        float angle = trot ? 28f * (float) Math.sin(phase + leg[2] * Math.PI)
                : fly ? (leg[3] == 1f ? -34f : 34f) : 0f;
        cat.drawRunLeg(canvas, leg[0], leg[1], angle);
    }

    private float eyeOpenness(long now) {
        if (!animate) return 1f;
        // A blink starts once it is due, and the next one is scheduled 2.6 to 5.8 s later.
        if (blinkAt < 0 && now >= nextBlinkAt) {
            blinkAt = now;
            nextBlinkAt = now + 2600L + (long) (random.nextFloat() * 3200f);
        }
        if (blinkAt < 0) return 1f;
        // A blink lasts 150 ms; openness drops to its 0.08 floor at the midpoint, then reopens.
        float progress = (now - blinkAt) / 150f;
        if (progress >= 1f) {
            blinkAt = -1L;
            return 1f;
        }
        return Math.max(0.08f, 1f - (float) Math.sin(progress * Math.PI));
    }
}
