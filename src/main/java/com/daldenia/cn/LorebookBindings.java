/*
 * Builds a bottom sheet that edits lorebook bindings from one fixed side. Either one character is
 * shown against every book, or one book against every character. The `rebuild` runnable rereads
 * the stores and redraws all rows, so bulk actions can refresh every switch at once. Each row from
 * `addRow` writes through `LorebookUi.write` and calls `changed` only when that write returns
 * true. The row then resyncs its enable/disable link from the stored binding.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

/** Sheet for editing bindings from one side: one character against all books, or one book against all characters. */
final class LorebookBindings {
    private LorebookBindings() {}

    /**
     * A null book id puts the sheet in per-character mode; `characterTitle` is used only in that
     * mode's heading.
     */
    static void forCharacter(Activity activity, String characterId, String characterTitle,
                             Runnable changed) {
        show(activity, null, characterId, characterTitle, changed);
    }

    /**
     * The title is passed as null because book mode uses a fixed heading.
     */
    static void forBook(Activity activity, String bookId, Runnable changed) {
        show(activity, bookId, null, null, changed);
    }

    private static void show(Activity activity, String fixedBookId, String characterId,
                             String title, Runnable changed) {
        boolean forBook = fixedBookId != null;
        // Single-element arrays act as mutable holders, so lambdas can read the sheet and list
        // that are assigned after the lambdas are created.
        Dialog[] sheetRef = {null};
        LinearLayout[] listRef = {null};
        // Clears and refills the list from the stores on every run. It dereferences `listRef[0]`,
        // so it must not run before the sheet builder assigns that list. An empty store shows a
        // muted placeholder and the loop adds no rows.
        Runnable rebuild = () -> {
            LinearLayout list = listRef[0];
            list.removeAllViews();
            if (forBook) {
                List<CharacterStore.CharacterSummary> characters = CharacterStore.getAll(activity);
                if (characters.isEmpty()) {
                    LorebookUi.add(list, LorebookUi.text(activity, "暂无角色",
                            13, LorebookUi.MUTED, false), 12);
                }
                for (CharacterStore.CharacterSummary character : characters) {
                    addRow(activity, list, character.name, "", character.id, fixedBookId, changed);
                }
            } else {
                List<Lorebook.Book> books = LorebookStore.books(activity);
                if (books.isEmpty()) {
                    LorebookUi.add(list, LorebookUi.text(activity, "暂无世界书",
                            13, LorebookUi.MUTED, false), 12);
                }
                for (Lorebook.Book book : books) {
                    // A broken book gets an error note instead of a count, and a book with 5
                    // entries shows a count note of 5.
                    String info = book.broken ? "数据异常" : "条目 " + book.entries.size() + " 条";
                    // The character stays fixed while the book id varies per row; the book branch
                    // above does the reverse.
                    addRow(activity, list, book.name, info, characterId, book.id, changed);
                }
            }
        };
        String sheetTitle = forBook ? "管理绑定" : "给「" + title + "」绑定世界书";
        sheetRef[0] = LorebookUi.sheet(activity, sheetTitle, sheet -> {
            // The list is created and stored before `rebuild.run()` below, which reads it.
            listRef[0] = LorebookUi.column(activity);
            LorebookUi.add(sheet, listRef[0], 8);
            rebuild.run();
            if (forBook) {
                LorebookUi.add(sheet, LorebookUi.pair(activity,
                        LorebookUi.button(activity, "绑定到全部角色", false, () -> {
                            // Collects the ids of the characters that exist at click time. After a
                            // successful bulk write, the caller is notified and every row is
                            // rebuilt to show the new switch states.
                            List<String> ids = new ArrayList<>();
                            for (CharacterStore.CharacterSummary item
                                    : CharacterStore.getAll(activity)) {
                                ids.add(item.id);
                            }
                            if (LorebookUi.write(activity,
                                    () -> LorebookStore.bindAll(activity, fixedBookId, ids))) {
                                changed.run();
                                rebuild.run();
                            }
                        }),
                        LorebookUi.button(activity, "全部解绑", false,
                                () -> UiKit.confirmAction(activity, "全部解绑？",
                                        "本书将不再对任何角色生效。", "全部解绑", true, () -> {
                                            if (LorebookUi.write(activity, () ->
                                                    LorebookStore.unbindAll(activity, fixedBookId))) {
                                                changed.run();
                                                rebuild.run();
                                            }
                                        }))), 8);
            } else {
                LorebookUi.add(sheet, LorebookUi.link(activity, "管理世界书 →", () -> {
                    // Reads the sheet through the holder because the sheet reference is only
                    // assigned once `LorebookUi.sheet` returns.
                    sheetRef[0].dismiss();
                    activity.startActivity(new Intent(activity, LorebookActivity.class));
                }), 8);
            }
        });
    }

