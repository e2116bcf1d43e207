/*
 * Helpers for a chat text box. followIme shifts chosen views during the keyboard's inset animation
 * so they track the anchor's move. applyLimit appends a length cap that shows one toast each time
 * the text hits the limit. Growth resizes a capsule view from the input's line count, animating
 * the height. popSwap scales a view back up with an overshoot. Every animated path first checks
 * Motion.enabled and either skips the motion or applies the end state at once.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.function.Supplier;

/** Shared chat-composer routines: IME following, overflow expansion, send swap. */
final class ComposerKit {
    /**
     * Minimum per-line height increment in dp; Growth uses the larger of this and the input's real
     * line height.
     */
    static final int LINE_STEP_DP = 22;
    static final int MAX_CHARS = 2000;
    static final int GROW_MS = 180;
    /**
     * Single-line capsule height in dp, the baseline that all growth is added to.
     */
    static final int CAPSULE_DP = 40;
    /**
     * Line cap for both the EditText and the capsule height; reaching it also reveals the expand
     * view.
     */
    static final int MAX_LINES = 4;
    static final int SWAP_MS = 250;

    private ComposerKit() {
    }

    /** The container curve used by height growth. */
    static Interpolator growCurve() {
        // Cubic-bezier control points (0.32, 0.72) and (0, 1) give a fast start that settles
        // gently into the target height.
        return new PathInterpolator(0.32f, 0.72f, 0f, 1f);
    }

    /**
     * Converts dp to pixels using the screen density, rounded; at density 2.75, 40dp gives 110px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Makes the keyboard and the composer lift as one through the window-inset
     * animation. The followers are translated, then restored on end.
     */
    static void followIme(View root, View anchor, Runnable onEnd, Supplier<View[]> followers) {
        // With no root or anchor, or when Motion.enabled is false, no callback is installed and
        // the views simply move with the layout.
        if (root == null || anchor == null || !Motion.enabled(root.getContext())) return;
        // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets children of root still receive the same inset
        // animation events after this callback.
        ViewCompat.setWindowInsetsAnimationCallback(root,
                new WindowInsetsAnimationCompat.Callback(
                        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                    // Reused buffer for getLocationInWindow, so anchorY allocates nothing on each
                    // call.
                    private final int[] location = new int[2];
                    // The IME animation being tracked; it is null between animations so that
                    // onStart, onProgress and onEnd ignore other animations.
                    private WindowInsetsAnimationCompat ime;
                    private float offset, startY;
                    // The followers are captured at onStart, so onProgress and onEnd move the same
                    // set even if the supplier later returns another array.
                    private View[] moving = new View[0];

                    // Window Y of the anchor without its own translation, i.e. its at-rest position.
                    private float anchorY() {
                        anchor.getLocationInWindow(location);
                        return location[1] - anchor.getTranslationY();
                    }

                    @Override
                    public void onPrepare(WindowInsetsAnimationCompat a) {
                        // Only animations that include the IME type are tracked; a bars-only
                        // animation leaves ime untouched.
                        if ((a.getTypeMask() & WindowInsetsCompat.Type.ime()) == 0) return;
                        ime = a;
                        // Recorded before layout applies the new insets, so this is the anchor's
                        // at-rest position before the keyboard moves.
                        startY = anchorY();
                        offset = 0;
                    }

                    @Override
                    public WindowInsetsAnimationCompat.BoundsCompat onStart(
                            WindowInsetsAnimationCompat a, WindowInsetsAnimationCompat.BoundsCompat b) {
                        if (a != ime) return b;
                        // Hold the followers at their old position, then ease them back to zero.
                        offset = startY - anchorY();
                        View[] f = followers.get();
                        moving = f == null ? new View[0] : f;
                        translate(offset);
                        return b;
                    }

                    @Override
                    public WindowInsetsCompat onProgress(
                            WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> running) {
                        // Nothing to do when the anchor did not move or when the tracked animation
                        // is absent from this frame's running list.
                        if (ime == null || offset == 0 || !running.contains(ime)) return insets;
                        // The offset shrinks in step with the IME's interpolated fraction: at
                        // fraction 0.5 an offset of 700 becomes 350, reaching 0 at the end.
                        translate(offset * (1f - ime.getInterpolatedFraction()));
                        return insets;
                    }

                    @Override
                    public void onEnd(WindowInsetsAnimationCompat a) {
                        if (a != ime) return;
                        // Clearing the state and forcing translation 0 leaves the followers at
                        // rest even if the last progress frame stopped short of fraction 1.
                        ime = null;
                        offset = 0;
                        translate(0);
                        if (onEnd != null) onEnd.run();
                    }

                    private void translate(float y) {
                        for (View v : moving) if (v != null) v.setTranslationY(y);
                    }
                });
    }

    /**
     * Wraps the length cap with a toast warning; the Activity supplies the formatted string and
     * hosts the toast.
     */
    static InputFilter limit(Activity activity, int max) {
        return new LimitFilter(activity, max);
    }

