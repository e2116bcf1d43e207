/*
 * Drives the app's group-room screens end to end under Robolectric against the in-process
 * `backend`. Tests open activities, tap through the same views a user would, follow the intents
 * each screen starts, and then wait for text to show in the view tree or for records to land on
 * the server or in GroupRoomStore. Setup resets static state in GroupRoomStore, GroupRoomSync and
 * ModelCatalog by reflection and signs the owner in; teardown destroys every screen opened, signs
 * the sync out and drains its executors. roomWithFriend builds a two-member room through
 * GroupRoomApi, and the friend's own session token lets asFriend act without touching the app's
 * session, while useSession swaps the app's session itself.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.GroupEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Group rooms from the home screen: creating, inviting and joining, talking over the socket or
 * long-poll, characters, settings and the pages beside the room. The second member ("小红") acts
 * through the stand-in with a session of their own, or takes over the app's session.
 */
public class GroupRoomTest extends AppTest {
    /**
     * Every controller set up through open, kept so teardown can destroy each screen a test left
     * behind.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The account setup signs in; tests that move the app to the friend's session use this field
     * to switch back.
     */
    private Accounts.Account owner;
    /**
     * Set only by roomWithFriend, so it is null in tests that never call it and useSession(friend)
     * needs that call first.
     */
    private Accounts.Account friend;
    /**
     * Session opened for friend on the server; asFriend passes it per call, so the app's stored
     * session stays the owner's.
     */
    private String friendToken;

    @Before
    public void signedInWithGroups() throws Exception {
        // A fresh process: the last test's store holds its closed database (the new one is bound to
        // this application at once, before a late thread of the last test binds its own), presence
        // snapshots of its rooms (same gids here) outrank the new server's, and the model list
        // waits out a retry.
        Object stale = getStatic(GroupRoomStore.class, "instance");
        // On the first test of a run the singleton is still null, so there is no database to
        // close.
        if (stale != null) {
            // The helper is private, so it is reached by reflection and closed before the instance
            // is dropped.
            Field db = GroupRoomStore.class.getDeclaredField("db");
            db.setAccessible(true);
            ((SQLiteOpenHelper) db.get(stale)).close();
        }
        setStatic(GroupRoomStore.class, "instance", null);
        GroupRoomStore.get(app);
        ((Map<?, ?>) getStatic(GroupRoomSync.class, "PRESENCE")).clear();
        ((Collection<?>) getStatic(GroupRoomSync.class, "LISTENERS")).clear();
        // Zeroing these counters and timestamps puts the sync back at its starting values, so this
        // test does not pick up where the previous test's sync left off.
        setStatic(GroupRoomSync.class, "attempt", 0);
        setStatic(GroupRoomSync.class, "handshakeFailures", 0);
        setStatic(GroupRoomSync.class, "lastEnterSync", 0L);
        setStatic(GroupRoomSync.class, "lastDmFetch", 0L);
        setStatic(ModelCatalog.class, "refreshing", false);
        setStatic(ModelCatalog.class, "lastAttempt", 0L);
        // The display name given here is the one later assertions expect in room text, such as the
        // character replies and the members page.
        owner = signIn("小明");
        // Uses commit rather than apply so the flag is written before any home screen in the test
        // reads the preferences.
        app.getSharedPreferences("onboarding_guide", 0).edit().putBoolean("offered", true).commit();
    }

