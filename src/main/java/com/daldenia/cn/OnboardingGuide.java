/*
 * Runs a first-run guided tour as a static state machine driven by the lifecycle callbacks of host
 * Activities. request arms a flag, and a later MainActivity resume with a non-empty session token
 * moves to the prompt step and schedules an attach. The attach polls the Host's anchor view, then
 * adds a GuideOverlay (a dimmed scrim with a hole and ring around the anchor) holding a
 * speech-bubble card to the decor view. The card's buttons drive decline, startGuide, advance or
 * finishGuide; startGuide creates a hidden friend on a worker thread and posts the result back.
 * The step, busy flag and attachToken are shared by all callbacks on the main thread, and each
 * transition bumps attachToken so delayed attach attempts for an older state exit; ending or
 * failing the tour deletes the friend in the background.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The first-run guided tour.
 *
 * <p>Once requested, the tour starts on the next MainActivity resume with a session. Declining
 * the prompt records {@code onboarding_guide.offered}. Accepting creates a hidden guide friend
 * with a few welcome messages and walks the steps: add friend, usage, chat bubble, chat config,
 * theme, then docs.
 *
 * <p>The tour state lives only in this singleton; only the guide friend's id is persisted, so a
 * fresh start after the process died deletes the leftover friend.
 */
final class OnboardingGuide {

    /**
     * STEP_NONE means no tour is running; values 1 to 6 index TITLES and DETAILS and give the tour
     * order, since advance moves forward by exactly one.
     */
    static final int STEP_NONE = -1;
    static final int STEP_PROMPT = 0;
    static final int STEP_ADD_FRIEND = 1;
    static final int STEP_USAGE = 2;
    static final int STEP_CHAT_BUBBLE = 3;
    static final int STEP_CHAT_CONFIG = 4;
    static final int STEP_THEME = 5;
    static final int STEP_DOCS = 6;

    /**
     * LAST_STEP is passed as the second badge argument and is the step where confirm finishes the
     * tour instead of advancing.
     */
    private static final int LAST_STEP = STEP_DOCS;

    /** Title and detail strings per step; index 0 (the prompt) uses its own strings. */
    private static final int[] TITLES = {0, R.string.onboarding_step_add_title,
            R.string.onboarding_step_usage_title, R.string.onboarding_step_bubble_title,
            R.string.onboarding_step_config_title, R.string.onboarding_step_theme_title,
            R.string.onboarding_step_docs_title};
    /**
     * DETAILS matches TITLES by index; both need LAST_STEP + 1 entries because show indexes them
     * directly with the step number.
     */
    private static final int[] DETAILS = {0, R.string.onboarding_step_add_detail,
            R.string.onboarding_step_usage_detail, R.string.onboarding_step_bubble_detail,
            R.string.onboarding_step_config_detail, R.string.onboarding_step_theme_detail,
            R.string.onboarding_step_docs_detail};

    /**
     * KEY_OFFERED is written once on either answer; KEY_GUIDE_CHARACTER holds the friend id from
     * creation until a delete succeeds.
     */
    private static final String PREFERENCES = "onboarding_guide";
    private static final String KEY_OFFERED = "offered";
    private static final String KEY_GUIDE_CHARACTER = "guide_character_id";

    /** Runtime-only tour state. */
    private static int step = STEP_NONE;
    /** Hidden guide friend; empty while none exists. */
    private static volatile String guideCharacterId = "";
    /**
     * The name only feeds the intent that opens the guide chat and is cleared together with the
     * id.
     */
    private static String guideCharacterName = "";
    /** A friend is being created; the card's buttons are ignored meanwhile. */
    private static boolean busy;
    /** The overlay is tagged so removeOverlay can find it in the decor view. */
    private static final String OVERLAY_TAG = "onboarding_guide_overlay";

    /** Bumped on every transition so stale pending attach attempts drop out. */
    private static int attachToken;
    /**
     * 30 attempts at 100 ms give the target about three seconds to lay out before the card is
     * shown without a hole.
     */
    private static final int TARGET_ATTEMPTS = 30;
    private static final long TARGET_RETRY_MS = 100L;
    /**
     * Delayed attaches, retries and every result from the worker threads run on the main looper,
     * so the tour state is only changed there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Weak references keep a finished Activity collectable; resumedHost is the Host currently in
     * front, mainHost the last resumed MainActivity, used by cleanup callbacks.
     */
    private static WeakReference<Activity> resumedHost = new WeakReference<>(null);
    private static WeakReference<Activity> mainHost = new WeakReference<>(null);

    /**
     * Holds only static members and is never instantiated.
     */
    private OnboardingGuide() {}

    /** Arms the tour; it starts on the next MainActivity resume with a session. */
    static void request(Context context) {
        // The flag lives only in memory, so it is lost if the process dies before the next
        // MainActivity resume.
        requested = true;
    }

    /** Process-local flag set by request. */
    private static boolean requested;

    /** Already shown on this install (persisted), whatever the answer was. */
    static boolean offered(Context context) {
        // Defaults to false when nothing has been stored.
        return prefs(context).getBoolean(KEY_OFFERED, false);
    }

