/*
 * Shares one downscaled snapshot of a background view, plus a few blurred copies of it, among all
 * glass bubbles under the same container. attach registers an instance keyed by the source view's
 * parent, and find walks a bubble's ancestors to reach it. Each call to blurred first runs
 * checkSource, which compares the current drawable, scale type and size with the recorded ones
 * and, on any change, drops the snapshot and every blurred copy and bumps generation. The snapshot
 * is then drawn lazily, and each blurred copy is cached under its downscaled radius.
 */
package com.daldenia.cn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * 一个容器内的毛玻璃气泡共用一份背景快照——它们本来就站在同一块背景上，没必要各截各的。
 *
 * <p>挂在气泡外层容器上，以容器 View 为键保存在 WeakHashMap 里：容器被回收时缓存自己就没了。
 *
 * <p>缓存键是背景图 Drawable、它的 ScaleType 与背景视图尺寸：任何一项变了都会让缓存作废。
 */
final class GlassBackdrop {

    /** 快照降采样倍数：毛玻璃本来就要模糊，用 1/6 的底图足够。 */
    static final int DOWNSCALE = 6;

    /** 同时缓存的模糊半径档位数；满了丢掉键最小的一档。 */
    private static final int MAX_CACHED = 3;

    /**
     * The value holds its container only through a weak reference, so an entry never keeps its own
     * key alive.
     */
    private static final WeakHashMap<View, GlassBackdrop> BY_HOST = new WeakHashMap<>();

    private final WeakReference<View> source;
    private final WeakReference<View> host;

    @Nullable
    private Bitmap snapshot;
    /**
     * Set only when drawing the snapshot throws; only checkSource clears it, once the background
     * state changes.
     */
    private boolean snapshotFailed;

    /** 降采样半径 → 模糊后的快照。背景变化时整张清掉。 */
    private final SparseArray<Bitmap> blurred = new SparseArray<>();

    // 缓存键：背景图 Drawable / ScaleType / 尺寸。任何一个变了就重建一切。
    @Nullable
    private Object drawnDrawable;
    /**
     * getWidth and getHeight never return -1, so the first checkSource call always records the
     * state and bumps generation.
     */
    private int drawnWidth = -1;
    private int drawnHeight = -1;
    private int drawnScaleType = -1;

    /** 每次作废 +1；绘制端拿来和自己上次的值比，判断是否需要重画。 */
    private int generation;

    private GlassBackdrop(View source, View host) {
        this.source = new WeakReference<>(source);
        this.host = new WeakReference<>(host);
    }

    /**
     * 挂上去。背景视图必须已经放进了页面。
     *
     * <p>第二次调用会把背景视图换掉，所以同一个容器后挂的背景视图赢。
     */
    static GlassBackdrop attach(View source) {
        ViewParent parent = source.getParent();
        if (!(parent instanceof View)) {
            throw new IllegalStateException("背景视图还没有放进页面");
        }
        View host = (View) parent;
        GlassBackdrop existing = BY_HOST.get(host);
        // The same container with the same source keeps the existing instance and its caches; a
        // different source replaces the entry with a fresh instance whose caches are empty.
        if (existing != null && existing.source.get() == source) return existing;
        GlassBackdrop created = new GlassBackdrop(source, host);
        BY_HOST.put(host, created);
        return created;
    }

    /** 沿气泡的父链往上找所在容器对应的背景。没有就是 null。 */
    @Nullable
    static GlassBackdrop find(View bubble) {
        ViewParent parent = bubble.getParent();
        // Starts at the bubble's parent, not the bubble itself; the nearest registered ancestor
        // wins.
        while (parent instanceof View) {
            GlassBackdrop found = BY_HOST.get((View) parent);
            if (found != null) return found;
            parent = parent.getParent();
        }
        return null;
    }

    View host() {
        return host.get();
    }

    View source() {
        return source.get();
    }

    int generation() {
        return generation;
    }

