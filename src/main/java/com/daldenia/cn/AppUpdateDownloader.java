/*
 * Downloads the app update archive on one background thread and hands the result to a single
 * listener on the main thread. start() marks the job running and queues download(). download()
 * reuses a valid cached archive if ready() finds one. Otherwise it fetches the URL through
 * open()'s manual redirect loop, streams it into download.part while post() reports throttled
 * progress, checks it with valid(), and renames it after the archive's version code once the other
 * .apk files are removed. The running flag, last progress pair and listener are static and shared,
 * so attach() can replay progress to a screen that appears mid-download.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 版本更新安装包下载器。单线程执行；当前下载进度保存在类字段里，重新 {@link #attach} 时恢复进度。
 * 结果存放在 cacheDir/update 下；下载完成后用 {@link #valid} 校验，校验不过即删除。
 */
final class AppUpdateDownloader {
    /**
     * One worker thread, so queued jobs run one after another; start() also refuses a second job
     * while running is set.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * open() makes at most six requests, the first URL plus up to five redirect hops; if the sixth
     * response is still a redirect it throws.
     */
    private static final int MAX_REDIRECTS = 6;

    /**
     * All callbacks are posted to the main thread; total is -1 when the server sent no length.
     */
    interface Listener {
        void onProgress(long done, long total);

        void onFinished(File apk);

        void onFailed(String message);
    }

    /**
     * Read from more than one thread, hence volatile.
     */
    private static volatile boolean running;
    private static long lastDone;
    /**
     * Last values passed to post(), replayed by attach(); -1 means no length is known yet,
     * matching getContentLengthLong's value for an unknown length.
     */
    private static long lastTotal = -1;
    /**
     * The single receiver of callbacks; start() and attach() replace it, and while it is null
     * results are dropped.
     */
    private static Listener listener;

    private AppUpdateDownloader() {
    }

    static boolean isRunning() {
        return running;
    }

    /**
     * Sends the last recorded progress at once, but only while a download runs, so a recreated
     * screen can redraw its bar.
     */
    static void attach(Listener next) {
        listener = next;
        if (running && next != null) {
            next.onProgress(lastDone, lastTotal);
        }
    }

    /**
     * Clears only when the same instance is still attached, so an old screen detaching after a new
     * one attached does not cut the new one off.
     */
    static void detach(Listener next) {
        if (listener == next) {
            listener = null;
        }
    }

    static File directory(Context context) {
        return new File(context.getApplicationContext().getCacheDir(), "update");
    }

    /** 缓存路径，文件名带版本号。 */
    private static File target(Context context, long minVersionCode) {
        // Zero and negative minimums share the name "daldenia-0.apk".
        return new File(directory(context), "daldenia-" + Math.max(0, minVersionCode) + ".apk");
    }

    /**
     * listFiles gives no order guarantee, so only the first match is checked. Example: cache holds
     * daldenia-120.apk, installed code 118, minimum 119, so valid() passes and the file is
     * returned; with minimum 121 it returns null.
     */
    static File ready(Context context, long minVersionCode) {
        // download() names the file after the archive's own version code; only one is kept.
        File[] cached = directory(context).listFiles((dir, name) -> name.matches("daldenia-\\d+\\.apk"));
        // With no match the fallback path normally does not exist, so isFile() fails and null
        // comes back.
        File file = cached != null && cached.length > 0 ? cached[0] : target(context, minVersionCode);
        return file.isFile() && valid(context, file, minVersionCode) ? file : null;
    }

