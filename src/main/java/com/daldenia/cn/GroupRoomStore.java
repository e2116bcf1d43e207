package com.daldenia.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊本地库（SQLite group_rooms.db，按账号分开）：房间列表与资料、消息（含待发与缺口）、
 * 已读位置与未读数。seq 由服务器分配；待发消息 seq 为 0，确认后补上。
 */
final class GroupRoomStore {
    static final int STATUS_SENT = 0;
    static final int STATUS_SENDING = 1;
    static final int STATUS_FAILED = 2;

    private static final String BANNED_REASON = "该群因违规已被封禁";
    private static final String MSG_COLUMNS = "id, gid, seq, gap_to, client_msg_id, kind, sender_type, sender_id, "
            + "sender_name, text, media, media_text, mentions, reply_to, event, ts, status, error, recalled, "
            + "local_path, needs_upload";
    /** 待发（seq 为 0）排在最后，其余按 seq。 */
    private static final String NEWEST_FIRST = "CASE WHEN seq = 0 THEN 1 ELSE 0 END DESC, seq DESC, id DESC";

    private static GroupRoomStore instance;

    private final Context app;
    private final Db db;

    private GroupRoomStore(Context context) {
        app = context.getApplicationContext();
        db = new Db(app);
    }

    static synchronized GroupRoomStore get(Context context) {
        if (instance == null) instance = new GroupRoomStore(context);
        return instance;
    }

    // ---------------- 模型 ----------------

    static final class Room {
        final long gid;
        final String name;
        final String avatarUrl;
        final int memberCount;
        /** info 接口的完整资料；还没拉到时为 null。 */
        final JSONObject info;
        final long version;
        final String status;
        final boolean removed;
        final String removedReason;
        final String role;
        /** all / mention / off。 */
        final String notify;
        final long lastSeq;
        final long readSeq;
        final int unread;
        /** 有未读的 @我。 */
        final boolean mentioned;
        /** 最新一条（含待发）；没有消息时为 null。 */
        final Msg last;
        final long updatedAt;

        Room(Cursor c, Msg last) {
            gid = c.getLong(c.getColumnIndexOrThrow("gid"));
            name = text(c, "name");
            avatarUrl = text(c, "avatar_url");
            memberCount = c.getInt(c.getColumnIndexOrThrow("member_count"));
            info = parse(text(c, "info"));
            version = c.getLong(c.getColumnIndexOrThrow("version"));
            status = text(c, "status");
            removed = c.getInt(c.getColumnIndexOrThrow("removed")) != 0;
            removedReason = text(c, "removed_reason");
            role = text(c, "role");
            notify = text(c, "notify").isEmpty() ? "all" : text(c, "notify");
            lastSeq = c.getLong(c.getColumnIndexOrThrow("last_seq"));
            readSeq = c.getLong(c.getColumnIndexOrThrow("read_seq"));
            unread = c.getInt(c.getColumnIndexOrThrow("unread"));
            mentioned = c.getLong(c.getColumnIndexOrThrow("mention_seq")) > readSeq;
            updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
            this.last = last;
        }

        /** 群主或管理员。 */
        boolean manager() {
            return "owner".equals(role) || "admin".equals(role);
        }
    }

    static final class Msg {
        /** 本地行 id。 */
        final long id;
        final long gid;
        /** 服务器序号；待发为 0，缺口为起点。 */
        final long seq;
        /** 缺口的终点（含）；非缺口为 0。 */
        final long gapTo;
        final String clientMsgId;
        /** text / image / voice / video / file / sticker / event / gap。 */
        final String kind;
        final String senderType;
        final long senderId;
        final String senderName;
        final String text;
        /** 媒体识别出的文字（语音转写、图片描述）。 */
        final String mediaText;
        /** 回复的消息 seq；0 为不是回复。 */
        final long replyTo;
        final long ts;
        final int status;
        final String error;
        final boolean recalled;
        /** 本地文件路径；没有为空串。 */
        final String localPath;
        final boolean needsUpload;
        private final String media;
        private final String mentions;
        private final String event;

