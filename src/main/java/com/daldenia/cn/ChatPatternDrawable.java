/*
 * Paints a chat background by filling the bounds with a solid color and then drawing a repeating
 * bitmap tile over it, rotated about the bounds' center. The constructor sizes the tile from
 * screen density and a spacing scale, then takes it from a single static cache. onBoundsChange
 * re-rotates the shader for the new bounds, and draw paints both layers. If no tile can be made,
 * only the base color is drawn.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

/** Chat background: base color plus a rotated, repeating pattern tile. */
final class ChatPatternDrawable extends Drawable {
    private static final float TILE_DP = 130f;
    private static final float ROTATION_DEGREES = -8f;
    /**
     * Single-entry cache shared by all instances; a request with a different key replaces it.
     */
    private static Bitmap cachedTile;
    private static String cachedKey;
    private final BitmapShader shader;
    private final Matrix shaderMatrix = new Matrix();
    private final Paint basePaint = new Paint();
    private final Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ChatPatternDrawable(Context context) {
        this(context, 1f);
    }

    ChatPatternDrawable(Context context, float spacingScale) {
        basePaint.setColor(ContextCompat.getColor(context, R.color.chat_background));
        float density = context.getResources().getDisplayMetrics().density;
        // The scale is clamped to at least 0.05 and the result to at least 16 px: density 2 at
        // scale 1 gives 260 px, while scale 0.01 gives 13, which is raised to 16.
        int tilePx = Math.max(16, Math.round(TILE_DP * density * Math.max(0.05f, spacingScale)));
        Bitmap tile = tile(context, tilePx);
        shader = tile == null ? null : new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        patternPaint.setShader(shader);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (shader == null) return;
        // The rotation pivots on the bounds' center, so it must be redone whenever the bounds
        // change.
        shaderMatrix.setRotate(ROTATION_DEGREES, bounds.exactCenterX(), bounds.exactCenterY());
        shader.setLocalMatrix(shaderMatrix);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, basePaint);
        if (shader != null) canvas.drawRect(bounds, patternPaint);
    }

    private static Bitmap tile(Context context, int size) {
        // The key covers size, night mode and line color, so a theme or color change rebuilds the
        // tile instead of reusing a stale one.
        String key = size + (ThemeSettings.isNight(context) ? ":night:" : ":day:")
                + Integer.toHexString(ContextCompat.getColor(context, R.color.chat_pattern_line));
        if (cachedTile != null && key.equals(cachedKey)) return cachedTile;
        Drawable pattern = AppCompatResources.getDrawable(context, R.drawable.bg_chat_tile);
        if (pattern == null) return null;
        Bitmap tile;
        try {
            tile = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // When out of memory, the caller gets null and the drawable shows only the base color.
            return null;
        }
        pattern.setBounds(0, 0, size, size);
        pattern.draw(new Canvas(tile));
        cachedTile = tile;
        cachedKey = key;
        return tile;
    }

    @Override public void setAlpha(int alpha) {
        basePaint.setAlpha(alpha);
        patternPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        // Only the pattern layer is filtered; the base color is left as it is.
        patternPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return basePaint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
