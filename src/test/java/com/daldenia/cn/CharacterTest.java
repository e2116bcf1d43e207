/*
 * Drives the character screens through their views as a user would, then checks the character
 * store, the latest toast and the requests the backend received. Every test signs in first, and
 * screens started by a click are built from the activity that asked for them before the test goes
 * on. Anything loaded in the background, such as the model list, decor, pictures or a reply, is
 * waited for by polling with a 30-second limit rather than asserted at once. The private helpers
 * at the end count stored replies, read which screen a click started, and walk from home through a
 * chat to a profile.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Characters: the add hub, creating, editing and deleting, the profile, decor and reference images. */
public class CharacterTest extends FlowTest {
    /**
     * Covers the whole add path: hub, form, model pick, avatar pick, save, then a first chat. It
     * checks that the store keeps the picked model id 3 and a decodable avatar, and that the chat
     * request names the character.
     */
    @Test
    public void addCharacterWithModelAndAvatarThenChat() throws Exception {
        signIn("小明");
        // The stand-in works each model's status out from the clock; this pick needs it up.
        backend.models.setStatus(3, "ok");
        MainActivity home = open(MainActivity.class, null).get();
        click(byDesc(root(home), "添加好友"));
        ChatAddActivity hub = start(home, ChatAddActivity.class);
        click(text(root(hub), "添加角色"));
        AddFriendActivity form = start(hub, AddFriendActivity.class);

        // The model row only appears once the model list has loaded, so the test waits for it
        // before filling the form.
        waitFor(() -> findText(form, "喵语 轻快") != null, 30_000);
        byHint(root(form), "给 Ta 起个名字").setText("阿澄");
        byHint(root(form), "Ta 是谁、什么性格、怎么说话、和你是什么关系……").setText("你是阿澄，一个爱看海的画家。");
        // Tapping the current model label opens a picker sheet, and choosing the entry described
        // "Gemini Flash" is expected to store modelId 3 (checked below).
        click(text(root(form), "喵语 轻快"));
        click(byDesc(root(ShadowDialog.getLatestDialog()), "Gemini Flash"));
        assertNotNull(text(root(form), "Gemini Flash"));

        // The avatar's first child keeps its default drawable until a picture is loaded, so that
        // reference is held to detect the change.
        View avatar = byDesc(root(form), "点击设置头像");
        android.widget.ImageView face = (android.widget.ImageView) ((ViewGroup) avatar).getChildAt(0);
        android.graphics.drawable.Drawable mascot = face.getDrawable();
        click(avatar);
        pick(form, png("face", 0xFF3366CC));
        // The picked PNG counts as loaded only once a different drawable object has replaced the
        // default one.
        waitFor(() -> face.getDrawable() != mascot, 30_000);
        click(text(root(form), "完成"));

        // The store is read only after the form finishes, because the save runs in the background.
        waitFor(form::isFinishing, 30_000);
        List<CharacterStore.CharacterSummary> all = CharacterStore.getAll(app);
        assertEquals(1, all.size());
        CharacterStore.CharacterSummary made = all.get(0);
        assertEquals("阿澄", made.name);
        assertEquals("你是阿澄，一个爱看海的画家。", made.setting);
        assertEquals(3L, made.modelId);
        assertNotNull(DecorFramePicker.decodeAvatar(app, made.avatarUri, 64));
        // Saving also sends a request to model_image.php in the background, so the test waits for
        // it instead of reading the list at once.
        waitFor(() -> !backend.requests("model_image.php").isEmpty(), 30_000);

        ConversationActivity chat = start(form, ConversationActivity.class);
        assertEquals("阿澄", text(chat, R.id.conversationName));
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("你今天画了什么");
        chat.findViewById(R.id.conversationSendButton).performClick();
        // A round counts as over only when at least one reply is stored and the delivery service
        // no longer reports replying for this id. Checking the count alone could read the request
        // while the round is still running.
        waitFor(() -> incoming(made.id) > 0 && !ConversationDeliveryService.isReplying(made.id), 30_000);
        // The reply may travel through either endpoint, so chat_stream.php is used only when no
        // chat_completions.php request was made.
        Backend.Request request = backend.lastRequest("chat_completions.php");
        if (request == null) request = backend.lastRequest("chat_stream.php");
        assertEquals("阿澄", request.body.getJSONObject("character").getString("name"));
    }

