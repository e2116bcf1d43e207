/*
 * Drives the home activity under Robolectric against a fake backend, checking its friend and group
 * lists, search filter, bottom pages, moments focus, usage figures, weather line, update offer,
 * daily reward and onboarding tour. Before each test, static counters, popup flags and queues are
 * reset by reflection so the run behaves like a new process start. A user is then signed in, and
 * the tour offer and init setup are marked done; the two tour tests clear that preference again.
 * Every home built through home() is kept in opened and torn down after the test. The helpers
 * idleFor and click advance the main looper and climb to a clickable ancestor.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.Accounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The home screen: its lists, search, pages, moments focus and the controllers it runs. */
public class HomeTest extends AppTest {
    /**
     * The signed-in account from signIn; backend fixtures such as moments posts and shop usage are
     * keyed by it.
     */
    private Accounts.Account account;
    /**
     * Controllers in creation order, so opened.get(0) is the first home of a test; the day-roll
     * test pauses and resumes that one.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @Before
    public void signedInWithoutTour() throws Exception {
        // Statics are reset before signing in, so sign-in runs against the fresh-start state.
        freshProcess();
        account = signIn("小林");
        // Setting offered to true keeps the tour prompt away. commit writes synchronously, so the
        // value is stored before the activity reads it.
        app.getSharedPreferences("onboarding_guide", 0).edit().putBoolean("offered", true).commit();
        AppInitSetup.markDone(app);
    }

    /** A home left open would redraw its glass bar into the next test's reset graphics. */
    @After
    public void closeHome() {
        // Each home is walked through pause, stop and destroy in that order, including the second
        // home opened in some tests.
        for (ActivityController<MainActivity> controller : opened) controller.pause().stop().destroy();
    }

    /** Each test is a fresh process start: no activity started yet, no launch popup shown yet. */
    private static void freshProcess() throws Exception {
        ((AtomicInteger) field(DaldeniaApplication.class, "STARTED_ACTIVITIES")).set(0);
        // field() returns the live array, so filling it in place resets the flags the class itself
        // reads.
        Arrays.fill((boolean[]) field(LaunchPopups.class, "shown"), false);
        ((List<?>) field(LaunchPopups.class, "tickets")).clear();
        ((List<?>) field(LaunchPopups.class, "offers")).clear();
        // showing is a boolean, so it is written through its Field; the boxed copy field() returns
        // could not reset it.
        Field showing = AppInitSetup.class.getDeclaredField("showing");
        showing.setAccessible(true);
        showing.set(null, false);
    }

    /**
     * Reads a static field by name with access checks off; the null receiver only works for static
     * fields. The live object comes back, so mutable ones like AtomicInteger, arrays and lists can
     * be reset in place.
     */
    private static Object field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private MainActivity home() {
        return home(new Intent(app, MainActivity.class));
    }

    private MainActivity home(Intent intent) {
        // setup() runs create, start, resume and makes the activity visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // windowFocusChanged(true) also reports window focus, as on a device.
        opened.add(controller.windowFocusChanged(true));
        return controller.get();
    }

