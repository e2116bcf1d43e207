/*
 * Provides a shared base for lorebook pages: page() builds a layout of nav bar, scrolling body and
 * footer that subclasses fill in refresh(), and the class runs lorebook JSON import and export
 * through the system document picker. importFile and exportFile remember a target and open the
 * picker. onActivityResult then reads or writes the chosen document on one background thread and
 * returns to the UI thread to clear busy and either refresh and report or show the error. The
 * targets are kept in saved instance state, so a result that arrives after the activity is
 * recreated still knows its book.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 世界书页面的共用页骨架、本地导入导出与通用交互。 */
abstract class LorebookPage extends AppCompatActivity {

    /**
     * Size cap for an imported file (8 MiB), checked while the stream is read.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Request codes that let onActivityResult tell the two picker results apart.
     */
    private static final int IMPORT = 761;
    private static final int EXPORT = 762;

    /**
     * A single thread, so file jobs from this page run one at a time off the UI thread; it is shut
     * down in onDestroy.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    LinearLayout root;
    LinearLayout body;
    LinearLayout footer;

    /**
     * Id of the book to append imported entries to, or null to import them as a new book.
     */
    private String importTarget;
    private String exportTarget;
    /**
     * Set when a picker result starts processing and cleared on the UI thread when it ends; while
     * it is set, importFile and exportFile do nothing.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            importTarget = savedInstanceState.getString("import_target");
            exportTarget = savedInstanceState.getString("export_target");
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("import_target", importTarget);
        outState.putString("export_target", exportTarget);
    }

    abstract void refresh();

    /**
     * Each call replaces root, body and footer with new views, so subclasses must call it before
     * adding content. The scroll view gets weight 1 so it fills the space between the nav bar and
     * the footer.
     */
    void page(String title, View action) {
        root = LorebookUi.column(this);
        root.setBackgroundColor(getColor(R.color.page_background));
        root.addView(UiKit.navBar(this, title, v -> getOnBackPressedDispatcher().onBackPressed(),
                        action), new LinearLayout.LayoutParams(-1, LorebookUi.dp(this, 56)));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        body = LorebookUi.column(this);
        body.setPadding(LorebookUi.dp(this, 16), LorebookUi.dp(this, 6),
                LorebookUi.dp(this, 16), LorebookUi.dp(this, 18));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = LorebookUi.column(this);
        footer.setPadding(LorebookUi.dp(this, 16), LorebookUi.dp(this, 10),
                LorebookUi.dp(this, 16), LorebookUi.dp(this, 16));
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        UiKit.applyPageChrome(this);
    }

