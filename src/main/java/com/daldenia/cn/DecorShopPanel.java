/*
 * Shows a browsable catalogue for one decoration kind as three segment lists (hot, new, owned),
 * with a debounced search box and a motion filter; each segment is a two-column card grid inside
 * its own ScrollView. load fetches pages through DecorApi. For unsearched lists it first paints
 * the cached first page and then revalidates it, and a per-segment generation counter drops
 * responses from superseded requests. Cards queue their image work per segment, and bindNear
 * drains those queues near the viewport a few cards per frame, while pack loads for animated
 * bubbles and frames run on a shared executor capped by packInFlight. Frame cards place the user's
 * avatar, decoded once per panel, inside the frame's transparent hole. Callers invoke onShown to
 * start loading and onDestroy to stop callbacks and unregister the store listener.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class DecorShopPanel {

    /**
     * Inner padding of non-theme cover images; frameAvail also subtracts it on both sides.
     */
    private static final int COVER_PAD_DP = 10;
    /**
     * Avatar size as a fraction of the available frame width, used when a cover has no measurable
     * hole and for the initial face size.
     */
    private static final float DEFAULT_AVATAR_RATIO = 2f / 3f;
    /**
     * Makes the avatar 4% larger than the measured hole so its edge sits under the frame artwork.
     */
    private static final float HOLE_OVERLAP = 1.04f;
    private static final float LIVE_BUBBLE_SCALE = 0.62f;
    /**
     * bindNear stops starting pack loads once packInFlight reaches this count; the rest stay
     * queued until a slot frees.
     */
    private static final int PACK_IN_FLIGHT_MAX = 2;
    private static final long SEARCH_DELAY_MS = 400L;
    /**
     * Segment indices match the tab order given to segmentTabs: hot 0, new 1, mine 2.
     */
    private static final int SEG_HOT = 0;
    private static final int SEG_MINE = 2;
    private static final int SEG_NEW = 1;
    /**
     * Indexed by motion tab position; the chosen value goes to the API calls and to the cache key.
     */
    private static final String[] MOTIONS = {"all", "animated", "static"};
    /**
     * Lower-cased query parameter names that unsignedUrl drops, in addition to the prefix matches
     * there.
     */
    private static final Set<String> SIGNATURE_PARAMS = new HashSet<>(Arrays.asList(
            "e", "s", "exp", "expires", "expire", "sig", "sign", "signature",
            "t", "ts", "token", "auth_key", "ossaccesskeyid", "accesskeyid",
            "policy", "key-pair-id"));
    private static final int COVER_MAX_PX = 480;
    /**
     * Two daemon threads shared by every panel for avatar decoding and frame pack or cover
     * loading; daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService FRAME_IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "daldenia-decor-card");
        t.setDaemon(true);
        return t;
    });
    /**
     * Separate two-thread pool at slightly lower priority for live bubble and frame preview packs;
     * how many run per panel is limited by packInFlight, not by the pool.
     */
    private static final ExecutorService PACK_IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "daldenia-decor-pack");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private final AppCompatActivity host;
    private final DecorShopHost shop;
    /**
     * Selects the catalogue on the API and in cache keys; "frame" enables frame previews and
     * "theme" removes the motion filter.
     */
    private final String kind;
    private final boolean mineOnly;
    private final boolean frames;
    /**
     * Half the screen width after 16dp side margins on each side and the 12dp gap between columns.
     * Example at density 3 on a 1080px screen: (1080 - 96 - 36) / 2 = 474.
     */
    private final int cellWidth;
    /**
     * Width a frame can use inside the cover: cell width minus 8dp card padding and 10dp cover
     * padding on each side, never below 1. With 474px at density 3: 474 - 48 - 60 = 366.
     */
    private final int frameAvail;

    private final LinearLayout root;
    private final PlazaTabs segmentTabs;
    private final EditText search;

    /**
     * Holds everything for one tab: its views, the loaded items, paging state and three work
     * queues keyed by card view.
     */
    private final class Segment {
        final int index;
        final android.widget.ScrollView scroll;
        final LinearLayout grid;
        final View skeleton;
        final LinearLayout loadingRow;
        final TextView status;
        final TextView end;
        final List<DecorItem> items = new ArrayList<>();
        /**
         * Offset for the next page: 0 before any request, a positive value while more pages exist,
         * -1 once the list is exhausted.
         */
        int nextOffset;
        boolean loading;
        boolean started;
        /**
         * Query and motion the current items were loaded with; ensureLoaded and applySearch
         * compare them with the panel's current values.
         */
        String loadedQuery = "";
        String loadedMotion = "all";
        /**
         * True while items came from DecorListCache; the next load then revalidates from offset 0
         * instead of appending.
         */
        boolean showingCache;
        /**
         * Set by onItemChanged so the next ensureLoaded reloads the Mine list.
         */
        boolean stale;
        /**
         * Incremented by each fresh load and by onDestroy; a callback that captured an older value
         * ignores its result.
         */
        int generation;
        /**
         * Number of items already turned into cards; appendCells continues from here.
         */
        int rendered;
        /**
         * Cards whose cover bind is still waiting; bindNear runs them nearest to the viewport
         * first.
         */
        final LinkedHashMap<View, Runnable> pending = new LinkedHashMap<>();
        /**
         * Pack loads waiting for a free slot; iteration follows insertion order, so earlier cards
         * start first among those in range.
         */
        final LinkedHashMap<View, Runnable> packPending = new LinkedHashMap<>();
        /**
         * Bound static cards whose cover may be released when far off screen; the stored runnable
         * is moved back to pending so the cover is bound again later.
         */
        final LinkedHashMap<View, Runnable> releasable = new LinkedHashMap<>();
        /**
         * Keeps at most one bindNear posted at a time.
         */
        boolean bindPosted;

        /**
         * Row currently being filled and the placeholder that keeps a single card at half width.
         */
        LinearLayout lastRow;
        View filler;

        Segment(int index) {
            this.index = index;
            scroll = new android.widget.ScrollView(host);
            scroll.setFillViewport(true);
            // Scrolling only triggers a bind pass when some queue still has work.
            scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
                if (pending.isEmpty() && packPending.isEmpty() && releasable.isEmpty()) return;
                scheduleBind();
            });
            // Asks for the next page only while more pages exist and no request is running.
            UiKit.onNearBottom(scroll, () -> {
                if (nextOffset > 0 && !loading) load(Segment.this, false);
            });

            LinearLayout page = new LinearLayout(host);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(dp(16), dp(4), dp(16), dp(32));

            grid = new LinearLayout(host);
            grid.setOrientation(LinearLayout.VERTICAL);
            page.addView(grid, new LinearLayout.LayoutParams(-1, -2));

            // Placeholder grid shown while a first page loads with nothing cached.
            skeleton = PlazaSkeleton.grid(host, 4, 2);
            skeleton.setVisibility(View.GONE);
            page.addView(skeleton, new LinearLayout.LayoutParams(-1, -2));

            loadingRow = UiKit.loadingRow(host, host.getString(R.string.decor_loading));
            loadingRow.setVisibility(View.GONE);
            page.addView(loadingRow, new LinearLayout.LayoutParams(-1, -2));

            status = new TextView(host);
            status.setTextSize(13);
            status.setGravity(Gravity.CENTER);
            status.setLineSpacing(0, 1.3f);
            status.setTextColor(color(host, R.color.text_secondary));
            status.setPadding(dp(16), dp(48), dp(16), dp(48));
            status.setVisibility(View.GONE);
            page.addView(status, new LinearLayout.LayoutParams(-1, -2));

            end = new TextView(host);
            end.setText(R.string.decor_no_more);
            end.setTextSize(12);
            end.setGravity(Gravity.CENTER);
            end.setTextColor(color(host, R.color.text_secondary));
            end.setPadding(0, dp(14), 0, dp(6));
            end.setVisibility(View.GONE);
            page.addView(end, new LinearLayout.LayoutParams(-1, -2));

            scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        }

        boolean contains(long id) {
            for (DecorItem it : items) if (it.id == id) return true;
            return false;
        }

        void showStatus(String text, boolean showRetry) {
            status.setText(text);
            status.setVisibility(View.VISIBLE);
            // Retrying reloads from scratch when nothing is shown, otherwise it fetches the next
            // page.
            status.setOnClickListener(showRetry ? v -> load(this, this.items.isEmpty()) : null);
            status.setClickable(showRetry);
        }

        void defer(View cell, Runnable bind) {
            pending.put(cell, bind);
            scheduleBind();
        }

        boolean isPending(View cell) {
            return pending.containsKey(cell);
        }

        void deferPack(View cell, Runnable load) {
            packPending.put(cell, load);
            scheduleBind();
        }

        /**
         * Coalesces requests into one bindNear on the next animation frame; nothing is posted
         * after destroy or with all queues empty.
         */
        void scheduleBind() {
            if (bindPosted || destroyed) return;
            if (pending.isEmpty() && packPending.isEmpty() && releasable.isEmpty()) return;
            bindPosted = true;
            scroll.postOnAnimation(() -> {
                bindPosted = false;
                bindNear();
            });
        }

        // Binds cells near the viewport (closest first, a few per frame), starts pack loads for
        // visible cells and releases covers of cells that scrolled far away.
        private void bindNear() {
            // A hidden segment does no work; select and onShown call scheduleBind again when it
            // becomes visible.
            if (destroyed || !scroll.isShown()) return;
            if (pending.isEmpty() && packPending.isEmpty() && releasable.isEmpty()) return;
            int viewport = scroll.getHeight();
            // Before the first layout the height is 0, so the pass is retried after a short delay
            // instead of treating every cell as off screen.
            if (viewport <= 0) {
                scroll.postDelayed(Segment.this::scheduleBind, 48);
                return;
            }
            int top = scroll.getScrollY();
            // The bind window spans half a viewport above the top to two viewports below it.
            // Example: viewport 2000, scrollY 1000 gives 0..5000.
            int lo = top - viewport / 2, hi = top + viewport * 2;

            final int BIND_MAX = 6;
            int binds = 0;
            boolean moreNear = false;
            java.util.ArrayList<java.util.Map.Entry<View, Runnable>> nearby = new java.util.ArrayList<>();
            // First pass: drop cards no longer in the grid, mark unlaid rows for another pass, and
            // collect cards whose row overlaps the window.
            for (java.util.Iterator<java.util.Map.Entry<View, Runnable>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                java.util.Map.Entry<View, Runnable> e = it.next();
                int ct = cellTop(e.getKey());
                if (ct == Integer.MIN_VALUE) {
                    it.remove();
                    continue;
                }
                if (ct == Integer.MAX_VALUE) {
                    moreNear = true;
                    continue;
                }
                // The row's height is used because cards are sized by the row that holds them.
                if (ct + ((View) e.getKey().getParent()).getHeight() < lo || ct > hi) continue;
                nearby.add(e);
            }
            // Sorting by distance from the viewport centre makes the visible cards bind first.
            final int mid = top + viewport / 2;
            java.util.Collections.sort(nearby, (x, y) -> Integer.compare(
                    Math.abs(cellTop(x.getKey()) - mid), Math.abs(cellTop(y.getKey()) - mid)));
            // At most six binds per frame; any leftover sets moreNear so the pass repeats next
            // frame.
            for (java.util.Map.Entry<View, Runnable> e : nearby) {
                if (binds >= BIND_MAX) {
                    moreNear = true;
                    break;
                }
                Runnable bind = pending.remove(e.getKey());
                // A bind can add the card to packPending or releasable, which later parts of this
                // pass read.
                if (bind != null) bind.run();
                binds++;
            }

            // Pack loads use a tighter window, a quarter viewport beyond each edge. Example:
            // viewport 2000, scrollY 1000 gives 500..3500.
            int packLo = top - viewport / 4;
            int packHi = top + viewport + viewport / 4;
            // The loop also stops when the in-flight cap is reached; runPack's completion
            // schedules another pass to continue.
            for (Iterator<Map.Entry<View, Runnable>> it = packPending.entrySet().iterator();
                 it.hasNext() && packInFlight < PACK_IN_FLIGHT_MAX; ) {
                Map.Entry<View, Runnable> e = it.next();
                int ct = cellTop(e.getKey());
                if (ct == Integer.MIN_VALUE) {
                    it.remove();
                    continue;
                }
                if (ct == Integer.MAX_VALUE) continue;
                if (ct + ((View) e.getKey().getParent()).getHeight() < packLo || ct > packHi) continue;
                it.remove();
                runPack(e.getValue());
            }
            // Release window spans three viewports above to four below, wider than the bind window
            // so a card near the edge is not bound and released in turn. Example: viewport 2000,
            // scrollY 10000 gives 4000..18000.
            int evLo = top - viewport * 3, evHi = top + viewport * 4;
            Iterator<Map.Entry<View, Runnable>> rel = releasable.entrySet().iterator();
            while (rel.hasNext()) {
                Map.Entry<View, Runnable> e = rel.next();
                View cell = e.getKey();
                int ct = cellTop(cell);
                if (ct == Integer.MIN_VALUE) {
                    rel.remove();
                    continue;
                }
                if (ct == Integer.MAX_VALUE) continue;
                if (ct + ((View) cell.getParent()).getHeight() >= evLo && ct <= evHi) continue;
                rel.remove();
                // The cover drawable and its recorded URL tag are cleared together, and the card's
                // bind is queued again so it rebinds when scrolled back near.
                Object cov = cell.getTag(R.id.decor_card_cover);
                if (cov instanceof ImageView) {
                    ImageView iv = (ImageView) cov;
                    iv.setImageDrawable(null);
                    iv.setTag(R.id.remote_image_url, null);
                }
                pending.put(cell, e.getValue());
            }
            // moreNear is also set by rows not yet laid out, so those are checked again next
            // frame.
            if (moreNear) scheduleBind();
        }

        // MIN_VALUE: cell no longer in the grid; MAX_VALUE: row not laid out yet.
        private int cellTop(View cell) {
            if (!(cell.getParent() instanceof View) || cell.getParent() == null) return Integer.MIN_VALUE;
            View row = (View) cell.getParent();
            if (row.getParent() != grid) return Integer.MIN_VALUE;
            if (row.getHeight() == 0) return Integer.MAX_VALUE;
            // grid's top is relative to the page, the ScrollView's only child, so the sum is in
            // scroll content coordinates comparable with getScrollY.
            return row.getTop() + grid.getTop();
        }

        /**
         * Queues are emptied together with the views so no runnable binds a removed card; items
         * and paging are left as they are.
         */
        void clearGrid() {
            pending.clear();
            packPending.clear();
            releasable.clear();
            grid.removeAllViews();
            rendered = 0;
            lastRow = null;
            filler = null;
        }

        /**
         * Rebuilds every card from items, used when the list changed in place.
         */
        void rerender() {
            clearGrid();
            appendCells();
            updateFooter();
        }

        void updateFooter() {
            // The empty message depends on the segment and on whether a search produced the list.
            if (items.isEmpty()) {
                String msg;
                if (index == SEG_MINE) msg = host.getString(R.string.decor_empty_mine);
                else msg = loadedQuery.isEmpty() ? host.getString(R.string.decor_empty) : host.getString(R.string.decor_empty_search);
                showStatus(msg, false);
                end.setVisibility(View.GONE);
            } else {
                status.setVisibility(View.GONE);
                // The "no more" marker shows only when paging has ended (nextOffset negative) and
                // more than four cards are rendered.
                end.setVisibility(nextOffset >= 0 || rendered <= 4 ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Even indices open a new row and odd ones fill its second column; an odd total leaves a
         * filler so the last card stays half width, removed when the next item arrives. Example:
         * three items give rows [0,1] and [2,filler]; appending item 3 replaces the filler.
         */
        void appendCells() {
            for (int i = rendered; i < items.size(); i++) {
                if (i % 2 == 0) {
                    lastRow = new LinearLayout(host);
                    lastRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
                    p.bottomMargin = dp(12);
                    grid.addView(lastRow, p);
                    filler = null;
                } else if (filler != null && lastRow != null) {
                    lastRow.removeView(filler);
                    filler = null;
                }
                if (lastRow == null) continue;
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                if (i % 2 == 1) cp.setMarginStart(dp(12));
                lastRow.addView(card(items.get(i), this), cp);
            }
            rendered = items.size();
            if (rendered % 2 == 1 && lastRow != null && filler == null) {
                filler = new View(host);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, 1, 1f);
                fp.setMarginStart(dp(12));
                lastRow.addView(filler, fp);
            }
        }

        /**
         * Used after a revalidation with the same ids: restyles the badge and points click and
         * long-press at the new item object while keeping the bound cover.
         */
        void refreshCell(DecorItem it) {
            View badge = grid.findViewWithTag(badgeTag(it.id));
            if (badge instanceof TextView) styleBadge((TextView) badge, it);
            View cell = grid.findViewWithTag(cellTag(it.id));
            if (cell == null) return;
            cell.setOnClickListener(v -> DecorDetailSheet.show(shop, it));
            bindRemoveLongPress(cell, it);
        }

        /**
         * Like refreshCell, and for frames also reruns the frame preview so ownership changes can
         * pick up a local pack.
         */
        void updateCell(DecorItem it) {
            View badge = grid.findViewWithTag(badgeTag(it.id));
            if (badge instanceof TextView) styleBadge((TextView) badge, it);
            View cell = grid.findViewWithTag(cellTag(it.id));
            if (cell != null) cell.setOnClickListener(v -> DecorDetailSheet.show(shop, it));
            if (cell != null) bindRemoveLongPress(cell, it);
            if (it.isFrame()) rebindFrame(this, it);
        }
    }

    /**
     * Indexed by SEG_HOT, SEG_NEW and SEG_MINE.
     */
    private final Segment[] segments = new Segment[3];
    private int selected;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending debounced search.
     */
    private final Runnable searchLater = this::applySearch;
    private String query = "";
    private String motion = "all";
    /**
     * Changed only on the main thread: incremented in runPack from bindNear and decremented
     * through handler.
     */
    private int packInFlight;
    /**
     * Stays null when decoding yields no bitmap; applyAvatar then shows the default mascot.
     */
    private Bitmap avatarFace;
    private boolean avatarLoaded;
    private boolean avatarLoading;
    /**
     * Face views created before the avatar finished decoding; all of them are filled when it
     * arrives.
     */
    private final List<ImageView> avatarWaiting = new ArrayList<>();
    private boolean destroyed;
    /**
     * Kept in a field so the same reference is passed to removeListener.
     */
    private final DecorStore.Listener frameListener = this::refreshFramePreviews;

    DecorShopPanel(DecorShopHost shop, String kind, boolean mineOnly) {
        this.shop = shop;
        this.host = shop.activity();
        this.kind = kind;
        this.mineOnly = mineOnly;
        // A mine-only panel stays fixed on the Mine segment.
        this.selected = mineOnly ? SEG_MINE : SEG_HOT;
        int screenW = host.getResources().getDisplayMetrics().widthPixels;
        this.cellWidth = (screenW - dp(16) * 2 - dp(12)) / 2;
        this.frames = "frame".equals(kind);
        this.frameAvail = Math.max(1, cellWidth - dp(16) - dp(COVER_PAD_DP) * 2);
        // Only frame panels listen for DecorStore changes.
        if (frames) DecorStore.addListener(frameListener);

        root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);

        search = new EditText(host);
        search.setHint(R.string.decor_search_hint);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps typed length; applySearch also truncates to the same limit.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DecorApi.MAX_QUERY)});
        search.setPadding(dp(16), 0, dp(16), 0);
        search.setBackground(rounded(color(host, R.color.line_soft), dp(24)));
        // The IME search action applies the query at once and cancels the debounce.
        search.setOnEditorActionListener((v, actionId, event) -> {
            applySearch();
            return true;
        });
        // Each edit restarts the timer, so typing several characters quickly runs one search 400ms
        // after the last one.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                handler.removeCallbacks(searchLater);
                handler.postDelayed(searchLater, SEARCH_DELAY_MS);
            }
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(40));
        searchParams.setMargins(dp(16), dp(10), dp(16), 0);
        root.addView(search, searchParams);

        segmentTabs = PlazaTabs.segment(host, new String[]{
                host.getString(R.string.decor_seg_hot),
                host.getString(R.string.decor_seg_new),
                host.getString(R.string.decor_seg_mine)
        }, selected, this::select);
        LinearLayout.LayoutParams segParams = new LinearLayout.LayoutParams(-1, -2);
        segParams.setMargins(dp(16), dp(10), dp(16), dp(8));
        root.addView(segmentTabs, segParams);

        // Themes have no motion filter, so motion stays "all" for them.
        if (!"theme".equals(kind)) {
            PlazaTabs motionTabs = PlazaTabs.underline(host, new String[]{
                    host.getString(R.string.decor_motion_all),
                    host.getString(R.string.decor_motion_animated),
                    host.getString(R.string.decor_motion_static)
            }, 0, this::selectMotion);
            motionTabs.setContentDescription(host.getString(R.string.decor_motion_filter));
            LinearLayout.LayoutParams motionParams = new LinearLayout.LayoutParams(-1, -2);
            motionParams.setMargins(dp(16), 0, dp(16), dp(6));
            root.addView(motionTabs, motionParams);
            if (mineOnly) motionTabs.setVisibility(View.GONE);
        }

        FrameLayout stack = new FrameLayout(host);
        root.addView(stack, new LinearLayout.LayoutParams(-1, 0, 1f));
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new Segment(i);
            // Only the selected segment is visible; the others stay built but hidden.
            segments[i].scroll.setVisibility(i == selected ? View.VISIBLE : View.GONE);
            stack.addView(segments[i].scroll, new FrameLayout.LayoutParams(-1, -1));
        }

        // Mine-only panels show just the list, without tabs or search.
        if (mineOnly) {
            segmentTabs.setVisibility(View.GONE);
            search.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) stack.getLayoutParams()).topMargin = dp(8);
        }
        updateSearchVisibility();
    }

    View root() {
        return root;
    }

    /**
     * Loads the selected segment if needed and queues a bind pass, since bindNear skips work while
     * the panel is not shown.
     */
    void onShown() {
        ensureLoaded(segments[selected]);
        segments[selected].scheduleBind();
    }

    /**
     * The generation bump makes in-flight callbacks discard their results, and the destroyed flag
     * stops binds, pack loads and avatar delivery.
     */
    void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        DecorStore.removeListener(frameListener);
        avatarWaiting.clear();
        for (Segment s : segments) s.generation++;
    }

    /**
     * Switches the visible segment with a short fade (no fade when animations are off) and loads
     * it if its data is missing or outdated.
     */
    private void select(int seg) {
        if (mineOnly || seg == selected) return;
        segments[selected].scroll.setVisibility(View.GONE);
        selected = seg;
        Segment s = segments[seg];
        s.scroll.setVisibility(View.VISIBLE);
        s.scheduleBind();
        s.scroll.setAlpha(0f);
        s.scroll.animate().cancel();
        s.scroll.animate().alpha(1f).setDuration(shop.animationsOn() ? 150 : 0).start();
        updateSearchVisibility();
        ensureLoaded(s);
    }

    private void updateSearchVisibility() {
        if (mineOnly) return;
        search.setVisibility(selected == SEG_MINE ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the active segment reloads, and only when its loaded query differs; other segments pick
     * up the new query in ensureLoaded when selected. Mine ignores search.
     */
    private void applySearch() {
        handler.removeCallbacks(searchLater);
        String s = search.getText().toString().trim();
        query = s.length() > DecorApi.MAX_QUERY ? s.substring(0, DecorApi.MAX_QUERY) : s;
        Segment active = segments[selected];
        if (selected != SEG_MINE && !active.loadedQuery.equals(query)) {
            load(active, true);
        }
    }

    /**
     * Loading is skipped only when the segment has started, is not stale, matches the current
     * motion, and (except Mine) matches the current query.
     */
    private void ensureLoaded(Segment s) {
        if (s.index == SEG_MINE || s.loadedQuery.equals(query)) {
            if (s.started && !s.stale && s.loadedMotion.equals(motion)) return;
        }
        load(s, true);
    }

    private void selectMotion(int position) {
        // Clamps the tab position into the MOTIONS range.
        String next = MOTIONS[Math.max(0, Math.min(MOTIONS.length - 1, position))];
        if (next.equals(motion)) return;
        motion = next;
        ensureLoaded(segments[selected]);
    }

    /**
     * With first true it resets the segment and requests offset 0; otherwise it requests the next
     * page. Bumping generation on a reset makes any earlier response for this segment be ignored.
     */
    private void load(Segment s, boolean first) {
        if (destroyed) return;
        String token = AuthSession.getSessionToken(host);
        // Without a session token no request is made; the status shows a login prompt instead.
        if (token.isEmpty()) {
            s.showStatus(host.getString(R.string.decor_login_first), false);
            return;
        }
        if (first) {
            s.generation++;
            s.loading = false;
            s.items.clear();
            s.nextOffset = 0;
            s.clearGrid();
            s.loadedQuery = s.index == SEG_MINE ? "" : query;
            s.loadedMotion = motion;
            s.stale = false;
            s.showingCache = false;
            // Only unsearched lists use the cache; this may fill items and set showingCache.
            if (s.loadedQuery.isEmpty()) showCachedFirstPage(s);
        }
        // Returns when a request is running, or when paging has ended and no cached page needs
        // revalidating.
        if (s.loading || (s.nextOffset < 0 && !s.showingCache)) return;
        s.loading = true;
        s.started = true;
        int generation = s.generation;
        // When a cached page is on screen the request goes to offset 0 and replaces it rather than
        // appending.
        boolean revalidate = s.showingCache;
        int offset = revalidate ? 0 : s.nextOffset;
        // No skeleton during revalidation because the cached cards are visible; later pages show
        // the loading row instead.
        boolean showSkeleton = revalidate || s.items.isEmpty();
        // A null key means search results are never written to the cache.
        String cacheKey = s.loadedQuery.isEmpty() ? DecorListCache.key(kind, s.index, motion) : null;
        s.status.setVisibility(View.GONE);
        s.end.setVisibility(View.GONE);
        s.skeleton.setVisibility(showSkeleton && !revalidate ? View.VISIBLE : View.GONE);
        s.loadingRow.setVisibility(showSkeleton ? View.GONE : View.VISIBLE);
        AuthApi.DetailedCallback callback = new AuthApi.DetailedCallback() {
            @Override public void onSuccess(JSONObject data) {
                // Responses from a superseded load or arriving after teardown are dropped.
                if (generation != s.generation || destroyed || host.isFinishing() || host.isDestroyed()) return;
                s.loading = false;
                JSONObject d = data.optJSONObject("data");
                List<DecorItem> page = DecorItem.listFrom(d == null ? null : d.optJSONArray("items"));
                // A missing data object is treated as an empty, final page.
                int next = d == null ? -1 : d.optInt("next_offset", -1);
                // Only the first page of an unsearched list is stored.
                if (offset == 0 && cacheKey != null) DecorListCache.put(host, cacheKey, d);
                if (revalidate) {
                    s.showingCache = false;
                    s.nextOffset = next > 0 ? next : -1;
                    s.skeleton.setVisibility(View.GONE);
                    s.loadingRow.setVisibility(View.GONE);
                    replaceFirstPage(s, page);
                    if (s.index == SEG_MINE) DecorStore.refreshOutdated(host, page);
                    // After layout, if the cards do not fill the viewport, the next page is
                    // requested.
                    s.scroll.post(() -> {
                        if (s.nextOffset > 0 && !s.loading && s.scroll.getVisibility() == View.VISIBLE
                                && UiKit.needsMoreToFill(s.scroll)) {
                            load(s, false);
                        }
                    });
                    return;
                }
                // Items already present by id are skipped, so overlapping pages do not duplicate
                // cards.
                for (DecorItem it : page) {
                    if (!s.contains(it.id)) s.items.add(it);
                }
                // Paging only moves forward. Example: at offset 20, a reply with next 40 sets 40;
                // a reply with 20 or -1 ends paging with -1.
                s.nextOffset = next > s.nextOffset ? next : -1;
                s.skeleton.setVisibility(View.GONE);
                s.loadingRow.setVisibility(View.GONE);
                s.appendCells();
                // Only the first page fades in.
                if (showSkeleton) fadeIn(s.grid);
                s.updateFooter();
                if (s.index == SEG_MINE) DecorStore.refreshOutdated(host, page);
                s.scroll.post(() -> {
                    if (s.nextOffset > 0 && !s.loading && s.scroll.getVisibility() == View.VISIBLE
                            && UiKit.needsMoreToFill(s.scroll)) {
                        load(s, false);
                    }
                });
            }

            @Override public void onFailure(String message) {
                // The short form passes an empty code and status 0.
                onFailure(message, "", 0);
            }

            @Override public void onFailure(String message, String code, int httpStatus) {
                if (generation != s.generation || destroyed || host.isFinishing() || host.isDestroyed()) return;
                s.loading = false;
                s.skeleton.setVisibility(View.GONE);
                s.loadingRow.setVisibility(View.GONE);
                // A shop-closed error is handed to the host while it still reports the shop as
                // open.
                if (DecorApi.ERROR_SHOP_CLOSED.equals(code) && shop.isShopOpen()) {
                    shop.shopClosed();
                    return;
                }
                // A failed revalidation keeps the cached cards and clears only the cache flag, so
                // paging continues from the cached next offset.
                if (revalidate) {
                    s.showingCache = false;
                    s.updateFooter();
                    return;
                }
                s.showStatus(host.getString(R.string.decor_failed, message) + "\n" + host.getString(R.string.decor_retry), true);
            }
        };
        // The Mine endpoint takes no query or sort; the others send "new" or "hot" by segment.
        if (s.index == SEG_MINE) DecorApi.mine(token, kind, motion, offset, callback);
        else DecorApi.list(token, kind, s.index == SEG_NEW ? "new" : "hot", query, motion, offset, callback);
    }

    /**
     * Fills the segment from the cached first page; an absent or empty cache leaves it untouched,
     * and a non-positive next offset ends paging.
     */
    private void showCachedFirstPage(Segment s) {
        JSONObject cached = DecorListCache.get(host, DecorListCache.key(kind, s.index, motion));
        if (cached == null) return;
        List<DecorItem> page = DecorItem.listFrom(cached.optJSONArray("items"));
        if (page.isEmpty()) return;
        s.items.addAll(page);
        int next = cached.optInt("next_offset", -1);
        s.nextOffset = next > 0 ? next : -1;
        s.showingCache = true;
        s.appendCells();
        // Alpha is reset in case an earlier fadeIn left the grid transparent.
        s.grid.setAlpha(1f);
        s.updateFooter();
    }

    /**
     * Equal id signatures update the existing cards in place and keep their bound images;
     * otherwise the grid is rebuilt.
     */
    private void replaceFirstPage(Segment s, List<DecorItem> page) {
        boolean sameIds = DecorListCache.signature(s.items).equals(DecorListCache.signature(page));
        s.items.clear();
        s.items.addAll(page);
        if (sameIds) {
            for (DecorItem it : page) s.refreshCell(it);
            s.updateFooter();
        } else {
            s.rerender();
        }
    }

    /**
     * The slot is taken on the main thread before submission and released on the main thread in
     * finally, so it frees even when the load throws, and a bind pass is scheduled to start the
     * next queued load.
     */
    private void runPack(Runnable load) {
        packInFlight++;
        PACK_IO.execute(() -> {
            try {
                if (!destroyed) load.run();
            } catch (RuntimeException ignored) {
                // a failed pack load only leaves that cell without its live preview
            } finally {
                handler.post(() -> {
                    packInFlight = Math.max(0, packInFlight - 1);
                    if (!destroyed) segments[selected].scheduleBind();
                });
            }
        });
    }

    /**
     * Cancels a running fade before starting another or jumping straight to full alpha.
     */
    private void fadeIn(View grid) {
        grid.animate().cancel();
        if (!shop.animationsOn()) {
            grid.setAlpha(1f);
            return;
        }
        grid.setAlpha(0f);
        grid.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Drops this kind's cached lists because they hold the old state, then replaces every copy of
     * the item in every segment. An owned item of this kind that a started Mine list lacks marks
     * Mine stale, and Mine reloads at once if it is visible.
     */
    void onItemChanged(DecorItem updated) {
        DecorListCache.clearKind(host, kind);
        boolean becameOwned = false;
        for (Segment s : segments) {
            for (int i = 0; i < s.items.size(); i++) {
                DecorItem old = s.items.get(i);
                if (old.id != updated.id) continue;
                if (updated.owned && !old.owned) becameOwned = true;
                s.items.set(i, updated);
                s.updateCell(updated);
            }
        }
        if (updated.kind.equals(kind) && (becameOwned || updated.owned)) {
            Segment mine = segments[SEG_MINE];
            if (mine.started && !mine.contains(updated.id)) {
                mine.stale = true;
                if (selected == SEG_MINE) load(mine, true);
            }
        }
    }

    /**
     * Owned items get a long-press removal prompt with a matching accessibility action; for other
     * items both are taken away, since a card can change owner.
     */
    private void bindRemoveLongPress(View cell, final DecorItem item) {
        if (!item.owned) {
            cell.setOnLongClickListener(null);
            cell.setLongClickable(false);
            ViewCompat.replaceAccessibilityAction(cell,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, null, null);
            return;
        }
        cell.setOnLongClickListener(v -> {
            DecorRemove.confirm(shop, item, null);
            return true;
        });
        ViewCompat.replaceAccessibilityAction(cell,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
                host.getString(R.string.decor_remove), null);
    }

    /**
     * Removes every copy of the id from Mine and rebuilds it only if something was removed.
     */
    void onRemovedFromMine(long id) {
        DecorListCache.clearKind(host, kind);
        Segment s = segments[SEG_MINE];
        boolean removed = false;
        for (Iterator<DecorItem> it = s.items.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
                removed = true;
            }
        }
        if (removed) s.rerender();
    }

    /**
     * Removes the id from every segment, but owned copies in Mine stay.
     */
    void onItemRemoved(long id) {
        DecorListCache.clearKind(host, kind);
        for (Segment s : segments) {
            boolean removed = false;
            for (Iterator<DecorItem> it = s.items.iterator(); it.hasNext(); ) {
                DecorItem item = it.next();
                if (item.id != id) continue;
                if (s.index == SEG_MINE && item.owned) continue;
                it.remove();
                removed = true;
            }
            if (removed) s.rerender();
        }
    }

    /**
     * Builds a card's views at once; cover loading and previews run later through the segment's
     * bind queue.
     */
    private View card(DecorItem item, Segment seg) {
        LinearLayout card = UiKit.groupCard(host);
        card.setTag(cellTag(item.id));
        card.setPadding(dp(8), dp(8), dp(8), dp(10));

        boolean theme = item.isTheme();
        // Inner width after 8dp card padding on each side; the cover is square, or 4:3 tall for
        // themes. Example: 474 gives w = 426 and a theme cover of 568.
        int w = cellWidth - dp(16);
        FrameLayout cover = new FrameLayout(host);
        cover.setBackground(rounded(color(host, R.color.line_soft), dp(16)));
        cover.setClipToOutline(true);

        ImageView face = null;
        final boolean frame = item.isFrame();
        // Frame cards put the avatar under the cover image, first sized to two thirds of
        // frameAvail, e.g. 366 gives 244.
        if (frame) {
            face = faceView(item.id);
            int faceSize = Math.round(frameAvail * DEFAULT_AVATAR_RATIO);
            cover.addView(face, new FrameLayout.LayoutParams(faceSize, faceSize, Gravity.CENTER));
        }

        ImageView image = new ImageView(host);
        image.setTag(coverTag(item.id));
        // Themes crop to fill; other kinds fit inside padding so transparent artwork stays whole.
        image.setScaleType(theme ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        if (!theme) image.setPadding(dp(COVER_PAD_DP), dp(COVER_PAD_DP), dp(COVER_PAD_DP), dp(COVER_PAD_DP));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cover.addView(image, new FrameLayout.LayoutParams(-1, -1));

        final ImageView faceView = face;

        TextView badge = new TextView(host);
        badge.setTag(badgeTag(item.id));
        badge.setTextSize(12);
        badge.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        badge.setPadding(dp(7), dp(2), dp(7), dp(2));
        styleBadge(badge, item);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        badgeLp.setMargins(0, 0, dp(6), dp(6));
        cover.addView(badge, badgeLp);

        // The animated label goes in the top-left corner, never on themes.
        if (item.animated && !theme) cover.addView(animatedTag(), animatedTagParams());
        card.addView(cover, new LinearLayout.LayoutParams(-1, theme ? Math.round(w * 4f / 3f) : w));

        TextView title = new TextView(host);
        title.setText(item.name);
        title.setTextSize(15);
        title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        title.setTextColor(color(host, R.color.text_primary));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.setMargins(dp(2), dp(8), dp(2), 0);
        card.addView(title, titleLp);

        TextView deliverer = new TextView(host);
        deliverer.setText(item.developer);
        deliverer.setTextSize(12);
        deliverer.setTextColor(color(host, R.color.text_secondary));
        deliverer.setSingleLine(true);
        deliverer.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams devLp = new LinearLayout.LayoutParams(-1, -2);
        devLp.setMargins(dp(2), dp(2), dp(2), 0);
        card.addView(deliverer, devLp);

        // bindNear reads this tag to find the cover image when releasing it.
        card.setTag(R.id.decor_card_cover, image);
        seg.defer(card, new Runnable() {
            @Override public void run() {
                if (frame) {
                    bindFramePreview(item, faceView, image, true, seg, card);
                    return;
                }
                if (!item.coverUrl.isEmpty()) {
                    RemoteImage.load(host, image, item.coverUrl, null, COVER_MAX_PX, coverKey(item));
                }
                if (item.isBubble() && item.animated) {
                    // A live bubble preview is only loaded once per cover.
                    if (cover.findViewWithTag(liveTag(item.id)) == null) {
                        seg.deferPack(card, () -> loadLiveBubble(item, cover, image));
                    }
                } else {
                    // Only static covers can be released; the runnable itself is stored so
                    // releasing re-queues the same bind.
                    seg.releasable.put(card, this);
                }
            }
        });
        card.setContentDescription(item.animated && !theme
                ? host.getString(R.string.decor_animated_desc, item.name) : item.name);
        UiKit.pressFeedback(card);
        card.setOnClickListener(v -> DecorDetailSheet.show(shop, item));
        bindRemoveLongPress(card, item);
        return card;
    }

    /**
     * Owned items show an owned badge in brand colours; others show unavailable, price or free on
     * a fixed dark background with white text.
     */
    private void styleBadge(TextView badge, DecorItem item) {
        int bg, fg;
        if (item.owned) {
            badge.setText(R.string.decor_owned);
            bg = color(host, R.color.brand_green);
            fg = color(host, R.color.onBrand);
        } else {
            if (!item.available) badge.setText(R.string.decor_unavailable);
            else badge.setText(item.price > 0 ? host.getString(R.string.decor_price, item.price) : host.getString(R.string.decor_free));
            bg = 0x99000000;
            fg = Color.WHITE;
        }
        badge.setTextColor(fg);
        badge.setBackground(rounded(bg, dp(8)));
    }

    private ImageView faceView(long id) {
        ImageView face = new ImageView(host);
        face.setTag(faceTag(id));
        face.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color(host, R.color.placeholder_default));
        face.setBackground(bg);
        face.setClipToOutline(true);
        face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // An avatar already decoded is applied at once; otherwise the face waits and a single
        // shared load starts.
        if (avatarLoaded) {
            applyAvatar(face);
        } else {
            avatarWaiting.add(face);
            loadAvatar();
        }
        return face;
    }

    private void applyAvatar(ImageView face) {
        if (avatarFace != null) face.setImageBitmap(avatarFace);
        else face.setImageResource(R.drawable.default_avatar_mascot);
    }

    /**
     * avatarLoading is never reset, so each panel decodes the avatar once, bounded by frameAvail,
     * on FRAME_IO; the result is applied on the UI thread to all waiting faces unless the panel is
     * gone.
     */
    private void loadAvatar() {
        if (avatarLoading) return;
        avatarLoading = true;
        final Context app = host.getApplicationContext();
        final String uri = ProfileStore.getAvatarUri(host);
        final int bound = Math.max(1, frameAvail);
        FRAME_IO.execute(() -> {
            Bitmap avatar = DecorFramePicker.decodeAvatar(app, uri, bound);
            host.runOnUiThread(() -> {
                if (destroyed || host.isFinishing() || host.isDestroyed()) return;
                avatarFace = avatar;
                avatarLoaded = true;
                for (ImageView face : avatarWaiting) applyAvatar(face);
                avatarWaiting.clear();
            });
        });
    }

    private TextView animatedTag() {
        TextView tag = new TextView(host);
        tag.setText(R.string.decor_tag_animated);
        tag.setTextSize(11);
        tag.setTextColor(Color.WHITE);
        tag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tag.setPadding(dp(6), dp(1), dp(6), dp(1));
        tag.setBackground(rounded(UiKit.themeColor(host, R.attr.mpTagOnImage), dp(4)));
        return tag;
    }

    private FrameLayout.LayoutParams animatedTagParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        lp.setMargins(dp(6), dp(6), 0, 0);
        return lp;
    }

    // Runs on the pack executor; prefers the owned pack and falls back to the preview pack.
    private void loadLiveBubble(DecorItem item, FrameLayout frame, ImageView image) {
        final Context app = host.getApplicationContext();
        final long id = item.id;
        final boolean owned = item.owned;
        // Skips the load when the card has left the window before the task ran.
        if (destroyed || !frame.isAttachedToWindow()) return;
        DecorBubblePack ownedPack = owned ? DecorBubblePack.load(app, id) : null;
        DecorBubblePack pack = ownedPack == null ? DecorBubblePack.loadPreview(app, id) : ownedPack;
        if (pack == null) return;
        host.runOnUiThread(() -> {
            // Checks again on the UI thread; the live-tag check prevents a second preview if two
            // loads raced.
            if (destroyed || host.isFinishing() || host.isDestroyed()
                    || frame.getParent() == null || frame.findViewWithTag(liveTag(id)) != null) {
                return;
            }
            View live = DecorBubblePreview.create(host, pack, LIVE_BUBBLE_SCALE, shop.animationsOn());
            live.setTag(liveTag(id));
            live.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            live.setPadding(dp(6), 0, dp(6), 0);
            // Index 1 places the preview just above the cover image and below the badge and
            // animated label.
            frame.addView(live, 1, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            image.setVisibility(View.GONE);
        });
    }

    private static String liveTag(long id) {
        return "decor-live-" + id;
    }

    /**
     * On FRAME_IO, a local frame pack is preferred; otherwise the cover is fetched (only when
     * allowCover) and its hole measured. The UI thread then shows the live frame or the cover, and
     * animated items without a local pack queue a preview-pack upgrade when a segment and card are
     * given.
     */
    private void bindFramePreview(final DecorItem item, final ImageView face, final ImageView image,
                                  final boolean allowCover, final Segment seg, final View card) {
        if (face == null || image == null) return;
        final Context app = host.getApplicationContext();
        final long id = item.id;
        final boolean owned = item.owned;
        final boolean animated = item.animated;
        final String coverUrl = item.coverUrl;
        final String coverKey = coverKey(item);
        FRAME_IO.execute(() -> {
            if (destroyed || !face.isAttachedToWindow()) return;
            DecorFramePack pack = DecorFramePack.load(app, id);
            // Owned frames without a local pack request a later fetch of their pack.
            if (pack == null && owned) DecorFramePack.fetchLater(app, id);
            if (pack != null) pack.warmUp();
            Bitmap cover = pack == null && allowCover && !coverUrl.isEmpty()
                    ? RemoteImage.loadBlocking(app, coverUrl, coverKey, COVER_MAX_PX) : null;
            // Pixel scanning for the hole runs here, off the main thread.
            final float ratio = holeRatio(cover);
            final boolean upgrade = pack == null && animated;
            host.runOnUiThread(() -> {
                if (destroyed || host.isFinishing() || host.isDestroyed()) return;
                if (pack != null) showLiveFrame(face, image, pack);
                else if (cover != null) showCover(face, image, cover, ratio);
                if (upgrade && seg != null && card != null && !isLive(face)) {
                    seg.deferPack(card, () -> upgradeFrame(id, face, image));
                }
            });
        });
    }

    /**
     * Runs on PACK_IO through runPack and does nothing if the card left the window or the frame
     * became live meanwhile.
     */
    private void upgradeFrame(long id, ImageView face, ImageView image) {
        if (destroyed || !face.isAttachedToWindow()) return;
        DecorFramePack pack = DecorFramePack.loadPreview(host.getApplicationContext(), id);
        if (pack == null) return;
        pack.warmUp();
        host.runOnUiThread(() -> {
            if (destroyed || host.isFinishing() || host.isDestroyed() || isLive(face)) return;
            showLiveFrame(face, image, pack);
        });
    }

    /**
     * Built from id, version, update time and the URL without signature parameters, so a re-signed
     * URL keeps the key while a new version changes it.
     */
    static String coverKey(DecorItem item) {
        return "decor-cover:" + item.id + ":" + item.version + ":" + item.updatedAt
                + ":" + unsignedUrl(item.coverUrl);
    }

    // Drops signing/expiry query parameters so the cache key stays stable across re-signed URLs.
    static String unsignedUrl(String url) {
        // Example: "/a.png?w=200&sig=x&X-Amz-Date=y" becomes "/a.png?w=200".
        if (url == null) return "";
        int q = url.indexOf('?');
        if (q < 0) return url;
        StringBuilder kept = new StringBuilder(url.substring(0, q));
        char joiner = '?';
        for (String kv : url.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            // Names are lower-cased with Locale.ROOT so matching ignores case regardless of device
            // locale; a parameter without '=' is matched by its whole text.
            String name = (eq < 0 ? kv : kv.substring(0, eq)).toLowerCase(java.util.Locale.ROOT);
            if (SIGNATURE_PARAMS.contains(name) || name.startsWith("x-oss-")
                    || name.startsWith("x-amz-") || name.startsWith("x-cos-")
                    || name.startsWith("q-sign")) continue;
            // The first kept parameter gets '?' and later ones '&'; when every parameter is
            // dropped no '?' remains.
            kept.append(joiner).append(kv);
            joiner = '&';
        }
        return kept.toString();
    }

    /**
     * Hides the static cover and sizes the face by the pack's avatar-to-canvas proportion.
     * Example: frameAvail 366, avatarSize 200, canvas 300 gives 244.
     */
    private void showLiveFrame(ImageView face, ImageView image, DecorFramePack pack) {
        image.setVisibility(View.GONE);
        image.setImageDrawable(null);
        ViewGroup parent = framePreview(face);
        if (parent != null) moveBelow(parent, face, image);
        resizeFace(face, Math.max(1, Math.round(frameAvail * pack.avatarSize / pack.canvas)));
        DecorFrameView.attach(face, pack, 1);
    }

    /**
     * shi is the cover's short side after fitting into a frameAvail square. Example: 480x480 cover
     * and frameAvail 366 give scale 0.7625 and shi 366; hole ratio 0.5 gives 366 * 0.5 * 1.04 =
     * 190px, and the face is moved under the cover.
     */
    private void showCover(ImageView face, ImageView image, Bitmap cover, float ratio) {
        if (isLive(face)) return;
        image.setImageBitmap(cover);
        image.setVisibility(View.VISIBLE);
        float scale = Math.min(frameAvail / (float) cover.getWidth(), frameAvail / (float) cover.getHeight());
        float shi = Math.min(cover.getWidth(), cover.getHeight()) * scale;
        ViewGroup parent = framePreview(face);
        if (ratio > 0) {
            resizeFace(face, Math.max(1, Math.round(shi * ratio * HOLE_OVERLAP)));
            if (parent != null) moveBelow(parent, face, image);
        } else {
            // Without a hole the face is placed above the cover at two thirds of shi, so the
            // avatar is not hidden by opaque artwork.
            resizeFace(face, Math.max(1, Math.round(shi * DEFAULT_AVATAR_RATIO)));
            if (parent != null && parent.indexOfChild(image) >= 0) {
                parent.removeView(face);
                parent.addView(face, parent.indexOfChild(image) + 1);
            }
        }
    }

    /**
     * Returns null once the face sits inside a DecorFrameView, so reordering never moves it out of
     * that wrapper.
     */
    private static ViewGroup framePreview(ImageView face) {
        if (face.getParent() instanceof DecorFrameView) return null;
        return face.getParent() instanceof ViewGroup ? (ViewGroup) face.getParent() : null;
    }

    /**
     * Only acts when the face is above the image; inserting at the image's index draws the face
     * first, beneath the cover.
     */
    private static void moveBelow(ViewGroup parent, View face, View image) {
        int iIdx = parent.indexOfChild(image), aIdx = parent.indexOfChild(face);
        if (iIdx < 0 || aIdx < 0 || aIdx < iIdx) return;
        parent.removeView(face);
        parent.addView(face, parent.indexOfChild(image));
    }

    /**
     * Resizes the view from DecorFrameView.layoutHost and skips setLayoutParams when the size is
     * unchanged, avoiding a needless layout pass.
     */
    private static void resizeFace(ImageView face, int px) {
        View layoutTarget = DecorFrameView.layoutHost(face);
        ViewGroup.LayoutParams lp = layoutTarget.getLayoutParams();
        if (lp == null || (lp.width == px && lp.height == px)) return;
        lp.width = px;
        lp.height = px;
        if (lp instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) lp).gravity = Gravity.CENTER;
        layoutTarget.setLayoutParams(lp);
    }

    private static boolean isLive(View face) {
        return face.getParent() instanceof DecorFrameView && ((DecorFrameView) face.getParent()).pack() != null;
    }

    /**
     * DecorStore listener for frame panels: retries previews of frame cards that are not live yet.
     */
    private void refreshFramePreviews() {
        if (destroyed || !frames) return;
        for (Segment s : segments) {
            for (DecorItem it : s.items) {
                if (it.isFrame()) rebindFrame(s, it);
            }
        }
    }

    /**
     * Skips cards whose first bind is still queued, missing views and frames already live;
     * allowCover false means only a local pack can change what is shown.
     */
    private void rebindFrame(Segment s, DecorItem it) {
        View card = s.grid.findViewWithTag(cellTag(it.id));
        if (card == null || s.isPending(card)) return;
        View face = s.grid.findViewWithTag(faceTag(it.id));
        View image = s.grid.findViewWithTag(coverTag(it.id));
        if (!(face instanceof ImageView) || !(image instanceof ImageView) || isLive(face)) return;
        bindFramePreview(it, (ImageView) face, (ImageView) image, false, null, null);
    }

    // Estimates the transparent avatar hole of a frame cover as a fraction of its short side;
    // -1 when the cover has no transparent centre.
    static float holeRatio(Bitmap cover) {
        if (cover == null || !cover.hasAlpha()) return -1f;
        int w = cover.getWidth(), h = cover.getHeight();
        // Covers under 8px in either dimension are not measured.
        if (w < 8 || h < 8) return -1f;
        int cx = w / 2, cy = h / 2;
        // A mostly opaque centre (alpha 128 or more) means no hole.
        if (Color.alpha(cover.getPixel(cx, cy)) >= 128) return -1f;
        int r0 = Math.min(w, h) / 2;
        int[] radius = new int[4];
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Walks outward from the centre in four directions until a pixel with alpha at least 128;
        // a direction with none keeps radius r0.
        for (int d = 0; d < 4; d++) {
            radius[d] = r0;
            for (int r = 1; r < r0; r++) {
                int x = cx + dirs[d][0] * r, y = cy + dirs[d][1] * r;
                if (Color.alpha(cover.getPixel(x, y)) >= 128) {
                    radius[d] = r;
                    break;
                }
            }
        }
        // The mean of the middle two radii discards the extremes. Example: a 480x480 cover (r0
        // 240) with radii 90, 100, 110, 240 gives median 105 and ratio 210 / 480 = 0.4375.
        Arrays.sort(radius);
        float median = (radius[1] + radius[2]) / 2f;
        // Transparent nearly to the edge gives the default two-thirds ratio; other results are
        // clamped to 0.4..0.9.
        if (median >= r0 - 1) return DEFAULT_AVATAR_RATIO;
        return Math.max(0.4f, Math.min(0.9f, median * 2f / Math.min(w, h)));
    }

    /**
     * The tag helpers key views by item id; findViewWithTag searches each segment's own grid, so
     * the same item in two segments is found separately.
     */
    private static String faceTag(long id) {
        return "decor_face:" + id;
    }

    private static String coverTag(long id) {
        return "decor_cover:" + id;
    }

    private static String badgeTag(long id) {
        return "decor_badge:" + id;
    }

    private static String cellTag(long id) {
        return "decor_cell:" + id;
    }

    private GradientDrawable rounded(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    private int color(Context ctx, int id) {
        return ContextCompat.getColor(ctx, id);
    }

    /**
     * Converts density-independent pixels to pixels through UiKit using the host activity.
     */
    private int dp(float v) {
        return UiKit.dp(host, v);
    }
}