    /**
     * Adds one row with a name, an optional note, a bound/unbound switch and a link that pauses or
     * resumes an existing binding. Either `characterId` or `bookId` is the fixed side of the
     * sheet.
     */
    private static void addRow(Activity activity, LinearLayout list, String name, String note,
                               String characterId, String bookId, Runnable changed) {
        LinearLayout row = LorebookUi.column(activity);
        LinearLayout head = LorebookUi.row(activity);
        LinearLayout labels = LorebookUi.column(activity);
        head.setBackgroundResource(R.drawable.background_sheet_option);
        head.setPadding(0, LorebookUi.dp(activity, 4), 0, LorebookUi.dp(activity, 4));
        LorebookUi.add(labels, LorebookUi.text(activity, name, 15, LorebookUi.INK, false), 2);
        if (!note.isEmpty()) {
            LorebookUi.add(labels, LorebookUi.text(activity, note, 12, LorebookUi.MUTED, false), 0);
        }
        LorebookUi.weight(head, labels);
        // Sets the switch's initial state: it is on exactly when a binding record exists.
        Lorebook.Binding binding = LorebookStore.binding(activity, characterId, bookId);
        SwitchMaterial[] toggleRef = {null};
        TextView[] pauseRef = {null};
        // Guards against re-entry. When a write fails, the switch is flipped back in code, which
        // calls this listener again. The flag makes that second call return without writing.
        boolean[] updating = {false};
        // Rereads the binding each time it runs. The link is hidden when there is no binding, and
        // its label follows the binding's enabled flag.
        Runnable sync = () -> {
            Lorebook.Binding current = LorebookStore.binding(activity, characterId, bookId);
            pauseRef[0].setVisibility(current == null ? View.GONE : View.VISIBLE);
            pauseRef[0].setText(current != null && current.enabled
                    ? "已启用 · 点此停用" : "已停用 · 点此启用");
        };
        toggleRef[0] = LorebookUi.toggle(activity, "绑定 " + name, binding != null, checked -> {
            if (updating[0]) {
                return;
            }
            if (LorebookUi.write(activity, () -> LorebookStore.setBound(activity,
                    characterId, bookId, checked))) {
                changed.run(); sync.run();
            } else {
                updating[0] = true; toggleRef[0].setChecked(!checked); updating[0] = false;
            }
        });
        Lorebook.Book target = LorebookStore.book(activity, bookId);
        // Binding is blocked when the book is missing or marked broken. The row click below checks
        // this too, so a tap on the row cannot bypass it.
        toggleRef[0].setEnabled(target != null && !target.broken);
        head.addView(toggleRef[0]);
        // A tap anywhere on the row header calls `toggle()`, which runs the same listener as
        // tapping the switch itself.
        head.setOnClickListener(v -> { if (toggleRef[0].isEnabled()) toggleRef[0].toggle(); });
        row.addView(head);
        // Looks up the binding again at click time and flips its enabled flag. It does nothing if
        // the binding has disappeared or the write fails.
        pauseRef[0] = LorebookUi.link(activity, "", () -> {
            Lorebook.Binding current = LorebookStore.binding(activity, characterId, bookId);
            if (current != null && LorebookUi.write(activity, () ->
                    LorebookStore.setBindingEnabled(activity, characterId, bookId, !current.enabled))) {
                changed.run(); sync.run();
            }
        });
        pauseRef[0].setTextSize(12);
        pauseRef[0].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.addView(pauseRef[0]);
        // Runs only after `pauseRef[0]` is assigned, because `sync` dereferences it to set the
        // link's first visibility and label.
        sync.run();
        LorebookUi.add(list, row, 6);
    }
}
