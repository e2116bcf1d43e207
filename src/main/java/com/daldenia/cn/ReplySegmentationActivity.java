/*
 * Settings screen for how one character's replies are split. It offers an on/off switch, a
 * delimiter text shown as one removable chip per distinct character, a remove-punctuation switch,
 * and a whitelist field that can only be edited when both switches are on. The character id comes
 * from the intent extra. Settings are read and written through ChatStore on a single background
 * thread, and the results are applied on the UI thread. Editing the delimiters rebuilds the chips,
 * either switch re-applies which controls are enabled, and a successful save closes the screen.
 */
package com.daldenia.cn;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplySegmentationActivity extends AppCompatActivity {
    public static final String EXTRA_CHARACTER_ID = "character_id";

    /**
     * One thread, so a load and a later save run in submission order and never overlap.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private String characterId;

    private SwitchMaterial enabledSwitch;
    private EditText delimitersInput;
    private SwitchMaterial removePunctuationSwitch;
    private TextView whitelistLabel;
    private EditText whitelistInput;
    private View chipsScroll;
    private LinearLayout chips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_segmentation);
        UiKit.applyPageChrome(this);

        // May be null or empty; load and save then do nothing, and the controls keep their layout
        // defaults.
        characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        enabledSwitch = findViewById(R.id.replySegmentationEnabled);
        delimitersInput = findViewById(R.id.replySegmentationDelimiters);
        removePunctuationSwitch = findViewById(R.id.replySegmentationRemovePunctuation);
        whitelistLabel = findViewById(R.id.replySegmentationWhitelistLabel);
        whitelistInput = findViewById(R.id.replySegmentationWhitelist);
        chipsScroll = findViewById(R.id.replySegmentationChipsScroll);
        chips = findViewById(R.id.replySegmentationChips);

        // Any change to the delimiter text rebuilds the chips, including setText from load and
        // from removeDelimiter.
        delimitersInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { renderChips(); }
        });
        findViewById(R.id.replySegmentationBack).setOnClickListener(v -> finish());
        findViewById(R.id.replySegmentationSave).setOnClickListener(v -> save());
        if (ChatStore.isInnerOs(this, characterId)) showInnerOsNotice();
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> updateAvailability());
        removePunctuationSwitch.setOnCheckedChangeListener((button, checked) -> updateAvailability());
        load();
    }

    /** 在设置卡片上方插入内心 OS 角色的提示。 */
    private void showInnerOsNotice() {
        // The notice goes into the layout that holds the switch's card, at index 0 above every
        // other child; if that layout is not a LinearLayout, no notice is shown.
        View card = findViewById(R.id.replySegmentationEnabled).getParent() == null ? null
                : (View) findViewById(R.id.replySegmentationEnabled).getParent();
        if (card == null || !(card.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) card.getParent();
        TextView notice = new TextView(this);
        notice.setText(R.string.reply_segmentation_inner_os_notice);
        notice.setTextSize(13);
        notice.setLineSpacing(UiKit.dp(this, 2), 1f);
        notice.setTextColor(ContextCompat.getColor(this, R.color.brand_green_deep));
        notice.setPadding(UiKit.dp(this, 14), UiKit.dp(this, 10), UiKit.dp(this, 14), UiKit.dp(this, 10));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(UiKit.dp(this, 12));
        bg.setColor(ContextCompat.getColor(this, R.color.brand_green_soft));
        notice.setBackground(bg);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = UiKit.dp(this, 12);
        parent.addView(notice, 0, lp);
    }

    private void load() {
        if (characterId == null || characterId.isEmpty()) return;
        String id = characterId;
        ioExecutor.execute(() -> {
            ChatStore.ReplySegmentation settings = ChatStore.getReplySegmentation(this, id);
            runOnUiThread(() -> {
                // Drops the result if the screen is already finishing when the read completes.
                if (!id.equals(characterId) || isFinishing()) return;
                enabledSwitch.setChecked(settings.enabled);
                delimitersInput.setText(settings.delimiters);
                removePunctuationSwitch.setChecked(settings.removePunctuation);
                whitelistInput.setText(settings.whitelist);
                // Called directly because setChecked fires the listeners only when the state
                // actually changes, so a stored value equal to the default would leave
                // availability unset.
                updateAvailability();
            });
        });
    }

    private void updateAvailability() {
        boolean enabled = enabledSwitch.isChecked();
        // The whitelist applies only with punctuation removal on, so it stays dimmed unless both
        // switches are checked.
        boolean whitelistEnabled = enabled && removePunctuationSwitch.isChecked();
        delimitersInput.setEnabled(enabled);
        removePunctuationSwitch.setEnabled(enabled);
        whitelistLabel.setEnabled(whitelistEnabled);
        whitelistInput.setEnabled(whitelistEnabled);
        delimitersInput.setAlpha(enabled ? 1f : .45f);
        chipsScroll.setAlpha(enabled ? 1f : .45f);
        for (int i = 0; i < chips.getChildCount(); i++) chips.getChildAt(i).setEnabled(enabled);
        removePunctuationSwitch.setAlpha(enabled ? 1f : .45f);
        whitelistLabel.setAlpha(whitelistEnabled ? 1f : .45f);
        whitelistInput.setAlpha(whitelistEnabled ? 1f : .45f);
    }

    private void renderChips() {
        chips.removeAllViews();
        String raw = delimitersInput.getText().toString();
        // One chip per distinct code point, in first-seen order; newline, carriage return and tab
        // get none. Example: "，。，" yields chips for ， and 。.
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        raw.codePoints()
                .filter(cp -> cp != '\n' && cp != '\r' && cp != '\t')
                .forEach(seen::add);
        for (int codePoint : seen) {
            String symbol = new String(Character.toChars(codePoint));
            // A space has no visible glyph, so it gets a label from a string resource.
            String label = codePoint == ' ' ? getString(R.string.reply_segmentation_chip_space) : symbol;
            TextView chip = CatViews.chip(this, label + "  ×");
            CatViews.styleChip(this, chip, true);
            chip.setContentDescription(getString(R.string.reply_segmentation_chip_remove, label));
            chip.setOnClickListener(v -> removeDelimiter(symbol));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    UiKit.dp(this, 32));
            if (chips.getChildCount() > 0) lp.setMarginStart(UiKit.dp(this, 8));
            chips.addView(chip, lp);
        }
        chipsScroll.setVisibility(seen.isEmpty() ? View.GONE : View.VISIBLE);
        boolean enabled = enabledSwitch.isChecked();
        // The chips are created fresh on every render, so they must take the current enabled state
        // here as well as in updateAvailability.
        for (int i = 0; i < chips.getChildCount(); i++) chips.getChildAt(i).setEnabled(enabled);
    }

    private void removeDelimiter(String symbol) {
        // replace removes every occurrence of the symbol, and the following setText makes the
        // watcher rebuild the chips.
        String updated = delimitersInput.getText().toString().replace(symbol, "");
        delimitersInput.setText(updated);
        delimitersInput.setSelection(updated.length());
    }

    private void save() {
        if (characterId == null || characterId.isEmpty()) return;
        ChatStore.ReplySegmentation settings = new ChatStore.ReplySegmentation(
                enabledSwitch.isChecked(),
                delimitersInput.getText().toString(),
                removePunctuationSwitch.isChecked(),
                whitelistInput.getText().toString());
        // Stays disabled while the write runs, so repeated taps do not queue more writes.
        findViewById(R.id.replySegmentationSave).setEnabled(false);
        ioExecutor.execute(() -> {
            try {
                // On success the screen closes; on IOException the button is re-enabled and the
                // screen stays open with no message shown.
                ChatStore.setReplySegmentation(this, characterId, settings);
                runOnUiThread(this::finish);
            } catch (IOException e) {
                runOnUiThread(() -> findViewById(R.id.replySegmentationSave).setEnabled(true));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown lets an already queued read or write finish but accepts no new tasks.
        ioExecutor.shutdown();
        super.onDestroy();
    }
}
