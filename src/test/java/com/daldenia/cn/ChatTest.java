/*
 * Runs the chat screen end to end against the stub backend; each test creates the character and
 * opens its chat, sometimes after seeding storage, flags or permissions first. A message goes in
 * through send or an attachment, and ConversationDeliveryService runs a round whose request the
 * backend records. The test waits on stored messages, isReplying, toasts or screen text before
 * checking what was sent and shown. Long presses open message and header menus that are reached
 * through the latest dialog. The activity controller is paused, stopped or destroyed to check what
 * happens when the chat is no longer in front.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daldenia.stub.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Chatting with a character from its chat screen, as the home opens it. */
public class ChatTest extends ChatScreens {
    @Test
    public void sentMessageGetsAReplySplitIntoStoredBubbles() throws Exception {
        createCharacter();
        openChat();
        send("今天的海是什么颜色");
        // The stub's reply is expected to include the user's text, so the first bubble must
        // contain it. Each stored bubble must be a piece of the full reply text and must also
        // appear on screen.
        awaitReplies(2);

        Backend.Request round = backend.lastRequest("chat_completions.php");
        // Only the ending of the last wire message is compared, since the request may put more in
        // front of the user's text.
        assertTrue(lastUserContent(round).endsWith("今天的海是什么颜色"));
        assertEquals("阿澄", round.body.optJSONObject("character").optString("name"));
        List<ChatStore.Message> replies = messages(ChatStore.DIRECTION_INCOMING);
        assertTrue(replies.size() >= 2);
        assertTrue(replies.get(0).content.contains("今天的海是什么颜色"));
        for (ChatStore.Message reply : replies) {
            assertTrue(replyText(round).contains(reply.content));
            waitFor(() -> shows(reply.content), 30_000);
        }
        assertEquals("今天的海是什么颜色", messages(ChatStore.DIRECTION_OUTGOING).get(0).content);
    }

    @Test
    public void replyStreamsInWhenTheServerEnablesIt() throws Exception {
        createCharacter();
        // The test builds the home screen and waits for chatStream to turn on; after that the
        // round must go only to chat_stream.php.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> FeatureFlags.chatStream(app), 30_000);
        openChat();
        send("给我讲讲灯塔");
        awaitReplies(1);

        assertTrue(backend.requests("chat_completions.php").isEmpty());
        Backend.Request stream = backend.lastRequest("chat_stream.php");
        StringBuilder streamed = new StringBuilder();
        // The recorded frames are copied into a new list before the loop. Only delta frames are
        // joined, in order, and the result must equal the final reply text.
        for (JSONObject frame : new ArrayList<>(stream.frames)) {
            if ("delta".equals(frame.optString("type"))) streamed.append(frame.optString("text"));
        }
        assertEquals(replyText(stream), streamed.toString());
        assertTrue(messages(ChatStore.DIRECTION_INCOMING).get(0).content.contains("给我讲讲灯塔"));
    }

    @Test
    public void failedRoundShowsTheErrorAndCanBeRetried() throws Exception {
        createCharacter();
        openChat();
        // failNext(1) makes the next chat request fail. The wait needs both a toast and the round
        // to be over, so the toast is checked only after delivery has stopped.
        backend.chat.failNext(1);
        send("在吗");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && !ConversationDeliveryService.isReplying(character.id), 30_000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("模型服务暂时不可用"));
        assertTrue(messages(ChatStore.DIRECTION_INCOMING).isEmpty());

