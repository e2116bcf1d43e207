package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the recent private chat of each of this account's characters that is in a group room,
 * so the group server can consult it. Can be switched off per character.
 */
final class GroupDmRecall {

    /** How long to wait after the last delivered round before uploading. */
    private static final long DEBOUNCE_MS = 20_000L;

    /** Most recent turns uploaded at most. */
    private static final int MAX_TURNS = 30;

    /** Total character budget for all uploaded turns. */
    private static final int MAX_TURNS_CHARS = 4_000;

    /** Longer turns are cut to this length and end in an ellipsis. */
    private static final int MAX_TURN_CHARS = 600;

    private static final String PREFS = "group_dm_recall";

    /** An unchanged upload is repeated after this long. */
    private static final long REFRESH_MS = 12L * 60L * 60L * 1000L;

    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Touched only on the main thread, through MAIN, so a plain HashMap is enough.
     */
    private static final Map<String, Runnable> PENDING = new HashMap<>();
    /**
     * Per character, holds {hash of the last uploaded turns, upload time in ms}. It is written on
     * the worker and cleared from whatever thread calls setEnabled. It is held in memory only, so
     * the first upload after a restart is never skipped.
     */
    private static final Map<String, long[]> LAST = new ConcurrentHashMap<>();

    private GroupDmRecall() {
    }

    /** Whether this character's private chat may be uploaded; on by default. */
    static boolean enabled(Context context, String characterId) {
        return prefs(context).getBoolean("on:" + characterId, true);
    }

    /**
     * Stores the switch and tells the server: turning it on uploads at once, turning it off
     * sends an empty, disabled recall.
     */
    static void setEnabled(Context context, String characterId, boolean on) {
        Context app = context.getApplicationContext();
        prefs(app).edit().putBoolean("on:" + characterId, on).apply();
        // Forgets the last digest so uploads after the switch are not skipped as unchanged.
        LAST.remove(characterId);
        WORK.execute(() -> {
            // Turning on forces the upload past the digest check. Nothing is sent, though, if the
            // character is in no room or has no turns.
            if (on) {
                upload(app, characterId, true);
                return;
            }
            if (!AuthSession.isSignedIn(app)) {
                return;
            }
            // Turning off is sent whether or not the character is in any room.
            GroupRoomApi.Result result = GroupRoomApi.callSync(app, "dm_recall",
                    GroupRoomApi.obj("character_id", characterId, "enabled", false,
                            "turns", new JSONArray()));
            if (!result.ok) {
                NetworkMonitor.error(characterId, "群里的私聊记忆没删掉", GroupRoomApi.describe(result));
            }
        });
    }

    /**
     * A chat round was delivered. Debounced, so a burst of messages leads to a single upload.
     */
    static void onRoundDelivered(Context context, String characterId) {
        if (context == null || characterId == null || characterId.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        if (!FeatureFlags.groupChat(app)) {
            return;
        }
        if (!AuthSession.isSignedIn(app)) {
            return;
        }
        // Each round cancels the pending timer and starts a new one. Rounds at 0 s, 5 s and 12 s
        // therefore give one upload at 32 s.
        MAIN.post(() -> {
            Runnable pending = PENDING.remove(characterId);
            if (pending != null) {
                MAIN.removeCallbacks(pending);
            }
            Runnable task = () -> {
                // The task clears its own entry, so the map holds only timers that have not fired.
                PENDING.remove(characterId);
                WORK.execute(() -> upload(app, characterId, false));
            };
            PENDING.put(characterId, task);
            MAIN.postDelayed(task, DEBOUNCE_MS);
        });
    }

    /** Uploads every character of this account that is in a room. */
    static void refreshAll(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (!FeatureFlags.groupChat(app) || !AuthSession.isSignedIn(app)) {
            return;
        }
        WORK.execute(() -> {
            for (String characterId : charactersInGroups(app)) {
                upload(app, characterId, false);
            }
        });
    }

    private static void upload(Context context, String characterId, boolean onConsentChange) {
        try {
            if (!FeatureFlags.groupChat(context) || !AuthSession.isSignedIn(context)) {
                return;
            }
            boolean on = enabled(context, characterId);
            // Checked again at upload time, since the switch or room membership can change during
            // the 20 s wait.
            if (!on || !charactersInGroups(context).contains(characterId)) {
                return;
            }
            JSONArray turns = turns(context, characterId);
            if (turns.length() == 0) {
                return;
            }

            // Skip an unchanged upload unless it is forced or the last one is old enough.
            long digest = turns.toString().hashCode();
            long now = System.currentTimeMillis();
            long[] last = LAST.get(characterId);
            // The digest is a 32-bit String hash widened to long; an equal hash within 12 h counts
            // as unchanged. A switch change always uploads.
            if (!onConsentChange && last != null && last[0] == digest
                    && now - last[1] < REFRESH_MS) {
                return;
            }

            GroupRoomApi.Result result = GroupRoomApi.callSync(context, "dm_recall",
                    GroupRoomApi.obj("character_id", characterId, "enabled", true, "turns", turns));
            if (result.ok) {
                // Recorded only on success, so a failed upload is tried again on the next trigger.
                LAST.put(characterId, new long[]{digest, now});
                NetworkMonitor.step(characterId,
                        "私聊记忆已同步到群里：" + turns.length() + " 条");
                return;
            }
            if (result.is("not_implemented")) {
                // The server doesn't support this yet; not worth reporting.
                return;
            }
            NetworkMonitor.error(characterId, "私聊记忆同步到群里失败", GroupRoomApi.describe(result));
        } catch (RuntimeException ignored) {
            // Never let a background sync crash the app.
        }
    }

    /** Ids of this account's characters that are in at least one room still held on this phone. */
    private static Set<String> charactersInGroups(Context context) {
        Set<String> characterIds = new HashSet<>();
        long myUid = GroupRoomSync.myUid(context);
        for (GroupRoomStore.Room room : GroupRoomStore.get(context).rooms()) {
            // Rooms marked removed, or without info, contribute no members.
            JSONArray members = room.removed || room.info == null
                    ? null : room.info.optJSONArray("characters");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject member = members.optJSONObject(i);
                // Only members whose owner_uid matches this account's uid count; a member without
                // owner_uid reads as 0.
                if (member != null && member.optLong("owner_uid") == myUid
                        && !member.optString("character_id").isEmpty()) {
                    characterIds.add(member.optString("character_id"));
                }
            }
        }
        return characterIds;
    }

