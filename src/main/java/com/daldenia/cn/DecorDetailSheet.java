/*
 * Shows one decoration item in a dialog sheet: a preview strip or a live preview, title and
 * developer, intro text, a metadata line, and action buttons that depend on whether the item is
 * owned and what kind it is. show() builds an instance, and open() creates every view before
 * calling bindTexts, renderPreview, renderActions and loadDetail in that order. loadDetail,
 * buying, removing and restoring replace the item field or flip inMine and then re-render the
 * affected parts. The shop host is told about price, ownership and removal changes. The busy flag
 * keeps buy, equip, theme and restore flows from overlapping, and async callbacks call alive()
 * before touching views.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each instance owns one Dialog built in open(); the constructor is private, so instances come
 * only through show().
 */
final class DecorDetailSheet {
    private final DecorShopHost shop;
    private final AppCompatActivity host;
    /**
     * Replaced, not mutated in place, as answers arrive through merge, withOwned and withPrice;
     * the shop is handed the new instance.
     */
    private DecorItem item;
    /**
     * Whether an owned item is still in the user's collection; starts true, is read from the
     * detail payload, set false after removal and true after restore or purchase.
     */
    private boolean inMine = true;
    private Dialog dialog;
    /**
     * Set through setBusy while a download, purchase or restore runs; the click handlers return
     * early while it is true.
     */
    private boolean busy;
    private boolean detailLoaded;
    /**
     * The view fields below are assigned once in open() before any render method runs; busyText
     * can stay null if the loading row holds no TextView.
     */
    private TextView intro;
    private TextView expand;
    private TextView meta;
    private LinearLayout previewBox;
    private LinearLayout actions;
    private View busyRow;
    private TextView busyText;

    private DecorDetailSheet(DecorShopHost shop, DecorItem item) {
        this.shop = shop;
        this.host = shop.activity();
        this.item = item;
    }

    /**
     * Does nothing for null arguments or an activity already finishing or destroyed, so no dialog
     * is attached to a dead window.
     */
    static void show(DecorShopHost shop, DecorItem item) {
        if (shop == null || item == null) return;
        if (shop.activity().isFinishing() || shop.activity().isDestroyed()) return;
        new DecorDetailSheet(shop, item).open();
    }

    /**
     * Builds the whole view tree first, then shows and lays out the dialog, and only then fills
     * texts and starts loads, so the intro measurement posted in bindTexts sees a real layout.
     */
    private void open() {
        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = UiKit.sheetContent(host, null);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);

        previewBox = new LinearLayout(host);
        previewBox.setOrientation(LinearLayout.VERTICAL);
        // Layout params throughout use -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
        content.addView(previewBox, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout title = new LinearLayout(host);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(host);
        name.setText(item.name);
        name.setTextSize(17);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setTextColor(color(R.color.text_primary));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the name take the space the developer label leaves, so a
        // long name ellipsizes instead of pushing the developer out.
        title.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView developer = new TextView(host);
        developer.setText(host.getString(R.string.decor_developer, item.developer));
        developer.setTextSize(13);
        developer.setTextColor(color(R.color.text_secondary));
        developer.setSingleLine(true);
        LinearLayout.LayoutParams developerParams = new LinearLayout.LayoutParams(-2, -2);
        developerParams.setMarginStart(dp(10));
        title.addView(developer, developerParams);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(14);
        content.addView(title, titleParams);

        intro = new TextView(host);
        intro.setTextSize(15);
        intro.setLineSpacing(0, 1.35f);
        intro.setTextColor(color(R.color.text_primary));
        // This limit of 6 matches the check in bindTexts that decides whether the expand link
        // appears.
        intro.setMaxLines(6);
        intro.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(-1, -2);
        introParams.topMargin = dp(8);
        content.addView(intro, introParams);
        expand = new TextView(host);
        expand.setText(R.string.decor_expand);
        expand.setTextSize(13);
        expand.setTextColor(color(R.color.brand_green_deep));
        expand.setPadding(0, dp(4), dp(12), dp(4));
        expand.setVisibility(View.GONE);
        // Once expanded, maxLines is no longer 6, so later bindTexts calls do not show the link
        // again.
        expand.setOnClickListener(v -> {
            intro.setMaxLines(Integer.MAX_VALUE);
            expand.setVisibility(View.GONE);
        });
        content.addView(expand, new LinearLayout.LayoutParams(-2, -2));

        meta = new TextView(host);
        meta.setTextSize(13);
        meta.setTextColor(color(R.color.text_secondary));
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = dp(8);
        content.addView(meta, metaParams);

        busyRow = UiKit.loadingRow(host, host.getString(R.string.decor_downloading));
        // The loading row's label is found by its first direct TextView child so setBusy can
        // change the text per operation.
        busyText = findText(busyRow);
        busyRow.setVisibility(View.GONE);
        content.addView(busyRow, new LinearLayout.LayoutParams(-1, -2));

        actions = new LinearLayout(host);
        actions.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(14);
        content.addView(actions, actionParams);

        ScrollView scroll = new ScrollView(host);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
        // Texts, preview and actions are first drawn from the item passed in; loadDetail redraws
        // them if fresher data arrives.
        bindTexts();
        renderPreview();
        renderActions();
        loadDetail();
    }

