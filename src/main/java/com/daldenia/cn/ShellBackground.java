/*
 * A Drawable that fills its bounds with bodyColor and paints a band of topColor over it, as tall
 * as the host view's top padding, which is read at each draw. setTopColor changes the band color
 * and asks for a redraw only when the color actually differs.
 */
package com.daldenia.cn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 整块铺 bodyColor，宿主顶部内边距那一截（状态栏底下）铺 topColor。
 */
final class ShellBackground extends Drawable {

    /**
     * Only the host's top padding is read, at draw time; a padding change shows once this drawable
     * is drawn again.
     */
    private final View host;
    private final Paint paint = new Paint();
    private int topColor;
    private final int bodyColor;

    ShellBackground(View host, int topColor, int bodyColor) {
        this.host = host;
        this.topColor = topColor;
        this.bodyColor = bodyColor;
    }

    int getTopColor() {
        return topColor;
    }

    void setTopColor(int color) {
        // 颜色没变就不重绘。
        if (color == topColor) return;
        topColor = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setColor(bodyColor);
        canvas.drawRect(bounds, paint);

        // 顶部内边距那一截画成顶色，高度不超过边界；没有内边距就不画。
        int top = Math.min(host.getPaddingTop(), bounds.height());
        if (top <= 0) return;
        paint.setColor(topColor);
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + top, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reported as opaque because draw first covers the whole bounds with bodyColor.
        return PixelFormat.OPAQUE;
    }
}
