/*
 * Exercises proactive wake-ups end to end against the test backend, checking both the local
 * scheduler state and the task record kept by backend.wake. Each test signs in, restores the
 * character under a random id, and most then start from uploadedWakeUp, which returns only once
 * the wake-up's upload is done, so its taskId already exists on the server. The character's
 * replies are read back through incoming(), which keeps only incoming messages, and said(), which
 * joins them for prefix checks. Delivery, uploads and cancels finish asynchronously, so most
 * checks poll with waitFor for up to 30 seconds.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Proactive wake-ups (local and server-run), the wake-up switch, the reply inbox and the wake link. */
public class WakeTest extends AppTest {
    /** Fresh per test: the app keeps per-character state in static fields. */
    private final String id = "c" + UUID.randomUUID();
    /**
     * Kept because every backend.wake lookup below is keyed by account.id.
     */
    private Accounts.Account account;

    @Before
    public void character() throws Exception {
        account = signIn("小明");
        CharacterStore.restore(app, id, "阿青", "你是阿青，一个爱笑的剑客。", null, 1L, Collections.emptyList());
    }

    @Test
    public void dueWakeUpSpeaksNotifiesAndSetsTheNext() throws Exception {
        // The note reaches the round's event text, where the stand-in model reads its directive.
        ProactiveScheduler.Wakeup wake = uploadedWakeUp("问问考试 #reply{\"wakeup\":{\"minutes\":90,\"note\":\"问问结果\"}}");
        // In the foreground the notification is the in-app card on the screen showing.
        Activity host = Robolectric.buildActivity(ConversationSettingsActivity.class, settingsIntent()).setup().get();

        // The test expects the pending wake-up to run on the phone after onAppForeground, which is
        // why the server task must end cancelled with reason local_run. Idling the main looper
        // lets posted work run, and at least two incoming bubbles are awaited before the joined
        // text is checked.
        WakeCenter.onAppForeground(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> incoming().size() >= 2, 30_000);

        assertTrue(said(), said().startsWith("阿青来找你了 还记得问问考试吗"));
        waitFor(() -> described(host.getWindow().getDecorView(), "阿青："), 30_000);
        JSONObject task = backend.wake.task(account.id, wake.taskId);
        assertEquals("cancelled", task.optString("status"));
        assertEquals("local_run", task.optString("cancel_reason"));
        // The reply's directive asks for 90 minutes, so the next wake-up is checked with ten
        // minutes of slack: its dueAt must be later than now plus 80 minutes.
        waitFor(() -> ProactiveScheduler.get(app, id) != null, 30_000);
        ProactiveScheduler.Wakeup next = ProactiveScheduler.get(app, id);
        assertEquals("问问结果", next.note);
        assertTrue(next.dueAt > System.currentTimeMillis() + 80 * 60_000L);
    }

    @Test
    public void wakeUpSwitchOffCancelsThePendingOne() throws Exception {
        ProactiveScheduler.Wakeup wake = uploadedWakeUp("问问考试");
        Activity settings = Robolectric.buildActivity(ConversationSettingsActivity.class, settingsIntent()).setup().get();
        // Waiting for the next-wake row means settings has loaded the wake-up. The switch is then
        // taken as child 1 of the row holding its label, so a change to that row's layout breaks
        // the click.
        waitFor(() -> findText(settings, "下次唤醒") != null, 30_000);

        ((ViewGroup) findText(settings, "允许 Ta 主动找你").getParent()).getChildAt(1).performClick();

        // The cancel reaches the server asynchronously, so the status is polled before the reason
        // is read, and the next-wake row is only awaited at the end.
        waitFor(() -> "cancelled".equals(backend.wake.task(account.id, wake.taskId).optString("status")), 30_000);
        assertEquals("switch_off", backend.wake.task(account.id, wake.taskId).optString("cancel_reason"));
        assertNull(ProactiveScheduler.get(app, id));
        assertFalse(ProactiveScheduler.isEnabled(app, id));
        waitFor(() -> findText(settings, "下次唤醒") == null, 30_000);
    }

    @Test
    public void uploadedWakeUpAnsweredByTheServerIsPulledAndDelivered() throws Exception {
        ProactiveScheduler.Wakeup wake = uploadedWakeUp("问问面试");
        // makeDue must report exactly one task, so only this wake-up is waiting for the server.
        assertEquals(1, backend.wake.makeDue(account.id));

        WakeTasks.pullFromBackground(app);

        assertTrue(said(), said().startsWith("阿青来找你了 还记得问问面试吗"));
        assertEquals("fetched", backend.wake.task(account.id, wake.taskId).optString("status"));
        assertNull(ProactiveScheduler.get(app, id));
        // A second pull must add no bubbles, so a task already marked fetched is not delivered
        // twice.
        int shown = incoming().size();
        WakeTasks.pullFromBackground(app);
        assertEquals(shown, incoming().size());
    }

    @Test
    public void replyInboxDeliversAReplyThePhoneNeverGot() throws Exception {
        // With replies lost, the round ends with nothing shown on the phone while its reply sits
        // as one inbox item on the server.
        backend.wake.loseReplies(true);
        ChatStore.Message sent = ChatStore.createOutgoingText("今晚吃什么");
        ChatStore.appendMessage(app, id, sent);
        assertTrue(ConversationDeliveryService.send(app, id, sent.id, false));
        waitFor(() -> !ConversationDeliveryService.isReplying(id), 30_000);
        assertTrue(incoming().isEmpty());
        assertEquals(1, backend.wake.inboxItems(account.id).size());
        // Switched back before the pull, so the inbox item can be delivered and then removed.
        backend.wake.loseReplies(false);

        WakeTasks.pullFromBackground(app);

        assertTrue(said(), said().startsWith("你说「今晚吃什么」"));
        assertTrue(backend.wake.inboxItems(account.id).isEmpty());
    }

