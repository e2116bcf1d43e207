/*
 * Posts the session token to the usage overview endpoint through AuthApi and hands the reply to
 * the caller's callback.
 */
package com.daldenia.cn;

/** 用量总览：额度、已用、重置时间、猫粮余额与当前套餐。 */
final class UsageApi {
    private UsageApi() {
    }

    static void overview(String sessionToken, AuthApi.Callback callback) {
        AuthApi.post("usage_overview.php", AuthApi.payload("session_token", sessionToken), callback);
    }
}
