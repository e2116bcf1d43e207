/*
 * Shows the stored voice-call history for one character, read from VoiceCallStore for the current
 * owner on a background thread. Without a call_id extra it lists calls under date headings, and
 * each row opens another instance of this activity with that call_id. In that mode it shows one
 * call's summary and transcript over the character's scene background. The user id and API
 * environment are captured at creation. valid() compares them with the current values, so results
 * from the background are dropped, and the activity finishes on resume, once the account or
 * environment has changed.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only view over the locally stored, owner-scoped call history. */
public final class VoiceCallHistoryActivity extends AppCompatActivity {
    /**
     * A single thread, so reloads run one after another. It is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final CallBackground background = new CallBackground();
    private String character, callId, person, owner, environment;
    private int account;
    private LinearLayout body;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        character = getIntent().getStringExtra("character_id");
        callId = getIntent().getStringExtra("call_id");
        // person falls back to a generic other-side label when there is no character id or no
        // summary is found.
        CharacterStore.CharacterSummary summary = character == null ? null
                : SyncGate.character(this, character);
        person = summary == null ? UiText.s(R.string.voice_history_other_side) : summary.name;
        // Captured once here; valid() later compares account and environment against these values.
        account = AuthSession.getUserId(this);
        environment = ApiEnvironment.current();
        owner = AppStorage.voiceCallAccount(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.addView(UiKit.navBar(this, UiText.s(callId == null
                ? R.string.voice_history_title : R.string.voice_history_content_title),
                view -> finish(), null), new LinearLayout.LayoutParams(-1, dp(56)));
        FrameLayout sceneFrame = new FrameLayout(this);
        // The scene image and scrim are built only in detail mode. In list mode the frame holds
        // just the scroll view.
        if (callId != null) {
            ImageView scene = new ImageView(this);
            sceneFrame.addView(scene, new FrameLayout.LayoutParams(-1, -1));
            sceneFrame.addView(CallTranscript.scrim(this), new FrameLayout.LayoutParams(-1, -1));
            background.load(this, scene, character);
        }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(16), dp(16), dp(28));
        scroll.addView(body); sceneFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // A height of 0 with weight 1 lets the frame fill the space below the 56dp nav bar.
        root.addView(sceneFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root); UiKit.applyPageChrome(this);
        load();
    }
    /**
     * owner is not compared here; only the account id and the environment are.
     */
    private boolean valid() { return !isFinishing() && !isDestroyed()
            && account == AuthSession.getUserId(this) && environment.equals(ApiEnvironment.current()); }

    @Override protected void onResume() {
        super.onResume(); if (!valid()) finish();
    }

