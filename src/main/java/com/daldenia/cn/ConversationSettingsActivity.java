/*
 * Shows and edits one character's chat settings as a single scrolling list of grouped rows. reload
 * reads every value on a single-thread executor into a Values snapshot. render then rebuilds the
 * whole list on the UI thread from that snapshot. Every change goes through write, which runs on
 * the same executor and then calls reload, so the page always redraws from what was actually
 * stored rather than from the tapped control. Rows that open other screens rely on onResume
 * calling reload to show their new state. Sub-screens shown here, such as the emotion dialog, are
 * built from static helpers — switchRow, choose, editText and the parsers — which are
 * package-visible so other screens can reuse them.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 聊天设置：当前角色的回复、上下文、思考、情绪、外观、唤醒各项，一项一行。
 * 数值在写入前按 ChatStore 的范围检查，超出范围的输入直接拒绝，不会被悄悄截断。
 */
public final class ConversationSettingsActivity extends AppCompatActivity {
    /**
     * The character id is required; without it the activity finishes in onCreate. The name is
     * optional.
     */
    public static final String EXTRA_CHARACTER_ID = "character_id";
    public static final String EXTRA_CHARACTER_NAME = "character_name";

    /**
     * Index 0 is normal and index 1 is inner monologue. Any stored mode other than 1 is shown and
     * preselected as index 0.
     */
    private static final String[] OUTPUT_MODE_LABELS = {"普通", "内心 OS"};

    /** 单线程：读取与写入按提交顺序执行，写入之后排队的读取一定能看到新值。 */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fixed in onCreate. characterName may be filled later by reload on the executor thread when
     * the intent gave none.
     */
    private String characterId;
    private String characterName = "";
    /**
     * Stays null when onCreate finishes early, which makes reload do nothing.
     */
    private LinearLayout content;

    /** 一次读出的全部设置值，在后台线程读取后交给界面渲染。 */
    private static final class Values {
        float temperature;
        String greeting;
        ChatStore.MessageMerge merge;
        ChatStore.ReplySegmentation segmentation;
        int rounds;
        int memoryLimit;
        String background;
        boolean timeAwareness;
        int outputMode;
        List<String> punctuation;
        ChatStore.EmotionState emotion;
        boolean wiki;
        ContextBudget.Settings budget;
        int lorebooks;
        String thinkingLevel;
        boolean thinkingOutput;
        boolean wake;
        /**
         * Null unless a pending wakeup exists and belongs to the currently signed-in user.
         */
        ProactiveScheduler.Wakeup wakeup;
        int messageCount;
    }

    /** 后台写入，失败以 IOException 报告。 */
    private interface Write {
        /**
         * write catches any exception thrown here and treats it as a failed save, showing a toast.
         * This is why a JSONException from JSONObject.put can be thrown directly.
         */
        void run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
        // The check comes before setContentView, so content stays null for an activity with no
        // character.
        if (characterId == null || characterId.isEmpty()) {
            finish();
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_CHARACTER_NAME);
        // A missing name becomes empty, which lets reload look the name up.
        characterName = name == null ? "" : name.trim();
        setContentView(R.layout.activity_conversation_settings);
        FrameLayout bar = findViewById(R.id.conversationSettingsBar);
        bar.addView(UiKit.navBar(this, "聊天设置", v -> finish(), null),
                new FrameLayout.LayoutParams(-1, -1));
        content = findViewById(R.id.conversationSettingsContent);
        UiKit.applyPageChrome(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
        // 运行模式以服务器为准，进页时对一次（有节流）。
        DynamicThinking.syncRunModeAsync(this, false, this::reload, null);
    }

    @Override
    protected void onDestroy() {
        // Later reload and write calls see isShutdown and drop out. Tasks already queued still
        // run, but their UI callbacks check isFinishing/isDestroyed.
        ioExecutor.shutdown();
        super.onDestroy();
    }

    // ---- 读取 ----

