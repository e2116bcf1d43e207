package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Executes one server-pushed wake_character command on this phone through
 * {@link ProactiveRunner#runExternal} and acknowledges its state. Failed starts are retried
 * on the main thread a bounded number of times.
 */
final class GroupWakeupCommand {

    /**
     * Retries are 30 seconds apart. With the limit of 10 in attempt(), that gives up to 11 starts
     * over about five minutes.
     */
    private static final int RETRY_EVERY_MS = 30_000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Outcome of each command run in this process by record key; empty while still trying. */
    private static final Map<String, String> OUTCOMES = new ConcurrentHashMap<>();

    /** Reports the command's terminal state back to the server. */
    interface Ack {
        void ack(String id, String status);
    }

    private GroupWakeupCommand() {
    }

    static void run(Context context, JSONObject command, Ack ack) {
        Context app = context.getApplicationContext();
        String id = command.optString("id");
        if (id.isEmpty()) {
            return;
        }
        // Per-command local record, keyed by account, so a redelivered command runs once.
        SharedPreferences record = app.getSharedPreferences("group_room_cmds", Context.MODE_PRIVATE);
        // The key is "account:commandId", so the same command id under another account still runs.
        String key = AppStorage.voiceCallAccount(app) + ":" + id;
        if (record.getBoolean(key, false)) {
            // Already handled here: still running acks later, otherwise re-ack its outcome.
            String outcome = OUTCOMES.getOrDefault(key, "done");
            if (!outcome.isEmpty()) ack.ack(id, outcome);
            return;
        }
        // Expiry is checked on the local clock.
        if (command.optLong("expires_at", Long.MAX_VALUE) < System.currentTimeMillis()) {
            ack.ack(id, "skipped");
            return;
        }
        // The owner's switch is checked by the executor itself.
        if (!PluginSettings.isEnabled(app, "tool_wakeup")) {
            ack.ack(id, "skipped");
            return;
        }
        String characterId = command.optString("character_id");
        String eventText = command.optString("event_text");
        // Mark before running so a redelivered command is not run twice.
        record.edit().putBoolean(key, true).apply();
        OUTCOMES.put(key, "");
        Ack finish = (cmdId, status) -> {
            OUTCOMES.put(key, status);
            ack.ack(cmdId, status);
        };
        attempt(app, characterId, eventText, id, finish, 0);
    }

    private static void attempt(Context context, String characterId, String eventText,
                                final String id, final Ack ack, int attempt) {
        // runExternal is always called on the main thread, both first and on every retry.
        MAIN.post(() -> {
            boolean started = ProactiveRunner.runExternal(context, characterId, eventText, () -> {});
            if (started) {
                ack.ack(id, "done");
                return;
            }
            // attempt counts from 0, so the 11th failed start acks "failed".
            if (attempt >= 10) {
                ack.ack(id, "failed");
                return;
            }
            MAIN.postDelayed(() -> attempt(context, characterId, eventText, id, ack,
                    attempt + 1), RETRY_EVERY_MS);
        });
    }
}