    private void load() {
        body.removeAllViews(); notice(UiText.s(R.string.voice_history_loading),
                UiText.s(R.string.voice_history_local_only));
        // A blank id replaces the loading notice with a friend-missing message and skips the read.
        if (character == null || character.trim().isEmpty()) {
            body.removeAllViews(); notice(UiText.s(R.string.voice_history_friend_missing),
                    UiText.s(R.string.voice_history_reopen_from_chat)); return;
        }
        io.execute(() -> {
            try {
                // Reads on the io thread. Any exception from the read goes to the catch branch
                // below.
                JSONArray calls = VoiceCallStore.read(this, character, owner);
                runOnUiThread(() -> {
                    // Checked on the UI thread because the activity may have finished, or the
                    // account or environment changed, while the read ran.
                    if (!valid()) return;
                    body.removeAllViews();
                    if (callId == null) showList(calls);
                    else showCall(VoiceCallStore.find(calls, callId));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!valid()) return;
                    body.removeAllViews();
                    notice(UiText.s(R.string.voice_history_read_failed),
                            UiText.s(R.string.voice_history_read_failed_detail));
                    TextView retry = text(getString(R.string.voice_history_reload),
                            15, R.color.brand_green_deep);
                    retry.setGravity(Gravity.CENTER); retry.setMinHeight(dp(48));
                    retry.setBackgroundResource(R.drawable.background_card);
                    body.addView(retry);
                    // Tapping retry runs load() again, which clears the body and queues a new
                    // read.
                    retry.setOnClickListener(none -> load());
                });
            }
        });
    }

    /**
     * Walks the array from the last entry to the first. A date heading is added whenever a row's
     * day differs from the previous row's, so only adjacent same-day rows share one. Example: days
     * A, A, B give heading A, two rows, then heading B.
     */
    private void showList(JSONArray calls) {
        if (calls.length() == 0) {
            notice(UiText.s(R.string.voice_history_empty), UiText.f(R.string.voice_history_empty_detail, person));
            return;
        }
        TextView intro = text(getString(R.string.voice_history_subtitle, person), 13, R.color.text_secondary);
        body.addView(intro); space(16); String last = "";
        for (int i = calls.length() - 1; i >= 0; i--) {
            JSONObject call = calls.optJSONObject(i); if (call == null) continue;
            // A missing started_at reads as 0 and is formatted as that epoch instant.
            String day = date(call.optLong("started_at"), UiText.s(R.string.voice_history_date_format));
            if (!day.equals(last)) { last = day; TextView heading = text(day, 13,
                    R.color.text_secondary); body.addView(heading); space(8); }
            LinearLayout item = new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(16), dp(16), dp(12), dp(16));
            item.setBackgroundResource(R.drawable.background_card);
            ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.ic_call_speaker);
            icon.setImageTintList(UiKit.iconTint(this));
            item.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(12), 0, dp(8), 0);
            TextView title = text(UiText.f(R.string.voice_history_item_title,
                    date(call.optLong("started_at"), "HH:mm")), 16, R.color.text_primary);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); labels.addView(title);
            TextView caption = text(summary(call), 13, R.color.text_secondary);
            caption.setPadding(0, dp(6), 0, 0); labels.addView(caption);
            JSONArray messages = call.optJSONArray("messages");
            String excerpt = UiText.s(R.string.voice_history_no_transcript);
            // The preview shows the last message, prefixed with the character's name if it was
            // incoming, or with the "me" label otherwise.
            if (messages != null && messages.length() > 0) {
                JSONObject final_ = messages.optJSONObject(messages.length() - 1);
                if (final_ != null) excerpt = (final_.optBoolean("incoming") ? person
                        : getString(R.string.chat_quote_me)) + "：" + final_.optString("text");
            }
            TextView preview = text(excerpt, 14, R.color.text_secondary);
            preview.setMaxLines(1); preview.setEllipsize(TextUtils.TruncateAt.END);
            preview.setPadding(0, dp(8), 0, 0); labels.addView(preview);
            item.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            ImageView arrow = UiKit.chevron(this); arrow.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(16), dp(16));
            arrowParams.setMarginStart(dp(8)); item.addView(arrow, arrowParams);
            // The row is focusable, and screen readers get the title and caption together; the
            // chevron is kept out of accessibility.
            item.setFocusable(true); item.setContentDescription(getString(
                    R.string.voice_history_item_a11y, title.getText(), caption.getText()));
            UiKit.pressFeedback(item);
            // Each row captures its own call and opens a new instance in detail mode for that id.
            item.setOnClickListener(none -> startActivity(new Intent(this, VoiceCallHistoryActivity.class)
                    .putExtra("character_id", character).putExtra("call_id", call.optString("id"))));
            body.addView(item, new LinearLayout.LayoutParams(-1, -2)); space(12);
        }
    }

    private void showCall(JSONObject call) {
        // find returns null when the id is not in the stored list, and this shows an unavailable
        // notice instead.
        if (call == null) { notice(UiText.s(R.string.voice_history_record_unavailable),
                UiText.s(R.string.voice_history_no_sync_note)); return; }
        // The header notice shows the call's date and time with its summary. The transcript or a
        // no-speech notice comes after it.
        notice(date(call.optLong("started_at"), UiText.s(R.string.voice_history_datetime_format)),
                summary(call));
        JSONArray parts = call.optJSONArray("messages");
        if (parts == null || parts.length() == 0) {
            notice(UiText.s(R.string.voice_history_no_speech),
                    UiText.s(R.string.voice_history_info_kept));
            return;
        }
        LinearLayout transcriptBox = new LinearLayout(this);
        body.addView(transcriptBox, new LinearLayout.LayoutParams(-1, -2));
        CallTranscript transcript = new CallTranscript(this, transcriptBox,
                person, true, true, true, false);
        for (int i = 0; i < parts.length(); i++) {
            JSONObject line = parts.optJSONObject(i); if (line == null) continue;
            // Ids come from the array index, such as "t0" and "t1". Skipped null entries still use
            // up an index.
            transcript.line("t" + i, line.optBoolean("incoming"), line.optString("text"),
                    line.optLong("at"));
        }
    }

    /**
     * Example: 95000 ms gives 95 s, which is passed to the duration format as 1 and 35.
     */
    private String summary(JSONObject call) {
        long seconds = Math.max(0, call.optLong("duration_ms")) / 1000;
        String duration = String.format(Locale.CHINA, UiText.s(R.string.voice_history_duration_format),
                seconds / 60, seconds % 60);
        String reason = call.optString("reason");
        // A missing or zero ended_at marks the call as incomplete, wrapping only the duration and
        // ignoring the reason.
        if (call.optLong("ended_at") == 0)
            return UiText.f(R.string.voice_history_incomplete, duration);
        // The estimated suffix is added when the reason contains "时间跨度"; any non-empty reason
        // follows after " · ".
        return duration + (reason.contains("时间跨度") ? UiText.s(R.string.voice_history_estimated_suffix) : "")
                + (reason.isEmpty() ? "" : " · " + reason);
    }

    /**
     * Builds a centered card with a title and detail line, then adds 16dp of space after it.
     */
    private void notice(String title, String detail) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER); box.setPadding(dp(16), dp(24), dp(16), dp(24));
        box.setBackgroundResource(R.drawable.background_card);
        TextView heading = text(title, 16, R.color.text_primary); heading.setGravity(Gravity.CENTER);
        box.addView(heading);
        TextView sub = text(detail, 13, R.color.text_secondary); sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(8), 0, 0); box.addView(sub);
        body.addView(box, new LinearLayout.LayoutParams(-1, -2)); space(16);
    }

    private TextView text(String value, int sp, int colorRes) {
        TextView view = new TextView(this); view.setText(value);
        view.setTextSize(UiTokens.ladderRes(sp, colorRes)); view.setTextColor(ContextCompat.getColor(this, colorRes));
        view.setLineSpacing(dp(3), 1f); return view;
    }
    private void space(int height) { spaceIn(body, height); }
    /**
     * Adds a 1-pixel-wide Space whose height is given in dp.
     */
    private void spaceIn(LinearLayout parent, int height) { parent.addView(new Space(this),
            new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Uses the device's default time zone and Chinese locale symbols.
     */
    private String date(long epochMilliseconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(epochMilliseconds));
    }
    private int dp(int value) { return UiKit.dp(this, value); }
    @Override protected void onDestroy() {
        background.close();
        // shutdownNow interrupts a running read. Any UI posts still queued are caught by the
        // isDestroyed check inside valid().
        io.shutdownNow();
        super.onDestroy();
    }
}
