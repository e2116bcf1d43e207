/*
 * Builds a chat-style transcript of call lines inside a given vertical LinearLayout. Consecutive
 * lines from one side are grouped into runs, which are vertical sub-layouts aligned to the start
 * for incoming lines and to the end for outgoing ones. Each line is keyed by a caller-chosen id.
 * Four collections (id to bubble, creation order, speaker and reverse key) are filled together by
 * line() and emptied together by remove(). Time dividers are kept in decor and force the next line
 * into a fresh run. Focus mode dims all but the two newest lines and hides dividers, and each
 * visible change ends by running the optional onChanged callback.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CallTranscript {
    static final float HISTORY_ALPHA = 0.56f;
    /**
     * Focus alpha indexed by distance from the newest line: the newest gets 1, the one before it
     * 0.50, and anything older falls past the array and gets 0.
     */
    private static final float[] FOCUS_ALPHA = {1f, 0.50f};

    private final Context context;
    private final LinearLayout container;
    private final String characterName;
    private final boolean selectable;
    private final boolean showNames;
    private final boolean showTimes;
    private final boolean animate;
    /**
     * Looked up by line() to tell an update from a new line, and by remove() to find the bubble to
     * drop.
     */
    private final Map<String, TextView> lines = new HashMap<>();
    /**
     * Oldest first; the last entry is what latestText, latestKey and latestIncoming read, and list
     * position drives the focus alphas.
     */
    private final List<TextView> order = new ArrayList<>();
    private final Map<TextView, Boolean> speakers = new HashMap<>();
    private final Map<TextView, String> keys = new HashMap<>();
    /**
     * Divider pills only, so applyFocus can hide them; the hint is never added here.
     */
    private final List<View> decor = new ArrayList<>();
    /**
     * The run a new line joins when its direction equals lastIncoming; null forces a new run, as
     * after a divider or when the active run was removed.
     */
    private LinearLayout lastRun;
    private boolean lastIncoming;
    private TextView hint;
    private Runnable onChanged;
    private boolean focus;

    CallTranscript(Context context, LinearLayout container, String characterName,
            boolean selectable, boolean showNames, boolean showTimes, boolean animate) {
        this.context = context;
        this.container = container;
        // A null or blank name falls back to a fixed placeholder used in incoming name labels.
        this.characterName = characterName == null || characterName.trim().isEmpty() ? "对方" : characterName;
        this.selectable = selectable;
        this.showNames = showNames;
        this.showTimes = showTimes;
        this.animate = animate;
        container.setOrientation(LinearLayout.VERTICAL);
    }

    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    boolean isEmpty() {
        return lines.isEmpty();
    }

    /** Focus mode shows only the newest lines; otherwise every line stays fully visible. */
    void setFocus(boolean on, boolean fade) {
        this.focus = on;
        applyFocus(fade);
    }

    CharSequence latestText() {
        // The newest line by creation; editing an older line's text through line() does not make
        // it the latest.
        return order.isEmpty() ? "" : order.get(order.size() - 1).getText();
    }

    String latestKey() {
        if (order.isEmpty()) return "";
        String key = keys.get(order.get(order.size() - 1));
        return key == null ? "" : key;
    }

    /** Defaults to incoming when the transcript is empty. */
    boolean latestIncoming() {
        if (order.isEmpty()) return true;
        Boolean incoming = speakers.get(order.get(order.size() - 1));
        // A missing speaker entry counts as incoming, matching the empty-transcript default.
        return incoming == null || incoming;
    }

    /** Append a centered pill between turns; later lines start a new run below it. */
    void divider(CharSequence text) {
        clearHint();
        TextView pill = pill(context, text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(22));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // No gap above the first child, so the transcript starts flush with the container top.
        params.topMargin = container.getChildCount() == 0 ? 0 : dp(18);
        params.bottomMargin = dp(2);
        container.addView(pill, params);
        decor.add(pill);
        // Even a same-speaker line after this pill opens a new run below it instead of joining the
        // run above.
        lastRun = null;
        // Focus mode hides dividers, so the pill starts invisible instead of sliding in.
        if (focus) pill.setAlpha(0f); else enter(pill);
        changed();
    }

    /** A faint centred prompt shown while the transcript has no lines. */
    void hint(CharSequence text) {
        // Once any line exists hints are ignored; the first real line removes a shown hint through
        // clearHint.
        if (!lines.isEmpty()) return;
        // A single hint view is reused, so repeated calls only swap its text.
        if (hint == null) {
            hint = new TextView(context);
            hint.setTextSize(13f);
            hint.setTextColor(color(R.color.chat_time_text));
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(14);
            container.addView(hint, params);
            // Not added to decor, so focus mode never fades the hint.
            enter(hint);
        }
        hint.setText(text);
        changed();
    }

    private void clearHint() {
        if (hint == null) return;
        container.removeView(hint);
        hint = null;
    }

    /** Empty text never creates a line and leaves an existing one unchanged. */
    void line(String id, boolean incoming, CharSequence text, long time) {
        boolean empty = text == null || text.toString().trim().isEmpty();
        TextView existing = lines.get(id);
        // A known id is edited in place; changed() fires only when the text really differs, so
        // resending the same text does nothing.
        if (existing != null) {
            if (!empty && !TextUtils.equals(existing.getText(), text)) {
                existing.setText(text);
                changed();
            }
            return;
        }
        if (empty) return;
        clearHint();

        // Example: incoming, incoming, outgoing gives one start-aligned run holding two bubbles,
        // then a new end-aligned run.
        boolean startRun = lastRun == null || lastIncoming != incoming;
        if (startRun) {
            lastRun = new LinearLayout(context);
            lastRun.setOrientation(LinearLayout.VERTICAL);
            lastRun.setGravity(incoming ? Gravity.START : Gravity.END);
            // The Boolean tag lets remove() recognise runs among the container's children and
            // recover their direction.
            lastRun.setTag(incoming);
            // With names on, each run's first child is this label, which remove() counts when
            // deciding a run is empty.
            if (showNames) lastRun.addView(label(incoming, time));
            LinearLayout.LayoutParams run = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 18dp above a named run, 14dp otherwise, none if it is the container's first child.
            run.topMargin = container.getChildCount() == 0 ? 0 : dp(showNames ? 18 : 14);
            container.addView(lastRun, run);
            lastIncoming = incoming;
        }

        TextView bubble = new TextView(context);
        bubble.setText(text);
        bubble.setTextSize(showNames ? 16f : 17f);
        bubble.setLineSpacing(0f, 1.3f);
        bubble.setTextColor(color(incoming ? R.color.text_primary : R.color.brand_green_deep));
        // Caps each bubble at 76% of the reference width so long text wraps.
        bubble.setMaxWidth(Math.round(UiKit.refWidth(context.getResources()) * 0.76f));
        bubble.setGravity(Gravity.START);
        bubble.setTextIsSelectable(selectable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first bubble sits 4dp under the name label (0 without one); later bubbles in the run
        // are 6dp apart.
        params.topMargin = dp(startRun ? (showNames ? 4 : 0) : 6);
        lastRun.addView(bubble, params);

        lines.put(id, bubble);
        order.add(bubble);
        speakers.put(bubble, incoming);
        keys.put(bubble, id);
        // The previous newest line becomes second newest, so every alpha is recomputed; with three
        // lines in focus they become 0, 0.5 and 1.
        applyFocus(true);
        // A new run enters as a whole; otherwise only the new line does.
        enter(startRun ? lastRun : bubble);
        changed();
    }

    void remove(String id) {
        // An unknown id is ignored.
        TextView bubble = lines.remove(id);
        if (bubble == null) return;
        order.remove(bubble);
        speakers.remove(bubble);
        keys.remove(bubble);
        if (bubble.getParent() instanceof LinearLayout) {
            LinearLayout run = (LinearLayout) bubble.getParent();
            run.removeView(bubble);
            // A run left holding nothing, or only its name label when names are on, is taken out
            // of the container.
            if (run.getChildCount() <= (showNames ? 1 : 0)) {
                container.removeView(run);
                if (run == lastRun) {
                    lastRun = null;
                    int count = container.getChildCount();
                    View tail = count == 0 ? null : container.getChildAt(count - 1);
                    // Only a tagged run at the tail becomes active again; a divider or hint there
                    // leaves lastRun null, so the next line opens a new run.
                    if (tail instanceof LinearLayout && tail.getTag() instanceof Boolean) {
                        lastRun = (LinearLayout) tail;
                        lastIncoming = (Boolean) tail.getTag();
                    }
                }
            }
        }
        // Removing a line shifts which lines count as newest, so the focus alphas are redone.
        applyFocus(true);
        changed();
    }

    /**
     * Replays messages in list order, prefixing ids with "h:". A divider goes in when
     * ChatTimeDivider.needed says the gap from the previous kept message calls for one; previous
     * starts at 0 and skipped messages do not move it.
     */
    void history(List<ChatStore.Message> recent) {
        long previous = 0;
        for (ChatStore.Message message : recent) {
            CharSequence text = historyText(message);
            if (text == null) continue;
            if (ChatTimeDivider.needed(previous, message.timestamp)) {
                String label = ChatStore.formatChatDivider(message.timestamp);
                // An empty label adds no divider, but the line still follows.
                if (!label.isEmpty()) divider(label);
            }
            previous = message.timestamp;
            // Any direction other than "incoming" is drawn as outgoing.
            line("h:" + message.id, "incoming".equals(message.direction), text, message.timestamp);
        }
    }

    /**
     * Gives the text shown for a stored message, or null to skip it: null or system messages,
     * blank text messages and unknown types. Voice uses its transcript, falling back to preview()
     * when blank, and media types always use preview().
     */
    static CharSequence historyText(ChatStore.Message message) {
        if (message == null || "system".equals(message.direction)) return null;
        if ("text".equals(message.type)) {
            return message.content.trim().isEmpty() ? null : message.content;
        }
        if ("voice".equals(message.type)) {
            return message.transcript.trim().isEmpty() ? message.preview() : message.transcript;
        }
        if ("image".equals(message.type) || "sticker".equals(message.type)
                || "video".equals(message.type) || "file".equals(message.type)) {
            return message.preview();
        }
        return null;
    }

    /** A centred time pill. */
    static TextView pill(Context context, CharSequence text) {
        TextView pill = new TextView(context);
        pill.setText(text);
        pill.setTextSize(12f);
        pill.setTextColor(ContextCompat.getColor(context, R.color.chat_time_pill_text));
        pill.setGravity(Gravity.CENTER);
        pill.setMaxLines(1);
        pill.setPadding(UiKit.dp(context, 12), 0, UiKit.dp(context, 12), 0);
        pill.setBackgroundResource(R.drawable.background_chat_time);
        return pill;
    }

    /** A vertical wash of the page background. */
    static View scrim(Context context) {
        View scrim = new View(context);
        int base = ContextCompat.getColor(context, R.color.page_background);
        // Three stops from top to bottom over the page colour, the middle one the most
        // transparent, so content shows through most in the centre.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ColorUtils.setAlphaComponent(base, 0xEE),
                        ColorUtils.setAlphaComponent(base, 0xD6),
                        ColorUtils.setAlphaComponent(base, 0xF6)
                }));
        // Decorative only, so accessibility services skip it.
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return scrim;
    }

    /** In focus mode only the newest lines show, older ones fading out and
     *  dividers hidden; otherwise everything stays fully visible. */
    private void applyFocus(boolean fade) {
        int count = order.size();
        // Example with four lines in focus: fromEnd runs 3, 2, 1, 0, giving alphas 0, 0, 0.5, 1.
        for (int index = 0; index < count; index++) {
            int fromEnd = count - 1 - index;
            float alpha = !focus ? 1f
                    : fromEnd < FOCUS_ALPHA.length ? FOCUS_ALPHA[fromEnd] : 0f;
            fade(order.get(index), alpha, fade);
        }
        for (View view : decor) fade(view, focus ? 0f : 1f, fade);
    }

    /** Skipped when the view is already at the target alpha. */
    private void fade(View view, float to, boolean fade) {
        // Within 0.01 of the target does nothing, which leaves an animation already heading there
        // running.
        if (Math.abs(view.getAlpha() - to) < 0.01f) return;
        // Cancelling a running entry slide and zeroing its offset makes the fade start from a
        // settled position.
        view.animate().cancel();
        view.setTranslationY(0f);
        // Jumps straight to the target when fading is off or system animations are disabled.
        if (!fade || !VoiceWaveView.animationsEnabled()) {
            view.setAlpha(to);
            return;
        }
        view.animate().alpha(to).setDuration(250)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }

    private TextView label(boolean incoming, long time) {
        TextView label = new TextView(context);
        CharSequence name = incoming ? characterName : context.getString(R.string.chat_quote_me);
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        // A non-positive time or showTimes off leaves only the name; otherwise a hint-coloured
        // 24-hour time follows two spaces.
        if (showTimes && time > 0) {
            int start = builder.length();
            builder.append("  ").append(
                    new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(time)));
            builder.setSpan(new ForegroundColorSpan(color(R.color.text_hint)), start,
                    builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        label.setText(builder);
        label.setTextSize(12f);
        label.setTextColor(color(R.color.chat_time_text));
        label.setTypeface(AppFont.medium(label.getContext()));
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }

    private void enter(View view) {
        // Without animation the view keeps its current alpha and position.
        if (!animate || !VoiceWaveView.animationsEnabled()) return;
        view.setAlpha(0f);
        view.setTranslationY(dp(8));
        view.animate().alpha(1f).translationY(0f).setDuration(250)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }

    private void changed() {
        if (onChanged != null) onChanged.run();
    }

    private int color(int resource) {
        return ContextCompat.getColor(context, resource);
    }

    private int dp(float value) {
        return UiKit.dp(context, value);
    }
}
