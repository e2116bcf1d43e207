/*
 * Builds a three-tab group-buy screen in code. The start tab lets the user pick a plan and a group
 * size, then pay to open a group. The plaza tab lists joinable groups with plan filter chips, and
 * the mine tab lists the user's own groups. The config fetched in onCreate feeds only the start
 * tab, while the two list tabs send a new request on each render, and a counter drops replies that
 * are out of date. A join code from an intent extra or a data URI opens a join sheet through
 * showJoin, and any server reply saying the feature is disabled closes the page through
 * closedByServer.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selection fields below are shared by all tabs, and every render path rebuilds body from
 * scratch, so views never carry state between renders.
 */
public class GroupBuyActivity extends AppCompatActivity {
    /**
     * Tab labels in index order; render treats index 0 as the start tab, 1 as the plaza and 2 as
     * the mine list.
     */
    private static final String[] TABS = {UiText.s(R.string.group_buy_start), UiText.s(R.string.group_buy_plaza), UiText.s(R.string.group_buy_mine)};
    /**
     * Each pair is a plan_id value sent as the plaza filter plus its chip label; the empty value
     * means no filter, so no plan_id is added to the request.
     */
    private static final String[][] FILTERS = {{"", UiText.s(R.string.group_buy_all)}, {"plus", "Plus"}, {"pro3x", "Pro 3x"}, {"pro5x", "Pro 5x"}};
    /**
     * Intent extra key read by handleIntent; a non-blank value here takes priority over any code
     * carried in the intent's data URI.
     */
    static final String EXTRA_JOIN_CODE = "join_code";

    /**
     * body is the scrolling content area that each render path rebuilds; footer holds the public
     * switch and the pay button and is visible only on the start tab.
     */
    private LinearLayout body, footer;
    /**
     * Reply of the config call; it stays null until that call succeeds, and renderCreate shows a
     * null config as a loading message.
     */
    private JSONObject config;
    /**
     * tab is the selected tab index; size is the chosen group size on the start tab, reset to 0
     * whenever the plan changes so that the first size of the new plan is picked.
     */
    private int tab, size;
    /**
     * planId is the chosen plan on the start tab and stays empty until renderCreate falls back to
     * the first plan; filter is the plaza filter and matches one of the FILTERS values.
     */
    private String planId = "", filter = "";
    /**
     * Sent as is_public when a group is created; it outlives re-renders because the switch is
     * rebuilt from this field.
     */
    private boolean isPublic = true;
    /** Counts list requests so only the latest reply is shown. */
    private int listRequest;

    /**
     * Builds the view tree (nav bar with a scan button, tab strip, scrolling body, hidden footer),
     * then starts the config load and handles any join code in the launch intent.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        ImageView scan = new ImageView(this); scan.setImageResource(R.drawable.ic_scan_cat_generated); scan.setImageTintList(UiKit.iconTint(this)); scan.setContentDescription(getString(R.string.group_buy_scan)); scan.setPadding(dp(8), dp(8), dp(8), dp(8)); scan.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
        page.addView(UiKit.navBar(this, UiText.s(R.string.home_group_buy_entry), v -> finish(), scan), new LinearLayout.LayoutParams(-1, dp(56)));
        // Choosing a tab stores its index and rebuilds the body; at first tab 0 is selected, but
        // its content waits for the config reply.
        page.addView(CatViews.tabs(this, TABS, 0, selected -> { tab = selected; render(); }), CatViews.params(this, -1, -2, 18, 4, 18, 4));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(18), dp(8), dp(18), dp(96));
        // A height of 0 with weight 1 makes the scroll view fill all the space between the tab
        // strip and the footer.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2)); page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The footer starts hidden; render shows it only for tab 0.
        footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL); footer.setPadding(dp(18), dp(12), dp(18), dp(16)); footer.setBackgroundColor(getColor(R.color.card_surface)); footer.setVisibility(View.GONE); page.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // Config is requested before the intent is handled, so a join sheet can open while the
        // start tab still shows its loading text.
        setContentView(root); UiKit.applyPageChrome(this); loadConfig(); handleIntent(getIntent());
    }
    /**
     * setIntent keeps getIntent current for a reused instance; the new join code is then handled
     * the same way as at launch.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }
    /**
     * List tabs reload on each resume, so groups joined or created on another screen appear; the
     * start tab is left alone because it depends only on config.
     */
    @Override protected void onResume() { super.onResume(); if (tab > 0) render(); }

