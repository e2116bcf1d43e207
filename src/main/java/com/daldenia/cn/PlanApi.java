/*
 * Static helpers for the plan and payment endpoints: each request sends the session token through
 * AuthApi.post and hands the reply to the caller's callback. The other helpers read plan JSON
 * returned by the server.
 */
package com.daldenia.cn;

import org.json.JSONObject;

public final class PlanApi {
    private PlanApi() {}

    static final String MODE_BUY = "buy";
    static final String MODE_UPGRADE = "upgrade";

    public static void overview(String token, AuthApi.Callback callback) {
        AuthApi.post("plan_overview.php", AuthApi.payload("session_token", token), callback);
    }

    public static void createOrder(String token, String planId, String method, AuthApi.Callback callback) {
        // With no mode given, the order is placed as a plain purchase.
        createOrder(token, planId, method, MODE_BUY, callback);
    }

    public static void createOrder(String token, String planId, String method, String mode, AuthApi.Callback callback) {
        AuthApi.post("plan_create_order.php", AuthApi.payload(
                "session_token", token, "plan_id", planId, "payment_method", method, "mode", mode), callback);
    }

    public static void upgradeQuote(String token, AuthApi.Callback callback) {
        AuthApi.post("plan_upgrade_quote.php", AuthApi.payload("session_token", token), callback);
    }

    /** Expired plans cannot be upgraded; otherwise the server's flag decides, falling back to "not pro5x". */
    static boolean canUpgrade(JSONObject plan) {
        if (plan == null) return false;
        long expires = plan.optLong("expires_ts", 0);
        // expires_ts is in seconds and is converted to milliseconds for the check; a value of 0 or
        // a missing value skips it.
        if (expires > 0 && expires * 1000 <= System.currentTimeMillis()) return false;
        if (plan.has("can_upgrade")) return plan.optBoolean("can_upgrade", false);
        return !"pro5x".equals(plan.optString("plan_id"));
    }

    public static void orderStatus(String token, String orderNo, AuthApi.Callback callback) {
        AuthApi.post("plan_order_status.php", AuthApi.payload(
                "session_token", token, "order_no", orderNo), callback);
    }

    static JSONObject activePlan(JSONObject data) {
        if (data == null) return null;
        JSONObject plan = data.optJSONObject("plan");
        // The plan is read from "plan" first, then from "current"; an object without a plan_id
        // counts as no active plan.
        if (plan == null) plan = data.optJSONObject("current");
        if (plan == null || plan.optString("plan_id").isEmpty()) return null;
        return plan;
    }
}
