/*
 * Fetches the gifts a character has sent and stores each one as an incoming chat message, with the
 * gift JSON as the message content. syncBlocking reads a per-character cursor from the "gifts"
 * preferences and sends it through post. It inserts each gift not already stored, notifies once
 * per inserted gift, and moves the cursor forward only when no gift failed. The call waits for the
 * post's result before returning. preview and historyText read the stored JSON back through parse,
 * which gives null for empty or malformed content so both fall back to a generic label.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gifts a character gives the user, pulled from gift.php like red packets and kept as chat
 * messages of type "gift" whose content is the gift JSON {id, name, count, note, created_at}.
 */
final class Gifts {
    static final String ENDPOINT = "gift.php";
    /**
     * Message type the gifts are stored under; preview and historyText expect the content of such
     * messages to be gift JSON.
     */
    static final String TYPE = "gift";
    /**
     * Timeout handed to AuthApi.postForResult for every sync request.
     */
    private static final int TIMEOUT_MS = 12000;

    private Gifts() {
    }

    /**
     * Short label for lists and notifications. For example, content {"name":"rose"} yields the
     * label followed by " rose", while unparseable or nameless content yields the bare label.
     */
    static String preview(String content) {
        JSONObject gift = parse(content);
        String name = gift == null ? "" : gift.optString("name");
        return name.isEmpty() ? "[礼物]" : "[礼物] " + name;
    }

    /** The gift as the model reads it in the chat history. */
    static String historyText(ChatStore.Message message) {
        JSONObject gift = message == null ? null : parse(message.content);
        // A null message, unparseable content or a missing name all produce the same generic
        // sentence, so the model never sees raw JSON.
        if (gift == null || gift.optString("name").isEmpty()) return "（送了你一份礼物）";
        // A missing count defaults to 1, and 0 or a negative value is raised to 1. Only a count
        // above 1 adds a quantity, so count 3 gives "3 份" and count 1 adds nothing.
        int count = Math.max(1, gift.optInt("count", 1));
        String note = gift.optString("note");
        return "（送了你" + (count > 1 ? count + " 份" : "") + "「" + gift.optString("name") + "」"
                + (note.isEmpty() ? "" : "，附言：" + note) + "）";
    }

    /**
     * Pulls gifts changed since the per-character cursor and inserts the unseen ones. Returns
     * whether the chat got a new message; the cursor only moves after every gift is stored.
     */
    static boolean syncBlocking(Context context, String characterId) {
        SharedPreferences prefs = context.getSharedPreferences("gifts", Context.MODE_PRIVATE);
        String cursorKey = "since_" + characterId;
        // With no stored cursor the request asks from 0, which means everything the server will
        // return.
        long since = prefs.getLong(cursorKey, 0L);
        // Starts at the old cursor so the stored value can only stay the same or grow.
        long newest = since;
        RedPackets.Result response = post(context, characterId, since);
        // No session, a server error or an exception in post all give null data; the cursor is
        // left untouched so the next sync asks the same range again.
        if (response.data == null) return false;
        JSONArray gifts = response.data.optJSONArray("gifts");
        if (gifts == null || gifts.length() == 0) return false;
        boolean visible = false;
        boolean failed = false;
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.optJSONObject(i);
            // Entries without an id are skipped entirely and do not advance the cursor.
            if (gift == null || gift.optString("id").isEmpty()) continue;
            // The cursor prefers updated_at, then created_at, then 0. It is taken before the
            // duplicate check, so gifts already stored still push it forward. Example: since 100
            // with gifts at 150 and 120 gives newest 150.
            newest = Math.max(newest, gift.optLong("updated_at", gift.optLong("created_at")));
            try {
                // The fixed prefix gives a stable message id, which is what lets the next sync
                // recognise the same gift.
                String id = "gift-" + gift.optString("id");
                // Already stored: skipped, so fetching an overlapping range twice inserts nothing
                // new.
                if (ChatStore.findMessage(context, characterId, id) != null) continue;
                ChatStore.Message message = new ChatStore.Message(id, TYPE, "incoming",
                        gift.toString(), gift.optLong("created_at", System.currentTimeMillis()), false);
                // Only a successful insert counts as visible. The notifier gets a separate "text"
                // message carrying the preview label instead of the raw gift JSON.
                if (ChatStore.insertMessageByTime(context, characterId, message)) {
                    visible = true;
                    MessageNotifier.onIncoming(context, characterId, new ChatStore.Message(id, "text",
                            "incoming", preview(message.content), message.timestamp, false));
                }
            } catch (Exception e) {
                // One failing gift does not stop the others, but it keeps the cursor where it was
                // so the whole range is fetched again; gifts that were stored are then skipped by
                // the lookup above.
                failed = true;
            }
        }
        // Written with apply, so the write happens asynchronously and is not checked.
        if (!failed) prefs.edit().putLong(cursorKey, newest).apply();
        return visible;
    }

    private static RedPackets.Result post(Context context, String characterId, long since) {
        String token = AuthSession.getSessionToken(context);
        // Without a session token no request is made and the result carries a sign-in message.
        if (token == null || token.isEmpty()) return new RedPackets.Result(null, "请先登录");
        try {
            JSONObject payload = AuthApi.payload("session_token", token, "action", "sync",
                    "character_id", characterId).put("since", since);
            AuthApi.Result response = AuthApi.postForResult(ENDPOINT, payload, TIMEOUT_MS);
            if (!response.success || response.response == null) return new RedPackets.Result(null, response.message);
            JSONObject data = response.response.optJSONObject("data");
            // A successful reply with no data object becomes an empty object, so syncBlocking sees
            // non-null data with no gifts array and returns false.
            return new RedPackets.Result(data == null ? new JSONObject() : data, null);
        } catch (Exception e) {
            // Any exception while building or sending the request becomes a generic network
            // message with null data.
            return new RedPackets.Result(null, "网络不太好，稍后再试");
        }
    }

    private static JSONObject parse(String content) {
        try {
            // Null or empty content returns null without attempting a parse.
            return content == null || content.isEmpty() ? null : new JSONObject(content);
        } catch (Exception e) {
            return null;
        }
    }
}
