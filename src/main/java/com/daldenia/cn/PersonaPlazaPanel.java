/*
 * Builds a searchable, tabbed, paginated list of persona works fetched from the server, with an
 * upload action in the header. Submitting a search, switching tabs and returning to the My Works
 * tab all call reload, which resets paging and clears the list before load sends a request.
 * Scrolling near the bottom, or a list too short to fill the screen, calls loadNextPage. Each
 * request captures the tab and a generation counter, so responses from an earlier tab or reload
 * are dropped. The fields page, loading, hasMore and more carry request state between these
 * methods, and item renders each returned work as a card.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persona plaza with server search and three tabs (hot/latest/my works). */
final class PersonaPlazaPanel extends PlazaPanel {
    /**
     * Index order matters: load and item compare tab against 1 (sort "new") and 2 (the "mine"
     * action and status labels) directly, so reordering these entries changes what each tab
     * requests.
     */
    private static final String[] TABS = {
        UiText.s(R.string.persona_plaza_hot),
        UiText.s(R.string.persona_plaza_latest),
        UiText.s(R.string.persona_plaza_mine)
    };
    /**
     * Selected index into TABS; starts at 0 to match the initial selection passed to the segment
     * control.
     */
    private int tab;
    /**
     * One-based page sent to the server; page 1 means a fresh list, which gets the skeleton
     * placeholder and the fade-in.
     */
    private int page = 1;
    /**
     * True while a request is in flight; load returns early when it is set, so only one request is
     * pending at a time.
     */
    private boolean loading;
    /**
     * Only set after a successful page; it stays false on the My Works tab, so that tab never
     * pages.
     */
    private boolean hasMore;
    /**
     * Bumped by every load; callbacks compare their captured copy against it to ignore superseded
     * responses.
     */
    private int loadGeneration;
    private LinearLayout list;
    private ScrollView scroll;
    private EditText search;
    /**
     * The placeholder currently at the end of the list (skeleton or loading row), or null when
     * none is shown.
     */
    private View more;

    PersonaPlazaPanel(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout upload = CatViews.row(activity);
        ImageView uploadIcon = new ImageView(activity);
        uploadIcon.setImageResource(R.drawable.ic_persona_upload_generated);
        uploadIcon.setImageTintList(UiKit.iconTint(activity));
        upload.addView(uploadIcon, new LinearLayout.LayoutParams(CatViews.dp(activity, 22), CatViews.dp(activity, 22)));
        upload.addView(CatViews.text(activity, activity.getString(R.string.persona_plaza_upload), 14, R.color.brand_green_deep, false), CatViews.params(activity, -2, -2, 4, 0, 0, 0));
        upload.setOnClickListener(v -> startActivity(new Intent(activity, PersonaUploadActivity.class)));
        setAction(upload);

        search = new EditText(activity);
        search.setHint(search.getContext().getString(R.string.persona_plaza_search_hint));
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(CatViews.dp(activity, 16), 0, CatViews.dp(activity, 16), 0);
        search.setBackgroundResource(R.drawable.background_search_field);
        // Any editor action triggers a reload, not only the search key; returning true consumes
        // the event.
        search.setOnEditorActionListener((v, action, event) -> {
            reload();
            return true;
        });
        page.addView(search, CatViews.params(activity, -1, CatViews.dp(activity, 40), 16, 10, 16, 0));

        page.addView(PlazaTabs.segment(activity, TABS, 0, selected -> {
            tab = selected;
            reload();
        }), CatViews.params(activity, -1, -2, 16, 10, 16, 8));

        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // Fires freely while scrolling; loadNextPage's own guard stops duplicate or past-the-end
        // requests.
        UiKit.onNearBottom(scroll, this::loadNextPage);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(CatViews.dp(activity, 16), CatViews.dp(activity, 4), CatViews.dp(activity, 16), CatViews.dp(activity, 32));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll view take all space left below the search
        // field and tabs.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        reload();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh My Works when coming back to it
        if (tab == 2) reload();
    }

    /**
     * Clears loading so the load call below is not blocked by an in-flight request; that older
     * request is then ignored on success because load bumps loadGeneration.
     */
    private void reload() {
        page = 1;
        list.removeAllViews();
        more = null;
        loading = false;
        hasMore = false;
        load();
    }

    /**
     * Advances page before loading; if the request fails, onFailure steps it back so the next
     * scroll retries the same page.
     */
    private void loadNextPage() {
        if (!hasMore || loading) return;
        page++;
        load();
    }