    private void reload() {
        if (content == null || ioExecutor.isShutdown()) return;
        final String id = characterId;
        // All store reads happen off the UI thread. Because the executor is single-threaded, this
        // read cannot run ahead of an earlier queued write.
        ioExecutor.execute(() -> {
            Values values = new Values();
            values.temperature = ChatStore.getTemperature(this, id);
            values.greeting = ChatStore.getGreeting(this, id);
            values.merge = ChatStore.getMessageMerge(this, id);
            values.segmentation = ChatStore.getReplySegmentation(this, id);
            values.rounds = ChatStore.getContextRounds(this, id);
            values.memoryLimit = ChatStore.getMemoryResultLimit(this, id);
            values.background = ChatStore.getChatBackground(this, id);
            values.timeAwareness = ChatStore.getTimeAwareness(this, id);
            values.outputMode = ChatStore.getOutputMode(this, id);
            values.punctuation = ChatStore.getQuickPunctuation(this, id);
            values.emotion = ChatStore.getPreviousEmotion(this, id);
            values.wiki = WikiArchive.isEnabled(this, id);
            values.budget = ContextBudget.forCharacter(this, id);
            values.lorebooks = LorebookStore.bindingsForCharacter(this, id).size();
            values.thinkingLevel = ThinkingLevel.get(this, id);
            values.thinkingOutput = ThinkingOutput.enabled(this, id);
            values.wake = ProactiveScheduler.isEnabled(this, id);
            ProactiveScheduler.Wakeup wakeup = ProactiveScheduler.get(this, id);
            // A wakeup belonging to another account is hidden and cannot be cancelled from here.
            values.wakeup = wakeup != null && wakeup.userId == AuthSession.getUserId(this)
                    ? wakeup : null;
            // Only the count is kept, for the clear-history confirmation text.
            values.messageCount = ChatStore.getMessages(this, id).size();
            if (characterName.isEmpty()) {
                CharacterStore.CharacterSummary summary = ProactiveRunner.findCharacter(this, id);
                if (summary != null && summary.name != null) characterName = summary.name;
            }
            runOnUiThread(() -> {
                // Values read after the user left the page are dropped instead of being rendered
                // into a dead activity.
                if (isFinishing() || isDestroyed()) return;
                render(values);
            });
        });
    }

    // ---- 渲染 ----

