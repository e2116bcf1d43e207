package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

// One-time hint per account pointing at the decor entry: a PopupWindow bubble
// under the entry, a pulsing halo behind it and a short bounce of the icon.
final class DecorLaunchTip {
    /** Host-supplied gate: another popup may be on screen right now. */
    interface Gate {
        /**
         * Polled on every attempt. True makes the attempt wait and retry; it never gives up the
         * tip.
         */
        boolean blocked();
    }

    private static final String PREFS = "decor_launch_tip";
    /**
     * The first attempt runs 900 ms after maybeShow(), then up to MAX_WAITS retries follow 800 ms
     * apart. That is at most about 0.9 + 40 × 0.8 = 32.9 s before attempts stop.
     */
    private static final long FIRST_DELAY_MS = 900;
    private static final long RETRY_MS = 800;
    private static final int MAX_WAITS = 40;
    /**
     * Auto-dismiss delay. The halo's 4 × 1100 ms = 4.4 s of ripples end just before it.
     */
    private static final long SHOW_MS = 5000;
    // Halo animation: a few fading ripples, then a faint rest state.
    private static final long PULSE_MS = 1100;
    private static final int PULSES = 4;
    // Halo diameter, larger than the entry icon so it reads as around it.
    private static final int HALO_DP = 40;

    private final Activity activity;
    private final View anchor;
    private final Gate gate;
    /**
     * Main-looper handler, so attempts and the auto-dismiss run on the UI thread. onPause() and
     * onEntryClicked() clear every message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow bubble;
    private View halo;
    private ValueAnimator pulse;
    private boolean scheduled;
    private int waits;

    // Process-wide: true while a tip bubble is on screen. Reset in dismiss().
    private static boolean showing;

    /**
     * Static, so it reports a tip from any instance.
     */
    static boolean isShowing() {
        return showing;
    }

