/*
 * Builds the text and detail sheets for profile-edit notices, and runs their reverts. A notice is
 * a card edit made of several items, an intro edit or a wiki edit; bubble picks its title, show
 * loads its snapshot from disk, and the matching present method builds a dialog whose revert
 * button runs the matching revert method. All disk reads and reverts in show and the revert
 * methods run on the single IO thread, and their results are posted back to the UI thread.
 * REVERTED is shared state: preload, load and the revert paths add ids to it, and isReverted reads
 * it for the bubble. Old plain-text notices with no JSON take a separate path through isLegacy,
 * legacyHead and showLegacy.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 资料编辑提示的展示和撤销 */
final class ProfileEditPrompt {
    /**
     * The three kind strings are written to the JSON "kind" field by toJson. parse rejects any
     * other value, so adding a kind means updating parse too.
     */
    static final String KIND_CARDS = "cards";
    static final String KIND_INTRO = "intro";
    static final String KIND_WIKI = "wiki";

    /**
     * Counted in Unicode code points, not UTF-16 chars, so a character outside the BMP (a
     * surrogate pair) counts as one.
     */
    private static final int MAX_NAME_SHOWN = 10;
    /**
     * Counted in UTF-16 chars (String.length), unlike MAX_NAME_SHOWN.
     */
    private static final int MAX_FRAGMENT_SHOWN = 400;

    /**
     * A single worker thread runs tasks one at a time in the order they are submitted. A revert
     * queued after a show therefore runs after that show's load has finished.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /** 已撤回的编辑 id，用来判断气泡是否已撤回 */
    private static final Set<String> REVERTED = ConcurrentHashMap.newKeySet();

    /**
     * Only static members; never instantiated.
     */
    private ProfileEditPrompt() {}

    /** 提示气泡的文案 */
    static String bubble(Context context, Notice notice) {
        // A null notice becomes an empty name, which shortName then replaces with the app name.
        String name = shortName(context, notice == null ? "" : notice.name);
        String bubble = title(context, notice, name);
        // The reverted state comes only from the in-memory REVERTED set. Until preload or load has
        // added the id, a reverted edit still gets the plain title.
        return notice != null && isReverted(notice)
                ? context.getString(R.string.profile_edit_bubble_reverted, bubble) : bubble;
    }

    /** 气泡标题：按 kind 和涉及的资料选文案 */
    private static String title(Context context, Notice notice, String name) {
        // Intro and wiki are chosen by kind before any item scope is checked. Their notices carry
        // no items, so the scope checks below would give no answer for them.
        if (notice != null && KIND_INTRO.equals(notice.kind)) {
            return context.getString(R.string.profile_edit_bubble_intro, name);
        }
        if (notice != null && KIND_WIKI.equals(notice.kind)) {
            return context.getString(R.string.profile_edit_bubble_wiki, name);
        }
        // Card edits pick one of three strings. Self and user items give "both"; only self items
        // give "self"; anything else gives "user". A null notice gives user=true, and a notice
        // with no items gives self=false, so both fall through to the "user" string.
        boolean self = notice != null && notice.touchesSelf();
        boolean user = notice == null || notice.touchesUser();
        return context.getString(self && user ? R.string.profile_edit_bubble_both
                : self ? R.string.profile_edit_bubble_self : R.string.profile_edit_bubble_user, name);
    }

    /** 气泡里的名字最多十个字，超出截断并加省略号 */
    private static String shortName(Context context, String name) {
        // A null or blank name becomes the app name. Any other name is trimmed before it is
        // measured.
        String value = name == null || name.trim().isEmpty()
                ? context.getString(R.string.app_name) : name.trim();
        // Example: a 12-code-point name keeps its first 10 code points plus "…", so 11 are shown.
        // A 10-code-point name is returned unchanged.
        int length = value.codePointCount(0, value.length());
        return length <= MAX_NAME_SHOWN ? value
                : value.substring(0, value.offsetByCodePoints(0, MAX_NAME_SHOWN)) + "…";
    }

    /** 旧版纯文本公告：认头部句式和结尾的入口提示, 没有 JSON */
    static boolean isLegacy(String text) {
        // Text counts as legacy only with one of the four head phrases and also one of the two
        // tail phrases. Either part alone is rejected.
        if (text == null) return false;
        boolean legacy = text.contains(" 更新了你的资料：")
                || text.contains(" 更新了自己的资料卡：")
                || text.contains(" 更新了资料：")
                || text.contains(" 修改了你的自我介绍（");
        if (!legacy) return false;
        return text.endsWith("里可以查看、修改、撤回")
                || text.endsWith("里可以查看、撤回");
    }