    private void render(Values v) {
        // The whole list is rebuilt each time. Every click handler below captures this v, so
        // dialogs open with the values of the last render.
        content.removeAllViews();

        // 回复
        LinearLayout reply = section("回复");
        // Two decimals with Locale.ROOT so the dot separator stays a dot. Unparseable input
        // becomes NaN, and temperatureLocked alone decides whether that value is accepted.
        reply.addView(Rows.action(this, "温度", String.format(java.util.Locale.ROOT, "%.2f", v.temperature),
                click -> editText("温度", "0.9 到 1.1 之间，越高越随性",
                        String.format(java.util.Locale.ROOT, "%.2f", v.temperature),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false,
                        text -> {
                            double value = parseDouble(text);
                            return ChatStore.temperatureLocked(value) ? null : "温度只能在 0.9 到 1.1 之间";
                        },
                        text -> write(() -> ChatStore.setTemperature(this, characterId,
                                (float) parseDouble(text))))), Rows.single(this));
        reply.addView(Rows.divider(this));
        reply.addView(Rows.action(this, "输出模式", OUTPUT_MODE_LABELS[v.outputMode == 1 ? 1 : 0],
                click -> choose("输出模式", OUTPUT_MODE_LABELS, v.outputMode == 1 ? 1 : 0,
                        index -> write(() -> ChatStore.setOutputMode(this, characterId, index)))),
                Rows.single(this));
        reply.addView(Rows.divider(this));
        // Edited in its own activity; the on/off label here refreshes through onResume's reload.
        reply.addView(Rows.action(this, "分段回复", v.segmentation.enabled ? "已开启" : "已关闭",
                click -> startActivity(new Intent(this, ReplySegmentationActivity.class)
                        .putExtra(ReplySegmentationActivity.EXTRA_CHARACTER_ID, characterId))),
                Rows.single(this));
        reply.addView(Rows.divider(this));
        // Toggling keeps the stored wait seconds, so turning merge off and on again restores the
        // old delay.
        reply.addView(switchRow("合并连发的消息", v.merge.enabled, checked ->
                write(() -> ChatStore.setMessageMerge(this, characterId,
                        new ChatStore.MessageMerge(checked, v.merge.seconds)))));
        // The wait row appears only while merging is on. Saving a wait always stores enabled =
        // true. Example: "15" passes inRange 1..60 and is saved as (true, 15); "0" or "abc" shows
        // the error and saves nothing.
        if (v.merge.enabled) {
            reply.addView(Rows.divider(this));
            reply.addView(Rows.action(this, "合并等待", v.merge.seconds + " 秒",
                    click -> editText("合并等待（秒）", "1 到 60 秒", String.valueOf(v.merge.seconds),
                            InputType.TYPE_CLASS_NUMBER, false,
                            text -> inRange(text, 1, 60) ? null : "等待时间只能在 1 到 60 秒之间",
                            text -> write(() -> ChatStore.setMessageMerge(this, characterId,
                                    new ChatStore.MessageMerge(true, Integer.parseInt(text.trim())))))),
                    Rows.single(this));
        }
        reply.addView(Rows.divider(this));
        reply.addView(Rows.action(this, "语音包", null, click -> startActivity(new Intent(this,
                VoicePackActivity.class).putExtra(VoicePackActivity.EXTRA_CHARACTER_ID, characterId))),
                Rows.single(this));
        reply.addView(Rows.divider(this));
        reply.addView(switchRow("时间感知", v.timeAwareness, checked ->
                write(() -> ChatStore.setTimeAwareness(this, characterId, checked))));
        reply.addView(Rows.divider(this));
        // Length is counted in code points of the trimmed text, so an emoji counts as one
        // character. The untrimmed text is what gets saved.
        reply.addView(Rows.entry(this, "开场白", v.greeting.isEmpty() ? "未设置" : v.greeting,
                "聊天为空时，Ta 会先发出这句话", 2,
                click -> editText("开场白", "最多 " + ChatStore.GREETING_LIMIT + " 字，留空则不发",
                        v.greeting, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true,
                        text -> text.trim().codePointCount(0, text.trim().length()) > ChatStore.GREETING_LIMIT
                                ? "开场白最多 " + ChatStore.GREETING_LIMIT + " 字" : null,
                        text -> write(() -> ChatStore.setGreeting(this, characterId, text)))));
        reply.addView(Rows.divider(this));
        // Shown joined by two spaces and edited joined by one. Both the check and the save parse
        // the input with punctuation(), so duplicates and extra spaces never count toward the
        // limit of 20.
        reply.addView(Rows.entry(this, "快捷标点",
                v.punctuation.isEmpty() ? "不显示" : String.join("  ", v.punctuation),
                "输入框上方的一排快捷符号", 1,
                click -> editText("快捷标点", "用空格分隔，最多 20 个", String.join(" ", v.punctuation),
                        InputType.TYPE_CLASS_TEXT, false,
                        text -> punctuation(text).size() > 20 ? "快捷标点最多 20 个" : null,
                        text -> write(() -> ChatStore.setQuickPunctuation(this, characterId,
                                punctuation(text))))));

        // 上下文与记忆
        LinearLayout memory = section("上下文与记忆");
        // Accepted range is 1 to 100. The trimmed integer is saved only after inRange passes.
        memory.addView(Rows.action(this, "上下文轮数", v.rounds + " 轮",
                click -> editText("上下文轮数", "1 到 100 轮", String.valueOf(v.rounds),
                        InputType.TYPE_CLASS_NUMBER, false,
                        text -> inRange(text, 1, 100) ? null : "轮数只能在 1 到 100 之间",
                        text -> write(() -> ChatStore.setContextRounds(this, characterId,
                                Integer.parseInt(text.trim()))))), Rows.single(this));
        memory.addView(Rows.divider(this));
        memory.addView(Rows.action(this, "上下文预算",
                v.budget.followGlobal ? "跟随全局" : ContextBudgetActivity.presetLabel(v.budget.preset),
                click -> startActivity(new Intent(this, ContextBudgetActivity.class)
                        .putExtra(ContextBudgetActivity.EXTRA_CHARACTER_ID, characterId))),
                Rows.single(this));
        memory.addView(Rows.divider(this));
        // Accepted range is 1 to 20, validated the same way as the round count.
        memory.addView(Rows.action(this, "记忆检索条数", v.memoryLimit + " 条",
                click -> editText("记忆检索条数", "1 到 20 条", String.valueOf(v.memoryLimit),
                        InputType.TYPE_CLASS_NUMBER, false,
                        text -> inRange(text, 1, 20) ? null : "条数只能在 1 到 20 之间",
                        text -> write(() -> ChatStore.setMemoryResultLimit(this, characterId,
                                Integer.parseInt(text.trim()))))), Rows.single(this));
        memory.addView(Rows.divider(this));
        // Extras are passed with plain string keys, not constants.
        memory.addView(Rows.action(this, "记忆", null,
                click -> startActivity(new Intent(this, CharacterMemoryActivity.class)
                        .putExtra("character_id", characterId)
                        .putExtra("character_name", characterName))), Rows.single(this));
        memory.addView(Rows.divider(this));
        // Stored as a one-key JSON object {WikiArchive.KEY: checked} through the generic settings
        // writer.
        memory.addView(switchRow("角色档案", v.wiki, checked -> write(() ->
                ChatStore.setSettingObjects(this, characterId,
                        new JSONObject().put(WikiArchive.KEY, checked)))));
        // The row appears only when the admin setting allows "lorebook". The binding dialog calls
        // reload when it is done so the bound count refreshes.
        if (PluginSettings.adminAllows(this, "lorebook")) {
            memory.addView(Rows.divider(this));
            memory.addView(Rows.action(this, getString(R.string.lorebook_title),
                    v.lorebooks == 0 ? getString(R.string.lorebook_unbound)
                            : getString(R.string.lorebook_bound_count, v.lorebooks),
                    click -> LorebookBindings.forCharacter(this, characterId, characterName,
                            this::reload)), Rows.single(this));
        }

        // 思考
        LinearLayout thinking = section("思考");
        thinking.addView(Rows.action(this, "思考强度",
                getString(ThinkingLevel.labelRes(v.thinkingLevel)),
                click -> {
                    String[] labels = new String[ThinkingLevel.ALL.length];
                    // If the stored level is not in ThinkingLevel.ALL, the sheet preselects the
                    // first entry.
                    int selected = 0;
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = getString(ThinkingLevel.labelRes(ThinkingLevel.ALL[i]));
                        if (ThinkingLevel.ALL[i].equals(v.thinkingLevel)) selected = i;
                    }
                    choose("思考强度", labels, selected, index -> write(() ->
                            ThinkingLevel.set(this, characterId, ThinkingLevel.ALL[index])));
                }), Rows.single(this));
        thinking.addView(Rows.divider(this));
        thinking.addView(switchRow("显示思考过程", v.thinkingOutput, checked ->
                write(() -> ThinkingOutput.setEnabled(this, characterId, checked))));
        thinking.addView(Rows.divider(this));
        // The run mode is read without the character id, so this row shows a setting shared by
        // every character.
        thinking.addView(Rows.action(this, "动态思考运行模式",
                DynamicThinking.modeLabel(DynamicThinking.runMode(this)), click -> chooseRunMode()),
                Rows.single(this));
        thinking.addView(Rows.divider(this));
        thinking.addView(Rows.action(this, getString(R.string.dt_page_title), null,
                click -> startActivity(new Intent(this, DynamicThinkingActivity.class)
                        .putExtra(DynamicThinkingActivity.EXTRA_CHARACTER_ID, characterId)
                        .putExtra(DynamicThinkingActivity.EXTRA_CHARACTER_NAME, characterName))),
                Rows.single(this));

