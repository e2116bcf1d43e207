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
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

/** 吉祥物提示卡的部件。 */
final class MascotTip {

    private MascotTip() {}

    /**
     * Speech bubble: a rounded card whose bottom edge grows a tail toward the mascot standing
     * below it at the end edge. The tail takes {@link #tailHeight()} at the bottom of the bounds,
     * so content padding and outlines leave that strip out.
     */
    static final class BubbleDrawable extends Drawable {
        private static final float RADIUS_DP = 20f;
        private static final float TAIL_HEIGHT_DP = 10f;
        private static final float TAIL_WIDTH_DP = 18f;
        /** Tail tip distance from the end edge: the middle of the 64dp mascot. */
        private static final float TAIL_TIP_FROM_END_DP = 32f;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final Path tail = new Path();
        private final RectF body = new RectF();
        private final float radius;
        private final int tailHeight;
        private final float tailWidth;
        private final float tipFromEnd;

        BubbleDrawable(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            radius = RADIUS_DP * density;
            tailHeight = Math.round(TAIL_HEIGHT_DP * density);
            tailWidth = TAIL_WIDTH_DP * density;
            tipFromEnd = TAIL_TIP_FROM_END_DP * density;
            paint.setColor(ContextCompat.getColor(context, R.color.card_surface));
        }

        int tailHeight() {
            return tailHeight;
        }

        float radius() {
            return radius;
        }

        @Override
        protected void onBoundsChange(@NonNull Rect bounds) {
            super.onBoundsChange(bounds);
            rebuild(bounds);
        }

        @Override
        public boolean onLayoutDirectionChanged(int layoutDirection) {
            rebuild(getBounds());
            return true;
        }

        private void rebuild(Rect bounds) {
            shape.reset();
            if (bounds.isEmpty()) return;
            body.set(bounds.left, bounds.top, bounds.right, bounds.bottom - tailHeight);
            float corner = Math.min(radius, Math.min(body.width(), body.height()) / 2f);
            shape.addRoundRect(body, corner, corner, Path.Direction.CW);
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The tip sits under the mascot, but never inside the rounded corner.
            float tip = rtl ? bounds.left + tipFromEnd : bounds.right - tipFromEnd;
            float half = tailWidth / 2f;
            tip = Math.max(body.left + corner + half, Math.min(body.right - corner - half, tip));
            float base = body.bottom;
            tail.reset();
            // Base slightly inside the body so the union has no seam; the sides bow inward.
            tail.moveTo(tip - half, base - 1f);
            tail.quadTo(tip - half * 0.2f, base + tailHeight * 0.35f, tip, bounds.bottom);
            tail.quadTo(tip + half * 0.2f, base + tailHeight * 0.35f, tip + half, base - 1f);
            tail.close();
            shape.op(tail, Path.Op.UNION);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (getBounds().isEmpty()) return;
            canvas.drawPath(shape, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
