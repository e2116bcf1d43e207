package com.daldenia.cn;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * The "the character is typing" row for a chat screen: typing dots with the
 * current reply phase while a reply is pending, a model-switch notice when
 * there is one, or a tappable thinking summary once the reply is done.
 *
 * <p>The dots only come from the delivery engine's own accounting of pending
 * replies, never from local UI state.
 *
 * <p>A periodic poll keeps the row up to date; {@link ReplyPhase} listeners
 * trigger an immediate {@link #refresh} as well. Refreshing is idempotent, so
 * extra calls are harmless.
 */
final class TypingIndicator {

    /** What the indicator needs to know, read live from the screen. */
    interface Source {

        /** The id of the character shown on this screen, or null. */
        String characterId();
    }

    /**
     * Poll period; ReplyPhase changes refresh sooner through phaseChanged.
     */
    private static final long CHECK_INTERVAL_MS = 700L;

    private final View row;
    private final TextView label;
    private final TypingDotsView dots;
    private final Source source;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shown;
    private boolean running;
    /** Whether the row currently shows the model-switch notice. */
    private boolean noticeShown;
    /** Whether the row currently shows the thinking summary. */
    private boolean thinkingShown;
    private int labelColor;
    /** The row's tap action (the thinking drawer), or null. */
    private Runnable onThinkingTap;

    private final Runnable check = new Runnable() {
        @Override public void run() {
            // The poll chain ends once stop() has cleared running, even if a run was already
            // queued.
            if (!running) return;
            refresh();
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    /** A reply phase changed ({@link ReplyPhase}): refresh right away instead of waiting for the poll. */
    private final Runnable phaseChanged = () -> {
        if (running) refresh();
    };

    TypingIndicator(TextView composer, View row, TextView label, TypingDotsView dots, Source source) {
        this.row = row;
        this.label = label;
        this.dots = dots;
        this.source = source;
        if (composer != null) {
            // Label and dot colours are derived from the composer's text colour. Without a
            // composer, labelColor stays 0 until setColor is called.
            setColor(composer.getCurrentTextColor());
        }
    }

    /**
     * Make the row tappable: while it shows the thinking summary, tapping it
     * runs the action. The row is clickable only while the summary is up.
     */
    void setOnThinkingTap(Runnable action) {
        onThinkingTap = action;
        if (row != null) {
            // thinkingShown is read at tap time, so a tap that lands after the summary has gone
            // does nothing.
            row.setOnClickListener(view -> {
                if (thinkingShown && onThinkingTap != null) {
                    onThinkingTap.run();
                }
            });
        }
        if (row != null) {
            // Not clickable until applyThinkingStyle turns it on.
            row.setClickable(false);
        }
    }

    void start() {
        if (running) return;
        running = true;
        // The listener is added here and removed in stop(). The running guard above keeps it from
        // being registered twice.
        ReplyPhase.addListener(phaseChanged);
        refresh();
        handler.postDelayed(check, CHECK_INTERVAL_MS);
    }

    void stop() {
        running = false;
        ReplyPhase.removeListener(phaseChanged);
        handler.removeCallbacks(check);
        if (dots != null) {
            // The motion must never run behind a surface that isn't there.
            dots.stop();
        }
    }

    /** Recompute from the delivery engine. Safe to call any time. */
    void refresh() {
        String target = source == null ? null : source.characterId();
        // The dots mean one thing only: this character has a pending reply.
        boolean replyPending = target != null && ConversationDeliveryService.isReplying(target);
        // setEnabled(false) only suppresses the dots. The notice and the thinking summary below
        // still show.
        boolean showDots = enabled && replyPending;
        // Priority order: a pending reply, then a model-switch notice, then the thinking summary.
        // take is asked only when no reply is pending and a character is known.
        String notice = replyPending || target == null ? "" : ModelSwitchNotice.take(target);
        boolean hasNotice = !notice.isEmpty();
        boolean hasThinking = !replyPending && notice.isEmpty() && onThinkingTap != null
                && target != null && !ReplyThinking.latest(
                        label == null ? null : label.getContext(), target).isEmpty();
        // Style flips only on transitions, not on every poll tick.
        if (hasThinking != thinkingShown) applyThinkingStyle(hasThinking);
        if (hasNotice != noticeShown) applyNoticeStyle(hasNotice);
        if (hasNotice) {
            // The notice takes the row whether or not the dots would show.
            if (label != null && !notice.contentEquals(label.getText())) {
                label.setText(notice);
                if (row != null) row.setContentDescription(notice);
            }
            set(true);
        } else if (hasThinking) {
            // The summary label was set by applyThinkingStyle; just show the row.
            set(true);
        } else {
            if (showDots && label != null) {
                // The label follows the reply phase.
                String caption = ReplyPhase.label(label.getContext(), target);
                if (!caption.contentEquals(label.getText())) {
                    label.setText(caption);
                    if (row != null) row.setContentDescription(caption);
                }
            }
            set(showDots);
        }
    }

    /** Switch for the typing dots; notices and the thinking summary still show. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // While a notice or the summary is up, the row stays; the next refresh decides with
        // enabled off.
        if (!enabled && !thinkingShown && !noticeShown) {
            set(false);
        }
    }

    /**
     * This default keeps the dots on until setEnabled(false) is called.
     */
    private boolean enabled = true;

    /** Derive the label and dot colors from the given (composer) text color. */
    void setColor(int color) {
        // Alpha 190/255 is about 75% for the label, and 205/255 about 80% for the dots.
        labelColor = ColorUtils.setAlphaComponent(color, 190);
        // While the summary shows, the label keeps the brand colour. labelColor is applied when
        // the summary goes away.
        if (label != null && !thinkingShown) label.setTextColor(labelColor);
        if (dots != null) dots.setColor(ColorUtils.setAlphaComponent(color, 205));
    }

    private void applyThinkingStyle(boolean thinking) {
        thinkingShown = thinking;
        if (row != null) {
            // Clickable only while the summary is up.
            row.setClickable(thinking);
        }
        // Without a label, the summary state only hides and stops the dots.
        if (label == null) {
            if (dots != null) dots.setVisibility(thinking ? View.GONE : View.VISIBLE);
            if (thinking && dots != null) dots.stop();
            return;
        }
        if (thinking) {
            // Bold, brand-green label; the dots are hidden while the summary shows.
            String text = label.getContext().getString(R.string.thinking_process);
            label.setText(text);
            label.setTextColor(ContextCompat.getColor(label.getContext(), R.color.brand_green_deep));
            label.setTypeface(Typeface.DEFAULT_BOLD);
            if (row != null) row.setContentDescription(text);
            if (dots != null) dots.setVisibility(View.GONE);
            if (dots != null) dots.stop();
        } else {
            label.setTextColor(labelColor);
            label.setTypeface(Typeface.DEFAULT);
            if (dots != null) dots.setVisibility(View.VISIBLE);
        }
    }

    private void applyNoticeStyle(boolean notice) {
        noticeShown = notice;
        if (label != null && notice) {
            // The notice uses the plain label style; the dots are hidden and stopped.
            label.setTextColor(labelColor);
            label.setTypeface(Typeface.DEFAULT);
        }
        if (dots != null) {
            dots.setVisibility(notice || thinkingShown ? View.GONE : View.VISIBLE);
            if (notice || thinkingShown) dots.stop();
        }
    }

    /**
     * Show or hide the row. Hidden means GONE, not invisible. Showing fades
     * the row in while sliding it up a few pixels; hiding fades it out.
     */
    private void set(boolean visible) {
        if (row == null) return;
        if (visible != shown) {
            shown = visible;
            // Cancelling first stops a running fade from fighting the new one.
            row.animate().cancel();
            if (visible) {
                row.setAlpha(0f);
                // The row starts 4 dp low and slides up into place.
                row.setTranslationY(4f * row.getResources().getDisplayMetrics().density);
                row.setVisibility(View.VISIBLE);
                // Dots move only while the indicator runs and no notice or summary holds the row.
                if (dots != null && running && !thinkingShown && !noticeShown) dots.start();
                row.animate().alpha(1f).translationY(0f).setDuration(UiTokens.MOTION_SHORT).start();
            } else {
                row.animate().alpha(0f).setDuration(UiTokens.MOTION_SHORT)
                        .withEndAction(() -> {
                            // If the row was shown again before this fade-out ended, it must not
                            // be hidden here.
                            if (!shown) {
                                row.setVisibility(View.GONE);
                                if (dots != null) dots.stop();
                            }
                        })
                        .start();
            }
            return;
        }
        if (visible && running && dots != null && !thinkingShown && !noticeShown) {
            // Same visibility, but a notice may have just cleared under an
            // already-shown row: start the dots now.
            dots.start();
        }
    }
}
