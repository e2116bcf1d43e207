/*
 * Builds a scrollable shop panel with one voice-time card that is filled in by an asynchronous
 * overview request. onCreate builds the scroll view and body, then calls refresh, and onResume
 * calls refresh again, so each return to the panel rebuilds the card from scratch. Each refresh
 * clears the body, adds a new empty card and records it in timeCard. The request callback fills
 * that card only while it is still the newest card; otherwise the body falls back to the closed
 * state. A staggered entrance animation runs at most once per panel instance.
 */
package com.daldenia.cn;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 商城中的「语音时间」卡片：显示余额、每小时售价，可购买 1 小时，并可进入时长流水页。
 */
final class ShopVoiceCardPanel extends ShopPanel {
    private LinearLayout body;
    private LinearLayout timeCard;
    private boolean entered;

    ShopVoiceCardPanel(ShopActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate() {
        FrameLayout root = new FrameLayout(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(16), dp(16), dp(32));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        refresh();
    }

    @Override
    void onResume() {
        refresh();
    }

    private void refresh() {
        // This must be read before renderTimeCard assigns timeCard, so only the first refresh of
        // this instance sees null.
        boolean firstLoad = timeCard == null;
        body.removeAllViews();
        renderTimeCard();
        finishRender(firstLoad);
    }

    /** 语音通话未开启或拉取失败时，显示“已关闭”空状态。 */
    private void showClosed() {
        // Clearing the body also removes the pending card, while timeCard still points at it; the
        // next refresh replaces it with a new card.
        body.removeAllViews();
        LinearLayout disabled = UiKit.emptyState(activity,
                0, UiText.s(R.string.shop_voice_call_closed), null, null);
        disabled.setBackgroundResource(R.drawable.background_card_group);
        body.addView(disabled, new LinearLayout.LayoutParams(-1, -2));
    }

    private void renderTimeCard() {
        LinearLayout card = UiKit.groupCard(activity);
        // timeCard marks the newest card, so callbacks from earlier refreshes can tell that their
        // card was replaced and drop their result.
        timeCard = card;
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = dp(20);
        body.addView(card, cardParams);
        // overview 同时返回开关与余额：enabled 为 false 或请求失败时显示关闭态。
        // 回调到达时若卡片已被替换或账号已切换，则丢弃结果。
        final String ownerAccount = AppStorage.voiceCallAccount(activity);
        VoiceCallApi.overview(activity, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed() || card != timeCard
                        || !ownerAccount.equals(AppStorage.voiceCallAccount(activity)))
                {
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                if (data == null || !data.optBoolean("enabled", false)) {
                    showClosed();
                    return;
                }
                // Padding is added only once content arrives, so the card stays empty and unpadded
                // while the request is pending.
                card.setPadding(dp(16), dp(16), dp(16), dp(16));
                card.addView(VoiceCardSheet.text(activity, UiText.s(R.string.voice_time_title),
                        17, R.color.text_primary, true));
                String price = VoiceCallApi.hourPrice(data);
                card.addView(statusRow(UiText.s(R.string.voice_time_remaining_label),
                        VoiceCallApi.format(data.optLong("remaining_ms", 0))), Rows.single(activity));
                card.addView(statusRow(UiText.s(R.string.voice_time_price_label),
                        UiText.f(R.string.voice_time_price_value, VoiceCallApi.hourPriceLabel())),
                        Rows.single(activity));
                TextView buy = UiKit.primaryButton(activity,
                        UiText.f(R.string.voice_time_buy_one_hour, VoiceCallApi.hourPriceLabel()));
                LinearLayout.LayoutParams buyParams =
                        new LinearLayout.LayoutParams(-1, dp(46));
                buyParams.topMargin = dp(12);
                card.addView(buy, buyParams);
                // When the purchase sheet reports completion, refresh rebuilds the whole card and
                // requests a fresh balance.
                buy.setOnClickListener(v -> VoiceTimeSheet.show(activity,
                        price, 24, () -> refresh()));
                TextView history = VoiceCardSheet.text(activity,
                        UiText.s(R.string.voice_time_view_detail), 14, R.color.brand_green_deep, true);
                history.setPadding(0, dp(14), 0, dp(4));
                card.addView(history);
                history.setOnClickListener(v -> VoiceTimeLedger.show(activity));
            }
            @Override public void onFailure(String message) {
                // Failure checks only that the card is still current; it does not check the
                // account or whether the activity is finishing.
                if (card == timeCard) showClosed();
            }
        });
    }

    /**
     * The padding from Rows.status is cleared so the rows line up with the card's own 16dp
     * padding.
     */
    private LinearLayout statusRow(String label, String value) {
        LinearLayout row = Rows.status(activity, label, value, null);
        row.setPadding(0, 0, 0, 0);
        return row;
    }

    private void finishRender(boolean firstLoad) {
        // The animation runs only on the first refresh and only when VoiceWaveView allows
        // animations. At that point the body holds just the empty card, because its content
        // arrives later from the callback.
        if (!firstLoad || entered || !VoiceWaveView.animationsEnabled()) return;
        entered = true;
        for (int index = 0; index < body.getChildCount(); index++) {
            View child = body.getChildAt(index);
            child.setAlpha(0f);
            child.setTranslationY(dp(14));
            // The start delay is staggered by 50 ms per child: the child at index 0 starts at
            // once, and the one at index 1 starts after 50 ms.
            child.animate()
                    .alpha(1f).translationY(0f)
                    .setStartDelay(index * 50L)
                    .setDuration(250L)
                    .setInterpolator(new DecelerateInterpolator(1.8f))
                    .start();
        }
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }

}
