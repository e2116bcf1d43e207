package com.daldenia.cn;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A short explanation under a control: secondary 12sp text on a soft rounded panel. It takes no
 * space while its text is empty.
 */
final class ExplanationView extends TextView {

    ExplanationView(Context context) {
        this(context, null);
    }

    public ExplanationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setTextSize(12f);
        setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        setLineSpacing(2f * density, 1f);
        int horizontal = Math.round(12f * density);
        int vertical = Math.round(8f * density);
        setPadding(horizontal, vertical, horizontal, vertical);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(ContextCompat.getColor(context, R.color.surface_muted));
        panel.setCornerRadius(10f * density);
        setBackground(panel);
        updateVisibility(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateVisibility(text);
    }

    private void updateVisibility(CharSequence text) {
        setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
