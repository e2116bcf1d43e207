package com.daldenia.cn;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个角色的记忆：笔记本、导入的记忆、角色档案（Wiki）和把六层记忆织在一起的蛛网。
 * 顶部的构成条显示这些记忆在每次发送的上下文里各占多少字。
 * extra {@code archive} 为真时直接打开档案页。
 */
public final class CharacterMemoryActivity extends AppCompatActivity {
    static final String EXTRA_CHARACTER_ID = "character_id";
    static final String EXTRA_CHARACTER_NAME = "character_name";
    static final String EXTRA_ARCHIVE = "archive";

    static final int TAB_NOTES = 0;
    static final int TAB_UPLOADS = 1;
    static final int TAB_WIKI = 2;
    static final int TAB_GRAPH = 3;
    private static final String[] TABS = {"笔记本", "导入", "档案", "蛛网"};
    private static final int REQUEST_TEXT_FILE = 7301;
    private static final int MAX_FILE_BYTES = 2 * 1024 * 1024;
    private static final int GRAPH_LIMIT = 400;

    private static final String[] WIKI_FOLDERS = {"user", "people", "events", "us", "timeline"};
    private static final String[] WIKI_FOLDER_LABELS = {"关于你", "人物", "事件", "我们", "时间线"};
    private static final String[] HUB_TITLES = {"聊天", "笔记本", "前情提要", "档案", "向量库", "检索"};
    private static final int[] LAYER_COLORS = {
            0xFF2BA86A, 0xFFF29B38, 0xFFE0B400, 0xFF3D8BF2, 0xFF8E63E8, 0xFFE2588F};
    private static final int[] RELATION_COLORS = {
            0x66888888, 0xFFE0B400, 0xFFF29B38, 0xFF3D8BF2, 0xFF8E63E8, 0xFFE2588F};

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String characterId = "";
    private String characterName = "";
    private int tab = TAB_NOTES;
    private int generation;

    private FrameLayout body;
    private ScrollView scroll;
    private LinearLayout content;
    private FrameLayout graphBox;
    private MemoryGraphView graphView;
    private MemoryGraph graph;
    private LinearLayout graphDetail;
    private final boolean[] visibleLayers = {true, true, true, true, true, true};

    /** The text box of the open import sheet, filled from a picked file. */
    private EditText importText;
    private boolean importing;
    private String importStatus = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String id = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        if (id == null || id.isEmpty()) {
            finish();
            return;
        }
        characterId = id;
        String name = getIntent().getStringExtra(EXTRA_CHARACTER_NAME);
        characterName = name == null ? "" : name.trim();
        if (characterName.isEmpty()) {
            CharacterStore.CharacterSummary summary = findCharacter();
            if (summary != null && summary.name != null) characterName = summary.name.trim();
        }
        if (getIntent().getBooleanExtra(EXTRA_ARCHIVE, false)) tab = TAB_WIKI;
        if (state != null) tab = state.getInt("tab", tab);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
        page.addView(UiKit.navBar(this, characterName.isEmpty() ? "记忆" : characterName + " 的记忆",
                        v -> finish(), null),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        View tabs = UiKit.segmentedControl(this, TABS, tab, this::selectTab);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, dp(40));
        tabParams.setMargins(dp(16), dp(4), dp(16), dp(8));
        page.addView(tabs, tabParams);

