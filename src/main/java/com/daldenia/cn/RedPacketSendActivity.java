/*
 * Builds, entirely in code, a screen for sending a red packet of catfood to the character whose id
 * arrives in the intent, and closes at once if that id is missing or empty. onCreate assembles the
 * views, and each edit of the amount field then calls render. render compares the typed value with
 * the balance cached by CatfoodHeartbeat and restyles the balance line, the preset chips and the
 * send button. Tapping a cover thumbnail stores its index in cover and repaints the outlines. send
 * runs RedPackets.sendBlocking on a background thread, then returns to the UI thread, where
 * success closes the screen and an error shows a toast and re-renders.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class RedPacketSendActivity extends AppCompatActivity {
    /**
     * Intent extra keys: the id is required, while the name is only shown and falls back to "Ta"
     * when absent or empty.
     */
    static final String EXTRA_CHARACTER_ID = "character_id";
    static final String EXTRA_CHARACTER_NAME = "character_name";

    private static final int INK = 0xFF1E2D45;
    private static final int RED = 0xFFEE5F57;
    /**
     * Each preset becomes one chip, and render marks a chip active when the typed amount equals
     * its value.
     */
    private static final long[] PRESETS = {6, 66, 88, 520};
    /**
     * Each row holds the style key sent with the packet at index 0, then the body, front flap and
     * seal colors that coverThumb parses.
     */
    private static final String[][] COVERS = {
            {"persimmon", "#EE5F57", "#D9483F", "#F6C04E"},
            {"peach", "#F59E8B", "#EC8573", "#FFF0C2"},
            {"night", "#2E4468", "#24385A", "#F6C04E"}
    };

    private String characterId;
    /**
     * Indexed in step with PRESETS.
     */
    private final TextView[] chips = new TextView[PRESETS.length];
    /**
     * Indexed in step with COVERS; cover selects one of these rows and thumbnails.
     */
    private final FrameLayout[] covers = new FrameLayout[COVERS.length];
    private EditText amount;
    private TextView balance;
    private TextView send;
    private EditText greeting;
    private int cover;
    /**
     * True while a send request is running; it blocks repeat sends and keeps the button disabled.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        String characterName = getIntent().getStringExtra(EXTRA_CHARACTER_NAME);
        // Returns before any view is built, so no view field is set on this path.
        if (characterId == null || characterId.isEmpty()) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(UiKit.navBar(this, "发红包", view -> finish(), null), new LinearLayout.LayoutParams(-1, dp(56)));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // The 120dp bottom padding lets the last rows scroll clear of the send button, which
        // floats over the content with 56dp height plus a 32dp margin.
        content.setPadding(dp(16), dp(4), dp(16), dp(120));
        scroll.addView(content);
        // A height of 0 with weight 1 gives the scroll view all the height left below the 56dp nav
        // bar.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        TextView name = text(characterName == null || characterName.isEmpty() ? "Ta" : characterName, 14, INK, true);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setPadding(dp(12), 0, dp(12), 0);
        name.setBackground(stroke(0, 0x2E1E2D45, 16));
        content.addView(name, new LinearLayout.LayoutParams(-2, dp(32)));

        LinearLayout amountCard = new LinearLayout(this);
        amountCard.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable amountBg = new GradientDrawable();
        amountBg.setColor(0xFFFFFFFF);
        // Radii run in x,y pairs from top-left clockwise, so the card is 16dp round on top and
        // only 4dp at the bottom, where the red underline joins it.
        amountBg.setCornerRadii(new float[]{dp(16), dp(16), dp(16), dp(16), dp(4), dp(4), dp(4), dp(4)});
        amountCard.setBackground(amountBg);
        amountCard.setPadding(dp(16), dp(12), dp(16), dp(10));
        TextView amountLabel = text("金额", 12, 0xFFC2413A, true);
        amountCard.addView(amountLabel);
        LinearLayout amountRow = new LinearLayout(this);
        amountRow.setOrientation(LinearLayout.HORIZONTAL);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_catfood);
        amountRow.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        amount = new EditText(this);
        // Digits only and at most 5 characters, so the value stays at or below 99999 and cannot
        // overflow a long.
        amount.setInputType(InputType.TYPE_CLASS_NUMBER);
        amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        amount.setTextSize(44);
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        amount.setTextColor(INK);
        amount.setHint("0");
        amount.setBackground(null);
        amount.setPadding(dp(8), 0, 0, 0);
        amountRow.addView(amount, new LinearLayout.LayoutParams(0, dp(60), 1));
        TextView unit = text("猫粮", 16, 0x8C1E2D45, false);
        amountRow.addView(unit);
        amountCard.addView(amountRow);
        View underline = new View(this);
        underline.setBackgroundColor(RED);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = dp(16);
        content.addView(amountCard, cardParams);
        content.addView(underline, new LinearLayout.LayoutParams(-1, dp(2)));

        balance = text("", 12, 0x8C1E2D45, false);
        balance.setCompoundDrawablePadding(dp(4));
        balance.setPadding(dp(16), dp(6), 0, 0);
        content.addView(balance);

        LinearLayout chipRow = new LinearLayout(this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < PRESETS.length; i++) {
            long preset = PRESETS[i];
            TextView chip = text(String.valueOf(preset), 14, INK, true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(14), 0, dp(14), 0);
            // preset is captured per iteration; setting the text fires the watcher, which
            // re-renders and highlights this chip.
            chip.setOnClickListener(view -> amount.setText(String.valueOf(preset)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(32));
            if (i > 0) params.leftMargin = dp(8);
            chipRow.addView(chip, params);
            chips[i] = chip;
        }
        LinearLayout.LayoutParams chipRowParams = new LinearLayout.LayoutParams(-2, -2);
        chipRowParams.topMargin = dp(18);
        content.addView(chipRow, chipRowParams);

        greeting = new EditText(this);
        greeting.setHint("喵～收下吧");
        greeting.setSingleLine(true);
        // At most 20 characters, which are trimmed before sending.
        greeting.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        greeting.setTextSize(16);
        greeting.setTextColor(INK);
        greeting.setBackground(stroke(0xFFFFFFFF, 0x521E2D45, 12));
        greeting.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout.LayoutParams greetingParams = new LinearLayout.LayoutParams(-1, dp(56));
        greetingParams.topMargin = dp(24);
        content.addView(greeting, greetingParams);

        TextView coverLabel = text("封面", 14, 0xB81E2D45, true);
        coverLabel.setPadding(0, dp(24), 0, dp(12));
        content.addView(coverLabel);
        LinearLayout coverRow = new LinearLayout(this);
        coverRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < COVERS.length; i++) {
            FrameLayout item = coverThumb(COVERS[i]);
            int index = i;
            item.setOnClickListener(view -> {
                cover = index;
                renderCovers();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), dp(84));
            if (i > 0) params.leftMargin = dp(12);
            coverRow.addView(item, params);
            covers[i] = item;
        }
        content.addView(coverRow);

        send = text("塞进红包", 16, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_red_packet, 0, 0, 0);
        send.setCompoundDrawablePadding(dp(8));
        GradientDrawable sendBg = new GradientDrawable();
        sendBg.setColor(RED);
        sendBg.setCornerRadius(dp(28));
        send.setBackground(sendBg);
        send.setPadding(dp(24), 0, dp(24), 0);
        send.setElevation(dp(4));
        send.setOnClickListener(view -> send());
        UiKit.pressFeedback(send);
        // The button is added to root rather than to the scrolling content, so it stays pinned to
        // the bottom edge.
        FrameLayout.LayoutParams sendParams = new FrameLayout.LayoutParams(-1, dp(56), Gravity.BOTTOM);
        sendParams.setMargins(dp(16), 0, dp(16), dp(32));
        root.addView(send, sendParams);

        // Registered after every view that render touches exists, so the setText below safely
        // triggers the first render.
        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) { render(); }
        });

        setContentView(root);
        UiKit.applyPageChrome(this);
        // 88 is one of the presets, so its chip starts out active.
        amount.setText("88");
        renderCovers();
        // Until the refresh finishes, render uses whatever balance is already cached; the callback
        // re-renders with the new value.
        CatfoodHeartbeat.refreshAsync(this, null, result -> render());
    }

    /**
     * Uses palette entries 1 to 3 for the body, the front flap and the seal; entry 0 is only the
     * style key.
     */
    private FrameLayout coverThumb(String[] palette) {
        FrameLayout thumb = new FrameLayout(this);
        GradientDrawable body = new GradientDrawable();
        body.setColor(Color.parseColor(palette[1]));
        body.setCornerRadius(dp(14));
        thumb.setBackground(body);
        // Clips the flap and the seal to the rounded body outline.
        thumb.setClipToOutline(true);
        View front = new View(this);
        GradientDrawable frontBg = new GradientDrawable();
        frontBg.setColor(Color.parseColor(palette[2]));
        float radius = dp(14);
        float wide = 2.0f * radius;
        // Bottom corners get a horizontal radius twice the vertical one; at 14dp that is a 28 by
        // 14 curve, giving the flap a wide, shallow edge.
        frontBg.setCornerRadii(new float[]{radius, radius, radius, radius, wide, radius, wide, radius});
        front.setBackground(frontBg);
        thumb.addView(front, new FrameLayout.LayoutParams(-1, dp(46), Gravity.TOP));
        View seal = new View(this);
        GradientDrawable sealBg = new GradientDrawable();
        sealBg.setShape(GradientDrawable.OVAL);
        sealBg.setColor(Color.parseColor(palette[3]));
        seal.setBackground(sealBg);
        FrameLayout.LayoutParams sealParams = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // An 18dp seal starting at 37dp is centered at 46dp, right on the bottom edge of the 46dp
        // flap.
        sealParams.topMargin = dp(37);
        thumb.addView(seal, sealParams);
        return thumb;
    }

    private void renderCovers() {
        for (int i = 0; i < covers.length; i++) {
            // The selected thumbnail gets a transparent-fill INK outline as its foreground, and
            // the others have theirs cleared.
            covers[i].setForeground(i == cover ? stroke(0, INK, 14) : null);
        }
    }

    /**
     * Empty or unparsable text counts as 0, so the hint "0" and a cleared field both disable
     * sending.
     */
    private long amountValue() {
        try { return Long.parseLong(amount.getText().toString().trim()); }
        catch (NumberFormatException ex) { return 0; }
    }

    /**
     * Example: with a cached balance of 50 and 66 typed, the line reads the balance plus "，不够" in
     * red, and the send button is disabled.
     */
    private void render() {
        long current = CatfoodHeartbeat.cachedBalance(this);
        long value = amountValue();
        balance.setText("余额 " + CatfoodHeartbeat.format(current) + (value > current ? "，不够" : ""));
        balance.setTextColor(value > current ? 0xFFC2413A : 0x8C1E2D45);
        for (int i = 0; i < chips.length; i++) {
            boolean active = PRESETS[i] == value;
            chips[i].setBackground(active ? stroke(0xFFFDE6E3, 0, 8) : stroke(0, 0x3D1E2D45, 8));
            chips[i].setTextColor(active ? 0xFFA8342D : INK);
        }
        // Enabled only for amounts from 1 up to the cached balance, and only while no request is
        // in flight.
        boolean enabled = !sending && value >= 1 && value <= current;
        send.setEnabled(enabled);
        send.setAlpha(enabled ? 1f : 0.45f);
    }

    private void send() {
        long value = amountValue();
        // Rejects a click while a request is running or the amount is below 1; the balance limit
        // is applied through the enabled state that render sets.
        if (sending || value < 1) return;
        sending = true;
        // Re-rendering with sending set disables the button before the thread starts.
        render();
        // The note and cover style are read on the UI thread, so the worker never touches views.
        String note = greeting.getText().toString().trim();
        String style = COVERS[cover][0];
        // The worker gets the application context rather than the activity itself.
        Context appContext = getApplicationContext();
        new Thread(() -> {
            // A null result means success; anything else is shown to the user as an error message.
            String error = RedPackets.sendBlocking(appContext, characterId, value, note, style);
            runOnUiThread(() -> {
                // Nothing is updated if the screen is already closing.
                if (isFinishing() || isDestroyed()) return;
                // Cleared before branching, so after an error the render call can enable the
                // button again.
                sending = false;
                if (error != null) {
                    UiKit.toast(this, error, false);
                    render();
                    return;
                }
                UiKit.toast(this, "红包已发出", true);
                finish();
            });
        }, "red-packet-send").start();
    }

    /**
     * A line color of 0 skips the stroke; when drawn, the stroke is at least 1px wide, and the
     * radius is given in dp.
     */
    private GradientDrawable stroke(int fill, int line, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        if (line != 0) drawable.setStroke(Math.max(1, dp(1.5f)), line);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The size is passed to setTextSize, which treats it as scaled pixels.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Converts density-independent units through UiKit for every size, margin and radius on this
     * screen.
     */
    private int dp(float value) { return UiKit.dp(this, value); }
}
