/*
 * Draws a tooltip bubble behind its child views: a rounded rectangle with a downward triangle at
 * the x position set by pointAt. The 14dp bottom padding keeps the children clear of the 6dp strip
 * where the arrow is drawn.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

final class StatusTipLayout extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private float arrowX;

    StatusTipLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw unless this flag is cleared, so without it the bubble would
        // not be drawn.
        setWillNotDraw(false);
        setPadding(dp(11), dp(8), dp(11), dp(14));
        paint.setColor(ContextCompat.getColor(context, R.color.uptimeTipBackground));
    }

    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }

    void pointAt(float x) {
        arrowX = x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float bodyBottom = getHeight() - dp(6);
        // The arrow's centre is clamped to between 12dp and width minus 12dp, so its 6dp
        // half-width stays clear of the 10dp corners. For example, on a 200dp-wide view, an arrowX
        // of 195dp is drawn at 188dp.
        float x = Math.max(dp(12), Math.min(getWidth() - dp(12), arrowX));
        canvas.drawRoundRect(0, 0, getWidth(), bodyBottom, dp(10), dp(10), paint);
        arrow.reset();
        // The triangle's base starts 1px above the body's bottom edge so that it overlaps the
        // rectangle without a visible seam.
        arrow.moveTo(x - dp(6), bodyBottom - 1f);
        arrow.lineTo(x + dp(6), bodyBottom - 1f);
        arrow.lineTo(x, getHeight());
        arrow.close();
        canvas.drawPath(arrow, paint);
        super.onDraw(canvas);
    }
}
