package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The usage-reset celebration.
 *
 * <p>Two phases:
 *
 * <ol>
 *   <li>A small celebration dialog: the cat pops up and wiggles; on dismissal it squashes
 *       and leaps out of the dialog.</li>
 *   <li>On the page: a runner lands at the bar's current fill, pulls it to 100, hops at the
 *       far end, then merges back into the page's tiny cat.</li>
 * </ol>
 *
 * Every animation frame pulls the bar, and any cancellation still ends with the bar at 100.
 */
final class UsageResetCelebration {

  /** Size of the runner on the bar. */
  private static final float RUN_W_DP = 64f;
  private static final float RUN_H_DP = 56f;
  /** The runner's left edge sits this far behind the fill edge. */
  private static final float ANCHOR_DP = 50f;
  /** Shortest visible sprint even when the bar is nearly empty. */
  private static final float MIN_FILL_DP = 36f;

  /** Whatever drives the bar on the page that absorbs the animation. */
  interface Host {
    /** The track the runner walks on. */
    UsageTrackLayout track();
    /** The tiny cat the runner merges back into. */
    View tinyCat();
    /** The bar's current percent — where the run starts. */
    int startPercent();
    /** Paint the bar; called every frame of the run with the smoothed percent. */
    void onPull(int percent, float progress);
    /** One-time setup before painting starts. */
    void prepare();
    /** The celebration is over. */
    void onFinished();
  }

  /** True while one celebration plays, so two can't overlap. */
  private static boolean running;

  static boolean isShowing() {
    return running;
  }

  /** 按 reset_kind 文案映射。未知值回退 natural。 */
  static int messageFor(String resetKind) {
    // A null or unknown kind falls through to the natural message.
    if ("mystery".equals(resetKind)) return R.string.usage_reset_mystery;
    if ("timed".equals(resetKind)) return R.string.usage_reset_timed;
    if ("manual".equals(resetKind)) return R.string.usage_reset_manual;
    if ("card".equals(resetKind)) return R.string.usage_reset_card;
    return R.string.usage_reset_natural;
  }

  private UsageResetCelebration() {}

  /** {@code trigger} picks the message via {@link #messageFor}. */
  static void play(Activity activity, String trigger, Host host) {
    // A rejected call still reports onFinished so the host is never left waiting. It leaves
    // `running` untouched.
    if (running || activity == null || activity.isFinishing() || activity.isDestroyed()) {
      if (host != null) host.onFinished();
      return;
    }
    running = true;
    boolean night =
        (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    // With animations off, the entrance is skipped and leave() jumps the bar straight to 100.
    boolean animate = animationsOn();

    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    FrameLayout root = new FrameLayout(activity);

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(activity, 22), dp(activity, 16), dp(activity, 22), dp(activity, 20));
    GradientDrawable cardBg = new GradientDrawable();
    cardBg.setColor(ContextCompat.getColor(activity, R.color.card_surface));
    cardBg.setCornerRadius(dp(activity, 24));
    // At least 1 px so the stroke stays visible at low density.
    cardBg.setStroke(Math.max(1, dp(activity, 1)),
        ContextCompat.getColor(activity, R.color.card_stroke));
    card.setBackground(cardBg);
    card.setElevation(dp(activity, 16));

    // Cat stage: a soft green spotlight behind the cat.
    FrameLayout catStage = new FrameLayout(activity);
    View halo = new View(activity);
    GradientDrawable haloBg = new GradientDrawable();
    haloBg.setShape(GradientDrawable.OVAL);
    haloBg.setColor(ContextCompat.getColor(activity, R.color.brand_green_soft));
    halo.setBackground(haloBg);
    catStage.addView(halo, new FrameLayout.LayoutParams(
        dp(activity, 92), dp(activity, 92), Gravity.TOP | Gravity.CENTER_HORIZONTAL)
        {{ topMargin = dp(activity, 4); }});
    ResetCatView cat = new ResetCatView(activity, 0);
    catStage.addView(cat, new FrameLayout.LayoutParams(
        dp(activity, 96), dp(activity, 104), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    card.addView(catStage, new LinearLayout.LayoutParams(
        dp(activity, 112), dp(activity, 116)));

    TextView title = new TextView(activity);
    title.setText(R.string.usage_reset_title);
    title.setTextSize(17f);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    title.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleLp.topMargin = dp(activity, 8);
    card.addView(title, titleLp);

    TextView message = new TextView(activity);
    message.setText(messageFor(trigger));
    message.setTextSize(13f);
    message.setLineSpacing(0, 1.22f);
    message.setGravity(Gravity.CENTER);
    message.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
    LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    msgLp.topMargin = dp(activity, 8);
    card.addView(message, msgLp);

    TextView okButton = new TextView(activity);
    okButton.setText(R.string.cat_bubble_ok);
    UiKit.styleButton(okButton, true);
    LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 46));
    okLp.topMargin = dp(activity, 18);
    card.addView(okButton, okLp);

    // The card is at most 320 dp wide, or 86% of the reference width if that is smaller.
    int cardWidth = Math.min(dp(activity, 320),
        Math.round(UiKit.refWidth(activity.getResources()) * 0.86f));
    root.addView(card, new FrameLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));