        Msg(Cursor c) {
            id = c.getLong(0);
            gid = c.getLong(1);
            seq = c.getLong(2);
            gapTo = c.getLong(3);
            clientMsgId = c.getString(4);
            kind = c.getString(5);
            senderType = c.getString(6);
            senderId = c.getLong(7);
            senderName = c.getString(8);
            text = c.getString(9);
            media = c.isNull(10) ? null : c.getString(10);
            mediaText = c.getString(11);
            mentions = c.isNull(12) ? null : c.getString(12);
            replyTo = c.getLong(13);
            event = c.isNull(14) ? null : c.getString(14);
            ts = c.getLong(15);
            status = c.getInt(16);
            error = c.getString(17);
            recalled = c.getInt(18) != 0;
            localPath = c.getString(19);
            needsUpload = c.getInt(20) != 0;
        }

        JSONObject eventJson() {
            JSONObject parsed = parse(event);
            return parsed == null ? new JSONObject() : parsed;
        }

        JSONObject mediaJson() {
            return parse(media);
        }

        JSONArray mentionsJson() {
            if (mentions == null || mentions.isEmpty()) return new JSONArray();
            try {
                return new JSONArray(mentions);
            } catch (JSONException error) {
                return new JSONArray();
            }
        }

        boolean hasMedia() {
            JSONObject parsed = mediaJson();
            return parsed != null && parsed.length() > 0;
        }

        /** 居中显示的提示（事件、缺口），不是气泡。 */
        boolean notice() {
            return "event".equals(kind) || "gap".equals(kind);
        }

        boolean fromUser(long uid) {
            return uid > 0 && senderId == uid && "user".equals(senderType);
        }
    }

    // ---------------- 房间 ----------------

    Room room(long gid) {
        try (Cursor c = read().rawQuery("SELECT * FROM rooms WHERE account = ? AND gid = ? AND suppressed = 0",
                args(account(), gid))) {
            return c.moveToFirst() ? new Room(c, last(gid)) : null;
        }
    }

    /** 列表里的房间，最近有动静的在前。 */
    List<Room> rooms() {
        List<Room> rooms = new ArrayList<>();
        try (Cursor c = read().rawQuery("SELECT * FROM rooms WHERE account = ? AND suppressed = 0",
                args(account()))) {
            while (c.moveToNext()) rooms.add(new Room(c, last(c.getLong(c.getColumnIndexOrThrow("gid")))));
        }
        Collections.sort(rooms, (a, b) -> Long.compare(activity(b), activity(a)));
        return rooms;
    }

    private static long activity(Room room) {
        return Math.max(room.updatedAt, room.last == null ? 0 : room.last.ts);
    }