        // Retry comes from the user bubble's long-press menu. It must send a second
        // chat_completions.php request whose reply is stored and shown.
        longClickMessage("在吗");
        click(dialog(), "让 Ta 重新回复");
        awaitReplies(1);
        assertEquals(2, backend.requests("chat_completions.php").size());
        String reply = messages(ChatStore.DIRECTION_INCOMING).get(0).content;
        waitFor(() -> shows(reply), 30_000);
    }

    @Test
    public void messageIsEditedThenDeleted() throws Exception {
        createCharacter();
        openChat();
        send("明天去看海");
        awaitReplies(1);

        longClickMessage("明天去看海");
        click(dialog(), "编辑");
        editIn(dialog()).setText("后天去看海");
        click(dialog(), "保存");
        waitFor(() -> shows("后天去看海"), 30_000);
        assertEquals("后天去看海", messages(ChatStore.DIRECTION_OUTGOING).get(0).content);

        longClickMessage("后天去看海");
        click(dialog(), "删除");
        // Deleting asks for confirmation through the shared action dialog before the message
        // leaves storage and the list.
        dialog().findViewById(R.id.actionDialogConfirm).performClick();
        waitFor(() -> !shows("后天去看海"), 30_000);
        assertTrue(messages(ChatStore.DIRECTION_OUTGOING).isEmpty());
    }

    @Test
    public void oneMinuteWakeUpSetByAMultiBubbleReplyRuns() throws Exception {
        createCharacter();
        openChat();
        // The #reply JSON in the message is what this test uses to get a reply that sets a
        // one-minute wake-up with a note.
        send("一分钟后叫我 #reply{\"wakeup\":{\"minutes\":1,\"note\":\"叫我起床\"}}");
        // A wake-up check lands while the reply's bubbles are still being written.
        waitFor(() -> !messages(ChatStore.DIRECTION_INCOMING).isEmpty(), 30_000);
        assertTrue(ConversationDeliveryService.isReplying(character.id));
        // A foreground wake-up check fires while the bubbles are still being written. Idling the
        // main looper for 3 seconds lets it run before the round finishes.
        WakeCenter.onAppForeground(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitReplies(2);

        // Once ProactiveScheduler holds an entry for the character, a second foreground check must
        // deliver a message that mentions the note.
        waitFor(() -> ProactiveScheduler.get(app, character.id) != null, 30_000);
        WakeCenter.onAppForeground(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> shows("还记得叫我起床吗"), 30_000);
    }

    @Test
    public void frameChosenInTheProfileShowsInTheChatHeader() throws Exception {
        createCharacter();
        // The account owns the first frame the stub offers, and one stored incoming message gives
        // the chat a character row to frame.
        backend.decor.give(account, backend.decor.ids("frame").get(0));
        ChatStore.appendMessage(app, character.id, ChatStore.createIncomingText("今天去看海吗", true));
        openChat();
        chat.findViewById(R.id.conversationAvatar).performClick();
        // The chat is paused before the profile screen starts and resumed after it finishes, so
        // the chat returns to the front before its header and rows are checked.
        controller.pause();
        CharacterProfileActivity profile = next(chat, CharacterProfileActivity.class);
        waitFor(() -> findText(profile, "头像框") != null, 30_000);
        click(profile.getWindow().getDecorView(), "头像框");
        waitFor(() -> findText(dialog(), "柿子团") != null, 30_000);
        click(dialog(), "柿子团");
        waitFor(() -> DecorStore.frameFor(app, character.id) > 0, 30_000);

        profile.finish();
        controller.resume();
        // Both the header avatar's parent and the row holding the stored message must end up as
        // DecorFrameView.
        waitFor(() -> chat.findViewById(R.id.conversationAvatar).getParent() instanceof DecorFrameView
                && framed(findText(chat, "今天去看海吗")), 30_000);
    }

    /** Whether the view sits in a row that starts with a framed avatar. */
    private static boolean framed(View view) {
        // Walks from the view up through its parents and returns true at the first ViewGroup whose
        // first child is a DecorFrameView. A null view returns false at once, and a parent that is
        // not a View ends the walk.
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at instanceof ViewGroup && ((ViewGroup) at).getChildAt(0) instanceof DecorFrameView) return true;
        }
        return false;
    }

    @Test
    public void finishedDrawingIsToldInTheCharactersEventRound() throws Exception {
        createCharacter();
        openChat();
        // The #tool:generate_image suffix asks for the image tool with a prompt. The wait polls
        // until some chat request carries kind event.
        send("画一只猫给我 #tool:generate_image{\"prompt\":\"窗台上的橘猫\"}");
        waitFor(() -> backend.requests("chat_completions.php").stream()
                .anyMatch(r -> "event".equals(r.body.optString("kind"))), 30_000);

        // The event's text names the prompt in parentheses, and the chat must show a line about
        // the drawing result.
        JSONObject event = backend.lastRequest("chat_completions.php").body.optJSONObject("event");
        assertEquals("画图结果（窗台上的橘猫）：图片已发送", event.optString("text"));
        waitFor(() -> shows("刚刚画图结果"), 30_000);
    }

    @Test
    public void chatIsPinnedFromTheHeader() throws Exception {
        createCharacter();
        openChat();
        // A long press on the header name opens the chat menu; pinning is stored at once and
        // confirmed by the 已置顶 toast.
        chat.findViewById(R.id.conversationName).performLongClick();
        click(dialog(), "置顶聊天");
        assertTrue(ChatPins.isPinned(app, character.id));
        assertEquals("已置顶", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyWhileAwayPostsANotification() throws Exception {
        // Notifications need POST_NOTIFICATIONS, so it is granted before anything starts.
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        createCharacter();
        openChat();
        send("我先去忙了");
        // Pausing and stopping right after sending makes the reply arrive while the chat is away.
        // The notification's title must be the character name and its text must contain the user's
        // message.
        controller.pause().stop();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 30_000);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("阿澄", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains("我先去忙了"));
    }

    @Test
    public void replyWhileOnAnotherScreenShowsTheInAppPopup() throws Exception {
        createCharacter();
        // Merged sending holds the round until the chat is left, so the reply lands on the next screen.
        ChatStore.setMessageMerge(app, character.id, new ChatStore.MessageMerge(true, 10));
        openChat();
        send("帮我看看设置");
        waitFor(() -> shows("帮我看看设置"), 30_000);
        chat.findViewById(R.id.conversationSettingsButton).performClick();
        // The chat is paused before settings starts and stopped only after. The app therefore
        // stays in the foreground, and the in-app popup quoting the message must appear on the
        // settings screen.
        controller.pause();
        ConversationSettingsActivity settings = next(chat, ConversationSettingsActivity.class);
        controller.stop();
        waitFor(() -> findText(settings, "你说「帮我看看设置」") != null, 30_000);
        assertTrue(DaldeniaApplication.isAppInForeground());
    }

    @Test
    public void thinkingSheetOpensAndTranslates() throws Exception {
        createCharacter();
        // Thinking output is on for this character, so the round must ask for include_thinking.
        ThinkingOutput.setEnabled(app, character.id, true);
        openChat();
        send("What colour is the sea today");
        awaitReplies(1);
        assertTrue(backend.lastRequest("chat_completions.php").body.optBoolean("include_thinking"));

        View bar = chat.findViewById(R.id.conversationTypingBar);
        waitFor(() -> findText(bar, "思考过程") != null, 30_000);
        bar.performClick();
        View sheet = dialog();
        assertNotNull(findText(sheet, "What colour is the sea today"));
        click(sheet, "翻译");
        // Each poll idles the main looper 200 ms before looking for the 【zh】 line, so the sheet's
        // update can land between polls.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return findText(dialog(), "【zh】") != null;
        }, 30_000);
        // The translation goes to light_task.php with this character's id. The marked line must
        // still contain the English text.
        Backend.Request translate = backend.lastRequest("light_task.php");
        assertEquals(character.id, translate.body.optString("character_id"));
        assertTrue(findText(dialog(), "【zh】").getText().toString().contains("What colour is the sea today"));
    }

    @Test
    public void longChatIsCompactedWhenItPassesTheThreshold() throws Exception {
        createCharacter();
        // Forty pairs of messages, each holding the filler repeated 24 times, are stored before
        // the chat opens so the history passes the compaction threshold.
        String filler = "海边的风很大，我们沿着堤坝一直走到灯塔下面，看浪一层一层地拍上来。".repeat(24);
        for (int i = 0; i < 40; i++) {
            ChatStore.appendMessage(app, character.id, ChatStore.createOutgoingText("第" + i + "次：" + filler));
            ChatStore.appendMessage(app, character.id, ChatStore.createIncomingText("回第" + i + "次：" + filler, true));
        }
        openChat();
        send("还记得我们第一次去海边吗");
        // This wait allows 60 seconds instead of 30. The first compact action must include the
        // oldest seeded message.
        waitFor(() -> ContextCompactor.current(app, character.id) != null, 60_000);
        Backend.Request first = null;
        for (Backend.Request request : backend.requests("compact.php")) {
            if (first == null && "compact".equals(request.body.optString("action"))) first = request;
        }
        assertTrue(first.body.optString("messages").contains("第0次"));
        // 41 incoming messages means the 40 seeded replies plus the new one.
        awaitReplies(41);
    }

    @Test
    public void fileStillCopyingWhenTheChatClosesIsSentAnyway() throws Exception {
        createCharacter();
        openChat();
        CountDownLatch closed = new CountDownLatch(1);
        Uri picked = Uri.parse("content://picker/notes.txt");
        // The picked file reads only after the user has left the chat.
        shadowOf(app.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("周末去看海".getBytes(StandardCharsets.UTF_8)) {
                    // Each read waits up to 10 seconds for the latch, which opens only after the
                    // chat is destroyed, so the copy is still running when the chat closes. If the
                    // wait times out or is interrupted, the read goes on anyway.
                    @Override public synchronized int read(byte[] buffer, int offset, int length) {
                        try {
                            closed.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                        return super.read(buffer, offset, length);
                    }
                });
        chat.findViewById(R.id.conversationAttachButton).performClick();
        click(dialog(), "文件");
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        // The picked file is delivered first, then the chat is destroyed, then the latch is
        // released. The message must still be stored as TYPE_FILE and get a reply.
        controller.pause().stop().destroy();
        closed.countDown();
        awaitReplies(1);
        ChatStore.Message sent = messages(ChatStore.DIRECTION_OUTGOING).get(0);
        assertEquals(ChatStore.TYPE_FILE, sent.type);
    }

    @Test
    public void emptyMessageIsRefused() throws Exception {
        createCharacter();
        openChat();
        // Whitespace-only text must raise a toast after the main looper idles. Nothing is stored,
        // no round runs and no chat request is sent.
        send("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不能发送空白消息", ShadowToast.getTextOfLatestToast());
        assertTrue(ChatStore.getMessages(app, character.id).isEmpty());
        assertFalse(ConversationDeliveryService.isReplying(character.id));
        assertNull(backend.lastRequest("chat_completions.php"));
    }

    @Test
    public void worldBookKeyInAMessageEntersTheRoundAndTheTriggerLog() throws Exception {
        createCharacter();
        LorebookStore.invalidate();
        Lorebook.Book book = LorebookStore.createBook(app, "雾港");
        Lorebook.Entry entry = new Lorebook.Entry();
        entry.keys.add("灯塔");
        entry.content = "港口北端的灯塔，雾夜会亮。";
        book.entries.add(entry);
        LorebookStore.saveBook(app, book);
        // The book is bound to the character, and its key 灯塔 appears in the sent message. The
        // entry's content must then go into the round's turn_note.
        LorebookStore.setBound(app, character.id, book.id, true);
        openChat();
        send("今晚去灯塔吗");
        awaitReplies(1);

        Backend.Request round = backend.lastRequest("chat_completions.php");
        assertTrue(round.body.optString("turn_note").contains("港口北端的灯塔，雾夜会亮。"));
        // The log screen must list a hit with the character's name and a line naming the key and
        // the book.
        LorebookLogActivity log = Robolectric.buildActivity(LorebookLogActivity.class).setup().get();
        assertNotNull(findText(log, "阿澄 · "));
        assertNotNull(findText(log, "命中「灯塔」 · 雾港"));
    }
}
