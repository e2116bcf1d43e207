/*
 * Drives whole chat rounds through ConversationDeliveryService and checks what each phone tool
 * leaves behind: notes in MemoryStore, profile cards, the persona setting, wiki pages, image
 * messages, and the tool result sent back in later chat_completions requests. Before each test,
 * the setup signs in and restores a character under a fresh random id. round() appends an outgoing
 * message, sends it, and waits until the service stops replying, so every assertion after it sees
 * the finished round. The screen tests build the conversation, memory, vector-index and
 * dynamic-thinking activities under Robolectric, find views by their text, click them, and poll
 * with waitFor because the pages load data asynchronously.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.Backend;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Phone tools called in a chat round (the stand-in model asks for them through #tool directives)
 * and the screens over what they keep: the context sheet, the memory page, the vector index and
 * dynamic thinking.
 */
public class ChatToolsTest extends AppTest {
    /** Fresh per test: the app keeps per-character caches in static fields. */
    private final String id = "c" + UUID.randomUUID();
    /**
     * Persona restored with the character; the setting-edit test checks the edited text against it
     * and then waits for the setting to equal it again after the revert.
     */
    private static final String SETTING = "你是阿青，一个爱笑的剑客。";

    @Before
    public void character() throws Exception {
        // Signing in comes before the restore, and the dynamic-thinking test later looks this
        // account up by the same username to read its rounds from the backend.
        signIn("小明");
        CharacterStore.restore(app, id, "阿青", SETTING, null, 1L, Collections.emptyList());
    }

    @Test
    public void notebookToolWritesANote() throws Exception {
        // After the round, exactly one note exists with the requested content, and the tool result
        // the phone sent back contains the "saved" key.
        round("记住我喜欢桂花糕 #tool:write_notebook{\"content\":\"用户喜欢桂花糕\"}");

        List<MemoryStore.Note> notes = MemoryStore.notes(app, id);
        assertEquals(1, notes.size());
        assertEquals("用户喜欢桂花糕", notes.get(0).content);
        assertTrue(toolOutput("write_notebook").contains("\"saved\""));
    }

    @Test
    public void searchToolFindsAnOlderMemory() throws Exception {
        // Context is set to one round before two exchanges are added, so the osmanthus-cake
        // exchange is the older one; the assertion looks for its text in the search_memory output.
        ChatStore.setContextRounds(app, id, 1);
        ChatStore.appendMessage(app, id, ChatStore.createOutgoingText("我最喜欢城南那家的桂花糕"));
        ChatStore.appendMessage(app, id, ChatStore.createIncomingText("记下啦", false));
        ChatStore.appendMessage(app, id, ChatStore.createOutgoingText("今天下雨了"));
        ChatStore.appendMessage(app, id, ChatStore.createIncomingText("带伞了吗", false));

        round("我喜欢吃什么来着 #tool:search_memory{\"keywords\":[\"桂花糕\"]}");

        // The assertion message is the tool output itself, so a failure prints what the search
        // actually returned.
        assertTrue(toolOutput("search_memory"), toolOutput("search_memory").contains("城南那家的桂花糕"));
    }

    @Test
    public void profileToolChangesTheUserCardAndItsPillReverts() throws Exception {
        round("我爱爬山 #tool:update_profile{\"reason\":\"记下爱好\",\"ops\":[{\"scope\":\"user\","
                + "\"op\":\"add\",\"section\":\"hobby\",\"title\":\"爬山\",\"detail\":\"周末常去爬山\"}]}");
        // The single add op produces exactly one entry on the user-scope card.
        assertEquals(1, ProfileCards.load(app, ProfileCards.SCOPE_USER, "").entries.size());

        ConversationActivity chat = openChat();
        // The pill text is rebuilt from the profile-edit notice the round stored as a message, so
        // the test looks for the same string the chat renders.
        String pill = ProfileEditPrompt.bubble(chat,
                ProfileEditPrompt.Notice.parse(lastOfType(ChatStore.TYPE_PROFILE_EDIT).content));
        waitFor(() -> findText(chat, pill) != null, 30_000);
        click(findText(chat, pill));
        // Revert opens a confirmation; its button uses the setting-edit revert-confirm string, not
        // a profile-specific one.
        click(dialogButton(chat.getString(R.string.profile_edit_revert)));
        click(dialogButton(chat.getString(R.string.setting_edit_revert_confirm)));
        // The revert completes asynchronously, so the card is polled until it has no entries.
        waitFor(() -> ProfileCards.load(app, ProfileCards.SCOPE_USER, "").entries.isEmpty(), 30_000);
    }

