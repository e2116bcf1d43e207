/*
 * Drives the home screen's usage card. It parses a quota snapshot, either from the server or from
 * a SharedPreferences cache, into a Usage. It then renders either a percentage meter with a mood
 * cat and tiered fill colour, or, once the quota is exhausted, a fish-balance panel. refresh
 * fetches the snapshot, caches it and hands it to show, which chooses between rendering at once, a
 * one-time exhaust sequence (the bar drains, the cat wobbles, the panel swaps to fish and counts
 * up the balance) and, through maybeCelebrate, a reset celebration that UsageResetCelebration runs
 * via celebrationHost. The flags animating, celebrating, showingFish and pendingExhaustAnimation
 * are shared by these paths and gate each other, and preference markers keyed by nextResetTs make
 * the exhaust sequence and the reset prompt happen once per period. Deferred work is posted on the
 * block view and retried every 1.5 s while other popups or a lost window focus are in the way.
 */
package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One instance wraps one inflated usage block; the constructor wires the listeners and draws any
 * cached snapshot at once, so the card can appear before the first response arrives.
 */
final class UsageMeterController {
    /**
     * Preferences file shared with the static cachedPlan and storeCache helpers, so all three read
     * and write the same cached snapshot.
     */
    private static final String PREFERENCES = "home_usage";
    private static final String KEY_CACHE = "cache";
    private static final String KEY_FETCHED_AT = "fetched_at";
    private static final String KEY_FOLDED = "folded";
    /**
     * Holds the nextResetTs of the period whose exhaust sequence has already started; show
     * compares against it to jump straight to the fish panel.
     */
    private static final String KEY_ANIMATED_PERIOD = "exhausted_animated_period";
    /**
     * Holds the nextResetTs of the period in which the reset-card prompt was shown, so the prompt
     * appears at most once per period.
     */
    private static final String KEY_RESET_PROMPT_PERIOD = "reset_card_prompt_period";
    /**
     * Largest last_reset.ts handled so far; when the key is absent, Long.MIN_VALUE marks the first
     * observation, which only seeds the value.
     */
    private static final String KEY_SEEN_RESET = "seen_reset_ts";
    private static final long REFRESH_INTERVAL_MS = 2 * 60 * 1000L;
    private static final long FILL_DURATION_MS = 250L;
    private static final long FOLD_DURATION_MS = 250L;
    /**
     * The cat wobble ends at 300 + 150 + 150 + 150 = 750 ms and the drain takes 250 ms, so the
     * swap to fish waits until both have finished.
     */
    private static final long SWAP_DELAY_MS = 950L;

    private final Activity activity;
    private final View block;
    private final SharedPreferences preferences;
    private final View body;
    private final View meter;
    private final View fish;
    /**
     * Frame created in code and appended to the fish panel; updateResetEntry hides and empties it
     * on every snapshot.
     */
    private final FrameLayout resetSlot;
    private final UsageTrackLayout track;
    private final View fill;
    /**
     * Mutated so that recolouring the fill does not change other views sharing the same drawable
     * state.
     */
    private final GradientDrawable fillBackground;
    private final ImageView arrow;
    private final ImageView cat;
    private final ImageView fishIcon;
    private final TextView title;
    private final TextView value;
    private final TextView status;
    private final TextView usedText;
    private final TextView fishAmount;
    private final TextView resetTime;
    private final ExplanationView resetExplanation;
    private final View boost;
    private final View percallEntry;

    /**
     * True while an overview request is in flight; refresh ignores calls until the callback clears
     * it.
     */
    private boolean loading;
    private boolean folded;
    /**
     * Set from playExhaustAnimation until the fish count ends; show, the celebration gate and the
     * prompt gate all hold off while it is true.
     */
    private boolean animating;
    /**
     * Set by show when the exhaust sequence should play but may have to wait for the home screen;
     * playExhaustAnimation checks it and clears it.
     */
    private boolean pendingExhaustAnimation;
    private Usage usage;
    private ResetCardApi.Offer resetOffer;
    private boolean resetPromptQueued;
    private boolean celebrating;
    /**
     * Snapshot to render once the celebration ends; during the pull it also scales the message
     * count.
     */
    private Usage pendingResetUsage;
    /**
     * Kind string passed to UsageResetCelebration.play; it stays "natural" when last_reset carries
     * no kind.
     */
    private String pendingResetKind = "natural";

    /**
     * Kept as fields so that the same instances can be removed with removeCallbacks before being
     * reposted, which keeps at most one of each pending.
     */
    private final Runnable playRunnable = this::playExhaustAnimation;
    private final Runnable swapRunnable = this::swapToFish;
    private ValueAnimator fillAnimator;
    private ValueAnimator foldAnimator;
    private ValueAnimator countAnimator;

    // 0..100 that the track is currently rendering; -1 before the first render.
    private int shownRemaining = -1;
    /**
     * True while the fish panel is shown or animating in; renderMeter leaves the title alone while
     * it is set.
     */
    private boolean showingFish;
    private boolean homeVisible = true;
    /**
     * Static, so the boost nudge plays at most once per process, even across new controllers.
     */
    private static boolean boostNudged;

    /**
     * Hands the celebration this card's track and cat and receives its progress; prepare brings
     * the meter back when the fish skin is showing.
     */
    private final UsageResetCelebration.Host celebrationHost = new UsageResetCelebration.Host() {
        @Override
        public void prepare() {
            UsageMeterController.this.showMeterForCelebration();
        }

        @Override
        public UsageTrackLayout track() {
            return UsageMeterController.this.track;
        }

        @Override
        public View tinyCat() {
            return UsageMeterController.this.cat;
        }

        @Override
        public int startPercent() {
            // Under the fish skin the pull starts from 0, matching the empty meter that
            // showMeterForCelebration draws.
            return UsageMeterController.this.showingFish
                    ? 0 : Math.max(0, UsageMeterController.this.shownRemaining);
        }

        @Override
        public void onPull(int percent, float fraction) {
            UsageMeterController.this.renderPull(percent, fraction);
        }

        @Override
        public void onFinished() {
            UsageMeterController.this.finishCelebration();
        }
    };

