/*
 * Builds and restyles a small rounded status label. create fixes the text size, weight, gravity
 * and padding, then delegates colours and text to apply, which can be called again on an existing
 * pill to change its status. Only "down" and "warn" get their own style; any other value, null
 * included, is shown as ok.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/** 模型状态标签（正常/抖动/异常）。 */
final class ModelStatusPill {

    private ModelStatusPill() {}

    static TextView create(Context ctx, String status) {
        TextView pill = new TextView(ctx);
        pill.setTextSize(11);
        pill.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        pill.setIncludeFontPadding(false);
        pill.setGravity(Gravity.CENTER);
        pill.setSingleLine(true);
        // The padding values 9 and 3 are converted from dp by hand with the display density and
        // rounded. At density 2 they become 18 px and 6 px.
        int padH = Math.round(9 * ctx.getResources().getDisplayMetrics().density);
        int padV = Math.round(3 * ctx.getResources().getDisplayMetrics().density);
        pill.setPadding(padH, padV, padH, padV);
        apply(pill, status);
        return pill;
    }

    static void apply(TextView pill, String status) {
        Context ctx = pill.getContext();
        int surface;
        int text;
        int label;
        // Calling equals on the constant keeps a null status safe and sends it to the ok branch.
        if ("down".equals(status)) {
            surface = R.color.model_status_down_surface;
            text = R.color.model_status_down_text;
            label = R.string.model_status_down;
        } else if ("warn".equals(status)) {
            surface = R.color.model_status_warn_surface;
            text = R.color.model_status_warn_text;
            label = R.string.model_status_warn;
        } else {
            surface = R.color.model_status_ok_surface;
            text = R.color.model_status_ok_text;
            label = R.string.model_status_ok;
        }
        GradientDrawable bg = new GradientDrawable();
        // The radius, 999 dp, is far larger than any pill's height, so the ends are drawn as half
        // circles.
        bg.setCornerRadius(999 * ctx.getResources().getDisplayMetrics().density);
        bg.setColor(ContextCompat.getColor(ctx, surface));
        pill.setBackground(bg);
        pill.setTextColor(ContextCompat.getColor(ctx, text));
        pill.setText(label);
    }
}
