/*
 * Builds the profile card UI: a reusable clickable entry card for other screens, and a dialog
 * sheet that lists a profile card book grouped by section. The sheet lets the user add, edit and
 * delete entries, and shows a change history with revert actions. The two show methods create a
 * private Sheet bound to a scope: "self" for a character identified by chatId, or "user" for the
 * user with an empty id. Sheet keeps the loaded book in a field. Every mutation goes through
 * ProfileCards, and then changed() reloads the book, rebuilds the list and runs the caller's
 * onChanged callback.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Editable information cards for the user and characters.
 */
final class ProfileCardSheet {

    private ProfileCardSheet() { }

    /**
     * Opens the sheet in "self" scope, so the book is loaded for the chat id and only the hobby
     * and habit sections are listed; onChanged may be null.
     */
    static void showCharacter(Activity activity, String chatId, String title, Runnable onChanged) {
        new Sheet(activity, "self", chatId, UiText.f(R.string.profile_card_sheet_title, title), onChanged).show();
    }

    /**
     * Opens the sheet in "user" scope with an empty character id; this scope lists four sections,
     * and its history also includes intro records.
     */
    static void showUser(Activity activity, Runnable onChanged) {
        new Sheet(activity, "user", "", activity.getString(R.string.profile_user_row_title), onChanged).show();
    }

