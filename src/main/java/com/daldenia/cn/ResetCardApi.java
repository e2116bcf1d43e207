/*
 * Reads the reset card offer from a server response, applying the current "reset" discount to its
 * price. It also posts order creation and order status requests through AuthApi, with replies
 * going to the caller's callback.
 */
package com.daldenia.cn;

import org.json.JSONObject;

/** 重置卡订单接口。 */
final class ResetCardApi {
    private ResetCardApi() {
    }

    static final class Offer {
        final String tier;
        final String tierName;
        final String price;

        private Offer(String tier, String tierName, String price) {
            this.tier = tier;
            this.tierName = tierName;
            this.price = price;
        }

        static Offer parse(JSONObject body) {
            // Returns null for a null body, a missing reset_card object or a blank price, meaning
            // no offer.
            if (body == null) return null;
            JSONObject card = body.optJSONObject("reset_card");
            if (card == null) return null;
            String base = card.optString("price", "").trim();
            if (base.isEmpty()) return null;
            RechargeDiscount discount = RechargeDiscount.current("reset");
            // 折扣只改价格。
            String price = discount.enabled ? discount.amount(base) : base;
            return new Offer(card.optString("tier", ""), card.optString("tier_name", ""), price);
        }
    }

    /**
     * Sends the session token and chosen payment method.
     */
    static void createOrder(String sessionToken, String paymentMethod, AuthApi.Callback callback) {
        AuthApi.post("reset_create_order.php", AuthApi.payload(
                "session_token", sessionToken,
                "payment_method", paymentMethod), callback);
    }

    /**
     * Queries one order by its number.
     */
    static void orderStatus(String sessionToken, String orderNo, AuthApi.Callback callback) {
        AuthApi.post("reset_order_status.php", AuthApi.payload(
                "session_token", sessionToken,
                "order_no", orderNo), callback);
    }
}
