/*
 * Limits a dialog's ScrollView to the smaller of 280dp and 45% of the screen height, applied only
 * once the content lays out taller than that. cap does nothing when content is null, does not sit
 * directly in a ScrollView, or already sits in a MaxHeightScrollView.
 */
package com.daldenia.cn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Caps a dialog's scroll area once its content grows taller than the limit.
 */
final class DialogScroll {

    private DialogScroll() {}

    static void cap(View content) {
        if (content == null
                || !(content.getParent() instanceof ScrollView)
                || content.getParent() instanceof MaxHeightScrollView) {
            return;
        }
        ScrollView scroll = (ScrollView) content.getParent();
        int max = Math.min(UiKit.dp(scroll.getContext(), 280f),
                Math.round(scroll.getResources().getDisplayMetrics().heightPixels * 0.45f));
        scroll.setVerticalScrollBarEnabled(true);
        content.addOnLayoutChangeListener((v, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            ViewGroup.LayoutParams params = scroll.getLayoutParams();
            // If 280dp comes to 840px on a 2000px screen, 45% is 900px, so max is 840; 1000px of
            // content sets the height to 840 and keeps the scrollbar visible, and the height check
            // stops repeat relayouts.
            if (params != null && bottom - top > max && params.height != max) {
                params.height = max;
                scroll.setLayoutParams(params);
                scroll.setScrollbarFadingEnabled(false);
            }
        });
    }
}
