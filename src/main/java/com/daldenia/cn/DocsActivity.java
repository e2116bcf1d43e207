/*
 * Shows a document center: loadTree posts a "tree" action to docs.php, stores the returned
 * categories, and then either opens the document id passed in the launching intent or builds the
 * overview. The overview lists categories with collapsible document rows, or a flat list of title
 * matches while its search box has text. The sidebar drawer rebuilds the same category data in
 * compact form, with its own search box and its own set of expanded categories. Opening a document
 * posts a "detail" action and records the id in currentDoc, so replies for other ids are dropped.
 * The result is rendered as a title, a date, a markdown body and previous/next cards. Back presses
 * close the drawer first, then return from a document to the overview, then finish the activity.
 */
package com.daldenia.cn;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocsActivity extends AppCompatActivity {
    /**
     * Intent extra key read in loadTree after the first successful tree load; a value above 0
     * opens that document instead of the overview, and a missing extra reads as 0.
     */
    static final String EXTRA_DOC_ID = "doc_id";

    private FrameLayout root;
    private TextView titleView;
    private ProgressBar spinner;
    private ScrollView scroll;
    private LinearLayout body;

    private FrameLayout overlay;
    private View dim;
    private LinearLayout panel;
    private LinearLayout tree;
    private EditText treeSearch;
    private int sidebarWidth;
    /** 背景模糊覆盖层句柄：随侧边栏 show/hide；为 null 时不做事。 */
    private BackdropBlur.Handle sidebarBlur;

    /**
     * Category objects from the "tree" response, each read for id, name, description and a docs
     * array of objects with id and title. It starts empty so every renderer can loop over it
     * before the first load, and it is replaced wholesale on each successful load.
     */
    private JSONArray categories = new JSONArray();
    /**
     * Category ids expanded in the overview, kept apart from the sidebar set so collapsing a
     * category in one view leaves the other unchanged.
     */
    private final Set<Long> expandedInOverview = new HashSet<>();
    private final Set<Long> expandedInSidebar = new HashSet<>();
    /**
     * Set on the first successful load so the expanded sets are seeded with every category only
     * once; later loads keep whatever the user has collapsed.
     */
    private boolean treeLoaded;
    /**
     * Id of the document being shown or requested, or -1 when the overview is shown. docRow
     * compares against it for the highlight, and openDoc's callbacks compare against it to drop
     * stale replies.
     */
    private long currentDoc = -1L;
    private boolean showingDoc;
    /**
     * Trimmed overview search text. It survives showOverview rebuilding the search field, so
     * returning from a document restores the previous search and its results.
     */
    private String query = "";
    /**
     * Makes the intent's doc id open only once, even if loadTree runs again after a retry.
     */
    private boolean openedFromIntent;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.page_background));

        // A vertical column holds the fixed-height nav bar above the content area, which takes the
        // remaining height through weight 1 with a 0 height. In the layout params, -1 and -2 are
        // MATCH_PARENT and WRAP_CONTENT.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        // 导航栏右侧的"目录"按钮，点击打开侧边目录
        android.widget.ImageView menu = new android.widget.ImageView(this);
        menu.setImageResource(R.drawable.ic_docs_menu_generated);
        menu.setImageTintList(UiKit.iconTint(this));
        menu.setContentDescription(getString(R.string.docs_catalog));
        menu.setPadding(CatViews.dp(this, 8), 0, CatViews.dp(this, 8), 0);
        menu.setOnClickListener(v -> openSidebar());
        FrameLayout nav = UiKit.navBar(this, UiText.s(R.string.docs_center_title),
                v -> handleBack(), menu);
        // May be null; every later title update checks for that before writing.
        titleView = findTitle(nav);
        column.addView(nav, new LinearLayout.LayoutParams(-1, CatViews.dp(this, 56)));

        FrameLayout content = new FrameLayout(this);
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 4),
                CatViews.dp(this, 18), CatViews.dp(this, 32));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // 加载时只显示转圈；数据就绪再整屏淡入
        spinner = new ProgressBar(this);
        spinner.getIndeterminateDrawable().setTint(getColor(R.color.brand_green));
        FrameLayout.LayoutParams spin = new FrameLayout.LayoutParams(CatViews.dp(this, 36), CatViews.dp(this, 36),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        spin.topMargin = CatViews.dp(this, 120);
        content.addView(spinner, spin);
        column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        // Runs after the column is added to root, so the overlay becomes root's last child and is
        // drawn above the page content.
        buildSidebar();
        setContentView(root);
        UiKit.applyPageChrome(this);
        // The callback is always enabled, so every system back press goes through handleBack
        // instead of finishing the activity directly.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBack(); }
        });
        // Starts with the spinner visible and the body transparent; the tree callback decides
        // whether the overview or a document appears first.
        loadTree();
    }

    /**
     * Scans only the direct children of the nav bar and returns null when no TextView text
     * matches, which callers tolerate.
     */
    private static TextView findTitle(FrameLayout nav) {
        // 按文案锁定标题，避免拿到导航栏里的其它 TextView
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            if (child instanceof TextView && "文档中心".contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Checks in order: an open drawer is closed, a shown document goes back to the overview, and
     * only the overview level finishes the activity.
     */
    private void handleBack() {
        if (overlay.getVisibility() == View.VISIBLE) { closeSidebar(); return; }
        if (showingDoc) { showOverview(); return; }
        finish();
    }

    /**
     * Starting a load sets the body to alpha 0 so stale content hides behind the spinner. Stopping
     * only hides the spinner; the fade-in is left to reveal.
     */
    private void setLoading(boolean loading) {
        spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) { body.animate().cancel(); body.setAlpha(0f); }
    }

    /** 内容就绪后整屏淡入 */
    private void reveal() {
        spinner.setVisibility(View.GONE);
        body.animate().cancel();
        body.setAlpha(0f);
        body.animate().alpha(1f).setDuration(150).start();
    }

    // ===== 数据 =====

    private JSONObject payload(String action) {
        // Every request carries the stored session token; the action name is added on top, and a
        // failed put is ignored, leaving the payload without an action.
        JSONObject payload = AuthApi.payload("session_token", AuthSession.getSessionToken(this));
        try { payload.put("action", action); } catch (Exception ignored) {}
        return payload;
    }

    private void loadTree() {
        setLoading(true);
        AuthApi.post("docs.php", payload("tree"), new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // The reply may arrive after the activity has closed; touching views then would be
                // pointless, so such replies are dropped.
                if (isFinishing() || isDestroyed()) return;
                JSONObject data = response.optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("categories");
                // A missing data object or categories array becomes an empty array, which the
                // overview shows as the coming-soon message rather than an error.
                categories = list == null ? new JSONArray() : list;
                if (!treeLoaded) {
                    // Null entries are skipped here, and every category id goes into both expanded
                    // sets, so on first load every category starts open in both views.
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.optJSONObject(i);
                        if (category == null) continue;
                        expandedInOverview.add(category.optLong("id"));
                        expandedInSidebar.add(category.optLong("id"));
                    }
                    treeLoaded = true;
                }
                // The category data is passed to DocsUpdateBadge.markSeen after every successful
                // load, before any document is opened.
                DocsUpdateBadge.markSeen(DocsActivity.this, categories);
                // Example: launched with doc_id 12, the first load calls openDoc(12), and a later
                // load shows the overview because openedFromIntent is already true.
                long requested = getIntent() == null ? 0 : getIntent().getLongExtra(EXTRA_DOC_ID, 0);
                if (requested > 0 && !openedFromIntent) {
                    openedFromIntent = true;
                    openDoc(requested);
                } else {
                    showOverview();
                }
            }

            // Errors replace the body with the message and a retry button that calls loadTree
            // again.
            @Override public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) return;
                showMessage(message);
            }
        });
    }

    /**
     * Clears whatever the body held, so a failure on a later load also replaces the overview.
     * reveal then fades in the error, since setLoading left the body transparent.
     */
    private void showMessage(String message) {
        body.removeAllViews();
        TextView empty = CatViews.text(this, message, 14, R.color.text_secondary, false);
        empty.setGravity(Gravity.CENTER);
        body.addView(empty, CatViews.params(this, -1, -2, 0, 96, 0, 0));
        TextView retry = CatViews.text(this, getString(R.string.docs_retry), 15, R.color.brand_green_deep, true);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(0, CatViews.dp(this, 12), 0, CatViews.dp(this, 12));
        retry.setOnClickListener(view -> loadTree());
        body.addView(retry, new LinearLayout.LayoutParams(-1, -2));
        reveal();
    }

    // ===== 总览页 =====

    private void showOverview() {
        // Resetting currentDoc to -1 makes any pending detail reply fail its id check, and removes
        // the highlight from sidebar rows.
        showingDoc = false;
        currentDoc = -1;
        if (titleView != null) titleView.setText(getString(R.string.docs_center_title));
        body.removeAllViews();
        EditText search = searchField(UiText.s(R.string.docs_search_hint));
        // The text is set before the watcher is attached, so restoring the saved query does not
        // fire afterTextChanged; the cursor is moved to the end of the restored text.
        search.setText(query);
        search.setSelection(query.length());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Each edit stores the trimmed text and redraws only overviewList, leaving the search
            // field itself in place so it keeps focus.
            @Override public void afterTextChanged(Editable editable) {
                query = editable.toString().trim();
                renderOverviewList();
            }
        });
        body.addView(search, CatViews.params(this, -1, CatViews.dp(this, 40), 0, 4, 0, 0));
        // A new list container is created on each showOverview. renderOverviewList writes into the
        // latest one, so it must not run before this point.
        overviewList = new LinearLayout(this);
        overviewList.setOrientation(LinearLayout.VERTICAL);
        body.addView(overviewList, new LinearLayout.LayoutParams(-1, -2));
        renderOverviewList();
        // Jumps back to the top, because the scroll offset may still be that of a long document.
        scroll.scrollTo(0, 0);
        reveal();
    }

    /**
     * Container below the overview search field, owned by showOverview and refilled by
     * renderOverviewList.
     */
    private LinearLayout overviewList;

    private void renderOverviewList() {
        overviewList.removeAllViews();
        if (categories.length() == 0) {
            TextView empty = CatViews.text(this, getString(R.string.docs_coming_soon), 14, R.color.text_secondary, false);
            empty.setGravity(Gravity.CENTER);
            overviewList.addView(empty, CatViews.params(this, -1, -2, 0, 72, 0, 0));
            return;
        }
        // A non-empty query switches to a flat list across all categories. Matching is a
        // case-insensitive substring test on titles, with both sides lowercased using Locale.ROOT.
        if (!query.isEmpty()) {
            // 搜索：不分组、直接平铺命中结果
            overviewList.addView(UiKit.sectionLabel(this, UiText.s(R.string.docs_search_results)));
            LinearLayout list = UiKit.groupCard(this);
            int hits = 0;
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                JSONArray docs = category.optJSONArray("docs");
                for (int j = 0; docs != null && j < docs.length(); j++) {
                    JSONObject doc = docs.optJSONObject(j);
                    if (doc.optString("title").toLowerCase(Locale.ROOT)
                            .contains(query.toLowerCase(Locale.ROOT))) {
                        // The post-increment adds a divider before every hit except the first: for
                        // three hits, hits is 0, 1 and 2 at the checks, giving dividers before the
                        // second and third rows only.
                        if (hits++ > 0) list.addView(UiKit.rowDivider(this, 16));
                        // Each hit shows its category name as a subtitle, because the flat list
                        // has no group headers.
                        list.addView(listRow(doc.optString("title"), category.optString("name"),
                                doc.optLong("id")));
                    }
                }
            }
            // When no title matches, the card keeps a single not-found line, so the results
            // section never appears empty.
            if (hits == 0) {
                TextView none = CatViews.text(this, getString(R.string.docs_not_found), 14,
                        R.color.text_secondary, false);
                none.setPadding(CatViews.dp(this, 16), CatViews.dp(this, 16),
                        CatViews.dp(this, 16), CatViews.dp(this, 16));
                list.addView(none);
            }
            overviewList.addView(list);
            return;
        }
        overviewList.addView(UiKit.sectionLabel(this, UiText.s(R.string.docs_categories)));
        LinearLayout list = UiKit.groupCard(this);
        // Only the grouped list gets a layout transition, so expanding a category animates the
        // card's height.
        list.setLayoutTransition(smoothTransition());
        for (int i = 0; i < categories.length(); i++) {
            if (i > 0) list.addView(UiKit.rowDivider(this, 66));
            // Every category block shares expandedInOverview, so a toggle made here is kept when
            // the list is rebuilt after a search is cleared.
            list.addView(categoryBlock(categories.optJSONObject(i), expandedInOverview, false));
        }
        overviewList.addView(list);
    }

    /**
     * A new LayoutTransition per container with CHANGING enabled, which LayoutTransition leaves
     * off by default. Parents then animate their size when a child's visibility flips, over 150
     * ms.
     */
    private LayoutTransition smoothTransition() {
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setDuration(150);
        return transition;
    }

    /** 一个分类：标题行（点击展开/收起）+ 其下文档行 */
    private View categoryBlock(JSONObject category, Set<Long> expandedSet, boolean compact) {
        long categoryId = category.optLong("id");
        JSONArray docs = category.optJSONArray("docs");
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setLayoutTransition(smoothTransition());

        LinearLayout header = CatViews.row(this);
        header.setMinimumHeight(CatViews.dp(this, compact ? 44 : 64));
        header.setPadding(CatViews.dp(this, compact ? 10 : 14), 0, CatViews.dp(this, compact ? 6 : 12), 0);
        // 分类图标；侧边栏中收起的分类用次级色
        android.widget.ImageView icon = new android.widget.ImageView(this);
        icon.setImageResource(R.drawable.ic_docs_generated);
        // The muted colour applies only in compact mode; overview icons stay brand green whether
        // expanded or not.
        boolean iconMuted = compact && !expandedSet.contains(categoryId);
        icon.setColorFilter(getColor(iconMuted ? R.color.text_secondary : R.color.brand_green_deep));
        if (compact) {
            // 侧边栏：仅着色的图标
            header.addView(icon, new LinearLayout.LayoutParams(CatViews.dp(this, 20), CatViews.dp(this, 20)));
        } else {
            // 主页面：图标放入圆角徽章
            FrameLayout badge = new FrameLayout(this);
            badge.setBackground(CatViews.round(this, getColor(R.color.brand_green_soft), 12, 0, 0));
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(CatViews.dp(this, 20), CatViews.dp(this, 20), Gravity.CENTER);
            badge.addView(icon, iconLp);
            header.addView(badge, new LinearLayout.LayoutParams(CatViews.dp(this, 36), CatViews.dp(this, 36)));
        }

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(CatViews.text(this, category.optString("name"), 15, R.color.text_primary, true));
        String description = category.optString("description");
        if (!compact && !description.isEmpty()) {
            text.addView(CatViews.text(this, description, 12, R.color.text_secondary, false),
                    CatViews.params(this, -2, -2, 0, 2, 0, 0));
        }
        // Weight 1 with a 0 width lets the name column take the free width between the icon and
        // the badge and chevron.
        header.addView(text, CatViews.params(this, 0, -2, compact ? 10 : 14, 0, 8, 0));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1f;

        // A missing docs array counts as 0, which shows "0" on the badge and keeps the children
        // hidden even when the category is expanded.
        int count = docs == null ? 0 : docs.length();
        if (!compact) {
            TextView badge = CatViews.text(this, getString(R.string.docs_article_count, count),
                    12, R.color.brand_green_deep, false);
            badge.setPadding(CatViews.dp(this, 9), CatViews.dp(this, 2), CatViews.dp(this, 9), CatViews.dp(this, 2));
            badge.setBackground(CatViews.round(this, getColor(R.color.brand_green_soft), 12, 0, 0));
            header.addView(badge, CatViews.params(this, -2, -2, 0, 0, 6, 0));
        }
        ImageView chevron = UiKit.chevron(this);
        // The chevron points down (rotated 90 degrees) for an expanded category and right
        // otherwise, matching the set at build time.
        chevron.setRotation(expandedSet.contains(categoryId) ? 90 : 0);
        header.addView(chevron);
        block.addView(header);

        LinearLayout children = new LinearLayout(this);
        children.setOrientation(LinearLayout.VERTICAL);
        children.setPadding(0, 0, 0, CatViews.dp(this, compact ? 4 : 8));
        for (int i = 0; docs != null && i < docs.length(); i++) {
            children.addView(docRow(docs.optJSONObject(i), compact));
        }
        // Children are visible only when the category is expanded and has documents, so an
        // expanded empty category still shows nothing below its header.
        children.setVisibility(expandedSet.contains(categoryId) && count > 0 ? View.VISIBLE : View.GONE);
        block.addView(children);

        // expanded holds the state before the click, so every branch below uses its inverse: an
        // expanded category collapses, its chevron rotates back to 0, and its compact icon turns
        // muted.
        header.setOnClickListener(view -> {
            boolean expanded = expandedSet.contains(categoryId);
            if (expanded) expandedSet.remove(categoryId);
            else expandedSet.add(categoryId);
            chevron.animate().rotation(expanded ? 0 : 90).setDuration(150).start();
            if (compact) icon.setColorFilter(getColor(expanded ? R.color.text_secondary : R.color.brand_green_deep));
            children.setVisibility(!expanded && count > 0 ? View.VISIBLE : View.GONE);
        });
        return block;
    }

    /** 文档行：总览=缩进子项，侧边栏=目录项；当前文档用品牌色底标出 */
    private View docRow(JSONObject doc, boolean compact) {
        long docId = doc.optLong("id");
        TextView row = CatViews.text(this, doc.optString("title"),
                compact ? 14 : 15, compact ? R.color.text_secondary : R.color.text_primary, false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setSingleLine(true);
        row.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.setMinHeight(CatViews.dp(this, compact ? 40 : 46));
        // The left padding (40dp compact, 64dp otherwise) indents document titles under their
        // category header.
        row.setPadding(CatViews.dp(this, compact ? 40 : 64), 0, CatViews.dp(this, 14), 0);
        if (docId == currentDoc) {
            row.setBackground(CatViews.round(this, getColor(R.color.brand_green_soft), 12, 0, 0));
            row.setTextColor(getColor(R.color.brand_green_deep));
            row.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        row.setOnClickListener(view -> {
            // In the sidebar the drawer starts closing before the load begins, so the spinner
            // shows on the page behind it.
            if (compact) closeSidebar();
            openDoc(docId);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (compact) params.setMargins(0, CatViews.dp(this, 2), 0, 0);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Used only for search results in the overview: title, category subtitle and chevron, with the
     * title shrinking and ellipsizing first when space runs out.
     */
    private View listRow(String title, String subtitle, long docId) {
        LinearLayout row = CatViews.row(this);
        row.setMinimumHeight(CatViews.dp(this, 52));
        row.setPadding(CatViews.dp(this, 16), 0, CatViews.dp(this, 12), 0);
        TextView name = CatViews.text(this, title, 15, R.color.text_primary, false);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(CatViews.text(this, subtitle, 12, R.color.text_secondary, false),
                CatViews.params(this, -2, -2, 8, 0, 4, 0));
        row.addView(UiKit.chevron(this));
        row.setOnClickListener(view -> openDoc(docId));
        return row;
    }

    // ===== 详情页 =====

    private EditText searchField(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextSize(15);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextColor(getColor(R.color.text_primary));
        input.setHintTextColor(getColor(R.color.text_hint));
        input.setPadding(CatViews.dp(this, 16), 0, CatViews.dp(this, 16), 0);
        input.setBackgroundResource(R.drawable.background_search_field);
        return input;
    }

    private void openDoc(long id) {
        // Ids of 0 or below are ignored, which also covers documents whose JSON lacks an id, since
        // optLong then returns 0.
        if (id <= 0) return;
        // currentDoc and showingDoc are set before the request, so back presses during loading
        // return to the overview, and a newer openDoc overrides this one.
        currentDoc = id;
        showingDoc = true;
        setLoading(true);
        JSONObject payload = payload("detail");
        try { payload.put("id", id); } catch (Exception ignored) {}
        AuthApi.post("docs.php", payload, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // Example: opening 5 and then 7 quickly sets currentDoc to 7, so a late reply for
                // 5 fails the check and cannot replace document 7.
                if (isFinishing() || isDestroyed() || currentDoc != id) return;
                JSONObject data = response.optJSONObject("data");
                JSONObject doc = data == null ? null : data.optJSONObject("doc");
                // A reply without a doc object is handled as a failure, with a fixed unavailable
                // message.
                if (doc == null) { onFailure(UiText.s(R.string.docs_article_unavailable)); return; }
                renderDoc(doc);
            }

            // A failure for the current document returns to the overview, which also clears
            // currentDoc.
            @Override public void onFailure(String message) {
                if (isFinishing() || isDestroyed() || currentDoc != id) return;
                UiKit.toast(DocsActivity.this, message, false);
                showOverview();
            }
        });
    }

    private void renderDoc(JSONObject doc) {
        // The nav title shows the document's category name, falling back to the center title when
        // the reply has none.
        if (titleView != null) titleView.setText(doc.optString("category_name", UiText.s(R.string.docs_center_title)));
        body.removeAllViews();
        TextView title = CatViews.text(this, doc.optString("title"), 22, R.color.text_primary, true);
        title.setLineSpacing(0, 1.1f);
        body.addView(title, CatViews.params(this, -1, -2, 0, 8, 0, 0));
        body.addView(CatViews.text(this, UiText.f(R.string.docs_updated_at, doc.optString("updated_at")),
                        12, R.color.text_secondary, false),
                CatViews.params(this, -1, -2, 0, 4, 0, 14));

        LinearLayout markdown = new LinearLayout(this);
        markdown.setOrientation(LinearLayout.VERTICAL);
        // The content_md string goes to MarkdownRenderer, which fills this separate container, so
        // the title, date and pager stay outside it.
        MarkdownRenderer.render(this, markdown, doc.optString("content_md"));
        body.addView(markdown, new LinearLayout.LayoutParams(-1, -2));

        JSONObject prev = doc.optJSONObject("prev");
        JSONObject next = doc.optJSONObject("next");
        // The pager row is added only when at least one neighbour exists. Both cards have weight 1
        // and split the row evenly, with 10dp between them.
        if (prev != null || next != null) {
            LinearLayout nav = CatViews.row(this);
            nav.addView(pagerCard(UiText.s(R.string.docs_prev), prev, false), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, -2, 1);
            nextLp.setMarginStart(CatViews.dp(this, 10));
            nav.addView(pagerCard(UiText.s(R.string.docs_next), next, true), nextLp);
            body.addView(nav, CatViews.params(this, -1, -2, 0, 18, 0, 0));
        }
        scroll.scrollTo(0, 0);
        reveal();
    }

    /**
     * alignEnd right-aligns the next card's contents so the two cards mirror each other.
     */
    private View pagerCard(String direction, JSONObject doc, boolean alignEnd) {
        LinearLayout card = UiKit.groupCard(this);
        card.setPadding(CatViews.dp(this, 14), CatViews.dp(this, 10),
                CatViews.dp(this, 14), CatViews.dp(this, 10));
        card.setGravity(alignEnd ? Gravity.END : Gravity.START);
        // A missing neighbour gives an INVISIBLE card rather than GONE, so it still takes its half
        // and the other card keeps its position and width.
        if (doc == null) { card.setVisibility(View.INVISIBLE); return card; }
        card.addView(CatViews.text(this, direction, 11, R.color.text_secondary, false));
        TextView title = CatViews.text(this, doc.optString("title"), 14, R.color.text_primary, true);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        card.addView(title, CatViews.params(this, -2, -2, 0, 2, 0, 0));
        long targetId = doc.optLong("id");
        // Moving to a neighbour goes through openDoc like any other row, including the spinner and
        // the stale-reply check.
        card.setOnClickListener(view -> openDoc(targetId));
        UiKit.pressFeedback(card);
        return card;
    }

    // ===== 侧边目录抽屉 =====

    private void buildSidebar() {
        // The drawer starts GONE; its VISIBLE state is what handleBack, openSidebar and
        // closeSidebar check to know whether it is open.
        overlay = new FrameLayout(this);
        overlay.setVisibility(View.GONE);

        dim = new View(this);
        dim.setBackgroundColor(0x52141620);
        // Tapping the dimmed area outside the panel closes the drawer.
        dim.setOnClickListener(view -> closeSidebar());
        overlay.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(getColor(R.color.card_surface));
        // Being clickable, the panel absorbs taps on its own empty areas, so they do not fall
        // through to the dim view and close the drawer.
        panel.setClickable(true);
        // 侧边栏宽度取 300dp 与参考宽度 82% 中的较小者
        sidebarWidth = Math.min(CatViews.dp(this, 300), (int) (UiKit.refWidth(getResources()) * 0.82f));

        LinearLayout titleRow = CatViews.row(this);
        titleRow.setPadding(CatViews.dp(this, 20), CatViews.dp(this, 18),
                CatViews.dp(this, 20), CatViews.dp(this, 10));
        android.widget.ImageView titleDot = new android.widget.ImageView(this);
        titleDot.setImageResource(R.drawable.ic_docs_generated);
        titleDot.setColorFilter(getColor(R.color.brand_green_deep));
        titleRow.addView(titleDot, new LinearLayout.LayoutParams(CatViews.dp(this, 22), CatViews.dp(this, 22)));
        titleRow.addView(CatViews.text(this, getString(R.string.docs_catalog), 17, R.color.text_primary, true),
                CatViews.params(this, -2, -2, 10, 0, 0, 0));
        panel.addView(titleRow);

        treeSearch = searchField(UiText.s(R.string.docs_search));
        treeSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Every keystroke rebuilds the whole tree from categories, reading the field's current
            // text each time.
            @Override public void afterTextChanged(Editable editable) { rebuildTree(); }
        });
        panel.addView(treeSearch, CatViews.params(this, -1, CatViews.dp(this, 36), 14, 0, 14, 6));

        ScrollView treeScroll = new ScrollView(this);
        treeScroll.setVerticalScrollBarEnabled(false);
        tree = new LinearLayout(this);
        tree.setOrientation(LinearLayout.VERTICAL);
        tree.setPadding(CatViews.dp(this, 10), CatViews.dp(this, 4),
                CatViews.dp(this, 10), CatViews.dp(this, 24));
        tree.setLayoutTransition(smoothTransition());
        treeScroll.addView(tree, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(treeScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Anchored at the start edge with the fixed width, so the open and close animations slide
        // it by exactly that width.
        overlay.addView(panel, new FrameLayout.LayoutParams(sidebarWidth, -1, Gravity.START));
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        // 为侧边栏覆盖层创建背景模糊句柄（可能为 null）
        sidebarBlur = BackdropBlur.overlay(this, overlay);
    }

    /**
     * Rebuilds the sidebar from categories on each call; the search text chooses between the
     * grouped tree and a flat list of matching titles.
     */
    private void rebuildTree() {
        tree.removeAllViews();
        String filter = treeSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            JSONArray docs = category.optJSONArray("docs");
            // Any filter text switches to a flat list of matching titles; with no filter, the
            // grouped tree is built from expandedInSidebar.
            if (filter.isEmpty()) {
                // 展开当前文档所属的分类，使其高亮可见
                for (int j = 0; docs != null && j < docs.length(); j++) {
                    // The category holding currentDoc is added to expandedInSidebar itself, so it
                    // stays expanded later even after the user collapses it.
                    if (docs.optJSONObject(j).optLong("id") == currentDoc) {
                        expandedInSidebar.add(category.optLong("id"));
                    }
                }
                tree.addView(categoryBlock(category, expandedInSidebar, true));
            } else {
                for (int j = 0; docs != null && j < docs.length(); j++) {
                    JSONObject doc = docs.optJSONObject(j);
                    if (doc.optString("title").toLowerCase(Locale.ROOT).contains(filter)) {
                        tree.addView(docRow(doc, true));
                    }
                }
            }
        }
        // An empty tree shows docs_empty when no categories are loaded, and docs_not_found when
        // the filter matched nothing.
        if (tree.getChildCount() == 0) {
            TextView none = CatViews.text(this, getString(categories.length() == 0 ? R.string.docs_empty : R.string.docs_not_found),
                    13, R.color.text_secondary, false);
            none.setPadding(CatViews.dp(this, 10), CatViews.dp(this, 16), CatViews.dp(this, 10), 0);
            tree.addView(none);
        }
    }

    /**
     * A second tap while the drawer is visible, or still sliding out, is ignored, because the
     * overlay goes GONE only when the close animation ends.
     */
    private void openSidebar() {
        if (overlay.getVisibility() == View.VISIBLE) return;
        rebuildTree(); // 每次打开按最新数据+当前高亮重建树
        panel.animate().cancel();
        dim.animate().cancel();
        // Offsetting the panel by its own width and clearing the dim before showing the overlay
        // makes the slide start fully off-screen, with no frame where the panel flashes in place.
        panel.setTranslationX(-sidebarWidth);
        dim.setAlpha(0f);
        overlay.setVisibility(View.VISIBLE);
        if (sidebarBlur != null) sidebarBlur.show();
        dim.animate().alpha(1f).setDuration(250).start();
        panel.animate().translationX(0).setInterpolator(new DecelerateInterpolator(1.6f)).setDuration(250).start();
    }

    /**
     * The blur is hidden at once, but the overlay goes GONE only when the 250 ms slide-out ends,
     * so the panel stays visible while it leaves.
     */
    private void closeSidebar() {
        if (overlay.getVisibility() != View.VISIBLE) return;
        if (sidebarBlur != null) sidebarBlur.hide();
        dim.animate().alpha(0f).setDuration(250).start();
        panel.animate().translationX(-sidebarWidth).setInterpolator(new DecelerateInterpolator()).setDuration(250)
                .withEndAction(() -> overlay.setVisibility(View.GONE)).start();
    }
}