    /**
     * 按 list 接口的一项更新房间。返回需要向服务器补报的已读 seq（本地读得比服务器记录的远），否则 0。
     */
    synchronized long upsertRoom(JSONObject item, long uid) {
        long gid = item.optLong("gid");
        if (gid <= 0) return 0;
        int account = account();
        SQLiteDatabase db = write();
        ContentValues values = new ContentValues();
        putIfPresent(values, item, "name", "name");
        putIfPresent(values, item, "avatar_url", "avatar_url");
        if (item.has("member_count")) values.put("member_count", item.optInt("member_count"));
        if (item.has("last_seq")) values.put("last_seq", item.optLong("last_seq"));
        putIfPresent(values, item, "role", "role");
        putIfPresent(values, item, "notify", "notify");
        String status = item.optString("status", "active");
        values.put("status", status);
        // 还在列表里就还是成员；封禁由 markBanned 另外处理。
        if (!"banned".equals(status)) {
            values.put("removed", 0);
            values.put("removed_reason", "");
        }
        long serverRead = item.optLong("read_seq", -1);
        long localRead;
        try (Cursor c = db.rawQuery("SELECT read_seq FROM rooms WHERE account = ? AND gid = ?", args(account, gid))) {
            localRead = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (localRead < 0) {
            values.put("account", account);
            values.put("gid", gid);
            values.put("read_seq", Math.max(0, serverRead));
            values.put("updated_at", System.currentTimeMillis());
            db.insert("rooms", null, values);
            return 0;
        }
        db.update("rooms", values, "account = ? AND gid = ?", args(account, gid));
        if (serverRead > localRead) {
            setRead(gid, serverRead, uid);
            return 0;
        }
        return item.has("read_seq") && localRead > serverRead ? localRead : 0;
    }

    /**
     * 保存 info 接口的资料（也是 create / join / update 的应答）。added 为刚创建或刚加入：
     * 撤销之前"从列表删除"的标记。
     */
    synchronized void saveInfo(JSONObject info, boolean added) {
        long gid = info == null ? 0 : info.optLong("gid");
        if (gid <= 0) return;
        int account = account();
        SQLiteDatabase db = write();
        boolean exists;
        boolean suppressed;
        try (Cursor c = db.rawQuery("SELECT suppressed FROM rooms WHERE account = ? AND gid = ?", args(account, gid))) {
            exists = c.moveToFirst();
            suppressed = exists && c.getInt(0) != 0;
        }
        if (suppressed && !added) return;
        ContentValues values = new ContentValues();
        putIfPresent(values, info, "name", "name");
        putIfPresent(values, info, "avatar_url", "avatar_url");
        JSONArray members = info.optJSONArray("members");
        if (info.has("member_count")) values.put("member_count", info.optInt("member_count"));
        else if (members != null) values.put("member_count", members.length());
        values.put("info", info.toString());
        values.put("version", info.optLong("version"));
        if (info.has("last_seq")) values.put("last_seq", info.optLong("last_seq"));
        JSONObject me = info.optJSONObject("me");
        String role = me == null ? "" : me.optString("role");
        if (role.isEmpty()) role = GroupRoomText.roleOf(info, account);
        if (!role.isEmpty()) values.put("role", role);
        if (me != null && !me.optString("notify").isEmpty()) values.put("notify", me.optString("notify"));
        values.put("status", info.optString("status", "active"));
        values.put("removed", 0);
        values.put("removed_reason", "");
        if (added) values.put("suppressed", 0);
        if (exists) {
            db.update("rooms", values, "account = ? AND gid = ?", args(account, gid));
        } else {
            values.put("account", account);
            values.put("gid", gid);
            values.put("updated_at", System.currentTimeMillis());
            db.insert("rooms", null, values);
        }
    }

    void saveInfo(JSONObject info) {
        saveInfo(info, false);
    }

    /** 用户从列表删过的房间：不再同步。 */
    boolean suppressListed(long gid) {
        try (Cursor c = read().rawQuery("SELECT 1 FROM rooms WHERE account = ? AND gid = ? AND suppressed = 1",
                args(account(), gid))) {
            return c.moveToFirst();
        }
    }

    synchronized void markRemoved(long gid, String reason) {
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        values.put("removed_reason", reason == null ? "" : reason);
        values.put("unread", 0);
        values.put("mention_seq", 0);
        write().update("rooms", values, "account = ? AND gid = ?", args(account(), gid));
    }

    synchronized void markBanned(long gid) {
        ContentValues values = new ContentValues();
        values.put("status", "banned");
        values.put("removed", 1);
        values.put("removed_reason", BANNED_REASON);
        values.put("unread", 0);
        values.put("mention_seq", 0);
        write().update("rooms", values, "account = ? AND gid = ?", args(account(), gid));
    }

    /** 从列表删除：清掉消息和文件，留一行标记让之后的列表同步跳过它。 */
    synchronized void deleteRoom(long gid) {
        int account = account();
        SQLiteDatabase db = write();
        db.delete("messages", "account = ? AND gid = ?", args(account, gid));
        ContentValues values = new ContentValues();
        values.put("suppressed", 1);
        values.put("unread", 0);
        values.put("mention_seq", 0);
        db.update("rooms", values, "account = ? AND gid = ?", args(account, gid));
        deleteTree(GroupRoomMedia.dir(app, gid));
    }

    /** 清空本地聊天记录（待发的保留）；已清掉的 seq 之前不再拉回来。 */
    synchronized void clearMessages(long gid) {
        int account = account();
        SQLiteDatabase db = write();
        long max = maxSeq(gid);
        db.delete("messages", "account = ? AND gid = ? AND status <> ?", args(account, gid, STATUS_SENDING));
        ContentValues values = new ContentValues();
        values.put("cleared_seq", max);
        values.put("read_seq", Math.max(max, readSeq(gid)));
        values.put("unread", 0);
        values.put("mention_seq", 0);
        db.update("rooms", values, "account = ? AND gid = ?", args(account, gid));
        deleteTree(GroupRoomMedia.dir(app, gid));
    }

    synchronized void setNotify(long gid, String mode) {
        ContentValues values = new ContentValues();
        values.put("notify", mode == null ? "all" : mode);
        write().update("rooms", values, "account = ? AND gid = ?", args(account(), gid));
    }

    // ---------------- 消息 ----------------

    /** 本地已落定的最大 seq（含缺口终点与清空位置）；没有为 0。 */
    long maxSeq(long gid) {
        long max = 0;
        try (Cursor c = read().rawQuery("SELECT MAX(CASE WHEN kind = 'gap' THEN gap_to ELSE seq END) FROM messages "
                + "WHERE account = ? AND gid = ? AND seq > 0", args(account(), gid))) {
            if (c.moveToFirst() && !c.isNull(0)) max = c.getLong(0);
        }
        return Math.max(max, clearedSeq(gid));
    }

    /** 本地最早一条真实消息的 seq；没有为 0。 */
    long minSeq(long gid) {
        try (Cursor c = read().rawQuery("SELECT MIN(seq) FROM messages WHERE account = ? AND gid = ? AND seq > 0 "
                + "AND kind <> 'gap'", args(account(), gid))) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    /** 每个在群房间的同步游标（gid → 本地最大 seq）。 */
    Map<Long, Long> cursors() {
        Map<Long, Long> cursors = new LinkedHashMap<>();
        List<Long> gids = new ArrayList<>();
        try (Cursor c = read().rawQuery("SELECT gid FROM rooms WHERE account = ? AND suppressed = 0 AND removed = 0",
                args(account()))) {
            while (c.moveToNext()) gids.add(c.getLong(0));
        }
        for (long gid : gids) cursors.put(gid, maxSeq(gid));
        return cursors;
    }

    /**
     * 存一条服务器消息。返回 1 为本地第一次见到；已有、早于清空位置或是自己待发消息的回显时返回 0
     * （回显会把待发行确认掉）。
     */
    synchronized int insertMessage(JSONObject message) {
        long gid = message.optLong("gid");
        long seq = message.optLong("seq");
        if (gid <= 0 || seq <= 0 || seq <= clearedSeq(gid)) return 0;
        int account = account();
        SQLiteDatabase db = write();
        if (bySeq(gid, seq) != null) return 0;
        ContentValues values = messageValues(message);
        String clientMsgId = message.optString("client_msg_id");
        if (!clientMsgId.isEmpty()) {
            Msg pending = byClientId(clientMsgId);
            if (pending != null && pending.seq == 0) {
                values.put("status", STATUS_SENT);
                values.put("error", "");
                values.put("needs_upload", 0);
                db.update("messages", values, "id = ?", args(pending.id));
                touchRoom(gid, seq, values.getAsLong("ts"));
                return 0;
            }
        }
        values.put("account", account);
        values.put("gid", gid);
        values.put("seq", seq);
        values.put("client_msg_id", clientMsgId);
        values.put("status", STATUS_SENT);
        if (db.insert("messages", null, values) < 0) return 0;
        touchRoom(gid, seq, values.getAsLong("ts"));
        JSONObject billing = message.optJSONObject("billing");
        if (billing != null && billing.optLong("payer_uid") == account) {
            UsageLogStore.recordGroupCharge(app, "grp:" + gid + ":" + seq, values.getAsString("sender_name"),
                    values.getAsLong("ts"), billing);
        }
        return 1;
    }

    /** 记一段拿不回来的消息（from～to，含两端）。 */
    synchronized void insertGap(long gid, long from, long to) {
        if (gid <= 0 || from <= 0 || to < from) return;
        try (Cursor c = read().rawQuery("SELECT 1 FROM messages WHERE account = ? AND gid = ? AND kind = 'gap' "
                + "AND seq <= ? AND gap_to >= ?", args(account(), gid, from, to))) {
            if (c.moveToFirst()) return;
        }
        ContentValues values = new ContentValues();
        values.put("account", account());
        values.put("gid", gid);
        values.put("seq", from);
        values.put("gap_to", to);
        values.put("kind", "gap");
        write().insert("messages", null, values);
    }

    Msg bySeq(long gid, long seq) {
        return one("account = ? AND gid = ? AND seq = ? AND kind <> 'gap'", args(account(), gid, seq));
    }

    Msg byId(long id) {
        return one("account = ? AND id = ?", args(account(), id));
    }

    Msg byClientId(String clientMsgId) {
        if (clientMsgId == null || clientMsgId.isEmpty()) return null;
        return one("account = ? AND client_msg_id = ?", new String[]{String.valueOf(account()), clientMsgId});
    }

    /**
     * 一页消息，按时间正序。before 大于 0 时取 seq 小于它的最后 limit 条；否则取最新的 limit 条
     * （含待发）。
     */
    List<Msg> page(long gid, long before, int limit) {
        List<Msg> page = new ArrayList<>();
        String sql = "SELECT " + MSG_COLUMNS + " FROM messages WHERE account = ? AND gid = ? "
                + (before > 0 ? "AND seq > 0 AND seq < ? ORDER BY seq DESC, id DESC" : "ORDER BY " + NEWEST_FIRST)
                + " LIMIT ?";
        String[] args = before > 0 ? args(account(), gid, before, Math.max(1, limit))
                : args(account(), gid, Math.max(1, limit));
        try (Cursor c = read().rawQuery(sql, args)) {
            while (c.moveToNext()) page.add(new Msg(c));
        }
        Collections.reverse(page);
        return page;
    }

    synchronized void setMediaText(long gid, long seq, String text) {
        ContentValues values = new ContentValues();
        values.put("media_text", text == null ? "" : text);
        write().update("messages", values, "account = ? AND gid = ? AND seq = ? AND kind <> 'gap'",
                args(account(), gid, seq));
    }

    synchronized void markRecalled(long gid, long seq) {
        ContentValues values = new ContentValues();
        values.put("recalled", 1);
        write().update("messages", values, "account = ? AND gid = ? AND seq = ? AND kind <> 'gap'",
                args(account(), gid, seq));
    }

    synchronized void setLocalPath(long localId, String path) {
        ContentValues values = new ContentValues();
        values.put("local_path", path == null ? "" : path);
        write().update("messages", values, "account = ? AND id = ?", args(account(), localId));
    }

    // ---------------- 待发 ----------------

    /** 新的待发文字消息。 */
    synchronized Msg addPending(long gid, String clientMsgId, String text, JSONArray mentions, long replyTo,
                                long uid, String userName) {
        ContentValues values = pendingValues(gid, clientMsgId, "text", text, mentions, replyTo, uid, userName);
        return byId(write().insert("messages", null, values));
    }

    /** 新的待发媒体消息：文件先留在本地，上传成功（mediaUploaded）后才进待发队列。 */
    synchronized Msg addPendingMedia(long gid, String clientMsgId, String kind, File file, JSONObject media,
                                     String caption, long replyTo, long uid, String userName) {
        ContentValues values = pendingValues(gid, clientMsgId, kind, caption, null, replyTo, uid, userName);
        values.put("media", media == null ? "{}" : media.toString());
        values.put("local_path", file == null ? "" : file.getAbsolutePath());
        values.put("needs_upload", 1);
        return byId(write().insert("messages", null, values));
    }

    private ContentValues pendingValues(long gid, String clientMsgId, String kind, String text, JSONArray mentions,
                                        long replyTo, long uid, String userName) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("account", account());
        values.put("gid", gid);
        values.put("seq", 0);
        values.put("client_msg_id", clientMsgId);
        values.put("kind", kind);
        values.put("sender_type", "user");
        values.put("sender_id", uid);
        values.put("sender_name", userName == null ? "" : userName);
        values.put("text", text == null ? "" : text);
        if (mentions != null && mentions.length() > 0) values.put("mentions", mentions.toString());
        values.put("reply_to", Math.max(0, replyTo));
        values.put("ts", now);
        values.put("status", STATUS_SENDING);
        touchRoom(gid, 0, now);
        return values;
    }

    /** 媒体上传成功：记下服务器给的媒体信息，消息进入待发队列。 */
    synchronized void mediaUploaded(String clientMsgId, JSONObject media) {
        Msg msg = byClientId(clientMsgId);
        if (msg == null) return;
        JSONObject merged = msg.mediaJson() == null ? new JSONObject() : msg.mediaJson();
        for (java.util.Iterator<String> keys = media.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                merged.put(key, media.opt(key));
            } catch (JSONException ignored) {
            }
        }
        ContentValues values = new ContentValues();
        values.put("media", merged.toString());
        values.put("needs_upload", 0);
        write().update("messages", values, "id = ?", args(msg.id));
    }

