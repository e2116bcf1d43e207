/*
 * Runs a sticker-sharing screen: a paged two-column grid of packs filled by PlazaApi listing
 * calls, sheets for one pack's items and for a single item, and flows that copy a server pack into
 * a new local StickerStore group or send a local group up as a new pack. load and appendGrid share
 * the listing state (packs, nextOffset, loading, generation, renderedPacks). Each reset goes
 * through load(true), whose generation bump makes stale replies drop themselves. Blocking uploads,
 * pack saves and image decodes run on the single io executor and return to the UI with
 * runOnUiThread. onDestroy shuts that executor down, and the paths that check io.isShutdown() stop
 * scheduling work after that.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sticker plaza: lists packs under the new / hot / mine tabs, opens a pack's item sheet,
 *  downloads packs into local groups and uploads local groups as new packs.
 *
 *  The plaza grid binds the server's `data.packs[]`:
 *  { id, name, cover, count, animated, uploader, status (published|uploading|withdrawn|removed),
 *    downloads, mine }
 *  The mine tab shows the user's pack status and actions (publish / withdraw / republish /
 *  rename / delete). */
final class StickerPlazaPanel extends PlazaPanel {
    /**
     * Pack cards per grid row. appendGrid's row breaks, kept-row arithmetic and trailing spacer
     * all depend on it, and so does the skeleton's layout.
     */
    private static final int COLUMNS = 2;
    /**
     * Sticker cells per row in a pack's item sheet. renderItemBatch uses it for row breaks and for
     * padding the final row.
     */
    private static final int ITEM_COLUMNS = 4;

    /**
     * Tab positions must follow the label order given to PlazaTabs.segment (new, hot, mine),
     * because selectTab receives the tapped position as the tab id.
     */
    private static final int TAB_NEW = 0;
    private static final int TAB_HOT = 1;
    private static final int TAB_MINE = 2;

    /**
     * Pack-name cap. clip applies it in code points, and the LengthFilter on the name fields
     * applies it in UTF-16 chars.
     */
    private static final int MAX_NAME = 36;
    /**
     * Item-tag cap, applied with clip when saving a downloaded pack and when uploading a group.
     */
    private static final int MAX_TAG = 32;
    /** Largest sticker file accepted for upload (2 MiB). */
    private static final int MAX_UPLOAD_BYTES = 2 * 1024 * 1024;

    /**
     * One background thread for all blocking work: pack saves, uploads and full-size decodes.
     * Tasks run one at a time in submission order, so a preview decode can wait behind a long
     * upload.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler, used only to debounce the search field through searchLater.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every pack loaded for the current listing, in server order across pages. The grid shows them
     * in the same order, and load(true) clears the list.
     */
    private final List<JSONObject> packs = new ArrayList<>();
    private final TextView[] tabs = new TextView[3];

    private PlazaTabs subTabs;
    private EditText search;
    private LinearLayout grid;
    /**
     * Placeholder grid, visible only while the first page of a listing is loading. Later pages
     * show loadingRow instead.
     */
    private View skeleton;
    private View loadingRow;
    private TextView status;
    /**
     * Manual next-page button. appendGrid always hides it, and onFailure shows it again when a
     * further page is known.
     */
    private TextView loadMore;
    private ScrollView listScroll;

    private int tab = TAB_NEW;
    private String query = "";
    /**
     * Offset for the next page, taken from the server's next_offset. It is 0 both before the first
     * request and once no further page exists, so the paging triggers require it to be greater
     * than 0.
     */
    private int nextOffset;
    /**
     * True while a listing request is in flight. Non-reset loads are dropped while it is set,
     * which keeps scroll and button triggers from starting overlapping pages.
     */
    private boolean loading;
    /** Bumped on a fresh listing so stale in-flight responses are discarded. */
    private int generation;
    /** How many packs the grid already renders, so pages append instead of re-adding everything. */
    private int renderedPacks;

    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending debounced search
     * before a new one is posted.
     */
    private final Runnable searchLater = this::applySearch;

