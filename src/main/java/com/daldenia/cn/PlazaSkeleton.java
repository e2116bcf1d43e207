/*
 * Draws a loading placeholder of rounded cards, either stacked rows or a grid, each holding grey
 * blocks with a translucent band swept across them. onMeasure derives the height from the card
 * count and layout, onSizeChanged builds a gradient 40% of the view wide, and onDraw shifts that
 * gradient by the animated phase before painting every card. The animator exists only between
 * attach and detach, and only when the system animator duration scale is non-zero. The sweep is
 * drawn only while the animator exists, and visibility changes pause or resume it.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * 页面初载的骨架占位：列表或网格形状的卡片，占位块上扫过一道高光。
 *
 * <p>只用 {@code card_surface} / {@code line_soft} 两档颜色。
 * 动画比例为 0 时 {@link ValueAnimator} 不启动，只画静止的块。
 */
final class PlazaSkeleton extends View {

    private static final int LIST = 0;
    private static final int GRID = 1;

    private final int kind;
    /**
     * Number of cards, clamped to at least 1 in the constructor; in grid mode it is the total card
     * count, laid out columns per row.
     */
    private final int count;
    private final int columns;

    private final Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint block = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();

    private LinearGradient gradient;
    private ValueAnimator animator;
    /**
     * Sweep position from 0 to 1, written by the animator's update listener and read in onDraw.
     */
    private float phase;

    private PlazaSkeleton(Context context, int kind, int count, int columns) {
        super(context);
        this.kind = kind;
        this.count = Math.max(1, count);
        this.columns = Math.max(1, columns);
        this.card.setColor(ContextCompat.getColor(context, R.color.card_surface));
        this.block.setColor(ContextCompat.getColor(context, R.color.line_soft));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static View list(Context context, int rows) {
        return new PlazaSkeleton(context, LIST, rows, 1);
    }

    /**
     * pairs is the total number of cards, not rows; rows come from dividing by columns and
     * rounding up.
     */
    static View grid(Context context, int pairs, int columns) {
        return new PlazaSkeleton(context, GRID, pairs, columns);
    }

    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height;
        if (kind == LIST) {
            // Each list card is 76dp tall with a 10dp gap between cards, so 3 rows give 76*3 +
            // 10*2 = 248dp; drawList steps by 86dp to match.
            height = dp(76f) * count + dp(10f) * (count - 1);
        } else {
            final int cols = columns;
            // Ceiling division: 5 cards in 2 columns give (5 + 1) / 2 = 3 rows.
            final int rows = (count + cols - 1) / cols;
            // Width minus the 12dp gaps between columns, split evenly; drawGrid uses the same
            // formula, so measured and drawn cards line up.
            final int cardWidth = (width - dp(12f) * (cols - 1)) / cols;
            // 方形图标区 + 下方两行文字。
            final int cardHeight = cardWidth + dp(52f);
            height = cardHeight * rows + dp(12f) * (rows - 1);
        }
        setMeasuredDimension(width, Math.max(0, height));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Masking off the alpha byte leaves the card colour fully transparent; the middle stop
        // adds alpha 0x99 back, so the band fades in and out of a semi-opaque card tone.
        final int base = ContextCompat.getColor(getContext(), R.color.card_surface) & 0x00FFFFFF;
        // The band spans 40% of the view width; Math.max keeps it at least 1px so a zero width
        // still gives a valid gradient.
        gradient = new LinearGradient(
            0f, 0f, Math.max(1f, w * 0.4f), 0f,
            new int[] { base, 0x99000000 | base, base },
            null,
            Shader.TileMode.CLAMP
        );
        shine.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        if (width == 0) {
            return;
        }
        // 高光从左侧画面外平移到右边缘。
        if (gradient != null) {
            // At phase 0 the band covers -0.4w to 0, fully left of the view; at phase 1 it is
            // shifted by 1.4w to cover w to 1.4w, just past the right edge.
            matrix.setTranslate(-width * 0.4f + phase * width * 1.4f, 0f);
            gradient.setLocalMatrix(matrix);
        }

        if (kind == LIST) {
            drawList(canvas, width);
        } else {
            drawGrid(canvas);
        }
    }

    private void drawList(Canvas canvas, int width) {
        final int pad = dp(14f);
        final int step = dp(86f);
        float top = 0f;
        for (int index = 0; index < count; index++) {
            // rect is shared with placeholder, so the card is drawn before any block overwrites
            // it.
            rect.set(0f, top, width, top + dp(76f));
            canvas.drawRoundRect(rect, dp(16f), dp(16f), card);
            // 头像
            placeholder(canvas, pad, top + pad, dp(62f), top + dp(62f), dp(24f));
            // 标题（长）
            placeholder(canvas, dp(76f), top + dp(18f), width * 0.55f, top + dp(30f), dp(6f));
            // 摘要（短一截）
            placeholder(canvas, dp(76f), top + dp(42f), width - dp(20f), top + dp(52f), dp(5f));
            top += step;
        }
    }

    private void drawGrid(Canvas canvas) {
        final int cols = columns;
        final int gap = dp(12f);
        final int cardWidth = (getWidth() - gap * (cols - 1)) / cols;
        final int cardHeight = cardWidth + dp(52f);
        final int pad = dp(8f);
        for (int index = 0; index < count; index++) {
            final int column = index % cols;
            final int row = index / cols;
            final float left = column * (cardWidth + gap);
            final float top = row * (cardHeight + gap);
            rect.set(left, top, left + cardWidth, top + cardHeight);
            canvas.drawRoundRect(rect, dp(16f), dp(16f), card);
            // 图标方块居中
            placeholder(canvas, left + pad, top + pad, left + cardWidth - pad,
                top + cardWidth - pad, dp(12f));
            // 标题
            placeholder(canvas, left + dp(10f), top + cardWidth + dp(4f),
                left + cardWidth * 0.7f, top + cardWidth + dp(16f), dp(6f));
            // 副标题（短）
            placeholder(canvas, left + dp(10f), top + cardWidth + dp(24f),
                left + cardWidth * 0.45f, top + cardWidth + dp(34f), dp(5f));
        }
    }

    private void placeholder(Canvas canvas, float left, float top, float right, float bottom,
                             float radius) {
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, block);
        // The sweep is layered over each block only while an animator exists, so with animations
        // off or after detach the blocks stay flat.
        if (animator != null) {
            canvas.drawRoundRect(rect, radius, radius, shine);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 动画比例为 0 时不启动动画，只画静止的块。
        final float scale = Settings.Global.getFloat(
            getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        if (scale == 0f) {
            return;
        }
        // A new animator is created on every attach; the listener stores the fraction and redraws,
        // repeating every 1200ms indefinitely.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(value -> {
            phase = (float) value.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Cancelling and dropping the animator stops updates from invalidating a detached
            // view, and placeholder stops drawing the sweep.
            animator.cancel();
        }
        animator = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // 不可见时暂停动画，重新可见时继续。
        if (animator == null) {
            return;
        }
        // isShown also checks ancestors, so hiding a parent pauses the sweep too.
        if (isShown()) {
            animator.resume();
        } else {
            animator.pause();
        }
    }
}
