/*
 * Shows a one-at-a-time modal result card as a Dialog: a centred card over a full-window, dimmed
 * root, with a cat over a halo, an optional title, a body and one or two buttons. The shorter show
 * overloads fill defaults and funnel into the last one, where dismissMode 3 is the default. The
 * static showing field holds the current dialog; each new card dismisses a visible predecessor
 * first, and the dismiss listener clears the field only while it still points at its own dialog.
 * After the dialog appears, entry animations run unless animators are disabled, and the cat's end
 * action chains a wiggle, or for the worried cat a shiver with three sweat drips.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The cat beside a message bubble: one floating card for the results the
 * app reports.
 *
 * Only one can be on screen at a time: a newer one replaces the older.
 */
final class CatBubble {

    /**
     * The most recent card; its dismiss listener resets it to null only if no newer card has
     * replaced it.
     */
    private static Dialog showing;

    private CatBubble() {}

    static boolean isShowing() {
        // The isShowing check covers a field that still points at a card already closed.
        return showing != null && showing.isShowing();
    }

    /** A report with an optional second action beside the OK button. */
    static void show(Activity activity, CharSequence title, CharSequence body,
            CharSequence secondaryLabel, Runnable secondaryAction) {
        // Defaults to the stock OK label, no OK action and the plain cat.
        show(activity, title, body, secondaryLabel, secondaryAction, null, null, false);
    }

    /**
     * A report with a chosen way out: {@code okLabel} labels the button and
     * {@code onOk} runs when it is pressed; {@code worried} picks the
     * worried cat with its sweat drops.
     */
    static void show(Activity activity, CharSequence title, CharSequence body,
            CharSequence secondaryLabel, Runnable secondaryAction,
            CharSequence okLabel, Runnable onOk, boolean worried) {
        show(activity, title, body, secondaryLabel, secondaryAction, okLabel, onOk, worried, null);
    }

    /**
     * As above; {@code onDismissed} runs however the card goes away.
     */
    static void show(Activity activity, CharSequence title, CharSequence body,
            CharSequence secondaryLabel, Runnable secondaryAction,
            CharSequence okLabel, Runnable onOk, boolean worried, Runnable onDismissed) {
        // Only a dismissMode of 0 is treated specially below, so 3, like any other value, leaves
        // the backdrop and back key able to dismiss.
        show(activity, title, body, secondaryLabel, secondaryAction, okLabel, onOk,
                worried, onDismissed, 3);
    }

    /**
     * As above; a {@code dismissMode} of 0 locks the card so that neither the
     * backdrop nor the back key dismisses it, only its buttons.
     */
    static void show(Activity activity, CharSequence title, CharSequence body,
            CharSequence secondaryLabel, Runnable secondaryAction,
            CharSequence okLabel, Runnable onOk, boolean worried, Runnable onDismissed,
            int dismissMode) {
        // A dialog needs a live window, so a missing, finishing or destroyed activity shows
        // nothing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (showing != null && showing.isShowing()) showing.dismiss();
        // Night mode picks a heavier window scrim further down.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        Dialog dialog = new Dialog(activity);
        // No title bar, so only the custom root is drawn.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(activity, 22), dp(activity, 16),
                dp(activity, 22), dp(activity, 20));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(ContextCompat.getColor(activity, R.color.card_surface));
        surface.setCornerRadius(dp(activity, 24));
        // At least 1 pixel, so the border never rounds away on low-density screens.
        surface.setStroke(Math.max(1, dp(activity, 1)),
                ContextCompat.getColor(activity, R.color.card_stroke));
        card.setBackground(surface);
        card.setElevation(dp(activity, 16));

