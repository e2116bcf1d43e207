/*
 * Builds a character page entirely in code: a single background executor fetches a "state" object
 * and, only when that succeeds, the first page of round history, then the UI thread rebuilds the
 * whole page from both. Filter chips store label indexes, applyFilters turns them into request
 * fields that historyRequest reads, and any change clears pagination and reloads only the rounds
 * list. The "load more" link pages backwards using the cursor appendRounds saved from the latest
 * page. reloadRounds and loadMore share a generation counter that drops results from replaced
 * filters, and a loading flag stops loadMore while another fetch is pending.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Character page: active items, corrections, handoffs and the round history
 * with its filters.
 */
public final class DynamicThinkingActivity extends AppCompatActivity {

    /**
     * Intent extra keys: onCreate finishes at once when the id is missing or empty, while the name
     * is optional and only changes the title.
     */
    static final String EXTRA_CHARACTER_ID = "character_id";
    static final String EXTRA_CHARACTER_NAME = "character_name";

    /**
     * Page size, sent as "limit" with every history request, both first pages and later ones.
     */
    private static final int PAGE = 20;
    /**
     * Read by scopeIndex alongside SCOPE_LABELS, so both arrays must keep the same order; index 0
     * sends an empty scope, meaning no scope filter.
     */
    private static final String[] SCOPE_VALUES = {"", "private", "group", "voice", "wake"};
    private static final int[] SCOPE_LABELS = {
            R.string.dt_filter_scope_all, R.string.dt_filter_scope_private,
            R.string.dt_filter_scope_group, R.string.dt_filter_scope_voice, R.string.dt_filter_scope_wake
    };
    /**
     * applyFilters maps index 1 and 2 to status strings and index 3 to the correction flag
     * instead, so these positions and that mapping must change together.
     */
    private static final int[] STATUS_LABELS = {
            R.string.dt_filter_status_all, R.string.dt_filter_status_failed,
            R.string.dt_filter_status_interrupted, R.string.dt_filter_status_correction
    };
    /**
     * applyFilters turns index 1 into a 7 day floor and any other nonzero index into a 30 day
     * floor.
     */
    private static final int[] DATE_LABELS = {
            R.string.dt_filter_date_all, R.string.dt_filter_date_7, R.string.dt_filter_date_30
    };

    /**
     * One thread, so requests run one at a time in the order they were queued; once onDestroy
     * shuts it down, every method that queues work checks isShutdown and does nothing.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private String characterId = "";
    private String characterName = "";
    /**
     * content holds the whole page and is cleared by load, render and renderError; rounds,
     * chipsRow and more are only created in render, so they stay null until a load succeeds, which
     * is why methods touching them check for null first.
     */
    private LinearLayout content;
    private LinearLayout rounds;
    private LinearLayout chipsRow;
    private TextView more;

    /**
     * True while a reloadRounds or loadMore fetch is pending; loadMore will not start while it is
     * set.
     */
    private boolean loading;
    /**
     * Cursor from the latest history page (time, sequence and id sent back as before_ms,
     * before_seq, before_id); nextBefore of 0 means no further page and hides the more link.
     */
    private long nextBefore;
    private long nextBeforeSeq;
    private String nextBeforeId = "";

