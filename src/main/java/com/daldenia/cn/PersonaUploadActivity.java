/*
 * Lets the user publish one of their saved characters to a shared plaza: it first lists the stored
 * characters, then shows an edit form for the chosen one, and finally uploads it on a background
 * thread. showContacts and showForm both rebuild the same scrolling body, and the publish button
 * in the nav bar is shown only while the form is up. Selection state is kept in fields: the chosen
 * character, the name and persona inputs, the sticker switch and the set of picked sticker groups.
 * publish reads that state on the UI thread and hands copies to the executor. The executor then
 * runs the create, add_stickers and publish requests in that order, using the code that create
 * returns.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonaUploadActivity extends AppCompatActivity {
    /**
     * Upper limit on stickers gathered across all picked groups; the same number is also shown in
     * the switch's note text.
     */
    private static final int MAX_STICKERS = 80;

    /**
     * With a single thread, upload steps and any repeated publish tasks run one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ids of the sticker groups toggled on by the chips. Insertion order is kept, so a group's
     * position in groupIds matches its slot in groupNames.
     */
    private final Set<String> groups = new LinkedHashSet<>();
    private LinearLayout body;
    private TextView publish;
    /**
     * Character whose form is open; it stays null until a contact row is tapped, and publish does
     * nothing while it is null.
     */
    private CharacterStore.CharacterSummary chosen;
    private EditText nameField, personaField;
    private SwitchMaterial stickerSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        page.addView(column, new FrameLayout.LayoutParams(-1, -1));

        publish = CatViews.text(this, getString(R.string.persona_upload_publish), 14, R.color.text_primary, true);
        publish.setTextColor(getColor(android.R.color.white));
        publish.setGravity(Gravity.CENTER);
        publish.setPadding(CatViews.dp(this, 16), 0, CatViews.dp(this, 16), 0);
        publish.setMinHeight(CatViews.dp(this, 32));
        publish.setBackground(CatViews.round(this, getColor(R.color.brand_green), 16, 0, 0));
        publish.setVisibility(View.INVISIBLE);
        publish.setOnClickListener(view -> publish());
        column.addView(UiKit.navBar(this, UiText.s(R.string.persona_upload_title), view -> finish(), publish), new LinearLayout.LayoutParams(-1, CatViews.dp(this, 56)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 4), CatViews.dp(this, 18), CatViews.dp(this, 40));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        UiKit.applyPageChrome(this);
        showContacts();
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new tasks but does not interrupt an upload already running; that is why
        // its UI callbacks check isFinishing and isDestroyed.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the persona editor launched from showForm. The personaField check
        // skips the result if the form has not been built.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && personaField != null) personaField.setText(data.getStringExtra(PersonaEditActivity.EXTRA_TEXT));
    }

    private void showContacts() {
        body.removeAllViews();
        // The publish button is hidden in the contact list because there is no chosen character to
        // send yet.
        publish.setVisibility(View.INVISIBLE);
        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.persona_upload_pick_friend)));
        List<CharacterStore.CharacterSummary> contacts = CharacterStore.getAll(this);
        // With no stored characters, only a notice is shown and no rows are built.
        if (contacts.isEmpty()) {
            body.addView(CatViews.text(this, getString(R.string.persona_upload_no_friends), 14, R.color.text_secondary, false), CatViews.params(this, -1, -2, 4, 24, 0, 0));
            return;
        }
        for (CharacterStore.CharacterSummary contact : contacts) {
            LinearLayout row = UiKit.groupCard(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(CatViews.dp(this, 14), CatViews.dp(this, 12), CatViews.dp(this, 14), CatViews.dp(this, 12));
            ImageView photo = avatar(contact, 44);
            row.addView(photo, new LinearLayout.LayoutParams(CatViews.dp(this, 44), CatViews.dp(this, 44)));
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(CatViews.text(this, contact.name, 16, R.color.text_primary, true));
            TextView setting = CatViews.text(this, contact.setting, 13, R.color.text_secondary, false);
            setting.setMaxLines(1);
            setting.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(setting);
            row.addView(text, CatViews.params(this, 0, -2, 12, 0, 0, 0));
            ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1;
            row.addView(UiKit.chevron(this));
            row.setOnClickListener(view -> showForm(contact));
            // The section label is already child 0, so the first row sees a child count of 1 and
            // gets no top margin; every later row gets 10.
            body.addView(row, CatViews.params(this, -1, -2, 0, body.getChildCount() <= 1 ? 0 : 10, 0, 0));
        }
    }

    private ImageView avatar(CharacterStore.CharacterSummary contact, int sizeDp) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundResource(R.drawable.background_placeholder_default);
        // Any failure loading the avatar URI is swallowed, leaving the placeholder background
        // visible.
        view.setClipToOutline(true);
        if (contact.avatarUri != null && !contact.avatarUri.isEmpty()) {
            try {
                view.setImageURI(Uri.parse(contact.avatarUri));
            } catch (Exception ignored) {
            }
        }
        return view;
    }

    private void showForm(CharacterStore.CharacterSummary contact) {
        // The group selection is cleared so that chips, which are always built unselected, match
        // the set.
        chosen = contact;
        groups.clear();
        body.removeAllViews();
        publish.setVisibility(View.VISIBLE);

        LinearLayout card = UiKit.groupCard(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(CatViews.dp(this, 14), CatViews.dp(this, 14), CatViews.dp(this, 14), CatViews.dp(this, 14));
        card.addView(avatar(contact, 56), new LinearLayout.LayoutParams(CatViews.dp(this, 56), CatViews.dp(this, 56)));
        LinearLayout nameWrap = new LinearLayout(this);
        nameWrap.setOrientation(LinearLayout.VERTICAL);
        nameWrap.addView(CatViews.text(this, getString(R.string.persona_upload_name), 12, R.color.text_secondary, false));
        nameField = field(contact.name, false);
        nameWrap.addView(nameField, CatViews.params(this, -1, CatViews.dp(this, 44), 0, 6, 0, 0));
        card.addView(nameWrap, CatViews.params(this, 0, -2, 14, 0, 0, 0));
        ((LinearLayout.LayoutParams) nameWrap.getLayoutParams()).weight = 1;
        body.addView(card);

        body.addView(UiKit.sectionLabel(this, UiText.s(R.string.common_persona)));
        personaField = field(contact.setting, true);
        // The persona box is not focusable, so a tap opens PersonaEditActivity with the current
        // name and text; the edited text comes back in onActivityResult.
        personaField.setFocusable(false);
        personaField.setOnClickListener(view -> startActivityForResult(new Intent(this, PersonaEditActivity.class).putExtra(PersonaEditActivity.EXTRA_NAME, nameField.getText().toString()).putExtra(PersonaEditActivity.EXTRA_TEXT, personaField.getText().toString()), 1));
        body.addView(personaField, new LinearLayout.LayoutParams(-1, CatViews.dp(this, 180)));

        // Null entries in the reference array are skipped, and only non-null portraits are counted
        // in shown.
        Uri[] portraits = AppStorage.getCharacterReferenceUris(this, contact.id);
        LinearLayout row = CatViews.row(this);
        // Each thumbnail is square, with a side of one third of the screen width after 56dp is
        // taken off; for example, a 1080px screen with 56dp at 3x density (168px) gives 304px.
        int thumb = ((getResources().getDisplayMetrics().widthPixels) - CatViews.dp(this, 56)) / 3;
        int shown = 0;
        for (Uri portrait : portraits) {
            if (portrait == null) continue;
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackground(CatViews.round(this, getColor(R.color.line_soft), 12, 0, 0));
            view.setClipToOutline(true);
            view.setImageURI(portrait);
            // Only the first thumbnail has no left margin, so the gaps fall between images.
            row.addView(view, CatViews.params(this, thumb, thumb, shown == 0 ? 0 : 10, 0, 0, 0));
            shown++;
        }
        // The label always shows the count, even when it is zero and the no-portrait text is shown
        // instead of the row.
        body.addView(UiKit.sectionLabel(this, UiText.f(R.string.persona_upload_portrait_count, shown)));
        if (shown > 0) {
            body.addView(row);
        } else {
            body.addView(CatViews.text(this, getString(R.string.persona_upload_no_portrait), 13, R.color.text_secondary, false), CatViews.params(this, -1, -2, 4, 0, 0, 0));
        }

        LinearLayout stickerCard = UiKit.groupCard(this);
        stickerCard.setPadding(CatViews.dp(this, 16), CatViews.dp(this, 10), CatViews.dp(this, 12), CatViews.dp(this, 12));
        LinearLayout switchRow = CatViews.row(this);
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(CatViews.text(this, getString(R.string.persona_upload_with_stickers), 15, R.color.text_primary, false));
        labels.addView(CatViews.text(this, getString(R.string.persona_upload_stickers_note, MAX_STICKERS), 12, R.color.text_secondary, false));
        switchRow.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        stickerSwitch = new SwitchMaterial(this);
        switchRow.addView(stickerSwitch);
        stickerCard.addView(switchRow);

        LinearLayout groupsBox = new LinearLayout(this);
        groupsBox.setOrientation(LinearLayout.VERTICAL);
        groupsBox.setVisibility(View.GONE);
        LinearLayout groupRow = null;
        int inRow = 0;
        for (StickerStore.Group group : StickerStore.getGroups(this)) {
            // Chips are packed three per row: a new row starts at the first group and again
            // whenever inRow reaches 3, so seven groups give rows of 3, 3 and 1.
            if (groupRow == null || inRow == 3) {
                groupRow = CatViews.row(this);
                groupsBox.addView(groupRow, CatViews.params(this, -1, -2, 0, 8, 0, 0));
                inRow = 0;
            }
            TextView chip = CatViews.chip(this, group.name);
            CatViews.styleChip(this, chip, false);
            chip.setOnClickListener(view -> {
                // Toggles membership: remove returns false when the id was absent, and in that
                // case the id is added. The chip is then restyled to match.
                if (!groups.remove(group.id)) groups.add(group.id);
                CatViews.styleChip(this, chip, groups.contains(group.id));
            });
            groupRow.addView(chip, CatViews.params(this, -2, CatViews.dp(this, 32), inRow == 0 ? 0 : 8, 0, 0, 0));
            inRow++;
        }
        // The group chips are hidden until the switch is on. Turning the switch off does not clear
        // groups, but publish ignores the groups unless the switch is checked.
        stickerSwitch.setOnCheckedChangeListener((button, checked) -> groupsBox.setVisibility(checked ? View.VISIBLE : View.GONE));
        stickerCard.addView(groupsBox);
        body.addView(stickerCard, CatViews.params(this, -1, -2, 0, 14, 0, 0));
        body.addView(UiKit.footnote(this, UiText.s(R.string.persona_upload_public_note)), CatViews.params(this, -1, -2, 4, 12, 4, 0));
    }

    private EditText field(String value, boolean multiline) {
        EditText view = new EditText(this);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(getColor(R.color.text_primary));
        view.setBackground(CatViews.round(this, getColor(R.color.card_surface), 12, getColor(R.color.line_soft), 1));
        int pad = CatViews.dp(this, 12);
        view.setPadding(pad, pad, pad, pad);
        if (multiline) {
            view.setGravity(Gravity.TOP | Gravity.START);
            // Multiline text starts at the top-left, with room for at least six lines inside the
            // 180dp-tall box.
            view.setMinLines(6);
        } else {
            view.setSingleLine(true);
            // Single-line fields drop their vertical padding so the text fits in the 44dp height
            // the caller sets.
            view.setPadding(pad, 0, pad, 0);
        }
        return view;
    }

    private void publish() {
        if (chosen == null) return;
        String name = nameField.getText().toString().trim();
        String persona = personaField.getText().toString().trim();
        // Checks run in order (name, persona, avatar) and stop at the first failure with a toast.
        // The name must be 1 to 20 characters after trimming.
        if (name.isEmpty() || name.length() > 20) {
            UiKit.toast(this, getString(R.string.persona_upload_name_length), false);
            return;
        }
        if (persona.isEmpty()) {
            UiKit.toast(this, getString(R.string.persona_upload_persona_empty), false);
            return;
        }
        // An avatar is required because the create request always encodes it.
        if (chosen.avatarUri == null || chosen.avatarUri.isEmpty()) {
            UiKit.toast(this, getString(R.string.persona_upload_no_avatar), false);
            return;
        }
        // When the switch is on but no group is picked, the upload goes ahead without stickers.
        boolean withStickers = stickerSwitch.isChecked() && !groups.isEmpty();
        // UI state is copied into locals here so the background task never reads fields or views
        // that might change while it runs.
        List<String> groupIds = new ArrayList<>(groups);
        CharacterStore.CharacterSummary source = chosen;
        // The button is disabled until the task ends, which blocks double taps; the failure path
        // enables it again.
        publish.setEnabled(false);
        publish.setText(getString(R.string.persona_upload_publishing));
        executor.execute(() -> {
            try {
                String token = AuthSession.getSessionToken(this);
                JSONObject upload = PersonaApi.payload(token, "create");
                upload.put("name", name).put("persona", persona)
                        .put("avatar", encodeImage(Uri.parse(source.avatarUri), 768));
                JSONArray references = new JSONArray();
                for (Uri portrait : AppStorage.getCharacterReferenceUris(this, source.id)) {
                    // At most three non-null reference portraits are sent. Nulls and any beyond
                    // the third are skipped.
                    if (portrait == null || references.length() >= 3) continue;
                    references.put(encodeImage(portrait, 1280));
                }
                upload.put("references", references);
                AuthApi.Result created = AuthApi.postForResult("persona_plaza.php", upload, 120000);
                // A create request counts as successful only if it returns a non-empty code,
                // because every later request is tied to that code.
                String code = created.success && created.data() != null ? created.data().optString("code") : "";
                if (code.isEmpty()) throw new IllegalStateException("上传失败，请稍后再试");

                if (withStickers) {
                    List<StickerStore.Sticker> stickers = new ArrayList<>();
                    for (String groupId : groupIds) {
                        for (StickerStore.Sticker sticker : StickerStore.getStickersForGroup(this, groupId)) {
                            // The size check comes before each add, so once 80 are collected every
                            // later group breaks at once, and the total across all groups never
                            // goes past 80.
                            if (stickers.size() >= MAX_STICKERS) break;
                            stickers.add(sticker);
                        }
                    }
                    String[] groupNames = groupNames(groupIds);
                    // Stickers go up in batches of 10; 23 stickers make batches starting at 0, 10
                    // and 20, the last holding 3.
                    for (int start = 0; start < stickers.size(); start += 10) {
                        JSONArray batch = new JSONArray();
                        for (int index = start; index < Math.min(stickers.size(), start + 10); index++) {
                            StickerStore.Sticker sticker = stickers.get(index);
                            String imageBase64 = encodeSticker(Uri.parse(sticker.imageUri));
                            // Stickers that cannot be read are left out, so a batch may hold fewer
                            // than 10, and a batch left empty is never sent.
                            if (imageBase64 == null) continue;
                            batch.put(new JSONObject()
                                    .put("data", imageBase64)
                                    .put("emotion", sticker.emotion)
                                    .put("group", groupNames[Math.max(0, groupIds.indexOf(sticker.groupId))]));
                        }
                        if (batch.length() == 0) continue;
                        JSONObject stickerPayload = PersonaApi.payload(token, "add_stickers");
                        stickerPayload.put("code", code).put("stickers", batch);
                        // The result of each sticker batch is not checked, so publishing continues
                        // whatever these requests return.
                        AuthApi.postForResult("persona_plaza.php", stickerPayload, 120000);
                    }
                }
                JSONObject publishPayload = PersonaApi.payload(token, "publish");
                publishPayload.put("code", code);
                AuthApi.Result published = AuthApi.postForResult("persona_plaza.php", publishPayload, 30000);
                if (!published.success) {
                    // A transport failure or a blank server message is replaced by a generic text;
                    // otherwise the server's own message is shown.
                    throw new IllegalStateException(published.transport || published.message.isEmpty()
                            ? "发布失败，请稍后再试" : published.message);
                }
                // A missing data object or pending flag counts as published right away, not as
                // waiting for review.
                boolean pending = published.data() != null && published.data().optBoolean("pending", false);
                runOnUiThread(() -> {
                    // The activity may have closed during the network calls, so nothing touches
                    // the UI once it is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    // While the upload is under review, a dialog is shown and dismissing it closes
                    // the screen. A direct publish instead opens the detail page for the new code.
                    if (pending) {
                        PersonaUploadActivity activity = this;
                        CatBubble.show(this, UiText.s(R.string.persona_upload_reviewing_title),
                                UiText.f(R.string.persona_upload_reviewing_message, name),
                                null, null, UiText.s(R.string.common_got_it), null, false, activity::finish);
                    } else {
                        UiKit.toast(this, getString(R.string.persona_upload_published), true);
                        startActivity(new Intent(this, PersonaDetailActivity.class).putExtra("code", code));
                        finish();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // On any failure, the button is re-enabled and its label restored so the user
                    // can try again.
                    publish.setEnabled(true);
                    publish.setText(getString(R.string.persona_upload_publish));
                    UiKit.toast(this, UiText.userFacing(exception.getMessage(), getString(R.string.persona_upload_failed)), false);
                });
            }
        });
    }

    private String[] groupNames(List<String> groupIds) {
        // The array has at least one slot so the clamped index 0 is always valid. Slots whose
        // group is no longer found stay as empty strings.
        String[] names = new String[Math.max(1, groupIds.size())];
        Arrays.fill(names, "");
        for (StickerStore.Group group : StickerStore.getGroups(this)) {
            int index = groupIds.indexOf(group.id);
            if (index >= 0) names[index] = group.name;
        }
        return names;
    }

    private String encodeImage(Uri uri, int max) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass reads only the image bounds, so picking a sample size does not load the
        // full bitmap.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > max * 2) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap;
        // The stream is opened again because the bounds pass has already used up the first one.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, decode);
        }
        if (bitmap == null) throw new IllegalStateException("图片读不出来");
        // The longer side is scaled down to max and never up. Continuing the example, 1000x750
        // becomes 768x576 at a scale of 0.768.
        float scale = Math.min(1f, max / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f
                ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true)
                : bitmap;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 86, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /** Returns the original bytes as base64 when they fit in 2.5 MiB, otherwise a downscaled PNG. */
    private String encodeSticker(Uri uri) {
        // A null stream or any read error makes the sticker count as unreadable, and the caller
        // skips it.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            ByteArrayOutputStream original = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                original.write(buffer, 0, read);
                // Reading stops as soon as the limit is passed, so at most one 16 KiB buffer
                // beyond it is held in memory.
                if (original.size() > 2_621_440) {
                    break;
                }
            }
            if (original.size() <= 2_621_440) {
                return Base64.encodeToString(original.toByteArray(), Base64.NO_WRAP);
            }
        } catch (Exception ignored) {
            return null;
        }

        // Oversized files are decoded and re-encoded as a PNG of at most 512 px.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) return null;
            // For example, a 600x300 image scales by 512/600 to 512x256, while images already
            // within 512px keep their size.
            float scale = Math.min(1f, 512f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap scaled = scale < 1f
                    ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true)
                    : bitmap;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.PNG, 100, output);
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }
}
