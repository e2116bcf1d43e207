/*
 * Classifies each view's solid background color into card, accent or track families by comparing
 * opaque RGB against color resources, then fades, swaps or drops that background. A walk starts at
 * the installed root on every global layout pass and carries two flags down the tree: whether an
 * ancestor is a card and whether an ancestor scrolls. Per-instance weak maps record which
 * Drawables were already adapted, so repeated layouts skip them, and which were faded, so
 * cardAlphaChanged() can push a new alpha to them. Static weak collections hold installed roots,
 * excluded subtrees, marked surfaces and the root-to-instance lookup that refresh() and
 * cardAlphaChanged() use.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 页面级背景适配。
 *
 * <p>挂在页面根视图的 OnGlobalLayout 上遍历控件：页面底色换成 {@link AppBackdrop}
 * （滚动容器内直接去掉），卡片、轨道类底色按 {@code AppBackground.cardAlpha} 调透明度，
 * 卡片内的纯色控件换成只在按压时显示的叠加层。
 */
final class PageTheming implements ViewTreeObserver.OnGlobalLayoutListener {

    /** 不认识的颜色，原样放行 */
    private static final int FAMILY_NONE = 0;
    /** 卡片类底色 */
    private static final int FAMILY_CARD = 1;
    /** 搜索框、资料头同族底色 */
    private static final int FAMILY_ACCENT = 2;
    /** 轨道、滑块及标记为面板的底色 */
    private static final int FAMILY_TRACK = 3;

