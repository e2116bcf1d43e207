/*
 * A FrameLayout bottom bar that, with glass enabled, paints its own backing from a downscaled,
 * blurred copy of the window content behind it. A pre-draw listener, held while attached, runs
 * refresh: it draws the root view into a small bitmap offset to the bar's position, blurs it,
 * measures the mean and spread of its luminance and hands them to AppBackground.decide, which
 * fills the Glass state. draw then stretches that bitmap over the bar, lays a tint on top and
 * draws the children. The capturing flag keeps the bar from drawing itself into its own capture.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * 毛玻璃底栏。扩展自 FrameLayout：标签等照常当子视图排，它只负责最下面画底托。
 *
 * <p>启用时截下自己下面那一条画面、缩小、模糊，再叠一层色调；截不到时用 {@link AppBackdrop} 兜底。
 *
 * <p>按采样亮度决定前景深浅，变化时通知监听者去给标签换色。
 */
public final class GlassNavigationBar extends FrameLayout {

    /** 截图降采样倍数。 */
    private static final int DOWNSCALE = 5;

    /** 宿主听这个回调去把标签染成前景色。 */
    interface ForegroundListener {
        void onForegroundChanged();
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint tintPaint = new Paint();
    private final RectF destination = new RectF();
    private final AppBackground.Glass glass = new AppBackground.Glass();

    @Nullable
    private AppBackdrop fallback;

    private Bitmap capture;
    private Canvas captureCanvas;
    private int[] pixels;
    private int[] scratch;

    private boolean glassEnabled;
    @Nullable
    private Drawable savedBackground;
    private float savedElevation;
    private boolean capturing;
    /**
     * Once drawing the root throws, capture is not tried again for this view; the fallback is
     * drawn instead.
     */
    private boolean captureBroken;

    /** 前景深浅首次确定或发生变化时通知。 */
    @Nullable
    private ForegroundListener listener;

    private ViewTreeObserver observer;

    public GlassNavigationBar(Context context) {
        super(context);
        init();
    }

    public GlassNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GlassNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
    }

    /** 开关毛玻璃；关闭时释放截图缓冲。 */
    void setGlassEnabled(boolean enabled) {
        if (glassEnabled == enabled) return;
        this.glassEnabled = enabled;
        if (enabled) {
            // Kept so that turning glass off puts back the original background and elevation.
            savedBackground = getBackground();
            savedElevation = getElevation();
            setBackground(null);
            setElevation(0f);
            AppBackground.register(this);
        } else {
            releaseCapture();
            setBackground(savedBackground);
            setElevation(savedElevation);
            savedBackground = null;
        }
        invalidate();
    }

    boolean isGlassEnabled() {
        return glassEnabled;
    }

    void setForegroundListener(@Nullable ForegroundListener listener) {
        this.listener = listener;
    }

    boolean isDarkForeground() {
        return glass.darkForeground;
    }

    /** 按采样结果给出前景色；{@code label} 为 false 时降低不透明度。 */
    int foregroundColor(boolean label) {
        // Labels get the opaque colour; anything else has its alpha swapped, for example
        // 0xA81E2D45 on a light backing (168 of 255) and 0xC4FFFFFF on a dark one.
        int color = glass.darkForeground ? 0xFF1E2D45 : 0xFFFFFFFF;
        if (label) return color;
        return (glass.darkForeground ? 0xA8000000 : 0xC4000000) | (color & 0xFFFFFF);
    }

