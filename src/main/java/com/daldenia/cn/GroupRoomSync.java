/*
 * Keeps one group-chat connection per process and feeds every server event into the local room
 * store and the UI listeners. Public entry points hand work to two single-thread executors:
 * connection fields such as the socket, poll client, retry futures and in-flight set are changed
 * from tasks on EXEC, while IO runs blocking HTTP calls one at a time. A WebSocket is tried first,
 * and two failed handshakes in a row switch to HTTP long polling. Long polling keeps probing the
 * WebSocket and is stopped once a welcome frame arrives. Frames from either transport go through
 * handleFrame, which updates the store and posts listener callbacks to the main thread. Pending
 * messages stay in the store's outbox and are sent by flushOutbox on welcome, ACK/NACK, poll
 * batches and retry timers.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊运行中心，持有所有连接状态：
 * WebSocket、降级长轮询、重连、待发队列驱动、已读、在线态、输入中。UI 通过监听器
 * 拿事件。
 *
 * <ul>
 *   <li>网络恢复时立即重连，不等退避到期。</li>
 *   <li>待发消息持久在本地 outbox，由连接就绪 / ACK / NACK 驱动派发。</li>
 *   <li>WebSocket 和长轮询共用同一套帧处理（含 gap 与 truncated 重拉）。</li>
 * </ul>
 */
final class GroupRoomSync {
    /**
     * Published through setState. STATE_POLLING also covers a WebSocket attempt made while in poll
     * mode, because connectSocket picks it whenever pollMode is set.
     */
    static final String STATE_OFF = "off";
    static final String STATE_CONNECTING = "connecting";
    static final String STATE_ONLINE = "online";
    static final String STATE_POLLING = "polling";

    /**
     * Channel name that step passes to NetworkMonitor for every diagnostic line this class writes.
     */
    private static final String MONITOR = "群聊";
    /**
     * Largest seq distance that catchUpRooms fills page by page. With a local max of 500 and a
     * server last_seq of 1400 the gap is 900, so it is filled. A last_seq of 1600 gives 1100, and
     * only the newest page is fetched.
     */
    private static final long ENTER_CATCH_UP_MAX = 1000;
    /**
     * Wait after the entry list sync before HTTP catch-up starts. A WebSocket that connects within
     * this window catches up through its hello cursors instead.
     */
    private static final long ENTER_CATCH_UP_DELAY_MS = 3000;
    /**
     * Grace period that onAppBackground waits before stopAll, so switching briefly between apps
     * keeps the connection.
     */
    private static final long BACKGROUND_GRACE_MS = 60 * 1000;
    /**
     * While long polling, the gap between WebSocket probes. It is re-armed each time a probe made
     * in poll mode closes.
     */
    private static final long WS_RETRY_WHILE_POLLING_MS = 5 * 60 * 1000;

