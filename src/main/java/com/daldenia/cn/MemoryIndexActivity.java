/*
 * Shows the memory-index state for one character: whether the server has paused vector indexing,
 * this character's local counts and current summary, a manual backlog fill, and a trial search.
 * onCreate builds every card once and asks the server for its status; each onResume reloads counts
 * and the summary on a single background thread. The fields `serverPaused`, `statusUnavailable`
 * and `backfilling` are shared: the status callback and the backfill listener write them, and
 * renderStatus and updateBackfillButton read them to set text and whether the fill button is
 * enabled. When a fill ends, the gate flags are updated first, then the status card is redrawn and
 * local data is reloaded.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一个角色的记忆索引：向量入库的状态（服务器是否暂停、有没有积压）、本角色已入库与待入库的条数、
 * 手动补齐积压、当前的前情提要，以及一个检索框用来试试能找回什么。
 */
public final class MemoryIndexActivity extends AppCompatActivity {
    /**
     * Read in onCreate; a missing or empty value finishes the page.
     */
    static final String EXTRA_CHARACTER_ID = "character_id";

    /**
     * loadLocal and search queue here and run in submit order; after onDestroy both check
     * isShutdown and queue nothing. The backlog fill does not use this executor.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String characterId = "";
    /**
     * Trimmed store name, or empty when the character is not found; an empty value gives the plain
     * page title.
     */
    private String characterName = "";

    private LinearLayout statusCard;
    private LinearLayout statsCard;
    private LinearLayout summaryCard;
    private LinearLayout resultsBox;
    private TextView backfillButton;
    private ProgressBar backfillBar;
    private TextView backfillText;
    private EditText query;