    @Test
    public void wakeLinkOpensTheChatAboveTheHome() {
        // The character id travels only in the character_id query parameter of the link.
        Activity link = Robolectric.buildActivity(WakeInboxLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("daldenia://wake?character_id=" + id))).setup().get();

        assertTrue(link.isFinishing());
        // The order of the two started activities is not assumed: the chat is picked by class name
        // and the home is whichever is left.
        Intent first = shadowOf(link).getNextStartedActivity();
        Intent second = shadowOf(link).getNextStartedActivity();
        Intent chat = ConversationActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        Intent home = chat == first ? second : first;
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getStringExtra(ConversationActivity.EXTRA_CHARACTER_ID));
    }

    @Test
    public void wakeUpOfADeletedCharacterIsSkipped() throws Exception {
        ProactiveScheduler.Wakeup wake = uploadedWakeUp("问问考试");
        CharacterStore.delete(app, id);
        // An array holds the flag because the lambda can only capture an effectively final
        // variable.
        boolean[] done = new boolean[1];

        ProactiveRunner.run(app, wake, () -> done[0] = true);
        waitFor(() -> done[0], 30_000);
        // After deleting the character, both the local run and a later server pull must skip it:
        // no chat request may carry its id, the server task ends discarded with ack reason
        // character_gone, and no messages are stored.
        backend.wake.makeDue(account.id);
        WakeTasks.pullFromBackground(app);

        assertTrue(backend.requests("chat_completions.php").stream()
                .noneMatch(r -> id.equals(r.body.optString("character_id"))));
        assertEquals("discarded", backend.wake.task(account.id, wake.taskId).optString("status"));
        assertEquals("character_gone", backend.wake.task(account.id, wake.taskId).optString("ack_reason"));
        assertTrue(ChatStore.getMessages(app, id).isEmpty());
    }

    @Test
    public void userMessageCancelsThePendingWakeUpAndTheRoundIsTold() throws Exception {
        ProactiveScheduler.Wakeup wake = uploadedWakeUp("问问考试");
        // The user's own message arrives while the wake-up is pending, so the round's turn_note
        // must mention its note and that it was voided, and the server cancel reason must be
        // user_spoke.
        ChatStore.Message sent = ChatStore.createOutgoingText("我考完啦");
        ChatStore.appendMessage(app, id, sent);
        assertTrue(ConversationDeliveryService.send(app, id, sent.id, false));
        waitFor(() -> !ConversationDeliveryService.isReplying(id), 30_000);

        assertNull(ProactiveScheduler.get(app, id));
        Backend.Request round = backend.lastRequest("chat_completions.php");
        assertTrue(round.body.optString("turn_note").contains("备注：问问考试），他先发来了消息，那个唤醒器已经作废"));
        waitFor(() -> "cancelled".equals(backend.wake.task(account.id, wake.taskId).optString("status")), 30_000);
        assertEquals("user_spoke", backend.wake.task(account.id, wake.taskId).optString("cancel_reason"));
    }

    // ───── helpers ─────

    /** A wake-up a minute ahead, once its snapshot reached wake.php. */
    private ProactiveScheduler.Wakeup uploadedWakeUp(String note) {
        ProactiveScheduler.schedule(app, id, 1, note);
        // get can return the wake-up before its upload finishes, so both the entry and UPLOAD_DONE
        // are awaited before the task is looked up.
        waitFor(() -> ProactiveScheduler.get(app, id) != null
                && ProactiveScheduler.UPLOAD_DONE.equals(ProactiveScheduler.get(app, id).upload), 30_000);
        ProactiveScheduler.Wakeup wake = ProactiveScheduler.get(app, id);
        assertNotNull(backend.wake.task(account.id, wake.taskId));
        return wake;
    }

    private Intent settingsIntent() {
        return new Intent(app, ConversationSettingsActivity.class)
                .putExtra(ConversationSettingsActivity.EXTRA_CHARACTER_ID, id)
                .putExtra(ConversationSettingsActivity.EXTRA_CHARACTER_NAME, "阿青");
    }

    /** Whether a view's description starts with the text (the in-app message card reads "name：text"). */
    private static boolean described(android.view.View view, String start) {
        // Checks the view itself first, then descends depth first through group children; a view
        // that is not a group ends its branch.
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString().startsWith(start)) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (described(((ViewGroup) view).getChildAt(i), start)) return true;
        }
        return false;
    }

    /** What the character said, its bubbles joined by spaces. */
    private String said() {
        StringBuilder out = new StringBuilder();
        // The separator goes only between bubbles: bubbles "A" and "B" give "A B", and none gives
        // "".
        for (ChatStore.Message m : incoming()) out.append(out.length() == 0 ? "" : " ").append(m.content);
        return out.toString();
    }

    private List<ChatStore.Message> incoming() {
        List<ChatStore.Message> out = new java.util.ArrayList<>();
        for (ChatStore.Message m : ChatStore.getMessages(app, id)) {
            if (ChatStore.DIRECTION_INCOMING.equals(m.direction)) out.add(m);
        }
        return out;
    }
}
