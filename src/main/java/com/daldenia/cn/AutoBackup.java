/*
 * Holds the settings for writing backup ZIPs into a user-chosen document tree: the tree URI, last
 * success time, last error text and a prompted flag, all in one private preferences file.
 * setDirectory() stores a new tree and resets the status fields. disable() and retire() cancel the
 * alarm whose PendingIntent targets AutoBackupReceiver. recordSuccess() and recordFailure() update
 * the status. run() only invokes its completion callback synchronously, and targetFile() finds or
 * creates the backup document inside the tree.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * 忆伴自动备份：把备份 ZIP 写到用户在 SAF 目录树里选的位置。目前停用（见 {@link #ENABLED}）。
 */
final class AutoBackup {
    static final String FILE_BASE = "忆伴自动备份";
    /** 自动备份已停用：不调度、不执行。 */
    static final boolean ENABLED = false;
    /**
     * Request code that, with the receiver intent, identifies the alarm's PendingIntent; cancel()
     * only matches when pending() rebuilds it the same way.
     */
    private static final int ALARM_REQUEST = 7420;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    private static final long INTERVAL_MS = 60L * 60L * 1000L;
    private static final String PREFERENCES = "auto_backup";
    private static final String KEY_TREE = "tree_uri";
    private static final String KEY_LAST = "last_success";
    private static final String KEY_ERROR = "last_error";
    private static final String KEY_PROMPTED = "prompted";

    private AutoBackup() {
    }

    static boolean isConfigured(Context context) {
        // Configured means a non-empty tree URI is stored.
        return !preferences(context).getString(KEY_TREE, "").isEmpty();
    }

    /** 是否已提示过设置自动备份。 */
    static boolean wasPrompted(Context context) {
        return preferences(context).getBoolean(KEY_PROMPTED, false);
    }

    static void markPrompted(Context context) {
        preferences(context).edit().putBoolean(KEY_PROMPTED, true).apply();
    }

    static long lastSuccess(Context context) {
        // 0 means no success since the directory was last set, as setDirectory() resets it.
        return preferences(context).getLong(KEY_LAST, 0L);
    }

    static String lastError(Context context) {
        return preferences(context).getString(KEY_ERROR, "");
    }

    /** 树目录的显示名，拿不到就空串。 */
    static String directoryName(Context context) {
        String uri = preferences(context).getString(KEY_TREE, "");
        if (uri.isEmpty()) {
            return "";
        }
        // Parsing a stale or malformed URI can throw; any failure yields the empty name.
        try {
            androidx.documentfile.provider.DocumentFile tree =
                    androidx.documentfile.provider.DocumentFile.fromTreeUri(
                            context, Uri.parse(uri));
            return tree == null || tree.getName() == null ? "" : tree.getName();
        } catch (Exception error) {
            return "";
        }
    }

    static void setDirectory(Context context, Uri treeUri) {
        // Choosing a new tree resets the last success time and error so the status reflects the
        // new location.
        preferences(context).edit()
                .putString(KEY_TREE, treeUri.toString())
                .putLong(KEY_LAST, 0L)
                .remove(KEY_ERROR)
                .apply();
        // 先排期，再立刻尝试运行一次。
        schedule(context);
        runIfDue(context, null);
    }

    /**
     * Forgets the tree and error but keeps the last success time and prompted flag.
     */
    static void disable(Context context) {
        preferences(context).edit()
                .remove(KEY_TREE)
                .remove(KEY_ERROR)
                .apply();
        // 同时取消闹钟。
        android.app.AlarmManager alarms = context.getSystemService(
                android.app.AlarmManager.class);
        if (alarms != null) {
            alarms.cancel(pending(context));
        }
    }

    /**
     * Cancels the alarm only; stored settings stay.
     */
    static void retire(Context context) {
        android.app.AlarmManager alarms = context.getSystemService(
                android.app.AlarmManager.class);
        if (alarms != null) {
            alarms.cancel(pending(context));
        }
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one intent per request code, and FLAG_IMMUTABLE declares
     * mutability as Android 12 and later require.
     */
    private static android.app.PendingIntent pending(Context context) {
        Intent intent = new Intent(context.getApplicationContext(),
                AutoBackupReceiver.class);
        return android.app.PendingIntent.getBroadcast(
                context.getApplicationContext(),
                ALARM_REQUEST,
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    /** no-op：当前不建立任何周期调度。 */
    static void schedule(Context context) {
    }

    /** 跑一次；{@code done} 在结束时回调。 */
    static void runIfDue(Context context, Runnable done) {
        run(context, false, done);
    }

    /** 「立即备份」用：强制跑一次。 */
    static void runNow(Context context, Runnable done) {
        // Differs from runIfDue() only in the force flag passed to run().
        run(context, true, done);
    }

    private static void run(Context context, boolean force, Runnable done) {
        Context app = context.getApplicationContext();
        // 自动备份已停用：不导出，只回调结束。
        preferences(app).getString(KEY_TREE, "");
        System.currentTimeMillis();
        lastSuccess(app);
        // done is optional, as setDirectory() passes null; when given, it runs on the caller's
        // thread before run() returns.
        if (done != null) {
            done.run();
        }
    }

    /**
     * 在树目录里定位备份文件：先找带 .zip 的名字，再找不带后缀的名字，都没有才新建。
     */
    private static Uri targetFile(Context context, Uri treeUri) throws java.io.IOException {
        androidx.documentfile.provider.DocumentFile tree =
                androidx.documentfile.provider.DocumentFile.fromTreeUri(context, treeUri);
        if (tree == null || !tree.canWrite()) {
            throw new java.io.IOException("自动备份目录不可用，请重新选择");
        }
        androidx.documentfile.provider.DocumentFile target =
                tree.findFile(FILE_BASE + ".zip");
        // The provider may or may not append .zip to a created name, so both spellings are
        // searched before creating, which avoids a second copy.
        if (target == null) {
            target = tree.findFile(FILE_BASE);
        }
        if (target == null) {
            // The name has no extension; the MIME type lets the provider add one.
            target = tree.createFile("application/zip", FILE_BASE);
        }
        if (target == null) {
            throw new java.io.IOException("无法在自动备份目录里创建文件");
        }
        return target.getUri();
    }

    static void recordSuccess(Context context) {
        preferences(context).edit()
                .putLong(KEY_LAST, System.currentTimeMillis())
                .remove(KEY_ERROR)
                .apply();
    }

    static void recordFailure(Context context, Exception error) {
        // Example: a NullPointerException with no message is stored as "NullPointerException".
        String message = error.getMessage() == null
                ? error.getClass().getSimpleName() : error.getMessage();
        preferences(context).edit().putString(KEY_ERROR, message).apply();
    }

    private static SharedPreferences preferences(Context context) {
        // Uses the application context so every caller reaches the same preferences.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
