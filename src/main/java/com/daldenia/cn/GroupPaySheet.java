/*
 * Shows a bottom-sheet dialog for paying a group-buy order. The user picks WeChat or Alipay, and
 * the pay button asks the caller's Request to create an order, then opens the returned payment
 * link in another app. Once an order exists, a main-looper handler polls its status every 3
 * seconds for up to 10 minutes, and the button becomes a manual status check. A per-sheet State
 * carries the order number, the group code, the start time and the flags across callbacks and
 * polls, and also tags the posted polls so they can be cancelled.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class GroupPaySheet {
    /**
     * Poll runnables are posted with their State as token, so removeCallbacksAndMessages(state)
     * cancels only that sheet's polls.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final long POLL_MS = 3000;
    /**
     * 600000 ms is 10 minutes from order creation; the limit is checked before posting, so the
     * last poll can fire up to about 3 seconds later.
     */
    private static final long POLL_LIMIT_MS = 600000;

    private GroupPaySheet() {
    }

    /**
     * The method is "wxpay" or "alipay"; a successful reply must hold data.pay_url and
     * data.order_no, with data.code optional.
     */
    interface Request {
        void send(String token, String method, AuthApi.Callback callback);
    }

    interface Done {
        void onPaid(String groupCode);
    }

    static void show(Activity activity, CharSequence title, View extra, String fullAmount, Request request,
            Done done) {
        // Nothing is shown for an activity that is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        RechargeDiscount discount = RechargeDiscount.current("group_buy");
        // The amount only feeds the button labels; the Request receives no amount.
        String amount = discount.enabled ? discount.amount(fullAmount) : fullAmount;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity, title);
        if (extra != null) content.addView(extra, CatViews.params(activity, -1, -2, 0, 4, 0, 0));
        // One-element array so the click lambdas can change the selected method, which starts as
        // "wxpay".
        String[] method = {"wxpay"};
        LinearLayout weChat = CatViews.methodRow(activity, UiText.s(R.string.group_pay_wechat));
        LinearLayout alipay = CatViews.methodRow(activity, UiText.s(R.string.group_pay_alipay));
        Runnable style = () -> {
            CatViews.styleMethod(activity, weChat, "wxpay".equals(method[0]));
            CatViews.styleMethod(activity, alipay, "alipay".equals(method[0]));
        };
        weChat.setOnClickListener(view -> { method[0] = "wxpay"; style.run(); });
        alipay.setOnClickListener(view -> { method[0] = "alipay"; style.run(); });
        style.run();
        content.addView(weChat, CatViews.params(activity, -1, CatViews.dp(activity, 46), 0, 14, 0, 0));
        content.addView(alipay, CatViews.params(activity, -1, CatViews.dp(activity, 46), 0, 8, 0, 0));
        TextView pay = UiKit.primaryButton(activity,
                UiText.f(R.string.group_pay_amount, amount));
        content.addView(pay, CatViews.params(activity, -1, CatViews.dp(activity, 46), 0, 16, 0, 0));
        TextView hint = CatViews.text(activity, activity.getString(R.string.group_pay_full_then_done), 12,
                R.color.text_secondary, false);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint, CatViews.params(activity, -1, -2, 0, 8, 0, 0));
        State state = new State();
        Runnable send = () -> {
            // Stops a second order from being created while one exists, and stops sends after
            // dismissal.
            if (state.stopped || !dialog.isShowing() || !state.orderNo.isEmpty()) return;
            String token = AuthSession.getSessionToken(activity);
            if (token.isEmpty()) return;
            // Disabled while the create request is pending so a double tap cannot send two orders.
            pay.setEnabled(false);
            pay.setText(activity.getString(R.string.group_pay_creating_order));
            request.send(token, method[0], new AuthApi.Callback() {
                @Override public void onSuccess(JSONObject json) {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    pay.setEnabled(true);
                    JSONObject data = json.optJSONObject("data");
                    String url = data == null ? "" : data.optString("pay_url", "");
                    state.orderNo = data == null ? "" : data.optString("order_no", "");
                    state.code = data == null ? "" : data.optString("code", "");
                    // Both the link and the order number are required; orderNo is reset so the
                    // next tap creates a fresh order instead of checking a broken one.
                    if (url.isEmpty() || state.orderNo.isEmpty()) {
                        state.orderNo = "";
                        pay.setText(activity.getString(R.string.group_pay_amount, amount));
                        UiKit.toast(activity, activity.getString(R.string.group_pay_no_link), false);
                        return;
                    }
                    // Uses uptimeMillis, the same clock as postAtTime, to measure the 10-minute
                    // poll window.
                    state.startedAt = SystemClock.uptimeMillis();
                    pay.setText(activity.getString(R.string.group_pay_check_result));
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception exception) {
                        // Even when no app opens the link, polling still starts and the button
                        // still checks the order.
                        UiKit.toast(activity, activity.getString(R.string.group_pay_no_app), false);
                    }
                    schedule(activity, dialog, state, done);
                }

                @Override public void onFailure(String message) {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    pay.setEnabled(true);
                    pay.setText(activity.getString(R.string.group_pay_amount, amount));
                    UiKit.toast(activity, message, false);
                }
            });
        };
        // Once an order exists the button checks its status instead of creating a new one.
        pay.setOnClickListener(view -> {
            if (!state.orderNo.isEmpty()) { check(activity, dialog, state, done, true); return; }
            // Without a session token the tap does nothing and the button stays enabled.
            if (AuthSession.getSessionToken(activity).isEmpty()) return;
            send.run();
        });
        dialog.setContentView(content);
        UiKit.prepareSheet(dialog);
        // Any dismissal stops the polling: pending polls are removed, and a check already in
        // flight sees stopped and ignores its reply.
        dialog.setOnDismissListener(value -> { state.stopped = true; HANDLER.removeCallbacksAndMessages(state); });
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private static void schedule(Activity activity, Dialog dialog, State state, Done done) {
        // Example: with startedAt 1000, a call at uptime 601500 gives 600500, which exceeds the
        // limit, so no further poll is queued.
        if (state.stopped || SystemClock.uptimeMillis() - state.startedAt > POLL_LIMIT_MS) return;
        HANDLER.postAtTime(() -> {
            if (state.stopped || !dialog.isShowing()
                    || activity.isFinishing() || activity.isDestroyed()) return;
            check(activity, dialog, state, done, false);
            // The next poll is queued as soon as this one fires, not when its reply arrives, so a
            // slow reply can overlap the next tick; the checking flag makes that tick return
            // early.
            schedule(activity, dialog, state, done);
        }, state, SystemClock.uptimeMillis() + POLL_MS);
    }

    /**
     * manual is true only for button taps, so only those report a pending status or a failure.
     */
    private static void check(Activity activity, Dialog dialog, State state, Done done, boolean manual) {
        // Allows at most one status request in flight per sheet.
        if (state.checking || state.stopped || state.orderNo.isEmpty()) return;
        String token = AuthSession.getSessionToken(activity);
        if (token.isEmpty()) return;
        state.checking = true;
        JSONObject payload = GroupBuyApi.payload(token, "order_status");
        try { payload.put("order_no", state.orderNo); } catch (Exception ignored) {}
        GroupBuyApi.call(payload, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject json) {
                state.checking = false;
                if (state.stopped || activity.isFinishing() || activity.isDestroyed()) return;
                JSONObject data = json.optJSONObject("data");
                String status = data == null ? "" : data.optString("status", "");
                if ("paid".equals(status)) {
                    state.stopped = true;
                    HANDLER.removeCallbacksAndMessages(state);
                    if (dialog.isShowing()) dialog.dismiss();
                    // Prefers the code in the status reply and falls back to the code from order
                    // creation.
                    String groupCode = data.optString("code", state.code);
                    if (done != null) done.onPaid(groupCode);
                } else if ("closed".equals(status)) {
                    state.stopped = true;
                    UiKit.toast(activity, activity.getString(R.string.group_pay_order_closed), false);
                    // Dismissing fires the dismiss listener, which clears any queued polls.
                    if (dialog.isShowing()) dialog.dismiss();
                } else if (manual) {
                    UiKit.toast(activity, activity.getString(R.string.group_pay_result_pending), false);
                }
            }

            @Override public void onFailure(String message) {
                // checking is cleared first so a failed request does not block later checks;
                // automatic poll failures stay silent.
                state.checking = false;
                if (manual && !activity.isFinishing() && !activity.isDestroyed())
                    UiKit.toast(activity, message, false);
            }
        });
    }

    static final class State {
        String orderNo = "";
        String code = "";
        long startedAt;
        boolean checking;
        boolean stopped;

        private State() {
        }
    }
}