        // A soft round halo sits behind the cat.
        FrameLayout catArea = new FrameLayout(activity);
        View halo = new View(activity);
        GradientDrawable haloShape = new GradientDrawable();
        haloShape.setShape(GradientDrawable.OVAL);
        haloShape.setColor(ContextCompat.getColor(activity, R.color.brand_green_soft));
        halo.setBackground(haloShape);
        FrameLayout.LayoutParams haloParams = new FrameLayout.LayoutParams(
                dp(activity, 92), dp(activity, 92));
        haloParams.gravity = Gravity.CENTER;
        catArea.addView(halo, haloParams);
        ImageView cat = new ImageView(activity);
        cat.setImageResource(worried ? R.drawable.ic_cat_worried : R.drawable.ic_cat_bubble);
        FrameLayout.LayoutParams catParams = new FrameLayout.LayoutParams(
                dp(activity, 96), dp(activity, 96));
        catParams.gravity = Gravity.CENTER;
        catArea.addView(cat, catParams);
        ImageView sweat = null;
        if (worried) {
            sweat = new ImageView(activity);
            sweat.setImageResource(R.drawable.ic_cat_sweat);
            // Hidden until dripSweat animates it, or until it is set visible when animations are
            // off.
            sweat.setAlpha(0f);
            FrameLayout.LayoutParams s = new FrameLayout.LayoutParams(
                    dp(activity, 12), dp(activity, 17));
            s.gravity = Gravity.TOP | Gravity.END;
            s.topMargin = dp(activity, 20);
            s.rightMargin = dp(activity, 20);
            catArea.addView(sweat, s);
        }
        card.addView(catArea, new LinearLayout.LayoutParams(
                dp(activity, 112), dp(activity, 100)));

        // A null or empty title drops the headline, and the body's top margin grows from 8dp to
        // 10dp to fill the space.
        boolean hasTitle = title != null && title.length() > 0;
        if (hasTitle) {
            TextView headline = new TextView(activity);
            headline.setText(title);
            headline.setTextSize(17f);
            headline.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            headline.setGravity(Gravity.CENTER);
            headline.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
            LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            headlineParams.topMargin = dp(activity, 8);
            card.addView(headline, headlineParams);
        }
        TextView text = new TextView(activity);
        text.setText(body);
        text.setTextSize(13f);
        text.setLineSpacing(0f, 1.22f);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(activity, hasTitle ? 8 : 10);
        card.addView(text, textParams);

        // OK first, then the optional secondary button, both equally wide.
        final View[] secondaryViewRef = new View[1];
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        TextView ok = new TextView(activity);
        ok.setText(okLabel != null ? okLabel : activity.getString(R.string.cat_bubble_ok));
        UiKit.styleButton(ok, secondaryLabel == null);
        ok.setOnClickListener(v -> {
            // The card closes before onOk runs; if onOk opens another card, the showing guard
            // keeps this card's dismissal from clearing it.
            dialog.dismiss();
            if (onOk != null) onOk.run();
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                0, dp(activity, 46), 1f);
        buttons.addView(ok, okParams);
        // The second button needs both a label and an action; a label alone adds nothing.
        if (secondaryLabel != null && secondaryAction != null) {
            TextView cancel = new TextView(activity);
            cancel.setText(secondaryLabel);
            UiKit.styleButton(cancel, true);
            secondaryViewRef[0] = cancel;
            cancel.setOnClickListener(v -> {
                dialog.dismiss();
                secondaryAction.run();
            });
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                    0, dp(activity, 46), 1f);
            cancelParams.setMarginStart(dp(activity, 10));
            buttons.addView(cancel, cancelParams);
        }
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dp(activity, 18);
        card.addView(buttons, buttonsParams);

        // The smaller of 320dp and 86% of the reference width.
        int width = Math.min(dp(activity, 320), Math.round(
                UiKit.refWidth(activity.getResources()) * 0.86f));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        root.addView(card, cardParams);

