package com.daldenia.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The usage bar's track. Its fill child (id usageFill, else the first child) is measured to
 * {@code fraction × (width − horizontal padding)} and sits at the content start; other children
 * lay out as in a FrameLayout.
 */
final class UsageTrackLayout extends FrameLayout {
    private float fraction;

    UsageTrackLayout(Context context) {
        super(context);
    }

    public UsageTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsageTrackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Clamped to 0..1; re-lays out the fill. */
    void setFillFraction(float value) {
        float clamped = Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
        if (clamped == fraction) return;
        fraction = clamped;
        requestLayout();
        invalidate();
    }

    float getFillFraction() {
        return fraction;
    }

    private View fill() {
        View fill = findViewById(R.id.usageFill);
        if (fill != null && fill.getParent() == this) return fill;
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View fill = fill();
        if (fill == null || fill.getVisibility() == GONE) return;
        int usable = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        LayoutParams params = (LayoutParams) fill.getLayoutParams();
        int width = Math.max(0, Math.round(usable * fraction) - params.leftMargin - params.rightMargin);
        int heightSpec = getChildMeasureSpec(
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY),
                getPaddingTop() + getPaddingBottom() + params.topMargin + params.bottomMargin,
                params.height);
        fill.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View fill = fill();
        if (fill == null || fill.getVisibility() == GONE) return;
        // The fill grows from the content start whatever gravity it was given.
        int start = getPaddingLeft() + ((LayoutParams) fill.getLayoutParams()).leftMargin;
        fill.layout(start, fill.getTop(), start + fill.getMeasuredWidth(), fill.getTop() + fill.getMeasuredHeight());
    }
}
