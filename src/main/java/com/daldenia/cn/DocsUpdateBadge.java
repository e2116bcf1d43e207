/*
 * Tracks whether the documentation tree has changed since the current user last acknowledged it,
 * and signals that through a dot on an anchor view and a short-lived popup bubble below it. Three
 * per-user stamps live in one SharedPreferences file: "latest" is the newest updated_at fetched
 * from the server, "seen" is what was acknowledged, and "bubbled" is the last stamp a bubble was
 * shown for. onResume renders from the cached stamps, refetches the tree at most every five
 * minutes and then re-renders and may bubble. markSeen advances seen and bubbled together, and
 * onPause dismisses any bubble.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocsUpdateBadge {
    private static final String PREFS = "docs_update_badge";
    private static final long BUBBLE_MS = 3000L;
    /**
     * 5 * 60 * 1000 = 300000 ms between network checks.
     */
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L;

    /** Process-wide flag: the update bubble is currently on screen. */
    private static boolean bubbleShowing = false;

    /** True while the update bubble is showing. */
    static boolean isBubbleShowing() {
        return bubbleShowing;
    }

    private final Activity activity;
    private final View anchor;
    /**
     * Indicator view toggled by renderDot; every use is guarded by a null check.
     */
    private View dot;
    /**
     * Non-null exactly while this instance owns a popup; maybeBubble and the posted runnable use
     * it to avoid stacking a second bubble.
     */
    private PopupWindow bubble;
    /**
     * Set while a tree request is in flight so repeated onResume calls do not start overlapping
     * requests.
     */
    private boolean checking;

    DocsUpdateBadge(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
        attachDot();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Suffixes each stamp name with the user id, so "seen" becomes "seen_" plus the id and two
     * users on one device keep separate stamps.
     */
    private static String key(Context context, String name) {
        return name + "_" + AuthSession.getUserId(context);
    }

    /** Latest updated_at across a category tree (strings compare lexically). */
    static String latestOf(JSONArray categories) {
        // Starting from "" means an empty or null tree, or docs with no updated_at, yield "".
        String latest = "";
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            JSONArray docs = category == null ? null : category.optJSONArray("docs");
            for (int j = 0; docs != null && j < docs.length(); j++) {
                JSONObject doc = docs.optJSONObject(j);
                String updatedAt = doc == null ? "" : doc.optString("updated_at");
                // The comparison is lexical, so stamps must share a fixed-width format; "9"
                // compares greater than "10".
                if (updatedAt.compareTo(latest) > 0) {
                    latest = updatedAt;
                }
            }
        }
        return latest;
    }

    /** Marks everything current as seen. */
    static void markSeen(Context context, JSONArray categories) {
        String latest = latestOf(categories);
        SharedPreferences prefs = prefs(context);
        // Writes only forward: with seen "b", a tree whose latest is "a" leaves it unchanged. A
        // missing key is always written, even with "", so a baseline exists afterwards.
        if (latest.compareTo(prefs.getString(key(context, "seen"), "")) > 0
                || !prefs.contains(key(context, "seen"))) {
            prefs.edit()
                    .putString(key(context, "seen"), latest)
                    // Marking as seen also counts as bubbled.
                    .putString(key(context, "bubbled"), latest)
                    .apply();
        }
    }

    private boolean hasUnseen() {
        return hasUnseen(activity);
    }

    /** Is the cached latest update stamp newer than what was last seen
     *  for this user? Pure prefs read, no Activity. */
    static boolean hasUnseen(Context context) {
        SharedPreferences prefs = prefs(context);
        String latest = prefs.getString(key(context, "latest"), "");
        String seen = prefs.getString(key(context, "seen"), "");
        // An empty latest means nothing has been fetched yet, so no update is reported before the
        // first successful check.
        return !latest.isEmpty() && latest.compareTo(seen) > 0;
    }

    void onResume() {
        // Draws from cached stamps at once, without animation, before any network result arrives.
        renderDot(false);
        SharedPreferences prefs = prefs(activity);
        long checkedAt = prefs.getLong(key(activity, "checked_at"), 0L);
        long now = System.currentTimeMillis();
        // checkedAt > now covers a clock set backwards, which would otherwise block checks until
        // the clock caught up.
        if (!checking && (now - checkedAt >= CHECK_INTERVAL_MS || checkedAt > now)) {
            String session = AuthSession.getSessionToken(activity);
            if (session != null && !session.isEmpty()) {
                checking = true;
                JSONObject payload = AuthApi.payload("session_token", session);
                try { payload.put("action", "tree"); } catch (Exception ignored) {}
                AuthApi.post("docs.php", payload, new AuthApi.Callback() {
                    // checking is cleared before the finishing check so a later instance state
                    // cannot stay locked out.
                    @Override public void onSuccess(JSONObject response) {
                        checking = false;
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        JSONObject data = response.optJSONObject("data");
                        String latest = latestOf(data == null ? null : data.optJSONArray("categories"));
                        SharedPreferences.Editor editor = prefs(activity).edit()
                                .putLong(key(activity, "checked_at"), System.currentTimeMillis())
                                .putString(key(activity, "latest"), latest);
                        // No seen stamp yet: existing docs are not "new" — baseline instead.
                        if (!prefs(activity).contains(key(activity, "seen"))) {
                            editor.putString(key(activity, "seen"), latest)
                                    .putString(key(activity, "bubbled"), latest);
                        }
                        editor.apply();
                        // Animated here because the dot may appear as a result of fresh data.
                        renderDot(true);
                        maybeBubble();
                    }

                    @Override public void onFailure(String message) {
                        // checked_at is left unchanged, so the next onResume retries immediately.
                        checking = false;
                    }
                });
            }
        } else {
            // Reached only when no fetch is due or one is already running; with no session token,
            // neither a fetch nor a bubble happens.
            maybeBubble();
        }
    }

    void onPause() {
        dismissBubble();
    }

    private void renderDot(boolean animate) {
        if (dot == null) {
            return;
        }
        boolean unseen = hasUnseen();
        // The accessibility label is refreshed on every call, even when the dot's visibility does
        // not change.
        anchor.setContentDescription(activity.getString(
                unseen ? R.string.docs_entry_updated_a11y : R.string.docs_center_title));
        if (unseen == (dot.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Stops a scale-in still running before the dot is hidden or reset.
        dot.animate().cancel();
        if (!unseen) {
            dot.setVisibility(View.GONE);
            return;
        }
        dot.setVisibility(View.VISIBLE);
        if (animate) {
            dot.setScaleX(0f);
            dot.setScaleY(0f);
            dot.animate().scaleX(1f).scaleY(1f).setDuration(250)
                    .setInterpolator(new DecelerateInterpolator(2f)).start();
        } else {
            dot.setScaleX(1f);
            dot.setScaleY(1f);
        }
    }

    private void maybeBubble() {
        if (!hasUnseen() || bubble != null) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        String latest = prefs.getString(key(activity, "latest"), "");
        // The bubble shows at most once per latest stamp; it also yields to onboarding, the decor
        // tip and a hidden anchor.
        if (latest.equals(prefs.getString(key(activity, "bubbled"), ""))
                || OnboardingGuide.blocksPopups(activity)
                || DecorLaunchTip.isShowing()
                || !anchor.isShown()) {
            return;
        }
        // Posting waits for layout so the anchor has a size and window token; everything is
        // checked again because state may change before the runnable runs.
        anchor.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()
                    || anchor.getWindowToken() == null || !anchor.isShown()
                    || DecorLaunchTip.isShowing() || bubble != null) {
                return;
            }
            // Recorded before showing, so even if showing fails it is not retried for this stamp.
            prefs(activity).edit().putString(key(activity, "bubbled"), latest).apply();
            showBubble();
        });
    }

    private void showBubble() {
        Activity ctx = activity;
        int width = UiKit.dp(ctx, 12f);
        int tail = UiKit.dp(ctx, 6f);
        // The bubble inverts the page colours: its body uses the primary text colour and its label
        // the page background colour.
        int bodyColor = ContextCompat.getColor(ctx, R.color.text_primary);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        View arrow = new View(ctx) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            @Override protected void onDraw(Canvas canvas) {
                paint.setColor(bodyColor);
                path.reset();
                // Triangle pointing up, apex centred, base along the bottom edge, drawn in the
                // bubble colour so it joins the pill below.
                path.moveTo(0, getHeight());
                path.lineTo(getWidth() / 2f, 0);
                path.lineTo(getWidth(), getHeight());
                path.close();
                canvas.drawPath(path, paint);
            }
        };
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(width, tail);
        // Place the arrow under the anchor's center, at least 10dp in.
        arrowParams.leftMargin = Math.max(UiKit.dp(ctx, 10f), anchor.getWidth() / 2 - width / 2);
        content.addView(arrow, arrowParams);

        TextView label = new TextView(ctx);
        label.setText(activity.getString(R.string.docs_updated_tip));
        label.setTextSize(13);
        label.setTextColor(ContextCompat.getColor(ctx, R.color.page_background));
        label.setPadding(UiKit.dp(ctx, 12f), UiKit.dp(ctx, 7f), UiKit.dp(ctx, 12f), UiKit.dp(ctx, 7f));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(bodyColor);
        pill.setCornerRadius(UiKit.dp(ctx, 12f));
        label.setBackground(pill);
        content.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        PopupWindow window = new PopupWindow(content,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setTouchable(true);
        window.setOutsideTouchable(false);
        window.setElevation(UiKit.dp(ctx, 6f));
        // Window animation is off; the fade and slide below animate the content instead.
        window.setAnimationStyle(0);
        content.setOnClickListener(view -> {
            dismissBubble();
            // Tapping the bubble acts like tapping the anchor.
            anchor.performClick();
        });
        bubble = window;
        try {
            window.showAsDropDown(anchor, 0, UiKit.dp(ctx, 4f), Gravity.START);
        } catch (Exception ignored) {
            // Cleared so a failed show leaves no stale popup that would block later bubbles.
            bubble = null;
            return;
        }
        bubbleShowing = true;
        content.setAlpha(0f);
        content.setTranslationY(-UiKit.dp(ctx, 6f));
        content.animate().alpha(1f).translationY(0f).setDuration(250)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        // Auto-dismiss after 3000 ms; if a click already dismissed it, bubble is null and this
        // call does nothing.
        content.postDelayed(this::dismissBubble, BUBBLE_MS);
    }

    private void dismissBubble() {
        PopupWindow current = bubble;
        // Cleared first, so repeated calls from the timer, the click and onPause act only once.
        bubble = null;
        if (current != null) {
            // Cleared whether or not the popup is still showing.
            bubbleShowing = false;
        }
        if (current != null && current.isShowing()) {
            View content = current.getContentView();
            content.animate().cancel();
            content.animate().alpha(0f).translationY(-UiKit.dp(activity, 4f)).setDuration(150)
                    .withEndAction(() -> {
                        // Runs after the 150 ms fade-out; exceptions from dismissing are ignored.
                        try { current.dismiss(); } catch (Exception ignored) {}
                    }).start();
        }
    }

    private void attachDot() {
        // No dot is attached: `dot` stays null so renderDot() does nothing.
    }
}