    @Test
    public void listsCharactersAndGroupsAndOpensEach() throws Exception {
        CharacterStore.CharacterSummary sea = CharacterStore.create(app, "阿澄", "画家", null, 0L, new ArrayList<>());
        ChatStore.appendMessage(app, sea.id, ChatStore.createIncomingText("今天去看海吗", false));
        GroupRoomApi.Result made = GroupRoomApi.callSync(app, "create", GroupRoomApi.obj("name", "周末爬山群", "avatar", ""));
        assertTrue(made.ok);

        MainActivity home = home();
        // The group row appears asynchronously, so the test polls for up to 30 s. The friend row
        // shows the latest message as its preview.
        waitFor(() -> findText(home.findViewById(R.id.homeGroupsContainer), "周末爬山群") != null, 30_000);
        assertNotNull(findText(home.findViewById(R.id.friendsContactsContainer), "今天去看海吗"));

        // click() climbs from the name text to the row that holds the listener. Each row must
        // start its own screen with the id extra: character_id or gid.
        click(findText(home.findViewById(R.id.friendsContactsContainer), "阿澄"));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(sea.id, chat.getStringExtra("character_id"));

        click(findText(home.findViewById(R.id.homeGroupsContainer), "周末爬山群"));
        Intent group = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupRoomActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(made.data.optLong("gid"), group.getLongExtra("gid", 0));
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        CharacterStore.create(app, "阿澄", "画家", null, 0L, new ArrayList<>());
        CharacterStore.create(app, "小雨", "学生", null, 0L, new ArrayList<>());
        MainActivity home = home();
        View friends = home.findViewById(R.id.friendsContactsContainer);
        assertNotNull(findText(friends, "小雨"));

        ((EditText) home.findViewById(R.id.homeSearchField)).setText("澄");
        assertNotNull(findText(friends, "阿澄"));
        assertNull(findText(friends, "小雨"));

        ((EditText) home.findViewById(R.id.homeSearchField)).setText("海盗");
        assertNull(findText(friends, "阿澄"));
        TextView empty = home.findViewById(R.id.friendsEmptyState);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().contains("海盗"));
    }

    @Test
    public void bottomNavigationSwitchesThePages() {
        MainActivity home = home();
        View chats = home.findViewById(R.id.homePage);
        View moments = home.findViewById(R.id.momentsPage);
        View settings = home.findViewById(R.id.settingsPage);
        assertEquals(View.VISIBLE, chats.getVisibility());

        // The button with id navigationHome brings up the moments page. Opening it sends a request
        // to moments.php.
        home.findViewById(R.id.navigationHome).performClick();
        assertEquals(View.VISIBLE, moments.getVisibility());
        assertEquals(View.GONE, chats.getVisibility());
        waitFor(() -> backend.lastRequest("moments.php") != null, 30_000);

        home.findViewById(R.id.navigationSettings).performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.GONE, moments.getVisibility());
        assertTrue(home.findViewById(R.id.navigationSettings).isSelected());

        home.findViewById(R.id.navigationChat).performClick();
        assertEquals(View.VISIBLE, chats.getVisibility());
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void momentsPostIdFocusesThatPost() {
        long oldest = backend.moments.characterPost(account.id, "c1", "阿澄", "第 0 条动态");
        for (int i = 1; i < 15; i++) backend.moments.characterPost(account.id, "c1", "阿澄", "第 " + i + " 条动态");
        MainActivity home = home(new Intent(app, MainActivity.class).putExtra("moments_post_id", oldest));
        View moments = home.findViewById(R.id.momentsPage);
        assertEquals(View.VISIBLE, moments.getVisibility());
        waitFor(() -> findText(moments, "第 0 条动态") != null, 30_000);
        View card = findText(moments, "第 0 条动态");
        while (!(card.getBackground() instanceof ColorDrawable)) card = (View) card.getParent();
        assertTrue(((ColorDrawable) card.getBackground()).getColor() != 0);
    }

    @Test
    public void usageBlockShowsTheServersFigures() {
        // After 50,000 units of usage the server figures read 75% for the value and "已用 25%" for
        // the remaining line; the two add to 100.
        backend.shop.addUsage(account, 50_000);
        MainActivity home = home();
        TextView value = home.findViewById(R.id.usageValue);
        waitFor(() -> "75%".contentEquals(value.getText()), 30_000);
        assertEquals("已用 25%", ((TextView) home.findViewById(R.id.usageRemaining)).getText().toString());
    }

    @Test
    public void usageDayRollIsCelebratedOnce() {
        backend.shop.addUsage(account, 50_000);
        MainActivity home = home();
        waitFor(() -> "75%".contentEquals(((TextView) home.findViewById(R.id.usageValue)).getText()), 30_000);
        // idleFor returns true, so each poll also advances the looper by 200 ms before checking
        // the popup.
        waitFor(() -> idleFor(200) && DailyRewardPopup.isShowing(), 30_000);
        ShadowDialog.getLatestDialog().dismiss();

        backend.shop.endUsageDay(account);
        opened.get(0).pause().resume();
        waitFor(() -> idleFor(200) && UsageResetCelebration.isShowing(), 30_000);
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(shown, "额度已恢复"));
        assertNotNull(findText(shown, "新的周期开始了，额度已恢复！"));
        click(findText(shown, "好的"));
        // Closing the dialog with 好的 must leave UsageResetCelebration reporting it is no longer
        // showing.
        waitFor(() -> idleFor(500) && !UsageResetCelebration.isShowing(), 30_000);

        // The next fetch reports the same roll: its figures show, with no second celebration.
        backend.shop.addUsage(account, 50_000);
        opened.get(0).pause().resume();
        waitFor(() -> "75%".contentEquals(((TextView) home.findViewById(R.id.usageValue)).getText()), 30_000);
        assertFalse(UsageResetCelebration.isShowing());
    }

    @Test
    public void weatherLineShowsTheWeatherForTheLocation() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity home = home();
        // The home asks for location permissions with request code 7002. Robolectric does not
        // answer such a request, so the test grants them and calls onRequestPermissionsResult
        // itself with two granted results.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(7002, asked.requestCode);
        shadowOf((Application) app).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> backend.lastRequest("weather_current.php") != null, 30_000);
        // The expected line is built from the backend's own response: city 上海 plus its
        // temperature_text.
        String temperature = backend.lastRequest("weather_current.php").response.getJSONObject("data").getString("temperature_text");
        TextView line = home.findViewById(R.id.homeProfileStatus);
        waitFor(() -> ("上海 " + temperature).contentEquals(line.getText()), 30_000);
    }

    @Test
    public void updateCheckOffersTheNewerVersion() {
        backend.app.publishRelease(2, "1.1.0", "修复了一些问题", false, null);
        MainActivity home = home();
        waitFor(AppUpdateController::isShowing, 30_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "发现新版本 1.1.0"));
        assertNotNull(findText(dialog.getWindow().getDecorView(), "修复了一些问题"));
        assertEquals("1", backend.lastRequest("app_version.php").body.optString("version_code"));
        dialog.findViewById(R.id.updateDialogCancel).performClick();
        assertFalse(AppUpdateController.isShowing());
    }

    @Test
    public void dailyRewardPopsOnceADay() throws Exception {
        home();
        waitFor(() -> idleFor(200) && DailyRewardPopup.isShowing(), 30_000);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "获得 10 猫粮"));
        ShadowDialog.getLatestDialog().dismiss();

        home();
        waitFor(() -> backend.requests("daily_checkin.php").size() == 2, 30_000);
        idleFor(3000);
        assertFalse(DailyRewardPopup.isShowing());
        assertFalse(backend.lastRequest("daily_checkin.php").response.getJSONObject("data").optBoolean("checked_in_now"));
    }

    @Test
    public void onboardingTourCanBeDeclined() {
        app.getSharedPreferences("onboarding_guide", 0).edit().clear().commit();
        MainActivity home = home();
        idleFor(1000);
        click(findText(home, "不用了"));
        idleFor(1000);
        assertNull(findText(home, "要来一次新手引导吗？"));
        assertTrue(app.getSharedPreferences("onboarding_guide", 0).getBoolean("offered", false));
        assertTrue(CharacterStore.getAll(app).isEmpty());
        MainActivity again = home();
        idleFor(1000);
        assertNull(findText(again, "要来一次新手引导吗？"));
    }

    @Test
    public void onboardingTourCanBeTaken() {
        app.getSharedPreferences("onboarding_guide", 0).edit().clear().commit();
        MainActivity home = home();
        idleFor(1000);
        assertNotNull(findText(home, "要来一次新手引导吗？"));
        click(findText(home, "好的"));
        waitFor(() -> idleFor(100) && findText(home, "1/6") != null, 30_000);
        assertNotNull(findText(home, "点这里可以添加新的角色好友"));
        CharacterStore.CharacterSummary guide = CharacterStore.getAll(app).get(0);
        assertEquals("新手向导", guide.name);
        assertNull(findText(home.findViewById(R.id.friendsContactsContainer), "新手向导"));

        click(findText(home, "下一步"));
        idleFor(500);
        assertNotNull(findText(home, "2/6"));
        click(findText(home, "下一步"));
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(guide.id, chat.getStringExtra("character_id"));
    }

    /**
     * Moves the main looper's clock forward by ms, running tasks that come due. It returns true so
     * it can sit inside a waitFor condition joined with &&.
     */
    private static boolean idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    /**
     * Fails at once when the text was not found. Otherwise it climbs to the nearest ancestor with
     * a click listener; if none has one, the topmost view reached is clicked.
     */
    private static void click(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void dailyRewardCountEndsOnAFractionalAmount() {
        MainActivity home = home();
        waitFor(() -> idleFor(200) && DailyRewardPopup.isShowing(), 30_000);
        ShadowDialog.getLatestDialog().dismiss();

        DailyRewardPopup.show(home, 12.7);
        idleFor(1500);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "获得 12.7 猫粮"));
    }
}
