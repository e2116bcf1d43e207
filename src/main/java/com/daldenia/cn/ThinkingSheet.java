/*
 * Builds and shows a dialog sheet that displays a character's thinking text in a scrollable,
 * selectable view. The header holds the title, falling back to the app name, plus a round avatar
 * that an optional loader can fill. Below it, a row pairs a label with a translate pill that hands
 * the trimmed text and character id to ThinkingTranslate. The UiKit helpers supply the sheet
 * content, title icon, touch feedback and dialog setup, and the sheet is attached, prepared, shown
 * and laid out in that order.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

final class ThinkingSheet {
    private ThinkingSheet() {}

    static void show(Activity activity, String characterId, String title, AvatarLoader avatarLoader, String text) {
        // Does nothing when the activity is going away or there is no visible text, so no empty
        // sheet can appear.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || text == null || text.trim().isEmpty()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = UiKit.sheetContent(
                activity,
                title == null || title.isEmpty() ? activity.getString(R.string.app_name) : title
        );

        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable avatarBackground = new GradientDrawable();
        avatarBackground.setShape(GradientDrawable.OVAL);
        avatarBackground.setColor(ContextCompat.getColor(activity, R.color.placeholder_default));
        avatar.setBackground(avatarBackground);
        // Clipping to the outline keeps the loaded image inside the oval background.
        avatar.setClipToOutline(true);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The bundled placeholder stays in place if there is no loader or the loader leaves the
        // image unchanged.
        avatar.setImageResource(R.drawable.default_avatar_mascot);
        if (avatarLoader != null) avatarLoader.load(avatar);
        UiKit.addTitleIcon(panel, avatar);

        LinearLayout labelRow = new LinearLayout(activity);
        labelRow.setOrientation(LinearLayout.HORIZONTAL);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(activity);
        label.setText(R.string.thinking_process);
        label.setTextSize(12);
        label.setTextColor(ContextCompat.getColor(activity, R.color.brand_green_deep));
        // Zero width with weight 1 makes the label take all spare width, pushing the translate
        // pill to the right edge.
        labelRow.addView(label, new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));

        TextView translate = new TextView(activity);
        translate.setText(R.string.thinking_translate_action);
        translate.setTextSize(12);
        translate.setTextColor(ContextCompat.getColor(activity, R.color.brand_green_deep));
        translate.setGravity(Gravity.CENTER);
        int translateHorizontal = UiKit.dp(activity, 9);
        int translateVertical = UiKit.dp(activity, 3);
        translate.setPadding(translateHorizontal, translateVertical, translateHorizontal, translateVertical);
        GradientDrawable translateBackground = new GradientDrawable();
        translateBackground.setCornerRadius(UiKit.dp(activity, 12));
        translateBackground.setColor(ContextCompat.getColor(activity, R.color.brand_green_soft));
        translate.setBackground(translateBackground);
        UiKit.pressFeedback(translate);
        // The translate action gets the same trimmed text that the sheet displays.
        String original = text.trim();
        translate.setOnClickListener(view -> ThinkingTranslate.show(activity, characterId, original));
        labelRow.addView(translate, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelLayout.bottomMargin = UiKit.dp(activity, 8);
        panel.addView(labelRow, labelLayout);
        // Called after the pill has been added to its row and the row added to the panel.
        UiKit.expandTouchArea(translate, 44);

        MaxHeightScrollView scroll = new MaxHeightScrollView(activity);
        // Both the scrollbar and the overscroll effect are turned off, so the text scrolls without
        // either.
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        TextView content = new TextView(activity);
        content.setText(text.trim());
        content.setTextSize(14);
        content.setLineSpacing(0, 1.4f);
        content.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        // Selectable so the user can copy parts of the thinking text.
        content.setTextIsSelectable(true);
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        panel.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        dialog.setContentView(panel);
        // Preparation runs before show and layout after it; keep this order when adding steps.
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /**
     * Lets the caller fill the avatar view, for example from a stored image, without this class
     * knowing where it comes from.
     */
    interface AvatarLoader {
        void load(ImageView avatar);
    }
}