    /**
     * Reaches the edit form through home, the chat header and the profile. The kept id proves the
     * save edited the character rather than creating a second one.
     */
    @Test
    public void editChangesChatHeaderAndProfile() throws Exception {
        signIn("小明");
        CharacterStore.CharacterSummary made = CharacterStore.create(app, "阿澄", "爱看海的画家", null, 1, null);
        MainActivity home = open(MainActivity.class, null).get();
        click(text(root(home), "阿澄"));
        ActivityController<ConversationActivity> chat = launch(home, ConversationActivity.class);
        click(chat.get().findViewById(R.id.conversationName));
        ActivityController<CharacterProfileActivity> profile = launch(chat.get(), CharacterProfileActivity.class);
        click(profile.get().findViewById(R.id.characterProfileEdit));
        AddFriendActivity form = start(profile.get(), AddFriendActivity.class);

        EditText name = byHint(root(form), "给 Ta 起个名字");
        assertEquals("阿澄", name.getText().toString());
        name.setText("阿澄澄");
        byHint(root(form), "Ta 是谁、什么性格、怎么说话、和你是什么关系……").setText("爱看海的画家。\n喜欢蓝色。");
        click(text(root(form), "完成"));
        waitFor(form::isFinishing, 30_000);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CharacterStore.getAll(app).size());
        assertEquals(made.id, CharacterStore.getAll(app).get(0).id);

