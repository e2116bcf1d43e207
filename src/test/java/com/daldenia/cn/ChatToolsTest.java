package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daldenia.stub.Backend;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Tool calls of a chat round: the stand-in model asks for a phone tool, the tool's effect lands. */
public class ChatToolsTest extends AppTest {
    /** Fresh per test: the app keeps per-character caches in static fields. */
    private final String ID = "c" + java.util.UUID.randomUUID();
    private static final String SETTING = "你是阿青，一个爱笑的剑客。";

    @Before
    public void character() throws Exception {
        signIn("小明");
        CharacterStore.restore(app, ID, "阿青", SETTING, null, 1L, Collections.emptyList());
    }

    @Test
    public void notebookToolWritesANote() throws Exception {
        round("记住我喜欢桂花糕 #tool:write_notebook{\"content\":\"用户喜欢桂花糕\"}");

        List<MemoryStore.Note> notes = MemoryStore.notes(app, ID);
        assertEquals(1, notes.size());
        assertEquals("用户喜欢桂花糕", notes.get(0).content);
        assertTrue(toolOutput("write_notebook").contains("\"saved\""));
    }

    @Test
    public void searchToolFindsAnOlderMemory() throws Exception {
        ChatStore.setContextRounds(app, ID, 1);
        ChatStore.appendMessage(app, ID, ChatStore.createOutgoingText("我最喜欢城南那家的桂花糕"));
        ChatStore.appendMessage(app, ID, ChatStore.createIncomingText("记下啦", false));
        ChatStore.appendMessage(app, ID, ChatStore.createOutgoingText("今天下雨了"));
        ChatStore.appendMessage(app, ID, ChatStore.createIncomingText("带伞了吗", false));

        round("我喜欢吃什么来着 #tool:search_memory{\"keywords\":[\"桂花糕\"]}");

        assertTrue(toolOutput("search_memory"), toolOutput("search_memory").contains("城南那家的桂花糕"));
    }

    @Test
    public void profileToolChangesTheUserCardAndItsPillReverts() throws Exception {
        round("我爱爬山 #tool:update_profile{\"reason\":\"记下爱好\",\"ops\":[{\"scope\":\"user\","
                + "\"op\":\"add\",\"section\":\"hobby\",\"title\":\"爬山\",\"detail\":\"周末常去爬山\"}]}");
        assertEquals(1, ProfileCards.load(app, ProfileCards.SCOPE_USER, "").entries.size());

        ConversationActivity chat = openChat();
        TextView pill = findText(chat, ProfileEditPrompt.bubble(chat,
                ProfileEditPrompt.Notice.parse(lastOfType(ChatStore.TYPE_PROFILE_EDIT).content)));
        click(pill);
        click(dialogButton(chat.getString(R.string.profile_edit_revert)));
        click(dialogButton(chat.getString(R.string.setting_edit_revert_confirm)));
        waitFor(() -> ProfileCards.load(app, ProfileCards.SCOPE_USER, "").entries.isEmpty(), 30_000);
    }

    @Test
    public void settingToolEditsThePersonaAndItsNoticeReverts() throws Exception {
        round("你以后爱喝茶吧 #tool:edit_setting{\"reason\":\"用户希望我爱喝茶\",\"edits\":[{\"find\":\"\","
                + "\"replace\":\"你爱喝龙井。\"}]}");
        assertEquals(SETTING + "\n你爱喝龙井。", ProactiveRunner.findCharacter(app, ID).setting);

        ConversationActivity chat = openChat();
        click(findText(chat, chat.getString(R.string.setting_edit_sheet_title, "阿青") + " · 查看"));
        click(dialogButton(chat.getString(R.string.setting_edit_revert)));
        click(dialogButton(chat.getString(R.string.setting_edit_revert_confirm)));
        waitFor(() -> SETTING.equals(ProactiveRunner.findCharacter(app, ID).setting), 30_000);
    }

    @Test
    public void imageToolDeliversTheDrawing() throws Exception {
        round("画一只猫给我 #tool:generate_image{\"prompt\":\"窗台上的橘猫\"}");

        waitFor(() -> lastOfType(ChatStore.TYPE_IMAGE) != null, 30_000);
        ChatStore.Message image = lastOfType(ChatStore.TYPE_IMAGE);
        assertEquals(ChatStore.DIRECTION_INCOMING, image.direction);
        assertEquals("窗台上的橘猫", image.caption);
        assertEquals("submit", backend.lastRequest("image_tasks.php") == null ? ""
                : backend.requests("image_tasks.php").get(0).body.optString("action"));
    }

    @Test
    public void wikiToolWritesAPage() throws Exception {
        round("我妹妹叫阿花 #tool:edit_wiki{\"reason\":\"记下用户的妹妹\",\"edits\":[{\"path\":\"people/阿花.md\","
                + "\"find\":\"\",\"replace\":\"用户的妹妹，读高中\"}]}");

        JSONObject page = LocalWiki.get(app, ID, "people/阿花.md");
        assertNotNull(page);
        assertTrue(page.optString("content").contains("用户的妹妹，读高中"));
    }

    @Test
    public void toolCallWithoutReasonIsRefusedAndChangesNothing() throws Exception {
        round("改一下 #tool:update_profile{\"ops\":[{\"scope\":\"user\",\"op\":\"add\",\"section\":\"hobby\","
                + "\"title\":\"爬山\",\"detail\":\"周末常去爬山\"}]}");

        assertTrue(toolOutput("update_profile").contains("reason 不能为空"));
        assertTrue(ProfileCards.load(app, ProfileCards.SCOPE_USER, "").entries.isEmpty());
        assertEquals(null, lastOfType(ChatStore.TYPE_PROFILE_EDIT));
    }

    // ───── helpers ─────

    private void round(String text) throws Exception {
        ChatStore.Message sent = ChatStore.createOutgoingText(text);
        ChatStore.appendMessage(app, ID, sent);
        assertTrue(ConversationDeliveryService.send(app, ID, sent.id, false));
        waitFor(() -> !ConversationDeliveryService.isReplying(ID), 30_000);
    }

    /** What the phone answered the model for this tool in the round's follow-up request. */
    private String toolOutput(String tool) {
        for (Backend.Request request : backend.requests("chat_completions.php")) {
            JSONArray messages = request.body.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if ("tool".equals(message.optString("role")) && tool.equals(message.optString("name"))) {
                    return String.valueOf(message.opt("content"));
                }
            }
        }
        throw new AssertionError("no result of " + tool + " reached the model");
    }

    private ChatStore.Message lastOfType(String type) {
        List<ChatStore.Message> all = ChatStore.getMessages(app, ID);
        for (int i = all.size() - 1; i >= 0; i--) if (type.equals(all.get(i).type)) return all.get(i);
        return null;
    }

    private ConversationActivity openChat() {
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.intentFor(app, ProactiveRunner.findCharacter(app, ID))).setup().get();
        waitFor(() -> findText(chat, "阿青") != null, 30_000);
        return chat;
    }

    /** The view showing exactly this text in the newest open dialog, once it is there. */
    private static View dialogButton(String text) {
        View[] found = new View[1];
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            found[0] = dialog == null || !dialog.isShowing() ? null : exact(root(dialog), text);
            return found[0] != null;
        }, 30_000);
        return found[0];
    }

    private static View exact(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = exact(group.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
