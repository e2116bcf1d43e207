// Stands in for the group-chat server: group_room.php actions with long-poll, the v1/group/ws socket, media / sticker / avatar transfers, rooms, members, characters and messages kept in memory.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All actions POST to group_room.php as {session_token, action, …} and answer {success, data}.
 * Message seqs are per room and start at 1; every change to a room appends an "event" message
 * (event.name is the type, display values ride in user_name / character_name / group_name).
 * Long-poll ("poll") waits up to 25 s for messages past the caller's cursors or for queued
 * frames (notice, dm, cmd, group_changed) past ev_cursor. A character answers a message that
 * mentions it ({type:character, id:gc_id}, {type:all} or "@name" in the text) with a reply
 * built from that message; "私聊" in it also queues a DM to the character's owner, "提醒"
 * records a wakeup (when due, the owner's phone gets it as a wakeup.dm command), and a tool
 * word the character can use ("天气", "画") sends the owner's phone a tool.run command whose
 * tool_result the character then posts (a drawing's, with char_media). A sender recalls their own
 * message within two minutes ("recall"); owners and admins manage members ("set_admin",
 * "mute_member", "remove_member"), an admin only ordinary members.
 *
 * The socket (v1/group/ws, on the API's own address) takes a hello with the session token and
 * cursors, answers welcome with the room list, then pushes msg / sync frames past the cursors and
 * the caller's queued frames (typing, presence, read_update, notice, dm, cmd, group_changed); it
 * takes send (answered ack / nack), read (read_ack), typing, dm_ack, cmd_ack and bye.
 */
public final class GroupEndpoints {
    public static final String PATH = "group_room.php";
    public static final String WS_PATH = "v1/group/ws";
    private static final int POLL_MAX_S = 25;
    private static final int POLL_BATCH = 100;
    private static final int HISTORY_MAX = 100;
    private static final int EVENTS_KEPT = 200;
    private static final long INVITE_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    private static final long ONLINE_MS = 60_000;
    private static final double REPLY_PRICE = 0.2;
    private static final long RECALL_MS = 2 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Backend backend;
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, byte[]> stickers = new HashMap<>();
    private final Map<String, Tool> tools = new HashMap<>();
    /** Everything "report" received, oldest first. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    /** Everything "tool_result" received, by invocation id. */
    public final Map<String, JSONObject> toolResults = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every frame the app sent over the socket after its hello, oldest first. */
    public final List<JSONObject> socketFrames = Collections.synchronizedList(new ArrayList<>());
    /** While set, the socket refuses every upgrade (503), as a network that drops WebSockets would. */
    public volatile boolean refuseSocket;
    private long nextGid = 880001;
    private long nextGc = 1;
    private long nextEvent = 1;
    private long nextWakeup = 1;
    private long nextMedia = 1;
    private long nextDm = 1;
    private long nextTool = 1;
    private long presenceVersion = 1;
    private long supportGid;

    static final class Room {
        long gid;
        String code;
        String name;
        String announcement = "";
        byte[] avatar;
        int avatarVersion;
        boolean memberInvite = true;
        boolean memberAddCharacter = true;
        boolean allMuted;
        String status = "active";
        long version = 1;
        int ownerUid;
        String inviteToken = "";
        long inviteExpires;
        final LinkedHashMap<Integer, Member> members = new LinkedHashMap<>();
        final LinkedHashMap<Long, Char> characters = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        long lastSeq;
    }

    static final class Member {
        int uid;
        String role = "member";
        String nickname = "";
        String notify = "all";
        double dailyCap = 30;
        double spentToday;
        long readSeq;
        long mutedUntil;
        final Set<Long> blocked = new HashSet<>();
    }

    static final class Char {
        long gcId;
        String characterId = "";
        int ownerUid;
        String name = "";
        byte[] avatar;
        int avatarVersion;
        String persona = "";
        String groupPersona = "";
        String ownerCall = "";
        long modelId;
        long fallbackModelId;
        String thinkingLevel = "";
        String frequency = "normal";
        int chattiness = 50;
        long mutedUntil;
        int personaVersion = 1;
        boolean wakeupEnabled = true;
        double dailyCap = 20;
        double spentToday;
        JSONArray card = new JSONArray();
        JSONArray toolNames = new JSONArray();
        final List<JSONObject> wakeups = new ArrayList<>();
    }

    static final class User {
        long lastSeen;
        final List<JSONObject> events = new ArrayList<>();
        final List<JSONObject> dms = new ArrayList<>();
        /** Rooms the user left or lost: gid → last seq they may still receive. */
        final Map<Long, Long> former = new HashMap<>();
        byte[] avatar;
        int avatarVersion;
        JSONObject frames = new JSONObject();
        JSONObject push;
        final Map<String, JSONObject> recalls = new HashMap<>();
    }

    static final class Media {
        String id;
        long gid;
        int owner;
        String name;
        String mime;
        long durationMs;
        byte[] data;
    }

    static final class Tool {
        String id;
        long gid;
        long gc;
        String name;
        long askSeq;
        String ticket;
    }

    GroupEndpoints(Backend backend) {
        this.backend = backend;
        backend.register(PATH, this::handle);
        backend.registerRaw("v1/group/media/upload", this::mediaUpload);
        backend.registerRaw("v1/group/media/file", this::mediaFile);
        backend.registerRaw("v1/group/sticker/missing", this::stickerMissing);
        backend.registerRaw("v1/group/sticker/upload", this::stickerUpload);
        backend.registerSocket(WS_PATH, this::socket);
    }

    // —— dispatch ——

    private JSONObject handle(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        String action = call.text("action");
        JSONObject body = call.body;
        synchronized (this) {
            user(account.id).lastSeen = System.currentTimeMillis();
            switch (action) {
                case "poll": return Json.ok(poll(account.id, body));
                case "list": return Json.ok(list(account.id));
                case "info": return Json.ok(infoFor(account.id, body.optLong("gid")));
                case "history": return Json.ok(history(account.id, body));
                case "send": return Json.ok(send(account, body));
                case "read": return Json.ok(read(account.id, body));
                case "presence": return Json.ok(presence(room(body.optLong("gid"))));
                case "create": return Json.ok(create(account, body));
                case "join_preview": return Json.ok(joinPreview(account.id, body));
                case "join": return Json.ok(join(account, body));
                case "support": return Json.ok(support(account));
                case "invite": return Json.ok(invite(account.id, body, false));
                case "invite_reset": return Json.ok(invite(account.id, body, true));
                case "update": return Json.ok(update(account.id, body));
                case "member_settings": return Json.ok(memberSettings(account.id, body));
                case "mute_all": return Json.ok(muteAll(account.id, body));
                case "leave": return Json.ok(leave(account.id, body));
                case "dissolve": return Json.ok(dissolve(account.id, body));
                case "char_card": return Json.ok(Json.obj("card", character(liveRoom(body), body).card));
                case "add_character": return Json.ok(addCharacter(account.id, body));
                case "update_character": return Json.ok(updateCharacter(account.id, body));
                case "remove_character": return Json.ok(removeCharacter(account.id, body));
                case "wakeups": return Json.ok(wakeups(account.id, body));
                case "wakeup_cancel": return Json.ok(wakeupCancel(account.id, body));
                case "dm_pending": return Json.ok(Json.obj("dms", new JSONArray(user(account.id).dms)));
                case "dm_ack": return Json.ok(dmAck(account.id, body));
                case "dm_recall": return Json.ok(dmRecall(account.id, body));
                case "push_register": return Json.ok(pushRegister(account.id, body));
                case "push_unregister": user(account.id).push = null; return Json.ok(Json.obj("registered", false));
                case "tool_result": return Json.ok(toolResult(account.id, body));
                case "char_media": return Json.ok(charMedia(account.id, body));
                case "frames": return Json.ok(frames(account.id, body));
                case "avatar": return Json.ok(avatar(account.id, body));
                case "report": return Json.ok(report(account.id, body));
                case "recall": return Json.ok(recall(account.id, body));
                case "set_admin": return Json.ok(setAdmin(account.id, body));
                case "mute_member": return Json.ok(muteMember(account.id, body));
                case "remove_member": return Json.ok(removeMember(account.id, body));
                default: throw new ApiError(404, "not_implemented", "暂不支持的操作：" + action);
            }
        }
    }

    // —— rooms and messages ——

    private JSONObject list(int uid) {
        JSONArray groups = new JSONArray();
        for (Room room : rooms.values()) {
            Member member = room.members.get(uid);
            if (member == null || "dissolved".equals(room.status)) continue;
            groups.put(Json.obj("gid", room.gid, "name", room.name, "avatar_url", groupAvatarUrl(room),
                    "member_count", room.members.size(), "status", room.status, "last_seq", room.lastSeq,
                    "version", room.version, "role", member.role, "read_seq", member.readSeq,
                    "notify", member.notify));
        }
        return Json.obj("groups", groups, "bg_check_minutes", 30);
    }

    private JSONObject infoFor(int uid, long gid) {
        Room room = liveRoom(gid);
        member(room, uid);
        return info(room, uid);
    }

    private JSONObject info(Room room, int uid) {
        Member me = room.members.get(uid);
        JSONArray members = new JSONArray();
        for (Member member : room.members.values()) {
            User user = user(member.uid);
            members.put(Json.obj("user_id", member.uid, "name", displayName(member), "role", member.role,
                    "avatar_url", user.avatar == null ? "" : backend.url() + "v1/group/avatar/user/" + member.uid
                            + "?v=" + user.avatarVersion,
                    "frame_item_id", user.frames.optLong("user"), "bubble_item_id", user.frames.optLong("user_bubble"),
                    "muted_until", member.mutedUntil));
        }
        JSONArray characters = new JSONArray();
        for (Char c : room.characters.values()) characters.put(characterJson(c));
        JSONArray blocked = new JSONArray();
        if (me != null) for (long gc : me.blocked) blocked.put(gc);
        return Json.obj("gid", room.gid, "code", room.code, "name", room.name, "avatar_url", groupAvatarUrl(room),
                "announcement", room.announcement, "member_count", room.members.size(), "version", room.version,
                "last_seq", room.lastSeq, "status", room.status,
                "settings", Json.obj("member_invite", room.memberInvite,
                        "member_add_character", room.memberAddCharacter, "all_muted", room.allMuted),
                "me", me == null ? null : Json.obj("user_id", uid, "role", me.role, "nickname", me.nickname,
                        "notify", me.notify, "daily_cap", me.dailyCap, "spent_today", me.spentToday,
                        "muted_until", me.mutedUntil, "blocked_chars", blocked),
                "members", members, "characters", characters, "presence", presence(room));
    }

    private JSONObject characterJson(Char c) {
        User owner = user(c.ownerUid);
        Accounts.Account account = backend.accounts.byId(c.ownerUid);
        return Json.obj("gc_id", c.gcId, "character_id", c.characterId, "owner_uid", c.ownerUid,
                "owner_name", account == null ? "" : account.username(), "name", c.name,
                "avatar_url", c.avatar == null ? "" : backend.url() + "v1/group/avatar/char/" + c.gcId
                        + "?v=" + c.avatarVersion,
                "model_id", c.modelId, "model_name", c.modelId > 0 ? "模型 #" + c.modelId : "",
                "frequency", c.frequency, "chattiness", c.chattiness, "muted_until", c.mutedUntil,
                "persona_version", c.personaVersion,
                "settings", Json.obj("frequency", c.frequency, "chattiness", c.chattiness,
                        "wakeup_enabled", c.wakeupEnabled, "daily_cap", c.dailyCap),
                "daily_cap", c.dailyCap, "spent_today", c.spentToday, "reply_price", REPLY_PRICE,
                "frame_item_id", owner.frames.optJSONObject("chars") == null ? 0
                        : owner.frames.optJSONObject("chars").optLong(String.valueOf(c.gcId)));
    }

    private JSONObject history(int uid, JSONObject body) {
        Room room = room(body.optLong("gid"));
        long visible = visibleSeq(room, uid);
        long before = body.optLong("before_seq");
        int limit = Math.max(1, Math.min(HISTORY_MAX, body.optInt("limit", 50)));
        List<JSONObject> page = new ArrayList<>();
        for (int i = room.messages.size() - 1; i >= 0 && page.size() < limit; i--) {
            JSONObject message = room.messages.get(i);
            long seq = message.optLong("seq");
            if (seq <= visible && (before <= 0 || seq < before)) page.add(Json.copy(message));
        }
        Collections.reverse(page);
        return Json.obj("messages", new JSONArray(page),
                "oldest_seq", room.messages.isEmpty() ? 0 : room.messages.get(0).optLong("seq"));
    }

    private JSONObject send(Accounts.Account account, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, account.id);
        String clientMsgId = body.optString("client_msg_id").trim();
        if (clientMsgId.isEmpty()) throw ApiError.invalid("缺少 client_msg_id");
        for (JSONObject message : room.messages) {
            if (clientMsgId.equals(message.optString("client_msg_id"))) return ack(room, message);
        }
        long now = System.currentTimeMillis();
        if (room.allMuted && !manager(member)) throw nack(clientMsgId, "all_muted", "全员禁言中，暂时不能发言");
        if (member.mutedUntil == -1 || member.mutedUntil > now) throw nack(clientMsgId, "muted", "你已被禁言");
        String kind = body.optString("kind", "text");
        String text = body.optString("text").trim();
        JSONObject attached = null;
        JSONObject sentMedia = body.optJSONObject("media");
        if (sentMedia != null && !sentMedia.optString("media_id").isEmpty()) {
            Media stored = media.get(sentMedia.optString("media_id"));
            if (stored == null || stored.gid != room.gid) throw nack(clientMsgId, "media_expired", "文件已过期，请重新发送");
            attached = mediaJson(stored);
        }
        if (text.isEmpty() && attached == null) throw nack(clientMsgId, "empty", "消息不能为空");
        if (text.codePointCount(0, text.length()) > 2000) throw nack(clientMsgId, "too_long", "消息太长了");
        JSONObject message = Json.obj("kind", attached == null ? "text" : kind,
                "sender", Json.obj("type", "user", "id", account.id, "name", displayName(member)),
                "text", text, "client_msg_id", clientMsgId, "mentions", mentions(body.optJSONArray("mentions")),
                "reply_to", body.optLong("reply_to"), "media", attached);
        append(room, message);
        member.readSeq = Math.max(member.readSeq, message.optLong("seq"));
        answer(room, member, message);
        return ack(room, message);
    }

    private JSONObject ack(Room room, JSONObject message) {
        return Json.obj("type", "ack", "gid", room.gid, "client_msg_id", message.optString("client_msg_id"),
                "seq", message.optLong("seq"), "ts", message.optLong("ts"));
    }

    private static ApiError nack(String clientMsgId, String code, String message) {
        return new ApiError(403, code, message).with("ack",
                Json.obj("type", "nack", "client_msg_id", clientMsgId, "code", code, "message", message));
    }

    private JSONObject read(int uid, JSONObject body) {
        Room room = room(body.optLong("gid"));
        Member member = member(room, uid);
        long before = member.readSeq;
        member.readSeq = Math.max(member.readSeq, Math.min(room.lastSeq, body.optLong("seq")));
        if (member.readSeq > before) {
            queue(uid, Json.obj("type", "read_update", "gid", room.gid, "seq", member.readSeq,
                    "_device", body.optString("device_id")));
        }
        return Json.obj("gid", room.gid, "read_seq", member.readSeq);
    }

    private JSONObject presence(Room room) {
        long now = System.currentTimeMillis();
        int humans = 0;
        for (Member member : room.members.values()) {
            if (now - user(member.uid).lastSeen < ONLINE_MS) humans++;
        }
        int characters = 0;
        for (Char c : room.characters.values()) {
            if (c.mutedUntil != -1 && c.mutedUntil <= now) characters++;
        }
        return Json.obj("gid", room.gid, "online_total", humans + characters, "online_humans", humans,
                "online_characters", characters, "presence_version", presenceVersion++);
    }

    /** Blocks (releasing the lock) until something is past the cursors or the wait runs out. */
    private JSONObject poll(int uid, JSONObject body) {
        JSONObject cursors = body.optJSONObject("cursors");
        if (cursors == null) cursors = new JSONObject();
        long evCursor = body.optLong("ev_cursor");
        // A fresh poller (ev_cursor 0) starts from now: queued frames are live notices, not history.
        if (evCursor <= 0) evCursor = nextEvent - 1;
        long deadline = System.currentTimeMillis() + Math.max(0, Math.min(POLL_MAX_S, body.optInt("wait_s", POLL_MAX_S))) * 1000L;
        User user = user(uid);
        while (true) {
            user.lastSeen = System.currentTimeMillis();
            JSONArray events = new JSONArray();
            JSONObject nextCursors = new JSONObject();
            collectMessages(uid, cursors, events, nextCursors);
            dueWakeups(uid);
            long nextEv = evCursor;
            for (JSONObject queued : user.events) {
                long id = queued.optLong("_id");
                if (id <= evCursor) continue;
                JSONObject frame = Json.copy(queued);
                frame.remove("_id");
                frame.remove("_device");
                events.put(frame);
                nextEv = Math.max(nextEv, id);
            }
            long left = deadline - System.currentTimeMillis();
            if (events.length() > 0 || left <= 0) {
                return Json.obj("events", events, "cursors", nextCursors, "ev_cursor", nextEv);
            }
            try {
                wait(left);
            } catch (InterruptedException stopping) {
                // The backend is stopping: answer what there is.
                Thread.currentThread().interrupt();
                return Json.obj("events", events, "cursors", nextCursors, "ev_cursor", nextEv);
            }
        }
    }

    private void collectMessages(int uid, JSONObject cursors, JSONArray events, JSONObject nextCursors) {
        User user = user(uid);
        for (Room room : rooms.values()) {
            long visible = room.members.containsKey(uid) ? room.lastSeq : user.former.getOrDefault(room.gid, -1L);
            if (visible < 0) continue;
            String key = String.valueOf(room.gid);
            long cursor = cursors.optLong(key);
            List<JSONObject> newer = new ArrayList<>();
            for (JSONObject message : room.messages) {
                long seq = message.optLong("seq");
                if (seq > cursor && seq <= visible) newer.add(message);
            }
            put(nextCursors, key, Math.max(cursor, visible));
            if (newer.size() > POLL_BATCH) {
                List<JSONObject> tail = newer.subList(newer.size() - POLL_BATCH, newer.size());
                JSONArray batch = new JSONArray();
                for (JSONObject message : tail) batch.put(Json.copy(message));
                events.put(Json.obj("type", "sync", "gid", room.gid, "messages", batch, "truncated", true));
            } else {
                for (JSONObject message : newer) {
                    JSONObject frame = Json.copy(message);
                    put(frame, "type", "msg");
                    events.put(frame);
                }
            }
        }
    }

    // —— the socket ——

    private void socket(SocketServer.Connection connection) throws Exception {
        if (refuseSocket) {
            connection.reject(503, "websocket unavailable");
            return;
        }
        connection.accept();
        JSONObject hello = parse(connection.receive());
        Accounts.Account account = hello == null || !"hello".equals(hello.optString("type")) ? null
                : backend.accounts.bySession(hello.optString("session_token"));
        if (account == null) {
            connection.send(Json.obj("type", "bye", "reason", hello == null ? "bad_hello" : "unauthorized",
                    "message", "登录已过期，请重新登录").toString());
            return;
        }
        String device = hello.optString("device_id");
        JSONObject cursors = hello.optJSONObject("cursors") == null ? new JSONObject() : Json.copy(hello.optJSONObject("cursors"));
        JSONObject welcome;
        long evCursor;
        synchronized (this) {
            user(account.id).lastSeen = System.currentTimeMillis();
            evCursor = nextEvent - 1;
            welcome = Json.obj("type", "welcome", "user", Json.obj("id", account.id, "name", account.username()),
                    "groups", list(account.id).optJSONArray("groups"), "limits", Json.obj("bg_check_minutes", 30));
            for (Room room : rooms.values()) {
                if (!room.members.containsKey(account.id) || !"active".equals(room.status)) continue;
                JSONObject presence = presence(room);
                put(presence, "type", "presence");
                for (int uid : room.members.keySet()) queue(uid, Json.copy(presence));
            }
        }
        connection.send(welcome.toString());
        Thread pusher = new Thread(() -> push(connection, account.id, device, cursors, evCursor),
                "group-ws-push-" + account.id);
        pusher.setDaemon(true);
        pusher.start();
        try {
            for (JSONObject frame = parse(connection.receive()); frame != null; frame = parse(connection.receive())) {
                if ("bye".equals(frame.optString("type"))) break;
                socketFrames.add(Json.copy(frame));
                JSONObject reply = socketFrame(account, device, frame);
                if (reply != null) connection.send(reply.toString());
            }
        } finally {
            connection.close(1000);
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private synchronized JSONObject socketFrame(Accounts.Account account, String device, JSONObject frame) {
        user(account.id).lastSeen = System.currentTimeMillis();
        try {
            switch (frame.optString("type")) {
                case "send":
                    return send(account, frame);
                case "read":
                    put(frame, "device_id", device);
                    JSONObject read = read(account.id, frame);
                    return Json.obj("type", "read_ack", "gid", read.optLong("gid"), "seq", read.optLong("read_seq"));
                case "typing":
                    typing(account.id, frame);
                    return null;
                case "dm_ack":
                    dmAck(account.id, frame);
                    return null;
                case "cmd_ack":
                    cmdAck(account.id, frame);
                    return null;
                default:
                    return null;
            }
        } catch (ApiError error) {
            JSONObject nack = error.body().optJSONObject("ack");
            return nack != null ? nack : Json.obj("type", "error", "gid", frame.optLong("gid"),
                    "code", error.errorCode, "message", error.getMessage());
        }
    }

    /** Sends the connection what reaches past its cursors, until it closes. */
    private void push(SocketServer.Connection connection, int uid, String device, JSONObject cursors, long evCursor) {
        long ev = evCursor;
        try {
            while (!connection.isClosed()) {
                JSONArray frames = new JSONArray();
                synchronized (this) {
                    JSONObject next = new JSONObject();
                    collectMessages(uid, cursors, frames, next);
                    for (Iterator<String> keys = next.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        put(cursors, key, next.optLong(key));
                    }
                    dueWakeups(uid);
                    for (JSONObject queued : user(uid).events) {
                        long id = queued.optLong("_id");
                        if (id <= ev) continue;
                        ev = id;
                        if (!device.isEmpty() && device.equals(queued.optString("_device"))) continue;
                        JSONObject frame = Json.copy(queued);
                        frame.remove("_id");
                        frame.remove("_device");
                        frames.put(frame);
                    }
                    if (frames.length() == 0) {
                        wait(1000);
                        continue;
                    }
                }
                for (int i = 0; i < frames.length(); i++) connection.send(frames.getJSONObject(i).toString());
            }
        } catch (Exception gone) {
            // The app hung up or the backend stopped.
        }
    }

    /** Tells the room's other members someone is writing. */
    private void typing(int uid, JSONObject frame) {
        Room room = rooms.get(frame.optLong("gid"));
        Member member = room == null ? null : room.members.get(uid);
        if (member == null) return;
        JSONObject typing = Json.obj("type", "typing", "gid", room.gid, "state", frame.optString("state", "writing"),
                "sender", Json.obj("type", "user", "id", uid, "name", displayName(member)));
        for (int other : room.members.keySet()) if (other != uid) queue(other, Json.copy(typing));
    }

    private static JSONObject parse(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    // —— joining ——

    private JSONObject create(Accounts.Account account, JSONObject body) {
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw ApiError.invalid("请填写群名称");
        if (name.codePointCount(0, name.length()) > 20) throw ApiError.invalid("群名称最多 20 个字");
        Room room = newRoom(name, account.id);
        setGroupAvatar(room, body.optString("avatar"));
        event(room, "group_created", "user_id", account.id, "user_name", account.username());
        return info(room, account.id);
    }

    private Room newRoom(String name, int ownerUid) {
        Room room = new Room();
        room.gid = nextGid++;
        room.code = String.valueOf(room.gid);
        room.name = name;
        room.ownerUid = ownerUid;
        if (ownerUid > 0) {
            Member owner = new Member();
            owner.uid = ownerUid;
            owner.role = "owner";
            room.members.put(ownerUid, owner);
            user(ownerUid).former.remove(room.gid);
        }
        rooms.put(room.gid, room);
        return room;
    }

    private JSONObject joinPreview(int uid, JSONObject body) {
        Room room = byToken(body.optString("token"));
        return Json.obj("gid", room.gid, "name", room.name, "avatar_url", groupAvatarUrl(room),
                "member_count", room.members.size(), "already_member", room.members.containsKey(uid));
    }

    private JSONObject join(Accounts.Account account, JSONObject body) {
        Room room = byToken(body.optString("token"));
        if (room.members.containsKey(account.id)) {
            throw new ApiError(409, "already_member", "你已经在这个群里了").with("gid", room.gid);
        }
        addMember(room, account);
        return info(room, account.id);
    }

    private void addMember(Room room, Accounts.Account account) {
        Member member = new Member();
        member.uid = account.id;
        room.members.put(account.id, member);
        user(account.id).former.remove(room.gid);
        room.version++;
        JSONObject joined = event(room, "member_joined", "user_id", account.id, "user_name", account.username());
        member.readSeq = joined.optLong("seq") - 1;
        changed(room);
    }

    /** The official support room; the caller joins it on first use. */
    private JSONObject support(Accounts.Account account) {
        Room room = supportGid > 0 ? rooms.get(supportGid) : null;
        if (room == null || !"active".equals(room.status)) {
            room = newRoom("官方客服群", 0);
            room.memberInvite = false;
            room.memberAddCharacter = false;
            room.announcement = "有问题直接在群里说，客服看到会尽快回复。";
            supportGid = room.gid;
        }
        if (!room.members.containsKey(account.id)) addMember(room, account);
        return info(room, account.id);
    }

    private Room byToken(String token) {
        for (Room room : rooms.values()) {
            if (!token.isEmpty() && token.equals(room.inviteToken)) {
                if ("dissolved".equals(room.status)) throw new ApiError(410, "group_dissolved", "群聊已解散");
                if ("banned".equals(room.status)) throw new ApiError(403, "group_banned", "该群因违规已被封禁");
                if (room.inviteExpires < System.currentTimeMillis()) {
                    throw new ApiError(410, "invite_expired", "二维码已过期，请让群成员重新分享");
                }
                return room;
            }
        }
        throw new ApiError(404, "invite_invalid", "二维码已失效，请让群成员重新分享");
    }

    private JSONObject invite(int uid, JSONObject body, boolean reset) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        if (reset ? !manager(member) : !(manager(member) || room.memberInvite)) {
            throw new ApiError(403, "no_permission", reset ? "只有群主和管理员可以重置二维码" : "群主关闭了成员邀请");
        }
        long now = System.currentTimeMillis();
        if (reset || room.inviteToken.isEmpty() || room.inviteExpires < now) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            room.inviteToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            room.inviteExpires = now + INVITE_TTL_MS;
            if (reset) event(room, "invite_reset", "by", uid);
        }
        return Json.obj("gid", room.gid, "url", "daldenia://grouproom/join?t=" + room.inviteToken,
                "token", room.inviteToken, "expires_at", room.inviteExpires, "name", room.name,
                "member_count", room.members.size());
    }

    // —— settings ——

    private JSONObject update(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        requireManager(member(room, uid));
        JSONArray fields = new JSONArray();
        if (body.has("name")) {
            String name = body.optString("name").trim();
            if (name.isEmpty() || name.codePointCount(0, name.length()) > 20) throw ApiError.invalid("群名称需为 1-20 个字");
            room.name = name;
            fields.put("name");
        }
        if (body.has("announcement")) {
            String text = body.optString("announcement").trim();
            if (text.codePointCount(0, text.length()) > 500) throw ApiError.invalid("群公告最多 500 字");
            room.announcement = text;
            fields.put("announcement");
        }
        if (body.has("avatar")) {
            setGroupAvatar(room, body.optString("avatar"));
            fields.put("avatar");
        }
        if (fields.length() == 0) throw ApiError.invalid("没有要修改的内容");
        room.version++;
        event(room, "group_updated", "by", uid, "fields", fields, "group_name", room.name);
        changed(room);
        return info(room, uid);
    }

    private JSONObject memberSettings(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        if (body.has("nickname")) {
            String nickname = body.optString("nickname").trim();
            if (nickname.codePointCount(0, nickname.length()) > 16) throw ApiError.invalid("群昵称最多 16 个字");
            member.nickname = nickname;
            room.version++;
            changed(room);
        }
        if (body.has("notify")) {
            String notify = body.optString("notify");
            if (!"all".equals(notify) && !"mention".equals(notify) && !"off".equals(notify)) {
                throw ApiError.invalid("通知方式无效");
            }
            member.notify = notify;
        }
        if (body.has("daily_cap")) {
            double cap = body.optDouble("daily_cap", -1);
            if (!(cap >= 0)) throw ApiError.invalid("每日上限无效");
            member.dailyCap = cap;
        }
        JSONArray blocked = body.optJSONArray("blocked_chars");
        if (blocked != null) {
            member.blocked.clear();
            for (int i = 0; i < blocked.length(); i++) {
                if (room.characters.containsKey(blocked.optLong(i))) member.blocked.add(blocked.optLong(i));
            }
        }
        return info(room, uid);
    }

    private JSONObject muteAll(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        requireManager(member(room, uid));
        boolean on = body.optBoolean("on");
        if (room.allMuted != on) {
            room.allMuted = on;
            room.version++;
            event(room, on ? "all_muted" : "all_unmuted", "by", uid);
            changed(room);
        }
        return Json.obj("gid", room.gid, "all_muted", room.allMuted);
    }

    private JSONObject leave(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        if ("owner".equals(member.role)) throw new ApiError(403, "no_permission", "群主不能退出，可以解散群聊");
        for (Iterator<Char> it = room.characters.values().iterator(); it.hasNext(); ) {
            Char c = it.next();
            if (c.ownerUid != uid) continue;
            it.remove();
            event(room, "character_removed", "gc_id", c.gcId, "character_name", c.name);
        }
        room.members.remove(uid);
        room.version++;
        JSONObject left = event(room, "member_left", "user_id", uid, "user_name", displayName(member));
        user(uid).former.put(room.gid, left.optLong("seq"));
        changed(room);
        return Json.obj("gid", room.gid);
    }

    private JSONObject dissolve(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        if (!"owner".equals(member.role)) throw new ApiError(403, "no_permission", "只有群主可以解散群聊");
        JSONObject dissolved = event(room, "dissolved", "by", uid);
        room.status = "dissolved";
        room.version++;
        for (Member m : room.members.values()) user(m.uid).former.put(room.gid, dissolved.optLong("seq"));
        room.members.clear();
        return Json.obj("gid", room.gid);
    }

    // —— characters ——

    private JSONObject addCharacter(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        if (!manager(member) && !room.memberAddCharacter) throw new ApiError(403, "no_permission", "群主关闭了成员邀请角色");
        String characterId = body.optString("character_id").trim();
        if (characterId.isEmpty()) throw ApiError.invalid("缺少角色");
        for (Char c : room.characters.values()) {
            if (c.ownerUid == uid && c.characterId.equals(characterId)) {
                throw new ApiError(409, "already_in_room", c.name + " 已经在群里了");
            }
        }
        JSONObject snapshot = body.optJSONObject("snapshot");
        if (snapshot == null || snapshot.optString("name").trim().isEmpty()) throw ApiError.invalid("角色资料不完整");
        Char c = new Char();
        c.gcId = nextGc++;
        c.characterId = characterId;
        c.ownerUid = uid;
        c.modelId = body.optLong("model_id");
        applySnapshot(c, snapshot);
        c.fallbackModelId = body.optLong("fallback_model_id");
        c.thinkingLevel = body.optString("thinking_level");
        room.characters.put(c.gcId, c);
        room.version++;
        event(room, "character_added", "gc_id", c.gcId, "owner_uid", uid, "character_name", c.name);
        changed(room);
        return Json.obj("gc_id", c.gcId, "info", info(room, uid));
    }

    private JSONObject updateCharacter(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        Char c = character(room, body);
        boolean owner = c.ownerUid == uid;
        if (body.has("mute_minutes")) {
            if (!owner && !manager(member)) throw new ApiError(403, "no_permission", "只有邀请人或管理员可以暂停角色");
            int minutes = body.optInt("mute_minutes");
            c.mutedUntil = minutes < 0 ? -1 : minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L;
            if (minutes == 0) event(room, "character_unmuted", "gc_id", c.gcId, "character_name", c.name);
            else event(room, "character_muted", "gc_id", c.gcId, "character_name", c.name, "minutes", minutes);
        }
        boolean ownerFields = body.has("snapshot") || body.has("model_id") || body.has("settings")
                || body.has("fallback_model_id") || body.has("thinking_level");
        if (ownerFields && !owner) throw new ApiError(403, "no_permission", "只有邀请人可以修改这个角色");
        JSONObject snapshot = body.optJSONObject("snapshot");
        if (snapshot != null) {
            applySnapshot(c, snapshot);
            c.personaVersion++;
        }
        if (body.has("model_id")) c.modelId = body.optLong("model_id");
        if (body.has("fallback_model_id")) c.fallbackModelId = body.optLong("fallback_model_id");
        if (body.has("thinking_level")) c.thinkingLevel = body.optString("thinking_level");
        JSONObject settings = body.optJSONObject("settings");
        if (settings != null) {
            if (settings.has("frequency")) {
                String frequency = settings.optString("frequency");
                if (!Set.of("quiet", "normal", "active", "chatty").contains(frequency)) throw ApiError.invalid("活跃度无效");
                c.frequency = frequency;
            }
            if (settings.has("chattiness")) c.chattiness = Math.max(0, Math.min(100, settings.optInt("chattiness")));
            if (settings.has("wakeup_enabled")) c.wakeupEnabled = settings.optBoolean("wakeup_enabled");
            if (settings.has("daily_cap")) {
                double cap = settings.optDouble("daily_cap", -1);
                if (!(cap >= 0)) throw ApiError.invalid("每日上限无效");
                c.dailyCap = cap;
            }
        }
        room.version++;
        changed(room);
        return Json.obj("gc_id", c.gcId, "info", info(room, uid));
    }

    private JSONObject removeCharacter(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        Char c = character(room, body);
        if (c.ownerUid != uid && !manager(member)) throw new ApiError(403, "no_permission", "只有邀请人或管理员可以移出角色");
        room.characters.remove(c.gcId);
        for (Member m : room.members.values()) m.blocked.remove(c.gcId);
        room.version++;
        event(room, "character_removed", "gc_id", c.gcId, "character_name", c.name);
        changed(room);
        return Json.obj("info", info(room, uid));
    }

    private void applySnapshot(Char c, JSONObject snapshot) {
        c.name = snapshot.optString("name", c.name).trim();
        c.persona = snapshot.optString("persona", c.persona);
        c.groupPersona = snapshot.optString("group_persona", "");
        c.ownerCall = snapshot.optString("owner_call", "");
        JSONArray card = snapshot.optJSONArray("card");
        if (card != null) c.card = card;
        JSONArray toolNames = snapshot.optJSONArray("tools");
        if (toolNames != null) c.toolNames = toolNames;
        byte[] avatar = decodeBase64(snapshot.optString("avatar"));
        if (avatar != null) {
            c.avatar = avatar;
            c.avatarVersion++;
            long gc = c.gcId;
            backend.registerRaw("v1/group/avatar/char/" + gc, (exchange, b) -> serveAvatar(exchange, charAvatar(gc)));
        }
    }

    private synchronized byte[] charAvatar(long gc) {
        for (Room room : rooms.values()) {
            Char c = room.characters.get(gc);
            if (c != null) return c.avatar;
        }
        return null;
    }

    private JSONObject wakeups(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        member(room, uid);
        Char c = character(room, body);
        return Json.obj("wakeups", new JSONArray(c.wakeups));
    }

    private JSONObject wakeupCancel(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        long id = body.optLong("id");
        for (Char c : room.characters.values()) {
            for (JSONObject wakeup : c.wakeups) {
                if (wakeup.optLong("id") != id) continue;
                if (c.ownerUid != uid && !manager(member)) throw new ApiError(403, "no_permission", "只有邀请人可以删除唤醒");
                if (!"pending".equals(wakeup.optString("status"))) throw new ApiError(409, "not_pending", "这条唤醒已经结束了");
                put(wakeup, "status", "cancelled");
                put(wakeup, "result", "user");
                return Json.obj("id", id);
            }
        }
        throw new ApiError(404, "wakeup_not_found", "没有这条唤醒");
    }

    /** Every pending wake-up falls due now (its time passed); the owner's phone gets it on its next push or poll. */
    public synchronized int makeWakeupsDue() {
        int count = 0;
        for (Room room : rooms.values()) {
            for (Char c : room.characters.values()) {
                for (JSONObject wakeup : c.wakeups) {
                    if (!"pending".equals(wakeup.optString("status"))) continue;
                    put(wakeup, "due_at", System.currentTimeMillis());
                    count++;
                }
            }
        }
        notifyAll();
        return count;
    }

    /** Hands each due wake-up of the user's characters to their phone as a wakeup.dm command. */
    private void dueWakeups(int uid) {
        long now = System.currentTimeMillis();
        for (Room room : rooms.values()) {
            if (!"active".equals(room.status)) continue;
            for (Char c : room.characters.values()) {
                if (c.ownerUid != uid) continue;
                for (JSONObject wakeup : c.wakeups) {
                    if (!"pending".equals(wakeup.optString("status")) || wakeup.optLong("due_at") > now) continue;
                    put(wakeup, "status", "fired");
                    put(wakeup, "result", "dm_sent");
                    queue(uid, Json.obj("type", "cmd", "cmd", "wakeup.dm", "id", "w" + wakeup.optLong("id"),
                            "character_id", c.characterId, "gid", room.gid, "gc_id", c.gcId,
                            "event_text", "在群「" + room.name + "」里答应的提醒到点了：" + wakeup.optString("note"),
                            "expires_at", now + 10 * 60_000L));
                }
            }
        }
    }

    /** The phone's outcome of a wakeup.dm command (done, skipped or failed). */
    private void cmdAck(int uid, JSONObject frame) {
        for (Room room : rooms.values()) {
            for (Char c : room.characters.values()) {
                if (c.ownerUid != uid) continue;
                for (JSONObject wakeup : c.wakeups) {
                    if (!frame.optString("id").equals("w" + wakeup.optLong("id"))) continue;
                    put(wakeup, "result", "dm_" + frame.optString("result"));
                }
            }
        }
    }

    // —— private messages, push, tools ——

    private JSONObject dmAck(int uid, JSONObject body) {
        String id = body.optString("id");
        user(uid).dms.removeIf(dm -> dm.optString("id").equals(id));
        return Json.obj("id", id);
    }

    private JSONObject dmRecall(int uid, JSONObject body) {
        String characterId = body.optString("character_id");
        if (characterId.isEmpty()) throw ApiError.invalid("缺少角色");
        JSONArray turns = body.optJSONArray("turns");
        boolean enabled = body.optBoolean("enabled");
        User user = user(uid);
        if (enabled) user.recalls.put(characterId, Json.obj("turns", turns == null ? new JSONArray() : turns));
        else user.recalls.remove(characterId);
        return Json.obj("character_id", characterId, "stored", enabled && turns != null ? turns.length() : 0);
    }

    private JSONObject pushRegister(int uid, JSONObject body) {
        if (body.optString("vendor").isEmpty() || body.optString("token").isEmpty()) throw ApiError.invalid("缺少推送令牌");
        user(uid).push = Json.copy(body);
        user(uid).push.remove("session_token");
        return Json.obj("registered", true);
    }

    private JSONObject toolResult(int uid, JSONObject body) {
        String id = body.optString("id");
        toolResults.put(id, Json.copy(body));
        Tool tool = tools.get(id);
        if (tool == null) return Json.obj("id", id, "accepted", false);
        // A drawing's request stays until char_media posts the picture with its ticket.
        if (!"generate_image".equals(tool.name)) tools.remove(id);
        Room room = rooms.get(tool.gid);
        Char c = room == null ? null : room.characters.get(tool.gc);
        if (c == null || c.ownerUid != uid || !"active".equals(room.status)) return Json.obj("id", id, "accepted", false);
        if (!"generate_image".equals(tool.name)) {
            String output = body.optString("output");
            String said;
            try {
                JSONObject parsed = new JSONObject(output);
                said = parsed.has("error") ? "没办成：" + parsed.optString("error")
                        : "查到了：" + clip(parsed.optJSONObject("weather") != null
                        ? parsed.optString("city") + " " + parsed.optJSONObject("weather").optString("temperature_text",
                        parsed.optJSONObject("weather").toString()) : output, 120);
            } catch (JSONException error) {
                said = "查到了：" + clip(output, 120);
            }
            append(room, Json.obj("kind", "text", "sender", charSender(c), "text", said, "reply_to", tool.askSeq));
        }
        return Json.obj("id", id, "accepted", true);
    }

    private JSONObject charMedia(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Char c = room.characters.get(body.optLong("gc_id"));
        if (c == null || c.ownerUid != uid) throw new ApiError(403, "no_permission", "不能替这个角色发图");
        Tool ticket = null;
        for (Tool tool : tools.values()) {
            if (tool.gc == c.gcId && tool.ticket.equals(body.optString("ticket"))) ticket = tool;
        }
        Media stored = media.get(body.optString("media_id"));
        if (ticket == null || stored == null || stored.gid != room.gid) throw new ApiError(410, "media_expired", "这张图已经过期了");
        tools.remove(ticket.id);
        JSONObject message = append(room, Json.obj("kind", "image", "sender", charSender(c),
                "text", body.optString("description"), "media", mediaJson(stored), "reply_to", ticket.askSeq));
        return Json.obj("seq", message.optLong("seq"));
    }

    private JSONObject frames(int uid, JSONObject body) {
        JSONObject frames = body.optJSONObject("frames");
        if (frames == null) throw ApiError.invalid("缺少 frames");
        user(uid).frames = Json.copy(frames);
        for (Room room : rooms.values()) {
            if (room.members.containsKey(uid) && "active".equals(room.status)) {
                room.version++;
                changed(room);
            }
        }
        return Json.obj("saved", true);
    }

    private JSONObject avatar(int uid, JSONObject body) {
        User user = user(uid);
        String data = body.optString("avatar");
        user.avatar = data.isEmpty() ? null : decodeBase64(data);
        if (!data.isEmpty() && user.avatar == null) throw ApiError.invalid("头像无法识别");
        user.avatarVersion++;
        backend.registerRaw("v1/group/avatar/user/" + uid, (exchange, b) -> serveAvatar(exchange, userAvatar(uid)));
        for (Room room : rooms.values()) {
            if (room.members.containsKey(uid) && "active".equals(room.status)) {
                room.version++;
                changed(room);
            }
        }
        return Json.obj("avatar_url", user.avatar == null ? "" : backend.url() + "v1/group/avatar/user/" + uid);
    }

    private synchronized byte[] userAvatar(int uid) {
        return user(uid).avatar;
    }

    private JSONObject report(int uid, JSONObject body) {
        Room room = room(body.optLong("gid"));
        if (!room.members.containsKey(uid) && !user(uid).former.containsKey(room.gid)) {
            throw new ApiError(403, "not_member", "你不在这个群里");
        }
        JSONObject copy = Json.copy(body);
        copy.remove("session_token");
        put(copy, "reporter", uid);
        reports.add(copy);
        return Json.obj("accepted", true);
    }

    /** The sender takes back their own message within two minutes; owners and admins take back any. */
    private JSONObject recall(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member member = member(room, uid);
        long seq = body.optLong("seq");
        JSONObject target = null;
        for (JSONObject message : room.messages) {
            if (message.optLong("seq") == seq && !"event".equals(message.optString("kind"))) target = message;
        }
        if (target == null) throw new ApiError(404, "message_not_found", "这条消息不存在");
        if (target.optBoolean("recalled")) return Json.obj("gid", room.gid, "seq", seq);
        JSONObject sender = target.optJSONObject("sender");
        boolean own = sender != null && "user".equals(sender.optString("type")) && sender.optInt("id") == uid;
        if (own && !manager(member) && System.currentTimeMillis() - target.optLong("ts") > RECALL_MS) {
            throw new ApiError(403, "recall_expired", "超过 2 分钟的消息不能撤回");
        }
        if (!own && !manager(member)) throw new ApiError(403, "no_permission", "只能撤回自己的消息");
        put(target, "recalled", true);
        put(target, "text", "");
        target.remove("media");
        event(room, "recalled", "seq", seq, "by", uid, "self", own);
        return Json.obj("gid", room.gid, "seq", seq);
    }

    // —— member management (owner and admins) ——

    private JSONObject setAdmin(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member actor = member(room, uid);
        if (!"owner".equals(actor.role)) throw new ApiError(403, "no_permission", "只有群主可以设置管理员");
        Member target = target(room, actor, body);
        boolean on = body.optBoolean("on");
        if ("admin".equals(target.role) != on) {
            target.role = on ? "admin" : "member";
            room.version++;
            event(room, on ? "admin_set" : "admin_unset", "user_id", target.uid, "user_name", displayName(target), "by", uid);
            changed(room);
        }
        return info(room, uid);
    }

    /** minutes > 0 mutes for that long, -1 until lifted, 0 lifts it. */
    private JSONObject muteMember(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member actor = member(room, uid);
        Member target = target(room, actor, body);
        int minutes = body.optInt("minutes");
        target.mutedUntil = minutes < 0 ? -1 : minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L;
        room.version++;
        if (minutes == 0) event(room, "member_unmuted", "user_id", target.uid, "user_name", displayName(target), "by", uid);
        else event(room, "member_muted", "user_id", target.uid, "user_name", displayName(target), "by", uid, "minutes", minutes);
        changed(room);
        return info(room, uid);
    }

    private JSONObject removeMember(int uid, JSONObject body) {
        Room room = liveRoom(body.optLong("gid"));
        Member actor = member(room, uid);
        Member target = target(room, actor, body);
        for (Iterator<Char> it = room.characters.values().iterator(); it.hasNext(); ) {
            Char c = it.next();
            if (c.ownerUid != target.uid) continue;
            it.remove();
            event(room, "character_removed", "gc_id", c.gcId, "character_name", c.name);
        }
        room.members.remove(target.uid);
        room.version++;
        JSONObject kicked = event(room, "member_kicked", "user_id", target.uid, "user_name", displayName(target), "by", uid);
        user(target.uid).former.put(room.gid, kicked.optLong("seq"));
        queue(target.uid, Json.obj("type", "group_changed", "gid", room.gid));
        changed(room);
        return info(room, uid);
    }

    /** The member an owner or admin acts on: never themselves or the owner, and an admin only acts on members. */
    private static Member target(Room room, Member actor, JSONObject body) {
        if (!manager(actor)) throw new ApiError(403, "no_permission", "只有群主和管理员可以管理成员");
        Member target = room.members.get(body.optInt("user_id"));
        if (target == null) throw new ApiError(404, "member_not_found", "这位成员已不在群里");
        if (target.uid == actor.uid || "owner".equals(target.role)
                || ("admin".equals(target.role) && !"owner".equals(actor.role))) {
            throw new ApiError(403, "no_permission", "没有权限管理这位成员");
        }
        return target;
    }

    // —— characters answering ——

    /** Each character the message mentions answers it, paid by the sender (the reply's billing: payer_uid, fish_charged). */
    private void answer(Room room, Member sender, JSONObject message) {
        String text = message.optString("text");
        long now = System.currentTimeMillis();
        for (Char c : new ArrayList<>(room.characters.values())) {
            if (!mentions(message, c) || sender.blocked.contains(c.gcId)) continue;
            if (c.mutedUntil == -1 || c.mutedUntil > now) continue;
            if (sender.dailyCap > 0 && sender.spentToday + REPLY_PRICE > sender.dailyCap + 1e-9) {
                notice(sender.uid, room.gid, "daily_cap", "今天在本群花的猫粮已到上限，" + c.name + " 没有回复");
                continue;
            }
            if (c.dailyCap > 0 && c.spentToday + REPLY_PRICE > c.dailyCap + 1e-9) {
                notice(sender.uid, room.gid, "character_cap", c.name + " 今天的额度已用完");
                continue;
            }
            sender.spentToday += REPLY_PRICE;
            c.spentToday += REPLY_PRICE;
            String said = clip(text.replace("@" + c.name, "").trim(), 60);
            String call = sender.uid == c.ownerUid && !c.ownerCall.isEmpty() ? c.ownerCall : displayName(sender);
            String reply;
            if (said.isEmpty()) reply = call + "，叫我有什么事？";
            else if (said.endsWith("？") || said.endsWith("?")) reply = call + "问「" + said + "」——让我想想。";
            else reply = call + "说「" + said + "」，我听到了。";
            append(room, Json.obj("kind", "text", "sender", charSender(c), "text", reply,
                    "mentions", Json.arr(Json.obj("type", "user", "id", sender.uid)),
                    "reply_to", message.optLong("seq"),
                    "billing", Json.obj("payer_uid", sender.uid, "fish_charged", REPLY_PRICE)));
            followUp(room, c, sender, message, said);
        }
    }

    private void followUp(Room room, Char c, Member sender, JSONObject message, String said) {
        String text = message.optString("text");
        long now = System.currentTimeMillis();
        if (text.contains("私聊") && c.ownerUid > 0) {
            JSONObject dm = Json.obj("id", "d" + nextDm++, "character_id", c.characterId,
                    "segments", Json.arr("刚才在群「" + room.name + "」里，" + displayName(sender) + " 说：「" + said + "」",
                            "想单独和你聊聊这件事。"),
                    "notebook", new JSONArray(), "emotion_ops", new JSONArray(), "dt_round_id", "");
            user(c.ownerUid).dms.add(dm);
            JSONObject frame = Json.copy(dm);
            put(frame, "type", "dm");
            queue(c.ownerUid, frame);
        }
        if (text.contains("提醒") && c.wakeupEnabled) {
            c.wakeups.add(Json.obj("id", nextWakeup++, "repeat", "", "due_at", now + 60 * 60_000L,
                    "status", "pending", "result", "", "action", "group", "source", "reply", "note", said));
        }
        String tool = text.contains("天气") ? "get_today_weather" : text.contains("画") ? "generate_image" : "";
        if (!tool.isEmpty() && hasTool(c, tool) && c.ownerUid > 0) {
            Tool invocation = new Tool();
            invocation.id = "t" + nextTool++;
            invocation.gid = room.gid;
            invocation.gc = c.gcId;
            invocation.name = tool;
            invocation.askSeq = message.optLong("seq");
            invocation.ticket = "generate_image".equals(tool) ? Long.toHexString(RANDOM.nextLong()) : "";
            tools.put(invocation.id, invocation);
            queue(c.ownerUid, Json.obj("type", "cmd", "cmd", "tool.run", "id", invocation.id, "name", tool,
                    "character_id", c.characterId, "arguments", "generate_image".equals(tool)
                            ? Json.obj("prompt", said).toString() : "{}",
                    "expires_at", now + 5 * 60_000L, "group_name", room.name, "gid", room.gid, "gc_id", c.gcId,
                    "ticket", invocation.ticket));
        }
    }

    private static boolean hasTool(Char c, String tool) {
        for (int i = 0; i < c.toolNames.length(); i++) if (tool.equals(c.toolNames.optString(i))) return true;
        return false;
    }

    private static boolean mentions(JSONObject message, Char c) {
        JSONArray list = message.optJSONArray("mentions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject mention = list.optJSONObject(i);
            if (mention == null) continue;
            String type = mention.optString("type");
            if ("all".equals(type)) return true;
            if (("character".equals(type) || "char".equals(type)) && mention.optLong("id") == c.gcId) return true;
        }
        return !c.name.isEmpty() && message.optString("text").contains("@" + c.name);
    }

    private static JSONArray mentions(JSONArray sent) {
        JSONArray out = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject mention = sent.optJSONObject(i);
            if (mention != null && !mention.optString("type").isEmpty()) out.put(Json.copy(mention));
        }
        return out;
    }

    private static JSONObject charSender(Char c) {
        return Json.obj("type", "character", "id", c.gcId, "name", c.name, "character_id", c.characterId,
                "owner_uid", c.ownerUid);
    }

    // —— raw transfers (Bearer session token) ——

    private void mediaUpload(HttpExchange exchange, Backend backend) throws Exception {
        Accounts.Account account = bearer(exchange);
        if (account == null) {
            plain(exchange, 401, new ApiError(401, "unauthorized", "请先登录").body());
            return;
        }
        JSONObject query = query(exchange);
        byte[] data = Backend.readAll(exchange.getRequestBody());
        String mime = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject reply;
        int status = 200;
        synchronized (this) {
            Room room = rooms.get(query.optLong("gid"));
            if (room == null || !room.members.containsKey(account.id) || !"active".equals(room.status)) {
                status = 403;
                reply = new ApiError(403, "not_member", "你不在这个群里").body();
            } else if (data.length == 0) {
                status = 422;
                reply = ApiError.invalid("文件是空的").body();
            } else {
                Media stored = new Media();
                stored.id = "m" + nextMedia++;
                stored.gid = room.gid;
                stored.owner = account.id;
                stored.name = query.optString("name", stored.id);
                stored.mime = mime == null ? "application/octet-stream" : mime;
                stored.durationMs = query.optLong("duration_ms");
                stored.data = data;
                media.put(stored.id, stored);
                reply = Json.ok(mediaJson(stored));
            }
        }
        plain(exchange, status, reply);
    }

    private void mediaFile(HttpExchange exchange, Backend backend) throws Exception {
        Accounts.Account account = bearer(exchange);
        Media stored;
        synchronized (this) {
            stored = media.get(query(exchange).optString("id"));
            Room room = stored == null ? null : rooms.get(stored.gid);
            if (account == null || room == null || (!room.members.containsKey(account.id)
                    && !user(account.id).former.containsKey(room.gid))) stored = null;
        }
        if (stored == null) {
            plain(exchange, 404, new ApiError(404, "media_expired", "文件已过期").body());
            return;
        }
        bytes(exchange, 200, stored.mime, stored.data);
    }

    private void stickerMissing(HttpExchange exchange, Backend backend) throws Exception {
        if (bearer(exchange) == null) {
            plain(exchange, 401, new ApiError(401, "unauthorized", "请先登录").body());
            return;
        }
        JSONObject body = new JSONObject(new String(Backend.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONArray asked = body.optJSONArray("sha256");
        JSONArray missing = new JSONArray();
        synchronized (this) {
            for (int i = 0; asked != null && i < asked.length(); i++) {
                if (!stickers.containsKey(asked.optString(i))) missing.put(asked.optString(i));
            }
        }
        plain(exchange, 200, Json.ok(Json.obj("missing", missing)));
    }

    private void stickerUpload(HttpExchange exchange, Backend backend) throws Exception {
        if (bearer(exchange) == null) {
            plain(exchange, 401, new ApiError(401, "unauthorized", "请先登录").body());
            return;
        }
        byte[] data = Backend.readAll(exchange.getRequestBody());
        if (data.length == 0) {
            plain(exchange, 422, ApiError.invalid("表情是空的").body());
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b));
        synchronized (this) {
            stickers.put(hex.toString(), data);
        }
        plain(exchange, 200, Json.ok(Json.obj("sha256", hex.toString())));
    }

    private void serveAvatar(HttpExchange exchange, byte[] data) throws Exception {
        if (data == null) {
            plain(exchange, 404, new ApiError(404, "not_found", "没有头像").body());
            return;
        }
        bytes(exchange, 200, "image/webp", data);
    }

    private Accounts.Account bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        return backend.accounts.bySession(header.substring(7).trim());
    }

    private static JSONObject query(HttpExchange exchange) {
        JSONObject params = new JSONObject();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            put(params, URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void plain(HttpExchange exchange, int status, JSONObject body) throws Exception {
        bytes(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange exchange, int status, String type, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    // —— test hooks ——

    /** Bans (or lifts the ban on) a room, as the platform would. */
    public synchronized void ban(long gid, boolean banned) {
        Room room = rooms.get(gid);
        if (room == null) return;
        room.status = banned ? "banned" : "active";
        room.version++;
        event(room, banned ? "group_banned" : "group_unbanned", "admin", true);
    }

    /** Lets a room's current invite run out, as seven days would. */
    public synchronized void expireInvite(long gid) {
        Room room = rooms.get(gid);
        if (room != null) room.inviteExpires = System.currentTimeMillis() - 1;
    }

    /** A copy of a room's messages, oldest first. */
    public synchronized List<JSONObject> messages(long gid) {
        List<JSONObject> copy = new ArrayList<>();
        Room room = rooms.get(gid);
        if (room != null) for (JSONObject message : room.messages) copy.add(Json.copy(message));
        return copy;
    }

    /** The gids of every room, in creation order. */
    public synchronized List<Long> roomIds() {
        return new ArrayList<>(rooms.keySet());
    }

    // —— helpers ——

    private Room room(long gid) {
        Room room = rooms.get(gid);
        if (room == null) throw new ApiError(404, "not_found", "群聊不存在");
        return room;
    }

    private Room liveRoom(long gid) {
        Room room = room(gid);
        if ("dissolved".equals(room.status)) throw new ApiError(410, "group_dissolved", "群聊已解散");
        if ("banned".equals(room.status)) throw new ApiError(403, "group_banned", "该群因违规已被封禁");
        return room;
    }

    private Room liveRoom(JSONObject body) {
        return liveRoom(body.optLong("gid"));
    }

    private static Member member(Room room, int uid) {
        Member member = room.members.get(uid);
        if (member == null) throw new ApiError(403, "not_member", "你已不在这个群里");
        return member;
    }

    private static Char character(Room room, JSONObject body) {
        Char c = room.characters.get(body.optLong("gc_id"));
        if (c == null) throw new ApiError(404, "character_not_found", "这个角色已不在群里");
        return c;
    }

    private static boolean manager(Member member) {
        return "owner".equals(member.role) || "admin".equals(member.role);
    }

    private static void requireManager(Member member) {
        if (!manager(member)) throw new ApiError(403, "no_permission", "只有群主和管理员可以这样做");
    }

    private long visibleSeq(Room room, int uid) {
        if (room.members.containsKey(uid)) return room.lastSeq;
        Long former = user(uid).former.get(room.gid);
        if (former == null) throw new ApiError(403, "not_member", "你已不在这个群里");
        return former;
    }

    private String displayName(Member member) {
        if (!member.nickname.isEmpty()) return member.nickname;
        Accounts.Account account = backend.accounts.byId(member.uid);
        return account == null ? "用户" + member.uid : account.username();
    }

    private String groupAvatarUrl(Room room) {
        return room.avatar == null ? "" : backend.url() + "v1/group/avatar/group/" + room.gid + "?v=" + room.avatarVersion;
    }

    private void setGroupAvatar(Room room, String base64) {
        byte[] data = decodeBase64(base64);
        if (data == null) return;
        room.avatar = data;
        room.avatarVersion++;
        long gid = room.gid;
        backend.registerRaw("v1/group/avatar/group/" + gid, (exchange, b) -> serveAvatar(exchange, groupAvatar(gid)));
    }

    private synchronized byte[] groupAvatar(long gid) {
        Room room = rooms.get(gid);
        return room == null ? null : room.avatar;
    }

    private JSONObject mediaJson(Media stored) {
        return Json.obj("media_id", stored.id, "name", stored.name, "mime", stored.mime, "size", stored.data.length,
                "duration_ms", stored.durationMs, "url", backend.url() + "v1/group/media/file?id=" + stored.id);
    }

    private JSONObject append(Room room, JSONObject message) {
        room.lastSeq++;
        put(message, "gid", room.gid);
        put(message, "seq", room.lastSeq);
        put(message, "ts", System.currentTimeMillis());
        room.messages.add(message);
        notifyAll();
        return message;
    }

    private JSONObject event(Room room, String name, Object... fields) {
        JSONObject event = Json.obj(fields);
        put(event, "name", name);
        return append(room, Json.obj("kind", "event", "sender", Json.obj("type", "system", "id", 0),
                "text", "", "event", event));
    }

    /** Tells every member's phone to refetch the room info. */
    private void changed(Room room) {
        for (int uid : room.members.keySet()) queue(uid, Json.obj("type", "group_changed", "gid", room.gid));
    }

    private void notice(int uid, long gid, String code, String message) {
        queue(uid, Json.obj("type", "notice", "gid", gid, "code", code, "message", message));
    }

    private void queue(int uid, JSONObject frame) {
        List<JSONObject> events = user(uid).events;
        put(frame, "_id", nextEvent++);
        events.add(frame);
        while (events.size() > EVENTS_KEPT) events.remove(0);
        notifyAll();
    }

    private User user(int uid) {
        return users.computeIfAbsent(uid, id -> new User());
    }

    private static byte[] decodeBase64(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String data = text.trim();
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data);
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    private static String clip(String text, int max) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.codePointCount(0, trimmed.length()) <= max) return trimmed;
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, max)) + "…";
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
