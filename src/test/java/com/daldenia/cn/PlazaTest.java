/*
 * Opens the persona, sticker-pack and voice plazas from the home entry rows and tests paging,
 * search, downloads and uploads against the stub backend's plaza. Most tests start through
 * plaza(entry), which signs in, opens home, taps the given row and returns the PlazaActivity that
 * was started. Local results are checked in CharacterStore, StickerStore, AppStorage and
 * VoicePack, and server-side results through backend.plaza and the recorded requests. Two tests
 * stand outside this path: one drives PersonaEditActivity directly, and one makes StickerStore's
 * index write fail on disk.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.daldenia.stub.Accounts;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

/** The plazas from the home: personas, sticker packs and voices. */
public class PlazaTest extends ScreenTest {
    /**
     * Both fields are set by plaza(), so tests that use them open a plaza first.
     */
    private Accounts.Account user;
    private MainActivity home;

    /** The plaza as the home's entry row opens it. */
    private PlazaActivity plaza(int entry) {
        user = signIn("小明");
        home = home();
        click(home.findViewById(entry));
        return next(home, PlazaActivity.class);
    }

    private File png(String name, int argb) throws Exception {
        // A 64 by 48 image filled with one ARGB colour is written to the app's files directory as
        // a PNG named after the argument.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, argb);
        File file = new File(app.getFilesDir(), name + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Lays the screen out and scrolls every visible list to its end, as a user reaching the bottom does. */
    private static void scrollToEnd(View root) {
        // The first idle lets the screen lay out, so scroll views have child heights to scroll to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The predicate always returns false, so find visits the whole tree and scrolls every
        // shown ScrollView along the way.
        find(root, v -> {
            if (v instanceof ScrollView && v.isShown()) v.scrollTo(0, ((ScrollView) v).getChildAt(0).getHeight());
            return false;
        });
        // Idling after the scroll lets any load that the scroll started run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(View root, String hint, String query) {
        EditText field = hint(root, hint);
        field.setText(query);
        // The query only goes out once the search editor action fires; setting the text alone is
        // not enough here.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void eachPlazaPagesAndSearches() {
        // Twenty-five filler entries are added so that the first page cannot hold everything. The
        // filler item 路人人设 1 only appears after scrolling, and the persona request for it carries
        // page 2.
        backend.plaza.crowd(25);
        PlazaActivity plaza = plaza(R.id.servicesRowPersona);

        shows(root(plaza), "夏栀");
        assertNull(exact(root(plaza), "路人人设 1"));
        scrollToEnd(root(plaza));
        waitFor(() -> exact(root(plaza), "路人人设 1") != null, 30_000);
        assertEquals(2, backend.lastRequest("persona_plaza.php").body.optInt("page"));
        search(root(plaza), "搜索人设名称", "团子");
        waitFor(() -> text(root(plaza), "夏栀") == null && text(root(plaza), "团子") != null, 30_000);

        tap(root(plaza), "表情包");
        // In the sticker tab the filler packs come first, so 团子日常 only shows after scrolling to
        // the end.
        shows(root(plaza), "路人表情 25");
        assertNull(exact(root(plaza), "团子日常"));
        scrollToEnd(root(plaza));
        shows(root(plaza), "团子日常");
        search(root(plaza), "搜索表情包", "兔");
        waitFor(() -> text(root(plaza), "团子日常") == null && text(root(plaza), "小兔子") != null, 30_000);

        tap(root(plaza), "声音");
        shows(root(plaza), "温柔学姐");
        assertNull(exact(root(plaza), "路人声音 1"));
        scrollToEnd(root(plaza));
        waitFor(() -> exact(root(plaza), "路人声音 1") != null, 30_000);
        assertEquals(2, backend.lastRequest("voice_plaza.php").body.optInt("page"));
        // The voice search is tested by typing alone, without the editor action, and the list is
        // expected to filter anyway.
        hint(root(plaza), "搜索声音名称").setText("学姐");
        waitFor(() -> exact(root(plaza), "路人声音 1") == null && text(root(plaza), "温柔学姐") != null, 30_000);
    }

    @Test
    public void personaIsAddedAsANewCharacterWithStickersAndReferences() {
        PlazaActivity plaza = plaza(R.id.servicesRowPersona);
        tap(root(plaza), "夏栀");
        PersonaDetailActivity detail = next(plaza, PersonaDetailActivity.class);
        shows(root(detail), "作者：晚风");
        tap(root(detail), "添加为好友");
        shows(root(detail), "已添加");

        // Adding a persona is expected to create the character, a sticker group named after it
        // holding 4 stickers, and 2 non-null reference images.
        CharacterStore.CharacterSummary added = CharacterStore.getAll(app).get(0);
        assertEquals("夏栀", added.name);
        assertTrue(added.setting.startsWith("在老街开花店的姑娘"));
        StickerStore.Group group = StickerStore.getGroups(app).get(0);
        assertEquals("夏栀的表情", group.name);
        assertEquals(4, StickerStore.getStickersForGroup(app, group.id).size());
        int references = 0;
        for (Uri uri : AppStorage.getCharacterReferenceUris(app, added.id)) if (uri != null) references++;
        assertEquals(2, references);
    }

    // The upload form shows the character's avatar with ImageView.setImageURI, which only
    // Robolectric's native graphics can decode; these tests run with it.
    /** A character of the user's own, with an avatar and a persona. */
    private CharacterStore.CharacterSummary ownCharacter() throws Exception {
        // The avatar PNG gives the upload form an image to show.
        return CharacterStore.create(app, "阿澄", "你是阿澄，一个爱看海的画家。",
                Uri.fromFile(png("face", 0xFF3366CC)), 1, null);
    }

    /** The upload form for that character, from the plaza's upload action. */
    private PersonaUploadActivity uploadForm(PlazaActivity plaza) {
        // The upload control is found as a clickable view that contains the text 上传. Tapping 阿澄 in
        // the form then picks the character to publish.
        click(find(root(plaza), v -> v.hasOnClickListeners() && text(v, "上传") != null));
        PersonaUploadActivity form = next(plaza, PersonaUploadActivity.class);
        tap(root(form), "阿澄");
        return form;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownCharacterUploadedAsPersonaWaitsForReview() throws Exception {
        PlazaActivity plaza = plaza(R.id.servicesRowPersona);
        ownCharacter();
        PersonaUploadActivity form = uploadForm(plaza);
        tap(root(form), "发布");
        dialogShows("已提交审核");
        // One persona code is created for the user, and it stays pending until the backend
        // approves it.
        List<String> codes = backend.plaza.personaCodes(user.id);
        assertEquals(1, codes.size());
        assertEquals("pending", backend.plaza.personaStatus(codes.get(0)));

        tap(root(plaza), "我的");
        shows(root(plaza), "阿澄");
        assertNotNull(shows(root(plaza), "审核中"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadWithAnEmptyNameIsRefused() throws Exception {
        PlazaActivity plaza = plaza(R.id.servicesRowPersona);
        ownCharacter();
        PersonaUploadActivity form = uploadForm(plaza);
        // The name field is found by the character name it was prefilled with, and is then blanked
        // with spaces.
        EditText name = (EditText) find(root(form), v -> v instanceof EditText && "阿澄".equals(((EditText) v).getText().toString()));
        name.setText("  ");
        tap(root(form), "发布");
        assertEquals("名称需为 1～20 个字", toast());
        assertFalse(form.isFinishing());
        // The refused upload must not have sent any persona_plaza.php request with the create
        // action.
        for (com.daldenia.stub.Backend.Request request : backend.requests("persona_plaza.php")) {
            assertFalse("create".equals(request.body.optString("action")));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void publicPersonaSharesItsQrCard() throws Exception {
        PlazaActivity plaza = plaza(R.id.servicesRowPersona);
        ownCharacter();
        PersonaUploadActivity form = uploadForm(plaza);
        tap(root(form), "发布");
        dialogShows("已提交审核");
        // The persona is approved first so that its share action appears in the 我的 tab.
        backend.plaza.approve(backend.plaza.personaCodes(user.id).get(0));

        tap(root(plaza), "我的");
        click(waitDescribed(root(plaza), "分享人设"));
        View card = dialogShows("分享人设");
        // The QR card is detected as an ImageView whose drawable is a BitmapDrawable.
        ImageView qr = (ImageView) find(card, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        assertNotNull(qr);
    }

    @Test
    public void stickerPackDownloadsIntoAGroupAndAGroupUploadsAsAPack() throws Exception {
        PlazaActivity plaza = plaza(R.id.stickerPlazaEntry);
        click(waitDescribed(root(plaza), "团子日常"));
        // Downloading the pack fills one local group, whose stickers must number the 8 that the
        // button shows.
        tap(dialogShows("下载全部"), "下载全部（8）");
        waitFor(() -> !StickerStore.getGroups(app).isEmpty()
                && StickerStore.getStickersForGroup(app, StickerStore.getGroups(app).get(0).id).size() == 8, 30_000);
        assertEquals("团子日常", StickerStore.getGroups(app).get(0).name);

        // A local group with two stickers is built so that uploading it yields a pack with a count
        // of 2 under the user's id.
        StickerStore.Group mine = StickerStore.createGroup(app, "我的猫");
        StickerStore.createSticker(app, mine.id, "开心", Uri.fromFile(png("happy", 0xFFFFCC00)));
        StickerStore.createSticker(app, mine.id, "困", Uri.fromFile(png("sleepy", 0xFF6666AA)));
        tap(root(plaza), "上传");
        tap(dialogShows("选择要分享的表情分组"), "我的猫");
        tap(dialogShows("分享到表情广场"), "上传");
        waitFor(() -> toast().startsWith("「我的猫」已分享"), 30_000);
        List<JSONObject> packs = backend.plaza.packsOf(user.id);
        assertEquals(1, packs.size());
        assertEquals("我的猫", packs.get(0).optString("name"));
        assertEquals(2, packs.get(0).optInt("count"));
    }

    @Test
    public void voiceIsDownloadedForACharacter() throws Exception {
        PlazaActivity plaza = plaza(R.id.voiceEntry);
        CharacterStore.CharacterSummary friend = ownCharacter();
        click(waitDescribed(root(plaza), "温柔学姐"));
        tap(dialogShows("下载到我的声音"), "下载到我的声音");
        // After the download, the voice is assigned to 阿澄, and VoicePack.read for that character
        // must return a pack carrying the voice's name.
        tap(dialogShows("把「温柔学姐」用在"), "阿澄");
        waitFor(() -> "已设为「阿澄」的声音".equals(toast()), 30_000);
        VoicePack pack = VoicePack.read(app, friend.id);
        assertNotNull(pack);
        assertEquals("温柔学姐", pack.voiceName);
    }

    @Test
    public void personaAddedJustBeforeLeavingTheDetailIsStillImported() {
        PlazaActivity plaza = plaza(R.id.servicesRowPersona);
        tap(root(plaza), "夏栀");
        PersonaDetailActivity detail = next(plaza, PersonaDetailActivity.class);
        shows(root(detail), "作者：晚风");
        // The add is clicked directly, and the page is then finished and destroyed straight away
        // through Instrumentation. The waitFor that follows must still see the character imported.
        text(root(detail), "添加为好友").performClick();
        // The page is left before the download answer arrives, so onDestroy has shut its executor.
        detail.finish();
        new Instrumentation().callActivityOnDestroy(detail);
        waitFor(() -> !CharacterStore.getAll(app).isEmpty(), 30_000);
        assertEquals("夏栀", CharacterStore.getAll(app).get(0).name);
    }

    @Test
    public void personaTextEditsSurviveARotation() {
        Intent intent = new Intent(app, PersonaEditActivity.class)
                .putExtra(PersonaEditActivity.EXTRA_NAME, "阿澄")
                .putExtra(PersonaEditActivity.EXTRA_TEXT, "你是阿澄。");
        ActivityController<PersonaEditActivity> editor =
                Robolectric.buildActivity(PersonaEditActivity.class, intent).setup();
        ((EditText) find(root(editor.get()), v -> v instanceof EditText)).setText("你是阿澄，一个爱看海的画家。");
        // recreate() rebuilds the activity as a configuration change does, and the edited text
        // must come back rather than the text passed in the intent.
        editor.recreate();
        EditText restored = (EditText) find(root(editor.get()), v -> v instanceof EditText);
        assertEquals("你是阿澄，一个爱看海的画家。", restored.getText().toString());
    }

    @Test
    public void aStickerGroupThatFailedToSaveIsNeitherListedNorSavedLater() throws Exception {
        signIn("小明");
        // The cache is cleared so that the group list is read from disk rather than from memory.
        StickerStore.invalidateCache();
        // A folder where the index's temporary file goes makes the index write fail.
        File blocker = new File(new File(AppStorage.privateAccountDirectoryForMigration(app), "stickers"),
                ".index.json.tmp");
        assertTrue(blocker.mkdirs());
        try {
            StickerStore.createGroup(app, "我的猫");
            fail("the index write should have failed");
        } catch (IOException expected) {
        }
        // Once the blocker is removed, the failed group must still not be listed.
        assertTrue(blocker.delete());
        assertTrue(StickerStore.getGroups(app).isEmpty());

        StickerStore.createGroup(app, "我的狗");
        // Clearing the cache again reloads from disk, which must hold only the group saved after
        // the failure and not the failed one.
        StickerStore.invalidateCache();
        List<StickerStore.Group> saved = StickerStore.getGroups(app);
        assertEquals(1, saved.size());
        assertEquals("我的狗", saved.get(0).name);
    }
}