    /** null: still asking the server; otherwise its last answer. */
    private Boolean serverPaused;
    /**
     * Set only when the last server check failed; renderStatus then says the status shown is the
     * last known one.
     */
    private boolean statusUnavailable;
    /**
     * Blocks a second fill and disables the button until finishBackfill clears it.
     */
    private boolean backfilling;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String id = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        if (id == null || id.isEmpty()) {
            finish();
            return;
        }
        characterId = id;
        CharacterStore.CharacterSummary summary = find(id);
        characterName = summary == null || summary.name == null ? "" : summary.name.trim();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
        page.addView(UiKit.navBar(this, characterName.isEmpty() ? "记忆索引" : characterName + " 的记忆索引",
                        v -> finish(), null),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(6), dp(16), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        content.addView(section("向量入库"));
        statusCard = card();
        content.addView(statusCard, cardParams());

        content.addView(section("本角色"));
        statsCard = card();
        content.addView(statsCard, cardParams());
        LinearLayout backfillBox = new LinearLayout(this);
        backfillBox.setOrientation(LinearLayout.VERTICAL);
        // A 0–100 bar that stays hidden until a fill starts and is hidden again when it ends.
        backfillBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        backfillBar.setMax(100);
        backfillBar.setProgressTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.brand_green)));
        backfillBar.setVisibility(View.GONE);
        backfillBox.addView(backfillBar, new LinearLayout.LayoutParams(-1, dp(6)));
        backfillText = UiKit.stateText(this, "");
        backfillText.setVisibility(View.GONE);
        backfillBox.addView(backfillText, new LinearLayout.LayoutParams(-1, -2));
        backfillButton = UiKit.primaryButton(this, "补齐向量积压");
        backfillButton.setOnClickListener(v -> startBackfill());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, dp(UiTokens.ROW_BUTTON));
        buttonParams.topMargin = dp(8);
        backfillBox.addView(backfillButton, buttonParams);
        content.addView(backfillBox, cardParams());

        content.addView(section("前情提要"));
        summaryCard = card();
        content.addView(summaryCard, cardParams());

        content.addView(section("检索试试"));
        LinearLayout searchCard = card();
        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        query = new EditText(this);
        query.setHint("输入关键词，空格分隔");
        query.setTextSize(UiTokens.TEXT_BODY);
        query.setSingleLine(true);
        query.setInputType(InputType.TYPE_CLASS_TEXT);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setBackgroundResource(R.drawable.background_input_field);
        query.setPadding(dp(12), 0, dp(12), 0);
        query.setOnEditorActionListener((v, action, event) -> {
            search();
            return true;
        });
        searchRow.addView(query, new LinearLayout.LayoutParams(0, dp(44), 1));
        TextView go = UiKit.primaryButton(this, "检索");
        go.setOnClickListener(v -> search());
        LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(-2, dp(44));
        goParams.setMarginStart(dp(8));
        searchRow.addView(go, goParams);
        searchCard.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));
        resultsBox = new LinearLayout(this);
        resultsBox.setOrientation(LinearLayout.VERTICAL);
        searchCard.addView(resultsBox, new LinearLayout.LayoutParams(-1, -2));
        content.addView(searchCard, cardParams());

        TextView archive = UiKit.primaryButton(this, "查看记忆档案");
        UiKit.styleButton(archive, false);
        // Passes the id and name under literal keys, which the target page must read under the
        // same names.
        archive.setOnClickListener(v -> startActivity(new Intent(this, CharacterMemoryActivity.class)
                .putExtra("character_id", characterId)
                .putExtra("character_name", characterName)));
        LinearLayout.LayoutParams archiveParams = new LinearLayout.LayoutParams(-1, dp(UiTokens.ROW_BUTTON));
        archiveParams.topMargin = dp(16);
        content.addView(archive, archiveParams);

        setContentView(page);
        UiKit.applyPageChrome(this);
        // The server status is asked for only here and on "重新检查"; local data reloads on every
        // resume instead.
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLocal();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    // ───── 入库状态 ─────

    private void refreshStatus() {
        // Clearing to null makes the card show "正在确认…" while the request runs, and the button
        // falls back to the stored pause flag.
        serverPaused = null;
        statusUnavailable = false;
        renderStatus();
        // Both callbacks return early once the page is closing. On failure, the stored flag
        // becomes `serverPaused`, so the card shows the last known state instead of staying on
        // "confirming".
        MemoryIndexGate.refresh(this, new MemoryIndexGate.StatusCallback() {
            @Override
            public void onStatus(boolean paused) {
                if (isFinishing() || isDestroyed()) return;
                serverPaused = paused;
                renderStatus();
            }

            @Override
            public void onUnavailable() {
                if (isFinishing() || isDestroyed()) return;
                statusUnavailable = true;
                serverPaused = MemoryIndexGate.isPaused(MemoryIndexActivity.this);
                renderStatus();
            }
        });
    }

    private void renderStatus() {
        statusCard.removeAllViews();
        // `paused` drives the note and the button and always has a value; `state` separately tells
        // "still asking" apart from a real answer.
        boolean paused = serverPaused != null ? serverPaused : MemoryIndexGate.isPaused(this);
        String state = serverPaused == null ? "正在确认…"
                : paused ? "暂停中" : "正常";
        statusCard.addView(Rows.status(this, "服务器入库", state, null), Rows.single(this));
        statusCard.addView(Rows.divider(this));
        statusCard.addView(Rows.status(this, "待补的积压",
                MemoryIndexGate.hasBacklog(this) ? "有" : "没有", null), Rows.single(this));
        String note = paused
                ? "服务器暂停了向量入库。新的聊天和笔记照常保存，只是先记成积压，恢复后会自动补齐。"
                : "聊天、笔记和导入的记忆会转成向量存进本机，角色查记忆时按意思找回。";
        if (statusUnavailable) note = "暂时连不上服务器，显示的是上次的状态。\n" + note;
        statusCard.addView(Rows.state(this, note), new LinearLayout.LayoutParams(-1, -2));
        statusCard.addView(Rows.divider(this));
        // Re-checking resets the state to "confirming" and sends a fresh request.
        statusCard.addView(Rows.action(this, "重新检查", null, v -> refreshStatus()), Rows.single(this));
        // The pause state may have changed, so the button is brought in line each time the card is
        // drawn.
        updateBackfillButton();
    }

    // ───── 本角色的条数与前情提要 ─────

    private void loadLocal() {
        if (io.isShutdown()) return;
        // All four reads run on the executor thread and are drawn together, so the counts and the
        // summary never show from different loads.
        io.execute(() -> {
            MemoryStore.Stats stats = MemoryStore.stats(this, characterId);
            String model = MemoryStore.vectorModel(this, characterId);
            int dimension = MemoryStore.vectorDimension(this, characterId);
            ContextCompactor.Summary summary = ContextCompactor.current(this, characterId);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                renderStats(stats, model, dimension);
                renderSummary(summary);
            });
        });
    }

    private void renderStats(MemoryStore.Stats stats, String model, int dimension) {
        statsCard.removeAllViews();
        statsCard.addView(Rows.status(this, "已入库", stats.indexed + " 条", null), Rows.single(this));
        statsCard.addView(Rows.divider(this));
        statsCard.addView(Rows.status(this, "待入库", stats.pending + " 条", null), Rows.single(this));
        statsCard.addView(Rows.divider(this));
        statsCard.addView(Rows.status(this, "导入的记忆", stats.uploads + " 条", null), Rows.single(this));
        // The model row appears only for a non-empty model name; the dimension is added only when
        // above 0, giving for example "model · 768 维".
        if (model != null && !model.isEmpty()) {
            statsCard.addView(Rows.divider(this));
            statsCard.addView(Rows.status(this, "向量模型",
                    dimension > 0 ? model + " · " + dimension + " 维" : model, null), Rows.single(this));
        }
    }

    private void renderSummary(ContextCompactor.Summary summary) {
        summaryCard.removeAllViews();
        // A null summary or one with no sections shows an explanation instead of a header.
        if (summary == null || summary.sections.isEmpty()) {
            summaryCard.addView(Rows.state(this, "还没有前情提要。聊天记录多到放不进上下文时，较早的内容会被整理成前情提要。"),
                    new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        // Example header: version 3 covering 120 items gives "第 3 版 · 覆盖 120 条 · 约 … tokens",
        // followed by the stale and edited tags when those flags are set.
        String head = "第 " + summary.version + " 版 · 覆盖 " + summary.coverCount + " 条 · 约 "
                + TokenEstimator.format(summary.tokens) + " tokens"
                + (summary.stale ? " · 待更新" : "") + (summary.edited ? " · 手动改过" : "");
        summaryCard.addView(Rows.state(this, head), new LinearLayout.LayoutParams(-1, -2));
        // Groups sections by the order of KINDS; KIND_LABELS is read at the same index, so the two
        // arrays must stay parallel. A section whose kind is not in KINDS is never shown.
        for (int i = 0; i < ContextCompactor.KINDS.length; i++) {
            StringBuilder body = new StringBuilder();
            for (ContextCompactor.Section section : summary.sections) {
                // Empty texts are skipped, and a kind with nothing left gets no divider and no
                // row.
                if (!ContextCompactor.KINDS[i].equals(section.kind) || section.text.isEmpty()) continue;
                if (body.length() > 0) body.append('\n');
                body.append("· ").append(section.text).append(section.locked ? "（已锁定）" : "");
            }
            if (body.length() == 0) continue;
            summaryCard.addView(Rows.divider(this));
            summaryCard.addView(Rows.entry(this, ContextCompactor.KIND_LABELS[i], body, null, 0, null));
        }
    }

    // ───── 补齐积压 ─────

    private void updateBackfillButton() {
        // Returns when called before the button exists.
        if (backfillButton == null) return;
        boolean paused = serverPaused != null ? serverPaused : MemoryIndexGate.isPaused(this);
        // Enabled only when no fill is running and indexing is not paused; a disabled button is
        // drawn at half opacity.
        backfillButton.setEnabled(!backfilling && !paused);
        backfillButton.setAlpha(backfillButton.isEnabled() ? 1f : 0.5f);
        backfillButton.setText(backfilling ? "正在补齐…" : paused ? "入库暂停中" : "补齐向量积压");
    }

    private void startBackfill() {
        if (backfilling) return;
        // Checks the stored pause flag, not `serverPaused`, so a stored pause blocks a fill even
        // while the server answer is pending.
        if (MemoryIndexGate.isPaused(this)) {
            UiKit.toast(this, "服务器暂停了向量入库，恢复后会自动补齐", false);
            return;
        }
        // Set before the async call so a second tap returns at the top.
        backfilling = true;
        updateBackfillButton();
        // (0, 0) shows the bar empty with the "counting" text until the total arrives.
        showProgress(0, 0);
        // The listener calls may come off the UI thread, so each one posts its update to the UI
        // thread.
        MemoryStore.backfillAsync(this, new MemoryStore.BackfillListener() {
            @Override
            public void onCounted(int total) {
                runOnUiThread(() -> showProgress(0, total));
            }

            @Override
            public void onProgress(int done, int total) {
                runOnUiThread(() -> showProgress(done, total));
            }

            @Override
            public void onFinished(int done, int total, MemoryApi.MemoryException failure) {
                runOnUiThread(() -> finishBackfill(done, total, failure));
            }
        });
    }

    private void showProgress(int done, int total) {
        if (isFinishing() || isDestroyed()) return;
        backfillBar.setVisibility(View.VISIBLE);
        backfillText.setVisibility(View.VISIBLE);
        // Percent is done * 100 / max(1, total), capped at 100. Example: 37 of 120 gives 3700 /
        // 120 = 30; a total of 0 divides by 1 instead of 0.
        backfillBar.setProgress(Math.min(100, done * 100 / Math.max(1, total)));
        // The "counting" text shows only while total is 0 or less and nothing is done; after that
        // the progress string takes done and total.
        backfillText.setText(total <= 0 && done == 0 ? "正在清点积压…"
                : getString(R.string.memory_backfill_progress, done, total));
    }

    private void finishBackfill(int done, int total, MemoryApi.MemoryException failure) {
        // Cleared before the closing check so the flag does not stay set if the page is going
        // away.
        backfilling = false;
        if (isFinishing() || isDestroyed()) return;
        backfillBar.setVisibility(View.GONE);
        String message;
        // Success clears the stored backlog; a total of 0 or less reports that there was nothing
        // to fill.
        if (failure == null) {
            MemoryIndexGate.clearBacklog(this);
            message = total <= 0 ? "没有要补的积压" : getString(R.string.memory_backfill_done, done);
        } else if (failure.indexPaused) {
            MemoryIndexGate.setPaused(this, true);
            MemoryIndexGate.markBacklog(this);
            serverPaused = true;
            message = getString(R.string.memory_backfill_paused_again);
        } else if (failure.insufficientFish) {
            message = getString(R.string.memory_backfill_insufficient);
        } else {
            // The exception message is added in parentheses only when it is non-null.
            message = getString(R.string.memory_backfill_failed)
                    + (failure.getMessage() == null ? "" : "（" + failure.getMessage() + "）");
        }
        backfillText.setText(message);
        UiKit.toast(this, message, failure == null);
        // The redraw re-enables the button and shows the new backlog state; the reload refreshes
        // the indexed and pending counts.
        renderStatus();
        loadLocal();
    }

    // ───── 检索 ─────

    private void search() {
        String text = query.getText().toString().trim();
        // An empty query does nothing and leaves earlier results in place.
        if (text.isEmpty() || io.isShutdown()) return;
        resultsBox.removeAllViews();
        resultsBox.addView(UiKit.loadingRow(this, "检索中…"), new LinearLayout.LayoutParams(-1, -2));
        // Searches have no staleness check; since the executor runs them in order, the last search
        // submitted is drawn last.
        io.execute(() -> {
            MemoryStore.UserSearch result = MemoryStore.userSearch(this, characterId, text);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                renderResults(result);
            });
        });
    }

    private void renderResults(MemoryStore.UserSearch result) {
        resultsBox.removeAllViews();
        // An error replaces everything else; a degraded result adds a keyword-only note before the
        // hits.
        if (result.error != null) {
            resultsBox.addView(Rows.state(this, "检索失败：" + result.error), new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        if (result.degraded) {
            resultsBox.addView(Rows.state(this, "向量检索这次没有用上，下面只是按关键词找到的。"),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        if (result.hits.isEmpty()) {
            resultsBox.addView(Rows.state(this, "没有找到相关的记忆"), new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        for (MemoryStore.Hit hit : result.hits) {
            // Notes and uploads get fixed labels; any other kind shows the speaker.
            String kind = MemoryStore.KIND_NOTE.equals(hit.kind) ? "笔记"
                    : MemoryStore.KIND_UPLOAD.equals(hit.kind) ? "导入" : hit.speaker;
            String sub = MemoryStore.formatTime(hit.timestamp)
                    + String.format(Locale.ROOT, " · 相关度 %.2f", hit.score);
            resultsBox.addView(Rows.divider(this));
            resultsBox.addView(Rows.entry(this, kind, hit.text, sub, 4, null));
        }
    }

    // ───── 小工具 ─────

    private CharacterStore.CharacterSummary find(String id) {
        // Any runtime error while reading the store is treated as not found, which leaves the name
        // empty.
        try {
            for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(this)) {
                if (id.equals(summary.id)) return summary;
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

    private LinearLayout card() {
        return UiKit.groupCard(this);
    }

    private LinearLayout.LayoutParams cardParams() {
        // Full width and wrapped height, with a 4dp gap under each card.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(4);
        return params;
    }

    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
