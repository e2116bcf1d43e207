/*
 * Builds Android view cards and display labels from JSON describing plans, executed tool actions
 * and handoff drafts. record, actions and handoff each start from card plus a bold title, then
 * append rows through line, which drops blank values, and meta lines for secondary details. The
 * switch-based label helpers map raw status, operation, trigger, delivery and error codes to
 * string resources, and differ in what they return for unknown or empty codes. parse yields a
 * JSONObject or null, and record and handoff render a null input as a single "none" line.
 * annotateConversations must run before scopeTitle, since scopeTitle only reads the conv_label
 * that annotateConversations writes.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared rendering helpers for the DT views. */
final class DtViews {
    /**
     * The private constructor blocks instances, since every member is a static helper.
     */
    private DtViews() {
    }

    /**
     * Returns the shared group card with padding of 16dp left and right, 14dp top and 12dp bottom,
     * replacing whatever padding UiKit.groupCard set.
     */
    static LinearLayout card(Context context) {
        LinearLayout card = UiKit.groupCard(context);
        // The bottom padding is slightly smaller than the top because each row added by line or
        // meta carries its own top padding.
        card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 12));
        return card;
    }

    /**
     * Layout params for stacking cards in a vertical parent: full width, height wrapping the
     * content.
     */
    static LinearLayout.LayoutParams cardParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 10dp bottom margin keeps consecutive cards from touching.
        params.bottomMargin = dp(context, 10);
        return params;
    }

    /**
     * Section headers get 18dp above and 8dp below, so they sit closer to the cards they introduce
     * than to the cards before them.
     */
    static TextView section(Context context, CharSequence text) {
        TextView view = UiKit.sectionLabel(context, text);
        view.setPadding(dp(context, 4), dp(context, 18), dp(context, 4), dp(context, 8));
        return view;
    }

    /**
     * Card heading at 15sp bold in the primary text color; record, actions and handoff place it as
     * their first child.
     */
    static TextView title(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(color(context, R.color.text_primary));
        return view;
    }

    /**
     * Main text row; line and actions build their visible rows with it.
     */
    static TextView body(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        // A multiplier of 1.25 with no extra spacing gives multi-line values 25% taller line
        // height.
        view.setLineSpacing(0f, 1.25f);
        view.setTextColor(color(context, R.color.text_primary));
        // Selectable text lets users copy plan and action content out of the card.
        view.setTextIsSelectable(true);
        return view;
    }

    /**
     * Secondary text at 12sp in the secondary color with 6dp top padding, used for "none" notices,
     * args, results, codes and the delivery line.
     */
    static TextView meta(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(12);
        view.setTextColor(color(context, R.color.text_secondary));
        view.setPadding(0, dp(context, 6), 0, 0);
        return view;
    }

    /**
     * Builds on meta, then overrides size to 13sp and replaces the padding entirely, so the 6dp
     * top padding from meta is not kept.
     */
    static TextView empty(Context context, CharSequence text) {
        TextView view = meta(context, text);
        view.setTextSize(13);
        view.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 8));
        return view;
    }

    /**
     * Tappable text styled in the brand green; it sets no click listener, so callers must attach
     * one.
     */
    static TextView inlineLink(Context context, CharSequence text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(color(context, R.color.brand_green_deep));
        view.setGravity(Gravity.CENTER_VERTICAL);
        // A 44dp minimum height with vertical centering keeps the tap target usable even for a
        // single short line of text.
        view.setMinHeight(dp(context, 44));
        view.setPadding(0, dp(context, 4), dp(context, 12), 0);
        UiKit.pressFeedback(view);
        return view;
    }

    /**
     * Maps an item status code to its string resource; null becomes "" and any other unknown code
     * is returned unchanged.
     */
    static String itemStatusLabel(Context context, String raw) {
        String value = raw == null ? "" : raw;
        switch (value) {
            case "active":
                return context.getString(R.string.dt_item_active);
            case "resolved":
                return context.getString(R.string.dt_item_resolved);
            case "expired":
                return context.getString(R.string.dt_item_expired);
            case "cancelled":
                return context.getString(R.string.dt_item_cancelled);
            default:
                return raw == null ? "" : raw;
        }
    }

    /**
     * Appends one "label：value" row to host, using a full-width colon between label and value.
     */
    static void line(Context context, LinearLayout host, int labelRes, String value) {
        // Null, empty and whitespace-only values add nothing, so callers can pass optString
        // results without checking them first.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        // The value is trimmed before display, so "  done " shows as "done".
        TextView row = body(context, context.getString(labelRes) + "：" + value.trim());
        row.setPadding(0, dp(context, 4), 0, 0);
        host.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Renders a plan object as one card whose rows follow a fixed order: understanding, steps,
     * planned actions, reply strategy, checks, emotion plan, item deltas, corrections, silent
     * reason, notebook entries and handoff fields.
     */
    static View record(Context context, JSONObject plan, CharSequence title) {
        LinearLayout card = card(context);
        card.addView(title(context, title), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A missing plan, including one parse rejected, still yields a titled card, holding a
        // single "none" line.
        if (plan == null) {
            card.addView(meta(context, context.getString(R.string.dt_none)), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return card;
        }
        line(context, card, R.string.dt_understanding, plan.optString("understanding"));
        line(context, card, R.string.dt_steps, plan.optString("steps"));
        // Non-object entries in actions, items and corrections are skipped instead of failing the
        // whole card.
        JSONArray planned = plan.optJSONArray("actions");
        for (int i = 0; planned != null && i < planned.length(); i++) {
            JSONObject action = planned.optJSONObject(i);
            if (action == null) {
                continue;
            }
            // Example: tool "search" with purpose "find" gives "search：find"; an empty purpose
            // leaves just "search". If tool, purpose and depends_on are all empty, line drops the
            // row.
            String text = action.optString("tool") + (action.optString("purpose").isEmpty() ? "" : "：" + action.optString("purpose"));
            // The depends_on text is appended through the dt_depends_on format string, so its
            // wording and punctuation come from resources.
            if (!action.optString("depends_on").isEmpty()) {
                text += context.getString(R.string.dt_depends_on, action.optString("depends_on"));
            }
            line(context, card, R.string.dt_planned_action, text);
        }
        line(context, card, R.string.dt_reply_strategy, plan.optString("reply_strategy"));
        line(context, card, R.string.dt_repeat_check, plan.optString("repeat_check"));
        line(context, card, R.string.dt_quality_basis, plan.optString("quality_basis"));
        line(context, card, R.string.dt_consistency_check, plan.optString("consistency_check"));
        line(context, card, R.string.dt_emotion_plan, plan.optString("emotion_plan"));
        // Each item row reads "<op label> <content>", plus the id in full-width parentheses when
        // present. Example: op "add", content "buy milk", id "7" gives the add label, then " buy
        // milk（7）".
        JSONArray items = plan.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Because line trims, an item with an empty op label still shows just its content, and
            // an item with only empty fields is dropped.
            line(context, card, R.string.dt_item_delta,
                    itemOpLabel(context, item.optString("op")) + " " + item.optString("content")
                            + (item.optString("id").isEmpty() ? "" : "（" + item.optString("id") + "）"));
        }
        // Each correction shows its rule, with the persona_edit text appended through a format
        // string only when that field is non-empty.
        JSONArray corrections = plan.optJSONArray("corrections");
        for (int i = 0; corrections != null && i < corrections.length(); i++) {
            JSONObject correction = corrections.optJSONObject(i);
            if (correction == null) {
                continue;
            }
            String value = correction.optString("rule");
            if (!correction.optString("persona_edit").isEmpty()) {
                value += context.getString(R.string.dt_persona_edit, correction.optString("persona_edit"));
            }
            line(context, card, R.string.dt_correction, value);
        }
        line(context, card, R.string.dt_silent_reason, plan.optString("silent_reason"));
        // Notebook entries are plain strings; each non-blank entry becomes its own row.
        JSONArray notebook = plan.optJSONArray("notebook");
        for (int i = 0; notebook != null && i < notebook.length(); i++) {
            // The entry is trimmed here before the emptiness check; line trims again, so
            // whitespace-only entries are skipped.
            String entry = notebook.optString(i).trim();
            if (!entry.isEmpty()) {
                line(context, card, R.string.dt_notebook, entry);
            }
        }
        // The four handoff fields match those that handoff renders from a draft's nested "draft"
        // object.
        JSONObject handoff = plan.optJSONObject("handoff");
        if (handoff != null) {
            line(context, card, R.string.dt_handoff_done, handoff.optString("done"));
            line(context, card, R.string.dt_handoff_pending, handoff.optString("pending"));
            line(context, card, R.string.dt_handoff_carry, handoff.optString("carry"));
            line(context, card, R.string.dt_handoff_avoid, handoff.optString("avoid"));
        }
        return card;
    }

    /**
     * Lists executed actions in array order: one body row of tool, status and phase per action,
     * followed by optional args, result and code meta lines.
     */
    static View actions(Context context, JSONArray actions) {
        LinearLayout card = card(context);
        card.addView(title(context, context.getString(R.string.dt_actions_title)), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A null or empty array shows the "no actions" notice in place of any rows.
        if (actions == null || actions.length() == 0) {
            card.addView(meta(context, context.getString(R.string.dt_actions_none)), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return card;
        }
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) {
                continue;
            }
            // A precomputed status_label wins when the key exists; otherwise the raw status is
            // mapped. The fallback is computed even when it is not used.
            String status = action.optString("status_label", actionStatusLabel(context, action.optString("status")));
            // A precomputed phase_label wins when present; the " · phase" suffix is left off when
            // the resulting phase text is empty.
            String phase = action.optString("phase_label", UsageLogStore.phaseLabel(context, action.optString("phase")));
            TextView row = body(context, action.optString("tool") + " · " + status + (phase.isEmpty() ? "" : " · " + phase));
            row.setPadding(0, dp(context, 6), 0, 0);
            card.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // args is preferred and args_brief is read only when args is absent.
            String args = action.optString("args", action.optString("args_brief"));
            if (!args.isEmpty()) {
                card.addView(meta(context, context.getString(R.string.dt_action_args, args)), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            String result = action.optString("result");
            if (!result.isEmpty()) {
                card.addView(meta(context, context.getString(R.string.dt_action_result, result)), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Result and code lines appear only when their fields are non-empty, so a bare action
            // shows as a single row.
            if (!action.optString("code").isEmpty()) {
                card.addView(meta(context, context.getString(R.string.dt_action_code, action.optString("code"))), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return card;
    }

    /**
     * Renders a handoff draft; deliveryStatus and replySummary come from the caller and can
     * override values stored in the draft.
     */
    static View handoff(Context context, JSONObject draft, String deliveryStatus, String replySummary, CharSequence title) {
        LinearLayout card = card(context);
        card.addView(title(context, title), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (draft == null) {
            card.addView(meta(context, context.getString(R.string.dt_none)), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return card;
        }
        // optBoolean defaults to false, so the "drafted by system" notice appears only when the
        // flag is explicitly true.
        if (draft.optBoolean("draft_by_system")) {
            card.addView(meta(context, context.getString(R.string.dt_handoff_by_system)), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        JSONObject handoff = draft.optJSONObject("draft");
        if (handoff != null) {
            line(context, card, R.string.dt_handoff_done, handoff.optString("done"));
            line(context, card, R.string.dt_handoff_pending, handoff.optString("pending"));
            line(context, card, R.string.dt_handoff_carry, handoff.optString("carry"));
            line(context, card, R.string.dt_handoff_avoid, handoff.optString("avoid"));
        }
        // A null or empty deliveryStatus falls back to the draft's own "delivery" field.
        String delivery = deliveryStatus == null || deliveryStatus.isEmpty() ? draft.optString("delivery") : deliveryStatus;
        // Only an "interrupted" delivery with a non-null replySummary swaps in the caller's
        // summary; every other case shows the draft's reply_brief.
        String brief = "interrupted".equals(delivery) && replySummary != null
                ? replySummary : draft.optString("reply_brief");
        line(context, card, R.string.dt_reply_brief, brief);
        // The delivery line is always added, even with no delivery value, in which case
        // deliveryLabel returns the "none" string.
        card.addView(meta(context, context.getString(R.string.dt_delivery, deliveryLabel(context, delivery))), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // corrections, quality_hints and expired are arrays of plain strings here, unlike the
        // objects in record; blank entries are dropped by line.
        JSONArray corrections = draft.optJSONArray("corrections");
        for (int i = 0; corrections != null && i < corrections.length(); i++) {
            line(context, card, R.string.dt_correction, corrections.optString(i));
        }
        JSONArray hints = draft.optJSONArray("quality_hints");
        for (int i = 0; hints != null && i < hints.length(); i++) {
            line(context, card, R.string.dt_quality_hint, hints.optString(i));
        }
        JSONArray expired = draft.optJSONArray("expired");
        for (int i = 0; expired != null && i < expired.length(); i++) {
            line(context, card, R.string.dt_handoff_expired, expired.optString(i));
        }
        return card;
    }

    /**
     * Maps delivery codes to string resources; null or empty yields the "none" string, not "", so
     * the delivery line is never blank.
     */
    static String deliveryLabel(Context context, String raw) {
        String value = raw == null ? "" : raw;
        switch (value) {
            case "sent":
                return context.getString(R.string.dt_delivery_sent);
            case "generated":
                return context.getString(R.string.dt_delivery_generated);
            case "delivered":
                return context.getString(R.string.dt_delivery_delivered);
            case "interrupted":
                return context.getString(R.string.dt_delivery_interrupted);
            case "failed":
                return context.getString(R.string.dt_delivery_failed);
            case "none":
                return context.getString(R.string.dt_delivery_none);
            default:
                // Unknown non-empty codes are shown raw.
                return raw == null || raw.isEmpty() ? context.getString(R.string.dt_none) : raw;
        }
    }

    /**
     * Maps action status codes; null becomes "" and unknown codes pass through unchanged.
     */
    static String actionStatusLabel(Context context, String raw) {
        String value = raw == null ? "" : raw;
        switch (value) {
            case "planned":
                return context.getString(R.string.dt_action_planned);
            case "running":
                return context.getString(R.string.dt_action_running);
            case "succeeded":
                return context.getString(R.string.dt_action_succeeded);
            case "failed":
                return context.getString(R.string.dt_action_failed);
            case "rejected":
                return context.getString(R.string.dt_action_rejected);
            case "duplicate":
                return context.getString(R.string.dt_action_duplicate);
            case "skipped":
                return context.getString(R.string.dt_action_skipped);
            case "pending":
                return context.getString(R.string.dt_action_pending);
            case "unknown":
                return context.getString(R.string.dt_action_unknown);
            default:
                return raw == null ? "" : raw;
        }
    }

    /**
     * Maps round status codes; unlike the other mappers, an unknown non-empty code is not shown
     * raw but reported as the generic in-progress label.
     */
    static String roundStatusLabel(Context context, String raw) {
        switch (raw == null ? "" : raw) {
            case "planning":
                return context.getString(R.string.dt_round_planning);
            case "plan_saved":
                return context.getString(R.string.dt_round_plan_saved);
            case "executing":
                return context.getString(R.string.dt_round_executing);
            case "awaiting_receipt":
                return context.getString(R.string.dt_round_awaiting);
            case "received":
                return context.getString(R.string.dt_round_received);
            case "replying":
                return context.getString(R.string.dt_round_replying);
            case "completed":
                return context.getString(R.string.dt_round_completed);
            case "failed":
                return context.getString(R.string.dt_round_failed);
            case "interrupted":
                return context.getString(R.string.dt_round_interrupted);
            case "superseded":
                return context.getString(R.string.dt_round_superseded);
            case "unknown":
                return context.getString(R.string.dt_round_unknown);
            // An empty or null status yields "" so callers can hide the field.
            case "":
                return "";
            default:
                return context.getString(R.string.dt_round_in_progress);
        }
    }

    /**
     * Maps error codes to messages; an unknown code is inserted into the dt_err_other format
     * string, so it remains visible to the user.
     */
    static String errorLabel(Context context, String raw) {
        switch (raw == null ? "" : raw) {
            case "dt_stale":
                return context.getString(R.string.dt_err_stale);
            case "dt_plan_missing":
                return context.getString(R.string.dt_err_plan_missing);
            case "dt_plan_invalid":
                return context.getString(R.string.dt_err_plan_invalid);
            case "dt_tool_unplanned":
                return context.getString(R.string.dt_err_tool_unplanned);
            case "dt_tool_used":
                return context.getString(R.string.dt_err_tool_used);
            case "dt_items_overflow":
                return context.getString(R.string.dt_err_items_overflow);
            case "dt_budget":
                return context.getString(R.string.dt_err_budget);
            case "dt_voice_failed":
                return context.getString(R.string.dt_err_voice_failed);
            case "dt_reply_failed":
                return context.getString(R.string.dt_err_reply_failed);
            case "dt_round_done":
                return context.getString(R.string.dt_err_round_done);
            case "dt_plan_store":
                return context.getString(R.string.dt_err_plan_store);
            case "dt_ledger_store":
                return context.getString(R.string.dt_err_ledger_store);
            case "dt_unavailable":
                return context.getString(R.string.dt_err_unavailable);
            case "dt_unsupported":
                return context.getString(R.string.dt_err_unsupported);
            case "":
                return "";
            default:
                // raw is non-null here, because null was mapped to "" and handled by the case
                // above.
                return context.getString(R.string.dt_err_other, raw);
        }
    }

    /**
     * Maps trigger codes; null becomes "" and unknown triggers pass through unchanged.
     */
    static String triggerLabel(Context context, String raw) {
        switch (raw == null ? "" : raw) {
            case "user":
                return context.getString(R.string.dt_trigger_user);
            case "wake":
                return context.getString(R.string.dt_trigger_wake);
            case "voice":
                return context.getString(R.string.dt_trigger_voice);
            case "group":
                return context.getString(R.string.dt_trigger_group);
            default:
                return raw == null ? "" : raw;
        }
    }

    /**
     * Human dialogue-location label. Group: resolve the live name from
     * {@link GroupRoomStore}, falling back to a generic "group gone" label
     * when the room is missing. Voice: position 0 is the latest session,
     * later positions are labelled as earlier sessions (1-based).
     */
    static String convLabel(Context context, String scope, String convId, int voicePosition) {
        // For groups convId must parse as a long room id; a null or non-numeric id throws
        // NumberFormatException, which is caught, producing the "group gone" label.
        if ("group".equals(scope)) {
            try {
                GroupRoomStore.Room room = GroupRoomStore.get(context)
                        .room(Long.parseLong(convId));
                // A room whose name is null or blank is treated like a missing room.
                if (room != null && room.name != null && !room.name.trim().isEmpty()) {
                    return room.name.trim();
                }
            } catch (Exception ignored) {
            }
            return context.getString(R.string.dt_conv_group_gone);
        }
        // A negative position means no per-session numbering, so voice falls through to "" like
        // any other scope.
        if ("voice".equals(scope) && voicePosition >= 0) {
            // Example: position 2 passes 3 to the format string, so the third-newest session is
            // labelled with number 3.
            return voicePosition == 0
                    ? context.getString(R.string.dt_conv_voice_latest)
                    : context.getString(R.string.dt_conv_voice_earlier, voicePosition + 1);
        }
        return "";
    }

    /**
     * Stamp each conversation object with a pre-computed conv_label. voiceNth
     * increments only for voice entries, so other scopes never consume a
     * voice number.
     */
    static void annotateConversations(Context context, JSONArray active, boolean voicePerSession) {
        // Mutates the conversation objects in place; nothing is returned.
        int voiceNth = 0;
        for (int i = 0; active != null && i < active.length(); i++) {
            JSONObject conv = active.optJSONObject(i);
            if (conv == null) {
                continue;
            }
            String scope = conv.optString("scope");
            // Example with voicePerSession true and scopes voice, group, voice: positions 0, -1,
            // 1. With it false, every voice entry gets -1 and an empty label.
            int nth = -1;
            if (voicePerSession && "voice".equals(scope)) {
                nth = voiceNth++;
            }
            // put declares JSONException, so a failed write leaves that conversation without
            // conv_label and the loop continues.
            try {
                conv.put("conv_label", convLabel(context, scope, conv.optString("conv_id"), nth));
            } catch (Exception ignored) {
            }
        }
    }

    /** "scope_label · conv_label" when a per-session name exists, else just "scope_label". */
    static String scopeTitle(JSONObject conv) {
        // Example: scope_label "Voice" with conv_label "Latest" gives "Voice · Latest"; a
        // conversation never annotated gives just "Voice".
        String label = conv.optString("conv_label");
        return conv.optString("scope_label") + (label.isEmpty() ? "" : " · " + label);
    }

    /**
     * Maps item operation codes for the item rows in record; null becomes "" and unknown ops pass
     * through unchanged.
     */
    static String itemOpLabel(Context context, String raw) {
        String value = raw == null ? "" : raw;
        switch (value) {
            case "add":
                return context.getString(R.string.dt_op_add);
            case "update":
                return context.getString(R.string.dt_op_update);
            case "keep":
                return context.getString(R.string.dt_op_keep);
            case "resolve":
                return context.getString(R.string.dt_op_resolve);
            case "cancel":
                return context.getString(R.string.dt_op_cancel);
            default:
                return raw == null ? "" : raw;
        }
    }

    /**
     * Returns null for null, blank or malformed text, so callers get one null case that record and
     * handoff already render as "none".
     */
    static JSONObject parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        // Any parse failure is swallowed; text that is valid JSON but not an object also ends here
        // as null.
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * ContextCompat.getColor resolves the color resource against the context's theme across API
     * levels.
     */
    static int color(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Converts density-independent pixels to pixels via UiKit; every padding, margin and minimum
     * height in this class passes through it.
     */
    static int dp(Context context, float value) {
        return UiKit.dp(context, value);
    }
}
