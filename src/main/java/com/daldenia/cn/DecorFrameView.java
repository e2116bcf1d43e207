/*
 * Wraps an ImageView in a FrameLayout that draws a frame pack's bitmap layers around it: the below
 * list before the child, the above list after it, each pass clipped to a square centred on the
 * child. The bind methods record the latest frameId for each view in REQUESTS, attach a pack
 * already cached in RESOLVED at once, then load in the background and hand the result to deliver
 * on the UI thread. deliver updates RESOLVED and attaches only if that view's latest request still
 * matches. attach either updates an existing wrapper or splices a new one into the parent, then
 * turns clipping off on ancestors. For animated packs, dispatchDraw schedules redraws every
 * FRAME_MS while the view is on screen.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 用 FrameLayout 包住一个 ImageView，围绕它画框包的素材：
 * below 层画在子 View 之下，above 层画在子 View 之上。
 */
final class DecorFrameView extends FrameLayout {

    /**
     * Filtering and antialiasing smooth layers that are scaled and rotated; drawLayers sets the
     * alpha again for each layer.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /** 每次 canvas 调用复用，不在 onDraw 里 new。 */
    private final Rect src = new Rect();
    /**
     * Its left and top come from set, then right and bottom are assigned from them plus the layer
     * size.
     */
    private final RectF dst = new RectF();

    /** 裁剪区域在框外多留的边距（按框包画布坐标计）。 */
    private static final float FRAME_CLIP_PT = 6f;
    /** 动画重绘间隔。 */
    private static final long FRAME_MS = 33L;

    /**
     * Null means no frame, and dispatchDraw then draws only the child.
     */
    private DecorFramePack pack;
    /**
     * True only when the pack is animated and motionAllowed returned true at setPack time; it
     * gates both layer animation and redraw scheduling.
     */
    private boolean motion;
    /** 动画计时起点，换包时重置。 */
    private long start = SystemClock.uptimeMillis();

    /**
     * Passed to pack.peek with every layer lookup.
     */
    private final Runnable redraw = this::invalidate;

    /** 已解析的框包，按 frameId 与 time 作 key；解析失败时移除。 */
    private static final Map<String, DecorFramePack> RESOLVED
            = new HashMap<>();
    /** 每个 View 最近一次请求的 frameId，用来丢弃过期的回调。 */
    private static final Map<View, Long> REQUESTS
            = new WeakHashMap<>();

    /**
     * Negative times are clamped to 0 and share the 0 key. bindAsync always uses 0, so frame 7 is
     * "7:0", while bindShown with time 1700 uses "7:1700".
     */
    private static String resolvedKey(long frameId, long time) {
        return frameId + ":" + Math.max(0, time);
    }