    /**
     * Swaps in the new listener even when a download is already running, so the caller gets that
     * download's result instead of starting another.
     */
    static void start(Context context, long minVersionCode, Listener next) {
        listener = next;
        if (running) {
            return;
        }
        running = true;
        lastDone = 0;
        lastTotal = -1;
        // The job keeps only the application context, not the caller's, which may be a short-lived
        // screen.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File file = null;
            String failure = null;
            try {
                file = download(app, minVersionCode);
            } catch (IOException exception) {
                String message = exception.getMessage();
                // An IOException's own message is shown when it has one; a missing or empty
                // message and any other exception fall back to the generic failure string.
                failure = message == null || message.isEmpty()
                        ? app.getString(R.string.app_update_download_failed) : message;
            } catch (Exception exception) {
                failure = app.getString(R.string.app_update_download_failed);
            }
            final File finished = file;
            final String error = failure;
            // running is cleared on the main thread before delivery; if no listener is attached
            // then, the outcome is discarded, though a finished archive stays cached for ready()
            // to find later.
            MAIN.post(() -> {
                running = false;
                Listener current = listener;
                if (current == null) {
                    return;
                }
                if (finished != null) {
                    current.onFinished(finished);
                } else {
                    current.onFailed(error);
                }
            });
        });
    }

    private static File download(Context context, long minVersionCode) throws IOException {
        File directory = directory(context);
        // Fails early when the update folder is missing and cannot be created.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(context.getString(R.string.app_update_download_failed));
        }
        // A valid cached archive skips the network entirely.
        File existing = ready(context, minVersionCode);
        if (existing != null) {
            return existing;
        }
        // Fixed temporary name, truncated on each attempt because the stream opens with append set
        // to false.
        File temp = new File(directory, "download.part");
        HttpURLConnection connection = open(AppUpdateApi.downloadUrl());
        try {
            int code = connection.getResponseCode();
            // open() returns any non-redirect response, so 4xx and 5xx codes are rejected here
            // with the code in the message.
            if (code < 200 || code >= 300) {
                throw new IOException(context.getString(R.string.app_update_download_http, code));
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temp, false)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // read() returns -1 at end of stream, which ends the loop.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    done += read;
                    long now = SystemClock.elapsedRealtime();
                    // Reports at most once per 120 ms; lastReport starting at 0 makes the first
                    // chunk report at once.
                    if (now - lastReport >= 120) {
                        lastReport = now;
                        post(done, total);
                    }
                }
            }
            // Final report so the last bytes show even when they arrived inside the throttle
            // window.
            post(done, total);
            // 声明了长度却没收满，视为下载失败。
            if (total > 0 && done != total) {
                throw new IOException(context.getString(R.string.app_update_download_failed));
            }
        } finally {
            connection.disconnect();
        }
        // An archive that fails the package name or version checks is removed and reported as
        // invalid.
        if (!valid(context, temp, minVersionCode)) {
            if (!temp.delete()) {
                temp.deleteOnExit();
            }
            throw new IOException(context.getString(R.string.app_update_download_invalid));
        }
        PackageInfo info = context.getPackageManager()
                .getPackageArchiveInfo(temp.getAbsolutePath(), 0);
        // Names the file after the archive's own version code, falling back to the minimum if the
        // archive info cannot be read. Example: an archive with version code 120 becomes
        // daldenia-120.apk.
        File finalPath = target(context, info == null
                ? minVersionCode : PackageInfoCompat.getLongVersionCode(info));
        // Removes every .apk in the folder, older versions included; files that cannot be removed
        // now are deleted when the VM exits.
        File[] olds = directory.listFiles();
        if (olds != null) {
            for (File old : olds) {
                if (old.getName().endsWith(".apk") && !old.delete()) {
                    old.deleteOnExit();
                }
            }
        }
        // The rename comes after that cleanup, leaving the new archive as the folder's single
        // .apk.
        if (!temp.renameTo(finalPath)) {
            throw new IOException(context.getString(R.string.app_update_download_failed));
        }
        return finalPath;
    }

    /**
     * Records progress for attach() on the worker thread, then posts it; the main-thread check
     * drops updates that land once running is cleared.
     */
    private static void post(long done, long total) {
        lastDone = done;
        lastTotal = total;
        MAIN.post(() -> {
            Listener current = listener;
            if (current != null && running) {
                current.onProgress(done, total);
            }
        });
    }

    /** 手动逐跳跟随重定向，最多 {@link #MAX_REDIRECTS} 跳。 */
    private static HttpURLConnection open(String url) throws IOException {
        // Each hop opens a fresh connection with automatic redirects off, so every Location is
        // resolved and followed here.
        for (int attempt = 0; attempt < MAX_REDIRECTS; attempt++) {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // 要求按原样传输，不使用压缩编码。
            connection.setRequestProperty("Accept-Encoding", "identity");
            int code = connection.getResponseCode();
            // Anything outside 3xx, errors included, goes back to the caller to judge.
            if (code < 300 || code >= 400) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            // The redirect response is closed before the next hop.
            connection.disconnect();
            if (location == null || location.isEmpty()) {
                throw new IOException("redirect without location");
            }
            url = new URL(new URL(url), location).toString();
        }
        throw new IOException("too many redirects");
    }

    /** 校验安装包：包名相符、版本号高于已装版本且不低于给定下限。 */
    static boolean valid(Context context, File apk, long minVersionCode) {
        // Any failure while reading the archive counts as invalid rather than propagating.
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null || !context.getPackageName().equals(info.packageName)) {
                return false;
            }
            long version = PackageInfoCompat.getLongVersionCode(info);
            // A minimum of 0 or less only requires being newer than the installed build. Example:
            // installed 118, archive 120, minimum 0 passes; with minimum 121 it fails.
            return version > AppUpdateApi.installedVersionCode(context)
                    && (minVersionCode <= 0 || version >= minVersionCode);
        } catch (Exception ignored) {
            return false;
        }
    }
}