        // 情绪
        LinearLayout emotion = section("情绪");
        emotion.addView(Rows.action(this, getString(R.string.emotion_library_title), null,
                click -> startActivity(new Intent(this, EmotionLibraryActivity.class)
                        .putExtra(EmotionLibraryActivity.EXTRA_CHARACTER_ID, characterId))),
                Rows.single(this));
        emotion.addView(Rows.divider(this));
        // Shows "emotion · intensity", or a placeholder when nothing has been recorded yet.
        emotion.addView(Rows.action(this, "你上次的情绪",
                v.emotion == null ? "未记录" : v.emotion.emotion + " · " + v.emotion.intensity,
                click -> editEmotion(v.emotion)), Rows.single(this));

        // 外观
        LinearLayout look = section("外观");
        look.addView(Rows.action(this, getString(R.string.chat_background),
                backgroundLabel(v.background),
                click -> startActivity(new Intent(this, ChatBackgroundActivity.class)
                        .putExtra(ChatBackgroundActivity.EXTRA_CHARACTER_ID, characterId))),
                Rows.single(this));
        // Offered only when this character has its own background. Writing an empty value brings
        // the "follow global" label back.
        if (!v.background.isEmpty()) {
            look.addView(Rows.divider(this));
            look.addView(Rows.action(this, "恢复为全局背景", null,
                    click -> write(() -> ChatStore.setChatBackground(this, characterId, ""))),
                    Rows.single(this));
        }

