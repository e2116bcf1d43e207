/*
 * Profile editing screen that loads the display name, the user setting text and the avatar from
 * ProfileStore, then lets the user edit them and save them. At runtime it adds entry cards below
 * the persona card for shared profile entries, bubble skin, avatar frame and user portrait.
 * Storage work runs on one single-thread executor, so tasks run one at a time in submission order.
 * Each result comes back through runOnUiThread and is dropped once the activity is finishing or
 * destroyed. Saving ends in finish(), which SyncGate may hold back until its own work completes.
 */
package com.daldenia.cn;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 个人设置（用户信息编辑）：名字、头像与用户设定的编辑页。
 */
public class ProfileActivity extends AppCompatActivity {
    /**
     * Request codes that tell apart the avatar pick, the album permission request and the portrait
     * pick in the result callbacks.
     */
    private static final int REQUEST_PICK_AVATAR = 410;
    private static final int REQUEST_ALBUM_PERMISSION = 411;
    private static final int REQUEST_PICK_PORTRAIT = 412;
    /**
     * Cap on the persona text, enforced by insertLine in UTF-16 chars (String.length) and passed
     * to the full-screen editor.
     */
    private static final int PERSONA_MAX_CHARS = 800;

    private ImageView avatarView;
    private LinearLayout frameCard;
    private EditText nameInput;
    private EditText userSettingInput;
    private TextView nameCount;
    private TextView personaCount;
    private LinearLayout sharedCard;
    private LinearLayout bubbleCard;
    private LinearLayout portraitCard;
    /**
     * Cached result of the background portrait lookup, read when the portrait sheet opens.
     */
    private boolean hasPortrait;
    /**
     * Set only by the SyncGate callback, so the second finish() call skips the gate and reaches
     * super.finish().
     */
    private boolean syncedBeforeFinish;
    /**
     * Shut down in onDestroy, after which no queued storage task runs.
     */
    private final ExecutorService profileStorageExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void finish() {
        // When beforeFinish returns true, SyncGate has taken over and later calls back, which sets
        // the flag and re-enters finish; when false, finishing proceeds at once.
        if (!syncedBeforeFinish) {
            boolean pending = SyncGate.beforeFinish(this, () -> {
                syncedBeforeFinish = true;
                finish();
            });
            if (pending) {
                return;
            }
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        SyncGate.enter(this, null, true, false, null);
        UiKit.applyPageChrome(this);

        avatarView = findViewById(R.id.profileAvatar);
        // Clips the avatar image to the view's outline so the picture follows the background
        // shape.
        avatarView.setClipToOutline(true);
        nameInput = findViewById(R.id.profileNameInput);
        userSettingInput = findViewById(R.id.profileUserSettingInput);
        nameCount = findViewById(R.id.profileNameCount);
        personaCount = findViewById(R.id.profilePersonaCount);

        nameInput.setText(ProfileStore.getDisplayName(this, AuthSession.getUsername(this)));
        String setting = ProfileStore.getUserSetting(this);
        userSettingInput.setText(setting);
        // Baseline for refreshSharedProfile, which replaces the editor text only while it still
        // equals this value.
        loadedIntro = setting;
        loadAvatar(ProfileStore.getAvatarUri(this));
        // The watcher is attached after the texts above are set, so bindCounters ends with its own
        // updateCounters call to show the initial counts.
        bindCounters();
        bindQuickInserts();
        // Order matters: the bubble card anchors on the shared card and the frame card on the
        // bubble card. The portrait card is inserted directly after the persona card, so the final
        // order is persona, portrait, shared, bubble, frame.
        bindSharedProfile();
        bindBubbleCard();
        bindFrameCard();
        bindPortraitCard();

        findViewById(R.id.profileBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.profileAvatarButton).setOnClickListener(v -> chooseAvatar());
        findViewById(R.id.profileSaveButton).setOnClickListener(v -> saveProfile());
        // 撑满屏幕的大输入框——长文写设定时上下文看得全。
        findViewById(R.id.profilePersonaExpand).setOnClickListener(v ->
                FullScreenTextEditor.show(this, getString(R.string.profile_persona_editor_title),
                        userSettingInput, PERSONA_MAX_CHARS));
    }

    /** 人设卡片下方加一张常用设定卡。 */
    private void bindSharedProfile() {
        View persona = findViewById(R.id.profilePersonaCard);
        // Without a persona card inside a ViewGroup, sharedCard stays null and
        // refreshSharedProfile returns early.
        if (persona == null || !(persona.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) persona.getParent();
        sharedCard = ProfileCardSheet.entryCard(this,
                getString(R.string.profile_user_row_title),
                getString(R.string.profile_user_row_hint), 0,
                v -> ProfileCardSheet.showUser(this, this::refreshSharedProfile));
        // Inserted right after the persona card; the closing sheet calls refreshSharedProfile to
        // update this card.
        parent.addView(sharedCard, parent.indexOfChild(persona) + 1);
        refreshSharedProfile();
    }

    /** 气泡皮肤入口——插在常用设定卡之后（没有则在人设卡片之后）。 */
    private void bindBubbleCard() {
        // Also runs as the picker's completion callback; the card is created only on the first
        // call, and later calls just refresh the summary.
        if (bubbleCard == null) {
            // Falls back to the persona card when the shared card was never created or is
            // detached.
            View anchor = sharedCard != null && sharedCard.getParent() != null
                    ? sharedCard : findViewById(R.id.profilePersonaCard);
            if (anchor == null || !(anchor.getParent() instanceof ViewGroup)) {
                return;
            }
            ViewGroup parent = (ViewGroup) anchor.getParent();
            bubbleCard = ProfileCardSheet.entryCard(this,
                    getString(R.string.decor_bubble_card_user),
                    getString(R.string.decor_bubble_card_user_hint), 0,
                    v -> DecorBubblePicker.show(this, null, null, this::bindBubbleCard));
            parent.addView(bubbleCard, parent.indexOfChild(anchor) + 1);
        }
        ProfileCardSheet.setSummary(bubbleCard, DecorBubblePicker.summary(this, null));
    }

    /** 头像边框入口——插在气泡皮肤卡之后，选完即时预览 + 简介。 */
    private void bindFrameCard() {
        // The frame card exists only if the bubble card does; the method also re-runs after each
        // frame pick.
        if (frameCard == null && bubbleCard != null && bubbleCard.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) bubbleCard.getParent();
            frameCard = ProfileCardSheet.entryCard(this,
                    getString(R.string.decor_frame_card_user),
                    getString(R.string.decor_frame_card_user_hint), 0,
                    v -> DecorFramePicker.show(this, null, null,
                            ProfileStore.getAvatarUri(this), this::bindFrameCard));
            parent.addView(frameCard, parent.indexOfChild(bubbleCard) + 1);
        }
        if (frameCard != null) {
            ProfileCardSheet.setSummary(frameCard, DecorFramePicker.summary(this, null));
        }
        // 头像框绑到头像上即时预览。
        DecorFrameView.bindUser(this, avatarView, 4);
    }

    /** 人设卡片下方加一张「用户画像」卡。 */
    private void bindPortraitCard() {
        View persona = findViewById(R.id.profilePersonaCard);
        if (persona == null || !(persona.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) persona.getParent();
        portraitCard = ProfileCardSheet.entryCard(this,
                getString(R.string.user_portrait_title),
                getString(R.string.user_portrait_hint), 0,
                v -> UserPortraitSheet.show(this, hasPortrait, REQUEST_PICK_PORTRAIT,
                        () -> UserPortraitSheet.delete(this, null, profileStorageExecutor,
                                this::refreshPortraitCard)));
        parent.addView(portraitCard, parent.indexOfChild(persona) + 1);
        refreshPortraitCard();
    }

    /**
     * Looks up the stored portrait off the UI thread and applies the flag and summary only while
     * the activity is alive. The summary is empty when no portrait exists.
     */
    private void refreshPortraitCard() {
        if (portraitCard == null) {
            return;
        }
        profileStorageExecutor.execute(() -> {
            boolean has = AppStorage.getUserPortraitUri(this, null) != null;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                hasPortrait = has;
                ProfileCardSheet.setSummary(portraitCard,
                        has ? getString(R.string.user_portrait_set) : "");
            });
        });
    }