    /** 失败的消息重新排队；不是失败状态返回 false。 */
    synchronized boolean resend(long localId) {
        Msg msg = byId(localId);
        if (msg == null || msg.status != STATUS_FAILED) return false;
        ContentValues values = new ContentValues();
        values.put("status", STATUS_SENDING);
        values.put("error", "");
        values.put("ts", System.currentTimeMillis());
        return write().update("messages", values, "id = ?", args(localId)) > 0;
    }

    boolean needsUpload(String clientMsgId) {
        Msg msg = byClientId(clientMsgId);
        return msg != null && msg.needsUpload;
    }

    /** 服务器确认：补上 seq 和时间。返回所在群，找不到为 0。 */
    synchronized long confirm(String clientMsgId, long seq, long ts) {
        Msg msg = byClientId(clientMsgId);
        if (msg == null) return 0;
        if (msg.seq > 0) return msg.gid;
        SQLiteDatabase db = write();
        if (seq > 0 && bySeq(msg.gid, seq) != null) {
            // 同一条已经以回显的形式存过了。
            db.delete("messages", "id = ?", args(msg.id));
            return msg.gid;
        }
        ContentValues values = new ContentValues();
        if (seq > 0) values.put("seq", seq);
        if (ts > 0) values.put("ts", ts);
        values.put("status", STATUS_SENT);
        values.put("error", "");
        values.put("needs_upload", 0);
        db.update("messages", values, "id = ?", args(msg.id));
        touchRoom(msg.gid, seq, ts);
        return msg.gid;
    }