    /**
     * The latest {@value #MAX_TURNS} turns of the private chat within the character budget,
     * oldest first.
     */
    static JSONArray turns(Context context, String characterId) {
        List<ChatStore.Message> messages = ChatStore.getMessages(context, characterId);
        List<JSONObject> lines = new ArrayList<>();
        int usedChars = 0;
        for (int i = messages.size() - 1; i >= 0 && lines.size() < MAX_TURNS; i--) {
            ChatStore.Message message = messages.get(i);
            String role;
            if ("outgoing".equals(message.direction)) {
                role = "owner";
            } else if ("incoming".equals(message.direction)) {
                role = "self";
            } else {
                // Messages with any other direction are skipped and don't count toward the 30
                // turns.
                continue;
            }
            String text = textOf(context, message);
            if (text.isEmpty()) {
                continue;
            }
            if (text.length() > MAX_TURN_CHARS) {
                // With the ellipsis the cut turn is 601 chars, and that full length counts against
                // the budget.
                text = text.substring(0, MAX_TURN_CHARS) + "…";
            }
            // Walking from newest to oldest, so the budget drops the oldest turns.
            if (usedChars + text.length() > MAX_TURNS_CHARS) {
                // Uses break, not continue: once a turn does not fit, no older one is tried, so
                // the upload is always an unbroken recent stretch. With six cut turns of 601 chars
                // (3,606), a seventh would reach 4,207 and ends the walk.
                break;
            }
            usedChars += text.length();
            lines.add(GroupRoomApi.obj("role", role, "text", text, "ts", message.timestamp));
        }
        JSONArray result = new JSONArray();
        // Turns were collected newest first; reversing here makes the array run oldest to newest.
        for (int i = lines.size() - 1; i >= 0; i--) {
            result.put(lines.get(i));
        }
        return result;
    }

    /** The message as text: its content, a transcript, or a placeholder for media. */
    private static String textOf(Context context, ChatStore.Message message) {
        // A null type ends in the default case, and its empty text makes turns skip the message.
        String type = message.type == null ? "" : message.type;
        String caption = message.caption == null ? "" : message.caption.trim();
        switch (type) {
            case "text":
                return message.content == null ? "" : message.content.trim();
            case "sticker":
                StickerStore.Sticker sticker = StickerStore.findSticker(context, message.content);
                String emotion = sticker == null || sticker.emotion == null
                        ? "" : sticker.emotion.trim();
                return emotion.isEmpty() ? "[表情包]" : "[表情包：" + emotion + "]";
            case "image":
                return caption.isEmpty() ? "[图片]" : "[图片] " + caption;
            case "video":
                return caption.isEmpty() ? "[视频]" : "[视频] " + caption;
            case "file":
                return "[文件]";
            case "voice":
                String transcript = message.transcript == null
                        ? "" : message.transcript.trim();
                // A transcript goes out without a voice marker, so it reads like typed text.
                return transcript.isEmpty() ? "[语音]" : transcript;
            case "voice_call":
                return "[语音通话]";
            default:
                return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        // One preferences file per account.
        return context.getSharedPreferences(
                PREFS + "_" + AppStorage.voiceCallAccount(context).replaceAll("[^A-Za-z0-9._-]", "_"),
                Context.MODE_PRIVATE);
    }
}