    /** 旧公告前半段 "角色 更新了你的资料：" 这块, 当 sheet 标题. 没对上头就整段当标题兜底 */
    static String legacyHead(String text) {
        // cut starts at the full length, so text with none of the markers returns the whole
        // trimmed string.
        int cut = text.length();
        for (String marker : new String[]{"：", "（", " · "}) {
            int index = text.indexOf(marker);
            // The earliest marker found wins. index > 0 ignores a marker at position 0, so text
            // that starts with "：" is still cut at a later marker. Example: "A 更新了资料：x · y" is cut
            // at the colon and gives "A 更新了资料".
            if (index > 0 && index < cut) cut = index;
        }
        return text.substring(0, cut).trim();
    }

    /** 弹旧公告的详情, 没有原文件可读, 就把已有字段逐行摊开 */
    static void showLegacy(Activity activity, String text) {
        // A finishing activity can no longer host a dialog, so nothing is shown.
        if (activity == null || activity.isFinishing() || text == null) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String head = legacyHead(text);
        LinearLayout root = UiKit.sheetContent(activity, head);
        // head is a trimmed prefix of text, so its length never goes past text. Math.min only
        // guards the substring call. The tail that is left starts at or just before the marker
        // that legacyHead cut at.
        String tail = text.substring(Math.min(text.length(), head.length())).trim();
        // Drops the full-width colon that ended the head, so the first field line does not start
        // with it.
        if (tail.startsWith("：")) tail = tail.substring(1).trim();
        // The last " · " splits off a trailing source line. If there is none, "· " without the
        // leading space is tried.
        int sep = tail.lastIndexOf(" · ");
        if (sep < 0) sep = tail.lastIndexOf("· ");
        String source = "";
        if (sep >= 0) {
            // The regex removes the leading dot and the spaces around it, leaving only the source
            // text.
            source = tail.substring(sep).replaceFirst("^\\s*·\\s*", "").trim();
            tail = tail.substring(0, sep).trim();
        }
        LinearLayout field = new LinearLayout(activity);
        field.setOrientation(LinearLayout.VERTICAL);
        if (!tail.isEmpty()) {
            // Fields are split on the full-width semicolon, one row per field. Blank pieces, such
            // as the one after a trailing "；", are skipped.
            for (String line : tail.split("；")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                TextView fieldText = text(activity, trimmed, 14, R.color.text_primary);
                fieldText.setLineSpacing(dp(activity, 2), 1f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(activity, 4);
                field.addView(fieldText, params);
            }
        }
        if (!source.isEmpty()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(activity, 12);
            field.addView(text(activity, source, 12, R.color.text_secondary), params);
        }
        // Wrapped in limited so a long list scrolls, while the close button added next stays
        // visible.
        root.addView(limited(activity, field), new LinearLayout.LayoutParams(-1, -2));
        TextView close = new TextView(activity);
        close.setText(R.string.setting_edit_close);
        UiKit.styleButton(close, false);
        close.setOnClickListener(button -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-1, dp(activity, 46));
        closeParams.topMargin = dp(activity, 18);
        root.addView(close, closeParams);
        present(activity, dialog, root);
    }

    /** 气泡上色 / 撤回态判断用的撤回 id 索引 */
    static void preload(Context context, String selfId) {
        // Ids are collected into a local set first and then merged. REVERTED only ever grows, and
        // nothing here removes an id. These disk reads run on the calling thread, not on IO.
        Set<String> ids = ConcurrentHashMap.newKeySet();
        for (ProfileCards.Change c : ProfileCards.load(context, "user", "").log) {
            if (c.reverted) ids.add(c.id);
        }
        // The self book is read only when a character id is given. The user book is always read.
        if (selfId != null && !selfId.isEmpty()) {
            for (ProfileCards.Change c : ProfileCards.load(context, "self", selfId).log) {
                if (c.reverted) ids.add(c.id);
            }
        }
        // Intro records count only when their "reverted" flag is true. The id that goes in is the
        // record's "id" string.
        JSONArray introLog = ProfileCards.loadIntroRecords(context);
        for (int i = 0; i < introLog.length(); i += 1) {
            JSONObject record = introLog.optJSONObject(i);
            if (record != null && record.optBoolean("reverted")) ids.add(record.optString("id"));
        }
        // Reverted wiki edit ids come from LocalWiki for the same selfId.
        ids.addAll(LocalWiki.revertedEditIds(context, selfId));
        REVERTED.addAll(ids);
    }

    /**
     * For intro and wiki notices the record id alone decides, and an empty id is never reverted. A
     * card notice is reverted only when every item id is in REVERTED. Example: three items with
     * two reverted gives false. A notice with no items is never reverted.
     */
    static boolean isReverted(Notice notice) {
        if (notice == null) return false;
        if (notice.byRecord()) {
            return !notice.record.isEmpty() && REVERTED.contains(notice.record);
        }
        if (notice.items.isEmpty()) return false;
        for (Item item : notice.items) {
            if (!REVERTED.contains(item.id)) return false;
        }
        return true;
    }

    /** 单条编辑在盘上的快照：资料卡条目或自我介绍 / 百科 record */
    private static final class Loaded {
        /**
         * One slot per notice item, in the same order. A slot is null when that item's change was
         * not found on disk.
         */
        final List<ProfileCards.Change> changes = new ArrayList<>();
        /**
         * Holds the raw intro record or wiki edit record. Card notices leave it null.
         */
        JSONObject intro;
    }

    /** 点气泡：后台读盘拿快照，查不到就提示缺失 */
    static void show(Activity activity, Notice notice, Runnable onReverted) {
        // With no activity or notice there is nothing to show or anchor.
        if (activity == null || notice == null) return;
        Context app = activity.getApplicationContext();
        // The disk read runs on the IO thread, and only view work goes back to the UI thread.
        IO.execute(() -> {
            Loaded loaded = load(app, notice);
            activity.runOnUiThread(() -> {
                // The activity may have closed while the read ran. Showing a dialog then would use
                // a dead window, so the result is dropped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // null from load means nothing for this notice was found on disk, so the user gets
                // a toast instead of an empty sheet.
                if (loaded == null) {
                    UiKit.toast(activity, activity.getString(R.string.setting_edit_missing), false);
                    return;
                }
                if (KIND_INTRO.equals(notice.kind)) {
                    presentIntro(activity, notice, loaded.intro, onReverted);
                } else if (KIND_WIKI.equals(notice.kind)) {
                    presentWiki(activity, notice, loaded.intro, onReverted);
                } else {
                    presentCards(activity, notice, loaded.changes, onReverted);
                }
            });
        });
    }

    /**
     * Returns null when nothing is found. As a side effect it adds any reverted ids it meets to
     * REVERTED, which keeps the bubble state in line with disk.
     */
    private static Loaded load(Context app, Notice notice) {
        Loaded loaded = new Loaded();
        if (KIND_WIKI.equals(notice.kind)) {
            loaded.intro = LocalWiki.editRecord(app, notice.characterId, notice.record);
            if (loaded.intro == null) return null;
            if (loaded.intro.optBoolean("reverted")) REVERTED.add(notice.record);
            return loaded;
        }
        // Scans the whole intro log. If two records share an id, the last one wins.
        if (KIND_INTRO.equals(notice.kind)) {
            JSONArray log = ProfileCards.loadIntroRecords(app);
            for (int i = 0; i < log.length(); i += 1) {
                JSONObject record = log.optJSONObject(i);
                if (record != null && notice.record.equals(record.optString("id"))) {
                    loaded.intro = record;
                }
            }
            if (loaded.intro == null) return null;
            if (loaded.intro.optBoolean("reverted")) REVERTED.add(notice.record);
            return loaded;
        }
        boolean any = false;
        // A book is loaded only for a scope the notice touches. Any item whose scope is not "self"
        // is looked up in the user book. If the notice has no "user" item, that book is null and
        // the item gets a null slot.
        ProfileCards.Book userBook = notice.touchesUser() ? ProfileCards.load(app, "user", "") : null;
        ProfileCards.Book selfBook = notice.touchesSelf()
                ? ProfileCards.load(app, "self", notice.characterId) : null;
        for (Item item : notice.items) {
            ProfileCards.Book book = "self".equals(item.scope) ? selfBook : userBook;
            ProfileCards.Change found = null;
            if (book != null) {
                // No break, so a duplicate change id resolves to the last match in the log.
                for (ProfileCards.Change change : book.log) {
                    if (change.id.equals(item.id)) found = change;
                }
            }
            if (found != null) {
                any = true;
                if (found.reverted) REVERTED.add(found.id);
            }
            // 找不到的也占位，和 items 下标对齐
            loaded.changes.add(found);
        }
        // null only when every item is missing. A partial match is returned with null slots, which
        // presentCards shows as missing rows.
        if (!any) return null;
        return loaded;
    }

    private static void presentCards(Activity activity, Notice notice,
            List<ProfileCards.Change> changes, Runnable onReverted) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The full name is used here, not the ten-code-point short form from the bubble.
        String name = notice.name.isEmpty() ? activity.getString(R.string.app_name) : notice.name;
        LinearLayout root = UiKit.sheetContent(activity, title(activity, notice, name));
        // Counts changes that were found and are not yet reverted. Example: three items, one
        // missing and one already reverted, gives active=1. This count drives the revert button,
        // the confirm message and the reverted mark on the date line.
        int active = 0;
        for (ProfileCards.Change change : changes) {
            if (change != null && !change.reverted) active += 1;
        }
        // The date line is marked reverted when active is 0. This includes a notice whose found
        // changes are all reverted while others are missing.
        root.addView(text(activity, when(activity, notice.time, active == 0), 12, R.color.text_secondary),
                new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        if (!notice.reason.isEmpty()) {
            body.addView(label(activity, R.string.setting_edit_reason), labelParams(activity, 12));
            body.addView(text(activity, notice.reason, 14, R.color.text_primary),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        // The label sits 14 below a reason block, or 12 from the top when there is no reason.
        body.addView(label(activity, R.string.setting_edit_changes),
                labelParams(activity, notice.reason.isEmpty() ? 12 : 14));
        // Indexes changes and notice.items together. This relies on load adding exactly one slot
        // per item, placeholders included.
        for (int i = 0; i < changes.size(); i += 1) {
            ProfileCards.Change change = changes.get(i);
            Item item = notice.items.get(i);
            LinearLayout card = card(activity);
            // A change that is no longer in the log gets a placeholder row, so the row numbers
            // still match the items.
            if (change == null) {
                card.addView(text(activity, activity.getString(R.string.profile_edit_item_missing),
                        13, R.color.text_secondary), new LinearLayout.LayoutParams(-1, -2));
            } else {
                String where = "self".equals(item.scope)
                        ? activity.getString(R.string.profile_edit_scope_self, name)
                        : activity.getString(R.string.profile_edit_scope_user);
                TextView head = text(activity, where + " · " + change.describe()
                                + (change.reverted
                                ? "（" + activity.getString(R.string.profile_edit_item_reverted) + "）" : ""),
                        14, change.reverted ? R.color.text_hint : R.color.text_primary);
                head.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                card.addView(head, new LinearLayout.LayoutParams(-1, -2));
                // An "update" with both snapshots shows before and after. When the title changed,
                // both sides show the title in brackets, so the rename is visible.
                if ("update".equals(change.op)
                        && change.before != null && change.after != null) {
                    boolean titleChanged = !change.before.title.equals(change.after.title);
                    addFragment(activity, card, R.string.setting_edit_original,
                            entryText(change.before, titleChanged));
                    addFragment(activity, card, R.string.setting_edit_changed_to,
                            entryText(change.after, titleChanged));
                } else {
                    // Other ops show a single content block, taken from after if present and
                    // otherwise from before. A blank detail gives no block at all.
                    ProfileCards.Entry entry = change.after != null ? change.after : change.before;
                    if (entry != null && !entry.detail.trim().isEmpty()) {
                        addFragment(activity, card, R.string.profile_edit_content, entry.detail.trim());
                    }
                }
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = dp(activity, 6);
            body.addView(card, cardParams);
        }
        // The footer line uses the same both/self/user choice as title.
        boolean self = notice.touchesSelf();
        boolean user = notice.touchesUser();
        LinearLayout.LayoutParams wheresParams = new LinearLayout.LayoutParams(-1, -2);
        wheresParams.topMargin = dp(activity, 10);
        body.addView(text(activity, activity.getString(self && user ? R.string.profile_edit_where_both
                        : self ? R.string.profile_edit_where_self : R.string.profile_edit_where_user),
                        12, R.color.text_secondary), wheresParams);
        root.addView(limited(activity, body), new LinearLayout.LayoutParams(-1, -2));
        // The revert button appears only when at least one change is still active.
        boolean canRevert = active > 0;
        // Copied into a final local so the lambda can capture it, since active was changed in the
        // loop.
        final int activeCount = active;
        // Clicking revert first opens a confirmation that names the active count. Only confirming
        // starts revertCards.
        actions(activity, dialog, root, canRevert, R.string.profile_edit_revert, () -> {
            UiKit.confirmAction(activity,
                    activity.getString(R.string.profile_edit_revert_title),
                    activity.getString(R.string.profile_edit_revert_message, activeCount),
                    activity.getString(R.string.setting_edit_revert_confirm), true,
                    () -> revertCards(activity, dialog, notice, onReverted));
        });
        present(activity, dialog, root);
    }

    private static void presentIntro(Activity activity, Notice notice,
            JSONObject record, Runnable onReverted) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String name = notice.name.isEmpty() ? activity.getString(R.string.app_name) : notice.name;
        LinearLayout root = UiKit.sheetContent(activity, title(activity, notice, name));
        // Reverted state is read from the loaded record, not from REVERTED.
        boolean reverted = record.optBoolean("reverted");
        // Uses the record's own time, or the notice time when the record has none.
        root.addView(text(activity,
                        when(activity, record.optLong("time", notice.time), reverted), 12, R.color.text_secondary),
                new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // A reason stored in the record takes precedence over the one carried in the notice.
        String reason = record.optString("reason", notice.reason).trim();
        if (!reason.isEmpty()) {
            body.addView(label(activity, R.string.setting_edit_reason), labelParams(activity, 12));
            body.addView(text(activity, reason, 14, R.color.text_primary),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        body.addView(label(activity, R.string.setting_edit_changes),
                labelParams(activity, reason.isEmpty() ? 12 : 14));
        // Each edit is a find/replace pair. An empty find shows as added, an empty replace as
        // removed, and both filled show original and changed-to. Pairs with both empty are
        // skipped.
        JSONArray edits = record.optJSONArray("edits");
        for (int i = 0; edits != null && i < edits.length(); i += 1) {
            JSONObject edit = edits.optJSONObject(i);
            if (edit == null) continue;
            String find = edit.optString("find").trim();
            String put = edit.optString("replace").trim();
            if (find.isEmpty() && put.isEmpty()) continue;
            LinearLayout card = card(activity);
            if (find.isEmpty()) {
                addFragment(activity, card, R.string.setting_edit_added, put);
            } else if (put.isEmpty()) {
                addFragment(activity, card, R.string.setting_edit_removed, find);
            } else {
                addFragment(activity, card, R.string.setting_edit_original, find);
                addFragment(activity, card, R.string.setting_edit_changed_to, put);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = dp(activity, 6);
            body.addView(card, cardParams);
        }
        // The before/after length summary counts code points, matching the way shortName counts.
        String before = record.optString("before");
        String after = record.optString("after");
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = dp(activity, 10);
        body.addView(text(activity, activity.getString(R.string.profile_edit_intro_chars,
                        before.codePointCount(0, before.length()), after.codePointCount(0, after.length())),
                12, R.color.text_secondary), summaryParams);
        LinearLayout.LayoutParams whereParams = new LinearLayout.LayoutParams(-1, -2);
        whereParams.topMargin = dp(activity, 4);
        body.addView(text(activity, activity.getString(R.string.profile_edit_where_user),
                12, R.color.text_secondary), whereParams);
        root.addView(limited(activity, body), new LinearLayout.LayoutParams(-1, -2));
        // The first revert attempt passes force=false. A forced retry happens only through the
        // conflict prompt in revertIntro.
        actions(activity, dialog, root, !reverted, R.string.setting_edit_revert, () -> {
            UiKit.confirmAction(activity,
                    activity.getString(R.string.setting_edit_revert_title),
                    activity.getString(R.string.profile_edit_intro_revert_message),
                    activity.getString(R.string.setting_edit_revert_confirm), true,
                    () -> revertIntro(activity, dialog, notice, false, onReverted));
        });
        present(activity, dialog, root);
    }

    /** 打开百科词条的编辑记录：改动逐条摊开。撤回走 LocalWiki */
    private static void presentWiki(Activity activity, Notice notice,
            JSONObject record, Runnable onReverted) {
        // Same layout as presentIntro, except each card is headed by its wiki page title and there
        // is no length summary.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String name = notice.name.isEmpty() ? activity.getString(R.string.app_name) : notice.name;
        LinearLayout root = UiKit.sheetContent(activity, title(activity, notice, name));
        // As in presentIntro, reverted state comes from the record itself.
        boolean reverted = record.optBoolean("reverted");
        root.addView(text(activity,
                        when(activity, record.optLong("time", notice.time), reverted), 12, R.color.text_secondary),
                new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        String reason = record.optString("reason", notice.reason).trim();
        if (!reason.isEmpty()) {
            body.addView(label(activity, R.string.setting_edit_reason), labelParams(activity, 12));
            body.addView(text(activity, reason, 14, R.color.text_primary),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        body.addView(label(activity, R.string.setting_edit_changes),
                labelParams(activity, reason.isEmpty() ? 12 : 14));
        JSONArray edits = record.optJSONArray("edits");
        for (int i = 0; edits != null && i < edits.length(); i += 1) {
            JSONObject edit = edits.optJSONObject(i);
            if (edit == null) continue;
            String find = edit.optString("find").trim();
            String put = edit.optString("replace").trim();
            if (find.isEmpty() && put.isEmpty()) continue;
            LinearLayout card = card(activity);
            // Each edit carries its own "path", so a single record can touch several pages.
            // LocalWiki.title gives the page name shown above the fragments.
            card.addView(text(activity,
                            activity.getString(R.string.profile_edit_wiki_page,
                                    LocalWiki.title(edit.optString("path"))), 12, R.color.text_secondary),
                    new LinearLayout.LayoutParams(-1, -2));
            if (find.isEmpty()) {
                addFragment(activity, card, R.string.setting_edit_added, put);
            } else if (put.isEmpty()) {
                addFragment(activity, card, R.string.setting_edit_removed, find);
            } else {
                addFragment(activity, card, R.string.setting_edit_original, find);
                addFragment(activity, card, R.string.setting_edit_changed_to, put);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = dp(activity, 6);
            body.addView(card, cardParams);
        }
        LinearLayout.LayoutParams whereParams = new LinearLayout.LayoutParams(-1, -2);
        whereParams.topMargin = dp(activity, 10);
        body.addView(text(activity, activity.getString(R.string.profile_edit_where_wiki),
                12, R.color.text_secondary), whereParams);
        root.addView(limited(activity, body), new LinearLayout.LayoutParams(-1, -2));
        // The revert button is hidden for reverted records, and the first attempt is unforced.
        actions(activity, dialog, root, !reverted, R.string.setting_edit_revert, () -> {
            UiKit.confirmAction(activity,
                    activity.getString(R.string.setting_edit_revert_title),
                    activity.getString(R.string.profile_edit_wiki_revert_message),
                    activity.getString(R.string.setting_edit_revert_confirm), true,
                    () -> revertWiki(activity, dialog, notice, false, onReverted));
        });
        present(activity, dialog, root);
    }

    /**
     * The revert runs on IO and its integer result is handled on the UI thread. 0 and 3 are both
     * success, 1 asks to force, 2 shows the missing toast, and anything else, including -1 from an
     * exception, shows the failed toast.
     */
    private static void revertWiki(Activity activity, Dialog dialog, Notice notice,
            boolean force, Runnable onReverted) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            int result;
            try {
                result = LocalWiki.revertEdit(app, notice.characterId, notice.record, force);
            } catch (RuntimeException error) {
                result = -1;
            }
            // The id goes into REVERTED on the worker thread, before the UI callback, so a bubble
            // redrawn by onReverted already sees it.
            if (result == 0 || result == 3) REVERTED.add(notice.record);
            final int finalResult = result;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // On result 1 the user is asked again. Confirming calls this method again with
                // force=true, and the original dialog and callback are passed along.
                if (finalResult == 1) {
                    UiKit.confirmAction(activity,
                            activity.getString(R.string.setting_edit_conflict_title),
                            activity.getString(R.string.profile_edit_wiki_conflict_message),
                            activity.getString(R.string.setting_edit_conflict_confirm), true,
                            () -> revertWiki(activity, dialog, notice, true, onReverted));
                    return;
                }
                // On failure the sheet stays open, so the user can retry or close it.
                if (finalResult != 0 && finalResult != 3) {
                    UiKit.toast(activity, activity.getString(finalResult == 2
                            ? R.string.setting_edit_missing : R.string.setting_edit_revert_failed), false);
                    return;
                }
                // Success closes the sheet if it is still showing, shows a toast, and then lets
                // the caller refresh.
                if (dialog.isShowing()) dialog.dismiss();
                UiKit.toast(activity, activity.getString(R.string.profile_edit_reverted_toast), true);
                if (onReverted != null) onReverted.run();
            });
        });
    }

    /**
     * Reverts every still-active card change of the notice, then reports once on the UI thread.
     */
    private static void revertCards(Activity activity, Dialog dialog, Notice notice, Runnable onReverted) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            List<String> failed = new ArrayList<>();
            // Books are reloaded here instead of reusing the snapshot from show, so a change
            // reverted elsewhere in the meantime is seen.
            ProfileCards.Book userBook = notice.touchesUser() ? ProfileCards.load(app, "user", "") : null;
            ProfileCards.Book selfBook = notice.touchesSelf()
                    ? ProfileCards.load(app, "self", notice.characterId) : null;
            // Walks the items from last to first, so the last item in the notice is reverted
            // before the earlier ones.
            for (int i = notice.items.size() - 1; i >= 0; i -= 1) {
                Item item = notice.items.get(i);
                ProfileCards.Book book = "self".equals(item.scope) ? selfBook : userBook;
                // Items whose book was not loaded, and changes missing from the log, are skipped.
                // They are not counted as failures.
                if (book == null) continue;
                ProfileCards.Change change = null;
                for (ProfileCards.Change c : book.log) {
                    if (c.id.equals(item.id)) change = c;
                }
                if (change == null) continue;
                // A change that is already reverted only refreshes REVERTED. It is not reverted
                // again.
                if (change.reverted) {
                    REVERTED.add(change.id);
                    continue;
                }
                String error;
                try {
                    // ProfileCards.revert returns null on success and an error message otherwise.
                    // A thrown exception is turned into the generic failed message.
                    error = ProfileCards.revert(app, book, change.id);
                } catch (RuntimeException reverting) {
                    error = activity.getString(R.string.setting_edit_revert_failed);
                }
                if (error == null) {
                    REVERTED.add(change.id);
                } else {
                    failed.add(change.describe() + "：" + error);
                }
            }
            // Both outcomes close the sheet and run onReverted, even when some items failed,
            // because the rest may have been reverted. The partial toast shows the failure count
            // and only the first message.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (failed.isEmpty()) {
                    if (dialog.isShowing()) dialog.dismiss();
                    UiKit.toast(activity, activity.getString(R.string.profile_edit_reverted_toast), true);
                } else {
                    if (dialog.isShowing()) dialog.dismiss();
                    UiKit.toast(activity, activity.getString(
                            R.string.profile_edit_revert_partial, failed.size(), failed.get(0)), false);
                }
                if (onReverted != null) onReverted.run();
            });
        });
    }

