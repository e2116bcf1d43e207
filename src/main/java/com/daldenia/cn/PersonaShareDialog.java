/*
 * Shows a modal dialog with a persona's QR card image, a close link, and buttons that save the
 * image or share a text link. The card is first rendered without an avatar so the dialog appears
 * right away. If the persona has an avatar URL, a background thread fetches and decodes it,
 * renders the card again, and swaps the new image in on the UI thread while the dialog is still
 * showing. A one-element array holds the current bitmap, so saving after the swap stores the card
 * that includes the avatar.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

final class PersonaShareDialog {
    private PersonaShareDialog() {}

    static void show(Activity activity, JSONObject persona) {
        // A finishing or destroyed activity cannot host a dialog, and a null persona has nothing
        // to render.
        if (activity.isFinishing() || activity.isDestroyed() || persona == null) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Width is the smaller of 332dp and 88% of the reference width, so the card fits narrow
        // screens.
        int width = Math.min(CatViews.dp(activity, 332),
                (int) (UiKit.refWidth(activity.getResources()) * 0.88f));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(
                CatViews.dp(activity, 18), CatViews.dp(activity, 16),
                CatViews.dp(activity, 18), CatViews.dp(activity, 18));
        panel.setBackground(CatViews.round(
                activity, CatViews.color(activity, R.color.card_surface),
                24, 0, 0));

        LinearLayout title = CatViews.row(activity);
        title.addView(CatViews.text(
                activity, activity.getString(R.string.persona_share_title),
                16, R.color.text_primary, true
        ), new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = CatViews.text(
                activity, activity.getString(R.string.group_chat_close),
                14, R.color.text_secondary, false
        );
        close.setPadding(
                CatViews.dp(activity, 8), CatViews.dp(activity, 4),
                0, CatViews.dp(activity, 4)
        );
        close.setOnClickListener(v -> dialog.dismiss());
        title.addView(close);
        panel.addView(title, new LinearLayout.LayoutParams(-1, -2));

        // The array lets the UI-thread callback replace the bitmap, since lambdas can only capture
        // effectively final locals.
        final Bitmap[] qr = {CatQrCards.renderPersona(activity, persona, null)};
        ImageView preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(qr[0]);
        preview.setContentDescription(activity.getString(R.string.persona_share_qr));
        // Capped at the panel's inner width (18dp padding on each side) and the bitmap's own
        // width, with height keeping the aspect ratio: a 600×800 bitmap in 264px gives 264×352.
        int previewWidth = Math.min(width - CatViews.dp(activity, 36), qr[0].getWidth());
        int previewHeight = Math.round(previewWidth * qr[0].getHeight() / (float) qr[0].getWidth());
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(previewWidth, previewHeight);
        previewParams.topMargin = CatViews.dp(activity, 12);
        panel.addView(preview, previewParams);

        LinearLayout actions = CatViews.row(activity);
        LinearLayout save = button(
                activity, R.drawable.ic_save_cat_generated,
                UiText.s(R.string.group_buy_detail_save_album), true
        );
        // Reads qr[0] at tap time, so it saves whichever render is current.
        save.setOnClickListener(v -> CatQrCards.saveBitmap(
                activity, qr[0], UiText.f(R.string.persona_detail_image_name,
                        persona.optString("code"))
        ));
        LinearLayout share = button(
                activity, R.drawable.ic_share_cat_generated,
                UiText.s(R.string.group_invite_share_link), false
        );
        // Shares text built from the name and share URL, not the image.
        share.setOnClickListener(v -> CatQrCards.shareText(
                activity, UiText.f(R.string.persona_detail_share_text,
                        persona.optString("name"), persona.optString("share_url"))
        ));
        actions.addView(save, new LinearLayout.LayoutParams(0, CatViews.dp(activity, 46), 1));
        LinearLayout.LayoutParams shareParams =
                new LinearLayout.LayoutParams(0, CatViews.dp(activity, 46), 1);
        shareParams.setMarginStart(CatViews.dp(activity, 10));
        actions.addView(share, shareParams);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = CatViews.dp(activity, 16);
        panel.addView(actions, actionParams);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded panel's corners show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.36f;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        // The window is sized to the computed width after showing, with wrap-content height.
        if (window != null) window.setLayout(width, -2);
        String avatarUrl = persona.optString("avatar_url");
        if (!avatarUrl.isEmpty()) {
            // Fetching and decoding run off the UI thread; only the view update is posted back.
            new Thread(() -> {
                File file = RemoteImage.fetch(activity, avatarUrl);
                Bitmap avatar = file == null ? null : PlazaImageLoader.decode(
                        file, CatViews.dp(activity, 84)
                );
                // If the fetch or decode fails, the avatar-less card simply stays.
                if (avatar == null) return;
                Bitmap next = CatQrCards.renderPersona(activity, persona, avatar);
                activity.runOnUiThread(() -> {
                    // A dismissed dialog discards the new render instead of touching its views.
                    if (!dialog.isShowing()) return;
                    qr[0] = next;
                    preview.setImageBitmap(next);
                });
            }).start();
        }
    }

    /**
     * Primary buttons use a green fill with white ink, secondary ones a soft green fill with deep
     * green ink; the icon and label share the ink color.
     */
    private static LinearLayout button(
            Activity activity, int icon, String text, boolean primary
    ) {
        LinearLayout view = CatViews.row(activity);
        view.setGravity(Gravity.CENTER);
        int fill = CatViews.color(
                activity, primary ? R.color.brand_green : R.color.brand_green_soft
        );
        int ink = primary
                ? 0xFFFFFFFF
                : CatViews.color(activity, R.color.brand_green_deep);
        view.setBackground(CatViews.round(activity, fill, 24, 0, 0));
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setColorFilter(ink);
        view.addView(image, new LinearLayout.LayoutParams(
                CatViews.dp(activity, 18), CatViews.dp(activity, 18)
        ));
        // The color passed here is overridden by the ink color on the next line.
        TextView label = CatViews.text(activity, text, 14, R.color.text_primary, true);
        label.setTextColor(ink);
        view.addView(label, CatViews.params(activity, -2, -2, 6, 0, 0, 0));
        UiKit.pressFeedback(view);
        return view;
    }
}
