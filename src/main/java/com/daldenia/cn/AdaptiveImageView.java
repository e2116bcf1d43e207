package com.daldenia.cn;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to its drawable's own aspect ratio, bounded by a maximum
 * width and height and never smaller than a minimum edge.
 *
 * <ol>
 *   <li><b>Before</b> decode, {@link #initialSize} returns a size for the aspect ratio recorded the
 *       last time a drawable was shown for the same tag, or a square when none is known.</li>
 *   <li><b>After</b> decode, {@link #setImageDrawable} records the true ratio under the view's tag
 *       and corrects the layout params to it.</li>
 * </ol>
 */
final class AdaptiveImageView extends ImageView {

    /** Observed drawable aspect ratio (width / height), keyed by the view's String tag. */
    private static final LruCache<String, Float> ASPECTS = new LruCache<>(512);

    /**
     * All three bounds are in pixels and fixed for the view's lifetime; sizeFor reads them on
     * every call.
     */
    private final int maxWidth;
    private final int maxHeight;
    private final int minEdge;

    AdaptiveImageView(Context context, int maxWidth, int maxHeight, int minEdge) {
        super(context);
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minEdge = minEdge;
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Width/height (px) to apply the moment a bind begins: the recorded aspect for this key if it has
     * been seen before, a square otherwise.
     */
    int[] initialSize(String key) {
        // A null key gives a square, as does a key not yet seen. The cache is static, so a ratio
        // learned by one view is used by every other view with the same tag.
        Float aspect = key == null ? null : ASPECTS.get(key);
        return sizeFor(aspect == null ? 1f : aspect);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A drawable without an intrinsic size records nothing and leaves the layout params as
        // they are.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // For example, a 400x200 drawable gives 2.0, and a 200x400 one gives 0.5.
        float aspect = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        Object tag = getTag();
        if (tag instanceof String) {
            ASPECTS.put((String) tag, aspect);
        }
        int[] size = sizeFor(aspect);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Params are reassigned only when the size differs, so rebinding a known ratio does not
        // trigger another layout.
        if (params != null && (params.width != size[0] || params.height != size[1])) {
            params.width = size[0];
            params.height = size[1];
            setLayoutParams(params);
        }
    }

    private int[] sizeFor(float aspect) {
        // Fit the clamped aspect inside maxWidth x maxHeight; neither edge goes below minEdge.
        float a = Math.max(0.05f, Math.min(20f, aspect));
        // With maxWidth 600, maxHeight 800 and aspect 0.5, h starts at 1200, which is over 800, so
        // the result is 400x800.
        float w = maxWidth;
        float h = w / a;
        if (h > maxHeight) {
            h = maxHeight;
            w = h * a;
        }
        // minEdge is applied after fitting, so a tiny maxWidth or maxHeight can give an edge
        // larger than that bound.
        return new int[]{Math.max(minEdge, Math.round(w)), Math.max(minEdge, Math.round(h))};
    }
}
