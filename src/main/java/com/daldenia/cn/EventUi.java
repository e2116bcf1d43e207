package com.daldenia.cn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 活动类面板（畅聊卡等）的版式：带猫咪插画的头图卡、大号数字标题、说明卡与规则列表。
 */
final class EventUi {

    private EventUi() {
    }

    /** 头图卡：底色 {@code fill}，右下角是猫咪插画，左上是活动名。之后依次加标题、说明。 */
    static LinearLayout heroCard(Context context, int fill, String title) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        MascotCardDrawable background = new MascotCardDrawable(context, fill, 16, 104, 12, 30, -10, 255);
        background.setStroke(context.getColor(R.color.card_stroke), dp(context, 1));
        card.setBackground(background);
        // The end padding keeps text clear of the mascot art in the bottom end corner.
        card.setPadding(dp(context, 18), dp(context, 16), dp(context, 96), dp(context, 18));
        card.setMinimumHeight(dp(context, 132));
        TextView tag = text(context, title, 12, context.getColor(R.color.brand_green_deep), true);
        card.addView(tag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** 文字，颜色为颜色值（不是资源 id）。 */
    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(UiTokens.ladder(sp,
                color == context.getColor(R.color.text_secondary), color == Color.WHITE));
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /** “前缀 + 大号数字 + 单位”，数字加粗放大并用品牌深绿。 */
    static CharSequence headline(Context context, String prefix, String number, String unit) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (prefix != null && !prefix.isEmpty()) out.append(prefix).append(' ');
        int start = out.length();
        out.append(number == null ? "" : number);
        int end = out.length();
        if (end > start) {
            out.setSpan(new AbsoluteSizeSpan(UiTokens.TEXT_DISPLAY_LG, true), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new ForegroundColorSpan(context.getColor(R.color.brand_green_deep)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (unit != null && !unit.isEmpty()) out.append(' ').append(unit);
        return out;
    }

    static LinearLayout.LayoutParams heroHeadlineParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 10);
        return params;
    }

    static LinearLayout.LayoutParams heroCaptionParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 8);
        return params;
    }

    /** 说明块的底色：白卡、细描边。 */
    static Drawable card(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(context, 14));
        drawable.setColor(context.getColor(R.color.card_surface));
        drawable.setStroke(Math.max(1, dp(context, 1)), context.getColor(R.color.card_stroke));
        return drawable;
    }

    /** 编号规则列表，放在 {@link #view} 里。 */
    static final class Rules {
        final LinearLayout view;

        Rules(Context context, String[] items) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setBackground(card(context));
            view.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
            int number = 0;
            for (String item : items) {
                if (item == null || item.trim().isEmpty()) continue;
                number++;
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView index = new TextView(context);
                index.setText(String.valueOf(number));
                index.setTextSize(UiTokens.TEXT_CAPTION);
                index.setGravity(Gravity.CENTER);
                index.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                index.setTextColor(context.getColor(R.color.brand_green_deep));
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(context.getColor(R.color.brand_green_soft));
                index.setBackground(dot);
                LinearLayout.LayoutParams indexParams = new LinearLayout.LayoutParams(dp(context, 18), dp(context, 18));
                indexParams.topMargin = dp(context, 1);
                indexParams.setMarginEnd(dp(context, 10));
                row.addView(index, indexParams);
                TextView line = text(context, item.trim(), 13, context.getColor(R.color.text_secondary), false);
                line.setLineSpacing(0f, 1.35f);
                row.addView(line, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (number > 1) rowParams.topMargin = dp(context, 8);
                view.addView(row, rowParams);
            }
        }
    }

    private static int dp(Context context, float value) {
        return UiKit.dp(context, value);
    }
}