    /**
     * Serializes connection-state changes, frame handling and timers on one thread. The thread is
     * a daemon, so it does not keep the process alive.
     */
    private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "group-sync");
        t.setDaemon(true);
        return t;
    });
    /**
     * Blocking HTTP calls run here, so a slow request never delays frame handling on EXEC. With a
     * single thread, queued requests run strictly one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "group-io");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listener loops posted to the main thread are not disturbed by add or
     * remove calls from other threads.
     */
    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    private static final Random RANDOM = new Random();

    /**
     * Application context, shared across threads. It stays null until start, onAppForeground,
     * onAppBackground, sendText or markRead sets it. ensureRunning and flushOutbox do nothing
     * while it is null.
     */
    private static volatile Context app;
    /**
     * Written only by setState and volatile, so state() can be read from any thread.
     */
    private static volatile String state = STATE_OFF;
    private static volatile long viewingGid;
    /**
     * User id from the welcome frame. 0 means not yet known, and myUid(Context) then falls back to
     * the stored session id.
     */
    private static volatile long myUid;
    /**
     * elapsedRealtime stamps for the enter-sync and pending-DM throttles. 0 means the call has not
     * run yet.
     */
    private static volatile long lastEnterSync;
    private static volatile long lastDmFetch;

    /**
     * Current WebSocket. Callbacks compare their socket with this field, and events from a
     * replaced connection are dropped.
     */
    private static GroupSocket socket;
    /**
     * Set only by a welcome frame, not by the socket opening. It is volatile because syncOnEnter
     * and catchUpRooms read it off EXEC.
     */
    private static volatile boolean socketReady;
    /**
     * Set after two consecutive handshake failures. Cleared by onWelcome and by stopAll.
     */
    private static boolean pollMode;
    private static GroupPollClient poll;
    /**
     * Whether a connection should be kept up. Reconnect timers, WebSocket probes and flushOutbox
     * check it, so stopAll clearing it halts them all.
     */
    private static boolean wanted;
    /**
     * Index passed to GroupRoomLinks.backoffMs. It is reset by welcome, network return, stopAll
     * and any bye reason that is not terminal.
     */
    private static int attempt;
    /**
     * Consecutive closes that happened before the socket opened. Only onWelcome and stopAll reset
     * it.
     */
    private static int handshakeFailures;
    /**
     * Pending reconnect timer. A non-null value also makes ensureRunning return early, so a
     * waiting reconnect is not raced by a second connection.
     */
    private static ScheduledFuture<?> reconnect;
    private static ScheduledFuture<?> wsRetry;
    private static ScheduledFuture<?> outboxRetry;
    private static ScheduledFuture<?> backgroundStop;
    /**
     * Armed by startPoll. The first event batch from the poll client then brings the next
     * WebSocket probe forward to 3 s.
     */
    private static boolean quickProbePending;
    private static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Key is the gid as a string, value is the last seq for long polling. Guarded by its own
     * monitor because the poll client reads it through its Listener as well as from EXEC.
     */
    private static final Map<String, Long> POLL_CURSORS = new HashMap<>();
    /**
     * client_msg_ids that were sent but have no ACK/NACK yet, so flushOutbox does not send them
     * twice. It is cleared on disconnect and on welcome, so unacknowledged messages are resent
     * with the same id.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    /**
     * Time each message was first queued or sent, used only for the ACK latency line.
     */
    private static final Map<String, Long> SENT_AT = new HashMap<>();
    /**
     * Last typing send per gid, used for the 3 s throttle in typing.
     */
    private static final Map<Long, Long> TYPING_SENT = new HashMap<>();

    /**
     * Callbacks are delivered on the main thread through MAIN. Default bodies let a UI override
     * only the events it needs.
     */
    interface Listener {
        default void onConnectionChanged(String state) {}
        default void onRoomsChanged() {}
        default void onMessages(long gid) {}
        default void onNotice(long gid, String text) {}
        default void onTyping(long gid, JSONObject event) {}
        default void onRoomGone(long gid, String reason) {}
        /** 在线态刷新。 */
        default void onPresence(long gid, JSONObject presence) {}
    }

    private GroupRoomSync() {}

    /**
     * ensureRunning checks this on every run and tears the connection down without a bye frame
     * when it turns false.
     */
    static boolean enabled(Context context) {
        return AuthSession.isSignedIn(context) && FeatureFlags.groupChat(context);
    }

    static String state() {
        return state;
    }

    static void addListener(Listener listener) {
        LISTENERS.add(listener);
    }

    static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void setViewing(long gid) {
        viewingGid = gid;
    }

    static long viewing() {
        return viewingGid;
    }

    static long myUid(Context context) {
        long uid = myUid;
        // Prefers the id the server sent in welcome and falls back to the session's stored id
        // before the first welcome.
        return uid > 0 ? uid : AuthSession.getUserId(context);
    }

    /**
     * App 启动：ensureRunning、注册推送、拉待投递私信、进入同步。
     */
    static void start(Context context) {
        // The application context is stored rather than the caller's, because the static field
        // outlives any Activity.
        app = context.getApplicationContext();
        DecorStore.addListener(FRAME_LISTENER);
        // ensureRunning runs on EXEC and does nothing more once a socket, poll client or pending
        // reconnect exists, so repeated start calls do not open extra connections.
        EXEC.execute(GroupRoomSync::ensureRunning);
        GroupPush.register(app);
        // 待投递私信走 API，不靠群 WebSocket
        fetchPendingDms();
        syncOnEnter(app);
    }

    /**
     * App 切回前台：取消后台断开计时 → ensureRunning（连接活着就什么都不做）→ 进入同步。
     */
    static void onAppForeground(Context context) {
        // The background timer is cancelled inside the same EXEC task, before ensureRunning. A
        // pending 60 s stop therefore cannot fire after the app has come back.
        app = context.getApplicationContext();
        EXEC.execute(() -> {
            cancel(backgroundStop);
            backgroundStop = null;
            ensureRunning();
        });
        fetchPendingDms();
        syncOnEnter(app);
    }

    /**
     * 进入 App 同步：WebSocket 未就绪时拉一次 list 拿最新房间状态。
     * 节流 20s：一次会话切来切去不反复打后端。
     */
    static void syncOnEnter(Context context) {
        Context appContext = context.getApplicationContext();
        // A ready socket already delivered the room list in its welcome frame, so the HTTP list is
        // skipped.
        if (!enabled(appContext) || socketReady) return;
        long now = SystemClock.elapsedRealtime();
        // The stamp is set before the request is made, so a failed request also blocks retries for
        // 20 s. For example, calls at 10 s and 25 s mean the second is skipped, while a call at 31
        // s runs.
        if (lastEnterSync > 0 && now - lastEnterSync < 20_000) return;
        lastEnterSync = now;
        IO.execute(() -> {
            GroupRoomApi.Result result = GroupRoomApi.callSync(appContext, "list", new JSONObject());
            if (!result.ok || result.data == null) return;
            JSONArray groups = result.data.optJSONArray("groups");
            JSONArray list = groups == null ? new JSONArray() : groups;
            // Passes the server's background check interval, or -1 when the field is missing, on
            // to the job scheduler.
            GroupCheckJobService.schedule(appContext, result.data.optInt("bg_check_minutes", -1));
            // Goes back to EXEC because handleRoomList reads and writes state owned by that
            // thread.
            EXEC.execute(() -> {
                step("进入 App：同步群列表（" + list.length() + " 个群）");
                handleRoomList(list);
                // 再给 3 秒窗口：这期间连上了就由连接的补拉收尾
                EXEC.schedule(() -> {
                    // socketReady is checked again when the window ends. If a welcome arrived
                    // within the 3 s, catch-up is left to the server's replay from the hello
                    // cursors.
                    if (socketReady) return;
                    IO.execute(() -> catchUpRooms(appContext, list));
                }, ENTER_CATCH_UP_DELAY_MS, TimeUnit.MILLISECONDS);
            });
        });
    }

    /**
     * 进入 App 后仍没连上时，补拉各房间缺的最新消息。
     * gap <= 1000 条就顺着 before_seq 分页补齐；大 gap 只拉最新一页。
     */
    private static void catchUpRooms(Context context, JSONArray rooms) {
        GroupRoomStore store = GroupRoomStore.get(context);
        int filled = 0;
        // The loop also stops part way through as soon as the WebSocket becomes ready.
        for (int i = 0; i < rooms.length() && !socketReady; i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room == null || "banned".equals(room.optString("status"))) continue;
            long gid = room.optLong("gid");
            long lastSeq = room.optLong("last_seq");
            long localMax = store.maxSeq(gid);
            // Rooms with no local messages (localMax 0) are skipped here; handleRoomList already
            // fetches their first page. Rooms where the server is not ahead are skipped too.
            if (gid <= 0 || localMax <= 0 || lastSeq <= localMax) continue;
            if (lastSeq - localMax <= ENTER_CATCH_UP_MAX) {
                // Passing lastSeq + 1 as the open right edge includes lastSeq itself. With
                // localMax 40 and lastSeq 45, seqs 41 to 45 are requested.
                fillHole(context, gid, localMax, lastSeq + 1);
            } else if (fetchHistory(context, gid, 0, 100) > 0) {
                notifyMessages(gid);
            }
            // Counts rooms that were attempted, whether or not the fetch stored anything.
            filled++;
        }
        if (filled > 0) {
            step("进入 App：补拉了 " + filled + " 个群的消息");
            notifyRooms();
        }
    }

    /** 拉待投递私信（30s 节流：回前台不反复打后端）。 */
    private static void fetchPendingDms() {
        Context appContext = app;
        // Needs app to be set already. start and onAppForeground assign it before calling this.
        if (appContext == null || !enabled(appContext)) return;
        long now = SystemClock.elapsedRealtime();
        // A 30 s throttle on elapsedRealtime, stamped before the IO task runs, just like
        // syncOnEnter.
        if (lastDmFetch > 0 && now - lastDmFetch < 30_000) return;
        lastDmFetch = now;
        IO.execute(() -> GroupDmInbox.fetchPending(appContext));
    }

    /** App 切后台：给 60 秒缓冲（用户常在两个 App 间切换）。 */
    static void onAppBackground(Context context) {
        app = context.getApplicationContext();
        EXEC.execute(() -> {
            // Each backgrounding replaces the previous timer, so the 60 s always count from the
            // latest one.
            cancel(backgroundStop);
            backgroundStop = EXEC.schedule(() -> {
                backgroundStop = null;
                // When the timer fires, the app must still be in the background and the keep-alive
                // service must not need to run. Only then does stopAll send a bye frame and close.
                if (!DaldeniaApplication.isAppInForeground()
                        && !KeepAliveService.shouldRun(app)) {
                    step("App 在后台超过 60 秒，断开");
                    stopAll(true);
                }
            }, BACKGROUND_GRACE_MS, TimeUnit.MILLISECONDS);
        });
    }

    /** 登出/换号：清空会话相关状态。 */
    static void signOut() {
        // Push sign-out and job cancellation run on the calling thread. The connection teardown is
        // queued on EXEC.
        GroupPush.signOut();
        // 兜底巡检 job 一并取消
        Context appContext = app;
        if (appContext != null) GroupCheckJobService.cancel(appContext);
        EXEC.execute(() -> {
            stopAll(true);
            // Cleared so the next account falls back to its own session id until its welcome
            // arrives.
            myUid = 0;
            // Cleared so the next account's long polling starts from its own store cursors and not
            // from the previous account's values.
            synchronized (POLL_CURSORS) { POLL_CURSORS.clear(); }
            // Unregistered after stopAll, so a network-return callback cannot reconnect the
            // signed-out session. The next ensureRunning registers a new one.
            unregisterNetworkCallback();
        });
    }

    // ---------------- 发送路径 ----------------

    /** 先写本地待发，再交给待发队列派发。 */
    static GroupRoomStore.Msg sendText(Context context, long gid, String text, JSONArray mentions, long replyTo) {
        Context appContext = context.getApplicationContext();
        app = appContext;
        // A random UUID without dashes (32 hex characters) is the key that ACK, NACK, IN_FLIGHT
        // and SENT_AT use to match this message.
        String clientMsgId = UUID.randomUUID().toString().replace("-", "");
        // The message is written to the outbox before any network work, so it survives a failed
        // send and shows up at once as a pending bubble.
        GroupRoomStore.Msg pending = GroupRoomStore.get(appContext)
                .addPending(gid, clientMsgId, text, mentions, replyTo,
                        myUid(appContext), AuthSession.getUsername(appContext));
        EXEC.execute(() -> {
            // Stamped here so the ACK latency includes queue time. flushOutbox keeps an existing
            // stamp rather than overwriting it.
            SENT_AT.put(clientMsgId, SystemClock.elapsedRealtime());
            flushOutbox();
            // 没在运行就拉起连接
            if (!wanted) ensureRunning();
        });
        return pending;
    }

    /** 失败气泡点"重试"：媒体没上传成功的重新上传，否则重新派发。 */
    static void retry(Context context, long localId) {
        GroupRoomStore store = GroupRoomStore.get(context);
        // resend returning false stops the retry. Otherwise the message goes back to upload if its
        // media never reached the server, and to the outbox flush if it did.
        if (!store.resend(localId)) return;
        GroupRoomStore.Msg msg = store.byId(localId);
        if (msg != null && store.needsUpload(msg.clientMsgId)) {
            GroupRoomMedia.reupload(context, localId);
        } else {
            EXEC.execute(GroupRoomSync::flushOutbox);
        }
    }

    /** 把待发消息推出去。 */
    static void flush() {
        EXEC.execute(GroupRoomSync::flushOutbox);
    }

    /** 本地改动后通知 UI（不产生 msg 帧的改动）。 */
    static void notifyLocal(long gid) {
        notifyMessages(gid);
        notifyRooms();
    }

    /**
     * 写本地已读（未读归零）并上报已读。
     */
    static void markRead(Context context, long gid, long seq) {
        // Zero or negative ids and seqs are ignored, because the store and the server both need a
        // real position.
        if (gid <= 0 || seq <= 0) return;
        Context appContext = context.getApplicationContext();
        app = appContext;
        // setRead returns true only when the local state changed, so the room list refreshes only
        // then. The server is told either way.
        if (GroupRoomStore.get(appContext).setRead(gid, seq, myUid(appContext))) {
            notifyRooms();
        }
        sendRead(appContext, gid, seq);
    }

    private static void sendRead(Context context, long gid, long seq) {
        EXEC.execute(() -> {
            JSONObject frame = GroupRoomApi.obj("type", "read", "gid", gid, "seq", seq);
            // The WebSocket is preferred, and its read_ack frame arrives later through
            // handleFrame. HTTP is used when the socket is not ready or send returns false.
            if (socketReady && socket != null && socket.send(frame)) return;
            IO.execute(() -> {
                GroupRoomApi.Result result = GroupRoomApi.callSync(context, "read",
                        GroupRoomApi.obj("gid", gid, "seq", seq));
                if (result.ok && result.data != null) {
                    // The HTTP reply's read_seq is applied on EXEC, the same way as a read_ack
                    // frame.
                    EXEC.execute(() -> onServerRead(gid, result.data.optLong("read_seq"), false));
                }
            });
        });
    }

    /** 服务端确认（read_ack）或其他设备同步（read_update）：写本地已读。 */
    private static void onServerRead(long gid, long readSeq, boolean fromOtherDevice) {
        if (gid <= 0 || readSeq <= 0) return;
        Context appContext = app;
        GroupRoomStore store = GroupRoomStore.get(appContext);
        // A read_update from another device clears this room's notifications and refreshes the
        // list even when setRead reports no change, because the notification may still be showing
        // here.
        if (store.setRead(gid, readSeq, myUid(appContext)) || fromOtherDevice) {
            if (fromOtherDevice) GroupRoomNotifier.clear(appContext, gid);
            notifyRooms();
        }
    }

    // ---------------- 在线态 / 输入中 ----------------

    /** 最近在线态快照（来自 presence 推送 / info / presence 接口）。 */
    private static final Map<Long, JSONObject> PRESENCE = new ConcurrentHashMap<>();

    static JSONObject presence(long gid) {
        JSONObject p = PRESENCE.get(gid);
        // 只信最近 3 分钟内的快照
        if (p != null && System.currentTimeMillis() - p.optLong("received_at") > 180_000) return null;
        return p;
    }

    /** 主动拉一次在线态。 */
    static void refreshPresence(Context context, long gid) {
        Context appContext = context.getApplicationContext();
        // Runs on IO, so onPresence is called off EXEC here. That works because PRESENCE is a
        // ConcurrentHashMap and the listener call is posted to MAIN.
        IO.execute(() -> {
            GroupRoomApi.Result result = GroupRoomApi.callSync(appContext, "presence",
                    GroupRoomApi.obj("gid", gid));
            if (result.ok && result.data != null) onPresence(gid, result.data);
        });
    }

    /** 在线态处理口：快照必须有 online_total；version 更小的不接受。 */
    private static void onPresence(long gid, JSONObject presence) {
        // A snapshot with no online_total counts as not being presence data and is dropped.
        if (gid <= 0 || !presence.has("online_total")) return;
        JSONObject old = PRESENCE.get(gid);
        // Only a strictly older version is rejected. If version 7 is stored, an incoming 7
        // replaces it and a 6 is dropped. A missing version reads as 0.
        if (old != null && old.optLong("presence_version") > presence.optLong("presence_version")) {
            return; // 过期快照不覆盖新的
        }
        // Copies only the counts and version, and adds received_at for the 3-minute freshness
        // check in presence().
        JSONObject snapshot = GroupRoomApi.obj(
                "gid", gid,
                "online_total", presence.optInt("online_total"),
                "online_humans", presence.optInt("online_humans"),
                "online_characters", presence.optInt("online_characters"),
                "presence_version", presence.optLong("presence_version"),
                "received_at", System.currentTimeMillis());
        PRESENCE.put(gid, snapshot);
        MAIN.post(() -> {
            for (Listener l : LISTENERS) l.onPresence(gid, snapshot);
        });
    }

    /** 输入中发送：3 秒一发节流。 */
    static void typing(long gid) {
        EXEC.execute(() -> {
            long now = SystemClock.elapsedRealtime();
            Long last = TYPING_SENT.get(gid);
            // The stamp is recorded before the readiness check. A call made while offline
            // therefore sends nothing and still suppresses sends for the next 3 s. There is no
            // HTTP fallback for typing.
            if (last != null && now - last < 3000) return;
            TYPING_SENT.put(gid, now);
            if (socketReady && socket != null) {
                socket.send(GroupRoomApi.obj("type", "typing", "gid", gid, "state", "writing"));
            }
        });
    }

    // ---------------- 房间 / 历史 ----------------

    static void refreshInfo(Context context, long gid) {
        Context appContext = context.getApplicationContext();
        IO.execute(() -> refreshInfoNow(appContext, gid));
    }

    /**
     * done runs on the main thread with the number of new messages: 0 when the page held nothing
     * new and -1 when the request failed.
     */
    static void loadOlder(Context context, long gid, long beforeSeq, IntConsumer done) {
        Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            int added = fetchHistory(appContext, gid, beforeSeq, 50);
            if (added > 0) notifyMessages(gid);
            MAIN.post(() -> done.accept(added));
        });
    }

    /** 新房间（创建/被加入）：存资料 + 通知列表 + 拉起运行中心。 */
    static void roomAdded(Context context, JSONObject info) {
        Context appContext = context.getApplicationContext();
        // 标记电池优化提示待办
        BatteryHint.markPending(appContext);
        GroupRoomStore.get(appContext).saveInfo(info, true);
        notifyRooms();
        // Runs the whole startup path again. Its DM fetch and entry sync are still throttled.
        start(appContext);
    }

    // ---------------- 运行中心 ----------------

    private static void ensureRunning() {
        Context context = app;
        if (context == null) return;
        // When the feature is off or the user is signed out, any connection is dropped without a
        // bye frame. The log line appears only if a connection had been wanted.
        if (!enabled(context)) {
            if (wanted) step("群聊未开放，断开");
            stopAll(false);
            return;
        }
        wanted = true;
        // Registers at most once. Once wanted is set, the callback can reconnect even while a
        // backoff timer is pending.
        registerNetworkCallback(context);
        // An existing socket, poll client or pending reconnect means the connection is already
        // being handled, so repeated calls never start a second one.
        if (socket != null || poll != null || reconnect != null) return;
        if (pollMode) { startPoll(); return; }
        connectSocket();
    }

    private static void connectSocket() {
        if (socket != null || !wanted) return;
        setState(pollMode ? STATE_POLLING : STATE_CONNECTING);
        step(pollMode ? "长轮询中，试一次 WebSocket" : "连接 WebSocket");
        // The URL swaps a leading "http" for "ws", so https becomes wss. Opened and frame
        // callbacks move to EXEC and are ignored unless the socket is still current. Close is
        // forwarded as is and filtered in onSocketClosed.
        GroupSocket next = new GroupSocket(ApiEnvironment.baseUrl().replaceFirst("^http", "ws") + "v1/group/ws", new GroupSocket.Listener() {
            @Override public void opened(GroupSocket s) {
                EXEC.execute(() -> {
                    if (s == socket) sendHello(s);
                });
            }
            @Override public void frame(GroupSocket s, JSONObject f) {
                EXEC.execute(() -> {
                    if (s == socket) handleFrame(f);
                });
            }
            @Override public void closed(GroupSocket s, Exception e, boolean opened) {
                EXEC.execute(() -> onSocketClosed(s, e, opened));
            }
        });
        // Assigned before start(), so the first callbacks already find this socket current.
        socket = next;
        // socketReady stays false until a welcome frame arrives, even after the socket has opened.
        socketReady = false;
        next.start();
    }

    private static void sendHello(GroupSocket s) {
        Context appContext = app;
        // 每个群本地最后的 seq：服务端据此补发
        JSONObject cursors = new JSONObject();
        try {
            Map<Long, Long> map = GroupRoomStore.get(appContext).cursors();
            for (Map.Entry<Long, Long> e : map.entrySet()) {
                cursors.put(String.valueOf(e.getKey()), e.getValue());
            }
        } catch (JSONException ignored) {
        }
        JSONObject hello = GroupRoomApi.obj(
                "type", "hello", "protocol", 1,
                "session_token", AuthSession.getSessionToken(appContext),
                "device_id", GroupRoomApi.deviceId(appContext),
                "app_version", AppUpdateApi.installedVersionName(appContext),
                "tz_offset_min", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000,
                "cursors", cursors,
                "push", GroupRoomApi.obj("vendor", "", "token", ""));
        // If hello cannot be queued, the socket is closed, and onSocketClosed then takes the retry
        // path.
        if (!s.send(hello)) s.close();
    }

    private static void onSocketClosed(GroupSocket closed, Exception e, boolean handshakeDone) {
        // A close from a socket that has already been replaced or stopped must not clear the
        // current one.
        if (closed != socket) return; // 已被替换的旧连接
        boolean wasReady = socketReady;
        socket = null;
        socketReady = false;
        // With the connection gone no ACK can arrive, so in-flight marks are cleared and the next
        // flush sends those messages again.
        IN_FLIGHT.clear(); // 连接断了，在途标记一律解除
        if (!wanted) {
            setState(STATE_OFF);
            return;
        }
        // In poll mode a failed probe only re-arms the 5-minute probe and leaves polling running.
        if (pollMode) {
            step("WebSocket 仍不可用，继续长轮询" + reason(e));
            scheduleWsRetry();
            return;
        }
        if (!handshakeDone) {
            handshakeFailures++;
            step("WebSocket 握手失败（第 " + handshakeFailures + " 次）" + reason(e));
            // The second consecutive close before open switches to polling. The first failure
            // falls through to the normal reconnect. A socket that did open does not reset the
            // count, only a welcome does.
            if (handshakeFailures >= 2) {
                pollMode = true;
                step("握手连续失败 2 次，改用长轮询");
                startPoll();
                scheduleWsRetry();
                return;
            }
        } else {
            // Logs a disconnect only for sockets that reached welcome. Early closes after open
            // still reconnect quietly.
            if (wasReady) step("连接断开" + reason(e));
        }
        scheduleReconnect();
    }

    private static void scheduleReconnect() {
        cancel(reconnect);
        // The current attempt picks the delay and is then incremented for the next failure, and
        // the random value is passed along.
        long delay = GroupRoomLinks.backoffMs(attempt++, RANDOM.nextDouble());
        setState(STATE_CONNECTING);
        reconnect = EXEC.schedule(() -> {
            reconnect = null;
            // Conditions are checked again when the timer fires, because stopAll, a welcome or a
            // switch to polling may have happened in the meantime.
            if (wanted && socket == null && !pollMode) connectSocket();
        }, delay, TimeUnit.MILLISECONDS);
    }

    private static void scheduleWsRetry() {
        cancel(wsRetry);
        wsRetry = EXEC.schedule(() -> {
            wsRetry = null;
            // Runs only if still polling with no socket. A welcome in the meantime clears pollMode
            // and cancels this timer.
            if (wanted && pollMode && socket == null) connectSocket();
        }, WS_RETRY_WHILE_POLLING_MS, TimeUnit.MILLISECONDS);
    }

    // ---------------- 长轮询 ----------------

    private static void startPoll() {
        if (poll != null || !wanted) return;
        Context appContext = app;
        setState(STATE_POLLING);
        // 游标起点 = 本地最后 seq（已有更大的游标不回退）
        synchronized (POLL_CURSORS) {
            Map<Long, Long> cursors = GroupRoomStore.get(appContext).cursors();
            for (Map.Entry<Long, Long> e : cursors.entrySet()) {
                Long current = POLL_CURSORS.get(String.valueOf(e.getKey()));
                if (current == null || current < e.getValue()) {
                    POLL_CURSORS.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
        GroupPollClient next = new GroupPollClient();
        poll = next;
        quickProbePending = true;
        next.start(appContext, new GroupPollClient.Listener() {
            @Override public JSONObject cursors() {
                synchronized (POLL_CURSORS) {
                    // Hands the poll client a copy taken under the lock, so later merges cannot
                    // change a request already being built.
                    return new JSONObject(new HashMap<String, Object>(POLL_CURSORS));
                }
            }

            @Override public void events(JSONArray events, JSONObject cursors) {
                // Server cursors are merged under the lock before moving to EXEC, so the next poll
                // request uses them even if EXEC is busy.
                if (cursors != null) {
                    synchronized (POLL_CURSORS) {
                        Iterator<String> keys = cursors.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            POLL_CURSORS.put(key, cursors.optLong(key));
                        }
                    }
                }
                EXEC.execute(() -> {
                    // Batches from a poll client that has been stopped or replaced are dropped.
                    if (poll != next) return;
                    // The first batch shows polling works. The WebSocket is then tried again after
                    // 3 s rather than waiting 5 minutes.
                    if (quickProbePending) {
                        // 收到第一批事件 → 3 秒后再试一次 WebSocket
                        quickProbePending = false;
                        cancel(wsRetry);
                        wsRetry = EXEC.schedule(() -> {
                            wsRetry = null;
                            if (wanted && pollMode && socket == null) connectSocket();
                        }, 3000, TimeUnit.MILLISECONDS);
                    }
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.optJSONObject(i);
                        if (event != null) handleFrame(event);
                    }
                    flushOutbox(); // 长轮询下待发消息走 HTTP 发
                });
            }

            @Override public boolean failed(GroupRoomApi.Result result) {
                // Returning false stops the poll client. For these two codes the connection is
                // stopped on EXEC without a bye frame. All other errors keep polling.
                if (result.is("unauthorized") || result.is("group_disabled")) {
                    EXEC.execute(() -> {
                        if (poll != next) return;
                        step("长轮询被拒绝：" + result.code);
                        stopAll(false);
                        notifyRooms();
                    });
                    return false;
                }
                return true; // 其他错误继续轮询
            }
        });
        // 起步拉一次 list
        IO.execute(() -> {
            GroupRoomApi.Result result = GroupRoomApi.callSync(appContext, "list", new JSONObject());
            if (result.ok && result.data != null) {
                JSONArray groups = result.data.optJSONArray("groups");
                EXEC.execute(() -> handleRoomList(groups == null ? new JSONArray() : groups));
            }
        });
        // Sends the outbox over HTTP right away. Because poll is already set, flushOutbox takes
        // the HTTP branch.
        flushOutbox();
    }

    // ---------------- 收帧 ----------------

    /** 服务端帧分发（WebSocket 与长轮询共用）。 */
    private static void handleFrame(JSONObject frame) {
        // Called only from EXEC tasks, for socket frames and poll events alike, so the handlers
        // below may change connection state directly.
        String type = frame.optString("type");
        long gid = frame.optLong("gid");
        switch (type) {
            case "welcome" -> onWelcome(frame);
            case "msg" -> onMessage(frame, true);
            case "sync" -> onSync(frame);
            case "ack" -> onAck(frame);
            case "nack" -> onNack(frame);
            // read_ack confirms this device's report. read_update comes from another device and
            // also clears notifications in onServerRead.
            case "read_ack" -> onServerRead(gid, frame.optLong("seq"), false);
            case "read_update" -> onServerRead(gid, frame.optLong("seq"), true);
            case "presence" -> onPresence(gid, frame);
            case "typing" -> MAIN.post(() -> { for (Listener l : LISTENERS) l.onTyping(gid, frame); });
            case "notice" -> {
                String text = frame.optString("message");
                // An admin notice is also shown as a system notification, in addition to reaching
                // the listeners.
                if ("admin_notice".equals(frame.optString("code"))) GroupPush.showNotice(app, gid, text);
                MAIN.post(() -> { for (Listener l : LISTENERS) l.onNotice(gid, text); });
            }
            case "notify" -> {
                // A wake_inbox notify pulls wake tasks. Every other kind refreshes the moments
                // inbox.
                if ("wake_inbox".equals(frame.optString("kind"))) {
                    if (app != null) WakeTasks.pullAsync(app);
                } else {
                    MomentsInboxSync.refresh(app);
                }
            }
            case "msg_update" -> {
                if ("media_text".equals(frame.optString("op"))) {
                    GroupRoomStore.get(app).setMediaText(gid, frame.optLong("seq"), frame.optString("media_text"));
                    notifyMessages(gid);
                } else if ("recall".equals(frame.optString("op"))) {
                    GroupRoomStore.get(app).markRecalled(gid, frame.optLong("seq"));
                    // Unread is recounted after a recall, because a recalled message no longer
                    // counts toward unread.
                    GroupRoomStore.get(app).recountUnread(gid, myUid(app));
                    notifyMessages(gid);
                    notifyRooms();
                }
            }
            case "dm" -> {
                // The DM ack goes over the socket when it is ready, or else through the HTTP API
                // on IO.
                GroupDmInbox.receive(app, frame, id -> EXEC.execute(() -> {
                    if (socketReady && socket != null) {
                        socket.send(GroupRoomApi.obj("type", "dm_ack", "id", id));
                        return;
                    }
                    IO.execute(() -> GroupDmInbox.ackOverApi(app, id));
                }));
                MomentsInboxSync.refresh(app);
            }
            case "bye" -> onBye(frame.optString("reason"), frame.optString("message"));
            case "cmd" -> {
                // tool.run sends no cmd_ack from here. wakeup.dm acks through its callback, but
                // only while the socket is ready. Unknown commands are acked as skipped, also only
                // over the socket.
                if ("tool.run".equals(frame.optString("cmd"))) {
                    GroupToolRelay.run(app, frame);
                } else if ("wakeup.dm".equals(frame.optString("cmd"))) {
                    GroupWakeupCommand.run(app, frame, (id, outcome) -> EXEC.execute(() -> {
                        if (socketReady && socket != null) {
                            socket.send(GroupRoomApi.obj("type", "cmd_ack", "id", id, "result", outcome));
                        }
                    }));
                } else if (socketReady && socket != null) {
                    // 不认识的命令：回执跳过
                    socket.send(GroupRoomApi.obj("type", "cmd_ack", "id", frame.optString("id"),
                            "result", "skipped"));
                }
            }
            case "error" -> step("服务器：" + frame.optString("message"));
            // Room data changed on the server, so room info is fetched again on IO.
            case "group_changed" -> refreshInfo(app, gid);
            default -> { }
        }
    }

    private static void onWelcome(JSONObject welcome) {
        // The connection is usable only from this point. sendRead, typing and flushOutbox use the
        // socket only while this flag is set.
        socketReady = true;
        if (app != null) {
            GroupDmRecall.refreshAll(app);
        }
        attempt = 0;
        handshakeFailures = 0;
        // A working WebSocket replaces long polling. pollMode is cleared and the pending probe
        // cancelled, so no second socket is opened.
        if (poll != null) {
            poll.stop();
            poll = null;
            step("WebSocket 恢复，停止长轮询");
        }
        pollMode = false;
        cancel(wsRetry);
        wsRetry = null;
        JSONObject user = welcome.optJSONObject("user");
        // Replaces the session-stored id only with a positive id from the server.
        if (user != null && user.optLong("id") > 0) myUid = user.optLong("id");
        setState(STATE_ONLINE);
        JSONArray groups = welcome.optJSONArray("groups");
        step("已连接，" + (groups == null ? 0 : groups.length()) + " 个群");
        JSONObject limits = welcome.optJSONObject("limits");
        if (limits != null) GroupCheckJobService.schedule(app, limits.optInt("bg_check_minutes", -1));
        // The welcome frame's group list becomes the authority on which rooms this user is in.
        handleRoomList(groups == null ? new JSONArray() : groups);
        // 已发未 ACK 的消息重连后用同 client_msg_id 重发
        IN_FLIGHT.clear();
        flushOutbox();
        // Both sync calls return early when nothing changed since the last successful upload.
        syncMyAvatar(app, false); // 群内头像：没变就不传图
        syncMyFrames(app, false); // 成员框 + 气泡
    }

    /**
     * Runs on EXEC. It reconciles local rooms with a server list, then fetches info and first
     * pages on IO.
     */
    private static void handleRoomList(JSONArray groups) {
        Context appContext = app;
        GroupRoomStore store = GroupRoomStore.get(appContext);
        Set<Long> live = new HashSet<>();
        Set<Long> needInfo = new HashSet<>();
        Set<Long> needHistory = new HashSet<>();
        long uid = myUid(appContext);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject room = groups.optJSONObject(i);
            if (room == null || room.optLong("gid") <= 0) continue;
            long gid = room.optLong("gid");
            // 用户删过的群不再同步
            if (store.suppressListed(gid)) continue;
            GroupRoomStore.Room before = store.room(gid);
            long maxSeq = store.upsertRoom(room, uid);
            // upsertRoom 返回 > 0 时按它上报已读
            if (maxSeq > 0) sendRead(appContext, gid, maxSeq);
            live.add(gid);
            if ("banned".equals(room.optString("status"))) store.markBanned(gid);
            // Info is fetched for rooms that are new, have no info yet, or whose version differs
            // from the stored one.
            if (before == null || before.info == null
                    || before.version != room.optLong("version")) {
                needInfo.add(gid);
            }
            // A room with no local messages gets its newest 20 so its first screen is not empty.
            if (store.maxSeq(gid) == 0) needHistory.add(gid); // 新群拉首屏
        }
        // 列表里没有的房间：就地做"被移出"形态
        for (GroupRoomStore.Room local : store.rooms()) {
            if (!local.removed && !live.contains(local.gid)) {
                store.markRemoved(local.gid, "你已不在这个群里");
                GroupRoomNotifier.clear(appContext, local.gid);
            }
        }
        notifyRooms();
        // Runs in sequence on IO: all info fetches first, then first-page history, then one room
        // refresh if any history was fetched.
        IO.execute(() -> {
            for (long gid : needInfo) refreshInfoNow(appContext, gid);
            for (long gid : needHistory) {
                if (fetchHistory(appContext, gid, 0, 20) > 0) notifyMessages(gid);
            }
            if (!needHistory.isEmpty()) notifyRooms();
        });
    }

    private static void onSync(JSONObject frame) {
        long gid = frame.optLong("gid");
        GroupRoomStore store = GroupRoomStore.get(app);
        JSONObject gap = frame.optJSONObject("gap");
        // The gap marker is stored before the messages, marking the range the server reported as
        // skipped.
        if (gap != null) store.insertGap(gid, gap.optLong("from"), gap.optLong("to"));
        JSONArray messages = frame.optJSONArray("messages");
        int added = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            if (!message.has("gid")) {
                // Messages inside a sync frame may omit gid, so the frame's gid is added before
                // storing them.
                try { message.put("gid", gid); } catch (JSONException ignored) {}
            }
            // Passing false turns off per-message notifications and hole detection. One
            // notification is sent after the loop.
            if (onMessage(message, false)) added++;
        }
        if (added > 0) step("补拉 " + added + " 条（群 " + gid + "）");
        // A truncated sync means the server sent only part of it, so the newest 100 messages are
        // fetched over HTTP.
        if (frame.optBoolean("truncated")) {
            Context appContext = app;
            IO.execute(() -> {
                if (fetchHistory(appContext, gid, 0, 100) > 0) notifyMessages(gid);
            });
        }
        notifyMessages(gid);
        notifyRooms();
    }

    /**
     * 收一条消息：存储 + 处理事件 + 检测新缺口并补拉 + 媒体下载 + 未读/通知。
     * @return 是不是本地第一次看到
     */
    private static boolean onMessage(JSONObject message, boolean fromSocket) {
        Context appContext = app;
        GroupRoomStore store = GroupRoomStore.get(appContext);
        long gid = message.optLong("gid");
        long seq = message.optLong("seq");
        // Read before the insert, so hole detection compares against the max before this message.
        // A frame from handleFrame passes true for both WebSocket and long-poll msg frames.
        long localMax = store.maxSeq(gid);
        // Any result other than 1 counts as already stored. Live frames still notify so the UI can
        // redraw.
        if (store.insertMessage(message) != 1) {
            if (fromSocket) notifyMessages(gid);
            return false; // 已有（重发 / 补拉与 WebSocket 撞车）
        }
        long uid = myUid(appContext);
        JSONObject sender = message.optJSONObject("sender");
        // The message counts as mine only if the sender is a user whose id matches. Character
        // senders never count as mine.
        boolean mine = sender != null && "user".equals(sender.optString("type"))
                && sender.optLong("id") == uid;
        if ("event".equals(message.optString("kind"))) {
            applyEvent(appContext, gid, message.optJSONObject("event"), uid);
        }
        // 新缺口：seq 跳过了本地最大之后的若干条，自动补拉
        if (fromSocket && localMax > 0 && seq > localMax + 1) {
            step("发现空洞 " + (localMax + 1) + "～" + (seq - 1) + "，补拉");
            long floor = localMax;
            IO.execute(() -> fillHole(appContext, gid, floor, seq));
        }
        // 媒体消息：本地还没有文件就自动下载
        if (message.optJSONObject("media") != null) {
            GroupRoomStore.Msg saved = store.bySeq(gid, seq);
            // Downloads only when the stored message has no local file path yet.
            if (saved != null && saved.localPath.isEmpty()) {
                GroupRoomMedia.autoDownload(appContext, saved);
            }
        }
        // 未读 / mention / 通知
        if (!mine && gid != viewingGid) {
            GroupRoomStore.Msg saved = store.bySeq(gid, seq);
            boolean mentionsMe = saved != null && GroupRoomText.mentionsMe(saved, uid);
            // Event messages and recalled messages never add to unread. bumpUnread returning true
            // is what triggers the notification.
            if (!"event".equals(message.optString("kind"))
                    && saved != null && !saved.recalled
                    && store.bumpUnread(gid, seq, mentionsMe)) {
                // 没 @ 我时再看是不是回复了我的消息
                boolean repliesMe = !mentionsMe && repliesToMe(store, saved, uid);
                // The body is clipped to 80 characters for the notification. An empty sender name
                // falls back to a generic member label.
                String who = saved.senderName.isEmpty() ? "群成员" : saved.senderName;
                GroupRoomNotifier.onMessage(appContext, store.room(gid),
                        who + "：" + GroupRoomLinks.clip(GroupRoomText.body(saved), 80),
                        mentionsMe, repliesMe);
            }
        }
        if (fromSocket) {
            notifyMessages(gid);
            notifyRooms();
        }
        return true;
    }

    /** 这条消息是不是回复了我的消息（被回复的消息本地没有即不算）。 */
    private static boolean repliesToMe(GroupRoomStore store, GroupRoomStore.Msg msg, long uid) {
        // replyTo holds the seq of the parent message. A parent that is not stored locally counts
        // as not mine.
        if (msg.replyTo <= 0) return false;
        GroupRoomStore.Msg parent = store.bySeq(msg.gid, msg.replyTo);
        return parent != null && parent.fromUser(uid);
    }

    /** 房间事件副作用：撤回 / 被踢退群 / 解散 / 封群。 */
    private static void applyEvent(Context context, long gid, JSONObject event, long uid) {
        if (event == null) return;
        GroupRoomStore store = GroupRoomStore.get(context);
        String name = event.optString("name");
        // Each branch returns, so one event causes at most one side effect.
        if ("recalled".equals(name)) {
            store.markRecalled(gid, event.optLong("seq"));
            return;
        }
        // Kick and leave events matter only when they name this user. Other members' changes need
        // nothing here.
        if (("member_kicked".equals(name) || "member_left".equals(name))
                && event.optLong("user_id") == uid) {
            String reason = "member_kicked".equals(name) ? "你已被移出这个群" : "你已退出这个群";
            store.markRemoved(gid, reason);
            GroupRoomNotifier.clear(context, gid);
            MAIN.post(() -> { for (Listener l : LISTENERS) l.onRoomGone(gid, reason); });
            return;
        }
        if ("dissolved".equals(name)) {
            store.markRemoved(gid, "群聊已解散");
            GroupRoomNotifier.clear(context, gid);
            MAIN.post(() -> { for (Listener l : LISTENERS) l.onRoomGone(gid, "群聊已解散"); });
            return;
        }
        if ("group_banned".equals(name)) {
            store.markBanned(gid);
            MAIN.post(() -> { for (Listener l : LISTENERS) l.onRoomGone(gid, "该群因违规已被封禁"); });
            return;
        }
        // An unbanned room has its info fetched again, which restores the room data the ban had
        // replaced.
        if ("group_unbanned".equals(name)) refreshInfo(context, gid); // 刷新群资料
    }

    private static void onAck(JSONObject ack) {
        String clientMsgId = ack.optString("client_msg_id");
        IN_FLIGHT.remove(clientMsgId);
        // confirm returns the room's gid, or 0 or less when the client_msg_id is unknown. In that
        // case no UI refresh is needed.
        long gid = GroupRoomStore.get(app).confirm(clientMsgId, ack.optLong("seq"), ack.optLong("ts"));
        Long sent = SENT_AT.remove(clientMsgId);
        // Logs latency only if SENT_AT had a stamp, so a duplicate ACK logs nothing.
        if (sent != null) step("ACK " + (SystemClock.elapsedRealtime() - sent) + " ms");
        if (gid > 0) {
            notifyMessages(gid);
            notifyRooms();
        }
    }

    private static void onNack(JSONObject nack) {
        String clientMsgId = nack.optString("client_msg_id");
        IN_FLIGHT.remove(clientMsgId);
        SENT_AT.remove(clientMsgId);
        String code = nack.optString("code");
        // server_busy leaves the message in the outbox. A single 5 s timer replaces any earlier
        // one, and the whole outbox is flushed again.
        if ("server_busy".equals(code)) {
            // 留在队列，5 秒后重发
            step("服务器繁忙，5 秒后重发");
            cancel(outboxRetry);
            outboxRetry = EXEC.schedule(() -> {
                outboxRetry = null;
                flushOutbox();
            }, 5, TimeUnit.SECONDS);
            return;
        }
        String message = nack.optString("message", "发送失败");
        // Any other code marks the message failed, so the user sees a retry bubble. The message
        // text defaults when the server gives none.
        long gid = GroupRoomStore.get(app).fail(clientMsgId, message);
        step("发送被拒：" + code);
        if (gid > 0) notifyMessages(gid);
        notifyRooms();
    }

    private static void onBye(String reason, String message) {
        step("服务器断开：" + reason);
        switch (reason) {
            // These reasons stop the connection without reconnecting, because retrying with the
            // same session would be refused again.
            case "unauthorized", "bad_hello", "protocol", "replaced" -> stopAll(false);
            case "group_disabled" -> {
                // Marks the feature disabled, so later ensureRunning calls see enabled() false and
                // stay off.
                FeatureFlags.markDisabled(app, FeatureFlags.GROUP_CHAT);
                stopAll(false);
                notifyRooms();
            }
            // For other reasons the close that follows reconnects, with attempt 0 picking the
            // shortest backoff delay.
            default -> attempt = 0; // 其他原因：重置退避
        }
    }

    // ---------------- 待发队列 ----------------

    /** online 态直接 send；长轮询态走 HTTP。 */
    private static void flushOutbox() {
        Context appContext = app;
        // Nothing is sent while stopped, so messages added meanwhile wait in the outbox for the
        // next welcome or poll start.
        if (appContext == null || !wanted) return;
        List<JSONObject> outbox = GroupRoomStore.get(appContext).outbox();
        for (JSONObject pending : outbox) {
            String clientMsgId = pending.optString("client_msg_id");
            // Messages with no id, messages already in flight, and messages whose media has not
            // finished uploading are skipped. With neither socket nor poll client, every message
            // stays queued.
            if (clientMsgId.isEmpty() || IN_FLIGHT.contains(clientMsgId)) continue;
            if (pending.optBoolean("needs_upload")) continue; // 媒体还没上传成功，不发
            if (socketReady && socket != null) {
                // Marked in flight only when the frame was queued. A failed send leaves it for the
                // next flush.
                if (socket.send(pending)) {
                    IN_FLIGHT.add(clientMsgId);
                    if (!SENT_AT.containsKey(clientMsgId)) {
                        SENT_AT.put(clientMsgId, SystemClock.elapsedRealtime());
                    }
                }
            } else if (poll != null) {
                // Marked before the HTTP call, so a flush during the request does not send it a
                // second time.
                IN_FLIGHT.add(clientMsgId);
                IO.execute(() -> {
                    GroupRoomApi.Result result = GroupRoomApi.callSync(appContext, "send", pending);
                    EXEC.execute(() -> {
                        if (result.ok && result.data != null) {
                            // The HTTP reply data carries the same fields as an ACK frame and goes
                            // through onAck.
                            onAck(result.data); // HTTP 应答当 ACK 帧处理
                        } else {
                            // 业务拒绝会带 ack
                            JSONObject nackFrame = result.body.optJSONObject("ack");
                            // A business rejection includes an ack object, which is handled as a
                            // NACK.
                            if (nackFrame != null) onNack(nackFrame);
                            else if (result.network() || result.is("server_busy") || result.is("rate_limited")) {
                                // Transient failures only release the in-flight mark, so the
                                // message goes out on the next flush. There is no timer here.
                                IN_FLIGHT.remove(clientMsgId); // 下轮再试
                            } else {
                                // Any other error becomes a NACK with the HTTP code and message,
                                // which marks the message failed.
                                onNack(GroupRoomApi.obj("client_msg_id", clientMsgId,
                                        "code", result.code, "message", result.message));
                            }
                        }
                    });
                });
            }
        }
    }

    // ---------------- HTTP 数据面 ----------------

    private static void refreshInfoNow(Context context, long gid) {
        // Blocks on HTTP, so callers run it on IO.
        GroupRoomApi.Result result = GroupRoomApi.callSync(context, "info", GroupRoomApi.obj("gid", gid));
        GroupRoomStore store = GroupRoomStore.get(context);
        if (result.ok && result.data != null) {
            store.saveInfo(result.data);
            // 角色名册可能变了：重报成员框
            syncMyFrames(context, false);
            // info 带的在线态一并更新
            JSONObject inline = result.data.optJSONObject("presence");
            if (inline != null) onPresence(gid, inline);
            notifyRooms();
            notifyMessages(gid);
            return;
        }
        // Only these membership errors mark the room removed, each with its own reason. Other
        // failures leave the room unchanged.
        if (result.is("not_member") || result.is("group_dissolved")
                || result.is("group_banned") || result.is("not_found")) {
            String reason = result.is("group_dissolved") ? "群聊已解散"
                    : result.is("group_banned") ? "群聊已被封禁" : "你已不在这个群里";
            store.markRemoved(gid, reason);
            notifyRooms();
            MAIN.post(() -> { for (Listener l : LISTENERS) l.onRoomGone(gid, reason); });
        }
    }

    /** 拉历史：补拉/加载更早。返回新增条数，失败 -1。 */
    private static int fetchHistory(Context context, long gid, long beforeSeq, int limit) {
        // Returns the number of newly stored messages. 0 means the page held nothing new and -1
        // means the request failed.
        GroupRoomApi.Result result = GroupRoomApi.callSync(context, "history",
                GroupRoomApi.obj("gid", gid, "before_seq", beforeSeq, "limit", limit));
        if (!result.ok || result.data == null) return -1;
        JSONArray messages = result.data.optJSONArray("messages");
        GroupRoomStore store = GroupRoomStore.get(context);
        int added = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            if (!message.has("gid")) {
                try { message.put("gid", gid); } catch (JSONException ignored) {}
            }
            if (store.insertMessage(message) == 1) {
                added++;
                JSONObject event = message.optJSONObject("event");
                // A recall event in history also marks its target as recalled, just as a live
                // event would.
                if (event != null && "recalled".equals(event.optString("name"))) {
                    store.markRecalled(gid, event.optLong("seq"));
                }
            }
        }
        // 往前翻页没拿到消息，且本地最早 seq 不晚于服务端最早 seq：1～minSeq-1 标为缺口
        long oldestSeq = result.data.optLong("oldest_seq");
        long minSeq = store.minSeq(gid);
        // For example, before_seq 30 returns nothing, the server's oldest_seq is 25 and the local
        // minSeq is 25. Then seqs 1 to 24 are stored as a gap.
        if (beforeSeq > 0 && (messages == null || messages.length() == 0)
                && oldestSeq > 0 && minSeq > 1 && minSeq <= oldestSeq) {
            store.insertGap(gid, 1, minSeq - 1);
        }
        return added;
    }

    /** 补洞：从缺口右端往前分页补齐，最多 10 轮。 */
    private static void fillHole(Context context, long gid, long localMax, long incomingSeq) {
        // The hole is the open interval (localMax, until), and until moves left each round.
        long until = incomingSeq; // (localMax, until) 开区间就是缺口
        for (int round = 0; round < 10; round++) {
            long missing = until - localMax;
            if (missing <= 1) break;
            // For example, localMax 10 and incoming 250: the first round asks for 100 messages
            // before 250. If the oldest stored seq becomes 150, the next round asks for 100 before
            // 150, and so on. At most 10 rounds of 100 means up to 1000 messages.
            int limit = (int) Math.min(100, missing - 1);
            // Stops when the request fails or stores nothing new, so already-stored pages do not
            // loop.
            if (fetchHistory(context, gid, until, limit) <= 0) break;
            List<GroupRoomStore.Msg> page = GroupRoomStore.get(context).page(gid, until, limit);
            // The first entry's seq becomes the new right edge. If it does not move below until,
            // nothing more can be filled.
            if (page.isEmpty() || page.get(0).seq >= until) break; // 补不上了
            until = page.get(0).seq;
        }
        notifyMessages(gid);
    }

    // ---------------- 网络感知 ----------------

    private static void registerNetworkCallback(Context context) {
        // Registers at most once. A registration that throws leaves the field null, so the next
        // ensureRunning tries again.
        if (networkCallback != null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // 网络恢复 → 立即重连，不等退避到期
                EXEC.execute(() -> {
                    // Does nothing when the connection is not wanted, is ready, or a socket is
                    // already connecting.
                    if (!wanted || socketReady || socket != null) return;
                    step("网络恢复，立即重连");
                    // Both timers are dropped and the backoff reset so the connection is tried at
                    // once. In poll mode this makes an early WebSocket probe.
                    cancel(reconnect);
                    reconnect = null;
                    cancel(wsRetry);
                    wsRetry = null;
                    attempt = 0;
                    connectSocket();
                });
            }
        };
        try {
            cm.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        } catch (RuntimeException ignored) {
        }
    }

    private static void unregisterNetworkCallback() {
        Context appContext = app;
        // Does nothing when no callback is registered or no context has been set yet.
        if (networkCallback == null || appContext == null) return;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try { cm.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
        }
        networkCallback = null;
    }

    /**
     * Called only from EXEC tasks. Clearing wanted first stops timers that have already started
     * from reconnecting.
     */
    private static void stopAll(boolean sendBye) {
        wanted = false;
        cancel(reconnect);
        cancel(wsRetry);
        cancel(outboxRetry);
        reconnect = wsRetry = outboxRetry = null;
        GroupSocket current = socket;
        if (current != null) {
            // Cleared before close, so the close callback sees a replaced socket and
            // onSocketClosed returns early.
            socket = null;
            // The bye frame is sent only for deliberate stops (background timeout, sign-out),
            // before closing.
            if (sendBye) current.send(GroupRoomApi.obj("type", "bye"));
            current.close();
        }
        socketReady = false;
        GroupPollClient currentPoll = poll;
        if (currentPoll != null) {
            currentPoll.stop();
            poll = null;
        }
        pollMode = false;
        attempt = 0;
        handshakeFailures = 0;
        // The outbox itself stays in the store, and messages in it are sent when the connection
        // returns.
        IN_FLIGHT.clear();
        setState(STATE_OFF);
    }

    private static void setState(String value) {
        // Repeated values are dropped, so listeners see only real transitions.
        if (value.equals(state)) return;
        state = value;
        MAIN.post(() -> { for (Listener l : LISTENERS) l.onConnectionChanged(value); });
    }

    private static void notifyRooms() {
        MAIN.post(() -> { for (Listener l : LISTENERS) l.onRoomsChanged(); });
    }

    // ---------------- 头像框同步（幂等 + 24h 退避）----------------

    /**
     * 同步成员框和气泡：用户当前框/气泡 + 自己在各群展示角色的框/气泡。
     * 载荷没变不重报；非网络错误 24h 后再试。force=true 跳过签名比对和退避。
     */
    static void syncMyFrames(Context context, boolean force) {
        Context appContext = context.getApplicationContext();
        if (!FeatureFlags.groupChat(appContext) || !AuthSession.isSignedIn(appContext)) {
            return;
        }
        IO.execute(() -> {
            long uid = AuthSession.getUserId(appContext);
            JSONObject chars = new JSONObject();
            JSONObject charBubbles = new JSONObject();
            try {
                // 各展示角色框/气泡（只报 > 0 的）
                for (GroupRoomStore.Room room : GroupRoomStore.get(appContext).rooms()) {
                    if (room.info == null) continue;
                    JSONArray cs = room.info.optJSONArray("characters");
                    for (int i = 0; cs != null && i < cs.length(); i++) {
                        JSONObject c = cs.optJSONObject(i);
                        if (c == null || c.optLong("owner_uid") != uid) continue;
                        String localId = c.optString("character_id", "");
                        long frame = DecorStore.frameFor(appContext, localId);
                        if (frame > 0) chars.put(String.valueOf(c.optLong("gc_id")), frame);
                        long cb = DecorStore.equippedFor(appContext, localId);
                        if (cb > 0) charBubbles.put(String.valueOf(c.optLong("gc_id")), cb);
                    }
                }
            } catch (Exception ignore) {}
            // 用户当前框 / 气泡（0 = 无）
            long userFrame = DecorStore.frameForUser(appContext);
            long userBubble = DecorStore.equippedForUser(appContext);
            JSONObject frameObj = GroupRoomApi.obj(
                    "user", userFrame,
                    "chars", chars,
                    "user_bubble", userBubble,
                    "char_bubbles", charBubbles);
            SharedPreferences prefs = appContext.getSharedPreferences(
                    FRAME_PREFS, Context.MODE_PRIVATE);
            // Preference keys are scoped per account, so switching accounts does not reuse another
            // account's signature or retry time.
            String account = AppStorage.voiceCallAccount(appContext);
            String sigKey = account + ":sig";
            String retryKey = account + ":retry_at";
            // 签名就是载荷本身
            String signature = frameObj.toString();
            String lastSig = prefs.getString(sigKey, null);
            if (!force && signature.equals(lastSig)) return; // 幂等：没变不调
            // First run with nothing equipped only records the signature, so an empty payload is
            // never uploaded.
            if (lastSig == null
                    && userFrame <= 0 && chars.length() == 0
                    && userBubble <= 0 && charBubbles.length() == 0) {
                // 从没同步过且什么都没装：记住现状，不调
                prefs.edit().putString(sigKey, signature).apply();
                return;
            }
            // A non-network failure blocks calls for 24 h unless force is set. Network failures
            // record nothing and are retried on the next trigger.
            if (!force && System.currentTimeMillis() < prefs.getLong(retryKey, 0)) return;
            GroupRoomApi.Result result = GroupRoomApi.callSync(appContext, "frames",
                    GroupRoomApi.obj("frames", frameObj));
            if (result.ok) {
                prefs.edit().putString(sigKey, signature).remove(retryKey).apply();
                step("头像框已同步");
            } else if (!result.network()) {
                // 非网络错误 → 24h 后再试
                prefs.edit().putLong(retryKey, System.currentTimeMillis() + FRAME_RETRY_MS).apply();
            }
        });
    }

    private static final String FRAME_PREFS = "group_member_frame";

    /**
     * Any decor change uploads the frames again. Once app is set, the payload comparison inside
     * syncMyFrames skips unchanged payloads.
     */
    private static final DecorStore.Listener FRAME_LISTENER = () -> {
        Context appContext = app;
        if (appContext != null) syncMyFrames(appContext, false);
    };

    /**
     * 群内头像同步（幂等 + 24h 退避）。签名取头像 URI 加文件修改时间和大小，
     * 没变直接返回；force=true 跳过签名比对和退避。没有头像时上报空串。
     */
    static void syncMyAvatar(Context context, boolean force) {
        Context appContext = context.getApplicationContext();
        if (!FeatureFlags.groupChat(appContext) || !AuthSession.isSignedIn(appContext)) return;
        IO.execute(() -> {
            SharedPreferences prefs = appContext.getSharedPreferences(
                    AVATAR_PREFS, Context.MODE_PRIVATE);
            String account = AppStorage.voiceCallAccount(appContext);
            String sigKey = account + ":sig";
            String retryKey = account + ":retry_at";
            String uriRaw = ProfileStore.getAvatarUri(appContext);
            // Both the signature and the retry time are checked before any image work, so an
            // unchanged avatar costs no decoding.
            String signature = avatarSignature(uriRaw);
            String lastSig = prefs.getString(sigKey, null);
            if (!force && signature.equals(lastSig)) return; // 头像没变：不调
            if (!force && System.currentTimeMillis() < prefs.getLong(retryKey, 0)) return;
            String avatarData = "";
            if (uriRaw != null && !uriRaw.isEmpty()) {
                // Decodes at 512 and encodes for upload. A null result returns without recording
                // anything, so a later call tries again.
                avatarData = GroupRoomApi.avatarWebp(
                        GroupRoomViews.decode(appContext, Uri.parse(uriRaw), 512));
                if (avatarData == null) return; // 解不了：等下一次变更
            } else if (lastSig == null) {
                // 从没同步过且本来就没头像：记住现状，之后不再调
                prefs.edit().putString(sigKey, signature).apply();
                return;
            }
            GroupRoomApi.Result result = GroupRoomApi.callSync(appContext, "avatar",
                    GroupRoomApi.obj("avatar", avatarData));
            if (result.ok) {
                prefs.edit().putString(sigKey, signature).remove(retryKey).apply();
                step("成员头像已同步");
            } else if (!result.network()) {
                // 非网络错误 → 24h 后再试
                prefs.edit().putLong(retryKey, System.currentTimeMillis() + AVATAR_RETRY_MS).apply();
            }
        });
    }

    private static final String AVATAR_PREFS = "group_member_avatar";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms for both the frame and the avatar retry windows.
     */
    private static final long FRAME_RETRY_MS = 24L * 60 * 60 * 1000;
    private static final long AVATAR_RETRY_MS = 24L * 60 * 60 * 1000;

    /** uri + 文件 lastModified/size（覆盖同路径换图）的廉价指纹。 */
    private static String avatarSignature(String uriRaw) {
        // No avatar gives the fixed value "none", so an avatar that stays absent keeps matching
        // the stored signature.
        if (uriRaw == null || uriRaw.isEmpty()) return "none";
        String extra = "";
        try {
            Uri uri = Uri.parse(uriRaw);
            // Only file URIs get the modification time and size added, so an image replaced at the
            // same path still changes the signature. Other schemes compare by URI alone.
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                File file = new File(uri.getPath());
                extra = "|" + file.lastModified() + "|" + file.length();
            }
        } catch (RuntimeException ignored) {
        }
        return uriRaw + extra;
    }

    static void roomDeleted(Context context, long gid) {
        // Deletes the stored room, clears its notifications, then tells listeners to redraw the
        // room list.
        GroupRoomStore.get(context).deleteRoom(gid);
        GroupRoomNotifier.clear(context.getApplicationContext(), gid);
        notifyRooms();
    }

    private static void notifyMessages(long gid) {
        MAIN.post(() -> { for (Listener l : LISTENERS) l.onMessages(gid); });
    }

    // ---------------- 工具 ----------------

    private static void step(String message) {
        NetworkMonitor.step(MONITOR, message);
    }

    private static String reason(Exception e) {
        // Returns an empty string when there is no exception or message. Otherwise the message is
        // clipped to 60 characters and prefixed with a full-width colon for the log line.
        return e == null || e.getMessage() == null ? "" : "：" + GroupRoomLinks.clip(e.getMessage(), 60);
    }

    private static void cancel(ScheduledFuture<?> future) {
        // Passing false lets a task that is already running finish. Callers also set their field
        // to null so the timer is not cancelled twice.
        if (future != null) future.cancel(false);
    }
}
