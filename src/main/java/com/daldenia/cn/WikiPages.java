/*
 * Shows, creates, edits and deletes the pages of a character's wiki in dialogs. Loading and saving
 * go through LocalWiki: reads, writes and deletes run inside SyncGate.run with a progress message,
 * while list and log go through LocalWiki.async with a fallback error text. open() fetches a page
 * and hands it to showPage(); from there Delete asks for confirmation and calls change(), and Edit
 * opens form(). create() and edit() both lead to form(), whose Save calls change() with the
 * "update" action. After a successful change the caller's afterChange callback runs so it can
 * refresh its view.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

final class WikiPages {

    private WikiPages() {
    }

    static final String CORE_PAGE = "core.md";
    static final String PERSONA_PAGE = "user/自我介绍.md";
    private static final int TIMEOUT_MS = 20000;

    interface Loaded {
        void loaded(JSONObject response, String error);
    }

    /**
     * Builds the common request object: the stored session token, the action name, the character
     * id and whether the wiki is enabled for that character.
     */
    static JSONObject base(Context context, String characterId, String action) throws Exception {
        return new JSONObject()
                .put("session_token", AuthSession.getSessionToken(context))
                .put("action", action)
                .put("character_id", characterId)
                .put("wiki_enabled", WikiArchive.isEnabled(context, characterId));
    }

    static void list(Activity activity, String characterId, Loaded callback) {
        post(activity, characterId, "list", UiText.s(R.string.wiki_load_error), callback);
    }

    static void log(Activity activity, String characterId, Loaded callback) {
        post(activity, characterId, "log", UiText.s(R.string.wiki_log_load_error), callback);
    }

    /**
     * Any action other than "log" reads the page list, so list() and log() differ only in the
     * worker they pick and the fallback error text passed along.
     */
    private static void post(Activity activity, String characterId, String action,
                             String fallback, Loaded callback) {
        LocalWiki.async(activity, () -> "log".equals(action)
                ? LocalWiki.log(activity, characterId)
                : LocalWiki.list(activity, characterId), fallback, callback);
    }

    /**
     * A one-element array lets the worker lambda hand the loaded page to the result callback. The
     * worker returns null on success or an error message when LocalWiki.get gives null. The
     * callback either toasts that message or shows the page, so showPage is reached only with a
     * non-null page.
     */
    static void open(Activity activity, String characterId, String path, Runnable afterChange) {
        JSONObject[] page = new JSONObject[1];
        SyncGate.run(activity, UiText.s(R.string.wiki_page_loading), () -> {
            page[0] = LocalWiki.get(activity, characterId, path);
            return page[0] == null ? UiText.s(R.string.wiki_page_open_failed) : null;
        }, error -> {
            if (error != null) {
                UiKit.toast(activity, error, false);
            } else {
                showPage(activity, characterId, page[0], afterChange);
            }
        });
    }

    /**
     * Missing fields fall back to safe values: the title falls back to the path, and the summary
     * falls back to an empty string and is trimmed, so a blank summary line is not shown. The page
     * at PERSONA_PAGE is read-only here: it gets a notice and only a Close button, with no Delete
     * or Edit.
     */
    static void showPage(Activity activity, String characterId, JSONObject page, Runnable afterChange) {
        String path = page.optString("path");
        String title = page.optString("title", path);
        String summary = page.optString("summary", "").trim();
        boolean persona = PERSONA_PAGE.equals(path);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = card(activity);
        TextView heading = text(activity, title, 16, R.color.text_primary);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(heading);
        if (!summary.isEmpty()) {
            card.addView(text(activity, UiText.f(R.string.wiki_page_summary, summary),
                    12, R.color.text_secondary));
        }
        ScrollView scrollView = new ScrollView(activity);
        TextView body = text(activity, page.optString("content"), 14, R.color.text_primary);
        body.setTextIsSelectable(true);
        body.setLineSpacing(0f, 1.25f);
        scrollView.addView(body);
        // The limit is 55% of the screen height in pixels, for example 1100 px on a 2000 px tall
        // display.
        int maxViewportHeight = Math.round(
                activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollParams.topMargin = UiKit.dp(activity, 10);
        card.addView(scrollView, scrollParams);
        // Cap the body height after layout so long pages scroll inside the dialog.
        scrollView.post(() -> {
            if (scrollView.getHeight() > maxViewportHeight) {
                LinearLayout.LayoutParams capped =
                        (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                capped.height = maxViewportHeight;
                scrollView.setLayoutParams(capped);
            }
        });
        if (persona) {
            TextView readonly = text(activity, UiText.s(R.string.wiki_persona_page_readonly),
                    12, R.color.text_secondary);
            LinearLayout.LayoutParams readonlyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            readonlyParams.topMargin = UiKit.dp(activity, 8);
            card.addView(readonly, readonlyParams);
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView close = UiKit.primaryButton(activity, UiText.s(R.string.group_chat_close));
        // Close is styled with the persona flag, so its style differs when it is the only button.
        UiKit.styleButton(close, persona);
        close.setOnClickListener(v -> dialog.dismiss());
        // Zero width with weight 1 gives each button an equal share of the row, whether there are
        // one or three buttons.
        actions.addView(close, new LinearLayout.LayoutParams(
                0, UiKit.dp(activity, 42), 1f));
        if (!persona) {
            TextView delete = UiKit.primaryButton(activity, UiText.s(R.string.group_files_delete));
            UiKit.styleButton(delete, false);
            // The page dialog is dismissed before the confirmation appears. The delete request
            // passes null content and summary, and afterChange runs only if the deletion succeeds.
            delete.setOnClickListener(v -> {
                dialog.dismiss();
                UiKit.confirmDelete(activity, UiText.s(R.string.wiki_page_delete_title),
                        UiText.s(R.string.wiki_page_delete_message),
                        () -> change(activity, characterId, "delete", path, null, null,
                                UiText.s(R.string.group_files_deleted), afterChange));
            });
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    0, UiKit.dp(activity, 42), 1f);
            deleteParams.setMarginStart(UiKit.dp(activity, 8));
            actions.addView(delete, deleteParams);
            TextView edit = UiKit.primaryButton(activity, UiText.s(R.string.wiki_page_edit));
            UiKit.styleButton(edit, true);
            // Edit reuses the page's path, title, raw content and trimmed summary to prefill the
            // form.
            edit.setOnClickListener(v -> {
                dialog.dismiss();
                edit(activity, characterId, path, title, page.optString("content"), summary, afterChange);
            });
            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                    0, UiKit.dp(activity, 42), 1f);
            editParams.setMarginStart(UiKit.dp(activity, 8));
            actions.addView(edit, editParams);
        }
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = UiKit.dp(activity, 14);
        card.addView(actions, actionParams);
        show(activity, dialog, card);
    }

    /**
     * Edit mode passes a null directory, so the form has no name field and saves back to the
     * existing path.
     */
    static void edit(Activity activity, String characterId, String path, String title,
                     String content, String summary, Runnable afterChange) {
        form(activity, characterId, UiText.f(R.string.wiki_page_edit_title, title), null,
                path, content, summary, afterChange);
    }

    /**
     * Create mode passes a null existing path and empty content and summary. The path is then
     * built from the directory and the name the user types.
     */
    static void create(Activity activity, String characterId, String directory, String label,
                       Runnable afterChange) {
        form(activity, characterId, UiText.f(R.string.wiki_page_new_in, label), directory,
                null, "", "", afterChange);
    }

    /**
     * A non-null directory means a new page. Only then does the form show a name field, and the
     * path is taken from it on Save.
     */
    private static void form(Activity activity, String characterId, String titleText,
                             String directory, String existingPath, String existingContent,
                             String existingSummary, Runnable afterChange) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = card(activity);
        TextView title = text(activity, titleText, 16, R.color.text_primary);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(title);
        EditText name = directory == null ? null
                : input(activity, UiText.s(R.string.wiki_page_name_hint), false);
        if (name != null) {
            card.addView(name, inputParams(activity));
        }
        EditText summary = input(activity, UiText.s(R.string.wiki_page_summary_hint), false);
        summary.setText(existingSummary == null ? "" : existingSummary);
        card.addView(summary, inputParams(activity));
        EditText body = input(activity, UiText.s(R.string.wiki_page_body), true);
        body.setText(existingContent == null ? "" : existingContent);
        card.addView(body, inputParams(activity));
        card.addView(text(activity, UiText.s(R.string.wiki_page_may_update),
                12, R.color.text_secondary));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = UiKit.primaryButton(activity, UiText.s(R.string.group_role_sheet_cancel));
        UiKit.styleButton(cancel, false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(
                0, UiKit.dp(activity, 42), 1f));
        TextView save = UiKit.primaryButton(activity, UiText.s(R.string.group_role_sheet_save));
        UiKit.styleButton(save, true);
        // Validation happens before the dialog is dismissed, so invalid input shows a toast and
        // leaves the form open with its text intact.
        save.setOnClickListener(v -> {
            String path = existingPath;
            if (name != null) {
                String fileName = name.getText().toString().trim();
                // Reject empty, overlong, hidden, or path-like names and names with whitespace.
                if (fileName.isEmpty() || fileName.length() > 40 || fileName.startsWith(".")
                        || fileName.matches(".*[/\\\\\\s].*")) {
                    UiKit.toast(activity, activity.getString(R.string.wiki_page_name_invalid), false);
                    return;
                }
                // No separator is added here, so the directory must supply its own. For example,
                // directory "user/" and name "plan" give "user/plan.md".
                path = directory + fileName + ".md";
            }
            // The body is trimmed before the check, so content made only of whitespace counts as
            // empty and is not saved.
            String markdown = body.getText().toString().trim();
            if (markdown.isEmpty()) {
                UiKit.toast(activity, activity.getString(R.string.wiki_page_body_empty), false);
                return;
            }
            dialog.dismiss();
            // New pages and edits both use the "update" action. The summary is saved trimmed and
            // may be empty.
            change(activity, characterId, "update", path, markdown,
                    summary.getText().toString().trim(),
                    UiText.s(R.string.group_role_sheet_saved), afterChange);
        });
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                0, UiKit.dp(activity, 42), 1f);
        saveParams.setMarginStart(UiKit.dp(activity, 8));
        actions.addView(save, saveParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = UiKit.dp(activity, 12);
        card.addView(actions, actionParams);
        show(activity, dialog, card);
    }

    /**
     * The worker's return value is treated as an error message, with null meaning success. The
     * toast shows either that error or the success text, and its last argument is true only on
     * success. afterChange may be null and runs only after a successful change.
     */
    private static void change(Activity activity, String characterId, String action, String path,
                               String content, String summary, String success, Runnable afterChange) {
        SyncGate.run(activity, UiText.s(R.string.wiki_page_saving), () ->
                        LocalWiki.change(activity, characterId, action, path, content, summary),
                error -> {
                    UiKit.toast(activity, error != null ? error : success, error == null);
                    if (error == null && afterChange != null) {
                        afterChange.run();
                    }
                });
    }

    /**
     * Vertical group card with 16 dp side padding and 14 dp top and bottom padding, used as the
     * root of every dialog here.
     */
    static LinearLayout card(Context context) {
        LinearLayout card = UiKit.groupCard(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UiKit.dp(context, 16), UiKit.dp(context, 14),
                UiKit.dp(context, 16), UiKit.dp(context, 14));
        return card;
    }

    /**
     * The text size is looked up with UiTokens.ladderRes from both the requested size and the
     * colour resource, not applied as given. The colour is resolved from the colour resource.
     */
    static TextView text(Context context, CharSequence value, int sp, int colorRes) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(UiTokens.ladderRes(sp, colorRes));
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        return view;
    }

    /**
     * Multi-line fields start at 5 lines and grow to at most 12, with text anchored to the
     * top-start corner. Other fields are forced onto a single line.
     */
    private static EditText input(Context context, String hint, boolean multiline) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setTextSize(15);
        edit.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        edit.setHintTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        if (multiline) {
            edit.setMinLines(5);
            edit.setMaxLines(12);
            edit.setGravity(Gravity.TOP | Gravity.START);
            edit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            edit.setSingleLine(true);
        }
        return edit;
    }

    /**
     * Each call returns a new params object because a LayoutParams instance is attached to the
     * view it is added with.
     */
    private static LinearLayout.LayoutParams inputParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiKit.dp(context, 8);
        return params;
    }

    /**
     * The transparent window background lets the card's own background show. The window width is
     * set to 90% of UiKit.refWidth, for example 360 px for a reference width of 400, and the
     * height wraps the content.
     */
    private static void show(Activity activity, Dialog dialog, LinearLayout content) {
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        UiKit.prepareDialog(dialog);
        dialog.show();
        if (window != null) {
            window.setLayout(Math.round(UiKit.refWidth(activity.getResources()) * 0.90f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
