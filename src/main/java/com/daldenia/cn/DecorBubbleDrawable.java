/*
 * Draws a decoration pack's base image as a nine-slice bubble background, and builds a bubble view
 * around a message TextView. wrap converts pack logical units to pixels using scale in dp. It sets
 * the drawable as the background of a vertical LinearLayout whose padding is the text safe area,
 * moves the TextView into it and can add a compact time line. It then places that body inside a
 * Host. Host draws the pack's overlay layers above the body after its children, animating them
 * when motion is allowed and posting a new frame every FRAME_MS while on screen. Both drawing
 * paths fetch bitmaps through pack.peek with an invalidating callback and skip any that are null
 * or recycled.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 装扮气泡的底图：按包里的九宫切片拉伸基线图，需要时左右镜像。
 * {@link #wrap} 把一条气泡文字包成「底图 + 文本安全域 + 外挂层」的整体。
 */
final class DecorBubbleDrawable extends Drawable {

    /** 动画重绘间隔，与头像框一致。 */
    private static final long FRAME_MS = 33L;

    private final DecorBubblePack pack;
    private final boolean mirrored;
    /** 包的逻辑单位 → 像素。 */
    private final float unit;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    /**
     * Handed to pack.peek as its callback; running it invalidates this drawable so draw is called
     * again.
     */
    private final Runnable ready = this::invalidateSelf;
    /**
     * Kept apart from the paint and only copied onto it in draw, since setAlpha just records it
     * and invalidates.
     */
    private int alpha = 255;

    private DecorBubbleDrawable(DecorBubblePack pack, boolean mirrored, float unit) {
        this.pack = pack;
        this.mirrored = mirrored;
        this.unit = unit;
    }

    /**
     * 包装一条气泡。返回的容器替代 {@code bubble} 放进行里；容器不裁剪外挂层，
     * 调用方的父布局也应关闭裁剪。
     *
     * @param maxWidthPx 整个气泡（含安全域）的最大宽度，0 或负数为不限
     * @param compactMeta 在文字下方带一行紧凑的时间
     */
    static View wrap(Context context, TextView bubble, DecorBubblePack pack, boolean outgoing,
                     float scale, int maxWidthPx, boolean compactMeta) {
        // One logical pack unit equals scale dp; e.g. scale 1.5 on a density-2 screen gives unit 3
        // px, so a padL of 10 becomes 30 px.
        float unit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale,
                context.getResources().getDisplayMetrics());
        boolean mirrored = pack.mirroredFor(outgoing);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackground(new DecorBubbleDrawable(pack, mirrored, unit));
        // Mirroring flips the art, so the text safe area swaps sides with it.
        int left = Math.round((mirrored ? pack.padR : pack.padL) * unit);
        int right = Math.round((mirrored ? pack.padL : pack.padR) * unit);
        int top = Math.round(pack.padT * unit);
        int bottom = Math.round(pack.padB * unit);
        body.setPadding(left, top, right, bottom);
        // Minimum width and height come from the pack in logical units and scale by unit, like the
        // padding.
        body.setMinimumWidth(Math.round(pack.minWidth() * unit));
        body.setMinimumHeight(Math.round(pack.minHeight() * unit));
        body.setGravity(Gravity.CENTER_VERTICAL);