    /**
     * Positions in the label arrays chosen through the chips; 0 means that filter is off.
     */
    private int scopeIndex;
    private int statusIndex;
    private int dateIndex;
    /**
     * Request values derived from the indexes by applyFilters; historyRequest reads only these,
     * never the indexes.
     */
    private String scopeFilter = "";
    private String statusFilter = "";
    private boolean correctionFilter;
    /** 0 = no floor; the absolute lower bound the rounds list queries with. */
    private long fromFilter;
    /** Bumped on every filter change so slower loads of older filters cannot
     *  append into the list the user has since replaced. */
    private int filterGeneration;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Returning right after finish skips building views and the load call, so a page with no
        // character never sends a request.
        characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        if (characterId == null || characterId.isEmpty()) {
            finish();
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_CHARACTER_NAME);
        // A null name becomes empty, and an empty name selects the unnamed title variant below.
        characterName = name == null ? "" : name.trim();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
        page.addView(UiKit.navBar(this, characterName.isEmpty()
                        ? getString(R.string.dt_page_title)
                        : getString(R.string.dt_page_title_named, characterName),
                        v -> finish(), null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        // The scroll view gets 0 height with weight 1, so it fills whatever space the fixed 56dp
        // nav bar leaves.
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(6), dp(16), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        UiKit.applyPageChrome(this);
        load();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Shows a loading placeholder, then fetches on the executor; the history call runs only if the
     * state call returned non-null, so a failed state call leads to renderError while a failed
     * history call still renders the page with an empty rounds list.
     */
    private void load() {
        content.removeAllViews();
        content.addView(DtViews.empty(this, getString(R.string.dt_loading)),
                new LinearLayout.LayoutParams(-1, -2));
        if (io.isShutdown()) return;
        io.execute(() -> {
            JSONObject state = null;
            JSONObject page = null;
            // A one-element array lets the background lambda record an error detail that the
            // UI-thread callback reads later.
            String[] error = new String[1];
            try {
                state = DynamicThinking.call(this, DynamicThinking.base(this, "state")
                        .put("character_id", characterId), error);
                if (state != null) {
                    page = DynamicThinking.call(this, historyRequest(), error);
                    // Annotate conversations and rounds before any card is built.
                    DtViews.annotateConversations(this, state.optJSONArray("conversations"), true);
                    if (page != null) {
                        DtViews.annotateConversations(this, page.optJSONArray("rounds"), false);
                    }
                }
            } catch (Exception e) {
                // A thrown exception becomes the error detail; if it came before state was set,
                // state stays null and the error page is shown.
                error[0] = String.valueOf(e.getMessage());
            }
            final JSONObject loadedState = state;
            final JSONObject loadedPage = page;
            runOnUiThread(() -> {
                // The activity may have closed while the request ran, and then no views are
                // touched.
                if (isFinishing() || isDestroyed()) return;
                if (loadedState == null) {
                    renderError(error[0]);
                } else {
                    render(loadedState, loadedPage);
                }
            });
        });
    }

    /**
     * Replaces the page with the failure text, a retry link that repeats the full load, and the
     * archive link; a null detail is shown as empty text.
     */
    private void renderError(String detail) {
        content.removeAllViews();
        TextView failed = DtViews.empty(this,
                getString(R.string.dt_load_failed, detail == null ? "" : detail));
        failed.setGravity(Gravity.CENTER);
        failed.setPadding(dp(24), dp(48), dp(24), dp(16));
        content.addView(failed, new LinearLayout.LayoutParams(-1, -2));
        TextView retry = link(getString(R.string.dt_retry));
        retry.setOnClickListener(v -> load());
        content.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        addArchiveLink();
    }

    /**
     * Rebuilds content in a fixed order: intro, active items, corrections (when present),
     * handoffs, filter chips, rounds with the more link, then the archive link.
     */
    private void render(JSONObject state, JSONObject page) {
        content.removeAllViews();

        TextView intro = DtViews.meta(this, getString(state.optBoolean("enabled")
                ? R.string.dt_intro_on : R.string.dt_intro_off));
        intro.setPadding(dp(4), 0, dp(4), dp(4));
        content.addView(intro, new LinearLayout.LayoutParams(-1, -2));

        JSONArray items = state.optJSONArray("items");
        JSONObject limits = state.optJSONObject("limits");
        // Without limits, maxItems is 0, which drops both the count from the title and the limit
        // note; for example 3 items with a limit of 5 gives the counted title with 3 and 5.
        int maxItems = limits == null ? 0 : limits.optInt("max_active_items");
        int activeCount = items == null ? 0 : items.length();
        content.addView(DtViews.section(this, maxItems > 0
                        ? getString(R.string.dt_items_title_count, activeCount, maxItems)
                        : getString(R.string.dt_items_title)),
                new LinearLayout.LayoutParams(-1, -2));
        if (activeCount == 0) {
            content.addView(DtViews.empty(this, getString(R.string.dt_items_empty)),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        for (int i = 0; i < activeCount; i++) addItem(items.optJSONObject(i));
        if (maxItems > 0) {
            TextView note = DtViews.meta(this, getString(R.string.dt_items_limit_note, maxItems));
            note.setPadding(dp(4), dp(4), dp(4), dp(4));
            content.addView(note, new LinearLayout.LayoutParams(-1, -2));
        }

        // Corrections, shown only when present.
        JSONArray corrections = state.optJSONArray("corrections");
        if (corrections != null && corrections.length() > 0) {
            content.addView(DtViews.section(this, getString(R.string.dt_corrections_title)),
                    new LinearLayout.LayoutParams(-1, -2));
            for (int i = 0; i < corrections.length(); i++) {
                addItem(corrections.optJSONObject(i));
            }
        }

        // The handoff section is always added; null conversation entries are skipped without a
        // card.
        JSONArray conversations = state.optJSONArray("conversations");
        content.addView(DtViews.section(this, getString(R.string.dt_handoff_title)),
                new LinearLayout.LayoutParams(-1, -2));
        if (conversations == null || conversations.length() == 0) {
            content.addView(DtViews.empty(this, getString(R.string.dt_handoff_empty)),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        int handoffs = conversations == null ? 0 : conversations.length();
        for (int i = 0; i < handoffs; i++) {
            JSONObject conversation = conversations.optJSONObject(i);
            if (conversation == null) continue;
            String scope = DtViews.scopeTitle(conversation);
            content.addView(DtViews.handoff(this, conversation.optJSONObject("handoff"),
                            conversation.optString("delivery"),
                            conversation.optString("delivered_text"), scope),
                    DtViews.cardParams(this));
        }

        content.addView(DtViews.section(this, getString(R.string.dt_rounds_title)),
                new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setOverScrollMode(ViewGroup.OVER_SCROLL_NEVER);
        // chipsRow is recreated on every render because content was just cleared; renderChips
        // fills it from the current indexes, so filters chosen before a retry stay visible.
        chipsRow = new LinearLayout(this);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipScroll.addView(chipsRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-1, -2);
        chipLp.bottomMargin = dp(10);
        content.addView(chipScroll, chipLp);
        renderChips();

        rounds = new LinearLayout(this);
        rounds.setOrientation(LinearLayout.VERTICAL);
        content.addView(rounds, new LinearLayout.LayoutParams(-1, -2));
        // more must exist before appendRounds runs, because appendRounds sets its visibility from
        // this first page's cursor.
        more = link(getString(R.string.dt_load_more));
        more.setOnClickListener(v -> loadMore());
        content.addView(more, new LinearLayout.LayoutParams(-1, -2));
        appendRounds(page);

        // The empty text depends on whether any filter index is nonzero; a null history page also
        // ends here, with no rounds and the more link hidden.
        boolean filtered = scopeIndex != 0 || statusIndex != 0 || dateIndex != 0;
        if (rounds.getChildCount() == 0) {
            rounds.addView(DtViews.empty(this, getString(filtered
                            ? R.string.dt_rounds_empty_filtered : R.string.dt_rounds_empty)),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        addArchiveLink();
    }

    /**
     * Builds one card and adds it to content; used for both active items and corrections, and null
     * entries are skipped.
     */
    private void addItem(JSONObject item) {
        if (item == null) return;
        LinearLayout card = DtViews.card(this);
        card.addView(DtViews.body(this, item.optString("content")),
                new LinearLayout.LayoutParams(-1, -2));
        // Meta line is the scope label, then the migrated marker, then the time, joined with " ·
        // "; an updated_at of 0 or missing leaves the time out.
        StringBuilder meta = new StringBuilder(item.optString("scope_label"));
        if (item.optBoolean("migrated")) {
            meta.append(" · ").append(getString(R.string.dt_item_migrated));
        }
        long opened = item.optLong("updated_at");
        if (opened > 0) meta.append(" · ").append(time(opened));
        card.addView(DtViews.meta(this, meta), new LinearLayout.LayoutParams(-1, -2));
        String source = item.optString("source");
        if (!source.isEmpty()) {
            card.addView(DtViews.meta(this, getString(R.string.dt_item_source, source)),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        TextView versions = DtViews.inlineLink(this, getString(R.string.dt_item_versions));
        // The click reads the id from the captured item, so each card asks for its own item's
        // versions.
        versions.setOnClickListener(v -> loadItemVersions(item.optString("id")));
        card.addView(versions, new LinearLayout.LayoutParams(-2, -2));
        content.addView(card, DtViews.cardParams(this));
    }

    /** Fetches an item's versions and shows them in a sheet. */
    private void loadItemVersions(String itemId) {
        // Unlike load, a failure here only shows a toast and leaves the page as it is.
        if (io.isShutdown()) return;
        io.execute(() -> {
            JSONObject response = null;
            String[] error = new String[1];
            try {
                response = DynamicThinking.call(this, DynamicThinking.base(this, "item_versions")
                        .put("character_id", characterId)
                        .put("item_id", itemId), error);
            } catch (Exception e) {
                error[0] = String.valueOf(e.getMessage());
            }
            final JSONObject loaded = response;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (loaded == null) {
                    UiKit.toast(this, getString(R.string.dt_load_failed,
                            String.valueOf(error[0])), false);
                    return;
                }
                showVersions(loaded.optJSONArray("versions"));
            });
        });
    }

    /**
     * Builds a dialog sheet listing one card per non-null version, with an empty message when the
     * array is null or empty.
     */
    private void showVersions(JSONArray versions) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = UiKit.sheetContent(this, getString(R.string.dt_versions_title));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int count = versions == null ? 0 : versions.length();
        if (count == 0) {
            list.addView(DtViews.empty(this, getString(R.string.dt_versions_empty)),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        for (int i = 0; i < count; i++) {
            JSONObject version = versions.optJSONObject(i);
            if (version == null) continue;
            LinearLayout card = DtViews.card(this);
            card.addView(DtViews.title(this, getString(R.string.dt_version_heading,
                            version.optInt("version"), time(version.optLong("updated_at")))),
                    new LinearLayout.LayoutParams(-1, -2));
            card.addView(DtViews.body(this, version.optString("content")),
                    new LinearLayout.LayoutParams(-1, -2));
            String status = version.optString("status");
            // Example: source "x" with status "archived" gives the source text, " · " and that
            // status's label; an empty or "active" status adds nothing, and with no source the
            // status label stands alone.
            String source = version.optString("source").isEmpty() ? ""
                    : getString(R.string.dt_item_source, version.optString("source"));
            if (!status.isEmpty() && !"active".equals(status)) {
                source = source + (source.isEmpty() ? "" : " · ")
                        + DtViews.itemStatusLabel(this, status);
            }
            if (!source.isEmpty()) {
                card.addView(DtViews.meta(this, source),
                        new LinearLayout.LayoutParams(-1, -2));
            }
            list.addView(card, DtViews.cardParams(this));
        }

        // The list is capped at 60% of the screen height and scrolls beyond that.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Measuring at screen width with unbounded height gives the list's natural height; on a
        // 2400px tall screen the cap is 1440px, while a 500px list gets exactly 500px so a short
        // list leaves no blank space.
        int maxListHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
        list.measure(View.MeasureSpec.makeMeasureSpec(
                        getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.min(list.getMeasuredHeight(), maxListHeight)));

        TextView close = new TextView(this);
        close.setText(R.string.dt_close);
        UiKit.styleButton(close, false);
        // The button closes the dialog created at the top of this method.
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(-1, dp(46));
        closeLp.topMargin = dp(12);
        sheet.addView(close, closeLp);
        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /**
     * Adds a clickable card for each non-null round to rounds, then overwrites the cursor with
     * this page's values; a null page resets the cursor to zero and empty, which hides more.
     */
    private void appendRounds(JSONObject page) {
        JSONArray roundList = page == null ? null : page.optJSONArray("rounds");
        int count = roundList == null ? 0 : roundList.length();
        for (int i = 0; i < count; i++) {
            JSONObject round = roundList.optJSONObject(i);
            if (round == null) continue;
            LinearLayout card = DtViews.card(this);
            card.addView(DtViews.title(this,
                            DtViews.scopeTitle(round) + " · " + round.optString("status_label")),
                    new LinearLayout.LayoutParams(-1, -2));
            String meta = time(round.optLong("created_at"));
            if (!round.optString("error_code").isEmpty()) {
                meta = meta + " · " + DtViews.errorLabel(this, round.optString("error_code"));
            }
            card.addView(DtViews.meta(this, meta), new LinearLayout.LayoutParams(-1, -2));
            String id = round.optString("round_id");
            // Each card captures its own round id and opens the round page with it as the
            // "round_id" extra.
            card.setOnClickListener(v -> startActivity(new Intent(this,
                    DynamicThinkingRoundActivity.class).putExtra("round_id", id)));
            UiKit.pressFeedback(card);
            rounds.addView(card, DtViews.cardParams(this));
        }
        // The cursor is replaced, not merged, so the latest page alone decides whether another
        // page exists.
        nextBefore = page == null ? 0 : page.optLong("next_before");
        nextBeforeSeq = page == null ? 0 : page.optLong("next_before_seq");
        nextBeforeId = page == null ? "" : page.optString("next_before_id");
        if (more != null) more.setVisibility(nextBefore > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Built fresh on each call from the current filter fields; loadMore adds the before_* cursor
     * fields on top of it.
     */
    private JSONObject historyRequest() throws Exception {
        return DynamicThinking.base(this, "history")
                .put("character_id", characterId)
                .put("limit", PAGE)
                .put("scope", scopeFilter)
                .put("status", statusFilter)
                .put("correction", correctionFilter)
                .put("from_ms", fromFilter);
    }

    /**
     * Clears and rebuilds the chip row; an inactive chip shows the generic filter name and an
     * active one shows the chosen label, while the clear chip, without a caret, appears only when
     * some index is nonzero.
     */
    private void renderChips() {
        if (chipsRow == null) return;
        chipsRow.removeAllViews();
        addChip(getString(scopeIndex == 0 ? R.string.dt_filter_scope : SCOPE_LABELS[scopeIndex]),
                scopeIndex != 0, true, v -> pick(R.string.dt_filter_scope_title,
                        SCOPE_LABELS, scopeIndex, value -> scopeIndex = value));
        addChip(getString(statusIndex == 0 ? R.string.dt_filter_status : STATUS_LABELS[statusIndex]),
                statusIndex != 0, true, v -> pick(R.string.dt_filter_status_title,
                        STATUS_LABELS, statusIndex, value -> statusIndex = value));
        addChip(getString(dateIndex == 0 ? R.string.dt_filter_date : DATE_LABELS[dateIndex]),
                dateIndex != 0, true, v -> pick(R.string.dt_filter_date_title,
                        DATE_LABELS, dateIndex, value -> dateIndex = value));
        if (scopeIndex != 0 || statusIndex != 0 || dateIndex != 0) {
            // Clearing resets all three indexes at once and then reloads through the same path as
            // a single choice.
            addChip(getString(R.string.dt_filter_clear), false, false, v -> {
                scopeIndex = 0;
                statusIndex = 0;
                dateIndex = 0;
                applyFilters();
            });
        }
    }

    private void addChip(String text, boolean active, boolean caret, View.OnClickListener click) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(13);
        chip.setTextColor(ContextCompat.getColor(this,
                active ? R.color.brand_green_deep : R.color.text_secondary));
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setSelected(active);
        if (caret) {
            chip.setBackgroundResource(R.drawable.background_filter_chip);
            chip.setPadding(dp(12), 0, dp(10), 0);
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                    R.drawable.ic_chip_caret, 0);
            chip.setCompoundDrawablePadding(dp(4));
            chip.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                    active ? R.color.brand_green_deep : R.color.text_secondary)));
        } else {
            chip.setPadding(dp(8), 0, dp(8), 0);
        }
        chip.setOnClickListener(click);
        UiKit.pressFeedback(chip);
        UiKit.expandTouchArea(chip, 44);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
        // Only chips after the first get a start margin, so the row starts flush with the page
        // padding.
        if (chipsRow.getChildCount() > 0) lp.setMarginStart(dp(8));
        chipsRow.addView(chip, lp);
    }

    /**
     * Labels are listed in array order, so the chosen position is also the array index that store
     * writes before applyFilters reloads.
     */
    private void pick(int titleRes, int[] labels, int selected,
                      IntConsumer store) {
        List<UiKit.Choice> choices = new ArrayList<>();
        for (int label : labels) {
            choices.add(new UiKit.Choice(getString(label), null));
        }
        UiKit.showChoiceSheet(this, getString(titleRes), choices, selected, index -> {
            store.accept(index);
            applyFilters();
        });
    }

    /**
     * Example: statusIndex 3 sends an empty status with correction true, while statusIndex 1 sends
     * "failed" with correction false.
     */
    private void applyFilters() {
        scopeFilter = SCOPE_VALUES[scopeIndex];
        statusFilter = statusIndex == 1 ? "failed"
                : statusIndex == 2 ? "interrupted" : "";
        correctionFilter = statusIndex == 3;
        // The floor is taken from the clock when filters are applied, e.g. dateIndex 1 gives now
        // minus 7 × 86,400,000 = 604,800,000 ms, and stays fixed for later pages until filters are
        // applied again.
        fromFilter = dateIndex == 0 ? 0
                : System.currentTimeMillis() - (dateIndex == 1 ? 7L : 30L) * 86_400_000L;
        renderChips();
        reloadRounds();
    }

    /**
     * Does nothing before render has created rounds or after shutdown; otherwise clears the list,
     * shows a loading placeholder and fetches the first page under the current filters.
     */
    private void reloadRounds() {
        if (rounds == null || io.isShutdown()) return;
        // Every input change starts a new generation: results fetched under an
        // older filter must not append into the list the user has replaced.
        final int generation = ++filterGeneration;
        // Setting loading and zeroing the cursor blocks loadMore until this first page returns, so
        // no old cursor is paired with the new filters.
        loading = true;
        nextBefore = 0;
        nextBeforeSeq = 0;
        nextBeforeId = "";
        rounds.removeAllViews();
        rounds.addView(DtViews.empty(this, getString(R.string.dt_loading)),
                new LinearLayout.LayoutParams(-1, -2));
        if (more != null) more.setVisibility(View.GONE);
        io.execute(() -> {
            JSONObject page = null;
            String[] error = new String[1];
            try {
                page = DynamicThinking.call(this, historyRequest(), error);
                if (page != null) {
                    DtViews.annotateConversations(this, page.optJSONArray("rounds"), false);
                }
            } catch (Exception e) {
                error[0] = String.valueOf(e.getMessage());
            }
            final JSONObject loaded = page;
            runOnUiThread(() -> {
                // An outdated result returns before changing loading, because the newer reload
                // that replaced it set loading itself and will clear it.
                if (generation != filterGeneration || isFinishing() || isDestroyed()) return;
                loading = false;
                // Removes the placeholder before showing either the failure text or the new
                // rounds.
                rounds.removeAllViews();
                if (loaded == null) {
                    rounds.addView(DtViews.empty(this,
                            getString(R.string.dt_load_failed, String.valueOf(error[0]))),
                            new LinearLayout.LayoutParams(-1, -2));
                    return;
                }
                appendRounds(loaded);
                // A successful but empty first page shows the filtered empty text only while a
                // filter is active.
                if (rounds.getChildCount() == 0) {
                    boolean filtered = scopeIndex != 0 || statusIndex != 0 || dateIndex != 0;
                    rounds.addView(DtViews.empty(this, getString(filtered
                            ? R.string.dt_rounds_empty_filtered : R.string.dt_rounds_empty)),
                            new LinearLayout.LayoutParams(-1, -2));
                }
            });
        });
    }

    /**
     * Does nothing while loading, after the last page (nextBefore 0) or after shutdown; the three
     * cursor values are copied before queueing so the request uses the page position at tap time.
     */
    private void loadMore() {
        if (loading || nextBefore <= 0 || io.isShutdown()) return;
        loading = true;
        final long anchorBefore = nextBefore;
        final long anchorSeq = nextBeforeSeq;
        // Pagination inputs are captured as values, but the generation check
        // is what guarantees a page fetched under an older filter never lands.
        final int generation = filterGeneration;
        final String anchorId = nextBeforeId;
        io.execute(() -> {
            JSONObject page = null;
            String[] error = new String[1];
            try {
                page = DynamicThinking.call(this, historyRequest()
                        .put("before_ms", anchorBefore)
                        .put("before_seq", anchorSeq)
                        .put("before_id", anchorId), error);
                if (page != null) {
                    DtViews.annotateConversations(this, page.optJSONArray("rounds"), false);
                }
            } catch (Exception e) {
                error[0] = String.valueOf(e.getMessage());
            }
            final JSONObject loaded = page;
            runOnUiThread(() -> {
                // An outdated page returns without clearing loading, leaving that to the reload
                // that replaced it.
                if (generation != filterGeneration) return;
                loading = false;
                // loading is cleared before this check, so it is false even when the activity is
                // closing.
                if (isFinishing() || isDestroyed()) return;
                if (loaded == null) {
                    // On failure the cursor is not changed, so tapping more again requests the
                    // same page.
                    UiKit.toast(this, getString(R.string.dt_load_failed,
                            String.valueOf(error[0])), false);
                    return;
                }
                // New cards go below the existing ones, and the cursor moves on to this page's
                // values.
                appendRounds(loaded);
            });
        });
    }

    /**
     * Adds a link at the current end of content that opens the memory page for this character with
     * the archive flag set.
     */
    private void addArchiveLink() {
        TextView archive = link(getString(R.string.dt_archive_link));
        archive.setOnClickListener(v -> startActivity(new Intent(this, CharacterMemoryActivity.class)
                .putExtra("character_id", characterId)
                .putExtra("character_name", characterName)
                .putExtra("archive", true)));
        content.addView(archive, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView link(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextColor(ContextCompat.getColor(this, R.color.brand_green_deep));
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        return view;
    }

    /**
     * Non-positive times give empty text; otherwise a month, day and 24-hour time pattern with the
     * China locale, whatever the device locale, using a new formatter on each call.
     */
    private static String time(long value) {
        if (value <= 0) return "";
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(value));
    }

    /**
     * Converts density-independent units to pixels through UiKit for all padding, margins and
     * heights here.
     */
    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