    /**
     * Runs on the UI thread and does nothing once the activity is finishing or destroyed. A null
     * pack removes the cache entry, so a later bind will not reuse it. Stale results are cached
     * but not attached: after binding 5 and then 9, a result for 5 finds 9 in REQUESTS and is
     * skipped.
     */
    private static void deliver(Activity activity, ImageView view,
                                long frameId, long time, DecorFramePack pack, int clipDepth) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String key = resolvedKey(frameId, time);
        if (pack != null) RESOLVED.put(key, pack);
        else RESOLVED.remove(key);
        Long wanted = REQUESTS.get(view);
        if (wanted != null && wanted == frameId) attach(view, pack, clipDepth);
    }

    /**
     * Kept in a field so resumeWhenVisible receives the same instance on every frame.
     */
    private final Runnable resumeMotion = this::invalidate;

    DecorFrameView(Context context) {
        super(context);
        // Clipping is off so layers that reach past the child's bounds stay visible.
        setClipChildren(false);
        setClipToPadding(false);
        setWillNotDraw(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setPack(DecorFramePack pack) {
        // Rebinding the same instance returns here, so the animation clock is not reset.
        if (pack == this.pack) return;
        this.pack = pack;
        this.motion = pack != null && pack.animated()
                && DecorBubbleDrawable.motionAllowed(getContext());
        // A new pack restarts the clock, so layer delays and sprite frames count from zero.
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    DecorFramePack pack() {
        return pack;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the first child is framed.
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        DecorFramePack pack = this.pack;
        // Without a pack or a visible child, it draws like a plain FrameLayout.
        if (pack == null || child == null || child.getVisibility() != VISIBLE) {
            super.dispatchDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();

        // 框的尺寸按子 View 较短的一边计算。
        float longSide = Math.min(child.getWidth() * child.getScaleX(),
                child.getHeight() * child.getScaleY());
        // A child with no size yet, as before layout, gets no frame.
        if (longSide <= 0) { super.dispatchDraw(canvas); return; }

        // bubble is the side of the square in pixels; scale maps pack canvas units to pixels, e.g.
        // bubble 120 with canvas 100 gives 1.2.
        float bubble = pack.canvasPx(longSide);
        float scale = bubble / pack.canvas;
        // The centre includes translation, so the frame follows the child when it is moved.
        float cx = child.getLeft() + child.getWidth() / 2f + child.getTranslationX();
        float cy = child.getTop() + child.getHeight() / 2f + child.getTranslationY();
        float ox = cx - bubble / 2f;
        float oy = cy - bubble / 2f;
        // Child alpha 0.5 becomes 128 and applies to all layers, so the frame fades with the
        // child.
        int alpha = Math.round(child.getAlpha() * 255f);

        // 裁剪边距随框一起缩放。
        float clipPad = FRAME_CLIP_PT * scale;

        // Each pass is saved and restored so its clip affects neither the child nor the other
        // pass.
        int layer = canvas.save();
        canvas.clipRect(ox - clipPad, oy - clipPad,
                ox + bubble + clipPad, oy + bubble + clipPad);
        drawLayers(canvas, pack, pack.below, ox, oy, scale, now, alpha);
        canvas.restoreToCount(layer);

        super.dispatchDraw(canvas);

        layer = canvas.save();
        canvas.clipRect(ox - clipPad, oy - clipPad,
                ox + bubble + clipPad, oy + bubble + clipPad);
        drawLayers(canvas, pack, pack.above, ox, oy, scale, now, alpha);
        canvas.restoreToCount(layer);

        // Scheduling happens only after a full draw with a pack, so an unframed or hidden view
        // stops the loop.
        if (motion && isShown()) {
            if (DecorMotionGate.onScreen(this)) postInvalidateDelayed(FRAME_MS);
            // 不在屏幕上时暂停，等重新可见再继续动画。
            else DecorMotionGate.resumeWhenVisible(this, resumeMotion);
        }
    }

    private void drawLayers(Canvas canvas, DecorFramePack pack, List<DecorBubblePack.Layer> layers,
                            float ox, float oy, float scale, long now, int alpha) {
        // For each layer: skip it if there is no bitmap, place its box, apply the animation, pick
        // the sprite cell, then draw with transforms about the box centre.
        for (DecorBubblePack.Layer l : layers) {
            Bitmap bmp = pack.peek(l.src, redraw);
            if (bmp == null) continue;

            // w and h are l.w and l.h scaled to pixels; cx and cy are the box centre, used as the
            // pivot for rotate and scale.
            float w = l.w * scale;
            float h = l.h * scale;
            float cx = ox + l.ax * pack.canvas * scale + l.dx * scale + w / 2f;
            float cy = oy + l.ay * pack.canvas * scale + l.dy * scale + h / 2f;

            float r = l.rotate;
            float opacity = l.opacity;
            // 不认识的动画名按静止处理。
            float sx = 1f, sy = 1f, dy = 0f;
            // Elapsed time since setPack, shared by the animations and the sprite index.
            long t = now - start;
            if (motion && !l.anim.isEmpty() && t >= l.delay) {
                // Progress within the current cycle, e.g. t 1500, delay 500, duration 400 gives
                // (1000 % 400) / 400 = 0.5.
                double p = ((t - l.delay) % l.duration) / (double) l.duration;  // 0..1
                switch (l.anim) {
                    case "float":   // 上下浮
                        // Half a sine per cycle, so at p 0.5 the offset peaks at -amount times
                        // scale, upward on screen.
                        dy = (float) (-l.amount * Math.sin(p * Math.PI)) * scale; break;
                    case "pulse": { // 脉冲，amount 是缩放幅度（百分数）
                        // amount 10 at p 0.5 gives k = 1.1, a 10% enlargement that returns to 1 at
                        // both ends.
                        float k = (float) (l.amount / 100.0 * Math.sin(p * Math.PI) + 1.0);
                        sx = k; sy = k; break; }
                    case "swing":   // 来回摇
                        // A full sine period, so the angle swings between plus and minus amount.
                        r += (float) (l.amount * Math.sin(p * Math.PI * 2)); break;
                    case "spin":    // 一圈圈转，正反随 amount 正负
                        // amount 0 counts as positive, so it still turns clockwise.
                        r += (float) (360 * p) * Math.signum(l.amount == 0 ? 1 : l.amount);
                        break;
                    case "blink": { // 亮暗之间摆，amount 是最暗时的不透明度
                        // amount 0.3 at p 0.5 gives k = 0.3, and k is 1 at p 0 and 1.
                        float k = (float) (1.0 - (1.0 - l.amount) * Math.sin(p * Math.PI));
                        opacity *= k; break; }
                    default: break;
                }
            }

            if (l.isSprite()) {
                // rows is the ceiling of frames over cols: 10 frames in 4 cols gives 3 rows, and a
                // 400x300 bitmap gives 100x100 cells. Index 6 maps to col 2, row 1. Without
                // motion, cell 0 is used.
                int rows = (l.frames + l.cols - 1) / l.cols;
                int fw = bmp.getWidth() / l.cols;
                int fh = bmp.getHeight() / Math.max(1, rows);
                int idx = motion ? (int) ((t * l.fps / 1000) % l.frames) : 0;
                int col = idx % l.cols, row = idx / l.cols;
                src.set(col * fw, row * fh, (col + 1) * fw, (row + 1) * fh);
            } else {
                src.set(0, 0, bmp.getWidth(), bmp.getHeight());
            }
            // A bitmap smaller than the grid gives an empty cell and is skipped.
            if (src.isEmpty()) continue;

            int save = canvas.save();
            if (r != 0) canvas.rotate(r, cx, cy);
            if (sx != 1 || sy != 1) canvas.scale(sx, sy, cx, cy);
            // The translate comes after the rotate and scale, so the float offset follows the
            // rotated, scaled axes.
            if (dy != 0) canvas.translate(0, dy);
            // The same top-left as used for cx and cy, before adding half the size.
            dst.set(ox + l.ax * pack.canvas * scale + l.dx * scale,
                    oy + l.ay * pack.canvas * scale + l.dy * scale,
                    0, 0);
            dst.right = dst.left + w;
            dst.bottom = dst.top + h;
            // Layer opacity is clamped to 0..1, then multiplied by the child's alpha.
            paint.setAlpha(Math.round(alpha * DecorBubblePack.clamp(opacity, 0f, 1f)));
            canvas.drawBitmap(bmp, src, dst, paint);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the redraw loop after reattaching, since no pending redraw may remain.
        if (motion) invalidate();
    }

    /** 给现有布局里的 ImageView 套上包层。返回包层，自己接手它的布局。 */
    static DecorFrameView attach(
            ImageView view, DecorFramePack pack, int clipDepth) {
        // An existing wrapper only gets the new pack; a null pack keeps the wrapper but it draws
        // nothing.
        if (view == null) return null;
        ViewParent p = view.getParent();
        if (p instanceof DecorFrameView) {
            DecorFrameView f = (DecorFrameView) p;
            f.setPack(pack);
            if (pack != null) unclip(f, clipDepth);
            return f;
        }
        // With no wrapper yet, a null pack or a parent that is not a ViewGroup leaves the tree
        // unchanged and returns null.
        if (pack == null || !(p instanceof ViewGroup)) return null;

        ViewGroup parent = (ViewGroup) p;
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        DecorFrameView f = new DecorFrameView(view.getContext());
        // 顺序：先摘再套——一个 View 不能同时有两个父。
        parent.removeViewAt(index);
        // The child fills the wrapper, which takes the child's old index and layout params, so the
        // parent places it where the child was.
        f.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(f, index, lp);
        // GONE is mirrored so a gone view takes no space; INVISIBLE becomes a visible wrapper,
        // whose dispatchDraw then draws no frame.
        f.setVisibility(view.getVisibility() == GONE ? GONE : VISIBLE);
        f.setPack(pack);
        unclip(f, clipDepth);
        return f;
    }

    /** 套了包层时返回包层，否则返回 View 本身。 */
    static View layoutHost(View view) {
        // Layout changes should go to the returned view, since a wrapper holds the original layout
        // params.
        if (view == null) return null;
        ViewParent p = view.getParent();
        if (p instanceof DecorFrameView) return (View) p;
        return view;
    }

    /** 沿父链向上 depth 层关闭裁剪，免得框的素材被削边。 */
    private static void unclip(View view, int depth) {
        // Starts at the wrapper's parent; depth 0 changes nothing, and the walk stops at the first
        // parent that is not a ViewGroup.
        ViewParent p = view.getParent();
        for (int i = 0; i < depth && p instanceof ViewGroup; i++) {
            ViewGroup g = (ViewGroup) p;
            g.setClipChildren(false);
            g.setClipToPadding(false);
            p = g.getParent();
        }
    }

    /**
     * 给 View 绑定框包：有缓存先用缓存，再在后台加载；加载不到时安排稍后下载。
     * frameId 不大于 0 时清掉旧框。
     */
    static void bindAsync(final Activity activity, final ImageView view,
                          final long frameId, int clipDepth) {
        if (activity == null || view == null) return;
        // Recorded first, so callbacks from earlier binds on this view are recognised as stale.
        REQUESTS.put(view, frameId);
        // A non-positive id removes any frame.
        if (frameId <= 0) { attach(view, null, clipDepth); return; }
        DecorFramePack known = RESOLVED.get(resolvedKey(frameId, 0));
        // A cached pack shows at once; the background load still runs, and its result replaces it.
        if (known != null) attach(view, known, clipDepth);
        final Context app = activity.getApplicationContext();
        DecorStore.runInBackground(() -> {
            DecorFramePack pack = DecorFramePack.load(app, frameId);
            // On a failed load, deliver receives null, which also clears the cache entry and the
            // frame.
            if (pack == null) DecorFramePack.fetchLater(app, frameId);
            else pack.warmUp();
            activity.runOnUiThread(
                    () -> deliver(activity, view, frameId, 0, pack, clipDepth));
        });
    }

    /**
     * 同 bindAsync，本地没有时按 time 通过 loadForView 加载；缓存 key 多带一个 time。
     * frameId 或 time 不大于 0 时清掉旧框。
     */
    static void bindShown(final Activity activity, final ImageView view,
                          final long frameId, final long time, int clipDepth) {
        if (activity == null || view == null) return;
        REQUESTS.put(view, frameId);
        // A non-positive time also clears the frame.
        if (frameId <= 0 || time <= 0) { attach(view, null, clipDepth); return; }
        DecorFramePack known = RESOLVED.get(resolvedKey(frameId, time));
        if (known != null) attach(view, known, clipDepth);
        final Context app = activity.getApplicationContext();
        DecorStore.runInBackground(() -> {
            DecorFramePack loaded = DecorFramePack.load(app, frameId);
            // loadForView is tried only when the local load returns null.
            DecorFramePack pack = loaded == null
                    ? DecorFramePack.loadForView(app, frameId, time) : loaded;
            if (pack != null) pack.warmUp();
            activity.runOnUiThread(
                    () -> deliver(activity, view, frameId, time, pack, clipDepth));
        });
    }

    /** 绑定当前用户佩戴的框。 */
    static void bindUser(Activity activity, ImageView view, int clipDepth) {
        if (activity == null) return;
        // frameForUser supplies the id, and a non-positive one clears the frame.
        bindAsync(activity, view, DecorStore.frameForUser(activity), clipDepth);
    }

    /** 绑定指定角色佩戴的框。 */
    static void bindCharacter(Activity activity, ImageView view,
                              String characterName, int clipDepth) {
        if (activity == null) return;
        // frameFor supplies the id for the named character.
        bindAsync(activity, view, DecorStore.frameFor(activity, characterName), clipDepth);
    }
}
