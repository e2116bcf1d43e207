package com.daldenia.cn;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives private messages the group server sends on a character's behalf and writes them into
 * that character's chat on this phone.
 */
final class GroupDmInbox {

    private static final String MONITOR = "群聊";

    // One daemon thread, so payloads are written one at a time, in arrival order.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "group-dm");
        thread.setDaemon(true);
        return thread;
    });

    private static final java.util.Random RANDOM = new java.util.Random();

    private GroupDmInbox() {
    }

    /** Acknowledges a handled payload by its id. */
    interface Ack {
        void ack(String conversationId);
    }

    /**
     * Writes the payload's segments as incoming messages.
     *
     * @param ack called once the payload is handled; not called when only part of it was written
     */
    static void receive(Context context, JSONObject conversation, Ack ack) {
        // Only the application context is kept, since the queued work outlives the caller.
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            String conversationId = conversation.optString("id");
            // Without an id the payload cannot be acknowledged, so it is dropped without an ack.
            if (conversationId.isEmpty()) {
                return;
            }
            String characterId = conversation.optString("character_id");
            JSONArray segments = conversation.optJSONArray("segments");
            if (characterId.isEmpty() || segments == null || segments.length() == 0) {
                // Nothing to write; acknowledge it.
                ack.ack(conversationId);
                return;
            }

            if (!hasCharacter(app, characterId)) {
                // This phone doesn't have the character; skip it.
                NetworkMonitor.step(MONITOR, "主动私聊：本机没有这个角色，跳过");
                ack.ack(conversationId);
                return;
            }

            // Message ids derive from the payload id and segments are written in order, so a
            // stored last segment means the payload was already delivered.
            if (ChatStore.findMessage(app, characterId,
                    messageId(conversationId, keptCount(segments) - 1)) != null) {
                // Already written: only the acknowledgement was lost, so don't show it twice.
                ack.ack(conversationId);
                return;
            }

            // Blank segments are dropped here, and message ids count only the kept texts. The ids
            // therefore match on redelivery as long as the segments are the same. If every segment
            // is blank, nothing is written and the payload is still acknowledged.
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < segments.length(); i++) {
                String text = segments.optString(i).trim();
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }

            int written = 0;
            int stored = 0;
            for (int i = 0; i < texts.size(); i++) {
                if (ChatStore.findMessage(app, characterId, messageId(conversationId, i)) != null) {
                    // Written by an earlier delivery; keep it and go on with the rest.
                    stored++;
                    continue;
                }
                if (i > 0) {
                    // Space the bubbles 1.5–2 s apart.
                    try {
                        // nextInt(501) gives 0–500, so each gap is 1500–2000 ms. The sleep holds
                        // the only worker, so later payloads wait: four texts keep it busy for
                        // 4.5–6 s.
                        Thread.sleep(1500L + RANDOM.nextInt(501));
                    } catch (InterruptedException unused) {
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored for the executor. Breaking leaves written
                        // below the text count, so no ack is sent.
                        break;
                    }
                }
                ChatStore.Message message = new ChatStore.Message(
                        messageId(conversationId, i), "text",
                        "incoming", texts.get(i), System.currentTimeMillis(), false);
                try {
                    ChatStore.appendMessage(app, characterId, message);
                } catch (IOException error) {
                    NetworkMonitor.error(characterId, "主动私聊保存失败", String.valueOf(error.getMessage()));
                    // Stops at the first failed write, so later segments never land ahead of a
                    // missing one. The payload stays unacknowledged.
                    break;
                }
                written++;
                MessageNotifier.onIncoming(app, characterId, message);
                ConversationDeliveryService.broadcast(app, characterId, "message");
            }

            if (written > 0) {
                NetworkMonitor.step(characterId,
                        "群聊唤醒器：服务器代发的主动私聊 " + written + " 条");
                if (stored == 0) {
                    applyExtras(app, characterId, conversation);
                }
                MemoryStore.indexAsync(app, characterId);
                String roundId = conversation.optString("dt_round_id");
                // Any id that is not 1–40 ASCII letters or digits, including an empty one, sends
                // no receipt.
                if (roundId.matches("[A-Za-z0-9]{1,40}")) {
                    // On a partial write, the receipt carries the written texts joined with no
                    // separator. For example, two of three written gives those two texts back to
                    // back.
                    boolean complete = stored + written == texts.size();
                    DynamicThinking.receiptAsync(app, characterId, roundId, complete,
                            complete ? "" : TextUtils.join("", texts.subList(0, stored + written)));
                }
            }
            if (stored + written == texts.size()) {
                // Acknowledge only when every segment was written.
                ack.ack(conversationId);
            }
        });
    }

    private static void applyExtras(Context app, String characterId, JSONObject conversation) {
        JSONArray notes = conversation.optJSONArray("notebook");
        // At most the first five notes are stored; blank ones still use up a slot.
        for (int i = 0; notes != null && i < notes.length() && i < 5; i++) {
            String note = notes.optString(i).trim();
            if (!note.isEmpty()) {
                MemoryStore.addNote(app, characterId, note);
            }
        }
        JSONArray ops = conversation.optJSONArray("emotion_ops");
        if (ops != null && ops.length() > 0) {
            try {
                EmotionLibrary.applyModelOps(app, characterId, ops);
            } catch (IOException | RuntimeException error) {
                // The messages are already written; only log this failure.
                NetworkMonitor.error(characterId, "服务器代发的情绪操作没落地", String.valueOf(error.getMessage()));
            }
        }
    }

    /**
     * Fetches the payloads waiting on the server and receives each, acknowledging over the API.
     */
    static void fetchPending(Context context) {
        Context app = context.getApplicationContext();
        if (!AuthSession.isSignedIn(app)) {
            return;
        }
        GroupRoomApi.Result result = GroupRoomApi.callSync(app, "dm_pending", new JSONObject());
        if (!result.ok || result.data == null) {
            return;
        }
        JSONArray dms = result.data.optJSONArray("dms");
        for (int i = 0; dms != null && i < dms.length(); i++) {
            JSONObject dm = dms.optJSONObject(i);
            if (dm != null) {
                // Each payload is queued on the worker, so its ack runs there later, after this
                // method has returned.
                receive(app, dm, id -> ackOverApi(app, id));
            }
        }
    }

    static void ackOverApi(Context context, String conversationId) {
        // Best-effort; the result is ignored.
        GroupRoomApi.callSync(context.getApplicationContext(), "dm_ack", GroupRoomApi.obj("id", conversationId));
    }

    // Stable per payload and segment, so a redelivered payload is recognised.
    private static String messageId(String conversationId, int segment) {
        // For payload id "a1", the second kept text gets "gdm-a1-1".
        return "gdm-" + conversationId + "-" + segment;
    }

    // Counts the segments that are not blank, matching the texts kept in receive.
    private static int keptCount(JSONArray segments) {
        int count = 0;
        for (int i = 0; i < segments.length(); i++) {
            if (!segments.optString(i).trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasCharacter(Context context, String characterId) {
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
            if (characterId.equals(summary.id)) {
                return true;
            }
        }
        return false;
    }
}
