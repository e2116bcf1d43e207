package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * 覆盖层背后的毛玻璃：显示覆盖层时把它下面的页面截下来、缩小、模糊，
 * 作为覆盖层自己的背景淡入；收起时淡出并还原原背景。
 */
final class BackdropBlur {
    private static final int DOWNSCALE = 4;
    private static final float RADIUS_DP = 16f;
    private static final long FADE_MS = 250L;

    private BackdropBlur() {}

    /** A handle for an overlay already placed in the page; null when there is nothing to blur. */
    static Handle overlay(Activity activity, View overlay) {
        if (activity == null || overlay == null || !(overlay.getParent() instanceof ViewGroup)) return null;
        return new Handle(activity, overlay);
    }

    static final class Handle {
        private final Activity activity;
        private final View overlay;
        private final Drawable original;
        private BitmapDrawable blur;
        private ValueAnimator fade;

        private Handle(Activity activity, View overlay) {
            this.activity = activity;
            this.overlay = overlay;
            this.original = overlay.getBackground();
        }

        /** Captures what is under the overlay now and fades the blurred copy in behind it. */
        void show() {
            cancelFade();
            Bitmap captured = capture();
            if (captured == null) return;
            blur = new BitmapDrawable(activity.getResources(), captured);
            blur.setFilterBitmap(true);
            blur.setAlpha(0);
            overlay.setBackground(blur);
            animate(0, 255, null);
        }

        /** Fades the blur out, then restores the overlay's own background. */
        void hide() {
            cancelFade();
            BitmapDrawable current = blur;
            if (current == null) return;
            animate(current.getAlpha(), 0, () -> {
                if (blur != current) return;
                blur = null;
                overlay.setBackground(original);
            });
        }

        private void animate(int from, int to, Runnable end) {
            BitmapDrawable target = blur;
            if (!Motion.enabled(activity)) {
                target.setAlpha(to);
                if (end != null) end.run();
                return;
            }
            fade = ValueAnimator.ofInt(from, to);
            fade.setDuration(FADE_MS);
            fade.addUpdateListener(animation -> target.setAlpha((Integer) animation.getAnimatedValue()));
            fade.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (cancelled) return;
                    target.setAlpha(to);
                    if (end != null) end.run();
                }
            });
            fade.start();
        }

        private void cancelFade() {
            if (fade != null) {
                fade.cancel();
                fade = null;
            }
        }

        // Draws the overlay's parent without the overlay, shrunk, then blurs it.
        private Bitmap capture() {
            ViewParent parent = overlay.getParent();
            if (!(parent instanceof View) || activity.isFinishing() || activity.isDestroyed()) return null;
            View page = (View) parent;
            int width = overlay.getWidth() > 0 ? overlay.getWidth() : page.getWidth();
            int height = overlay.getHeight() > 0 ? overlay.getHeight() : page.getHeight();
            if (width <= 0 || height <= 0) return null;
            int smallWidth = Math.max(1, width / DOWNSCALE);
            int smallHeight = Math.max(1, height / DOWNSCALE);
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return null;
            }
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(smallWidth / (float) width, smallHeight / (float) height);
            canvas.translate(-overlay.getLeft(), -overlay.getTop());
            int visibility = overlay.getVisibility();
            overlay.setVisibility(View.INVISIBLE);
            try {
                page.draw(canvas);
            } catch (RuntimeException e) {
                return null;
            } finally {
                overlay.setVisibility(visibility);
            }
            float density = activity.getResources().getDisplayMetrics().density;
            FastBlur.blur(bitmap, Math.max(1, Math.round(RADIUS_DP * density / DOWNSCALE)));
            return bitmap;
        }
    }
}