    /** 发送被拒：标记失败。返回所在群，找不到为 0。 */
    synchronized long fail(String clientMsgId, String message) {
        Msg msg = byClientId(clientMsgId);
        if (msg == null || msg.seq > 0) return 0;
        ContentValues values = new ContentValues();
        values.put("status", STATUS_FAILED);
        values.put("error", message == null ? "" : message);
        write().update("messages", values, "id = ?", args(msg.id));
        return msg.gid;
    }

    /** 待发队列：按入队顺序的 send 帧，带 client_msg_id 与 needs_upload。 */
    List<JSONObject> outbox() {
        List<JSONObject> frames = new ArrayList<>();
        try (Cursor c = read().rawQuery("SELECT " + MSG_COLUMNS + " FROM messages WHERE account = ? AND seq = 0 "
                + "AND status = ? ORDER BY id", args(account(), STATUS_SENDING))) {
            while (c.moveToNext()) {
                Msg msg = new Msg(c);
                JSONObject frame = GroupRoomApi.obj("type", "send", "gid", msg.gid,
                        "client_msg_id", msg.clientMsgId, "kind", msg.kind, "text", msg.text,
                        "needs_upload", msg.needsUpload);
                try {
                    if (msg.mentionsJson().length() > 0) frame.put("mentions", msg.mentionsJson());
                    if (msg.replyTo > 0) frame.put("reply_to", msg.replyTo);
                    JSONObject media = msg.mediaJson();
                    if (media != null) frame.put("media", media);
                } catch (JSONException ignored) {
                }
                frames.add(frame);
            }
        }
        return frames;
    }