    /** 刷新常用设定卡的可见性与条目数简介。 */
    private void refreshSharedProfile() {
        if (sharedCard == null) {
            return;
        }
        // Visibility follows the plugin flag, but the summary is still computed while the card is
        // hidden.
        sharedCard.setVisibility(PluginSettings.isEnabled(this, "tool_profile_cards") ? View.VISIBLE : View.GONE);
        int count = ProfileCards.load(this, "user", "").entries.size();
        // A count of zero shows no summary rather than "0 items".
        ProfileCardSheet.setSummary(sharedCard, count == 0 ? "" : UiText.f(R.string.profile_count_items, count));
        // 库里的用户设定可能已被更新——编辑框仍是初载内容时换成新内容，已改动则不覆盖。
        String fresh = ProfileStore.getUserSetting(this);
        // Example: the editor was loaded with "A" and the store now holds "B". An untouched editor
        // is replaced with "B" and the baseline becomes "B". If the user has typed "A2", the text
        // is kept.
        if (userSettingInput != null && !fresh.equals(loadedIntro)
                && loadedIntro.contentEquals(userSettingInput.getText())) {
            userSettingInput.setText(fresh);
            loadedIntro = fresh;
        }
    }

    /** 最近一次载入编辑框的用户设定——替换前用来区分「没动过」与「正在编辑」。 */
    private String loadedIntro = "";

