/*
 * Shows a one-off reward dialog for a fish amount. The dialog holds a centred card with a cat
 * image, three fish icons, a title carrying the amount, a subtitle and a close button, all built
 * in code. show() builds the views and shows the dialog. It then either skips animation when
 * system animators are off, or runs entrance, fish-drop and count-up animations. In both paths a
 * delayed task closes the dialog after AUTO_DISMISS_MS, and the static field records the last
 * dialog so callers can ask isShowing().
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

final class DailyRewardPopup {
    /**
     * Auto-close delay counted from show(), used in both the animated and the reduced-motion path;
     * it outlasts the longest animation, which is the last fish fading out at about 1340 ms.
     */
    private static final long AUTO_DISMISS_MS = 3200L;
    /**
     * Last dialog built by show(); it is set before the dialog appears and is not cleared on
     * dismiss, so isShowing() also asks the dialog itself.
     */
    private static Dialog showing;

    static boolean isShowing() {
        return showing != null && showing.isShowing();
    }

    private DailyRewardPopup() {
    }

    static void show(Activity activity, double fish) {
        // No dialog is built for a finishing or destroyed activity, and the caller gets no signal
        // that nothing was shown.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Whole amounts drop the decimal part, so 5.0 becomes "5" while 2.5 stays "2.5"; the
        // count-up animation ends on this same string.
        String amount = fish == Math.rint(fish) ? String.valueOf((long) fish) : String.valueOf(fish);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Recorded before show() runs, so isShowing() reports false until the dialog is actually
        // visible.
        showing = dialog;

        FrameLayout root = new FrameLayout(activity);

        LinearLayout card = UiKit.groupCard(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(UiKit.dp(activity, 24), UiKit.dp(activity, 20), UiKit.dp(activity, 24), UiKit.dp(activity, 18));

        FrameLayout catLayer = new FrameLayout(activity);
        ImageView cat = new ImageView(activity);
        cat.setImageResource(R.drawable.ic_daily_reward_cat);
        FrameLayout.LayoutParams catLp = new FrameLayout.LayoutParams(UiKit.dp(activity, 104),
                UiKit.dp(activity, 104));
        catLp.gravity = Gravity.CENTER;
        catLayer.addView(cat, catLp);

        // The three 22 dp fish start invisible and stacked at the centre of the cat layer; only
        // the animated path moves and reveals them, so with animators off they are never seen.
        ImageView[] fishes = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            ImageView fishIcon = new ImageView(activity);
            fishIcon.setImageResource(R.drawable.ic_usage_fish);
            fishIcon.setAlpha(0f);
            FrameLayout.LayoutParams fishLp = new FrameLayout.LayoutParams(UiKit.dp(activity, 22),
                    UiKit.dp(activity, 22));
            fishLp.gravity = Gravity.CENTER;
            catLayer.addView(fishIcon, fishLp);
            fishes[i] = fishIcon;
        }
        card.addView(catLayer,
                new LinearLayout.LayoutParams(UiKit.dp(activity, 160), UiKit.dp(activity, 120)));

        TextView title = new TextView(activity);
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        title.setGravity(Gravity.CENTER);
        // The final amount is set up front so the reduced-motion path, which skips the count-up,
        // still shows the right number.
        title.setText(activity.getString(R.string.daily_reward_title, amount));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = UiKit.dp(activity, 6);
        card.addView(title, titleLp);

        TextView subtitle = new TextView(activity);
        subtitle.setTextSize(13);
        subtitle.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setText(R.string.daily_reward_subtitle);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = UiKit.dp(activity, 6);
        card.addView(subtitle, subLp);

        TextView close = UiKit.primaryButton(activity, activity.getString(R.string.daily_reward_close));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                UiKit.dp(activity, 168), UiKit.dp(activity, 42));
        closeLp.topMargin = UiKit.dp(activity, 16);
        card.addView(close, closeLp);

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                UiKit.dp(activity, 288), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        root.addView(card, cardLp);

        // Taps on the backdrop, the card and the button all dismiss, so any tap inside the dialog
        // closes it; setCanceledOnTouchOutside covers taps outside the window.
        root.setOnClickListener(v -> dialog.dismiss());
        close.setOnClickListener(v -> dialog.dismiss());
        card.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the card as the only drawn surface, with the
            // screen behind dimmed to 35%.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.35f);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The full-width layout is applied after show(), so the root spans the screen width and
        // centres the 288 dp card in it.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // On API 26 and later, areAnimatorsEnabled() is false when the system animator duration
        // scale is zero; older versions always take the animated path.
        boolean reduced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !android.animation.ValueAnimator.areAnimatorsEnabled();
        if (reduced) {
            root.postDelayed(() -> {
                if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }
            }, AUTO_DISMISS_MS);
            // Skips every animation and the dismiss listener below, leaving only the auto-close.
            return;
        }

        float density = activity.getResources().getDisplayMetrics().density;
        card.setScaleX(0.7f);
        card.setScaleY(0.7f);
        card.setAlpha(0f);
        // The card pops in from 70% size and full transparency over 350 ms, and the overshoot
        // briefly takes it past full size.
        card.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(350).setInterpolator(new OvershootInterpolator(1.6f)).start();

        // The cat starts 6 dp low, settles after a 220 ms delay, then wiggles once it lands.
        cat.setTranslationY(6f * density);
        cat.animate().translationY(0f).setStartDelay(220).setDuration(250)
                .setInterpolator(new OvershootInterpolator(2.2f))
                .withEndAction(() -> wiggle(cat)).start();

        for (int i = 0; i < 3; i++) {
            ImageView fishIcon = fishes[i];
            // Fish i = 0, 1, 2 start 52 dp below centre at x = -34, 0, +34 dp and rise to 18 dp
            // below at x = -6, 0, +6 dp. They start at 420, 580 and 740 ms, then shrink to 40%
            // while fading out over 250 ms.
            fishIcon.setTranslationY(52f * density);
            fishIcon.setTranslationX((i - 1) * 34f * density);
            fishIcon.animate().alpha(1f).translationY(18f * density)
                    .translationX((i - 1) * 6f * density)
                    .setStartDelay(420 + i * 160L).setDuration(350)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> fishIcon.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f)
                            .setDuration(250).start()).start();
        }

        // Counts the title from 0 to the reward over 720 ms after a 420 ms delay, timed with the
        // first fish. Intermediate values are rounded, so 6.4 of 12 shows "6". Once the value
        // reaches the reward the exact amount string is used, so 2.5 ends as "2.5" rather than
        // "3".
        ValueAnimator count = ValueAnimator.ofFloat(0f, (float) fish);
        count.setStartDelay(420);
        count.setDuration(720);
        count.setInterpolator(new DecelerateInterpolator());
        count.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            title.setText(activity.getString(R.string.daily_reward_title,
                    value >= (float) fish ? amount : String.valueOf(Math.round(value))));
        });
        count.start();
        // Stops the count-up when the dialog closes early, so no title updates run after
        // dismissal.
        dialog.setOnDismissListener(d -> count.cancel());

        // Rechecks the dialog and activity when the task fires, since the user may already have
        // closed the dialog or left the activity during the delay.
        root.postDelayed(() -> {
            if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                dialog.dismiss();
            }
        }, AUTO_DISMISS_MS);
    }

    private static void wiggle(View view) {
        // Rotation keyframes in degrees, spread evenly over 620 ms, swing left and right with
        // shrinking amplitude and end at 0 so the cat rests upright.
        ValueAnimator wobble = ValueAnimator.ofFloat(0f, -8f, 7f, -5f, 3f, 0f);
        wobble.setDuration(620);
        wobble.addUpdateListener(animation ->
                view.setRotation((float) animation.getAnimatedValue()));
        wobble.start();
    }
}