    // Any dismissal (OK, tap-outside, back) releases the host and starts the cross-window
    // animation; nothing about this hinges on which one the user picked.
    boolean[] departed = {false};
    // OK, the scrim and cancel can all fire, and the flag lets only the first one start leave().
    Runnable readyToGo = () -> {
      if (departed[0]) return;
      departed[0] = true;
      leave(activity, dialog, cat, host, animate);
    };
    okButton.setOnClickListener(v -> readyToGo.run());
    root.setOnClickListener(v -> readyToGo.run());
    // Taps on the card are consumed here so they don't reach root's dismiss listener.
    card.setOnClickListener(v -> { /* swallow taps on the card itself */ });
    dialog.setOnCancelListener(d -> readyToGo.run());
    // If the window goes away with no dismissal (e.g. the activity is destroyed), end here.
    root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}
      @Override public void onViewDetachedFromWindow(View v) {
        if (departed[0]) return;
        departed[0] = true;
        finish(host);
      }
    });

    dialog.setContentView(root);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The scrim is darker in night mode.
      UiKit.applyScrim(window, night ? 0.70f : 0.55f, true);
    }
    dialog.show();
    // The size is set after show(), so the full-screen window lets scrim taps reach root.
    if (window != null) {
      // Force full-screen sizing so tapping the scrim outside the card works.
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    if (animate) {
      float dd = activity.getResources().getDisplayMetrics().density;
      card.setAlpha(0f);
      card.setScaleX(0.9f);
      card.setScaleY(0.9f);
      card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250)
          .setInterpolator(new DecelerateInterpolator(1.6f)).start();
      // Cat pops up out of the stage, then celebrates on the spot.
      cat.setTranslationY(26f * dd);
      cat.setAlpha(0f);
      cat.animate().translationY(0f).alpha(1f).setStartDelay(120).setDuration(350)
          .setInterpolator(new OvershootInterpolator(1.8f)).withEndAction(() -> {
            // Wiggle keyframes in degrees, settling back to 0.
            ValueAnimator d = ValueAnimator.ofFloat(0f, -9f, 8f, -5f, 3f, 0f);
            d.setDuration(640);
            d.addUpdateListener(a -> cat.setRotation((float) a.getAnimatedValue()));
            d.start();
          }).start();
    }
  }

  /** Cat leaves the card and crosses onto the home page. */
  private static void leave(Activity activity, Dialog dialog, ResetCatView cat, Host host,
      boolean animate) {
    // With no animation, the bar is set to its final state in one step.
    if (!animate) {
      dismissQuietly(dialog);
      host.prepare();
      host.onPull(100, 1f);
      finish(host);
      return;
    }
    // Squash on the ground before the leap.
    cat.animate().cancel();
    // Pivot at the feet so the squash keeps the cat on the ground.
    cat.setPivotY(cat.getHeight());
    cat.animate()
        .scaleX(1.08f).scaleY(0.88f).rotation(0f)
        .setStartDelay(0).setDuration(150)
        .withEndAction(() -> {
          // Read the cat's screen position before dismissing, while it is still attached to the
          // dialog's window.
          int[] loc = new int[2];
          cat.getLocationOnScreen(loc);
          float bellyX = loc[0] + cat.getWidth() / 2f;
          float bellyY = loc[1] + cat.getHeight() * 0.97f;
          float catH = cat.getHeight();
          dismissQuietly(dialog);
          // The activity went away during the squash, so end without touching the host's bar.
          if (activity.isFinishing() || activity.isDestroyed()) {
            finish(host);
            return;
          }
          host.prepare();
          // Host layer, in the activity window, drawn above whatever page is showing.
          View decor = activity.getWindow().getDecorView();
          // Without a FrameLayout decor there is no layer for the runner, so jump the bar straight
          // to 100.
          if (!(decor instanceof FrameLayout)) {
            host.onPull(100, 1f);
            finish(host);
            return;
          }
          // Continue on the next frame, after the dialog is gone.
          decor.post(() -> runOnBar(activity, (FrameLayout) decor, host, bellyX, bellyY, catH));
        }).start();
  }

  private static void runOnBar(Activity activity, FrameLayout decor, Host host,
      float fromViewX, float fromViewY, float catH) {
    UsageTrackLayout track = host.track();
    // A track with zero width has not been laid out, so no geometry can be derived from it.
    if (activity.isFinishing() || activity.isDestroyed() || track.getWidth() <= 0) {
      host.onPull(100, 1f);
      finish(host);
      return;
    }
    int runW = dp(activity, RUN_W_DP);
    int runH = dp(activity, RUN_H_DP);
    ResetCatView cat2 = new ResetCatView(activity, 1);
    cat2.setRunMode(0);
    decor.addView(cat2, new FrameLayout.LayoutParams(runW, runH, Gravity.TOP | Gravity.START));

    // Bottom-centre pivot to match place(), which takes "left" as the centre x and "top" as the
    // feet's y.
    cat2.setPivotX(runW / 2f);
    cat2.setPivotY(runH);

    // Bar geometry expressed in decor's coordinate space (the whole screen).
    int[] decorLoc = new int[2];
    int[] trackLoc = new int[2];
    decor.getLocationOnScreen(decorLoc);
    track.getLocationOnScreen(trackLoc);
    // The track's content start, in decor coordinates.
    float trackLeft = trackLoc[0] - decorLoc[0] + track.getPaddingLeft();
    // At least 1 so that fill / usable never divides by zero.
    float usable = Math.max(1f, track.getWidth() - track.getPaddingLeft() - track.getPaddingRight());
    // The bottom of the bar: what the runner walks on.
    float groundY = trackLoc[1] - decorLoc[1] + track.getHeight() - dp(activity, 3);

    float minSprint = dp(activity, MIN_FILL_DP);
    float emptyEnd = Math.min(minSprint, usable);
    int startPercent = Math.max(0, Math.min(100, host.startPercent()));
    // The run starts at the current fill but never nearer the left edge than the minimum sprint.
    // For example, with usable 600 px and minSprint 72 px, 5% (30 px) starts at 72 while 50%
    // starts at 300.
    float fillEnd = Math.max(emptyEnd, startPercent * usable / 100f);
    // place() positions by bottom centre, so the centre sits at fill minus this offset. 50 dp
    // minus half of 64 dp is 18 dp, which puts the left edge ANCHOR_DP behind the fill edge.
    float anchorX = dp(activity, ANCHOR_DP) - runW / 2f;

    // ---- shared run loop: paint the bar to the runner every frame -----------------
    float jumpX = trackLeft + fillEnd - anchorX;
    float arriveX = trackLeft + usable - anchorX;
    float fromX = fromViewX - decorLoc[0];
    float fromY = fromViewY - decorLoc[1];
    // Start at the dialog cat's apparent size, never below 1. For example, 104 dp over 56 dp times
    // 0.92 gives about 1.71.
    float fromScale = Math.max(1f, catH / runH * 0.92f);
    float arcH = dp(activity, 86);
    View tinyCat = host.tinyCat();
    // The cancel path for every phase ends with the runner removed, the tiny cat visible, the bar
    // at 100, and finish called.
    Runnable toNext = () -> {
      decor.removeView(cat2);
      tinyCat.setAlpha(1f);
      host.onPull(100, 1f);
      finish(host);
    };

    TimeInterpolator easeInOut = new AccelerateDecelerateInterpolator();
    TimeInterpolator linear = new LinearInterpolator();

    // ---- phase 1: leap from the dialog's cat to the bar's current fill ------------
    long flightMs = 560;
    ValueAnimator flight = ValueAnimator.ofFloat(0f, 1f);
    flight.setDuration(flightMs);
    flight.setInterpolator(new LinearInterpolator());
    flight.addUpdateListener(a -> {
      float p = a.getAnimatedFraction();
      float t = easeInOut.getInterpolation(p);
      float x = lerp(fromX, jumpX, t);
      // 4t(1-t) is 0 at both ends and 1 at t=0.5, so the path bows arcH above the straight line at
      // its midpoint.
      float y = lerp(fromY, groundY, t) - arcH * 4f * t * (1f - t);
      float inv = 1f - p;
      // 1-(1-p)^3 shrinks most of the way early in the flight, and rotation swings from -10 to 6
      // degrees.
      place(cat2, x, y, -10f + 16f * t, lerp(fromScale, 1f, 1f - inv * inv * inv), 1f, runW, runH);
    });
    flight.addListener(new AnimatorListenerAdapter() {
      private boolean canceled;
      @Override public void onAnimationCancel(Animator a) { canceled = true; }
      @Override public void onAnimationEnd(Animator a) {
        // onAnimationEnd also fires after a cancel, so the flag routes that case to the cleanup.
        if (canceled) { toNext.run(); return; }

        // ---- phase 2a: hide the page's cat under it, then the landing squash -----
        tinyCat.setAlpha(0f);
        cat2.setRunMode(2);
        animate(100, new DecelerateInterpolator(), (t, p) ->
            place(cat2, jumpX, groundY, 0f, 1f + 0.14f * t, 1f - 0.16f * t, runW, runH),
            toNext,
            () -> {
          animate(220, new OvershootInterpolator(2f), (t, p) -> {
            place(cat2, jumpX, groundY, 0f, 1.14f - 0.14f * t, 0.84f + 0.16f * t, runW, runH);
          }, toNext,
          () -> {
            // ---- phase 2b: pull the bar to the right edge -------------------------
            cat2.setRunMode(1);
            // Pull time grows with the distance left in dp: 6.5 ms per dp plus 600, clamped to
            // 900..2600. For example, 200 dp left gives 1900 ms, 0 dp gives 900, and 400 dp caps
            // at 2600.
            long pullMs = (long) Math.max(900f, Math.min(2600f,
                (usable - fillEnd) / activity.getResources().getDisplayMetrics().density * 6.5f + 600f));
            animate(pullMs, easeInOut, (t, p) -> {
              float fill = lerp(fillEnd, usable, t);
              // The percent runs from startPercent, while the fraction starts at fillEnd/usable.
              // The two differ at first when the minimum sprint lifted fillEnd.
              host.onPull(Math.round(lerp(startPercent, 100f, t)), fill / usable);
              place(cat2, trackLeft + fill - anchorX, groundY, 0f, 1f, 1f, runW, runH);
            }, toNext,
            () -> {
              host.onPull(100, 1f);
              cat2.setRunMode(2);
              // ---- phase 3: celebrate at the far end ----------------------------
              animate(620, linear, (t, p) -> {
                cat2.setSparkle(p);
                // A single sine hop over the first 55% peaks at p=0.275 at 16 dp, then rests for
                // the remaining frames.
                float hop = p < 0.55f ? (float) Math.sin(p * Math.PI / 0.55f) : 0f;
                place(cat2, arriveX, groundY - dp(activity, 16) * hop, 0f, 1f, 1f, runW, runH);
              }, toNext,
              () -> {
                // ---- phase 4: merge back into the tiny cat on the page --------------
                cat2.setSparkle(-1f);
                int[] tinyLoc = new int[2];
                int[] decLoc2 = new int[2];
                // Locations are read again here so the merge targets the tiny cat's current place.
                decor.getLocationOnScreen(decLoc2);
                tinyCat.getLocationOnScreen(tinyLoc);
                float homeX = tinyLoc[0] - decLoc2[0] + tinyCat.getWidth() / 2f;
                float homeY = tinyLoc[1] - decLoc2[1] + tinyCat.getHeight() + dp(activity, 1);
                // The runner ends at the tiny cat's height, while its pivot stays at the bottom
                // centre.
                float homeScale = (float) tinyCat.getHeight() / runH;
                animate(260, easeInOut, (t, p) -> {
                  // Fully opaque until p=0.35, then fading linearly to 0 at p=1. For example,
                  // p=0.675 gives 0.5.
                  float fade = 1f - Math.max(0f, (p - 0.35f) / 0.65f);
                  place(cat2, lerp(arriveX, homeX, t), lerp(groundY, homeY, t),
                      0f, lerp(1f, homeScale, t), lerp(1f, homeScale, t), runW, runH, fade);
                }, toNext,
                () -> {
                  // The normal end calls finish only after the tiny cat's pop, so onFinished comes
                  // last.
                  decor.removeView(cat2);
                  tinyCat.setAlpha(1f);
                  tinyCat.setScaleX(0.5f);
                  tinyCat.setScaleY(0.5f);
                  tinyCat.animate().scaleX(1f).scaleY(1f).setDuration(350)
                      .setInterpolator(new OvershootInterpolator(2.2f))
                      .withEndAction(() -> finish(host)).start();
                });
              });
            });
          });
        });
      }
    });
    flight.start();
  }

  private interface Frame { void update(float t, float progress); }

  /** Plays {@code frame} eased over durationMs; either outcome always reaches a frame. */
  private static void animate(long durationMs, TimeInterpolator curve, Frame frame,
      Runnable onCanceled, Runnable onDone) {
    ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
    a.setDuration(durationMs);
    // The animator runs linearly and the curve is applied by hand, so each frame gets both eased t
    // and raw p.
    a.setInterpolator(new LinearInterpolator());
    a.addUpdateListener(x -> {
      float p = x.getAnimatedFraction();
      frame.update(curve.getInterpolation(p), p);
    });
    a.addListener(new AnimatorListenerAdapter() {
      private boolean canceled;
      @Override public void onAnimationCancel(Animator anim) { canceled = true; }
      @Override public void onAnimationEnd(Animator anim) {
        (canceled ? onCanceled : onDone).run();
      }
    });
    a.start();
  }

  private static void place(View v, float left, float top, float rotation,
      float scaleX, float scaleY, int w, int h) {
    place(v, left, top, rotation, scaleX, scaleY, w, h, 1f);
  }

  private static void place(View v, float left, float top, float rotation,
      float scaleX, float scaleY, int w, int h, float alpha) {
    // Frames arriving after the runner was removed do nothing.
    if (!v.isAttachedToWindow() && v.getParent() == null) return;
    // Position via translation so every transform (scale/rotation) shares one pivot.
    v.setTranslationX(left - w / 2f);
    v.setTranslationY(top - h);
    v.setRotation(rotation);
    v.setScaleX(scaleX);
    v.setScaleY(scaleY);
    v.setAlpha(alpha);
  }

  private static void dismissQuietly(Dialog dialog) {
    try {
      if (dialog.isShowing()) dialog.dismiss();
    } catch (RuntimeException ignored) {
      // Activity lifecycle race.
    }
  }

  private static void finish(Host host) {
    // Idempotent, because cancel and end paths can both reach it. Only the first call clears
    // running and reports.
    if (!running) return;
    running = false;
    host.onFinished();
  }

  /** Honours the system animator duration scale being turned off. */
  private static boolean animationsOn() {
    // The animator switch only exists from API 26; older versions always animate.
    return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
  }

  private static int dp(Activity activity, float value) {
    return UiKit.dp(activity, value);
  }

  private static float lerp(float a, float b, float t) {
    return a + (b - a) * t;
  }
}
