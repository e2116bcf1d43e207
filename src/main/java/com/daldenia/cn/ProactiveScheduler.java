/*
 * Keeps at most one pending proactive wakeup per assistant in SharedPreferences, keyed by
 * assistant id, alongside a per-assistant on/off switch and a short-lived record of wakeups
 * cancelled because the user spoke. scheduleAt clamps the due time and note, saves a Wakeup, then
 * hands it to WakeTasks.upload, and markUpload later stores the upload outcome only if that task
 * id is still current. Cancelling, consuming for a local run and signing out delete the stored
 * entry and record the reason in an in-memory map that endedReason reads. Every change to the
 * wakeup store runs under the class monitor, which the static synchronized methods and the
 * synchronized(ProactiveScheduler.class) blocks share. Uploads and server cancels are issued only
 * after that monitor is released.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProactiveScheduler {
    private static final String PREFERENCES = "wake_tasks";
    private static final String SWITCHES = "wake_switch";
    private static final String CANCELLED_PREFERENCES = "proactive_wakeups_cancelled";
    /**
     * Cancelled-wakeup records older than 24 hours are purged by cancelledHint instead of being
     * shown.
     */
    private static final long CANCELLED_TTL_MS = 24L * 60 * 60 * 1000L;
    /**
     * Maps task id to end reason, in insertion order, evicting the eldest entry once a 51st is
     * added. It lives only in memory and is lost when the process restarts. Every access in this
     * class happens under the class monitor, because LinkedHashMap is not thread-safe.
     */
    private static final Map<String, String> ENDED = new LinkedHashMap<String, String>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 50;
        }
    };
    static final String FOLLOW_UP_PREFIX = "待跟进：";
    static final int MIN_MINUTES = 1;
    static final int MAX_MINUTES = 715;
    static final int NOTE_MAX_CHARS = 200;
    static final String UPLOAD_PENDING = "pending";
    static final String UPLOAD_DONE = "uploaded";
    static final String UPLOAD_FAILED = "failed";

    private ProactiveScheduler() {}

    /**
     * Yields "t" followed by the first 24 hex digits of a random UUID with its dashes removed, 25
     * characters in all.
     */
    static String newTaskId() {
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static boolean isEnabled(Context context, String assistantId) {
        // A missing switch entry counts as enabled, so only an explicit false turns an assistant
        // off. A null id is always treated as disabled.
        return assistantId != null && switches(context).getBoolean(assistantId, true);
    }

    static void setEnabled(Context context, String assistantId, boolean enabled) {
        if (assistantId == null) return;
        // Enabling removes the key rather than storing true, which returns the assistant to the
        // default.
        if (enabled) switches(context).edit().remove(assistantId).apply();
        else {
            switches(context).edit().putBoolean(assistantId, false).apply();
            // Switching off also drops any pending wakeup, without leaving a cancelled-hint
            // record.
            cancel(context, assistantId, "switch_off", false);
        }
    }

    static String schedule(Context context, String assistantId, int minutes, String note) {
        // Clamps the delay to 1..715 minutes, so 0 becomes 1 and 1000 becomes 715. scheduleAt
        // clamps again against its own clock.
        minutes = Math.max(MIN_MINUTES, Math.min(minutes, MAX_MINUTES));
        return scheduleAt(context, assistantId, System.currentTimeMillis() + minutes * 60_000L, note);
    }

    static String schedule(Context context, String assistantId, ChatApi.Wakeup wakeup) {
        // A positive absolute due time takes precedence over the relative minutes.
        return wakeup.dueAt > 0
                ? scheduleAt(context, assistantId, wakeup.dueAt, wakeup.note)
                : schedule(context, assistantId, wakeup.minutes, wakeup.note);
    }

    static String scheduleAt(Context context, String assistantId, long requestedDueAt, String note) {
        Context appContext = context.getApplicationContext();
        if (!isEnabled(appContext, assistantId)) return "未设置：用户关掉了这个角色的主动唤醒";
        Wakeup wakeup;
        synchronized (ProactiveScheduler.class) {
            long now = System.currentTimeMillis();
            // Keeps the due time between one minute and 715 minutes from now. A past request
            // becomes now plus 60 s, and one two days ahead becomes now plus 42,900,000 ms.
            long dueAt = Math.max(now + 60_000L, Math.min(requestedDueAt, now + MAX_MINUTES * 60_000L));
            // Collapses every run of whitespace to one space, then cuts the note to 200 UTF-16
            // chars.
            String cleanedNote = (note == null ? "" : note.trim().replaceAll("\\s+", " "));
            if (cleanedNote.length() > NOTE_MAX_CHARS) cleanedNote = cleanedNote.substring(0, NOTE_MAX_CHARS);
            wakeup = new Wakeup(newTaskId(), assistantId, dueAt, now, cleanedNote,
                    AuthSession.getUserId(appContext), UPLOAD_PENDING, 0);
            // Saving overwrites any earlier wakeup for this assistant, and clearing the cancelled
            // record stops a stale hint from showing beside the new wakeup.
            save(appContext, wakeup);
            clearCancelled(appContext, assistantId);
        }
        // Upload and logging happen after the lock is released, so the class monitor is not held
        // across these calls.
        WakeTasks.upload(appContext, wakeup);
        String at = formatTime(wakeup.dueAt) + "（"
                + describeMinutes((int) Math.round((wakeup.dueAt - wakeup.setAt) / 60_000.0)) + "后）";
        NetworkMonitor.step(assistantId, "已设置唤醒器：" + at);
        return "已设置唤醒器：" + at + (wakeup.note.isEmpty() ? "" : "，备注：" + wakeup.note);
    }

    // Re-issues the pending wakeup under a new task id and uploads it again. Skipped when it
    // belongs to another user or is due within the next two minutes.
    static void refreshSnapshot(Context context, String assistantId) {
        Context appContext = context.getApplicationContext();
        Wakeup wakeup;
        synchronized (ProactiveScheduler.class) {
            Wakeup old = get(appContext, assistantId);
            if (old == null || old.userId != AuthSession.getUserId(appContext)
                    || old.dueAt - System.currentTimeMillis() <= 120_000L) return;
            // withTask resets the upload state to pending and the failure count to zero, while the
            // due time, note and set time are kept.
            wakeup = old.withTask(newTaskId());
            save(appContext, wakeup);
        }
        WakeTasks.upload(appContext, wakeup);
    }

    static synchronized void markUpload(Context context, String assistantId, String taskId, String state, int failedUploads) {
        Wakeup wakeup = get(context, assistantId);
        // Ignores results for a task that has since been replaced or removed, so a late upload
        // outcome cannot overwrite the current wakeup's state.
        if (wakeup == null || !wakeup.taskId.equals(taskId)) return;
        save(context, wakeup.withUpload(state, failedUploads));
    }

    static void cancel(Context context, String assistantId) {
        cancel(context, assistantId, "user_spoke", true);
    }

    /**
     * Only the two-argument overload passes rememberNormalCancel as true, which stores the
     * cancelled record behind cancelledHint.
     */
    static void cancel(Context context, String assistantId, String reason, boolean rememberNormalCancel) {
        if (assistantId == null) return;
        Context appContext = context.getApplicationContext();
        Wakeup removed;
        synchronized (ProactiveScheduler.class) {
            removed = get(appContext, assistantId);
            if (removed != null) {
                preferences(appContext).edit().remove(assistantId).apply();
                // The reason is recorded so that endedReason can later report why this task id
                // stopped being current.
                ENDED.put(removed.taskId, reason);
                if (rememberNormalCancel) rememberCancelled(appContext, removed);
            }
        }
        // A server cancel is sent unless nothing was stored and the reason is user_spoke. With no
        // local wakeup, other reasons still send the cancel with an empty task id.
        if (removed != null || !"user_spoke".equals(reason)) {
            if (removed != null && "user_spoke".equals(reason)) {
                NetworkMonitor.step(assistantId, "用户发来消息，唤醒器作废");
            }
            WakeTasks.cancelAsync(appContext, assistantId, removed == null ? "" : removed.taskId, reason);
        }
    }

    static void remove(Context context, String assistantId) {
        // Cancels with reason "deleted", then drops the cancelled record and the switch entry, so
        // no state for this assistant remains in any of the three stores.
        cancel(context, assistantId, "deleted", false);
        clearCancelled(context, assistantId);
        switches(context).edit().remove(assistantId).apply();
    }

    static void cancelAll(Context context) {
        // pendingAll returns a snapshot holding only the current user's wakeups, so entries
        // belonging to other users are not cancelled here.
        for (Wakeup wakeup : pendingAll(context).values()) {
            cancel(context, wakeup.characterId, "switch_off", false);
        }
        // Clears cancelled records for every assistant and every user, not just the ones cancelled
        // above.
        cancelledPreferences(context).edit().clear().apply();
    }

    // Clears each pending wakeup locally first, then waits for the server-side cancel.
    static void signedOutBlocking(Context context) {
        Context appContext = context.getApplicationContext();
        for (Wakeup wakeup : pendingAll(appContext).values()) {
            // The lock is taken once per wakeup and released before the blocking server call.
            synchronized (ProactiveScheduler.class) {
                preferences(appContext).edit().remove(wakeup.characterId).apply();
                ENDED.put(wakeup.taskId, "signed_out");
            }
            WakeTasks.cancelBlocking(appContext, wakeup.characterId, wakeup.taskId, "signed_out");
        }
    }

    // Why a task ended without running; null while it is still the current task.
    static synchronized String endedReason(Context context, String assistantId, String taskId) {
        Wakeup current = get(context, assistantId);
        if (current != null && current.taskId.equals(taskId)) return null;
        return ENDED.get(taskId);
    }

    // Takes the wakeup out of the store for a local run. Returns null if the wakeup no longer
    // exists, belongs to another account, or nobody is signed in.
    static synchronized Wakeup consume(Context context, String assistantId, String taskId) {
        Wakeup wakeup = get(context, assistantId);
        if (wakeup == null || !wakeup.taskId.equals(taskId)) return null;
        preferences(context).edit().remove(assistantId).apply();
        ENDED.put(taskId, "local_run");
        // The entry has already been removed and marked "local_run" at this point. A wakeup owned
        // by another user, or one found while signed out, is therefore discarded as well as
        // refused.
        if (wakeup.userId != AuthSession.getUserId(context) || !AuthSession.isSignedIn(context)) return null;
        return wakeup;
    }

    // Drops the local copy if it is still the given task.
    static synchronized void dropLocal(Context context, String assistantId, String taskId) {
        Wakeup wakeup = get(context, assistantId);
        if (wakeup != null && wakeup.taskId.equals(taskId)) {
            preferences(context).edit().remove(assistantId).apply();
        }
    }

    private static void rememberCancelled(Context context, Wakeup wakeup) {
        // Follow-up wakeups created by scheduleFollowUps carry this prefix and never produce a
        // cancelled hint.
        if (wakeup.note.startsWith(FOLLOW_UP_PREFIX)) return;
        try {
            String json = new JSONObject()
                    .put("due", wakeup.dueAt)
                    .put("note", wakeup.note)
                    .put("cancelled", System.currentTimeMillis())
                    .put("user", wakeup.userId)
                    .toString();
            cancelledPreferences(context).edit().putString(wakeup.characterId, json).apply();
        } catch (Exception ignored) {}
    }

    // Hint text about a wakeup cancelled because the user spoke first; empty when there is none,
    // it has expired, or it belongs to another user.
    static synchronized String cancelledHint(Context context, String assistantId) {
        String json = cancelledPreferences(context).getString(assistantId, null);
        if (json == null) return "";
        try {
            JSONObject object = new JSONObject(json);
            // A missing user field reads as 0. A mismatched or expired record is deleted on the
            // spot, so later calls find nothing.
            if (object.optInt("user") != AuthSession.getUserId(context)
                    || System.currentTimeMillis() - object.optLong("cancelled") > CANCELLED_TTL_MS) {
                clearCancelled(context, assistantId);
                return "";
            }
            String note = object.optString("note");
            return "唤醒器：你原本设在 " + formatTime(object.optLong("due")) + " 主动找他"
                    + (note.isEmpty() ? "" : "（备注：" + note + "）")
                    + "，他先发来了消息，那个唤醒器已经作废；之后还需要的话，这次重新设。";
        } catch (Exception e) {
            return "";
        }
    }

    // The structured form of cancelledHint.
    static synchronized JSONObject cancelledWakeup(Context context, String assistantId) {
        // cancelledHint validates the record first and purges it if it is stale or foreign, so the
        // read below only sees a record that passed those checks.
        if (cancelledHint(context, assistantId).isEmpty()) return null;
        try {
            JSONObject object = new JSONObject(cancelledPreferences(context).getString(assistantId, "{}"));
            return new JSONObject().put("due", object.optLong("due")).put("note", object.optString("note"));
        } catch (Exception e) {
            return null;
        }
    }

    // Schedules the earliest valid follow-up topic as a wakeup, at 10:00 on its ask_after date.
    static void scheduleFollowUps(Context context, String assistantId, JSONArray followUps) {
        if (context == null || assistantId == null || followUps == null || followUps.length() == 0) return;
        if (!PluginSettings.isEnabled(context, "tool_wakeup")) return;
        // This check runs outside the class monitor, before scheduleAt takes it.
        if (get(context, assistantId) != null) return;  // an existing wakeup wins
        long now = System.currentTimeMillis();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long bestDue = Long.MAX_VALUE;
        String bestTopic = null;
        for (int index = 0; index < followUps.length(); index++) {
            JSONObject item = followUps.optJSONObject(index);
            if (item == null) continue;
            String topic = item.optString("topic").trim();
            String askAfter = item.optString("ask_after").trim();
            // Only an exact yyyy-MM-dd string, 10 characters long, is considered.
            if (topic.isEmpty() || askAfter.length() != 10) continue;
            try {
                Date date = dateFormat.parse(askAfter + " 10:00");
                long due = date == null ? -1 : date.getTime();
                // The 10:00 time must be over a minute ahead and at most 715 minutes ahead. At
                // 08:00, today's date gives a 120-minute lead and is accepted, while tomorrow's
                // date gives 26 hours and is skipped.
                if (due > now + 60_000L && due - now <= MAX_MINUTES * 60_000L && due < bestDue) {
                    bestDue = due;
                    bestTopic = topic;
                }
            } catch (Exception ignored) {
                // A single malformed entry must not stop the other follow-ups.
            }
        }
        // scheduleAt still applies the switch check and its own clamping.
        if (bestTopic != null) scheduleAt(context, assistantId, bestDue, FOLLOW_UP_PREFIX + bestTopic);
    }

    static void clearCancelled(Context context, String assistantId) {
        if (assistantId == null) return;
        cancelledPreferences(context).edit().remove(assistantId).apply();
    }

    static synchronized Map<String, Wakeup> pendingAll(Context context) {
        Map<String, Wakeup> result = new HashMap<>();
        int current = AuthSession.getUserId(context);
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            // Skips values of other types and, below, entries without a task id or belonging to
            // another user, so a corrupt entry never reaches callers.
            if (!(entry.getValue() instanceof String)) continue;
            Wakeup wakeup = Wakeup.fromJson(entry.getKey(), (String) entry.getValue());
            if (wakeup == null || wakeup.userId != current) continue;
            result.put(entry.getKey(), wakeup);
        }
        return result;
    }

    static synchronized Wakeup get(Context context, String assistantId) {
        String json = preferences(context).getString(assistantId, null);
        // Returns null both when nothing is stored and when the stored JSON lacks a task id or
        // cannot be parsed.
        return json == null ? null : Wakeup.fromJson(assistantId, json);
    }

    private static void save(Context context, Wakeup wakeup) {
        // Key is the assistant id, so at most one wakeup exists per assistant. apply() updates the
        // in-memory values at once and writes to disk asynchronously.
        preferences(context).edit().putString(wakeup.characterId, wakeup.toJson()).apply();
    }

    static String formatTime(long ms) {
        // Uses the device's default time zone, matching the local-time parsing in
        // scheduleFollowUps and parseWakeupAt.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }

    // A past time at most this far behind now is rejected rather than moved to the next day.
    private static final long PAST_TOLERANCE_MS = 30L * 60 * 1000;

    // Interprets an ISO-8601 / slash-form local timestamp as one absolute moment, or -1 if unusable.
    static long parseWakeupAt(String raw, long now) {
        if (raw == null) return -1;
        // Normalises "T" and "/" so that both ISO and slash-form inputs match a single pattern.
        String value = raw.trim().replace('T', ' ').replace('/', '-');
        if (value.isEmpty()) return -1;
        long due;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d H:mm", Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 or minute 75 instead of
            // rolling them over.
            format.setLenient(false);
            Date parsed = format.parse(value);
            if (parsed == null) return -1;
            due = parsed.getTime();
        } catch (Exception e) { return -1; }
        // A time that has just passed is rejected; one passed more than the tolerance but less
        // than a day ago is taken to mean the same clock time tomorrow.
        if (due <= now) {
            long age = now - due;
            // At 10:00, an input of 09:45 is 15 minutes old and is rejected. An input of 09:00 is
            // 60 minutes old and moves to tomorrow.
            if (age <= PAST_TOLERANCE_MS || age >= 24L * 60 * 60 * 1000) {
                return -1;
            }
            due += 24L * 60 * 60 * 1000;
        }
        // Keep it inside the same range that scheduleAt accepts.
        if (due < now + MIN_MINUTES * 60_000L) return -1;
        // A value pushed to tomorrow can exceed 715 minutes. At 10:00, tomorrow's 09:00 is 1380
        // minutes ahead and is cut to 21:55 today.
        return Math.min(due, now + MAX_MINUTES * 60_000L);
    }

    static String describeMinutes(int minutes) {
        // Negative input counts as 0.
        minutes = Math.max(0, minutes);
        if (minutes < 60) return minutes + " 分钟";
        int hours = minutes / 60;
        if (hours < 24) {
            int rest = minutes % 60;
            return rest == 0 ? hours + " 小时" : hours + " 小时 " + rest + " 分钟";
        }
        // From a day upward, leftover minutes are dropped. 1500 minutes is 25 hours, shown as 1
        // day and 1 hour.
        int days = hours / 24;
        int restHours = hours % 24;
        return restHours == 0 ? days + " 天" : days + " 天 " + restHours + " 小时";
    }

    private static SharedPreferences preferences(Context context) {
        // Mode 0 is MODE_PRIVATE. This store holds each assistant's wakeup JSON under its id.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, 0);
    }

    private static SharedPreferences switches(Context context) {
        // Holds only explicit false values. A missing key means enabled.
        return context.getApplicationContext().getSharedPreferences(SWITCHES, 0);
    }

    private static SharedPreferences cancelledPreferences(Context context) {
        // Holds the JSON records written by rememberCancelled, keyed by assistant id.
        return context.getApplicationContext().getSharedPreferences(CANCELLED_PREFERENCES, 0);
    }

    /**
     * An immutable snapshot of one stored wakeup. Changes produce new instances through withTask
     * and withUpload, which the callers then save.
     */
    static final class Wakeup {
        final String taskId;
        final String characterId;
        final long dueAt;
        final long setAt;
        final String note;
        final int userId;
        final String upload;
        final int failedUploads;

        Wakeup(String taskId, String characterId, long dueAt, long setAt,
               String note, int userId, String upload, int failedUploads) {
            this.taskId = taskId;
            this.characterId = characterId;
            this.dueAt = dueAt;
            this.setAt = setAt;
            // Null notes become empty and a null upload state becomes failed, so callers never see
            // null in these fields.
            this.note = note == null ? "" : note;
            this.userId = userId;
            this.upload = upload == null ? UPLOAD_FAILED : upload;
            this.failedUploads = failedUploads;
        }

        Wakeup withTask(String newTaskId) {
            return new Wakeup(newTaskId, characterId, dueAt, setAt, note, userId, UPLOAD_PENDING, 0);
        }

        Wakeup withUpload(String newUpload, int newFailedUploads) {
            // Keeps the task id, so markUpload's task-id check still matches on the next result.
            return new Wakeup(taskId, characterId, dueAt, setAt, note, userId, newUpload, newFailedUploads);
        }

        String toJson() {
            try {
                return new JSONObject()
                        .put("task", taskId)
                        .put("due", dueAt)
                        .put("set", setAt)
                        .put("note", note)
                        .put("user", userId)
                        .put("upload", upload)
                        .put("failed", failedUploads)
                        .toString();
            } catch (Exception e) {
                // On a JSON failure an empty object is stored, which fromJson later reads as no
                // wakeup.
                return "{}";
            }
        }

        static Wakeup fromJson(String assistantId, String json) {
            try {
                JSONObject object = new JSONObject(json);
                // Without a task id the entry is treated as absent. A missing upload field is read
                // as failed, and the character id comes from the preference key rather than the
                // JSON.
                if (object.optString("task").isEmpty()) return null;
                return new Wakeup(
                        object.optString("task"),
                        assistantId,
                        object.optLong("due"),
                        object.optLong("set"),
                        object.optString("note"),
                        object.optInt("user"),
                        object.optString("upload", UPLOAD_FAILED),
                        object.optInt("failed")
                );
            } catch (Exception e) {
                return null;
            }
        }
    }
}