    /** Signs the sync out and lets its threads finish, so none of this test's work lands in the next one. */
    @After
    public void closeScreens() throws Exception {
        // Controllers are torn down in the order they were opened.
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Finished and destroyed by the app already.
            }
        }
        // Signing out comes before the drain so that any work the sign-out queues is waited for as
        // well.
        GroupRoomSync.signOut();
        // An empty task finishes only after everything queued ahead of it on that executor, and
        // get waits up to 30 s for it. EXEC is drained a second time after IO so that work IO
        // tasks passed on to EXEC is also finished.
        for (String executor : new String[]{"EXEC", "IO", "EXEC"}) {
            ((ExecutorService) getStatic(GroupRoomSync.class, executor)).submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Reads a private static field by name; a renamed field makes setup or teardown throw
     * NoSuchFieldException.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a private static field. The boxed value must unwrap and widen to the field's type
     * (Field.set throws IllegalArgumentException otherwise), which is why long fields get 0L.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // —— screens ——

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the screen the given one started last, as the system would. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow
        // from the same screen sees the next intent it started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // Comparing component class names makes a wrong target fail with a clear message here,
        // before open builds the activity.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    private MainActivity home() {
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        // Blocks for up to 30 000 ms until the group-chat flag reads true; callers go on to tap
        // group entries on this home screen.
        waitFor(() -> FeatureFlags.groupChat(app), 30_000);
        return home;
    }

    /** Home → 添加 → 创建群聊. */
    private GroupCreateActivity createForm() {
        MainActivity home = home();
        click(screen(home), "添加");
        ChatAddActivity add = follow(home, ChatAddActivity.class);
        click(screen(add), "创建群聊");
        return follow(add, GroupCreateActivity.class);
    }

    /** Home → the room's row. */
    private GroupRoomActivity enterRoom(String name) {
        MainActivity home = home();
        // The row only shows once the home has the room listed, so tapping without this wait could
        // find nothing clickable.
        waitFor(() -> findText(home.findViewById(R.id.homeGroupsContainer), name) != null, 30_000);
        click(home.findViewById(R.id.homeGroupsContainer), name);
        return follow(home, GroupRoomActivity.class);
    }

    private GroupRoomSettingsActivity openSettings(GroupRoomActivity room) {
        room.findViewById(R.id.groupRoomSettingsButton).performClick();
        return follow(room, GroupRoomSettingsActivity.class);
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The most recent Dialog Robolectric recorded; callers search its decor view, so option sheets
     * and alert dialogs are handled the same way.
     */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Clicks the clickable view showing the text (or its nearest clickable parent). */
    private static void click(View root, String text) {
        // The first match in depth-first order wins, so text that shows in more than one place
        // resolves to whichever appears first in the tree.
        View view = clickable(root, text);
        assertNotNull("nothing clickable shows " + text, view);
        view.performClick();
    }

    /** Clicks an option of the sheet or dialog on top. */
    private static void pick(String text) {
        click(dialog(), text);
    }

    /**
     * Depth-first search that checks a view before its children. Matching uses contains, so "九点"
     * matches any TextView whose text includes it. When a matching TextView has no clickable
     * ancestor, the search continues with the views after it rather than stopping.
     */
    private static View clickable(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            // Walks up from the text view itself; the walk ends at the root, whose parent is not a
            // View.
            for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
                if (up.isClickable()) return up;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the first EditText in depth-first order; editAndSave relies on the sheet having
     * exactly one field.
     */
    private static EditText findEdit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fills the one-field editor sheet a settings row opens and saves it. */
    private static void editAndSave(String value) {
        findEdit(dialog()).setText(value);
        pick("保存");
    }

    private void send(GroupRoomActivity room, String text) {
        ((EditText) room.findViewById(R.id.groupRoomInput)).setText(text);
        room.findViewById(R.id.groupRoomSendButton).performClick();
    }

    private static String subtitle(GroupRoomActivity room) {
        // The room header subtitle, read in tests as text such as "2 名成员 · 2 人在线".
        return ((TextView) room.findViewById(R.id.groupRoomSubtitle)).getText().toString();
    }

    // —— the two accounts and the stand-in ——

    /** Switches the app's session to the account, as signing out and in again leaves it. */
    private Accounts.Account useSession(Accounts.Account account) {
        // The sync is signed out before the new session is stored, matching what a real sign-out
        // and sign-in leave behind.
        GroupRoomSync.signOut();
        // Opens a fresh server session for the account and stores it together with the username
        // and id as the app's session.
        AuthSession.save(app, backend.accounts.openSession(account), account.username(), account.id);
        return account;
    }

    /** The owner's room, made as the home's create form makes it, with 小红 joined by its invite. */
    private long roomWithFriend(String name) {
        // Made with the app's current session, so the signed-in owner becomes the room's owner.
        GroupRoomApi.Result made = GroupRoomApi.callSync(app, "create", GroupRoomApi.obj("name", name, "avatar", ""));
        assertTrue(made.message, made.ok);
        long gid = made.data.optLong("gid");
        // The invite token is what the join action takes. The shared link carries it in its t
        // parameter, as the first test shows.
        String token = GroupRoomApi.callSync(app, "invite", GroupRoomApi.obj("gid", gid)).data.optString("token");
        // Assigns the friend field, which later useSession(friend) calls depend on.
        friend = backend.accounts.create("小红", "password1", null, null);
        friendToken = backend.accounts.openSession(friend);
        // After this join the room has two members, which the headers later report as "2 名成员".
        assertTrue(asFriend("join", GroupRoomApi.obj("token", token)).ok);
        return gid;
    }

    private GroupRoomApi.Result asFriend(String action, JSONObject body) {
        // The friend's token applies to this one call only; the app's saved session is left as it
        // was.
        return GroupRoomApi.callWithToken(app, action, body, friendToken);
    }

    /** 小红 says something, mentioning whom {@code mention} ({type, id}) names when given. */
    private void friendSays(long gid, String id, String text, JSONObject mention) {
        // The mentions array is empty when no mention is given, and has one element otherwise,
        // e.g. {type:"user", id: owner.id} to @ the owner.
        assertTrue(asFriend("send", GroupRoomApi.obj("gid", gid, "client_msg_id", id, "text", text,
                "mentions", mention == null ? new JSONArray() : new JSONArray().put(mention))).ok);
    }

    private boolean serverHas(long gid, String text) {
        // Requires an exact text match against the server's stored messages, not a contains match.
        return backend.group.messages(gid).stream().anyMatch(m -> text.equals(m.optString("text")));
    }

    private long onlyRoom() {
        // Fails unless the server holds exactly one room, then returns that room's id.
        assertEquals(1, backend.group.roomIds().size());
        return backend.group.roomIds().get(0);
    }

    private JSONObject character(long gid, String name) {
        // Looks in the locally stored room info, not on the server. It returns null when the room
        // is not stored yet, has no info or has no character with that name, which is why waitFor
        // loops poll it.
        GroupRoomStore.Room room = GroupRoomStore.get(app).room(gid);
        JSONArray list = room == null || room.info == null ? null : room.info.optJSONArray("characters");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (name.equals(list.optJSONObject(i).optString("name"))) return list.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void roomIsCreatedAndJoinedByItsInviteLink() throws Exception {
        GroupCreateActivity create = createForm();
        findEdit(screen(create)).setText("周末爬山群");
        click(screen(create), "创建群聊");
        waitFor(create::isFinishing, 30_000);
        GroupRoomActivity room = follow(create, GroupRoomActivity.class);
        // Read only after the create screen has finished, when the server is expected to hold the
        // one new room.
        long gid = onlyRoom();
        waitFor(() -> findText(room, "你 创建了群聊") != null, 30_000);
        assertEquals("周末爬山群", ((TextView) room.findViewById(R.id.groupRoomName)).getText().toString());

        click(screen(room), "群二维码");
        GroupInviteActivity invite = follow(room, GroupInviteActivity.class);
        waitFor(() -> findText(invite, "分享链接") != null, 30_000);
        ArrayList<View> qr = new ArrayList<>();
        // The QR image has no text and is found by its content description.
        screen(invite).findViewsWithText(qr, "群二维码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) qr.get(0)).getDrawable());
        click(screen(invite), "分享链接");
        Intent shared = shadowOf(invite).getNextStartedActivity();
        // The share goes through a chooser, which carries the actual send intent in EXTRA_INTENT;
        // the link text sits in that inner intent's EXTRA_TEXT.
        String text = ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("邀请你加入群聊「周末爬山群」：daldenia://grouproom/join?t="));
        // Keeps only the part from the scheme onward, dropping the invitation sentence before it.
        String link = text.substring(text.indexOf("daldenia://"));

        // The friend taps the shared link: the system opens it with the app's join screen.
        Accounts.Account friend = useSession(backend.accounts.create("小红", "password1", null, null));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving through the package manager checks that the manifest's intent filter sends
        // this link to the join screen.
        assertEquals(GroupJoinActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        GroupJoinActivity join = open(GroupJoinActivity.class, view);
        waitFor(() -> findText(join, "周末爬山群") != null, 30_000);
        assertNotNull(findText(join, "群内角色的回复会消耗邀请者的猫粮"));
        click(screen(join), "加入群聊");
        waitFor(join::isFinishing, 30_000);
        GroupRoomActivity joined = follow(join, GroupRoomActivity.class);
        waitFor(() -> findText(joined, "你 扫码加入了群聊") != null, 30_000);
        assertEquals("周末爬山群", ((TextView) joined.findViewById(R.id.groupRoomName)).getText().toString());
        // The event object is checked for null before its name is read, since ordinary messages
        // have no event.
        assertTrue(backend.group.messages(gid).stream().anyMatch(m -> "member_joined".equals(
                m.optJSONObject("event") == null ? "" : m.optJSONObject("event").optString("name"))
                && m.optJSONObject("event").optInt("user_id") == friend.id));
    }

    @Test
    public void expiredInviteLinkIsReportedOnTheJoinScreen() throws Exception {
        GroupRoomApi.Result made = GroupRoomApi.callSync(app, "create", GroupRoomApi.obj("name", "读书会", "avatar", ""));
        long gid = made.data.optLong("gid");
        // Takes the full url this time, whereas roomWithFriend takes the bare token.
        String link = GroupRoomApi.callSync(app, "invite", GroupRoomApi.obj("gid", gid)).data.optString("url");
        backend.group.expireInvite(gid);

        useSession(backend.accounts.create("小红", "password1", null, null));
        GroupJoinActivity join = open(GroupJoinActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> findText(join, "二维码已过期，请让群成员重新分享") != null, 30_000);
        // With the invite expired, the join button must not be offered at all.
        assertNull(clickable(screen(join), "加入群聊"));
        // Only the room-creation message exists, so no join went through.
        assertEquals(1, backend.group.messages(gid).size());
    }

    @Test
    public void linkWithoutAnInviteIsRefused() {
        // A token the server does not know makes the join screen finish during setup itself, so
        // isFinishing is already true on the next line.
        GroupJoinActivity join = open(GroupJoinActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("daldenia://grouproom/join?t=bad")));
        assertTrue(join.isFinishing());
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomWithoutANameIsNotCreated() {
        GroupCreateActivity create = createForm();
        // A name made only of spaces counts as empty: the form stays open, shows a toast and
        // creates nothing on the server.
        findEdit(screen(create)).setText("   ");
        click(screen(create), "创建群聊");
        assertFalse(create.isFinishing());
        assertEquals(app.getString(R.string.group_create_name_required), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.group.roomIds().isEmpty());
    }

    @Test
    public void messagesTravelOverTheSocket() throws Exception {
        long gid = roomWithFriend("读书会");
        GroupRoomActivity room = enterRoom("读书会");
        // The socket must be online before the friend connects, or the presence and typing updates
        // could not arrive over it.
        waitFor(() -> GroupRoomSync.STATE_ONLINE.equals(GroupRoomSync.state()), 30_000);

        // The friend's phone connects: its presence reaches the header, its typing and message the list.
        List<JSONObject> toFriend = Collections.synchronizedList(new ArrayList<>());
        // replaceFirst on "^http" turns http into ws and https into wss, since only the leading
        // four letters are replaced.
        GroupSocket friendSocket = new GroupSocket(ApiEnvironment.baseUrl().replaceFirst("^http", "ws") + "v1/group/ws",
                new GroupSocket.Listener() {
                    @Override public void opened(GroupSocket socket) {
                        // The hello carries the friend's token and its own device id; the empty
                        // cursors object means no message positions are passed.
                        socket.send(GroupRoomApi.obj("type", "hello", "protocol", 1, "session_token", friendToken,
                                "device_id", "friend-phone", "cursors", new JSONObject()));
                    }
                    @Override public void closed(GroupSocket socket, Exception error, boolean wasOpen) { }
                    @Override public void frame(GroupSocket socket, JSONObject data) {
                        // Frames arrive on the socket's thread while the test thread reads them,
                        // which is why the list is synchronized.
                        toFriend.add(data);
                    }
                });
        friendSocket.start();
        try {
            waitFor(() -> subtitle(room).contains("2 人在线"), 30_000);
            assertEquals("2 名成员 · 2 人在线", subtitle(room));
            // The typing and send frames below are sent only after the server's welcome has
            // arrived.
            waitFor(() -> toFriend.stream().anyMatch(f -> "welcome".equals(f.optString("type"))), 30_000);
            // send returns whether the frame went out, so a closed socket fails here instead of in
            // a later wait.
            assertTrue(friendSocket.send(GroupRoomApi.obj("type", "typing", "gid", gid, "state", "writing")));
            waitFor(() -> room.findViewById(R.id.groupRoomTypingBar).getVisibility() == View.VISIBLE, 30_000);
            assertEquals("小红 正在输入…", ((TextView) room.findViewById(R.id.groupRoomTypingText)).getText().toString());
            assertTrue(friendSocket.send(GroupRoomApi.obj("type", "send", "gid", gid, "client_msg_id", "friend-1", "text", "今晚读第三章")));
            waitFor(() -> findText(room, "今晚读第三章") != null, 30_000);

            send(room, "好的，我带书");
            waitFor(() -> toFriend.stream().anyMatch(f -> "msg".equals(f.optString("type"))
                    && "好的，我带书".equals(f.optString("text"))), 30_000);
        } finally {
            // Closed in finally so that a failed wait does not leave the friend's socket running
            // into the next test.
            friendSocket.close();
        }
        // The owner's message must have travelled as a socket frame and never as an HTTP send
        // action.
        assertTrue(backend.group.socketFrames.stream().anyMatch(f -> "send".equals(f.optString("type"))
                && "好的，我带书".equals(f.optString("text"))));
        assertTrue(backend.requests(GroupEndpoints.PATH).stream().noneMatch(r -> "send".equals(r.body.optString("action"))));
        // A stored copy with a positive seq shows the sent message has been given its server
        // sequence locally.
        waitFor(() -> GroupRoomStore.get(app).page(gid, 0, 50).stream()
                .anyMatch(m -> "好的，我带书".equals(m.text) && m.seq > 0), 30_000);
    }

    @Test
    public void withTheSocketRefusedMessagesGoByLongPoll() throws Exception {
        // Set before any sync starts, so the app never gets a socket and falls back to polling.
        backend.group.refuseSocket = true;
        long gid = roomWithFriend("读书会");
        GroupRoomActivity room = enterRoom("读书会");
        waitFor(() -> GroupRoomSync.STATE_POLLING.equals(GroupRoomSync.state()), 30_000);

        send(room, "有人在吗");
        // With no socket, the owner's message has to reach the server as an HTTP send action.
        waitFor(() -> backend.requests(GroupEndpoints.PATH).stream().anyMatch(r -> "send".equals(r.body.optString("action"))
                && "有人在吗".equals(r.body.optString("text"))), 30_000);
        assertTrue(serverHas(gid, "有人在吗"));
        assertTrue(asFriend("send", GroupRoomApi.obj("gid", gid, "client_msg_id", "friend-1", "text", "在的")).ok);
        waitFor(() -> findText(room, "在的") != null, 30_000);
        // Nothing went over a socket during the whole test, and the state is still polling at the
        // end.
        assertTrue(backend.group.socketFrames.isEmpty());
        assertEquals(GroupRoomSync.STATE_POLLING, GroupRoomSync.state());
    }

    @Test
    public void ownCharacterJoinsAndItsSettingsChange() throws Exception {
        CharacterStore.create(app, "阿澄", "你是阿澄，一个爱看海的画家。", null, 0L, new ArrayList<>());
        long gid = roomWithFriend("读书会");
        GroupRoomActivity room = enterRoom("读书会");
        // The invite flow picks a model from the catalog, so it waits for the catalog to load as
        // well as for the empty-room hint.
        waitFor(() -> !ModelCatalog.getAll(app).isEmpty() && findText(room, "群里还很安静") != null, 30_000);

        click(screen(room), "邀请角色");
        click(dialog(), "阿澄");
        pick("下一步");
        // Picks whichever model is listed first, by its display name.
        pick(ModelCatalog.getAll(app).get(0).displayName);
        waitFor(() -> findText(room, "你 邀请角色 阿澄 加入了群聊") != null, 30_000);
        // The toast counts the characters invited in one go, here exactly one.
        waitFor(() -> "已邀请 1 个角色".equals(ShadowToast.getTextOfLatestToast()), 30_000);

        // Its avatar beside its first answer opens its sheet and from there its settings page.
        send(room, "@阿澄 你好");
        // The reply text depends on the speaker's name and the message with the @mention stripped.
        waitFor(() -> findText(room, "小明说「你好」，我听到了。") != null, 30_000);
        ArrayList<View> avatars = new ArrayList<>();
        // Character avatars are found by a content description that contains the character's name.
        screen(room).findViewsWithText(avatars, "角色 阿澄 的头像", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        avatars.get(0).performClick();
        pick("角色设置");
        GroupCharacterSettingsActivity settings = follow(room, GroupCharacterSettingsActivity.class);
        click(screen(settings), "活跃");
        // Choosing the active frequency also gives the character a chattiness of 70, checked on
        // the next line.
        waitFor(() -> "active".equals(character(gid, "阿澄").optString("frequency")), 30_000);
        assertEquals(70, character(gid, "阿澄").optInt("chattiness"));
    }

    @Test
    public void mentionedCharacterAnswersInTheRoom() throws Exception {
        CharacterStore.CharacterSummary sea = CharacterStore.create(app, "阿澄", "画家", null, 0L, new ArrayList<>());
        long gid = roomWithFriend("读书会");
        // Adds the character straight through the API with model 1, skipping the invite sheet the
        // previous test covers.
        assertTrue(GroupRoomApi.callSync(app, "add_character", GroupRoomApi.obj("gid", gid, "character_id", sea.id,
                "model_id", 1, "snapshot", GroupCharacterInvite.snapshot(app, sea, "", ""))).ok);
        GroupRoomActivity room = enterRoom("读书会");
        waitFor(() -> character(gid, "阿澄") != null, 30_000);

        EditText input = room.findViewById(R.id.groupRoomInput);
        // Typing "@" at the start of the input opens the mention picker, which lists members and
        // characters alike.
        input.getText().insert(0, "@");
        waitFor(() -> findText(dialog(), "选择提醒的人") != null, 30_000);
        assertNotNull(findText(dialog(), "小红"));
        pick("阿澄");
        // Picking a name replaces the typed "@" with "@name " followed by a trailing space.
        assertEquals("@阿澄 ", input.getText().toString());
        input.append("明天去看海吗？");
        room.findViewById(R.id.groupRoomSendButton).performClick();

        waitFor(() -> findText(room, "小明问「明天去看海吗？」——让我想想。") != null, 30_000);
        JSONObject sent = backend.group.messages(gid).stream()
                .filter(m -> "@阿澄 明天去看海吗？".equals(m.optString("text"))).findFirst().get();
        // The mention id is the character's gc_id in the room, not its local character id.
        assertEquals(character(gid, "阿澄").optLong("gc_id"),
                sent.getJSONArray("mentions").getJSONObject(0).getLong("id"));
        assertNotNull("the answer is marked as AI", findText(room, "AI"));
    }

    @Test
    public void messageIsRepliedToThenRecalled() throws Exception {
        long gid = roomWithFriend("读书会");
        friendSays(gid, "f1", "周六几点集合？", null);
        GroupRoomActivity room = enterRoom("读书会");
        waitFor(() -> findText(room, "周六几点集合？") != null, 30_000);

        findText(room, "周六几点集合？").performLongClick();
        pick("回复");
        // Choosing reply shows a bar above the input quoting the sender and the text.
        assertEquals(View.VISIBLE, room.findViewById(R.id.groupRoomReplyBar).getVisibility());
        assertEquals("回复 小红：周六几点集合？",
                ((TextView) room.findViewById(R.id.groupRoomReplyText)).getText().toString());
        send(room, "九点");
        waitFor(() -> serverHas(gid, "九点"), 30_000);
        long asked = backend.group.messages(gid).stream().filter(m -> "周六几点集合？".equals(m.optString("text")))
                .findFirst().get().optLong("seq");
        // reply_to on the server holds the seq of the quoted message.
        assertEquals(asked, backend.group.messages(gid).stream().filter(m -> "九点".equals(m.optString("text")))
                .findFirst().get().optLong("reply_to"));
        // The reply bar closes once the reply is sent.
        assertEquals(View.GONE, room.findViewById(R.id.groupRoomReplyBar).getVisibility());

        // Waits for the local copy to carry a positive seq before the long-press, so the recall
        // acts on a message the server has numbered.
        waitFor(() -> GroupRoomStore.get(app).page(gid, 0, 50).stream().anyMatch(m -> "九点".equals(m.text) && m.seq > 0), 30_000);
        waitFor(() -> findText(room, "九点") != null, 30_000);
        findText(room, "九点").performLongClick();
        pick("撤回");
        waitFor(() -> findText(room, "你撤回了一条消息") != null, 30_000);
        assertNull(findText(room, "九点"));
        // The recalled message is found by its reply_to, which still points at the quoted seq.
        assertTrue(backend.group.messages(gid).stream().anyMatch(m -> m.optLong("reply_to") == asked
                && m.optBoolean("recalled")));
    }

    @Test
    public void unreadMessagesCountOnTheHomeAndNotify() throws Exception {
        // Notifications are checked below, so posting permission is granted first.
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long gid = roomWithFriend("读书会");
        MainActivity home = home();
        View groups = home.findViewById(R.id.homeGroupsContainer);
        // The room and its first page (created, joined) are in; what follows arrives live.
        waitFor(() -> findText(groups, "读书会") != null && GroupRoomStore.get(app).maxSeq(gid) == 2, 30_000);

        friendSays(gid, "f1", "晚上好", null);
        // Mentions the owner by user id, which makes the preview and notification carry the @
        // marker.
        friendSays(gid, "f2", "@小明 明天见", GroupRoomApi.obj("type", "user", "id", owner.id));
        ArrayList<View> rows = new ArrayList<>();
        waitFor(() -> {
            rows.clear();
            // Both messages count: the row's content description reports 2 unread.
            groups.findViewsWithText(rows, "读书会，2 条未读", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !rows.isEmpty();
        }, 30_000);
        assertNotNull(findText(groups, "[有人@我] 小红：@小明 明天见"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read; the assertions below expect it to hold the room's
        // unread count and last preview.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("读书会（2 条）", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[有人@我] 小红：@小明 明天见", shown.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the row found by its content description opens the room.
        rows.get(0).performClick();
        GroupRoomActivity room = follow(home, GroupRoomActivity.class);
        waitFor(() -> findText(room, "@小明 明天见") != null, 30_000);
        // Opening the room clears the notification and the local unread count.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(0, GroupRoomStore.get(app).room(gid).unread);
        long last = backend.group.messages(gid).get(backend.group.messages(gid).size() - 1).optLong("seq");
        // The read position reaches the server asynchronously, so the test polls until read_seq
        // equals the last message's seq.
        waitFor(() -> GroupRoomApi.callSync(app, "list", new JSONObject()).data.optJSONArray("groups")
                .optJSONObject(0).optLong("read_seq") == last, 30_000);
    }

    @Test
    public void ownerRenamesPostsANoticeAndMutesEveryone() throws Exception {
        long gid = roomWithFriend("读书会");
        GroupRoomActivity room = enterRoom("读书会");
        GroupRoomSettingsActivity settings = openSettings(room);
        // The mute row showing is the sign that the settings page has loaded the room.
        waitFor(() -> findText(settings, "全员禁言") != null, 30_000);

        click(screen(settings), "群名称");
        editAndSave("周六读书会");
        waitFor(() -> findText(settings, "周六读书会") != null, 30_000);
        click(screen(settings), "群公告");
        editAndSave("周六九点图书馆见");
        waitFor(() -> findText(settings, "周六九点图书馆见") != null, 30_000);
        JSONObject info = GroupRoomApi.callSync(app, "info", GroupRoomApi.obj("gid", gid)).data;
        assertEquals("周六读书会", info.optString("name"));
        assertEquals("周六九点图书馆见", info.optString("announcement"));

        ArrayList<View> switches = new ArrayList<>();
        screen(settings).findViewsWithText(switches, "全员禁言", View.FIND_VIEWS_WITH_TEXT);
        // The switch is taken to be the last child of the row that holds the "全员禁言" label.
        ViewGroup row = (ViewGroup) switches.get(0).getParent();
        ((CompoundButton) row.getChildAt(row.getChildCount() - 1)).setChecked(true);
        waitFor(() -> backend.group.messages(gid).stream().anyMatch(m -> m.optJSONObject("event") != null
                && "all_muted".equals(m.optJSONObject("event").optString("name"))), 30_000);
        GroupRoomApi.Result refused = asFriend("send", GroupRoomApi.obj("gid", gid, "client_msg_id", "f1", "text", "我也说一句"));
        // The refusal code for a room-wide mute is all_muted, which differs from the muted code a
        // single-member mute gives.
        assertEquals("all_muted", refused.code);

        // Finishing settings returns to the room, which by then must show the rename, notice and
        // mute events.
        settings.finish();
        waitFor(() -> findText(room, "你开启了全员禁言") != null, 30_000);
        assertEquals("周六读书会", ((TextView) room.findViewById(R.id.groupRoomName)).getText().toString());
        assertNotNull(findText(room, "你修改群名为「周六读书会」"));
        assertNotNull(findText(room, "你更新了群公告"));
    }

    @Test
    public void memberLeavesAndOwnerDissolves() throws Exception {
        long gid = roomWithFriend("读书会");
        // From here the app itself runs as the friend.
        useSession(friend);
        GroupRoomActivity friendRoom = enterRoom("读书会");
        GroupRoomSettingsActivity friendSettings = openSettings(friendRoom);
        waitFor(() -> clickable(screen(friendSettings), "退出群聊") != null, 30_000);
        click(screen(friendSettings), "退出群聊");
        // Leaving is confirmed first; a second dialog then asks whether to keep local history.
        pick("退出");
        waitFor(() -> findText(dialog(), "要保留本地聊天记录吗？") != null, 30_000);
        pick("保留");
        // Choosing to keep history finishes settings at once, with no wait.
        assertTrue(friendSettings.isFinishing());
        waitFor(() -> findText(friendRoom, "你已退出") != null, 30_000);
        assertEquals(View.GONE, friendRoom.findViewById(R.id.groupRoomComposer).getVisibility());
        // The app's session is still the friend's, so asking for the room's info now gets
        // not_member.
        assertEquals("not_member", GroupRoomApi.callSync(app, "info", GroupRoomApi.obj("gid", gid)).code);

        useSession(owner);
        MainActivity home = home();
        waitFor(() -> findText(home.findViewById(R.id.homeGroupsContainer), "读书会") != null, 30_000);
        click(home.findViewById(R.id.homeGroupsContainer), "读书会");
        GroupRoomActivity room = follow(home, GroupRoomActivity.class);
        waitFor(() -> findText(room, "小红 退出了群聊") != null, 30_000);
        GroupRoomSettingsActivity settings = openSettings(room);
        click(screen(settings), "解散群聊");
        pick("解散");
        waitFor(() -> findText(dialog(), "要保留本地聊天记录吗？") != null, 30_000);
        // Deleting local history along with the dissolve removes the room from the store at once.
        pick("一并删除");
        assertNull(GroupRoomStore.get(app).room(gid));
        assertEquals("群聊已解散", GroupRoomApi.callSync(app, "info", GroupRoomApi.obj("gid", gid)).message);
        // The home opened earlier stays alive and drops the room's row once it learns of the
        // dissolve.
        waitFor(() -> findText(home.findViewById(R.id.homeGroupsContainer), "读书会") == null, 30_000);
    }

    @Test
    public void ownerMutesAMemberFromTheMembersPage() throws Exception {
        long gid = roomWithFriend("读书会");
        GroupRoomActivity room = enterRoom("读书会");
        GroupRoomSettingsActivity settings = openSettings(room);
        waitFor(() -> clickable(screen(settings), "查看全部成员") != null, 30_000);
        click(screen(settings), "查看全部成员");
        GroupMembersActivity members = follow(settings, GroupMembersActivity.class);
        // The members page heading counts the owner and the friend.
        assertNotNull(findText(members, "成员（2）"));
        assertNotNull(findText(members, "小明（我）"));

        click(screen(members), "小红");
        pick("禁言");
        pick("1 小时");
        waitFor(() -> findText(members, "禁言中") != null, 30_000);
        // A per-member mute refuses the friend's sends with the code muted.
        assertEquals("muted", asFriend("send", GroupRoomApi.obj("gid", gid, "client_msg_id", "f1", "text", "嗯")).code);
        waitFor(() -> findText(room, "小红 被禁言 1 小时") != null, 30_000);
    }

    @Test
    public void sharedFileIsListedDownloadedAndDeletedOnTheFilesPage() throws Exception {
        long gid = roomWithFriend("读书会");
        // Uploads as the friend over a raw HTTP request, so the file message comes from the other
        // member.
        HttpURLConnection upload = (HttpURLConnection) new URL(backend.url()
                + "v1/group/media/upload?gid=" + gid + "&name=notes.txt").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Authorization", "Bearer " + friendToken);
        upload.setRequestProperty("Content-Type", "text/plain");
        upload.getOutputStream().write("第三章笔记".getBytes(StandardCharsets.UTF_8));
        String mediaId = new JSONObject(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data").getString("media_id");
        // A file message has empty text and names the uploaded media_id.
        assertTrue(asFriend("send", GroupRoomApi.obj("gid", gid, "client_msg_id", "f1", "kind", "file", "text", "",
                "media", GroupRoomApi.obj("media_id", mediaId))).ok);

        GroupRoomActivity room = enterRoom("读书会");
        waitFor(() -> findText(room, "notes.txt") != null, 30_000);
        GroupRoomSettingsActivity settings = openSettings(room);
        click(screen(settings), "群文件");
        GroupFilesActivity files = follow(settings, GroupFilesActivity.class);
        // The file is listed but has not been downloaded yet.
        assertNotNull(findText(files, "点击下载"));
        click(screen(files), "notes.txt");
        waitFor(() -> findText(files, "已下载") != null, 30_000);
        // The download path is read from the stored file message, which records where the bytes
        // were saved.
        File saved = new File(GroupRoomStore.get(app).page(gid, 0, 50).stream()
                .filter(m -> "file".equals(m.kind)).findFirst().get().localPath);
        assertEquals("第三章笔记", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // Long-pressing the row and choosing delete removes the local copy only: the row goes back
        // to offering a download and the file is gone.
        clickable(screen(files), "notes.txt").performLongClick();
        pick("删除");
        assertNotNull(findText(files, "点击下载"));
        assertFalse(saved.exists());
    }

    @Test
    public void memberMessageIsReported() throws Exception {
        long gid = roomWithFriend("读书会");
        friendSays(gid, "f1", "加我微信领红包", null);
        GroupRoomActivity room = enterRoom("读书会");
        waitFor(() -> findText(room, "加我微信领红包") != null, 30_000);

        findText(room, "加我微信领红包").performLongClick();
        pick("举报这条消息");
        pick("广告骚扰");
        waitFor(() -> !backend.group.reports.isEmpty(), 30_000);
        JSONObject report = backend.group.reports.get(0);
        // The chosen reason is sent as the code ads and paired with the reported message's seq.
        assertEquals("ads", report.optString("reason"));
        assertEquals(backend.group.messages(gid).stream().filter(m -> "加我微信领红包".equals(m.optString("text")))
                .findFirst().get().optLong("seq"), report.optLong("seq"));
        waitFor(() -> "举报已提交，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()), 30_000);
    }

    @Test
    public void supportGroupOpensFromTheHome() throws Exception {
        MainActivity home = home();
        // The support button needs its own flag besides group chat.
        waitFor(() -> FeatureFlags.supportChat(app), 30_000);
        home.findViewById(R.id.homeSupportButton).performClick();
        // peek leaves the intent queued, so follow can still take it afterwards.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 30_000);
        GroupRoomActivity room = follow(home, GroupRoomActivity.class);
        waitFor(() -> "官方客服群".equals(((TextView) room.findViewById(R.id.groupRoomName)).getText().toString()), 30_000);
        // The support room is the only room on the server, so its id is found this way.
        long gid = onlyRoom();
        send(room, "怎么开通套餐？");
        waitFor(() -> serverHas(gid, "怎么开通套餐？"), 30_000);
    }

    /** The owner's character 阿澄 (model 1) in 读书会 with 小红, and the owner in the room over the socket. */
    private GroupRoomActivity roomWithOwnCharacter(CharacterStore.CharacterSummary sea) throws Exception {
        long gid = roomWithFriend("读书会");
        assertTrue(GroupRoomApi.callSync(app, "add_character", GroupRoomApi.obj("gid", gid, "character_id", sea.id,
                "model_id", 1, "snapshot", GroupCharacterInvite.snapshot(app, sea, "", ""))).ok);
        GroupRoomActivity room = enterRoom("读书会");
        // Returns only once the character is in the stored room info and the socket is online.
        waitFor(() -> character(gid, "阿澄") != null && GroupRoomSync.STATE_ONLINE.equals(GroupRoomSync.state()), 30_000);
        return room;
    }

    @Test
    public void dueWakeupWritesInThePrivateChatAndIsAcked() throws Exception {
        CharacterStore.CharacterSummary sea = CharacterStore.create(app, "阿澄", "画家", null, 1, new ArrayList<>());
        GroupRoomActivity room = roomWithOwnCharacter(sea);
        send(room, "@阿澄 明天提醒我带书");
        waitFor(() -> findText(room, "小明说「明天提醒我带书」，我听到了。") != null, 30_000);

        // Makes exactly one pending wakeup due, the one the @ message above left.
        assertEquals(1, backend.group.makeWakeupsDue());
        // The app must answer the server's command with a cmd_ack frame whose result is done.
        waitFor(() -> backend.group.socketFrames.stream().anyMatch(f -> "cmd_ack".equals(f.optString("type"))), 30_000);
        assertTrue(backend.group.socketFrames.stream().anyMatch(f -> "cmd_ack".equals(f.optString("type"))
                && "done".equals(f.optString("result"))));
        // Opens the character's private chat, where the wakeup has to have written its message.
        ConversationActivity chat = open(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("character_id", sea.id));
        waitFor(() -> findText(chat, "阿澄：刚刚在群「读书会」里答应的提醒到点了") != null, 30_000);
    }

    @Test
    public void drawingAskedForInTheRoomArrivesAsAPicture() throws Exception {
        CharacterStore.CharacterSummary sea = CharacterStore.create(app, "阿澄", "画家", null, 1, new ArrayList<>());
        GroupRoomActivity room = roomWithOwnCharacter(sea);
        send(room, "@阿澄 帮我画一只橘猫");

        ArrayList<View> pictures = new ArrayList<>();
        waitFor(() -> {
            pictures.clear();
            screen(room).findViewsWithText(pictures, "[图片]", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !pictures.isEmpty() && ((ImageView) pictures.get(0)).getDrawable() != null;
        }, 60_000);
        // The picture must not be shown as expired.
        assertNull(findText(room, "这张图已经过期了"));
    }

    @Test
    public void heldTalkSendsAVoiceMessage() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        long gid = roomWithFriend("读书会");
        GroupRoomActivity room = enterRoom("读书会");
        // Switches the composer to voice mode, which shows the hold-to-talk view.
        room.findViewById(R.id.groupRoomVoiceButton).performClick();
        View talk = room.findViewById(R.id.groupRoomHoldToTalk);
        long down = SystemClock.uptimeMillis();
        // Pressing down starts a recording into a cache file whose name begins with voice_,
        // exactly one of which must exist.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The microphone fills the recording for 1.1 s; the finger lifts where it went down (send).
        File[] recorded = app.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_"));
        assertEquals(1, recorded.length);
        Files.write(recorded[0].toPath(), new byte[6000]);
        // Holds for 1.1 s so the recording lasts past the one-second duration checked below.
        Thread.sleep(1100);
        // Lifting at the same point (5, 5) where the finger went down sends the recording rather
        // than cancelling it.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        ArrayList<View> bubbles = new ArrayList<>();
        waitFor(() -> {
            bubbles.clear();
            screen(room).findViewsWithText(bubbles, "[语音]", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !bubbles.isEmpty() && GroupRoomStore.get(app).page(gid, 0, 50).stream()
                    .anyMatch(m -> "voice".equals(m.kind) && m.seq > 0);
        }, 30_000);
        JSONObject voice = backend.group.messages(gid).get(backend.group.messages(gid).size() - 1);
        assertEquals("voice", voice.optString("kind"));
        assertTrue(voice.getJSONObject("media").optLong("duration_ms") >= 1000);
        // No speech-to-text request is made for a group voice message.
        assertTrue(backend.requests("speech_to_text.php").isEmpty());
    }

    @Test
    public void ownerRecallsAMembersMessage() throws Exception {
        long gid = roomWithFriend("读书会");
        friendSays(gid, "f1", "加我微信领红包", null);
        GroupRoomActivity room = enterRoom("读书会");
        waitFor(() -> findText(room, "加我微信领红包") != null, 30_000);

        findText(room, "加我微信领红包").performLongClick();
        pick("撤回");
        waitFor(() -> findText(room, "你撤回了一条消息") != null, 30_000);
        assertNull(findText(room, "加我微信领红包"));
        // Found by its client_msg_id, since after the recall the text is no longer what identifies
        // it.
        assertTrue(backend.group.messages(gid).stream().anyMatch(m -> "f1".equals(m.optString("client_msg_id"))
                && m.optBoolean("recalled")));
    }

    @Test
    public void headerCountsPeopleOnlineBesideMembers() throws Exception {
        GroupRoomActivity room = roomWithOwnCharacter(CharacterStore.create(app, "阿澄", "画家", null, 1, new ArrayList<>()));
        // Waits until the subtitle shows an online count before comparing the whole text.
        waitFor(() -> subtitle(room).endsWith("人在线"), 30_000);
        assertEquals("2 名成员 · 2 人在线", subtitle(room));
    }

    @Test
    public void groupLedgerListsTheChargedReplies() throws Exception {
        GroupRoomActivity room = roomWithOwnCharacter(CharacterStore.create(app, "阿澄", "画家", null, 1, new ArrayList<>()));
        send(room, "@阿澄 你好");
        waitFor(() -> findText(room, "小明说「你好」，我听到了。") != null, 30_000);

        GroupRoomSettingsActivity settings = openSettings(room);
        // Settings show today's spend once the charged reply has been counted.
        waitFor(() -> findText(settings, "0.2 猫粮") != null, 30_000);
        click(screen(settings), "今日已花");
        BillingLedgerActivity ledger = follow(settings, BillingLedgerActivity.class);
        waitFor(() -> {
            // Each check advances the main looper by 600 ms so that delayed posts on the ledger
            // screen get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return findText(ledger, "-0.2 猫粮") != null;
        }, 30_000);
        assertNotNull(findText(ledger, "阿澄"));
    }

    @Test
    public void redeliveredPrivateMessageWritesTheSegmentsLeftOutBefore() throws Exception {
        CharacterStore.CharacterSummary sea = CharacterStore.create(app, "阿澄", "画家", null, 1, new ArrayList<>());
        // The first delivery stopped after its first segment, so the payload was not acknowledged.
        ChatStore.appendMessage(app, sea.id, new ChatStore.Message("gdm-d1-0", "text", "incoming", "在吗",
                System.currentTimeMillis(), false));
        List<String> acked = Collections.synchronizedList(new ArrayList<>());
        // The same delivery arrives again with both segments; acked collects the ack, which only
        // comes once receiving is complete.
        GroupDmInbox.receive(app, GroupRoomApi.obj("id", "d1", "character_id", sea.id,
                "segments", new JSONArray().put("在吗").put("画好了")), acked::add);
        waitFor(() -> !acked.isEmpty(), 30_000);
        // Only the segment left out before should be written, under index 1.
        ChatStore.Message second = ChatStore.findMessage(app, sea.id, "gdm-d1-1");
        assertNotNull(second);
        assertEquals("画好了", second.content);
    }
}
