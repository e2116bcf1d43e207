package com.daldenia.cn;

import android.app.Activity;
import android.os.Build;

/** 页面切换动画：统一的开 / 关页动画，以及整页替换时的淡入淡出。 */
final class PageTransitions {

    private PageTransitions() {}

    /**
     * Sets this page's open and close animations. Called on create and again on every resume,
     * since a recreated or re-themed page would otherwise fall back to the window defaults. Before
     * API 34 the theme's window animation style covers the same transitions.
     */
    static void apply(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 34) return;
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN,
                R.anim.activity_open_enter, R.anim.activity_open_exit);
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /** Cross-fades the transition that was just started (startActivity or finish) from this page. */
    @SuppressWarnings("deprecation")
    static void fade(Activity activity) {
        if (activity == null) return;
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
