/*
 * Client side of the red-packet endpoint: it parses packet JSON stored as chat message content,
 * phrases previews and history text, and calls the server to send, open and sync packets. Every
 * request goes through `post`, which adds the session token and maps failures to user-facing error
 * text. After a successful call, the sent, opened or synced packets are written into `ChatStore`
 * and a "message" broadcast goes out. Stored message ids are "rp-" plus the packet id, so send,
 * open and sync all reach the same row. Syncing runs on one background thread and keeps a
 * per-character "since" cursor in shared preferences.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RedPackets {
    static final String ENDPOINT = "red_packet.php";
    static final String TYPE = "red_packet";
    private static final int TIMEOUT_MS = 12000;
    /**
     * A single thread runs queued syncs one at a time, in submission order, so two syncs never
     * move the same cursor at once.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private RedPackets() {}

    /**
     * Missing keys read as empty strings, except that `cover` defaults to "persimmon", `status` to
     * "pending" and `amount` to 0. So a packet with no status counts as pending.
     */
    static final class Packet {
        final JSONObject raw;
        final String id, characterId, direction, greeting, cover, status;
        final long amount;

        Packet(JSONObject value) {
            raw = value; id = value.optString("id"); characterId = value.optString("character_id");
            direction = value.optString("direction"); greeting = value.optString("greeting");
            cover = value.optString("cover", "persimmon"); status = value.optString("status", "pending");
            amount = value.optLong("amount");
        }
        boolean toUser() { return "to_user".equals(direction); }
        boolean pending() { return "pending".equals(status); }
    }

    /**
     * `data` is non-null exactly on success, possibly an empty object, and `error` carries the
     * message otherwise; callers test `data == null`.
     */
    static final class Result {
        final JSONObject data; final String error;
        Result(JSONObject data, String error) { this.data = data; this.error = error; }
    }

    /**
     * Any JSON error is swallowed and returns null, so callers treat malformed content the same as
     * missing content.
     */
    static Packet parse(String content) {
        try { return content == null || content.isEmpty() ? null : new Packet(new JSONObject(content)); }
        catch (Exception ignored) { return null; }
    }

    static Packet of(ChatStore.Message message) { return message == null ? null : parse(message.content); }

    static String preview(String content) {
        Packet packet = parse(content);
        return packet == null || packet.greeting.isEmpty() ? "[猫粮红包]" : "[猫粮红包] " + packet.greeting;
    }

    /**
     * The sentence is phrased from the character's side. Outgoing packets that are still pending,
     * or have an unknown status, get no outcome clause. Example: a to_user packet of 20 with
     * greeting "hi" and status taken gives the amount 20, the bracketed greeting and the "already
     * claimed" clause.
     */
    static String historyText(ChatStore.Message message) {
        Packet packet = of(message);
        if (packet == null) return "（发了一个猫粮红包）";
        String greeting = packet.greeting.isEmpty() ? "" : "「" + packet.greeting + "」";
        String outcome = packet.toUser()
                ? ("taken".equals(packet.status) ? "，你已经领了"
                    : "expired".equals(packet.status) ? "，你没领，已经退回来了" : "，你还没领")
                : ("taken".equals(packet.status) ? "，你已经收下了"
                    : "returned".equals(packet.status) || "expired".equals(packet.status) ? "，已经退回给我了" : "");
        return "（给你发了一个 " + packet.amount + " 猫粮的红包" + greeting + outcome + "）";
    }

    static String messageId(String packetId) { return "rp-" + packetId; }

    /**
     * A to_user packet becomes an incoming message and any other direction an outgoing one; the
     * stored content is the full packet JSON, and `created_at` falls back to the current time.
     */
    static ChatStore.Message message(JSONObject packet) {
        boolean toUser = "to_user".equals(packet.optString("direction"));
        return new ChatStore.Message(messageId(packet.optString("id")), TYPE,
                toUser ? "incoming" : "outgoing", packet.toString(),
                packet.optLong("created_at", System.currentTimeMillis()), !toUser);
    }

    /**
     * Without a session token, no request is sent and the login prompt is returned as the error.
     */
    static Result post(Context context, String action, Object... values) {
        String token = AuthSession.getSessionToken(context);
        if (token == null || token.isEmpty()) return new Result(null, "请先登录");
        try {
            JSONObject payload = AuthApi.payload("session_token", token, "action", action);
            // Remaining arguments are key/value pairs; a trailing unpaired key is ignored.
            for (int i = 0; i + 1 < values.length; i += 2) payload.put(String.valueOf(values[i]), values[i + 1]);
            AuthApi.Result response = AuthApi.postForResult(ENDPOINT, payload, TIMEOUT_MS);
            if (!response.success || response.response == null) return new Result(null,
                    response.message == null || response.message.isEmpty() ? "网络不太好，稍后再试" : response.message);
            JSONObject data = response.response.optJSONObject("data");
            // A success without a "data" object still yields a non-null empty object, so callers
            // see it as success.
            return new Result(data == null ? new JSONObject() : data, null);
        } catch (Exception ignored) { return new Result(null, "网络不太好，稍后再试"); }
    }

    /**
     * Returns null on success, or an error string. Each call makes a new random `request_id`, so
     * two calls are sent to the server as two separate requests.
     */
    static String sendBlocking(Context context, String characterId, long amount, String greeting, String cover) {
        String requestId = UUID.randomUUID().toString().replace("-", "");
        Result response = post(context, "send", "character_id", characterId, "amount", amount,
                "greeting", greeting, "cover", cover, "request_id", requestId);
        if (response.data == null) return response.error;
        JSONObject packet = response.data.optJSONObject("packet");
        if (packet == null) return "红包没发出去，稍后再试";
        // Failures in the local insert or the balance cache are swallowed: the server already
        // accepted the packet, so the send still reports success.
        try {
            ChatStore.insertMessageByTime(context, characterId, message(packet));
            CatfoodHeartbeat.remember(context, new JSONObject().put("balance", response.data.optLong("balance")));
        } catch (Exception ignored) {}
        ConversationDeliveryService.broadcast(context, characterId, "message");
        ProactiveScheduler.refreshSnapshot(context, characterId);
        return null;
    }

    /**
     * Rewrites the stored "rp-" message with the returned packet, when one is present, so the
     * bubble re-renders with its new status. Returns the server `Result` unchanged for the caller
     * to read.
     */
    static Result openBlocking(Context context, String characterId, String packetId) {
        Result response = post(context, "open", "id", packetId);
        if (response.data == null) return response;
        JSONObject packet = response.data.optJSONObject("packet");
        try {
            if (packet != null) {
                ChatStore.updateMessageContent(context, characterId, messageId(packetId), packet.toString());
            }
            CatfoodHeartbeat.remember(context, new JSONObject().put("balance", response.data.optLong("balance")));
        } catch (Exception ignored) {}
        ConversationDeliveryService.broadcast(context, characterId, "message");
        return response;
    }

    static void syncAsync(Context context, String characterId) {
        if (context == null || characterId == null || characterId.isEmpty()
                || !FeatureFlags.catfood(context)) return;
        // The application context is captured so the queued task keeps no reference to an
        // activity.
        Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            syncBlocking(appContext, characterId);
            // Gifts are synced on the same thread right after packets, with a broadcast only when
            // `Gifts.syncBlocking` reports a change.
            if (Gifts.syncBlocking(appContext, characterId)) {
                ConversationDeliveryService.broadcast(appContext, characterId, "message");
            }
        });
    }

    private static void syncBlocking(Context context, String characterId) {
        SharedPreferences prefs = context.getSharedPreferences("red_packets", Context.MODE_PRIVATE);
        String cursorKey = "since_" + characterId;
        // `maxUpdated` starts at the stored cursor, so the cursor never moves backward even if
        // every packet has an older or missing `updated_at`.
        long since = prefs.getLong(cursorKey, 0L), maxUpdated = since;
        Result response = post(context, "sync", "character_id", characterId,
                "since", since);
        if (response.data == null) return;
        JSONArray packets = response.data.optJSONArray("packets");
        if (packets == null || packets.length() == 0) return;
        boolean visible = false;
        boolean failed = false;
        for (int i = 0; i < packets.length(); i++) {
            JSONObject packet = packets.optJSONObject(i);
            if (packet == null) continue;
            maxUpdated = Math.max(maxUpdated, packet.optLong("updated_at"));
            // One failing packet marks the batch as failed but does not stop the rest from being
            // applied.
            try { visible |= apply(context, characterId, packet); } catch (Exception e) { failed = true; }
        }
        // The cursor advances only when every packet applied, so a failed batch is fetched again
        // from the same point next time. Example: since 90 with packets updated at 100 and 150
        // stores 150.
        if (!failed) prefs.edit().putLong(cursorKey, maxUpdated).apply();
        if (visible) ConversationDeliveryService.broadcast(context, characterId, "message");
    }

    /**
     * Inserts an unseen packet or updates a known one, and reports whether anything visible
     * changed. Any exception is thrown to the caller.
     */
    private static boolean apply(Context context, String characterId, JSONObject packet) throws Exception {
        String id = messageId(packet.optString("id"));
        ChatStore.Message existing = ChatStore.findMessage(context, characterId, id);
        boolean visible;
        if (existing == null) {
            ChatStore.Message message = message(packet);
            visible = ChatStore.insertMessageByTime(context, characterId, message);
            if (visible && "incoming".equals(message.direction)) {
                // The notifier gets a text-type copy whose content is the readable preview rather
                // than raw JSON.
                MessageNotifier.onIncoming(context, characterId, new ChatStore.Message(
                        message.id, "text", message.direction, preview(message.content),
                        message.timestamp, false));
            }
        } else {
            Packet old = of(existing);
            // An existing message is rewritten only when the status differs, or the stored content
            // no longer parses; changes to other fields alone leave the row as it is.
            visible = (old == null || !old.status.equals(packet.optString("status")))
                    && ChatStore.updateMessageContent(context, characterId, id, packet.toString());
        }
        // When the user's packet has been taken, a system notice is inserted. Its id is "rpn-"
        // plus the packet id, so every sync of that packet targets the same notice id, and the
        // notice counts as visible only when the insert returns true.
        if (!"to_user".equals(packet.optString("direction"))
                && "taken".equals(packet.optString("status"))) {
            CharacterStore.CharacterSummary character = ProactiveRunner.findCharacter(context, characterId);
            String name = character == null || character.name == null || character.name.isEmpty() ? "Ta" : character.name;
            if (ChatStore.insertMessageByTime(context, characterId, new ChatStore.Message(
                    "rpn-" + packet.optString("id"), "notice", "system", name + "领取了你的红包",
                    packet.optLong("done_at", System.currentTimeMillis()), true))) visible = true;
        }
        return visible;
    }
}
