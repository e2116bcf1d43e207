/*
 * Keeps two per-account flags in private preferences: whether the server has paused memory
 * indexing, and whether memories are waiting to be indexed. Both are plain booleans keyed by the
 * signed-in user id, so each account reads its own pair. refresh asks memory_status.php, stores
 * the answer with setPaused and only then reports it. markBacklog and clearBacklog only flip the
 * backlog flag and never look at the pause flag.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The shared switch for long-term memory indexing. While the server pauses the vector index
 * (memory_index_paused), new memories are only marked as a backlog; a later foreground entry
 * backfills them once memory_status.php says the index is open again.
 */
final class MemoryIndexGate {
    /**
     * onStatus runs only after a reply that carries a data object; being signed out, a reply
     * without data and a request failure all end in onUnavailable instead.
     */
    interface StatusCallback {
        void onStatus(boolean paused);

        void onUnavailable();
    }

    private static final String PREFS = "memory_index_gate";

    private MemoryIndexGate() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(Context context, String name) {
        // The user id suffix separates accounts, so the pause flag is stored under paused_
        // followed by the id.
        return name + "_" + AuthSession.getUserId(context);
    }

    static boolean isPaused(Context context) {
        return prefs(context).getBoolean(key(context, "paused"), false);
    }

    static void setPaused(Context context, boolean paused) {
        prefs(context).edit().putBoolean(key(context, "paused"), paused).apply();
    }

    static boolean hasBacklog(Context context) {
        return prefs(context).getBoolean(key(context, "backlog"), false);
    }

    static void markBacklog(Context context) {
        prefs(context).edit().putBoolean(key(context, "backlog"), true).apply();
    }

    static void clearBacklog(Context context) {
        prefs(context).edit().putBoolean(key(context, "backlog"), false).apply();
    }

    /** Asks memory_status.php whether the index is paused, keeps the answer, and reports it. */
    static void refresh(Context context, StatusCallback callback) {
        Context app = context.getApplicationContext();
        if (!AuthSession.isSignedIn(app)) {
            callback.onUnavailable();
            return;
        }
        AuthApi.post("memory_status.php",
                AuthApi.payload("session_token", AuthSession.getSessionToken(app)),
                new AuthApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            callback.onUnavailable();
                            return;
                        }
                        // A data object without a paused field counts as open; the value is stored
                        // before the callback runs, so isPaused already agrees inside onStatus.
                        boolean paused = data.optBoolean("paused", false);
                        setPaused(app, paused);
                        callback.onStatus(paused);
                    }

                    @Override
                    public void onFailure(String message) {
                        callback.onUnavailable();
                    }
                });
    }
}
