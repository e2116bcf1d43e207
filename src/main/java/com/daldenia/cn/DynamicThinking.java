package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local state and server sync for dynamic thinking. */
final class DynamicThinking {
    static final String ENDPOINT = "dynamic_thinking.php";
    static final String MODE_DYNAMIC = "dynamic";
    static final String MODE_LEGACY = "legacy";
    static final String RUN_NORMAL = "normal";
    static final String RUN_ECONOMY = "economy";
    static final String RUN_OFF = "off";
    static final String DELIVERED = "delivered";
    static final String INTERRUPTED = "interrupted";

    static final int MIGRATE_NOTES = 5;

    private static final String PREFS = "dynamic_thinking";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_RUN_MODE = "run_mode";
    private static final String KEY_MODES = "modes";            // allowed user-selectable modes (e.g. "normal,economy")
    private static final String KEY_DEFAULT_MODE = "default_mode";
    private static final String KEY_ALLOW_OFF = "allow_off";
    private static final String KEY_AVAILABLE = "available";
    private static final String KEY_RUN_MODE_AT = "run_mode_at";            // ms of the last user/server-chosen state
    private static final String KEY_RUN_MODE_DIRTY = "run_mode_dirty";      // a local switch is not confirmed by the server yet
    private static final String KEY_RUN_MODE_CHECKED = "run_mode_checked";  // last sync attempt (throttle)
    private static final String KEY_MIGRATED = "notes_migrated:";
    /** Minimum interval between unforced background mode reconciliations. */
    private static final long MODE_CHECK_INTERVAL_MS = 10 * 60 * 1000L;