    @Test
    public void settingToolEditsThePersonaAndItsNoticeReverts() throws Exception {
        round("你以后爱喝茶吧 #tool:edit_setting{\"reason\":\"用户希望我爱喝茶\",\"edits\":[{\"find\":\"\","
                + "\"replace\":\"你爱喝龙井。\"}]}");
        // The expected setting is the original text followed by a newline and the replacement.
        assertEquals(SETTING + "\n你爱喝龙井。", ProactiveRunner.findCharacter(app, id).setting);

        ConversationActivity chat = openChat();
        // The notice pill reads as the edit-sheet title for 阿青 followed by " · 查看".
        String pill = chat.getString(R.string.setting_edit_sheet_title, "阿青") + " · 查看";
        waitFor(() -> findText(chat, pill) != null, 30_000);
        click(findText(chat, pill));
        click(dialogButton(chat.getString(R.string.setting_edit_revert)));
        click(dialogButton(chat.getString(R.string.setting_edit_revert_confirm)));
        waitFor(() -> SETTING.equals(ProactiveRunner.findCharacter(app, id).setting), 30_000);
    }

    @Test
    public void imageToolDeliversTheDrawing() throws Exception {
        round("画一只猫给我 #tool:generate_image{\"prompt\":\"窗台上的橘猫\"}");

        // The drawing arrives after the round itself ends, so the test waits for an image message
        // before reading it.
        waitFor(() -> lastOfType(ChatStore.TYPE_IMAGE) != null, 30_000);
        ChatStore.Message image = lastOfType(ChatStore.TYPE_IMAGE);
        assertEquals(ChatStore.DIRECTION_INCOMING, image.direction);
        assertEquals("窗台上的橘猫", image.caption);
        // The first request to image_tasks.php must carry action "submit".
        assertEquals("submit", backend.requests("image_tasks.php").get(0).body.optString("action"));
    }

    @Test
    public void wikiToolWritesAPage() throws Exception {
        round("我妹妹叫阿花 #tool:edit_wiki{\"reason\":\"记下用户的妹妹\",\"edits\":[{\"path\":\"people/阿花.md\","
                + "\"find\":\"\",\"replace\":\"用户的妹妹，读高中\"}]}");

        // The page is stored under the exact path given in the edit.
        JSONObject page = LocalWiki.get(app, id, "people/阿花.md");
        assertNotNull(page);
        assertTrue(page.optString("content").contains("用户的妹妹，读高中"));
    }

    @Test
    public void toolCallWithoutReasonIsRefusedAndChangesNothing() throws Exception {
        round("改一下 #tool:update_profile{\"ops\":[{\"scope\":\"user\",\"op\":\"add\",\"section\":\"hobby\","
                + "\"title\":\"爬山\",\"detail\":\"周末常去爬山\"}]}");

        // The op is the same as in the profile test but has no reason. The tool must answer with
        // the refusal text, leave the card empty, and post no profile-edit message.
        assertTrue(toolOutput("update_profile").contains("reason 不能为空"));
        assertTrue(ProfileCards.load(app, ProfileCards.SCOPE_USER, "").entries.isEmpty());
        assertNull(lastOfType(ChatStore.TYPE_PROFILE_EDIT));
    }

    // ───── context, memory and dynamic-thinking screens ─────