    /** 名字 / 设定下方的字数计数器。 */
    private void bindCounters() {
        // One watcher serves both inputs, so any edit in either field recomputes both counters.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                updateCounters();
            }
        };
        nameInput.addTextChangedListener(watcher);
        userSettingInput.addTextChangedListener(watcher);
        updateCounters();
    }

    private void updateCounters() {
        String name = nameInput.getText().toString();
        String persona = userSettingInput.getText().toString();
        // Counts code points, so an emoji stored as a surrogate pair counts once: "a😀" has length
        // 3 but count 2.
        nameCount.setText(getString(R.string.profile_name_count, name.codePointCount(0, name.length())));
        personaCount.setText(getString(R.string.profile_persona_count, persona.codePointCount(0, persona.length())));
    }

    /** 设定下方的快捷插入 chip，点一下在文本末尾追加一行引导词。 */
    private void bindQuickInserts() {
        LinearLayout row = findViewById(R.id.profilePersonaChips);
        // Each row pairs the chip label string with the prefix string that the chip appends.
        int[][] chips = {
                {R.string.profile_chip_call, R.string.profile_chip_call_prefix},
                {R.string.profile_chip_about, R.string.profile_chip_about_prefix},
                {R.string.profile_chip_like, R.string.profile_chip_like_prefix},
                {R.string.profile_chip_dislike, R.string.profile_chip_dislike_prefix},
                {R.string.profile_chip_routine, R.string.profile_chip_routine_prefix},
        };
        for (int[] chip : chips) {
            TextView t = new TextView(this);
            t.setText("+ " + getString(chip[0]));
            t.setTextSize(13);
            t.setTextColor(ContextCompat.getColor(this, R.color.brand_green_deep));
            // padding 走 dp。
            t.setPadding(dp(11), dp(5), dp(11), dp(5));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(16));
            bg.setColor(ContextCompat.getColor(this, R.color.brand_green_soft));
            t.setBackground(bg);
            // The prefix is resolved once per chip, when the chip is bound.
            String prefix = getString(chip[1]);
            t.setOnClickListener(v -> insertLine(prefix));
            UiKit.pressFeedback(t);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(6));
            row.addView(t, lp);
        }
    }

    private void insertLine(String prefix) {
        Editable e = userSettingInput.getText();
        String current = e.toString();
        // 如果当前文本非空，先确保已有换行再补；本身以换行结尾时不再叠加。
        String prepend = (current.isEmpty() || current.endsWith("\n")) ? "" : "\n";
        String append = prepend + prefix;
        // The whole insert is skipped rather than truncated: 795 chars plus "\n" and a 5-char
        // prefix gives 801 > 800, so nothing happens.
        if (current.length() + append.length() > PERSONA_MAX_CHARS) {
            return;
        }
        e.append(append);
        userSettingInput.requestFocus();
        // Moves the cursor to the end so typing continues after the inserted prefix.
        userSettingInput.setSelection(userSettingInput.getText().length());
        // 弹出软键盘。
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(userSettingInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void chooseAvatar() {
        if (hasAlbumPermission()) {
            openImagePicker();
            return;
        }
        requestAlbumPermission();
    }

    private boolean hasAlbumPermission() {
        // API 33 and above checks READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE;
        // requestAlbumPermission must pick the same permission.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAlbumPermission() {
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        // The answer arrives in onRequestPermissionsResult under REQUEST_ALBUM_PERMISSION.
        requestPermissions(new String[]{permission}, REQUEST_ALBUM_PERMISSION);
    }

    private void openImagePicker() {
        try {
            // Any exception thrown while launching, such as no activity handling the intent,
            // becomes a toast.
            startActivityForResult(ImagePicker.intent(1), REQUEST_PICK_AVATAR);
        } catch (Exception e) {
            UiKit.toast(this, getString(R.string.add_friend_no_image_picker), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_ALBUM_PERMISSION) {
            return;
        }
        // An empty result array, as from a cancelled request, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        ProfileStore.setAlbumAccessEnabled(this, granted);
        if (granted) {
            openImagePicker();
        } else {
            // Each denial sends the user to this app's system details page, where the permission
            // can be granted by hand.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 用户画像的相册选图 / 裁剪结果先认领，没认领再走头像逻辑。
        if (UserPortraitSheet.handleResult(this, requestCode, REQUEST_PICK_PORTRAIT,
                resultCode, data, null, profileStorageExecutor, this::refreshPortraitCard)) {
            return;
        }
        // A cancelled pick or a result without a URI leaves the avatar unchanged.
        if (requestCode != REQUEST_PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // 立刻预览 + 弹性回弹动画，存盘放后台线程。
        avatarView.setImageURI(uri);
        // areAnimatorsEnabled exists only from API 26; on newer systems the pop is skipped when
        // animations are turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            // Starts at 85% scale and springs back past full size before settling at 1.
            avatarView.setScaleX(0.85f);
            avatarView.setScaleY(0.85f);
            avatarView.animate().scaleX(1f).scaleY(1f).setDuration(350)
                    .setInterpolator(new OvershootInterpolator(2f)).start();
        }
        profileStorageExecutor.execute(() -> {
            try {
                // The copy may fail with IOException, which the catch below turns into a reload of
                // the stored avatar.
                Uri saved = AppStorage.saveAvatar(this, uri);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The new URI is stored and reloaded on the UI thread only after the copy
                    // succeeded.
                    ProfileStore.saveAvatarUri(this, saved.toString());
                    // 用存盘后的 URI 再刷一次，确保预览和存储一致。
                    loadAvatar(saved.toString());
                });
            } catch (IOException ignored) {
                // 保存失败：预览恢复为已存的头像，本次未持久化；用户重选即可。
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    loadAvatar(ProfileStore.getAvatarUri(this));
                });
            }
        });
    }

    private void saveProfile() {
        final String name = nameInput.getText().toString();
        // The name is saved as typed, while the user setting is trimmed first.
        final String userSetting = userSettingInput.getText().toString().trim();
        // Disabling the button stops repeated taps from queuing more saves; the executor runs this
        // save after any avatar save already queued.
        findViewById(R.id.profileSaveButton).setEnabled(false);
        profileStorageExecutor.execute(() -> {
            ProfileStore.saveProfile(this, name, userSetting);
            runOnUiThread(this::finish);
        });
    }

    private void loadAvatar(String uriText) {
        // uriText must not be null; an empty string means no avatar was uploaded.
        if (uriText.isEmpty()) {
            // 没上传时用默认头像 mascot。
            avatarView.setImageResource(R.drawable.default_avatar_mascot);
            return;
        }
        Uri uri = Uri.parse(uriText);
        // File URIs are decoded from their path; other schemes such as content go through
        // setImageURI.
        if ("file".equals(uri.getScheme())) {
            // 文件 URI 直接用 BitmapFactory 解码。
            avatarView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
            return;
        }
        avatarView.setImageURI(uri);
    }

    private int dp(float value) {
        // Converts dp to pixels, rounded: 16 dp at density 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running task and discards queued ones. Callbacks already posted
        // are stopped by their isDestroyed checks.
        profileStorageExecutor.shutdownNow();
        super.onDestroy();
    }
}