    /** weak：不钉住已销毁页面的视图 */
    private static final Set<View> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());
    /** 不参与适配的视图（连同子树） */
    private static final Set<View> EXCLUDED = Collections.newSetFromMap(new WeakHashMap<>());
    /** 由 {@link #surface} 标记、按轨道族处理的视图 */
    private static final Set<View> SURFACES = Collections.newSetFromMap(new WeakHashMap<>());
    /** 公开刷新 API 用；weak 同上 */
    private static final Map<View, WeakReference<PageTheming>> INSTANCES = new WeakHashMap<>();

    private final Activity activity;
    private final View root;

    private final int pageColor;
    private final int pressedOverlay;
    /** 滑块背景的 ConstantState，用于识别滑块 */
    private final Drawable.ConstantState thumbState;
    private final int thumbColor;

    /**
     * Palettes are matched with alpha forced to 0xFF, so a card color at any transparency still
     * matches.
     */
    private final int[] cardFamily;
    private final int[] accentFamily;
    private final int[] trackFamily;

    /** 由本类调过 alpha 的 Drawable，卡片透明度变化时重推 */
    private final Map<Drawable, Boolean> alphaManaged = new WeakHashMap<>();
    /** 已处理过的 Drawable，不再重复适配 */
    private final Map<Drawable, Boolean> handled = new WeakHashMap<>();

    /**
     * Set for the length of a walk, so a nested walk() call returns at once instead of visiting
     * the tree twice.
     */
    private boolean walking;

    static void install(Activity activity, View root) {
        // INSTALLED.add returns false for a root that is already installed, so calling install()
        // again adds no second listener.
        if (root == null || !INSTALLED.add(root)) {
            return;
        }
        PageTheming theming = new PageTheming(activity, root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(theming);
        synchronized (INSTANCES) {
            // Synchronized with find(), which iterates the same map.
            INSTANCES.put(root, new WeakReference<>(theming));
        }
    }

    /** 把视图标记为面板，按轨道族调透明度 */
    static void surface(@Nullable View view) {
        if (view != null) SURFACES.add(view);
    }

    private PageTheming(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
        pageColor = color(R.color.page_background);
        pressedOverlay = color(R.color.pressedOverlay);

        cardFamily = new int[]{
                color(R.color.card_surface),
                color(R.color.settings_card_surface),
                color(R.color.page_surface)
        };
        accentFamily = new int[]{
                color(R.color.search_surface),
                color(R.color.profile_header_surface)
        };
        trackFamily = new int[]{
                color(R.color.usage_track),
                color(R.color.segment_track)
        };
        // Stored opaque so it can be compared with the opaque carrier color in adaptBackground.
        thumbColor = color(R.color.segment_thumb) | 0xFF000000;

        Drawable thumb = ContextCompat.getDrawable(activity, R.drawable.background_segment_thumb);
        // Compared by reference in adaptBackground to recognise thumb backgrounds.
        thumbState = thumb == null ? null : thumb.getConstantState();
    }

    @Override
    public void onGlobalLayout() {
        walk();
    }

    /** 排除视图及其子树 */
    static void exclude(@Nullable View view) {
        if (view != null) {
            EXCLUDED.add(view);
        }
    }

    /**
     * 卡片透明度变化时，给托管过的 Drawable 重推 alpha 并重新遍历。
     */
    static void cardAlphaChanged(Activity activity) {
        // Looks up through the content view, so it finds the instance whose root shares this
        // window's root view.
        PageTheming theming = find(activity.findViewById(android.R.id.content));
        if (theming == null) {
            return;
        }
        int alpha = AppBackground.cardAlpha(activity);
        // Iterates a copy of the keys, because the WeakHashMap can drop cleared entries during
        // iteration.
        for (Drawable drawable : new ArrayList<>(theming.alphaManaged.keySet())) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
        // Walks again so views that were not yet adapted pick up the new alpha as well.
        theming.walk();
    }

    /**
     * 找到视图所在窗口的实例并重新遍历。
     */
    static void refresh(@Nullable View view) {
        PageTheming theming = find(view);
        if (theming != null) {
            theming.walk();
        }
    }

    private static PageTheming find(@Nullable View view) {
        if (view == null) {
            return null;
        }
        // Matches by window root, so any view in the page finds the instance installed on its
        // content root; the first matching entry wins, and a cleared reference yields null.
        View viewRoot = view.getRootView();
        synchronized (INSTANCES) {
            for (Map.Entry<View, WeakReference<PageTheming>> entry : INSTANCES.entrySet()) {
                View key = entry.getKey();
                if (key != null && key.getRootView() == viewRoot) {
                    return entry.getValue().get();
                }
            }
        }
        return null;
    }

    private void walk() {
        if (walking) {
            return;
        }
        walking = true;
        try {
            visit(root, false, false);
        } finally {
            walking = false;
        }
    }

    private void visit(View view, boolean partnered, boolean scrolling) {
        // Hidden views are skipped along with their subtrees, so a view that is shown later gets
        // adapted on a later layout pass.
        if (view.getVisibility() != View.VISIBLE
                || EXCLUDED.contains(view)
                || view instanceof GlassNavigationBar) {
            return;
        }

        if (view != root) {
            // The root's own background is never adapted. A card background sets partnered for all
            // descendants, while the card itself is judged with its ancestors' flag.
            partnered |= adaptBackground(view, partnered, scrolling) == FAMILY_CARD;
        }

        if (view instanceof ViewGroup) {
            // 进入滚动容器后，子树都算在滚动内容里
            scrolling |= view instanceof ScrollView
                    || view instanceof NestedScrollView
                    || view instanceof HorizontalScrollView
                    || view instanceof RecyclerView
                    || view instanceof AbsListView;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visit(group.getChildAt(i), partnered, scrolling);
            }
        }
    }

    /** @return 背景所属家族 {@link #FAMILY_NONE} / {@link #FAMILY_CARD} 等 */
    private int adaptBackground(View view, boolean partnered, boolean scrolling) {
        Drawable background = view.getBackground();
        if (background == null || background instanceof AppBackdrop) {
            return FAMILY_NONE;
        }

        Integer carrier = solidColor(background);
        // Backgrounds whose color cannot be read are left as they are and report no family.
        if (carrier == null) return FAMILY_NONE;
        // Compares opaque RGB, for example 0x80FFFFFF and 0xFFFFFFFF both become 0xFFFFFFFF.
        int opaque = carrier | 0xFF000000;

        // 零 alpha 的底色不算轨道
        int family;
        // Track takes priority: marked surfaces, the thumb drawable, track colors, or the thumb
        // color when it is not also a card or accent color. A transparent track-colored background
        // falls through to the card and accent checks.
        if (Color.alpha(carrier) != 0 && (SURFACES.contains(view)
                || thumbState != null && background.getConstantState() == thumbState
                || contains(trackFamily, opaque)
                || opaque == thumbColor && !contains(cardFamily, opaque) && !contains(accentFamily, opaque))) {
            family = FAMILY_TRACK;
        } else if (contains(cardFamily, opaque)) {
            family = FAMILY_CARD;
        } else if (contains(accentFamily, opaque)) {
            family = FAMILY_ACCENT;
        } else {
            family = FAMILY_NONE;
        }

        // The family is still returned for handled Drawables, so partnered propagates the same way
        // on every walk.
        if (handled.containsKey(background)) {
            return family;
        }

        if (family == FAMILY_TRACK) {
            // mutate() keeps the alpha change from reaching other users of the same resource; when
            // it returns a new object, that object is installed and the old one is marked too.
            Drawable local = background.mutate();
            local.setAlpha(AppBackground.cardAlpha(activity));
            handled.put(local, Boolean.TRUE);
            alphaManaged.put(local, Boolean.TRUE);
            if (local != background) {
                view.setBackground(local);
                handled.put(background, Boolean.TRUE);
            }
            return family;
        }

        // Only a fully opaque ColorDrawable of exactly the page color counts; a translucent page
        // color falls through to the checks below.
        if (background instanceof ColorDrawable && opaque == (0xFF000000 | pageColor)
                && Color.alpha(carrier) == 0xFF) {
            // 页面底色：滚动容器内直接去掉，否则换成 AppBackdrop
            if (scrolling) {
                view.setBackground(null);
            } else {
                AppBackdrop backdrop = new AppBackdrop(view);
                // Marked as handled, although AppBackdrop backgrounds already return FAMILY_NONE
                // at the top.
                handled.put(backdrop, Boolean.TRUE);
                view.setBackground(backdrop);
            }
            return FAMILY_NONE;
        }

        // A card nested inside a card: plain colors become the press overlay, and anything else is
        // kept unchanged and only marked as handled.
        if (family == FAMILY_CARD && partnered) {
            if (isPlainColor(background)) {
                // 卡片内的纯色控件换成只在按压时显示的叠加层
                StateListDrawable fallback = new StateListDrawable();
                // Fades out over 150 ms when the view leaves the pressed state.
                fallback.setExitFadeDuration(150);
                fallback.addState(
                        new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(pressedOverlay));
                // The empty state set matches every state, so it must come after the pressed entry
                // to let the pressed entry win.
                fallback.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
                handled.put(fallback, Boolean.TRUE);
                view.setBackground(fallback);
            } else {
                handled.put(background, Boolean.TRUE);
            }
            return FAMILY_CARD;
        }

        // Leaves FAMILY_NONE backgrounds and accents inside cards unchanged; only a card or accent
        // with no card ancestor reaches the fade below.
        if (family != FAMILY_CARD && (family != FAMILY_ACCENT || partnered)) {
            handled.put(background, Boolean.TRUE);
            return family;
        }

        // Fades with the card alpha, using the same mutate-and-mark handling as the track branch.
        Drawable drawable = background.mutate();
        drawable.setAlpha(AppBackground.cardAlpha(activity));
        handled.put(drawable, Boolean.TRUE);
        alphaManaged.put(drawable, Boolean.TRUE);
        if (drawable == background) {
            return family;
        }
        view.setBackground(drawable);
        handled.put(background, Boolean.TRUE);
        return family;
    }

    /** 取纯色背景的颜色；无法判定时返回 null，没有背景时视为透明 */
    @ColorInt
    @Nullable
    static Integer solidColor(@Nullable Drawable drawable) {
        // A missing or backdrop background reads as transparent 0, which differs from null,
        // meaning the color is unknown.
        if (drawable == null || drawable instanceof AppBackdrop) {
            return 0;
        }
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        if (drawable instanceof GradientDrawable) {
            GradientDrawable rectangle = (GradientDrawable) drawable;
            ColorStateList colors = rectangle.getColor();
            if (colors == null) {
                return null;
            }
            // Takes the color for the current state, then scales its alpha by the drawable's own
            // alpha: color alpha 255 with drawable alpha 128 gives round(255*128/255)=128 in the
            // top byte.
            int color = colors.getColorForState(rectangle.getState(), colors.getDefaultColor());
            int carrierAlpha = Math.round(Color.alpha(color) * rectangle.getAlpha() / 255f);
            return carrierAlpha << 24 | color & 0xFFFFFF;
        }
        if (drawable instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) drawable;
            for (int i = 0; i < ripple.getNumberOfLayers(); i++) {
                // Any layer other than the mask makes the color unknown.
                if (ripple.getId(i) != android.R.id.mask) {
                    return null;
                }
            }
            // 只有 mask 层的涟漪视为透明
            return Color.TRANSPARENT;
        }
        if (drawable instanceof DrawableContainer) {
            // 取当前状态的 Drawable
            Drawable current = drawable.getCurrent();
            // A container with no current child, or one returning itself, reads as transparent.
            if (current != null && current != drawable) {
                return solidColor(current);
            }
            return Color.TRANSPARENT;
        }
        if (drawable instanceof InsetDrawable) {
            return solidColor(((InsetDrawable) drawable).getDrawable());
        }
        // Any other Drawable type gives null.
        return null;
    }

    /**
     * True for a ColorDrawable or a state container currently showing one; a GradientDrawable of
     * the same color is not plain, so it is only marked as handled rather than replaced.
     */
    private static boolean isPlainColor(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return true;
        }
        if (drawable instanceof DrawableContainer) {
            return drawable.getCurrent() instanceof ColorDrawable;
        }
        return false;
    }

    /**
     * Each swatch is made opaque before comparing, and callers pass an already opaque color, so
     * alpha never decides a match.
     */
    private static boolean contains(int[] palette, int color) {
        for (int swatch : palette) {
            if ((swatch | 0xFF000000) == color) {
                return true;
            }
        }
        return false;
    }

    @ColorInt
    private int color(@ColorRes int resId) {
        return ContextCompat.getColor(activity, resId);
    }
}
