// Stand-in for androidx.core.view.WindowInsetsAnimationCompat (library not served here): the members this app calls.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Wraps a framework {@link WindowInsetsAnimation}; one wrapper per running animation. */
public final class WindowInsetsAnimationCompat {
    private final WindowInsetsAnimation animation;

    /**
     * Only the proxy creates wrappers here, so app code cannot build one; the library also has a
     * public constructor taking a type mask, an interpolator and a duration.
     */
    private WindowInsetsAnimationCompat(WindowInsetsAnimation animation) {
        this.animation = animation;
    }

    public int getTypeMask() {
        return animation.getTypeMask();
    }

    public float getInterpolatedFraction() {
        return animation.getInterpolatedFraction();
    }

    public static final class BoundsCompat {
        private final Insets lowerBound;
        private final Insets upperBound;

        public BoundsCompat(Insets lowerBound, Insets upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        public Insets getLowerBound() {
            return lowerBound;
        }

        public Insets getUpperBound() {
            return upperBound;
        }

        WindowInsetsAnimation.Bounds toBounds() {
            return new WindowInsetsAnimation.Bounds(
                    android.graphics.Insets.of(lowerBound.left, lowerBound.top, lowerBound.right, lowerBound.bottom),
                    android.graphics.Insets.of(upperBound.left, upperBound.top, upperBound.right, upperBound.bottom));
        }

        static BoundsCompat toBoundsCompat(WindowInsetsAnimation.Bounds bounds) {
            return new BoundsCompat(Insets.toCompatInsets(bounds.getLowerBound()),
                    Insets.toCompatInsets(bounds.getUpperBound()));
        }
    }

    public abstract static class Callback {
        public static final int DISPATCH_MODE_STOP = WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP;
        public static final int DISPATCH_MODE_CONTINUE_ON_SUBTREE =
                WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE;

        private final int dispatchMode;

        public Callback(int dispatchMode) {
            this.dispatchMode = dispatchMode;
        }

        public final int getDispatchMode() {
            return dispatchMode;
        }

        public void onPrepare(WindowInsetsAnimationCompat animation) {
        }

        public BoundsCompat onStart(WindowInsetsAnimationCompat animation, BoundsCompat bounds) {
            return bounds;
        }

        public abstract WindowInsetsCompat onProgress(WindowInsetsCompat insets,
                List<WindowInsetsAnimationCompat> runningAnimations);

        public void onEnd(WindowInsetsAnimationCompat animation) {
        }
    }

    /** Framework callback forwarding to a compat one, keeping each animation's wrapper stable. */
    static final class Proxy extends WindowInsetsAnimation.Callback {
        private final Callback compat;
        private final HashMap<WindowInsetsAnimation, WindowInsetsAnimationCompat> wrappers = new HashMap<>();

        Proxy(Callback compat) {
            super(compat.getDispatchMode());
            this.compat = compat;
        }

        private WindowInsetsAnimationCompat wrap(WindowInsetsAnimation animation) {
            WindowInsetsAnimationCompat wrapper = wrappers.get(animation);
            if (wrapper == null) {
                wrapper = new WindowInsetsAnimationCompat(animation);
                wrappers.put(animation, wrapper);
            }
            return wrapper;
        }

        @Override
        public void onPrepare(WindowInsetsAnimation animation) {
            compat.onPrepare(wrap(animation));
        }

        @Override
        public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation,
                WindowInsetsAnimation.Bounds bounds) {
            return compat.onStart(wrap(animation), BoundsCompat.toBoundsCompat(bounds)).toBounds();
        }

        @Override
        public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
            ArrayList<WindowInsetsAnimationCompat> list = new ArrayList<>(running.size());
            for (WindowInsetsAnimation animation : running) list.add(wrap(animation));
            return compat.onProgress(WindowInsetsCompat.toWindowInsetsCompat(insets),
                    Collections.unmodifiableList(list)).toWindowInsets();
        }

        @Override
        public void onEnd(WindowInsetsAnimation animation) {
            compat.onEnd(wrap(animation));
            wrappers.remove(animation);
        }
    }

    static void setCallback(View view, Callback callback) {
        // This hands the framework callback straight to the view, so it needs API 30. The library
        // also delivers insets animations on older versions through its own emulation.
        view.setWindowInsetsAnimationCallback(callback == null ? null : new Proxy(callback));
    }
}
