/*
 * Keeps one signed-in account's characters, chat text and deletions in step with a server
 * endpoint, running all network work off the main thread, mostly on one shared scheduled executor.
 * Change hooks record dirty character ids, pending message and character deletes, and pending
 * edits, some in SharedPreferences, then debounce a flush. A flush sends one push for profile,
 * settings and deletes, then a card push and a hashed message diff per dirty character, and
 * retries on failure. On the first home resume for an account, startup either restores from the
 * server or uploads local data; later pages of history are pulled in the background, and a thin
 * delta can be built for delivery elsewhere. Every request goes through textBackupPayload and
 * every reply through textBackupResponse, and a thread-local flag makes the hooks ignore writes
 * that come from server data.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller; prefs() and everything that reads or writes
 * preferences need initialize() to have set appContext first.
 */
final class DataSync {
    private static final String ENDPOINT = "sync.php";
    /**
     * Passed to every postForResult call, so one request waits at most this long.
     */
    private static final int TIMEOUT_MS = 60_000;
    /**
     * Each change hook reschedules the flush this far ahead, so a burst of changes results in one
     * flush a minute after the last change.
     */
    private static final long DEBOUNCE_MS = 60L * 1000L;
    /**
     * After a failed flush the next attempt is scheduled this far ahead, and it replaces any
     * pending debounced flush.
     */
    private static final long RETRY_MS = 60L * 1000L;
    private static final String PREFERENCES = "data_sync";
    /**
     * pushNow blocks its caller for at most this many seconds while waiting for the flush result.
     */
    private static final long NOW_WAIT_SECONDS = 25L;
    private static final boolean UPLOAD_AVATARS = false;
    /**
     * 400 KiB: avatarBytes returns the raw bytes at or under this size and otherwise re-encodes
     * them, giving up if the result is still larger.
     */
    private static final int AVATAR_MAX_BYTES = 400 * 1024;
    /**
     * One-time flag: the first initialize() that finds it unset marks settings dirty and then
     * stores the flag, so this forced resend happens once per preferences file.
     */
    private static final String KEY_SETTINGS_REPUSH = "settings_repush_202611";
    /**
     * First page size pulled for each character restored at startup; later background pages use
     * PULL_PAGE.
     */
    private static final int INITIAL_MESSAGES = 100;
    private static final int PULL_PAGE = 200;
    /**
     * At most this many messages go into one push request; 250 changed messages are sent as 100,
     * 100 and 50.
     */
    private static final int PUSH_BATCH = 100;
    /**
     * Caps the message ids sent per character in one deletes payload; removeSent applies the same
     * cap so only ids that were actually sent get removed.
     */
    private static final int MAX_DELETES_PER_CALL = 200;
    /**
     * Gap between background history pages, and also the delay before the first page after
     * startup.
     */
    private static final long RESTORE_PAGE_DELAY_MS = 1500L;
    /**
     * Reconciliation starts this many milliseconds after it is scheduled, may be scheduled again
     * for the same account only after RECONCILE_INTERVAL_MS, and compares at most RECONCILE_WINDOW
     * of the newest messages per character.
     */
    private static final long RECONCILE_DELAY_MS = 4000L;
    private static final long RECONCILE_INTERVAL_MS = 600000L;
    private static final int RECONCILE_WINDOW = 500;
    /**
     * Caps used by thinDelta: older backfill messages, messages newer than the pushed watermark,
     * and the newest messages always included.
     */
    private static final int THIN_BACKFILL_LIMIT = 200;
    private static final int THIN_NEW_LIMIT = 100;
    private static final int THIN_RECENT = 12;

    /**
     * Key prefixes below are suffixed with the account id (and usually a character id), so each
     * account keeps its own sync state.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_INITIAL_DONE = "text_backup_v2_initial_done_";
    private static final String KEY_DELETES = "deletes_";
    private static final String KEY_CHARACTER_DELETES = "character_deletes_";
    private static final String KEY_AVATAR = "avatar_";
    private static final String KEY_CURSOR = "cursor_";
    private static final String KEY_RESTORING = "restoring_";
    private static final String KEY_STICKERS = "stickers_";
    /**
     * A syncable message id starts with a letter or digit followed by up to 79 letters, digits or
     * any of . _ : -, so ids are 1 to 80 characters long.
     */
    private static final Pattern SYNC_ID = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{0,79}$");
    /**
     * Plugin switches that applySettings copies from a "plugins" setting value.
     */
    private static final String[] PLUGIN_KEYS = PluginSettings.ALL;
    /**
     * Per-character memory files copied from a character's "extras" object when restoring or
     * pulling.
     */
    private static final String[] MEMORY_FILES = {
            "notebook.json", "emotions.json", "setting_edits.json"
    };

    /**
     * Tasks on this single thread run one at a time, so the scheduled flush, startup,
     * reconciliation, periodic backup and restore pages never overlap with each other.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set only while server data is being written; the change hooks check it on the current thread
     * and return early, so applied data is not pushed straight back.
     */
    private static final ThreadLocal<Boolean> APPLYING = new ThreadLocal<>();
    /**
     * Characters whose messages or cards need pushing; both sets are drained by flush and refilled
     * for the ids whose push fails.
     */
    private static final Set<String> DIRTY_MESSAGES = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> DIRTY_CARDS = Collections.synchronizedSet(new HashSet<>());
    // 暂存待随角色推送成功后落盘的头像哈希。
    private static final Map<String, String> PENDING_AVATAR_HASH =
            Collections.synchronizedMap(new HashMap<>());

    private static volatile Context appContext;
    /**
     * The next scheduled flush; read and replaced only inside the synchronized schedule().
     */
    private static ScheduledFuture<?> pendingFlush;
    private static volatile boolean settingsDirty;
    /**
     * Account whose startup has already run in this process, or -1; a failed startup resets it so
     * the next home resume tries again.
     */
    private static volatile int startedFor = -1;

    private DataSync() {}

    /**
     * Only the first call with a non-null context takes effect; it schedules the backup job
     * service and a periodic backup every 60 seconds after an initial 60-second delay.
     */
    static void initialize(Context context) {
        if (appContext != null || context == null) return;
        appContext = context.getApplicationContext();
        TextBackupJobService.schedule(appContext);
        EXECUTOR.scheduleWithFixedDelay(DataSync::periodicBackup, 60, 60, TimeUnit.SECONDS);
        // When the one-time flag is missing, settings are marked dirty and the flag is stored at
        // once, so this happens only once per preferences file.
        if (!prefs().getBoolean(KEY_SETTINGS_REPUSH, false)) {
            settingsDirty = true;
            prefs().edit().putBoolean(KEY_SETTINGS_REPUSH, true).apply();
        }
    }

