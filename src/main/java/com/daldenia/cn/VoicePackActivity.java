/*
 * Edits one character's voice settings in memory and writes them only through store(). onCreate
 * copies the saved pack into the editable fields, and render() rebuilds the whole page from those
 * fields plus the overview JSON whenever anything changes. Network results arrive in AuthApi
 * callbacks that check the activity is still alive, and most of them then call loadOverview() and
 * render(), so the voice list shows its loading row until fresh data comes. Disk writes and sample
 * uploads run on the single-thread io executor and post their results back with runOnUiThread.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 语音包：给一个角色选声音、语言、语速、情绪和音质，试听后保存进角色设置（VoicePack）。
 * 声音列表与个人密钥来自 voice.php overview；个人密钥在本机另存一份（VoiceKeyLocal），
 * 打开“通话使用个人密钥”后，语音通话走自己的密钥，不扣通话时长。
 * 服务端开放克隆（FeatureFlags.voiceClone）时，可上传一段录音、起名试听，买下后成为“我的声音”，
 * 长按可重命名或删除。
 */
public final class VoicePackActivity extends AppCompatActivity {
    /**
     * Required intent extra; onCreate finishes at once when it is missing or empty.
     */
    public static final String EXTRA_CHARACTER_ID = "character_id";
    private static final String SAMPLE = "你好呀，今天过得怎么样？";
    /**
     * Parallel to SERIES_LABELS, so a chooser index maps straight to the stored code: index 0 is
     * hd, index 1 is turbo.
     */
    private static final String[] SERIES = {"hd", "turbo"};
    private static final String[] SERIES_LABELS = {"高清", "极速"};
    /**
     * Request code for the audio picker, matched in onActivityResult.
     */
    private static final int REQUEST_SAMPLE = 1;

    /**
     * One worker thread, so pack saves and sample uploads queue behind each other: a save
     * submitted during an upload waits until the upload returns.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Created only after the character id check passes, which is why onDestroy tests it for null.
     */
    private VoicePlayer player;
    private String characterId;
    private String characterName = "";
    private LinearLayout content;
    /**
     * Pack as last saved, or null when the character has none; null changes the summary text and
     * makes the lower-left button 取消 instead of 移除语音包.
     */
    private VoicePack savedPack;
    /**
     * Status of the latest reply's voice decision, read once in onCreate and turned into the
     * summary's status line by statusText.
     */
    private JSONObject lastStatus;
    /**
     * Selected voice id; 0 or less means none is chosen, which blocks speak() and save().
     */
    private int voice;
    private String voiceName = "";
    private String language = "Chinese";
    private float speed = VoicePack.DEFAULT_SPEED;
    private String emotion = "";
    private String series = "hd";
    /**
     * Whether calls use the personal key; the switch refuses to turn it on, and save() refuses to
     * store it, unless the overview reports an imported key.
     */
    private boolean personal;
    private String sample = SAMPLE;
    /** Share of the voice sample uploaded so far; -1 when no upload runs. */
    private float uploaded = -1;
    /** voice.php overview data; null while loading or after a failure (then overviewError). */
    private JSONObject overview;
    private String overviewError;