    /** True while required setup or the tour is active. */
    static boolean blocksPopups(Context context) {
        // Popups stay blocked from the prompt through the last step, including while the friend is
        // being created.
        return AppInitSetup.blocking(context) || step != STEP_NONE;
    }

    /** Whether the id belongs to the tour's hidden friend. */
    static boolean isGuideCharacter(Context context, String characterId) {
        // Null or empty ids never match, which also keeps the cleared, empty guideCharacterId from
        // matching anything.
        if (characterId == null || characterId.isEmpty()) {
            return false;
        }
        // The in-memory id covers the running tour.
        if (characterId.equals(guideCharacterId)) {
            return true;
        }
        // Also matches the persisted id until the cleanup delete has removed it.
        return characterId.equals(prefs(context).getString(KEY_GUIDE_CHARACTER, ""));
    }

    /**
     * MainActivity.onCreate. A recreated Activity keeps the running tour. A fresh, non-restored
     * Activity resets it; with no tour running, a leftover persisted guide friend is deleted.
     */
    static void onMainCreated(Activity activity, boolean restored) {
        // Only a non-restored create resets a running tour; bumping attachToken drops any pending
        // attach aimed at the old Activity.
        if (step != STEP_NONE && !restored) {
            step = STEP_NONE;
            busy = false;
            attachToken++;
            guideCharacterId = "";
            guideCharacterName = "";
        }
        // Runs both when no tour was running and right after the reset above, so the friend of an
        // abandoned tour is deleted as well.
        if (step == STEP_NONE) {
            Context app = activity.getApplicationContext();
            String persisted = prefs(app).getString(KEY_GUIDE_CHARACTER, "");
            if (!persisted.isEmpty()) {
                deleteGuideCharacter(app, persisted);
            }
        }
    }

    /** Host lifecycle: starts the tour, reopens the guide chat, or attaches the current step. */
    static void onHostResumed(Activity activity) {
        // Activities that are not a Host are ignored entirely and never become resumedHost.
        if (!(activity instanceof Host)) {
            return;
        }
        // Set before any branch so attachWhenReady can check that this Activity is still the one
        // in front.
        resumedHost = new WeakReference<>(activity);
        if (step != STEP_NONE) {
            // The tour owns first-run guidance; the launch tip must not double up.
            LaunchPopups.markShown(2);
        }
        if (activity instanceof MainActivity) {
            mainHost = new WeakReference<>(activity);
            if (step == STEP_NONE) {
                // Both the armed flag and a non-empty session token are needed; without a token
                // the flag stays armed for a later resume.
                if (requested && !AuthSession.getSessionToken(activity).isEmpty()) {
                    requested = false;
                    step = STEP_PROMPT;
                    LaunchPopups.markShown(2);
                    // The prompt appears 700 ms after the resume.
                    scheduleAttach(activity, 700L);
                }
                return;
            }
            // Coming back to MainActivity during a chat step reopens the guide chat instead of
            // showing a card, unless a friend creation is in progress.
            if (step == STEP_CHAT_BUBBLE || step == STEP_CHAT_CONFIG) {
                if (!busy) {
                    openGuideChat(activity);
                }
                return;
            }
        }
        // Reached for MainActivity on the prompt or steps 1, 2, 5 and 6, and for every other Host;
        // hosts filters out Activities that do not present the current step.
        if (hosts(activity, step)) {
            scheduleAttach(activity, step == STEP_PROMPT ? 700L : 260L);
        }
    }

    /**
     * Pausing invalidates pending attaches and removes the overlay at once without animation; the
     * next resume of a hosting Activity attaches the current step again.
     */
    static void onHostPaused(Activity activity) {
        if (resumedHost.get() == activity) {
            resumedHost = new WeakReference<>(null);
        }
        attachToken++;
        removeOverlay(activity, false);
    }

    // ───────────────────────── attach ─────────────────────────

    /** Which Activity presents which step. */
    private static boolean hosts(Activity activity, int stepIndex) {
        // MainActivity presents the prompt and steps 1, 2, 5 and 6.
        if (activity instanceof MainActivity) {
            return stepIndex == STEP_PROMPT || stepIndex == STEP_ADD_FRIEND
                    || stepIndex == STEP_USAGE || stepIndex == STEP_THEME
                    || stepIndex == STEP_DOCS;
        }
        // ConversationActivity presents only the two chat steps, and only while it is showing the
        // guide friend.
        return activity instanceof ConversationActivity
                && (stepIndex == STEP_CHAT_BUBBLE || stepIndex == STEP_CHAT_CONFIG)
                && ((ConversationActivity) activity).isShowingCharacter(guideCharacterId);
    }

    /**
     * The token and step captured here must still match when the delayed runnable fires.
     */
    private static void scheduleAttach(Activity activity, long delayMillis) {
        // Pre-incrementing makes this the newest token, so earlier scheduled attempts see a
        // mismatch and stop.
        int token = ++attachToken;
        final int expected = step;
        MAIN.postDelayed(() -> attachWhenReady(activity, expected, token, 0), delayMillis);
    }

