/*
 * Shows one character's profile page. The page takes the character id from the launching intent
 * and fills the header and persona from intent extras at once. It then loads the avatar, cover and
 * statistics on two single-thread executors and posts results back through runOnUiThread, dropping
 * any result that arrives after the page is finishing or destroyed or that belongs to an outdated
 * request. Cover loading, saving and resetting share one generation counter, so only the newest
 * cover request can change the image. On each resume the page pulls cloud data (throttled per
 * character), rebinds from CharacterStore and closes itself if the character no longer exists.
 * Entry cards are built in code and each is anchored to the card before it (persona, bubble,
 * frame, lorebook, with the profile card placed before the media card), so the order of the bind
 * calls in loadDetails matters.
 */
package com.daldenia.cn;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 好友资料卡：顶部封面图 + 名字 / 签名；一行三个指标（相伴天数 · 消息 · 记忆）；
 * 一段“设定”（角色 setting 的原文）；标签（模型 / 当前心情）；参考图缩略图；媒体库与各入口卡。
 *
 * 头像可作为共享元素转场的目标，正文统一渐现上浮。
 */
public final class CharacterProfileActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; open() fills all of these except EXTRA_SHARED_AVATAR, so
     * pages started through it skip the postponed transition and play the avatar's own scale-in
     * from playEntrance.
     */
    public static final String EXTRA_CHARACTER_ID = "character_id";
    public static final String EXTRA_CHARACTER_NAME = "character_name";
    public static final String EXTRA_CHARACTER_SETTING = "character_setting";
    public static final String EXTRA_AVATAR_URI = "avatar_uri";
    /** 是否承担头像共享元素转场。 */
    public static final String EXTRA_SHARED_AVATAR = "shared_avatar";
    /** 是否从聊天页进来。 */
    public static final String EXTRA_FROM_CHAT = "from_chat";

    /**
     * Passed as maxEdge to decodeLocalBitmap, which hands it with the image bounds to
     * BitmapSampling.forMaxEdge to choose inSampleSize; the cover gets a far larger target than
     * the small avatar.
     */
    private static final int COVER_DECODE_MAX_EDGE = 1600;
    private static final int AVATAR_DECODE_MAX_EDGE = 384;

    /**
     * Separate codes let onActivityResult recognise the picker result and
     * onRequestPermissionsResult recognise the album permission answer.
     */
    private static final int REQUEST_PICK_COVER = 520;
    private static final int REQUEST_ALBUM_PERMISSION = 521;

    /** 设定正文的折叠行数；超过才显示「展开/收起」。 */
    private static final int PERSONA_COLLAPSED_LINES = 4;

    /**
     * ioExecutor runs store reads and cover I/O one at a time in submission order, so a cover load
     * queued before a save finishes first; avatarExecutor decodes the avatar and reference
     * thumbnails on its own thread, so they never queue behind cover or detail work.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService avatarExecutor = Executors.newSingleThreadExecutor();

    private ImageView coverImage;
    private View coverScrim;
    private ImageView avatarView;
    private TextView nameView;
    private TextView signView;
    private View backButton;
    private View actions;
    private TextView personaView;
    private TextView personaToggle;

    /**
     * Set once in onCreate and non-empty from then on; background tasks copy it into a local
     * before running and the detail callback compares against it.
     */
    private String characterId;
    private String characterName = "";
    private String avatarUri = "";
    /**
     * Bumped by loadCover, saveCover and resetCover; each UI callback compares its captured value,
     * so if a load starts as 1 and a pick bumps it to 2, the load's late result is discarded
     * instead of overwriting the new cover.
     */
    private int coverGeneration;
    /**
     * True from the start of a save or reset until its UI callback runs; onCoverTapped ignores
     * taps while it is set.
     */
    private boolean coverBusy;
    /**
     * Written only by applyCoverAppearance; onCoverTapped uses it to choose between opening the
     * picker directly and offering pick-or-reset.
     */
    private boolean hasCustomCover;
    /**
     * Kept across rebinds so bindPersona preserves the user's expanded state when onResume rebinds
     * the text.
     */
    private boolean personaExpanded;
    /** 共享元素进入转场是否已推迟、尚未开始。 */
    private boolean enterPostponed;
    /** 从媒体库回来时要刷新统计。 */
    private boolean assetLibraryOpened;

    /** 气泡入口行。 */
    private LinearLayout bubbleCard;

    /** 头像框入口行。 */
    private LinearLayout frameCard;
    /** 世界书入口行。 */
    private LinearLayout lorebookCard;
    /** 角色资料卡入口行。 */
    private LinearLayout profileCard;

    /** 每个角色上次进页拉取的时间，用于节流。 */
    private static final Map<String, Long> PULLED_AT = new ConcurrentHashMap<>();

    /**
     * Builds the intent from the stored summary instead of caller data; returns false without
     * starting anything when the activity is null, the id is null or empty, or no stored character
     * matches. "from_chat_id" is set to the id only when fromChat is true, and openConversation
     * compares it later.
     */
    static boolean open(Activity activity, String characterId, boolean fromChat) {
        if (activity == null || characterId == null || characterId.isEmpty()) return false;
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(activity)) {
            if (!characterId.equals(summary.id)) continue;
            Intent intent = new Intent(activity, CharacterProfileActivity.class)
                    .putExtra(EXTRA_CHARACTER_ID, summary.id)
                    .putExtra(EXTRA_CHARACTER_NAME, summary.name)
                    .putExtra(EXTRA_CHARACTER_SETTING, summary.setting)
                    .putExtra(EXTRA_AVATAR_URI, summary.avatarUri)
                    .putExtra(EXTRA_FROM_CHAT, fromChat)
                    .putExtra("from_chat_id", fromChat ? summary.id : "");
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An early finish leaves every view field null, which is why onResume checks nameView
        // before doing anything.
        characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        if (characterId == null || characterId.isEmpty()) {
            finish();
            return;
        }

        // Makes the window draw behind the system bars; bindInsets then gives the space back to
        // the back button and the bottom actions.
        configureWindow();
        setContentView(R.layout.activity_character_profile);

        coverImage = findViewById(R.id.characterProfileCoverImage);
        coverScrim = findViewById(R.id.characterProfileCoverScrim);
        avatarView = findViewById(R.id.characterProfileAvatar);
        nameView = findViewById(R.id.characterProfileName);
        signView = findViewById(R.id.characterProfileSign);
        backButton = findViewById(R.id.characterProfileBack);
        actions = findViewById(R.id.characterProfileActions);

        // Clipping to the outline makes the bitmap follow the avatar background's shape instead of
        // its square bounds.
        avatarView.setClipToOutline(true);

        bindInsets();
        // supportFinishAfterTransition plays the shared-element return when one was used and
        // otherwise finishes normally.
        backButton.setOnClickListener(view -> supportFinishAfterTransition());
        findViewById(R.id.characterProfileCover).setOnClickListener(view -> onCoverTapped());
        findViewById(R.id.characterProfileChangeCover).setOnClickListener(view -> onCoverTapped());

        View send = findViewById(R.id.characterProfileSend);
        UiKit.pressFeedback(send);
        send.setOnClickListener(view -> openConversation());
        View edit = findViewById(R.id.characterProfileEdit);
        UiKit.pressFeedback(edit);
        edit.setOnClickListener(view -> openEditor());

        personaView = findViewById(R.id.characterProfilePersona);
        personaToggle = findViewById(R.id.characterProfilePersonaToggle);
        personaToggle.setOnClickListener(view -> togglePersona());

        // With a shared avatar the enter transition waits until the avatar has a drawable; every
        // path in loadAvatar calls startEnterTransition, and the 300 ms post starts it anyway if
        // decoding is slow. The flag ensures only the first of these calls takes effect.
        if (getIntent().getBooleanExtra(EXTRA_SHARED_AVATAR, false)) {
            enterPostponed = true;
            supportPostponeEnterTransition();
            // 头像迟迟未就位时也强制开始转场。
            avatarView.postDelayed(this::startEnterTransition, 300);
        }

        // Intent extras give an immediate first paint; onResume rebinds from CharacterStore right
        // after, picking up anything newer.
        bindCharacter(
                getIntent().getStringExtra(EXTRA_CHARACTER_NAME),
                getIntent().getStringExtra(EXTRA_CHARACTER_SETTING),
                getIntent().getStringExtra(EXTRA_AVATAR_URI)
        );
        // 封面加载前先按无封面显示。
        applyCoverAppearance(false);
        // Both tasks go onto ioExecutor, so the cover query runs before the statistics scan.
        loadCover();
        loadDetails();

        // recreate() and configuration changes pass a saved-state bundle, so the entrance
        // animation plays only on a fresh start and not after pullOnEnter rebuilds the page.
        if (savedInstanceState == null) {
            playEntrance();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against the early finish in onCreate, after which the views were never bound.
        if (characterId == null || nameView == null) return;
        pullOnEnter();
        // The flags are set by the memory cell and media card click handlers and cleared here once
        // the user comes back.
        if (memoryOpened) {
            memoryOpened = false;
            loadDetails();
        } else if (assetLibraryOpened) {
            assetLibraryOpened = false;
            loadDetails();
        }
        // Re-reading the store picks up edits made in the editor; a null result means the
        // character was deleted.
        CharacterStore.CharacterSummary summary = findCharacter();
        if (summary == null) {
            // 角色已被删除时关闭本页。
            finish();
            return;
        }
        // bindCharacter skips the avatar decode when the uri is unchanged and a drawable is
        // already shown, so resuming does not decode the same avatar again.
        bindCharacter(summary.name, summary.setting, summary.avatarUri);
        loadDetails();
    }


    /**
     * Status and navigation icons go dark in the day theme and light at night;
     * applyCoverAppearance later overrides the status bar part depending on the cover.
     */
    private void configureWindow() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.page_background));
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        boolean night = ThemeSettings.isNight(this);
        controller.setAppearanceLightNavigationBars(!night);
        controller.setAppearanceLightStatusBars(!night);
    }

    /**
     * The listener sets the margin and padding to absolute values built from extras captured once,
     * so repeated inset passes never accumulate. With a 24 dp status bar the back button's top
     * margin becomes 24 + 8 = 32 dp, and with a 48 dp navigation bar the actions' bottom padding
     * becomes 24 + 48 = 72 dp.
     */
    private void bindInsets() {
        View root = findViewById(R.id.characterProfileRoot);
        int backExtra = UiKit.dp(this, 8);
        int actionsExtra = UiKit.dp(this, 24);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // 左右避让系统栏和切口；顶部交给返回键，底部交给底栏。
            view.setPadding(bars.left, 0, bars.right, 0);
            ViewGroup.MarginLayoutParams backParams =
                    (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
            backParams.topMargin = bars.top + backExtra;
            backButton.setLayoutParams(backParams);
            actions.setPadding(
                    actions.getPaddingLeft(),
                    actions.getPaddingTop(),
                    actions.getPaddingRight(),
                    actionsExtra + bars.bottom
            );
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Requests a pass immediately so the listener runs once without waiting for the next
        // system inset change.
        ViewCompat.requestApplyInsets(root);
    }

    /** 按是否有自定义封面切换封面、蒙版和状态栏外观。 */
    private void applyCoverAppearance(boolean hasImage) {
        hasCustomCover = hasImage;
        coverImage.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        coverScrim.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        // 有图 → 状态栏用浅色图标；无图 → 跟随主题。
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark status icons appear only on a day theme with no cover. Day plus cover, and night
        // with or without cover, all get light icons, which read over the scrim or the dark
        // background.
        controller.setAppearanceLightStatusBars(!hasImage && !ThemeSettings.isNight(this));
    }

    /**
     * Null name and setting become empty text. The sign shows the first non-blank line and hides
     * when there is none, and the persona shows the whole trimmed setting.
     */
    private void bindCharacter(String name, String setting, String uri) {
        characterName = name == null ? "" : name;
        nameView.setText(characterName);

        String sign = firstLine(setting);
        signView.setText(sign);
        signView.setVisibility(sign.isEmpty() ? View.GONE : View.VISIBLE);

        bindPersona(setting == null ? "" : setting.trim());

        String newUri = uri == null ? "" : uri;
        if (newUri.equals(avatarUri) && avatarView.getDrawable() != null) return;
        avatarUri = newUri;
        loadAvatar(avatarUri);
    }

    /** 签名只取设定的首个非空行。 */
    private static String firstLine(String text) {
        if (text == null) return "";
        // Splitting on \r?\n handles both Unix and Windows line endings; for "\n  Hi there \nmore"
        // the blank first line is skipped and "Hi there" is returned.
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return "";
    }

    /**
     * Linear scan of every stored character on the calling thread; returns null when the id is no
     * longer stored.
     */
    private CharacterStore.CharacterSummary findCharacter() {
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(this)) {
            if (characterId.equals(summary.id)) return summary;
        }
        return null;
    }

    /**
     * An empty uri shows the mascot, and a cache hit is applied synchronously. Otherwise the
     * decode runs on avatarExecutor, a failed decode falls back to the mascot, and every branch
     * releases a postponed enter transition.
     */
    private void loadAvatar(String uri) {
        if (uri == null || uri.isEmpty()) {
            avatarView.setTag(null);
            avatarView.setImageResource(R.drawable.default_avatar_mascot);
            startEnterTransition();
            return;
        }
        // The view's tag records the uri last requested; the decode callback compares against it,
        // so if a newer bind has changed the tag the older bitmap is dropped.
        avatarView.setTag(uri);
        Bitmap cached = AvatarBitmapCache.get(uri);
        if (cached != null) {
            avatarView.setImageBitmap(cached);
            startEnterTransition();
            return;
        }
        avatarExecutor.execute(() -> {
            Bitmap decoded = decodeLocalBitmap(uri, AVATAR_DECODE_MAX_EDGE);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || !uri.equals(avatarView.getTag())) return;
                if (decoded != null) {
                    AvatarBitmapCache.put(uri, decoded);
                    Motion.revealImage(avatarView, decoded);
                } else {
                    avatarView.setImageResource(R.drawable.default_avatar_mascot);
                }
                startEnterTransition();
            });
        });
    }

    /** 开始推迟中的进入转场；只执行一次。 */
    private void startEnterTransition() {
        // Clearing the flag first makes later calls no-ops, whether they come from the avatar
        // paths or from the 300 ms fallback.
        if (!enterPostponed) return;
        enterPostponed = false;
        supportStartPostponedEnterTransition();
    }

    /**
     * Empty text shows a placeholder string in the hint color. The max-lines value follows
     * personaExpanded, and the overflow check is posted to the view's queue and skipped while
     * getLayout() is null.
     */
    private void bindPersona(String persona) {
        if (personaView == null) return;
        personaView.setText(persona.isEmpty()
                ? getString(R.string.character_profile_persona_empty) : persona);
        personaView.setTextColor(ContextCompat.getColor(this,
                persona.isEmpty() ? R.color.text_hint : R.color.text_primary));
        personaView.setMaxLines(personaExpanded ? Integer.MAX_VALUE : PERSONA_COLLAPSED_LINES);

        personaView.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            // && binds tighter than ||, so overflow means either more than four laid-out lines or
            // an ellipsis on the last line. The toggle also stays visible while expanded so the
            // user can collapse again.
            boolean overflow = personaView.getLayout() != null
                    && personaView.getLineCount() > PERSONA_COLLAPSED_LINES
                    || personaView.getLayout() != null
                    && personaView.getLayout().getEllipsisCount(
                    Math.max(0, personaView.getLineCount() - 1)) > 0;
            personaToggle.setVisibility(overflow || personaExpanded ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * beginDelayedTransition must run before setMaxLines so the height change is captured;
     * animating the persona card's parent lets the cards below slide over 250 ms instead of
     * jumping.
     */
    private void togglePersona() {
        personaExpanded = !personaExpanded;
        ViewGroup parent = findViewById(R.id.characterProfilePersonaCard);
        TransitionManager.beginDelayedTransition((ViewGroup) parent.getParent(),
                new AutoTransition().setDuration(250));
        personaView.setMaxLines(personaExpanded ? Integer.MAX_VALUE : PERSONA_COLLAPSED_LINES);
        personaToggle.setText(personaExpanded
                ? R.string.character_profile_collapse : R.string.character_profile_expand);
    }

    /**
     * 三项指标，全部来自本机记录：
     *   · 首条消息至今的自然日数
     *   · 消息条数（不计系统提示类消息）
     *   · 记忆条数
     * 同时刷新标签、参考图、媒体库和各入口卡。
     */
    private void loadDetails() {
        // 把“记忆条数”格子做成记忆页入口。
        bindMemoryEntry();
        // The id is copied so the callback can tell whether the page still shows the same
        // character. modelId is read on the UI thread and is 0 when the character is missing.
        String id = characterId;
        CharacterStore.CharacterSummary summary = findCharacter();
        long modelId = summary == null ? 0 : summary.modelId;
        ioExecutor.execute(() -> {
            long firstMessageAt = 0;
            int messages = 0;
            // Four system-style message types are neither counted nor used for the start date.
            for (ChatStore.Message message : ChatStore.getMessages(this, id)) {
                if ("notice".equals(message.type)
                        || "setting_edit".equals(message.type)
                        || "profile_edit".equals(message.type)
                        || "moment_notice".equals(message.type)) {
                    continue;
                }
                messages++;
                // The first counted message seeds the value and later ones replace it only with a
                // smaller positive timestamp. A first message stamped 0 is replaced by the next
                // one, so the result ends as the earliest positive timestamp seen.
                if (firstMessageAt == 0 || message.timestamp > 0 && message.timestamp < firstMessageAt) {
                    firstMessageAt = message.timestamp;
                }
            }
            int notes = MemoryStore.noteCount(this, id);
            String mood = "";
            // Mood is looked up only while the emotion plugin is enabled; a null current mood
            // stays "".
            if (PluginSettings.isEnabled(this, "tool_emotion")) {
                EmotionLibrary.Library library = EmotionLibrary.load(this, id);
                if (library.current != null) mood = library.current;
            }
            Uri[] referenceUris = AppStorage.getCharacterReferenceUris(this, id);
            // null signals to bindMediaLibrary that the library is disabled, which is different
            // from an enabled library with no entries.
            List<MediaLibrary.Entry> mediaEntries = MediaLibrary.enabled(this)
                    ? MediaLibrary.list(this, id) : null;

            // Counts whole 24-hour periods since the first message, plus one: a first message 30
            // hours ago gives 108,000,000 / 86,400,000 = 1, so 2 days. A timestamp in the future
            // is clamped to 1, and 0 with no messages shows "—".
            long days = firstMessageAt > 0
                    ? Math.max(1, (System.currentTimeMillis() - firstMessageAt) / 86_400_000L + 1)
                    : 0;
            int finalMessages = messages;
            String finalMood = mood;
            runOnUiThread(() -> {
                // Stale results are dropped when the page is closing or the character id has
                // changed since the task was queued.
                if (isFinishing() || isDestroyed() || !id.equals(characterId)) return;
                ((TextView) findViewById(R.id.characterProfileStatDays))
                        .setText(days > 0 ? String.valueOf(days) : "—");
                ((TextView) findViewById(R.id.characterProfileStatMessages))
                        .setText(NumberFormat.getIntegerInstance(Locale.CHINA).format(finalMessages));
                ((TextView) findViewById(R.id.characterProfileStatNotes))
                        .setText(String.valueOf(notes));

                // The profile card must be bound before the media card's position is used, and
                // bubble before frame before lorebook, because each later card is inserted after
                // the earlier one and is skipped while that anchor is still null.
                bindTags(ModelCatalog.find(this, modelId), finalMood);
                bindReferences(referenceUris);
                bindMediaLibrary(mediaEntries);
                bindProfileCard();
                bindBubbleCard();
                bindFrameCard();
                bindLorebookCard();
            });
        });
    }

    /** 模型标签与当前心情标签；都没有时整行隐藏。 */
    private void bindTags(ModelCatalog.Model model, String mood) {
        // Cleared each time so repeated loadDetails calls do not stack duplicate tags.
        LinearLayout row = findViewById(R.id.characterProfileTags);
        row.removeAllViews();
        if (model != null) {
            row.addView(tag(model.isPlanModel()
                    ? getString(R.string.character_profile_model_plan, model.displayName)
                    : model.displayName, model.isPlanModel()));
        }
        if (mood != null && !mood.isEmpty()) {
            // tag() has already attached LinearLayout params, so the cast is valid; the 6 dp start
            // margin separates the mood tag from a model tag before it.
            TextView moodTag = tag(getString(R.string.character_profile_mood, mood), false);
            ((LinearLayout.LayoutParams) moodTag.getLayoutParams()).setMarginStart(UiKit.dp(this, 6));
            row.addView(moodTag);
        }
        row.setVisibility(row.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Plan models get the card-surface background with primary text; every other tag uses the
     * soft-green background with deep-green text.
     */
    private TextView tag(String text, boolean planTint) {
        TextView tag = new TextView(this);
        tag.setText(text);
        tag.setTextSize(12);
        tag.setSingleLine(true);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        // 最宽约为参考宽度的一半。
        tag.setMaxWidth(Math.round(UiKit.refWidth(getResources()) * 0.48f));
        tag.setPadding(UiKit.dp(this, 9), UiKit.dp(this, 3), UiKit.dp(this, 9), UiKit.dp(this, 3));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(UiKit.dp(this, 12));
        bg.setColor(ContextCompat.getColor(this, planTint
                ? R.color.mascot_card_surface : R.color.brand_green_soft));
        tag.setBackground(bg);
        tag.setTextColor(ContextCompat.getColor(this,
                planTint ? R.color.text_primary : R.color.brand_green_deep));
        tag.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tag;
    }

    /** 真缩略图横滑；一张没有就把整块收进去，不留白卡。 */
    private void bindReferences(Uri[] uris) {
        View card = findViewById(R.id.characterProfileReferencesCard);
        LinearLayout row = findViewById(R.id.characterProfileReferences);
        row.removeAllViews();

        int slot = UiKit.dp(this, 64);
        int realCount = 0;
        for (Uri uri : uris) {
            if (uri == null) continue;
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(UiKit.dp(this, 12));
            bg.setColor(ContextCompat.getColor(this, R.color.placeholder_default));
            image.setBackground(bg);
            image.setClipToOutline(true);
            // The pre-increment numbers the slots from 1 in the content descriptions.
            image.setContentDescription(getString(R.string.add_contact_reference_slot, ++realCount));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(slot, slot);
            if (realCount > 1) params.setMarginStart(UiKit.dp(this, 8));
            row.addView(image, params);

            // The string form is captured once and shared by the click handler and the decode
            // task.
            String source = uri.toString();
            image.setOnClickListener(view -> ImageViewerActivity.open(this, source));
            avatarExecutor.execute(() -> {
                Bitmap bitmap = decodeLocalBitmap(source, slot * 2);
                runOnUiThread(() -> {
                    if (bitmap != null && !isDestroyed()) image.setImageBitmap(bitmap);
                });
            });
        }

        ((TextView) findViewById(R.id.characterProfileReferencesCount))
                .setText(getString(R.string.character_profile_references_count, realCount));
        card.setVisibility(realCount == 0 ? View.GONE : View.VISIBLE);
    }

    /** 气泡入口卡，插在设定卡之后。 */
    private void bindBubbleCard() {
        View personaCard = findViewById(R.id.characterProfilePersonaCard);
        if (bubbleCard == null && personaCard != null && personaCard.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) personaCard.getParent();
            bubbleCard = ProfileCardSheet.entryCard(this,
                    getString(R.string.decor_bubble_card_character),
                    getString(R.string.decor_bubble_card_character_hint), 14,
                    view -> DecorBubblePicker.show(this, characterId, characterName, this::bindBubbleCard));
            parent.addView(bubbleCard, parent.indexOfChild(personaCard) + 1);
        }
        if (bubbleCard != null && characterId != null) {
            ProfileCardSheet.setSummary(bubbleCard, DecorBubblePicker.summary(this, characterId));
        }
    }

    /** 世界书入口卡，插在头像框卡之后；按管理员开关显示。 */
    private void bindLorebookCard() {
        if (lorebookCard == null && frameCard != null
                && frameCard.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) frameCard.getParent();
            lorebookCard = ProfileCardSheet.entryCard(this, getString(R.string.lorebook_title),
                    getString(R.string.lorebook_unbound), 14,
                    view -> LorebookBindings.forCharacter(this, characterId, characterName,
                            this::bindLorebookCard));
            parent.addView(lorebookCard, parent.indexOfChild(frameCard) + 1);
        }
        if (lorebookCard == null) return;
        lorebookCard.setVisibility(PluginSettings.adminAllows(this, "lorebook")
                ? View.VISIBLE : View.GONE);
        int count = LorebookStore.bindingsForCharacter(this, characterId).size();
        ProfileCardSheet.setSummary(lorebookCard, count == 0
                ? getString(R.string.lorebook_unbound)
                : getString(R.string.lorebook_bound_count, count));
    }

    /** 头像框入口卡，插在气泡卡之后，并给头像套上框。 */
    private void bindFrameCard() {
        if (characterId == null) return;
        if (frameCard == null && bubbleCard != null && bubbleCard.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) bubbleCard.getParent();
            frameCard = ProfileCardSheet.entryCard(this,
                    getString(R.string.decor_frame_card_character),
                    getString(R.string.decor_frame_card_character_hint), 14,
                    view -> DecorFramePicker.show(this, characterId, characterName,
                            avatarUri, this::bindFrameCard));
            parent.addView(frameCard, parent.indexOfChild(bubbleCard) + 1);
        }
        if (frameCard != null) {
            ProfileCardSheet.setSummary(frameCard, DecorFramePicker.summary(this, characterId));
        }
        DecorFrameView.bindCharacter(this, avatarView, characterId, 3);
    }

    /** 角色资料卡入口卡，插在媒体库卡之前；按插件开关显示。 */
    private void bindProfileCard() {
        boolean enabled = PluginSettings.isEnabled(this, "tool_profile_cards");
        View mediaCard = findViewById(R.id.characterProfileMediaCard);
        if (profileCard == null && mediaCard != null && mediaCard.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mediaCard.getParent();
            profileCard = ProfileCardSheet.entryCard(this,
                    getString(R.string.profile_card_title),
                    getString(R.string.profile_card_empty), 14,
                    view -> ProfileCardSheet.showCharacter(this, characterId, characterName,
                            this::bindProfileCard));
            parent.addView(profileCard, parent.indexOfChild(mediaCard));
        }
        if (profileCard == null) return;
        profileCard.setVisibility(enabled ? View.VISIBLE : View.GONE);
        String summary = ProfileCards.summary(this, characterId);
        ProfileCardSheet.setSummary(profileCard, summary.isEmpty() ? "" : summary);
    }

    /** 媒体库卡：最多四张缩略图 + 总数，点整块进入媒体库。 */
    private void bindMediaLibrary(List<MediaLibrary.Entry> entries) {
        View card = findViewById(R.id.characterProfileMediaCard);
        if (entries == null) {
            // 媒体库未启用时整块隐藏。
            card.setVisibility(View.GONE);
            return;
        }
        card.setVisibility(View.VISIBLE);
        card.setOnClickListener(view -> {
            assetLibraryOpened = true;
            MediaLibraryActivity.open(this, characterId);
        });
        UiKit.pressFeedback(card);

        LinearLayout row = findViewById(R.id.characterProfileMedia);
        row.removeAllViews();
        int liveCount = 0;
        // Entries whose media is missing are left out of both the count and the thumbnails.
        for (MediaLibrary.Entry entry : entries) if (!entry.missing()) liveCount++;

        ((TextView) findViewById(R.id.characterProfileMediaCount))
                .setText(getString(R.string.media_row_summary, liveCount));
        findViewById(R.id.characterProfileMediaEmpty).setVisibility(
                liveCount == 0 ? View.VISIBLE : View.GONE);
        row.setVisibility(liveCount == 0 ? View.GONE : View.VISIBLE);

        int slot = UiKit.dp(this, 64);
        int shown = 0;
        for (MediaLibrary.Entry entry : entries) {
            if (entry.missing()) continue;
            // Missing entries are skipped before this check, so they do not take a slot; with 6
            // live entries the row shows 4 cells while the count still reads 6.
            if (shown >= 4) break;
            FrameLayout cell = new FrameLayout(this);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(UiKit.dp(this, 12));
            bg.setColor(ContextCompat.getColor(this,
                    entry.isFile() ? R.color.brand_green_soft : R.color.placeholder_default));
            cell.setBackground(bg);
            cell.setClipToOutline(true);

            ImageView thumb = new ImageView(this);
            thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Files show a tinted file icon on a green cell. Videos load a frame with a play
            // overlay, and images load at twice the slot size for a sharper crop.
            if (entry.isFile()) {
                thumb.setImageResource(R.drawable.ic_attach_file_generated);
                thumb.setImageTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.brand_green_deep)));
                cell.addView(thumb, new FrameLayout.LayoutParams(
                        UiKit.dp(this, 28), UiKit.dp(this, 28),
                        android.view.Gravity.CENTER));
            } else {
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(thumb, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (entry.isVideo()) MediaViews.loadVideoFrame(thumb, entry.uri, slot * 2, null);
                else MediaViews.loadImage(thumb, entry.uri, slot * 2);
                if (entry.isVideo()) {
                    ImageView cat = new ImageView(this);
                    cat.setImageResource(R.drawable.ic_media_play_cat);
                    cat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    cell.addView(cat, new FrameLayout.LayoutParams(
                            UiKit.dp(this, 22), UiKit.dp(this, 22),
                            android.view.Gravity.CENTER));
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(slot, slot);
            if (shown > 0) params.setMarginStart(UiKit.dp(this, 8));
            row.addView(cell, params);
            shown++;
        }
        // The thumbnails are hidden from accessibility, so the card's description carries the
        // title and the live count.
        card.setContentDescription(getString(R.string.media_library_title) + "，"
                + getString(R.string.media_row_summary, liveCount));
    }

    /**
     * Passes the stored summary values, not the page's current fields, and does nothing if the
     * character was deleted. The sticker group ids are copied into an ArrayList because
     * putStringArrayListExtra accepts only that type.
     */
    private void openEditor() {
        CharacterStore.CharacterSummary summary = findCharacter();
        if (summary == null) return;
        Intent intent = new Intent(this, AddFriendActivity.class);
        intent.putExtra("character_id", summary.id);
        intent.putExtra("character_name", summary.name);
        intent.putExtra("character_setting", summary.setting);
        intent.putExtra("character_avatar_uri", summary.avatarUri);
        intent.putExtra("character_model_id", summary.modelId);
        intent.putStringArrayListExtra("sticker_group_ids",
                new ArrayList<>(summary.stickerGroupIds));
        startActivity(intent);
    }

    /** 初次进入：封面渐现、头像回弹着长大、正文渐现上浮、底栏从底线滑出。 */
    private void playEntrance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            return;
        }

        View cover = findViewById(R.id.characterProfileCover);
        cover.setAlpha(0f);
        cover.animate().alpha(1f).setDuration(350).start();

        int[] riseViews = {
                R.id.characterProfileHeadline, R.id.characterProfileStats,
                R.id.characterProfilePersonaCard, R.id.characterProfileReferencesCard,
                R.id.characterProfileMediaCard,
        };
        float distance = UiKit.dp(this, 16);
        for (int i = 0; i < riseViews.length; i++) {
            View view = findViewById(riseViews[i]);
            view.setAlpha(0f);
            view.setTranslationY(distance);
            view.animate().alpha(1f).translationY(0f)
                    .setStartDelay(70L * i + 140)
                    .setDuration(350)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .start();
        }

        actions.setTranslationY(UiKit.dp(this, 96));
        actions.animate().translationY(0f).setStartDelay(260).setDuration(350)
                .setInterpolator(new DecelerateInterpolator(2.2f)).start();

        // 没有共享元素转场时，头像自己回弹着放大出现。
        if (!getIntent().getBooleanExtra(EXTRA_SHARED_AVATAR, false)) {
            avatarView.setScaleX(0.6f);
            avatarView.setScaleY(0.6f);
            avatarView.setAlpha(0f);
            avatarView.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setStartDelay(80).setDuration(460)
                    .setInterpolator(new OvershootInterpolator(1.8f)).start();
        }
    }

    /**
     * Finishing returns to the chat beneath only when all three hold: the page came from a chat,
     * it is not the task root, and the chat id matches. Any other case starts a new
     * ConversationActivity.
     */
    private void openConversation() {
        // 从同一角色的聊天页进来时，直接回到那个聊天页。
        if (getIntent().getBooleanExtra(EXTRA_FROM_CHAT, false)
                && !isTaskRoot()
                && characterId.equals(getIntent().getStringExtra("from_chat_id"))) {
            finish();
            return;
        }
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("character_id", characterId);
        intent.putExtra("character_name", characterName);
        intent.putExtra("avatar_uri", avatarUri);
        startActivity(intent);
    }

    /**
     * Uses the application context on the worker thread. A missing cover uri or a failed decode
     * leads to showCover(null), which restores the no-cover look.
     */
    private void loadCover() {
        int generation = ++coverGeneration;
        String id = characterId;
        ioExecutor.execute(() -> {
            Uri coverUri = AppStorage.getStoredCharacterProfileCoverUri(getApplicationContext(), id);
            Bitmap bitmap = coverUri == null
                    ? null : decodeLocalBitmap(coverUri.toString(), COVER_DECODE_MAX_EDGE);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || generation != coverGeneration) return;
                showCover(bitmap);
            });
        });
    }

    /**
     * Shared by the load, save and reset paths, so the image and the status-bar look always change
     * together.
     */
    private void showCover(Bitmap bitmap) {
        if (bitmap == null) {
            coverImage.setImageDrawable(null);
            applyCoverAppearance(false);
            return;
        }
        coverImage.setImageBitmap(bitmap);
        applyCoverAppearance(true);
    }

    /**
     * Without a custom cover the tap goes straight to the picker; otherwise the sheet maps index 0
     * to pick and 1 to reset, and any other index does nothing.
     */
    private void onCoverTapped() {
        if (coverBusy) return;
        if (!hasCustomCover) {
            chooseCover();
            return;
        }
        List<UiKit.Choice> choices = new ArrayList<>();
        choices.add(new UiKit.Choice(getString(R.string.character_profile_cover_pick), null));
        choices.add(new UiKit.Choice(getString(R.string.character_profile_cover_reset), null));
        UiKit.showChoiceSheet(this, getString(R.string.character_profile_cover_sheet_title),
                choices, -1, which -> {
                    if (which == 0) chooseCover();
                    else if (which == 1) resetCover();
                });
    }

    private void chooseCover() {
        if (!hasAlbumPermission()) {
            requestAlbumPermission();
            return;
        }
        openImagePicker();
    }

    /**
     * Android 13 (TIRAMISU) and later use the images-only media permission; older versions need
     * external storage read access.
     */
    private String albumPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAlbumPermission() {
        return ContextCompat.checkSelfPermission(this, albumPermission())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in onRequestPermissionsResult under REQUEST_ALBUM_PERMISSION.
     */
    private void requestAlbumPermission() {
        requestPermissions(new String[]{albumPermission()}, REQUEST_ALBUM_PERMISSION);
    }

    /**
     * Any exception while starting the picker becomes a toast instead of a crash.
     */
    private void openImagePicker() {
        try {
            startActivityForResult(ImagePicker.intent(1), REQUEST_PICK_COVER);
        } catch (Exception exception) {
            UiKit.toast(this, getString(R.string.add_friend_no_image_picker), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_ALBUM_PERMISSION) return;
        // An empty grantResults array counts as denied. The outcome is stored in ProfileStore; a
        // grant reopens the picker, and a denial sends the user to this app's system settings
        // page.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        ProfileStore.setAlbumAccessEnabled(this, granted);
        if (granted) openImagePicker();
        else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a data uri are ignored.
        if (requestCode == REQUEST_PICK_COVER && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            saveCover(data.getData());
        }
    }

    /**
     * The picked image is copied into app storage first and then decoded from the copy. Success
     * requires a non-null bitmap, and I/O or runtime errors are swallowed into the failure toast.
     * coverBusy is cleared before the lifecycle check, and the new cover is shown only if no newer
     * cover request has started, while the toast appears either way.
     */
    private void saveCover(Uri source) {
        coverBusy = true;
        int generation = ++coverGeneration;
        String id = characterId;
        ioExecutor.execute(() -> {
            Bitmap bitmap = null;
            boolean saved = false;
            try {
                Uri copied = AppStorage.saveCharacterProfileCover(getApplicationContext(), id, source);
                bitmap = decodeLocalBitmap(copied.toString(), COVER_DECODE_MAX_EDGE);
                saved = bitmap != null;
            } catch (IOException | RuntimeException ignored) {
            }
            boolean finalOk = saved;
            Bitmap finalBitmap = bitmap;
            runOnUiThread(() -> {
                coverBusy = false;
                if (isFinishing() || isDestroyed()) return;
                if (generation == coverGeneration && finalOk) showCover(finalBitmap);
                UiKit.toast(this, getString(finalOk
                        ? R.string.character_profile_cover_saved : R.string.character_profile_cover_failed),
                        finalOk);
            });
        });
    }

    /**
     * Same flow as saveCover: the stored cover is deleted on ioExecutor, and only a completed
     * delete on the newest generation clears the image back to the no-cover look.
     */
    private void resetCover() {
        coverBusy = true;
        int generation = ++coverGeneration;
        String id = characterId;
        ioExecutor.execute(() -> {
            boolean done = false;
            try {
                AppStorage.deleteCharacterProfileCover(getApplicationContext(), id);
                done = true;
            } catch (IOException | RuntimeException ignored) {
            }
            boolean finalOk = done;
            runOnUiThread(() -> {
                coverBusy = false;
                if (isFinishing() || isDestroyed()) return;
                if (generation == coverGeneration && finalOk) showCover(null);
                UiKit.toast(this, getString(finalOk
                        ? R.string.character_profile_cover_reset_done : R.string.character_profile_cover_failed),
                        finalOk);
            });
        });
    }

    /**
     * First pass reads only the dimensions, with no pixel allocation; the stream is reopened for
     * the second pass because the first consumed it. Zero bounds, a null stream or any exception
     * yields null, and callers treat that as no image.
     */
    private Bitmap decodeLocalBitmap(String uri, int maxEdge) {
        try {
            Uri source = Uri.parse(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = openLocalImage(source)) {
                if (input == null) return null;
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, maxEdge);
            try (InputStream input = openLocalImage(source)) {
                return input == null ? null : BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    private InputStream openLocalImage(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContentResolver().openInputStream(uri);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued cover saves and deletes finish, while shutdownNow drops pending
        // avatar and thumbnail decodes; callbacks that still run check the lifecycle first.
        ioExecutor.shutdown();
        avatarExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * 进页面时拉一次云端数据（同一角色 10 秒内只拉一次）；拉到更新就重建本页。
     */
    private void pullOnEnter() {
        // The timestamp is recorded before the pull starts, so a failed pull also counts. Entering
        // at t and again at t + 4 s is skipped, while t + 12 s pulls again.
        long now = System.currentTimeMillis();
        Long last = PULLED_AT.get(characterId);
        if (last != null && now - last < 10_000) return;
        PULLED_AT.put(characterId, now);

        Context app = getApplicationContext();
        String id = characterId;
        new Thread(() -> {
            // Runs on a plain named thread, not an executor, so onDestroy does not stop it; only a
            // return of exactly 1 triggers recreate.
            int advanced = DataSync.pullNow(app, id, false, false);
            runOnUiThread(() -> {
                if (advanced == 1 && !isFinishing() && !isDestroyed()) recreate();
            });
        }, "profile-pull").start();
    }

    /**
     * Runs on every loadDetails, but a Boolean tag on the cell's parent, keyed by the stat id,
     * makes the setup happen once. The parent gets the theme's ripple foreground, every sibling
     * TextView except the count gets a " ›" suffix, and the click handler sets memoryOpened so the
     * count is reloaded on return.
     */
    private void bindMemoryEntry() {
        View cell = findViewById(R.id.characterProfileStatNotes);
        if (cell == null || !(cell.getParent() instanceof View)) return;
        View host = (View) cell.getParent();
        if (Boolean.TRUE.equals(host.getTag(R.id.characterProfileStatNotes))) return;
        host.setTag(R.id.characterProfileStatNotes, Boolean.TRUE);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            host.setForeground(ContextCompat.getDrawable(this, value.resourceId));
        }
        // 给格子里的标签加上箭头，提示可点。
        if (host instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) host;
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                if (child == cell || !(child instanceof TextView)) continue;
                ((TextView) child).setText(
                        getString(R.string.character_profile_stat_notes) + " ›");
            }
        }
        host.setContentDescription(getString(R.string.memory_open));
        host.setOnClickListener(view -> {
            CharacterStore.CharacterSummary summary = findCharacter();
            memoryOpened = true;
            startActivity(new Intent(this, CharacterMemoryActivity.class)
                    .putExtra("character_id", characterId)
                    .putExtra("character_name",
                            summary == null ? "" : summary.name));
        });
    }

    /** 从记忆页回来时要刷新统计。 */
    private boolean memoryOpened;
}