    // ---------------- 已读 / 未读 ----------------

    /** 已读推进到 seq 并重算未读；没有变化返回 false。 */
    synchronized boolean setRead(long gid, long seq, long uid) {
        long current = readSeq(gid);
        if (current < 0 || seq <= current) return false;
        ContentValues values = new ContentValues();
        values.put("read_seq", seq);
        write().update("rooms", values, "account = ? AND gid = ?", args(account(), gid));
        recountUnread(gid, uid);
        return true;
    }

    /** 新消息计一条未读；已读过、房间已移出或不存在时返回 false（也就不用提醒）。 */
    synchronized boolean bumpUnread(long gid, long seq, boolean mention) {
        int account = account();
        try (Cursor c = read().rawQuery("SELECT read_seq, removed FROM rooms WHERE account = ? AND gid = ? "
                + "AND suppressed = 0", args(account, gid))) {
            if (!c.moveToFirst() || c.getInt(1) != 0 || seq <= c.getLong(0)) return false;
        }
        write().execSQL("UPDATE rooms SET unread = unread + 1"
                + (mention ? ", mention_seq = MAX(mention_seq, ?)" : "")
                + " WHERE account = ? AND gid = ?", mention
                ? new Object[]{seq, account, gid} : new Object[]{account, gid});
        return true;
    }