        // Pausing and resuming stands in for returning to the screen; the profile is expected to
        // show the new values after it.
        profile.pause().resume();
        assertEquals("阿澄澄", text(profile.get(), R.id.characterProfileName));
        // The sign shows only the first line of the persona: "爱看海的画家。\n喜欢蓝色。" gives "爱看海的画家。".
        assertEquals("爱看海的画家。", text(profile.get(), R.id.characterProfileSign));
        assertEquals("爱看海的画家。\n喜欢蓝色。", text(profile.get(), R.id.characterProfilePersona));
        chat.pause().resume();
        // The chat header is polled because its refresh after resume may finish later.
        waitFor(() -> "阿澄澄".equals(text(chat.get(), R.id.conversationName)), 30_000);
    }

    /**
     * Deleting from the form is expected to close each page opened for that character on its next
     * resume and to drop its row from home.
     */
    @Test
    public void deleteRemovesCharacterAndClosesItsPages() throws Exception {
        signIn("小明");
        CharacterStore.CharacterSummary made = CharacterStore.create(app, "阿澄", "爱看海的画家", null, 1, null);
        ActivityController<MainActivity> home = open(MainActivity.class, null);
        click(text(root(home.get()), "阿澄"));
        ActivityController<ConversationActivity> chat = launch(home.get(), ConversationActivity.class);
        click(chat.get().findViewById(R.id.conversationName));
        ActivityController<CharacterProfileActivity> profile = launch(chat.get(), CharacterProfileActivity.class);
        click(profile.get().findViewById(R.id.characterProfileEdit));
        AddFriendActivity form = start(profile.get(), AddFriendActivity.class);

        click(text(root(form), "删除角色"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm));
        waitFor(form::isFinishing, 30_000);
        assertTrue(CharacterStore.getAll(app).isEmpty());
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());

        profile.pause().resume();
        // The profile is already finishing right after its resume, while the chat below needs a
        // wait.
        assertTrue(profile.get().isFinishing());
        chat.pause().resume();
        waitFor(() -> chat.get().isFinishing(), 30_000);
        home.pause().resume();
        assertEquals(null, findText(home.get(), "阿澄"));
    }

    /**
     * The seeded data gives known counts: three messages (one sent, two received), two notes, the
     * mood "开心" with the emotion tool on, one reference image and one media item.
     */
    @Test
    public void profileShowsStatsMoodModelReferencesMediaAndNotesAndTakesACover() throws Exception {
        signIn("小明");
        CharacterStore.CharacterSummary made = CharacterStore.create(app, "阿澄", "爱看海的画家", null, 2, null);
        ChatStore.appendMessage(app, made.id, ChatStore.createOutgoingText("早"));
        ChatStore.appendMessage(app, made.id, ChatStore.createIncomingText("早呀"));
        ChatStore.appendMessage(app, made.id, ChatStore.createIncomingText("今天去看海吗"));
        MemoryStore.addNote(app, made.id, "喜欢薄荷糖");
        MemoryStore.addNote(app, made.id, "周末常去海边");
        PluginSettings.setEnabled(app, PluginSettings.TOOL_EMOTION, true);
        EmotionLibrary.saveManual(app, made.id, "", "开心", "说话轻快", "", "多用感叹号");
        EmotionLibrary.setCurrentManual(app, made.id, "开心");
        AppStorage.saveCharacterReference(app, made.id, 0, Uri.fromFile(png("ref", 0xFFCC6633)));
        MediaLibrary.add(app, made.id, ChatStore.createIncomingImage("pic-1",
                Uri.fromFile(png("pic", 0xFF33AA66)).toString(), "", true), "image/png", 0);

        // The catalog is refreshed and waited on so the profile can label model 2 with its name
        // and plan, "喵语 标准 · 套餐".
        ModelCatalog.refresh(app, null);
        waitFor(() -> ModelCatalog.find(app, 2) != null, 30_000);
        CharacterProfileActivity profile = openProfile(made);
        waitFor(() -> findText(profile, "喵语 标准 · 套餐") != null, 30_000);
        assertEquals("1", text(profile, R.id.characterProfileStatDays));
        // Messages in both directions are counted: 1 sent + 2 received = 3.
        assertEquals("3", text(profile, R.id.characterProfileStatMessages));
        assertEquals("2", text(profile, R.id.characterProfileStatNotes));
        assertNotNull(findText(profile, "心情：开心"));
        assertEquals("1 张", text(profile, R.id.characterProfileReferencesCount));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.characterProfileMediaCard).getVisibility());
        assertEquals("1 个", text(profile, R.id.characterProfileMediaCount));

        // READ_MEDIA_IMAGES is granted first so the cover change goes straight to picking a
        // picture.
        shadowOf(profile.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        click(profile.findViewById(R.id.characterProfileChangeCover));
        pick(profile, png("cover", 0xFF224488));
        waitFor(() -> profile.findViewById(R.id.characterProfileCoverImage).getVisibility() == View.VISIBLE, 30_000);
        assertEquals("封面已更新", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppStorage.getStoredCharacterProfileCoverUri(app, made.id));
    }

    /**
     * Gives the account the first bubble and the first frame in the backend's decor list, whose
     * shown names are "奶油云朵" and "柿子团". Equipping each one is checked both in DecorStore and on
     * the profile.
     */
    @Test
    public void pickBubbleAndFrameForCharacter() throws Exception {
        Accounts.Account account = signIn("小明");
        long bubble = backend.decor.ids("bubble").get(0);
        long frame = backend.decor.ids("frame").get(0);
        backend.decor.give(account, bubble);
        backend.decor.give(account, frame);
        CharacterStore.CharacterSummary made = CharacterStore.create(app, "阿澄", "爱看海的画家", null, 1, null);
        CharacterProfileActivity profile = openProfile(made);
        waitFor(() -> findText(profile, "聊天气泡") != null, 30_000);

        click(text(root(profile), "聊天气泡"));
        Dialog bubbles = ShadowDialog.getLatestDialog();
        waitFor(() -> findText(root(bubbles), "奶油云朵") != null, 30_000);
        click(text(root(bubbles), "奶油云朵"));
        waitFor(() -> DecorStore.equippedFor(app, made.id) == bubble, 30_000);
        waitFor(() -> findText(profile, "奶油云朵") != null, 30_000);

        click(text(root(profile), "头像框"));
        Dialog frames = ShadowDialog.getLatestDialog();
        waitFor(() -> findText(root(frames), "柿子团") != null, 30_000);
        click(text(root(frames), "柿子团"));
        waitFor(() -> DecorStore.frameFor(app, made.id) == frame, 30_000);
        waitFor(() -> findText(profile, "柿子团") != null, 30_000);
        assertEquals("已为 阿澄 佩戴「柿子团」", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The reference saved at index 0 is described "参考图 1", a label counted from one.
     */
    @Test
    public void referenceImageOpensInViewer() throws Exception {
        signIn("小明");
        CharacterStore.CharacterSummary made = CharacterStore.create(app, "阿澄", "爱看海的画家", null, 1, null);
        AppStorage.saveCharacterReference(app, made.id, 0, Uri.fromFile(png("ref", 0xFFCC6633)));
        CharacterProfileActivity profile = openProfile(made);
        waitFor(() -> find(root(profile), v -> "参考图 1".equals(String.valueOf(v.getContentDescription()))) != null, 30_000);
        click(byDesc(root(profile), "参考图 1"));
        ImageViewerActivity viewer = start(profile, ImageViewerActivity.class);
        // The viewer counts as loaded when some visible ImageView has a drawable and no "加载失败"
        // text shows.
        waitFor(() -> find(root(viewer), v -> v instanceof android.widget.ImageView
                && ((android.widget.ImageView) v).getDrawable() != null) != null, 30_000);
        assertEquals(null, findText(viewer, "加载失败"));
    }

    /**
     * A model marked down is labelled "异常" in the sheet; tapping it shows a toast and keeps the
     * sheet open. Picking a working model closes the sheet and shows that model's billing line.
     */
    @Test
    public void modelThatIsDownCannotBePicked() {
        signIn("小明");
        backend.models.setStatus(3, "down");
        AddFriendActivity form = open(AddFriendActivity.class, null).get();
        waitFor(() -> findText(form, "喵语 轻快") != null, 30_000);
        click(text(root(form), "喵语 轻快"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(findText(byDesc(root(sheet), "Gemini Flash"), "异常"));
        click(byDesc(root(sheet), "Gemini Flash"));
        assertEquals("这个模型暂时不可用，请换一个", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
        click(byDesc(root(sheet), "喵语 深思"));
        assertFalse(sheet.isShowing());
        assertNotNull(findText(form, "计费方式：按次计费 · 剩余 3 次"));
    }

    @Test
    public void emptyNameIsRefused() {
        signIn("小明");
        AddFriendActivity form = open(AddFriendActivity.class, null).get();
        byHint(root(form), "Ta 是谁、什么性格、怎么说话、和你是什么关系……").setText("只有设定");
        // A name of only spaces must be refused the same as an empty one.
        byHint(root(form), "给 Ta 起个名字").setText("   ");
        click(text(root(form), "完成"));
        // A zero timeout with an always-true condition runs the main looper once, so the toast
        // posted by the click exists before the asserts.
        waitFor(() -> true, 0);
        assertEquals("请先给 Ta 起个名字", ShadowToast.getTextOfLatestToast());
        assertTrue(CharacterStore.getAll(app).isEmpty());
        assertFalse(form.isFinishing());
        // Nothing is stored, the form stays open and no other screen is started.
        assertEquals(null, shadowOf(form).peekNextStartedActivity());
    }

    @Test
    public void formTurnedWhileSavingClosesOnTheSave() {
        signIn("小明");
        ActivityController<AddFriendActivity> controller = open(AddFriendActivity.class, null);
        byHint(root(controller.get()), "给 Ta 起个名字").setText("阿澄");
        // The save waits on the storage lock until the screen has turned.
        synchronized (AppStorage.class) {
            text(root(controller.get()), "完成").performClick();
            controller.recreate();
        }
        // After recreate, get() returns the new instance, which must show the button disabled as
        // "保存中…" and still close when the held save completes, with exactly one character stored.
        AddFriendActivity turned = controller.get();
        assertFalse(text(root(turned), "保存中…").isEnabled());
        waitFor(turned::isFinishing, 30_000);
        assertEquals(1, CharacterStore.getAll(app).size());
    }

    @Test
    public void unreadableEmotionFileIsKeptWhenAnEditRuns() throws Exception {
        signIn("小明");
        CharacterStore.CharacterSummary made = CharacterStore.create(app, "阿澄", "爱看海的画家", null, 1, null);
        // Cut-off JSON that cannot be parsed.
        String cut = "{\"emotions\":[{\"name\":\"开心\",\"state\":\"说话轻快\"";
        AppStorage.writeMemoryFile(app, made.id, EmotionLibrary.FILE, cut);
        // Saving a mood over an unreadable file must throw and leave the file exactly as written,
        // not replace it with the new entry alone.
        assertThrows(IOException.class, () -> EmotionLibrary.saveManual(app, made.id, "", "委屈", "想哭", "", "少说话"));
        assertEquals(cut, AppStorage.readMemoryFile(app, made.id, EmotionLibrary.FILE));
    }

    /**
     * Each of the hub's three entries must start its own screen. next() takes the started intent
     * off the queue, so each check sees only the latest click.
     */
    @Test
    public void addHubReachesAddCreateGroupAndScan() {
        signIn("小明");
        ChatAddActivity hub = open(ChatAddActivity.class, null).get();
        click(text(root(hub), "添加角色"));
        assertEquals(AddFriendActivity.class.getName(), next(hub));
        click(text(root(hub), "创建群聊"));
        assertEquals(GroupCreateActivity.class.getName(), next(hub));
        click(text(root(hub), "扫一扫"));
        assertEquals(ScanActivity.class.getName(), next(hub));
    }

    // —— helpers ——

    private int incoming(String id) {
        // Counts the stored messages marked incoming for the character id; this is 0 when nothing
        // is stored.
        int count = 0;
        for (ChatStore.Message m : ChatStore.getMessages(app, id)) {
            if (ChatStore.DIRECTION_INCOMING.equals(m.direction)) count++;
        }
        return count;
    }

    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each start is seen once; the
        // result is null when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Home → the character's chat → its profile, as a user gets there. */
    private CharacterProfileActivity openProfile(CharacterStore.CharacterSummary character) {
        MainActivity home = open(MainActivity.class, null).get();
        click(text(root(home), character.name));
        ConversationActivity chat = start(home, ConversationActivity.class);
        // Reaches the profile through the chat avatar, while the edit and delete tests use the
        // name in the header.
        click(chat.findViewById(R.id.conversationAvatar));
        return start(chat, CharacterProfileActivity.class);
    }

    /**
     * A create made while the cached index is unreadable must not lose the first character; the
     * index read back from durable storage must hold both.
     */
    @Test
    public void unreadableIndexCacheLosesNoCharacterOnCreate() throws Exception {
        signIn("小明");
        CharacterStore.create(app, "阿澄", "爱看海的画家", null, 1, null);
        // Only the cached copy of the index is unreadable; the stored index is whole.
        SharedPreferences cache = app.getSharedPreferences("character_index", Context.MODE_PRIVATE);
        // Every value in the character_index preferences is replaced with "[{", which cannot be
        // parsed as JSON.
        for (String key : cache.getAll().keySet()) cache.edit().putString(key, "[{").commit();
        CharacterStore.create(app, "小满", "爱唱歌的邻居", null, 1, null);
        assertEquals(2, CharacterStore.refreshFromDurableStorage(app).size());
    }
}