    UsageMeterController(Activity activity, View block) {
        this.activity = activity;
        this.block = block;
        preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        body = block.findViewById(R.id.usageBody);
        meter = block.findViewById(R.id.usageMeter);
        fish = block.findViewById(R.id.usageFish);
        // The slot is attached only when the fish view is a ViewGroup; otherwise it is created but
        // never attached.
        resetSlot = new FrameLayout(activity);
        resetSlot.setVisibility(View.GONE);
        LinearLayout.LayoutParams resetSlotParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        resetSlotParams.topMargin = UiKit.dp(activity, 10);
        resetSlotParams.bottomMargin = UiKit.dp(activity, 2);
        if (fish instanceof ViewGroup) {
            ((ViewGroup) fish).addView(resetSlot, resetSlotParams);
        }
        track = block.findViewById(R.id.usageTrack);
        fill = block.findViewById(R.id.usageFill);
        fillBackground = (GradientDrawable) fill.getBackground().mutate();
        arrow = block.findViewById(R.id.usageArrow);
        cat = block.findViewById(R.id.usageCat);
        fishIcon = block.findViewById(R.id.usageFishIcon);
        title = block.findViewById(R.id.usageTitle);
        value = block.findViewById(R.id.usageValue);
        status = block.findViewById(R.id.usageStatus);
        usedText = block.findViewById(R.id.usageRemaining);
        fishAmount = block.findViewById(R.id.usageFishAmount);
        resetTime = block.findViewById(R.id.usageResetTime);
        resetTime.setVisibility(View.GONE);
        // The explanation is inserted at resetTime's index, taking its place in the layout while
        // resetTime stays hidden; show copies resetTime's text into it.
        resetExplanation = UiKit.explanation(activity, "");
        if (resetTime.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) resetTime.getParent();
            parent.addView(resetExplanation, parent.indexOfChild(resetTime),
                    UiKit.explanationParams(activity));
        }
        // Header taps toggle folding with animation; setFolded persists the new state.
        block.findViewById(R.id.usageHeader).setOnClickListener(view -> setFolded(!folded, true));
        block.findViewById(R.id.usageRecharge).setOnClickListener(view ->
                activity.startActivity(ShopActivity.intent(activity, "fish")));
        boost = block.findViewById(R.id.usageBoost);
        boost.setOnClickListener(view -> onBoostClick());
        UiKit.pressFeedback(boost);
        // Entrance into the per-call tab, a sibling strip of the boost button.
        percallEntry = block.findViewById(R.id.usagePercall);
        percallEntry.setOnClickListener(view -> activity.startActivity(
                ShopActivity.intent(activity, "percall")));
        UiKit.pressFeedback(percallEntry);
        // Restores the persisted fold state without animation.
        setFolded(preferences.getBoolean(KEY_FOLDED, false), false);
        // The offer and the usage are both parsed from the same cached snapshot.
        resetOffer = ResetCardApi.Offer.parse(readCache());
        // Warm the message average before the cached numbers are parsed.
        UsageAverage.warm(activity);
        // With allowExhaustAnimation false, an exhausted quota whose sequence has not yet played
        // in this period is drawn as an empty meter; the sequence is left for a fresh fetch.
        Usage cached = Usage.parse(readCache());
        if (cached != null) {
            block.setVisibility(View.VISIBLE);
            show(cached, false);
        }
    }

    /**
     * The per-call entry is updated before the early return, so it follows flag and catalog
     * changes even when no request is sent because there is no session token or a request is
     * already in flight.
     */
    void refresh() {
        String sessionToken = AuthSession.getSessionToken(activity);
        updatePercallEntry();
        if (loading || sessionToken.isEmpty()) {
            return;
        }
        loading = true;
        UsageApi.overview(sessionToken, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                loading = false;
                // loading was already cleared above, so a response arriving after the activity
                // closed cannot block later refreshes, and views are left untouched.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                // Make sure the average has been warmed before this parse.
                UsageAverage.warm(activity);
                Usage parsed = Usage.parse(data);
                resetOffer = ResetCardApi.Offer.parse(data);
                FeatureFlags.rememberUsage(activity, data);
                // Only a renderable snapshot replaces the cache and the view, so a response
                // without a positive quota_tokens keeps the previous numbers, although resetOffer
                // has already been replaced from it.
                if (parsed != null) {
                    preferences.edit()
                            .putString(KEY_CACHE, data.toString())
                            .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                            .apply();
                    block.setVisibility(View.VISIBLE);
                    if (!celebrating) {
                        // A true result means the celebration now owns rendering and will call
                        // show itself through finishCelebration.
                        if (maybeCelebrate(data, parsed)) {
                            return;
                        }
                        show(parsed, true);
                    } else {
                        // Inside a celebration only the cached copy updates;
                        // the new numbers are shown once it finishes.
                        pendingResetUsage = parsed;
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                loading = false;
            }
        });
    }

    /** Decides whether this fetch carries a new reset to celebrate. */
    private boolean maybeCelebrate(JSONObject data, Usage parsed) {
        // Worked case: seen 100, ts 200, shown 30, new percentRemaining 80, which celebrates a
        // rise from 30. With a new percentage of 20 (not above 30), the marker still advances but
        // nothing plays. The marker is written before the render checks, so a skipped reset is
        // never retried.
        JSONObject lastReset = data.optJSONObject("last_reset");
        long resetTs = lastReset == null ? 0L : lastReset.optLong("ts", 0L);
        if (resetTs <= 0L) {
            return false;
        }
        long seen = preferences.getLong(KEY_SEEN_RESET, Long.MIN_VALUE);
        if (resetTs <= seen) {
            return false;
        }
        preferences.edit().putLong(KEY_SEEN_RESET, resetTs).apply();
        if (seen == Long.MIN_VALUE) {
            return false; // first reset ever observed: seed only, never celebrate
        }
        // Under the fish skin the visible level counts as 0, matching startPercent.
        int shown = showingFish ? 0 : shownRemaining;
        if (shown < 0 || shown >= 100 || parsed.exhausted()
                || parsed.percentRemaining() <= shown) {
            return false; // nothing rendered yet, already full, or no risen bar to pull
        }
        celebrating = true;
        pendingResetUsage = parsed;
        pendingResetKind = lastReset.optString("kind", "natural");
        tryCelebrate(0);
        return true;
    }

    /**
     * Polls every 1.5 s for up to 40 retries (about 60 s); finishCelebration clears celebrating,
     * which ends any retry chain at the first check.
     */
    private void tryCelebrate(int attempt) {
        if (!celebrating || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Never play over another animation, a sheet, or another window;
        // give up after ~60s and show the post-reset state directly.
        boolean clear = homeVisible && !animating && !CatBubble.isShowing()
                && !DailyRewardPopup.isShowing() && !UsageResetSheet.isShowing()
                && !UsageResetCelebration.isShowing() && activity.hasWindowFocus();
        if (!clear) {
            if (attempt < 40) {
                block.postDelayed(() -> tryCelebrate(attempt + 1), 1500L);
            } else {
                finishCelebration(); // come up in the new period's skin
            }
            return;
        }
        // Unfolds first so that the celebration plays on a visible track.
        if (folded) {
            setFolded(false, true);
        }
        UsageResetCelebration.play(activity, pendingResetKind, celebrationHost);
    }

    private void showMeterForCelebration() {
        // Only needed when the fish skin is showing: bring back an empty meter.
        if (!showingFish) {
            return;
        }
        showingFish = false;
        fish.animate().cancel();
        meter.animate().cancel();
        fish.setVisibility(View.GONE);
        meter.setVisibility(View.VISIBLE);
        meter.setAlpha(0f);
        // The meter slides down from 10 dp above while fading in, the reverse of its exit in
        // swapToFish.
        meter.setTranslationY(-dp(10));
        meter.animate().alpha(1f).translationY(0f).setDuration(250L)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        title.setText(R.string.usage_title);
        // False drops the exhausted boost label because the bar is about to rise.
        updateUpgrade(false);
        // Sets shownRemaining to 0, so the pull starts from an empty bar.
        renderMeter(0, false);
    }

    /**
     * Mirrors renderMeter's texts, cat and colour tiers for a percentage supplied by the
     * celebration, but sets the track fraction straight from fill, which can run ahead of or
     * behind percent/100.
     */
    private void renderPull(int percent, float fill) {
        // Above 40 is tier 1, 16 to 40 is tier 2, and 15 or below is tier 3.
        int tier = percent > 40 ? 1 : percent > 15 ? 2 : 3;
        value.setText(activity.getString(R.string.usage_percent, percent));
        usedText.setText(activity.getString(R.string.usage_used, 100 - percent));
        // Count the message estimate up along the pull, scaled to the
        // pending usage's own percentage and capped at its estimate.
        Usage reset = pendingResetUsage;
        // Example: a pending estimate of 800 messages at 80% reads round(800 × 40 / 80) = 400 when
        // the pull is at 40; Math.max(1, …) keeps a 0% snapshot from dividing by zero.
        long count = reset == null ? -1
                : Math.round(reset.estimatedMessages
                        * ((double) percent / Math.max(1, reset.percentRemaining())));
        status.setText(count <= 0 ? activity.getString(R.string.usage_messages_empty)
                : activity.getString(R.string.usage_messages_left,
                formatMessages(Math.min(count, reset.estimatedMessages))));
        cat.setImageResource(tier == 1 ? R.drawable.ic_usage_cat_happy
                : tier == 2 ? R.drawable.ic_usage_cat_tired : R.drawable.ic_usage_cat_dizzy);
        fillBackground.setColor(ContextCompat.getColor(activity,
                tier == 1 ? R.color.usage_fill_low
                        : tier == 2 ? R.color.usage_fill_mid : R.color.usage_fill_high));
        shownRemaining = percent;
        // The pull drives the fill directly; stop any running fill animation.
        if (fillAnimator != null) {
            fillAnimator.cancel();
        }
        track.setFillFraction(fill);
    }

    /**
     * Reached either when the host reports completion or when tryCelebrate times out; if a refresh
     * arrived meanwhile, pendingResetUsage holds that newer snapshot.
     */
    private void finishCelebration() {
        celebrating = false;
        Usage ready = pendingResetUsage;
        pendingResetUsage = null;
        // Restore the cat however the celebration ended.
        cat.setAlpha(1f);
        cat.setScaleX(1f);
        cat.setScaleY(1f);
        // With animation allowed and shownRemaining already set, show animates the fill from
        // wherever the pull left the track.
        if (ready != null && !activity.isFinishing() && !activity.isDestroyed()) {
            show(ready, true);
        }
    }

    /**
     * Empties the reset slot on every snapshot, then queues the reset-card prompt only for an
     * exhausted quota that has an offer.
     */
    private void updateResetEntry(Usage usage) {
        ResetCardApi.Offer offer = resetOffer;
        resetSlot.setVisibility(View.GONE);
        resetSlot.removeAllViews();
        resetSlot.setTag(null);
        updateUpgrade(usage.exhausted());
        if (usage.exhausted() && offer != null) {
            maybePromptReset(usage);
        }
    }

    /** Boost slot: reset card when exhausted, otherwise plan upgrade or the plan shop. */
    private void onBoostClick() {
        // With sales disabled the button only opens the reset sheet, and only for an exhausted
        // quota that has an offer; updateUpgrade hides the button in every other case here.
        if (usage != null && !usage.salesEnabled) {
            if (usage.exhausted() && resetOffer != null) {
                openResetSheet();
            }
            return;
        }
        if (usage != null && usage.exhausted() && resetOffer != null) {
            openResetSheet();
            return;
        }
        // A null usage, meaning no snapshot yet, goes to the plan shop.
        if (usage != null && usage.canUpgrade) {
            activity.startActivity(ShopActivity.upgradeIntent(activity));
        } else {
            activity.startActivity(ShopActivity.intent(activity, "plan"));
        }
    }

    /**
     * Reads resetOffer at click time, so the sheet gets the newest offer; refreshAfterReset is
     * handed over as the sheet's callback.
     */
    private void openResetSheet() {
        ResetCardApi.Offer offer = resetOffer;
        if (offer != null) {
            UsageResetSheet.show(activity, offer, this::refreshAfterReset);
        }
    }

    /**
     * Removes the fetch timestamp before refetching; refresh still returns early if a request is
     * already in flight.
     */
    void refreshAfterReset() {
        preferences.edit().remove(KEY_FETCHED_AT).apply();
        refresh();
    }

    private void maybePromptReset(Usage usage) {
        if (resetPromptQueued || usage.nextResetTs <= 0
                || preferences.getLong(KEY_RESET_PROMPT_PERIOD, Long.MIN_VALUE) == usage.nextResetTs) {
            return;
        }
        resetPromptQueued = true;
        // The 2400 ms delay covers the exhaust sequence, whose swap at 950 ms plus the 200 ms
        // delay and 600 ms fish count ends about 1750 ms after play.
        long period = usage.nextResetTs;
        // Let the exhaust animation play first; the gate below waits out
        // anything that is still on screen.
        block.postDelayed(() -> tryPromptReset(period, 0), 2400L);
    }

    /**
     * Rechecks against the current usage on every attempt. If the quota is no longer exhausted,
     * the offer is gone or the period changed, the prompt is dropped and resetPromptQueued is
     * cleared so a later snapshot can queue it again.
     */
    private void tryPromptReset(long period, int attempt) {
        Usage current = usage;
        ResetCardApi.Offer offer = resetOffer;
        if (activity.isFinishing() || activity.isDestroyed() || current == null
                || !current.exhausted() || offer == null || current.nextResetTs != period) {
            resetPromptQueued = false;
            return;
        }
        boolean clear = homeVisible && !animating && !CatBubble.isShowing()
                && !DailyRewardPopup.isShowing() && !UsageResetSheet.isShowing()
                && !celebrating && !UsageResetCelebration.isShowing()
                && activity.hasWindowFocus();
        if (!clear) {
            if (attempt < 40) {
                block.postDelayed(() -> tryPromptReset(period, attempt + 1), 1500L);
            } else {
                resetPromptQueued = false;
            }
            return;
        }
        // The period is recorded only when the bubble actually shows, so after a timed-out attempt
        // the next exhausted snapshot may try again.
        resetPromptQueued = false;
        preferences.edit().putLong(KEY_RESET_PROMPT_PERIOD, period).apply();
        CatBubble.show(activity,
                activity.getString(R.string.reset_card_prompt_title),
                activity.getString(R.string.reset_card_prompt_message),
                activity.getString(R.string.reset_card_buy, offer.price),
                this::openResetSheet,
                activity.getString(R.string.reset_card_prompt_later),
                null, false);
    }

    /** A pending exhaust animation waits until the home screen is visible. */
    void setHomeVisible(boolean visible) {
        // Removing before posting keeps a single pending play; playExhaustAnimation rechecks its
        // own conditions when it runs.
        homeVisible = visible;
        if (visible && pendingExhaustAnimation) {
            block.removeCallbacks(playRunnable);
            block.post(playRunnable);
        }
    }

    /**
     * exhausted is passed in rather than read from usage, because showMeterForCelebration forces
     * false while the stored snapshot is still exhausted.
     */
    private void updateUpgrade(boolean exhausted) {
        updatePercallEntry();
        TextView boostText = block.findViewById(R.id.usageBoostText);
        if (boostText == null) {
            return; // no boost label in this layout
        }
        // Keep the label on a single line.
        boostText.setSingleLine(true);
        boostText.setEllipsize(TextUtils.TruncateAt.END);
        ResetCardApi.Offer offer = resetOffer;
        boolean resetSales = usage == null || usage.salesEnabled;
        // Visible when sales are on, or before any snapshot, or when an exhausted quota has a
        // reset offer.
        boost.setVisibility(resetSales || (exhausted && offer != null)
                ? View.VISIBLE : View.GONE);
        if (boost.getVisibility() != View.VISIBLE) {
            return;
        }
        // Label priority: the reset price when exhausted with an offer, the upgrade label when not
        // exhausted and upgradable, otherwise the generic or exhausted text.
        if (exhausted && offer != null) {
            boostText.setText(activity.getString(R.string.usage_boost_reset, offer.price));
            boost.setContentDescription(
                    activity.getString(R.string.usage_boost_reset_description));
        } else if (!exhausted && usage != null && usage.canUpgrade) {
            boostText.setText(R.string.usage_boost_upgrade);
            boost.setContentDescription(
                    activity.getString(R.string.usage_boost_upgrade_description));
        } else {
            boostText.setText(exhausted
                    ? R.string.usage_boost_exhausted : R.string.usage_boost);
            boost.setContentDescription(activity.getString(exhausted
                    ? R.string.usage_boost_exhausted : R.string.usage_boost_description));
        }
    }

    private void updatePercallEntry() {
        // Every condition must hold. A null usage passes the three usage checks, so the entry can
        // show before the first snapshot; an exhausted quota hides it.
        boolean visible = (usage == null || usage.salesEnabled)
                && (usage == null || usage.percallSales)
                && FeatureFlags.percallSales(activity)
                && (usage == null || !usage.exhausted())
                && hasPercallModel();
        percallEntry.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The per-call entry must never lead nowhere: an available per-call model is required. */
    private boolean hasPercallModel() {
        // Scans the whole catalog on each call and stops at the first per-call model that is not
        // down.
        for (ModelCatalog.Model model : ModelCatalog.getAll(activity)) {
            if (model.isPercall() && !model.isDown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancelling countAnimator after it has started still runs its onAnimationEnd, which clears
     * animating and writes the final balance.
     */
    void release() {
        block.removeCallbacks(playRunnable);
        block.removeCallbacks(swapRunnable);
        boost.animate().cancel();
        if (fillAnimator != null) {
            fillAnimator.cancel();
        }
        if (foldAnimator != null) {
            foldAnimator.cancel();
        }
        if (countAnimator != null) {
            countAnimator.cancel();
        }
    }

    private void show(Usage current, boolean allowExhaustAnimation) {
        // Stored first because updateResetEntry, updateUpgrade and renderMeter all read the usage
        // field.
        usage = current;
        updateResetEntry(current);
        updateUpgrade(current.exhausted());
        // Tell the user when the quota resets.
        resetTime.setText(current.nextResetTs > 0
                ? activity.getString(R.string.usage_reset_at, formatResetTime(current.nextResetTs))
                : "");
        resetExplanation.setText(resetTime.getText());
        // A non-exhausted snapshot that arrives mid-sequence, such as after a reset, aborts the
        // sequence and returns to the meter.
        if (animating) {
            if (current.exhausted()) {
                return; // an exhausted update mid-animation must not tear the card up
            }
            stopExhaustAnimation();
        }
        if (!current.exhausted()) {
            pendingExhaustAnimation = false;
            block.removeCallbacks(playRunnable);
            if (showingFish) {
                showMeterImmediately();
            }
            // The fill animates only when a level was drawn before; the very first render snaps
            // because shownRemaining is still -1.
            renderMeter(current.percentRemaining(), allowExhaustAnimation && shownRemaining >= 0);
            return;
        }
        // The sequence already started in this period, so the card lands on the fish panel without
        // animation.
        if (preferences.getLong(KEY_ANIMATED_PERIOD, Long.MIN_VALUE) == current.nextResetTs) {
            pendingExhaustAnimation = false;
            showFishImmediately();
            return;
        }
        // Fish is already shown or animating in, so only the balance texts need updating.
        if (showingFish) {
            setFishTexts(current.fishBalance);
            return;
        }
        if (!allowExhaustAnimation) {
            renderMeter(0, false);
            return;
        }
        // The play is posted so that it runs after show returns; while the home screen is hidden
        // it waits for setHomeVisible(true).
        pendingExhaustAnimation = true;
        if (shownRemaining < 0) {
            // Fresh mount straight into the exhausted state: start from a
            // nearly empty bar; the fish arrives on the first play.
            renderMeter(1, false);
        }
        if (homeVisible) {
            block.removeCallbacks(playRunnable);
            block.post(playRunnable);
        }
    }

    /** Tears down any in-flight exhaust animation and returns to the meter. */
    private void stopExhaustAnimation() {
        // Resets the cat rotation and fish icon scale that the sequence can leave partway, and
        // clears animating directly in case no count animation ran.
        block.removeCallbacks(playRunnable);
        block.removeCallbacks(swapRunnable);
        pendingExhaustAnimation = false;
        cat.animate().cancel();
        cat.setRotation(0f);
        title.animate().cancel();
        fishIcon.animate().cancel();
        fishIcon.setScaleX(1f);
        fishIcon.setScaleY(1f);
        if (countAnimator != null) {
            countAnimator.cancel();
        }
        animating = false;
        showMeterImmediately();
    }

    /**
     * Example: percent 30 with estimatedMessages 1234 gives tier 2, a used value of 70, the tired
     * cat, the mid fill colour and a status built from formatMessages(1234), which is 1200.
     */
    private void renderMeter(int percent, boolean animateFill) {
        int tier = percent > 40 ? 1 : percent > 15 ? 2 : 3;
        if (!showingFish) {
            // Never stomp a fish header that is (or is becoming) shown.
            title.setText(R.string.usage_title);
        }
        value.setText(activity.getString(R.string.usage_percent, percent));
        usedText.setText(activity.getString(R.string.usage_used, 100 - percent));
        // A negative estimate means the message count is unknown; zero reads as empty.
        long est = usage == null ? -1 : usage.estimatedMessages;
        // Zero percent always reads as empty, whatever the estimate says.
        if (percent <= 0 || est == 0) {
            status.setText(R.string.usage_messages_empty);
        } else if (est > 0) {
            status.setText(activity.getString(R.string.usage_messages_left,
                    formatMessages(est)));
        } else { // unknown message count: describe the level instead
            status.setText(percent <= 0 ? R.string.usage_status_empty
                    : tier == 1 ? R.string.usage_status_plenty
                    : tier == 2 ? R.string.usage_status_half : R.string.usage_status_low);
        }
        // The lowest tier without an active plan name triggers the once-per-process boost nudge.
        if (tier == 3 && (usage == null || usage.planName.isEmpty())) {
            nudgeBoost();
        }
        cat.setImageResource(tier == 1 ? R.drawable.ic_usage_cat_happy
                : tier == 2 ? R.drawable.ic_usage_cat_tired : R.drawable.ic_usage_cat_dizzy);
        fillBackground.setColor(ContextCompat.getColor(activity,
                tier == 1 ? R.color.usage_fill_low
                        : tier == 2 ? R.color.usage_fill_mid : R.color.usage_fill_high));
        // Set before applyFill, which reads it as its target.
        shownRemaining = percent;
        applyFill(animateFill);
    }

    /**
     * Starts from the track's current fraction, so a cancelled animation or a celebration pull
     * carries on from what is drawn.
     */
    private void applyFill(boolean animated) {
        if (shownRemaining < 0) {
            return;
        }
        float target = shownRemaining / 100f;
        if (fillAnimator != null) {
            fillAnimator.cancel();
        }
        float current = track.getFillFraction();
        // Snaps when animations are off, the track has no width yet, or the change is under 0.001,
        // a tenth of a percent.
        if (!animated || animationsOff() || track.getWidth() <= 0
                || Math.abs(current - target) < 0.001f) {
            track.setFillFraction(target);
            return;
        }
        fillAnimator = ValueAnimator.ofFloat(current, target);
        fillAnimator.setDuration(FILL_DURATION_MS);
        fillAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        fillAnimator.addUpdateListener(animation ->
                track.setFillFraction((float) animation.getAnimatedValue()));
        fillAnimator.start();
    }

    /**
     * Resets the alpha and offset that swapToFish's entrance may have left partway.
     */
    private void showFishImmediately() {
        showingFish = true;
        meter.animate().cancel();
        fish.animate().cancel();
        meter.setVisibility(View.GONE);
        fish.setVisibility(View.VISIBLE);
        fish.setAlpha(1f);
        fish.setTranslationY(0f);
        title.setAlpha(1f);
        title.setText(R.string.usage_fish_title);
        setFishTexts(usage == null ? "0" : usage.fishBalance);
    }

    /**
     * Counterpart of showFishImmediately; it also restores the title alpha, which swapToFish
     * fades.
     */
    private void showMeterImmediately() {
        showingFish = false;
        fish.animate().cancel();
        meter.animate().cancel();
        fish.setVisibility(View.GONE);
        meter.setVisibility(View.VISIBLE);
        meter.setAlpha(1f);
        meter.setTranslationY(0f);
        title.setAlpha(1f);
        title.setText(R.string.usage_title);
    }

    /** Once per process, when the meter drops to the lowest tier. */
    private void nudgeBoost() {
        // When animations are off or the home screen is hidden, the flag stays unset, so a later
        // lowest-tier render can still nudge.
        if (boostNudged || animationsOff() || !homeVisible) {
            return;
        }
        boostNudged = true;
        boost.post(this::playBoostNudge);
    }

    /**
     * Scales from the left edge: a 500 ms pause, grow to 1.1 over 150 ms, overshoot back to 1 over
     * 250 ms, a smaller 1.06 pulse over 150 ms, then back to 1 over 250 ms.
     */
    private void playBoostNudge() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        boost.animate().cancel();
        boost.setPivotX(0f);
        boost.setPivotY(boost.getHeight() / 2f);
        boost.animate().scaleX(1.1f).scaleY(1.1f).setStartDelay(500L)
                .setDuration(150L).setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> boost.animate().scaleX(1f).scaleY(1f)
                        .setStartDelay(0L).setDuration(250L)
                        .setInterpolator(new OvershootInterpolator(3f))
                        .withEndAction(() -> boost.animate().scaleX(1.06f).scaleY(1.06f)
                                .setDuration(150L)
                                .withEndAction(() -> boost.animate().scaleX(1f).scaleY(1f)
                                        .setDuration(250L).start())
                                .start())
                        .start())
                .start();
    }

    /**
     * One balance string feeds both the large value text and the formatted amount line.
     */
    private void setFishTexts(String balance) {
        value.setText(balance);
        fishAmount.setText(activity.getString(R.string.usage_fish_amount, balance));
    }

    /**
     * Rechecks the snapshot, because a newer show may have arrived between posting and running.
     * The period marker is written before anything plays, so an interrupted sequence does not
     * replay for the same nextResetTs.
     */
    private void playExhaustAnimation() {
        if (!pendingExhaustAnimation || usage == null || !usage.exhausted()
                || activity.isFinishing() || activity.isDestroyed()) {
            return; // a newer snapshot won the race, or the window is gone
        }
        pendingExhaustAnimation = false;
        animating = true;
        preferences.edit().putLong(KEY_ANIMATED_PERIOD, usage.nextResetTs).apply();
        if (folded) {
            setFolded(false, true);
        }
        // Without animations it goes straight to swapToFish, which shows the fish panel at once
        // and clears animating.
        if (animationsOff()) {
            swapToFish();
            return;
        }
        // Drains the bar from its current level to 0 while the cat wobbles, then swaps after
        // SWAP_DELAY_MS.
        renderMeter(0, true);
        cat.animate().cancel();
        cat.setRotation(0f);
        cat.animate().rotation(-14f).setStartDelay(300L).setDuration(150L)
                .withEndAction(() -> cat.animate().rotation(12f).setStartDelay(0L)
                        .setDuration(150L)
                        .withEndAction(() -> cat.animate().rotation(0f).setDuration(150L)
                                .start())
                        .start())
                .start();
        block.removeCallbacks(swapRunnable);
        block.postDelayed(swapRunnable, SWAP_DELAY_MS);
    }

    /**
     * Cross-fades the title to the fish text, lifts the meter 10 dp while fading it and then
     * resets it for reuse, and raises the fish panel from 10 dp below after 120 ms while the icon
     * pops from 0.4 scale; animating stays set until countFish ends.
     */
    private void swapToFish() {
        if (usage == null || activity.isFinishing() || activity.isDestroyed()) {
            animating = false;
            return;
        }
        if (animationsOff()) {
            showFishImmediately();
            animating = false;
            return;
        }
        // Set before the fades start, so any renderMeter call during the swap keeps the fish
        // title.
        showingFish = true;
        title.animate().cancel();
        title.animate().alpha(0f).setStartDelay(0L).setDuration(150L)
                .withEndAction(() -> {
                    title.setText(R.string.usage_fish_title);
                    title.animate().alpha(1f).setDuration(150L).start();
                })
                .start();
        meter.animate().cancel();
        meter.animate().alpha(0f).translationY(-dp(10)).setStartDelay(0L).setDuration(250L)
                .withEndAction(() -> {
                    meter.setVisibility(View.GONE);
                    meter.setAlpha(1f);
                    meter.setTranslationY(0f);
                })
                .start();
        fish.animate().cancel();
        fish.setVisibility(View.VISIBLE);
        fish.setAlpha(0f);
        fish.setTranslationY(dp(10));
        fish.animate().alpha(1f).translationY(0f).setStartDelay(120L).setDuration(250L)
                .setInterpolator(new DecelerateInterpolator(2f))
                .start();
        fishIcon.animate().cancel();
        fishIcon.setScaleX(0.4f);
        fishIcon.setScaleY(0.4f);
        fishIcon.animate().scaleX(1f).scaleY(1f).setStartDelay(200L).setDuration(350L)
                .setInterpolator(new OvershootInterpolator(2.2f))
                .start();
        countFish(usage.fishBalance);
    }

    /**
     * A non-numeric balance parses as 0, and a non-positive one skips the count and shows the text
     * as is.
     */
    private void countFish(String balanceText) {
        if (countAnimator != null) {
            countAnimator.cancel();
        }
        float target;
        try {
            target = Float.parseFloat(balanceText);
        } catch (NumberFormatException parseError) {
            target = 0f;
        }
        // Otherwise the value counts from 0 to the parsed number over 600 ms after a 200 ms delay,
        // formatted by ShopActivity.formatBalance.
        if (target <= 0f) {
            setFishTexts(balanceText);
            animating = false;
            return;
        }
        setFishTexts("0");
        countAnimator = ValueAnimator.ofFloat(0f, target);
        countAnimator.setStartDelay(200L);
        countAnimator.setDuration(600L);
        countAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
        countAnimator.addUpdateListener(animation ->
                setFishTexts(ShopActivity.formatBalance(animation.getAnimatedValue())));
        countAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // The end restores the exact balance text rather than the last formatted float,
                // taking the latest usage in case a refresh changed it during the count.
                setFishTexts(usage == null ? balanceText : usage.fishBalance);
            }
        });
        countAnimator.start();
    }

    /**
     * Persists the state at once, even when animating. The animated path measures the body at the
     * block's width with unbounded height to find the expanded height, then animates height and
     * alpha from their current values, so reversing mid-fold continues smoothly.
     */
    private void setFolded(boolean isFolded, boolean animated) {
        folded = isFolded;
        preferences.edit().putBoolean(KEY_FOLDED, isFolded).apply();
        if (foldAnimator != null) {
            foldAnimator.cancel();
        }
        arrow.animate().cancel();
        ViewGroup.LayoutParams params = body.getLayoutParams();
        // A block with no width yet cannot be measured meaningfully, so the state is applied
        // directly.
        if (!animated || animationsOff() || block.getWidth() <= 0) {
            arrow.setRotation(isFolded ? 180f : 0f);
            params.height = isFolded ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            body.setLayoutParams(params);
            body.setAlpha(isFolded ? 0f : 1f);
            return;
        }
        arrow.animate().rotation(isFolded ? 180f : 0f).setDuration(FOLD_DURATION_MS).start();
        int start = body.getHeight();
        body.measure(
                View.MeasureSpec.makeMeasureSpec(block.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int end = isFolded ? 0 : body.getMeasuredHeight();
        float startAlpha = body.getAlpha();
        foldAnimator = ValueAnimator.ofInt(start, end);
        foldAnimator.setDuration(FOLD_DURATION_MS);
        foldAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        foldAnimator.addUpdateListener(animation -> {
            params.height = (int) animation.getAnimatedValue();
            body.setLayoutParams(params);
            float time = animation.getAnimatedFraction();
            body.setAlpha(startAlpha + ((isFolded ? 0f : 1f) - startAlpha) * time);
        });
        foldAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            // After a cancel the fixed height stays, because the setFolded call that cancelled it
            // takes over the same params.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    // Unfolded state must relax to WRAP_CONTENT so the body
                    // keeps following later height changes.
                    params.height = isFolded
                            ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
                    body.setLayoutParams(params);
                }
            }
        });
        foldAnimator.start();
    }

    /**
     * Returns null for both a missing and an unparsable cache, so callers treat the two the same
     * as having no snapshot.
     */
    private JSONObject readCache() {
        String cached = preferences.getString(KEY_CACHE, "");
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(cached);
        } catch (Exception parseError) {
            return null;
        }
    }

    /**
     * The cached active plan, for surfaces with no usage fetch of their own.
     * Unlike {@link Usage#parse} it has no quota_tokens gate. Expired plans
     * read as absent.
     */
    static JSONObject cachedPlan(Context context) {
        String cached = context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                .getString(KEY_CACHE, "");
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        try {
            JSONObject plan = PlanApi.activePlan(new JSONObject(cached));
            if (plan == null) {
                return null;
            }
            // expires_ts is in seconds, and 0 or absent means no expiry; for example, expires_ts
            // 1000 counts as expired once currentTimeMillis reaches 1,000,000.
            long expiresTs = plan.optLong("expires_ts", 0L);
            return expiresTs > 0 && expiresTs * 1000L <= System.currentTimeMillis()
                    ? null : plan;
        } catch (Exception parseError) {
            return null;
        }
    }

    /** Seeds the usage cache from any response that parses as usage. */
    static void storeCache(Context context, JSONObject data) {
        // Writes only the snapshot, not the fetch timestamp; the quota_tokens gate in Usage.parse
        // keeps payloads without a quota out of the cache.
        if (data != null && Usage.parse(data) != null) {
            context.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE)
                    .edit().putString(KEY_CACHE, data.toString()).apply();
        }
    }

    /**
     * areAnimatorsEnabled exists only from API 26, so older devices always report animations as
     * on.
     */
    private static boolean animationsOff() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Examples: 57 gives 57, 347 gives 340 and 4321 gives 4300.
     */
    static String formatMessages(long count) {
        if (count < 100) {
            return String.valueOf(Math.max(0, count)); // never negative
        }
        if (count < 1_000) {
            return String.valueOf((count / 10L) * 10L);
        }
        if (count < 10_000) {
            return String.valueOf((count / 100L) * 100L);
        }
        // From 10000 up the value is count / 1000: 20000 gives 20, which takes the whole form with
        // 2, while 12345 gives 12, which takes the decimal form with 1.2.
        long tenThousands = count / 1000L;
        if (tenThousands % 10L == 0L) {
            return UiText.f(R.string.usage_meter_ten_thousand, tenThousands / 10L);
        }
        return String.format(Locale.US,
                UiText.s(R.string.usage_meter_ten_thousand_decimal), tenThousands / 10.0d);
    }

    /**
     * resetTs is in seconds; the pattern comes from a string resource and is formatted with a
     * fixed locale.
     */
    private static String formatResetTime(long resetTs) {
        return new SimpleDateFormat(UiText.s(R.string.profile_edit_date_format), Locale.CHINA)
                .format(new Date(resetTs * 1000L));
    }

    /**
     * Converts dp to pixels by display density, as a float for translation values.
     */
    private float dp(float value) {
        return value * activity.getResources().getDisplayMetrics().density;
    }

    /** Parsed usage numbers needed by the home meter. */
    static final class Usage {
        /** Tokens per message for the quota-based fallback estimate. */
        static final long MESSAGE_TOKENS_DEFAULT = 4000L;

        /**
         * quota and used hold the quota_tokens and used_tokens values from the snapshot.
         */
        final long quota;
        final long used;
        final long nextResetTs;
        final String fishBalance;
        /** Active plan name, or "" when there is no active plan. */
        final String planName;
        /**
         * Estimated messages left: the local average when it is available,
         * otherwise the server's count or a quota-based fallback.
         */
        final long estimatedMessages;
        /** Server-decided: whether the active plan can be upgraded. */
        final boolean canUpgrade;

        Usage(long quota, long used, long nextResetTs, String fishBalance,
              String planName, long estimatedMessages, boolean canUpgrade) {
            this.quota = quota;
            this.used = used;
            this.nextResetTs = nextResetTs;
            this.fishBalance = fishBalance;
            this.planName = planName;
            this.estimatedMessages = estimatedMessages;
            this.canUpgrade = canUpgrade;
        }

        /** Null when the JSON carries no renderable quota. */
        static Usage parse(JSONObject data) {
            // Example: quota 100000 and used 60000 leave 40000 remaining; without
            // estimated_messages the fallback is 40000 / 4000 = 10, and any remainder below 4000
            // still reads as 1. A non-negative UsageAverage.messagesLeft result wins over both.
            if (data == null) {
                return null;
            }
            long quota = data.optLong("quota_tokens", 0L);
            if (quota <= 0L) {
                return null;
            }
            JSONObject plan = PlanApi.activePlan(data);
            // A negative used is clamped to 0, and remaining is never negative.
            long used = Math.max(0L, data.optLong("used_tokens", 0L));
            long remaining = Math.max(0L, quota - used);
            // Fallback: the server's absolute count when present, otherwise
            // an estimate from the remaining quota.
            long absolute = data.has("estimated_messages")
                    ? Math.max(0L, data.optLong("estimated_messages", 0L))
                    : (remaining <= 0 ? 0L : Math.max(1L, remaining / MESSAGE_TOKENS_DEFAULT));
            long est = UsageAverage.messagesLeft(remaining);
            Usage parsed = new Usage(
                    quota,
                    used,
                    data.optLong("next_reset_ts", 0L),
                    data.optString("fish_balance", "0"),
                    plan == null ? "" : plan.optString("name"),
                    est >= 0 ? est : absolute,
                    PlanApi.canUpgrade(plan));
            // plan_sales_enabled wins when present; otherwise usage_enabled is used, and both
            // default to true.
            parsed.salesEnabled = data.has("plan_sales_enabled")
                    ? data.optBoolean("plan_sales_enabled", true)
                    : data.optBoolean("usage_enabled", true);
            parsed.percallSales = data.optBoolean("percall_sales_enabled", true);
            parsed.hasPlan = plan != null;
            return parsed;
        }

        boolean salesEnabled = true;

        /** False hides the per-call entrance. */
        boolean percallSales = true;

        boolean hasPlan;

        /**
         * used may exceed quota; any used at or above quota counts as exhausted.
         */
        boolean exhausted() {
            return used >= quota;
        }

        /**
         * While not exhausted the value is rounded and clamped to 1 to 100, so a nearly spent
         * quota still shows 1 and 0 stays reserved for exhaustion. Example: quota 1000 and used
         * 996 give 0.4, which rounds to 0 and is raised to 1.
         */
        int percentRemaining() {
            if (exhausted()) {
                return 0;
            }
            double remaining = (quota - used) * 100.0 / quota;
            return (int) Math.max(1, Math.min(100, Math.round(remaining)));
        }
    }
}
