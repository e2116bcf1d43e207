package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 套餐栏：当前套餐、可买的套餐、支付方式与购买记录；也负责升级补差价。
 *
 * <p>下单后打开支付链接，回到 App 时（onResume / 支付回跳）轮询订单，直到 paid 或 closed。
 */
final class ShopPlanPanel extends ShopPanel {
    private static final long POLL_INTERVAL_MS = 2000;
    private static final long POLL_TIMEOUT_MS = 90_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private JSONObject data;
    private RechargeDiscount discount = RechargeDiscount.current(RechargeDiscount.PLAN);
    private String planId = "";
    private String method = "wxpay";
    /** 已下单、等待确认的订单号；空串表示没有。 */
    private String pendingOrder = "";
    private long pollingStartedAt;
    /** 每次重新开始轮询加一，旧一轮的回调据此作废。 */
    private int pollGeneration;
    /** 总览请求在途。 */
    private boolean loading;
    /** 报价或下单在途，挡住重复点击。 */
    private boolean busy;
    private boolean showingOrders;

    ShopPlanPanel(ShopActivity activity) {
        super(activity);
    }

    /** 金额文本去掉末尾的 0：“19.90”→“19.9”，“30.00”→“30”。 */
    static String formatPrice(String price) {
        String value = price == null ? "" : price.trim();
        if (value.isEmpty()) return "";
        try {
            BigDecimal number = new BigDecimal(value);
            return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /** 待支付状态用的金色，日夜间各自可读。 */
    static int pendingGold(Context context) {
        return ContextCompat.getColor(context, R.color.model_status_warn_text);
    }

    @Override
    protected void onCreate() {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(12), dp(16), dp(28));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        load();
    }

    @Override
    void onShown() {
        if (data == null && !loading) load();
        if (activity.takeUpgradeRequest()) requestUpgrade();
    }

    @Override
    void onResume() {
        if (!pendingOrder.isEmpty()) startPolling();
    }

    @Override
    boolean onBack() {
        if (!showingOrders) return false;
        showOrdersPage(false);
        return true;
    }

    @Override
    void handlePayment(String orderNo) {
        if (orderNo == null || !orderNo.startsWith(ShopActivity.ORDER_PREFIX_PLAN)) return;
        pendingOrder = orderNo;
        UiKit.toast(activity, getString(R.string.chat_pass_checking), true);
        startPolling();
    }

    @Override
    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    // —— 总览 ——

    private void load() {
        String token = AuthSession.getSessionToken(activity);
        if (token.isEmpty()) return;
        loading = true;
        if (data == null) showMessage(getString(R.string.chat_pass_loading), false);
        PlanApi.overview(token, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                JSONObject next = response.optJSONObject("data");
                if (next == null) {
                    if (data == null) showMessage(getString(R.string.chat_pass_load_failed, "empty"), true);
                    return;
                }
                data = next;
                discount = RechargeDiscount.from(next).forProduct(RechargeDiscount.PLAN);
                if (showingOrders) renderOrders();
                else render();
            }

            @Override public void onFailure(String message) {
                loading = false;
                if (isFinishing() || isDestroyed() || data != null) return;
                showMessage(getString(R.string.chat_pass_load_failed, message), true);
            }
        });
    }

    private void showMessage(String message, boolean retry) {
        body.removeAllViews();
        TextView text = text(message, 14, R.color.text_secondary, false);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(48);
        body.addView(text, params);
        if (retry) {
            TextView again = text(getString(R.string.chat_pass_retry), 14, R.color.brand_green_deep, true);
            again.setGravity(Gravity.CENTER);
            again.setPadding(0, dp(12), 0, dp(12));
            again.setOnClickListener(ignored -> load());
            body.addView(again, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private void render() {
        body.removeAllViews();
        JSONObject current = PlanApi.activePlan(data);
        JSONArray plans = data.optJSONArray("plans");
        boolean onSale = data.optBoolean("sales_enabled", true) && plans != null && plans.length() > 0;
        if (!onSale && current == null) {
            LinearLayout closed = UiKit.emptyState(activity, 0, "套餐暂未开放", null, null);
            body.addView(closed, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        body.addView(currentCard(current), new LinearLayout.LayoutParams(-1, -2));

        body.addView(labelRow("选择套餐", "购买记录", () -> showOrdersPage(true)), blockParams(20));
        if (!onSale) {
            body.addView(UiKit.stateText(activity, "套餐暂停售卖，当前套餐不受影响"), blockParams(8));
            return;
        }
        if (option(planId) == null) planId = defaultPlan(plans, current);
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan != null) body.addView(planCard(plan), blockParams(i == 0 ? 10 : 8));
        }

        JSONObject selected = option(planId);
        if (selected == null) return;
        body.addView(labelRow(getString(R.string.chat_pass_pay_method), null, null), blockParams(20));
        body.addView(methodRows(), blockParams(10));
        String price = price(selected);
        TextView buy = UiKit.primaryButton(activity, getString(R.string.shop_pay_confirm, price));
        buy.setOnClickListener(ignored -> pay(selected.optString("plan_id"), PlanApi.MODE_BUY, buy));
        LinearLayout.LayoutParams buyParams = blockParams(18);
        buyParams.height = dp(48);
        body.addView(buy, buyParams);
        String note = data.optString("note");
        if (!note.isEmpty()) {
            LinearLayout.LayoutParams noteParams = blockParams(10);
            noteParams.width = -2;
            noteParams.gravity = Gravity.END;
            body.addView(UiKit.rulesLink(activity, getString(R.string.discount_product_plan), note), noteParams);
        }
    }

    private View currentCard(JSONObject current) {
        LinearLayout card = EventUi.heroCard(activity,
                ContextCompat.getColor(activity, R.color.mascot_card_surface),
                current == null ? "尚未开通套餐" : current.optString("name"));
        String caption = current == null ? data.optString("intro", "开通套餐，每个周期都有更多聊天额度")
                : "有效期至 " + expiry(current);
        TextView line = EventUi.text(activity, caption, 13, getColor(R.color.text_secondary), false);
        line.setLineSpacing(0, 1.3f);
        card.addView(line, EventUi.heroCaptionParams(activity));
        if (current != null && PlanApi.canUpgrade(current)) {
            TextView upgrade = text(getString(R.string.usage_boost_upgrade), 14, R.color.brand_green_deep, true);
            upgrade.setPadding(0, dp(10), 0, dp(2));
            upgrade.setOnClickListener(ignored -> requestUpgrade());
            UiKit.pressFeedback(upgrade);
            card.addView(upgrade, new LinearLayout.LayoutParams(-2, -2));
        }
        return card;
    }

    private View planCard(JSONObject plan) {
        String id = plan.optString("plan_id");
        boolean active = id.equals(planId);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(CatViews.round(activity,
                getColor(active ? R.color.brand_green_soft : R.color.card_surface), 16,
                getColor(active ? R.color.brand_green : R.color.card_stroke), active ? 1.5f : 1f));

        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(text(plan.optString("name"), 16, R.color.text_primary, true));
        String description = plan.optString("description");
        int days = plan.optInt("duration_days", 30);
        TextView detail = text(description.isEmpty() ? days + " 天" : description + " · " + days + " 天",
                12, R.color.text_secondary, false);
        detail.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-2, -2);
        detailParams.topMargin = dp(4);
        words.addView(detail, detailParams);
        card.addView(words, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout prices = new LinearLayout(activity);
        prices.setOrientation(LinearLayout.VERTICAL);
        prices.setGravity(Gravity.END);
        prices.addView(text("¥" + price(plan), 18,
                discount.enabled ? R.color.brand_green_deep : R.color.text_primary, true));
        String original = plan.optString("original_price", "");
        String base = plan.optString("price");
        String struck = discount.enabled ? base : original;
        if (!struck.isEmpty() && !formatPrice(struck).equals(price(plan))) {
            TextView mark = text("¥" + formatPrice(struck), 11, R.color.text_secondary, false);
            mark.setPaintFlags(mark.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            prices.addView(mark);
        }
        LinearLayout.LayoutParams pricesParams = new LinearLayout.LayoutParams(-2, -2);
        pricesParams.setMarginStart(dp(12));
        card.addView(prices, pricesParams);

        card.setContentDescription(plan.optString("name") + " " + price(plan) + " 元");
        card.setOnClickListener(ignored -> {
            planId = id;
            render();
        });
        UiKit.pressFeedback(card);
        return card;
    }

    private View methodRows() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        String[][] items = {{"wxpay", getString(R.string.plan_method_wechat)},
                {"alipay", getString(R.string.plan_method_alipay)}};
        for (String[] item : items) {
            LinearLayout row = CatViews.methodRow(activity, item[1]);
            CatViews.styleMethod(activity, row, item[0].equals(method));
            row.setOnClickListener(ignored -> {
                method = item[0];
                render();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(50));
            if (column.getChildCount() > 0) params.topMargin = dp(10);
            column.addView(row, params);
        }
        return column;
    }

    // —— 升级 ——

    /** 拉升级报价，确认后按补差价下单。 */
    void requestUpgrade() {
        String token = AuthSession.getSessionToken(activity);
        if (token.isEmpty() || busy) return;
        busy = true;
        PlanApi.upgradeQuote(token, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                JSONObject quote = response.optJSONObject("data");
                String target = quote == null ? "" : quote.optString("plan_id");
                if (target.isEmpty()) {
                    UiKit.toast(activity, "当前套餐暂不能升级", false);
                    return;
                }
                String price = discount.enabled ? discount.amount(quote.optString("price"))
                        : formatPrice(quote.optString("price"));
                String message = "升级到「" + quote.optString("name") + "」，补差价 ¥" + price
                        + (quote.optInt("remaining_days") > 0
                        ? "，有效期不变（剩余 " + quote.optInt("remaining_days") + " 天）" : "");
                UiKit.confirmCharge(activity, getString(R.string.usage_boost_upgrade), message,
                        getString(R.string.shop_pay_confirm, price),
                        () -> pay(target, PlanApi.MODE_UPGRADE, null));
            }

            @Override public void onFailure(String message) {
                busy = false;
                if (!isFinishing() && !isDestroyed()) UiKit.toast(activity, message, false);
            }
        });
    }

    // —— 支付 ——

    private void pay(String plan, String mode, TextView button) {
        String token = AuthSession.getSessionToken(activity);
        if (busy || token.isEmpty() || plan.isEmpty()) return;
        busy = true;
        if (button != null) button.setAlpha(0.6f);
        UiKit.toast(activity, getString(R.string.chat_pass_paying), true);
        PlanApi.createOrder(token, plan, method, mode, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                busy = false;
                if (button != null) button.setAlpha(1f);
                if (isFinishing() || isDestroyed()) return;
                JSONObject order = response.optJSONObject("data");
                String url = order == null ? "" : order.optString("pay_url");
                if (url.isEmpty()) {
                    UiKit.toast(activity, getString(R.string.plan_result_bad_link), false);
                    return;
                }
                pendingOrder = order.optString("order_no");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception error) {
                    UiKit.toast(activity, error.getMessage() == null
                            ? getString(R.string.plan_result_no_app) : error.getMessage(), false);
                }
            }

            @Override public void onFailure(String message) {
                busy = false;
                if (button != null) button.setAlpha(1f);
                if (isFinishing() || isDestroyed()) return;
                UiKit.toast(activity, message, false);
                load();
            }
        });
    }

    private void startPolling() {
        if (pendingOrder.isEmpty()) return;
        pollingStartedAt = System.currentTimeMillis();
        pollGeneration++;
        handler.removeCallbacksAndMessages(null);
        poll();
    }

    private void poll() {
        String orderNo = pendingOrder;
        int generation = pollGeneration;
        String token = AuthSession.getSessionToken(activity);
        if (orderNo.isEmpty() || token.isEmpty()) return;
        PlanApi.orderStatus(token, orderNo, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed() || !orderNo.equals(pendingOrder)
                        || generation != pollGeneration) return;
                JSONObject order = response.optJSONObject("data");
                String status = order == null ? "" : order.optString("status");
                if ("paid".equals(status)) {
                    pendingOrder = "";
                    JSONObject plan = order.optJSONObject("plan");
                    UiKit.toast(activity, plan == null ? "套餐已开通"
                            : "「" + plan.optString("name") + "」已开通，有效期至 " + expiry(plan), true);
                    load();
                    return;
                }
                if ("closed".equals(status)) {
                    pendingOrder = "";
                    UiKit.toast(activity, getString(R.string.chat_pass_order_closed), false);
                    return;
                }
                continuePolling();
            }

            @Override public void onFailure(String message) {
                if (!isFinishing() && !isDestroyed() && orderNo.equals(pendingOrder)
                        && generation == pollGeneration) continuePolling();
            }
        });
    }

    private void continuePolling() {
        if (System.currentTimeMillis() - pollingStartedAt < POLL_TIMEOUT_MS) {
            handler.postDelayed(this::poll, POLL_INTERVAL_MS);
        } else {
            // 订单留着，下次回到前台再查。
            UiKit.toast(activity, getString(R.string.chat_pass_pending), false);
        }
    }

    // —— 购买记录（二级页） ——

    private void showOrdersPage(boolean show) {
        if (show == showingOrders) return;
        showingOrders = show;
        if (show) {
            activity.enterSubPage("购买记录");
            renderOrders();
            load();
        } else {
            activity.exitSubPage();
            if (data != null) render();
            else load();
        }
    }

    private void renderOrders() {
        body.removeAllViews();
        JSONArray orders = data == null ? null : data.optJSONArray("orders");
        if (orders == null || orders.length() == 0) {
            if (data == null) {
                body.addView(UiKit.loadingRow(activity, getString(R.string.chat_pass_loading)),
                        new LinearLayout.LayoutParams(-1, -2));
            } else {
                body.addView(UiKit.emptyState(activity, 0, "还没有购买记录", null, null),
                        new LinearLayout.LayoutParams(-1, -2));
            }
            return;
        }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null) addOrder(order);
        }
    }

    private void addOrder(JSONObject order) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(16));
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        String name = order.optString("plan_name");
        TextView title = text(PlanApi.MODE_UPGRADE.equals(order.optString("mode"))
                ? "升级到 " + name : name, 14, R.color.text_primary, true);
        title.setSingleLine(true);
        left.addView(title);
        TextView time = text(order.optString("created_at"), 12, R.color.text_secondary, false);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
        timeParams.topMargin = dp(6);
        left.addView(time, timeParams);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -2, 1);
        leftParams.setMarginEnd(dp(12));
        row.addView(left, leftParams);

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        right.addView(text("¥" + formatPrice(order.optString("amount")), 15, R.color.text_primary, true));
        String status = order.optString("status");
        TextView state = text("paid".equals(status) ? "已支付" : "closed".equals(status) ? "已关闭"
                : getString(R.string.shop_fish_record_pending), 11, R.color.text_secondary, true);
        state.setTextColor("paid".equals(status) ? getColor(R.color.brand_green)
                : "closed".equals(status) ? getColor(R.color.text_secondary) : pendingGold(activity));
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-2, -2);
        stateParams.gravity = Gravity.END;
        stateParams.topMargin = dp(6);
        right.addView(state, stateParams);
        row.addView(right);
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        View divider = new View(activity);
        divider.setBackgroundColor(getColor(R.color.divider_surface));
        body.addView(divider, new LinearLayout.LayoutParams(-1, 1));
    }

    // —— 小工具 ——

    private String price(JSONObject plan) {
        String base = plan.optString("price");
        return discount.enabled ? discount.amount(base) : formatPrice(base);
    }

    private JSONObject option(String id) {
        JSONArray plans = data == null ? null : data.optJSONArray("plans");
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan != null && plan.optString("plan_id").equals(id)) return plan;
        }
        return null;
    }

    /** 默认选当前套餐；没有时选第一个。 */
    private static String defaultPlan(JSONArray plans, JSONObject current) {
        String held = current == null ? "" : current.optString("plan_id");
        JSONObject first = null;
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan == null) continue;
            if (first == null) first = plan;
            if (plan.optString("plan_id").equals(held)) return held;
        }
        return first == null ? "" : first.optString("plan_id");
    }

    /** expires_at 原样；只有 expires_ts（秒）时按本地时区格式化。 */
    private static String expiry(JSONObject plan) {
        String text = plan.optString("expires_at");
        if (!text.isEmpty()) return text;
        long ts = plan.optLong("expires_ts", 0L);
        return ts <= 0 ? "长期" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ts * 1000L));
    }

    private TextView text(String value, float sizeSp, int colorRes, boolean bold) {
        return EventUi.text(activity, value, sizeSp, getColor(colorRes), bold);
    }

    private LinearLayout.LayoutParams blockParams(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        return params;
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }
}
