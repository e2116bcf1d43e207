/*
 * Stores voice call records for each conversation as a JSON array of call objects with id,
 * started_at, ended_at, duration_ms, reason and a messages transcript, read and written whole
 * through AppStorage under an account key. append adds transcript lines, creating the call on
 * first use. finish closes a call and posts one voice_call summary row into ChatStore.
 * migrateAndRecover turns legacy prefixed chat rows into calls and closes calls left open. context
 * and merge combine call transcripts with recent chat into one time-ordered list. The storing
 * methods are static synchronized, so their read-modify-write cycles on the array do not
 * interleave.
 */
package com.daldenia.cn;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local transcript and metadata store for voice calls. */
final class VoiceCallStore {
    /**
     * Holds ids of calls in progress, so that recovery does not close a live call as interrupted.
     * An id added by active stays excluded until inactive removes it.
     */
    private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();

    private VoiceCallStore() {}

    static void active(String id) { ACTIVE.add(id); }
    static void inactive(String id) { ACTIVE.remove(id); }

    /**
     * The account is captured first and checked again after loading chat and before deleting chat
     * rows. If it changes meanwhile, the method throws instead of deleting rows under another
     * account. Every write here uses the captured account.
     */
    static synchronized void migrateAndRecover(Context context, String conversationId)
            throws IOException {
        String account = AppStorage.voiceCallAccount(context);
        List<ChatStore.Message> all = ChatStore.getMessages(context, conversationId);
        if (!account.equals(AppStorage.voiceCallAccount(context))) {
            throw new IOException("账号已改变");
        }
        Set<String> obsolete = new HashSet<>();
        Map<String, long[]> bounds = new LinkedHashMap<>();
        for (ChatStore.Message message : all) {
            if (!"text".equals(message.type)
                    || !message.content.startsWith("[语音通话] ")) {
                continue;
            }
            // For example, the id call-0123456789abcdef-user-5 matches, and its hex part groups it
            // into the call legacy-0123456789abcdef. Ids without user- or ai- after the hex part
            // are skipped.
            Matcher old = Pattern.compile(
                    "^call-([a-f0-9]{16})-(?:user-|ai-).+$").matcher(message.id);
            if (!old.matches()) continue;
            // Legacy chat rows are grouped into one call by their 16-hex id.
            String legacyId = "legacy-" + old.group(1);
            // The chat id is reused as the line id, so a rerun after a partial failure adds no
            // duplicates, because append ignores ids it already holds. startedAt only counts when
            // the call is created, so the first matching row sets started_at.
            append(context, conversationId, legacyId, message.id,
                    message.content.substring("[语音通话] ".length()),
                    "incoming".equals(message.direction), message.timestamp,
                    message.timestamp, account);
            // The span holds the earliest and latest row times. Rows at 1000, 4000 and 2500 give
            // [1000, 4000] and a duration of 3000.
            long[] span = bounds.get(legacyId);
            if (span == null) {
                bounds.put(legacyId, new long[] {message.timestamp, message.timestamp});
            } else {
                span[0] = Math.min(span[0], message.timestamp);
                span[1] = Math.max(span[1], message.timestamp);
            }
            obsolete.add(message.id);
        }
        // Legacy calls use the time span of their recovered messages as duration.
        for (Map.Entry<String, long[]> span : bounds.entrySet()) {
            long[] value = span.getValue();
            // finish also adds the summary chat row unless one already exists.
            finish(context, conversationId, span.getKey(), value[0], value[1],
                    Math.max(0, value[1] - value[0]), "旧版记录（时长为对话时间跨度）",
                    account);
        }
        if (!account.equals(AppStorage.voiceCallAccount(context))) {
            throw new IOException("账号已改变");
        }
        // Old chat rows are deleted only after every legacy call has been written and finished, so
        // an earlier exception leaves them in place.
        ChatStore.deleteMessages(context, conversationId, obsolete);

        JSONArray calls = read(context, conversationId, account);
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            // Calls marked active are left alone.
            if (call == null || ACTIVE.contains(call.optString("id"))) continue;
            // An ended_at of 0 means the call was never finished. The end time is the last line's
            // at, or else the start time. A call started at 10000 whose last line is at 70000 gets
            // a duration of 60000; a call with no lines gets 0.
            if (call.optLong("ended_at") == 0) {
                JSONArray lines = call.optJSONArray("messages");
                long end = call.optLong("started_at");
                if (lines != null && lines.length() > 0) {
                    end = lines.optJSONObject(lines.length() - 1).optLong("at", end);
                }
                finish(context, conversationId, call.optString("id"),
                        call.optLong("started_at"), end,
                        Math.max(0, end - call.optLong("started_at")),
                        "应用中断，时长为已记录时间跨度", account);
            } else if (ChatStore.findMessage(context, conversationId,
                    "voice-call-ended-" + call.optString("id")) == null) {
                // A call that was ended but has no summary row is finished again with its stored
                // values. This rewrites the same fields and adds the row.
                finish(context, conversationId, call.optString("id"),
                        call.optLong("started_at"), call.optLong("ended_at"),
                        call.optLong("duration_ms"), call.optString("reason"), account);
            }
        }
    }

    static synchronized JSONArray read(Context context, String conversationId)
            throws IOException {
        // Reads under whichever account is current at call time.
        return read(context, conversationId, AppStorage.voiceCallAccount(context));
    }

    static synchronized JSONArray read(Context context, String conversationId, String account)
            throws IOException {
        try {
            // Bad JSON becomes an IOException and the stored text is not rewritten. append and
            // finish read first, so they fail too until the data parses.
            return new JSONArray(AppStorage.readVoiceCalls(context, conversationId, account));
        } catch (JSONException failure) {
            throw new IOException("通话记录损坏，已保留原文件", failure);
        }
    }

    static synchronized void append(Context context, String conversationId, String callId,
                                    String id, String text, boolean incoming, long startedAt, long at)
            throws IOException {
        append(context, conversationId, callId, id, text, incoming, startedAt, at,
                AppStorage.voiceCallAccount(context));
    }

    /**
     * Loads the whole array, finds or creates the call, skips the write when the line id is
     * already present, and writes the full array back.
     */
    static synchronized void append(Context context, String conversationId, String callId,
                                    String id, String text, boolean incoming, long startedAt, long at,
                                    String account)
            throws IOException {
        try {
            JSONArray calls = read(context, conversationId, account);
            JSONObject call = find(calls, callId);
            if (call == null) {
                // New calls start with ended_at 0, which recovery treats as still open until
                // finish sets it.
                call = new JSONObject()
                        .put("id", callId)
                        .put("started_at", startedAt)
                        .put("ended_at", 0)
                        .put("messages", new JSONArray());
                calls.put(call);
            }
            JSONArray messages = call.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                // A repeated line id returns before any write, so delivering the same line twice
                // changes nothing.
                if (id.equals(messages.getJSONObject(i).optString("id"))) return;
            }
            // Blank text adds no line, but a newly created call is still written. finish relies on
            // this to make sure the call exists.
            if (!text.trim().isEmpty()) {
                messages.put(new JSONObject()
                        .put("id", id)
                        .put("text", text)
                        .put("incoming", incoming)
                        .put("at", at));
            }
            AppStorage.writeVoiceCalls(context, conversationId, calls.toString(), account);
        } catch (JSONException failure) { throw new IOException(failure); }
    }

    static synchronized void finish(Context context, String conversationId, String callId,
                                    long startedAt, long endedAt, long durationMs, String reason)
            throws IOException {
        finish(context, conversationId, callId, startedAt, endedAt, durationMs, reason,
                AppStorage.voiceCallAccount(context));
    }

    /**
     * Calling finish again overwrites ended_at, duration_ms and reason, but never adds a second
     * summary row.
     */
    static synchronized void finish(Context context, String conversationId, String callId,
                                    long startedAt, long endedAt, long durationMs, String reason,
                                    String account)
            throws IOException {
        try {
            // The empty line only creates the call if it is missing, so the find below does not
            // return null.
            append(context, conversationId, callId, "", "", false, startedAt, endedAt, account);
            JSONArray calls = read(context, conversationId, account);
            find(calls, callId).put("ended_at", endedAt).put("duration_ms", durationMs)
                    .put("reason", reason);
            AppStorage.writeVoiceCalls(context, conversationId, calls.toString(), account);
            String endId = "voice-call-ended-" + callId;
            // The summary row is added only while the passed account is still current, although
            // the call record itself is written under the passed account either way.
            if (account.equals(AppStorage.voiceCallAccount(context))
                    && ChatStore.findMessage(context, conversationId, endId) == null) {
                ChatStore.appendMessage(context, conversationId,
                        new ChatStore.Message(endId, "voice_call", "system", callId,
                                endedAt, true));
            }
        } catch (JSONException failure) { throw new IOException(failure); }
    }

    /**
     * Linear scan that returns the first call whose id matches, or null. callId must not be null.
     */
    static JSONObject find(JSONArray calls, String callId) {
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            if (call != null && callId.equals(call.optString("id"))) return call;
        }
        return null;
    }

    /** Merges the recent chat messages with all stored call transcripts, ordered by time. */
    static List<ChatStore.Message> context(Context context, String conversationId,
                                           List<ChatStore.Message> recentText)
            throws IOException {
        return context(context, conversationId, recentText,
                AppStorage.voiceCallAccount(context));
    }

    /**
     * Each transcript line becomes a text message with the id local-call-<callId>-<lineId>, which
     * keeps lines of different calls distinct. Blank lines and malformed entries are skipped.
     */
    static List<ChatStore.Message> context(Context context, String conversationId,
                                           List<ChatStore.Message> recentText,
                                           String account)
            throws IOException {
        List<ChatStore.Message> calls = new ArrayList<>();
        JSONArray arr = read(context, conversationId, account);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject call = arr.optJSONObject(i);
            JSONArray messages = call == null ? null : call.optJSONArray("messages");
            if (messages == null) continue;
            for (int j = 0; j < messages.length(); j++) {
                JSONObject m = messages.optJSONObject(j);
                if (m == null || m.optString("text").trim().isEmpty()) continue;
                calls.add(new ChatStore.Message("local-call-" + call.optString("id") + "-"
                        + m.optString("id"), "text",
                        m.optBoolean("incoming") ? "incoming" : "outgoing",
                        m.optString("text"), m.optLong("at"), true));
            }
        }
        return merge(recentText, calls);
    }

    /**
     * On duplicate ids the recent chat row wins, because it is added first. List.sort is stable,
     * so at equal timestamps chat rows stay ahead of call lines.
     */
    static List<ChatStore.Message> merge(List<ChatStore.Message> recentText,
                                         List<ChatStore.Message> priorCalls) {
        List<ChatStore.Message> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ChatStore.Message message : recentText) {
            // Voice call summary rows are left out.
            if ("voice_call".equals(message.type)) continue;
            if (seen.add(message.id)) out.add(message);
        }
        for (ChatStore.Message message : priorCalls) {
            if (seen.add(message.id)) out.add(message);
        }
        out.sort(Comparator.comparingLong(message -> message.timestamp));
        return out;
    }
}
