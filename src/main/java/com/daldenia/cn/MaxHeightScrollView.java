package com.daldenia.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that wraps its content up to a built-in cap, the smaller of 420dp and 55% of the
 * screen height, and scrolls beyond it.
 */
final class MaxHeightScrollView extends ScrollView {
    private static final float MAX_DP = 420f;
    private static final float MAX_SCREEN_SHARE = 0.55f;

    MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int cap() {
        float density = getResources().getDisplayMetrics().density;
        int screen = getResources().getDisplayMetrics().heightPixels;
        return Math.min(Math.round(MAX_DP * density), Math.round(screen * MAX_SCREEN_SHARE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cap = cap();
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // An exact height the parent demands is kept; otherwise the cap bounds the wrap.
        if (mode != MeasureSpec.EXACTLY && (mode == MeasureSpec.UNSPECIFIED || size > cap)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
