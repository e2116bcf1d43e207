/*
 * Shows one shared persona, fetched by its code, and lets the user add it as a local contact,
 * report it, or share or withdraw it when it is their own. onCreate reads the code, builds a nav
 * bar, a scrolling body and a bottom add button, then calls load. A successful "detail" response
 * fills item, and render rebuilds the body from it; report and addAsContact do nothing until item
 * is set. Adding asks the server for the "download" item, and importPersona builds sticker groups,
 * a character and reference photos in the background, then posts the result to the UI thread.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonaDetailActivity extends AppCompatActivity {
    static final String EXTRA_CODE = "code";

    /**
     * A single worker, so imports run one at a time off the UI thread. onDestroy shuts it down,
     * after which addAsContact starts a plain thread instead.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private TextView addButton;
    /**
     * Persona JSON from the last successful "detail" call. It stays null until then, which is what
     * report and addAsContact check.
     */
    private JSONObject item;
    /**
     * Persona code, sent as "code" with every request this page makes.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        code = getIntent().getStringExtra(EXTRA_CODE);
        // When no extra is given, the code is taken from the "c" query parameter of the intent's
        // data URI.
        if (code == null && getIntent().getData() != null) code = getIntent().getData().getQueryParameter("c");

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        overlay.addView(content, new FrameLayout.LayoutParams(-1, -1));

        TextView reportBtn = CatViews.text(this, getString(R.string.persona_detail_report), 14, R.color.text_secondary, false);
        reportBtn.setOnClickListener(v -> report());
        content.addView(UiKit.navBar(this, UiText.s(R.string.persona_detail_title), v -> finish(), reportBtn),
                new LinearLayout.LayoutParams(-1, CatViews.dp(this, 56)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 4), CatViews.dp(this, 18), CatViews.dp(this, 24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the space between the nav bar and the
        // bottom bar, which keeps the add button pinned at the bottom.
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bar = CatViews.row(this);
        bar.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 8), CatViews.dp(this, 18), CatViews.dp(this, 16));
        addButton = UiKit.primaryButton(this, UiText.s(R.string.persona_detail_add));
        addButton.setOnClickListener(v -> addAsContact());
        bar.addView(addButton, new LinearLayout.LayoutParams(0, CatViews.dp(this, 46), 1));
        content.addView(bar);
        setContentView(overlay);
        UiKit.applyPageChrome(this);

        // Loading starts only after the views exist, because render writes into body.
        load();
    }

    /**
     * shutdown lets a queued or running import finish. Any later execute call throws
     * RejectedExecutionException, which addAsContact catches.
     */
    @Override protected void onDestroy() { executor.shutdown(); super.onDestroy(); }

    private void load() {
        // Without a code there is nothing to fetch, so the page closes at once.
        if (code == null || code.isEmpty()) { finish(); return; }
        JSONObject payload = PersonaApi.payload(AuthSession.getSessionToken(this), "detail");
        // An exception from put is ignored, and the request is sent regardless.
        try { payload.put("code", code); } catch (Exception ignored) {}
        PersonaApi.call(payload, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // The response can arrive after the user has left the page. Returning early avoids
                // rendering into a page that is closing.
                if (isFinishing() || isDestroyed()) return;
                JSONObject data = response.optJSONObject("data");
                item = data == null ? null : data.optJSONObject("item");
                // If the response has no data.item, the body stays empty under the nav bar and no
                // error is shown.
                if (item != null) render();
            }
            @Override public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) return;
                // Only failures that PersonaApi.disabled recognises turn the persona plaza feature
                // off. Every failure toasts the message and closes the page.
                if (PersonaApi.disabled(message)) FeatureFlags.markDisabled(PersonaDetailActivity.this, FeatureFlags.PERSONA_PLAZA);
                UiKit.toast(PersonaDetailActivity.this, message, false);
                finish();
            }
        });
    }

    private void render() {
        // The body is cleared first, so a second render rebuilds the views instead of appending a
        // duplicate set.
        body.removeAllViews();
        // Head: avatar + name/author/heat.
        LinearLayout profile = CatViews.row(this);
        ImageView avatar = new ImageView(this);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackgroundResource(R.drawable.background_placeholder_default);
        avatar.setClipToOutline(true);
        RemoteImage.load(this, avatar, item.optString("avatar_url"), CatViews.dp(this, 64));
        profile.addView(avatar, new LinearLayout.LayoutParams(CatViews.dp(this, 64), CatViews.dp(this, 64)));
        LinearLayout meta = new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL);
        meta.addView(CatViews.text(this, item.optString("name"), 18, R.color.text_primary, true));
        meta.addView(CatViews.text(this, UiText.f(R.string.persona_detail_author, item.optString("author")), 12, R.color.text_secondary, false));
        LinearLayout heatRow = CatViews.row(this); ImageView paw = new ImageView(this);
        paw.setImageResource(R.drawable.ic_heat_paw_generated); paw.setColorFilter(0xffd4537e);
        heatRow.addView(paw, new LinearLayout.LayoutParams(CatViews.dp(this, 14), CatViews.dp(this, 14)));
        // optInt yields 0 when "downloads" is missing. The number is formatted by
        // PersonaPlazaPanel.heat before it goes into the string.
        TextView heat = CatViews.text(this, UiText.f(R.string.persona_detail_downloads, PersonaPlazaPanel.heat(item.optInt("downloads"))), 12, R.color.text_primary, false);
        heat.setTextColor(0xffc2577a);
        heatRow.addView(heat, CatViews.params(this, -2, -2, 3, 0, 0, 0));
        meta.addView(heatRow, CatViews.params(this, -2, -2, 0, 4, 0, 0));
        profile.addView(meta, CatViews.params(this, -2, -2, 14, 0, 0, 0));
        body.addView(profile, CatViews.params(this, -1, -2, 0, 4, 0, 0));

        // Reference photos (up to 3).
        JSONArray refs = item.optJSONArray("reference_urls");
        // The section appears only when there is at least one URL. thumbnails shows at most three,
        // even if the server sends more.
        if (refs != null && refs.length() > 0) {
            body.addView(UiKit.sectionLabel(this, UiText.s(R.string.persona_detail_portrait)));
            body.addView(thumbnails(refs, 3, 10));
        }

        // Persona setting.
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.common_persona)));
        LinearLayout personaCard = UiKit.groupCard(this);
        personaCard.setPadding(CatViews.dp(this, 14), CatViews.dp(this, 12), CatViews.dp(this, 14), CatViews.dp(this, 12));
        TextView persona = CatViews.text(this, item.optString("persona"), 15, R.color.text_primary, false);
        persona.setLineSpacing(0, 1.2f);
        persona.setTextIsSelectable(true);
        personaCard.addView(persona);
        body.addView(personaCard);

        JSONArray stickers = item.optJSONArray("stickers");
        if (stickers != null && stickers.length() > 0) {
            // The label counts all stickers, but the row below shows only the first four.
            body.addView(UiKit.sectionLabel(this, UiText.f(R.string.persona_detail_stickers, stickers.length())));
            JSONArray urls = new JSONArray();
            for (int i = 0; i < stickers.length() && i < 4; i++) urls.put(stickers.optJSONObject(i).optString("url"));
            body.addView(thumbnails(urls, 4, 8));
        }

        // Own persona: QR share + withdraw.
        if (item.optBoolean("mine")) {
            // These actions appear only for the user's own persona, and report refuses to act on
            // that same case.
            LinearLayout actions = CatViews.row(this);
            TextView qr = UiKit.primaryButton(this, UiText.s(R.string.qr_card_share_qr));
            UiKit.styleButton(qr, false);
            qr.setOnClickListener(v -> PersonaShareDialog.show(this, item));
            TextView withdraw = UiKit.primaryButton(this, UiText.s(R.string.profile_card_revert));
            UiKit.styleButton(withdraw, false);
            // withdraw is passed only as the confirm action of the bubble, so a single tap never
            // withdraws.
            withdraw.setOnClickListener(v -> CatBubble.show(this, UiText.s(R.string.persona_detail_withdraw_title),
                    UiText.s(R.string.persona_detail_withdraw_message), UiText.s(R.string.profile_card_revert), this::withdraw, UiText.s(R.string.persona_detail_think_again), null, true));
            actions.addView(qr, new LinearLayout.LayoutParams(0, CatViews.dp(this, 46), 1));
            LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, CatViews.dp(this, 46), 1);
            second.setMarginStart(CatViews.dp(this, 10));
            actions.addView(withdraw, second);
            body.addView(actions, CatViews.params(this, -1, -2, 0, 18, 0, 0));
        }
    }

    /**
     * Lays out exactly count equal square slots in one row. Slots without a URL are made INVISIBLE
     * rather than GONE, so they still take up space and the visible images keep the same size and
     * position.
     */
    private View thumbnails(JSONArray urls, int count, float gapDp) {
        LinearLayout row = CatViews.row(this);
        // Screen width, minus 36 dp for the body's 18 dp side padding, minus the gaps, divided by
        // count. Example: a 1080 px wide screen at density 3 with count 3 and a 10 dp gap gives
        // (1080 − 108 − 60) / 3 = 304 px per square.
        int size = (int) ((getResources().getDisplayMetrics().widthPixels - CatViews.dp(this, 36) - CatViews.dp(this, gapDp) * (count - 1)) / (float) count);
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(CatViews.round(this, getColor(R.color.line_soft), 12, 0, 0));
            image.setClipToOutline(true);
            if (i < urls.length()) RemoteImage.load(this, image, urls.optString(i), size);
            else image.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i > 0) params.setMarginStart(CatViews.dp(this, gapDp));
            row.addView(image, params);
        }
        return row;
    }

    /**
     * Builds a dialog sheet with the persona's QR card. Its save button stores the card as an
     * image, and its share button sends the name and share_url as text.
     */
    private void showQr() {
        Dialog sheet = new Dialog(this); sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(this, UiText.s(R.string.persona_share_title));
        View card = com.daldenia.cn.CatQrCards.personaCard(this, item);
        content.addView(card, CatViews.params(this, -1, -2, 0, 8, 0, 0));
        LinearLayout actions = CatViews.row(this);
        TextView save = UiKit.primaryButton(this, UiText.s(R.string.persona_detail_save_qr));
        UiKit.styleButton(save, false);
        // The saved image's file name is built from the persona code.
        save.setOnClickListener(v -> com.daldenia.cn.CatQrCards.save(this, card, UiText.f(R.string.persona_detail_image_name, code)));
        TextView share = UiKit.primaryButton(this, UiText.s(R.string.qr_card_share_friends));
        share.setOnClickListener(v -> com.daldenia.cn.CatQrCards.shareText(this, UiText.f(R.string.persona_detail_share_text, item.optString("name"), item.optString("share_url"))));
        actions.addView(save, new LinearLayout.LayoutParams(0, CatViews.dp(this, 46), 1));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, CatViews.dp(this, 46), 1);
        second.setMarginStart(CatViews.dp(this, 10));
        actions.addView(share, second);
        content.addView(actions, CatViews.params(this, -1, -2, 0, 16, 0, 0));
        sheet.setContentView(content); UiKit.prepareSheet(sheet); sheet.show(); UiKit.layoutSheet(sheet);
    }

    /**
     * Sends a single action for this persona's code. On success it shows done as a positive toast
     * and closes the page when finish is true; on failure it only toasts the server's message.
     */
    private void simple(String action, String done, boolean finish) {
        JSONObject payload = PersonaApi.payload(AuthSession.getSessionToken(this), action);
        try { payload.put("code", code); } catch (Exception ignored) {}
        PersonaApi.call(payload, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed()) return;
                UiKit.toast(PersonaDetailActivity.this, done, true);
                if (finish) finish();
            }
            @Override public void onFailure(String message) { if (!isFinishing() && !isDestroyed()) UiKit.toast(PersonaDetailActivity.this, message, false); }
        });
    }
    private void withdraw() { simple("withdraw", UiText.s(R.string.profile_card_reverted), true); }
    /**
     * Does nothing before the detail has loaded or when the persona is the user's own. Otherwise a
     * report is sent only after the bubble is confirmed.
     */
    private void report() { if (item == null || item.optBoolean("mine")) return;
        CatBubble.show(this, UiText.s(R.string.persona_detail_report_title), UiText.s(R.string.persona_detail_report_message), UiText.s(R.string.persona_detail_report),
                () -> simple("report", UiText.s(R.string.persona_detail_reported), false), UiText.s(R.string.group_role_sheet_cancel), null, true); }

    /**
     * The button is disabled before the request and stays disabled on success; only failed
     * re-enables it. This keeps repeated taps from starting parallel imports.
     */
    private void addAsContact() {
        if (item == null) return;
        addButton.setEnabled(false);
        addButton.setText(getString(R.string.persona_detail_adding));
        // The server hands back the full persona + sticker URLs.
        JSONObject payload = PersonaApi.payload(AuthSession.getSessionToken(this), "download");
        try { payload.put("code", code); } catch (Exception ignored) {}
        PersonaApi.call(payload, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // Unlike load(), this callback does not check whether the activity is finishing.
                // The import starts regardless; once onDestroy has shut the executor down it runs
                // on a thread of its own.
                JSONObject data = response.optJSONObject("data");
                JSONObject full = data == null ? null : data.optJSONObject("item");
                // A response without an item counts as a failure, so the button is restored.
                if (full == null) { failed(UiText.s(R.string.persona_detail_load_failed)); return; }
                try { executor.execute(() -> importPersona(full)); }
                catch (RejectedExecutionException closed) { new Thread(() -> importPersona(full), "persona-import").start(); }
            }
            @Override public void onFailure(String message) { failed(message); }
        });
    }

    /**
     * Runs on a background thread with blocking downloads and storage calls, all using the
     * application context. Sticker groups come before the character because the character is
     * created with their ids. Reference photos come after because they are saved under the new
     * character's id.
     */
    private void importPersona(JSONObject persona) {
        Context app = getApplicationContext();
        try {
            File avatar = RemoteImage.fetch(app, persona.optString("avatar_url"));
            // One local sticker group per plaza group, recreated by group name.
            Map<String, String> groupIds = new LinkedHashMap<>();
            JSONArray stickers = persona.optJSONArray("stickers");
            for (int i = 0; stickers != null && i < stickers.length(); i++) {
                JSONObject sticker = stickers.optJSONObject(i);
                String name = sticker.optString("group").trim();
                // Stickers with no group name all share one group named after the persona.
                if (name.isEmpty()) name = UiText.f(R.string.persona_detail_sticker_group_name, persona.optString("name"));
                String groupId = groupIds.get(name);
                if (groupId == null) { groupId = StickerStore.createGroup(app, name).id; groupIds.put(name, groupId); }
                File image = RemoteImage.fetch(app, sticker.optString("url"));
                // A sticker whose image fails to download is skipped, but its group has already
                // been created and stays in the map.
                if (image != null) StickerStore.createSticker(app, groupId, sticker.optString("emotion"), Uri.fromFile(image));
            }
            CharacterStore.CharacterSummary created = CharacterStore.create(app, persona.optString("name"),
                    persona.optString("persona"), avatar == null ? null : Uri.fromFile(avatar),
                    defaultModelId(app), new ArrayList<>(groupIds.values()));
            JSONArray refs = persona.optJSONArray("reference_urls");
            // Imports at most three references. Each one keeps its index i, so a failed download
            // leaves that slot empty instead of shifting later images down.
            for (int i = 0; refs != null && i < refs.length() && i < 3; i++) {
                File reference = RemoteImage.fetch(app, refs.optString(i));
                if (reference != null) AppStorage.saveCharacterReference(app, created.id, i, Uri.fromFile(reference));
            }
            // The views are updated only if the page is still alive. On success the button keeps
            // its disabled state and shows the added label.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
                addButton.setText(getString(R.string.persona_detail_added));
                SyncGate.push(this, () -> CatBubble.show(this, UiText.s(R.string.persona_detail_added_title),
                        UiText.f(R.string.persona_detail_added_message, persona.optString("name")), UiText.s(R.string.group_buy_ok), () -> {}));
            }});
        } catch (Exception error) {
            // Any exception ends the import here. Groups, stickers or a character already created
            // are not removed, and failed restores the button.
            failed(UiText.f(R.string.persona_detail_add_failed, error.getMessage()));
        }
    }

    /**
     * Makes a blocking network call when no existing character has a model, so it must stay off
     * the UI thread; importPersona is its only caller.
     */
    private long defaultModelId(Context app) {
        // Reuse a partner's model if the user already has one; otherwise the first available model.
        for (CharacterStore.CharacterSummary existing : CharacterStore.getAll(app)) if (existing.modelId > 0) return existing.modelId;
        AuthApi.Result models = AuthApi.postForResult("models.php", AuthApi.payload("session_token", AuthSession.getSessionToken(app)), 15_000);
        JSONArray items = models.success && models.data() != null ? models.data().optJSONArray("models") : null;
        // Otherwise the first listed model with a positive id is used. It returns 0 when the
        // request fails or no model qualifies, and the character is then created with 0.
        for (int i = 0; items != null && i < items.length(); i++) { long id = items.optJSONObject(i).optLong("id"); if (id > 0) return id; }
        return 0;
    }

    /**
     * Can be called from any thread because it posts to the UI thread. The button is restored and
     * the message shown only if the page is still alive.
     */
    private void failed(String message) {
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { addButton.setEnabled(true); addButton.setText(getString(R.string.persona_detail_add)); UiKit.toast(this, message, false); }});
    }
}
