/*
 * Drives the per-chat settings screen opened from the chat header and checks that each setting
 * reaches storage and, in several tests, the next request the stub backend records. The usual path
 * is createCharacter, openChat, openSettings, then changing a row through its edit sheet or a
 * choice dialog, or through a sub-screen that next() starts from the intent settings just fired.
 * The test then waits for the stored value, finishes the screens and sends a message so the
 * recorded chat_completions.php body can be inspected. The last test works on stored settings
 * directly and opens no screen.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.daldenia.stub.Backend;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The chat settings screen and the per-chat screens it opens, reached from the chat header. */
public class ChatSettingsTest extends ChatScreens {
    /**
     * Both rows use the same edit sheet: click opens the row's dialog and enter types into it and
     * presses 保存. The wait on the settings text confirms that the rows show both new values before
     * storage is read.
     */
    @Test
    public void temperatureAndGreetingAreSavedAndUsedInTheNextRound() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), "温度");
        enter("0.95");
        click(settings.getWindow().getDecorView(), "开场白");
        enter("海风来了，要不要一起去看海？");
        waitFor(() -> findText(settings, "0.95") != null && findText(settings, "要不要一起去看海") != null, 30_000);
        assertEquals(0.95f, ChatStore.getTemperature(app, character.id), 0.0001f);
        assertEquals("海风来了，要不要一起去看海？", ChatStore.getGreeting(app, character.id));

        // The first chat is torn down and a new one is built, so the greeting must show in a
        // freshly opened chat before any message is sent.
        settings.finish();
        controller.pause().stop().destroy();
        openChat();
        waitFor(() -> shows("海风来了"), 30_000);
        send("好呀");
        awaitReplies(2);
        Backend.Request round = backend.lastRequest("chat_completions.php");
        // The stored 0.95 travels as the request's temperature field. The greeting must be the
        // assistant turn at index 1 of the wire messages, right after whatever sits at index 0.
        assertEquals(0.95, round.body.optDouble("temperature"), 0.0001);
        JSONArray wire = round.body.optJSONArray("messages");
        assertEquals("assistant", wire.optJSONObject(1).optString("role"));
        assertTrue(wire.optJSONObject(1).optString("content").contains("海风来了，要不要一起去看海？"));
    }

    /**
     * The emotion is set in two dialog steps: the edit sheet takes the word, then a second dialog
     * offers intensities and 4 is clicked. The row then reads "委屈 · 4", the word and the intensity
     * joined by a middle dot.
     */
    @Test
    public void previousEmotionGoesWithTheNextRound() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), "你上次的情绪");
        enter("委屈");
        click(dialog(), "4");
        waitFor(() -> findText(settings, "委屈 · 4") != null, 30_000);

        settings.finish();
        send("我回来了");
        awaitReplies(1);
        // The pair goes out as previous_user_emotion with separate emotion and intensity fields,
        // and the chat must then show a line that mentions it.
        JSONObject sent = backend.lastRequest("chat_completions.php").body.optJSONObject("previous_user_emotion");
        assertEquals("委屈", sent.optString("emotion"));
        assertEquals(4, sent.optInt("intensity"));
        waitFor(() -> shows("你上次很委屈"), 30_000);
    }

    @Test
    public void outOfRangeTemperatureIsRefused() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        // 1.5 lies outside the 0.9 to 1.1 range that the error names, so the sheet must stay open
        // showing the message. Storage must keep 1.1, the value this test expects when nothing has
        // been saved.
        click(settings.getWindow().getDecorView(), "温度");
        enter("1.5");
        assertNotNull(findText(dialog(), "温度只能在 0.9 到 1.1 之间"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1.1f, ChatStore.getTemperature(app, character.id), 0.0001f);
    }

    @Test
    public void replySegmentationDelimitersSplitTheReply() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), "分段回复");
        ReplySegmentationActivity segmentation = next(settings, ReplySegmentationActivity.class);
        SwitchMaterial enabled = segmentation.findViewById(R.id.replySegmentationEnabled);
        // Waits until the screen has filled the delimiter field, so the text set below is written
        // after that fill.
        waitFor(() -> ((EditText) segmentation.findViewById(R.id.replySegmentationDelimiters)).length() > 0, 30_000);
        // performClick flips the switch, so it is clicked only when it is off; clicking an already
        // checked switch would turn segmentation off.
        if (!enabled.isChecked()) enabled.performClick();
        ((EditText) segmentation.findViewById(R.id.replySegmentationDelimiters)).setText("，");
        segmentation.findViewById(R.id.replySegmentationSave).performClick();
        // Waiting for isFinishing confirms that the save closed the screen before a message is
        // sent.
        waitFor(segmentation::isFinishing, 30_000);

        send("你喜欢什么");
        // With the full-width comma as the only delimiter, the round must yield at least five
        // bubbles. One of them must be exactly a clause of the character's prompt, and no bubble
        // may still hold a comma.
        awaitReplies(5);
        List<String> bubbles = new ArrayList<>();
        for (ChatStore.Message reply : messages(ChatStore.DIRECTION_INCOMING)) bubbles.add(reply.content);
        assertTrue(bubbles.toString(), bubbles.contains("一个爱看海的画家"));
        for (String bubble : bubbles) assertFalse(bubble, bubble.contains("，"));
    }

    @Test
    public void presetChatBackgroundShowsOnTheChat() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), settings.getString(R.string.chat_background));
        ChatBackgroundActivity backgrounds = next(settings, ChatBackgroundActivity.class);
        String sky = backgrounds.getString(R.string.chat_background_default_sky);
        waitFor(() -> findText(backgrounds, sky) != null, 30_000);
        ((ViewGroup) findText(backgrounds, sky).getParent()).getChildAt(0).performClick();
        waitFor(() -> ChatBackgrounds.SKY.equals(ChatStore.getChatBackground(app, character.id)), 30_000);

        backgrounds.finish();
        settings.finish();
        // The chat is paused and resumed to bring it back to the front, and its background image
        // must then be created from chat_sky_background.
        controller.pause().resume();
        ImageView background = chat.findViewById(R.id.conversationBackground);
        waitFor(() -> background.getDrawable() != null
                && shadowOf(background.getDrawable()).getCreatedFromResId() == R.drawable.chat_sky_background, 30_000);
    }

    @Test
    public void contextBudgetPresetChangesTheNextRoundsPlan() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        // The chat is stopped while settings is in front. That lets controller.restart() at the
        // end run it through a restart, as when returning from the settings stack.
        controller.pause().stop();
        click(settings.getWindow().getDecorView(), "上下文预算");
        ContextBudgetActivity budget = next(settings, ContextBudgetActivity.class);
        waitFor(() -> findText(budget, "预设") != null, 30_000);
        click(budget.getWindow().getDecorView(), "预设");
        click(dialog(), "省流");
        // Besides the saver preset being stored, the wait needs ContextCompactor to hold a cached
        // config before the next round is sent.
        waitFor(() -> ContextBudget.PRESET_SAVER.equals(ContextBudget.forCharacter(app, character.id).preset)
                && ContextCompactor.cachedConfig(app) != null, 30_000);

        budget.finish();
        settings.finish();
        controller.restart().resume();
        send("还在吗");
        awaitReplies(1);
        // Under the saver preset, the round's context block must say auto mode with reply_max 1024
        // and input_max no larger than 12288.
        JSONObject context = backend.lastRequest("chat_completions.php").body.optJSONObject("context");
        assertEquals("auto", context.optString("mode"));
        assertEquals(1024, context.optInt("reply_max"));
        assertTrue(context.optInt("input_max") <= 12288);
    }

    @Test
    public void dynamicThinkingModeIsKept() throws Exception {
        createCharacter();
        openChat();
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), "动态思考运行模式");
        click(dialog(), "节省");
        // Picking 节省 must send a set_mode action to dynamic_thinking.php. The wait polls the
        // latest such request until it carries that action and a 200 status.
        waitFor(() -> {
            Backend.Request set = backend.lastRequest("dynamic_thinking.php");
            return set != null && "set_mode".equals(set.body.optString("action")) && set.status == 200;
        }, 30_000);
        // The backend's run_mode in the response and the app's stored mode must both be economy.
        JSONObject kept = backend.lastRequest("dynamic_thinking.php").response.optJSONObject("data");
        assertEquals("economy", kept.optString("run_mode"));
        assertEquals("economy", DynamicThinking.runMode(app));

        settings.finish();
        // A second, newly built settings screen must show the chosen mode, so the mode is read
        // back from the app rather than held by the first screen.
        ConversationSettingsActivity again = openSettings();
        assertNotNull(findText(again, "节省"));
    }

    @Test
    public void chatHistoryIsClearedAfterConfirmation() throws Exception {
        createCharacter();
        openChat();
        send("记住这句话");
        awaitReplies(1);
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), "清空聊天记录");
        // Clearing goes through the action dialog's confirm button. Both storage and the open chat
        // list must then lose the message.
        dialog().findViewById(R.id.actionDialogConfirm).performClick();
        waitFor(() -> ChatStore.getMessages(app, character.id).isEmpty(), 30_000);
        waitFor(() -> !shows("记住这句话"), 30_000);
    }

    @Test
    public void ownBudgetWithoutRoundsTakesTheGlobalRounds() throws Exception {
        createCharacter();
        ContextBudget.Settings global = ContextBudget.global(app);
        global.rounds = 30;
        ContextBudget.saveGlobal(app, global);
        JSONObject stored = AppStorage.readCharacterSettings(app, character.id);
        stored.put("context_budget", new JSONObject().put("follow_global", false).put("preset", "saver"));
        AppStorage.writeCharacterSettings(app, character.id, stored);
        assertEquals(30, ContextBudget.forCharacter(app, character.id).rounds);
    }
}
