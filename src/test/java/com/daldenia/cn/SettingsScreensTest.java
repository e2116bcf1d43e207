/*
 * Drives settings screens by building each activity on its own and then acting on its switches,
 * pickers and confirm dialogs. Results are checked in the app's stores, in toasts, in the next
 * started intent, or in the requests and reports the stub backend collected. Dialogs are read
 * through the latest dialog, so each step confirms or dismisses one before the next opens. The
 * last test goes through the home's settings rows to check the activity or dialog each one leads
 * to.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.SettingsEndpoints;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings jobs: cloud restore from the held backup, notification switch and sound, general settings,
 * the model status sheet, sign-out, feedback, and the home rows that open them.
 */
public class SettingsScreensTest extends AppTest {

    @Test
    public void cloudRestoreInstallsTheHeldBackup() throws Exception {
        // The returned account supplies the id that keys the cloud backup preference.
        Accounts.Account account = signIn("阿橘");
        // Turning cloud backup on for this account before the page is built makes the page show
        // its switch checked and the backup card visible.
        app.getSharedPreferences("cloud_backup", 0).edit().putBoolean("enabled_" + account.id, true).commit();
        StorageSettingsActivity page = Robolectric.buildActivity(StorageSettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) page.findViewById(R.id.cloudBackupSwitch)).isChecked());
        assertEquals(View.VISIBLE, page.findViewById(R.id.cloudBackupCard).getVisibility());
        page.findViewById(R.id.cloudRestoreButton).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        // Restoring replaces local data, so it waits for the confirm dialog and accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        // The restore downloads and installs in the background; the test waits until it stops
        // running and characters exist.
        waitFor(() -> !CloudBackup.isRunning() && !CharacterStore.getAll(app).isEmpty(), 15_000);
        CharacterStore.CharacterSummary restored = CharacterStore.getAll(app).get(0);
        assertEquals(SettingsEndpoints.SAMPLE_CHARACTER_NAME, restored.name);
        assertEquals(2, ChatStore.getMessages(app, SettingsEndpoints.SAMPLE_CHARACTER_ID).size());
        // The display scale level is restored as 3, along with the characters and chat messages.
        assertEquals(3, ChatDisplaySettings.scaleLevel(app));
        // A finished restore leaves no restore pending for the next start.
        assertFalse(AppStorage.restorePending(app));
        assertFalse(backend.requests("cloud_backup_download.php").isEmpty());
    }

    @Test
    public void notificationSwitchAndSound() throws Exception {
        signIn("小铃");
        // With notification permission granted, the message switch starts checked.
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationSettingsActivity page = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        SwitchCompat toggle = page.findViewById(R.id.messageNotificationSwitch);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(AppNotificationSettings.isMessageNotificationsEnabled(app));
        assertFalse(toggle.isChecked());

        File text = new File(app.getCacheDir(), "note.txt");
        // A text file posing as a sound, which the app must refuse.
        try (FileOutputStream out = new FileOutputStream(text)) { out.write("not a sound".getBytes()); }
        click(findText(page, "消息提示音"));
        // Each tap on the sound row starts one open-document picker for a result, which the test
        // answers at once with a file URI.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5_000);
        // The refusal shows the not-mp3 string and leaves the default sound in place.
        assertEquals(app.getString(R.string.notify_sound_not_mp3), ShadowToast.getTextOfLatestToast());
        assertFalse(NotificationSound.isCustom(app));

        File mp3 = new File(app.getCacheDir(), "ding.mp3");
        // Only a few header bytes; the duration the app reads comes from the metadata registered
        // next, not from the file.
        try (FileOutputStream out = new FileOutputStream(mp3)) { out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}); }
        // Registers a 1500 ms duration for the temporary file the app copies an incoming sound to,
        // because Robolectric's retriever returns only metadata registered for a path.
        File incoming = new File(new File(app.getFilesDir(), "notify_sound"), ".incoming.tmp");
        ShadowMediaMetadataRetriever.addMetadata(incoming.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        click(findText(page, "消息提示音"));
        pick = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
        waitFor(() -> NotificationSound.isCustom(app), 5_000);
        // The reset option appears only once a custom sound is set.
        waitFor(() -> findText(page, "恢复系统默认") != null, 5_000);
        click(findText(page, "恢复系统默认"));
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        assertFalse(NotificationSound.isCustom(app));
    }

    @Test
    public void generalSettingsChangeDisplayAndTheme() {
        signIn("小白");
        GeneralSettingsActivity page = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        assertTrue(ChatDisplaySettings.showAvatars(app));
        // Finds the switch inside the row that holds the avatar label; clicking it turns avatars
        // off.
        find((View) findText(page, "显示头像").getParent(), SwitchCompat.class).performClick();
        assertFalse(ChatDisplaySettings.showAvatars(app));

        click(findText(page, "文字大小"));
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "较大"));
        // The option chosen in the size dialog maps to scale level 3, the same level the cloud
        // restore test expects.
        assertEquals(3, ChatDisplaySettings.scaleLevel(app));

        click(findText(page, "分区配色"));
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ThemeRegions.REGION_NAMES[1]));
        click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "MP04"));
        // After choosing region 1 and then MP04, that region stores hue 3 and becomes the only
        // custom region.
        assertEquals(3, ThemeSettings.getRegionHue(app, 1));
        assertEquals(1, ThemeSettings.customRegionCount(app));

        // Changing a region leaves the dark mode setting at system default.
        assertNotNull(findText(page, "系统默认"));
    }

    @Test
    public void modelStatusSheetShowsSlotDetail() {
        signIn("小蓝");
        GeneralSettingsActivity host = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        ModelStatusSheet.show(host);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Slot data loads after the sheet opens, so the test polls for the slot title.
        waitFor(() -> findText(sheet.getWindow().getDecorView(), "喵语 标准") != null, 10_000);
        UptimeBarView bar = find(sheet.getWindow().getDecorView(), UptimeBarView.class);
        assertNotNull(bar);
        // Clicking the uptime bar shows a detail for a slot; the status fetch is also cached for
        // later reads.
        bar.performClick();
        assertNotNull(findText(sheet.getWindow().getDecorView(), "成功"));
        assertNotNull(ModelStatusApi.cached(app));
        sheet.dismiss();
    }

    @Test
    public void signOutReturnsToSignIn() {
        signIn("小绿");
        GeneralSettingsActivity host = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        SignOut.confirm(host);
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        assertFalse(AuthSession.isSignedIn(app));
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // Sign-out clears the task so the sign-in screen leaves no earlier screen behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The logout request goes out after the session is cleared, so it is awaited separately.
        waitFor(() -> !backend.requests("logout.php").isEmpty(), 5_000);
    }

    @Test
    public void feedbackReachesTheBackend() {
        signIn("小紫");
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText input = find(page.getWindow().getDecorView(), EditText.class);
        input.setText("打开群聊时卡住了");
        click(findText(page, "提交"));
        // Submitting asks for confirmation before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        waitFor(() -> !backend.settings.reports().isEmpty(), 10_000);
        List<JSONObject> reports = backend.settings.reports();
        assertEquals("打开群聊时卡住了", reports.get(0).optString("error_message"));
        // The report carries the text as its error message and must not include the session token.
        assertFalse(reports.get(0).has("session_token"));
    }

    @Test
    public void homeSettingsRowsOpenTheirScreens() {
        signIn("小灰");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.notificationManagementRow).performClick();
        assertEquals(NotificationSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.generalSettingsRow).performClick();
        assertEquals(GeneralSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.serverStatusRow).performClick();
        // The server status row opens the model status dialog in place rather than starting a
        // screen; it is dismissed so the sign-out dialog becomes the latest.
        Dialog models = ShadowDialog.getLatestDialog();
        assertNotNull(findText(models.getWindow().getDecorView(), "模型状态"));
        models.dismiss();
        home.findViewById(R.id.signOutRow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm).performClick();
        assertFalse(AuthSession.isSignedIn(app));
        assertEquals(AuthActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Climbs to the first ancestor with a click listener, so a label inside a row clicks the row,
     * and fails if nothing takes the click.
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

    /**
     * Depth-first in child order, with no visibility check; it returns the first view of the type,
     * including the root itself, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
