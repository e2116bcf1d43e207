/*
 * Shows a group's invite QR code and lets the user save it as a poster image or share its link.
 * onCreate looks up the room from the gid extra and closes the page if there is none, then load
 * asks the server for the invite. render rebuilds the whole page from the stored invite JSON and
 * the room record. The busy flag keeps requests from overlapping, and a reset request goes through
 * the same load path under a different action name. renderPoster redraws the same content at fixed
 * pixel positions for saving.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** 群邀请页：展示邀请二维码，并可将二维码、群头像与群名合成一张海报保存。 */
public class GroupInviteActivity extends AppCompatActivity {
    /**
     * Key that intentFor writes the group id under; onCreate reads it back with a default of 0.
     */
    static final String EXTRA_GID = "gid";

    private long gid;
    /**
     * Local room record; its name, member count, avatar, info and manager flag fill in what the
     * invite response does not carry.
     */
    private GroupRoomStore.Room room;
    private LinearLayout body;
    /**
     * Last successful invite response. It stays null until the first load succeeds, which is what
     * the failure callback and savePoster check.
     */
    private JSONObject invite;
    private View card;
    /**
     * True while an invite request is in flight; both callbacks clear it before the finishing
     * check, so the flag is released even when the page is closing.
     */
    private boolean busy;

