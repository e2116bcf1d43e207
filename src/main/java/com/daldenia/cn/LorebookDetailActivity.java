/*
 * Shows one lorebook for a book id passed in the intent. The screen has a tappable title for
 * renaming, status and settings, import/export buttons, bound-character chips, a search box,
 * filtered entry cards and an overflow menu for testing or deletion. `refresh` rebuilds the page
 * from `LorebookStore` and runs on create, on resume, and after settings or binding changes. The
 * search text is kept in `query`, so it survives both refreshes and activity recreation through
 * the saved-state bundle. Search typing redraws only `entryList`, not the whole page.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Locale;

public final class LorebookDetailActivity extends LorebookPage {
    /**
     * Read from the "lorebook_id" extra; a book that can't be found closes the activity in
     * `refresh`.
     */
    private String bookId;
    /**
     * Recreated on every `refresh`; `renderEntries` refills it when the search text changes.
     */
    private LinearLayout entryList;
    private String query = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        bookId = getIntent().getStringExtra("lorebook_id");
        // The saved query is restored before the first `refresh`, so the first render is already
        // filtered.
        if (saved != null) query = saved.getString("query", "");
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on return from the entry editor, binding sheet or other screens so that their
        // changes show up here.
        if (bookId != null) refresh();
    }

    @Override
    void refresh() {
        Lorebook.Book book = LorebookStore.book(this, bookId);
        // If the book was deleted or can't be read, the activity closes instead of rendering.
        if (book == null) {
            finish();
            return;
        }
        page(book.name, LorebookUi.link(this, "•••", () -> menu(book)));
        // 书名本身是入口标题的一部分：点击直接改名。
        View topBar = root.getChildAt(0);
        if (topBar instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) topBar;
            for (int i = 0; i < bar.getChildCount(); i++) {
                if (bar.getChildAt(i) instanceof TextView) {
                    bar.getChildAt(i).setOnClickListener(v -> rename(book));
                    bar.getChildAt(i).setContentDescription(book.name + "，点击改名");
                    break;
                }
            }
        }
        // A broken book shows only the error text. The footer is hidden and the method returns
        // before search, entries or the new-entry button are built.
        if (book.broken) {
            LorebookUi.add(body, LorebookUi.text(this, "数据异常，请删除后重新导入。",
                    13, LorebookUi.DANGER, false), 12);
            footer.setVisibility(View.GONE);
            return;
        }
        LinearLayout statusRow = LorebookUi.row(this);
        LorebookUi.weight(statusRow, LorebookUi.text(this,
                book.enabled ? "已启用" : "已停用", 12, LorebookUi.MUTED, false));
        TextView settings = LorebookUi.link(this, "本书设置", () ->
                LorebookUi.bookSettings(this, bookId, this::refresh));
        settings.setTextColor(LorebookUi.color(this, LorebookUi.MUTED));
        settings.setTypeface(Typeface.DEFAULT);
        statusRow.addView(settings);
        LorebookUi.add(body, statusRow, 8);
        LorebookUi.add(body, LorebookUi.miniPair(this,
                LorebookUi.miniButton(this, "导入条目", () -> importFile(bookId)),
                LorebookUi.miniButton(this, "导出本书", () -> exportFile(book))), 12);
        LinearLayout bindings = LorebookUi.card(this);
        LinearLayout bindHead = LorebookUi.row(this);
        LorebookUi.weight(bindHead, LorebookUi.text(this, "已绑定：", 13, LorebookUi.INK, false));
        bindHead.addView(LorebookUi.link(this, "管理绑定",
                () -> LorebookBindings.forBook(this, bookId, this::refresh)));
        bindings.addView(bindHead);
        ChipGroup chips = new ChipGroup(this);
        int active = 0;
        // Makes one chip per character that has any binding to this book, and labels disabled
        // bindings as paused. `active` counts them so an empty set shows a hint instead of an
        // empty group.
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(this)) {
            Lorebook.Binding binding = LorebookStore.binding(this, character.id, bookId);
            if (binding == null) continue;
            active++;
            Chip chip = chip(character.name + (binding.enabled ? "" : " · 已停用"), false);
            // Setting a click listener makes the chip clickable again, even though `chip()` turned
            // clicking off; the tap opens the binding sheet.
            chip.setOnClickListener(v -> LorebookBindings.forBook(this, bookId, this::refresh));
            chips.addView(chip);
        }
        if (active == 0) {
            LorebookUi.add(bindings, LorebookUi.text(this, "未绑定任何角色，在角色资料里绑定后生效",
                    12, LorebookUi.MUTED, false), 0);
        } else {
            bindings.addView(chips);
        }
        LorebookUi.add(body, bindings, 12);
        EditText search = LorebookUi.input(this, "搜索关键词或内容", 200, false);
        // The field is refilled from `query` because `refresh` rebuilds it, which keeps the filter
        // across refreshes.
        search.setText(query);
        search.setTextSize(13);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(LorebookUi.dp(this, 16), LorebookUi.dp(this, 8),
                LorebookUi.dp(this, 16), LorebookUi.dp(this, 8));
        search.setBackground(LorebookUi.shape(this, LorebookUi.color(this, Color.WHITE), 24));
        LorebookUi.add(body, search, 12);
        entryList = LorebookUi.column(this);
        body.addView(entryList);
        // Each edit stores the text and redraws only the entry list, so the search field itself is
        // not rebuilt.
        LorebookUi.watch(search, value -> {
            query = value;
            renderEntries(book);
        });
        renderEntries(book);
        LorebookUi.add(footer, LorebookUi.button(this, "＋ 新建条目", true, () -> edit(null)), 0);
    }

    private void rename(Lorebook.Book book) {
        // Broken books can't be renamed. The new name is set on the loaded book object before
        // saving, and the page refreshes only on a successful write.
        if (book.broken) return;
        LorebookUi.nameSheet(this, "修改书名", book.name, name -> {
            book.name = name;
            if (LorebookUi.write(this, () -> LorebookStore.saveBook(this, book))) refresh();
        });
    }

    private void renderEntries(Lorebook.Book book) {
        entryList.removeAllViews();
        // Trimmed and lowercased with the root locale, and the haystack is lowercased the same
        // way. A query of " Dragon " matches a key "DRAGON". Fields are joined with spaces, so a
        // match can span the end of one field and the start of the next.
        String lookup = query.trim().toLowerCase(Locale.ROOT);
        int displayed = 0;
        for (Lorebook.Entry entry : book.entries) {
            if (!lookup.isEmpty()) {
                String haystack = (entry.title + " " + entry.content + " "
                        + String.join(" ", entry.keys) + " "
                        + String.join(" ", entry.secondaryKeys))
                        .toLowerCase(Locale.ROOT);
                if (!haystack.contains(lookup)) continue;
            }
            displayed++;
            LinearLayout card = LorebookUi.card(this);
            LinearLayout head = LorebookUi.row(this);
            TextView title = LorebookUi.text(this, entry.displayTitle(), 15, LorebookUi.INK, true);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LorebookUi.weight(head, title);
            // Writes through `updateBook` against the current stored book. The update throws if
            // the entry has been deleted, then the store is reread to verify the write. If the
            // value was not saved, the list is redrawn from the unchanged local `book`, so the
            // switch goes back to its old state. On success the local entry is updated so later
            // redraws agree with the store.
            head.addView(LorebookUi.toggle(this, entry.displayTitle(), entry.enabled, checked -> {
                LorebookUi.updateBook(this, bookId, current -> {
                    Lorebook.Entry live = current.find(entry.id);
                    if (live == null) throw new IllegalStateException("条目已不存在");
                    live.enabled = checked;
                });
                Lorebook.Book stored = LorebookStore.book(this, bookId);
                Lorebook.Entry kept = stored == null ? null : stored.find(entry.id);
                if (kept == null || kept.enabled != checked) {
                    renderEntries(book);
                    return;
                }
                entry.enabled = checked;
            }));
            card.addView(head);
            // 关键词标签条：超出三个显示 +N。
            ChipGroup keys = new ChipGroup(this);
            // Shows at most three key chips plus a count of the rest. Five keys give three chips
            // and "+2".
            for (int i = 0; i < Math.min(3, entry.keys.size()); i++)
                keys.addView(chip(entry.keys.get(i), false));
            if (entry.keys.size() > 3)
                keys.addView(chip("+" + (entry.keys.size() - 3), false));
            // Empty chip groups are left out so cards without keys or flags take no extra space.
            if (keys.getChildCount() > 0) card.addView(keys);
            ChipGroup flags = new ChipGroup(this);
            if (entry.constant) flags.addView(chip("常驻", true));
            // Probability is shown only when it differs from 100, along with sticky and cooldown
            // values above zero.
            if (entry.probability != 100) flags.addView(chip("概率 " + entry.probability + "%", false));
            if (entry.sticky > 0) flags.addView(chip("粘性 " + entry.sticky, false));
            if (entry.cooldown > 0) flags.addView(chip("冷却 " + entry.cooldown, false));
            if (flags.getChildCount() > 0) card.addView(flags);
            card.setOnClickListener(v -> edit(entry.id));
            UiKit.pressFeedback(card);
            LorebookUi.add(entryList, card, 12);
        }
        if (displayed == 0) {
            LorebookUi.add(entryList, LorebookUi.text(this, lookup.isEmpty()
                    ? "暂无条目" : "没有匹配的条目", 13, LorebookUi.MUTED, false), 12);
        }
    }

    /**
     * Builds small read-only label chips. `green` picks the accent text and a light green fill,
     * and night mode replaces either fill with the theme's muted surface color.
     */
    private Chip chip(String text, boolean green) {
        Chip chip = new Chip(this);
        chip.setText(text);
        chip.setTextSize(11);
        chip.setTextColor(LorebookUi.color(this, green ? LorebookUi.GREEN : LorebookUi.MUTED));
        chip.setChipBackgroundColor(ColorStateList.valueOf(
                ThemeSettings.isNight(this) ? getColor(R.color.surface_muted)
                        : green ? 0xffE4EEE4 : 0xfff0efea));
        // Drops the minimum touch-target padding so a compact 26dp chip height can apply.
        chip.setEnsureMinTouchTargetSize(false);
        chip.setChipMinHeight(LorebookUi.dp(this, 26));
        chip.setCheckable(false);
        chip.setClickable(false);
        chip.setFocusable(false);
        return chip;
    }

    /**
     * A null `entryId` opens the editor for a new entry.
     */
    private void edit(String entryId) {
        startActivity(new Intent(this, LorebookEntryActivity.class)
                .putExtra("lorebook_id", bookId)
                .putExtra("entry_id", entryId));
    }

    /**
     * Builds the overflow sheet. The test link appears only for non-broken books, and delete is
     * always offered. The sheet is dismissed through its holder before moving on.
     */
    private void menu(Lorebook.Book book) {
        Dialog[] sheetRef = {null};
        sheetRef[0] = LorebookUi.sheet(this, book.name, box -> {
            if (!book.broken) {
                LorebookUi.add(box, LorebookUi.link(this, "测试", () -> {
                    sheetRef[0].dismiss();
                    startActivity(new Intent(this, LorebookTestActivity.class)
                            .putExtra("lorebook_id", bookId));
                }), 0);
            }
            TextView delete = LorebookUi.link(this, "删除本书", () -> {
                sheetRef[0].dismiss();
                // The number of bound characters is read when delete is tapped. The activity
                // finishes only if the delete write succeeds.
                UiKit.confirmDelete(this, "删除本书？",
                        "已绑定 " + LorebookStore.boundCount(this, bookId)
                                + " 个角色，删除后绑定将一并移除。",
                        () -> { if (LorebookUi.write(this, () -> LorebookStore.deleteBook(this, bookId))) finish(); });
            });
            delete.setTextColor(LorebookUi.color(this, LorebookUi.DANGER));
            LorebookUi.add(box, delete, 0);
        });
    }
}
