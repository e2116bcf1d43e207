/*
 * Shows the lorebook shelf: a header with a history button, counts and a settings link, one card
 * per stored book, and footer buttons to create or import a book. refresh reloads the books from
 * LorebookStore and builds every view each time. It runs on create, on each resume so changes made
 * in other screens appear on return, and after a book is toggled.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public final class LorebookActivity extends LorebookPage {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override void refresh() {
        // The history icon opens LorebookLogActivity; 8dp padding and a 48dp minimum size give it
        // a full touch target.
        ImageView history = new ImageView(this);
        history.setImageResource(android.R.drawable.ic_menu_recent_history);
        history.setImageTintList(ColorStateList.valueOf(LorebookUi.color(this, LorebookUi.GREEN)));
        history.setContentDescription("记录");
        history.setPadding(LorebookUi.dp(this, 8.0F), LorebookUi.dp(this, 8.0F),
                LorebookUi.dp(this, 8.0F), LorebookUi.dp(this, 8.0F));
        history.setMinimumWidth(LorebookUi.dp(this, 48.0F));
        history.setMinimumHeight(LorebookUi.dp(this, 48.0F));
        history.setBackgroundResource(R.drawable.background_sheet_option);
        history.setOnClickListener(view -> startActivity(new Intent(this, LorebookLogActivity.class)));
        page(getString(R.string.lorebook_title), history);

        List<Lorebook.Book> books = LorebookStore.books(this);
        // shelf[0] and shelf[1] are shown as the two counts in the summary label.
        int[] shelf = LorebookStore.shelfSummary(books);
        LinearLayout summary = LorebookUi.row(this);
        LorebookUi.weight(summary, LorebookUi.text(this,
                "已启用 " + shelf[0] + " 本 · 共 " + shelf[1] + " 条", 13, LorebookUi.MUTED, false));
        summary.addView(LorebookUi.link(this, "设置",
                () -> LorebookUi.globalSettings(this)));
        LorebookUi.add(body, summary, 8);

        if (books.isEmpty()) {
            LinearLayout empty = LorebookUi.column(this);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, LorebookUi.dp(this, 64.0F), 0, 0);
            ImageView cat = new ImageView(this);
            cat.setImageResource(R.drawable.ic_cat_bubble);
            // The image is marked not important for accessibility, so screen readers read only the
            // message below it.
            cat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            empty.addView(cat, new LinearLayout.LayoutParams(
                    LorebookUi.dp(this, 80.0F), LorebookUi.dp(this, 80.0F)));
            TextView text = LorebookUi.text(this, getString(R.string.lorebook_empty),
                    13, LorebookUi.MUTED, false);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, LorebookUi.dp(this, 16.0F), 0, 0);
            LorebookUi.add(empty, text, 0);
            LorebookUi.add(body, empty, 0);
        }
        for (Lorebook.Book book : books) {
            LinearLayout card = LorebookUi.card(this);
            LinearLayout row = LorebookUi.row(this);
            LinearLayout copy = LorebookUi.column(this);
            LorebookUi.add(copy,
                    LorebookUi.text(this, book.name, 15, LorebookUi.INK, true), 4);
            int bound = LorebookStore.boundCount(this, book.id);
            // A broken book shows an error text in the danger colour instead of its entry and
            // binding counts.
            String subtitle = book.broken
                    ? "数据异常"
                    : "条目 " + book.entries.size() + " 条 · "
                    + (bound == 0 ? "未绑定角色" : "已绑定 " + bound + " 个角色");
            TextView subtitleText = LorebookUi.text(this, subtitle,
                    12, book.broken ? LorebookUi.DANGER : LorebookUi.MUTED, false);
            // In this branch the subtitle always contains the unbound marker, so indexOf never
            // returns -1. The span colours from the marker to the end.
            if (!book.broken && bound == 0) {
                SpannableString spannable = new SpannableString(subtitle);
                int marker = subtitle.indexOf("未绑定角色");
                spannable.setSpan(new ForegroundColorSpan(LorebookUi.color(this, LorebookUi.DANGER)),
                        marker, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                subtitleText.setText(spannable);
            }
            LorebookUi.add(copy, subtitleText, 0);
            LorebookUi.weight(row, copy);
            // The switch shows on only for an enabled book that is not broken, and it is disabled
            // for broken books.
            SwitchMaterial toggle = LorebookUi.toggle(this, book.name, book.enabled && !book.broken,
                    value -> {
                        // The listener changes the shared Book object before saving it, then
                        // rebuilds the page so counts and states match what was written.
                        book.enabled = value;
                        LorebookUi.write(this, () -> LorebookStore.saveBook(this, book));
                        refresh();
                    });
            toggle.setEnabled(!book.broken);
            row.addView(toggle);
            card.addView(row);
            card.setOnClickListener(view -> LorebookUi.openBook(this, book.id));
            UiKit.pressFeedback(card);
            LorebookUi.add(body, card, 12);
        }

        footer.addView(LorebookUi.pair(this,
                LorebookUi.button(this, "＋ 新建世界书", true, () ->
                        LorebookUi.nameSheet(this, "新建世界书", "", name -> {
                            // A one-element array lets the lambda pass out the created book; it is
                            // opened only when write returns true.
                            Lorebook.Book[] created = new Lorebook.Book[1];
                            if (LorebookUi.write(this, () ->
                                    created[0] = LorebookStore.createBook(this, name))) {
                                LorebookUi.openBook(this, created[0].id);
                            }
                        })),
                LorebookUi.button(this, "导入世界书", false, () -> importFile(null))));
    }
}