    void importFile(String target) {
        if (busy) return;
        importTarget = target;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/json", "text/json", "text/plain",
                "application/octet-stream" });
        startActivityForResult(intent, IMPORT);
    }

    void exportFile(Lorebook.Book book) {
        if (busy) return;
        exportTarget = book.id;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, LorebookTavern.exportFileName(book)), EXPORT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers, results without a URI and unrelated request codes are ignored, and
        // busy is left unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null
                || (requestCode != IMPORT && requestCode != EXPORT)) return;
        Uri uri = data.getData();
        // The target is read here from the field set when the picker was opened, or restored from
        // saved state, before the background job starts.
        String target = requestCode == IMPORT ? importTarget : exportTarget;
        busy = true;
        io.execute(() -> {
            try {
                if (requestCode == EXPORT) {
                    Lorebook.Book book = LorebookStore.book(this, target);
                    // Export fails if the book is gone or flagged broken; the message reaches the
                    // failure sheet through the catch below.
                    if (book == null || book.broken)
                        throw new IllegalStateException("世界书已不存在或数据异常");
                    byte[] bytes = LorebookTavern.export(book)
                            .getBytes(StandardCharsets.UTF_8);
                    // Mode "wt" truncates the target, so a shorter export leaves no trailing bytes
                    // from an earlier file.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException("无法打开目标文件");
                        output.write(bytes);
                    }
                    runOnUiThread(() -> {
                        busy = false;
                        // The activity may have finished while the write ran; the toast is then
                        // skipped, but busy is still reset.
                        if (!isFinishing() && !isDestroyed())
                            UiKit.toast(this, "已导出本书", true);
                    });
                    return;
                }

                // Fallback name passed to the parser when the provider returns no display-name
                // row.
                String fileName = "世界书";
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) fileName = cursor.getString(0);
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("无法打开文件");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The total is checked before each chunk is buffered, so reading stops as
                        // soon as the next read would pass the cap. For example, with 8 MiB
                        // already buffered, any further bytes fail.
                        if (output.size() + read > MAX_BYTES)
                            throw new IOException("文件超过 8 MB，请拆分后导入");
                        output.write(buffer, 0, read);
                    }
                }
                String text = output.toString("UTF-8");
                // Strips a leading byte order mark so the parser sees the JSON from its first
                // character.
                if (text.startsWith("\uFEFF")) text = text.substring(1);
                LorebookTavern.Result result = LorebookTavern.parse(text, fileName);
                if (!result.ok()) throw new IOException(result.error);
                // The entry count is read before appending so the report can show the before →
                // after change.
                Lorebook.Book old = target == null ? null : LorebookStore.book(this, target);
                int before = old == null ? 0 : old.entries.size();
                Lorebook.Book book = target == null
                        ? LorebookStore.importBook(this, result)
                        : LorebookStore.appendEntries(this, target, result.entries);
                runOnUiThread(() -> {
                    busy = false;
                    if (isFinishing() || isDestroyed()) return;
                    refresh();
                    report(result, book, before, target != null);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    if (isFinishing() || isDestroyed()) return;
                    UiKit.showRulesSheet(this,
                            requestCode == IMPORT ? "导入失败" : "导出失败",
                            e.getMessage() == null
                                    ? "无法读写文件，请检查文件内容与目录权限后重试。"
                                    : e.getMessage());
                });
            }
        });
    }

    private void report(LorebookTavern.Result result, Lorebook.Book book, int before, boolean append) {
        // A one-element array lets the button's lambda reach the dialog, which is only assigned
        // after the lambda is created.
        Dialog[] ref = new Dialog[1];
        ref[0] = LorebookUi.sheet(this, "导入完成", content -> {
            LorebookUi.add(content, LorebookUi.text(this,
                    "共 " + result.total + " 条 · 已导入 " + result.imported() + " 条",
                    15, LorebookUi.INK, true), 12);
            if (append) LorebookUi.add(content, LorebookUi.text(this,
                    "条目 " + before + " → " + book.entries.size()
                            + " 条 · 追加导入，不自动去重", 12, LorebookUi.MUTED, false), 10);
            if (result.skippedEmpty > 0) LorebookUi.add(content, LorebookUi.text(this,
                    "已跳过空正文 " + result.skippedEmpty + " 条", 12,
                    LorebookUi.MUTED, false), 8);
            if (result.disabledNoKeys > 0) LorebookUi.add(content, LorebookUi.text(this,
                    "无关键词的普通条目已停用：" + result.disabledNoKeys + " 条", 12,
                    LorebookUi.MUTED, false), 8);
            // Warns when the resulting book holds more than five constant entries.
            if (book.constantCount() > 5) LorebookUi.add(content, LorebookUi.text(this,
                    "常驻条目超过 5 条，建议精简以减少消耗", 12,
                    LorebookUi.DANGER, false), 8);
            for (LorebookTavern.Ignored ignored : result.ignoredList())
                LorebookUi.add(content, LorebookUi.text(this,
                        ignored.field + " · " + ignored.reason
                                + "（" + ignored.count + " 处）", 12,
                        LorebookUi.MUTED, false), 8);
            LorebookUi.add(content, LorebookUi.button(this, "打开这本书", true, () -> {
                ref[0].dismiss();
                // On a LorebookDetailActivity the button refreshes the current page; other pages
                // open the imported book by id.
                if (this instanceof LorebookDetailActivity) refresh();
                else LorebookUi.openBook(this, book.id);
            }), 0);
        });
    }

    @Override protected void onDestroy() {
        // Stops new jobs from being accepted; a job that is already running still finishes, and
        // its UI callback checks isDestroyed first.
        io.shutdown();
        super.onDestroy();
    }

}
