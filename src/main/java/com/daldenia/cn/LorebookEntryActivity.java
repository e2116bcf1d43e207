/*
 * Edits a single lorebook entry, either new or existing, and writes it into its book only when the
 * user saves. onCreate loads the book and entry into a working copy, draft, and stores a JSON
 * snapshot of it in original. refresh then builds the form; most controls write into draft as soon
 * as they change, while the text fields and keyword chips are copied in by collect before saving,
 * state saving or change checks. Back presses and finish calls go through requestExit, which asks
 * before discarding changes unless completed is set. A full-screen dialog edits the content text
 * on its own and copies it back on confirm, and the inner KeyInput class turns typed, separated
 * words into removable chips.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class LorebookEntryActivity extends LorebookPage {
    private String bookId;
    private String entryId;
    /**
     * Working copy that the form edits. It is a copy of the stored entry or a new Entry, and save
     * stores another copy, so the book never holds this object.
     */
    private Lorebook.Entry draft;
    /**
     * JSON of the draft as first loaded, kept across recreation; dirty() compares the current
     * draft against it to detect unsaved edits.
     */
    private String original;
    private EditText title;
    private EditText content;
    private EditText group;
    private TextView keyLabel;
    private KeyInput keys;
    private KeyInput secondary;
    private TextView advancedSummary;
    private boolean advancedOpen;
    /**
     * Set once the page may close without asking. The overridden finish() checks it, so a save, a
     * delete, a confirmed discard or a failed load does not raise the discard prompt again.
     */
    private boolean completed;
    private Dialog fullDialog;
    private EditText fullEditor;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A null entry_id means a new entry is being created; a non-null id that the book no
        // longer contains closes the page below.
        bookId = getIntent().getStringExtra("lorebook_id");
        entryId = getIntent().getStringExtra("entry_id");
        Lorebook.Book book = LorebookStore.book(this, bookId);
        if (book == null || book.broken) {
            // completed is set before finish() so the override skips requestExit; draft is still
            // null here.
            completed = true;
            finish();
            return;
        }
        Lorebook.Entry found = book.find(entryId);
        if (entryId != null && found == null) {
            completed = true;
            finish();
            return;
        }
        draft = found == null ? new Lorebook.Entry() : found.copy();
        // The id is assigned before the snapshot is taken, so it is part of original and does not
        // by itself make the draft look changed.
        if (draft.id.isEmpty()) draft.id = Lorebook.newId("e");
        original = json(draft);
        // After recreation the saved draft replaces the freshly loaded copy, and the loaded copy
        // stays if parsing fails. original is restored too, so changes are still measured against
        // the first load.
        if (state != null) {
            try { draft = Lorebook.Entry.fromJson(new JSONObject(state.getString("draft", original))); }
            catch (Exception ignored) { }
            original = state.getString("original", original);
            advancedOpen = state.getBoolean("advanced");
        }
        refresh();
        // refresh creates new KeyInput objects with empty boxes, so text that was still being
        // typed is put back afterwards. The full-screen dialog is reopened with its own unsaved
        // text.
        if (state != null) {
            keys.input.setText(state.getString("pending_keys", ""));
            secondary.input.setText(state.getString("pending_secondary", ""));
            if (state.getBoolean("fullscreen")) openFullScreen(state.getString("full_text", ""));
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                requestExit();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // title is null only when refresh never ran because loading failed, and then there is
        // nothing to save. collect runs first so that text typed into the fields is included in
        // the saved draft JSON.
        if (draft != null && title != null) {
            collect();
            state.putString("draft", json(draft));
            state.putString("original", original);
            state.putBoolean("advanced", advancedOpen);
            state.putString("pending_keys", keys.input.getText().toString());
            state.putString("pending_secondary", secondary.input.getText().toString());
            state.putBoolean("fullscreen", fullDialog != null && fullDialog.isShowing());
            if (fullEditor != null) state.putString("full_text", fullEditor.getText().toString());
        }
        super.onSaveInstanceState(state);
    }

    @Override
    void refresh() {
        page(entryId == null ? "新建条目" : "编辑条目", null);
        LinearLayout labelField = field("标题（选填）");
        title = LorebookUi.input(this, "备注名，不会发给角色", 60, false);
        title.setText(draft.title);
        labelField.addView(title);

        LinearLayout keyField = field("关键词");
        // field() puts its label first in the card, and keeping a reference lets triggerMode
        // switch it between required and optional wording.
        TextView keyTitle = (TextView) keyField.getChildAt(0);
        keyLabel = keyTitle;
        keyTitle.setText(draft.constant ? "关键词（选填）" : "关键词");
        keys = new KeyInput(draft.keys, "聊到这些词时触发，如：青云宗, 北境");
        keyField.addView(keys.root);

        LinearLayout modeField = field("触发方式");
        TextView warning = LorebookUi.text(this, "常驻条目每轮都会带上，会增加消耗", 12, LorebookUi.MUTED, false);
        warning.setVisibility(draft.constant ? View.VISIBLE : View.GONE);
        LinearLayout mode = LorebookUi.column(this);
        modeField.addView(mode);
        triggerMode(mode, warning);
        LorebookUi.add(modeField, warning, 0);

        LinearLayout contentField = field("内容");
        content = LorebookUi.input(this, "写给角色看的设定，简洁具体，如：青云宗位于北境，掌门陆青山，弟子过千。", 8000, true);
        content.setText(draft.content);
        contentField.addView(content);
        LinearLayout contentTools = LorebookUi.row(this);
        TextView count = LorebookUi.text(this, content.length() + " / 8000", 12, LorebookUi.MUTED, false);
        LorebookUi.weight(contentTools, count);
        contentTools.addView(LorebookUi.link(this, "全屏编辑", () -> openFullScreen(content.getText().toString())));
        contentField.addView(contentTools);
        // The counter follows every edit, including text pasted back from the full-screen editor.
        LorebookUi.watch(content, text -> count.setText(text.length() + " / 8000"));

        LinearLayout advanced = LorebookUi.card(this);
        LinearLayout header = LorebookUi.row(this);
        LinearLayout advancedBody = LorebookUi.column(this);
        LorebookUi.weight(header, LorebookUi.text(this, "高级设置", 13, LorebookUi.INK, true));
        advancedSummary = LorebookUi.text(this, "", 12, LorebookUi.MUTED, false);
        header.addView(advancedSummary);
        // advancedSummary has to be assigned before this call, since updateSummary does nothing
        // while it is null.
        updateSummary();
        header.setMinimumHeight(LorebookUi.dp(this, 48));
        header.setOnClickListener(view -> {
            advancedOpen = !advancedOpen;
            advancedBody.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
            updateSummary();
        });
        advanced.addView(header);
        advancedBody.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
        advanced.addView(advancedBody);
        LorebookUi.add(body, advanced, 12);

        TextView secondaryLabel = LorebookUi.text(this, "次关键词", 13, LorebookUi.INK, true);
        LorebookUi.add(advancedBody, secondaryLabel, 4);
        secondary = new KeyInput(draft.secondaryKeys, "输入后回车或逗号添加");
        advancedBody.addView(secondary.root);
        // Index of draft.secondaryLogic in Lorebook.LOGICS, or 0 when nothing matches. The chosen
        // segment is stored as LOGICS[index], so the four labels must follow the order of LOGICS.
        int logic = 0;
        for (int i = 0; i < Lorebook.LOGICS.length; i++) if (Lorebook.LOGICS[i].equals(draft.secondaryLogic)) logic = i;
        advancedBody.addView(UiKit.segmentedControl(this, new CharSequence[] { "任一", "全部", "排除任一", "排除全部" }, logic,
                index -> draft.secondaryLogic = Lorebook.LOGICS[index]),
                new LinearLayout.LayoutParams(-1, LorebookUi.dp(this, 40)));

        LorebookUi.add(advancedBody, LorebookUi.stepper(this, "顺序", draft.order, -9999, 9999, 1, value -> {
            draft.order = value;
            updateSummary();
        }), 0);
        LinearLayout probability = LorebookUi.row(this);
        TextView probabilityText = LorebookUi.text(this, "概率 " + draft.probability + "%", 13, LorebookUi.INK, false);
        probability.addView(probabilityText);
        // Slider progress 0..95 maps to a probability of 5..100 percent.
        SeekBar slider = new SeekBar(this);
        slider.setMax(95);
        // A stored value below 5 is clamped to progress 0. For example, 40% gives progress 35, and
        // dragging back to 35 stores 40 again.
        slider.setProgress(Math.max(0, draft.probability - 5));
        slider.setContentDescription("注入概率，5 到 100 百分比");
        LorebookUi.weight(probability, slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write to the draft; the setProgress call above does not change
                // it.
                if (fromUser) {
                    draft.probability = progress + 5;
                    probabilityText.setText("概率 " + draft.probability + "%");
                    updateSummary();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        LorebookUi.add(advancedBody, probability, 0);
        LorebookUi.add(advancedBody, LorebookUi.stepper(this, "粘性轮数", draft.sticky, 0, 999, 1, value -> draft.sticky = value), 0);
        LorebookUi.add(advancedBody, LorebookUi.stepper(this, "冷却轮数", draft.cooldown, 0, 999, 1, value -> draft.cooldown = value), 0);
        LorebookUi.add(advancedBody, LorebookUi.stepper(this, "延迟轮数", draft.delay, 0, 999, 1, value -> draft.delay = value), 0);

        LinearLayout depthBox = LorebookUi.column(this);
        renderDepth(depthBox);
        // Switch on means scanDepth is null, so the entry follows the global setting. Switching
        // off starts the stepper at the current global scan depth.
        LorebookUi.add(advancedBody, LorebookUi.switchRow(this, "扫描深度跟随全局", draft.scanDepth == null, enabled -> {
            draft.scanDepth = enabled ? null : Integer.valueOf(LorebookStore.settings(this).scanDepth);
            renderDepth(depthBox);
        }), 0);
        advancedBody.addView(depthBox);
        TextView groupLabel = LorebookUi.text(this, "互斥组（选填）", 13, LorebookUi.INK, true);
        LorebookUi.add(advancedBody, groupLabel, 4);
        group = LorebookUi.input(this, "同组每轮只注入顺序最高的一条", 40, false);
        group.setText(draft.group);
        advancedBody.addView(group);

        TextView save = LorebookUi.button(this, "保存", true, this::save);
        // Only a new entry lacks the delete button, so confirmDelete never runs with a null
        // entryId.
        if (entryId == null) LorebookUi.add(footer, save, 0);
        else {
            TextView delete = LorebookUi.button(this, "删除", false, this::confirmDelete);
            delete.setTextColor(LorebookUi.color(this, LorebookUi.DANGER));
            GradientDrawable deleteBackground = LorebookUi.shape(this, LorebookUi.color(this, 0xFFFFFFFF), 24);
            deleteBackground.setStroke(LorebookUi.dp(this, 1), 0xFFF0D4D3);
            delete.setBackground(deleteBackground);
            footer.addView(LorebookUi.pair(this, delete, save));
        }
    }

    /**
     * Creates a labelled card, appends it to the page body and returns it so the caller can add
     * the input.
     */
    private LinearLayout field(String label) {
        LinearLayout card = LorebookUi.card(this);
        LorebookUi.add(card, LorebookUi.text(this, label, 13, LorebookUi.INK, true), 6);
        LorebookUi.add(body, card, 12);
        return card;
    }

    private void triggerMode(LinearLayout container, TextView warning) {
        container.removeAllViews();
        // The control is rebuilt from draft.constant, so after a rejected switch the repost below
        // shows the old mode again.
        container.addView(UiKit.segmentedControl(this, new CharSequence[] { "关键词触发", "常驻" }, draft.constant ? 1 : 0, mode -> {
            // The limit is checked against the stored book, not against other unsaved edits.
            if (mode == 1 && !canBeConstant()) {
                UiKit.toast(this, "每本书最多新设 5 条常驻条目，请先精简", false);
                // Rebuild the control so the selection snaps back to the previous mode.
                container.post(() -> triggerMode(container, warning));
                return;
            }
            draft.constant = mode == 1;
            keyLabel.setText(draft.constant ? "关键词（选填）" : "关键词");
            warning.setVisibility(draft.constant ? View.VISIBLE : View.GONE);
        }), new LinearLayout.LayoutParams(-1, LorebookUi.dp(this, 40)));
    }

    /**
     * The stepper is rebuilt on each toggle because its starting value comes from draft.scanDepth
     * at creation time.
     */
    private void renderDepth(LinearLayout box) {
        box.removeAllViews();
        box.setVisibility(draft.scanDepth == null ? View.GONE : View.VISIBLE);
        if (draft.scanDepth != null) box.addView(LorebookUi.stepper(this, "扫描深度（轮）", draft.scanDepth, 0, 20, 1, value -> draft.scanDepth = value));
    }

    private void updateSummary() {
        // For example, order 10 and probability 40 with the card open show "顺序 10 · 概率 40% ⌃".
        if (advancedSummary != null) advancedSummary.setText("顺序 " + draft.order + " · 概率 " + draft.probability + "% " + (advancedOpen ? "⌃" : "⌄"));
    }

    private void collect() {
        // The chip lists are copied, so the draft does not share the KeyInput.values list that
        // later edits change.
        draft.title = title.getText().toString();
        draft.content = content.getText().toString();
        draft.keys = new ArrayList<>(keys.values);
        draft.secondaryKeys = new ArrayList<>(secondary.values);
        draft.group = group.getText().toString();
    }

    private boolean canBeConstant() {
        // Reads the stored book. An entry already stored as constant may stay constant; any other
        // entry may become constant only while fewer than 5 stored entries are constant. For
        // example, with 5 stored constants and this entry stored as keyword-triggered, the result
        // is false.
        Lorebook.Book book = LorebookStore.book(this, bookId);
        if (book == null) return false;
        Lorebook.Entry saved = book.find(entryId);
        return (saved != null && saved.constant) || book.constantCount() < 5;
    }

    private void save() {
        // Pending typed keywords are turned into chips first. If one breaks the length or count
        // limit, the error stays on the input and nothing is saved.
        if (!keys.flush() || !secondary.flush()) return;
        collect();
        if (draft.content.trim().isEmpty()) {
            content.setError("请填写内容");
            content.requestFocus();
            return;
        }
        if (!draft.constant && draft.keys.isEmpty()) {
            keys.input.setError("请添加至少一个关键词");
            keys.input.requestFocus();
            return;
        }
        if (draft.constant && !canBeConstant()) {
            UiKit.showRulesSheet(this, "常驻条目已达上限", "每本书最多新设 5 条常驻条目，请先精简已有常驻条目。");
            return;
        }
        // The book is reloaded at save time and the draft is merged into that fresh copy.
        Lorebook.Book book = LorebookStore.book(this, bookId);
        if (book == null || book.broken) {
            UiKit.toast(this, "世界书已不存在或数据异常", false);
            return;
        }
        // When entryId is null, saved is treated as absent and the draft is appended as a new
        // entry.
        Lorebook.Entry saved = book.find(entryId);
        if (entryId != null && saved == null) {
            UiKit.toast(this, "条目已不存在", false);
            return;
        }
        // normalize runs before the copy, so the stored entry is the normalized form.
        draft.normalize();
        if (saved == null) book.entries.add(draft.copy());
        else book.entries.set(book.entries.indexOf(saved), draft.copy());
        // The page closes only when the write reports success; otherwise the form stays open with
        // the user's edits.
        if (LorebookUi.write(this, () -> LorebookStore.saveBook(this, book))) {
            completed = true;
            finish();
        }
    }

    private void confirmDelete() {
        UiKit.confirmDelete(this, "删除条目？", "删除后无法恢复。", () -> {
            Lorebook.Book book = LorebookStore.book(this, bookId);
            if (book == null) return;
            // Removes every entry whose id matches, then writes the book.
            book.entries.removeIf(entry -> entryId.equals(entry.id));
            if (LorebookUi.write(this, () -> LorebookStore.saveBook(this, book))) {
                completed = true;
                finish();
            }
        });
    }

    private boolean dirty() {
        // Before refresh runs there is no form, so there is nothing unsaved. collect updates draft
        // as a side effect.
        if (title == null) return false;
        collect();
        // Text still sitting in either keyword box counts as unsaved even though it is not yet a
        // chip.
        return !original.equals(json(draft)) || !keys.input.getText().toString().trim().isEmpty()
                || !secondary.input.getText().toString().trim().isEmpty();
    }

    private void requestExit() {
        // super.finish() is called directly to bypass the override, which would otherwise call
        // requestExit again.
        if (!completed && dirty()) UiKit.confirmAction(this, "放弃修改？", "未保存的修改将丢失。", "放弃修改", true, () -> {
            completed = true;
            super.finish();
        });
        else {
            completed = true;
            super.finish();
        }
    }

    @Override
    public void finish() {
        // Any finish() call before the page is done, including one from shared page code, goes
        // through the discard check. Before a draft exists, the page closes at once.
        if (!completed && draft != null) requestExit();
        else super.finish();
    }

    private static String json(Lorebook.Entry entry) {
        // Returns an empty string if serialization fails, which the change check then compares
        // like any other text.
        try { return entry.toJson().toString(); }
        catch (Exception exception) { return ""; }
    }

    @Override
    protected void onDestroy() {
        // Closes a dialog that is still showing so it does not outlive the activity's window.
        if (fullDialog != null) fullDialog.dismiss();
        super.onDestroy();
    }

    private void openFullScreen(String initialText) {
        fullDialog = new ComponentDialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LinearLayout shell = LorebookUi.column(this);
        shell.setPadding(LorebookUi.dp(this, 16), LorebookUi.dp(this, 16), LorebookUi.dp(this, 16), LorebookUi.dp(this, 16));
        shell.setBackgroundColor(getColor(R.color.page_background));
        // Snapshot of the main content field. Discard compares the dialog text with it, so a
        // dialog restored with different full_text still asks before discarding.
        String entrySnapshot = content.getText().toString();
        Runnable discard = () -> {
            if (fullEditor.getText().toString().equals(entrySnapshot)) fullDialog.dismiss();
            else UiKit.confirmAction(this, "放弃修改？", "全屏编辑的修改将丢失。", "放弃修改", true, () -> fullDialog.dismiss());
        };
        shell.addView(UiKit.navBar(this, "内容", backView -> discard.run(), LorebookUi.link(this, "完成", () -> {
            // Done is the only path that copies the text back; closing any other way leaves the
            // content field unchanged.
            content.setText(fullEditor.getText());
            fullDialog.dismiss();
        })), new LinearLayout.LayoutParams(-1, LorebookUi.dp(this, 56)));
        fullEditor = LorebookUi.input(this, "写给角色看的设定", 8000, true);
        fullEditor.setText(initialText);
        shell.addView(fullEditor, new LinearLayout.LayoutParams(-1, 0, 1));
        fullDialog.setContentView(shell);
        UiKit.fitSystemBars(shell);
        // Outside touches are ignored and back presses use the same discard check as the nav bar's
        // back action.
        fullDialog.setCanceledOnTouchOutside(false);
        ((ComponentDialog) fullDialog).getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                discard.run();
            }
        });
        fullDialog.show();
        // The window is sized only after show(), since getWindow layout changes are applied to the
        // shown dialog.
        Window window = fullDialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            UiKit.applyScrim(window, 0.40f, false);
        }
    }

    /**
     * Holds a keyword list as chips above a text box. values is this instance's own list and
     * reaches the draft only through collect.
     */
    private final class KeyInput {
        final LinearLayout root = LorebookUi.column(LorebookEntryActivity.this);
        final ChipGroup chips = new ChipGroup(LorebookEntryActivity.this);
        final List<String> values;
        final EditText input;
        /**
         * Set while the code replaces the box's text, so the watcher ignores that change.
         */
        private boolean changing;

        KeyInput(List<String> source, String hint) {
            values = new ArrayList<>(source);
            root.addView(chips);
            input = LorebookUi.input(LorebookEntryActivity.this, hint, 2400, false);
            input.setTextSize(13);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            root.addView(input);
            render();
            // Typing a separator turns everything before the last separator into chips.
            LorebookUi.watch(input, text -> {
                if (changing || (!text.contains(",") && !text.contains("，") && !text.contains("\n"))) return;
                // Only the text before the last separator is turned into chips. For example,
                // "青云宗，北境,星" adds 青云宗 and 北境 and leaves "星" in the box. If adding fails, the text
                // stays where it is.
                int separator = Math.max(Math.max(text.lastIndexOf(','), text.lastIndexOf('，')), text.lastIndexOf('\n'));
                if (addWords(text.substring(0, separator))) {
                    changing = true;
                    input.setText(text.substring(separator + 1));
                    input.setSelection(input.length());
                    changing = false;
                }
            });
            input.setOnEditorActionListener((TextView field, int action, KeyEvent event) -> {
                // Accepts the IME done action, or a hardware Enter key-down, and consumes it after
                // flushing.
                if (action != EditorInfo.IME_ACTION_DONE
                        && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) return false;
                flush();
                return true;
            });
        }

        boolean addWords(String raw) {
            // Words are built into a copy, so a failure leaves values unchanged and nothing in the
            // batch is added. Blank words and duplicates, including repeats within the same input,
            // are skipped. A word longer than 60 characters, or a 41st keyword, rejects the whole
            // batch.
            List<String> next = new ArrayList<>(values);
            for (String word : raw.split("[,，\\n]")) {
                String clean = word.trim();
                if (clean.isEmpty() || next.contains(clean)) continue;
                if (clean.length() > 60) {
                    input.setError("每个关键词最多 60 字");
                    return false;
                }
                if (next.size() >= 40) {
                    input.setError("最多 40 个关键词");
                    return false;
                }
                next.add(clean);
            }
            values.clear();
            values.addAll(next);
            render();
            return true;
        }

        boolean flush() {
            // Empty input succeeds and simply clears the box.
            if (!addWords(input.getText().toString())) return false;
            changing = true;
            input.setText("");
            changing = false;
            return true;
        }

        void render() {
            chips.removeAllViews();
            // Iterates over a copy of the list. Each chip's close icon removes its value and
            // rebuilds all chips.
            for (String value : new ArrayList<>(values)) {
                Chip chip = new Chip(LorebookEntryActivity.this);
                chip.setText(value);
                chip.setTextSize(12);
                chip.setTextColor(LorebookUi.color(LorebookEntryActivity.this, LorebookUi.GREEN));
                chip.setChipBackgroundColor(android.content.res.ColorStateList.valueOf(
                        ThemeSettings.isNight(LorebookEntryActivity.this)
                                ? LorebookEntryActivity.this.getColor(R.color.surface_muted) : 0xFFEBF0EB));
                chip.setCloseIconResource(R.drawable.ic_lorebook_chip_close);
                chip.setCloseIconTint(android.content.res.ColorStateList.valueOf(
                        LorebookUi.color(LorebookEntryActivity.this, LorebookUi.GREEN)));
                chip.setCloseIconVisible(true);
                chip.setCheckable(false);
                chip.setOnCloseIconClickListener(view -> {
                    values.remove(value);
                    render();
                });
                chip.setCloseIconContentDescription("删除关键词 " + value);
                chips.addView(chip);
            }
        }
    }
}
