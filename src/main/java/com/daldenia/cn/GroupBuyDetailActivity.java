/*
 * Shows the live detail page of one group buy, identified by the code extra. onCreate builds a
 * fixed layout (nav bar, scrolling body with a centred spinner, hidden bottom action row) and
 * calls load, which sends a "detail" request. A response whose join count and status differ from
 * the last one goes to render. render rebuilds the summary card and, for groups not yet opened, a
 * QR card image plus save, share and copy actions; an unchanged response only resets the
 * countdown. tick runs once a second on the main-looper handler, counts remaining down and calls
 * load again at zero or after 15 ticks, so an open group is polled roughly every 15 seconds. A
 * failed request shows a toast and closes the page, and onDestroy clears any pending tick.
 */
package com.daldenia.cn;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupBuyDetailActivity extends AppCompatActivity {
    /**
     * Names the intent extra that carries the group code, and is reused as the field name for that
     * code in the detail request payload.
     */
    static final String EXTRA_CODE = "code";

    /**
     * Every tick is posted through this one handler, so removeCallbacksAndMessages(null) cancels
     * the whole countdown chain at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String code;
    /**
     * Latest group object from the server; it stays null until the first response that has a
     * group, and tick does nothing while it is null.
     */
    private JSONObject group;
    /**
     * QR card bitmap from the most recent render of a group that has not opened; the save action
     * writes this bitmap.
     */
    private Bitmap card;
    private ProgressBar spinner;
    private LinearLayout body;
    private LinearLayout actions;
    private TextView countdownView;
    /**
     * Seconds left, reset from remaining_seconds on each accepted response and lowered by one on
     * each tick.
     */
    private long remaining;
    /**
     * Ticks since the last response; reaching 15 forces a reload even when the countdown has not
     * ended.
     */
    private int refreshTicks;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // May be null when the extra is absent; load then closes the page without sending a
        // request.
        code = getIntent().getStringExtra(EXTRA_CODE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        column.addView(UiKit.navBar(this, UiText.s(R.string.group_buy_detail_title), v -> finish(), null),
                new LinearLayout.LayoutParams(-1, CatViews.dp(this, 56)));
        FrameLayout content = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 2), CatViews.dp(this, 18), CatViews.dp(this, 20));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        spinner = new ProgressBar(this);
        spinner.getIndeterminateDrawable().setTint(getColor(R.color.brand_green));
        FrameLayout.LayoutParams progress = new FrameLayout.LayoutParams(CatViews.dp(this, 36), CatViews.dp(this, 36), Gravity.CENTER_HORIZONTAL);
        progress.topMargin = CatViews.dp(this, 120);
        content.addView(spinner, progress);
        // Zero height with weight 1 lets the content take all the space between the nav bar and
        // the action row.
        column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        actions = CatViews.row(this);
        actions.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 10), CatViews.dp(this, 18), CatViews.dp(this, 16));
        // Stays hidden until render shows a group that has not opened yet.
        actions.setVisibility(View.GONE);
        column.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        UiKit.applyPageChrome(this);
        load();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending tick from calling load after the page is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void load() {
        if (code == null || code.isEmpty()) {
            finish();
            return;
        }
        JSONObject payload = GroupBuyApi.payload(AuthSession.getSessionToken(this), "detail");
        // If the put throws, the exception is swallowed and the request goes out without the code.
        try {
            payload.put(EXTRA_CODE, code);
        } catch (Exception ignored) {
        }
        GroupBuyApi.call(payload, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response can arrive after the user has left, so it is dropped instead of
                // touching views.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                JSONObject next = data == null ? null : data.optJSONObject("group");
                // Without a data.group object, nothing is rendered and no tick is posted. Polling
                // stops there, and on the first load the spinner keeps showing.
                if (next != null) {
                    // Same status and join count: only restart the countdown
                    // instead of rebuilding the page. Any change renders fresh.
                    if (group != null
                            && next.optInt("joined") == group.optInt("joined")
                            && next.optString("status").equals(group.optString("status"))) {
                        group = next;
                        remaining = next.optLong("remaining_seconds");
                        refreshTicks = 0;
                        // Clearing before posting keeps only one tick chain running. Without it, a
                        // tick still pending would double the countdown speed.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(() -> tick(), 1000);
                        return;
                    }
                    group = next;
                    render();
                }
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Records the group-buy feature as disabled through FeatureFlags before the toast
                // and finish.
                if (GroupBuyApi.disabled(message)) {
                    FeatureFlags.markDisabled(GroupBuyDetailActivity.this, FeatureFlags.GROUP_BUY);
                }
                UiKit.toast(GroupBuyDetailActivity.this, message, false);
                finish();
            }
        });
    }

    private void render() {
        // render can run while a tick is queued; clearing first means only the tick posted at the
        // end of this method survives.
        handler.removeCallbacksAndMessages(null);
        spinner.setVisibility(View.GONE);
        body.removeAllViews();
        // Only the status "success" counts as opened; any other status, including a missing one,
        // is shown as ongoing.
        boolean opened = "success".equals(group.optString("status"));
        int size = group.optInt("size");
        int joined = group.optInt("joined");
        remaining = group.optLong("remaining_seconds");
        body.addView(summaryCard(opened, size, joined), new LinearLayout.LayoutParams(-1, -2));
        if (opened) {
            actions.setVisibility(View.GONE);
            // A success_reason of "timeout" selects the done-opened text; any other reason selects
            // the full-opened text.
            String copy = "timeout".equals(group.optString("success_reason"))
                    ? UiText.f(R.string.group_buy_detail_done_opened, group.optString("plan_name"))
                    : UiText.f(R.string.group_buy_detail_full_opened, group.optString("plan_name"));
            TextView done = CatViews.text(this, copy, 14, R.color.text_secondary, false);
            done.setGravity(Gravity.CENTER);
            done.setLineSpacing(0, 1.2f);
            body.addView(done, CatViews.params(this, -1, -2, 8, 28, 8, 0));
        } else {
            // The card is rendered again on every render, so a later save uses the current join
            // state.
            card = CatQrCards.renderGroup(this, group);
            ImageView preview = new ImageView(this);
            preview.setAdjustViewBounds(true);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImageBitmap(card);
            preview.setContentDescription(getString(R.string.group_buy_detail_qr));
            // Caps the width at 248dp without scaling past the bitmap's own width, then keeps the
            // aspect ratio. For example, a 1000x1500 card on a screen where 248dp is 744px gives
            // width 744 and height round(1500*744/1000) = 1116.
            int width = Math.min(CatViews.dp(this, 248), card.getWidth());
            int height = Math.round((float) card.getHeight() * width / card.getWidth());
            LinearLayout.LayoutParams image = new LinearLayout.LayoutParams(width, height);
            image.gravity = Gravity.CENTER_HORIZONTAL;
            image.topMargin = CatViews.dp(this, 16);
            body.addView(preview, image);
            renderActions();
        }
        // Starts the rebuilt body transparent and fades it in over 150 ms.
        body.setAlpha(0);
        body.animate().alpha(1).setDuration(150).start();
        refreshTicks = 0;
        // Opened groups get no tick, so they are neither counted down nor polled again.
        if (!opened) {
            handler.postDelayed(this::tick, 1000);
        }
    }

    private View summaryCard(boolean opened, int size, int joined) {
        LinearLayout card = UiKit.groupCard(this);
        card.setPadding(CatViews.dp(this, 16), CatViews.dp(this, 14), CatViews.dp(this, 16), CatViews.dp(this, 14));
        LinearLayout top = CatViews.row(this);
        TextView title = CatViews.text(this,
                UiText.f(R.string.group_buy_title_format, group.optString("plan_name"), size),
                16, R.color.text_primary, true);
        top.addView(title);
        TextView price = pill(UiText.f(R.string.group_buy_price_each, group.optString("price")),
                getColor(R.color.brand_green_soft), getColor(R.color.brand_green_deep));
        top.addView(price, CatViews.params(this, -2, -2, 8, 0, 0, 0));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView status = opened
                ? pill(getString(R.string.group_buy_detail_done), getColor(R.color.brand_green_soft), getColor(R.color.brand_green_deep))
                : pill(getString(R.string.group_buy_detail_ongoing), getColor(R.color.mascot_card_surface), getColor(R.color.text_primary));
        top.addView(status);
        card.addView(top);

        LinearLayout seen = CatViews.row(this);
        JSONArray members = group.optJSONArray("members");
        // Draws one avatar per seat in size. Members beyond size are ignored, seats without a
        // member become dashed empty discs, and a size of 0 or less draws none.
        for (int i = 0; i < size; i++) {
            JSONObject member = members == null ? null : members.optJSONObject(i);
            View avatar;
            if (member == null) {
                // Empty seat: plain disc with a dashed outline.
                GradientDrawable image = new GradientDrawable();
                image.setShape(GradientDrawable.OVAL);
                image.setColor(getColor(R.color.card_surface));
                image.setStroke(Math.max(1, CatViews.dp(this, 1.5f)), getColor(R.color.text_hint),
                        CatViews.dp(this, 3f), CatViews.dp(this, 2f));
                avatar = new View(this);
                avatar.setBackground(image);
            } else {
                avatar = CatViews.letterAvatar(this, member.optString("name"), 30);
                GradientDrawable image = new GradientDrawable();
                image.setShape(GradientDrawable.OVAL);
                // The colour index comes from the hash of the name's first character, or of the
                // fallback string when the name key is absent, taken as an absolute value modulo
                // the palette size. For example, "Mia" gives "M", hash 77, so the index is 77 %
                // AVATAR_COLORS.length. An empty name hashes "" to 0 and uses index 0.
                image.setColor(CatViews.AVATAR_COLORS[
                        Math.abs(member.optString("name", UiText.s(R.string.qr_card_cat)).substring(0,
                                Math.min(1, member.optString("name", UiText.s(R.string.qr_card_cat)).length())).hashCode())
                                % CatViews.AVATAR_COLORS.length]);
                image.setStroke(CatViews.dp(this, 2), getColor(R.color.card_surface));
                avatar.setBackground(image);
            }
            LinearLayout.LayoutParams params = CatViews.params(this, CatViews.dp(this, 30), CatViews.dp(this, 30),
                    i == 0 ? 0 : -6, 0, 0, 0);
            seen.addView(avatar, params);
        }
        // Clamped at 0 so an over-full group never shows a negative number of missing seats.
        int missing = Math.max(0, size - joined);
        String progressText = opened
                ? UiText.f(R.string.group_buy_detail_all_opened, joined)
                : UiText.f(R.string.group_buy_detail_missing, missing);
        seen.addView(CatViews.text(this, progressText, 13, R.color.text_secondary, false),
                CatViews.params(this, -2, -2, 10, 0, 0, 0));
        card.addView(seen, CatViews.params(this, -1, -2, 0, 12, 0, 0));

        LinearLayout progressRow = CatViews.row(this);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Both values are scaled by 100, and max is at least 100, so a size of 0 never sets max to
        // 0. For example, size 3 and joined 2 give max 300 and a target of 200. joined is clamped
        // to size so the bar never passes full.
        progress.setMax(Math.max(1, size) * 100);
        int target = Math.min(size, joined) * 100;
        // When DataMotion.on allows motion, the bar animates from 0 to the target over 350 ms;
        // otherwise it jumps straight to the target.
        if (DataMotion.on(progress)) {
            ObjectAnimator bar = ObjectAnimator.ofInt(progress, "progress", 0, target);
            bar.setDuration(350);
            bar.setInterpolator(new DecelerateInterpolator());
            bar.start();
        } else {
            progress.setProgress(target);
        }
        progress.setProgressTintList(ColorStateList.valueOf(getColor(R.color.brand_green)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(getColor(R.color.line_soft)));
        progressRow.addView(progress, new LinearLayout.LayoutParams(0, CatViews.dp(this, 6), 1));
        // Replaced on every render; tick always writes to the current view.
        countdownView = CatViews.text(this,
                opened ? getString(R.string.group_buy_detail_opened)
                        : UiText.f(R.string.group_buy_detail_ends_in, CatViews.countdown(remaining)),
                12, R.color.text_secondary, false);
        progressRow.addView(countdownView, CatViews.params(this, -2, -2, 10, 0, 0, 0));
        card.addView(progressRow, CatViews.params(this, -1, -2, 0, 12, 0, 0));
        return card;
    }

    private TextView pill(String value, int background, int foreground) {
        TextView view = CatViews.text(this, value, 12, R.color.text_primary, false);
        view.setTextColor(foreground);
        view.setPadding(CatViews.dp(this, 9), CatViews.dp(this, 2), CatViews.dp(this, 9), CatViews.dp(this, 2));
        view.setBackground(CatViews.round(this, background, 12, 0, 0));
        return view;
    }

    private void renderActions() {
        // render can run many times, so old buttons are removed before new ones are added.
        actions.removeAllViews();
        actions.setVisibility(View.VISIBLE);
        View save = action(R.drawable.ic_save_cat_generated, UiText.s(R.string.group_buy_detail_save_album), true, view -> {
            // Saves only when a card bitmap exists, naming the image from the group code.
            if (card != null) {
                CatQrCards.saveBitmap(this, card, UiText.f(R.string.group_buy_detail_image_name, code));
            }
        });
        actions.addView(save, new LinearLayout.LayoutParams(0, CatViews.dp(this, 58), 1));
        actions.addView(action(R.drawable.ic_share_cat_generated, UiText.s(R.string.group_invite_share_link), false,
                view -> {
                    // Reads group at click time, so the shared text reflects the latest poll,
                    // including updates that skipped render.
                    String text = UiText.f(R.string.group_buy_detail_share_text,
                            group.optString("plan_name"), group.optInt("size"), group.optString("price"),
                            group.optString("share_url"));
                    CatQrCards.shareText(this, text);
                }), params());
        actions.addView(action(R.drawable.ic_copy_cat_generated, UiText.s(R.string.group_buy_detail_copy_code), false,
                view -> {
                    // Copies the group's share_url as plain text. The confirmation toast shows
                    // even when no clipboard service is returned.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                UiText.s(R.string.group_buy_detail_share_title), group.optString("share_url")));
                    }
                    UiKit.toast(this, getString(R.string.group_buy_detail_link_copied), true);
                }), params());
    }

    /**
     * Gives the save button's height and weight plus a start margin, which spaces out the buttons
     * after the first.
     */
    private LinearLayout.LayoutParams params() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, CatViews.dp(this, 58), 1);
        params.setMarginStart(CatViews.dp(this, 8));
        return params;
    }

    /**
     * Builds an icon-over-label tile. Primary tiles are green with white content; the others use
     * the card surface with a thin outline and deep-green content.
     */
    private View action(int iconId, String label, boolean primary, View.OnClickListener listener) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setBackground(primary
                ? CatViews.round(this, getColor(R.color.brand_green), 16, 0, 0)
                : CatViews.round(this, getColor(R.color.card_surface), 16, getColor(R.color.line_soft), 1));
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconId);
        icon.setColorFilter(primary ? 0xFFFFFFFF : getColor(R.color.brand_green_deep));
        item.addView(icon, new LinearLayout.LayoutParams(CatViews.dp(this, 20), CatViews.dp(this, 20)));
        TextView text = CatViews.text(this, label, 12, R.color.text_primary, primary);
        text.setTextColor(primary ? 0xFFFFFFFF : getColor(R.color.brand_green_deep));
        item.addView(text, CatViews.params(this, -2, -2, 0, 3, 0, 0));
        item.setOnClickListener(listener);
        UiKit.pressFeedback(item);
        return item;
    }

    private void tick() {
        // Stops the chain once the page is closing or before any group has loaded.
        if (isFinishing() || isDestroyed() || group == null) {
            return;
        }
        // Clamped so the countdown shows zero rather than negative time.
        remaining = Math.max(0, remaining - 1);
        if (countdownView != null) {
            countdownView.setText(getString(R.string.group_buy_detail_ends_in, CatViews.countdown(remaining)));
        }
        refreshTicks++;
        // Reloads when time runs out or every 15 ticks. For example, with 100 seconds left, the
        // 15th tick reloads at 85; with 3 left, the third tick reloads at 0.
        if (remaining == 0 || refreshTicks >= 15) {
            // No tick is posted here; the next one comes from the response handler, so only one
            // request is in flight from this loop at a time.
            load();
        } else {
            handler.postDelayed(this::tick, 1000);
        }
    }
}