    /** 按视图当前真实的状态校验缓存；变了就作废并记下新状态，返回时缓存状态是最新的。 */
    void checkSource() {
        View source = this.source.get();
        if (source == null) return;
        // The drawable is compared by identity, so only a different Drawable object invalidates
        // the cache, not a change inside the same one.
        Drawable backdrop = source instanceof ImageView
                ? ((ImageView) source).getDrawable()
                : source.getBackground();
        // Views that are not an ImageView, or have no scale type, record ordinal 0.
        int scaleType = source instanceof ImageView
                && ((ImageView) source).getScaleType() != null
                ? ((ImageView) source).getScaleType().ordinal() : 0;
        int width = source.getWidth();
        int height = source.getHeight();
        if (backdrop == drawnDrawable && width == drawnWidth && height == drawnHeight
                && scaleType == drawnScaleType) {
            return;
        }
        drawnDrawable = backdrop;
        drawnWidth = width;
        drawnHeight = height;
        drawnScaleType = scaleType;
        snapshot = null;
        // Clearing the failure flag lets the snapshot be retried once for the new state.
        snapshotFailed = false;
        blurred.clear();
        generation++;
    }

    /**
     * 做好模糊的快照；{@code radiusPx} 是全分辨率的像素半径。
     *
     * <p>快照建不出来就返回 null；失败状态会保留到背景变化为止，不会每帧重试。
     */
    @Nullable
    Bitmap blurred(int radiusPx) {
        checkSource();
        if (radiusPx <= 0) return null;
        // Maps the full-resolution radius onto the 1/6 snapshot: 20px gives round(3.33) = 3, and
        // 2px gives round(0.33) = 0, raised to 1.
        int radius = Math.max(1, Math.round(radiusPx / (float) DOWNSCALE));
        Bitmap cached = blurred.get(radius);
        if (cached != null) return cached;
        Bitmap base = snapshot();
        if (base == null) return null;
        // 模糊是原地做的，所以要的是这份快照自己的一副可写拷贝，别把缓存直接拿去动。
        Bitmap copy = base.copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null) return null;
        FastBlur.blur(copy, radius);
        // SparseArray keeps keys sorted ascending, so index 0 is the smallest radius: with 1, 3
        // and 5 cached, adding 4 evicts 1.
        if (blurred.size() >= MAX_CACHED) blurred.removeAt(0);
        blurred.put(radius, copy);
        return copy;
    }

    @Nullable
    private Bitmap snapshot() {
        if (snapshot != null) return snapshot;
        if (snapshotFailed) return null;
        View source = this.source.get();
        View host = this.host.get();
        if (source == null || host == null) return null;
        int width = source.getWidth();
        int height = source.getHeight();
        // A view not yet laid out returns null without setting the failure flag, so the next call
        // tries again.
        if (width <= 0 || height <= 0) return null;
        // Integer division, with at least one pixel: a 1080px width gives 180, a 5px width gives
        // 1.
        int scaledWidth = Math.max(1, width / DOWNSCALE);
        int scaledHeight = Math.max(1, height / DOWNSCALE);
        try {
            Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The scale uses the actual rounded sizes, so the whole source fits the bitmap exactly
            // even when its size is not a multiple of 6.
            canvas.scale(scaledWidth / (float) width, scaledHeight / (float) height);
            // The container's background is painted first, shifted so the source's top-left is the
            // origin, so it shows through wherever the source itself is transparent.
            Drawable background = host.getBackground();
            if (background != null) {
                int save = canvas.save();
                canvas.translate(-source.getLeft(), -source.getTop());
                background.draw(canvas);
                canvas.restoreToCount(save);
            }
            // A parent normally applies the child's scroll offset before calling draw; doing the
            // same here makes the snapshot match what is on screen.
            canvas.translate(-source.getScrollX(), -source.getScrollY());
            source.draw(canvas);
            snapshot = bitmap;
        } catch (RuntimeException e) {
            snapshotFailed = true;
            snapshot = null;
        }
        return snapshot;
    }
}