    /**
     * Returns a card that is ready to add: its own LayoutParams carry MATCH_PARENT width, the
     * given horizontal margin in dp on both sides and a 10dp top margin, so callers can add it to
     * a vertical LinearLayout without extra params. The count text on the right starts empty and
     * is filled later through setSummary.
     */
    static LinearLayout entryCard(Activity activity, String title, String subtitle, int horizontalMarginDp,
                                  View.OnClickListener action) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.background_card_group);
        card.setClickable(true);
        card.setFocusable(true);
        card.setPadding(UiKit.dp(activity, 14), UiKit.dp(activity, 14),
                UiKit.dp(activity, 14), UiKit.dp(activity, 14));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all the space left after the summary and
        // the chevron.
        top.addView(Rows.text(activity, title, 15, R.color.text_primary),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = Rows.text(activity, "", 13, R.color.text_secondary);
        // setSummary finds this view by the tag, so the two strings must stay identical or summary
        // updates silently do nothing.
        count.setTag("summary");
        top.addView(count, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        top.addView(UiKit.chevron(activity), new LinearLayout.LayoutParams(
                UiKit.dp(activity, 16), UiKit.dp(activity, 16)));
        card.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView note = Rows.text(activity, subtitle, 12, R.color.text_secondary);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.topMargin = UiKit.dp(activity, 4);
        card.addView(note, noteParams);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(UiKit.dp(activity, horizontalMarginDp), UiKit.dp(activity, 10),
                UiKit.dp(activity, horizontalMarginDp), 0);
        card.setLayoutParams(params);
        UiKit.pressFeedback(card);
        card.setOnClickListener(action);
        return card;
    }

    /**
     * Does nothing when the card is null or holds no view tagged "summary", that is, when it was
     * not built by entryCard.
     */
    static void setSummary(View card, String summary) {
        TextView count = card == null ? null : (TextView) card.findViewWithTag("summary");
        if (count != null) count.setText(summary);
    }

    /**
     * One open sheet. Its dialog, scroll, list and book fields are set in show() and render(), so
     * they are only valid after show() has run.
     */
    private static final class Sheet {
        private final Activity activity;
        private final String scope;
        private final String characterId;
        private final String title;
        private final Runnable onChanged;
        /**
         * Pattern for history timestamps; for example, a change on 5 March at 14:07 shows as 3-5
         * 14:07. Entry rows use a separate day-only format.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("M-d HH:mm", Locale.CHINA);
        private Dialog dialog;
        private ScrollView scroll;
        private LinearLayout list;
        /**
         * Reloaded from ProfileCards on every render and every log fill. Click handlers read this
         * field when they are clicked, so they act on the most recently loaded book.
         */
        private ProfileCards.Book book;

        Sheet(Activity activity, String scope, String characterId, String title, Runnable onChanged) {
            this.activity = activity;
            this.scope = scope;
            this.characterId = characterId;
            this.title = title;
            this.onChanged = onChanged;
        }

        /**
         * Builds the dialog frame and fills the list before the dialog is shown, then lets UiKit
         * lay out the sheet once the window exists. The scroll area is fixed at 420dp high, so
         * long books scroll inside the sheet.
         */
        void show() {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = UiKit.sheetContent(activity, title);
            scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(false);
            list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 420)));
            dialog.setContentView(root);
            UiKit.prepareSheet(dialog);
            render();
            dialog.show();
            UiKit.layoutSheet(dialog);
        }

        private void reload() {
            book = ProfileCards.load(activity, scope, characterId);
        }

        /**
         * Rebuilds the whole list from a freshly loaded book: an optional empty notice, a header
         * plus rows for each section in a fixed order, then the history link. Removing all views
         * first keeps repeated calls from changed() from stacking duplicates.
         */
        private void render() {
            reload();
            list.removeAllViews();
            // Character cards show only hobby and habit; any other scope shows name, hobby, habit
            // and note, in that order.
            String[] sections = "self".equals(scope)
                    ? new String[]{"hobby", "habit"}
                    : new String[]{
                    "name", "hobby",
                    "habit", "note"
            };
            // The empty notice depends on all entries, not only on the listed sections, and the
            // section headers are still drawn below it with zero counts.
            if (book.entries.isEmpty()) {
                list.addView(Rows.state(activity, activity.getString(R.string.profile_card_empty)));
            }
            for (String section : sections) addSection(section);

            TextView log = Rows.text(activity, activity.getString(R.string.profile_card_history_and_revert), 14,
                    R.color.brand_green_deep);
            log.setPadding(UiKit.dp(activity, 4), UiKit.dp(activity, 14),
                    UiKit.dp(activity, 4), UiKit.dp(activity, 6));
            log.setOnClickListener(ignored -> showLog());
            list.addView(log);
        }

        /**
         * The header text is the section's display name, a space and its current entry count. The
         * add link calls edit with no old entry, which means create.
         */
        private void addSection(String section) {
            LinearLayout head = new LinearLayout(activity);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(Rows.text(activity, ProfileCards.sectionName(section) + " " + book.section(section).size(),
                    13, R.color.text_secondary), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView add = Rows.text(activity, activity.getString(R.string.profile_card_add), 13,
                    R.color.brand_green_deep);
            add.setPadding(UiKit.dp(activity, 10), UiKit.dp(activity, 6),
                    UiKit.dp(activity, 4), UiKit.dp(activity, 6));
            add.setOnClickListener(ignored -> edit(null, section));
            head.addView(add);
            LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headParams.topMargin = UiKit.dp(activity, 10);
            list.addView(head, headParams);
            for (ProfileCards.Entry entry : book.section(section)) list.addView(row(entry));
        }

        /**
         * Shows the title, an optional detail clamped to four lines with an ellipsis, and a meta
         * line; tapping opens the delete and edit options for this entry.
         */
        private View row(ProfileCards.Entry entry) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.background_row_plain);
            row.setPadding(UiKit.dp(activity, 4), UiKit.dp(activity, 8),
                    UiKit.dp(activity, 4), UiKit.dp(activity, 8));
            row.addView(Rows.text(activity, entry.title, 15, R.color.text_primary));
            if (!entry.detail.isEmpty()) {
                TextView detail = Rows.text(activity, entry.detail, 13, R.color.text_secondary);
                detail.setMaxLines(4);
                detail.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                detailParams.topMargin = UiKit.dp(activity, 2);
                row.addView(detail, detailParams);
            }
            // The author prefix and its separator are dropped when by is empty, so the meta line
            // reads like "3-5 · source" instead of starting with a dot.
            String by = entry.by.isEmpty() ? "" : entry.by + " · ";
            TextView meta = Rows.text(activity, by + new SimpleDateFormat("M-d", Locale.CHINA)
                    .format(new Date(entry.time)) + " · " + sourceName(entry.source), 11, R.color.text_secondary);
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            metaParams.topMargin = UiKit.dp(activity, 3);
            row.addView(meta, metaParams);
            UiKit.pressFeedback(row);
            row.setOnClickListener(ignored -> options(entry));
            return row;
        }

        /**
         * Maps an entry's source to a label. "persona" and "user" have their own labels; any other
         * value, including empty or unknown ones, falls back to the from-chat label.
         */
        private static String sourceName(String source) {
            return UiText.s("persona".equals(source) ? R.string.profile_card_section_persona
                    : "user".equals(source) ? R.string.profile_card_by_me
                    : R.string.profile_card_from_chat);
        }

        /**
         * Small action sheet for one entry. Both actions dismiss it first, so the following toast
         * or edit dialog is not stacked under it.
         */
        private void options(ProfileCards.Entry entry) {
            Dialog sheet = new Dialog(activity);
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = UiKit.sheetContent(activity, entry.title);
            TextView delete = new TextView(activity);
            delete.setText(activity.getString(R.string.group_files_delete));
            TextView edit = new TextView(activity);
            edit.setText(activity.getString(R.string.profile_card_edit));
            delete.setOnClickListener(ignored -> {
                sheet.dismiss();
                // A non-null return is a reason shown to the user as a toast. The list is
                // refreshed either way, so it reflects whatever was actually stored.
                String reason = ProfileCards.userDelete(activity, book, entry.id);
                if (reason != null) UiKit.toast(activity, reason, false);
                changed();
            });
            edit.setOnClickListener(ignored -> {
                sheet.dismiss();
                edit(entry, entry.section);
            });
            content.addView(UiKit.actionRow(activity, delete, edit),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            sheet.setContentView(content);
            UiKit.prepareSheet(sheet);
            sheet.show();
            UiKit.layoutSheet(sheet);
        }

        /**
         * Chains two text prompts, title first and then detail, and saves only after the second
         * prompt returns. A null old entry means create: both prompts start empty and userSave
         * receives an empty id.
         */
        private void edit(ProfileCards.Entry old, String section) {
            String label = ProfileCards.sectionName(section);
            GroupRoomViews.editText(activity,
                    UiText.f(old == null ? R.string.profile_card_add_item : R.string.profile_card_edit_item, label),
                    old == null ? "" : old.title, UiText.s(R.string.profile_card_name_hint), 24, false, name -> {
                // An empty title ends the flow with a toast; the detail prompt never opens and
                // nothing is saved.
                if (name.isEmpty()) {
                    UiKit.toast(activity, activity.getString(R.string.profile_card_name_empty), false);
                    return;
                }
                GroupRoomViews.editText(activity, name, old == null ? "" : old.detail,
                        UiText.s(R.string.profile_card_detail_hint), 400, true, detail -> {
                    // The section comes from the caller, so an edited entry stays in its original
                    // section.
                    String reason = ProfileCards.userSave(activity, book, old == null ? "" : old.id, section, name, detail);
                    if (reason != null) UiKit.toast(activity, reason, false);
                    changed();
                });
            });
        }

        /**
         * Shared last step of every mutation: the list is rebuilt before the callback runs, and a
         * null callback is allowed.
         */
        private void changed() {
            render();
            if (onChanged != null) onChanged.run();
        }

        /**
         * Opens the history as a second dialog over the sheet, with the same 420dp scroll area.
         * The list is filled before the dialog is shown, so the first frame already has content.
         */
        private void showLog() {
            Dialog sheet = new Dialog(activity);
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = UiKit.sheetContent(activity, UiText.s(R.string.profile_card_history));
            ScrollView effectScroll = new ScrollView(activity);
            effectScroll.setVerticalScrollBarEnabled(false);
            LinearLayout effectList = new LinearLayout(activity);
            effectList.setOrientation(LinearLayout.VERTICAL);
            effectScroll.addView(effectList, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(effectScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 420)));
            fillLog(effectList, sheet);
            sheet.setContentView(content);
            UiKit.prepareSheet(sheet);
            sheet.show();
            UiKit.layoutSheet(sheet);
        }

        /**
         * Rebuilds the history from scratch after reloading the book. In user scope, intro records
         * come first and array items that are not objects are skipped; then every change in
         * book.log follows. The any flag adds the empty notice only when both sources gave
         * nothing.
         */
        private void fillLog(LinearLayout effectList, Dialog sheet) {
            effectList.removeAllViews();
            reload();
            boolean any = false;
            if ("user".equals(scope)) {
                JSONArray intros = ProfileCards.loadIntroRecords(activity);
                for (int i = 0; i < intros.length(); i++) {
                    final JSONObject record = intros.optJSONObject(i);
                    if (record == null) continue;
                    any = true;
                    effectList.addView(logRow(UiText.f(R.string.profile_card_intro_changed,
                            record.optString("character"), record.optString("reason")),
                            record.optLong("time"), record.optBoolean("reverted"),
                            ignored -> revertIntro(record.optString("id"), effectList, sheet)));
                }
            }
            // Reverting a change refreshes this history list and then the main sheet through
            // changed(). The toast shows success when revert returns null; otherwise it shows the
            // returned reason as a failure.
            for (final ProfileCards.Change change : book.log) {
                any = true;
                effectList.addView(logRow(change.by + " " + change.describe(), change.time,
                        change.reverted, ignored -> {
                    String reason = ProfileCards.revert(activity, book, change.id);
                    UiKit.toast(activity, reason == null
                            ? activity.getString(R.string.profile_card_reverted) : reason, reason == null);
                    fillLog(effectList, sheet);
                    changed();
                }));
            }
            if (!any) effectList.addView(Rows.state(activity, UiText.s(R.string.profile_card_history_empty)));
        }

        /**
         * Items already reverted are drawn in the hint colour with a suffix after the time and get
         * no revert action, so the action is offered only for items not yet reverted.
         */
        private View logRow(String description, long timeValue, boolean reverted, View.OnClickListener revert) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiKit.dp(activity, 4), UiKit.dp(activity, 8),
                    UiKit.dp(activity, 4), UiKit.dp(activity, 8));
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView detail = Rows.text(activity, description, 14,
                    reverted ? R.color.text_hint : R.color.text_primary);
            detail.setMaxLines(3);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(detail);
            text.addView(Rows.text(activity,
                    dateFormat.format(new Date(timeValue))
                            + (reverted ? activity.getString(R.string.profile_card_reverted_suffix) : ""), 11,
                    R.color.text_secondary));
            row.addView(text, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!reverted) {
                TextView action = Rows.text(activity, activity.getString(R.string.profile_card_revert), 14,
                        R.color.brand_green_deep);
                action.setPadding(UiKit.dp(activity, 12), UiKit.dp(activity, 8),
                        UiKit.dp(activity, 4), UiKit.dp(activity, 8));
                action.setOnClickListener(revert);
                row.addView(action);
            }
            return row;
        }

        /**
         * Handles the revert status: 1 asks for confirmation and, if accepted, retries with the
         * final argument true; 0 reports success; 3 reports already reverted; any other value
         * reports failure. Unlike change reverts, this path refreshes only the history list and
         * does not call changed().
         */
        private void revertIntro(String logId, LinearLayout effectList, Dialog sheet) {
            int status = ProfileCards.revertIntro(activity, logId, false);
            if (status == 1) {
                UiKit.confirmAction(activity, UiText.s(R.string.profile_card_revert_title),
                        UiText.s(R.string.profile_card_revert_conflict),
                        UiText.s(R.string.profile_card_revert), true, () -> {
                    // In the retried call only 0 counts as success; every other status shows the
                    // failure message.
                    int second = ProfileCards.revertIntro(activity, logId, true);
                    UiKit.toast(activity, activity.getString(second == 0
                            ? R.string.profile_card_reverted : R.string.profile_card_revert_failed), second == 0);
                    fillLog(effectList, sheet);
                });
            } else {
                UiKit.toast(activity, activity.getString(status == 0
                        ? R.string.profile_card_reverted_intro
                        : status == 3 ? R.string.profile_card_already_reverted
                        : R.string.profile_card_revert_failed), status == 0);
                fillLog(effectList, sheet);
            }
        }
    }
}
