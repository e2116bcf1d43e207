/*
 * Drives the moments page header cover as a progress value between 0 (collapsed box) and 1 (full
 * height). It holds the current url, the loaded bitmap, the saved crop and the measured text ink.
 * Every state change funnels into apply, which writes box height, image matrix, name colour, scrim
 * and seam margins onto the bound HeaderHolder. Image loads run on one background thread and post
 * back to the UI thread, where stale results are dropped. setCoverUrl and bind may arrive in
 * either order: apply does nothing until a holder with positive width is bound.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 空间页封面渲染状态机 (Android 侧). 封面是一个底边固定的盒子:
 * progress 0 裁窄窗, progress 1 撑到最长, 高度上限是屏高的 0.62.
 * 上拉只是把 progress 推到 1.
 *
 * 取像管线: 缓存文件 -> PlazaImageLoader.decode 降采样 -> 图像矩阵定格.
 */
final class MomentsCoverController {
    /** 封面解码的最长边 (px). */
    private static final int LOAD_EDGE = 1080;

    /**
     * A single thread runs loads one at a time in submit order; marking it as a daemon keeps it
     * from holding the process open.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "moments-cover-load");
        t.setDaemon(true);
        return t;
    });

    private final Activity activity;
    /**
     * Reused by every apply so per-frame updates allocate no new matrix.
     */
    private final Matrix matrix = new Matrix();

    private MomentsAdapter.HeaderHolder holder;
    private String url = "";
    private Bitmap bitmap;
    private float[] storedCrop;
    private MomentsCoverGeometry.Ink ink =
            new MomentsCoverGeometry.Ink(false, 0f);
    /**
     * True while a fetch is outstanding, so bind does not start a duplicate load.
     */
    private boolean loading;
    private float progress;
    /**
     * The target of the last settle, separate from progress, which can sit mid-drag.
     */
    private boolean open;
    private boolean pullable;
    private ValueAnimator animator;
    /**
     * Zero until bind, which keeps apply a no-op.
     */
    private int widthPx;

    MomentsCoverController(Activity activity) {
        this.activity = activity;
    }

    /** 取像源变更. */
    void setCoverUrl(String next) {
        // Treating null as empty lets equals and isEmpty checks below work without null guards.
        if (next == null) next = "";
        if (next.equals(url)) return;
        /* url 变了但封面文件键相同时, 保留 bitmap 与动画状态, 不重新加载. */
        boolean sameFile = !url.isEmpty() && !next.isEmpty()
                && MomentsCoverStore.coverKey(url)
                        .equals(MomentsCoverStore.coverKey(next));
        url = next;
        if (!sameFile) {
            cancelAnimation();
            progress = 0f;
            open = false;
            bitmap = null;
            loading = false;
            /* 按新文件键读取保存的裁切. */
            storedCrop = next.isEmpty() ? null : MomentsCoverStore.load(
                    activity, AuthSession.getUserId(activity),
                    MomentsCoverStore.coverKey(next));
            // load runs before apply so loading is already true; apply then shows the default art
            // because bitmap was cleared.
            if (!next.isEmpty()) load(next);
            apply();
        }
    }

    private void load(String loadUrl) {
        loading = true;
        // The lambda captures loadUrl rather than the field, so the stale check compares the key
        // this load was started for.
        LOADER.execute(() -> {
            File f = RemoteImage.fetch(activity, loadUrl);
            Bitmap b = f == null ? null : PlazaImageLoader.decode(f, LOAD_EDGE);
            activity.runOnUiThread(() -> {
                // Drop the result if the activity is gone or the cover file changed while loading,
                // so an old image never overwrites a newer cover.
                if (activity.isFinishing() || activity.isDestroyed() || url.isEmpty()
                        || !MomentsCoverStore.coverKey(loadUrl)
                                .equals(MomentsCoverStore.coverKey(url))) return;
                // loading is cleared even when decoding failed, so a later bind sees bitmap still
                // null and retries the load.
                loading = false;
                if (b != null) {
                    bitmap = b;
                    // Ink is measured before apply; apply sees a new shownBitmap, resets
                    // inkApplied and paints the fresh ink.
                    measureInk();
                    apply();
                }
            });
        });
    }

    void bind(MomentsAdapter.HeaderHolder h, int widthPx) {
        holder = h;
        this.widthPx = widthPx;
        if (!url.isEmpty() && bitmap == null && !loading) load(url);
        apply();
    }

    void unbind(MomentsAdapter.HeaderHolder h) {
        // Only the holder still attached is cleared, so a recycled holder unbinding late cannot
        // detach a newer one.
        if (holder == h) holder = null;
    }

    boolean canPull() {
        return holder != null && bitmap != null && pullable;
    }

    boolean isOpen() {
        return open;
    }

