/*
 * Gives a sheet panel a see-through look while the app background image is active. The panel's
 * background is replaced by a Backdrop drawable that clips to a shape with rounded top corners.
 * Inside that shape it draws an opaque floor, the background photo aligned to where the panel sits
 * in the window, an optional light or dark wash, and a surface tint at the card alpha. The panel's
 * view tree is then walked, and any child background whose opaque colour matches one of the app's
 * surface colours gets the same alpha, so cards let the backdrop show through.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

// Paints a sheet panel's background as:
//   [backdrop image, blurred as set in AppBackground] → [dim wash]
//   → [panel colour at AppBackground.cardAlpha]
// and makes the children's opaque surface colours translucent.
final class ThemedSheet {
    private ThemedSheet() {
    }

    // Does nothing when the app background is not active.
    static void apply(Activity activity, View panel) {
        if (activity == null || panel == null) {
            return;
        }
        if (!AppBackground.isActive(activity)) {
            return;
        }
        // The card alpha is later shifted into the top byte of a colour, so it is used as an 8-bit
        // alpha from 0 to 255.
        int alpha = AppBackground.cardAlpha(activity);

        // The panel's own solid colour made opaque; falls back to page_surface.
        Integer solid = PageTheming.solidColor(panel.getBackground());
        // The panel's background is read here, before setBackground replaces it with the Backdrop.
        // A fully transparent or non-solid background falls back to page_surface, and a partly
        // transparent colour is forced to full alpha.
        int surround = solid != null && Color.alpha(solid) != 0
                ? 0xFF000000 | solid
                : ContextCompat.getColor(activity, R.color.page_surface);

        // Surface colours whose children get re-alpha'd.
        int[] cardColours = new int[] {
                0xFF000000 | ContextCompat.getColor(activity, R.color.card_surface),
                0xFF000000 | ContextCompat.getColor(activity, R.color.settings_card_surface),
                0xFF000000 | ContextCompat.getColor(activity, R.color.page_surface),
                0xFF000000 | ContextCompat.getColor(activity, R.color.search_surface),
                0xFF000000 | ContextCompat.getColor(activity, R.color.profile_header_surface)
        };
        // The corner radius is fixed at 20dp and converted to pixels once, here.
        float radiusPx = AppBackground.dpToPx(activity, 20f);
        panel.setBackground(new Backdrop(activity, panel, surround, alpha, radiusPx));

        // Only children whose opaque solid colour is one of the surfaces are changed.
        if (panel instanceof ViewGroup) {
            reskinChildren((ViewGroup) panel, cardColours, alpha);
        }
    }

    /**
     * Walks the whole subtree depth-first. Only fully opaque solid backgrounds are compared, so a
     * background already made translucent is not lowered again, and a child is searched even when
     * its own background was changed.
     */
    private static void reskinChildren(ViewGroup group, int[] cardColours, int alpha) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Drawable background = child.getBackground();
            Integer colour = background == null ? null : PageTheming.solidColor(background);
            if (colour != null && Color.alpha(colour) == 255) {
                int opaque = 0xFF000000 | colour;
                if (contains(cardColours, opaque)) {
                    // mutate gives this view its own drawable state, so setAlpha does not change
                    // other drawables that share the same resource state; when mutate returns a
                    // new object, the view has to be given it.
                    Drawable next = background.mutate();
                    next.setAlpha(alpha);
                    if (next != background) {
                        child.setBackground(next);
                    }
                }
            }
            if (child instanceof ViewGroup) {
                reskinChildren((ViewGroup) child, cardColours, alpha);
            }
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    // The panel's photo + blur + dim + tint, clipped to the rounded shape.
    private static final class Backdrop extends Drawable {
        private final Activity activity;
        private final Context context;
        private final View host;
        /**
         * Kept as one field so the same callback is handed to AppBackground.image on every draw;
         * running it invalidates the drawable so it draws again.
         */
        private final Runnable onReady = () -> invalidateSelf();
        private final int surface;
        private final int alpha;
        private final float radius;
        private final Paint basePaint = new Paint();
        private final Paint imagePaint = new Paint(
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final Paint washPaint = new Paint();
        private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF destination = new RectF();
        private final Path clip = new Path();
        private final RectF clipRect = new RectF();
        private final int[] hostOnScreen = new int[2];
        private final int[] windowOnScreen = new int[2];

        Backdrop(Activity activity, View host, int surface, int alpha, float radius) {
            this.activity = activity;
            this.context = activity;
            this.host = host;
            this.surface = surface;
            this.alpha = alpha;
            this.radius = radius;
            basePaint.setColor(ContextCompat.getColor(activity, R.color.page_background));
            AppBackground.register(this);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            // The save count is restored at the end so the clip does not leak into whatever the
            // canvas draws after this background.
            int clipped = canvas.save();
            clipRect.set(bounds);
            clip.reset();
            // Top corners rounded, bottom corners square.
            clip.addRoundRect(clipRect, new float[]{radius, radius, radius, radius, 0, 0, 0, 0},
                    Path.Direction.CW);
            canvas.clipPath(clip);

            // Opaque floor under the image and tint.
            canvas.drawRect(bounds, basePaint);

            // The photo is laid out over the whole window and offset by the host's
            // position in it; without a measured window the screen size is used.
            View window = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            int width = window == null ? 0 : window.getWidth();
            int height = window == null ? 0 : window.getHeight();
            // A missing or not yet measured decor view gives zero size; the display size is then
            // used and the window origin is taken as the screen origin.
            if (width <= 0 || height <= 0) {
                width = context.getResources().getDisplayMetrics().widthPixels;
                height = context.getResources().getDisplayMetrics().heightPixels;
                windowOnScreen[0] = 0;
                windowOnScreen[1] = 0;
            } else {
                window.getLocationOnScreen(windowOnScreen);
            }
            host.getLocationOnScreen(hostOnScreen);
            // left and top are the host's offset inside the window. Subtracting them shifts the
            // full-window image so the panel shows the part that lies behind it; e.g. with the
            // host 300px below the window top and a cover rect starting at -50, the image is drawn
            // from -350 plus bounds.top.
            float left = hostOnScreen[0] - windowOnScreen[0];
            float top = hostOnScreen[1] - windowOnScreen[1];

            // Blur amount from the background settings.
            AppBackground.Settings adjust = AppBackground.settings(context);
            // This local radius is the blur radius in pixels and shadows the corner-radius field;
            // the clip above already used the field.
            int radius = adjust.blurDp <= 0
                    ? 0 : AppBackground.dpToPx(context, adjust.blurDp);
            Bitmap picture = AppBackground.image(context, radius, onReady);
            int[] size = AppBackground.imageSize(context);
            // Without an image or its size, only the floor, the wash and the tint are drawn.
            if (picture != null && size != null) {
                float[] rect = AppBackground.coverRect(size[0], size[1], width, height,
                        adjust.focus);
                float drawLeft = rect[0] - left + bounds.left;
                float drawTop = rect[1] - top + bounds.top;
                destination.set(drawLeft, drawTop, drawLeft + rect[2], drawTop + rect[3]);
                canvas.drawBitmap(picture, null, destination, imagePaint);
            }

            // Dim wash: black at night, white by day.
            if (adjust.dim > 0) {
                boolean night = ThemeSettings.isNight(context);
                // dim acts as a percentage: dim 40 gives round(102.0) = 102, so by day the wash is
                // white at alpha 102.
                int washAlpha = Math.round(adjust.dim * 2.55f);
                washPaint.setColor((washAlpha << 24) | (night ? 0x000000 : 0xFFFFFF));
                canvas.drawRect(bounds, washPaint);
            }

            // Surface colour tint at the card alpha.
            tintPaint.setColor((alpha << 24) | (0x00FFFFFF & surface));
            // Keeps the surface's RGB and replaces its alpha with the card alpha; e.g. alpha 200
            // draws the surface colour at 200/255 opacity over the photo and wash.
            canvas.drawRect(bounds, tintPaint);

            canvas.restoreToCount(clipped);
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            // A colour filter affects only the photo, not the floor, the wash or the tint.
            imagePaint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the rounded corners are clipped away and leave
            // uncovered pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