        // 主动唤醒
        LinearLayout wake = section("主动唤醒");
        wake.addView(switchRow("允许 Ta 主动找你", v.wake, checked ->
                write(() -> ProactiveScheduler.setEnabled(this, characterId, checked))));
        if (v.wakeup != null) {
            wake.addView(Rows.divider(this));
            wake.addView(Rows.action(this, "下次唤醒", ProactiveScheduler.formatTime(v.wakeup.dueAt),
                    click -> UiKit.confirmAction(this, "取消这次唤醒？",
                            v.wakeup.note.isEmpty() ? "取消后这次唤醒不会触发。" : "备注：" + v.wakeup.note,
                            "取消唤醒", true,
                            () -> write(() -> ProactiveScheduler.cancel(this, characterId,
                                    "user_cancel", false)))), Rows.single(this));
        }

        // 清空聊天记录
        LinearLayout danger = UiKit.groupCard(this);
        TextView clear = Rows.text(this, "清空聊天记录", 16, R.color.danger_red);
        clear.setGravity(Gravity.CENTER);
        clear.setBackgroundResource(R.drawable.background_list_row);
        // The confirmation shows the message count from the last reload, so messages that arrived
        // later are not included in that number.
        clear.setOnClickListener(click -> UiKit.confirmAction(this, "清空聊天记录？",
                "将删除与 " + (characterName.isEmpty() ? "Ta" : characterName) + " 的全部 "
                        + v.messageCount + " 条消息，无法恢复。",
                "清空", true, this::clearHistory));
        danger.addView(clear, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 52)));
        content.addView(danger, margins(20));
    }

    private LinearLayout section(String title) {
        // The first section label gets an 8 dp top margin and later ones 22 dp, so the list does
        // not start with a large gap.
        content.addView(UiKit.sectionLabel(this, title), margins(content.getChildCount() == 0 ? 8 : 22));
        LinearLayout card = UiKit.groupCard(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiKit.dp(this, 8);
        content.addView(card, params);
        return card;
    }

    private LinearLayout.LayoutParams margins(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiKit.dp(this, topDp);
        return params;
    }

    /** 标题 + 开关的一行；先设好状态再挂监听，所以只有用户的拨动会回调。 */
    static View switchRow(Activity activity, String title, boolean checked, Consumer<Boolean> onChange) {
        LinearLayout row = CatViews.row(activity);
        row.setPadding(UiKit.dp(activity, 16), 0, UiKit.dp(activity, 10), 0);
        row.setMinimumHeight(UiKit.dp(activity, UiTokens.ROW_SINGLE));
        // The title takes all the remaining width (weight 1), which pushes the switch to the row's
        // end. The row's content description is also set to the title.
        row.addView(Rows.text(activity, title, 15, R.color.text_primary),
                new LinearLayout.LayoutParams(0, -2, 1));
        SwitchMaterial toggle = new SwitchMaterial(activity);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((button, on) -> onChange.accept(on));
        row.addView(toggle);
        row.setContentDescription(title);
        return row;
    }

    private View switchRow(String title, boolean checked, Consumer<Boolean> onChange) {
        return switchRow(this, title, checked, onChange);
    }

    private String backgroundLabel(String own) {
        // An empty value means follow the global background. A value matching a built-in preset
        // shows that preset's name; anything else is labelled custom.
        if (own.isEmpty()) return "跟随全局";
        ChatBackgrounds.Default preset = ChatBackgrounds.findDefault(own);
        return getString(preset == null ? R.string.chat_background_custom : preset.name);
    }

    // ---- 编辑 ----

    static void choose(Activity activity, String title, String[] labels, int selected,
                       java.util.function.IntConsumer onPick) {
        List<UiKit.Choice> choices = new ArrayList<>();
        // Every choice is created with a null second argument; only the labels and the preselected
        // index vary.
        for (String label : labels) choices.add(new UiKit.Choice(label, null));
        UiKit.showChoiceSheet(activity, title, choices, selected, onPick);
    }

    private void choose(String title, String[] labels, int selected, java.util.function.IntConsumer onPick) {
        choose(this, title, labels, selected, onPick);
    }

    private void chooseRunMode() {
        String[] modes = DynamicThinking.selectableModes(this);
        String current = DynamicThinking.runMode(this);
        String[] labels = new String[modes.length];
        // Stays -1 when the current mode is not among the selectable ones, so nothing is
        // preselected.
        int selected = -1;
        for (int i = 0; i < modes.length; i++) {
            labels[i] = DynamicThinking.modeLabel(modes[i]);
            if (modes[i].equals(current)) selected = i;
        }
        choose("动态思考运行模式", labels, selected, index -> {
            // reload runs once right after the local switch and again when the server answers. A
            // non-TRUE answer only warns that syncing happens later.
            DynamicThinking.setRunMode(this, modes[index], confirmed -> {
                if (isFinishing() || isDestroyed()) return;
                if (!Boolean.TRUE.equals(confirmed)) {
                    UiKit.toast(this, "已在本机切换，稍后与服务器同步", false);
                }
                reload();
            });
            reload();
        });
    }

    private void editEmotion(ChatStore.EmotionState current) {
        editText("你上次的情绪", "例如：开心、委屈、平静", current == null ? "" : current.emotion,
                InputType.TYPE_CLASS_TEXT, false,
                text -> text.trim().isEmpty() ? "情绪不能为空" : null,
                text -> {
                    String[] levels = {"1 · 很轻", "2", "3 · 一般", "4", "5 · 很强"};
                    // Two steps: the emotion text first, then the intensity sheet. The sheet
                    // preselects the stored intensity, or index 2 ("3 · 一般") when nothing is
                    // stored, and saves index + 1, i.e. 1 to 5.
                    int selected = current == null ? 2 : current.intensity - 1;
                    choose("强度", levels, selected, index -> write(() ->
                            ChatStore.setPreviousEmotion(this, characterId, text.trim(), index + 1)));
                });
    }

    private void editText(String title, String hint, String initial, int inputType, boolean multiline,
                          Function<String, String> check, Consumer<String> save) {
        editText(this, title, hint, initial, inputType, multiline, check, save);
    }

    /**
     * 文本输入面板。{@code check} 返回错误文案时拒绝保存并把错误显示在面板里，返回 null 才保存。
     */
    static void editText(Activity activity, String title, String hint, String initial, int inputType,
                         boolean multiline, Function<String, String> check, Consumer<String> save) {
        // No dialog is shown over an activity that is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = UiKit.sheetContent(activity, title);
        EditText input = new EditText(activity);
        input.setBackgroundResource(R.drawable.background_input_field);
        input.setTextSize(15);
        input.setTextColor(activity.getColorStateList(R.color.text_field));
        input.setHintTextColor(activity.getColor(R.color.text_hint));
        input.setHint(hint);
        input.setInputType(inputType);
        int side = UiKit.dp(activity, 12);
        input.setPadding(side, UiKit.dp(activity, 10), side, UiKit.dp(activity, 10));
        if (multiline) {
            input.setSingleLine(false);
            input.setMinLines(3);
            input.setMaxLines(8);
            input.setGravity(Gravity.START | Gravity.TOP);
        } else {
            input.setSingleLine(true);
            // Single-line mode replaces a password mask; setting the type again restores it.
            input.setInputType(inputType);
        }
        input.setText(initial == null ? "" : initial);
        // Places the cursor after the prefilled text.
        input.setSelection(input.getText().length());
        sheet.addView(input, new LinearLayout.LayoutParams(-1, -2));
        TextView error = Rows.text(activity, "", 13, R.color.danger_red);
        error.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(-1, -2);
        errorParams.topMargin = UiKit.dp(activity, 8);
        sheet.addView(error, errorParams);
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.auth_cancel);
        TextView confirm = new TextView(activity);
        confirm.setText(R.string.profile_save);
        cancel.setOnClickListener(view -> dialog.dismiss());
        confirm.setOnClickListener(view -> {
            String text = input.getText().toString();
            // A null check means every input is accepted.
            String refused = check == null ? null : check.apply(text);
            if (refused != null) {
                error.setText(refused);
                error.setVisibility(View.VISIBLE);
                return;
            }
            // The dialog closes before save runs on the UI thread. Savers here only queue work
            // through write, so the dialog never waits for storage.
            dialog.dismiss();
            save.accept(text);
        });
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = UiKit.dp(activity, 14);
        sheet.addView(UiKit.actionRow(activity, cancel, confirm), actionParams);
        dialog.setContentView(sheet);
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    private void write(Write change) {
        // After onDestroy, writes are silently dropped rather than rejected by the executor.
        if (ioExecutor.isShutdown()) return;
        ioExecutor.execute(() -> {
            boolean ok;
            try {
                change.run();
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            // Copied into an effectively final local so the UI lambda can read it.
            boolean saved = ok;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (!saved) UiKit.toast(this, "保存失败，请稍后重试", false);
                // Reloads after failures too, so the controls snap back to the stored value.
                reload();
            });
        });
    }

    private void clearHistory() {
        final String id = characterId;
        write(() -> {
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            // Collects the ids of the messages present at this moment and deletes only those. The
            // broadcast then tells an open conversation screen to refresh. write's reload
            // afterwards updates the message count.
            for (ChatStore.Message message : ChatStore.getMessages(this, id)) ids.add(message.id);
            ChatStore.deleteMessages(this, id, ids);
            ConversationDeliveryService.broadcast(this, id, "message");
            runOnUiThread(() -> UiKit.toast(this, "聊天记录已清空", true));
        });
    }

    // ---- 校验 ----

    static boolean inRange(String text, int min, int max) {
        try {
            // Input is trimmed first; anything that is not an integer is out of range. Example: "
            // 20 " with 1..20 is true, "21" is false.
            int value = Integer.parseInt(text.trim());
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            // NaN marks unparseable text, so callers can pass the value to a range check that
            // rejects it.
            return Double.NaN;
        }
    }

    /** 按空白拆开，去掉空项和重复项，保持输入顺序。 */
    static List<String> punctuation(String text) {
        List<String> entries = new ArrayList<>();
        // Empty or blank input splits into a single empty part, which is skipped, giving an empty
        // list. Example: "， 。  ， ！" → ["，", "。", "！"].
        for (String part : Arrays.asList(text.trim().split("\\s+"))) {
            if (!part.isEmpty() && !entries.contains(part)) entries.add(part);
        }
        return entries;
    }
}
