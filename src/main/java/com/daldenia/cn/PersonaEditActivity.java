/*
 * Edits one block of persona text on a full screen and returns it to the caller as EXTRA_TEXT with
 * RESULT_OK. The caller can pass a name for the title, the initial text and a maximum length. A
 * positive maximum enforces a length filter and shows the counter as "length / max". Done, the nav
 * bar's back action and the back key all go through finishWithText, so every exit returns the
 * current text and there is no cancel path.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/** Full-screen editor for persona text. */
public final class PersonaEditActivity extends AppCompatActivity {
    static final String EXTRA_NAME = "name";
    static final String EXTRA_TEXT = "text";
    static final String EXTRA_MAX = "max";
    private EditText input;
    private TextView count;
    private int max;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_NAME);
        String initial = getIntent().getStringExtra(EXTRA_TEXT);
        // A missing extra gives 0, which means no limit.
        max = getIntent().getIntExtra(EXTRA_MAX, 0);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
        TextView done = new TextView(this); done.setText(getString(R.string.persona_edit_done));
        done.setOnClickListener(v -> finishWithText());
        // A missing or blank name falls back to the generic persona title.
        page.addView(UiKit.navBar(this, title == null || title.trim().isEmpty() ? UiText.s(R.string.common_persona)
                : UiText.f(R.string.persona_edit_title, title.trim()), v -> finishWithText(), done), new LinearLayout.LayoutParams(-1, UiKit.dp(this, 56)));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.setMargins(UiKit.dp(this, 16), UiKit.dp(this, 8), UiKit.dp(this, 16), UiKit.dp(this, 8));
        page.addView(UiKit.sectionLabel(this, UiText.s(R.string.common_persona), null), labelParams);
        LinearLayout card = WikiPages.card(this);
        // The framework saves and restores an EditText's text and selection across activity
        // recreation only when the view has an id.
        input = new EditText(this); input.setId(android.R.id.edit); input.setBackground(null); input.setGravity(Gravity.TOP | Gravity.START);
        input.setTextSize(15); input.setLineSpacing(0, 1.25f); input.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        input.setHintTextColor(ContextCompat.getColor(this, R.color.text_secondary)); input.setHint(getString(R.string.persona_edit_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The filter also applies to the setText below. Example: with max 200, an initial text of
        // 250 characters is cut to its first 200.
        if (max > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // The cursor starts at the end of the text.
        input.setText(initial == null ? "" : initial); input.setSelection(input.getText().length());
        card.addView(input, new LinearLayout.LayoutParams(-1, 0, 1));
        count = new TextView(this); count.setTextSize(12); count.setGravity(Gravity.END);
        count.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        card.addView(count, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, 0, 1);
        cardParams.setMargins(UiKit.dp(this, 16), 0, UiKit.dp(this, 16), UiKit.dp(this, 16));
        page.addView(card, cardParams); setContentView(page); UiKit.applyPageChrome(this);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { updateCount(); }
        });
        // The watcher only fires on later edits, so the counter is filled once here.
        updateCount(); input.requestFocus();
    }

    private void updateCount() {
        int length = input.getText().length();
        // Example: 42 characters with max 500 shows "42 / 500".
        count.setText(max > 0 ? length + " / " + max : UiText.f(R.string.persona_edit_char_count, length));
    }

    private void finishWithText() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, input.getText().toString())); finish();
    }

    @Override public void onBackPressed() { finishWithText(); }
}
