/*
 * Pulls pending offline replies for the signed-in session and writes each into its character's
 * chat at a time mapped onto the local clock. It may then schedule a proactive wakeup, and it
 * acknowledges the processed ids in one batch. The method is synchronized on the class, so
 * overlapping syncs run one after another. Network and parse failures end the sync without any
 * error.
 */
package com.daldenia.cn;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplyInbox {
    static final String ENDPOINT = "reply_inbox.php";
    private static final int TIMEOUT_MS = 15000;

    static synchronized void syncBlocking(Context context) {
        if (!AuthSession.isSignedIn(context)) return;
        String token = AuthSession.getSessionToken(context);
        JSONObject data;
        try {
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT,
                    AuthApi.payload("session_token", token, "action", "pull").put("limit", 50),
                    TIMEOUT_MS);
            if (!result.success || result.response == null) return;
            data = result.response.optJSONObject("data");
        } catch (Exception ignored) {
            return;
        }
        JSONArray items = data == null ? null : data.optJSONArray("items");
        if (items == null || items.length() == 0) return;
        long localNow = System.currentTimeMillis();
        long serverNow = data.optLong("now", localNow);
        // The offset converts server timestamps to the local clock: local 1,000,000 and server
        // 990,000 give an offset of 10,000, so created_at 985,000 maps to 995,000. A missing "now"
        // gives an offset of 0.
        long offset = localNow - serverNow;
        JSONArray ack = new JSONArray();
        // begin is paired with end in the finally block, so the status is closed even when
        // delivery or the ack throws.
        MessageSyncStatus.begin();
        try {
            MessageSyncStatus.found(items.length());
            for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long id = item.optLong("id");
            String character = item.optString("character_id");
            // Items without a positive id or a character are neither delivered nor acked.
            if (id <= 0 || character.isEmpty()) continue;
            JSONObject reply = item.optJSONObject("data");
            if (reply == null) reply = new JSONObject();
            JSONObject orphan = reply.optJSONObject("orphan");
            int claim = ChatResume.orphanState(context,
                    orphan == null ? "" : orphan.optString("client_request_id"));
            if (claim == 2) continue; // 状态 2：跳过，不 ack
            // 状态 1：不写进聊天，只 ack
            if (claim != 1) {
                long eventTime = orphan == null ? item.optLong("created_at")
                        : orphan.optLong("ran_at", item.optLong("created_at"));
                // Capped at localNow, so a reply is never placed in the future when the two clocks
                // disagree.
                long at = Math.min(localNow, eventTime + offset);
                try {
                    boolean delivered = WakeTasks.deliver(context, character, reply, at);
                    ChatApi.Wakeup wake = ChatApi.responseWakeup(new JSONObject().put("data", reply));
                    // A wakeup is scheduled only if the reply was delivered, it carries a wakeup,
                    // the tool_wakeup plugin is enabled, and WakeTasks.spokeAfter is false for
                    // that time.
                    if (delivered && wake != null
                            && PluginSettings.isEnabled(context, "tool_wakeup")
                            && !WakeTasks.spokeAfter(context, character, at)) {
                        ProactiveScheduler.schedule(context, character, wake);
                    }
                } catch (Exception ex) {
                    // A failed delivery is only reported; the item is still acked below.
                    NetworkMonitor.error(character, "断线回复：写进聊天失败",
                            String.valueOf(ex.getMessage()));
                }
            }
            // Acks are sent in one request after the loop, so if anything throws before that, none
            // of this batch is acked.
            ack.put(id);
            }
            if (ack.length() > 0) {
                AuthApi.postForResult(ENDPOINT, AuthApi.payload(
                        "session_token", token, "action", "ack").put("ids", ack), TIMEOUT_MS);
            }
        } catch (Exception ignored) {
        } finally {
            MessageSyncStatus.end();
        }
    }

    private ReplyInbox() {}
}
