/*
 * Paints a page-colour background over its whole bounds, then draws mascot art across the top at a
 * fixed 340:300 aspect ratio. Each bounds change fetches the art from a two-slot static cache, one
 * slot per style, or renders it afresh from a drawable resource into a bitmap. The home style also
 * gets a vertical fade. All instances share the cache, so instances of one style at different
 * widths keep replacing each other's bitmap.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

final class MascotBackdrop extends Drawable {

    static final int STYLE_HOME = 0;
    static final int STYLE_SETTINGS = 1;

    private static final float ART_WIDTH = 340f;
    private static final float ART_HEIGHT = 300f;
    private static final int MAX_RENDER_WIDTH = 1080;
    /**
     * Indexed by style, so style must be 0 or 1.
     */
    private static final Bitmap[] CACHE = new Bitmap[2];
    private static final String[] CACHE_KEYS = new String[2];

    private final Context context;
    private final int style;
    private final Paint basePaint = new Paint();
    private final Paint artPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect artBounds = new Rect();
    private Bitmap art;

    MascotBackdrop(Context context, int requestedStyle) {
        this.context = context;
        // Any other value falls back to home, which keeps style a valid CACHE index.
        style = requestedStyle == STYLE_SETTINGS ? STYLE_SETTINGS : STYLE_HOME;
        basePaint.setColor(ContextCompat.getColor(context, R.color.page_background));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        art = width > 0 ? artFor(context, style, width) : null;
        // Height follows the full bounds width, not the capped render width. For example, 1440-px
        // bounds stretch a 1080-wide bitmap into a 1440 × 1271 rectangle.
        int height = Math.round(width * ART_HEIGHT / ART_WIDTH);
        artBounds.set(bounds.left, bounds.top, bounds.right, bounds.top + height);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, basePaint);
        // The base colour is still painted when no art exists, e.g. after a missing resource or
        // failed allocation.
        if (art == null || bounds.isEmpty()) return;

        int saved = canvas.save();
        // artBounds can be taller than bounds, so the clip keeps the art inside them.
        canvas.clipRect(bounds);
        canvas.drawBitmap(art, null, artBounds, artPaint);
        canvas.restoreToCount(saved);
    }

    private static Bitmap artFor(Context context, int style, int width) {
        // Caps bitmap memory. For example, width 1440 renders at 1080 × 953.
        int target = Math.min(width, MAX_RENDER_WIDTH);
        boolean night = ThemeSettings.isNight(context);
        // The cached bitmap is reused only while size, theme and line colour are unchanged.
        String key = target + (night ? ":night:" : ":day:")
                + Integer.toHexString(ContextCompat.getColor(context, R.color.mascot_line));
        if (CACHE[style] != null && key.equals(CACHE_KEYS[style])) return CACHE[style];

        int artRes = style == STYLE_SETTINGS
                ? R.drawable.bg_mascot_settings
                : R.drawable.bg_mascot_home;
        Drawable source = AppCompatResources.getDrawable(context, artRes);
        if (source == null) return null;

        int height = Math.max(1, Math.round(target * ART_HEIGHT / ART_WIDTH));
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(target, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            // Nothing is cached here, so the next bounds change tries again, and draw shows only
            // the base colour meanwhile.
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        source.setBounds(0, 0, target, height);
        source.draw(canvas);
        if (style == STYLE_HOME) {
            // Fade the home art out towards the bottom edge.
            Paint fade = new Paint();
            fade.setShader(new LinearGradient(0, 0, 0, height,
                    new int[]{0xFFFFFFFF, 0x99FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            // DST_IN keeps the drawn art scaled by the gradient's alpha: fully kept at the top,
            // 0x99 at mid-height, transparent at the bottom.
            fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, 0, target, height, fade);
        }
        // Replaces whatever bitmap this style's slot held before.
        CACHE[style] = bitmap;
        CACHE_KEYS[style] = key;
        return bitmap;
    }

    @Override
    public void setAlpha(int alpha) {
        basePaint.setAlpha(alpha);
        artPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        artPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the base paint's alpha decides this, because the base paint fills the whole bounds.
        return basePaint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