    /**
     * attempt counts retries from 0 up to TARGET_ATTEMPTS.
     */
    private static void attachWhenReady(Activity activity, int expected, int token, int attempt) {
        // Checked again on every retry, so a pause, step change or newer schedule during polling
        // ends the loop.
        if (token != attachToken || step != expected || resumedHost.get() != activity
                || activity.isFinishing() || activity.isDestroyed()) {
            return; // superseded by another lifecycle transition
        }
        View target = null;
        // The prompt has no anchor and is always shown card-only.
        if (expected != STEP_PROMPT) {
            target = ((Host) activity).onboardingTarget(expected);
            // A hole is only cut around a target that is attached, visible and non-zero in both
            // dimensions.
            boolean usable = target != null && target.isAttachedToWindow() && target.isShown()
                    && target.getWidth() > 0 && target.getHeight() > 0;
            if (!usable) {
                if (attempt < TARGET_ATTEMPTS) {
                    // Target not laid out yet: retry a bounded number of times.
                    MAIN.postDelayed(() -> attachWhenReady(activity, expected, token, attempt + 1),
                            TARGET_RETRY_MS);
                    return;
                }
                target = null; // still nothing after a bounded wait: card-only, never an error
            }
        }
        // Example: with a 260 ms schedule and a target first usable on attempt 4, the card appears
        // about 660 ms after the resume.
        show(activity, expected, target);
    }

    // ───────────────────────── card ─────────────────────────

