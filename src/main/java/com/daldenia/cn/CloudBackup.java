/*
 * Runs one backup-related operation at a time on a single background thread: cloud restore, local
 * export to a document Uri, local import from one, and a silent automatic export. Cloud backup
 * itself always ends in a failure message. start claims RUNNING and queues run, which branches on
 * the operation code, maps every failure to a localized message and then wipes the cache work
 * directory. Progress and the final result are posted to the main thread through publish and
 * finish. They are also kept in static fields, so a listener that attaches later through attach
 * still gets the latest progress or the undelivered result. runAutoBackup shares the RUNNING flag
 * and the executor but reports through AutoBackup instead of the listener.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class CloudBackup {
    /**
     * Operation codes: run branches on them and passes the same value back to
     * onCloudBackupFinished, so the listener can tell which operation finished.
     */
    static final int OP_BACKUP = 0;
    static final int OP_RESTORE = 1;
    static final int OP_EXPORT = 2;
    static final int OP_IMPORT = 3;

    // Largest archive accepted by a local import (2 GiB).
    private static final long LOCAL_IMPORT_MAX_BYTES = 2L * 1024L * 1024L * 1024L;

    private static final String TAG = "CloudBackup";
    private static final String WORK_DIRECTORY = "cloud_backup";
    private static final int MAX_ATTEMPTS = 3;
    /**
     * A single worker thread, so queued operations run one after another and never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler: publish and finish post here, so listener callbacks run on the main
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set by start and runAutoBackup before any work is queued. finish clears it on the main
     * thread, and the auto-backup task clears it itself, so isRunning stays true until the outcome
     * has been handed off.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    interface Listener {
        void onCloudBackupProgress(CharSequence message);

        void onCloudBackupFinished(int operation, boolean success, CharSequence message,
                JSONObject manifest);
    }

    /**
     * The current observer; finish delivers to whichever listener is set when its posted task
     * runs.
     */
    private static Listener listener;

    // Static operation state, so a running operation outlives the attached listener.
    private static CharSequence progress;
    /**
     * The result delivery that finish holds back when no listener is attached. attach runs and
     * clears it once, and start discards it when a new operation begins.
     */
    private static Runnable pendingResult;
    /**
     * The last percentage published. run resets it to -1 so the first 0% update is never
     * suppressed.
     */
    private static int lastPercent;

    private CloudBackup() {
    }

    static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * Replaces the listener and catches it up. While an operation runs, it replays the latest
     * progress text. Otherwise it delivers a stored result once, clearing pendingResult before
     * running it so the result cannot be delivered twice.
     */
    static void attach(Listener next) {
        listener = next;
        if (RUNNING.get()) {
            CharSequence current = progress;
            if (current != null) {
                next.onCloudBackupProgress(current);
            }
        } else if (pendingResult != null) {
            Runnable result = pendingResult;
            pendingResult = null;
            result.run();
        }
    }

    /**
     * Clears the listener only if it is still the one passed in, so a late detach from an old
     * screen does not drop a newer listener.
     */
    static void detach(Listener previous) {
        if (listener == previous) {
            listener = null;
        }
    }

    static boolean startBackup(Context context) {
        return start(context, OP_BACKUP, null, R.string.cloud_backup_packing);
    }

    static boolean startRestore(Context context) {
        return start(context, OP_RESTORE, null, R.string.cloud_restore_preparing);
    }

    static boolean startExport(Context context, Uri output) {
        return start(context, OP_EXPORT, output, R.string.local_backup_exporting);
    }

    static boolean startImport(Context context, Uri input) {
        return start(context, OP_IMPORT, input, R.string.local_import_reading);
    }

    /**
     * Returns false and does nothing while another operation, including an automatic backup, holds
     * RUNNING. The application context is captured so the background task does not hold on to the
     * caller. The first progress text is stored before queuing, so an attach right after start
     * already sees it.
     */
    private static boolean start(Context context, int operation, Uri input,
            int firstResId) {
        if (!RUNNING.compareAndSet(false, true)) {
            return false;
        }
        final Context appContext = context.getApplicationContext();
        pendingResult = null;
        progress = appContext.getString(firstResId);
        EXECUTOR.execute(() -> run(appContext, operation, input));
        return true;
    }

    /**
     * Every operation shares the same work directory under the cache dir, and the finally block
     * deletes it. This works because the executor runs only one operation at a time.
     */
    private static void run(Context context, int operation, Uri peerInput) {
        final boolean restore = operation == OP_RESTORE;
        final File workRoot = new File(context.getCacheDir(), WORK_DIRECTORY);
        lastPercent = -1;
        try {
            if (operation == OP_EXPORT) {
                exportLocal(context, peerInput);
                finish(operation, true, context.getString(R.string.local_backup_export_done), null);
                return;
            }
            if (operation == OP_IMPORT) {
                importLocal(context, peerInput, workRoot);
                finish(operation, true, context.getString(R.string.local_import_done), null);
                return;
            }

            // Cloud operations need a session, so an empty token becomes the login-required
            // message rather than a server error.
            final String token = AuthSession.getSessionToken(context);
            if (token.isEmpty()) {
                throw new UserFacingException(context.getString(R.string.cloud_backup_login_required));
            }
            final JSONObject remote = restore
                    ? restore(context, token, workRoot)
                    : backup(context, token, workRoot);
            final CharSequence message = context.getString(restore
                    ? R.string.cloud_restore_success
                    : R.string.cloud_backup_success);
            finish(operation, true, message, remote);
        } catch (AppStorage.AccountNotEmptyException e) {
            int conflictId = operation == OP_IMPORT
                    ? R.string.local_import_conflict : R.string.cloud_restore_conflict;
            finish(operation, false, context.getString(conflictId), null);
        } catch (UserFacingException e) {
            finish(operation, false, e.getMessage(), null);
        } catch (Exception e) {
            Log.w(TAG, "Backup operation " + operation + " failed", e);
            // Server errors carry a message meant for display. Any other exception is logged and
            // shown as a generic local error. Either detail is then formatted into the operation's
            // own failure string; for example, a failed import formats local_import_failed with
            // that detail.
            CharSequence detail = e instanceof AuthApi.ApiException
                    ? e.getMessage() : context.getString(R.string.cloud_backup_local_error);
            int failureId = operation == OP_EXPORT
                    ? R.string.local_backup_export_failed
                    : operation == OP_IMPORT
                    ? R.string.local_import_failed
                    : restore ? R.string.cloud_restore_failed : R.string.cloud_backup_failed;
            finish(operation, false, context.getString(failureId, detail), null);
        } finally {
            deleteRecursively(workRoot);
        }
    }

    static String suggestedFileName() {
        // Locale.US keeps the digits ASCII on every device. The name is "daldenia-backup-", eight
        // date digits, a dash, four time digits, then ".zip".
        return "daldenia-backup-"
                + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date())
                + ".zip";
    }

    /**
     * Refuses when the account has no user data, so no empty archive is written. If writing fails,
     * the partly written document is deleted before the exception is rethrown; run then turns it
     * into the export-failed message.
     */
    private static void exportLocal(Context context, Uri output) throws Exception {
        if (!AppStorage.hasAccountUserData(context)) {
            throw new UserFacingException(context.getString(R.string.cloud_backup_nothing));
        }
        OutputStream stream = openOutput(context, output);
        if (stream == null) {
            throw new IOException("Unable to open the backup file");
        }
        try {
            AppStorage.writeAccountArchive(context, stream, manifest(context, "local_export"));
        } catch (Exception e) {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), output);
            } catch (Exception ignored) {
                // Best-effort removal of the incomplete file.
            }
            throw e;
        }
    }

    /**
     * Automatic variant of export that never touches the listener or the progress state. It skips
     * silently when there is no user data and records success or failure through AutoBackup. It
     * then clears RUNNING and calls onFinished, both on the worker thread. It returns false when
     * another operation is running, and onFinished is then not called.
     */
    static boolean runAutoBackup(Context context, Uri output, Runnable onFinished) {
        final Context appContext = context.getApplicationContext();
        if (!RUNNING.compareAndSet(false, true)) {
            return false;
        }
        EXECUTOR.execute(() -> {
            try {
                if (AppStorage.hasAccountUserData(appContext)) {
                    OutputStream stream = openOutput(appContext, output);
                    if (stream == null) {
                        throw new IOException("Unable to open the backup file");
                    }
                    AppStorage.writeAccountArchive(appContext, stream,
                            manifest(appContext, "auto_backup"));
                    AutoBackup.recordSuccess(appContext);
                }
            } catch (Exception e) {
                AutoBackup.recordFailure(appContext, e);
            } finally {
                RUNNING.set(false);
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });
        return true;
    }

    /**
     * Opens the target with "wt" so an existing file is truncated rather than partly overwritten.
     * Providers that reject that mode get plain "w" instead.
     */
    private static OutputStream openOutput(Context context, Uri output) throws IOException {
        try {
            return context.getContentResolver().openOutputStream(output, "wt");
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            return context.getContentResolver().openOutputStream(output, "w");
        }
    }

    /**
     * Copies the chosen document into the work directory so the archive can be read as a local
     * file. It then restores the archive into durable storage and refreshes the profile,
     * character, chat and sticker stores.
     */
    private static void importLocal(Context context, Uri input, File workRoot) throws Exception {
        if (MigrationExtras.hasLocalRecords(context)) {
            // Import only into an account without local records.
            throw new AppStorage.AccountNotEmptyException();
        }
        resetDirectory(workRoot);
        final File archive = new File(workRoot, "import.zip");
        try (InputStream source = context.getContentResolver().openInputStream(input);
             BufferedOutputStream copy = new BufferedOutputStream(new FileOutputStream(archive))) {
            if (source == null) {
                throw new UserFacingException(context.getString(R.string.local_import_unreadable));
            }
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            int bytes;
            // The running total is checked before each write. A source over 2 GiB therefore fails
            // as an invalid import, and nothing past the limit is ever written.
            while ((bytes = source.read(buffer)) != -1) {
                copied += bytes;
                if (copied > LOCAL_IMPORT_MAX_BYTES) {
                    throw new UserFacingException(context.getString(R.string.local_import_invalid));
                }
                copy.write(buffer, 0, bytes);
            }
        } catch (SecurityException | FileNotFoundException e) {
            throw new UserFacingException(context.getString(R.string.local_import_unreadable));
        }
        publish(context.getString(R.string.cloud_restore_installing));
        JSONObject manifest;
        try {
            manifest = AppStorage.restoreAccountArchive(context, archive, new File(workRoot, "staging"));
        } catch (AppStorage.AccountNotEmptyException e) {
            throw e;
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage());
            if (message.startsWith("Backup checksum mismatch")) {
                throw new UserFacingException(context.getString(R.string.local_import_corrupted));
            }
            if (e instanceof ZipException
                    || message.startsWith("Unsupported backup format")
                    || message.startsWith("Invalid backup manifest")
                    || message.startsWith("Unexpected archive entry")) {
                throw new UserFacingException(context.getString(R.string.local_import_invalid));
            }
            throw e;
        }
        // Preferences saved in the manifest are applied before the stores are refreshed. The
        // character refresh result is passed into the chat summary refresh, so characters are
        // reloaded first.
        applyPreferences(context, manifest.optJSONObject("preferences"));
        ProfileStore.refreshFromDurableStorage(context);
        ChatStore.refreshSummariesFromDurableStorage(context,
                CharacterStore.refreshFromDurableStorage(context));
        StickerStore.invalidateCache();
    }

    /**
     * Reads only the manifest, without extracting the archive. It looks at no more than the first
     * four entries for manifest.json and gives up if that entry grows past 256 KiB. It accepts the
     * manifest only when format is 1. Any failure, including malformed JSON, yields null.
     */
    static JSONObject peekManifest(Context context, Uri input) {
        try (InputStream source = context.getContentResolver().openInputStream(input)) {
            if (source == null) {
                return null;
            }
            ZipInputStream zip = new ZipInputStream(new BufferedInputStream(source));
            ZipEntry entry;
            for (int scanned = 0;
                 scanned < 4 && (entry = zip.getNextEntry()) != null; scanned++) {
                if (!"manifest.json".equals(entry.getName())) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (out.size() > 256 * 1024) {
                        return null;
                    }
                }
                JSONObject manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                return manifest.optInt("format") == 1 ? manifest : null;
            }
        } catch (Exception ignored) {
            // Unreadable or invalid archives yield no manifest.
        }
        return null;
    }

    /**
     * Always throws, so run's UserFacingException handler shows this message as a failed backup.
     */
    private static JSONObject backup(Context context, String token, File ignoredWorkRoot)
            throws Exception {
        // Online backup is not offered; chat records are synchronized automatically.
        throw new UserFacingException("聊天记录会自动同步；完整备份请使用本地导出。");
    }

    /**
     * Downloads the latest server backup in parts into restore.zip, hashing the same bytes as it
     * writes them. It rejects the file unless the total length equals size_bytes and the lowercase
     * hex SHA-256 equals sha256; a missing size_bytes stays -1 and so always fails. Only after
     * this check is the archive installed and the stores refreshed. The server's backup
     * description is returned as the result.
     */
    private static JSONObject restore(Context context, String token, File workRoot)
            throws Exception {
        if (MigrationExtras.hasLocalRecords(context)) {
            throw new AppStorage.AccountNotEmptyException();
        }
        JSONObject backup = CloudBackupApi.currentBackup(token);
        if (backup == null) {
            throw new UserFacingException(context.getString(R.string.cloud_restore_empty));
        }
        String backupId = backup.optString("backup_id", "");
        int parts = backup.optInt("part_count", 0);
        long sizeBytes = backup.optLong("size_bytes", -1L);
        String expectedHash = backup.optString("sha256", "");
        // A missing id or a part count of zero is raised as a server error, so run shows it
        // through its ApiException path.
        if (backupId.isEmpty() || parts <= 0) {
            throw new AuthApi.ApiException("服务端未返回有效的备份信息", -1, "");
        }

        resetDirectory(workRoot);
        File archive = new File(workRoot, "restore.zip");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reports 0% before the first download; with parts = 4, the later updates are 25, 50, 75
        // and 100.
        publishPercent(context, R.string.cloud_restore_downloading, 0, parts);
        long written = 0;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(archive))) {
            for (int index = 0; index < parts; index++) {
                final int partIndex = index;
                // Each part is fetched with retries. index is copied into a final local because
                // the lambda needs an effectively final value.
                byte[] bytes = withRetry(() -> CloudBackupApi.downloadPart(token, backupId, partIndex));
                digest.update(bytes);
                out.write(bytes);
                written += bytes.length;
                publishPercent(context, R.string.cloud_restore_downloading, index + 1, parts);
            }
        }
        if (written != sizeBytes || !hex(digest.digest()).equals(expectedHash)) {
            throw new UserFacingException(context.getString(R.string.cloud_restore_checksum_failed));
        }

        publish(context.getString(R.string.cloud_restore_installing));
        JSONObject manifest = AppStorage.restoreAccountArchive(context, archive,
                new File(workRoot, "staging"));
        applyPreferences(context, manifest.optJSONObject("preferences"));
        ProfileStore.refreshFromDurableStorage(context);
        ChatStore.refreshSummariesFromDurableStorage(context,
                CharacterStore.refreshFromDurableStorage(context));
        StickerStore.invalidateCache();
        return backup;
    }

    /**
     * Builds the manifest stored inside each exported archive. format 1 is what peekManifest
     * requires, and purpose records which path created the archive. preferences carries the
     * notification setting that applyPreferences later restores.
     */
    private static JSONObject manifest(Context context, String source) throws Exception {
        JSONObject preferences = new JSONObject();
        preferences.put("message_notifications_enabled",
                AppNotificationSettings.isMessageNotificationsEnabled(context));
        JSONObject manifest = new JSONObject();
        manifest.put("format", 1);
        manifest.put("created_at", System.currentTimeMillis());
        manifest.put("user_id", AuthSession.getUserId(context));
        manifest.put("source", AppStorage.hasSelectedStorage(context) ? "selected" : "private");
        manifest.put("purpose", source);
        manifest.put("preferences", preferences);
        manifest.put("min_app", MigrationExtras.MIN_APP);
        manifest.put("checksums", true);
        manifest.put("inventory", MigrationExtras.inventory(context));
        return manifest;
    }

    /**
     * Only an explicitly stored setting changes anything; a manifest without preferences leaves
     * the current value alone.
     */
    private static void applyPreferences(Context context, JSONObject preferences) {
        if (preferences != null && preferences.has("message_notifications_enabled")) {
            AppNotificationSettings.setMessageNotificationsEnabled(context,
                    preferences.optBoolean("message_notifications_enabled", true));
        }
    }

    private interface Call<T> {
        T run() throws AuthApi.ApiException;
    }

    /**
     * Makes up to MAX_ATTEMPTS calls and retries only errors the exception marks as retryable. Any
     * other error, or a failure on the third attempt, is thrown at once. The wait grows with the
     * attempt number, and an interrupt during the wait propagates as InterruptedException.
     */
    private static <T> T withRetry(Call<T> call) throws AuthApi.ApiException, InterruptedException {
        AuthApi.ApiException last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return call.run();
            } catch (AuthApi.ApiException e) {
                last = e;
                if (!e.isRetryable() || attempt == MAX_ATTEMPTS) {
                    throw e;
                }
                // Back off 1.5s, then 3s.
                Thread.sleep(1500L * attempt);
            }
        }
        throw last;
    }

    /**
     * Computes the integer percent in long arithmetic and publishes it only when it changes; for
     * example, 1 of 3 gives 33. total must be positive, which restore ensures by rejecting a part
     * count of zero.
     */
    private static void publishPercent(Context context, int resId, int current, int total) {
        int percent = (int) (100L * current / total);
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        publish(context.getString(resId, percent));
    }

    /**
     * Progress is stored even with no listener, so attach can replay it. It is forwarded to the
     * listener only while RUNNING is set.
     */
    private static void publish(CharSequence message) {
        MAIN_HANDLER.post(() -> {
            progress = message;
            if (listener != null && RUNNING.get()) {
                listener.onCloudBackupProgress(message);
            }
        });
    }

    /**
     * RUNNING is cleared on the main thread together with the result, so isRunning turns false
     * only when the outcome is handed off. With no listener, the delivery is kept in
     * pendingResult. The wrapper reads listener again when it runs, so a result replayed from
     * attach goes to the newly attached listener.
     */
    private static void finish(int operation, boolean success, CharSequence message,
            JSONObject manifest) {
        MAIN_HANDLER.post(() -> {
            RUNNING.set(false);
            progress = null;
            Runnable result = () -> {
                Listener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onCloudBackupFinished(operation, success, message, manifest);
                }
            };
            if (listener != null) {
                result.run();
            } else {
                // Keep the result until a listener attaches.
                pendingResult = result;
            }
        });
    }

    /**
     * Fills the buffer until it is full or the stream ends. A return value below buffer.length
     * therefore means the end of the stream was reached.
     */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            int count = input.read(buffer, read, buffer.length - read);
            if (count < 0) {
                return read;
            }
            read += count;
        }
        return read;
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns the digest in the same
     * lowercase hex form used for the download check.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        int read;
        try (InputStream input = new FileInputStream(file)) {
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, so byte -1 becomes "ff". A
     * SHA-256 digest gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * mkdirs returns false when the directory already exists, so the isDirectory check treats that
     * case as success.
     */
    private static void resetDirectory(File directory) throws IOException {
        deleteRecursively(directory);
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Unable to prepare backup files");
        }
    }

    /**
     * listFiles returns null for plain files and missing paths, so those are deleted directly.
     * Failed deletions are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Carries a message already fit for display; run passes it to finish unchanged instead of
     * formatting it into a failure string.
     */
    private static final class UserFacingException extends Exception {
        UserFacingException(String message) {
            super(message);
        }
    }
}