    /**
     * Same flow and result codes as revertWiki, but on the intro record through
     * ProfileCards.revertIntro.
     */
    private static void revertIntro(Activity activity, Dialog dialog, Notice notice,
            boolean force, Runnable onReverted) {
        Context app = activity.getApplicationContext();
        IO.execute(() -> {
            int result;
            try {
                result = ProfileCards.revertIntro(app, notice.record, force);
            } catch (RuntimeException error) {
                result = -1;
            }
            // Recorded on the worker thread so onReverted sees the new state.
            if (result == 0 || result == 3) REVERTED.add(notice.record);
            final int finalResult = result;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A conflict asks for confirmation and retries with force=true.
                if (finalResult == 1) {
                    UiKit.confirmAction(activity,
                            activity.getString(R.string.setting_edit_conflict_title),
                            activity.getString(R.string.profile_edit_intro_conflict_message),
                            activity.getString(R.string.setting_edit_conflict_confirm), true,
                            () -> revertIntro(activity, dialog, notice, true, onReverted));
                    return;
                }
                if (finalResult != 0 && finalResult != 3) {
                    UiKit.toast(activity, activity.getString(finalResult == 2
                            ? R.string.setting_edit_missing : R.string.setting_edit_revert_failed), false);
                    return;
                }
                // Only the success path closes the sheet. The failure toasts above leave it open.
                if (dialog.isShowing()) dialog.dismiss();
                UiKit.toast(activity, activity.getString(R.string.profile_edit_reverted_toast), true);
                if (onReverted != null) onReverted.run();
            });
        });
    }

    /** 底部一排：关闭 + 撤回。已撤回的公告没有第二个按钮 */
    private static void actions(Activity activity, Dialog dialog, LinearLayout root,
            boolean revertable, int revertLabel, Runnable onRevert) {
        TextView close = new TextView(activity);
        close.setText(R.string.setting_edit_close);
        close.setOnClickListener(button -> dialog.dismiss());
        // A sheet that cannot be reverted gets one full-width close button, styled and sized like
        // the one in showLegacy.
        if (!revertable) {
            UiKit.styleButton(close, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(activity, 46));
            params.topMargin = dp(activity, 18);
            root.addView(close, params);
            return;
        }
        // The revert button only runs onRevert. Every caller passes a lambda that opens a
        // confirmation first.
        TextView revert = new TextView(activity);
        revert.setText(revertLabel);
        revert.setOnClickListener(button -> onRevert.run());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(activity, 18);
        root.addView(UiKit.actionRow(activity, close, revert), rowParams);
    }

    /**
     * The content is set before prepareSheet and ThemedSheet.apply are called. layoutSheet is
     * called only after show.
     */
    private static void present(Activity activity, Dialog dialog, LinearLayout root) {
        dialog.setContentView(root);
        UiKit.prepareSheet(dialog);
        ThemedSheet.apply(activity, root);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /** 正文超出半屏就内部滚动，底部按钮永远露在外面 */
    private static ScrollView limited(Activity activity, View content) {
        // The cap is half the screen height in pixels. Example: a 2000 px tall screen gives a 1000
        // px cap.
        int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.50f);
        ScrollView scroll = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Whatever height the parent offers, measuring uses AT_MOST maxHeight. Short
                // content keeps its own height, and taller content stops at the cap and scrolls.
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        // The content fills the width and wraps its height, so its full height is available for
        // scrolling.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return scroll;
    }

    /**
     * A rounded box on the search_surface color, used for each change row in the sheets.
     */
    private static LinearLayout card(Activity activity) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(activity, 10);
        card.setPadding(padding, dp(activity, 8), padding, dp(activity, 8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(activity, R.color.search_surface));
        background.setCornerRadius(dp(activity, 12));
        card.setBackground(background);
        return card;
    }

    private static void addFragment(Activity activity, LinearLayout card, int labelText, String fragment) {
        // Truncation counts UTF-16 chars. Example: a 450-char fragment shows its first 400 chars
        // plus "…".
        String shown = fragment.length() <= MAX_FRAGMENT_SHOWN
                ? fragment : fragment.substring(0, MAX_FRAGMENT_SHOWN) + "…";
        TextView view = text(activity, activity.getString(labelText) + "：" + shown, 14, R.color.text_primary);
        view.setLineSpacing(dp(activity, 2), 1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The first row in a card gets no top margin, so the card padding alone sets the top gap.
        params.topMargin = card.getChildCount() == 0 ? 0 : dp(activity, 6);
        card.addView(view, params);
    }

    /** note 版的「原 / 改为」展示单元：按标题变没变决定名字要不要摊出来 */
    private static String entryText(ProfileCards.Entry entry, boolean showTitle) {
        String note = entry.detail == null ? "" : entry.detail.trim();
        // When the title did not change, only the detail is shown. The bracketed title stands in
        // only when the detail is blank.
        if (!showTitle) return note.isEmpty() ? "「" + entry.title + "」" : note;
        // When the title changed, the bracketed title comes first. Example: title A, detail "x"
        // gives "「A」x".
        return "「" + entry.title + "」" + (note.isEmpty() ? "" : note);
    }

    private static String when(Context context, long time, boolean reverted) {
        String when = new SimpleDateFormat(UiText.s(R.string.profile_edit_date_format), Locale.CHINA)
                .format(new Date(time <= 0 ? System.currentTimeMillis() : time));
        return reverted
                ? when + " · " + context.getString(R.string.setting_edit_sheet_reverted) : when;
    }

    private static TextView label(Activity activity, int value) {
        return text(activity, activity.getString(value), 13, R.color.text_secondary);
    }

    private static LinearLayout.LayoutParams labelParams(Activity activity, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(activity, top);
        params.bottomMargin = dp(activity, 4);
        return params;
    }

    /**
     * Font size and color both go through UiTokens.ladderRes before being set as the size. The
     * color resource is applied separately.
     */
    private static TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(UiTokens.ladderRes(size, color));
        view.setTextColor(ContextCompat.getColor(context, color));
        return view;
    }

    private static int dp(Context context, float value) {
        // Rounds to the nearest pixel. Example: at density 2.75, 10 dp gives 27.5, which rounds to
        // 28 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** 一条编辑涉及的一张资料卡改动：哪个作用域、哪条 id */
    static final class Item {
        /**
         * Compared only against "self" and "user". Any other scope is looked up in the user book.
         */
        final String scope;
        final String id;

        Item(String scope, String id) {
            this.scope = scope;
            this.id = id;
        }
    }

    /** 一条编辑公告。资料卡编辑收拢成一条（items 非空），自我介绍和百科按 record 一条 */
    static final class Notice {
        final String kind;
        final String characterId;
        final String name;
        final String reason;
        final long time;
        final List<Item> items;
        /** kind = intro / wiki 时对应编辑记录的 id */
        final String record;

        /**
         * Every field but kind and time is normalized from null to an empty value, so callers use
         * isEmpty and equals without null checks. The items list passed in is stored as is, not
         * copied.
         */
        Notice(String kind, String characterId, String name, String reason,
               long time, List<Item> items, String record) {
            this.kind = kind;
            this.characterId = characterId == null ? "" : characterId;
            this.name = name == null ? "" : name;
            this.reason = reason == null ? "" : reason;
            this.time = time;
            this.items = items == null ? new ArrayList<>() : items;
            this.record = record == null ? "" : record;
        }

        /**
         * The factories stamp the current time. Card notices get an empty record, and intro and
         * wiki notices get no items, so touchesSelf and touchesUser are false for them.
         */
        static Notice cards(String characterId, String name, String reason, List<Item> items) {
            return new Notice(KIND_CARDS, characterId, name, reason, System.currentTimeMillis(), items, "");
        }

        static Notice intro(String characterId, String name, String reason, String record) {
            return new Notice(KIND_INTRO, characterId, name, reason, System.currentTimeMillis(), null, record);
        }

        static Notice wiki(String characterId, String name, String reason, String record) {
            return new Notice(KIND_WIKI, characterId, name, reason, System.currentTimeMillis(), null, record);
        }

        /**
         * Selects how a notice is identified: by record id for intro and wiki, or by the item list
         * for cards.
         */
        boolean byRecord() {
            return KIND_INTRO.equals(kind) || KIND_WIKI.equals(kind);
        }

        boolean touchesSelf() {
            for (Item item : items) if ("self".equals(item.scope)) return true;
            return false;
        }

        boolean touchesUser() {
            for (Item item : items) if ("user".equals(item.scope)) return true;
            return false;
        }

        /**
         * Only one of "record" or "changes" is written, chosen by byRecord. The throws clause
         * covers JSONObject.put.
         */
        String toJson() throws Exception {
            JSONObject root = new JSONObject()
                    .put("kind", kind).put("character", characterId)
                    .put("name", name).put("reason", reason)
                    .put("time", time);
            if (byRecord()) {
                root.put("record", record);
            } else {
                JSONArray changes = new JSONArray();
                for (Item item : items) {
                    changes.put(new JSONObject().put("scope", item.scope).put("id", item.id));
                }
                root.put("changes", changes);
            }
            return root.toString();
        }

        /**
         * Returns null for malformed JSON or an unknown kind. Change entries without an id are
         * dropped. Missing fields become empty strings, or 0 for time, and the constructor and
         * when() already handle those values.
         */
        static Notice parse(String json) {
            try {
                JSONObject root = new JSONObject(json);
                String kind = root.optString("kind");
                if (!KIND_CARDS.equals(kind) && !KIND_INTRO.equals(kind)
                        && !KIND_WIKI.equals(kind)) return null;
                List<Item> items = new ArrayList<>();
                JSONArray changes = root.optJSONArray("changes");
                for (int i = 0; changes != null && i < changes.length(); i += 1) {
                    JSONObject change = changes.optJSONObject(i);
                    if (change == null || change.optString("id").isEmpty()) continue;
                    items.add(new Item(change.optString("scope"), change.optString("id")));
                }
                return new Notice(kind, root.optString("character"), root.optString("name"),
                        root.optString("reason"), root.optLong("time"), items, root.optString("record"));
            } catch (Exception error) {
                return null;
            }
        }
    }
}