    /**
     * Marking every character's messages dirty is cheap because pushMessages sends only messages
     * whose hash changed; a failed flush schedules its own retry, and any throwable is logged
     * here.
     */
    private static void periodicBackup() {
        try {
            Context context = appContext;
            if (context == null || !AuthSession.isSignedIn(context)) return;
            // 把所有角色的消息标记为待推送，再立即刷出一轮。
            for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
                DIRTY_MESSAGES.add(character.id);
            }
            flushSafely();
        } catch (Throwable e) {
            Log.w("TextBackup", "Will retry text backup", e);
        }
    }

    // 跑一轮周期备份，结束后在主线程回调 onDone。
    static void runScheduledBackup(Context context, Runnable onDone) {
        initialize(context);
        EXECUTOR.execute(() -> {
            try { periodicBackup(); } finally { MAIN.post(onDone); }
        });
    }

    /**
     * Writes made while server data is applied are ignored; otherwise the settings are sent with
     * the next debounced flush.
     */
    static void onSettingsChanged(Context context) {
        if (context == null || applying()) return;
        initialize(context);
        settingsDirty = true;
        schedule(DEBOUNCE_MS);
    }

    /**
     * Null or empty ids and server-applied writes are ignored; the id is only marked dirty, and
     * the diff is worked out at flush time.
     */
    static void onMessagesChanged(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty() || applying()) return;
        initialize(context);
        DIRTY_MESSAGES.add(characterId);
        schedule(DEBOUNCE_MS);
    }

    // 编辑消息正文：记入本地待改集，再按消息变更排期推送。
    static void onMessageEdited(Context context, String characterId, String messageId) {
        if (characterId == null || messageId == null || messageId.isEmpty() || applying()) return;
        initialize(context);
        // account() is 0 before initialize or when signed out; then no edit is recorded, but the
        // character is still marked dirty below.
        int account = account();
        if (account > 0) {
            try {
                // Every read-modify-write of these preference JSON blobs locks DataSync.class, the
                // same monitor the synchronized static methods use, so two updates do not
                // overwrite each other.
                synchronized (DataSync.class) {
                    JSONObject edits = readJson("edits_" + account);
                    JSONArray ids = edits.optJSONArray(characterId);
                    if (ids == null) ids = new JSONArray();
                    boolean present = false;
                    for (int i = 0; i < ids.length(); i++) {
                        // The whole array is scanned, so an id already present is not added a
                        // second time.
                        present |= messageId.equals(ids.optString(i));
                    }
                    if (!present) ids.put(messageId);
                    edits.put(characterId, ids);
                    prefs().edit().putString("edits_" + account, edits.toString()).apply();
                }
            } catch (Exception ignored) {
            }
        }
        // Marking the character dirty is done even when recording the edit failed, so the message
        // diff still picks up the change.
        onMessagesChanged(context, characterId);
    }

    // 读取该账号下某角色的待改消息 id。
    private static Set<String> pendingEdits(int account, String characterId) {
        Set<String> ids = new HashSet<>();
        synchronized (DataSync.class) {
            JSONArray array = readJson("edits_" + account).optJSONArray(characterId);
            for (int i = 0; array != null && i < array.length(); i++) {
                String id = array.optString(i);
                if (!id.isEmpty()) ids.add(id);
            }
        }
        return ids;
    }

    // 从待改集中移除 handled 中的 id；handled 为 null 时清空该角色的待改集。
    private static void clearEdits(int account, String characterId, Collection<String> handled) {
        if (account <= 0 || characterId == null) return;
        try {
            synchronized (DataSync.class) {
                JSONObject edits = readJson("edits_" + account);
                JSONArray before = edits.optJSONArray(characterId);
                if (before == null) return;
                JSONArray remaining = new JSONArray();
                if (handled != null) {
                    for (int i = 0; i < before.length(); i++) {
                        if (!handled.contains(before.optString(i))) remaining.put(before.optString(i));
                    }
                }
                if (remaining.length() == 0) edits.remove(characterId); else edits.put(characterId, remaining);
                prefs().edit().putString("edits_" + account, edits.toString()).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The ids are appended as given to deletes_<account> under the character id; nothing is
     * recorded without a known account, and on a JSON failure no flush is scheduled.
     */
    static void onMessagesDeleted(Context context, String characterId, Collection<String> messageIds) {
        if (characterId == null || messageIds == null || messageIds.isEmpty() || applying()) return;
        initialize(context);
        int account = account();
        if (account <= 0) return;
        try {
            synchronized (DataSync.class) {
                JSONObject deletes = readJson(KEY_DELETES + account);
                JSONArray ids = deletes.optJSONArray(characterId);
                if (ids == null) ids = new JSONArray();
                for (String id : messageIds) ids.put(id);
                deletes.put(characterId, ids);
                prefs().edit().putString(KEY_DELETES + account, deletes.toString()).apply();
            }
        } catch (Exception ignored) {
            return;
        }
        schedule(DEBOUNCE_MS);
    }

    static void onCharacterChanged(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty() || applying()) return;
        initialize(context);
        DIRTY_CARDS.add(characterId);
        schedule(DEBOUNCE_MS);
    }

    /**
     * Pending card and message pushes for the character are dropped first, so a later flush does
     * not push a character that no longer exists.
     */
    static void onCharacterDeleted(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty() || applying()) return;
        initialize(context);
        DIRTY_CARDS.remove(characterId);
        DIRTY_MESSAGES.remove(characterId);
        int account = account();
        if (account <= 0) return;
        try {
            synchronized (DataSync.class) {
                JSONObject pending = readJson(KEY_CHARACTER_DELETES + account);
                // The value is the deletion time in milliseconds; deleting the same id again
                // overwrites it, and characterDeletesPayload sends it as deleted_at.
                pending.put(characterId, System.currentTimeMillis());
                prefs().edit().putString(KEY_CHARACTER_DELETES + account, pending.toString()).apply();
            }
        } catch (Exception ignored) {
            return;
        }
        schedule(DEBOUNCE_MS);
    }

    private static volatile boolean profileDirty;

    /**
     * A null context is ignored by initialize(), so this only marks the profile dirty and
     * reschedules the flush.
     */
    static void onProfileChanged(Context context) {
        if (applying()) return;
        initialize(context);
        profileDirty = true;
        schedule(DEBOUNCE_MS);
    }

    /**
     * Three cases: startup already ran for this account in this process, so only a flush is
     * queued; startup finished in an earlier run, so a flush is queued and background paging
     * resumes; or startup runs now on the executor behind a blocking overlay.
     */
    static void onHomeResumed(Activity activity, Runnable onStarted) {
        initialize(activity);
        if (!AuthSession.isSignedIn(activity)) return;
        int account = AuthSession.getUserId(activity);
        if (account <= 0) return;
        // startedFor is set before the background work starts, so a second resume during startup
        // only queues a flush.
        if (startedFor == account) {
            schedule(DEBOUNCE_MS);
            return;
        }
        startedFor = account;
        Context context = activity.getApplicationContext();
        if (prefs().getBoolean(KEY_INITIAL_DONE + account, false)) {
            schedule(DEBOUNCE_MS);
            scheduleRestorePage(account, RESTORE_PAGE_DELAY_MS);
            return;
        }
        showOverlay(activity);
        EXECUTOR.execute(() -> {
            boolean restored = false;
            String error = null;
            try {
                // startup() throws on any failed request, which leaves the initial-done flag unset
                // so the whole startup repeats on a later resume.
                restored = startup(context, account);
            } catch (Throwable throwable) {
                error = throwable.getMessage() == null ? "同步失败" : throwable.getMessage();
                startedFor = -1;
            }
            boolean failed = error != null;
            boolean changed = restored;
            // UI work is posted to the main thread, and the activity is checked again because it
            // may have finished while startup ran.
            MAIN.post(() -> {
                hideOverlay();
                boolean active = !activity.isFinishing() && !activity.isDestroyed();
                if (failed && active) UiKit.toast(activity, activity.getString(R.string.data_sync_incomplete), false);
                if (changed && active && onStarted != null) onStarted.run();
            });
            // Background history paging starts only after a successful startup.
            if (!failed) scheduleRestorePage(account, RESTORE_PAGE_DELAY_MS);
        });
    }

    // 移除属于该 Activity 的遮罩；Activity 正在结束时也一并移除残留的遮罩。
    static void detachOverlay(Activity activity) {
        if (overlay != null && overlay.getOwnerActivity() == activity) {
            hideOverlay();
        } else if (overlay != null && activity.isFinishing()) {
            hideOverlay();
        }
    }

    /**
     * Asks the server what it holds, then either restores fully when this device has no user data,
     * or uploads local data first and afterwards adds only the server characters that are missing
     * locally. Example: two local characters and a server reporting three upload both, and then
     * restore(false) imports just the one id not held locally.
     */
    private static boolean startup(Context context, int account) throws Exception {
        progress("正在检查服务器上的数据");
        JSONObject status = call(base(context, "status")).optJSONObject("server");
        boolean remoteExists = status != null && (
                status.optInt("characters") > 0 || status.optBoolean("profile"));
        boolean restored = false;
        // 冲突保护：本机已有角色时绝不整库覆盖，改为逐角色补缺。
        if (!AppStorage.hasAccountUserData(context) && remoteExists) {
            restored = restore(context, account, true);
        } else {
            // Profile and settings go in the first push only when the server reports no profile,
            // or when the status reply had no server object.
            uploadInitial(context, account, status == null || !status.optBoolean("profile"));
            // 本机已有角色时再拉一次服务器，只把本地没有的角色逐个补回来。
            if (remoteExists) restored = restore(context, account, false);
        }
        // The server is told initial sync is done before the local flag is written, so a failure
        // in between repeats the startup next time.
        call(base(context, "push").put("initial_done", true));
        prefs().edit().putBoolean(KEY_INITIAL_DONE + account, true).apply();
        return restored;
    }

    /**
     * The first push carries profile, settings and any pending deletes; call() throws on failure,
     * so the pending deletes are removed only after the server accepted them.
     */
    private static void uploadInitial(Context context, int account, boolean includeProfileSettings) throws Exception {
        progress("正在准备聊天记录");
        JSONObject first = base(context, "push");
        if (includeProfileSettings) first.put("profile", profileJson(context)).put("settings", settingsJson(context));
        // 带上本地待同步的删除记录。
        JSONObject pendingDeletes = readJson(KEY_DELETES + account);
        JSONObject pendingCharacterDeletes = readJson(KEY_CHARACTER_DELETES + account);
        if (pendingDeletes.length() > 0) first.put("deleted_messages", deletesPayload(pendingDeletes));
        if (pendingCharacterDeletes.length() > 0) first.put("deleted_characters", characterDeletesPayload(pendingCharacterDeletes));
        call(first);
        removeSent(KEY_DELETES + account, pendingDeletes);
        removeSent(KEY_CHARACTER_DELETES + account, pendingCharacterDeletes);
        // Cleared after the first push succeeded; any change after this point sets them again and
        // is sent by the next flush.
        profileDirty = false;
        settingsDirty = false;
        List<CharacterStore.CharacterSummary> characters = CharacterStore.getAll(context);
        for (int i = 0; i < characters.size(); i++) {
            CharacterStore.CharacterSummary character = characters.get(i);
            progress("正在备份聊天记录 " + (i + 1) + "/" + characters.size());
            // Each character's card is pushed before its messages, and any failure aborts the
            // whole upload with an exception so startup is retried later.
            if (!pushCharacter(context, account, character)) {
                throw new IllegalStateException("角色同步失败");
            }
            if (!pushMessages(context, account, character.id)) {
                throw new IllegalStateException("聊天记录同步失败");
            }
            // Dirty marks are cleared only after both pushes succeed for that character.
            DIRTY_CARDS.remove(character.id);
            DIRTY_MESSAGES.remove(character.id);
        }
    }

    /**
     * Returns true when anything was applied; a forced restore counts as applied even if no
     * character was imported.
     */
    private static boolean restore(Context context, int account, boolean force) throws Exception {
        progress("正在从服务器取回数据");
        JSONObject response = call(base(context, "pull"));
        // The local ids are collected before anything is applied, so only characters absent from
        // this device are imported and local characters are never overwritten.
        Set<String> existingIds = new HashSet<>();
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) existingIds.add(summary.id);
        // Set so the change hooks ignore the writes below; removed in finally even when applying
        // throws.
        APPLYING.set(Boolean.TRUE);
        boolean imported = false;
        try {
            // 仅在整库恢复（force）时应用服务器上的资料与设置；逐角色补缺时不动本地的资料与开关。
            if (force) {
                // applyProfile and applySettings return early when those fields are absent, and
                // call() passes replies through textBackupResponse, which removes both.
                applyProfile(context, response.optJSONObject("profile"));
                applySettings(context, response.optJSONArray("settings"));
                imported = true;
            }

            JSONArray characters = response.optJSONArray("characters");
            int total = characters == null ? 0 : characters.length();
            for (int i = 0; i < total; i++) {
                JSONObject character = characters.optJSONObject(i);
                String id = character == null ? "" : character.optString("id");
                if (id.isEmpty() || existingIds.contains(id)) continue;
                // The counter shows the position among all server characters, skipped ones
                // included.
                progress("正在恢复角色与聊天记录 " + (i + 1) + "/" + total);
                applyCharacter(context, account, character);
                // Only the first INITIAL_MESSAGES are pulled here; pullPage keeps the character in
                // the restoring set when more remain, and scheduleRestorePage pulls the rest
                // later.
                pullPage(context, account, id, INITIAL_MESSAGES);
                imported = true;
            }
        } finally {
            APPLYING.remove();
        }
        return imported;
    }

    /**
     * cancel(false) does not interrupt a flush already running; the new task replaces the old one,
     * so repeated calls keep pushing the single flush further out.
     */
    private static synchronized void schedule(long delayMs) {
        if (pendingFlush != null && !pendingFlush.isDone()) pendingFlush.cancel(false);
        pendingFlush = EXECUTOR.schedule(DataSync::flushSafely, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Any throwable counts as a failure, and a failure schedules another attempt after RETRY_MS;
     * success does not reschedule.
     */
    private static void flushSafely() {
        boolean ok = false;
        try {
            ok = flush();
        } catch (Throwable ignored) {
        }
        if (!ok) schedule(RETRY_MS);
    }

    /**
     * Returns true when there is nothing to retry, including when signed out or before initial
     * sync; dirty state then stays in memory or preferences until a later flush.
     */
    private static boolean flush() throws Exception {
        Context context = appContext;
        if (context == null || !AuthSession.isSignedIn(context)) return true;
        int account = AuthSession.getUserId(context);
        if (account <= 0 || !prefs().getBoolean(KEY_INITIAL_DONE + account, false)) return true;
        boolean complete = true;
        // The profile and settings flags are copied and cleared before sending, so a change made
        // during the send sets them again; they are restored below if the send fails.
        boolean sentProfile = profileDirty;
        boolean sentSettings = settingsDirty;
        profileDirty = false;
        settingsDirty = false;
        JSONObject first = base(context, "push");
        boolean dirty = false;
        if (sentProfile) {
            first.put("profile", profileJson(context));
            dirty = true;
        }
        if (sentSettings) {
            first.put("settings", settingsJson(context));
            dirty = true;
        }
        // Pending deletes are read once here; removeSent later removes only these entries, so
        // deletes recorded during the send stay for the next flush.
        JSONObject pendingDeletes = readJson(KEY_DELETES + account);
        JSONObject pendingCharacterDeletes = readJson(KEY_CHARACTER_DELETES + account);
        if (pendingDeletes.length() > 0) {
            first.put("deleted_messages", deletesPayload(pendingDeletes));
            dirty = true;
        }
        if (pendingCharacterDeletes.length() > 0) {
            first.put("deleted_characters", characterDeletesPayload(pendingCharacterDeletes));
            dirty = true;
        }
        if (dirty) {
            if (send(first)) {
                removeSent(KEY_DELETES + account, pendingDeletes);
                removeSent(KEY_CHARACTER_DELETES + account, pendingCharacterDeletes);
            } else {
                if (sentProfile) profileDirty = true;
                if (sentSettings) settingsDirty = true;
                complete = false;
            }
        }

        // drain() empties the set first; a character that no longer exists is dropped, and one
        // whose push returns false is put back for the retry.
        for (String characterId : drain(DIRTY_CARDS)) {
            CharacterStore.CharacterSummary character = find(context, characterId);
            if (character != null && !pushCharacter(context, account, character)) {
                DIRTY_CARDS.add(characterId);
                complete = false;
            }
        }
        for (String characterId : drain(DIRTY_MESSAGES)) {
            if (find(context, characterId) != null && !pushMessages(context, account, characterId)) {
                DIRTY_MESSAGES.add(characterId);
                complete = false;
            }
        }
        return complete;
    }

    /**
     * The pending avatar hash is written to preferences only after the server accepted the card
     * push.
     */
    private static boolean pushCharacter(Context context, int account, CharacterStore.CharacterSummary character) throws Exception {
        boolean ok = send(base(context, "push").put("characters", new JSONArray().put(characterJson(context, account, character))));
        if (!ok) return false;
        // 推送成功后才记录暂存的头像哈希。
        String pending = PENDING_AVATAR_HASH.remove(character.id);
        if (pending != null) {
            prefs().edit().putString(KEY_AVATAR + account + "_" + character.id, pending).apply();
        }
        return true;
    }

    /**
     * Each syncable message is reduced to its text form and hashed with SHA-1; only messages whose
     * hash differs from the stored one for the same id are sent.
     */
    private static boolean pushMessages(Context context, int account, String characterId) throws Exception {
        JSONArray source = ChatStore.exportMessages(context, characterId);
        String hashKey = "text_backup_v2_hashes_" + account + "_" + characterId;
        JSONObject oldHashes = readJson(hashKey);
        JSONObject newHashes = new JSONObject();
        List<JSONObject> changed = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject original = source.optJSONObject(i);
            if (original == null || !syncable(original)) continue;
            JSONObject message = textBackupMessage(original);
            String messageId = message.optString("id");
            String hash = sha1(message.toString().getBytes(StandardCharsets.UTF_8));
            // The new map replaces the old one as a whole, so hashes for messages that no longer
            // exist are dropped when it is saved.
            newHashes.put(messageId, hash);
            if (!hash.equals(oldHashes.optString(messageId))) changed.add(message);
        }
        int total = changed.size();
        // 分批推送；每批前复核登录账号，已切号或已登出就放弃本轮。
        for (int offset = 0; offset < total; offset += PUSH_BATCH) {
            // Checked before every batch, so a sign-out or account switch mid-push stops before
            // data is sent under the wrong session.
            if (!AuthSession.isSignedIn(context) || AuthSession.getUserId(context) != account) return false;
            JSONArray items = new JSONArray();
            for (int i = offset; i < Math.min(total, offset + PUSH_BATCH); i++) items.put(changed.get(i));
            JSONObject group = new JSONObject().put("character_id", characterId).put("items", items);
            if (!send(base(context, "push").put("messages", new JSONArray().put(group)))) return false;
        }
        // 账号已切换则不记录哈希，下次会重算这些差量。
        if (AuthSession.getUserId(context) != account) return false;
        // Hashes are saved only after every batch succeeded; after a partial failure all changed
        // messages, already-sent batches included, are sent again next time.
        prefs().edit().putString(hashKey, newHashes.toString()).apply();
        // 本轮已推送完成，清空该角色的待改集。
        clearEdits(account, characterId, null);
        return true;
    }

    // 同一账号 10 分钟内只安排一次对账。
    private static volatile int reconciledFor = -1;
    private static volatile long lastReconcileAt;

    // 延后 4 秒执行对账；失败后清零时间，允许下次重新安排。
    private static void scheduleReconcile(Context context, int account) {
        if (!prefs().getBoolean(KEY_INITIAL_DONE + account, false)) return;
        long now = System.currentTimeMillis();
        if (reconciledFor == account && now - lastReconcileAt < RECONCILE_INTERVAL_MS) return;
        reconciledFor = account;
        lastReconcileAt = now;
        Context app = context.getApplicationContext();
        EXECUTOR.schedule(() -> {
            try {
                reconcile(app, account);
            } catch (Throwable ignored) {
                lastReconcileAt = 0L;
            }
        }, RECONCILE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    // 对账流程：flush 在途脏数据 → 一次 push 带上 profile/settings
    // → 角色窗口摘要对账（整角色缺→整角色推，摘要不符→缺失 id 反查补推）。
    private static void reconcile(Context context, int account) throws Exception {
        if (!AuthSession.isSignedIn(context) || AuthSession.getUserId(context) != account) return;
        // The flush result is not checked; reconciliation goes on whether or not the flush
        // succeeded.
        flush();
        if (!send(base(context, "push").put("profile", profileJson(context)).put("settings", settingsJson(context)))) {
            throw new IllegalStateException("核对失败");
        }
        JSONArray manifest = new JSONArray();
        Map<String, List<JSONObject>> windows = new HashMap<>();
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
            // Windows are kept in a map so the same message lists built for the manifest are used
            // for the pushes that follow.
            List<JSONObject> window = newestWindow(ChatStore.exportMessages(context, character.id));
            windows.put(character.id, window);
            manifest.put(new JSONObject()
                    .put("id", character.id)
                    .put("digest", windowDigest(window))
                    .put("count", window.size())
                    .put("since", window.isEmpty() ? 0L : window.get(0).optLong("timestamp")));
        }
        JSONObject reply = call(base(context, "reconcile").put("manifest", manifest).put("manifest_complete", true));
        JSONArray missingCharacters = reply.optJSONArray("missing_characters");
        if (missingCharacters != null) {
            for (int i = 0; i < missingCharacters.length(); i++) {
                String id = missingCharacters.optString(i);
                CharacterStore.CharacterSummary character = find(context, id);
                if (character != null) {
                    if (!pushCharacter(context, account, character)) throw new IllegalStateException("核对失败");
                    // A missing character gets its whole window pushed, not only the messages that
                    // changed.
                    pushItems(context, id, windows.get(id));
                }
            }
        }
        JSONArray mismatched = reply.optJSONArray("mismatched");
        if (mismatched == null) return;
        for (int i = 0; i < mismatched.length(); i++) {
            String id = mismatched.optString(i);
            List<JSONObject> window = windows.get(id);
            if (window == null) continue;
            JSONArray ids = new JSONArray();
            for (JSONObject item : window) ids.put(item.optString("id"));
            // The server gets the window's ids and its oldest timestamp and returns the ids it
            // does not have; only those messages are pushed.
            JSONArray missing = call(base(context, "reconcile_messages")
                    .put("character_id", id)
                    .put("window_since", window.isEmpty() ? 0L : window.get(0).optLong("timestamp"))
                    .put("window_ids", ids))
                    .optJSONArray("missing");
            if (missing == null || missing.length() == 0) continue;
            Map<String, Boolean> set = new HashMap<>();
            for (int j = 0; j < missing.length(); j++) set.put(missing.optString(j), true);
            List<JSONObject> push = new ArrayList<>();
            for (JSONObject item : window) if (set.containsKey(item.optString("id"))) push.add(item);
            pushItems(context, id, push);
        }
    }

    // 按时间升序取最近 RECONCILE_WINDOW 条可同步消息，并把起点向前扩展，
    // 以免切开时间戳相同的消息。
    private static List<JSONObject> newestWindow(JSONArray messages) {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null && syncable(item)) all.add(item);
        }
        Collections.sort(all, (a, b) -> {
            int diff = Long.compare(a.optLong("timestamp"), b.optLong("timestamp"));
            return diff != 0 ? diff : a.optString("id").compareTo(b.optString("id"));
        });
        int start = Math.max(0, all.size() - RECONCILE_WINDOW);
        while (start > 0 && all.get(start - 1).optLong("timestamp") == all.get(start).optLong("timestamp")) {
            start--;
        }
        // A copy is returned, so the list does not depend on the sorted list behind it.
        return new ArrayList<>(all.subList(start, all.size()));
    }

    // 只同步合规的消息：合法 id、正时间戳、非空且不超过 16 字符的类型、
    // 已知的方向，以及受限的大小；语音通话不同步。
    private static boolean syncable(JSONObject item) {
        if ("voice_call".equals(item.optString("type"))) return false;
        String type = item.optString("type", "").trim();
        String direction = item.optString("direction", "");
        if (!SYNC_ID.matcher(item.optString("id", "")).matches() || item.optLong("timestamp") <= 0
                || type.isEmpty() || type.length() > 16) {
            return false;
        }
        if (!"outgoing".equals(direction) && !"incoming".equals(direction) && !"system".equals(direction)) {
            return false;
        }
        String json = item.toString();
        return json.length() <= 60000 || json.getBytes(StandardCharsets.UTF_8).length <= 262144;
    }

    // 对排序后的 id 集合求 SHA-256，取前 32 位十六进制作为窗口指纹。
    private static String windowDigest(List<JSONObject> window) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject item : window) ids.add(item.optString("id"));
        Collections.sort(ids);
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(TextUtils.join("\n", ids).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.substring(0, 32);
    }

    /**
     * Throws at the first failed batch; earlier batches have already been accepted. A null list
     * sends nothing.
     */
    private static void pushItems(Context context, String characterId, List<JSONObject> items) throws Exception {
        if (items == null) return;
        for (int offset = 0; offset < items.size(); offset += PUSH_BATCH) {
            JSONArray array = new JSONArray();
            for (int i = offset; i < Math.min(items.size(), offset + PUSH_BATCH); i++) array.put(items.get(i));
            JSONObject group = new JSONObject().put("character_id", characterId).put("items", array);
            if (!send(base(context, "push").put("messages", new JSONArray().put(group)))) {
                throw new IllegalStateException("核对失败");
            }
        }
    }

    /**
     * Pulls one page for the first character in the restoring set, then schedules itself again;
     * the chain stops when the set is empty, the app context is gone, or a different account is
     * signed in.
     */
    private static void scheduleRestorePage(int account, long delayMs) {
        EXECUTOR.schedule(() -> {
            Context context = appContext;
            if (context == null || AuthSession.getUserId(context) != account) return;
            JSONObject restoring = readJson(KEY_RESTORING + account);
            Iterator<String> iterator = restoring.keys();
            if (!iterator.hasNext()) return;
            String characterId = iterator.next();
            APPLYING.set(Boolean.TRUE);
            try {
                // A character deleted locally is taken out of the restoring set instead of being
                // pulled.
                if (find(context, characterId) == null) {
                    markRestoring(account, characterId, false);
                } else {
                    pullPage(context, account, characterId, PULL_PAGE);
                }
                scheduleRestorePage(account, RESTORE_PAGE_DELAY_MS);
            } catch (Throwable ignored) {
                // On failure the same character is tried again after RETRY_MS, because it is still
                // first in the set.
                scheduleRestorePage(account, RETRY_MS);
            } finally {
                APPLYING.remove();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The cursor stored for each character holds before, before_id and done; with no cursor yet,
     * before and before_id are sent as 0 and the page counts as the initial one.
     */
    private static void pullPage(Context context, int account, String characterId, int limit) throws Exception {
        String cursorKey = KEY_CURSOR + account + "_" + characterId;
        JSONObject cursor = readJson(cursorKey);
        if (cursor.optBoolean("done")) {
            markRestoring(account, characterId, false);
            return;
        }
        boolean initialPage = !cursor.has("before");
        JSONObject response = call(base(context, "pull_messages")
                .put("character_id", characterId)
                .put("limit", limit)
                .put("before", cursor.optLong("before"))
                .put("before_id", cursor.optLong("before_id")));
        JSONArray messages = response.optJSONArray("items");
        if (messages != null && messages.length() > 0) {
            ChatStore.importMessages(context, characterId, messages);
            // On the initial page the pushed watermark is raised to at least the first returned
            // item's timestamp; thinDelta treats only messages newer than this watermark as fresh.
            if (initialPage) {
                String pushedKey = "text_backup_v2_pushed_" + account + "_" + characterId;
                long firstRemoteTimestamp = messages.optJSONObject(0) == null
                        ? 0L : messages.optJSONObject(0).optLong("timestamp");
                if (prefs().getLong(pushedKey, -1L) < firstRemoteTimestamp) {
                    prefs().edit().putLong(pushedKey, firstRemoteTimestamp).apply();
                }
            }
        }
        boolean more = response.optBoolean("more");
        // The next cursor comes from the reply, and done is set when the server reports no more
        // pages, so a later pull only removes the character from the restoring set.
        JSONObject nextCursor = new JSONObject()
                .put("before", response.optLong("next_before"))
                .put("before_id", response.optLong("next_before_id"))
                .put("done", !more);
        prefs().edit().putString(cursorKey, nextCursor.toString()).apply();
        markRestoring(account, characterId, more);
    }

    /**
     * Synchronized so read-modify-write of the restoring set from the executor and from pullPage
     * callers does not lose updates.
     */
    private static synchronized void markRestoring(int account, String characterId, boolean active) {
        try {
            String key = KEY_RESTORING + account;
            JSONObject restoring = readJson(key);
            if (active) restoring.put(characterId, true); else restoring.remove(characterId);
            prefs().edit().putString(key, restoring.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Missing fields are saved as empty strings.
     */
    private static void applyProfile(Context context, JSONObject profile) {
        if (profile == null) return;
        ProfileStore.saveProfile(context, profile.optString("nickname", ""), profile.optString("persona", ""));
    }

    /**
     * Only the keys plugins and chat_display are handled; inside a value each field is applied
     * only when present, so missing fields keep their local values.
     */
    private static void applySettings(Context context, JSONArray settings) {
        if (settings == null) return;
        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.optJSONObject(i);
            JSONObject value = setting == null ? null : setting.optJSONObject("value");
            if (value == null) continue;
            if ("plugins".equals(setting.optString("key"))) {
                for (String key : PLUGIN_KEYS) {
                    if (value.has(key)) PluginSettings.setEnabled(context, key, value.optBoolean(key, true));
                }
            } else if ("chat_display".equals(setting.optString("key"))) {
                if (value.has("show_avatars")) ChatDisplaySettings.setShowAvatars(context, value.optBoolean("show_avatars"));
                if (value.has("scale_level")) ChatDisplaySettings.setScaleLevel(context, value.optInt("scale_level"));
                if (value.has("output_mode")) ChatDisplaySettings.setOutputMode(context, value.optInt("output_mode"));
                if (value.has("aside_lighter")) ChatDisplaySettings.setAsideLighter(context, value.optBoolean("aside_lighter"));
                if (value.has("enter_sends")) ChatDisplaySettings.setEnterToSend(context, value.optBoolean("enter_sends"));
                if (value.has("show_typing")) ChatDisplaySettings.setShowTyping(context, value.optBoolean("show_typing"));
                if (value.has("stream_speed")) ChatDisplaySettings.setStreamSpeedLevel(context, value.optInt("stream_speed"));
            }
        }
    }

    /**
     * A Base64 avatar is written to a cache file whose name is the id with every character outside
     * letters, digits, _ and - replaced, so a:b.c becomes sync_avatar_a_b_c.img. The file is
     * passed to CharacterStore.restore as a file Uri and deleted in finally, or at exit if
     * deletion fails.
     */
    private static void applyCharacter(Context context, int account, JSONObject character) throws Exception {
        String id = character.optString("id");
        String avatarBase64 = character.optString("avatar", "");
        boolean hasAvatar = !avatarBase64.isEmpty();
        Uri avatar = null;
        File temporaryAvatar = null;
        if (hasAvatar) {
            byte[] bytes = Base64.decode(avatarBase64, Base64.DEFAULT);
            temporaryAvatar = new File(context.getCacheDir(), "sync_avatar_"
                    + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".img");
            try (FileOutputStream output = new FileOutputStream(temporaryAvatar)) {
                output.write(bytes);
            }
            avatar = Uri.fromFile(temporaryAvatar);
        }
        List<String> groupIds = new ArrayList<>();
        JSONObject card = character.optJSONObject("card");
        JSONArray clientStickerGroups = card == null ? null : card.optJSONArray("sticker_group_ids");
        if (clientStickerGroups != null) {
            for (int i = 0; i < clientStickerGroups.length(); i++) groupIds.add(clientStickerGroups.optString(i));
        }
        try {
            CharacterStore.restore(
                    context,
                    id,
                    character.optString("name"),
                    character.optString("setting"),
                    avatar,
                    character.optLong("model_id"),
                    groupIds);
        } finally {
            if (temporaryAvatar != null && !temporaryAvatar.delete()) temporaryAvatar.deleteOnExit();
        }
        JSONObject settings = character.optJSONObject("settings");
        // Empty settings objects and empty memory-file strings are skipped, so they never
        // overwrite files with empty content.
        if (settings != null && settings.length() > 0) {
            AppStorage.writeCharacterSettings(context, id, settings);
        }
        JSONObject extras = character.optJSONObject("extras");
        if (extras != null) {
            for (String name : MEMORY_FILES) {
                String content = extras.optString(name, "");
                if (!content.isEmpty()) AppStorage.writeMemoryFile(context, id, name, content);
            }
        }
        // Records a SHA-1 of the restored avatar bytes, after any re-encoding by avatarBytes,
        // under the avatar key for this account and character.
        CharacterStore.CharacterSummary restored = find(context, id);
        byte[] restoredAvatar = restored == null ? null : avatarBytes(context, restored.avatarUri);
        if (restoredAvatar != null) {
            prefs().edit().putString(KEY_AVATAR + account + "_" + id, sha1(restoredAvatar)).apply();
        }
    }

    private static JSONObject profileJson(Context context) throws Exception {
        // 资料不随同步上传。
        return new JSONObject();
    }

    private static JSONArray settingsJson(Context context) throws Exception {
        // 开关设置不随同步上传。
        return new JSONArray();
    }

    /**
     * Throws when the signed-in account changed since the caller read it, aborting the push; the
     * card holds only the id and the current time as updated_at.
     */
    private static JSONObject characterJson(Context context, int account, CharacterStore.CharacterSummary character) throws Exception {
        if (AuthSession.getUserId(context) != account) {
            throw new IllegalStateException("账号已切换，请重试");
        }
        return new JSONObject().put("id", character.id).put("updated_at", System.currentTimeMillis());
    }

    /**
     * Reads at most 8 MiB (returns null above that) and returns the raw bytes when they fit in
     * AVATAR_MAX_BYTES. Otherwise it decodes with a power-of-two sample size and re-encodes as
     * JPEG at quality 85, returning null if that is still too big or anything fails.
     */
    private static byte[] avatarBytes(Context context, String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(value))) {
            if (input == null) return null;
            ByteArrayOutputStream original = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = input.read(buffer)) != -1; ) {
                original.write(buffer, 0, n);
                if (original.size() > 8 * 1024 * 1024) return null;
            }
            byte[] source = original.toByteArray();
            if (source.length <= AVATAR_MAX_BYTES) return source;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            int scale = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (scale * 2) >= 512) scale *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
            if (bitmap == null) return null;
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, compressed);
            bitmap.recycle();
            return compressed.size() <= AVATAR_MAX_BYTES ? compressed.toByteArray() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * One entry per character holding at most MAX_DELETES_PER_CALL ids; characters with no ids are
     * skipped, and the rest go in a later flush once removeSent has removed the sent ones.
     */
    private static JSONArray deletesPayload(JSONObject pending) throws Exception {
        JSONArray result = new JSONArray();
        Iterator<String> iterator = pending.keys();
        while (iterator.hasNext()) {
            String characterId = iterator.next();
            JSONArray sourceIds = pending.optJSONArray(characterId);
            if (sourceIds == null || sourceIds.length() == 0) continue;
            JSONArray ids = new JSONArray();
            for (int i = 0; i < sourceIds.length() && ids.length() < MAX_DELETES_PER_CALL; i++) ids.put(sourceIds.optString(i));
            result.put(new JSONObject().put("character_id", characterId).put("ids", ids));
        }
        return result;
    }

    /**
     * One entry per deleted character, with its deletion time in milliseconds.
     */
    private static JSONArray characterDeletesPayload(JSONObject pending) throws Exception {
        JSONArray result = new JSONArray();
        Iterator<String> iterator = pending.keys();
        while (iterator.hasNext()) {
            String characterId = iterator.next();
            result.put(new JSONObject()
                    .put("id", characterId)
                    .put("deleted_at", pending.optLong(characterId)));
        }
        return result;
    }

    /**
     * For character deletes the values are numbers, not arrays, so each sent key is removed whole.
     * For message deletes only the first MAX_DELETES_PER_CALL sent ids are removed; with 250
     * pending and 200 sent, 50 remain for the next flush.
     */
    private static synchronized void removeSent(String key, JSONObject sent) {
        try {
            JSONObject current = readJson(key);
            Iterator<String> iterator = sent.keys();
            while (iterator.hasNext()) {
                String characterId = iterator.next();
                JSONArray sentIds = sent.optJSONArray(characterId);
                JSONArray currentIds = current.optJSONArray(characterId);
                if (sentIds == null || currentIds == null) {
                    current.remove(characterId);
                    continue;
                }
                Set<String> sentSet = new HashSet<>();
                for (int i = 0; i < Math.min(sentIds.length(), MAX_DELETES_PER_CALL); i++) sentSet.add(sentIds.optString(i));
                JSONArray remaining = new JSONArray();
                for (int i = 0; i < currentIds.length(); i++) {
                    String id = currentIds.optString(i);
                    if (!sentSet.contains(id)) remaining.put(id);
                }
                if (remaining.length() == 0) current.remove(characterId); else current.put(characterId, remaining);
            }
            prefs().edit().putString(key, current.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts dirty cards, the profile and settings flags, and pending character deletes; before
     * initialize or initial sync it returns false.
     */
    static boolean hasPendingEdits() {
        int account = account();
        if (account <= 0 || !prefs().getBoolean(KEY_INITIAL_DONE + account, false)) return false;
        return !DIRTY_CARDS.isEmpty() || profileDirty || settingsDirty
                || readJson(KEY_CHARACTER_DELETES + account).length() > 0;
    }

    /**
     * Blocks the calling thread while the flush waits behind any task already queued on the
     * executor; a timeout or any exception gives false.
     */
    static boolean pushNow() {
        try {
            return EXECUTOR.submit(DataSync::flush).get(NOW_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return false;
        }
    }

    // Pulls only the requested parts (character, profile, settings) in one
    // request, after flushing local changes first. Returns 1 when anything
    // local changed, 0 when nothing changed and -1 when the flush failed.
    private static int pullParts(Context context, String characterId, boolean includeProfile, boolean includeSettings) throws Exception {
        // The flush runs on the caller's thread, not on the executor, and local changes go out
        // before anything is pulled.
        int account = AuthSession.getUserId(context);
        if (account <= 0 || !prefs().getBoolean(KEY_INITIAL_DONE + account, false)) return 0;
        if (!flush()) return -1;
        JSONArray parts = new JSONArray();
        JSONObject request = base(context, "pull_parts");
        boolean pullCharacter = characterId != null && !characterId.isEmpty();
        if (pullCharacter) {
            parts.put("character");
            request.put("character_id", characterId);
        }
        if (includeProfile) parts.put("profile");
        if (includeSettings) parts.put("settings");
        if (parts.length() == 0) return 0;
        JSONObject response = call(request.put("parts", parts));
        if (response == null) return -1;
        APPLYING.set(Boolean.TRUE);
        try {
            int changed = 0;
            JSONObject character = response.optJSONObject("character");
            // The result is a bit mask of 0 or 1, so one changed part is enough to return 1.
            if (pullCharacter && character != null) changed |= applyPulledCharacter(context, character) ? 1 : 0;
            JSONObject profile = response.optJSONObject("profile");
            if (includeProfile && profile != null) {
                // Profile changes are found by comparing display name and user setting before and
                // after applying.
                String before = ProfileStore.getDisplayName(context, "") + "\n" + ProfileStore.getUserSetting(context);
                applyProfile(context, profile);
                String after = ProfileStore.getDisplayName(context, "") + "\n" + ProfileStore.getUserSetting(context);
                changed |= before.equals(after) ? 0 : 1;
            }
            JSONArray settings = response.optJSONArray("settings");
            if (includeSettings && settings != null) {
                String before = settingsSnapshot(context);
                applySettings(context, settings);
                changed |= before.equals(settingsSnapshot(context)) ? 0 : 1;
            }
            return changed;
        } finally {
            APPLYING.remove();
        }
    }

    /**
     * Writes key=canonical value per line, so key order inside a value does not affect the
     * comparison.
     */
    private static String settingsSnapshot(Context context) throws Exception {
        JSONArray current = settingsJson(context);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < current.length(); i++) {
            JSONObject setting = current.optJSONObject(i);
            if (setting != null) {
                result.append(setting.optString("key")).append('=')
                        .append(canonical(setting.opt("value"))).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * Only characters already on this device are updated. Missing fields keep the local value, and
     * absent sticker groups keep the local list; the store is written only when name, setting,
     * model or groups differ.
     */
    private static boolean applyPulledCharacter(Context context, JSONObject character) throws Exception {
        String id = character.optString("id");
        CharacterStore.CharacterSummary current = find(context, id);
        // Server data never materializes a character that is not present locally.
        if (current == null) return false;
        JSONObject card = character.optJSONObject("card");
        List<String> groupIds = new ArrayList<>();
        JSONArray stickerGroups = card == null ? null : card.optJSONArray("sticker_group_ids");
        if (stickerGroups == null) {
            groupIds.addAll(current.stickerGroupIds);
        } else {
            for (int i = 0; i < stickerGroups.length(); i++) groupIds.add(stickerGroups.optString(i));
        }
        String name = character.optString("name", current.name);
        String setting = character.optString("setting", current.setting);
        long modelId = character.optLong("model_id", current.modelId);
        boolean changed = false;
        if (!name.equals(current.name) || !setting.equals(current.setting)
                || modelId != current.modelId
                || !groupIds.equals(new ArrayList<>(current.stickerGroupIds))) {
            CharacterStore.update(context, id, name, setting, null, modelId, groupIds);
            changed = true;
        }
        JSONObject settings = character.optJSONObject("settings");
        if (settings != null && settings.length() > 0) {
            // Compared in canonical form, because two equal objects can serialize with keys in
            // different orders.
            if (!canonical(settings).equals(canonical(
                    AppStorage.readCharacterSettings(context, id)))) {
                AppStorage.writeCharacterSettings(context, id, settings);
                changed = true;
            }
        }
        JSONObject extras = character.optJSONObject("extras");
        for (String file : MEMORY_FILES) {
            String wanted = extras == null ? "" : extras.optString(file, "");
            if (wanted.isEmpty()) continue;
            String existing = null;
            // A read failure leaves existing null, so the server content is written.
            try { existing = AppStorage.readMemoryFile(context, id, file); } catch (Exception ignored) {}
            if (!wanted.equals(existing)) {
                AppStorage.writeMemoryFile(context, id, file, wanted);
                changed = true;
            }
        }
        return changed;
    }

    // JSONObject has an unspecified key order, so never compare two objects
    // by string equality. Canonicalize recursively for equality checks.
    private static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) result.append(JSONObject.quote(key)).append(':').append(canonical(object.opt(key))).append(',');
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) result.append(canonical(array.opt(i))).append(',');
            return result.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    /**
     * Built by thinDelta and handed back to thinDelivered once delivered, so only delivered deltas
     * move the watermarks.
     */
    static final class ThinDelta {
        int account;
        JSONObject character;
        // Full sticker catalog when it changed since the last delivered
        // delta, null otherwise.
        JSONArray stickers;
        String stickersHash;
        String characterId = "";
        final JSONArray messages = new JSONArray();
        /**
         * -1 means no fresh message was included, and Long.MAX_VALUE means nothing lowers the
         * covered floor.
         */
        long newest = -1L;
        long oldest = Long.MAX_VALUE;
        // True when every message newer than the pushed watermark is
        // included; only then may the pushed watermark advance.
        boolean allFresh = true;
        // Ids of pending edits included in this delta.
        final List<String> edited = new ArrayList<>();
    }

    // Builds a delta from local data: messages newer than the pushed
    // watermark, a capped backfill of older messages within the last turns
    // that are not yet covered, the most recent messages and pending edits.
    static ThinDelta thinDelta(Context context, String characterId, int recentMessages) throws Exception {
        ThinDelta delta = new ThinDelta();
        int account = AuthSession.getUserId(context);
        delta.account = account;
        delta.characterId = characterId;
        String key = account + "_" + characterId;
        JSONArray all = ChatStore.exportMessages(context, characterId);
        // The pushed watermark starts at -1 (every message fresh), and the covered floor starts at
        // Long.MAX_VALUE (every windowed message open to backfill).
        long watermark = prefs().getLong("text_backup_v2_pushed_" + key, -1L);
        long floorWatermark = prefs().getLong("covered_" + key, Long.MAX_VALUE);
        int size = all.length();
        int window = Math.max(1, Math.min(recentMessages, 100)) * 2 + 16;
        int from = size - 1;
        JSONObject boundary = null;
        String previous = null;
        int turns = 0;
        while (from >= 0) {
            JSONObject candidate = all.optJSONObject(from);
            if (candidate != null) {
                String direction = candidate.optString("direction");
                if (!direction.equals(previous)) {
                    turns++;
                    previous = direction;
                }
                // On the first turn past the window, from steps back to the last index that was
                // still inside.
                if (turns > window) { from++; break; }
            }
            from--;
        }
        // The scan ran past the start, so the whole array is within the window.
        if (from < 0) from = 0;
        if (from < size) boundary = all.optJSONObject(from);
        long boundaryTimestamp = boundary == null ? 0L : boundary.optLong("timestamp");
        List<JSONObject> fresh = new ArrayList<>();
        List<JSONObject> backfill = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject item = all.optJSONObject(i);
            if (item == null) continue;
            long timestamp = item.optLong("timestamp");
            // A message newer than the watermark is fresh; an older one inside the window that is
            // below the covered floor is backfill. The else keeps the two lists separate.
            if (timestamp > watermark) fresh.add(item);
            else if (i >= from && timestamp < floorWatermark) backfill.add(item);
        }
        // Only the newest THIN_BACKFILL_LIMIT backfill messages are kept.
        int backfillStart = Math.max(0, backfill.size() - THIN_BACKFILL_LIMIT);
        for (int i = backfillStart; i < backfill.size(); i++) {
            JSONObject item = backfill.get(i);
            delta.messages.put(item);
            delta.oldest = Math.min(delta.oldest, item.optLong("timestamp"));
        }
        // When no backfill was cut, the floor may drop to the window boundary, because everything
        // from there on is now covered.
        if (backfillStart == 0 && boundaryTimestamp > 0) {
            delta.oldest = Math.min(delta.oldest, boundaryTimestamp);
        }
        int fromFresh = Math.max(0, fresh.size() - THIN_NEW_LIMIT);
        // When fresh messages are cut to the newest THIN_NEW_LIMIT, allFresh is false so
        // thinDelivered does not move the watermark past messages left out.
        delta.allFresh = fromFresh == 0;
        Set<String> included = new HashSet<>();
        for (int i = backfillStart; i < backfill.size(); i++) {
            included.add(backfill.get(i).optString("id"));
        }
        for (int i = fromFresh; i < fresh.size(); i++) {
            JSONObject message = fresh.get(i);
            delta.messages.put(message);
            included.add(message.optString("id"));
            delta.newest = Math.max(delta.newest, message.optLong("timestamp"));
        }
        // Always include the most recent messages.
        for (int i = Math.max(0, size - THIN_RECENT); i < size; i++) {
            JSONObject message = all.optJSONObject(i);
            // included.add returns false for ids already in the delta, which prevents duplicates.
            if (message != null && included.add(message.optString("id"))) {
                delta.messages.put(message);
            }
        }
        // Include messages with pending edits; edits whose message no longer
        // exists are dropped from the pending set.
        Set<String> edited = pendingEdits(account, characterId);
        if (!edited.isEmpty()) {
            for (int i = 0; i < size; i++) {
                JSONObject message = all.optJSONObject(i);
                if (message == null) continue;
                String id = message.optString("id");
                if (edited.contains(id)) {
                    delta.edited.add(id);
                    if (included.add(id)) delta.messages.put(message);
                }
            }
            // Edited ids not found among the exported messages are removed from the pending set,
            // so they are not looked up again.
            if (delta.edited.size() < edited.size()) {
                Set<String> missing = new HashSet<>(edited);
                missing.removeAll(delta.edited);
                clearEdits(account, characterId, missing);
            }
        }
        CharacterStore.CharacterSummary summary = find(context, characterId);
        // Before initial sync the card is always included; afterwards only when the character is
        // marked dirty, and its avatar field is removed.
        boolean firstSeen = !prefs().getBoolean(KEY_INITIAL_DONE + account, false);
        if (summary != null && (DIRTY_CARDS.contains(characterId) || firstSeen)) {
            JSONObject card = characterJson(context, account, summary);
            card.remove("avatar");
            delta.character = card;
        }
        // Send the sticker catalog only when its snapshot hash changed.
        JSONArray catalog = stickerCatalog(context);
        // The snapshot key is the hex String.hashCode of the catalog JSON plus its entry count;
        // the catalog is attached only when this differs from the stored key.
        String snapshotHash = Integer.toHexString(catalog.toString().hashCode()) + ":" + catalog.length();
        if (!snapshotHash.equals(prefs().getString(KEY_STICKERS + account, ""))) {
            delta.stickers = catalog;
            delta.stickersHash = snapshotHash;
        }
        return delta;
    }

    // Records a delivered delta: the pushed watermark advances only when
    // every fresh message was included; the covered floor lowers to the
    // oldest included timestamp.
    static void thinDelivered(ThinDelta delta) {
        if (delta == null || delta.account <= 0) return;
        String key = delta.account + "_" + delta.characterId;
        SharedPreferences.Editor editor = prefs().edit();
        if (delta.allFresh && delta.newest > prefs().getLong("text_backup_v2_pushed_" + key, -1L)) {
            editor.putLong("text_backup_v2_pushed_" + key, delta.newest);
        }
        if (delta.oldest < prefs().getLong("covered_" + key, Long.MAX_VALUE)) {
            editor.putLong("covered_" + key, delta.oldest);
        }
        if (delta.stickersHash != null) {
            editor.putString(KEY_STICKERS + delta.account, delta.stickersHash);
        }
        editor.apply();
        if (!delta.edited.isEmpty()) clearEdits(delta.account, delta.characterId, delta.edited);
        WikiOrganizer.onRoundDelivered(appContext, delta.characterId);
    }

    /**
     * Lists every sticker of every group with its id, group and emotion.
     */
    private static JSONArray stickerCatalog(Context context) throws Exception {
        JSONArray catalog = new JSONArray();
        for (StickerStore.Group group : StickerStore.getGroups(context)) {
            for (StickerStore.Sticker sticker : StickerStore.getStickersForGroup(context, group.id)) {
                catalog.put(new JSONObject()
                        .put("id", sticker.id)
                        .put("group_id", sticker.groupId)
                        .put("emotion", sticker.emotion));
            }
        }
        return catalog;
    }

    /**
     * Every request carries the session token, action, a device id that is stable for this
     * preferences file, and the app version (empty when unknown).
     */
    private static JSONObject base(Context context, String action) throws Exception {
        return new JSONObject()
                .put("session_token", AuthSession.getSessionToken(context))
                .put("action", action)
                .put("device_id", deviceId())
                .put("app_version", appVersion(context));
    }

    /**
     * Every message becomes type text with id, direction, timestamp and content: voice uses its
     * transcript, image its caption, text and notice their content, and other types fixed
     * placeholder text. Running it again on a reduced message keeps it unchanged, because the type
     * is then text.
     */
    private static JSONObject textBackupMessage(JSONObject message) throws Exception {
        String content;
        switch (message.optString("type")) {
            case "voice":
                content = message.optString("transcript");
                break;
            case "image":
                content = message.optString("caption");
                break;
            case "text":
                content = message.optString("content");
                break;
            case "notice":
                content = message.optString("content");
                break;
            case "sticker":
                content = "[表情包]";
                break;
            case "video":
                content = "[视频]";
                break;
            case "file":
                content = "[文件]";
                break;
            default:
                content = "[非文本消息]";
                break;
        }
        return new JSONObject()
                .put("id", message.optString("id"))
                .put("type", "text")
                .put("direction", message.optString("direction"))
                .put("timestamp", message.optLong("timestamp"))
                .put("content", content);
    }

    /**
     * Changes the given payload in place: profile and settings are removed, characters keep only
     * id, updated_at and wiki_enabled when present, and every message is reduced to text. Failures
     * are rethrown as IllegalStateException to the caller of send or call.
     */
    private static JSONObject textBackupPayload(JSONObject payload) {
        try {
            payload.remove("profile");
            payload.remove("settings");
            JSONArray characters = payload.optJSONArray("characters");
            if (characters != null) {
                for (int i = 0; i < characters.length(); i++) {
                    JSONObject source = characters.getJSONObject(i);
                    JSONObject minimal = new JSONObject()
                            .put("id", source.optString("id"))
                            .put("updated_at", source.optLong("updated_at"));
                    if (source.has("wiki_enabled")) {
                        minimal.put("wiki_enabled", source.optBoolean("wiki_enabled"));
                    }
                    characters.put(i, minimal);
                }
            }
            JSONArray groups = payload.optJSONArray("messages");
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray items = groups.getJSONObject(i).getJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        items.put(j, textBackupMessage(items.getJSONObject(j)));
                    }
                }
            }
            return payload;
        } catch (Exception exception) {
            throw new IllegalStateException("纯文本备份构建失败", exception);
        }
    }

    /**
     * A null reply becomes an empty object. Profile and settings are removed, and each character
     * loses its card, settings, extras and avatar, with its name replaced by fixed text plus its
     * id, so restore only ever applies those fields.
     */
    private static JSONObject textBackupResponse(JSONObject response) {
        if (response == null) return new JSONObject();
        response.remove("profile");
        response.remove("settings");
        JSONArray characters = response.optJSONArray("characters");
        if (characters != null) {
            for (int i = 0; i < characters.length(); i++) {
                JSONObject character = characters.optJSONObject(i);
                if (character == null) continue;
                for (String key : new String[]{
                        "name", "setting", "model_id", "card", "settings", "extras", "avatar"}) {
                    character.remove(key);
                }
                try {
                    character.put("name", "聊天备份 " + character.optString("id"));
                } catch (Exception ignored) {
                }
            }
        }
        return response;
    }

    /**
     * A server failure gives false rather than an exception; an exception in building the payload
     * still propagates.
     */
    private static boolean send(JSONObject payload) {
        return AuthApi.postForResult(ENDPOINT, textBackupPayload(payload), TIMEOUT_MS).success;
    }

    /**
     * Throws with the server's message, or a fixed text when it is empty, so callers like startup
     * and restore stop at the first failed request.
     */
    private static JSONObject call(JSONObject payload) {
        AuthApi.Result result = AuthApi.postForResult(ENDPOINT, textBackupPayload(payload), TIMEOUT_MS);
        if (!result.success) {
            throw new IllegalStateException(result.message.isEmpty() ? "同步失败" : result.message);
        }
        return textBackupResponse(result.data());
    }

    /**
     * At most one overlay exists; showOverlay hides any earlier one before creating another.
     */
    private static Dialog overlay;
    private static TextView overlayDetail;

    /**
     * Nothing is shown for a finishing or destroyed activity. The dialog cannot be cancelled, so
     * it stays until hideOverlay runs after startup.
     */
    private static void showOverlay(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        hideOverlay();
        Dialog dialog = new Dialog(activity);
        // 无标题、不可取消的卡片式遮罩，附带半透明背景。
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(UiKit.dp(activity, 24f), UiKit.dp(activity, 24f),
                UiKit.dp(activity, 24f), UiKit.dp(activity, 20f));
        content.setBackgroundResource(R.drawable.background_card_group);
        content.setClipToOutline(true);
        ProgressBar spinner = new ProgressBar(activity);
        content.addView(spinner, new LinearLayout.LayoutParams(
                UiKit.dp(activity, 40f), UiKit.dp(activity, 40f)));
        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.data_sync_title));
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = UiKit.dp(activity, 14f);
        content.addView(title, titleParams);
        // 先列出同步项目，同步过程中改为显示进度。
        TextView items = new TextView(activity);
        items.setText(activity.getString(R.string.data_sync_items));
        items.setTextSize(13f);
        items.setGravity(Gravity.CENTER);
        items.setTextColor(ContextCompat.getColor(activity, R.color.text_secondary));
        LinearLayout.LayoutParams itemsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemsParams.topMargin = UiKit.dp(activity, 6f);
        content.addView(items, itemsParams);
        dialog.setContentView(content);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            UiKit.applyScrim(dialogWindow, 0.50f, false);
        }
        // Kept in static fields so progress() and hideOverlay() can reach the dialog from tasks
        // posted to the main thread.
        overlay = dialog;
        overlayDetail = items;
        dialog.show();
        // The window is sized after show(): its width is the smaller of 300dp and 80% of the
        // reference width, and its height wraps the content.
        if (dialogWindow != null) {
            dialogWindow.setLayout(
                    Math.min(UiKit.dp(activity, 300f),
                            Math.round(UiKit.refWidth(activity.getResources()) * 0.80f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Posted to the main thread; the text is dropped when no overlay is showing.
     */
    private static void progress(String message) {
        MAIN.post(() -> {
            if (overlayDetail != null) overlayDetail.setText(message);
        });
    }

    /**
     * The fields are cleared before dismissing, so a second call finds nothing; dismiss errors,
     * such as a window already gone, are ignored.
     */
    private static void hideOverlay() {
        Dialog dialog = overlay;
        overlay = null;
        overlayDetail = null;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static boolean applying() {
        return Boolean.TRUE.equals(APPLYING.get());
    }

    /**
     * 0 before initialize, which the callers treat as no account.
     */
    private static int account() {
        return appContext == null ? 0 : AuthSession.getUserId(appContext);
    }

    /**
     * Copies and clears under the set's own monitor, the lock Collections.synchronizedSet uses, so
     * an id added at the same time ends up in the copy or in the set, not lost.
     */
    private static List<String> drain(Set<String> source) {
        synchronized (source) {
            List<String> result = new ArrayList<>(source);
            source.clear();
            return result;
        }
    }

    /**
     * Linear scan over all characters; null when the id is absent.
     */
    private static CharacterStore.CharacterSummary find(Context context, String characterId) {
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(context)) {
            if (character.id.equals(characterId)) return character;
        }
        return null;
    }

    /**
     * Needs appContext, so it fails before initialize; the file name includes the current API
     * environment.
     */
    private static SharedPreferences prefs() {
        // 按 API 环境隔离同步状态，切换环境时不串库。
        return appContext.getSharedPreferences(PREFERENCES + "_" + ApiEnvironment.current(), Context.MODE_PRIVATE);
    }

    /**
     * A missing or corrupt value reads as an empty object, so callers continue as if nothing was
     * stored.
     */
    private static JSONObject readJson(String key) {
        try { return new JSONObject(prefs().getString(key, "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Synchronized so two first calls do not create and store two different ids.
     */
    private static synchronized String deviceId() {
        String value = prefs().getString(KEY_DEVICE_ID, "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, value).apply();
        }
        return value;
    }

    /**
     * An empty string when the package info or version name is unavailable.
     */
    private static String appVersion(Context context) {
        try {
            String value = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return value == null ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Gives 40 lowercase hex characters; Formatter turns a negative byte into its unsigned value,
     * so each byte yields two digits.
     */
    private static String sha1(byte[] source) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(source);
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }

    static int pullNow(Context context, String characterId, boolean includeProfile, boolean includeSettings) {
        return 0;
    }

}
