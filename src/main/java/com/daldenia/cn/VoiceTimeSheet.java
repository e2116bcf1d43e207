package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * 购买语音通话时长：按小时选数量（1 到 {@code maxHours}），按每小时单价计总价，
 * 下单后打开支付链接，面板开着时轮询订单，到账后回调 {@code onDone}。
 */
final class VoiceTimeSheet {
    private static final long POLL_INTERVAL_MS = 2000;
    private static final long POLL_TIMEOUT_MS = 90_000;

    private static WeakReference<Dialog> showing = new WeakReference<>(null);

    private final Activity activity;
    private final String hourPrice;
    private final int maxHours;
    private final Runnable onDone;
    private final Dialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RechargeDiscount discount = RechargeDiscount.current(RechargeDiscount.VOICE_CALL);
    private final String[] methods = {"wxpay", "alipay"};
    private final LinearLayout[] methodRows = new LinearLayout[2];
    private TextView hoursText;
    private TextView total;
    private TextView status;
    private TextView pay;
    private int hours = 1;
    private String method = "wxpay";
    private String orderNo = "";
    private long pollingStartedAt;
    private int pollGeneration;
    private boolean busy;

    private VoiceTimeSheet(Activity activity, String hourPrice, int maxHours, Runnable onDone) {
        this.activity = activity;
        this.hourPrice = hourPrice == null || hourPrice.trim().isEmpty()
                ? VoiceCallApi.DEFAULT_HOUR_PRICE : hourPrice.trim();
        this.maxHours = Math.max(1, maxHours);
        this.onDone = onDone;
        this.dialog = new Dialog(activity);
    }

