/*
 * Shows incoming chat messages as a stack of pill-shaped cards drawn over the current activity's
 * decor view. The stack holds up to five cards, and only the front three are visible. ENTRIES
 * holds the stack with index 0 at the front. show adds or promotes an entry, ensureCard builds its
 * view into a shared overlay layer, bind fills it with text, and layoutStack moves every card to
 * its slot. One main-thread timer dismisses the front card, and the card that moves up then gets a
 * shorter turn. onActivityResumed and onActivityPaused must be called from the activity lifecycle
 * so cards are rebuilt on each new host and the queue is dropped when no activity returns.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

final class InAppMessagePopup {
    /**
     * Entries beyond this count are removed from the back of the stack in show.
     */
    private static final int MAX_ENTRIES = 5;

    /**
     * Entries at this index and beyond are made transparent and disabled by layoutStack.
     */
    private static final int MAX_VISIBLE = 3;

    /**
     * Auto-dismiss delay used when a card reaches the front through a new message or a tap.
     */
    private static final long FRONT_DURATION_MS = 4000L;

    /**
     * Shorter delay for the card that moves up after a dismissal, a resume or an aborted drag.
     */
    private static final long NEXT_DURATION_MS = 3000L;

    private static final float STACK_OFFSET_DP = 10f;

    private static final float STACK_SCALE_STEP = 0.05f;

    private static final float MAX_CARD_WIDTH_DP = 340f;

    private static final float TOP_GAP_DP = 12f;

    private static final float SHADOW_SPACE_DP = 16f;

    /**
     * The second control point rises above 1, so animations overshoot their target before
     * settling.
     */
    private static final PathInterpolator POP = new PathInterpolator(0.34f, 1.56f, 0.64f, 1f);

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Index 0 is the front card. dismiss removes an entry from here before its exit animation
     * runs.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    /**
     * Dismisses whatever is in front when the timer fires, and schedules the next card's turn.
     */
    private static final Runnable DISMISS_FRONT = () -> {
        if (!ENTRIES.isEmpty()) dismiss(ENTRIES.get(0), true);
    };

    /**
     * Clears only if no activity has become host since the pause; onActivityResumed also removes
     * this callback.
     */
    private static final Runnable CLEAR_ALL = () -> {
        if (InAppMessagePopup.host == null) ENTRIES.clear();
    };

    private static final long CLEAR_AFTER_DETACH_MS = 1_000L;

    /**
     * Activity that currently shows the cards; null between a host pause and the next resume.
     */
    @Nullable
    private static Activity host;

    /**
     * Overlay inside the host's decor view, created lazily by ensureCard and removed by
     * detachViews.
     */
    @Nullable
    private static FrameLayout layer;

    /**
     * Kept across hosts once decoded.
     */
    private static Bitmap fallbackAvatar;

    private InAppMessagePopup() {}

    static void onActivityResumed(@NonNull Activity activity) {
        // A resume within CLEAR_AFTER_DETACH_MS keeps the queued entries alive.
        MAIN.removeCallbacks(CLEAR_ALL);
        // These activities never get cards; host is left unchanged.
        if (activity instanceof AuthActivity || activity instanceof NewWorldActivity) return;
        // Resuming the same activity while its layer is still attached needs no rebuild.
        if (host == activity && layer != null) return;
        detachViews();
        host = activity;
        // Walks backwards so a removal does not shift indices still to be visited. Drops the
        // entries whose character the conversation screen already shows.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            if (ConversationActivity.isDisplayingCharacter(ENTRIES.get(i).characterId)) {
                ENTRIES.remove(i);
            }
        }
        if (ENTRIES.isEmpty()) return;
        // Builds cards back to front and starts them transparent, so nothing flashes before
        // layoutStack places them. If the layer cannot be created, it stops and leaves the cards
        // unbuilt.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            Entry entry = ENTRIES.get(i);
            if (!ensureCard(entry)) return;
            entry.card.setAlpha(0f);
        }
        // Snaps the cards into place without animation, then fades each one to its slot alpha over
        // 150 ms.
        layoutStack(false);
        for (Entry entry : ENTRIES) {
            entry.card.setAlpha(0f);
            entry.card.animate()
                .alpha(entryAlpha(ENTRIES.indexOf(entry)))
                .setDuration(150)
                .start();
        }
        restartTimer(NEXT_DURATION_MS);
    }

    static void onActivityPaused(@NonNull Activity activity) {
        if (host != activity) return;
        // Cancelled before the views go, so DISMISS_FRONT cannot run against detached entries.
        MAIN.removeCallbacks(DISMISS_FRONT);
        detachViews();
        host = null;
        // Queued entries are dropped if no activity resumes within the delay.
        MAIN.postDelayed(CLEAR_ALL, CLEAR_AFTER_DETACH_MS);
    }

    /**
     * Returns false when there is no usable host or character id, or when the card cannot be
     * built. Returns true when the message is shown, or suppressed because its conversation is
     * open.
     */
    static boolean show(@Nullable String characterId, @Nullable String name,
            @Nullable String avatarUri, @Nullable Bitmap avatar, @Nullable String text) {
        Activity activity = host;
        if (activity == null || activity.isFinishing() || characterId == null) return false;
        if (ConversationActivity.isDisplayingCharacter(characterId)) return true;
        Entry found = null;
        for (Entry e : ENTRIES) {
            // Leaving entries are skipped, so a message that arrives during an exit animation gets
            // a fresh entry instead of reviving the departing card.
            if (characterId.equals(e.characterId) && !e.leaving) {
                found = e;
                break;
            }
        }
        boolean isNew = found == null;
        // Recorded before the move to the front; only a message for the card that was already in
        // front triggers pulse.
        boolean wasFront = !isNew && ENTRIES.get(0) == found;
        Entry entry;
        if (isNew) {
            entry = new Entry(characterId);
            ENTRIES.add(0, entry);
        } else {
            entry = found;
            ENTRIES.remove(found);
            ENTRIES.add(0, found);
        }
        // An empty name falls back to the app name. A null avatar keeps any bitmap stored by an
        // earlier message.
        entry.name = (name == null || name.isEmpty()) ? host.getString(R.string.app_name) : name;
        entry.avatarUri = avatarUri;
        if (avatar != null) entry.avatar = avatar;
        // Newlines become spaces, so the single-line message view ellipsizes the joined text at
        // its end.
        entry.text = text == null ? "" : text.replace('\n', ' ').trim();
        // count starts at 0, so the first message makes it 1 and bind shows the plain text. A
        // second message for the same character switches to the counted format.
        entry.count++;
        // Drops the oldest entries from the back without an exit animation. For example, a sixth
        // character removes the entry at index 5 and its view at once.
        while (ENTRIES.size() > MAX_ENTRIES) {
            removeCard(ENTRIES.remove(ENTRIES.size() - 1));
        }
        if (!ensureCard(entry)) return false;
        bind(entry);
        // The entrance starts first, so layoutStack finds the new card above its slot and
        // transparent, leaves it alone, and only pushes the others back.
        if (isNew) {
            playEnter(entry);
            layoutStack(true);
        } else {
            layoutStack(true);
            if (wasFront) pulse(entry);
        }
        // Every shown message resets the countdown to the full front duration.
        restartTimer(FRONT_DURATION_MS);
        return true;
    }

    private static void restartTimer(long delayMs) {
        // Removing before posting keeps at most one pending timer; nothing is posted without a
        // host or entries.
        MAIN.removeCallbacks(DISMISS_FRONT);
        if (!ENTRIES.isEmpty() && host != null) MAIN.postDelayed(DISMISS_FRONT, delayMs);
    }

    private static void dismiss(@NonNull Entry entry, boolean advance) {
        // The leaving flag makes a second call for the same entry, from the timer or a swipe, do
        // nothing.
        if (entry.leaving) return;
        entry.leaving = true;
        // Removed before animating, so layoutStack moves the remaining cards up while this one
        // flies off.
        ENTRIES.remove(entry);
        View card = entry.card;
        if (card != null) {
            card.animate().cancel();
            card.animate()
                .translationY(-1.4f * Math.max(1, card.getMeasuredHeight()))
                .alpha(0f)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator(1.5f))
                .withEndAction(() -> removeCard(entry))
                .start();
        }
        layoutStack(true);
        if (advance) restartTimer(NEXT_DURATION_MS);
    }

    private static void open(@NonNull Entry entry) {
        Activity activity = host;
        if (activity == null) return;
        MAIN.removeCallbacks(DISMISS_FRONT);
        // Dismissed without advancing because the screen is about to change; the timer stays
        // cancelled.
        dismiss(entry, false);
        Intent intent = ConversationActivity.intentFor(
            activity, entry.characterId, entry.name, entry.avatarUri);
        // Inside a conversation, the flags set by intentFor are cleared and the current screen is
        // finished, so the new conversation replaces it instead of stacking on top.
        if (activity instanceof ConversationActivity) {
            intent.setFlags(0);
            activity.startActivity(intent);
            activity.finish();
        } else {
            activity.startActivity(intent);
        }
    }

    private static boolean ensureCard(@NonNull Entry entry) {
        // A card counts as ready only while it sits in the current layer. After detachViews, card
        // is null, which forces a rebuild for the new host.
        if (entry.card != null && entry.card.getParent() == layer && layer != null) return true;
        if (host == null) return false;
        if (layer == null && !createLayer()) return false;
        entry.card = buildCard(entry);
        bind(entry);
        int width = cardWidth();
        // Measures at the exact width with unbounded height, so the height is known before layout.
        // Half that height becomes the corner radius, making a pill that replaces the placeholder
        // radius from buildCard.
        entry.card.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = entry.card.getMeasuredHeight();
        GradientDrawable bg = (GradientDrawable) entry.card.getBackground();
        bg.setCornerRadius(height / 2f);
        entry.card.setPivotX(width / 2f);
        entry.card.setPivotY(height / 2f);
        // The explicit size matches the measurement, so later layout passes keep the same height
        // and pivots.
        layer.addView(entry.card, new FrameLayout.LayoutParams(
            width, height, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        return true;
    }

    private static boolean createLayer() {
        View decor = host.getWindow().getDecorView();
        // The overlay can only be added to a decor view that is a FrameLayout; otherwise no cards
        // are shown.
        if (!(decor instanceof FrameLayout)) return false;
        layer = new FrameLayout(host);
        // Clipping is off so scaled, overshooting and shadowed cards can draw outside the layer's
        // bounds.
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        // The top padding leaves room for shadows above the front card. The bottom padding covers
        // the back cards, which sit up to 20 dp below it.
        layer.setPadding(0, dp(SHADOW_SPACE_DP), 0, dp(36f));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP);
        // Subtracts the shadow padding so the card starts TOP_GAP_DP below the inset. At density 2
        // with a 48 px inset, the margin is 48 + 24 - 32 = 40, and 32 px of padding puts the card
        // top at 72 px.
        params.topMargin = topInset(decor) + dp(TOP_GAP_DP) - dp(SHADOW_SPACE_DP);
        ((FrameLayout) decor).addView(layer, params);
        return true;
    }

    private static void detachViews() {
        // Entries are kept and only their views are released, so onActivityResumed can rebuild
        // them on another activity. Cancelling also stops pending end actions.
        for (Entry entry : ENTRIES) {
            if (entry.card != null) entry.card.animate().cancel();
            entry.card = null;
            entry.nameView = null;
            entry.messageView = null;
            entry.avatarView = null;
        }
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = null;
    }

    /**
     * Runs when an exit animation ends or an entry is trimmed. Once the last card is gone, the
     * empty layer is also taken out of the decor view.
     */
    private static void removeCard(@NonNull Entry entry) {
        View card = entry.card;
        entry.card = null;
        if (card != null && card.getParent() instanceof ViewGroup) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
        if (ENTRIES.isEmpty() && layer != null && layer.getChildCount() == 0) detachViews();
    }

    @NonNull
    private static View buildCard(@NonNull Entry entry) {
        Activity activity = host;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10f), dp(10f), dp(20f), dp(10f));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(activity, R.color.inAppPopupSurface));
        bg.setCornerRadius(dp(999f));
        // The hairline stroke is never thinner than one pixel on low-density screens.
        bg.setStroke(Math.max(1, dp(0.5f)),
            ContextCompat.getColor(activity, R.color.popupStroke));
        card.setBackground(bg);
        // The background outline lets the elevation cast a pill-shaped shadow.
        card.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        card.setElevation(dp(4f));
        card.setClickable(true);

        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        avatarBg.setColor(ContextCompat.getColor(activity, R.color.inAppPopupAvatar));
        avatar.setBackground(avatarBg);
        // The oval outline plus clipToOutline crops the avatar bitmap to a circle.
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        avatar.setClipToOutline(true);
        card.addView(avatar, new LinearLayout.LayoutParams(dp(40f), dp(40f)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column whatever width is left after the avatar
        // and padding, so long text ellipsizes instead of widening the card.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textLp.setMarginStart(dp(10f));
        card.addView(text, textLp);

        TextView name = new TextView(activity);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        name.setTextColor(ContextCompat.getColor(activity, R.color.inAppPopupName));
        // Weight 600 needs API 28; earlier versions fall back to plain bold.
        name.setTypeface(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? Typeface.create(Typeface.DEFAULT, 600, false) : Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);

        TextView message = new TextView(activity);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        message.setTextColor(ContextCompat.getColor(activity, R.color.inAppPopupMessage));
        TextViewCompat.setLineHeight(
            message, Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 18f,
                activity.getResources().getDisplayMetrics())));
        message.setSingleLine(true);
        message.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLp.topMargin = dp(2f);
        text.addView(message, messageLp);

        entry.nameView = name;
        entry.messageView = message;
        entry.avatarView = avatar;
        attachTouch(card, entry);
        return card;
    }

    private static void bind(@NonNull Entry entry) {
        // Does nothing for an entry whose views are not built; ensureCard binds again after
        // building.
        if (entry.card == null || host == null) return;
        entry.nameView.setText(entry.name);
        entry.messageView.setText(entry.count > 1
            ? host.getString(R.string.in_app_popup_count, entry.count, entry.text)
            : entry.text);
        // If neither bitmap is available, the avatar keeps only its oval background colour.
        Bitmap avatar = entry.avatar != null ? entry.avatar : fallbackAvatar();
        if (avatar != null) entry.avatarView.setImageBitmap(avatar);
        entry.card.setContentDescription(entry.name + "：" + entry.text);
    }

    @Nullable
    private static Bitmap fallbackAvatar() {
        // Decodes at one eighth of each side to keep the bitmap small. A failed decode leaves the
        // field null, so the next call tries again.
        if (fallbackAvatar == null && host != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            fallbackAvatar = BitmapFactory.decodeResource(
                host.getResources(), R.drawable.default_avatar_mascot, options);
        }
        return fallbackAvatar;
    }

    private static void playEnter(@NonNull Entry entry) {
        View card = entry.card;
        card.setPivotY(card.getMeasuredHeight() / 2f);
        // Starts one and a bit heights above the slot, at 90% size and transparent. This is also
        // the state layoutStack checks to skip the card until it lands.
        card.setTranslationY(-1.4f * card.getMeasuredHeight());
        card.setScaleX(0.9f);
        card.setScaleY(0.9f);
        card.setAlpha(0f);
        card.animate()
            .translationY(0f).scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(600).setInterpolator(POP).start();
    }

    private static void pulse(@NonNull Entry entry) {
        View card = entry.card;
        // Swells to 104%, then springs back with POP. The second stage runs only if the first ends
        // without being cancelled.
        card.animate().scaleX(1.04f).scaleY(1.04f).setDuration(150)
            .setInterpolator(null)
            .withEndAction(() -> card.animate().scaleX(1f).scaleY(1f)
                .setDuration(350).setInterpolator(POP).start())
            .start();
    }

    private static float entryAlpha(int index) {
        return index < MAX_VISIBLE ? 1f : 0f;
    }

    private static void layoutStack(boolean animate) {
        // Iterates from the back, so each bringToFront leaves the front card drawn last. A
        // translationZ of minus i dp keeps the shadows in the same order. For i = 0 to 4, the
        // offsets are 0, 10, 20, 20, 20 dp and the scales 1, .95, .9, .85, .85, so hidden cards
        // sit under the third.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            Entry entry = ENTRIES.get(i);
            if (entry.card == null) continue;
            View card = entry.card;
            int height = card.getMeasuredHeight();
            card.bringToFront();
            card.setTranslationZ(-i * dp(1f));
            float translation = dp(STACK_OFFSET_DP) * Math.min(i, MAX_VISIBLE - 1);
            float scale = 1f - STACK_SCALE_STEP * Math.min(i, MAX_VISIBLE);
            float alpha = entryAlpha(i);
            // A card just pushed back from the front still has scale 1. Moving its pivot to the
            // bottom makes it shrink toward its lower edge, so it peeks out below the card ahead.
            if (i > 0 && card.getScaleX() == 1f) card.setPivotY(height);
            // The touch listener of a disabled view does not run, so hidden cards ignore taps.
            card.setEnabled(i < MAX_VISIBLE);
            // The front card is still playing its enter animation.
            if (i == 0 && card.getTranslationY() < 0f && card.getAlpha() < 1f) continue;
            if (animate) {
                // The front card's pivot returns to its centre once settled, so pulse and later
                // scaling grow evenly.
                Runnable pivot = i == 0 ? () -> card.setPivotY(height / 2f) : null;
                ViewPropertyAnimator animation = card.animate()
                    .translationY(translation).scaleX(scale).scaleY(scale)
                    .alpha(alpha).setDuration(350).setInterpolator(POP);
                if (pivot != null) {
                    animation.withEndAction(pivot);
                }
                animation.start();
            } else {
                card.setTranslationY(translation);
                card.setScaleX(scale);
                card.setScaleY(scale);
                card.setAlpha(alpha);
                if (i == 0) card.setPivotY(height / 2f);
            }
        }
    }

    private static void attachTouch(@NonNull View view, @NonNull Entry entry) {
        // Per-card drag state lives in one-element arrays that the listener lambda can update.
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        float[] downY = new float[1];
        boolean[] dragging = new boolean[1];
        view.setOnTouchListener((card, event) -> {
            if (entry.leaving) return true;
            // Checked on every event because the stack order can change while the card is held.
            boolean front = !ENTRIES.isEmpty() && ENTRIES.get(0) == entry;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY[0] = event.getRawY();
                    dragging[0] = false;
                    // Holding a card pauses auto-dismiss; UP and CANCEL restart the timer.
                    MAIN.removeCallbacks(DISMISS_FRONT);
                    if (front) card.animate().cancel();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dragY = event.getRawY() - downY[0];
                    // Movement within the touch slop still counts as a tap.
                    if (!dragging[0] && Math.abs(dragY) > slop) dragging[0] = true;
                    if (dragging[0] && front) {
                        // Upward drags follow the finger fully; downward drags move at a quarter,
                        // so the card resists being pulled down.
                        card.setTranslationY(dragY < 0f ? dragY : dragY * 0.25f);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    float totalY = event.getRawY() - downY[0];
                    // A tap opens the front card's conversation, or promotes a back card to the
                    // front with the full front duration.
                    if (!dragging[0]) {
                        if (front) open(entry);
                        else {
                            ENTRIES.remove(entry);
                            ENTRIES.add(0, entry);
                            layoutStack(true);
                            restartTimer(FRONT_DURATION_MS);
                        }
                    } else if (front && totalY < -dp(24f)) {
                        dismiss(entry, true);
                    } else {
                        layoutStack(true);
                        restartTimer(NEXT_DURATION_MS);
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    layoutStack(true);
                    restartTimer(NEXT_DURATION_MS);
                    return true;
                default:
                    return false;
            }
        });
    }

    private static int cardWidth() {
        // The decor width is 0 before the first layout, hence the display-width fallback. At 1080
        // px and density 3, this gives min(864, 1020) = 864.
        int base = host.getWindow().getDecorView().getWidth() > 0
            ? host.getWindow().getDecorView().getWidth()
            : host.getResources().getDisplayMetrics().widthPixels;
        return Math.min(Math.round(base * 0.8f), dp(MAX_CARD_WIDTH_DP));
    }

    private static int topInset(@NonNull View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            // A zero top, when insets are not yet dispatched or there is no bar, falls back to
            // UiKit.
            if (bars.top > 0) return bars.top;
        }
        return UiKit.statusBarInset(view.getContext());
    }

    private static int dp(float value) {
        // Without a host it uses the system density, which may differ from the host's resources.
        float density = host != null
            ? host.getResources().getDisplayMetrics().density
            : Resources.getSystem().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * One card per character; the data outlives its views, which are rebuilt on each host.
     */
    private static final class Entry {
        @NonNull
        final String characterId;

        String name;

        String avatarUri;

        Bitmap avatar;

        String text;

        /**
         * Number of messages merged into this card; above 1 it is shown through the counted
         * format.
         */
        int count;

        /**
         * Set only by dismiss. Touches on a leaving card are consumed and ignored.
         */
        boolean leaving;

        /**
         * Null until built, and again after detachViews or removeCard.
         */
        @Nullable View card;

        /**
         * Set by buildCard together with card; bind reads these views only while card is non-null.
         */
        TextView nameView;

        TextView messageView;

        ImageView avatarView;

        Entry(@NonNull String characterId) {
            this.characterId = characterId;
        }
    }
}