    /** Appends the 2000-character ceiling to the input's filters. */
    static void applyLimit(Activity activity, EditText input) {
        InputFilter[] filters = input.getFilters();
        // Copies the existing filters and puts the cap last, so earlier filters run first and the
        // cap sees their output.
        InputFilter[] merged = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, merged, 0, filters.length);
        merged[filters.length] = limit(activity, MAX_CHARS);
        input.setFilters(merged);
    }

    /**
     * LengthFilter does the truncation; this subclass only adds a one-shot warning flag held per
     * filter instance.
     */
    private static final class LimitFilter extends InputFilter.LengthFilter {
        private final Activity activity;
        private final int max;
        private boolean warned;

        LimitFilter(Activity activity, int max) {
            super(max);
            this.activity = activity;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence s, int start, int end,
                                   android.text.Spanned dest, int dstart, int dend) {
            // LengthFilter returns null when the edit fits unchanged, or a shortened (possibly
            // empty) replacement when it would exceed max.
            CharSequence typed = super.filter(s, start, end, dest, dstart, dend);
            if (typed != null) {
                // Warn once; re-arm only after deletion frees the budget.
                if (!warned) {
                    warned = true;
                    UiKit.toast(activity, activity.getString(R.string.chat_input_limit, max), false);
                }
            } else if (dest.length() - (dend - dstart) + (end - start) < max) {
                warned = false;
            }
            return typed;
        }
    }

    /**
     * Install the composer behaviour: auto-grow to a four-line
     * ceiling, then an expand affordance that opens {@link FullScreenTextEditor}.
     */
    static final class Growth {
        private final Activity activity;
        private final EditText input;
        private final View capsule, expand;
        private final Runnable onHeightChanged;
        /**
         * The running height animation; it is canceled whenever a new target arrives, so two
         * animators never fight over apply.
         */
        private ValueAnimator animator;
        /**
         * currentHeight is the last height applied, including mid-animation frames; targetHeight
         * is the goal of the latest update and filters out repeat calls.
         */
        private int currentHeight, targetHeight;

        Growth(Activity activity, EditText input, View capsule, View expand, String title,
               Runnable onHeightChanged) {
            this.activity = activity;
            this.input = input;
            this.capsule = capsule;
            this.expand = expand;
            this.onHeightChanged = onHeightChanged;
            // Start from the 40dp capsule so the first grow animates from there.
            currentHeight = targetHeight = dp(activity, CAPSULE_DP);
            // Caps the EditText's own height at four lines, so further text scrolls inside it.
            input.setMaxLines(MAX_LINES);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Posted so that getLineCount reflects the layout after the text change has
                    // been processed.
                    input.post(Growth.this::update);
                }
            });
            // A width change rewraps the text, so lines can change with no text change.
            input.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> {
                // Only width changes trigger an update, so height changes caused by apply itself
                // do not loop back here.
                if (r - l != orr - ol) input.post(Growth.this::update);
            });
            if (expand != null) {
                // Hidden until update finds the line count at the cap.
                expand.setVisibility(View.GONE);
                expand.setOnClickListener(v -> FullScreenTextEditor.show(
                        activity, title, input, MAX_CHARS));
            }
        }

        /** Height added above the 40dp baseline. */
        int extraHeight() {
            // Clamped at zero, so a height below the baseline never reports a negative extra.
            return Math.max(0, currentHeight - dp(activity, CAPSULE_DP));
        }

        void update() {
            boolean inputShown = input.getVisibility() == View.VISIBLE;
            // A hidden input counts as one line, which collapses the capsule to its baseline.
            int lines = inputShown ? Math.max(1, input.getLineCount()) : 1;
            int clamped = Math.min(MAX_LINES, lines);
            // At density 3, 22dp is 66px; with a line height of 57px the step is 66.
            int step = Math.max(dp(activity, LINE_STEP_DP), input.getLineHeight());
            // Example: 3 lines at density 3 give 120 + 2 × 66 = 252px.
            int target = dp(activity, CAPSULE_DP) + (clamped - 1) * step;

            if (expand != null) {
                // Uses the unclamped count, so the expand view shows at four or more lines.
                expand.setVisibility(inputShown && lines >= MAX_LINES ? View.VISIBLE : View.GONE);
            }
            // A repeat call with the same target, such as a keystroke that keeps the line count,
            // leaves any running animation alone.
            if (target == targetHeight) return;
            targetHeight = target;
            if (animator != null) animator.cancel();
            // Before the capsule is laid out, or without motion, the height is set at once and
            // apply runs synchronously.
            if (!Motion.enabled(activity) || !ViewCompat.isLaidOut(capsule)) {
                apply(target);
                return;
            }
            // Starts from currentHeight rather than the old target, so a canceled animation
            // continues from where it visually stopped.
            animator = ValueAnimator.ofInt(currentHeight, target);
            animator.setDuration(GROW_MS);
            animator.setInterpolator(growCurve());
            animator.addUpdateListener(a -> apply((int) a.getAnimatedValue()));
            animator.start();
        }

        private void apply(int height) {
            currentHeight = height;
            ViewGroup.LayoutParams params = capsule.getLayoutParams();
            // Skips setLayoutParams when the height is unchanged, but onHeightChanged still runs
            // on every applied frame.
            if (params.height != height) {
                params.height = height;
                capsule.setLayoutParams(params);
            }
            if (onHeightChanged != null) onHeightChanged.run();
        }
    }

    /** Pops the view in from a smaller scale with a short overshoot. */
    static void popSwap(View view) {
        // With motion off, the view keeps whatever scale it already has.
        if (view == null || !Motion.enabled(view.getContext())) return;
        // Cancels a running pop, so rapid swaps restart from 0.72 instead of stacking.
        view.animate().cancel();
        view.setScaleX(0.72f);
        view.setScaleY(0.72f);
        // A tension of 2 makes the scale pass 1 briefly before settling.
        view.animate().scaleX(1f).scaleY(1f).setDuration(SWAP_MS)
                .setInterpolator(new OvershootInterpolator(2f)).start();
    }
}