        // The pack's art and safe area take the place of the TextView's own background and
        // padding, so both are cleared.
        bubble.setPadding(0, 0, 0, 0);
        bubble.setBackground(null);
        bubble.setTextColor(pack.textColor);
        // The cap is for the text, so the safe-area padding is subtracted; e.g. maxWidthPx 600
        // with left 30 and right 40 leaves 530, and Math.max keeps it at least 1 when padding
        // exceeds the limit.
        if (maxWidthPx > 0) bubble.setMaxWidth(Math.max(1, maxWidthPx - left - right));
        // A view can have only one parent, so the bubble is detached from any earlier parent
        // before body adds it.
        if (bubble.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) bubble.getParent()).removeView(bubble);
        }
        body.addView(bubble, new LinearLayout.LayoutParams(-2, -2));

        if (compactMeta) {
            TextView meta = new TextView(context);
            // The time shown is the clock time when wrap runs, in 24-hour hours and minutes.
            meta.setText(DateFormat.format("HH:mm", System.currentTimeMillis()));
            // Meta text is 68 percent of the bubble's pixel text size; e.g. 40 px text gives 27.2
            // px, and it never drops below 1 px.
            meta.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, bubble.getTextSize() * 0.68f));
            meta.setIncludeFontPadding(false);
            meta.setSingleLine(true);
            meta.setTextColor(pack.textColor);
            meta.setAlpha(0.55f);
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-2, -2);
            metaParams.gravity = Gravity.END;
            metaParams.topMargin = Math.round(2 * unit);
            body.addView(meta, metaParams);
        }

        // Host is what the caller places in the row; body is its first child, which
        // Host.dispatchDraw uses as the box for overlay layers.
        Host host = new Host(context, pack, mirrored, unit);
        host.addView(body, new FrameLayout.LayoutParams(-2, -2));
        return host;
    }

    /** 系统关了动画或处于省电模式时，装扮一律静止。 */
    static boolean motionAllowed(Context context) {
        // A null context or a false Motion.enabled denies motion; a missing power manager counts
        // as not saving power.
        if (context == null || !Motion.enabled(context)) return false;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power == null || !power.isPowerSaveMode();
        } catch (RuntimeException ignored) {
            // If the power query throws a runtime exception, the result falls back to allowing
            // motion.
            return true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        // Without a usable base bitmap from peek, this pass draws nothing.
        Bitmap base = pack.peek(pack.baseSrc, ready);
        if (base == null || base.isRecycled()) return;
        // Slices are in the pack's logical units; the bitmap may have any pixel size.
        float toBitmapX = base.getWidth() / Math.max(1f, pack.width);
        float toBitmapY = base.getHeight() / Math.max(1f, pack.height);
        int bw = base.getWidth();
        int bh = base.getHeight();
        // sx and sy hold the four cut positions of the nine-slice grid in bitmap pixels; e.g. a
        // 100-unit-wide pack from a 200 px bitmap with sliceL 20 and sliceR 30 gives sx = {0, 40,
        // 140, 200}.
        int[] sx = {0, clampInt(Math.round(pack.sliceL * toBitmapX), 0, bw),
                clampInt(bw - Math.round(pack.sliceR * toBitmapX), 0, bw), bw};
        int[] sy = {0, clampInt(Math.round(pack.sliceT * toBitmapY), 0, bh),
                clampInt(bh - Math.round(pack.sliceB * toBitmapY), 0, bh), bh};
        // If the left and right cuts cross, the middle column collapses to zero width instead of
        // going negative; empty cells are skipped in the loop.
        if (sx[2] < sx[1]) sx[2] = sx[1];
        if (sy[2] < sy[1]) sy[2] = sy[1];

        float width = bounds.width();
        float height = bounds.height();
        // Destination slice sizes use the screen unit, so corners keep their logical size whatever
        // the bitmap's resolution.
        float l = pack.sliceL * unit;
        float r = pack.sliceR * unit;
        float t = pack.sliceT * unit;
        float b = pack.sliceB * unit;
        // A bubble smaller than its corners squeezes the corners instead of overlapping them.
        if (l + r > width) {
            // Both corners scale by one factor; e.g. l 30 and r 30 in a 40 px wide bubble give k =
            // 2/3, so each becomes 20 and the middle column is empty.
            float k = width / (l + r);
            l *= k;
            r *= k;
        }
        if (t + b > height) {
            float k = height / (t + b);
            t *= k;
            b *= k;
        }
        // dx and dy are destination cuts relative to the bounds' top-left corner; the canvas is
        // translated there before drawing.
        float[] dx = {0, l, width - r, width};
        float[] dy = {0, t, height - b, height};

        paint.setAlpha(alpha);
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Flipping around the horizontal centre mirrors the finished nine-slice result, so the
        // cuts are computed unmirrored and the left slice lands on the right.
        if (mirrored) canvas.scale(-1f, 1f, width / 2f, 0f);
        // Each of the nine source cells maps to the matching destination cell, so edges stretch
        // along one axis and the centre along both.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                src.set(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                dst.set(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                if (src.isEmpty() || dst.isEmpty()) continue;
                canvas.drawBitmap(base, src, dst, paint);
            }
        }
        // Restoring to the saved count undoes the translate and mirror so they do not affect later
        // drawing on this canvas.
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The wrapper sets the text safe area as view padding, so the drawable adds none.
        padding.set(0, 0, 0, 0);
        return false;
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** 承载气泡主体并在其上方绘制外挂层（可动）。 */
    private static final class Host extends FrameLayout {
        private final DecorBubblePack pack;
        private final boolean mirrored;
        private final float unit;
        /**
         * Fixed at construction: true only when the pack is animated and motionAllowed passes, so
         * a later settings change needs a new wrap to take effect.
         */
        private final boolean motion;
        /**
         * Origin of the animation clock; the elapsed time in dispatchDraw counts from when this
         * Host was created.
         */
        private final long start = SystemClock.uptimeMillis();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Rect src = new Rect();
        private final RectF dst = new RectF();
        /**
         * Callback for pack.peek and DecorMotionGate; it invalidates this Host to request another
         * dispatchDraw.
         */
        private final Runnable redraw = this::invalidate;

        Host(Context context, DecorBubblePack pack, boolean mirrored, float unit) {
            super(context);
            this.pack = pack;
            this.mirrored = mirrored;
            this.unit = unit;
            this.motion = pack.animated() && motionAllowed(context);
            // Overlay layers may reach past the body, so this container clips neither its children
            // nor its padding.
            setClipChildren(false);
            setClipToPadding(false);
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first, so every layer paints on top of the bubble body and its
            // text.
            super.dispatchDraw(canvas);
            View body = getChildCount() > 0 ? getChildAt(0) : null;
            // No layers are drawn until the body has a positive laid-out width, nor when the pack
            // has no layers.
            if (body == null || body.getWidth() <= 0 || pack.layers.isEmpty()) return;
            float boxLeft = body.getLeft();
            float boxTop = body.getTop();
            float boxWidth = body.getWidth();
            float boxHeight = body.getHeight();
            // Elapsed milliseconds since start drive every animation and sprite frame.
            long t = SystemClock.uptimeMillis() - start;
            for (DecorBubblePack.Layer layer : pack.layers) {
                Bitmap bitmap = pack.peek(layer.src, redraw);
                if (bitmap == null || bitmap.isRecycled()) continue;
                float w = layer.w * unit;
                float h = layer.h * unit;
                // Anchor fractions place the layer on the bubble box; dx/dy are logical offsets.
                float x = layer.ax * boxWidth + layer.dx * unit;
                float y = boxTop + layer.ay * boxHeight + layer.dy * unit;
                // When mirrored, the layer is reflected across the body and x counts from the
                // right edge; e.g. boxLeft 0, boxWidth 200, x 20 and w 30 give left 150 instead of
                // 20.
                float left = mirrored ? boxLeft + boxWidth - x - w : boxLeft + x;
                float cx = left + w / 2f;
                float cy = y + h / 2f;

                // Mirroring negates the base rotation so the tilt reflects along with the art.
                float rotate = mirrored ? -layer.rotate : layer.rotate;
                float opacity = layer.opacity;
                float scaleK = 1f;
                float lift = 0f;
                if (motion && !layer.anim.isEmpty() && t >= layer.delay) {
                    // p is the phase in [0, 1) within the current cycle; e.g. delay 500, duration
                    // 1000 and t 1750 give p = 0.25.
                    double p = ((t - layer.delay) % layer.duration) / (double) layer.duration;
                    switch (layer.anim) {
                        case "float":
                            // Rises by amount units at mid-cycle and back; negative because canvas
                            // y grows downward.
                            lift = (float) (-layer.amount * Math.sin(p * Math.PI)) * unit;
                            break;
                        case "pulse":
                            // amount is a percentage; e.g. amount 10 grows the layer to 1.1 times
                            // its size at mid-cycle.
                            scaleK = (float) (layer.amount / 100.0 * Math.sin(p * Math.PI) + 1.0);
                            break;
                        case "swing":
                            // Swings amount degrees each way over one full sine period, with the
                            // sign flipped when mirrored.
                            rotate += (float) (layer.amount * Math.sin(p * Math.PI * 2))
                                    * (mirrored ? -1f : 1f);
                            break;
                        case "spin":
                            // One full turn per cycle; the sign of amount picks the direction, and
                            // zero counts as positive.
                            rotate += (float) (360 * p) * Math.signum(layer.amount == 0 ? 1 : layer.amount)
                                    * (mirrored ? -1f : 1f);
                            break;
                        case "blink":
                            // amount is the opacity factor reached at mid-cycle; e.g. amount 0.2
                            // dims opacity to 20 percent at p = 0.5.
                            opacity *= (float) (1.0 - (1.0 - layer.amount) * Math.sin(p * Math.PI));
                            break;
                        default:
                            break;
                    }
                }

                if (layer.isSprite()) {
                    // Frames fill the sheet row by row; rows is frames over cols rounded up, e.g.
                    // 10 frames in 4 columns need 3 rows.
                    int rows = (layer.frames + layer.cols - 1) / layer.cols;
                    int fw = bitmap.getWidth() / layer.cols;
                    int fh = bitmap.getHeight() / Math.max(1, rows);
                    // The index advances fps frames per second and wraps at frames; e.g. fps 12 at
                    // t 2500 gives 30 % 10 = 0. Without motion the first frame stays.
                    int index = motion ? (int) ((t * layer.fps / 1000) % layer.frames) : 0;
                    int col = index % layer.cols;
                    int row = index / layer.cols;
                    src.set(col * fw, row * fh, (col + 1) * fw, (row + 1) * fh);
                } else {
                    src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                }
                if (src.isEmpty()) continue;

                // Rotate, scale, lift and mirror apply in that order around the layer centre, and
                // restoreToCount undoes them after this layer.
                int save = canvas.save();
                if (rotate != 0f) canvas.rotate(rotate, cx, cy);
                if (scaleK != 1f) canvas.scale(scaleK, scaleK, cx, cy);
                if (lift != 0f) canvas.translate(0f, lift);
                if (mirrored) canvas.scale(-1f, 1f, cx, cy);
                dst.set(left, y, left + w, y + h);
                // The opacity after animation is clamped to [0, 1] before it becomes a 0-255
                // alpha.
                paint.setAlpha(Math.round(255 * DecorBubblePack.clamp(opacity, 0f, 1f)));
                canvas.drawBitmap(bitmap, src, dst, paint);
                canvas.restoreToCount(save);
            }
            // While animated and shown, the next frame is posted after FRAME_MS only if
            // DecorMotionGate reports the view on screen; otherwise redraw is handed to the gate.
            if (motion && isShown()) {
                if (DecorMotionGate.onScreen(this)) postInvalidateDelayed(FRAME_MS);
                else DecorMotionGate.resumeWhenVisible(this, redraw);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Invalidates on attach so the frame loop, which is only rescheduled from
            // dispatchDraw, starts again.
            if (motion) invalidate();
        }
    }
}
