/*
 * Paints an outgoing chat bubble as a single anti-aliased rounded rectangle that fills its bounds
 * in one color. The no-argument constructor uses 0xFFA0E48D, and alpha and color filter go
 * straight to the shared Paint.
 */
package com.daldenia.cn;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public final class OutgoingMessageBubbleDrawable extends Drawable {
    private static final float RADIUS_DP = 18f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF body = new RectF();

    public OutgoingMessageBubbleDrawable() {
        this(0xFFA0E48D);
    }

    public OutgoingMessageBubbleDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        body.set(getBounds());
        // Takes density from the system display metrics, because the drawable holds no Context.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The radius is 18dp capped at half the height, so short bubbles turn into pills: at
        // density 3, a 54px radius on a 40px-tall bubble shrinks to 20px.
        float radius = Math.min(body.height() / 2f, RADIUS_DP * density);
        canvas.drawRoundRect(body, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