    /**
     * Without a session token no request is made and the sheet keeps showing the item as it was
     * passed in.
     */
    private void loadDetail() {
        String token = AuthSession.getSessionToken(host);
        if (token.isEmpty()) {
            return;
        }
        DecorApi.detail(token, item.id, new AuthApi.DetailedCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The dialog or activity may have gone away while the request ran.
                if (!alive()) return;
                JSONObject data = response.optJSONObject("data");
                // Reads data.item; a missing level yields null rather than an exception.
                JSONObject payload = data == null ? null : data.optJSONObject("item");
                DecorItem detail = DecorItem.fromJson(payload);
                if (detail == null) return;
                // A payload without in_mine is treated as still in the collection.
                inMine = payload.optBoolean("in_mine", true);
                // The shop is notified only when price or ownership differ; other field changes
                // update just this sheet.
                boolean changed = detail.price != item.price || detail.owned != item.owned;
                item = item.merge(detail);
                detailLoaded = true;
                if (changed) {
                    shop.onItemChanged(item);
                }
                bindTexts();
                renderPreview();
                renderActions();
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onFailure(String message, String errorCode, int status) {
                if (!alive()) return;
                // Only a 404 carrying the unavailable code removes the item, and only for
                // non-owners; an owner keeps the sheet open.
                if (status == 404 && DecorApi.ERROR_UNAVAILABLE.equals(errorCode) && !item.owned) {
                    UiKit.toast(host, message, false);
                    shop.onItemRemoved(item.id);
                    dialog.dismiss();
                }
            }
        });
    }

    private void bindTexts() {
        // Whitespace-only intros count as empty, which hides the intro view entirely.
        String text = item.intro.trim();
        intro.setText(text);
        intro.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        // Reset before re-measuring so a stale expand link does not linger after the text changes.
        expand.setVisibility(View.GONE);
        // Posted so it runs after layout, when getLayout() is set; a non-zero ellipsis count on
        // the last visible line means the text was cut at 6 lines.
        intro.post(() -> {
            Layout layout = intro.getLayout();
            if (layout != null && intro.getMaxLines() == 6 && layout.getLineCount() > 0
                    && layout.getEllipsisCount(layout.getLineCount() - 1) > 0) {
                expand.setVisibility(View.VISIBLE);
            }
        });
        // Version and size appear only when present, while the owners count is always added; for
        // example with sales 12345 in a US locale the count formats as 12,345 and the parts are
        // joined with a middle dot.
        List<String> rows = new ArrayList<>();
        if (!item.version.isEmpty()) rows.add(host.getString(R.string.decor_meta_version, item.version));
        if (item.size > 0L) rows.add(Formatter.formatShortFileSize(host, item.size));
        rows.add(host.getString(R.string.decor_meta_owners, NumberFormat.getIntegerInstance().format(item.sales)));
        meta.setText(TextUtils.join(" \u00b7 ", rows));
    }

    private void renderPreview() {
        // Clears old previews, then starts the async live preview, which later clears the box
        // again and replaces these images if a pack loads.
        previewBox.removeAllViews();
        loadLivePreview();
        List<String> urls = new ArrayList<>(item.images);
        // Falls back to the cover image when the item lists no gallery images.
        if (urls.isEmpty() && !item.coverUrl.isEmpty()) urls.add(item.coverUrl);
        if (urls.isEmpty()) {
            previewBox.setVisibility(View.GONE);
            return;
        }
        previewBox.setVisibility(View.VISIBLE);
        boolean theme = item.isTheme();
        // Themes get portrait tiles at a 3:4 ratio, others square tiles; at density 2, a theme is
        // 520 px high and round(520*3/4)=390 px wide, while other items are 360 by 360.
        int height = dp(theme ? 260 : 180);
        int width = theme ? Math.round(height * 3f / 4f) : height;
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < urls.size(); i++) {
            FrameLayout frame = new FrameLayout(host);
            GradientDrawable frameBg = new GradientDrawable();
            frameBg.setColor(color(R.color.line_soft));
            frameBg.setCornerRadius(dp(16));
            frame.setBackground(frameBg);
            frame.setClipToOutline(true);
            ImageView image = new ImageView(host);
            // Cropping fills the portrait theme tiles; other kinds fit the whole image inside the
            // square.
            image.setScaleType(theme ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            // Spacing goes only between tiles, not before the first.
            if (i > 0) params.setMarginStart(dp(10));
            row.addView(frame, params);
            RemoteImage.load(host, image, urls.get(i), 720);
        }
        scroll.addView(row, new FrameLayout.LayoutParams(-2, height));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, height);
        // A single tile wraps its width so CENTER_HORIZONTAL can center it; several tiles fill the
        // width and scroll.
        if (urls.size() == 1) scrollParams = new LinearLayout.LayoutParams(-2, height);
        scrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        previewBox.addView(scroll, scrollParams);
    }

    private void loadLivePreview() {
        // Owned frames get the avatar preview, owned bubbles the bubble preview; anything else
        // keeps the static images.
        if (item.isFrame() && item.owned) {
            loadLiveFramePreview();
            return;
        }
        if (!item.isBubble() || !item.owned) return;
        // Captured before going off-thread; the UI step drops the result if item no longer has
        // this id.
        long requestId = item.id;
        Context appContext = host.getApplicationContext();
        // Loading and warming the pack happen on a background thread, keeping the UI thread free.
        DecorStore.runInBackground(() -> {
            DecorBubblePack pack = DecorBubblePack.load(appContext, requestId);
            if (pack != null) pack.warmUp();
            host.runOnUiThread(() -> {
                // With no pack, or a closed sheet, the static images from renderPreview stay in
                // place.
                if (pack == null || !alive() || item.id != requestId) {
                    return;
                }
                previewBox.removeAllViews();
                previewBox.setVisibility(View.VISIBLE);
                FrameLayout bg = new FrameLayout(host);
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(color(R.color.page_background));
                bgDrawable.setCornerRadius(dp(16));
                bg.setBackground(bgDrawable);
                bg.setPadding(dp(14), dp(18), dp(14), dp(18));
                // Turning off clipping lets the bubble preview draw beyond its own bounds and the
                // padding.
                bg.setClipChildren(false);
                bg.setClipToPadding(false);
                View preview = DecorBubblePreview.create(host, pack, 1f, true);
                bg.addView(preview, new FrameLayout.LayoutParams(-1, -2));
                previewBox.addView(bg, new LinearLayout.LayoutParams(-1, -2));
            });
        });
    }

    private void loadLiveFramePreview() {
        long requestId = item.id;
        Context appContext = host.getApplicationContext();
        // The avatar URI is read on the UI thread before the background task starts.
        String avatarUri = ProfileStore.getAvatarUri(host);
        DecorStore.runInBackground(() -> {
            DecorFramePack pack = DecorFramePack.load(appContext, requestId);
            if (pack != null) pack.warmUp();
            // Decodes the avatar at twice the 88 dp display size.
            Bitmap avatar = DecorFramePicker.decodeAvatar(appContext, avatarUri, dp(88) * 2);
            host.runOnUiThread(() -> {
                if (pack == null || !alive() || item.id != requestId) return;
                previewBox.removeAllViews();
                previewBox.setVisibility(View.VISIBLE);
                FrameLayout bg = new FrameLayout(host);
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(color(R.color.page_background));
                bgDrawable.setCornerRadius(dp(16));
                bg.setBackground(bgDrawable);
                // Vertical padding is the pack's overflow for an 88 dp avatar plus 18 dp, so the
                // frame can draw past the avatar circle without being cut; at density 2, an
                // overflow of 20.4 px gives round(20.4)+36 = 56 px.
                int inset = Math.round(pack.overflowPx(dp(88))) + dp(18);
                bg.setPadding(dp(14), inset, dp(14), inset);
                bg.setClipChildren(false);
                bg.setClipToPadding(false);
                ImageView view = new ImageView(host);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(color(R.color.placeholder_default));
                view.setBackground(circle);
                // Clipping to the oval background makes the avatar image circular.
                view.setClipToOutline(true);
                if (avatar != null) view.setImageBitmap(avatar);
                else view.setImageResource(R.drawable.default_avatar_mascot);
                bg.addView(view, new FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER));
                DecorFrameView.attach(view, pack, 2);
                previewBox.addView(bg, new LinearLayout.LayoutParams(-1, -2));
            });
        });
    }

    private void renderActions() {
        // Branch order: not owned and unavailable gives a notice only; not owned gives a buy or
        // claim button; owned but removed gives restore; otherwise a kind-specific pair of buttons
        // or a hint.
        actions.removeAllViews();
        if (!item.owned) {
            if (!item.available) {
                actions.addView(UiKit.stateText(host, host.getString(R.string.decor_unavailable_detail)));
                return;
            }
            // A price above zero shows the buy label with the price; a free item shows the claim
            // label.
            TextView buy = UiKit.primaryButton(host, item.price > 0 ? host.getString(R.string.decor_buy, item.price) : host.getString(R.string.decor_claim));
            buy.setOnClickListener(v -> confirmBuy());
            actions.addView(buy, buttonParams(false));
            return;
        } else if (!inMine) {
            actions.addView(UiKit.stateText(host, host.getString(R.string.decor_removed_detail)));
            TextView restore = UiKit.primaryButton(host, host.getString(R.string.decor_restore));
            restore.setOnClickListener(v -> restoreToMine());
            actions.addView(restore, buttonParams(true));
            return;
        } else if (item.isBubble()) {
            TextView self = UiKit.primaryButton(host, host.getString(R.string.decor_use_mine));
            self.setOnClickListener(v -> equip(null, null));
            actions.addView(self, buttonParams(false));
            TextView character = new TextView(host);
            character.setText(R.string.decor_use_character);
            UiKit.styleButton(character, false);
            character.setOnClickListener(v -> chooseCharacter());
            actions.addView(character, buttonParams(true));
        } else if (item.isTheme()) {
            TextView apply = UiKit.primaryButton(host, host.getString(R.string.decor_apply_theme));
            apply.setOnClickListener(v -> confirmApplyTheme());
            actions.addView(apply, buttonParams(false));
            TextView save = new TextView(host);
            save.setText(R.string.decor_save_theme);
            UiKit.styleButton(save, false);
            save.setOnClickListener(v -> saveTheme());
            actions.addView(save, buttonParams(true));
        } else if (item.isFrame()) {
            TextView self = UiKit.primaryButton(host, host.getString(R.string.decor_frame_use_mine));
            self.setOnClickListener(v -> equip(null, null));
            actions.addView(self, buttonParams(false));
            TextView character = new TextView(host);
            character.setText(R.string.decor_frame_use_character);
            UiKit.styleButton(character, false);
            character.setOnClickListener(v -> chooseCharacter());
            actions.addView(character, buttonParams(true));
        } else {
            // Owned items of any other kind get only the hint text.
            actions.addView(UiKit.stateText(host, host.getString(R.string.decor_frame_hint)));
        }
        // Reached only by the owned-and-in-collection branches; the earlier branches return before
        // this.
        actions.addView(removeLink(), linkParams());
    }

    /** Red "remove" link shown below the action buttons. */
    private TextView removeLink() {
        TextView remove = new TextView(host);
        remove.setText(R.string.decor_remove);
        remove.setTextSize(15);
        remove.setGravity(Gravity.CENTER);
        remove.setTextColor(color(R.color.danger_red));
        remove.setBackgroundResource(R.drawable.background_decor_remove_link);
        remove.setContentDescription(host.getString(R.string.decor_remove));
        remove.setOnClickListener(v -> {
            // Ignored while another operation runs.
            if (busy) return;
            DecorRemove.confirm(shop, item, done -> {
                // After a confirmed removal the sheet stays open and switches to the restore view.
                if (done && alive()) {
                    inMine = false;
                    renderActions();
                }
            });
        });
        return remove;
    }

    private LinearLayout.LayoutParams linkParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(44));
        p.topMargin = dp(6);
        return p;
    }

    private void restoreToMine() {
        // Uses the restore string as the busy label; on failure only the busy state is cleared and
        // the actions stay as they were.
        if (busy) return;
        setBusy(true, R.string.decor_restore);
        DecorRemove.restore(shop, item, success -> {
            // If the sheet closed meanwhile, busy is left set, but nothing on this instance is
            // shown again.
            if (!alive()) return;
            setBusy(false, R.string.decor_restore);
            if (success) {
                inMine = true;
                renderActions();
            }
        });
    }

    private LinearLayout.LayoutParams buttonParams(boolean top) {
        // Buttons are 46 dp high; a true argument adds a 10 dp gap above, used for the second
        // button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(46));
        if (top) params.topMargin = dp(10);
        return params;
    }

    /**
     * Dims the action area to half opacity and disables each current direct child; the label
     * changes busyText only when that view was found.
     */
    private void setBusy(boolean value, int label) {
        busy = value;
        if (busyText != null) busyText.setText(label);
        busyRow.setVisibility(value ? View.VISIBLE : View.GONE);
        actions.setAlpha(value ? 0.5f : 1f);
        for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setEnabled(!value);
    }

    private void confirmBuy() {
        if (busy) return;
        // Free items skip the charge confirmation.
        if (item.price <= 0) {
            buy();
            return;
        }
        UiKit.confirmCharge(host, host.getString(R.string.decor_confirm_buy_title),
                host.getString(R.string.decor_confirm_buy, item.price, item.name),
                host.getString(R.string.decor_confirm), this::buy);
    }

    private void buy() {
        // Re-checked because this also runs from a confirmation callback, after the state may have
        // changed.
        if (busy || !alive()) return;
        String token = AuthSession.getSessionToken(host);
        if (token.isEmpty()) {
            UiKit.toast(host, host.getString(R.string.decor_login_first), false);
            return;
        }
        // Captured so the success toast picks bought or claimed from the price actually sent, even
        // if item changes later.
        int paid = item.price;
        setBusy(true, R.string.decor_buying);
        // Sends the item id together with the price shown to the user.
        DecorApi.buy(token, item.id, paid, new AuthApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!alive()) return;
                setBusy(false, R.string.decor_buying);
                // Marks the item owned and in the collection, updates the shop listing and the
                // fish balance, then redraws the actions as owned.
                item = item.withOwned(true);
                inMine = true;
                shop.onItemChanged(item);
                shop.refreshFish();
                UiKit.toast(host, host.getString(paid > 0 ? R.string.decor_bought : R.string.decor_claimed, item.name), true);
                renderActions();
            }

            @Override
            public void onFailure(String message) {
                if (!alive()) return;
                setBusy(false, R.string.decor_buying);
                UiKit.toast(host, message, false);
            }

            @Override
            public void onFailure(String message, String errorCode, int status) {
                // Delegates with a null response, so a price-changed failure on this path has no
                // new price and falls back to reloading detail.
                onFailure(message, errorCode, status, null);
            }

            @Override
            public void onFailure(String message, String errorCode, int status, JSONObject fullResponse) {
                if (!alive()) return;
                setBusy(false, R.string.decor_buying);
                handleBuyFailure(message, errorCode, status, fullResponse);
            }
        });
    }

    private void handleBuyFailure(String message, String error, int status, JSONObject response) {
        // Checks run in order: insufficient funds, price changed, unavailable, shop closed, then a
        // plain message; each matches the error code or, for the first three, the HTTP status.
        if (DecorApi.ERROR_INSUFFICIENT.equals(error) || status == 402) {
            UiKit.confirmAction(host, host.getString(R.string.decor_insufficient),
                    host.getString(R.string.decor_insufficient_hint, item.name, item.price),
                    host.getString(R.string.decor_recharge), false,
                    () -> host.startActivity(ShopActivity.intent(host, "fish")));
            return;
        }
        if (DecorApi.ERROR_PRICE_CHANGED.equals(error) || status == 409) {
            int newPrice = newPrice(response);
            // With no readable price the message is shown and detail is reloaded to learn the
            // current price.
            if (newPrice < 0) {
                UiKit.toast(host, message, false);
                loadDetail();
                return;
            }
            // Updates the item, listing and button label first, so confirming calls buy() again
            // with the new price.
            item = item.withPrice(newPrice);
            shop.onItemChanged(item);
            renderActions();
            UiKit.confirmCharge(host, host.getString(R.string.decor_confirm_buy_title),
                    host.getString(R.string.decor_price_changed, newPrice),
                    host.getString(R.string.decor_confirm), this::buy);
            return;
        }
        if (DecorApi.ERROR_UNAVAILABLE.equals(error) || status == 410) {
            UiKit.toast(host, host.getString(R.string.decor_unavailable_detail), false);
            shop.onItemRemoved(item.id);
            dialog.dismiss();
            return;
        }
        if (DecorApi.ERROR_SHOP_CLOSED.equals(error)) {
            // Dismisses before telling the shop it is closed.
            dialog.dismiss();
            shop.shopClosed();
            return;
        }
        UiKit.toast(host, message, false);
    }

    /**
     * Prefers data.price, then a top-level price, else -1; {"data":{"price":30}} gives 30,
     * {"price":25} gives 25, and a value optInt cannot read as an int gives -1.
     */
    private static int newPrice(JSONObject response) {
        if (response == null) return -1;
        JSONObject data = response.optJSONObject("data");
        if (data != null && data.has("price")) return data.optInt("price", -1);
        if (response.has("price")) return response.optInt("price", -1);
        return -1;
    }

    private void chooseCharacter() {
        if (busy) return;
        List<CharacterStore.CharacterSummary> characters = CharacterStore.getAll(host);
        if (characters.isEmpty()) {
            UiKit.toast(host, host.getString(R.string.decor_no_characters), false);
            return;
        }
        // Choices are built in the same order as characters, so the picked index maps straight
        // back.
        List<UiKit.Choice> choices = new ArrayList<>();
        for (CharacterStore.CharacterSummary character : characters) {
            choices.add(new UiKit.Choice(character.name, EntityIcons.character(host, character)));
        }
        UiKit.showChoiceSheet(host, host.getString(R.string.decor_pick_character), choices, -1, index -> {
            CharacterStore.CharacterSummary character = characters.get(index);
            equip(character.id, character.name);
        });
    }

    /**
     * A null characterId equips the item for the user; otherwise for that character, whose name is
     * used only in the toast.
     */
    private void equip(String characterId, String characterName) {
        if (busy) return;
        setBusy(true, R.string.decor_downloading);
        DecorStore.ensurePackAsync(host, item.id, new DecorStore.PackCallback() {
            @Override
            public void onReady(File folder) {
                if (!alive()) return;
                setBusy(false, R.string.decor_downloading);
                // Frames use equipFrame; the other equippable kind shown here, bubbles, uses
                // equip.
                if (item.isFrame()) {
                    DecorStore.equipFrame(host, characterId, item.id, item.name);
                    UiKit.toast(host, characterId == null
                            ? host.getString(R.string.decor_frame_equipped_user, item.name)
                            : host.getString(R.string.decor_frame_equipped_character, characterName, item.name), true);
                } else {
                    DecorStore.equip(host, characterId, item.id, item.name);
                    UiKit.toast(host, characterId == null
                            ? host.getString(R.string.decor_equipped_user, item.name)
                            : host.getString(R.string.decor_equipped_character, characterName, item.name), true);
                }
                // Rebuilds the preview so the now-downloaded pack can show as the live preview.
                renderPreview();
            }

            @Override
            public void onFailed(String message) {
                if (!alive()) return;
                setBusy(false, R.string.decor_downloading);
                UiKit.toast(host, message, false);
            }
        });
    }

    private void confirmApplyTheme() {
        if (busy) return;
        UiKit.confirmAction(host, host.getString(R.string.decor_apply_theme_title, item.name),
                host.getString(R.string.decor_apply_theme_message),
                host.getString(R.string.decor_apply_theme), false, this::applyTheme);
    }

    private void applyTheme() {
        if (busy || !alive()) return;
        setBusy(true, R.string.decor_downloading);
        // Captured so the later toast does not depend on item still being readable.
        String name = item.name;
        DecorStore.ensurePackAsync(host, item.id, new DecorStore.PackCallback() {
            @Override
            public void onReady(File folder) {
                // No alive() check here: once the pack is ready the theme is read and saved even
                // if the sheet has since closed.
                File theme = new File(folder, DecorStore.FILE_THEME_ZIP);
                DecorStore.runInBackground(() -> {
                    String error = null;
                    boolean saved = false;
                    try (InputStream input = new FileInputStream(theme)) {
                        saved = ThemePackage.save(host, ThemePackage.read(input));
                    } catch (ThemePackage.InvalidThemeException exception) {
                        error = exception.getMessage();
                    } catch (Exception exception) {
                        error = host.getString(R.string.appearance_import_failed);
                    }
                    // Copied into effectively final locals because saved and error are reassigned
                    // and cannot be captured by the lambda.
                    boolean ready = saved;
                    String message = error;
                    host.runOnUiThread(() -> {
                        // Checks the activity only, so the isShowing checks below guard the dialog
                        // separately.
                        if (host.isFinishing() || host.isDestroyed()) return;
                        if (dialog.isShowing()) setBusy(false, R.string.decor_downloading);
                        if (message != null) {
                            UiKit.toast(host, message, false);
                            return;
                        }
                        if (dialog.isShowing()) dialog.dismiss();
                        // The success toast text is parked in DecorShopActivity.pendingToast
                        // before the theme is applied, and shop.showPendingToast runs 900 ms later
                        // from the window's decor view.
                        DecorShopActivity.pendingToast = host.getString(R.string.decor_theme_applied, name);
                        ThemeSettings.applyNow(host, ready);
                        host.getWindow().getDecorView().postDelayed(shop::showPendingToast, 900);
                    });
                });
            }

            @Override
            public void onFailed(String message) {
                if (!alive()) return;
                setBusy(false, R.string.decor_downloading);
                UiKit.toast(host, message, false);
            }
        });
    }

    private void saveTheme() {
        if (busy) return;
        setBusy(true, R.string.decor_downloading);
        DecorStore.ensurePackAsync(host, item.id, new DecorStore.PackCallback() {
            @Override
            public void onReady(File folder) {
                if (!alive()) return;
                setBusy(false, R.string.decor_downloading);
                // Passes the theme zip inside the downloaded pack folder and the item name to the
                // shop.
                shop.saveThemeFile(new File(folder, DecorStore.FILE_THEME_ZIP), item.name);
            }

            @Override
            public void onFailed(String message) {
                if (!alive()) return;
                setBusy(false, R.string.decor_downloading);
                UiKit.toast(host, message, false);
            }
        });
    }

    private boolean alive() {
        // Each async callback calls this because the sheet can be dismissed, or the activity
        // finished, while work runs.
        return dialog != null && dialog.isShowing() && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Looks only at direct children and returns the first TextView, or null when the view is not a
     * LinearLayout or has none.
     */
    private static TextView findText(View view) {
        if (!(view instanceof LinearLayout)) return null;
        LinearLayout row = (LinearLayout) view;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) return (TextView) row.getChildAt(i);
        }
        return null;
    }

    private int color(int id) { return ContextCompat.getColor(host, id); }
    private int dp(float value) { return UiKit.dp(host, value); }
}
