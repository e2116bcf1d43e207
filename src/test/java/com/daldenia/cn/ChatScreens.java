package com.daldenia.cn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A signed-in app with one character whose chat is opened the way the home opens it. */
public abstract class ChatScreens extends AppTest {
    protected Accounts.Account account;
    protected CharacterStore.CharacterSummary character;
    protected ActivityController<ConversationActivity> controller;
    protected ConversationActivity chat;

    protected void createCharacter() throws Exception {
        account = signIn("小明");
        character = CharacterStore.create(app, "阿澄", "你是阿澄，一个爱看海的画家。", null, 1, null);
    }

    protected ConversationActivity openChat() {
        controller = Robolectric.buildActivity(ConversationActivity.class,
                ConversationActivity.intentFor(app, character)).setup();
        chat = controller.get();
        return chat;
    }

    protected void send(String text) {
        ((EditText) chat.findViewById(R.id.conversationInput)).setText(text);
        chat.findViewById(R.id.conversationSendButton).performClick();
    }

    protected List<ChatStore.Message> messages(String direction) {
        List<ChatStore.Message> found = new ArrayList<>();
        for (ChatStore.Message message : ChatStore.getMessages(app, character.id)) {
            if (direction.equals(message.direction)) found.add(message);
        }
        return found;
    }

    /** Waits until the round is over and at least {@code count} character messages are stored. */
    protected void awaitReplies(int count) {
        waitFor(() -> messages(ChatStore.DIRECTION_INCOMING).size() >= count
                && !ConversationDeliveryService.isReplying(character.id), 30_000);
    }

    protected static String replyText(Backend.Request request) {
        return request.response.optJSONObject("data").optJSONArray("choices").optJSONObject(0)
                .optJSONObject("message").optString("content");
    }

    protected static String lastUserContent(Backend.Request request) {
        JSONArray wire = request.body.optJSONArray("messages");
        return wire.optJSONObject(wire.length() - 1).optString("content");
    }

    /** Clicks the view showing the text, or the nearest clickable parent. */
    protected static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Long-presses the chat bubble showing the text, once the list shows it. */
    protected void longClickMessage(String text) {
        waitFor(() -> shows(text), 30_000);
        View view = findText(chat, text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
    }

    protected static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    protected static EditText editIn(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editIn(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets a frame pass (the list lays out its rows on the next frame), then looks for the text. */
    protected boolean shows(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return findText(chat, text) != null;
    }

    protected View screen() {
        return chat.getWindow().getDecorView();
    }

    /** Opens the chat settings from the chat header and waits for its rows. */
    protected ConversationSettingsActivity openSettings() {
        chat.findViewById(R.id.conversationSettingsButton).performClick();
        ConversationSettingsActivity settings = Robolectric.buildActivity(ConversationSettingsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        waitFor(() -> findText(settings, "温度") != null, 30_000);
        return settings;
    }

    /** Starts the screen the activity just asked for. */
    protected static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Types into the open edit sheet and presses 保存. */
    protected static void enter(String text) {
        editIn(dialog()).setText(text);
        click(dialog(), "保存");
    }
}
