/*
 * Drawable that fills its bounds with a theme colour, then draws a mascot drawable across the top
 * band, clipped to the bounds. Alpha and colour-filter changes go to both layers.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/** Two-tone default Moments cover: a theme-coloured base with mascot art across the top. */
final class MomentsDefaultCover extends Drawable {
    private final Drawable art;
    private final Paint base = new Paint();
    private final Rect artBounds = new Rect();

    MomentsDefaultCover(Context context) {
        base.setColor(UiKit.themeColor(context, R.attr.mpBrandGreenSoft));
        // The art drawable may be null; every use checks for that, and without it only the base
        // colour is drawn.
        art = AppCompatResources.getDrawable(context, R.drawable.bg_moments_cover_mascot);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The art keeps its 340:191 aspect across the full width.
        int artHeight = Math.round(bounds.width() * 191f / 340f);
        artBounds.set(bounds.left, bounds.top, bounds.right, bounds.top + artHeight);
        if (art != null) art.setBounds(artBounds);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, base);
        if (art == null || bounds.isEmpty()) return;
        int save = canvas.save();
        // The clip keeps the art inside the bounds when they are shorter than the art's band.
        canvas.clipRect(bounds);
        art.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { base.setAlpha(alpha); if (art != null) art.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { base.setColorFilter(filter); if (art != null) art.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