        // A locked card only nudges on backdrop taps and back presses.
        boolean locked = dismissMode == 0;
        // The root fills the window, so any tap outside the card lands here.
        root.setOnClickListener(v -> {
            if (locked) UiKit.nudge(card, secondaryViewRef[0]);
            else dialog.dismiss();
        });
        if (locked) {
            // Not cancelable, so back and outside touches are ignored by default; the key listener
            // also consumes back, nudging only on release.
            dialog.setCancelable(false);
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP)
                    UiKit.nudge(card, secondaryViewRef[0]);
                return true;
            });
        }
        // The card swallows taps so only the dimmed margin reacts.
        card.setOnClickListener(v -> {});

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent so only the card draws, with the scrim dimming what lies behind at 0.70
            // in night mode and 0.55 otherwise.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            UiKit.applyScrim(window, dark ? 0.70f : 0.55f, true);
        }
        dialog.setOnDismissListener(d -> {
            if (showing == dialog) showing = null;
            if (onDismissed != null) onDismissed.run();
        });
        // Set before show(), so isShowing() and later calls see this card as current.
        showing = dialog;
        dialog.show();
        if (window != null) {
            // The window is stretched to the full screen so the root can catch backdrop taps
            // around the card.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // ValueAnimator.areAnimatorsEnabled exists only from Android O; on older versions the
        // animations always run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled()) {
            // Animations off: show the sweat drop statically.
            if (sweat != null) sweat.setAlpha(1f);
            return;
        }

        // Card entry: fade plus a 0.9 -> 1.0 scale.
        float density = activity.getResources().getDisplayMetrics().density;
        card.setAlpha(0f);
        card.setScaleX(0.9f);
        card.setScaleY(0.9f);
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();

        // The cat rises in, then reacts once.
        cat.setTranslationY(26f * density);
        cat.setAlpha(0f);
        // An effectively final copy so the end-action lambda can use the sweat view.
        ImageView sweatDrop = sweat;
        // The cat starts 120ms after the card and overshoots into place over 350ms, more gently
        // when worried (1.2 against 1.8).
        cat.animate().translationY(0f).alpha(1f).setStartDelay(120)
                .setDuration(350)
                .setInterpolator(new OvershootInterpolator(worried ? 1.2f : 1.8f))
                .withEndAction(() -> {
                    if (worried) {
                        shiver(cat);
                        // Three drips, after which the recursion stops.
                        if (sweatDrop != null) dripSweat(sweatDrop, density, 3);
                    } else {
                        wiggle(cat);
                    }
                })
                .start();
    }

    private static void wiggle(View v) {
        // Rotation keyframes in degrees, swinging both ways with shrinking amplitude over 640ms
        // and ending at 0 so the cat settles upright.
        ValueAnimator wobble = ValueAnimator.ofFloat(0f, -9f, 8f, -5f, 3f, 0f);
        wobble.setDuration(640);
        wobble.addUpdateListener(a -> v.setRotation((float) a.getAnimatedValue()));
        wobble.start();
    }

    /** Two bursts of small rotation tremors with a pause between. */
    private static void shiver(View v) {
        // Fifteen keyframes give fourteen steps of about 107ms over 1500ms; the run of three zeros
        // holds still for about 214ms between the two bursts.
        ValueAnimator shiver = ValueAnimator.ofFloat(0f, -3f, 3f, -3f, 3f, -2f, 2f, 0f,
                0f, 0f, -3f, 3f, -2f, 2f, 0f);
        shiver.setDuration(1500);
        shiver.addUpdateListener(a -> v.setRotation((float) a.getAnimatedValue()));
        shiver.start();
    }

    /** Pops the drop in, lets it fall and fade, then repeats {@code remaining} times. */
    private static void dripSweat(View drop, float density, int remaining) {
        // Stops when the count runs out or the card has left the window, so dismissing it ends the
        // loop.
        if (remaining <= 0 || !drop.isAttachedToWindow()) return;
        drop.setTranslationY(0f);
        drop.setAlpha(0f);
        drop.setScaleX(0.6f);
        drop.setScaleY(0.6f);
        // Each drip pops in over 250ms, holds 180ms, falls 14dp while fading over 520ms, then
        // waits 260ms before the next, with remaining lowered by one.
        drop.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250)
                .withEndAction(() -> drop.animate()
                        .translationY(14f * density).alpha(0f).setStartDelay(180).setDuration(520)
                        .setInterpolator(new AccelerateInterpolator())
                        .withEndAction(() -> drop.postDelayed(
                                () -> dripSweat(drop, density, remaining - 1), 260))
                        .start())
                .start();
    }

    private static int dp(Activity activity, float value) {
        return UiKit.dp(activity, value);
    }
}