        body = new FrameLayout(this);
        scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(4), dp(16), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        UiKit.applyPageChrome(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Chat can write notes and wiki pages while this page is away.
        showTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("tab", tab);
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    private void selectTab(int index) {
        if (index == tab) return;
        tab = index;
        showTab();
    }

    private void showTab() {
        if (content == null) return;
        boolean graphTab = tab == TAB_GRAPH;
        scroll.setVisibility(graphTab ? View.GONE : View.VISIBLE);
        if (graphBox != null) graphBox.setVisibility(graphTab ? View.VISIBLE : View.GONE);
        if (tab == TAB_NOTES) loadNotes();
        else if (tab == TAB_UPLOADS) loadUploads();
        else if (tab == TAB_WIKI) loadWiki();
        else loadGraph();
    }

    /** Reloads whatever tab is showing, e.g. after an edit. */
    private void reload() {
        if (!isFinishing() && !isDestroyed()) showTab();
    }

    private void loading() {
        content.removeAllViews();
        content.addView(UiKit.loadingRow(this, "加载中…"), new LinearLayout.LayoutParams(-1, -2));
    }

    /** Runs work off the main thread and hands its result to the UI unless the tab moved on. */
    private <T> void background(java.util.concurrent.Callable<T> work, java.util.function.Consumer<T> ui) {
        if (io.isShutdown()) return;
        int current = ++generation;
        io.execute(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = null;
            }
            T loaded = result;
            runOnUiThread(() -> {
                if (current != generation || isFinishing() || isDestroyed()) return;
                ui.accept(loaded);
            });
        });
    }

    // ───── 笔记本 ─────

    private static final class NotesData {
        JSONObject stats;
        List<MemoryStore.Item> notes;
        boolean readOnly;
    }

    private void loadNotes() {
        loading();
        background(() -> {
            NotesData data = new NotesData();
            data.stats = promptStats();
            data.notes = MemoryStore.items(this, characterId, MemoryStore.KIND_NOTE);
            data.readOnly = DynamicThinking.active(this);
            return data;
        }, this::renderNotes);
    }

    private void renderNotes(NotesData data) {
        content.removeAllViews();
        if (data == null) {
            content.addView(UiKit.stateText(this, "记忆读取失败"), new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        LinearLayout statsCard = UiKit.groupCard(this);
        statsCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        statsCard.addView(BodyStatsView.detail(this, data.stats), new LinearLayout.LayoutParams(-1, -2));
        TextView statsNote = UiKit.footnote(this, "这些记忆每次聊天都会带给 TA；聊天记录另按上下文设置截取。");
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = dp(10);
        statsCard.addView(statsNote, noteParams);
        content.addView(statsCard, cardParams());

        content.addView(section("笔记本（" + data.notes.size() + " 条）"));
        if (data.readOnly) {
            content.addView(UiKit.stateText(this, "动态思考开启时，笔记由 TA 自己整理，这里只能查看。"),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout card = UiKit.groupCard(this);
        if (data.notes.isEmpty()) {
            card.addView(Rows.state(this, "TA 还没有记下什么。聊天中 TA 觉得值得记住的事会写在这里。"));
        }
        for (int i = 0; i < data.notes.size(); i++) {
            MemoryStore.Item item = data.notes.get(i);
            if (i > 0) card.addView(Rows.divider(this));
            View.OnClickListener click = data.readOnly ? null : v -> itemActions(item);
            card.addView(Rows.entry(this, MemoryStore.formatTime(item.timestamp), item.text,
                    item.indexed ? "已入库" : "待入库", 0, click));
        }
        content.addView(card, cardParams());
    }

    /**
     * The memory parts every request carries, by characters: the character's setting, the user's
     * intro, the notebook, the wiki context and the summary of earlier chat.
     */
    private JSONObject promptStats() throws Exception {
        JSONArray sections = new JSONArray();
        CharacterStore.CharacterSummary summary = findCharacter();
        addSection(sections, getString(R.string.common_persona), summary == null ? "" : summary.setting);
        addSection(sections, getString(R.string.context_part_user_persona),
                UserPersona.effective(this, characterId));
        addSection(sections, "笔记本", MemoryStore.notebookPrompt(this, characterId));
        JSONObject wiki = LocalWiki.chatPayload(this, characterId);
        if (wiki != null) {
            addSection(sections, getString(R.string.context_part_wiki), wiki.optString("core")
                    + wiki.optString("dislikes") + wiki.optString("due") + wiki.optString("index"));
        }
        ContextCompactor.Summary compact = ContextCompactor.current(this, characterId);
        addSection(sections, "前情提要", compact == null ? "" : compact.rendered);
        return new JSONObject().put("sections", sections);
    }

    private static void addSection(JSONArray sections, String name, String text) throws Exception {
        int chars = text == null ? 0 : text.trim().codePointCount(0, text.trim().length());
        if (chars > 0) sections.put(new JSONObject().put("name", name).put("chars", chars));
    }

    // ───── 导入的记忆 ─────

    private void loadUploads() {
        loading();
        background(() -> MemoryStore.items(this, characterId, MemoryStore.KIND_UPLOAD), this::renderUploads);
    }

    private void renderUploads(List<MemoryStore.Item> items) {
        content.removeAllViews();
        if (items == null) items = new ArrayList<>();
        content.addView(UiKit.stateText(this, "把日记、聊天记录或设定资料导入成记忆，TA 聊天时会按意思找回相关的片段。"
                        + "每段最多 " + MemoryStore.UPLOAD_CHUNK_MAX + " 字，一次最多 "
                        + MemoryStore.UPLOAD_MAX_CHUNKS + " 段。"),
                new LinearLayout.LayoutParams(-1, -2));
        TextView add = UiKit.primaryButton(this, importing ? "正在导入…" : "导入记忆");
        add.setEnabled(!importing);
        add.setOnClickListener(v -> showImportSheet());
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(-1, dp(UiTokens.ROW_BUTTON));
        addParams.topMargin = dp(4);
        addParams.bottomMargin = dp(4);
        content.addView(add, addParams);
        if (!importStatus.isEmpty()) {
            content.addView(UiKit.stateText(this, importStatus), new LinearLayout.LayoutParams(-1, -2));
        }

        // Items arrive newest first; batches keep that order.
        Map<String, List<MemoryStore.Item>> batches = new LinkedHashMap<>();
        for (MemoryStore.Item item : items) {
            batches.computeIfAbsent(item.batch.isEmpty() ? "#" + item.id : item.batch,
                    k -> new ArrayList<>()).add(item);
        }
        if (batches.isEmpty()) {
            content.addView(section("导入的记忆"));
            LinearLayout card = UiKit.groupCard(this);
            card.addView(Rows.state(this, "还没有导入过记忆"));
            content.addView(card, cardParams());
            return;
        }
        for (Map.Entry<String, List<MemoryStore.Item>> batch : batches.entrySet()) {
            List<MemoryStore.Item> rows = batch.getValue();
            MemoryStore.Item first = rows.get(0);
            String source = first.source.isEmpty() ? "导入的记忆" : first.source;
            content.addView(section(source + " · " + rows.size() + " 段"));
            LinearLayout card = UiKit.groupCard(this);
            for (int i = 0; i < rows.size(); i++) {
                MemoryStore.Item item = rows.get(i);
                if (i > 0) card.addView(Rows.divider(this));
                card.addView(Rows.entry(this, MemoryStore.formatTime(item.timestamp), item.text,
                        item.indexed ? "已入库" : "待入库", 4, v -> itemActions(item)));
            }
            if (!batch.getKey().startsWith("#") && rows.size() > 1) {
                card.addView(Rows.divider(this));
                String batchId = batch.getKey();
                card.addView(Rows.action(this, "删除这一批", rows.size() + " 段",
                        v -> deleteBatch(batchId, rows.size())), Rows.single(this));
            }
            content.addView(card, cardParams());
        }
    }

    private void deleteBatch(String batchId, int count) {
        UiKit.confirmAction(this, "删除这一批导入？", "这 " + count + " 段记忆会一起忘掉，不能恢复。", "删除", true,
                () -> SyncGate.run(this, "删除中…", () -> {
                    int removed = MemoryStore.deleteUploads(this, characterId, null, batchId);
                    return removed > 0 ? null : "没有删除成功";
                }, error -> {
                    UiKit.toast(this, error == null ? "已删除" : error, error == null);
                    reload();
                }));
    }

    private void showImportSheet() {
        if (importing) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = UiKit.sheetContent(this, "导入记忆",
                "空行分段，过长的段落会按 " + MemoryStore.UPLOAD_CHUNK_MAX + " 字切开。");
        EditText source = input("来源（选填），例如：旅行日记", false);
        source.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        sheet.addView(source, inputParams());
        EditText text = input("粘贴要导入的内容", true);
        sheet.addView(text, inputParams());
        importText = text;
        TextView pick = new TextView(this);
        pick.setText("从文本文件读取 ›");
        pick.setTextSize(UiTokens.TEXT_SECONDARY);
        pick.setTextColor(ContextCompat.getColor(this, R.color.brand_green_deep));
        pick.setPadding(dp(4), dp(10), dp(4), dp(10));
        pick.setOnClickListener(v -> pickTextFile());
        sheet.addView(pick, new LinearLayout.LayoutParams(-2, -2));

        TextView cancel = new TextView(this);
        cancel.setText("取消");
        TextView confirm = new TextView(this);
        confirm.setText("导入");
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            List<String> chunks = chunks(text.getText().toString());
            if (chunks.isEmpty()) {
                UiKit.toast(this, "没有可导入的内容", false);
                return;
            }
            dialog.dismiss();
            startImport(source.getText().toString().trim(), chunks);
        });
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(12);
        sheet.addView(UiKit.actionRow(this, cancel, confirm), rowParams);
        dialog.setOnDismissListener(d -> {
            if (importText == text) importText = null;
        });
        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private void pickTextFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/*");
        try {
            startActivityForResult(intent, REQUEST_TEXT_FILE);
        } catch (Exception e) {
            UiKit.toast(this, "没有可以选择文件的应用", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TEXT_FILE || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (io.isShutdown()) return;
        io.execute(() -> {
            String text = readText(uri);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (text == null) {
                    UiKit.toast(this, "文件读不出来，或超过 2 MB", false);
                } else if (importText != null) {
                    importText.setText(text);
                    importText.setSelection(0);
                }
            });
        });
    }

    private String readText(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (out.size() + read > MAX_FILE_BYTES) return null;
                out.write(buffer, 0, read);
            }
            byte[] bytes = out.toByteArray();
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException notUtf8) {
                text = new String(bytes, Charset.forName("GBK"));
            }
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits pasted text into import chunks: paragraphs separated by blank lines, short neighbours
     * joined up to the chunk limit, long paragraphs cut at it; at most UPLOAD_MAX_CHUNKS.
     */
    static List<String> chunks(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        int max = MemoryStore.UPLOAD_CHUNK_MAX;
        StringBuilder current = new StringBuilder();
        for (String raw : text.replace("\r\n", "\n").split("\\n\\s*\\n")) {
            String paragraph = raw.trim();
            if (paragraph.isEmpty()) continue;
            if (current.length() > 0 && current.length() + 1 + paragraph.length() > max) {
                out.add(current.toString());
                current.setLength(0);
            }
            while (paragraph.length() > max) {
                if (current.length() > 0) {
                    out.add(current.toString());
                    current.setLength(0);
                }
                out.add(paragraph.substring(0, max));
                paragraph = paragraph.substring(max).trim();
            }
            if (paragraph.isEmpty()) continue;
            if (current.length() > 0) current.append('\n');
            current.append(paragraph);
        }
        if (current.length() > 0) out.add(current.toString());
        return out.size() > MemoryStore.UPLOAD_MAX_CHUNKS
                ? new ArrayList<>(out.subList(0, MemoryStore.UPLOAD_MAX_CHUNKS)) : out;
    }

    private void startImport(String source, List<String> chunks) {
        importing = true;
        importStatus = "正在保存 " + chunks.size() + " 段…";
        if (tab == TAB_UPLOADS) reload();
        MemoryStore.importAsync(this, characterId, source, chunks, System.currentTimeMillis(),
                new MemoryStore.BackfillListener() {
                    @Override
                    public void onCounted(int total) {
                        status(total > 0 ? "已保存，正在入库 0/" + total : "已保存");
                    }

                    @Override
                    public void onProgress(int done, int total) {
                        status("已保存，正在入库 " + done + "/" + total);
                    }

                    @Override
                    public void onFinished(int done, int total, MemoryApi.MemoryException failure) {
                        runOnUiThread(() -> {
                            importing = false;
                            if (failure == null) {
                                importStatus = "导入完成：" + chunks.size() + " 段，已入库 " + done + " 条";
                            } else if (failure.indexPaused) {
                                importStatus = "已保存 " + chunks.size() + " 段；向量入库暂停中，恢复后自动入库";
                            } else {
                                importStatus = "已保存 " + chunks.size() + " 段，入库没有完成："
                                        + failure.getMessage();
                            }
                            if (isFinishing() || isDestroyed()) return;
                            UiKit.toast(CharacterMemoryActivity.this, importStatus, failure == null);
                            if (tab == TAB_UPLOADS) reload();
                        });
                    }

                    private void status(String text) {
                        runOnUiThread(() -> {
                            importStatus = text;
                            if (tab == TAB_UPLOADS && !isFinishing() && !isDestroyed()) reload();
                        });
                    }
                });
    }

    // ───── 编辑与忘掉 ─────

    private void itemActions(MemoryStore.Item item) {
        List<UiKit.Choice> choices = new ArrayList<>();
        choices.add(new UiKit.Choice("编辑", null));
        choices.add(new UiKit.Choice("忘掉", null));
        UiKit.showChoiceSheet(this, MemoryStore.KIND_NOTE.equals(item.kind) ? "这条笔记" : "这段记忆",
                choices, -1, index -> {
                    if (index == 0) editItem(item);
                    else forgetItem(item);
                });
    }

    private void editItem(MemoryStore.Item item) {
        if (!MemoryStore.editable(item)) return;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int max = MemoryStore.maxChars(item);
        LinearLayout sheet = UiKit.sheetContent(this,
                MemoryStore.KIND_NOTE.equals(item.kind) ? "编辑笔记" : "编辑记忆", "最多 " + max + " 字，清空即忘掉");
        EditText text = input("", true);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        text.setText(item.text);
        sheet.addView(text, inputParams());
        TextView cancel = new TextView(this);
        cancel.setText("取消");
        TextView save = new TextView(this);
        save.setText("保存");
        cancel.setOnClickListener(v -> dialog.dismiss());
        save.setOnClickListener(v -> {
            String value = text.getText().toString();
            dialog.dismiss();
            SyncGate.run(this, "保存中…",
                    () -> MemoryStore.updateItem(this, characterId, item, value) ? null : "没有保存成功",
                    error -> {
                        UiKit.toast(this, error == null ? "已保存" : error, error == null);
                        reload();
                    });
        });
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(12);
        sheet.addView(UiKit.actionRow(this, cancel, save), rowParams);
        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private void forgetItem(MemoryStore.Item item) {
        UiKit.confirmAction(this, "忘掉这条记忆？", "忘掉后 TA 不会再想起它，不能恢复。", "忘掉", true,
                () -> SyncGate.run(this, "处理中…",
                        () -> MemoryStore.forget(this, characterId, item) ? null : "没有忘掉，请稍后再试",
                        error -> {
                            UiKit.toast(this, error == null ? "已忘掉" : error, error == null);
                            reload();
                        }));
    }

    // ───── 角色档案 ─────

    private void loadWiki() {
        loading();
        int current = ++generation;
        WikiPages.list(this, characterId, (response, error) -> {
            if (current != generation || tab != TAB_WIKI) return;
            renderWiki(response, error);
        });
    }

    private void renderWiki(JSONObject response, String error) {
        content.removeAllViews();
        if (response == null) {
            content.addView(UiKit.emptyState(this, 1, error == null ? "档案加载失败" : error,
                    getString(R.string.dt_retry), this::loadWiki), new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        boolean enabled = response.optBoolean("enabled", true);
        content.addView(UiKit.stateText(this, enabled
                        ? "TA 会把聊天里的事整理成档案：关于你、人物、事件、我们之间的事。你也可以自己写。"
                        : "这个角色的档案已关闭，TA 不会再整理或读取这些页面。"),
                new LinearLayout.LayoutParams(-1, -2));

        Map<String, List<JSONObject>> folders = new LinkedHashMap<>();
        folders.put("", new ArrayList<>());
        for (String folder : WIKI_FOLDERS) folders.put(folder, new ArrayList<>());
        JSONArray items = response.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String path = item.optString("path");
            int slash = path.indexOf('/');
            String folder = slash > 0 ? path.substring(0, slash) : "";
            folders.computeIfAbsent(folder, k -> new ArrayList<>()).add(item);
        }
        for (Map.Entry<String, List<JSONObject>> folder : folders.entrySet()) {
            String key = folder.getKey();
            int index = Arrays.asList(WIKI_FOLDERS).indexOf(key);
            String label = key.isEmpty() ? "核心" : index >= 0 ? WIKI_FOLDER_LABELS[index] : key;
            List<JSONObject> pages = folder.getValue();
            if (key.isEmpty() && pages.isEmpty()) continue;
            content.addView(section(label + (pages.isEmpty() ? "" : "（" + pages.size() + "）")));
            LinearLayout card = UiKit.groupCard(this);
            for (int i = 0; i < pages.size(); i++) {
                JSONObject page = pages.get(i);
                if (i > 0) card.addView(Rows.divider(this));
                String path = page.optString("path");
                String sub = "v" + page.optInt("version", 1) + " · " + page.optString("updated_at")
                        + " · " + page.optInt("chars") + " 字" + (page.optBoolean("locked") ? " · 只读" : "");
                card.addView(Rows.entry(this, page.optString("title", LocalWiki.title(path)),
                        page.optString("summary"), sub, 2,
                        v -> WikiPages.open(this, characterId, path, this::reload)));
            }
            if (!key.isEmpty() && enabled) {
                if (!pages.isEmpty()) card.addView(Rows.divider(this));
                card.addView(Rows.action(this, "新建页面", null,
                        v -> WikiPages.create(this, characterId, key + "/", label, this::reload)),
                        Rows.single(this));
            }
            if (card.getChildCount() > 0) content.addView(card, cardParams());
        }

        TextView log = UiKit.primaryButton(this, "整理记录");
        UiKit.styleButton(log, false);
        log.setOnClickListener(v -> WikiPages.log(this, characterId, this::showWikiLog));
        LinearLayout.LayoutParams logParams = new LinearLayout.LayoutParams(-1, dp(UiTokens.ROW_BUTTON));
        logParams.topMargin = dp(16);
        content.addView(log, logParams);
    }

    private void showWikiLog(JSONObject response, String error) {
        if (response == null) {
            UiKit.toast(this, error == null ? getString(R.string.wiki_log_load_error) : error, false);
            return;
        }
        JSONArray items = response.optJSONArray("items");
        StringBuilder text = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (text.length() > 0) text.append("\n\n");
            text.append(item.optString("time")).append(" · ").append(item.optString("label"))
                    .append(item.optBoolean("failed") ? "（未完成）" : "")
                    .append('\n').append(item.optString("summary"));
        }
        UiKit.showRulesSheet(this, "整理记录", text.length() == 0 ? "还没有整理记录" : text);
    }

    // ───── 记忆蛛网 ─────

    private void ensureGraphViews() {
        if (graphBox != null) return;
        graphBox = new FrameLayout(this);
        graphView = new MemoryGraphView(this);
        graphView.setColors(LAYER_COLORS, RELATION_COLORS);
        graphView.setListener(new MemoryGraphView.Listener() {
            @Override
            public void onNodeTapped(MemoryGraph.Node node) {
                showNode(node);
            }

            @Override
            public void onSelectionCleared() {
                showNode(null);
            }
        });
        graphBox.addView(graphView, new FrameLayout.LayoutParams(-1, -1));

        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(dp(12), dp(4), dp(12), dp(4));
        for (int layer = 0; layer < MemoryGraph.LAYERS; layer++) {
            TextView chip = CatViews.chip(this, HUB_TITLES[layer]);
            CatViews.styleChip(this, chip, visibleLayers[layer]);
            int index = layer;
            chip.setOnClickListener(v -> {
                visibleLayers[index] = !visibleLayers[index];
                CatViews.styleChip(this, chip, visibleLayers[index]);
                graphView.setVisibleLayers(visibleLayers);
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, dp(32));
            if (layer > 0) chipParams.setMarginStart(dp(8));
            chips.addView(chip, chipParams);
        }
        chipScroll.addView(chips, new FrameLayout.LayoutParams(-2, -2));
        graphBox.addView(chipScroll, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        graphDetail = UiKit.groupCard(this);
        graphDetail.setPadding(dp(16), dp(12), dp(16), dp(12));
        graphDetail.setVisibility(View.GONE);
        FrameLayout.LayoutParams detailParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        detailParams.setMargins(dp(12), 0, dp(12), dp(12));
        graphBox.addView(graphDetail, detailParams);
        graphDetail.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                graphView.setBottomInset(v.getVisibility() == View.VISIBLE ? b - t + dp(12) : 0));
        body.addView(graphBox, new FrameLayout.LayoutParams(-1, -1));
    }

    private void loadGraph() {
        ensureGraphViews();
        graphBox.setVisibility(View.VISIBLE);
        if (graph == null) {
            graphDetail.removeAllViews();
            graphDetail.addView(UiKit.loadingRow(this, "正在织记忆蛛网…"), new LinearLayout.LayoutParams(-1, -2));
            graphDetail.setVisibility(View.VISIBLE);
        }
        MemoryGraph previous = graph;
        String userName = ProfileStore.getDisplayName(this, "我");
        background(() -> {
            MemoryGraph.Labels labels = new MemoryGraph.Labels();
            if (!characterName.isEmpty()) labels.character = characterName;
            labels.wikiFolders = WIKI_FOLDER_LABELS.clone();
            MemoryGraph next = MemoryGraph.load(this, characterId, userName, HUB_TITLES.clone(), labels, GRAPH_LIMIT);
            next.layout(previous, 0);
            return next;
        }, next -> {
            if (next == null) {
                graphDetail.removeAllViews();
                graphDetail.addView(Rows.state(this, "记忆蛛网没有织出来"), new LinearLayout.LayoutParams(-1, -2));
                return;
            }
            graph = next;
            graphView.setGraph(next);
            graphView.setVisibleLayers(visibleLayers);
            MemoryGraph.Node selected = graphView.selected();
            showNode(selected);
        });
    }

    private void showNode(MemoryGraph.Node node) {
        if (graphDetail == null) return;
        graphDetail.removeAllViews();
        if (node == null) {
            graphDetail.setVisibility(View.GONE);
            graphView.setBottomInset(0);
            return;
        }
        graphDetail.setVisibility(View.VISIBLE);
        String title = node.kind == MemoryGraph.KIND_CENTER
                ? (characterName.isEmpty() ? "TA" : characterName) : node.title;
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(UiTokens.TEXT_BODY);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        graphDetail.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        if (!node.meta.isEmpty()) {
            graphDetail.addView(UiKit.footnote(this, node.meta), new LinearLayout.LayoutParams(-1, -2));
        }
        if (!node.text.isEmpty()) {
            TextView text = new TextView(this);
            text.setText(MemoryGraph.clip(node.text, 240));
            text.setTextSize(UiTokens.TEXT_SECONDARY);
            text.setLineSpacing(0f, 1.25f);
            text.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            text.setMaxLines(6);
            text.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
            textParams.topMargin = dp(6);
            graphDetail.addView(text, textParams);
        }
        TextView action = nodeAction(node);
        if (action != null) {
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(40));
            actionParams.topMargin = dp(10);
            graphDetail.addView(action, actionParams);
        }
        graphView.focusOn(node);
    }

    /** What a tapped node lets the user do: open its wiki page, edit its note or upload. */
    private TextView nodeAction(MemoryGraph.Node node) {
        if (node.kind == MemoryGraph.KIND_WIKI && !node.wikiPath.isEmpty()) {
            TextView open = UiKit.primaryButton(this, "打开页面");
            open.setOnClickListener(v -> WikiPages.open(this, characterId, node.wikiPath, this::reload));
            return open;
        }
        if (node.readOnly) return null;
        if (node.kind == MemoryGraph.KIND_UPLOAD && !node.uploadBatch.isEmpty()) {
            TextView delete = UiKit.primaryButton(this, "删除这一批");
            UiKit.styleButton(delete, false);
            delete.setOnClickListener(v -> deleteBatch(node.uploadBatch, Math.max(1, node.count)));
            return delete;
        }
        if ((node.kind == MemoryGraph.KIND_NOTE || node.kind == MemoryGraph.KIND_UPLOAD)
                && !node.refId.isEmpty()) {
            TextView edit = UiKit.primaryButton(this, "编辑或忘掉");
            UiKit.styleButton(edit, false);
            String kind = node.kind == MemoryGraph.KIND_NOTE ? MemoryStore.KIND_NOTE : MemoryStore.KIND_UPLOAD;
            edit.setOnClickListener(v -> background(() -> {
                for (MemoryStore.Item item : MemoryStore.items(this, characterId, kind)) {
                    if (item.id.equals(node.refId)) return item;
                }
                return null;
            }, item -> {
                if (item == null) {
                    UiKit.toast(this, "这条记忆已经不在了", false);
                    reload();
                } else {
                    itemActions(item);
                }
            }));
            return edit;
        }
        return null;
    }

    // ───── 小工具 ─────

    private CharacterStore.CharacterSummary findCharacter() {
        try {
            for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(this)) {
                if (characterId.equals(summary.id)) return summary;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    private TextView section(String text) {
        TextView label = UiKit.sectionLabel(this, text);
        label.setPadding(dp(4), dp(18), dp(4), dp(8));
        return label;
    }

    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(4);
        return params;
    }

    private EditText input(String hint, boolean multiline) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setTextSize(15);
        edit.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        edit.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
        edit.setBackgroundResource(R.drawable.background_input_field);
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (multiline) {
            edit.setMinLines(4);
            edit.setMaxLines(10);
            edit.setGravity(Gravity.TOP | Gravity.START);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            edit.setSingleLine(true);
        }
        return edit;
    }

    private LinearLayout.LayoutParams inputParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        return params;
    }

    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
