/*
 * Draws a rounded card in three layers: a solid fill clipped to the corner radius, a mascot image
 * rotated about its own centre and tucked into the bottom end corner, and an optional border on
 * top. Sizes arrive in dp and are turned into pixels once in the constructor. onBoundsChange
 * rebuilds the clip path that draw depends on, so bounds must be set before drawing.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

final class MascotCardDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private final RectF edge = new RectF();
    private final Path clip = new Path();
    /**
     * Pixel values, already multiplied by display density. artRotation stays in degrees.
     */
    private final float radius;
    private final float artSize;
    private final float artInsetEnd;
    private final float artDrop;
    private final float artRotation;
    private final Drawable art;

    MascotCardDrawable(Context context, int fill, float radiusDp, float artSizeDp,
                       float artInsetEndDp, float artDropDp, float artRotation,
                       int artAlpha) {
        float density = context.getResources().getDisplayMetrics().density;
        radius = radiusDp * density;
        artSize = artSizeDp * density;
        artInsetEnd = artInsetEndDp * density;
        artDrop = artDropDp * density;
        this.artRotation = artRotation;
        fillPaint.setColor(fill);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A width of 0 means no border; draw skips the stroke until setStroke gives a positive
        // width.
        strokePaint.setStrokeWidth(0f);
        Drawable source = AppCompatResources.getDrawable(
                context, R.drawable.art_mascot_card);
        // mutate gives this card its own drawable state, so setting alpha does not alter other
        // drawables loaded from the same resource. The alpha is clamped, e.g. 300 becomes 255 and
        // -5 becomes 0.
        art = source == null ? null : source.mutate();
        if (art != null) art.setAlpha(Math.max(
                0, Math.min(255, artAlpha)));
    }

    void setStroke(int color, float widthPx) {
        strokePaint.setColor(color);
        // Negative widths become 0, which hides the border.
        strokePaint.setStrokeWidth(Math.max(0f, widthPx));
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        area.set(bounds);
        clip.reset();
        clip.addRoundRect(area, radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (getBounds().isEmpty()) return;
        int saved = canvas.save();
        // Cuts off any art hanging past the bottom edge or the rounded corners.
        canvas.clipPath(clip);
        canvas.drawRect(area, fillPaint);
        if (art != null) {
            // The art sits at the bottom end corner, partly pushed below the card.
            float right = area.right - artInsetEnd;
            // With density 2, artSizeDp 80 and artDropDp 20, the bottom sits 40 px below the card
            // and the art is 160 px tall, so a quarter of it is hidden.
            float bottom = area.bottom + artDrop;
            float left = right - artSize;
            float top = bottom - artSize;
            canvas.rotate(artRotation,
                    (left + right) / 2f, (top + bottom) / 2f);
            art.setBounds(Math.round(left), Math.round(top),
                    Math.round(right), Math.round(bottom));
            art.draw(canvas);
        }
        // Undoes both the clip and the rotation, so the border is drawn unrotated.
        canvas.restoreToCount(saved);

        float strokeWidth = strokePaint.getStrokeWidth();
        if (strokeWidth > 0f) {
            // A stroke is centred on its path, so insetting by half its width keeps it inside the
            // bounds. Shrinking the radius by the same amount keeps the border on the fill's
            // curve.
            float inset = strokeWidth / 2f;
            edge.set(area.left + inset, area.top + inset,
                    area.right - inset, area.bottom - inset);
            float inner = Math.max(0f, radius - inset);
            canvas.drawRoundRect(edge, inner, inner, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill takes alpha and colour filter; the art and border keep their own.
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave parts of the bounds uncovered, so the card is never fully
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