    static Intent intentFor(Context context, long gid) {
        return new Intent(context, GroupInviteActivity.class).putExtra(EXTRA_GID, gid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which skips the store lookup and leads straight to finish.
        gid = getIntent().getLongExtra(EXTRA_GID, 0);
        room = gid > 0 ? GroupRoomStore.get(this).room(gid) : null;
        if (room == null) {
            finish();
            return;
        }
        // The loading row stays until the first successful response, because render starts by
        // clearing body.
        body = GroupRoomViews.scrollPage(this, getString(R.string.group_room_invite_title), null);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.addView(UiKit.loadingRow(this, UiText.s(R.string.group_invite_generating)),
                new LinearLayout.LayoutParams(-1, -2));
        load(false);
    }

    /**
     * reset=true sends "invite_reset" instead of "invite" with the same gid payload; a call made
     * while another is pending is dropped silently.
     */
    private void load(boolean reset) {
        if (busy) return;
        busy = true;
        GroupRoomApi.call(this, reset ? "invite_reset" : "invite",
                GroupRoomApi.obj("gid", gid), new GroupRoomApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        busy = false;
                        if (isFinishing() || isDestroyed()) return;
                        // Stored before render, because render, groupName, subtitle and the poster
                        // all read it.
                        invite = result;
                        if (reset) UiKit.toast(GroupInviteActivity.this,
                                UiText.s(R.string.group_invite_reset_done), true);
                        render();
                    }

                    @Override
                    public void onFailure(GroupRoomApi.Result result) {
                        busy = false;
                        if (isFinishing() || isDestroyed()) return;
                        UiKit.toast(GroupInviteActivity.this, GroupRoomApi.describe(result), false);
                        // The page closes only if no invite was ever loaded, so a failed reset
                        // keeps the existing code on screen.
                        if (invite == null) finish();
                    }
                });
    }

    private void render() {
        body.removeAllViews();
        // QR side is the screen width minus 96dp, capped at 260dp. A 360dp-wide screen gives
        // 264dp, which is capped to 260dp, while a 320dp screen gives 224dp.
        int metrics = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32) - dp(64), dp(260));
        LinearLayout shell = UiKit.groupCard(this);
        shell.setGravity(Gravity.CENTER_HORIZONTAL);
        shell.setPadding(dp(24), dp(22), dp(24), dp(22));
        LinearLayout identity = new LinearLayout(this);
        identity.setOrientation(LinearLayout.HORIZONTAL);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        ImageView avatar = GroupAvatars.circle(this);
        GroupAvatars.bindGroup(this, avatar, room.avatarUrl);
        identity.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout nameBlock = new LinearLayout(this);
        nameBlock.setOrientation(LinearLayout.VERTICAL);
        TextView namePanelView = Rows.text(this, groupName(), 17, R.color.text_primary);
        namePanelView.setTypeface(Typeface.DEFAULT_BOLD);
        namePanelView.setSingleLine(true);
        namePanelView.setEllipsize(TextUtils.TruncateAt.END);
        nameBlock.addView(namePanelView);
        nameBlock.addView(Rows.text(this, subtitle(), 12, R.color.text_secondary));
        LinearLayout.LayoutParams namePanelParams = new LinearLayout.LayoutParams(0, -2, 1);
        namePanelParams.setMarginStart(dp(12));
        identity.addView(nameBlock, namePanelParams);
        shell.addView(identity, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout qrPlate = new FrameLayout(this);
        qrPlate.setBackground(CatViews.round(this, Color.WHITE, 24,
                ContextCompat.getColor(this, R.color.divider_surface), 1));
        ImageView qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setAdjustViewBounds(false);
        qr.setContentDescription(getString(R.string.group_invite_title));
        qr.setImageBitmap(CatQr.render(this, invite.optString("url"), metrics,
                0xff3e7a48, 0xff1e2d45, R.drawable.ic_qr_cat_logo, 0xff3e7a48));
        // The plate is 12dp larger than the QR on each side, which leaves a white rounded border
        // around the centred code.
        int qrPadding = dp(12);
        qrPlate.addView(qr, new FrameLayout.LayoutParams(metrics, metrics, Gravity.CENTER));
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                metrics + qrPadding * 2, metrics + qrPadding * 2);
        qrParams.topMargin = dp(18);
        shell.addView(qrPlate, qrParams);
        TextView hint = Rows.text(this, getString(R.string.group_invite_scan_hint), 13,
                R.color.text_secondary);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dp(14);
        shell.addView(hint, hintParams);
        // optLong returns 0 when expires_at is absent, so the validity line appears only for a
        // positive timestamp.
        long expiresMs = invite.optLong("expires_at");
        if (expiresMs > 0) {
            TextView expires = Rows.text(this, getString(R.string.group_invite_valid_until,
                    ChatStore.formatListTime(expiresMs)), 12, R.color.text_secondary);
            expires.setGravity(Gravity.CENTER);
            shell.addView(expires, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = dp(12);
        body.addView(shell, cardParams);
        card = shell;
        TextView save = UiKit.primaryButton(this, UiText.s(R.string.group_invite_save_to_album));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, dp(48));
        saveParams.topMargin = dp(20);
        body.addView(save, saveParams);
        save.setOnClickListener(v -> savePoster());
        TextView share = new TextView(this);
        share.setText(getString(R.string.group_invite_share_link));
        UiKit.styleButton(share, false);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-1, dp(48));
        shareParams.topMargin = dp(10);
        body.addView(share, shareParams);
        share.setOnClickListener(v -> CatQrCards.shareText(this, UiText.f(
                R.string.group_invite_share_text, groupName(), invite.optString("url"))));
        // Only managers get the reset text. Tapping it asks for confirmation, then calls
        // load(true), which re-renders with the new invite on success.
        if (room.manager()) {
            TextView reset = Rows.text(this, getString(R.string.group_invite_reset_desc), 13,
                    R.color.text_secondary);
            reset.setGravity(Gravity.CENTER);
            reset.setPadding(0, dp(16), 0, dp(4));
            body.addView(reset, new LinearLayout.LayoutParams(-1, -2));
            reset.setOnClickListener(v -> UiKit.confirmAction(this,
                    UiText.s(R.string.group_invite_reset),
                    UiText.s(R.string.group_invite_reset_message),
                    UiText.s(R.string.group_invite_reset_action), true, () -> load(true)));
        }
        // On API 26+ with animators turned off system-wide, the card stays at full alpha and
        // scale; below 26 this check is skipped and the fade-in always runs.
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) return;
        shell.setAlpha(0f);
        shell.setScaleX(0.96f);
        shell.setScaleY(0.96f);
        shell.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250)
                .setInterpolator(new DecelerateInterpolator(2)).start();
    }

    /**
     * Name priority is the invite's "name", then room.name, then the default string. optString
     * yields "" for a missing key, so an absent field falls through.
     */
    private String groupName() {
        String fresh = invite == null ? "" : invite.optString("name");
        if (fresh.isEmpty()) fresh = room.name;
        return fresh.isEmpty() ? getString(R.string.group_room_default_name) : fresh;
    }

    /**
     * Uses the invite's member_count when it is positive, otherwise room.memberCount raised to at
     * least 1 (a missing count and a stored 0 give 1). The role suffix is added only when
     * room.info holds a non-empty characters array; otherwise an empty string fills that slot.
     */
    private String subtitle() {
        int members = invite == null ? 0 : invite.optInt("member_count");
        if (members <= 0) members = Math.max(1, room.memberCount);
        int roleCount = 0;
        if (room.info != null && room.info.optJSONArray("characters") != null) {
            roleCount = room.info.optJSONArray("characters").length();
        }
        return UiText.f(R.string.group_invite_summary, members,
                roleCount > 0 ? UiText.f(R.string.group_invite_role_count_suffix, roleCount) : "");
    }

    /**
     * Does nothing before an invite has loaded. The saved file name is formatted from gid.
     */
    private void savePoster() {
        if (invite == null) return;
        CatQrCards.saveBitmap(this, renderPoster(), UiText.f(R.string.group_invite_image_name, gid));
    }

    /**
     * Draws on a fixed 1080×1440 bitmap, so sizes are raw pixels regardless of screen density. The
     * layers are ears, a rounded panel, the avatar, the name and subtitle, a white QR plate, a
     * hint and an optional expiry line.
     */
    private Bitmap renderPoster() {
        int width = 1080;
        int height = 1440;
        int background = 0xfff4f1ea;
        int white = Color.WHITE;
        int jade = 0xff3e7a48;
        int ink = 0xff1e2d45;
        int muted = 0xff5e7a5e;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffeaf0e4);
        Path ears = new Path();
        // Outer ears are 120px wide with their left edges at x 240 and 720. The inner ears are
        // 56px wide and shifted 32px right, and they are drawn over them in a darker tint. The
        // paint colour is changed after each draw to set up the next shape.
        ear(ears, 240, 174, 120); ear(ears, 720, 174, 120);
        canvas.drawPath(ears, paint); paint.setColor(0xffc9d8c1);
        Path inner = new Path();
        ear(inner, 272, 172, 56); ear(inner, 752, 172, 56);
        canvas.drawPath(inner, paint); paint.setColor(0xffeaf0e4);
        // The panel is drawn after the ears, so it covers their lower part; ear tips reach about y
        // 71, above the panel's top at 170.
        canvas.drawRoundRect(new RectF(90, 170, 990, 1320), 64, 64, paint);
        // The avatar rect 160..292 × 240..372 is exactly the bounding box of the circle centred at
        // (226,306) with radius 66. The clip therefore rounds the image, and save/restore keeps
        // the clip from affecting later drawing.
        Bitmap avatar = groupAvatarBitmap(132);
        if (avatar != null) {
            Path circle = new Path();
            circle.addCircle(226, 306, 66, Path.Direction.CW);
            canvas.save(); canvas.clipPath(circle);
            canvas.drawBitmap(avatar, null, new RectF(160, 240, 292, 372), paint);
            canvas.restore();
        }
        TextPaint namePanel = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        namePanel.setColor(ink); namePanel.setTextSize(54);
        namePanel.setTypeface(Typeface.DEFAULT_BOLD);
        // Name and subtitle start at x 326 and are ellipsized to 594px, so they end by x 920,
        // inside the panel's right edge at 990.
        canvas.drawText(TextUtils.ellipsize(groupName(), namePanel, 594, TextUtils.TruncateAt.END)
                .toString(), 326, 304, namePanel);
        TextPaint sub = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        sub.setColor(muted); sub.setTextSize(36);
        canvas.drawText(TextUtils.ellipsize(subtitle(), sub, 594, TextUtils.TruncateAt.END)
                .toString(), 326, 358, sub);
        paint.setColor(white);
        // The white plate spans 700px, from 190 to 890. The QR is 620px at left (1080−620)/2 = 230
        // and top 482, leaving a 40px margin on every side (482−442 and 1142−1102).
        canvas.drawRoundRect(new RectF(190, 442, 890, 1142), 48, 48, paint);
        int qrSize = 620; int qrLeft = (width - qrSize) / 2; int qrTop = 482;
        canvas.drawBitmap(CatQr.render(this, invite.optString("url"), qrSize, jade,
                        ink, R.drawable.ic_qr_cat_logo, jade), null,
                new RectF(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize), paint);
        TextPaint hint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hint.setColor(jade); hint.setTextSize(40);
        hint.setTypeface(Typeface.DEFAULT_BOLD); hint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(UiText.s(R.string.group_invite_poster_hint), width / 2f, 1232, hint);
        long expiresMs = invite.optLong("expires_at");
        if (expiresMs > 0) {
            TextPaint expirePanel = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            expirePanel.setColor(0xff8a9488); expirePanel.setTextSize(32);
            expirePanel.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(UiText.f(R.string.group_invite_valid_until,
                    ChatStore.formatListTime(expiresMs)), width / 2f, 1288, expirePanel);
        }
        return image;
    }

    /**
     * Builds one ear shape. The base runs at top+0.15·width, and the tip is rounded by a quadratic
     * curve near top−0.86·width. For width 120 the base lies 18px below top and the curve's
     * control point is about 103px above it.
     */
    private static void ear(Path path, float left, float top, float width) {
        path.moveTo(left, top + width * 0.15f);
        path.lineTo(left + width * 0.2f, top - width * 0.75f);
        path.quadTo(left + width * 0.28f, top - width * 0.86f,
                left + width * 0.4f, top - width * 0.7f);
        path.lineTo(left + width, top + width * 0.15f);
        path.close();
    }

    /**
     * Prefers a cached remote bitmap keyed "remote:"+avatarUrl, which may be of any size; the
     * caller scales it into its rect. Otherwise it rasterises the bundled group drawable at
     * size×size. It returns null only when that drawable cannot be loaded.
     */
    private Bitmap groupAvatarBitmap(int size) {
        if (room.avatarUrl != null && !room.avatarUrl.isEmpty()) {
            Bitmap remote = AvatarBitmapCache.get("remote:" + room.avatarUrl);
            if (remote != null) return remote;
        }
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_group_avatar_cats);
        if (drawable == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); drawable.setBounds(0, 0, size, size); drawable.draw(canvas);
        return bitmap;
    }

    private int dp(float dp) { return UiKit.dp(this, dp); }
}
