package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Plaza images through RemoteImage's disk cache: bounded decodes, cached files and thumbnails. */
final class PlazaImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "daldenia-plaza-image");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlazaImageLoader() {}

    /** Receives the cached file on the main thread, or null when it could not be fetched. */
    interface FileCallback {
        void onFile(File file);
    }

    /** Decodes with a power-of-two sample so the longer edge stays at maxEdge or below; null on failure. */
    static Bitmap decode(File file, int maxEdge) {
        if (file == null || !file.isFile()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, maxEdge);
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (RuntimeException | OutOfMemoryError failure) {
            return null;
        }
    }

    /** Blocking: the cached file for url, downloading it first when needed. */
    static File fetch(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        return RemoteImage.fetch(context, url);
    }

    /** Fetches off the main thread and hands the file (or null) back on it. */
    static void file(Context context, String url, FileCallback callback) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File file = fetch(app, url);
            MAIN.post(() -> callback.onFile(file));
        });
    }

    /** Loads a thumbnail bounded by maxSide into view; a rebound view drops the older result. */
    static void thumbnail(Activity activity, ImageView view, String url, int maxSide) {
        RemoteImage.load(activity, view, url, maxSide);
    }
}
