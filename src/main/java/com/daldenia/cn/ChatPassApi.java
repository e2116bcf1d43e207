/*
 * Sends chat pass requests to chat_pass.php through AuthApi.post. Every request carries the
 * session token and an action naming the operation, and the reply reaches the caller only through
 * the given callback.
 */
package com.daldenia.cn;

/** 畅聊卡接口：总览（选项、当前卡、可用模型）、下单与订单状态。 */
final class ChatPassApi {
    private ChatPassApi() {
    }

    static void overview(String sessionToken, AuthApi.Callback callback) {
        AuthApi.post("chat_pass.php", AuthApi.payload("session_token", sessionToken,
                "action", "overview"), callback);
    }

    /**
     * The option id and payment method are passed through as given, with no local check.
     */
    static void createOrder(String sessionToken, String optionId, String paymentMethod,
                            AuthApi.Callback callback) {
        AuthApi.post("chat_pass.php", AuthApi.payload("session_token", sessionToken,
                "action", "create_order", "option_id", optionId,
                "payment_method", paymentMethod), callback);
    }

    static void orderStatus(String sessionToken, String orderNo, AuthApi.Callback callback) {
        AuthApi.post("chat_pass.php", AuthApi.payload("session_token", sessionToken,
                "action", "order_status", "order_no", orderNo), callback);
    }
}
