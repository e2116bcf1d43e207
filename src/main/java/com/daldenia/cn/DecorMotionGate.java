/*
 * Decides whether a view is really visible to the user, and can defer a Runnable until a view
 * becomes visible. resumeWhenVisible() registers a Waiter on the view's tree observer and attach
 * listener. Each scroll or layout pass makes the Waiter test onScreen(); the first pass that finds
 * the view on screen unregisters the Waiter and runs the Runnable once. Detaching the view
 * unregisters it without running anything.
 */
package com.daldenia.cn;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

// Visibility checks for decorative motion, and a one-shot wait until a view
// is on screen again.
final class DecorMotionGate {
    /**
     * Shared scratch rectangle, so onScreen() must be called from the UI thread only.
     */
    private static final Rect TMP = new Rect();

    private DecorMotionGate() {
    }

    static boolean onScreen(View view) {
        // getGlobalVisibleRect is false when no part of the view falls inside the visible area,
        // for example when it is scrolled fully off screen.
        return view != null && view.isAttachedToWindow()
                && view.isShown() && view.getGlobalVisibleRect(TMP);
    }

    // At most one pending resume per view: further calls are ignored while
    // one is waiting.
    static void resumeWhenVisible(View view, Runnable resume) {
        // The tag marks a pending Waiter. The check is not made right away: resume runs on the
        // next scroll or layout pass that finds the view on screen.
        if (view == null || resume == null || view.getTag(R.id.decor_motion_waiting) != null) {
            return;
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (!observer.isAlive()) return;
        Waiter waiter = new Waiter(view, resume);
        view.setTag(R.id.decor_motion_waiting, waiter);
        observer.addOnScrollChangedListener(waiter);
        observer.addOnGlobalLayoutListener(waiter);
        view.addOnAttachStateChangeListener(waiter);
    }

    private static final class Waiter implements ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
        private final View view;
        private final Runnable resume;

        Waiter(View view, Runnable resume) {
            this.view = view;
            this.resume = resume;
        }

        @Override
        public void onScrollChanged() {
            check();
        }

        @Override
        public void onGlobalLayout() {
            check();
        }

        @Override
        public void onViewAttachedToWindow(View attached) {
        }

        @Override
        public void onViewDetachedFromWindow(View detached) {
            release();
        }

        private void check() {
            if (!onScreen(view)) return;
            // Unregistering before running lets resume call resumeWhenVisible again for the same
            // view.
            release();
            resume.run();
        }

        private void release() {
            // Only clears the tag it set, leaving a newer Waiter's mark in place.
            if (view.getTag(R.id.decor_motion_waiting) == this) {
                view.setTag(R.id.decor_motion_waiting, null);
            }
            view.removeOnAttachStateChangeListener(this);
            ViewTreeObserver observer = view.getViewTreeObserver();
            // An observer that is no longer alive can't take removals, so only the attach listener
            // is removed.
            if (!observer.isAlive()) return;
            observer.removeOnScrollChangedListener(this);
            observer.removeOnGlobalLayoutListener(this);
        }
    }
}
