/*
 * Loads remote images into views and bitmaps through two cache levels: an in-memory LRU of decoded
 * bitmaps keyed by size and identity, and a disk cache under the app cache directory, with each
 * file named by the MD5 hex of the identity. The identity is the cache string when it is non-empty
 * and the URL otherwise, so different URLs can share one cache entry. The asynchronous path tags
 * the view and serves memory hits at once. Otherwise it runs loadBlocking on a shared pool, which
 * goes through fetchBitmap, fetch and fetchRaw to the network. A result reaches the view on the UI
 * thread only if the view's tag still matches.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RemoteImage {
    /**
     * The threads are daemons, so queued downloads do not keep the process alive; at most four
     * tasks run at once and further tasks wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "daldenia-remote-image");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The budget is in bytes because sizeOf returns each bitmap's byte count; every load path and
     * cached share this one cache.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(memoryBudget()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Holds one monitor object per disk-cache file name, so concurrent fetches of the same
     * identity download once while different identities proceed in parallel.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private static int memoryBudget() {
        // Takes an eighth of the max heap, clamped between 4 and 32 MiB: a 128 MiB heap gives 16
        // MiB, a 512 MiB heap gives 32 MiB, and a 16 MiB heap gives 4 MiB.
        return (int) Math.max(4L * 1024 * 1024,
                Math.min(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8));
    }

    static void load(Activity activity, ImageView view, String url, int maxSide) {
        load(activity, view, url, null, maxSide, null);
    }

    static void load(Activity activity, ImageView view, String url, String fallback, int maxSide) {
        load(activity, view, url, fallback, maxSide, null);
    }

    static void load(Activity activity, ImageView view, String url, String fallback, int maxSide, String cache) {
        String identity = cache == null || cache.isEmpty() ? url : cache;
        // The tag is set before any early return, so a reused view given an empty URL no longer
        // matches tasks queued for its previous image, and those tasks drop their result.
        view.setTag(R.id.remote_image_url, identity);
        if (url == null || url.isEmpty()) return;
        Bitmap memory = MEMORY.get(memoryKey(identity, maxSide));
        if (memory != null) {
            view.setImageBitmap(memory);
            return;
        }
        EXECUTOR.execute(() -> {
            // Skips the download if the view was retagged while this task waited in the queue.
            if (!identity.equals(view.getTag(R.id.remote_image_url))) return;
            Bitmap bitmap = loadBlocking(activity, url, identity, maxSide);
            if (bitmap == null && fallback != null && !fallback.isEmpty() && !fallback.equals(url)) {
                // Without a separate cache identity, the fallback caches under its own URL;
                // otherwise it gets a derived identity so it never shares the primary's disk file,
                // e.g. identity "avatar:7" gives "avatar:7#fallback".
                String fallbackKey = identity.equals(url) ? fallback : identity + "#fallback";
                bitmap = loadBlocking(activity, fallback, fallbackKey, maxSide);
                // Also stores the fallback bitmap under the primary key, so the next load of this
                // identity hits memory instead of retrying the failing URL.
                if (bitmap != null) MEMORY.put(memoryKey(identity, maxSide), bitmap);
            }
            if (bitmap == null) return;
            Bitmap ready = bitmap;
            activity.runOnUiThread(() -> {
                // Checks again on the UI thread, because the activity may have closed or the view
                // may have been rebound during the download.
                if (!activity.isFinishing() && !activity.isDestroyed()
                        && identity.equals(view.getTag(R.id.remote_image_url))) {
                    Motion.revealImage(view, ready);
                }
            });
        });
    }

    static Bitmap cached(String url, int maxSide) {
        // Looks up with the URL as identity, so entries loaded under a separate cache identity are
        // not found here.
        return url == null || url.isEmpty() ? null : MEMORY.get(memoryKey(url, maxSide));
    }

    /**
     * Returns a memory hit at once; otherwise it may perform network I/O, so it must be called off
     * the main thread, and it caches any decoded result.
     */
    static Bitmap loadBlocking(Context context, String url, String cache, int maxSide) {
        if (url == null || url.isEmpty()) return null;
        String identity = cache == null || cache.isEmpty() ? url : cache;
        String key = memoryKey(identity, maxSide);
        Bitmap cached = MEMORY.get(key);
        if (cached != null) return cached;
        Bitmap bitmap = fetchBitmap(context, url, identity, maxSide);
        if (bitmap != null) MEMORY.put(key, bitmap);
        return bitmap;
    }

    private static String memoryKey(String identity, int maxSide) {
        return maxSide + "|" + identity;
    }

    private static Bitmap fetchBitmap(Context context, String url, String cache, int maxSide) {
        // Makes two attempts: a file that passes the bounds check but fails the full decode is
        // deleted, so the second attempt downloads a fresh copy instead of reusing it.
        for (int attempt = 0; attempt < 2; attempt++) {
            File file = fetch(context, url, cache);
            Bitmap bitmap = file == null ? null : PlazaImageLoader.decode(file, maxSide);
            if (bitmap != null) return bitmap;
            if (file != null) file.delete();
        }
        return null;
    }

    static File fetch(Context context, String url) {
        return fetch(context, url, url);
    }

    static File fetch(Context context, String url, String cache) {
        String identity = cache == null || cache.isEmpty() ? url : cache;
        File file = fetchRaw(context, url, identity);
        if (file == null) return null;
        // Only the bounds are checked here; a file that fails is deleted and downloaded once more,
        // and a second failure returns null and leaves no file behind.
        if (isImage(file)) return file;
        file.delete();
        file = fetchRaw(context, url, identity);
        if (file != null && !isImage(file)) {
            file.delete();
            file = null;
        }
        return file;
    }

    private static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the dimensions are read; an undecodable file leaves
        // them non-positive.
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static File fetchRaw(Context context, String url, String cache) {
        String name;
        try {
            name = md5(cache);
        } catch (Exception ex) {
            return null;
        }
        File directory = new File(context.getCacheDir(), "remote");
        File out = new File(directory, name);
        // A lock-free fast path; a non-empty file counts as complete because files appear under
        // this name only by renaming a finished download.
        if (out.isFile() && out.length() > 0) return out;
        synchronized (LOCKS.computeIfAbsent(name, key -> new Object())) {
            // Re-checks under the lock, since another thread may have finished the same download
            // while this one waited.
            if (out.isFile() && out.length() > 0) return out;
            // The download goes to a temporary file and is renamed at the end, so the cache name
            // never points at a partial download.
            File temp = new File(directory, name + "." + Thread.currentThread().getId() + ".part");
            HttpURLConnection connection = null;
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) return null;
                connection = MonitoredConnection.open(new URL(url));
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // Only status 200 is accepted; any other status returns null without writing a
                // file.
                if (connection.getResponseCode() != 200) return null;
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                return temp.renameTo(out) ? out : null;
            } catch (Exception ex) {
                return null;
            } finally {
                if (connection != null) connection.disconnect();
                // Runs on every exit; after a successful rename the temp file no longer exists, so
                // this only removes partial downloads.
                temp.delete();
            }
        }
    }

    private static String md5(String text) throws Exception {
        // The 16 digest bytes, each formatted as two lowercase hex digits, give a 32-character
        // file name.
        byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }

    private RemoteImage() {}
}
