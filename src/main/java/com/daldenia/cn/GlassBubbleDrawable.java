/*
 * Draws the frosted-glass layer of one chat bubble part: the shared blurred snapshot from
 * GlassBackdrop clipped to the bubble's shape, a translucent fill over it, and for glass styles a
 * sheen gradient and an inner stroke. When the side samples the backdrop, attaching to a window
 * looks up the GlassBackdrop and registers a pre-draw listener. Each pre-draw asks the backdrop to
 * validate itself, then compares its generation and the bubble-to-container matrix with the values
 * draw recorded last time, invalidating the host only if one differs. Because scrolling does not
 * invalidate a Drawable, this pairing of draw and pre-draw is what keeps the glass aligned;
 * dispose removes both listeners.
 */
package com.daldenia.cn;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 一块气泡的各部分（主体、尾巴、卡片）共用的毛玻璃底。
 *
 * <p>取样矩阵在每一帧画的时候，从气泡沿父亲往上一直拼到 {@link GlassBackdrop#host()}。
 *
 * <p>滚动和缩放不会触发 Drawable 的 invalidate，所以要靠 {@link ViewTreeObserver.OnPreDrawListener}
 * 去探测位置或底图变了没有；只有变了才叫宿主重画。
 */
final class GlassBubbleDrawable extends Drawable implements View.OnAttachStateChangeListener,
        ViewTreeObserver.OnPreDrawListener {

    /**
     * The part picks the shape: the body is a rounded rect with one bottom corner adjusted, the
     * tail is a curved triangle, and the card is a plain rounded rect.
     */
    static final int PART_BODY = 0;
    static final int PART_TAIL = 1;
    static final int PART_CARD = 2;

    /** 毛玻璃层的饱和度系数。 */
    private static final float SATURATION = 1.45f;

    /** 给模糊底图提饱和度的滤镜。 */
    private static final ColorFilter SATURATE;

    static {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(SATURATION);
        SATURATE = new ColorMatrixColorFilter(matrix);
    }

    private final View host;
    private final ChatBubbleStyle.Side side;
    private final boolean outgoing;
    private final int part;
    private final boolean night;
    private final float density;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path shape = new Path();
    private final Path stroke = new Path();
    private final RectF rect = new RectF();
    private final float[] radii = new float[8];

    /**
     * toBackdrop is filled at draw time and probe at pre-draw; drawnValues keeps toBackdrop's nine
     * values from the last draw so probeValues can be compared with them.
     */
    private final Matrix toBackdrop = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Matrix shaderMatrix = new Matrix();
    private final Matrix probe = new Matrix();
    private final float[] drawnValues = new float[9];
    private final float[] probeValues = new float[9];

    private BitmapShader shader;
    private Bitmap shaderBitmap;

    /** 气泡所在容器的共享背景；找不到时为 null。 */
    @Nullable
    private GlassBackdrop backdrop;
    /**
     * Set below any generation value, so a pre-draw before the first draw counts as dirty.
     */
    private int drawnGeneration = -1;
    private int sheenWidth = -1;
    private int sheenHeight = -1;
    private int sheenLeft;
    private int sheenTop;

    private ViewTreeObserver observer;
    private boolean disposed;

    GlassBubbleDrawable(View host, ChatBubbleStyle.Side side, boolean outgoing, int fillColor, int part) {
        this.host = host;
        this.side = side;
        this.outgoing = outgoing;
        this.part = part;
        this.density = host.getResources().getDisplayMetrics().density;
        this.night = ThemeSettings.isNight(host.getContext());

        // 气泡自己的那一层底色：不透明度少于 100 时露出的就是底下模糊过的背景。
        int alpha = Color.alpha(fillColor);
        // Keeps the RGB bits and replaces the alpha: an alpha of 255 at opacity 60 gives
        // round(153.0) = 153.
        int scaled = Math.round(alpha * side.opacity / 100f);
        fillPaint.setColor((fillColor & 0x00FFFFFF) | (scaled << 24));

        glassPaint.setColorFilter(SATURATE);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, density));
        strokePaint.setColor(night ? 0x2EFFFFFF : 0x66FFFFFF);

        // Only sampling sides register listeners; the others never get a backdrop, so draw skips
        // the glass layer.
        if (side.samplesBackdrop()) {
            host.addOnAttachStateChangeListener(this);
            // The attach callback does not fire for a view that is already attached, so it runs
            // here by hand.
            if (host.isAttachedToWindow()) onViewAttachedToWindow(host);
        }
    }

    /** 停用：移除挂载监听和预绘制监听。 */
    void dispose() {
        disposed = true;
        host.removeOnAttachStateChangeListener(this);
        removePreDraw();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        if (disposed) return;
        // Looked up on every attach, since the bubble may now sit under a different container.
        backdrop = GlassBackdrop.find(host);
        if (backdrop == null) return;
        // Dropping any earlier registration first keeps repeated attaches from adding the listener
        // twice.
        removePreDraw();
        observer = host.getViewTreeObserver();
        observer.addOnPreDrawListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        removePreDraw();
    }

    private void removePreDraw() {
        // A ViewTreeObserver that is no longer alive throws on use, so it is only touched while
        // alive.
        if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(this);
        observer = null;
    }

    @Override
    public boolean onPreDraw() {
        // Always returns true, so the frame is never cancelled.
        if (backdrop == null || disposed) return true;
        backdrop.checkSource();
        boolean dirty = backdrop.generation() != drawnGeneration;
        // The matrix is only checked while the generation is unchanged; if the chain to the
        // container is broken, no matrix change is reported.
        if (!dirty && mapToBackdrop(probe)) {
            probe.getValues(probeValues);
            // Exact float comparison: any change in scroll, position, translation or scale along
            // the chain marks the bubble dirty.
            for (int i = 0; i < 9 && !dirty; i++) {
                if (probeValues[i] != drawnValues[i]) dirty = true;
            }
        }
        if (dirty) host.invalidate();
        return true;
    }

    /**
     * 气泡坐标到背景容器坐标的映射，存进 {@code out}，返回这两个 View 是否连成父子链。
     *
     * <p>变换顺序和 View.draw 走的那条链一样：先视图自身矩阵，再 translate 到父级坐标，
     * 再扣掉父亲的滚动。
     */
    private boolean mapToBackdrop(Matrix out) {
        out.reset();
        View stop = backdrop == null ? null : backdrop.host();
        if (stop == null) return false;
        View node = host;
        // If stop is not an ancestor, the walk reaches a non-View parent and returns false.
        // Example: a bubble at (16, 40) in a list scrolled by 300 maps to (16, -260).
        while (node != stop) {
            Matrix matrix = node.getMatrix();
            if (!matrix.isIdentity()) out.postConcat(matrix);
            out.postTranslate(node.getLeft(), node.getTop());
            ViewParent parent = node.getParent();
            if (!(parent instanceof View)) return false;
            node = (View) parent;
            out.postTranslate(-node.getScrollX(), -node.getScrollY());
        }
        return true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        buildShape(bounds);

        GlassBackdrop glass = backdrop;
        if (glass != null && !disposed) {
            // The radius is given in full-resolution pixels; GlassBackdrop scales it down itself.
            int radius = Math.round(side.blurDp * density);
            Bitmap blurred = glass.blurred(radius);
            boolean mapped = mapToBackdrop(toBackdrop);
            // Recorded even when no bitmap came back, so pre-draw does not keep flagging a state
            // that was already drawn.
            drawnGeneration = glass.generation();
            if (mapped) toBackdrop.getValues(drawnValues);

            // Inversion fails for a singular matrix, such as a zero scale during an animation; the
            // glass layer is then skipped but the fill is still drawn.
            if (blurred != null && mapped && toBackdrop.invert(inverse)) {
                // After an invalidation blurred returns new bitmaps, so the shader is rebuilt only
                // when the bitmap object differs.
                if (shader == null || shaderBitmap != blurred) {
                    shader = new BitmapShader(blurred, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    shaderBitmap = blurred;
                    glassPaint.setShader(shader);
                }
                View source = glass.source();
                // Maps snapshot pixels to bubble coordinates: scale the small bitmap up to the
                // source size (1080 / 180 = 6), move it to the source's place in the container,
                // then apply the container-to-bubble inverse.
                shaderMatrix.setScale(source.getWidth() / (float) blurred.getWidth(),
                        source.getHeight() / (float) blurred.getHeight());
                shaderMatrix.postTranslate(source.getLeft(), source.getTop());
                shaderMatrix.postConcat(inverse);
                shader.setLocalMatrix(shaderMatrix);
                canvas.drawPath(shape, glassPaint);
            }
        }

        // The fill lies over the glass, so its alpha sets how much of the blur shows through.
        canvas.drawPath(shape, fillPaint);

        if (side.glass) {
            ensureSheen(bounds);
            canvas.drawPath(shape, sheenPaint);
            drawStroke(canvas, bounds);
        }
    }

    private void buildShape(Rect bounds) {
        shape.reset();
        rect.set(bounds);
        if (part == PART_TAIL) {
            // 尾巴是一条从顶铺到底的 quad 曲边三角。
            tailPath(shape, rect, 0f);
            return;
        }
        // Capped at half the shorter side so opposite corners cannot overlap: a 40px-tall bubble
        // with a 24px radius gets 20.
        float radius = Math.min(side.radiusDp * density,
                Math.min(rect.width(), rect.height()) / 2f);
        fillRadii(radius);
        shape.addRoundRect(rect, radii, Path.Direction.CW);
    }

    /** 填 8 个圆角（左上、右上、右下、左下，每个算 x/y 两个）。 */
    private void fillRadii(float radius) {
        for (int i = 0; i < 8; i++) radii[i] = radius;
        if (part != PART_BODY) return;
        float cut;
        if (side.shape == ChatBubbleStyle.SHAPE_CORNER) {
            cut = Math.min(ChatBubbleStyle.CORNER_DP * density, radius);
        } else if (side.shape == ChatBubbleStyle.SHAPE_TAIL) {
            cut = 0f;
        } else {
            return;
        }
        // 右下（outgoing）或左下（incoming）的两个角。
        int base = outgoing ? 4 : 6;
        radii[base] = cut;
        radii[base + 1] = cut;
    }

    /** 尾巴形状：直边贴视图的一根侧边，曲边扫向另一侧的底角。 */
    private void tailPath(Path dst, RectF area, float shrink) {
        float top = area.top + shrink;
        float bottom = area.bottom - shrink;
        // The control point sits at 13/16 of the height: a 32px-tall tail puts it at 26.
        float mid = top + (bottom - top) * 13f / 16f;
        // Outgoing keeps the straight side on the left and sweeps the curve to the bottom-right;
        // incoming is the mirror image.
        if (outgoing) {
            dst.moveTo(area.left, top);
            dst.quadTo(area.left, mid, area.right, bottom);
            dst.lineTo(area.left, bottom);
        } else {
            dst.moveTo(area.right, top);
            dst.quadTo(area.right, mid, area.left, bottom);
            dst.lineTo(area.right, bottom);
        }
        dst.close();
    }

    /** 左上镜面高光，位置和尺寸都不变时复用渐变。 */
    private void ensureSheen(Rect bounds) {
        // The gradient is in absolute bounds coordinates, so it must be rebuilt when the position
        // changes, not only the size.
        if (bounds.width() == sheenWidth && bounds.height() == sheenHeight
                && bounds.left == sheenLeft && bounds.top == sheenTop) return;
        sheenWidth = bounds.width();
        sheenHeight = bounds.height();
        sheenLeft = bounds.left;
        sheenTop = bounds.top;
        int start = night ? 0x14FFFFFF : 0x29FFFFFF;
        // Fades from top-left to 55% of the way along the diagonal; past that, CLAMP keeps it
        // fully transparent.
        sheenPaint.setShader(new LinearGradient(
                bounds.left, bounds.top,
                bounds.left + bounds.width() * 0.55f, bounds.top + bounds.height() * 0.55f,
                start, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    /** 沿形状内侧半个线宽描一圈边。 */
    private void drawStroke(Canvas canvas, Rect bounds) {
        float inset = strokePaint.getStrokeWidth() / 2f;
        stroke.reset();
        if (part == PART_TAIL) {
            float top = bounds.top;
            // Only the bottom and the far point are pulled in by half the line width; the straight
            // side and the top stay on the bounds.
            float bottom = bounds.bottom - inset;
            float mid = top + (bottom - top) * 13f / 16f;
            if (outgoing) {
                stroke.moveTo(bounds.left, top);
                stroke.quadTo(bounds.left, mid, bounds.right - inset, bottom);
                stroke.lineTo(bounds.left, bottom);
            } else {
                stroke.moveTo(bounds.right, top);
                stroke.quadTo(bounds.right, mid, bounds.left + inset, bottom);
                stroke.lineTo(bounds.right, bottom);
            }
            canvas.drawPath(stroke, strokePaint);
            return;
        }
        rect.set(bounds);
        rect.inset(inset, inset);
        // Shrinking each radius by the inset keeps the stroke parallel to the shape; this
        // overwrites the radii from buildShape, which rebuilds them on the next draw.
        for (int i = 0; i < 8; i++) radii[i] = Math.max(0f, radii[i] - inset);
        stroke.addRoundRect(rect, radii, Path.Direction.CW);
        if (part == PART_BODY && side.shape == ChatBubbleStyle.SHAPE_TAIL) {
            // 尖角那一侧靠底的 11dp 不描边。
            float tail = 11f * density;
            // One pixel deeper than the stroke, so antialiased edge pixels are cut away as well.
            float depth = strokePaint.getStrokeWidth() + 1f;
            int save = canvas.save();
            // clipOutRect exists from API 26; older versions get the same cut through clipRect
            // with DIFFERENCE.
            if (Build.VERSION.SDK_INT >= 26) {
                float left = outgoing ? bounds.right - depth : bounds.left;
                float right = outgoing ? bounds.right : bounds.left + depth;
                canvas.clipOutRect(left, bounds.bottom - tail, right, bounds.bottom);
            } else {
                clipOutLegacy(canvas, bounds, depth, tail);
            }
            canvas.drawPath(stroke, strokePaint);
            canvas.restoreToCount(save);
            return;
        }
        canvas.drawPath(stroke, strokePaint);
    }

    private void clipOutLegacy(Canvas canvas, Rect bounds, float depth, float tail) {
        float left = outgoing ? bounds.right - depth : bounds.left;
        float right = outgoing ? bounds.right : bounds.left + depth;
        canvas.clipRect(left, bounds.bottom - tail, right, bounds.bottom,
                Region.Op.DIFFERENCE);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter filter) {
        // Only the fill takes the filter; the glass layer keeps its saturation filter, and the
        // sheen and stroke stay unfiltered.
        fillPaint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
