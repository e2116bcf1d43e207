/*
 * Builds a bottom sheet for buying a reset card and drives it from order creation to confirmed
 * payment. The first tap on the pay button calls createOrder, which stores the order number and
 * opens the payment URL. Later taps call startPolling; poll and continuePolling then repeat status
 * checks on a main-looper handler until the order is paid, closed or the time limit passes.
 * orderNo, busy and pollGeneration are shared by these steps: they lock the payment method and let
 * stale replies be discarded. A static weak reference stops a second sheet from opening.
 */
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

import org.json.JSONObject;

/**
 * 重置卡购买面板：额度用完时买一张重置卡，付款成功后本期额度立即恢复。
 *
 * <p>下单后打开支付链接；面板开着时每 2 秒查一次订单，最多 90 秒，之后可点“我已完成支付”再查。
 */
final class UsageResetSheet {
    private static final long POLL_INTERVAL_MS = 2000;
    private static final long POLL_TIMEOUT_MS = 90_000;

    /**
     * Weak, so the static field does not keep a closed dialog and its activity alive; isShowing
     * reads it to allow one open sheet at a time.
     */
    private static WeakReference<Dialog> showing = new WeakReference<>(null);

    private final Activity activity;
    private final ResetCardApi.Offer offer;
    private final Runnable onReset;
    private final Dialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Indexed in step with methods; styleMethods highlights the row whose key equals method.
     */
    private final LinearLayout[] methodRows = new LinearLayout[2];
    private final String[] methods = {"wxpay", "alipay"};
    private TextView status;
    private TextView pay;
    private String method = "wxpay";
    private String orderNo = "";
    private long pollingStartedAt;
    /**
     * Bumped by every startPolling, so replies from an earlier polling run can tell they are stale
     * and stop.
     */
    private int pollGeneration;
    private boolean busy;

    private UsageResetSheet(Activity activity, ResetCardApi.Offer offer, Runnable onReset) {
        this.activity = activity;
        this.offer = offer;
        this.onReset = onReset;
        this.dialog = new Dialog(activity);
    }

    static boolean isShowing() {
        Dialog dialog = showing.get();
        return dialog != null && dialog.isShowing();
    }

    static void show(Activity activity, ResetCardApi.Offer offer, Runnable onReset) {
        // Returns silently when a sheet is already open, so repeated triggers do not stack
        // dialogs.
        if (activity == null || offer == null || activity.isFinishing() || activity.isDestroyed()
                || isShowing()) {
            return;
        }
        new UsageResetSheet(activity, offer, onReset).open();
    }

    private void open() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = UiKit.sheetContent(activity,
                activity.getString(R.string.discount_product_reset),
                offer.tierName.isEmpty() ? null : offer.tierName);

