package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * 撑满屏幕的大输入框：把一个小输入框的内容搬进整页编辑，收起（完成或返回）时写回原输入框。
 */
final class FullScreenTextEditor {

    private FullScreenTextEditor() {}

    static void show(Activity activity, String title, EditText source, int maxChars) {
        if (activity == null || source == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity, ThemeSettings.isNight(activity)
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(color(activity, R.color.page_background));

        FrameLayout bar = new FrameLayout(activity);
        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(17f);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextColor(color(activity, R.color.text_primary));
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams headingParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        headingParams.leftMargin = dp(activity, 72);
        headingParams.rightMargin = dp(activity, 72);
        bar.addView(heading, headingParams);
        TextView done = new TextView(activity);
        done.setText(R.string.add_contact_editor_done);
        done.setTextSize(15f);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setTextColor(color(activity, R.color.brand_green_deep));
        done.setGravity(Gravity.CENTER);
        done.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
        bar.addView(done, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        page.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));

        View line = new View(activity);
        line.setBackgroundColor(color(activity, R.color.line_soft));
        page.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        EditText editor = new EditText(activity);
        editor.setBackground(null);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setTextSize(16f);
        editor.setLineSpacing(0f, 1.4f);
        editor.setTextColor(color(activity, R.color.text_primary));
        editor.setHintTextColor(color(activity, R.color.text_hint));
        editor.setHint(source.getHint());
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setSingleLine(false);
        editor.setVerticalScrollBarEnabled(true);
        editor.setPadding(dp(activity, 20), dp(activity, 14), dp(activity, 20), dp(activity, 14));
        editor.setFilters(new InputFilter[]{ComposerKit.limit(activity, maxChars)});
        editor.setText(source.getText());
        editor.setSelection(editor.length());
        page.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView counter = new TextView(activity);
        counter.setTextSize(12f);
        counter.setTextColor(color(activity, R.color.text_hint));
        counter.setGravity(Gravity.END);
        counter.setPadding(dp(activity, 20), dp(activity, 6), dp(activity, 20), dp(activity, 12));
        page.addView(counter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Runnable count = () -> counter.setText(String.format(Locale.ROOT, "%d/%d",
                editor.length(), maxChars));
        count.run();
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { count.run(); }
        });

        done.setOnClickListener(view -> dialog.dismiss());
        // Done and back both keep the edit: the text goes back into the small field.
        dialog.setOnDismissListener(d -> {
            String text = editor.getText().toString();
            if (!text.contentEquals(source.getText())) {
                source.setText(text);
            }
            source.setSelection(source.length());
        });

        dialog.setContentView(page);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(color(activity, R.color.page_background)));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        editor.requestFocus();
    }

    private static int color(Activity activity, int res) {
        return ContextCompat.getColor(activity, res);
    }

    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