    @Test
    public void contextSheetShowsTheLastRoundAndItsHistory() throws Exception {
        round("我最喜欢桂花糕");

        ConversationActivity chat = openChat();
        // A long press on the conversation name opens a menu, and its item opens the context-index
        // sheet.
        chat.findViewById(R.id.conversationName).performLongClick();
        click(dialogButton(chat.getString(R.string.context_index_sheet_title)));
        // The history button's label embeds the item count of the last context index, so the count
        // is read from ContextIndex to build the exact label.
        int items = ContextIndex.last(app, id).items.size();
        assertTrue(items >= 1);
        View history = dialogButton(chat.getString(R.string.context_index_history, items));
        // Before history is expanded, the message text is already in the sheet but not shown.
        assertFalse(findText(root(ShadowDialog.getLatestDialog()), "我最喜欢桂花糕").isShown());
        click(history);
        TextView item = findText(root(ShadowDialog.getLatestDialog()), "我最喜欢桂花糕");
        assertTrue(item.isShown());
        // Tapping a history item dismisses the sheet.
        click(item);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void memoryScreenEditsAndForgetsNotesAndDrawsTheGraph() throws Exception {
        MemoryStore.addNote(app, id, "用户喜欢桂花糕");
        MemoryStore.addNote(app, id, "用户周末爬山");
        CharacterMemoryActivity memory = Robolectric.buildActivity(CharacterMemoryActivity.class,
                new Intent(app, CharacterMemoryActivity.class)
                        .putExtra(CharacterMemoryActivity.EXTRA_CHARACTER_ID, id)).setup().get();
        // The notebook header counts the notes, so it reads 2 once both have loaded.
        waitFor(() -> findText(memory, "笔记本（2 条）") != null, 30_000);

        click(findText(memory, "用户喜欢桂花糕"));
        // Tapping a note opens an action dialog; 编辑 opens an editor prefilled with the note's
        // text, which is how the field is found.
        click(dialogButton("编辑"));
        EditText edit = (EditText) findText(root(ShadowDialog.getLatestDialog()), "用户喜欢桂花糕");
        edit.setText("用户喜欢城南的桂花糕");
        click(dialogButton("保存"));
        // afterProgress always returns true, so this wait only passes once the edited text is on
        // screen; each failed poll still advances the looper by 100 ms.
        waitFor(() -> afterProgress() && findText(memory, "用户喜欢城南的桂花糕") != null, 30_000);

        click(findText(memory, "用户周末爬山"));
        // 忘掉 is clicked twice: first in the action dialog, then in the confirmation dialog that
        // becomes the latest one.
        click(dialogButton("忘掉"));
        click(dialogButton("忘掉"));
        waitFor(() -> afterProgress() && findText(memory, "笔记本（1 条）") != null, 30_000);
        assertEquals(1, MemoryStore.notes(app, id).size());
        assertEquals("用户喜欢城南的桂花糕", MemoryStore.notes(app, id).get(0).content);

        // The 蛛网 tab draws the graph, whose content description carries the counts; after
        // forgetting one note it must mention 笔记本 1.
        click(findText(memory, "蛛网"));
        waitFor(() -> String.valueOf(graph(memory.getWindow().getDecorView()).getContentDescription())
                .contains("笔记本 1"), 30_000);
    }

    @Test
    public void backfillIndexesTheBacklog() throws Exception {
        // Two messages are appended straight to ChatStore, and the page counts them as 2 pending.
        // The wait also requires the server status to read 正常 before the backfill button is
        // tapped.
        ChatStore.appendMessage(app, id, ChatStore.createOutgoingText("我最喜欢桂花糕"));
        ChatStore.appendMessage(app, id, ChatStore.createIncomingText("记下啦", false));
        MemoryIndexActivity index = Robolectric.buildActivity(MemoryIndexActivity.class,
                new Intent(app, MemoryIndexActivity.class)
                        .putExtra(MemoryIndexActivity.EXTRA_CHARACTER_ID, id)).setup().get();
        waitFor(() -> "2 条".equals(value(index, "待入库")) && "正常".equals(value(index, "服务器入库")), 30_000);

        click(findText(index, "补齐向量积压"));

        waitFor(() -> "2 条".equals(value(index, "已入库")), 30_000);
        assertEquals("0 条", value(index, "待入库"));
        // The completion message is formatted with the 2 messages that were indexed.
        assertNotNull(findText(index, index.getString(R.string.memory_backfill_done, 2)));
        // At least one embed request must have reached memory_embed.php.
        assertFalse(backend.requests("memory_embed.php").isEmpty());
    }

    @Test
    public void pausedIndexKeepsTheBacklog() throws Exception {
        // With server indexing paused, the one appended message must stay pending, and the
        // backfill button shows 入库暂停中 and is disabled.
        backend.memory.setIndexPaused(true);
        ChatStore.appendMessage(app, id, ChatStore.createOutgoingText("我最喜欢桂花糕"));
        MemoryIndexActivity index = Robolectric.buildActivity(MemoryIndexActivity.class,
                new Intent(app, MemoryIndexActivity.class)
                        .putExtra(MemoryIndexActivity.EXTRA_CHARACTER_ID, id)).setup().get();
        waitFor(() -> "暂停中".equals(value(index, "服务器入库")), 30_000);

        TextView button = findText(index, "入库暂停中");
        assertFalse(button.isEnabled());
        assertEquals("1 条", value(index, "待入库"));
    }

    @Test
    public void dynamicThinkingPageShowsStateAndTheRound() throws Exception {
        // setRunMode reports through a callback; the one-element array lets the lambda set a flag
        // that waitFor can read.
        boolean[] set = new boolean[1];
        DynamicThinking.setRunMode(app, DynamicThinking.RUN_NORMAL, ok -> set[0] = ok);
        waitFor(() -> set[0], 30_000);
        round("今天好累");
        // The backend's first recorded round for this account is the round the page should link
        // to.
        String roundId = backend.memory.rounds(backend.accounts.byUsername("小明").id).get(0).optString("round_id");

        DynamicThinkingActivity page = Robolectric.buildActivity(DynamicThinkingActivity.class,
                new Intent(app, DynamicThinkingActivity.class)
                        .putExtra(DynamicThinkingActivity.EXTRA_CHARACTER_ID, id)
                        .putExtra(DynamicThinkingActivity.EXTRA_CHARACTER_NAME, "阿青")).setup().get();
        waitFor(() -> findText(page, " · 已完成") != null, 30_000);
        assertNotNull(findText(page, page.getString(R.string.dt_intro_on)));
        assertNotNull(findText(page, "用户提到：今天好累"));

        click(findText(page, " · 已完成"));
        // Clicking the row only records a started intent in the shadow; the round activity is
        // built from that intent by hand.
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(roundId, opened.getStringExtra(DynamicThinkingRoundActivity.EXTRA_ROUND_ID));
        DynamicThinkingRoundActivity round = Robolectric.buildActivity(DynamicThinkingRoundActivity.class, opened)
                .setup().get();
        // The round page shows the round id with the 编号 prefix, the user's text, and a 回复了： line.
        waitFor(() -> findText(round, "编号 " + roundId) != null, 30_000);
        assertNotNull(findText(round, "今天好累"));
        assertNotNull(findText(round, "回复了："));
    }

    // ───── helpers ─────

    private void round(String text) throws Exception {
        ChatStore.Message sent = ChatStore.createOutgoingText(text);
        ChatStore.appendMessage(app, id, sent);
        // send must return true, otherwise no round was started and the wait below would pass at
        // once.
        assertTrue(ConversationDeliveryService.send(app, id, sent.id, false));
        // The round is done once isReplying turns false, which can take up to 30 s.
        waitFor(() -> !ConversationDeliveryService.isReplying(id), 30_000);
    }

    /** What the phone answered the model for this tool in the round's follow-up request. */
    private String toolOutput(String tool) {
        // Scans every chat_completions request in order and each message within it, returning the
        // first tool-role message named after this tool.
        for (Backend.Request request : backend.requests("chat_completions.php")) {
            JSONArray messages = request.body.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if ("tool".equals(message.optString("role")) && tool.equals(message.optString("name"))) {
                    // String.valueOf turns a missing content into the text "null" instead of
                    // returning null.
                    return String.valueOf(message.opt("content"));
                }
            }
        }
        throw new AssertionError("no result of " + tool + " reached the model");
    }