    DecorLaunchTip(Activity activity, View anchor, Gate gate) {
        this.activity = activity;
        this.anchor = anchor;
        this.gate = gate;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keyed by account id, so each signed-in account gets the tip once.
     */
    private static String key(Context context) {
        return "shown_" + AuthSession.getUserId(context);
    }

    // Without a signed-in account the tip is treated as already shown.
    private boolean alreadyShown() {
        if (AuthSession.getUserId(activity) <= 0
                || AuthSession.getSessionToken(activity).isEmpty()) {
            return true;
        }
        return prefs(activity).getBoolean(key(activity), false);
    }

    // Schedules the first attempt unless one is pending, the tip is up or
    // was already shown, the decor shop is off, or the entry is hidden.
    void maybeShow() {
        if (scheduled || bubble != null || alreadyShown()) return;
        if (!FeatureFlags.decorShop(activity)) return;
        if (anchor.getVisibility() != View.VISIBLE) return;
        scheduled = true;
        // Each fresh schedule restarts the retry budget.
        waits = 0;
        handler.postDelayed(this::tryShow, FIRST_DELAY_MS);
    }

    // Host onPause: cancel a pending attempt and take down a visible tip.
    void onPause() {
        // This also drops the pending auto-dismiss, since dismiss() runs right away.
        handler.removeCallbacksAndMessages(null);
        scheduled = false;
        dismiss();
    }

    // Host entry-icon click: the user has found the entry, so the tip is
    // marked as shown and removed.
    void onEntryClicked() {
        handler.removeCallbacksAndMessages(null);
        scheduled = false;
        // With no account bound there is nothing to flag, so write nothing.
        if (AuthSession.getUserId(activity) > 0) {
            prefs(activity).edit().putBoolean(key(activity), true).apply();
        }
        dismiss();
    }

    private void tryShow() {
        // Cleared first so that maybeShow() can schedule again once this attempt ends without a
        // retry.
        scheduled = false;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // These are re-checked because the state may have changed during the delay.
        if (alreadyShown() || bubble != null || !FeatureFlags.decorShop(activity)) return;
        if (anchor.getVisibility() != View.VISIBLE) return;
        // 1 = wait and retry, 2 = give up; otherwise the launch-popup slot 3
        // was granted.
        int result;
        // Width 0 means the entry is not laid out yet, and showBubble() needs that width to place
        // the arrow.
        if ((gate != null && gate.blocked())
                || OnboardingGuide.blocksPopups(activity)
                || DocsUpdateBadge.isBubbleShowing()
                || !activity.hasWindowFocus() || !anchor.isShown()
                || anchor.getWindowToken() == null || anchor.getWidth() == 0) {
            result = 1;
        } else {
            result = LaunchPopups.request(3);
        }
        if (result == 2) return;
        if (result == 1) {
            // After the 40th retry nothing more is posted. A later maybeShow() starts over.
            if (++waits <= MAX_WAITS) {
                scheduled = true;
                handler.postDelayed(this::tryShow, RETRY_MS);
            }
            return;
        }
        if (!showBubble()) {
            // The slot is handed back. The shown flag stays unwritten, so the tip can come back
            // later.
            LaunchPopups.release(3);
            return;
        }
        // Written at show time, not dismiss time, so the tip does not come
        // back if the process dies while it is up.
        prefs(activity).edit().putBoolean(key(activity), true).apply();
        showing = true;
        attachHalo();
        bounceIcon();
        anchor.announceForAccessibility(activity.getString(R.string.decor_launch_tip));
        handler.postDelayed(this::dismiss, SHOW_MS);
    }

    // Translucent circle behind the entry icon, growing from 0.7x while
    // fading. Only added when the icon's parent is a FrameLayout.
    private void attachHalo() {
        if (!(anchor.getParent() instanceof FrameLayout)) return;
        FrameLayout parent = (FrameLayout) anchor.getParent();
        halo = new View(activity);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(activity, R.color.brand_green));
        halo.setBackground(circle);
        // Purely decorative: hidden from accessibility and not clickable.
        halo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        halo.setClickable(false);

        int size = UiKit.dp(activity, HALO_DP);
        // FrameLayout children carry FrameLayout.LayoutParams, which extend MarginLayoutParams.
        // MATCH_PARENT or WRAP_CONTENT widths are not positive, so 28 dp is assumed for them.
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
        int iconWidth = margins.width > 0 ? margins.width
                : UiKit.dp(activity, 28);
        // Example: a 40 dp halo on a 28 dp icon shifts the start margin 6 dp left.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
        // Center the halo on the icon using the icon's own start margin.
        lp.setMarginStart(margins.getMarginStart() - (size - iconWidth) / 2);
        // Inserted at the icon's index, so the halo is drawn first and sits behind the icon.
        parent.addView(halo, parent.indexOfChild(anchor), lp);
        // Hidden until the first pulse.
        halo.setAlpha(0f);

        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(PULSE_MS);
        // Three repeats give four ripples of 1100 ms each.
        pulse.setRepeatCount(PULSES - 1);
        pulse.setInterpolator(new DecelerateInterpolator(1.6f));
        pulse.addUpdateListener(animation -> {
            if (halo == null) return;
            float t = (float) animation.getAnimatedValue();
            // Scale runs 0.7 to 1.3 while alpha runs 0.5 to 0. At t = 0.5 these are 1.0 and 0.25.
            float scale = 0.7f + 0.6f * t;
            halo.setScaleX(scale);
            halo.setScaleY(scale);
            halo.setAlpha(0.5f * (1f - t));
        });
        pulse.addListener(new AnimatorListenerAdapter() {
            // cancel() also fires onAnimationEnd, so this flag keeps a dismissed halo from getting
            // the rest state.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Left faintly visible until dismiss().
                if (!cancelled && halo != null) {
                    halo.setScaleX(1f);
                    halo.setScaleY(1f);
                    halo.animate().alpha(0.18f).setDuration(250).start();
                }
            }
        });
        pulse.start();
    }

    // Short scale-up and overshooting settle of the entry icon.
    private void bounceIcon() {
        // Stops a running bounce so the new one starts from the current scale.
        anchor.animate().cancel();
        // Grows to 1.18x in 150 ms, then returns to 1x in 350 ms with overshoot.
        anchor.animate().scaleX(1.18f).scaleY(1.18f).setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> anchor.animate().scaleX(1f).scaleY(1f)
                        .setDuration(350)
                        .setInterpolator(new OvershootInterpolator(3f)).start())
                .start();
    }

    // Bubble anchored under the entry with an arrow pointing up at it.
    private boolean showBubble() {
        Activity a = activity;
        int arrowWidth = UiKit.dp(a, 12);
        int arrowHeight = UiKit.dp(a, 6);
        int arrowOffset = UiKit.dp(a, 8);
        int fillColor = ContextCompat.getColor(a, R.color.brand_green);

        LinearLayout group = new LinearLayout(a);
        group.setOrientation(LinearLayout.VERTICAL);
        View arrow = new View(a) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                paint.setColor(fillColor);
                path.reset();
                path.moveTo(0, getHeight());
                path.lineTo(getWidth() / 2f, 0);
                path.lineTo(getWidth(), getHeight());
                path.close();
                canvas.drawPath(path, paint);
            }
        };
        LinearLayout.LayoutParams arrowLp =
                new LinearLayout.LayoutParams(arrowWidth, arrowHeight);
        // The popup is shifted left by arrowOffset, so this margin centres the arrow under the
        // entry. Example: width 48 px, arrow 12 px, offset 8 px gives 24 - 6 + 8 = 26 px.
        arrowLp.leftMargin = anchor.getWidth() / 2 - arrowWidth / 2 + arrowOffset;
        group.addView(arrow, arrowLp);

        TextView text = new TextView(a);
        text.setText(R.string.decor_launch_tip);
        text.setTextSize(13);
        text.setTextColor(ContextCompat.getColor(a, R.color.text_on_primary));
        text.setPadding(UiKit.dp(a, 12), UiKit.dp(a, 7),
                UiKit.dp(a, 12), UiKit.dp(a, 7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fillColor);
        bg.setCornerRadius(UiKit.dp(a, 12));
        text.setBackground(bg);
        group.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Not focusable, so the activity keeps window focus and key input.
        PopupWindow popup = new PopupWindow(group,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(true);
        // Outside touches go to the activity and do not close the bubble. It closes through the
        // timer, onPause() or onEntryClicked().
        popup.setOutsideTouchable(false);
        popup.setElevation(UiKit.dp(a, 6));
        // No window animation, because the content fades and slides in by itself below.
        popup.setAnimationStyle(0);
        // Tapping the hint forwards to the entry's own click.
        group.setOnClickListener(v -> anchor.performClick());
        try {
            popup.showAsDropDown(anchor, -arrowOffset, UiKit.dp(a, 6), Gravity.START);
        } catch (Exception e) {
            // The window token may have vanished since the checks.
            return false;
        }
        // Set only after the window is up, so a failed show leaves bubble null.
        bubble = popup;
        group.setAlpha(0f);
        group.setTranslationY(-UiKit.dp(a, 6));
        group.animate().alpha(1f).translationY(0).setDuration(250)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        return true;
    }

    private void dismiss() {
        // Cleared unconditionally, even when nothing is on screen.
        showing = false;
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        View h = halo;
        // Nulled before the fade so the pulse listeners stop touching it.
        halo = null;
        // Fade the halo out and remove it from its parent afterwards.
        if (h != null) {
            h.animate().cancel();
            h.animate().alpha(0f).setDuration(150)
                    .withEndAction(() -> {
                        if (h.getParent() instanceof ViewGroup) {
                            ((ViewGroup) h.getParent()).removeView(h);
                        }
                    }).start();
        }
        PopupWindow popup = bubble;
        bubble = null;
        // The halo was handled above even when the bubble is absent or already gone.
        if (popup == null || !popup.isShowing()) return;
        View group = popup.getContentView();
        group.animate().cancel();
        group.animate().alpha(0f).translationY(-UiKit.dp(activity, 4))
                .setDuration(150)
                .withEndAction(() -> {
                    try {
                        // The window may already be gone by the end of the fade, so any failure is
                        // dropped.
                        popup.dismiss();
                    } catch (Exception ignored) {
                    }
                })
                .start();
    }
}
