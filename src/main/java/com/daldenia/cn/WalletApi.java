/*
 * Thin wrappers that post the session token plus operation parameters to wallet endpoints through
 * AuthApi.post and pass the reply to the callback: overview, recharge creation, daily check-in and
 * recharge order status. No state is kept here.
 */
package com.daldenia.cn;

public final class WalletApi {
    private WalletApi() {
    }

    public static void overview(String sessionToken, AuthApi.Callback callback) {
        AuthApi.post("wallet_overview.php", AuthApi.payload("session_token", sessionToken), callback);
    }

    public static void createRecharge(
            String sessionToken,
            String packageId,
            String customAmount,
            String paymentMethod,
            AuthApi.Callback callback
    ) {
        // Passes both a package id and a custom amount, so choosing between them happens on the
        // server.
        AuthApi.post("create_recharge.php", AuthApi.payload(
                "session_token", sessionToken,
                "package_id", packageId,
                "custom_amount", customAmount,
                "payment_method", paymentMethod
        ), callback);
    }

    public static void checkin(String sessionToken, String action, AuthApi.Callback callback) {
        AuthApi.post("daily_checkin.php", AuthApi.payload(
                "session_token", sessionToken,
                "action", action
        ), callback);
    }

    public static void rechargeStatus(String sessionToken, String orderNo, AuthApi.Callback callback) {
        AuthApi.post("recharge_status.php", AuthApi.payload(
                "session_token", sessionToken,
                "order_no", orderNo
        ), callback);
    }
}