    static void show(Activity activity, String hourPrice, int maxHours, Runnable onDone) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog open = showing.get();
        if (open != null && open.isShowing()) return;
        new VoiceTimeSheet(activity, hourPrice, maxHours, onDone).open();
    }

    private void open() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = UiKit.sheetContent(activity,
                activity.getString(R.string.voice_time_title),
                activity.getString(R.string.voice_time_price_value, ShopPlanPanel.formatPrice(hourPrice)));

        LinearLayout stepper = CatViews.row(activity);
        stepper.setGravity(Gravity.CENTER_VERTICAL);
        stepper.addView(CatViews.text(activity, "购买时长", 15, R.color.text_primary, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView minus = stepButton("－");
        minus.setContentDescription("减少一小时");
        minus.setOnClickListener(v -> changeHours(-1));
        stepper.addView(minus, new LinearLayout.LayoutParams(dp(36), dp(36)));
        hoursText = CatViews.text(activity, "", 16, R.color.text_primary, true);
        hoursText.setGravity(Gravity.CENTER);
        stepper.addView(hoursText, new LinearLayout.LayoutParams(dp(72), -2));
        TextView plus = stepButton("＋");
        plus.setContentDescription("增加一小时");
        plus.setOnClickListener(v -> changeHours(1));
        stepper.addView(plus, new LinearLayout.LayoutParams(dp(36), dp(36)));
        panel.addView(stepper, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout priceBox = CatViews.row(activity);
        priceBox.setPadding(dp(16), dp(12), dp(16), dp(12));
        priceBox.setBackground(CatViews.round(activity, activity.getColor(R.color.brand_green_soft), 16,
                activity.getColor(R.color.chip_stroke), 1));
        priceBox.addView(CatViews.text(activity, discount.enabled
                        ? activity.getString(R.string.discount_applied, discount.label)
                        : activity.getString(R.string.shop_fish_amount_label), 13,
                discount.enabled ? R.color.brand_green_deep : R.color.text_secondary, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        total = CatViews.text(activity, "", 24, R.color.brand_green_deep, true);
        priceBox.addView(total);
        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-1, -2);
        priceParams.topMargin = dp(14);
        panel.addView(priceBox, priceParams);

        String[] labels = {activity.getString(R.string.plan_method_wechat),
                activity.getString(R.string.plan_method_alipay)};
        for (int i = 0; i < methods.length; i++) {
            LinearLayout row = CatViews.methodRow(activity, labels[i]);
            String key = methods[i];
            row.setOnClickListener(v -> {
                if (busy || !orderNo.isEmpty()) return;
                method = key;
                styleMethods();
            });
            methodRows[i] = row;
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(50));
            rowParams.topMargin = dp(i == 0 ? 14 : 10);
            panel.addView(row, rowParams);
        }
        styleMethods();

        status = CatViews.text(activity, "", 13, R.color.text_secondary, false);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(12);
        panel.addView(status, statusParams);

        pay = UiKit.primaryButton(activity, "");
        pay.setOnClickListener(v -> {
            if (orderNo.isEmpty()) createOrder();
            else startPolling();
        });
        LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(-1, dp(48));
        payParams.topMargin = dp(16);
        panel.addView(pay, payParams);
        renderAmount();

        dialog.setContentView(panel);
        dialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
        UiKit.prepareSheet(dialog);
        showing = new WeakReference<>(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private TextView stepButton(String label) {
        TextView button = CatViews.text(activity, label, 18, R.color.text_primary, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(CatViews.round(activity, activity.getColor(R.color.card_surface), 18,
                activity.getColor(R.color.line_soft), 1));
        UiKit.pressFeedback(button);
        return button;
    }

    private void changeHours(int delta) {
        if (busy || !orderNo.isEmpty()) return;
        hours = Math.max(1, Math.min(maxHours, hours + delta));
        renderAmount();
    }

    private void renderAmount() {
        hoursText.setText(hours + " 小时");
        String amount = amount();
        total.setText("¥" + amount);
        if (orderNo.isEmpty()) pay.setText(activity.getString(R.string.shop_pay_confirm, amount));
    }

    /** 单价 × 小时数；有语音通话折扣时按折扣价。 */
    private String amount() {
        String sum;
        try {
            sum = new BigDecimal(hourPrice).multiply(BigDecimal.valueOf(hours)).toPlainString();
        } catch (NumberFormatException error) {
            sum = hourPrice;
        }
        return discount.enabled ? discount.amount(sum) : ShopPlanPanel.formatPrice(sum);
    }

    private void styleMethods() {
        for (int i = 0; i < methods.length; i++) {
            CatViews.styleMethod(activity, methodRows[i], methods[i].equals(method));
        }
    }

    private void createOrder() {
        if (busy || AuthSession.getSessionToken(activity).isEmpty()) return;
        busy = true;
        pay.setAlpha(0.6f);
        showStatus(activity.getString(R.string.chat_pass_paying));
        String owner = AppStorage.voiceCallAccount(activity);
        VoiceCallApi.createOrder(activity, method, hours * 60, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                busy = false;
                pay.setAlpha(1f);
                if (!alive() || !owner.equals(AppStorage.voiceCallAccount(activity))) return;
                JSONObject order = response.optJSONObject("data");
                String url = order == null ? "" : order.optString("pay_url");
                if (url.isEmpty()) {
                    showStatus(activity.getString(R.string.plan_result_bad_link));
                    return;
                }
                orderNo = order.optString("order_no");
                pay.setText("我已完成支付");
                showStatus(activity.getString(R.string.chat_pass_checking));
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception error) {
                    showStatus(error.getMessage() == null
                            ? activity.getString(R.string.plan_result_no_app) : error.getMessage());
                    return;
                }
                startPolling();
            }

            @Override public void onFailure(String message) {
                busy = false;
                pay.setAlpha(1f);
                if (alive()) showStatus(message);
            }
        });
    }

    private void startPolling() {
        if (orderNo.isEmpty()) return;
        pollingStartedAt = System.currentTimeMillis();
        pollGeneration++;
        handler.removeCallbacksAndMessages(null);
        showStatus(activity.getString(R.string.chat_pass_checking));
        poll();
    }

    private void poll() {
        String current = orderNo;
        int generation = pollGeneration;
        if (current.isEmpty()) return;
        VoiceCallApi.orderStatus(activity, current, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (!alive() || !current.equals(orderNo) || generation != pollGeneration) return;
                JSONObject order = response.optJSONObject("data");
                String state = order == null ? "" : order.optString("status");
                if ("paid".equals(state)) {
                    orderNo = "";
                    dialog.dismiss();
                    UiKit.toast(activity, "语音通话时长已到账", true);
                    if (onDone != null) onDone.run();
                    return;
                }
                if ("closed".equals(state)) {
                    orderNo = "";
                    renderAmount();
                    showStatus(activity.getString(R.string.chat_pass_order_closed));
                    return;
                }
                continuePolling();
            }

            @Override public void onFailure(String message) {
                if (alive() && current.equals(orderNo) && generation == pollGeneration) continuePolling();
            }
        });
    }

    private void continuePolling() {
        if (System.currentTimeMillis() - pollingStartedAt < POLL_TIMEOUT_MS) {
            handler.postDelayed(this::poll, POLL_INTERVAL_MS);
        } else {
            showStatus(activity.getString(R.string.chat_pass_pending));
        }
    }

    private void showStatus(String text) {
        status.setText(text);
        status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean alive() {
        return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed();
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }
}