    private static final int MAX_SHOWN = 400;
    private static final int MAX_KEY = 120;
    private static final int TIMEOUT_MS = 15000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> MIGRATING = Collections.synchronizedSet(new HashSet<>());
    /**
     * One worker thread runs syncs, receipts and migrations in submission order, so a slow request
     * delays every later one.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private DynamicThinking() {}

    /** Whether the last observed reply carried a dynamic round. */
    static boolean active(Context context) {
        return context != null && prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    /** normal | economy | off. */
    static String runMode(Context context) {
        if (context == null) return RUN_OFF;
        String stored = prefs(context).getString(KEY_RUN_MODE + accountKey(context), null);
        // A stored value is normalized, so unknown ids read as normal; nothing stored falls back
        // to the account default.
        String mode = stored == null ? defaultMode(context) : normalize(stored);
        return coerce(context, mode);
    }

    // --- operation policy (server is the source of truth; cached locally) ---------------------

    /** Cache the per-account operation policy from a server response. */
    static void rememberPolicy(Context context, JSONObject policy) {
        if (context == null || policy == null) return;
        Context app = context.getApplicationContext();
        String key = accountKey(app);
        SharedPreferences.Editor editor = prefs(app).edit();
        // An allow_off value that is not a boolean keeps "off" allowed.
        if (policy.has("allow_off")) editor.putBoolean(KEY_ALLOW_OFF + key, policy.optBoolean("allow_off", true));
        JSONArray modes = policy.optJSONArray("modes");
        if (modes != null) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < modes.length(); i++) {
                String id = modes.optString(i);
                if (RUN_ECONOMY.equals(id) || RUN_NORMAL.equals(id)) {
                    joined.append(joined.length() > 0 ? "," : "").append(id);
                }
            }
            // Written even when no id was kept; an empty list reads back as both modes.
            editor.putString(KEY_MODES + key, joined.toString());
        }
        if (policy.has("default_mode")) editor.putString(KEY_DEFAULT_MODE + key, normalize(policy.optString("default_mode")));
        if (policy.has("available")) editor.putBoolean(KEY_AVAILABLE + key, policy.optBoolean("available", false));
        editor.apply();
    }

    /** Whether the server reported dynamic thinking as available for this account (cached). */
    static boolean available(Context context) {
        return context != null && prefs(context).getBoolean(KEY_AVAILABLE + accountKey(context), false);
    }

    /** Modes this account may select; both modes when no list is cached. */
    static String[] userModes(Context context) {
        String stored = context == null ? "" : prefs(context).getString(KEY_MODES + accountKey(context), "");
        java.util.List<String> modes = new java.util.ArrayList<>();
        for (String id : new String[]{RUN_ECONOMY, RUN_NORMAL}) {
            // Wrapping both sides in commas matches whole ids only, e.g. stored "economy,normal"
            // gives ",economy,normal," which contains ",normal,". An empty or missing list allows
            // both modes.
            if (stored == null || stored.isEmpty() || ("," + stored + ",").contains("," + id + ",")) modes.add(id);
        }
        return modes.toArray(new String[0]);
    }

    /** Options shown in the mode sheet: off (when allowed, listed first) then the user modes. */
    static String[] selectableModes(Context context) {
        String[] modes = userModes(context);
        if (!allowOff(context)) return modes;
        String[] withOff = new String[modes.length + 1];
        withOff[0] = RUN_OFF;
        System.arraycopy(modes, 0, withOff, 1, modes.length);
        return withOff;
    }

    static String defaultMode(Context context) {
        // With no cached default, off is requested and coerce turns it into a user mode when off
        // is not allowed.
        String stored = context == null ? RUN_OFF : prefs(context).getString(KEY_DEFAULT_MODE + accountKey(context), RUN_OFF);
        return coerce(context, stored == null ? RUN_OFF : stored);
    }

    /** Clamp a requested mode to what the current policy permits. */
    static String coerce(Context context, String mode) {
        String[] allowed = userModes(context);
        // userModes never returns an empty array, because an empty or missing list means both
        // modes, so allowed[0] is always defined. With both modes allowed, allowed[0] is economy.
        if (RUN_OFF.equals(mode)) return allowOff(context) ? RUN_OFF : allowed[0];
        for (String candidate : allowed) if (candidate.equals(mode)) return mode;
        return allowed[0];
    }

    /** Client timestamp (ms) of the last mode decision; 0 when never set. */
    static long runModeAt(Context context) {
        if (context == null) return 0L;
        return prefs(context).getLong(KEY_RUN_MODE_AT + accountKey(context), 0L);
    }

    static boolean economy(Context context) {
        return RUN_ECONOMY.equals(runMode(context));
    }

    /** True when the run mode is off. */
    static boolean off(Context context) {
        return RUN_OFF.equals(runMode(context));
    }

    /** False once the server has revoked "off" from this account's policy (cached, default allow). */
    static boolean allowOff(Context context) {
        // A null context allows off, matching the cached default.
        return context == null || prefs(context).getBoolean(KEY_ALLOW_OFF + accountKey(context), true);
    }

    static String normalize(String mode) {
        if (RUN_ECONOMY.equals(mode)) return RUN_ECONOMY;
        if (RUN_OFF.equals(mode)) return RUN_OFF;
        // Anything other than economy or off, including null and "", becomes normal.
        return RUN_NORMAL;
    }

    /** User-facing label for a run-mode id. */
    static String modeLabel(String mode) {
        if (RUN_ECONOMY.equals(mode)) return "节省";
        if (RUN_OFF.equals(mode)) return "关闭";
        return "常规";
    }

    /**
     * User explicitly picked a mode: apply locally at once, remember the client timestamp, mark it
     * unconfirmed and sync to the server in the background. The callback reports the sync result.
     */
    static void setRunMode(Context context, String mode, Consumer<Boolean> callback) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        String normalized = normalize(mode);
        String key = accountKey(app);
        // apply() updates the in-memory preferences at once, so the worker's runMode() already
        // sees the new mode and the dirty flag.
        prefs(app).edit()
                .putString(KEY_RUN_MODE + key, normalized)
                .putLong(KEY_RUN_MODE_AT + key, System.currentTimeMillis())
                .putBoolean(KEY_RUN_MODE_DIRTY + key, true)
                .apply();
        // Forced, so the throttle cannot drop an explicit user choice.
        syncRunModeAsync(app, true, null, callback);
    }

    /**
     * Reconcile the local run mode with the server's, off the main thread.
     * Unforced calls are throttled to once per MODE_CHECK_INTERVAL_MS. A pending local switch is
     * pushed (set_mode carrying its client timestamp); otherwise the server's mode is adopted and
     * persisted when it is stored and not older than the local one. onChanged runs on the main
     * thread when the applied mode differs from the local one or the cached policy changed;
     * callback reports whether the server's answer was accepted.
     */
    static void syncRunModeAsync(Context context, boolean force, Runnable onChanged, Consumer<Boolean> callback) {
        if (context == null) return;
        // The application context is used because the worker and main-thread callbacks run after
        // this call returns.
        Context app = context.getApplicationContext();
        if (AuthSession.getUserId(app) <= 0) {
            // A logged-out account reports failure on the main thread; onChanged is not run.
            if (callback != null) MAIN.post(() -> callback.accept(false));
            return;
        }
        String key = accountKey(app);
        long now = System.currentTimeMillis();
        if (!force && now - prefs(app).getLong(KEY_RUN_MODE_CHECKED + key, 0L) < MODE_CHECK_INTERVAL_MS) return;
        // The attempt is stamped before the request runs, so a failed or slow sync still holds off
        // further unforced syncs for the whole interval.
        prefs(app).edit().putLong(KEY_RUN_MODE_CHECKED + key, now).apply(); // stamp the attempt
        EXECUTOR.execute(() -> {
            boolean changed = false;
            boolean confirmed = false;
            try {
                boolean dirty = prefs(app).getBoolean(KEY_RUN_MODE_DIRTY + key, false);
                long localAt = prefs(app).getLong(KEY_RUN_MODE_AT + key, 0L);
                String localMode = runMode(app);
                JSONObject req = base(app, dirty ? "set_mode" : "get_mode");
                // The mode sent is the coerced one from runMode(), not the raw stored value.
                if (dirty) req.put("run_mode", localMode).put("run_mode_at_ms", localAt);
                AuthApi.Result result = AuthApi.postForResult(ENDPOINT, req, TIMEOUT_MS);
                JSONObject data = result.success && result.response != null
                        ? result.response.optJSONObject("data") : null;
                // Covers both a failed request and a success without a data object.
                if (data == null) {
                    // Server refused "off" for this account: stop offering it (cached false), drop
                    // the pending choice, and switch to a permitted mode.
                    if ("dt_off_not_allowed".equals(result.errorCode)) {
                        // Only a local "off" actually changes the applied mode; the fallback is
                        // written in either case.
                        changed = RUN_OFF.equals(localMode);
                        prefs(app).edit().putBoolean(KEY_ALLOW_OFF + key, false)
                                .putBoolean(KEY_RUN_MODE_DIRTY + key, false).apply();
                        // allow_off was just cached as false, so this returns the first allowed
                        // user mode instead of off.
                        String fallback = coerce(app, RUN_OFF);
                        prefs(app).edit().putString(KEY_RUN_MODE + key, fallback).apply();
                        NetworkMonitor.step("", "动态思考：后台暂不允许关闭，已改为" + modeLabel(fallback) + "模式");
                    } else if (!"dt_mode_unavailable".equals(result.errorCode)
                            && !"dt_off".equals(result.errorCode)) {
                        NetworkMonitor.error("", "动态思考：运行模式同步失败", String.valueOf(result.message));
                    }
                } else {
                    confirmed = true;
                    String serverMode = normalize(data.optString("run_mode"));
                    // Policy snapshot as a string, e.g. "[off, economy, normal]true"; comparing it
                    // before and after rememberPolicy detects any change in options or
                    // availability.
                    String previousPolicy = Arrays.toString(selectableModes(app)) + available(app);
                    rememberPolicy(app, data);
                    String newPolicy = Arrays.toString(selectableModes(app)) + available(app);
                    long serverAt = data.optLong("run_mode_at_ms", 0L);
                    boolean stored = data.optBoolean("stored", false);
                    // A local choice made while the request was in flight moves the timestamp.
                    long currentAt = prefs(app).getLong(KEY_RUN_MODE_AT + key, 0L);
                    SharedPreferences.Editor editor = prefs(app).edit();
                    // The server copy wins only when it reports stored and its timestamp is not
                    // older than the local one; on a tie it wins too, so a pushed set_mode echoed
                    // back with the same run_mode_at_ms clears the dirty flag.
                    if (stored && serverAt >= localAt && currentAt == localAt) {
                        changed = !serverMode.equals(localMode);
                        editor.putString(KEY_RUN_MODE + key, serverMode)
                                .putLong(KEY_RUN_MODE_AT + key, serverAt)
                                .putBoolean(KEY_RUN_MODE_DIRTY + key, false);
                    } else if (!dirty && localAt > 0) {
                        // Server copy is missing or older than the local choice: push ours on the next sync.
                        editor.putBoolean(KEY_RUN_MODE_DIRTY + key, true);
                        // Our copy still has to be pushed, so the callback reports false.
                        confirmed = false;
                    }
                    editor.apply();
                    if (changed) NetworkMonitor.step("", "动态思考：已按服务器同步为" + modeLabel(serverMode) + "模式");
                    // Set after the log line, so the sync message is logged only for a mode
                    // change, while onChanged also runs when only the policy changed.
                    if (!previousPolicy.equals(newPolicy)) changed = true;
                }
            } catch (Exception e) {
                NetworkMonitor.error("", "动态思考：运行模式同步失败", String.valueOf(e.getMessage()));
            }
            boolean changedFinal = changed;
            boolean confirmedFinal = confirmed;
            MAIN.post(() -> {
                if (changedFinal && onChanged != null) onChanged.run();
                if (callback != null) callback.accept(confirmedFinal);
            });
        });
    }

    /** True when the given object's run_mode is economy. */
    static boolean economyRound(JSONObject session) {
        return session != null && RUN_ECONOMY.equals(session.optString("run_mode"));
    }

    static void receiptAsync(Context context, String characterId, String roundId, boolean finished, String text) {
        // roundId() yields "" for rounds needing no receipt, so those return here.
        if (context == null || roundId == null || roundId.isEmpty()) return;
        Context app = context.getApplicationContext();
        // A finished round sends empty text; an interrupted one sends the trimmed text, cut to
        // MAX_SHOWN, e.g. 450 characters become the first 400.
        String visible = finished || text == null ? "" : text.trim();
        final String shown = visible.length() > MAX_SHOWN ? visible.substring(0, MAX_SHOWN) : visible;
        EXECUTOR.execute(() -> {
            try {
                AuthApi.Result result = AuthApi.postForResult(ENDPOINT, base(app, "receipt")
                        .put("round_id", roundId).put("delivery", finished ? DELIVERED : INTERRUPTED)
                        .put("delivered_text", shown), TIMEOUT_MS);
                if (!result.success) {
                    NetworkMonitor.error(characterId == null ? "" : characterId, "动态思考回执未送达", String.valueOf(result.message));
                } else {
                    NetworkMonitor.step(characterId == null ? "" : characterId,
                            finished ? "动态思考：回复已完整送达" : "动态思考：回复被打断，已显示 " + shown.length() + " 字");
                }
            } catch (Exception e) {
                NetworkMonitor.error(characterId == null ? "" : characterId, "动态思考回执失败", String.valueOf(e.getMessage()));
            }
        });
    }

    // --- turn identity ---------------------------------------------------------------------

    /**
     * Mark session state from a live reply's data.dt block. Any non-dynamic round — or a reply with
     * no dt block at all — clears it. Dynamic rounds also trigger an unforced mode reconcile.
     */
    static void observe(Context context, JSONObject data) {
        if (context == null || data == null) return;
        JSONObject dt = data.optJSONObject("dt");
        boolean dynamic = dt != null && MODE_DYNAMIC.equals(dt.optString("mode"));
        // Unforced, so frequent replies trigger at most one reconcile per interval.
        if (dynamic) syncRunModeAsync(context, false, null, null);
        // KEY_ACTIVE has no account suffix, so it is shared by all accounts; it is written only
        // when the value flips.
        if (dynamic != active(context)) {
            prefs(context).edit().putBoolean(KEY_ACTIVE, dynamic).apply();
        }
    }

    /** Round id the receipt must be posted against, "" when this turn is not a completed dynamic round. */
    static String roundId(JSONObject message) {
        JSONObject data = message == null ? null : message.optJSONObject("data");
        JSONObject round = data == null ? null : data.optJSONObject("round");
        JSONObject dt = round == null ? null : round.optJSONObject("dt");
        if (dt == null || !MODE_DYNAMIC.equals(dt.optString("mode"))) return "";
        if (!"completed".equals(dt.optString("status"))) return "";
        String id = dt.optString("round_id");
        // Ids that are not 1 to 40 ASCII letters or digits are treated as absent.
        return id.matches("[A-Za-z0-9]{1,40}") ? id : "";
    }

    /** Key identifying the current input, cut to MAX_KEY characters. */
    static String inputKey(java.util.List<ChatStore.Message> messages, String inputId, String mediaId, String mediaType) {
        String lastId = "";
        String lastOutgoing = "";
        if (messages != null) {
            for (ChatStore.Message message : messages) {
                // lastId is the last message in any direction; lastOutgoing is the last outgoing
                // one, "" if none.
                lastId = message.id;
                if ("outgoing".equals(message.direction)) lastOutgoing = message.id;
            }
        }
        String key;
        if (mediaId != null) {
            // Media input is keyed by type, the last message id and the hex hash of the media id.
            key = "w" + (mediaType == null ? "" : mediaType) + ":" + lastId + ":" + Integer.toHexString(mediaId.hashCode());
        } else if (inputId != null && !inputId.isEmpty()) {
            key = "u:" + inputId + userTextTag(messages, inputId);
        } else {
            key = "u:" + lastOutgoing + userTextTag(messages, lastOutgoing);
        }
        // Cut to MAX_KEY characters; input ids and hash tags beyond that are dropped.
        return key.length() > MAX_KEY ? key.substring(0, MAX_KEY) : key;
    }

    /** Hash tag of the run of outgoing texts ending at the given message, "" when it is not found. */
    private static String userTextTag(java.util.List<ChatStore.Message> messages, String messageId) {
        if (messages == null || messageId == null || messageId.isEmpty()) return "";
        int index = -1;
        // Searching from the end finds the latest message with this id.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messageId.equals(messages.get(i).id)) {
                index = i;
                break;
            }
        }
        if (index < 0) return "";
        StringBuilder run = new StringBuilder();
        // Walks back while messages are outgoing, prepending each, so outgoing "a" then "b" hash
        // as "a\nb\n".
        for (int i = index; i >= 0; i--) {
            ChatStore.Message message = messages.get(i);
            if (!"outgoing".equals(message.direction)) break;
            // Voice messages contribute their transcript instead of their content.
            String content = message.isVoice() ? message.transcript : message.content;
            run.insert(0, (content == null ? "" : content) + "\n");
        }
        return ":" + Integer.toHexString(run.toString().hashCode());
    }

    // --- notes migration --------------------------------------------------------------------

    /**
     * Upload up to MIGRATE_NOTES of this character's local notes once per account, off the main
     * thread. The flag is set after a successful upload or when there is nothing to upload.
     */
    static void migrateNotesAsync(Context context, String characterId) {
        if (context == null || characterId == null || characterId.isEmpty()) return;
        Context app = context.getApplicationContext();
        int userId = AuthSession.getUserId(app);
        if (userId <= 0) return;
        // The flag is per user id and character, so each account migrates each character once.
        String flag = KEY_MIGRATED + userId + ":" + characterId;
        // MIGRATING.add returns false when the same migration is already queued, which stops
        // duplicate uploads before the flag is saved.
        if (prefs(app).getBoolean(flag, false) || !MIGRATING.add(flag)) return;
        EXECUTOR.execute(() -> {
            try {
                java.util.List<MemoryStore.Note> notes = MemoryStore.notes(app, characterId);
                JSONArray arr = new JSONArray();
                // first MIGRATE_NOTES notes, added in reverse list order
                for (int i = Math.min(MIGRATE_NOTES, notes.size()) - 1; i >= 0; i--) {
                    MemoryStore.Note note = notes.get(i);
                    arr.put(new JSONObject().put("id", note.id).put("content", note.content)
                            .put("recorded_at", MemoryStore.formatTime(note.createdAt)));
                }
                // No notes counts as done, so the flag is set without a request.
                if (arr.length() == 0) {
                    prefs(app).edit().putBoolean(flag, true).apply();
                    return;
                }
                AuthApi.Result result = AuthApi.postForResult(ENDPOINT, base(app, "migrate_notes")
                        .put("character_id", characterId).put("notes", arr), TIMEOUT_MS);
                if (result.success && result.response != null) {
                    prefs(app).edit().putBoolean(flag, true).apply();
                    JSONObject data = result.response.optJSONObject("data");
                    NetworkMonitor.step(characterId, "动态思考：旧笔记已迁移 " + (data == null ? 0 : data.optInt("migrated")) + " 条");
                } else if (!"dt_off".equals(result.errorCode)) {
                    NetworkMonitor.error(characterId, "动态思考：旧笔记迁移失败", String.valueOf(result.message));
                }
            } catch (Exception e) {
                NetworkMonitor.error(characterId, "动态思考：旧笔记迁移失败", String.valueOf(e.getMessage()));
            } finally {
                // Runs on every path, including the early return, so a failed attempt can be
                // queued again.
                MIGRATING.remove(flag);
            }
        });
    }

    // --- management calls (off the main thread) ----------------------------------------------

    /** Blocking call for worker threads. Returns the response data object, or null on failure. */
    static JSONObject call(Context context, JSONObject body, String[] errOut) {
        try {
            AuthApi.Result result = AuthApi.postForResult(ENDPOINT, body, TIMEOUT_MS);
            if (result.success && result.response != null) {
                JSONObject data = result.response.optJSONObject("data");
                // A success without data returns an empty object, so null always means failure.
                return data == null ? new JSONObject() : data;
            }
            // The error text goes into errOut[0] when the caller supplies a slot.
            if (errOut != null && errOut.length > 0) {
                errOut[0] = "dt_off".equals(result.errorCode) ? "动态思考记录暂时无法查看" : String.valueOf(result.message);
            }
            return null;
        } catch (Exception e) {
            if (errOut != null && errOut.length > 0) errOut[0] = String.valueOf(e.getMessage());
            return null;
        }
    }

    static JSONObject base(Context context, String action) throws JSONException {
        return new JSONObject()
                .put("session_token", AuthSession.getSessionToken(context))
                .put("action", action);
    }

    /** Per-account cache key suffix so two accounts never share dynamic-thinking state. */
    private static String accountKey(Context context) {
        // Suffix such as ":42"; keys built from it separate state per signed-in user id.
        return ":" + AuthSession.getUserId(context.getApplicationContext());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