    /**
     * The saved pack is copied into the fields before the first render, so the page opens on the
     * stored choices; without one the field defaults stay.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        // Finishing inside onCreate skips onStart through onPause, so only onDestroy runs, with
        // player still null.
        if (characterId == null || characterId.isEmpty()) { finish(); return; }
        CharacterStore.CharacterSummary summary = SyncGate.character(this, characterId);
        if (summary != null && summary.name != null) characterName = summary.name.trim();
        savedPack = VoicePack.read(this, characterId);
        if (savedPack != null) {
            voice = savedPack.voice;
            voiceName = savedPack.voiceName;
            language = savedPack.language;
            speed = savedPack.speed;
            emotion = savedPack.emotion;
            series = savedPack.series;
            personal = savedPack.personal;
        }
        lastStatus = VoicePack.lastStatus(this, characterId);
        // Only errors are reported; progress and play-state changes are ignored because no row
        // shows playback.
        player = new VoicePlayer(this);
        player.setListener(new VoicePlayer.Listener() {
            @Override public void onProgress(String key, float progress, int currentMs, int totalMs) {}
            @Override public void onStateChanged(String key, boolean playing) {}
            @Override public void onError(String key) {
                if (!isFinishing()) UiKit.toast(VoicePackActivity.this, "试听播放失败", false);
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(UiKit.navBar(this, "语音包", v -> finish(), null),
                new LinearLayout.LayoutParams(-1, UiKit.dp(this, 56)));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int side = UiKit.dp(this, 16);
        content.setPadding(side, UiKit.dp(this, 8), side, UiKit.dp(this, 28));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        UiKit.applyPageChrome(this);
        // The first render shows the loading row, since overview and overviewError are both null
        // until loadOverview's callback runs.
        render();
        loadOverview();
    }

    /**
     * Stops any preview playback when the page leaves the foreground.
     */
    @Override protected void onPause() {
        player.stop();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (player != null) player.stop();
        // shutdown lets a queued save or upload finish; their UI-thread follow-ups check
        // isFinishing or isDestroyed before touching views.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Clearing both fields puts the voice section back into its loading state; callers that want
     * it shown at once call render() right after.
     */
    private void loadOverview() {
        overview = null;
        overviewError = null;
        VoiceApi.overview(this, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed()) return;
                JSONObject data = response.optJSONObject("data");
                // A response with no data object still counts as loaded: the voice list is empty
                // and no key is imported, instead of the error state.
                overview = data == null ? new JSONObject() : data;
                // The server's word on the personal key drops a stale local copy.
                VoiceKeyLocal.reconcile(VoicePackActivity.this, overview);
                render();
            }

            @Override public void onFailure(String message) {
                if (isFinishing() || isDestroyed()) return;
                overviewError = message;
                render();
            }
        });
    }

    // ───── 渲染 ─────

    private void render() {
        // Every view is removed and rebuilt from the fields, so a handler that changes state only
        // assigns and calls render(); section() reads the child count, so the first label gets the
        // smaller top margin.
        content.removeAllViews();
        String who = characterName.isEmpty() ? "Ta" : characterName;

        LinearLayout current = section("当前语音包");
        current.addView(Rows.entry(this, savedPack == null ? "还没有设置" : savedPack.summary(this),
                savedPack == null ? "选好声音并保存后，" + who + " 的语音回复和语音通话都会用这个声音。" : null,
                statusText(), 3, null));

        LinearLayout voices = section("声音");
        // Both null means loading, only overview null means the load failed, and otherwise the
        // list is shown.
        if (overview == null && overviewError == null) {
            voices.addView(UiKit.loadingRow(this, getString(R.string.voice_loading)));
        } else if (overview == null) {
            voices.addView(Rows.state(this, "声音列表加载失败：" + overviewError));
            voices.addView(Rows.divider(this));
            // Rendering right after loadOverview swaps the error row for the loading row before
            // the request returns.
            voices.addView(Rows.action(this, "重新加载", null, v -> { loadOverview(); render(); }),
                    Rows.single(this));
        } else {
            JSONArray list = overview.optJSONArray("voices");
            boolean any = false;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not objects or lack a positive voice id are skipped, and a
                // divider goes only between rows actually shown.
                if (item == null || item.optInt("voice") <= 0) continue;
                if (any) voices.addView(Rows.divider(this));
                any = true;
                voices.addView(voiceRow(item), Rows.single(this));
            }
            if (!any) voices.addView(Rows.state(this, "暂时没有可用的声音"));
            if (FeatureFlags.voiceClone(this)) {
                voices.addView(Rows.divider(this));
                // While uploaded is between 0 and 1 the subtitle shows a whole percent, e.g. 0.374
                // rounds to 37; at -1 there is no subtitle.
                voices.addView(Rows.action(this, getString(R.string.voice_clone_entry), uploaded < 0 ? null
                        : getString(R.string.voice_clone_uploading, Math.round(uploaded * 100)),
                        v -> pickSample()), Rows.single(this));
            }
        }

        LinearLayout reading = section("朗读");
        reading.addView(Rows.action(this, "语言", VoicePack.languageLabel(language), v -> chooseLanguage()),
                Rows.single(this));
        reading.addView(Rows.divider(this));
        reading.addView(Rows.action(this, "语速", VoicePack.speedText(speed) + " 倍", v -> editSpeed()),
                Rows.single(this));
        reading.addView(Rows.divider(this));
        reading.addView(Rows.action(this, "情绪", VoicePack.emotionLabel(emotion), v -> chooseEmotion()),
                Rows.single(this));
        reading.addView(Rows.divider(this));
        // Any series other than turbo shows and preselects 高清, index 0.
        reading.addView(Rows.action(this, "音质", SERIES_LABELS["turbo".equals(series) ? 1 : 0],
                v -> ConversationSettingsActivity.choose(this, "音质", SERIES_LABELS,
                        "turbo".equals(series) ? 1 : 0, index -> { series = SERIES[index]; render(); })),
                Rows.single(this));

        LinearLayout key = section("个人密钥");
        // Before the overview arrives, imported is false and the key row shows a dash.
        boolean imported = overview != null && overview.optBoolean("imported");
        String tail = overview == null ? "" : overview.optString("tail", "");
        key.addView(Rows.status(this, "密钥", overview == null ? "—"
                : imported ? "已导入 ····" + tail : "未导入", null), Rows.single(this));
        key.addView(Rows.divider(this));
        key.addView(ConversationSettingsActivity.switchRow(this, "通话使用个人密钥", personal, on -> {
            // Turning the switch on without an imported key is refused; render() redraws the
            // switch from personal, which is unchanged, so the switch flips back off.
            if (on && !imported) {
                UiKit.toast(this, "请先导入个人密钥", false);
                render();
                return;
            }
            // No render here: the switch already shows the new state.
            personal = on;
        }));
        key.addView(Rows.divider(this));
        key.addView(Rows.action(this, imported ? "更换密钥" : "导入密钥", null, v -> importKey()),
                Rows.single(this));
        if (imported) {
            key.addView(Rows.divider(this));
            key.addView(Rows.action(this, "移除密钥", null, v -> UiKit.confirmAction(this, "移除个人密钥？",
                    "移除后语音通话改用购买的通话时长。", "移除", true, this::removeKey)), Rows.single(this));
        }

        LinearLayout listen = section("试听");
        // The check trims first and counts code points, so a character outside the Basic
        // Multilingual Plane counts once toward the 300; the stored sample is trimmed as well.
        listen.addView(Rows.entry(this, "试听文字", sample, null, 3,
                v -> ConversationSettingsActivity.editText(this, "试听文字", "最多 300 字", sample,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
                        text -> text.trim().isEmpty() ? "试听文字不能为空"
                                : text.trim().codePointCount(0, text.trim().length()) > 300 ? "最多 300 字" : null,
                        text -> { sample = text.trim(); render(); })));
        listen.addView(Rows.divider(this));
        listen.addView(Rows.action(this, "用当前设置试听", null, v -> speak()), Rows.single(this));

        TextView secondary = new TextView(this);
        secondary.setText(savedPack == null ? "取消" : "移除语音包");
        secondary.setOnClickListener(v -> {
            if (savedPack == null) finish();
            else UiKit.confirmAction(this, "移除语音包？", who + " 将不再发语音，也不能语音通话。", "移除", true,
                    () -> store(null));
        });
        TextView primary = new TextView(this);
        primary.setText("保存");
        primary.setOnClickListener(v -> save());
        LinearLayout.LayoutParams actions = new LinearLayout.LayoutParams(-1, -2);
        actions.topMargin = UiKit.dp(this, 24);
        content.addView(UiKit.actionRow(this, secondary, primary), actions);
    }

    /**
     * Called only while overview is non-null, since the price fallback reads its clone_price. A
     * missing owned flag counts as owned; the value column reads 使用中 for the selected voice, then
     * a price for unowned voices, then 我的声音 for the user's own.
     */
    private View voiceRow(JSONObject item) {
        int id = item.optInt("voice");
        String name = item.optString("name", "#" + id);
        boolean mine = item.optBoolean("mine");
        boolean owned = item.optBoolean("owned", true);
        String value = id == voice ? "使用中"
                : !owned ? "未购买 · " + item.optString("price", overview.optString("clone_price")) + " 猫粮"
                : mine ? "我的声音" : "";
        View row = Rows.action(this, name, value, v -> {
            // Tapping an unowned voice starts a purchase instead of selecting it; an owned voice
            // is selected, redrawn and previewed under its name.
            if (!owned) { purchase(id, name, item.optString("price", overview.optString("clone_price"))); return; }
            voice = id;
            voiceName = name;
            render();
            preview(id, name);
        });
        // Only the user's own voices get the rename and delete menu.
        if (mine) row.setOnLongClickListener(v -> { manageClone(id, name); return true; });
        return row;
    }

    /**
     * Null when no status was recorded, so the summary row has no status line; e.g. offered false
     * with reason x yields 最近一轮回复没有带语音：x.
     */
    private String statusText() {
        if (lastStatus == null) return null;
        String reason = lastStatus.optString("reason", "");
        return lastStatus.optBoolean("offered") ? "最近一轮回复带上了语音包"
                : "最近一轮回复没有带语音" + (reason.isEmpty() ? "" : "：" + reason);
    }

    private LinearLayout section(String title) {
        LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(-1, -2);
        label.topMargin = UiKit.dp(this, content.getChildCount() == 0 ? 8 : 22);
        content.addView(UiKit.sectionLabel(this, title), label);
        LinearLayout card = UiKit.groupCard(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiKit.dp(this, 8);
        content.addView(card, params);
        return card;
    }

    // ───── 编辑 ─────

    private void chooseLanguage() {
        String[] labels = new String[VoicePack.LANGUAGES.length];
        // Stays -1 when the current language is not in LANGUAGES, so the chooser opens with
        // nothing marked.
        int selected = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = VoicePack.LANGUAGES[i][1];
            if (VoicePack.LANGUAGES[i][0].equals(language)) selected = i;
        }
        ConversationSettingsActivity.choose(this, "语言", labels, selected, index -> {
            language = VoicePack.LANGUAGES[index][0];
            render();
        });
    }

    private void chooseEmotion() {
        String[] labels = new String[VoicePack.EMOTIONS.length];
        // Unlike the language chooser, an unknown emotion preselects the first entry.
        int selected = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = VoicePack.EMOTIONS[i][1];
            if (VoicePack.EMOTIONS[i][0].equals(emotion)) selected = i;
        }
        ConversationSettingsActivity.choose(this, "情绪", labels, selected, index -> {
            emotion = VoicePack.EMOTIONS[index][0];
            render();
        });
    }

    private void editSpeed() {
        // The range is inclusive: 0.5 and 2 pass, 2.1 is rejected; the accepted text is parsed
        // again and narrowed to float when stored.
        ConversationSettingsActivity.editText(this, "语速", "0.5 到 2 倍，默认 0.9", VoicePack.speedText(speed),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false,
                text -> {
                    double value = ConversationSettingsActivity.parseDouble(text);
                    return value >= 0.5 && value <= 2 ? null : "语速只能在 0.5 到 2 倍之间";
                },
                text -> {
                    speed = (float) ConversationSettingsActivity.parseDouble(text);
                    render();
                });
    }

    private void importKey() {
        // The length check ignores whitespace, so a key pasted across lines still needs 20 other
        // characters, but the text is sent as typed.
        ConversationSettingsActivity.editText(this, "导入个人密钥", "粘贴语音服务的 API 密钥", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false,
                text -> text.replaceAll("\\s+", "").length() < 20 ? "密钥格式不正确" : null,
                text -> VoiceApi.keyImport(this, text, new AuthApi.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        // The local copy is written before the liveness check, so it is kept even
                        // if the page closed while the request ran.
                        VoiceKeyLocal.save(VoicePackActivity.this, text);
                        if (isFinishing() || isDestroyed()) return;
                        UiKit.toast(VoicePackActivity.this, "密钥已导入", true);
                        loadOverview();
                        render();
                    }

                    @Override public void onFailure(String message) {
                        if (!isFinishing()) UiKit.toast(VoicePackActivity.this, message, false);
                    }
                }));
    }

    private void removeKey() {
        VoiceApi.keyRemove(this, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                // Cleared before the liveness check, matching the save in importKey.
                VoiceKeyLocal.clear(VoicePackActivity.this);
                if (isFinishing() || isDestroyed()) return;
                // With no key left, personal use is switched off in the unsaved fields; the stored
                // pack changes only on save.
                personal = false;
                UiKit.toast(VoicePackActivity.this, "密钥已移除", true);
                loadOverview();
                render();
            }

            @Override public void onFailure(String message) {
                if (!isFinishing()) UiKit.toast(VoicePackActivity.this, message, false);
            }
        });
    }

    private void purchase(int id, String name, String price) {
        UiKit.confirmAction(this, "购买「" + name + "」？", "需要 " + price + " 猫粮，购买后可以给任何角色使用。",
                "购买", false, () -> VoiceApi.purchase(this, id, new AuthApi.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        if (isFinishing() || isDestroyed()) return;
                        UiKit.toast(VoicePackActivity.this, "已购买", true);
                        // The bought voice becomes the selection, and the reloaded overview then
                        // shows it as owned and in use.
                        voice = id;
                        voiceName = name;
                        loadOverview();
                        render();
                    }

                    @Override public void onFailure(String message) {
                        if (!isFinishing()) UiKit.toast(VoicePackActivity.this, message, false);
                    }
                }));
    }

    // ───── 克隆声音 ─────

    private void pickSample() {
        // One upload at a time: while uploaded is 0 or more, the clone entry does nothing.
        if (uploaded >= 0) return;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), REQUEST_SAMPLE);
        } catch (Exception e) {
            UiKit.toast(this, getString(R.string.appearance_no_file_app), false);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SAMPLE || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        long bytes;
        // The length is read on the main thread before any upload starts; a file that cannot be
        // opened ends here with a toast.
        try (AssetFileDescriptor file = getContentResolver().openAssetFileDescriptor(uri, "r")) {
            bytes = file.getLength();
        } catch (Exception e) {
            UiKit.toast(this, getString(R.string.voice_file_unreadable), false);
            return;
        }
        // Setting 0 and rendering shows 0% and blocks a second pick until the worker finishes.
        uploaded = 0;
        render();
        io.execute(() -> {
            String upload = null;
            String error = null;
            try {
                // durationMs runs here on the io thread; each progress step posts back to the UI
                // thread and redraws.
                upload = VoiceApi.upload(this, uri, bytes, durationMs(uri),
                        fraction -> runOnUiThread(() -> { uploaded = fraction; render(); }));
            } catch (Exception e) {
                // An exception without a message falls back to the generic upload-failed string.
                error = e.getMessage() == null ? getString(R.string.voice_upload_failed) : e.getMessage();
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            String id = upload;
            String failure = error;
            runOnUiThread(() -> {
                // Reset before the liveness check, so the guard in pickSample is released even
                // when the page is closing.
                uploaded = -1;
                if (isFinishing() || isDestroyed()) return;
                render();
                if (failure != null) UiKit.toast(this, failure, false);
                else nameSample(id);
            });
        });
    }

    /**
     * Duration in milliseconds from the file's metadata, or 0 when the metadata has none or the
     * source cannot be read; the retriever is released in every case, and errors from release are
     * ignored.
     */
    private long durationMs(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return raw == null ? 0 : Long.parseLong(raw);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The uploaded sample becomes a voice when previewed under its name; it is kept by buying its row. */
    private void nameSample(String upload) {
        // No validator is given, so any name is accepted; the upload id and trimmed name go to
        // preview with voice 0.
        ConversationSettingsActivity.editText(this, getString(R.string.voice_clone_name_title),
                getString(R.string.voice_clone_name_hint), "", InputType.TYPE_CLASS_TEXT, false, null,
                text -> VoiceApi.preview(this, upload, 0, text.trim(), "", series, new AuthApi.Callback() {
                    @Override public void onSuccess(JSONObject response) {
                        // The shared playing callback plays the clip under a clone- key and checks
                        // liveness itself; afterwards the list reloads so the new clone row
                        // appears.
                        playing("clone-" + upload).onSuccess(response);
                        if (isFinishing() || isDestroyed()) return;
                        loadOverview();
                        render();
                    }

                    @Override public void onFailure(String message) {
                        if (!isFinishing()) UiKit.toast(VoicePackActivity.this, message, false);
                    }
                }));
    }

    /**
     * Index 0 renames and any other index deletes after a confirmation; both report through
     * changed().
     */
    private void manageClone(int id, String name) {
        ConversationSettingsActivity.choose(this, name, new String[]{getString(R.string.voice_clone_rename),
                getString(R.string.voice_clone_delete)}, -1, index -> {
            if (index == 0) ConversationSettingsActivity.editText(this, getString(R.string.voice_clone_rename),
                    getString(R.string.voice_clone_name_hint), name, InputType.TYPE_CLASS_TEXT, false, null,
                    text -> VoiceApi.rename(this, id, text.trim(), changed(id, text.trim(), R.string.voice_clone_renamed)));
            else UiKit.confirmAction(this, getString(R.string.voice_clone_delete_title, name),
                    getString(R.string.voice_clone_delete_message), getString(R.string.voice_clone_delete), true,
                    () -> VoiceApi.delete(this, id, changed(id, null, R.string.voice_clone_deleted)));
        });
    }

    /** After a rename (newName) or a delete (null) of one of my voices. */
    private AuthApi.Callback changed(int id, String newName, int done) {
        // Only when the changed voice is the selected one: a rename keeps the id under the new
        // name, and a delete resets the selection to 0 and an empty name, so save() then asks for
        // a voice.
        return new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed()) return;
                if (voice == id) {
                    voice = newName == null ? 0 : id;
                    voiceName = newName == null ? "" : newName;
                }
                UiKit.toast(VoicePackActivity.this, getString(done), true);
                loadOverview();
                render();
            }

            @Override public void onFailure(String message) {
                if (!isFinishing()) UiKit.toast(VoicePackActivity.this, message, false);
            }
        };
    }

    // ───── 试听 ─────

    private void preview(int id, String name) {
        // Previews a listed voice by id with an empty upload id; playback uses the key
        // preview-<id>.
        VoiceApi.preview(this, "", id, name, "", series, playing("preview-" + id));
    }

    private void speak() {
        if (voice <= 0) { UiKit.toast(this, "请先选择一个声音", false); return; }
        UiKit.toast(this, "正在合成…", true);
        // Uses every current, unsaved setting together with the sample text.
        VoiceApi.speak(this, voice, language, speed, emotion, series, sample, playing("speak"));
    }

    /**
     * Shared result handler for the three kinds of playback; the key names the clip for the
     * player. A response without data or without audio_url shows a toast and plays nothing.
     */
    private AuthApi.Callback playing(String key) {
        return new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject response) {
                if (isFinishing() || isDestroyed()) return;
                JSONObject data = response.optJSONObject("data");
                String url = data == null ? "" : data.optString("audio_url", "");
                if (url.isEmpty()) { UiKit.toast(VoicePackActivity.this, "没有拿到试听音频", false); return; }
                player.play(key, url);
            }

            @Override public void onFailure(String message) {
                if (!isFinishing()) UiKit.toast(VoicePackActivity.this, message, false);
            }
        };
    }

    // ───── 保存 ─────

    private void save() {
        if (voice <= 0) { UiKit.toast(this, "请先选择一个声音", false); return; }
        // personal can be true from the saved pack even when the overview has not loaded or
        // reports no key, because the switch guards only turning it on.
        if (personal && (overview == null || !overview.optBoolean("imported"))) {
            UiKit.toast(this, "个人密钥还没有导入", false);
            return;
        }
        store(new VoicePack(voice, voiceName, language, speed, emotion, series, personal));
    }

    /**
     * A null pack removes the saved voice pack. The id is copied for the worker; success closes
     * the page, and failure keeps it open with a toast.
     */
    private void store(VoicePack pack) {
        String id = characterId;
        io.execute(() -> {
            boolean ok;
            try {
                VoicePack.save(this, id, pack);
                ok = true;
            } catch (Exception error) {
                ok = false;
            }
            boolean done = ok;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (!done) { UiKit.toast(this, "保存失败，请稍后重试", false); return; }
                UiKit.toast(this, pack == null ? "语音包已移除" : "语音包已保存", true);
                finish();
            });
        });
    }
}