    private ChatStore.Message lastOfType(String type) {
        List<ChatStore.Message> all = ChatStore.getMessages(app, id);
        // Scans from the end, so the newest message of the type wins; returns null if there is
        // none.
        for (int i = all.size() - 1; i >= 0; i--) if (type.equals(all.get(i).type)) return all.get(i);
        return null;
    }

    private ConversationActivity openChat() {
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.intentFor(app, ProactiveRunner.findCharacter(app, id))).setup().get();
        // Waiting for the character name on screen makes sure the conversation has drawn before
        // any pill is searched for.
        waitFor(() -> findText(chat, "阿青") != null, 30_000);
        return chat;
    }

    /** The view showing exactly this text in the newest open dialog, once it is there. */
    private static View dialogButton(String text) {
        View[] found = new View[1];
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that has been dismissed is skipped even though getLatestDialog still
            // returns it, so the wait holds until a showing dialog contains the text.
            found[0] = dialog == null || !dialog.isShowing() ? null : exact(root(dialog), text);
            return found[0] != null;
        }, 30_000);
        return found[0];
    }

    private static View exact(View view, String text) {
        // Matches the whole text exactly, depth-first; the first hit in child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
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

    /** Lets the progress sheet's minimum showing time pass (SyncGate keeps it up for 600 ms). */
    private static boolean afterProgress() {
        // Always returns true so it can lead an && in a waitFor condition; each poll advances the
        // main looper by 100 ms, and repeated polls add up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** The value shown beside a status row's label. */
    private static String value(Activity activity, String label) {
        // Returns the text of the view right after the label in its row, or null when the label is
        // missing or its next sibling is not a TextView, which keeps a waitFor polling.
        View found = exact(activity.getWindow().getDecorView(), label);
        if (found == null) return null;
        // The label's parent is assumed to be a ViewGroup holding the row.
        ViewGroup row = (ViewGroup) found.getParent();
        int at = row.indexOfChild(found);
        return at + 1 < row.getChildCount() && row.getChildAt(at + 1) instanceof TextView
                ? ((TextView) row.getChildAt(at + 1)).getText().toString() : null;
    }

    private static MemoryGraphView graph(View view) {
        // Depth-first search that returns the first MemoryGraphView found, or null.
        if (view instanceof MemoryGraphView) return (MemoryGraphView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MemoryGraphView found = graph(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view, or the row it sits in when the view itself takes no clicks. */
    private static void click(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Running the queued main-thread work lets the click's effects, such as an opened dialog,
        // appear before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearedFiltersOnNoRoundsSayThereAreNoneYet() {
        DynamicThinkingActivity page = Robolectric.buildActivity(DynamicThinkingActivity.class,
                new Intent(app, DynamicThinkingActivity.class)
                        .putExtra(DynamicThinkingActivity.EXTRA_CHARACTER_ID, id)
                        .putExtra(DynamicThinkingActivity.EXTRA_CHARACTER_NAME, "阿青")).setup().get();
        // With no rounds, the page shows the empty-state text.
        waitFor(() -> findText(page, "还没有思考记录") != null, 30_000);
        click(findText(page, "状态"));
        // The status choices appear in a dialog; picking 失败 switches the page to the no-match
        // text, and clearing filters brings back the empty-state text.
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "失败"));
        waitFor(() -> findText(page, "没有符合条件的记录") != null, 30_000);

        click(findText(page, "清除筛选"));
        waitFor(() -> findText(page, "还没有思考记录") != null, 30_000);
    }

    @Test
    public void wikiOrganizeRestsForACharacterWithNothingToFile() {
        // No messages to file and no check due yet: the organizer is not woken again.
        assertEquals(-1L, LocalWiki.organize(app, id));
    }

    @Test
    public void revertingAnOldAddLeavesTheNewEntryThatReusedItsId() throws Exception {
        // userSave and userDelete return null on success.
        ProfileCards.Book book = ProfileCards.load(app, ProfileCards.SCOPE_USER, "");
        assertNull(ProfileCards.userSave(app, book, null, ProfileCards.HOBBY, "爬山", ""));
        // The first log entry is the add that will be reverted; the entry's id is the one the next
        // add reuses.
        String firstAdd = book.log.get(0).id;
        String reused = book.entries.get(0).id;
        assertNull(ProfileCards.userDelete(app, book, reused));
        assertNull(ProfileCards.userSave(app, book, null, ProfileCards.HOBBY, "游泳", ""));
        // After deleting 爬山 and adding 游泳, the new hobby carries the same entry id.
        assertEquals(reused, book.entries.get(0).id);

        // Reverting the old add reports that the item is gone and leaves the stored 游泳 entry in
        // place.
        assertEquals("这一条已经不在了", ProfileCards.revert(app, book, firstAdd));
        ProfileCards.Book stored = ProfileCards.load(app, ProfileCards.SCOPE_USER, "");
        assertEquals(1, stored.entries.size());
        assertEquals("游泳", stored.entries.get(0).title);
    }
}