    private static void show(Activity activity, int stepIndex, View target) {
        // The overlay goes straight into the decor view so it covers the whole window; if the
        // decor is not a FrameLayout no card appears and the step stays current.
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof FrameLayout)) {
            return;
        }
        // Removes any earlier overlay so at most one card is on screen.
        removeOverlay(activity, false);
        boolean prompt = stepIndex == STEP_PROMPT;
        // On the prompt, cancel declines; on a step, it ends the tour without the congratulation
        // toast.
        Runnable onCancel = prompt ? () -> decline(activity) : () -> finishGuide(activity, false);
        // On the prompt, confirm creates the guide friend; on a step, it moves to the next one.
        Runnable onConfirm = prompt ? () -> startGuide(activity) : () -> advance(activity);
        CharSequence titleText = activity.getString(
                prompt ? R.string.onboarding_prompt_title : TITLES[stepIndex]);
        // Step cards build their badge from onboarding_badge with the step and LAST_STEP, and the
        // confirm label switches to done on the last step.
        Card card = prompt
                ? buildCard(activity, activity.getString(R.string.onboarding_prompt_hello),
                        titleText, activity.getString(R.string.onboarding_prompt_detail),
                        activity.getString(R.string.onboarding_prompt_no), onCancel,
                        activity.getString(R.string.onboarding_prompt_yes), onConfirm, false)
                : buildCard(activity, activity.getString(
                        R.string.onboarding_badge, stepIndex, LAST_STEP),
                        titleText, activity.getString(DETAILS[stepIndex]),
                        activity.getString(R.string.onboarding_skip), onCancel,
                        activity.getString(stepIndex == LAST_STEP ? R.string.onboarding_done
                                : R.string.onboarding_next), onConfirm, true);
        // The prompt uses a lighter scrim (alpha 0x80 over black) than step cards (alpha 0xA6);
        // the prompt flag also places the card near the bottom.
        GuideOverlay overlay = new GuideOverlay(activity,
                prompt ? 0x80000000 : 0xA6000000, target, card.root, prompt);
        // The tag is what removeOverlay looks for among the decor view's children.
        overlay.setTag(OVERLAY_TAG);
        ((FrameLayout) decor).addView(overlay,
                new FrameLayout.LayoutParams(-1, -1));
        // Hosts that are not a ComponentActivity get no back handling, so back goes to the
        // Activity as usual.
        if (activity instanceof ComponentActivity) {
            // Back acts like the cancel button; the callback is removed with the overlay.
            OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    onCancel.run();
                }
            };
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
            // release runs onRemoved once, so the back callback is removed whether the overlay
            // goes through removeOverlay or is simply detached.
            overlay.onRemoved = backCallback::remove;
        }
        // Screen readers hear the title as soon as the card appears.
        overlay.announceForAccessibility(titleText);
        animateIn(overlay, card, prompt);
    }

    // ───────────────────────── flow ─────────────────────────

    private static void decline(Activity activity) {
        // Ignored while the friend is being created or once the prompt is no longer current, which
        // absorbs double taps and a back press racing a button.
        if (busy || step != STEP_PROMPT) {
            return;
        }
        // Declining is remembered permanently and reported by offered.
        markOffered(activity);
        step = STEP_NONE;
        attachToken++;
        removeOverlay(activity, true);
        // Tells MainActivity the tour has settled.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onOnboardingSettled();
        }
    }

    /** The tour starts: create the hidden friend and its welcome messages off the main thread. */
    private static void startGuide(Activity activity) {
        // Same guard as decline; busy then blocks decline, advance and repeated taps until the
        // worker posts back.
        if (busy || step != STEP_PROMPT) {
            return;
        }
        busy = true;
        markOffered(activity);
        // The application context and all strings are captured on the main thread so the worker
        // never holds the Activity.
        final Context app = activity.getApplicationContext();
        final String name = app.getString(R.string.onboarding_friend_name);
        final String setting = app.getString(R.string.onboarding_friend_setting);
        final String[] greetings = {
                app.getString(R.string.onboarding_friend_message_1),
                app.getString(R.string.onboarding_friend_message_2),
                app.getString(R.string.onboarding_friend_message_3)};
        // The worker creates the friend, persists its id, appends the greetings and posts success;
        // any exception posts failure with whatever id had been created.
        new Thread(() -> {
            // Stays empty if create itself throws, so the failure path then has nothing to delete.
            String friendId = "";
            try {
                CharacterStore.CharacterSummary summary =
                        CharacterStore.create(app, name, setting, null, 0L, new ArrayList<>());
                friendId = summary.id;
                // Persist the id first so a later cleanup can always find the friend.
                prefs(app).edit().putString(KEY_GUIDE_CHARACTER, summary.id).commit();
                for (String text : greetings) {
                    ChatStore.appendMessage(app, summary.id,
                            ChatStore.createIncomingText(text, true));
                }
                String createdId = summary.id;
                // The friend id is copied into a local that is never reassigned, so the posted
                // lambda can capture it.
                MAIN.post(() -> onGuideFriendReady(app, createdId, name));
            } catch (Exception e) {
                String failedId = friendId;
                MAIN.post(() -> onGuideFriendFailed(app, failedId));
            }
        }, "onboarding-guide").start();
    }

    /**
     * Runs on the main thread after a successful creation.
     */
    private static void onGuideFriendReady(Context app, String characterId, String characterName) {
        busy = false;
        if (step != STEP_PROMPT) { // tour ended while the worker thread ran
            // A non-restored MainActivity create can reset the tour while the worker runs; the new
            // friend is then deleted instead of used.
            deleteGuideCharacter(app, characterId);
            return;
        }
        guideCharacterId = characterId;
        guideCharacterName = characterName;
        step = STEP_ADD_FRIEND;
        // If no MainActivity is in front, step 1 is still set and attaches on the next
        // MainActivity resume through onHostResumed.
        Activity host = resumedHost.get();
        if (host instanceof MainActivity) {
            ((MainActivity) host).onOnboardingSettled();
            removeOverlay(host, true);
            scheduleAttach(host, 220L);
        }
    }

    /**
     * orphanId is the id created before the failure, or empty when creation itself failed.
     */
    private static void onGuideFriendFailed(Context app, String orphanId) {
        busy = false;
        if (!orphanId.isEmpty()) {
            // A row may have committed before some later step failed: never leak it.
            deleteGuideCharacter(app, orphanId);
        }
        // If the tour already ended meanwhile, only the cleanup above runs and no toast is shown.
        if (step != STEP_PROMPT) {
            return;
        }
        step = STEP_NONE;
        attachToken++;
        // The toast and overlay removal need a resumed host; without one, the state is still
        // reset.
        Activity host = resumedHost.get();
        if (host != null) {
            removeOverlay(host, true);
            UiKit.toast(host, host.getString(R.string.onboarding_failed), false);
            if (host instanceof MainActivity) {
                ((MainActivity) host).onOnboardingSettled();
            }
        }
    }

    /**
     * The prompt and STEP_NONE are rejected because both are below step 1.
     */
    private static void advance(Activity activity) {
        if (busy || step < STEP_ADD_FRIEND) {
            return;
        }
        if (step == LAST_STEP) {
            finishGuide(activity, true);
            return;
        }
        // The token bump drops any attach still pending for the previous step.
        step = step + 1;
        attachToken++;
        removeOverlay(activity, true);
        // From step 3 on MainActivity, the conversation opens and its resume attaches the bubble
        // step.
        if (step == STEP_CHAT_BUBBLE) {
            // The tooltip lives on the guide conversation itself: jump there directly.
            openGuideChat(activity);
            return;
        }
        // Going from step 4 to step 5 inside the conversation closes it, and the theme step
        // attaches when MainActivity resumes.
        if (step == STEP_THEME && activity instanceof ConversationActivity) {
            // The theme step is shown on the main screen: close the chat; the step attaches
            // when the main screen resumes.
            activity.finish();
            return;
        }
        // Covers steps 2 and 6 on MainActivity and step 4 on the conversation, where the same
        // Activity presents the new step after 200 ms.
        scheduleAttach(activity, 200L);
    }

    /**
     * The step itself attaches when ConversationActivity resumes and hosts confirms it shows the
     * guide friend.
     */
    private static void openGuideChat(Activity activity) {
        if (guideCharacterId.isEmpty()) {
            finishGuide(activity, false); // missing handle: end the tour, never strand the user
            return;
        }
        activity.startActivity(ConversationActivity.intentFor(
                activity, guideCharacterId, guideCharacterName, ""));
    }

    /** Ends the tour and deletes the guide friend. */
    private static void finishGuide(Activity activity, boolean congratulate) {
        // Repeated calls after the tour has ended do nothing.
        if (step == STEP_NONE) {
            return;
        }
        step = STEP_NONE;
        busy = false;
        attachToken++;
        removeOverlay(activity, true);
        Context app = activity.getApplicationContext();
        // Falls back to the persisted id when the in-memory one is empty, so a friend whose id was
        // lost from memory is still deleted.
        String persisted = guideCharacterId.isEmpty()
                ? prefs(app).getString(KEY_GUIDE_CHARACTER, "") : guideCharacterId;
        guideCharacterId = "";
        guideCharacterName = "";
        if (congratulate) {
            UiKit.toast(activity, activity.getString(R.string.onboarding_finished), true);
        }
        if (activity instanceof ConversationActivity) {
            // The guide chat was opened by the tour itself: leave it with the tour.
            activity.finish();
        }
        // When a delete starts, its completion notifies MainActivity; otherwise MainActivity is
        // notified here directly.
        if (!persisted.isEmpty()) {
            deleteGuideCharacter(app, persisted);
        } else if (activity instanceof MainActivity) {
            ((MainActivity) activity).onOnboardingSettled();
        }
    }

    /** Deletes the hidden friend first, then the persisted id. */
    private static void deleteGuideCharacter(Context app, String characterId) {
        // The delete and the preference edit run off the main thread; only the final notification
        // is posted back.
        new Thread(() -> {
            try {
                CharacterStore.delete(app, characterId);
            } catch (Exception e) {
                return; // keep the handle: the next cold start retries the cleanup
            }
            // The id is removed only after a successful delete, so a failed delete leaves it for
            // onMainCreated to retry.
            prefs(app).edit().remove(KEY_GUIDE_CHARACTER).commit();
            // Notifies the last MainActivity if it is still alive; mainHost is used because the
            // delete can finish after the chat has closed.
            MAIN.post(() -> {
                Activity host = mainHost.get();
                if (host instanceof MainActivity && !host.isFinishing() && !host.isDestroyed()) {
                    ((MainActivity) host).onOnboardingSettled();
                }
            });
        }, "onboarding-guide-cleanup").start();
    }

    // ───────────────────────── overlay ─────────────────────────

    private static void removeOverlay(Activity activity, boolean animated) {
        // Only direct children of the decor view are searched, which is where show adds the
        // overlay.
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) decor;
        // Iterating backwards keeps indices valid when a child is removed during the loop.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            if (child instanceof GuideOverlay && OVERLAY_TAG.equals(child.getTag())) {
                GuideOverlay overlay = (GuideOverlay) child;
                // Clearing the tag first keeps a fading overlay from being found again, so show
                // can add a new one while the old one fades out.
                overlay.setTag(null);
                // Released immediately even when fading, so the back callback and animators stop
                // before the fade ends.
                overlay.release();
                if (animated && animationsOn()) {
                    // A 150 ms fade, then detachment from whatever parent the overlay still has.
                    overlay.animate().alpha(0f).setDuration(150)
                            .withEndAction(() -> {
                                if (overlay.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                                }
                            }).start();
                } else {
                    group.removeView(overlay);
                }
            }
        }
    }

    /**
     * Scrim with a circular or rounded hole over the target and a pulsing ring around it. It
     * consumes every touch; its animators are cancelled when it is released.
     */
    private static final class GuideOverlay extends FrameLayout {

        /**
         * May be null, in which case the overlay is a plain scrim with a centred card.
         */
        private final View target;
        private final View card;
        /**
         * True for the prompt, whose card sits near the bottom regardless of any hole.
         */
        private final boolean bottomCard;
        private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The path and rects are reused so drawing and pre-draw tracking do not allocate each
         * frame.
         */
        private final Path scrimPath = new Path();
        private final RectF hole = new RectF();
        private final RectF measured = new RectF();
        private final RectF ring = new RectF();
        private final int[] targetLocation = new int[2];
        private final int[] ownLocation = new int[2];
        private final List<ValueAnimator> animators = new ArrayList<>();
        /**
         * Runs before every frame of the window and recomputes the hole; when the target moves,
         * the overlay redraws and relays out so the card follows.
         */
        private final ViewTreeObserver.OnPreDrawListener tracker;
        private final float density;
        /**
         * Decided once at construction from the target's size and not revised if the target is
         * resized.
         */
        private boolean circle;
        private boolean released;
        private float pulse; // 0..1 while the ring pulses
        Runnable onRemoved;

        GuideOverlay(Context context, int scrim, View target, View card, boolean bottomCard) {
            super(context);
            // Returning true lets the frame go ahead.
            tracker = () -> {
                if (updateHole()) {
                    invalidate();
                    requestLayout();
                }
                return true;
            };
            density = context.getResources().getDisplayMetrics().density;
            this.target = target;
            this.card = card;
            this.bottomCard = bottomCard;
            setWillNotDraw(false);
            setClipChildren(false);
            scrimPaint.setColor(scrim);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(Color.WHITE);
            if (target != null) {
                float widthDp = target.getWidth() / density;
                float heightDp = target.getHeight() / density;
                // Example: a 48x48 dp icon gets a circle; 48x70 dp differs by 22 and gets a
                // rounded rectangle, as does anything wider or taller than 64 dp.
                circle = widthDp <= 64f && heightDp <= 64f && Math.abs(widthDp - heightDp) <= 14f;
            }
            // Card width: screen width minus margins, capped at 360dp.
            int maxWidth = Math.min(
                    context.getResources().getDisplayMetrics().widthPixels - Math.round(32f * density),
                    Math.round(360f * density));
            // The card is pinned top-centre; its vertical position comes only from the topMargin
            // set in onLayout.
            addView(card, new FrameLayout.LayoutParams(maxWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        }

        /** Every repeating animator registers here; it dies with the overlay. */
        void track(ValueAnimator animator) {
            // An animator registered after release is cancelled at once so nothing keeps running
            // on a dead overlay.
            if (released) {
                animator.cancel();
                return;
            }
            animators.add(animator);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The tracker is hooked only while attached; release unhooks it.
            getViewTreeObserver().addOnPreDrawListener(tracker);
            // The pulse runs only with a target and animations enabled; otherwise pulse stays 0
            // and only the steady ring is drawn.
            if (target != null && animationsOn()) {
                ValueAnimator pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
                pulseAnimator.setDuration(1400);
                pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                pulseAnimator.addUpdateListener(animation -> {
                    pulse = (float) animation.getAnimatedValue();
                    invalidate();
                });
                pulseAnimator.start();
                track(pulseAnimator);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Any detach runs release, so the back callback is removed even when the window goes
            // away without removeOverlay.
            release();
            super.onDetachedFromWindow();
        }

        /** Unhooks the tracker, then cancels the animators and runs onRemoved once. */
        void release() {
            // Unhooking runs on every call, even after released is set.
            ViewTreeObserver observer = getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(tracker);
            }
            if (!released) {
                released = true;
                for (ValueAnimator animator : animators) {
                    animator.cancel();
                }
                animators.clear();
                if (onRemoved != null) {
                    // Cleared before running so a re-entrant release cannot run it twice.
                    Runnable removed = onRemoved;
                    onRemoved = null;
                    removed.run();
                }
            }
        }

        /**
         * Returns true only when the hole changed, so the tracker redraws and relays out only
         * then.
         */
        private boolean updateHole() {
            if (target == null) {
                return false;
            }
            // A target that disappears or is hidden empties the hole once; the scrim then covers
            // everything and the card centres.
            if (!target.isAttachedToWindow() || !target.isShown() || target.getWidth() == 0) {
                if (hole.isEmpty()) {
                    return false;
                }
                hole.setEmpty();
                return true;
            }
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            // Example: density 2, target at window position (100, 200) sized 80x40 and overlay at
            // (0, 0): pad 12, hole from (88, 188) to (192, 252).
            float pad = 6f * density;
            float left = targetLocation[0] - ownLocation[0] - pad;
            float top = targetLocation[1] - ownLocation[1] - pad;
            measured.set(left, top, left + target.getWidth() + 2f * pad,
                    top + target.getHeight() + 2f * pad);
            // Comparing against the previous hole avoids a relayout on every frame while the
            // target is still.
            if (measured.equals(hole)) {
                return false;
            }
            hole.set(measured);
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Recomputed first so the card is placed against the current hole.
            updateHole();
            int height = bottom - top;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
            // Setting the margin before super.onLayout places the card in this same pass, using
            // its height from the preceding measure.
            params.topMargin = cardTop(height);
            super.onLayout(changed, left, top, right, bottom);
        }

        /**
         * The result is kept between topEdge and bottomEdge minus the card height; if the card is
         * taller than that space, topEdge wins.
         */
        private int cardTop(int height) {
            int cardHeight = card.getMeasuredHeight();
            int[] bars = systemBars();
            int topEdge = bars[0] + Math.round(12f * density);
            int bottomEdge = height - bars[1] - Math.round(12f * density);
            int margin = Math.round(16f * density);
            int desired;
            // Example: height 2000, bars 80 and 40, density 2 give topEdge 104 and bottomEdge
            // 1936; a 400 px card with hole bottom 1500 fits below at 1532, while hole bottom 1600
            // flips it above.
            if (bottomCard) {
                // Prompt card sits near the bottom edge.
                desired = bottomEdge - cardHeight - Math.round(48f * density);
            } else if (hole.isEmpty()) {
                desired = (height - cardHeight) / 2;
            } else if (hole.bottom + margin + cardHeight <= bottomEdge) {
                desired = Math.round(hole.bottom) + margin; // card below the target
            } else {
                desired = Math.round(hole.top) - margin - cardHeight; // flip above
            }
            // Math.max is applied last, so a card too tall for the space stays at topEdge.
            return Math.max(topEdge, Math.min(desired, bottomEdge - cardHeight));
        }

        private int[] systemBars() {
            // Insets can be null before the view is attached; then the status bar height from
            // UiKit is used and the bottom is taken as 0.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
            if (insets == null) {
                return new int[] {UiKit.statusBarInset(getContext()), 0};
            }
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            return new int[] {bars.top, bars.bottom};
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Even-odd scrim with the hole, then the ring and its pulse, then the card.
            scrimPath.reset();
            // Even-odd filling turns the inner circle or rectangle into a hole in the full-screen
            // fill.
            scrimPath.setFillType(Path.FillType.EVEN_ODD);
            scrimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (!hole.isEmpty()) {
                if (circle) {
                    scrimPath.addCircle(hole.centerX(), hole.centerY(), radius(0f),
                            Path.Direction.CW);
                } else {
                    scrimPath.addRoundRect(hole, cornerRadius(0f), cornerRadius(0f),
                            Path.Direction.CW);
                }
            }
            canvas.drawPath(scrimPath, scrimPaint);
            if (!hole.isEmpty()) {
                ringPaint.setStrokeWidth(2f * density);
                // The steady ring is drawn at alpha 235 of 255.
                ringPaint.setAlpha(235);
                drawRing(canvas, 0f);
                // Example: pulse 0.5 at density 2 gives stroke 3 px, alpha 90, and a ring 12 px
                // outside the steady one.
                if (pulse > 0f) {
                    // Pulse ring grows outward while thinning and fading.
                    ringPaint.setStrokeWidth(Math.max(1f, 3f * density * (1f - pulse)));
                    ringPaint.setAlpha(Math.round(180f * (1f - pulse)));
                    drawRing(canvas, 12f * density * pulse);
                }
            }
            // Children are drawn last so the card stays above the scrim and rings.
            super.dispatchDraw(canvas);
        }

        private float radius(float inset) {
            // The circle uses the larger side so it covers the whole padded target.
            return Math.max(hole.width(), hole.height()) / 2f + inset;
        }

        private float cornerRadius(float inset) {
            // The corner radius grows with the outset so the pulse ring stays concentric with the
            // steady ring.
            return 14f * density + inset;
        }

        private void drawRing(Canvas canvas, float outset) {
            if (circle) {
                canvas.drawCircle(hole.centerX(), hole.centerY(), radius(outset), ringPaint);
            } else {
                ring.set(hole.left - outset, hole.top - outset,
                        hole.right + outset, hole.bottom + outset);
                canvas.drawRoundRect(ring, cornerRadius(outset), cornerRadius(outset), ringPaint);
            }
        }

        /**
         * Touches the card does not take are consumed here, including taps on the target through
         * the hole.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Block everything underneath; only the card's buttons respond.
            return true;
        }
    }

    /** Card + mascot, returned together: the mascot animates independently of the card. */
    private static final class Card {
        /**
         * root is the view the overlay adds; bubble and cat are kept so their animations can run
         * separately.
         */
        final LinearLayout root;
        final LinearLayout bubble;
        final ImageView cat;

        Card(LinearLayout root, LinearLayout bubble, ImageView cat) {
            this.root = root;
            this.bubble = bubble;
            this.cat = cat;
        }
    }

    /**
     * Builds the card: a speech bubble with badge, title, detail and two buttons, and the
     * mascot below it at the end edge. Step cards use a bare text cancel button, the prompt an
     * outlined pill.
     */
    private static Card buildCard(Activity activity, CharSequence badge, CharSequence title,
            CharSequence detail, CharSequence cancelLabel, Runnable onCancel,
            CharSequence confirmLabel, Runnable onConfirm, boolean plainCancel) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Let the mascot's negative margin render past the column.
        column.setClipChildren(false);
        column.setClipToPadding(false);

        MascotTip.BubbleDrawable bubbleBackground = new MascotTip.BubbleDrawable(activity);
        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(bubbleBackground);
        int side = dp(activity, 18f);
        // The bottom padding adds the tail height so content stays above the tail.
        bubble.setPadding(side, dp(activity, 15f), side,
                dp(activity, 14f) + bubbleBackground.tailHeight());
        bubble.setElevation(dp(activity, 6f));
        // Shadow follows the bubble body, excluding the tail.
        bubble.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Subtracting the tail height keeps the shadow off the tail.
                outline.setRoundRect(0, 0, view.getWidth(),
                        view.getHeight() - bubbleBackground.tailHeight(),
                        bubbleBackground.radius());
            }
        });

        // -2 is WRAP_CONTENT and -1 below is MATCH_PARENT.
        bubble.addView(text(activity, badge, 13f, R.color.brand_green_deep, true),
                new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.topMargin = dp(activity, 4f);
        bubble.addView(text(activity, title, 17f, R.color.text_primary, true), titleParams);
        TextView detailView = text(activity, detail, 14f, R.color.text_secondary, false);
        detailView.setLineSpacing(dp(activity, 3f), 1f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-2, -2);
        detailParams.topMargin = dp(activity, 6f);
        bubble.addView(detailView, detailParams);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        TextView cancel = plainCancel
                ? plainButton(activity, cancelLabel)
                : pill(activity, cancelLabel, false);
        TextView confirm = pill(activity, confirmLabel, true);
        // Each flow method checks busy and the current step itself, so taps arriving after a
        // transition have no effect.
        cancel.setOnClickListener(view -> onCancel.run());
        confirm.setOnClickListener(view -> onConfirm.run());
        buttons.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-2, -2);
        confirmParams.setMarginStart(dp(activity, 10f));
        buttons.addView(confirm, confirmParams);

        // The button row fills the bubble's width so END gravity pushes the buttons to the end
        // edge.
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(-1, -2);
        buttonsParams.topMargin = dp(activity, 14f);
        bubble.addView(buttons, buttonsParams);

        column.addView(bubble, new LinearLayout.LayoutParams(-1, -2));

        ImageView cat = new ImageView(activity);
        cat.setImageResource(R.drawable.art_mascot_card);
        cat.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The mascot is decorative and hidden from accessibility services.
        cat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        int catSize = dp(activity, 64f);
        LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(catSize, catSize);
        catParams.gravity = Gravity.END;
        catParams.topMargin = -dp(activity, 2f); // overlap the bubble's lower edge slightly
        column.addView(cat, catParams);

        return new Card(column, bubble, cat);
    }

    private static TextView text(Context context, CharSequence content,
            float sizeSp, int colorRes, boolean bold) {
        TextView view = new TextView(context);
        view.setText(content);
        view.setTextSize(UiTokens.ladderRes(sizeSp, colorRes));
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private static TextView pill(Context context, CharSequence label, boolean filled) {
        TextView view = text(context, label, 14f,
                filled ? R.color.text_on_primary : R.color.text_secondary, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 36f));
        view.setPadding(dp(context, 18f), dp(context, 7f), dp(context, 18f), dp(context, 7f));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 16f));
        if (filled) {
            background.setColor(ContextCompat.getColor(context, R.color.brand_green));
        } else {
            background.setColor(Color.TRANSPARENT);
            // The stroke is at least 1 px even on low-density screens.
            background.setStroke(Math.max(1, dp(context, 1f)),
                    ContextCompat.getColor(context, R.color.card_stroke));
        }
        view.setBackground(background);
        UiKit.pressFeedback(view);
        return view;
    }

    /** Bare text button, used for the skip action on step cards. */
    private static TextView plainButton(Context context, CharSequence label) {
        TextView view = text(context, label, 14f, R.color.text_secondary, false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 36f));
        view.setPadding(dp(context, 12f), dp(context, 7f), dp(context, 12f), dp(context, 7f));
        UiKit.pressFeedback(view);
        return view;
    }

    // ───────────────────────── motion ─────────────────────────

    private static void animateIn(GuideOverlay overlay, Card card, boolean centered) {
        // With animations off, the overlay and card simply appear at full opacity and the cat does
        // not bob.
        if (!animationsOn()) {
            return;
        }
        Context context = overlay.getContext();
        overlay.setAlpha(0f);
        overlay.animate().alpha(1f).setDuration(250).start();
        // centered is the prompt flag passed by show.
        if (!centered) {
            // Step cards: short fade and slide.
            card.root.setAlpha(0f);
            card.root.setTranslationY(dp(context, 10f));
            card.root.animate().alpha(1f).translationY(0f).setStartDelay(80)
                    .setDuration(250).setInterpolator(new DecelerateInterpolator(2f)).start();
            // The bob starts at 500 ms, after the 80 ms delay plus 250 ms slide has finished.
            overlay.track(bob(card.cat, 500));
            return;
        }
        // Prompt: the cat flies up from below with a tilt and lands with a squash, then the
        // bubble pops open from its tail.
        card.cat.setTranslationY(dp(context, 280f));
        card.cat.setRotation(-14f);
        card.cat.animate().translationY(0f).rotation(0f).setStartDelay(140).setDuration(560)
                .setInterpolator(new OvershootInterpolator(1.25f))
                .withEndAction(() -> squash(card.cat)).start();
        card.bubble.setAlpha(0f);
        card.bubble.setScaleX(0.6f);
        card.bubble.setScaleY(0.6f);
        // The pivot is set after layout because the bubble's width and height are still zero here.
        card.bubble.post(() -> {
            card.bubble.setPivotX(card.bubble.getWidth() - dp(context, 30f)); // tail column
            card.bubble.setPivotY(card.bubble.getHeight());
        });
        // The pop starts 600 ms in, just before the cat's flight ends at 700 ms.
        card.bubble.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(600).setDuration(350)
                .setInterpolator(new OvershootInterpolator(1.8f)).start();
        // The bob starts at 1250 ms, after the bubble pop (ending at 950 ms) and the landing
        // squash (ending near 1100 ms).
        overlay.track(bob(card.cat, 1250));
    }

    /** Brief wide-flat squash on landing, then spring back. */
    private static void squash(View view) {
        // A bottom-centre pivot keeps the mascot's base in place while it squashes.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight());
        view.animate().scaleX(1.08f).scaleY(0.9f).setStartDelay(0).setDuration(150)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(250)
                        .setInterpolator(new OvershootInterpolator(2.2f)).start())
                .start();
    }

    /**
     * Repeats forever, rising up to 3 dp over 1600 ms and sinking back over another 1600 ms;
     * callers pass it to track so release cancels it.
     */
    private static ValueAnimator bob(View view, long delay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setStartDelay(delay);
        animator.setDuration(1600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        float lift = dp(view.getContext(), 3f);
        animator.addUpdateListener(value ->
                view.setTranslationY(-lift * (float) value.getAnimatedValue()));
        animator.start();
        return animator;
    }

    private static boolean animationsOn() {
        // Before API 26 there is no areAnimatorsEnabled query, so animations are assumed to be on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Example: 18 dp at density 2.75 is 49.5, rounded to 50 px.
     */
    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // ───────────────────────── prefs ─────────────────────────

    private static SharedPreferences prefs(Context context) {
        // Always goes through the application context, so any Context can be passed.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void markOffered(Context context) {
        // apply writes asynchronously, which suits this main-thread caller, unlike the commit
        // calls on the worker threads.
        prefs(context).edit().putBoolean(KEY_OFFERED, true).apply();
    }

    /** Which anchor view (if any) the step wants. */
    interface Host {
        /**
         * A null or not yet laid out view leads to retries and then a card without a hole.
         */
        View onboardingTarget(int step);
    }
}
