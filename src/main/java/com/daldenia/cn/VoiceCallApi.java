/*
 * Wraps the voice-call server requests: overview, ledger pages, minute orders and their status. It
 * also keeps the last valid hourly price in a static field that hourPrice updates and
 * hourPriceLabel reads. open checks for a local voice pack, disables the call button and requests
 * the overview. The reply is used only if the activity is still alive and the account and session
 * token are unchanged. It then shows a not-open toast, or a buy-time prompt when no time is left
 * and there is no personal key, or else starts VoiceCallActivity. For a personal key, the start is
 * handed to VoiceKeyLocal.ensure first.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

final class VoiceCallApi {
    static final String DEFAULT_HOUR_PRICE = "6.00";
    /**
     * Process-wide and starts at the default. hourPriceLabel shows whatever hourPrice last stored
     * here, so it should be called after hourPrice(data).
     */
    private static String hourPrice = DEFAULT_HOUR_PRICE;

    private VoiceCallApi() {}

    /** Returns the server's hourly price, or the last valid one when it is missing or malformed. */
    static String hourPrice(JSONObject data) {
        // Null data, a missing key or a blank value all leave the stored price unchanged.
        String value = data == null ? "" : data.optString("hour_price", "").trim();
        if (!value.isEmpty()) {
            try {
                // Only a positive decimal replaces the stored price. "8.50" is stored, "0" or "-1"
                // is ignored, and "abc" throws and is ignored.
                if (new BigDecimal(value).signum() > 0) hourPrice = value;
            } catch (NumberFormatException ignored) {
                // Keep the last valid price rather than advertising a malformed one.
            }
        }
        return hourPrice;
    }

    static String hourPriceLabel() {
        return ShopPlanPanel.formatPrice(hourPrice);
    }

    static void overview(Context context, AuthApi.Callback callback) {
        AuthApi.post("voice_call.php", AuthApi.payload("session_token", AuthSession.getSessionToken(context),
                "action", "overview"), callback);
    }

    /** Loads one page of the ledger, older than the given id. */
    static void ledger(Context context, long beforeId, AuthApi.Callback callback) {
        // beforeId is sent as a decimal string.
        AuthApi.post("voice_call.php", AuthApi.payload("session_token", AuthSession.getSessionToken(context),
                "action", "ledger", "before_id", Long.toString(beforeId)), callback);
    }

    static void createOrder(Context context, String method, int minutes, AuthApi.Callback callback) {
        // The minute count is sent as a string quantity.
        AuthApi.post("voice_call_create_order.php", AuthApi.payload("session_token",
                AuthSession.getSessionToken(context), "payment_method", method,
                "quantity", Integer.toString(minutes)), callback);
    }

    static void orderStatus(Context context, String orderNo, AuthApi.Callback callback) {
        AuthApi.post("voice_call_order_status.php", AuthApi.payload("session_token",
                AuthSession.getSessionToken(context), "order_no", orderNo), callback);
    }

    static String format(long milliseconds) {
        // Negative input is clamped to 0. Example: 125999 ms gives 125 s, shown as "2 分 05 秒".
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.CHINA, "%d 分 %02d 秒", seconds / 60, seconds % 60);
    }

    /** Checks voice pack, service state and remaining time before opening a call. */
    static void open(Activity activity, String characterId) {
        VoicePack pack = VoicePack.read(activity, characterId);
        if (pack == null) { UiKit.toast(activity, activity.getString(
                R.string.voice_call_need_voice_pack), false); return; }
        // These values are captured before the request so the callback can tell whether the
        // account or session changed while the request was in flight.
        boolean personalKey = pack.personal;
        String owner = AppStorage.voiceCallAccount(activity);
        String token = AuthSession.getSessionToken(activity);
        View button = activity.findViewById(R.id.conversationCallButton);
        // The button stays disabled while the overview is pending and is re-enabled in both
        // callbacks.
        if (button != null) button.setEnabled(false);
        overview(activity, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (button != null) button.setEnabled(true);
                // The button is re-enabled before this check, so a stale or dropped reply still
                // unlocks it.
                if (activity.isFinishing() || activity.isDestroyed()
                        || !owner.equals(AppStorage.voiceCallAccount(activity))
                        || !token.equals(AuthSession.getSessionToken(activity))) return;
                JSONObject data = response.optJSONObject("data");
                if (data == null || !data.optBoolean("enabled")) {
                    UiKit.toast(activity, activity.getString(R.string.voice_call_not_open), false);
                    return;
                }
                String price = VoiceCallApi.hourPrice(data);
                // With a personal key the remaining time is not checked. Otherwise a missing
                // remaining_ms counts as 0 and shows the prompt.
                if (!personalKey && data.optLong("remaining_ms") <= 0) {
                    CatBubble.show(activity, "语音通话时间不足",
                            "可在商城购买语音通话时间：1 小时 "
                                    + VoiceCallApi.hourPriceLabel() + " 元。",
                            "购买时间", () -> VoiceTimeSheet.show(activity, price, 24, () -> {}),
                            "稍后", () -> {}, true);
                    return;
                }
                Runnable launch = () -> {
                    // launch checks the activity and account again because, for a personal key, it
                    // is handed to VoiceKeyLocal.ensure instead of run at once.
                    if (activity.isFinishing() || activity.isDestroyed()
                            || !owner.equals(AppStorage.voiceCallAccount(activity))) return;
                    activity.startActivity(new Intent(activity, VoiceCallActivity.class)
                            .putExtra("character_id", characterId));
                };
                if (personalKey) VoiceKeyLocal.ensure(activity, launch);
                else launch.run();
            }

            @Override public void onFailure(String message) {
                if (button != null) button.setEnabled(true);
                // Failures only check isFinishing, not the account or session.
                if (!activity.isFinishing()) UiKit.toast(activity, message, false);
            }
        });
    }
}