    /** 去掉标签的文字阴影。 */
    void styleLabel(TextView view) {
        view.setShadowLayer(0f, 0f, 0f, 0x00000000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observer = getViewTreeObserver();
        observer.addOnPreDrawListener(preDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Uses the stored observer while it is alive, and otherwise the current one.
        ViewTreeObserver current = observer != null && observer.isAlive() ? observer : getViewTreeObserver();
        current.removeOnPreDrawListener(preDraw);
        observer = null;
        releaseCapture();
        super.onDetachedFromWindow();
    }

    /** 放掉截图位图与像素缓冲。 */
    private void releaseCapture() {
        capture = null;
        captureCanvas = null;
        pixels = null;
        scratch = null;
    }

    private final ViewTreeObserver.OnPreDrawListener preDraw = () -> {
        if (glassEnabled) refresh();
        return true;
    };

    /**
     * 截下自己下面那条画面 → 缩小 → 模糊 → 统计亮度 → 决定前景与色调。
     *
     * <p>尺寸不变时复用缓冲。
     */
    private void refresh() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || getVisibility() != VISIBLE) return;

        // At least 4px each way: a 1080 by 168 bar gives 216 by 33.
        int smallWidth = Math.max(4, width / DOWNSCALE);
        int smallHeight = Math.max(4, height / DOWNSCALE);
        // The bitmap, canvas and both pixel arrays are rebuilt together, only when the downscaled
        // size changes.
        boolean sized = capture != null
                && capture.getWidth() == smallWidth && capture.getHeight() == smallHeight;
        if (!sized) {
            try {
                capture = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) {
                capture = null;
                return;
            }
            captureCanvas = new Canvas(capture);
            pixels = new int[smallWidth * smallHeight];
            scratch = new int[smallWidth * smallHeight];
        }

        // 先铺页面底色。
        capture.eraseColor(ContextCompat.getColor(getContext(), R.color.page_background));

        float scaleX = smallWidth / (float) width;
        float scaleY = smallHeight / (float) height;
        boolean drawn = false;
        if (!captureBroken) {
            View root = getRootView();
            float[] offset = AppBackdrop.offsetInWindow(this, root);
            int save = captureCanvas.save();
            captureCanvas.scale(scaleX, scaleY);
            // Moving by minus the bar's offset in the root puts the bar's own area at the bitmap's
            // origin.
            captureCanvas.translate(-offset[0], -offset[1]);
            // Set around root.draw so this view's draw returns at once; finally resets it even
            // when drawing throws.
            capturing = true;
            try {
                root.draw(captureCanvas);
                drawn = true;
            } catch (RuntimeException e) {
                captureBroken = true;
            } finally {
                capturing = false;
                captureCanvas.restoreToCount(save);
            }
        }
        if (!drawn) {
            if (fallback == null) fallback = new AppBackdrop(this);
            fallback.setBounds(0, 0, width, height);
            int save = captureCanvas.save();
            captureCanvas.scale(scaleX, scaleY);
            fallback.draw(captureCanvas);
            captureCanvas.restoreToCount(save);
        }

        AppBackground.Settings settings = AppBackground.settings(getContext());
        capture.getPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);

        // The dp setting goes through dpToPx and is then divided by the downscale: 60px becomes
        // 12; a result that rounds to 0 skips the blur.
        float radiusPx = AppBackground.dpToPx(getContext(), settings.glassBlurDp) / (float) DOWNSCALE;
        int radius = Math.round(radiusPx);
        if (radius > 0) {
            FastBlur.blur(pixels, scratch, smallWidth, smallHeight, radius);
            capture.setPixels(pixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);
        }

        // 亮度的均值与标准差。
        double sum = 0;
        double squares = 0;
        for (int pixel : pixels) {
            float luma = AppBackground.luminance(pixel);
            sum += luma;
            squares += luma * luma;
        }
        float mean = (float) (sum / pixels.length);
        // The max(0) keeps float rounding from producing a negative value before the square root.
        float deviation = (float) Math.sqrt(Math.max(0, squares / pixels.length - mean * mean));

        // The old state is kept before decide overwrites glass, so changes can be detected.
        boolean wasDecided = glass.decided;
        boolean was = glass.darkForeground;
        boolean lightTint = glass.lightTint;
        float tintOpacity = glass.alpha;
        AppBackground.decide(mean, deviation, settings, glass);

        // Listeners hear only the first decision or a flip between dark and light foreground, not
        // tint changes.
        if (!wasDecided || was != glass.darkForeground) {
            ForegroundListener current = listener;
            if (current != null) current.onForegroundChanged();
        }
        // Invalidates on new buffers, the first decision, a tint flip, or an alpha change above
        // 0.004, about one step in 255.
        if (!sized || !wasDecided || lightTint != glass.lightTint
                || Math.abs(tintOpacity - glass.alpha) > 0.004f) {
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // 截图时根视图会画到自己，这一轮跳过，免得把自己截进去。
        if (capturing) return;

        if (glassEnabled) {
            int width = getWidth();
            int height = getHeight();
            if (capture != null) {
                destination.set(0, 0, width, height);
                canvas.drawBitmap(capture, null, destination, bitmapPaint);
            } else {
                // 还没有截图时用备用背景。
                if (fallback == null) fallback = new AppBackdrop(this);
                fallback.setBounds(0, 0, width, height);
                fallback.draw(canvas);
            }
            AppBackground.Settings settings = AppBackground.settings(getContext());
            // Before the first decision the opacity comes straight from the settings percentage.
            float opacity = glass.decided ? glass.alpha : settings.glassOpacity / 100f;
            int tint = glass.lightTint ? 0xFFFFFFFF : 0xFF141A26;
            // Capped at 0.94, which is alpha round(239.7) = 240, so some of the capture always
            // shows through.
            float applied = Math.min(0.94f, opacity);
            tintPaint.setColor(tint & 0xFFFFFF
                    | (Math.round(applied * 0xFF) << 24));
            canvas.drawRect(0, 0, width, height, tintPaint);
        }
        // Children and the view's own background (null while glass is on) are drawn over the
        // backing and tint.
        super.draw(canvas);
    }
}
