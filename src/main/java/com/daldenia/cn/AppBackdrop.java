package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/**
 * 应用背景图的页面底色：整张图按窗口大小 cover 裁剪，再按宿主视图在窗口里的位置平移，
 * 这样不同视图各自画出的背景能严丝合缝地拼成一张。图未就绪时只有底色和遮罩。
 */
final class AppBackdrop extends Drawable {
    private final Context context;
    private final View host;
    /** Handed to AppBackground.image so the host redraws once the bitmap is ready. */
    private final Runnable onReady = this::invalidateSelf;
    private final Paint basePaint = new Paint();
    private final Paint imagePaint = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint washPaint = new Paint();
    private final RectF destination = new RectF();
    private int alpha = 255;

    AppBackdrop(View host) {
        this.host = host;
        this.context = host.getContext();
        basePaint.setColor(ContextCompat.getColor(context, R.color.page_background));
        AppBackground.register(this);
    }

    /**
     * Where {@code view} sits inside {@code root}, in root's drawing coordinates: lefts and tops,
     * plus translations, minus each parent's scroll. Returns {x, y}. When root is not an ancestor
     * the window positions are compared instead.
     */
    static float[] offsetInWindow(View view, View root) {
        float x = 0f;
        float y = 0f;
        View current = view;
        while (current != null && current != root) {
            x += current.getLeft() + current.getTranslationX();
            y += current.getTop() + current.getTranslationY();
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                current = null;
                break;
            }
            View next = (View) parent;
            x -= next.getScrollX();
            y -= next.getScrollY();
            current = next;
        }
        if (current == root) return new float[]{x, y};
        int[] viewAt = new int[2];
        int[] rootAt = new int[2];
        view.getLocationInWindow(viewAt);
        if (root != null) root.getLocationInWindow(rootAt);
        return new float[]{viewAt[0] - rootAt[0], viewAt[1] - rootAt[1]};
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        int saved = alpha < 255
                ? canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha)
                : canvas.save();
        canvas.clipRect(bounds);

        // Opaque floor under the image and wash.
        canvas.drawRect(bounds, basePaint);

        // The photo is laid out over the whole window and shifted by the host's position in it;
        // before the window is measured the screen size stands in.
        View root = host.getRootView();
        int width = root == null ? 0 : root.getWidth();
        int height = root == null ? 0 : root.getHeight();
        float left = 0f;
        float top = 0f;
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else {
            float[] offset = offsetInWindow(host, root);
            left = offset[0];
            top = offset[1];
        }

        AppBackground.Settings adjust = AppBackground.settings(context);
        int blur = adjust.blurDp <= 0 ? 0 : AppBackground.dpToPx(context, adjust.blurDp);
        Bitmap picture = AppBackground.image(context, blur, onReady);
        int[] size = AppBackground.imageSize(context);
        if (picture != null && size != null) {
            float[] rect = AppBackground.coverRect(size[0], size[1], width, height, adjust.focus);
            float drawLeft = rect[0] - left + bounds.left;
            float drawTop = rect[1] - top + bounds.top;
            destination.set(drawLeft, drawTop, drawLeft + rect[2], drawTop + rect[3]);
            canvas.drawBitmap(picture, null, destination, imagePaint);
        }

        // Dim wash: black at night, white by day; dim 100 is fully opaque.
        if (adjust.dim > 0) {
            boolean night = ThemeSettings.isNight(context);
            int washAlpha = Math.round(adjust.dim * 2.55f);
            washPaint.setColor((washAlpha << 24) | (night ? 0x000000 : 0xFFFFFF));
            canvas.drawRect(bounds, washPaint);
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int alpha) {
        int clamped = Math.max(0, Math.min(255, alpha));
        if (clamped == this.alpha) return;
        this.alpha = clamped;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter filter) {
        imagePaint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