    /**
     * Reads the join code from the extra first. Only when that is null or empty does it fall back
     * to the c query parameter of a data URI whose last path segment is join. The code is trimmed,
     * and a blank code does nothing.
     */
    private void handleIntent(Intent intent) {
        String code = intent.getStringExtra(EXTRA_JOIN_CODE); Uri data = intent.getData(); if ((code == null || code.isEmpty()) && data != null && "join".equals(data.getLastPathSegment())) code = data.getQueryParameter("c");
        if (code != null && !code.trim().isEmpty()) showJoin(code.trim());
    }

    /**
     * Session token sent with the config, list and detail calls; create and join send the checkout
     * token handed back by the pay sheet instead.
     */
    private String token() { return AuthSession.getSessionToken(this); }
    // When the server reports the feature as switched off, remember it and leave the page.
    private boolean closedByServer(String message) { if (!GroupBuyApi.disabled(message)) return false; FeatureFlags.markDisabled(this, FeatureFlags.GROUP_BUY); UiKit.toast(this, getString(R.string.group_buy_ended), false); finish(); return true; }
    /**
     * Fetches the config once. A missing data object or enabled set to false is treated like a
     * server disable message, so the page closes.
     */
    private void loadConfig() {
        GroupBuyApi.call(GroupBuyApi.payload(token(), "config"), new AuthApi.Callback() {
            // Ignores a reply that arrives after the activity is closing. The start tab is
            // re-rendered only if it is still selected, since list tabs do not use config.
            @Override public void onSuccess(JSONObject json) { if (isFinishing() || isDestroyed()) return; config = json.optJSONObject("data"); if (config == null || !config.optBoolean("enabled")) closedByServer(UiText.s(R.string.group_buy_ended)); else if (tab == 0) render(); }
            // A failure that is not a disable notice replaces the body with the message text.
            @Override public void onFailure(String message) { if (!isFinishing() && !isDestroyed() && !closedByServer(message)) showEmpty(message); }
        });
    }

    /**
     * Tab 0 is built from the cached config with no request, while tabs 1 and 2 send plaza or mine
     * requests. Each call fades the body in from transparent.
     */
    private void render() { footer.setVisibility(tab == 0 ? View.VISIBLE : View.GONE); if (tab == 0) renderCreate(); else loadList(tab == 1 ? "plaza" : "mine"); fadeIn(); }
    /**
     * Cancelling first stops a running fade from finishing on top of the new one when tabs are
     * switched quickly.
     */
    private void fadeIn() { body.animate().cancel(); body.setAlpha(0f); body.animate().alpha(1f).setDuration(150).start(); }
    private void showEmpty(String text) { body.removeAllViews(); TextView empty = CatViews.text(this, text, 14, R.color.text_secondary, false); empty.setGravity(Gravity.CENTER); body.addView(empty, CatViews.params(this, -1, -2, 0, 80, 0, 0)); }