    StickerPlazaPanel(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole view tree top to bottom (search field, segment tabs, then a scroll area
        // with the grid, skeleton, loading row, status text and load-more button), then syncs the
        // tabs and requests the first page.
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(color(R.color.page_background));

        TextView helpButton = new TextView(activity);
        helpButton.setText(R.string.plaza_upload);
        helpButton.setTextSize(15f);
        helpButton.setTextColor(color(R.color.brand_green_deep));
        helpButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        helpButton.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The header action does not search. It starts the upload flow by asking which local group
        // to share.
        helpButton.setOnClickListener(view -> chooseGroupToShare());
        setAction(helpButton);

        search = new EditText(activity);
        search.setHint(R.string.plaza_search_hint);
        search.setSingleLine(true);
        search.setTextSize(15f);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(dp(16), 0, dp(16), 0);
        search.setBackground(rounded(color(R.color.line_soft), dp(24)));
        // The keyboard's search action runs the search at once. Returning true consumes the event,
        // so the IME does not act on it again.
        search.setOnEditorActionListener((view, actionId, event) -> {
            applySearch();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // Debounce: every edit cancels the pending search and schedules a new one 600 ms
                // later. Typing three letters quickly therefore causes a single search, 600 ms
                // after the last key.
                handler.removeCallbacks(searchLater);
                handler.postDelayed(searchLater, 600);
            }
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        searchParams.setMargins(dp(16), dp(10), dp(16), 0);
        root.addView(search, searchParams);

        subTabs = PlazaTabs.segment(activity, new String[]{
                getString(R.string.plaza_tab_new),
                getString(R.string.plaza_tab_hot),
                getString(R.string.plaza_tab_mine)}, tab, this::selectTab);
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabsParams.setMargins(dp(16), dp(10), dp(16), dp(8));
        root.addView(subTabs, tabsParams);

        ScrollView scroll = new ScrollView(activity);
        listScroll = scroll;
        // Reaching the bottom fetches the next page only when one exists and no request is already
        // running.
        UiKit.onNearBottom(scroll, () -> {
            if (nextOffset > 0 && !loading) {
                load(false);
            }
        });
        LinearLayout listContent = new LinearLayout(activity);
        listContent.setOrientation(LinearLayout.VERTICAL);
        listContent.setPadding(dp(12), dp(4), dp(12), dp(32));
        grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        listContent.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        skeleton = PlazaSkeleton.grid(activity, 4, COLUMNS);
        skeleton.setVisibility(View.GONE);
        LinearLayout.LayoutParams skeletonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        skeletonParams.setMargins(dp(4), dp(4), dp(4), 0);
        listContent.addView(skeleton, skeletonParams);
        loadingRow = UiKit.loadingRow(activity, getString(R.string.plaza_loading));
        loadingRow.setVisibility(View.GONE);
        listContent.addView(loadingRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // One text view serves both failure messages and the empty-list messages.
        status = new TextView(activity);
        status.setTextSize(13f);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(color(R.color.text_secondary));
        status.setPadding(dp(16), dp(48), dp(16), dp(48));
        listContent.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadMore = new TextView(activity);
        loadMore.setText(R.string.plaza_load_more);
        UiKit.styleButton(loadMore, false);
        loadMore.setVisibility(View.GONE);
        // A tap asks for the next page at the current nextOffset, which retries the page whose
        // request failed.
        loadMore.setOnClickListener(view -> load(false));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        moreParams.topMargin = dp(12);
        listContent.addView(loadMore, moreParams);
        scroll.addView(listContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take all the height left below the search
        // field and tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        renderTabs();
        // A reset load for the initial tab (new) and an empty query.
        load(true);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending debounced search. shutdown lets a running task finish but makes
        // later execute calls throw, which is why the scheduling paths check io.isShutdown()
        // first.
        handler.removeCallbacksAndMessages(null);
        io.shutdown();
        super.onDestroy();
    }

    private void selectTab(int index) {
        // Tapping the active tab does nothing while it has packs. With an empty list, for example
        // after a failed first page, the tap reloads.
        if (index == tab && !packs.isEmpty()) {
            return;
        }
        tab = index;
        renderTabs();
        load(true);
    }

    private void renderTabs() {
        if (subTabs != null) {
            subTabs.select(tab);
        }
    }

    private void applySearch() {
        // Cancels any pending debounced run, so a keyboard search followed by the timer does not
        // search twice.
        handler.removeCallbacks(searchLater);
        String text = search.getText().toString().trim();
        // An unchanged query is ignored except on the mine tab, where any call goes on to reload.
        if (text.equals(query) && tab != TAB_MINE) {
            return;
        }
        query = text;
        // The mine listing takes no query, so typed text moves the user to the new tab. Example:
        // on mine, entering "cat" switches to new and lists new packs matching cat, while clearing
        // the field on mine just reloads mine.
        if (tab == TAB_MINE && !text.isEmpty()) {
            tab = TAB_NEW;
            renderTabs();
        }
        load(true);
    }

    /**
     * Requests one page for the current tab and query. reset=true starts a new listing from offset
     * 0 and clears the grid. reset=false appends the page at nextOffset unless a request is
     * already running.
     */
    private void load(boolean reset) {
        String token = AuthSession.getSessionToken(activity);
        // Without a session token the status shows a login prompt and no request is sent. A reset
        // is not performed in that case, so the old grid stays.
        if (token.isEmpty()) {
            showStatus(getString(R.string.plaza_failed,
                    UiText.s(R.string.sticker_plaza_login_first)));
            return;
        }
        if (reset) {
            // Bumping generation makes callbacks of any in-flight request ignore their result.
            // loading is cleared so the old request cannot block the new one.
            generation++;
            loading = false;
            packs.clear();
            nextOffset = 0;
            grid.removeAllViews();
            renderedPacks = 0;
        }
        if (loading) {
            return;
        }
        loading = true;
        // Captured so the callbacks can tell whether they still belong to the current listing.
        int gen = generation;
        status.setVisibility(View.GONE);
        // An empty list means this is the first page, which uses the skeleton. A later page shows
        // the smaller loading row below the existing cards.
        boolean fresh = packs.isEmpty();
        skeleton.setVisibility(fresh ? View.VISIBLE : View.GONE);
        loadingRow.setVisibility(fresh ? View.GONE : View.VISIBLE);
        loadMore.setVisibility(View.GONE);
        AuthApi.Callback callback = new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // A stale generation or a finishing or destroyed activity drops the reply without
                // touching views or the loading flag.
                if (gen != generation || isFinishing() || isDestroyed()) {
                    return;
                }
                loading = false;
                JSONObject data = body.optJSONObject("data");
                // This local name shadows the field, hence the StickerPlazaPanel.this qualifier.
                // Null entries in the array are skipped.
                JSONArray packs = data == null ? null : data.optJSONArray("packs");
                for (int i = 0; packs != null && i < packs.length(); i++) {
                    JSONObject pack = packs.optJSONObject(i);
                    if (pack != null) {
                        StickerPlazaPanel.this.packs.add(pack);
                    }
                }
                // A missing data object or next_offset gives 0, which ends paging for this
                // listing.
                nextOffset = data == null ? 0 : data.optInt("next_offset", 0);
                loadingRow.setVisibility(View.GONE);
                // The skeleton is only visible for a first page, so its visibility before hiding
                // tells whether to fade the grid in.
                boolean revealFirstPage = skeleton.getVisibility() == View.VISIBLE;
                skeleton.setVisibility(View.GONE);
                appendGrid();
                if (revealFirstPage) {
                    fadeIn(grid);
                }
            }

            @Override
            public void onFailure(String message) {
                if (gen != generation || isFinishing() || isDestroyed()) {
                    return;
                }
                // Packs already loaded stay on screen. The load-more button appears only if a
                // further page is known, so a failed first page (offset 0) is retried by tapping
                // the tab instead.
                loading = false;
                loadingRow.setVisibility(View.GONE);
                skeleton.setVisibility(View.GONE);
                showStatus(getString(R.string.plaza_failed, message));
                loadMore.setVisibility(nextOffset > 0 ? View.VISIBLE : View.GONE);
            }
        };
        // Mine pages are requested without the query. The others pass "hot" or "new" with the
        // trimmed search text.
        if (tab == TAB_MINE) {
            PlazaApi.mine(token, nextOffset, callback);
        } else {
            PlazaApi.list(token, tab == TAB_HOT ? "hot" : "new", query, nextOffset, callback);
        }
    }

    private void fadeIn(View view) {
        // Cancels a running fade so a quick second reveal restarts from fully transparent.
        view.animate().cancel();
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(200).start();
    }

    private void showStatus(String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private void renderGrid() {
        grid.removeAllViews();
        int innerW = getResources().getDisplayMetrics().widthPixels - dp(24);
        int cellW = innerW / COLUMNS - dp(12);
        int coverH = cellW;
        LinearLayout row = null;
        for (int i = 0; i < packs.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.addView(packCell(packs.get(i), coverH), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (row != null && packs.size() % COLUMNS != 0) {
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
        if (packs.isEmpty()) {
            showStatus(getString(tab == TAB_MINE ? R.string.plaza_empty_mine
                    : (query.isEmpty() ? R.string.plaza_empty : R.string.plaza_empty_search)));
        } else {
            status.setVisibility(View.GONE);
        }
        renderedPacks = packs.size();
        loadMore.setVisibility(View.GONE);
    }

    private void appendGrid() {
        // Rows before the last, possibly half-filled row stay; that row is rebuilt together
        // with the newly loaded packs.
        int keptCount = renderedPacks - renderedPacks % COLUMNS;
        if (keptCount < renderedPacks && grid.getChildCount() > 0) {
            grid.removeViewAt(grid.getChildCount() - 1);
        }
        // With nothing to keep, for example when only one pack had been rendered, the grid is
        // rebuilt from scratch.
        if (keptCount == 0) {
            grid.removeAllViews();
        }
        // Cell size is the screen width minus 24dp (the list's 12dp side padding), split per
        // column, minus 12dp of cell padding, and the cover is square. Example: 1080px wide at 3x
        // density gives 1008 / 2 - 36 = 468px.
        int innerW = getResources().getDisplayMetrics().widthPixels - dp(24);
        int cellW = innerW / COLUMNS - dp(12);
        int coverH = cellW;
        LinearLayout row = null;
        for (int i = keptCount; i < packs.size(); i++) {
            // Row breaks count from keptCount. keptCount is a multiple of COLUMNS, so a new row
            // starts exactly where the old layout would have started one.
            if ((i - keptCount) % COLUMNS == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            row.addView(packCell(packs.get(i), coverH), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // An odd final card gets a weighted empty spacer so it keeps half width instead of
        // stretching across the row.
        if (row != null && packs.size() % COLUMNS != 0) {
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
        renderedPacks = packs.size();
        // The empty message depends on context: mine tab, plain listing, or a search with no hits.
        if (packs.isEmpty()) {
            showStatus(getString(tab == TAB_MINE ? R.string.plaza_empty_mine
                    : (query.isEmpty() ? R.string.plaza_empty : R.string.plaza_empty_search)));
        } else {
            status.setVisibility(View.GONE);
        }
        // Infinite scroll watches the near-bottom; the button only shows after a failed page.
        loadMore.setVisibility(View.GONE);
        // Runs after layout. If the cards do not fill the viewport, no scroll can reach the
        // bottom, so the next page is requested here. This repeats after each page until the
        // screen is filled or paging ends.
        listScroll.post(() -> {
            if (nextOffset > 0 && !loading && UiKit.needsMoreToFill(listScroll)) {
                load(false);
            }
        });
    }

    private View packCell(JSONObject pack, int coverH) {
        // Builds one pack card: a square cover box with an optional badge, a bold one-line name
        // and a one-line meta text. The pack object is captured by the tap handler, which opens
        // its sheet.
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(dp(6), dp(6), dp(6), dp(10));
        FrameLayout coverBox = new FrameLayout(activity);
        coverBox.setBackgroundResource(R.drawable.background_sticker_thumb);
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setPadding(dp(14), dp(14), dp(14), dp(14));
        coverBox.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String badge = badge(pack);
        if (!badge.isEmpty()) {
            coverBox.addView(badgeView(badge), badgeParams());
        }
        cell.addView(coverBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, coverH));
        TextView name = new TextView(activity);
        name.setText(pack.optString("name"));
        name.setTextSize(15f);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setTextColor(color(R.color.text_primary));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(6);
        cell.addView(name, nameParams);
        TextView meta = new TextView(activity);
        meta.setText(packMeta(pack));
        meta.setTextSize(12f);
        meta.setTextColor(color(R.color.text_secondary));
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(meta, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String coverUrl = pack.optString("cover");
        // Packs without a cover URL keep the empty thumbnail background and no load is started.
        if (!coverUrl.isEmpty()) {
            PlazaImageLoader.thumbnail(activity, cover, coverUrl, 320);
        }
        cell.setContentDescription(pack.optString("name"));
        cell.setOnClickListener(view -> openPack(pack));
        return cell;
    }

    /** Card meta line: "N stickers", plus the uploader (or download count under the mine tab). */
    private String packMeta(JSONObject pack) {
        String count = getString(R.string.plaza_pack_count, pack.optInt("count"));
        // On the mine tab the download count takes the uploader's place. Elsewhere the uploader is
        // appended only when the server sent one.
        if (tab == TAB_MINE) {
            return count + " \u00b7 " + getString(R.string.plaza_downloads, pack.optInt("downloads"));
        }
        String uploader = pack.optString("uploader");
        return uploader.isEmpty() ? count : count + " \u00b7 @" + uploader;
    }

    private String badge(JSONObject pack) {
        // On the mine tab a non-published status label takes precedence over the GIF badge.
        // Example: an animated withdrawn pack shows the withdrawn label there and the GIF badge on
        // other tabs. An empty result adds no badge.
        String status = pack.optString("status");
        if (tab == TAB_MINE) {
            if ("uploading".equals(status)) {
                return getString(R.string.plaza_status_uploading);
            }
            if ("withdrawn".equals(status)) {
                return getString(R.string.plaza_status_withdrawn);
            }
            if ("removed".equals(status)) {
                return getString(R.string.plaza_status_removed);
            }
        }
        if (pack.optBoolean("animated")) {
            return getString(R.string.plaza_gif);
        }
        return "";
    }

    private void openPack(JSONObject pack) {
        // Ownership comes from the pack's own mine flag, not from the current tab. It decides
        // between download and owner actions in the sheet.
        boolean isMine = pack.optBoolean("mine");
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, pack.optString("name"));
        TextView meta = new TextView(activity);
        String uploader = pack.optString("uploader");
        meta.setText((uploader.isEmpty() ? "" : "@" + uploader + " \u00b7 ")
                + getString(R.string.plaza_pack_count, pack.optInt("count"))
                + " \u00b7 " + getString(R.string.plaza_downloads, pack.optInt("downloads")));
        meta.setTextSize(13f);
        meta.setGravity(Gravity.CENTER);
        meta.setTextColor(color(R.color.text_secondary));
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.bottomMargin = dp(10);
        content.addView(meta, metaParams);
        // Starts with a spinner and loading text. renderItems replaces them on success, and on
        // failure the text changes to the error.
        LinearLayout itemGrid = new LinearLayout(activity);
        itemGrid.setOrientation(LinearLayout.VERTICAL);
        TextView loadingText = new TextView(activity);
        loadingText.setText(R.string.plaza_loading);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setTextColor(color(R.color.text_secondary));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerParams.topMargin = dp(20);
        View spinner = UiKit.spinner(activity);
        itemGrid.addView(spinner, spinnerParams);
        itemGrid.addView(loadingText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        ScrollView itemScroll = new ScrollView(activity);
        itemScroll.addView(itemGrid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The item list scrolls on its own inside a box 45% of the screen high.
        int itemScrollHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.45f);
        content.addView(itemScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, itemScrollHeight));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        content.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
        // Loads the item list after the sheet is already visible. The reply fills both the item
        // area and the action buttons.
        PlazaApi.detail(AuthSession.getSessionToken(activity), pack.optLong("id"),
                new AuthApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        // The reply is dropped if the sheet was dismissed or the activity
                        // destroyed in the meantime.
                        if (isDestroyed() || !dialog.isShowing()) {
                            return;
                        }
                        JSONObject data = body.optJSONObject("data");
                        JSONArray items = data == null ? null : data.optJSONArray("items");
                        // A missing items array is treated as an empty pack, so the action count
                        // is 0, which also hides the owner's publish-now button.
                        renderItems(dialog, itemGrid, pack,
                                items == null ? new JSONArray() : items, isMine);
                        renderPackActions(dialog, actions, pack,
                                items == null ? 0 : items.length(), isMine);
                    }

                    @Override
                    public void onFailure(String message) {
                        if (isDestroyed() || !dialog.isShowing()) {
                            return;
                        }
                        spinner.setVisibility(View.GONE);
                        loadingText.setText(getString(R.string.plaza_failed, message));
                    }
                });
    }

    private void renderItems(Dialog dialog, LinearLayout itemGrid, JSONObject pack,
            JSONArray items, boolean isMine) {
        itemGrid.removeAllViews();
        // A one-element array acts as a mutable counter that the paging lambda can update. It
        // holds the index of the next item to render.
        final int[] rendered = {0};
        Runnable page = () -> {
            // Each run renders one more batch until all items are shown. Extra near-bottom
            // triggers after that do nothing.
            if (rendered[0] < items.length()) {
                rendered[0] = renderItemBatch(dialog, itemGrid, pack, items, isMine, rendered[0]);
            }
        };
        page.run();
        // The parent is the sheet's ScrollView created in openPack. Paging there works like the
        // main grid: near-bottom events plus a fill check after layout.
        if (itemGrid.getParent() instanceof ScrollView) {
            ScrollView sheetScroll = (ScrollView) itemGrid.getParent();
            UiKit.onNearBottom(sheetScroll, page);
            // A short pack may not scroll at all, so check once the layout has happened.
            sheetScroll.post(() -> {
                if (UiKit.needsMoreToFill(sheetScroll)) {
                    page.run();
                }
            });
        }
    }

    /** Adds up to 24 items starting at {@code from}, four per row; returns the next index. */
    private int renderItemBatch(Dialog dialog, LinearLayout itemGrid, JSONObject pack,
            JSONArray items, boolean isMine, int from) {
        // Batches hold 24 items. Example: 50 items render as 0–24, 24–48 and 48–50 over three
        // calls.
        int to = Math.min(items.length(), from + 24);
        // Item cells are the screen width minus 48dp, split four ways, minus 8dp. Example: 1080px
        // at 3x density gives 936 / 4 - 24 = 210px square boxes.
        int innerW = getResources().getDisplayMetrics().widthPixels - dp(48);
        int cellW = innerW / ITEM_COLUMNS - dp(8);
        LinearLayout row = null;
        for (int i = from; i < to; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Rows break on the absolute index. Each batch starts at a multiple of 24, which is
            // divisible by four, so every batch begins a new row.
            if (i % ITEM_COLUMNS == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                itemGrid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(dp(3), dp(3), dp(3), dp(6));
            FrameLayout box = new FrameLayout(activity);
            box.setBackgroundResource(R.drawable.background_sticker_thumb);
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setPadding(dp(6), dp(6), dp(6), dp(6));
            box.addView(thumb, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (item.optBoolean("animated")) {
                box.addView(badgeView(getString(R.string.plaza_gif)), badgeParams());
            }
            cell.addView(box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cellW));
            TextView tag = new TextView(activity);
            tag.setText(item.optString("tag"));
            tag.setTextSize(12f);
            tag.setGravity(Gravity.CENTER);
            tag.setSingleLine(true);
            tag.setEllipsize(TextUtils.TruncateAt.END);
            tag.setTextColor(color(R.color.text_secondary));
            cell.addView(tag, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            PlazaImageLoader.thumbnail(activity, thumb, item.optString("file"), 192);
            // A tap opens the single-item sheet above this one. The pack sheet is passed along so
            // an edit can close both.
            cell.setOnClickListener(view -> openItem(dialog, pack, item, isMine));
            row.addView(cell, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Only the last batch pads its final row. Example: 50 items end at 50, 50 % 4 = 2, so two
        // spacers keep the last two cells at quarter width.
        int filled = to % ITEM_COLUMNS;
        if (to == items.length() && row != null && filled > 0) {
            for (int i = filled; i < ITEM_COLUMNS; i++) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        return to;
    }

    private void renderPackActions(Dialog dialog, LinearLayout actions, JSONObject pack,
            int itemCount, boolean isMine) {
        actions.removeAllViews();
        if (!isMine) {
            TextView download = UiKit.primaryButton(activity,
                    getString(R.string.plaza_download_pack, itemCount));
            download.setOnClickListener(view -> downloadPack(dialog, pack));
            actions.addView(download, buttonParams());
            return;
        }
        String packStatus = pack.optString("status");
        if ("removed".equals(packStatus)) {
            TextView note = new TextView(activity);
            note.setText(R.string.plaza_removed_note);
            note.setGravity(Gravity.CENTER);
            note.setTextColor(color(R.color.text_secondary));
            actions.addView(note, buttonParams());
        } else {
            // Publish-now appears only for a pack still uploading that already holds at least one
            // item.
            if ("uploading".equals(packStatus) && itemCount > 0) {
                TextView publish = UiKit.primaryButton(activity, getString(R.string.plaza_publish_now));
                publish.setOnClickListener(view -> packAction(dialog, pack, "pack_publish"));
                actions.addView(publish, buttonParams());
            }
            TextView rename = new TextView(activity);
            rename.setText(R.string.plaza_rename);
            UiKit.styleButton(rename, false);
            rename.setOnClickListener(view -> renamePack(dialog, pack));
            actions.addView(rename, buttonParams());
            // The toggle exists only for published or withdrawn packs. Its label and server action
            // both follow the current status.
            if ("published".equals(packStatus) || "withdrawn".equals(packStatus)) {
                boolean published = "published".equals(packStatus);
                TextView toggle = new TextView(activity);
                toggle.setText(published ? R.string.plaza_withdraw : R.string.plaza_republish);
                UiKit.styleButton(toggle, false);
                toggle.setOnClickListener(view -> packAction(dialog, pack,
                        published ? "withdraw" : "republish"));
                actions.addView(toggle, buttonParams());
            }
        }
        TextView delete = new TextView(activity);
        delete.setText(R.string.plaza_delete_pack);
        UiKit.styleButton(delete, false);
        delete.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
        // Deletion runs only after the user accepts the confirmation dialog.
        delete.setOnClickListener(view -> UiKit.confirmDelete(activity,
                getString(R.string.plaza_delete_pack_title),
                getString(R.string.plaza_delete_confirm),
                () -> packAction(dialog, pack, "delete")));
        actions.addView(delete, buttonParams());
    }

    /** Shows one item large; the owner of a pack that is not removed can also edit its tag or
     *  delete it. */
    private void openItem(Dialog parent, JSONObject pack, JSONObject item, boolean isMine) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, item.optString("tag"));
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundResource(R.drawable.background_sticker_thumb);
        preview.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(dp(180), dp(180));
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        previewParams.bottomMargin = dp(12);
        content.addView(preview, previewParams);
        // The preview loads asynchronously and fills in when the decode finishes.
        showFull(preview, item.optString("file"));
        // Tag editing and item deletion are offered only to the owner, and not for a removed pack.
        if (isMine && !"removed".equals(pack.optString("status"))) {
            EditText tag = input(getString(R.string.plaza_item_tag_hint), item.optString("tag"));
            content.addView(tag, inputParams());
            TextView save = UiKit.primaryButton(activity, getString(R.string.plaza_save_tag));
            save.setOnClickListener(view -> {
                String next = tag.getText().toString().trim();
                // An empty tag after trimming is refused locally and no request is sent.
                if (next.isEmpty()) {
                    UiKit.toast(activity, getString(R.string.plaza_tag_required), false);
                    return;
                }
                // On success the refresh callback closes this sheet and the pack sheet, reloads
                // the listing and reopens the pack.
                PlazaApi.itemTag(AuthSession.getSessionToken(activity), item.optLong("id"), next,
                        refresh(dialog, parent, pack));
            });
            content.addView(save, buttonParams());
            TextView delete = new TextView(activity);
            delete.setText(R.string.plaza_delete_item);
            UiKit.styleButton(delete, false);
            delete.setTextColor(ContextCompat.getColor(activity, android.R.color.holo_red_dark));
            delete.setOnClickListener(view -> PlazaApi.itemDelete(
                    AuthSession.getSessionToken(activity), item.optLong("id"),
                    refresh(dialog, parent, pack)));
            content.addView(delete, buttonParams());
        }
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /** After an item edit: close both sheets, refresh the plaza, and reopen the pack detail. */
    private AuthApi.Callback refresh(Dialog dialog, Dialog parent, JSONObject pack) {
        return new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject body) {
                // On failure only a toast appears and both sheets stay open, so the user can
                // retry.
                if (isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                parent.dismiss();
                String message = body.optString("message");
                UiKit.toast(activity, message.isEmpty() ? getString(R.string.plaza_saved)
                        : message, true);
                load(true);
                // Reopens from the same pack object, so the header reflects the values it held
                // when first opened, while the items are fetched again by detail.
                openPack(pack);
            }

            @Override
            public void onFailure(String message) {
                UiKit.toast(activity, message, false);
            }
        };
    }

    private void renamePack(Dialog parent, JSONObject pack) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, getString(R.string.plaza_rename));
        EditText name = input(getString(R.string.plaza_pack_name_hint), pack.optString("name"));
        // The filter caps typing at MAX_NAME chars. The trim and empty check below run on submit.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME)});
        content.addView(name, inputParams());
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.plaza_cancel);
        TextView save = new TextView(activity);
        save.setText(R.string.plaza_save);
        cancel.setOnClickListener(view -> dialog.dismiss());
        save.setOnClickListener(view -> {
            String next = name.getText().toString().trim();
            if (next.isEmpty()) {
                UiKit.toast(activity, getString(R.string.plaza_name_required), false);
                return;
            }
            // A successful rename closes the rename sheet and the pack sheet and reloads the
            // current listing. A failure leaves both open with a toast.
            PlazaApi.rename(AuthSession.getSessionToken(activity), pack.optLong("id"), next,
                    new AuthApi.Callback() {
                        @Override
                        public void onSuccess(JSONObject body) {
                            if (isDestroyed()) {
                                return;
                            }
                            dialog.dismiss();
                            parent.dismiss();
                            UiKit.toast(activity, getString(R.string.plaza_saved), true);
                            load(true);
                        }

                        @Override
                        public void onFailure(String message) {
                            UiKit.toast(activity, message, false);
                        }
                    });
        });
        content.addView(UiKit.actionRow(activity, cancel, save), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /** Publish / withdraw / republish / delete a pack; on success refresh and close the sheet. */
    private void packAction(Dialog dialog, JSONObject pack, String action) {
        PlazaApi.packAction(AuthSession.getSessionToken(activity), action, pack.optLong("id"),
                new AuthApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        if (isDestroyed()) {
                            return;
                        }
                        // Only the sheet passed in, the pack sheet, is closed. The server's
                        // message is shown when present, otherwise a generic saved text.
                        dialog.dismiss();
                        String message = body.optString("message");
                        UiKit.toast(activity, message.isEmpty() ? getString(R.string.plaza_saved)
                                : message, true);
                        load(true);
                    }

                    @Override
                    public void onFailure(String message) {
                        UiKit.toast(activity, message, false);
                    }
                });
    }

    private void downloadPack(Dialog dialog, JSONObject pack) {
        PlazaApi.download(AuthSession.getSessionToken(activity), pack.optLong("id"),
                new AuthApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        // The pack is saved on io, and execute would throw after shutdown, so the
                        // reply is dropped once the executor is shut down.
                        if (isDestroyed() || io.isShutdown()) {
                            return;
                        }
                        JSONObject data = body.optJSONObject("data");
                        JSONArray items = data == null ? null : data.optJSONArray("items");
                        // An empty or missing item list is reported and the sheet stays open. No
                        // local group is created.
                        if (items == null || items.length() == 0) {
                            UiKit.toast(activity, getString(R.string.plaza_download_failed,
                                    UiText.s(R.string.sticker_plaza_group_empty)), false);
                            return;
                        }
                        dialog.dismiss();
                        UiKit.toast(activity,
                                getString(R.string.plaza_downloading, items.length()), true);
                        // The sheet closes first, then the saving runs off the main thread with
                        // the pack name and the item list from this reply.
                        io.execute(() -> savePack(pack.optString("name"), items));
                    }

                    @Override
                    public void onFailure(String message) {
                        UiKit.toast(activity, getString(R.string.plaza_download_failed, message),
                                false);
                    }
                });
    }

    /** Downloads every item into a new local group; runs on the io thread. An empty item tag
     *  falls back to the group name. */
    private void savePack(String packName, JSONArray items) {
        // Picks a group name not yet used locally, reading the store on this background thread.
        String groupName = uniqueGroupName(packName);
        int saved = 0;
        String problem = null;
        try {
            // A failure while creating the group, or any exception outside the per-item try, stops
            // the loop and is reported through problem.
            StickerStore.Group group = StickerStore.createGroup(activity, groupName);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                File file = PlazaImageLoader.fetch(activity, item.optString("file"));
                // Items whose file cannot be fetched are skipped and not counted.
                if (file == null) {
                    continue;
                }
                String tag = item.optString("tag").trim();
                if (tag.isEmpty()) {
                    // The fallback tag is the final group name, clipped to the tag limit.
                    tag = clip(groupName, MAX_TAG);
                }
                try {
                    StickerStore.createSticker(activity, group.id, tag, Uri.fromFile(file));
                    saved++;
                } catch (Exception error) {
                    // One bad image must not abort the rest of the pack.
                }
            }
        } catch (Exception error) {
            problem = error.getMessage() == null
                    ? UiText.s(R.string.sticker_plaza_save_failed) : error.getMessage();
        }
        // Copies into effectively final locals so the UI lambda can capture them.
        String result = problem;
        int total = saved;
        runOnUiThread(() -> {
            if (isDestroyed()) {
                return;
            }
            // Success requires no exception and at least one saved sticker. Zero saved without an
            // exception is reported with the network-error text.
            if (result != null || total == 0) {
                UiKit.toast(activity, getString(R.string.plaza_download_failed,
                        result == null ? activity.getString(R.string.sticker_plaza_network_error)
                                : result), false);
                return;
            }
            UiKit.toast(activity, getString(R.string.plaza_downloaded_pack, groupName, total), true);
            CatBubble.show(activity, UiText.s(R.string.sticker_plaza_downloaded),
                    UiText.f(R.string.sticker_plaza_enable_hint, groupName),
                    UiText.s(R.string.common_got_it), () -> {
                    });
        });
    }

    private String uniqueGroupName(String requested) {
        // A null or blank name falls back to the plaza title. Example: if "Cats" and "Cats（2）"
        // exist, the result is "Cats（3）", using full-width parentheses.
        String base = requested == null || requested.trim().isEmpty()
                ? getString(R.string.sticker_plaza_title) : requested.trim();
        Set<String> taken = new HashSet<>();
        for (StickerStore.Group group : StickerStore.getGroups(activity)) {
            taken.add(group.name);
        }
        if (!taken.contains(base)) {
            return base;
        }
        // Suffixes 2 to 99 are tried in order. After that the suffix is the current time in
        // milliseconds modulo 1000, a value from 0 to 999.
        for (int i = 2; i < 100; i++) {
            String candidate = base + "\uff08" + i + "\uff09";
            if (!taken.contains(candidate)) {
                return candidate;
            }
        }
        return base + "\uff08" + (System.currentTimeMillis() % 1000) + "\uff09";
    }

    private void chooseGroupToShare() {
        // Without any local groups there is nothing to upload, so only a toast is shown.
        List<StickerStore.Group> groups = StickerStore.getGroups(activity);
        if (groups.isEmpty()) {
            UiKit.toast(activity, getString(R.string.plaza_no_groups_to_share), false);
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, getString(R.string.plaza_choose_group));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (StickerStore.Group group : groups) {
            // Sticker counts are read per group while the list is built. Empty groups are shown in
            // the hint colour and refuse selection.
            int count = StickerStore.getStickersForGroup(activity, group.id).size();
            TextView option = new TextView(activity);
            option.setText(group.name + "  \u00b7  "
                    + getString(R.string.plaza_pack_count, count));
            option.setTextSize(15f);
            option.setTextColor(color(count == 0 ? R.color.text_hint : R.color.text_primary));
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(dp(14), 0, dp(14), 0);
            option.setBackgroundResource(R.drawable.background_sheet_option);
            option.setOnClickListener(view -> {
                if (count == 0) {
                    UiKit.toast(activity, getString(R.string.plaza_group_empty), false);
                    return;
                }
                dialog.dismiss();
                confirmShare(group);
            });
            list.addView(option, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list is 52dp per group, capped at half the screen height. Example: 3 groups take
        // 156dp, while 30 groups hit the cap and scroll.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.5f);
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.min(groups.size() * dp(52), maxHeight)));
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private void confirmShare(StickerStore.Group group) {
        // The sticker list read here is the one uploaded, so stickers added after this sheet opens
        // are not included.
        List<StickerStore.Sticker> stickers = StickerStore.getStickersForGroup(activity, group.id);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, getString(R.string.plaza_upload_title));
        TextView note = new TextView(activity);
        note.setText(getString(R.string.plaza_share_note, stickers.size()));
        note.setTextSize(13f);
        note.setTextColor(color(R.color.text_secondary));
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.bottomMargin = dp(10);
        content.addView(note, noteParams);
        // The group name is prefilled, clipped to MAX_NAME code points, and it stays editable.
        EditText name = input(getString(R.string.plaza_pack_name_hint), clip(group.name, MAX_NAME));
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME)});
        content.addView(name, inputParams());
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.plaza_cancel);
        TextView confirm = new TextView(activity);
        confirm.setText(R.string.plaza_upload_submit);
        cancel.setOnClickListener(view -> dialog.dismiss());
        confirm.setOnClickListener(view -> {
            String packName = name.getText().toString().trim();
            if (packName.isEmpty()) {
                UiKit.toast(activity, getString(R.string.plaza_name_required), false);
                return;
            }
            dialog.dismiss();
            uploadGroup(packName, group, stickers);
        });
        content.addView(UiKit.actionRow(activity, cancel, confirm), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /** Uploads a group: createPack, then putItem per sticker (each at most MAX_UPLOAD_BYTES),
     *  then publishes the pack, or deletes it when nothing went up. */
    private void uploadGroup(String packName, StickerStore.Group group,
            List<StickerStore.Sticker> stickers) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The progress sheet cannot be dismissed by the user. It closes only when the background
        // task reports back.
        dialog.setCancelable(false);
        LinearLayout content = UiKit.sheetContent(activity, getString(R.string.plaza_uploading));
        TextView progress = new TextView(activity);
        progress.setText(getString(R.string.plaza_upload_progress, 0, stickers.size()));
        progress.setGravity(Gravity.CENTER);
        progress.setTextColor(color(R.color.text_secondary));
        content.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog, 0);
        dialog.show();
        UiKit.layoutSheet(dialog);
        // The token is read here, before the work moves off the main thread.
        String token = AuthSession.getSessionToken(activity);
        if (io.isShutdown()) {
            return;
        }
        io.execute(() -> {
            int skipped = 0;
            String problem = null;
            String failure = null;
            long packId;
            try {
                // Creates the server pack with the clipped name. If creation fails, nothing more
                // is sent and the user is moved to the mine tab with the error.
                packId = PlazaApi.createPackBlocking(token, clip(packName, MAX_NAME));
            } catch (Exception error) {
                String message = error.getMessage() == null
                        ? UiText.s(R.string.sticker_plaza_upload_failed) : error.getMessage();
                String finalProblem = message;
                runOnUiThread(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    dialog.dismiss();
                    UiKit.toast(activity, getString(R.string.plaza_share_failed, finalProblem),
                            false);
                    tab = TAB_MINE;
                    renderTabs();
                    load(true);
                });
                return;
            }
            // Server position of the next item and count of items accepted. It rises only on
            // success, so positions stay contiguous. Example: stickers A (too large), B, C get no
            // position, 0 and 1, with one skipped.
            int order = 0;
            try {
                for (int i = 0; i < stickers.size(); i++) {
                    StickerStore.Sticker sticker = stickers.get(i);
                    // A null result covers unreadable, empty and oversize files alike, and all of
                    // them are reported with the too-large text.
                    byte[] raw = readLimited(Uri.parse(sticker.imageUri));
                    if (raw == null) {
                        skipped++;
                        if (problem == null) {
                            problem = getString(R.string.plaza_too_large);
                        }
                        continue;
                    }
                    // A blank emotion falls back to the group name. The tag is then clipped to
                    // MAX_TAG code points.
                    String tag = sticker.emotion == null || sticker.emotion.trim().isEmpty()
                            ? group.name : sticker.emotion.trim();
                    tag = clip(tag, MAX_TAG);
                    // NO_WRAP yields a single-line base64 string without line breaks.
                    String base64 = Base64.encodeToString(raw, Base64.NO_WRAP);
                    try {
                        PlazaApi.putItemBlocking(token, packId, order, tag, base64);
                        order++;
                    } catch (Exception error) {
                        skipped++;
                        if (problem == null) {
                            problem = error.getMessage() == null
                                    ? UiText.s(R.string.sticker_plaza_upload_failed)
                                    : error.getMessage();
                        }
                    }
                    // Progress counts accepted uploads, not attempts, so skipped stickers leave it
                    // short of the total.
                    int done = order;
                    int total = stickers.size();
                    runOnUiThread(() -> progress.setText(
                            getString(R.string.plaza_upload_progress, done, total)));
                }
                if (order == 0) {
                    // Never leave an empty pack behind in the uploading state.
                    PlazaApi.packActionBlocking(token, "delete", packId);
                    // With nothing uploaded, the first recorded problem, or the too-large text if
                    // there is none, is reported as the failure.
                    failure = problem == null ? getString(R.string.plaza_too_large) : problem;
                } else {
                    // At least one item arrived, so the pack is published immediately.
                    PlazaApi.packActionBlocking(token, "pack_publish", packId);
                }
            } catch (Exception error) {
                // This catch covers a throwing read, encode or progress step as well as a failing
                // delete or publish call.
                failure = error.getMessage() == null
                        ? UiText.s(R.string.sticker_plaza_upload_failed) : error.getMessage();
            }
            String finalProblem = failure;
            int uploaded = order;
            int rejected = skipped;
            String firstProblem = problem;
            // Toast priority: a failure first, then a partial upload with the first per-item
            // problem, otherwise full success. In every case the view then switches to the mine
            // tab and reloads.
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                if (finalProblem != null) {
                    UiKit.toast(activity, getString(R.string.plaza_share_failed, finalProblem),
                            false);
                } else if (rejected > 0) {
                    UiKit.toast(activity, getString(R.string.plaza_shared_partial, packName,
                            uploaded, rejected, firstProblem), false);
                } else {
                    UiKit.toast(activity, getString(R.string.plaza_shared, packName, uploaded),
                            true);
                }
                tab = TAB_MINE;
                renderTabs();
                load(true);
            });
        });
    }

    /** Reads a content Uri, refusing anything above MAX_UPLOAD_BYTES. Returns null on failure,
     *  empty or oversize input, never a partial buffer. */
    private byte[] readLimited(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (input == null) {
                return null;
            }
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                // The size is checked after every 8 KiB chunk, so at most 2 MiB plus one chunk is
                // buffered before giving up.
                if (buffer.size() > MAX_UPLOAD_BYTES) {
                    return null;
                }
            }
            return buffer.size() == 0 ? null : buffer.toByteArray();
        } catch (Exception error) {
            return null;
        }
    }

    /** Clips to a code-point count (names/tags may carry CJK or emoji). */
    private static String clip(String value, int maxCodePoints) {
        // Expects a non-null value. Cutting by code points never splits a surrogate pair. Example:
        // two letters, an emoji and a letter with max 3 keep the first three code points, which
        // are four chars.
        return value.codePointCount(0, value.length()) <= maxCodePoints
                ? value : value.substring(0, value.offsetByCodePoints(0, maxCodePoints));
    }

    private void showFull(ImageView target, String src) {
        // Items without a file path keep the empty preview.
        if (src.isEmpty()) {
            return;
        }
        PlazaImageLoader.file(activity, src, file -> {
            // The decode runs on io, which rejects work after shutdown, so a late file callback
            // stops here.
            if (file == null || io.isShutdown()) {
                return;
            }
            io.execute(() -> {
                // Animated files are decoded as a drawable. Others fall back to a bitmap with the
                // size limit 720.
                Drawable animated = GifSupport.isAnimatedFile(file)
                        ? GifSupport.decodeAnimated(file) : null;
                Bitmap bitmap = animated == null
                        ? PlazaImageLoader.decode(file, 720) : null;
                runOnUiThread(() -> {
                    // Results are applied only while the activity is alive. If both decodes yield
                    // nothing, the preview stays empty.
                    if (isDestroyed()) {
                        return;
                    }
                    if (animated != null) {
                        target.setImageDrawable(animated);
                        GifSupport.start(animated);
                    } else if (bitmap != null) {
                        Motion.revealImage(target, bitmap);
                    }
                });
            });
        });
    }

    private TextView badgeView(String text) {
        // Small white label text on a rounded translucent fill, used for the GIF and status
        // badges.
        TextView badge = new TextView(activity);
        badge.setText(text);
        badge.setTextSize(11f);
        badge.setTextColor(Color.WHITE);
        badge.setPadding(dp(6), dp(1), dp(6), dp(1));
        badge.setBackground(rounded(0x99000000, dp(6)));
        return badge;
    }

    private FrameLayout.LayoutParams badgeParams() {
        // Pins the badge to the cover's top end corner, inset by 6dp on both sides.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        params.setMargins(0, dp(6), dp(6), 0);
        return params;
    }

    private EditText input(String hint, String text) {
        // Single-line field with a rounded soft background. It is shared by the tag, rename and
        // upload-name sheets.
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(text);
        field.setTextSize(15f);
        field.setSingleLine(true);
        field.setPadding(dp(12), 0, dp(12), 0);
        field.setBackground(rounded(color(R.color.line_soft), dp(12)));
        return field;
    }

    private LinearLayout.LayoutParams inputParams() {
        // Fixed 44dp-high, full-width input with an 8dp gap below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        params.bottomMargin = dp(8);
        return params;
    }

    private LinearLayout.LayoutParams buttonParams() {
        // Full-width 46dp button with an 8dp gap above, so stacked actions stay evenly spaced.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        params.topMargin = dp(8);
        return params;
    }

    private GradientDrawable rounded(int fillColor, int radius) {
        // Solid fill with uniform corner radius in pixels. Callers pass dp-converted values.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private int color(int resource) {
        // Resolves a colour resource against the host activity.
        return ContextCompat.getColor(activity, resource);
    }

    private int dp(float value) {
        // Converts density-independent pixels through UiKit for this activity's display.
        return UiKit.dp(activity, value);
    }
}