    /**
     * Cancelling first makes a repeated reload restart the fade from fully transparent rather than
     * from mid-animation.
     */
    private void fadeIn() {
        list.animate().cancel();
        list.setAlpha(0f);
        list.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Sends action "mine" for tab 2 and "list" otherwise, with sort "new" for tab 1 and "hot"
     * otherwise, plus the page and the trimmed search text.
     */
    private void load() {
        if (loading) return;
        loading = true;
        // Captured before the asynchronous call so the callbacks can tell whether a newer load has
        // started since.
        int requestedGeneration = ++loadGeneration;
        // skeleton on the first page, loading row when appending further pages
        if (more != null) list.removeView(more);
        more = page == 1 ? PlazaSkeleton.list(activity, 5) : UiKit.loadingRow(activity, getString(R.string.plaza_loading_more));
        list.addView(more, CatViews.params(activity, -1, -2, 0, page == 1 ? 0 : 6, 0, 0));
        JSONObject data = PersonaApi.payload(AuthSession.getSessionToken(activity), tab == 2 ? "mine" : "list");
        // A failure while filling the JSON is ignored and the request is still sent.
        try { data.put("sort", tab == 1 ? "new" : "hot").put("page", page).put("q", search.getText().toString().trim()); } catch (Exception ignored) {}
        int requestedTab = tab;
        PersonaApi.call(data, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject result) {
                if (isFinishing() || isDestroyed()) return;
                // Drops the response if the user switched tabs or a newer load began, so stale
                // items are never appended.
                if (requestedTab != tab || requestedGeneration != loadGeneration) return;
                loading = false;
                if (more != null) { list.removeView(more); more = null; }
                if (page == 1) fadeIn();
                JSONObject payload = result.optJSONObject("data");
                JSONArray items = payload == null ? null : payload.optJSONArray("items");
                // An empty first page shows a tab-specific message and returns early, leaving
                // hasMore false and skipping the fill check.
                if ((items == null || items.length() == 0) && page == 1) {
                    TextView empty = CatViews.text(activity, tab == 2 ? UiText.s(R.string.persona_plaza_mine_empty) : UiText.s(R.string.persona_plaza_not_found), 14, R.color.text_secondary, false);
                    empty.setGravity(Gravity.CENTER);
                    list.addView(empty, CatViews.params(activity, -1, -2, 0, 48, 0, 0));
                    return;
                }
                // Each row gets a top margin of 10, except when the list is still empty: the first
                // card of page 1 gets 0.
                for (int i = 0; items != null && i < items.length(); i++)
                    list.addView(item(items.optJSONObject(i)), CatViews.params(activity, -1, -2, 0, list.getChildCount() == 0 ? 0 : 10, 0, 0));
                // A full page of 20 suggests more may follow: 20 items sets hasMore, while 19 ends
                // paging.
                hasMore = tab != 2 && items != null && items.length() >= 20;
                // The end marker only appears after an appended page; a short first page shows no
                // marker.
                if (!hasMore && page > 1) {
                    TextView end = CatViews.text(activity, getString(R.string.plaza_no_more), 13, R.color.text_secondary, false);
                    end.setGravity(Gravity.CENTER);
                    list.addView(end, CatViews.params(activity, -1, -2, 0, 14, 0, 0));
                }
                // After layout, if the content still does not fill the viewport, the next page is
                // requested; this repeats until the screen fills or hasMore is false.
                scroll.post(() -> {
                    if (UiKit.needsMoreToFill(scroll)) loadNextPage();
                });
            }
            @Override public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) return;
                // a stale request's failure must not roll back the current page state
                if (requestedGeneration == loadGeneration) {
                    loading = false;
                    if (more != null) {
                        list.removeView(more);
                        more = null;
                    }
                    if (page > 1) page--;
                }
                // Runs for any failure, stale or not; a disabled feature is recorded persistently
                // and the screen closes.
                if (PersonaApi.disabled(message)) {
                    FeatureFlags.markDisabled(activity, FeatureFlags.PERSONA_PLAZA);
                    UiKit.toast(activity, activity.getString(R.string.persona_plaza_not_open), false);
                    finish();
                } else UiKit.toast(activity, message, false);
            }
        });
    }

    /**
     * Builds a card with avatar, name, author, snippet, heat and tags; taps open the detail screen
     * keyed by the work's "code".
     */
    private View item(JSONObject work) {
        LinearLayout row = UiKit.groupCard(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(CatViews.dp(activity, 14), CatViews.dp(activity, 12), CatViews.dp(activity, 14), CatViews.dp(activity, 12));
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackgroundResource(R.drawable.background_placeholder_default);
        avatar.setClipToOutline(true);
        RemoteImage.load(activity, avatar, work.optString("avatar_url"), CatViews.dp(activity, 48));
        row.addView(avatar, new LinearLayout.LayoutParams(CatViews.dp(activity, 48), CatViews.dp(activity, 48)));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout title = CatViews.row(activity);
        title.addView(CatViews.text(activity, work.optString("name"), 16, R.color.text_primary, true));
        title.addView(CatViews.text(activity, " · " + work.optString("author"), 12, R.color.text_secondary, false));
        String workStatus = work.optString("status");
        // Status labels appear only in My Works for non-public works: "pending" or "reviewing"
        // show in green, and "rejected", "hidden" and any other value show in red.
        if (tab == 2 && !"public".equals(workStatus)) {
            boolean reviewing = "pending".equals(workStatus) || "reviewing".equals(workStatus);
            String label = reviewing ? UiText.s(R.string.persona_plaza_state_reviewing)
                    : "rejected".equals(workStatus) ? UiText.s(R.string.persona_plaza_state_rejected)
                    : "hidden".equals(workStatus) ? UiText.s(R.string.persona_plaza_state_removed) : UiText.s(R.string.persona_plaza_state_withdrawn);
            title.addView(CatViews.text(activity, label, 12, reviewing ? R.color.brand_green_deep : R.color.danger_red, false));
        }
        box.addView(title);
        // The review reason replaces the snippet only for a rejected work with a non-empty reason.
        boolean rejected = tab == 2 && "rejected".equals(workStatus) && !work.optString("review_reason").isEmpty();
        TextView snippet = CatViews.text(activity, rejected
                        ? UiText.f(R.string.persona_plaza_rejected_reason, work.optString("review_reason"))
                        : work.optString("snippet"),
                13, rejected ? R.color.danger_red : R.color.text_secondary, false);
        snippet.setMaxLines(2);
        snippet.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(snippet, CatViews.params(activity, -1, -2, 0, 2, 0, 0));
        LinearLayout stats = CatViews.row(activity);
        // Heat display based on the download count
        ImageView statIcon = new ImageView(activity);
        statIcon.setImageResource(R.drawable.ic_heat_paw_generated);
        // The heat icon and count use fixed colors rather than theme resources.
        statIcon.setColorFilter(0xFFD4537E);
        stats.addView(statIcon, new LinearLayout.LayoutParams(CatViews.dp(activity, 14), CatViews.dp(activity, 14)));
        TextView heat = CatViews.text(activity, heat(work.optInt("downloads")), 12, R.color.text_primary, false);
        heat.setTextColor(0xFFC2577A);
        stats.addView(heat, CatViews.params(activity, -2, -2, 3, 0, 0, 0));
        if (work.optInt("sticker_count") > 0) stats.addView(tag(UiText.s(R.string.persona_plaza_has_stickers), true), CatViews.params(activity, -2, -2, 8, 0, 0, 0));
        if (work.optInt("reference_count") > 0) stats.addView(tag(UiText.f(R.string.persona_plaza_portrait_count, work.optInt("reference_count")), false), CatViews.params(activity, -2, -2, 6, 0, 0, 0));
        box.addView(stats, CatViews.params(activity, -1, -2, 0, 6, 0, 0));
        row.addView(box, CatViews.params(activity, 0, -2, 12, 0, 0, 0));
        ((LinearLayout.LayoutParams) box.getLayoutParams()).weight = 1;
        // Share button only for public works in My Works
        if (tab == 2 && "public".equals(work.optString("status"))) {
            // Opens the share dialog with the whole work object, which reads the code, name, share
            // URL and avatar URL from it.
            ImageView download = new ImageView(activity);
            download.setImageResource(R.drawable.ic_share_cat_generated);
            download.setColorFilter(getColor(R.color.brand_green_deep));
            download.setContentDescription(download.getContext().getString(R.string.persona_share_title));
            int pad = CatViews.dp(activity, 9);
            download.setPadding(pad, pad, pad, pad);
            download.setBackground(CatViews.round(activity, getColor(R.color.brand_green_soft), 24, 0, 0));
            download.setOnClickListener(v -> PersonaShareDialog.show(activity, work));
            row.addView(download, CatViews.params(activity, CatViews.dp(activity, 40), CatViews.dp(activity, 40), 8, 0, 0, 0));
            ((LinearLayout.LayoutParams) download.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        }
        // A missing "code" is passed as an empty string.
        row.setOnClickListener(v -> startActivity(new Intent(activity, PersonaDetailActivity.class).putExtra("code", work.optString("code"))));
        return row;
    }

    /**
     * Small rounded pill label: green text on soft green when green is true, otherwise secondary
     * text on a neutral fill.
     */
    private TextView tag(String text, boolean green) {
        TextView view = CatViews.text(activity, text, 11, green ? R.color.brand_green_deep : R.color.text_secondary, false);
        view.setPadding(CatViews.dp(activity, 7), CatViews.dp(activity, 1), CatViews.dp(activity, 7), CatViews.dp(activity, 1));
        view.setBackground(CatViews.round(activity, getColor(green ? R.color.brand_green_soft : R.color.line_soft), 8, 0, 0));
        return view;
    }

    // Compact count: ten-thousands via the localized format, thousands as "k", otherwise the plain number.
    static String heat(int downloads) {
        // Locale.ROOT keeps '.' as the decimal separator. For example, 1500 gives "1.5k" and 999
        // gives "999"; 9999 rounds to "10.0k" because %.1f rounds 9.999 up.
        if (downloads >= 10000)
            return String.format(Locale.ROOT, UiText.s(R.string.persona_plaza_ten_thousand), downloads / 10000f);
        if (downloads >= 1000) return String.format(Locale.ROOT, "%.1fk", downloads / 1000f);
        return String.valueOf(downloads);
    }
}
