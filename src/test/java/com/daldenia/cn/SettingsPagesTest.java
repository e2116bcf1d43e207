/*
 * Drives each settings screen the way a user reaches it: open the home on its settings tab, click
 * a row, then build the screen the home asked to start from that same intent. Each screen is
 * driven through its buttons, pickers and confirm dialogs, and the test then checks stores,
 * toasts, recreated pages or requests the stub backend logged. Every controller this class starts
 * goes into one list, and the teardown destroys them in reverse order and hides the network
 * monitor overlay. Waits poll with a 30 second limit, since uploads, imports and recreations
 * finish after the click returns.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.GroupEndpoints;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Settings screens reached from the home's settings page: about and its update check, the network
 * monitor, local backup, permissions, profile, appearance, background and font, and the docs center.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPagesTest extends AppTest {
    /**
     * Every controller built through start(), kept so closePages can destroy them; pages the app
     * finished by itself stay in the list too.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void noTour() {
        // Marks the onboarding guide as already offered so no tour covers the home before a row is
        // clicked.
        app.getSharedPreferences("onboarding_guide", 0).edit().putBoolean("offered", true).commit();
    }

    @Test
    public void aboutShowsVersionAndFindsTheUpdate() {
        signIn("阿青");
        // The stub now holds a newer release, so the update check below must report it rather than
        // saying the app is current.
        backend.app.publishRelease(2, "1.1", "修复了群聊卡顿", false, null);
        AboutActivity about = open(settingsRow(home(), "关于"), AboutActivity.class);
        assertNotNull(findText(about, "版本 1.0"));
        click(findText(about, "检查更新"));
        // The update result arrives as a dialog after the request returns, so the test polls for
        // the latest dialog and its heading together.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && findText(sheet(), "发现新版本 1.1") != null, 30_000);
        assertNotNull(findText(sheet(), "修复了群聊卡顿"));
        // The check sends the installed version code, read here as "1", which the backend compares
        // against the published release.
        assertEquals("1", backend.lastRequest("app_version.php").body.optString("version_code"));
    }

    @Test
    public void sevenTapsOnTheVersionOpenTheNetworkMonitor() {
        signIn("阿蓝");
        ActivityController<AboutActivity> controller = openController(settingsRow(home(), "关于"), AboutActivity.class);
        AboutActivity about = controller.get();
        TextView version = findText(about, "版本 ");
        // Six taps leave one to go, and the toast counts down to that last tap.
        for (int i = 0; i < 6; i++) version.performClick();
        assertEquals("再点 1 次开启网络监视器", ShadowToast.getTextOfLatestToast());
        version.performClick();
        // The seventh tap unlocks developer options but does not yet show the overlay, because
        // drawing over other apps still needs permission.
        assertFalse(NetworkMonitorOverlay.isShowing());
        assertTrue(DevOptions.isUnlocked(about));
        // Confirming the prompt sends the user to the system overlay permission screen rather than
        // showing the monitor directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(about).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming lets the page check the permission again now that the shadow grants
        // it, and this time it shows the monitor.
        controller.pause().resume();
        assertTrue(NetworkMonitorOverlay.isShowing());
        assertEquals("网络监视器已开启", ShadowToast.getTextOfLatestToast());
        // A fresh update check gives the monitor a request to list, so its window should soon name
        // the endpoint.
        click(findText(about, "检查更新"));
        View panel = overlayPanel();
        waitFor(() -> findText(panel, "app_version.php") != null, 30_000);

        // Seven more taps lock developer options again and take the overlay down with them.
        for (int i = 0; i < 7; i++) version.performClick();
        assertFalse(NetworkMonitorOverlay.isShowing());
        assertFalse(DevOptions.isUnlocked(about));
    }

    @Test
    public void localBackupExportsToAFileAndImportsBack() throws Exception {
        // ASCII names: the character list is keyed by the username with non-ASCII letters replaced.
        signIn("orange");
        // One character with one incoming message gives the export something to carry that a fresh
        // account can be checked against.
        CharacterStore.CharacterSummary sea = CharacterStore.create(app, "阿澄", "画家", null, 0L, new ArrayList<>());
        ChatStore.appendMessage(app, sea.id, ChatStore.createIncomingText("今天去看海吗", false));
        StorageSettingsActivity page = open(home().findViewById(R.id.storageSettingsRow), StorageSettingsActivity.class);
        page.findViewById(R.id.localExportButton).performClick();
        // The export asks for a create-document picker; the test then answers it with a plain file
        // in the cache dir as if the user chose it.
        Intent create = awaitPicker(page, Intent.ACTION_CREATE_DOCUMENT);
        File zip = new File(app.getCacheDir(), "backup.zip");
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> "已导出到本地".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30_000);
        // A non-empty file proves the archive was written through the returned URI.
        assertTrue(zip.length() > 0);

        // A second account starts with no characters, so the import has an empty target and
        // nothing of its own that could pass the checks below.
        signIn("pomelo");
        StorageSettingsActivity fresh = open(home().findViewById(R.id.storageSettingsRow), StorageSettingsActivity.class);
        assertTrue(CharacterStore.getAll(app).isEmpty());
        fresh.findViewById(R.id.localImportButton).performClick();
        Intent pick = awaitPicker(fresh, Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(fresh).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Import asks for confirmation before it touches the account's data; the records exist
        // only after that click.
        awaitConfirm("导入").performClick();
        waitFor(() -> "导入完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30_000);
        assertEquals("阿澄", CharacterStore.getAll(app).get(0).name);
        assertEquals("今天去看海吗", ChatStore.getMessages(app, CharacterStore.getAll(app).get(0).id).get(0).content);
    }

    @Test
    public void importIsRefusedWhileTheAccountHasRecords() throws Exception {
        signIn("olive");
        CharacterStore.create(app, "阿澄", "画家", null, 0L, new ArrayList<>());
        StorageSettingsActivity page = open(home().findViewById(R.id.storageSettingsRow), StorageSettingsActivity.class);
        page.findViewById(R.id.localImportButton).performClick();
        // With a character already present, the page shows a confirm dialog with the conflict
        // message instead of opening a picker.
        awaitConfirm(app.getString(R.string.auth_confirm));
        assertEquals(app.getString(R.string.local_import_conflict),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogMessage)).getText().toString());
        // Drains every start the page made and asserts none of them is an open-document picker, so
        // the refusal happens before any file is chosen.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction()));
        }
    }

    @Test
    public void permissionRowsShowAndChangeState() {
        signIn("阿紫");
        // Notifications are granted up front and camera is not, so the two rows begin in opposite
        // states.
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionControlActivity page = open(home().findViewById(R.id.permissionControlRow), PermissionControlActivity.class);
        // The switch's parent is the clickable row, and the row also holds the status text the
        // assertions read.
        View camera = rowOf(page, R.id.cameraPermissionSwitch);
        View notification = rowOf(page, R.id.notificationPermissionSwitch);
        assertNotNull(findText(camera, "去开启"));
        assertNotNull(findText(notification, "已允许"));

        camera.performClick();
        // Clicking a row without permission starts a runtime request; the first requested
        // permission must be the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // The shadow does not call back by itself, so the test grants camera and passes the result
        // with grant code 0, which is PERMISSION_GRANTED.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertNotNull(findText(camera, "已允许"));

        notification.performClick();
        // For a permission already granted, the row asks in a dialog and then turns off the app's
        // own message notification setting; it does not revoke the system grant.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        assertFalse(AppNotificationSettings.isMessageNotificationsEnabled(app));
        assertNotNull(findText(notification, "去开启"));
    }

    @Test
    public void profileNameIntroAndAvatarAreSaved() throws Exception {
        signIn("阿白");
        // Image access is granted first so the avatar button goes straight to the picker without
        // asking for permission.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ProfileActivity page = open(settingsRow(home(), "个人资料"), ProfileActivity.class);
        page.findViewById(R.id.profileAvatarButton).performClick();
        // The expected picker action comes from ImagePicker itself, so the test follows whatever
        // intent the app builds for a single image.
        Intent pick = awaitPicker(page, ImagePicker.intent(1).getAction());
        File picture = picture("me");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> !ProfileStore.getAvatarUri(app).isEmpty(), 30_000);
        File saved = new File(Uri.parse(ProfileStore.getAvatarUri(app)).getPath());
        // The stored avatar is a file of the same length as the picked picture, so the bytes were
        // copied unchanged rather than re-encoded.
        assertEquals(picture.length(), saved.length());

        ((EditText) page.findViewById(R.id.profileNameInput)).setText("白白");
        ((EditText) page.findViewById(R.id.profileUserSettingInput)).setText("  喜欢猫，晚上十点睡  ");
        // Saving trims the intro's surrounding spaces and then finishes the page; the stores are
        // read once it is finishing.
        page.findViewById(R.id.profileSaveButton).performClick();
        waitFor(page::isFinishing, 30_000);
        assertEquals("白白", ProfileStore.getDisplayName(app, "阿白"));
        assertEquals("喜欢猫，晚上十点睡", ProfileStore.getUserSetting(app));
        // The avatar also goes to the group endpoint as an "avatar" action with a non-empty value,
        // and the test waits for a 200 response to that request.
        waitFor(() -> backend.requests(GroupEndpoints.PATH).stream().anyMatch(r -> r.status == 200
                && "avatar".equals(r.body.optString("action")) && !r.body.optString("avatar").isEmpty()), 30_000);
    }

    @Test
    public void appearanceModePaletteAndRegionChangeTheColours() {
        signIn("阿粉");
        ActivityController<GeneralSettingsActivity> page = openController(
                home().findViewById(R.id.generalSettingsRow), GeneralSettingsActivity.class);
        // The day page colour is read before any change so the night check at the end has a
        // baseline.
        int dayPage = UiKit.themeColor(page.get(), R.attr.mpPageBackground);

        click(findText(page.get(), "主题配色"));
        choose("樱粉");
        // Picking a palette makes the app recreate the page, so the colour is read from the new
        // instance.
        assertEquals(0xFFBC6379, UiKit.themeColor(recreated(page), R.attr.mpBrandGreen));

        click(findText(page.get(), "分区配色"));
        choose(ThemeRegions.REGION_NAMES[2]);
        // Choosing region index 2 and then the MP04 swatch sets that region's card surface to the
        // day preview entry at column 3, the column MP04 maps to.
        click(findText(sheet(), "MP04"));
        assertEquals(ThemeRegions.PREVIEW_DAY[2][3], UiKit.themeColor(recreated(page), R.attr.mpCardSurface));

        click(findText(page.get(), "深色模式"));
        choose("深色");
        Activity night = recreated(page);
        assertTrue(ThemeSettings.isNight(night));
        assertTrue(UiKit.themeColor(night, R.attr.mpPageBackground) != dayPage);
        // The summary row lists mode and palette in order, showing that the earlier palette choice
        // survived the switch to night.
        assertNotNull(findText(night, "深色 · 樱粉 · "));
    }

    @Test
    public void backgroundAndFontAreSetAndReset() throws Exception {
        signIn("阿灰");
        ActivityController<GeneralSettingsActivity> page = openController(
                home().findViewById(R.id.generalSettingsRow), GeneralSettingsActivity.class);
        click(findText(page.get(), "选择图片"));
        Intent pick = awaitPicker(page.get(), Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(page.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("wall"))));
        waitFor(() -> "背景图已更换".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30_000);
        assertTrue(AppBackground.isActive(app));
        // A page opened after the change carries the app backdrop drawable behind its content.
        assertTrue(newPage().findViewById(android.R.id.content).getBackground() instanceof AppBackdrop);
        click(findText(page.get(), "移除背景图"));
        awaitConfirm("移除").performClick();
        // Removing after confirmation deletes the stored image file, not just the setting.
        assertFalse(AppBackground.imageFile(app).exists());
        assertFalse(newPage().findViewById(android.R.id.content).getBackground() instanceof AppBackdrop);

        File font = new File(app.getCacheDir(), "Clock.ttf");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            // A real font from the test resources is copied into the cache dir, so the picker
            // returns a file the app can load as a typeface.
            Files.copy(in, font.toPath());
        }
        click(findText(page.get(), "从文件导入"));
        pick = awaitPicker(page.get(), Intent.ACTION_OPEN_DOCUMENT);
        shadowOf(page.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已换成"), 30_000);
        assertNotNull(AppFont.typeface(app));
        String name = AppFont.name(app);
        assertFalse(name.isEmpty());
        // The imported font's name is read back from AppFont and must appear on the page.
        assertNotNull(findText(page.get(), name));
        click(findText(page.get(), "恢复系统字体"));
        awaitConfirm("恢复").performClick();
        assertNull(AppFont.typeface(app));
        // After restoring, the rebuilt page shows the system default label again.
        assertNotNull(findText(recreated(page), "系统默认"));
    }

    @Test
    public void docsCenterListsAndOpensADocument() {
        signIn("阿文");
        DocsActivity docs = open(home().findViewById(R.id.docsCenterRow), DocsActivity.class);
        // The list loads from docs.php after the page opens, so the test polls for an entry before
        // clicking it.
        waitFor(() -> findText(docs, "添加第一位好友") != null, 30_000);
        assertNotNull(findText(docs, "常见问题"));
        click(findText(docs, "添加第一位好友"));
        waitFor(() -> findText(docs, "设定怎么写") != null, 30_000);
        assertNotNull(findText(docs, "新手入门"));
        assertNotNull(findText(docs, "用量与猫粮"));
        // Opening an entry sends a second docs.php request whose action is detail.
        assertEquals("detail", backend.lastRequest("docs.php").body.optString("action"));
    }

    // ---- helpers ----

    /** Pages left alive would be recreated and drawn in the next test's sandbox. */
    @After
    public void closePages() {
        // Destroys in reverse order of opening, so a page goes down before the home that started
        // it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Already finished by the app.
            }
        }
        // The monitor overlay is held outside any page, so it is hidden here or it would carry
        // into the next test.
        NetworkMonitorOverlay.hide();
    }

    /**
     * Builds through setup and records the controller so the teardown reaches it; a null intent
     * builds the activity's default launch.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Switches the home to its settings tab so the settings rows are laid out and can be clicked.
     */
    private MainActivity home() {
        MainActivity home = start(MainActivity.class, null).get();
        home.findViewById(R.id.navigationSettings).performClick();
        return home;
    }

    /**
     * Looks only inside the settings page, so text that also appears on other tabs cannot match.
     */
    private static View settingsRow(MainActivity home, String title) {
        return findText(home.findViewById(R.id.settingsPage), title);
    }

    /**
     * The activity alone, for tests that never need to pause, resume or watch it recreate.
     */
    private <T extends Activity> T open(View row, Class<T> type) {
        return openController(row, type).get();
    }

    /**
     * The row's context is the activity that hosts it. After the click, the test takes that
     * activity's next started intent, checks the target class and builds the screen from that
     * intent, so extras reach it unchanged.
     */
    private <T extends Activity> ActivityController<T> openController(View row, Class<T> type) {
        Activity host = (Activity) row.getContext();
        click(row);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The next document picker the page starts (the home's own starts are in the same queue). */
    private static Intent awaitPicker(Activity page, String action) {
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        // Intents that do not match are taken off the queue and dropped; draining stops at the
        // first match, so later starts stay queued.
        waitFor(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null
                    && (next = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
                if (action.equals(next.intent.getAction())) found[0] = next.intent;
            }
            return found[0] != null;
        }, 30_000);
        return found[0];
    }

    /**
     * The decor view of the most recent dialog, the root for looking up sheet options.
     */
    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the option of the open sheet whose label is exactly this. */
    private static void choose(String label) {
        // Exact matching keeps a label from also hitting a longer option that starts with it.
        click(exact(sheet(), label));
    }

    private static TextView exact(View view, String text) {
        // contentEquals compares characters only, so a styled CharSequence still matches a plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        // Depth-first in child order, and without a visibility check, so hidden views can match
        // too.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The page as the app rebuilt it after a theme, font or background change. */
    private static Activity recreated(ActivityController<?> page) {
        // The old instance is kept to compare against, because a recreation swaps the activity the
        // controller hands back.
        Activity before = page.get();
        // Fails after 30 seconds if the page is never rebuilt.
        waitFor(() -> page.get() != before, 30_000);
        return page.get();
    }

    /** A page opened after a change, to read the app's colours and backdrop as they now are. */
    private Activity newPage() {
        // An about page is used because opening it changes no settings and its content view shows
        // the current backdrop.
        return start(AboutActivity.class, null).get();
    }

    private File picture(String name) throws Exception {
        // 64 by 48 pixels, each row a small ramp: pixel x has colour 0x3366CC plus x, so the last
        // column is 0x33670B.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0x3366CC + x);
        File file = new File(app.getCacheDir(), name + ".png");
        // Written as PNG into the cache dir under the given name, and the size of this file is
        // what the profile test compares.
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * Returns the confirm button without clicking it, so the caller decides when the dialog is
     * accepted.
     */
    private static View awaitConfirm(String label) {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView confirm = dialog == null ? null : dialog.findViewById(R.id.actionDialogConfirm);
            // Checks that the dialog is showing and that the button carries this exact label, so
            // an older or dismissed dialog with a confirm button does not satisfy the wait.
            return confirm != null && dialog.isShowing() && label.contentEquals(confirm.getText());
        }, 30_000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm);
    }

    private static View rowOf(Activity page, int switchId) {
        // The switch's direct parent, taken as the row that handles clicks and shows the status.
        return (View) page.findViewById(switchId).getParent();
    }

    /**
     * Searches the views attached through Robolectric's window manager shadow, since the monitor
     * lives in its own window rather than any activity's.
     */
    private View overlayPanel() {
        WindowManager manager = app.getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            if (findText(view, "网络监视器") != null) return view;
        }
        throw new AssertionError("no monitor window");
    }

    /**
     * Climbs from the view to the first ancestor with a click listener, so a label inside a row
     * clicks the row, and fails if none has one.
     */
    private static void click(View view) {
        assertNotNull(view);
        View target = view;
        while (target != null && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        assertNotNull(target);
        target.performClick();
    }
}