    /** progress 略大于 0 即视为展开. */
    boolean isExpanded() {
        return progress > 0.01f;
    }

    float progress() {
        return progress;
    }

    /** 整段滑动行程 (px). */
    float travelPx() {
        int collapsed = boxHeight();
        return MomentsCoverGeometry.pullTravel(fullHeight(collapsed), collapsed,
                UiKit.dp(activity, 140));
    }

    void setProgress(float p) {
        cancelAnimation();
        // Cancelling first lets a drag override a running settle animation.
        progress = MomentsCoverGeometry.clamp(p, 0f, 1f);
        apply();
    }

    void settle(boolean expand, boolean animate) {
        open = expand;
        float to = expand ? 1f : 0f;
        cancelAnimation();
        // A target within 0.005 is snapped to directly instead of animated.
        if (!animate || Math.abs(progress - to) < 0.005f) {
            progress = to;
            apply();
            return;
        }
        // The animation starts from the current progress, so a release mid-drag continues
        // smoothly.
        animator = ValueAnimator.ofFloat(progress, to);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            apply();
        });
        animator.start();
    }

    /** 立即收起封面, 无动画. */
    void collapse() {
        settle(false, false);
    }

    /** 切换展开/收起; 不可拉且未展开时忽略. */
    void toggle() {
        if (!canPull() && !open) return;
        // Expands only when closed and not already near full; e.g., closed with progress 1.0 after
        // a full drag settles to collapsed.
        settle(!open && progress < 0.99f, true);
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Falls back to screen width before bind has supplied widthPx.
     */
    private int boxHeight() {
        return MomentsCoverGeometry.defaultHeight(
                widthPx > 0 ? widthPx
                        : activity.getResources().getDisplayMetrics().widthPixels,
                UiKit.dp(activity, 150), UiKit.dp(activity, 240));
    }

    /**
     * Without a bitmap, full equals collapsed, so there is no pull travel; the cap is 0.62 of
     * screen height, e.g. 1488 px on a 2400 px screen.
     */
    private int fullHeight(int collapsed) {
        if (bitmap == null) return collapsed;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return MomentsCoverGeometry.fullHeight(
                widthPx > 0 ? widthPx : dm.widthPixels,
                bitmap.getWidth(), bitmap.getHeight(), collapsed,
                Math.round(dm.heightPixels * 0.62f));
    }

    /** 按当前 progress 写盒高 + 定格矩阵 + 墨色, 并给联合头像让位. */
    private void apply() {
        if (holder == null || widthPx <= 0) return;
        int collapsed = boxHeight();
        boolean hasImage = bitmap != null;
        int boxH = collapsed;
        if (hasImage) {
            int iw = bitmap.getWidth(), ih = bitmap.getHeight();
            // boxH still equals collapsed here, so the crop is fitted to the collapsed box's
            // aspect ratio.
            float[] crop = MomentsCoverGeometry.cropForBox(
                    storedCrop, iw, ih, widthPx / (float) boxH);
            int full = fullHeight(collapsed);
            pullable = MomentsCoverGeometry.canExpand(crop, collapsed, full);
            // A cover that cannot expand is forced back to progress 0, even during an animation.
            if (!pullable) { progress = 0f; open = false; }
            MomentsCoverGeometry.Frame f = MomentsCoverGeometry.frameAt(
                    progress, crop, iw, ih, widthPx, collapsed, full);
            boxH = f.height;
            /* 静态 drawable 只在"这张图"变化时铺换 (scaleType 永远是 MATRIX) */
            if (holder.shownBitmap != bitmap) {
                holder.shownBitmap = bitmap;
                holder.cover.setScaleType(ImageView.ScaleType.MATRIX);
                holder.cover.setImageBitmap(bitmap);
                /* 图片背后的主题中性占位 */
                holder.box.setBackground(new ColorDrawable(
                        UiKit.themeColor(activity, R.attr.mpPlaceholderDefault)));
                holder.inkApplied = false;
            }
            // Scale, then translate: a bitmap pixel x maps to x*scale + tx in the view.
            matrix.setScale(f.scale, f.scale);
            matrix.postTranslate(f.tx, f.ty);
            holder.cover.setImageMatrix(matrix);
            if (!holder.inkApplied) {
                applyInk(holder);
                holder.inkApplied = true;
            }
        } else {
            /* 无图: 铺默认底图, 昵称用主题主文字色. defaultArt 避免每次绑定
             * 都重新铺一遍同款底图. */
            pullable = false;
            if (holder.shownBitmap != null
                    || holder.box.getBackground() == null
                    || !holder.defaultArt) {
                holder.shownBitmap = null;
                holder.cover.setImageDrawable(null);
                holder.box.setBackground(new MomentsDefaultCover(activity));
            }
            holder.defaultArt = true;
            holder.name.setTextColor(UiKit.themeColor(activity, R.attr.mpTextPrimary));
            holder.name.setShadowLayer(0f, 0f, 0f, 0);
            holder.scrim.setVisibility(View.GONE);
        }
        // Clearing defaultArt once an image is shown makes a later switch to no image repaint the
        // default background.
        if (hasImage) holder.defaultArt = false;
        ViewGroup.LayoutParams lp = holder.box.getLayoutParams();
        // Layout params are set only on change, avoiding a relayout on every animation frame.
        if (lp.height != boxH) {
            lp.height = boxH;
            holder.box.setLayoutParams(lp);
        }
        layoutSeam(holder, boxH);
    }

    /**
     * 联合头像让位: 每帧围绕当前接缝 (盒高) 重算三组件 topMargin.
     */
    private void layoutSeam(MomentsAdapter.HeaderHolder h, int boxH) {
        // The avatar sits 30dp and the name 38dp above the seam, and the signature 40dp below it,
        // so all three follow the box edge as it grows.
        setTopMargin(DecorFrameView.layoutHost(h.avatar),
                boxH - UiKit.dp(activity, 30));
        setTopMargin(h.name, boxH - UiKit.dp(activity, 38));
        setTopMargin(h.signatureBox, boxH + UiKit.dp(activity, 40));
    }

    private static void setTopMargin(View v, int top) {
        // Assumes each of these views has a FrameLayout parent; the cast fails otherwise.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp.topMargin != top) {
            lp.topMargin = top;
            v.setLayoutParams(lp);
        }
    }

    /** 从加载好的 bitmap 测昵称带采样墨色 (纵向 0.78 / 0.95, 16x6 网格). */
    private void measureInk() {
        if (bitmap == null) return;
        int iw = bitmap.getWidth(), ih = bitmap.getHeight();
        int wpx = widthPx > 0 ? widthPx
                : activity.getResources().getDisplayMetrics().widthPixels;
        // Ink is measured against the collapsed crop only, not the expanded frame.
        float[] crop = MomentsCoverGeometry.cropForBox(
                storedCrop, iw, ih, wpx / (float) boxHeight());
        float xLo = crop[0], yLo = crop[1];
        float xHi = crop[2], yHi = crop[3];
        // Samples the band from 30% to 78% across and 78% to 95% down the crop, at grid cell
        // centres; column 0 lies at u0 + (u1-u0)*0.5/16.
        float u0 = xLo + (xHi - xLo) * 0.30f, u1 = xLo + (xHi - xLo) * 0.78f;
        float v0 = yLo + (yHi - yLo) * 0.78f, v1 = yLo + (yHi - yLo) * 0.95f;
        float[] lums = new float[16 * 6];
        int i = 0;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 16; c++) {
                float u = u0 + (u1 - u0) * (c + 0.5f) / 16f;
                float v = v0 + (v1 - v0) * (r + 0.5f) / 6f;
                // Clamping keeps edge samples in range, e.g. u=1.0 with iw=1080 gives 1080,
                // clamped to 1079.
                int x = (int) MomentsCoverGeometry.clamp(u * iw, 0, iw - 1);
                int y = (int) MomentsCoverGeometry.clamp(v * ih, 0, ih - 1);
                lums[i++] = MomentsCoverGeometry.luma(bitmap.getPixel(x, y));
            }
        }
        /* 底部遮罩的基准透明度 = mpCoverScrim 的 alpha */
        ink = MomentsCoverGeometry.chooseInk(
                lums, Color.alpha(UiKit.themeColor(activity, R.attr.mpCoverScrim)) / 255f);
    }

    /** 按测得的墨色写昵称颜色与底部遮罩. */
    private void applyInk(MomentsAdapter.HeaderHolder h) {
        if (ink.dark) {
            h.name.setTextColor(0xFF1F2328);
            h.name.setShadowLayer(0f, 0f, 0f, 0);
        } else {
            h.name.setTextColor(Color.WHITE);
            h.name.setShadowLayer(4f, 0f, 1f, 0x66000000);
        }
        int scrimColor = UiKit.themeColor(activity, R.attr.mpCoverScrim);
        // Example: a scrimAlpha of 0.4 gives 102, and the middle stop gets 34.
        int alpha255 = Math.round(ink.scrimAlpha * 255f);
        if (alpha255 <= 0) {
            h.scrim.setVisibility(View.GONE);
            return;
        }
        /* 渐变三段: 透明 -> alpha/3 -> alpha, 颜色取自主题 scrim 属性. */
        int rgb = scrimColor & 0x00FFFFFF;
        int mid = (alpha255 / 3) << 24 | rgb;
        int bot = alpha255 << 24 | rgb;
        h.scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{rgb, mid, bot}));
        h.scrim.setVisibility(View.VISIBLE);
    }
}