        TextView message = CatViews.text(activity,
                activity.getString(R.string.reset_card_prompt_message), 14, R.color.text_secondary, false);
        message.setLineSpacing(0, 1.3f);
        panel.addView(message, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout priceBox = CatViews.row(activity);
        priceBox.setPadding(dp(16), dp(12), dp(16), dp(12));
        priceBox.setBackground(CatViews.round(activity, activity.getColor(R.color.brand_green_soft), 16,
                activity.getColor(R.color.chip_stroke), 1));
        RechargeDiscount discount = RechargeDiscount.current(RechargeDiscount.RESET);
        priceBox.addView(CatViews.text(activity, discount.enabled
                        ? activity.getString(R.string.discount_applied, discount.label)
                        : activity.getString(R.string.shop_fish_amount_label), 13,
                discount.enabled ? R.color.brand_green_deep : R.color.text_secondary, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        priceBox.addView(CatViews.text(activity, "¥" + offer.price, 24, R.color.brand_green_deep, true));
        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-1, -2);
        priceParams.topMargin = dp(14);
        panel.addView(priceBox, priceParams);

        String[] labels = {activity.getString(R.string.plan_method_wechat),
                activity.getString(R.string.plan_method_alipay)};
        for (int i = 0; i < methods.length; i++) {
            LinearLayout row = CatViews.methodRow(activity, labels[i]);
            String key = methods[i];
            row.setOnClickListener(v -> {
                // The method is fixed once a request is running or an order exists, because the
                // order was created with that method.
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

        pay = UiKit.primaryButton(activity, activity.getString(R.string.reset_card_buy, offer.price));
        pay.setOnClickListener(v -> {
            // While an order is pending, the same button rechecks it and restarts the 90 second
            // window.
            if (orderNo.isEmpty()) createOrder();
            else startPolling();
        });
        LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(-1, dp(48));
        payParams.topMargin = dp(16);
        panel.addView(pay, payParams);

        dialog.setContentView(panel);
        // Dropping queued polls on dismiss ends the chain, and replies already in flight are
        // rejected by alive().
        dialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
        UiKit.prepareSheet(dialog);
        // Set before show(), so isShowing already sees this dialog when it appears.
        showing = new WeakReference<>(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private void styleMethods() {
        for (int i = 0; i < methods.length; i++) {
            CatViews.styleMethod(activity, methodRows[i], methods[i].equals(method));
        }
    }

    private void createOrder() {
        String token = AuthSession.getSessionToken(activity);
        // Without a session token nothing is sent and the sheet stays as it is.
        if (busy || token.isEmpty()) return;
        busy = true;
        pay.setAlpha(0.6f);
        showStatus(activity.getString(R.string.chat_pass_paying));
        ResetCardApi.createOrder(token, method, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // busy and the button alpha are restored before the alive check, so they are reset
                // even if the sheet is gone.
                busy = false;
                pay.setAlpha(1f);
                if (!alive()) return;
                JSONObject order = response.optJSONObject("data");
                String url = order == null ? "" : order.optString("pay_url");
                // An empty link leaves orderNo empty, so the next tap creates a new order.
                if (url.isEmpty()) {
                    showStatus(activity.getString(R.string.plan_result_bad_link));
                    return;
                }
                // A stored order number switches the button into recheck mode from here on.
                orderNo = order.optString("order_no");
                pay.setText("我已完成支付");
                showStatus(activity.getString(R.string.chat_pass_checking));
                try {
                    // If no app can open the link, the error text or a fallback is shown and
                    // polling does not start, although the button can still recheck the order.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception error) {
                    showStatus(error.getMessage() == null
                            ? activity.getString(R.string.plan_result_no_app) : error.getMessage());
                    return;
                }
                // Polling starts right after handing off to the payment app.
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
        // Bumping the generation and clearing the handler together cancel any earlier chain,
        // covering both queued polls and replies still in flight.
        pollGeneration++;
        handler.removeCallbacksAndMessages(null);
        showStatus(activity.getString(R.string.chat_pass_checking));
        poll();
    }

    private void poll() {
        String token = AuthSession.getSessionToken(activity);
        String current = orderNo;
        // Captured now so the reply can be compared against the state at request time.
        int generation = pollGeneration;
        if (current.isEmpty() || token.isEmpty()) return;
        ResetCardApi.orderStatus(token, current, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // A reply counts only if the sheet is open and neither the order nor the polling
                // run has changed since the request.
                if (!alive() || !current.equals(orderNo) || generation != pollGeneration) return;
                JSONObject order = response.optJSONObject("data");
                String state = order == null ? "" : order.optString("status");
                if ("paid".equals(state)) {
                    // Clearing orderNo before dismissing makes any other pending reply fail its
                    // order check.
                    orderNo = "";
                    dialog.dismiss();
                    UiKit.toast(activity, activity.getString(R.string.usage_reset_card), true);
                    if (onReset != null) onReset.run();
                    return;
                }
                if ("closed".equals(state)) {
                    // A closed order restores the buy label and empties orderNo, so the next tap
                    // creates a fresh order.
                    orderNo = "";
                    pay.setText(activity.getString(R.string.reset_card_buy, offer.price));
                    showStatus(activity.getString(R.string.chat_pass_order_closed));
                    return;
                }
                // Any other status, including a missing data object, is treated as still pending.
                continuePolling();
            }

            @Override public void onFailure(String message) {
                // A network failure keeps polling within the same time limit instead of ending it.
                if (alive() && current.equals(orderNo) && generation == pollGeneration) continuePolling();
            }
        });
    }

    private void continuePolling() {
        // Example: a reply at start + 88 s schedules one more poll 2 s later; a reply after 90 s
        // shows the pending message and stops, and the button can recheck.
        if (System.currentTimeMillis() - pollingStartedAt < POLL_TIMEOUT_MS) {
            handler.postDelayed(this::poll, POLL_INTERVAL_MS);
        } else {
            showStatus(activity.getString(R.string.chat_pass_pending));
        }
    }

    private void showStatus(String text) {
        status.setText(text);
        // Null or empty text hides the status line instead of leaving a blank gap.
        status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean alive() {
        // Every callback checks this, because a response may arrive after the sheet or the
        // activity has gone.
        return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed();
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }
}