    /** 按本地消息重算未读（撤回之后）：已读之后、不是自己发的、不是提示、没撤回的。 */
    synchronized void recountUnread(long gid, long uid) {
        int account = account();
        long read = readSeq(gid);
        if (read < 0) return;
        int unread;
        try (Cursor c = read().rawQuery("SELECT COUNT(*) FROM messages WHERE account = ? AND gid = ? AND seq > ? "
                + "AND kind NOT IN ('event', 'gap') AND recalled = 0 AND NOT (sender_type = 'user' AND sender_id = ?)",
                args(account, gid, read, uid))) {
            unread = c.moveToFirst() ? c.getInt(0) : 0;
        }
        long mention = 0;
        try (Cursor c = read().rawQuery("SELECT r.mention_seq FROM rooms r JOIN messages m ON m.account = r.account "
                + "AND m.gid = r.gid AND m.seq = r.mention_seq AND m.kind <> 'gap' WHERE r.account = ? AND r.gid = ? "
                + "AND m.recalled = 0 AND r.mention_seq > r.read_seq", args(account, gid))) {
            if (c.moveToFirst()) mention = c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("unread", unread);
        values.put("mention_seq", mention);
        write().update("rooms", values, "account = ? AND gid = ?", args(account, gid));
    }

    // ---------------- 内部 ----------------

    private Msg last(long gid) {
        try (Cursor c = read().rawQuery("SELECT " + MSG_COLUMNS + " FROM messages WHERE account = ? AND gid = ? "
                + "AND kind <> 'gap' ORDER BY " + NEWEST_FIRST + " LIMIT 1", args(account(), gid))) {
            return c.moveToFirst() ? new Msg(c) : null;
        }
    }

    private Msg one(String where, String[] args) {
        try (Cursor c = read().rawQuery("SELECT " + MSG_COLUMNS + " FROM messages WHERE " + where
                + " ORDER BY id LIMIT 1", args)) {
            return c.moveToFirst() ? new Msg(c) : null;
        }
    }

    private long readSeq(long gid) {
        try (Cursor c = read().rawQuery("SELECT read_seq FROM rooms WHERE account = ? AND gid = ?",
                args(account(), gid))) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private long clearedSeq(long gid) {
        try (Cursor c = read().rawQuery("SELECT cleared_seq FROM rooms WHERE account = ? AND gid = ?",
                args(account(), gid))) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private void touchRoom(long gid, long seq, Long ts) {
        long time = ts == null || ts <= 0 ? System.currentTimeMillis() : ts;
        write().execSQL("UPDATE rooms SET last_seq = MAX(last_seq, ?), updated_at = MAX(updated_at, ?) "
                + "WHERE account = ? AND gid = ?", new Object[]{seq, time, account(), gid});
    }

    private static ContentValues messageValues(JSONObject message) {
        ContentValues values = new ContentValues();
        values.put("seq", message.optLong("seq"));
        values.put("kind", message.optString("kind", "text"));
        JSONObject sender = message.optJSONObject("sender");
        values.put("sender_type", sender == null ? "" : sender.optString("type"));
        values.put("sender_id", sender == null ? 0 : sender.optLong("id"));
        values.put("sender_name", sender == null ? "" : sender.optString("name"));
        values.put("text", message.optString("text"));
        JSONObject media = message.optJSONObject("media");
        if (media != null) values.put("media", media.toString());
        values.put("media_text", message.optString("media_text"));
        JSONArray mentions = message.optJSONArray("mentions");
        if (mentions != null) values.put("mentions", mentions.toString());
        values.put("reply_to", message.optLong("reply_to"));
        JSONObject event = message.optJSONObject("event");
        if (event != null) values.put("event", event.toString());
        long ts = message.optLong("ts");
        values.put("ts", ts > 0 ? ts : System.currentTimeMillis());
        values.put("recalled", message.optBoolean("recalled") ? 1 : 0);
        return values;
    }

    private static void putIfPresent(ContentValues values, JSONObject source, String key, String column) {
        if (source.has(key) && !source.isNull(key)) values.put(column, source.optString(key));
    }

    private int account() {
        return AuthSession.getUserId(app);
    }

    private SQLiteDatabase read() {
        return db.getReadableDatabase();
    }

    private SQLiteDatabase write() {
        return db.getWritableDatabase();
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = String.valueOf(values[i]);
        return out;
    }

    private static String text(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? "" : c.getString(index);
    }

    static JSONObject parse(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException error) {
            return null;
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    private static final class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "group_rooms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE rooms (account INTEGER NOT NULL, gid INTEGER NOT NULL, "
                    + "name TEXT NOT NULL DEFAULT '', avatar_url TEXT NOT NULL DEFAULT '', "
                    + "member_count INTEGER NOT NULL DEFAULT 0, info TEXT, version INTEGER NOT NULL DEFAULT 0, "
                    + "status TEXT NOT NULL DEFAULT 'active', role TEXT NOT NULL DEFAULT 'member', "
                    + "notify TEXT NOT NULL DEFAULT 'all', last_seq INTEGER NOT NULL DEFAULT 0, "
                    + "read_seq INTEGER NOT NULL DEFAULT 0, unread INTEGER NOT NULL DEFAULT 0, "
                    + "mention_seq INTEGER NOT NULL DEFAULT 0, removed INTEGER NOT NULL DEFAULT 0, "
                    + "removed_reason TEXT NOT NULL DEFAULT '', suppressed INTEGER NOT NULL DEFAULT 0, "
                    + "cleared_seq INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (account, gid))");
            db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER NOT NULL, "
                    + "gid INTEGER NOT NULL, seq INTEGER NOT NULL DEFAULT 0, gap_to INTEGER NOT NULL DEFAULT 0, "
                    + "client_msg_id TEXT NOT NULL DEFAULT '', kind TEXT NOT NULL DEFAULT 'text', "
                    + "sender_type TEXT NOT NULL DEFAULT '', sender_id INTEGER NOT NULL DEFAULT 0, "
                    + "sender_name TEXT NOT NULL DEFAULT '', text TEXT NOT NULL DEFAULT '', media TEXT, "
                    + "media_text TEXT NOT NULL DEFAULT '', mentions TEXT, reply_to INTEGER NOT NULL DEFAULT 0, "
                    + "event TEXT, ts INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, "
                    + "error TEXT NOT NULL DEFAULT '', recalled INTEGER NOT NULL DEFAULT 0, "
                    + "local_path TEXT NOT NULL DEFAULT '', needs_upload INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE UNIQUE INDEX messages_by_seq ON messages (account, gid, seq) "
                    + "WHERE seq > 0 AND kind <> 'gap'");
            db.execSQL("CREATE INDEX messages_by_client_id ON messages (account, client_msg_id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
