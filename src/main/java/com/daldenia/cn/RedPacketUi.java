/*
 * Builds the views for red-packet chat messages and for a character's assets sheet. `bubble`
 * parses the message through `RedPackets.of` and picks the card's palette, corner shape and status
 * line from that packet. `onClick` sends taps on packets addressed to the user to
 * `RedPacketDialog` and answers other taps with a toast. `installHeaderButton` copies the look of
 * the conversation settings button into a new header button, and that button opens `showAssets`.
 * `showAssets` reads the name and avatar from the conversation header, shows a bottom sheet, then
 * fills in the balance from an asynchronous refresh.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Static-only helper; the private constructor stops instances, and every view is built in code,
 * with no layout resources.
 */
final class RedPacketUi {
    /**
     * Shared dark tint for the paw on pending packets, the sheet's name text and the balance
     * figure.
     */
    private static final int INK = 0xFF1E2D45;
    /**
     * Marks the injected header button so a later `installHeaderButton` call can find it in the
     * row and skip a second insert.
     */
    static final String HEADER_TAG = "character_assets_button";

    private RedPacketUi() {}

    /**
     * `packet` is null when the content is missing or is not JSON; the bubble still renders, using
     * the pending palette, the default title and no status line. `done` is true only for a parsed
     * packet whose status is not "pending", and it switches every color to the muted set.
     */
    static View bubble(Context context, ChatStore.Message message) {
        RedPackets.Packet packet = RedPackets.of(message);
        boolean outgoing = "outgoing".equals(message.direction);
        boolean done = packet != null && !packet.pending();
        int color = done ? 0xFFF6B1AA : 0xFFEE5F57;
        int foreground = done ? 0xFF8E3A33 : 0xFFFFFFFF;
        FrameLayout root = new FrameLayout(context);
        // The ears are 11dp tall, and the card starts 8dp below the root's top, so each ear
        // overlaps the card's top edge by 3dp.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Two ears above the card; the right one is mirrored.
        for (int i = 0; i < 2; i++) {
            ImageView ear = new ImageView(context);
            ear.setImageResource(R.drawable.ic_rp_ear);
            ear.setImageTintList(ColorStateList.valueOf(color));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(context, 14), dp(context, 11),
                    (i == 0 ? Gravity.START : Gravity.END) | Gravity.TOP);
            // The left ear and the mirrored right ear sit 24dp in from opposite edges of the 226dp
            // card.
            if (i == 0) lp.leftMargin = dp(context, 24);
            else {
                lp.rightMargin = dp(context, 24);
                ear.setScaleX(-1f);
            }
            root.addView(ear, lp);
        }
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        float lgr = dp(context, 20), smr = dp(context, 6);
        // `GradientDrawable` takes radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left. Outgoing bubbles get the small 6dp corner at top-right and incoming ones at
        // top-left.
        bg.setCornerRadii(outgoing
                ? new float[]{lgr, lgr, smr, smr, lgr, lgr, lgr, lgr}
                : new float[]{smr, smr, lgr, lgr, lgr, lgr, lgr, lgr});
        card.setBackground(bg);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 13));
        FrameLayout badge = new FrameLayout(context);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.OVAL);
        badgeBg.setColor(done ? 0xFFFBE3A8 : 0xFFF6C04E);
        badge.setBackground(badgeBg);
        ImageView paw = new ImageView(context);
        paw.setImageResource(R.drawable.ic_paw);
        paw.setImageTintList(ColorStateList.valueOf(done ? 0x808E3A33 : INK));
        badge.addView(paw, new FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER));
        top.addView(badge, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));
        LinearLayout words = new LinearLayout(context);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(dp(context, 12), 0, 0, 0);
        TextView title = new TextView(context);
        // Falls back to the fixed label when the packet could not be parsed or its greeting is
        // empty.
        title.setText(packet == null || packet.greeting.isEmpty() ? "猫粮红包" : packet.greeting);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(foreground);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(title);
        // Pending and unrecognized statuses give an empty string, so no status row is added and
        // the title stands alone beside the badge.
        String state = packet == null ? "" : stateText(packet, outgoing);
        if (!state.isEmpty()) {
            TextView status = new TextView(context);
            status.setText(state);
            status.setTextSize(12);
            status.setTextColor(foreground);
            status.setAlpha(0.82f);
            words.addView(status);
        }
        // Zero width with weight 1 gives the text column all width left after the 40dp badge,
        // which lets a long greeting ellipsize instead of pushing the card wider.
        top.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(top);
        View split = new View(context);
        split.setBackgroundColor(done ? 0x248E3A33 : 0x3DFFFFFF);
        // The divider is half a dp high but never under one pixel; for example, if `dp(1)` is 1px,
        // integer division gives 0 and `max` restores 1.
        card.addView(split, new LinearLayout.LayoutParams(-1, Math.max(1, dp(context, 1) / 2)));
        LinearLayout tail = new LinearLayout(context);
        tail.setOrientation(LinearLayout.HORIZONTAL);
        tail.setGravity(Gravity.CENTER_VERTICAL);
        tail.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        ImageView bowl = new ImageView(context);
        bowl.setImageResource(R.drawable.ic_catfood);
        tail.addView(bowl, new LinearLayout.LayoutParams(dp(context, 15), dp(context, 15)));
        TextView label = new TextView(context);
        label.setText("猫粮红包");
        label.setTextSize(11.5f);
        label.setTextColor(foreground);
        label.setAlpha(0.85f);
        label.setPadding(dp(context, 5), 0, 0, 0);
        tail.addView(label);
        card.addView(tail, new LinearLayout.LayoutParams(-1, dp(context, 28)));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(dp(context, 226), -2);
        cardLp.topMargin = dp(context, 8);
        // Inserted at index 0 so the card draws beneath the ears added earlier, letting the ears
        // overlap its top edge.
        root.addView(card, 0, cardLp);
        // With no parsed packet, the description is just the label and a trailing space; otherwise
        // the greeting and status text are appended.
        root.setContentDescription("猫粮红包 " + (packet == null ? "" : packet.greeting + " " + state));
        return root;
    }

    /**
     * Outgoing wording differs from incoming for "taken" and "expired"; "returned" reads the same
     * both ways, and anything else, including "pending", yields an empty string.
     */
    private static String stateText(RedPackets.Packet packet, boolean outgoing) {
        switch (packet.status) {
            case "taken": return outgoing ? "已被领取" : "已领取";
            case "returned": return "已退回";
            case "expired": return outgoing ? "已过期，已退回" : "已过期";
            default: return "";
        }
    }

    /**
     * Taps on messages that do not parse as a packet do nothing. Packets addressed to the user
     * open the dialog whatever their status. Packets the user sent only toast: one text for taken,
     * one for pending, and a third for every other status.
     */
    static void onClick(Activity activity, ChatStore.Message message) {
        RedPackets.Packet packet = RedPackets.of(message);
        if (packet == null) return;
        if (packet.toUser()) RedPacketDialog.show(activity, packet);
        else UiKit.toast(activity, "taken".equals(packet.status) ? "Ta 已经收下了"
                : packet.pending() ? "等 Ta 收下" : "已退回到你的猫粮", true);
    }

    /**
     * Returns without changes unless the settings button exists, sits in a `LinearLayout`, and the
     * catfood feature flag is on. The tag lookup makes repeated calls add at most one button to a
     * row.
     */
    static void installHeaderButton(Activity activity, String characterId) {
        View old = activity.findViewById(R.id.conversationSettingsButton);
        if (old == null || !(old.getParent() instanceof LinearLayout) || !FeatureFlags.catfood(activity)) return;
        LinearLayout row = (LinearLayout)old.getParent();
        if (row.findViewWithTag(HEADER_TAG) != null) return;
        ImageView button = new ImageView(activity);
        button.setTag(HEADER_TAG);
        button.setImageResource(R.drawable.ic_cat_assets);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Padding, tint and background are copied from the settings button so the new button
        // matches it in size and style.
        button.setPadding(old.getPaddingLeft(), old.getPaddingTop(), old.getPaddingRight(), old.getPaddingBottom());
        if (old instanceof ImageView) button.setImageTintList(((ImageView)old).getImageTintList());
        button.setContentDescription("Ta 的资产");
        Drawable bg = old.getBackground();
        // A fresh drawable from the constant state keeps the two views from sharing one drawable's
        // state. A background without a constant state is dropped.
        button.setBackground(bg == null || bg.getConstantState() == null ? null : bg.getConstantState().newDrawable());
        button.setOnClickListener(v -> showAssets(activity, characterId));
        UiKit.pressFeedback(button);
        // The cast holds because the parent was checked to be a `LinearLayout`, whose children
        // carry `LinearLayout.LayoutParams`; copying them gives the button the same size, weight
        // and margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((LinearLayout.LayoutParams)old.getLayoutParams());
        // Adding at the settings button's own index places the new button just before it and
        // shifts the settings button one slot later.
        row.addView(button, row.indexOfChild(old), lp);
    }

    /**
     * Builds and shows a bottom-anchored sheet for one character. The balance starts as a dash and
     * is replaced when the catfood refresh calls back.
     */
    static void showAssets(Activity activity, String characterId) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        float r = dp(activity, 28);
        // Only the top two corners are rounded, because the window is pinned to the bottom of the
        // screen.
        bg.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});
        root.setBackground(bg);
        root.setPadding(0, 0, 0, dp(activity, 36));
        View handle = new View(activity);
        GradientDrawable hb = new GradientDrawable();
        hb.setColor(0x4D1E2D45);
        hb.setCornerRadius(dp(activity, 2));
        handle.setBackground(hb);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.topMargin = dp(activity, 16);
        root.addView(handle, handleLp);
        LinearLayout profile = new LinearLayout(activity);
        profile.setOrientation(LinearLayout.HORIZONTAL);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        profile.setPadding(dp(activity, 24), dp(activity, 18), dp(activity, 24), dp(activity, 6));
        ImageView avatar = new ImageView(activity);
        Drawable headerAvatar = headerAvatar(activity);
        // The avatar stays blank when the header has no avatar view, no drawable, or a drawable
        // without a constant state.
        if (headerAvatar != null) avatar.setImageDrawable(headerAvatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An oval outline plus clip-to-outline crops the square 48dp avatar into a circle.
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        avatar.setClipToOutline(true);
        profile.addView(avatar, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        TextView name = new TextView(activity);
        // The same name is passed to both `GiftUi` sections below, so the whole sheet uses one
        // label for the character.
        String displayName = characterName(activity);
        name.setText(displayName);
        name.setTextSize(18);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setTextColor(INK);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(dp(activity, 14), 0, 0, 0);
        profile.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(profile);
        LinearLayout catfood = new LinearLayout(activity);
        catfood.setOrientation(LinearLayout.HORIZONTAL);
        catfood.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable catBg = new GradientDrawable();
        catBg.setColor(0xFFFFF6D6);
        catBg.setCornerRadius(dp(activity, 24));
        catfood.setBackground(catBg);
        catfood.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 16), dp(activity, 18));
        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        TextView caption = new TextView(activity);
        caption.setText("猫粮");
        caption.setTextSize(13);
        caption.setTextColor(0xD97A5200);
        words.addView(caption);
        TextView balance = new TextView(activity);
        // Placeholder shown until the refresh below returns, and shown again if the refresh fails.
        balance.setText("—");
        balance.setTextSize(40);
        balance.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        balance.setTextColor(INK);
        words.addView(balance);
        catfood.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView bowl = new ImageView(activity);
        bowl.setImageResource(R.drawable.ic_catfood_bowl);
        catfood.addView(bowl, new LinearLayout.LayoutParams(dp(activity, 76), dp(activity, 76)));
        LinearLayout.LayoutParams catfoodLp = new LinearLayout.LayoutParams(-1, -2);
        catfoodLp.setMargins(dp(activity, 16), dp(activity, 14), dp(activity, 16), 0);
        root.addView(catfood, catfoodLp);
        root.addView(GiftUi.receivedSection(activity, characterId, displayName), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(-1, -2);
        buttonLp.setMargins(dp(activity, 16), dp(activity, 18), dp(activity, 16), 0);
        root.addView(GiftUi.assetButtons(activity, dialog, characterId, displayName), buttonLp);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded top corners show. Bottom gravity
            // with full width makes the dialog a sheet, and the input-method animation slides it
            // in from the bottom.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(0.32f);
        }
        // The sheet is shown before the balance request starts, so it appears at once and only the
        // figure updates later.
        dialog.show();
        CatfoodHeartbeat.refreshAsync(activity, characterId, response -> {
            // A null response or a missing "character" object resets the balance to the dash;
            // otherwise the balance (0 when absent) is formatted by `CatfoodHeartbeat`.
            JSONObject value = response == null ? null : response.optJSONObject("character");
            balance.setText(value == null ? "—" : CatfoodHeartbeat.format(value.optLong("balance")));
        });
    }

    /**
     * Returns the text in the conversation header, or "Ta" when that view is missing or its text
     * is null or empty.
     */
    static String characterName(Activity activity) {
        TextView name = activity.findViewById(R.id.conversationName);
        CharSequence current = name == null ? null : name.getText();
        return current == null || current.length() == 0 ? "Ta" : current.toString();
    }

    /**
     * Returns a mutated copy of the header avatar, so changes to the sheet's image leave the
     * header's drawable alone. Returns null when no copy can be made.
     */
    static Drawable headerAvatar(Activity activity) {
        ImageView avatar = activity.findViewById(R.id.conversationAvatar);
        Drawable drawable = avatar == null ? null : avatar.getDrawable();
        return drawable == null || drawable.getConstantState() == null
                ? null : drawable.getConstantState().newDrawable().mutate();
    }

    /**
     * Shorthand that delegates to `UiKit.dp`, used for every size in this class.
     */
    static int dp(Context context, float value) { return UiKit.dp(context, value); }
}
