/*
 * Creates and reads chat messages that point to a moment post. insert adds at most one notice per
 * post to a character's chat, because the message id is "mn-" plus the post id and
 * appendMessageIfAbsent skips ids already present, then broadcasts a "message" event. postId reads
 * the id back from the JSON content, falling back to that message id. open hands the id to
 * MainActivity.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

final class MomentNotice {

    private MomentNotice() {}

    static String messageId(long postId) {
        return "mn-" + postId;
    }

    /**
     * True only when a new message went in; bad arguments, moments turned off, a duplicate or any
     * exception give false.
     */
    static boolean insert(Context context, String characterId, long postId) {
        if (context == null || characterId == null || characterId.isEmpty() || postId <= 0) {
            return false;
        }
        if (!FeatureFlags.moments(context)) return false;
        try {
            String content = new JSONObject()
                    .put("post_id", postId)
                    .put("character_id", characterId)
                    .toString();
            boolean inserted = ChatStore.appendMessageIfAbsent(context, characterId,
                    ChatStore.createMomentNotice(messageId(postId), content));
            if (!inserted) return false;
            ConversationDeliveryService.broadcast(context, characterId, "message");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Content that is not JSON falls back to the id, e.g. "mn-42" gives 42. JSON without post_id
     * yields 0 from optLong, and the id is not checked.
     */
    static long postId(ChatStore.Message message) {
        if (message == null) return 0;
        try {
            return new JSONObject(message.content).optLong("post_id");
        } catch (JSONException ignored) {
            String id = message.id == null ? "" : message.id;
            if (id.startsWith("mn-")) {
                try {
                    return Long.parseLong(id.substring(3));
                } catch (NumberFormatException ignore) {
                    // A malformed id falls back to 0.
                }
            }
            return 0;
        }
    }

    /**
     * The feature check comes first, so with moments off even a bad id shows the unavailable
     * toast. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
     * one.
     */
    static void open(Activity activity, ChatStore.Message message) {
        long postId = postId(message);
        if (!FeatureFlags.moments(activity)) {
            UiKit.toast(activity, activity.getString(R.string.moments_unavailable_title), false);
            return;
        }
        if (postId <= 0) {
            UiKit.toast(activity, activity.getString(R.string.moments_post_gone), false);
            return;
        }
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("moments_post_id", postId));
    }
}
