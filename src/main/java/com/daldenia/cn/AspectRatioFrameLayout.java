/*
 * Frame layout that sizes itself from the width it is offered, giving a height that keeps the
 * configured width:height ratio (16:9 unless changed), then lays children out inside that exact
 * box.
 */
package com.daldenia.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout {
    private float widthRatio = 16F;
    private float heightRatio = 9F;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(float widthRatio, float heightRatio) {
        // Zero or negative parts are ignored, which keeps the division in onMeasure away from
        // zero.
        if (widthRatio <= 0F || heightRatio <= 0F) {
            return;
        }
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the offered width's size is used, whatever its mode. Example: 1080 px wide at 16:9
        // gives round(1080 * 9 / 16) = round(607.5) = 608 px tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width * heightRatio / widthRatio);
        // Both specs are EXACTLY, so the parent's height constraint is ignored and children
        // measure against the derived box.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
