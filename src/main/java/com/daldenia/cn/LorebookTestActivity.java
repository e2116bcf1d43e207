/*
 * Lets the user dry-run a single lorebook against pasted text and see which entries would fire.
 * The book comes from the "lorebook_id" intent extra. It is loaded fresh on each run and forced
 * on, so a disabled book can still be tested. The result is shown as a summary line, one card per
 * hit, an optional over-limit note and a selectable preview of the text that would be injected.
 */
package com.daldenia.cn;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

public final class LorebookTestActivity extends LorebookPage {
    private EditText input;
    private LinearLayout results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refresh() must run before the restore, because it is what creates the input field.
        refresh();
        if (savedInstanceState != null) {
            input.setText(savedInstanceState.getString("test_text", ""));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the typed text across recreation. onCreate() reads it back under the same key.
        outState.putString("test_text", input.getText().toString());
    }

    @Override
    void refresh() {
        page("测试", null);
        LinearLayout card = LorebookUi.card(this);
        input = LorebookUi.input(this, "输入一段模拟对话文本", 16000, true);
        card.addView(input);
        LorebookUi.add(body, card, 12);
        results = LorebookUi.column(this);
        body.addView(results);
        LorebookUi.add(footer, LorebookUi.button(this, "开始测试", true, this::runTest), 0);
    }

    private void runTest() {
        // Loads the book on each run, so edits made elsewhere are picked up. A missing or broken
        // book closes the screen.
        Lorebook.Book book = LorebookStore.book(this, getIntent().getStringExtra("lorebook_id"));
        if (book == null || book.broken) {
            finish();
            return;
        }
        // The store returns a copy, so forcing it on here does not change the saved book.
        Lorebook.Book forced = book;
        forced.enabled = true;
        LorebookEngine.Result result = LorebookEngine.dryRun(Collections.singletonList(forced),
                LorebookStore.settings(this), input.getText().toString(), null);
        results.removeAllViews();
        // An engine error replaces the whole result list with a single message.
        if (!result.error.isEmpty()) {
            LorebookUi.add(results, LorebookUi.text(this, "测试失败：" + result.error,
                    13, LorebookUi.DANGER, false), 12);
            return;
        }
        LorebookUi.add(results, LorebookUi.text(this, "预计注入 " + result.injectedCount()
                + " 条 · ≈" + result.injectedTokens() + " token", 13,
                LorebookUi.GREEN, true), 12);
        if (result.hits.isEmpty()) {
            LorebookUi.add(results, LorebookUi.text(this, "没有触发的条目", 13,
                    LorebookUi.MUTED, false), 12);
        }
        // Hits that were not injected are shown muted, with their skip reason added.
        for (LorebookEngine.Hit hit : result.hits) {
            LinearLayout item = LorebookUi.card(this);
            LorebookUi.add(item, LorebookUi.text(this, hit.entry.logLabel(), 15,
                    hit.injected ? LorebookUi.INK : LorebookUi.MUTED, true), 4);
            LorebookUi.add(item, LorebookUi.text(this, hit.reasonText() + " · ≈"
                    + hit.tokens + " token"
                    + (hit.injected ? "" : " · " + hit.skipText()), 12,
                    LorebookUi.MUTED, false), 0);
            LorebookUi.add(results, item, 10);
        }
        // The limit shown is fixed in this label and is not read from the engine.
        if (result.limitSkipped > 0) {
            LorebookUi.add(results, LorebookUi.text(this, "超出 500 条扫描上限："
                    + result.limitSkipped + " 条", 12,
                    LorebookUi.MUTED, false), 10);
        }
        LorebookUi.add(results, LorebookUi.text(this, "最终注入预览", 13,
                LorebookUi.INK, true), 10);
        // Made selectable so the injected text can be copied.
        TextView preview = LorebookUi.text(this, result.preview().isEmpty() ? "无注入内容" : result.preview(),
                13, LorebookUi.INK, false);
        preview.setTextIsSelectable(true);
        LinearLayout previewCard = LorebookUi.card(this);
        previewCard.addView(preview);
        LorebookUi.add(results, previewCard, 0);
    }
}