    /**
     * Rebuilds the whole start tab from config, planId and size; each tile and chip click updates
     * one of those fields and calls this method again.
     */
    private void renderCreate() {
        body.removeAllViews(); footer.removeAllViews();
        JSONArray plans = config == null ? null : config.optJSONArray("plans");
        // With no config yet the text says loading, and with config but no plans it says there are
        // none. The footer is hidden in both cases, so the pay button cannot be reached.
        if (plans == null || plans.length() == 0) { footer.setVisibility(View.GONE); showEmpty(UiText.s(config == null ? R.string.group_buy_loading : R.string.group_buy_no_plans)); return; }
        // Looks for the plan whose plan_id equals planId; if several match, the last one wins.
        footer.setVisibility(View.VISIBLE); JSONObject selected = null; for (int i = 0; i < plans.length(); i++) { JSONObject item = plans.optJSONObject(i); if (item != null && item.optString("plan_id").equals(planId)) selected = item; }
        // An unknown or empty planId falls back to the first plan, and size is reset so the size
        // search below also starts from the first entry.
        if (selected == null) { selected = plans.optJSONObject(0); planId = selected.optString("plan_id"); size = 0; }
        LinearLayout card = UiKit.groupCard(this); card.setPadding(dp(16), dp(14), dp(16), dp(16)); card.addView(CatViews.text(this, getString(R.string.group_buy_plan), 13, R.color.text_secondary, false));
        LinearLayout planRow = CatViews.row(this);
        // One tile per plan, all of equal width through weight 1. The tile matching planId gets
        // the soft green fill and a thicker green border. A click selects that plan, clears size
        // and rebuilds.
        for (int i = 0; i < plans.length(); i++) { JSONObject item = plans.optJSONObject(i); boolean active = item.optString("plan_id").equals(planId); LinearLayout tile = new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); tile.setPadding(dp(10), dp(8), dp(10), dp(8)); tile.setBackground(CatViews.round(this, getColor(active ? R.color.brand_green_soft : R.color.card_surface), 12, getColor(active ? R.color.brand_green : R.color.line_soft), active ? 1.5f : 1)); tile.addView(CatViews.text(this, item.optString("name"), 15, R.color.text_primary, true)); tile.addView(CatViews.text(this, "¥" + item.optString("original_price"), 11, R.color.text_secondary, false)); tile.setOnClickListener(v -> { planId = item.optString("plan_id"); size = 0; renderCreate(); }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); if (i > 0) lp.setMarginStart(dp(8)); planRow.addView(tile, lp); }
        // Picks the size entry equal to size, or else the first entry, and writes its size back.
        // Example: sizes 3 and 5 with size 0 select 3 and set size to 3. A plan with no sizes ends
        // the card after the plan row and leaves the footer empty.
        card.addView(planRow, CatViews.params(this, -1, -2, 0, 8, 0, 0)); JSONArray sizes = selected.optJSONArray("sizes"); JSONObject active = null; for (int i = 0; sizes != null && i < sizes.length(); i++) if (sizes.optJSONObject(i).optInt("size") == size) active = sizes.optJSONObject(i); if (active == null && sizes != null && sizes.length() > 0) { active = sizes.optJSONObject(0); size = active.optInt("size"); } if (active == null) { body.addView(card); return; }
        card.addView(CatViews.text(this, getString(R.string.group_buy_size), 13, R.color.text_secondary, false), CatViews.params(this, -2, -2, 0, 14, 0, 0)); LinearLayout sizeRow = CatViews.row(this);
        // Chips have equal widths and are styled as selected when their size equals size; a click
        // stores the new size and rebuilds.
        for (int i = 0; i < sizes.length(); i++) { JSONObject item = sizes.optJSONObject(i); TextView chip = CatViews.chip(this, UiText.f(R.string.group_buy_size_count, item.optInt("size"))); CatViews.styleChip(this, chip, item.optInt("size") == size); chip.setOnClickListener(v -> { size = item.optInt("size"); renderCreate(); }); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1); if (i > 0) lp.setMarginStart(dp(8)); sizeRow.addView(chip, lp); } card.addView(sizeRow, CatViews.params(this, -1, -2, 0, 8, 0, 0));
        // Math.max keeps the divider at least one pixel tall even if dp(1) yields 0.
        View rule = new View(this); rule.setBackgroundColor(getColor(R.color.line_soft)); card.addView(rule, CatViews.params(this, -1, Math.max(1, dp(1)), 0, 14, 0, 12));
        // Shows the per-person price, the struck-through original price and a savings badge. saved
        // is the original minus the price after parsing, so 30 and 25.5 give 4.5. A difference of
        // .004 or less shows no badge, and that includes text that parses to 0. The rule line uses
        // duration_days, which defaults to 30.
        String price = active.optString("price"), original = selected.optString("original_price"); LinearLayout priceRow = CatViews.row(this); priceRow.setGravity(Gravity.BOTTOM); priceRow.addView(CatViews.text(this, getString(R.string.group_buy_per_person), 13, R.color.text_secondary, false), CatViews.params(this, -2, -2, 0, 0, 6, 5)); priceRow.addView(CatViews.text(this, "¥" + price, 26, R.color.brand_green_deep, true)); TextView strike = CatViews.text(this, "¥" + original, 12, R.color.text_secondary, false); strike.setPaintFlags(strike.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); priceRow.addView(strike, CatViews.params(this, -2, -2, 6, 0, 0, 5)); priceRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); double saved = parse(original) - parse(price); if (saved > .004) { TextView save = CatViews.text(this, String.format(Locale.ROOT, UiText.s(R.string.group_buy_save_amount), saved), 12, R.color.text_primary, false); save.setTextColor(getColor(R.color.text_primary)); save.setPadding(dp(9), dp(2), dp(9), dp(2)); save.setBackground(CatViews.round(this, getColor(R.color.mascot_card_surface), 12, 0, 0)); priceRow.addView(save, CatViews.params(this, -2, -2, 0, 0, 0, 6)); } card.addView(priceRow); card.addView(CatViews.text(this, UiText.f(R.string.group_buy_effect_rule, selected.optString("name"), selected.optInt("duration_days", 30)), 12, R.color.text_secondary, false), CatViews.params(this, -1, -2, 0, 4, 0, 0)); body.addView(card);

        // expire_hours defaults to 6 when the config leaves it out.
        TextView terms = CatViews.text(this, UiText.f(R.string.group_buy_pay_rule, config.optInt("expire_hours", 6)), 12, R.color.text_secondary, false); terms.setLineSpacing(0, 1.2f); body.addView(terms, CatViews.params(this, -1, -2, 4, 12, 4, 0));
        // The switch writes straight into isPublic, and the pay callback reads that field at
        // payment time instead of capturing its value.
        LinearLayout switchRow = CatViews.row(this); LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.addView(CatViews.text(this, getString(R.string.group_buy_public_switch), 14, R.color.text_primary, false)); labels.addView(CatViews.text(this, getString(R.string.group_buy_public_off_hint), 12, R.color.text_secondary, false)); switchRow.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); SwitchMaterial visible = new SwitchMaterial(this); visible.setChecked(isPublic); visible.setOnCheckedChangeListener((b, on) -> isPublic = on); switchRow.addView(visible); footer.addView(switchRow);
        // When the group_buy recharge discount is enabled, the button label shows
        // discount.amount(price); the pay sheet still gets the undiscounted price.
        RechargeDiscount discount = RechargeDiscount.current("group_buy"); TextView pay = UiKit.primaryButton(this, UiText.f(R.string.group_buy_pay_start, discount.enabled ? discount.amount(price) : price)); footer.addView(pay, CatViews.params(this, -1, dp(46), 0, 10, 0, 0));
        // Plan and size are copied into final locals, so the request uses the selection shown when
        // the button was built. The create payload carries plan_id, size, is_public and
        // payment_method and is sent with the checkout token. On success, the new group's code
        // opens the detail screen.
        final String chosenPlan = planId; final int chosenSize = size; final String planName = selected.optString("name"); pay.setOnClickListener(v -> GroupPaySheet.show(this, UiText.s(R.string.group_buy_start), summary(UiText.f(R.string.group_buy_title_format, planName, chosenSize), price), price, (checkoutToken, paymentMethod, callback) -> { JSONObject payload = GroupBuyApi.payload(checkoutToken, "create"); try { payload.put("plan_id", chosenPlan).put("size", chosenSize).put("is_public", isPublic).put("payment_method", paymentMethod); } catch (Exception ignored) {} GroupBuyApi.call(payload, callback); }, groupCode -> { UiKit.toast(this, getString(R.string.group_buy_started), true); startActivity(new Intent(this, GroupBuyDetailActivity.class).putExtra("code", groupCode)); }));
    }
    /**
     * Summary card for the pay sheet: the title on the left takes the remaining width, and the
     * price sits on the right.
     */
    private View summary(String title, String price) { LinearLayout card = UiKit.groupCard(this); card.setPadding(dp(14), dp(12), dp(14), dp(12)); LinearLayout row = CatViews.row(this); row.addView(CatViews.text(this, title, 15, R.color.text_primary, true), new LinearLayout.LayoutParams(0, -2, 1)); row.addView(CatViews.text(this, "¥" + price, 20, R.color.brand_green_deep, true)); card.addView(row); return card; }
    /**
     * Any text that Double.parseDouble rejects, null included, yields 0 instead of an exception.
     */
    private static double parse(String s) { try { return Double.parseDouble(s); } catch (Exception ignored) { return 0; } }

    /**
     * Clears the body, adds filter chips (plaza only) and a loading line, then requests the list;
     * action is either plaza or mine.
     */
    private void loadList(String action) {
        body.removeAllViews();
        // Each chip click stores its value and reloads the plaza directly, without going through
        // render.
        if ("plaza".equals(action)) { LinearLayout chips = CatViews.row(this); for (int i = 0; i < FILTERS.length; i++) { String value = FILTERS[i][0]; TextView chip = CatViews.chip(this, FILTERS[i][1]); CatViews.styleChip(this, chip, value.equals(filter)); chip.setOnClickListener(v -> { filter = value; loadList("plaza"); }); chips.addView(chip, CatViews.params(this, -2, dp(32), i == 0 ? 0 : 8, 0, 0, 0)); } body.addView(chips, CatViews.params(this, -1, -2, 0, 0, 0, 10)); }
        // The filter is sent as plan_id only when it is not empty. current and request record the
        // tab and a fresh counter value for the reply check below.
        TextView loading = CatViews.text(this, getString(R.string.group_buy_loading), 14, R.color.text_secondary, false); loading.setGravity(Gravity.CENTER); body.addView(loading, CatViews.params(this, -1, -2, 0, 40, 0, 0)); JSONObject payload = GroupBuyApi.payload(token(), action); try { if ("plaza".equals(action) && !filter.isEmpty()) payload.put("plan_id", filter); } catch (Exception ignored) {} final int current = tab, request = ++listRequest;
        // Drops the reply if the user has switched tabs or a newer list request has gone out.
        // Example: tapping two filters quickly sends requests 4 and 5, and a late reply to 4 is
        // ignored. Otherwise the loading line is replaced by one row per group, or by an empty
        // message when groups is missing or empty.
        GroupBuyApi.call(payload, new AuthApi.Callback() { @Override public void onSuccess(JSONObject json) { if (isFinishing() || isDestroyed() || tab != current || request != listRequest) return; body.removeView(loading); fadeIn(); JSONObject data = json.optJSONObject("data"); JSONArray groups = data == null ? null : data.optJSONArray("groups"); if (groups == null || groups.length() == 0) { TextView empty = CatViews.text(GroupBuyActivity.this, UiText.s("plaza".equals(action) ? R.string.group_buy_plaza_empty : R.string.group_buy_mine_empty), 14, R.color.text_secondary, false); empty.setGravity(Gravity.CENTER); body.addView(empty, CatViews.params(GroupBuyActivity.this, -1, -2, 0, 40, 0, 0)); return; } for (int i = 0; i < groups.length(); i++) body.addView(groupRow(groups.optJSONObject(i), "plaza".equals(action)), CatViews.params(GroupBuyActivity.this, -1, -2, 0, i == 0 ? 0 : 10, 0, 0)); }
            // Failure text is written into the loading line so the filter chips stay in place.
            // This path does not check for out-of-date requests.
            @Override public void onFailure(String message) { if (!isFinishing() && !isDestroyed() && !closedByServer(message)) loading.setText(message); } });
    }

    /**
     * Card for one group: avatar and initiator name, plan badge, status line, per-person price and
     * fill dots. missing is size minus joined, floored at 0, so size 5 with 3 joined gives 2. A
     * join button appears only in the plaza and only for groups the user has not joined; a tap
     * anywhere else on the card opens the detail screen.
     */
    private View groupRow(JSONObject group, boolean canJoin) { LinearLayout card = UiKit.groupCard(this); card.setPadding(dp(14), dp(12), dp(14), dp(12)); LinearLayout row = CatViews.row(this); row.addView(CatViews.letterAvatar(this, group.optString("initiator_name"), 36), new LinearLayout.LayoutParams(dp(36), dp(36))); LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); LinearLayout title = CatViews.row(this); title.addView(CatViews.text(this, group.optString("initiator_name"), 15, R.color.text_primary, true)); TextView plan = CatViews.text(this, UiText.f(R.string.group_buy_title_format, group.optString("plan_name"), group.optInt("size")), 11, R.color.brand_green_deep, false); plan.setPadding(dp(7), dp(1), dp(7), dp(1)); plan.setBackground(CatViews.round(this, getColor(R.color.brand_green_soft), 8, 0, 0)); title.addView(plan, CatViews.params(this, -2, -2, 6, 0, 0, 0)); info.addView(title); String status = group.optString("status"); int missing = Math.max(0, group.optInt("size") - group.optInt("joined")); info.addView(CatViews.text(this, "success".equals(status) ? UiText.s(R.string.group_buy_done_opened) : UiText.f(R.string.group_buy_missing_count, missing, CatViews.countdown(group.optLong("remaining_seconds"))), 12, R.color.text_secondary, false), CatViews.params(this, -2, -2, 0, 2, 0, 0)); row.addView(info, CatViews.params(this, 0, -2, 10, 0, 0, 0)); ((LinearLayout.LayoutParams) info.getLayoutParams()).weight = 1; LinearLayout side = new LinearLayout(this); side.setOrientation(LinearLayout.VERTICAL); side.setGravity(Gravity.END); side.addView(CatViews.text(this, UiText.f(R.string.group_buy_price_each, group.optString("price")), 14, R.color.brand_green_deep, true)); if (canJoin && !group.optBoolean("joined_by_me")) { TextView join = CatViews.text(this, getString(R.string.group_buy_join), 13, R.color.text_primary, true); join.setTextColor(getColor(android.R.color.white)); join.setGravity(Gravity.CENTER); join.setPadding(dp(14), 0, dp(14), 0); join.setBackground(CatViews.round(this, getColor(R.color.brand_green), 16, 0, 0)); join.setOnClickListener(v -> showJoin(group.optString("code"))); side.addView(join, CatViews.params(this, -2, dp(28), 0, 4, 0, 0)); } row.addView(side); card.addView(row); card.addView(CatViews.dots(this, group.optInt("size"), group.optInt("joined")), CatViews.params(this, -2, -2, 46, 10, 0, 0)); card.setOnClickListener(v -> startActivity(new Intent(this, GroupBuyDetailActivity.class).putExtra("code", group.optString("code")))); return card; }

    /**
     * Fetches the group's detail before offering to join, so the sheet shows the group's current
     * state.
     */
    private void showJoin(String code) {
        JSONObject query = GroupBuyApi.payload(token(), "detail"); try { query.put("code", code); } catch (Exception ignored) {}
        GroupBuyApi.call(query, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // A reply without a group object is ignored with no message.
                if (isFinishing() || isDestroyed()) return; JSONObject data = json.optJSONObject("data"); JSONObject group = data == null ? null : data.optJSONObject("group"); if (group == null) return;
                // A successful group the user did not join only shows a toast, even when it is
                // marked mine. Any other group the user joined or owns opens the detail screen
                // instead of the sheet.
                if (group.optBoolean("joined_by_me") || group.optBoolean("mine") || "success".equals(group.optString("status"))) { if ("success".equals(group.optString("status")) && !group.optBoolean("joined_by_me")) UiKit.toast(GroupBuyActivity.this, UiText.s(R.string.group_buy_already_done), false); else startActivity(new Intent(GroupBuyActivity.this, GroupBuyDetailActivity.class).putExtra("code", code)); return; }
                // Builds the sheet body: initiator, plan and size, countdown, dots and progress
                // text. The completion suffix is added only when exactly one seat is missing,
                // meaning this join would fill the group.
                LinearLayout content = new LinearLayout(GroupBuyActivity.this); content.setOrientation(LinearLayout.VERTICAL); LinearLayout head = CatViews.row(GroupBuyActivity.this); head.addView(CatViews.letterAvatar(GroupBuyActivity.this, group.optString("initiator_name"), 40), new LinearLayout.LayoutParams(dp(40), dp(40))); LinearLayout text = new LinearLayout(GroupBuyActivity.this); text.setOrientation(LinearLayout.VERTICAL); text.addView(CatViews.text(GroupBuyActivity.this, UiText.f(R.string.group_buy_item_title, group.optString("initiator_name"), group.optString("plan_name"), group.optInt("size")), 15, R.color.text_primary, true)); text.addView(CatViews.text(GroupBuyActivity.this, UiText.f(R.string.group_buy_detail_ends_in, CatViews.countdown(group.optLong("remaining_seconds"))), 12, R.color.text_secondary, false)); head.addView(text, CatViews.params(GroupBuyActivity.this, -2, -2, 10, 0, 0, 0)); content.addView(head); LinearLayout progress = CatViews.row(GroupBuyActivity.this); progress.addView(CatViews.dots(GroupBuyActivity.this, group.optInt("size"), group.optInt("joined"))); int missing = Math.max(0, group.optInt("size") - group.optInt("joined")); progress.addView(CatViews.text(GroupBuyActivity.this, UiText.f(R.string.group_buy_progress, group.optInt("joined"), group.optInt("size"), missing == 1 ? UiText.s(R.string.group_buy_you_complete_suffix) : ""), 13, R.color.text_secondary, false), CatViews.params(GroupBuyActivity.this, -2, -2, 8, 0, 0, 0)); content.addView(progress, CatViews.params(GroupBuyActivity.this, -1, -2, 0, 10, 0, 0)); content.addView(CatViews.text(GroupBuyActivity.this, UiText.f(R.string.group_buy_effect_rule, group.optString("plan_name"), group.optInt("duration_days", 30)), 12, R.color.text_secondary, false), CatViews.params(GroupBuyActivity.this, -1, -2, 0, 8, 0, 0)); final String price = group.optString("price");
                // The join payload carries the code and the chosen payment method with the
                // checkout token. On success, a bubble confirms the join and the detail screen
                // opens with the code returned by the pay flow.
                GroupPaySheet.show(GroupBuyActivity.this, UiText.s(R.string.group_buy_join_title), content, price, (checkoutToken, payment, callback) -> { JSONObject payload = GroupBuyApi.payload(checkoutToken, "join"); try { payload.put("code", code).put("payment_method", payment); } catch (Exception ignored) {} GroupBuyApi.call(payload, callback); }, groupCode -> { CatBubble.show(GroupBuyActivity.this, UiText.s(R.string.group_buy_joined), UiText.s(R.string.group_buy_joined_detail), UiText.s(R.string.group_buy_ok), () -> { }); startActivity(new Intent(GroupBuyActivity.this, GroupBuyDetailActivity.class).putExtra("code", groupCode)); });
            }
            // A failure that is not a disable notice shows the server message as a toast.
            @Override public void onFailure(String message) { if (!isFinishing() && !isDestroyed() && !closedByServer(message)) UiKit.toast(GroupBuyActivity.this, message, false); }
        });
    }
    private int dp(float value) { return CatViews.dp(this, value); }
}
