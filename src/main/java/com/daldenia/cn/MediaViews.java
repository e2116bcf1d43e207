/*
 * Loads video frames and imported pictures into ImageViews on a two-thread pool, and copies
 * documents into the cache so an external app can open them. Both loaders tag the view with its
 * URI first, check the shared LRU cache, decode off the UI thread, store the result, then post
 * back to the main thread. They show the result only if the view's tag still names that URI, so a
 * view rebound meanwhile never shows a stale picture. Video loads also record frame dimensions in
 * SIZES and remember failed URIs in FAILED. openDocument clears a cache folder, copies the stream
 * into it and starts a chooser with a FileProvider URI.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared thumbnail/frame loading. */
final class MediaViews {
    /**
     * Two worker threads serve frame extraction, image decoding and document copying alike;
     * further tasks wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The budget is 12 MiB counted in bitmap bytes through sizeOf, and video frames and decoded
     * images share it, so large images can evict frames.
     */
    private static final LruCache<String, Bitmap> FRAMES = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Filled only by successful video frame loads and never cleared in this class, so a size
     * outlives eviction of its frame from FRAMES.
     */
    private static final Map<String, int[]> SIZES = new ConcurrentHashMap<>();
    /**
     * URIs whose frame extraction returned null; nothing in this class removes them, so such a URI
     * is never extracted again while the process lives.
     */
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();

    private MediaViews() {
    }

    /** Dimensions already seen for a URI, so layout can be final before decode. */
    static int[] knownSize(String uri) {
        // Returns the stored array itself rather than a copy, or null when the URI is null or has
        // no successful frame yet.
        return uri == null ? null : SIZES.get(uri);
    }

    interface FrameListener {
        void onFrame(Bitmap frame);
    }

    static void loadVideoFrame(ImageView target, String uri, int maxEdge, FrameListener listener) {
        if (target == null) {
            return;
        }
        // The tag is written before any early return so that a still-running load for this view's
        // previous URI fails its tag check and is dropped.
        target.setTag(R.id.media_frame_uri, uri);
        if (uri == null || uri.isEmpty() || FAILED.containsKey(uri)) {
            target.setImageDrawable(null);
            return;
        }
        // On a cache hit the listener runs at once, on the caller's thread, before this method
        // returns.
        Bitmap cached = FRAMES.get(uri);
        if (cached != null) {
            target.setImageBitmap(cached);
            if (listener != null) {
                listener.onFrame(cached);
            }
            return;
        }
        // Cleared so a recycled view does not keep showing its previous bitmap while the new frame
        // is extracted.
        target.setImageDrawable(null);
        Context appContext = target.getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            Bitmap frame = extractFrame(appContext, android.net.Uri.parse(uri), maxEdge);
            if (frame == null) {
                // A failure leaves the view blank and never calls the listener; later calls return
                // early on the FAILED check.
                FAILED.put(uri, true);
                return;
            }
            SIZES.put(uri, new int[]{frame.getWidth(), frame.getHeight()});
            FRAMES.put(uri, frame);
            MAIN.post(() -> {
                // If the view was rebound from URI A to B during extraction, the tag reads B and
                // A's frame is dropped here, though it stays cached for a later call.
                if (uri.equals(target.getTag(R.id.media_frame_uri))) {
                    Motion.revealImage(target, frame);
                    if (listener != null) {
                        listener.onFrame(frame);
                    }
                }
            });
        });
    }

    /** Loads a real image (an imported picture) sampled down to maxEdge, off the UI thread. */
    static void loadImage(ImageView target, String uri, int maxEdge) {
        if (target == null) {
            return;
        }
        target.setTag(R.id.media_frame_uri, uri);
        target.setImageDrawable(null);
        // The placeholder is applied even for a null or empty URI, which then just returns.
        Motion.placeholder(target);
        if (uri == null || uri.isEmpty()) {
            return;
        }
        // maxEdge is part of the key, so one picture loaded at 200 and at 800 is cached twice, and
        // the "img:" prefix keeps these apart from video frames keyed by bare URI.
        String key = "img:" + maxEdge + ":" + uri;
        Bitmap cached = FRAMES.get(key);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        Context appContext = target.getContext().getApplicationContext();
        EXECUTOR.execute(() -> {
            Bitmap image = decodeImage(appContext, android.net.Uri.parse(uri), maxEdge);
            // Unlike video frames, decode failures are not remembered, so the next call tries
            // again.
            if (image == null) {
                return;
            }
            FRAMES.put(key, image);
            MAIN.post(() -> {
                if (uri.equals(target.getTag(R.id.media_frame_uri))) {
                    Motion.revealImage(target, image);
                }
            });
        });
    }

    /**
     * Decodes twice: a bounds-only pass reads the size without pixels, then a second stream is
     * opened because the first was consumed. Any exception or OutOfMemoryError yields null.
     */
    private static Bitmap decodeImage(Context context, android.net.Uri uri, int maxEdge) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (java.io.InputStream input = AppStorage.openMediaInput(context, uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, maxEdge);
            try (java.io.InputStream input = AppStorage.openMediaInput(context, uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap extractFrame(Context context, android.net.Uri uri, int maxEdge) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // Asks for the sync frame nearest one second (the time is in microseconds), then falls
            // back to the retriever's default frame when that returns null.
            Bitmap raw = retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (raw == null) {
                raw = retriever.getFrameAtTime();
            }
            if (raw == null) {
                return null;
            }
            int edge = Math.max(raw.getWidth(), raw.getHeight());
            // A maxEdge of zero or less turns scaling off.
            if (edge <= maxEdge || maxEdge <= 0) {
                return raw;
            }
            // For a 1920x1080 frame with maxEdge 480, scale is 0.25 and the result is 480x270;
            // Math.max keeps each side at least one pixel.
            float scale = (float) maxEdge / edge;
            Bitmap scaled = Bitmap.createScaledBitmap(raw,
                    Math.max(1, Math.round(raw.getWidth() * scale)),
                    Math.max(1, Math.round(raw.getHeight() * scale)), true);
            // createScaledBitmap may hand back the same bitmap, so the source is recycled only
            // when a new one was made.
            if (scaled != raw) {
                raw.recycle();
            }
            return scaled;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            try {
                // Released on every path, including failures; errors from release are ignored so
                // they cannot replace the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies a document into the cache and hands it to an external app
     * through FileProvider.
     */
    static void openDocument(Activity activity, String uri, String displayName, String mimeType) {
        // A missing URI is reported right away on the caller's thread, with no background work.
        if (uri == null || uri.isEmpty()) {
            UiKit.toast(activity, activity.getString(R.string.media_file_missing), false);
            return;
        }
        Context context = activity.getApplicationContext();
        String name = safeName(displayName, MediaLibrary.documentExtension(displayName, mimeType));
        String mime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
        // Map "text/md" to the registered markdown type.
        if ("text/md".equals(mime)) {
            mime = "text/markdown";
        }
        // An effectively final copy, since mime is reassigned above and the lambda needs a fixed
        // value.
        String resolvedMime = mime;
        EXECUTOR.execute(() -> {
            try {
                // FileProvider.getUriForFile throws when this path is not covered by the provider,
                // which lands in the catch below and shows the missing-file toast.
                File dir = new File(new File(context.getCacheDir(), "share"), "open");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cache");
                }
                // One open at a time: drop previous cached copies first.
                File[] previous = dir.listFiles();
                if (previous != null) {
                    for (File old : previous) {
                        if (!old.delete()) {
                            // Files that cannot be deleted now are queued for deletion when the
                            // process exits.
                            old.deleteOnExit();
                        }
                    }
                }
                File out = new File(dir, name);
                try (java.io.InputStream input = AppStorage.openMediaInput(context, android.net.Uri.parse(uri));
                        java.io.OutputStream output = new java.io.FileOutputStream(out, false)) {
                    byte[] buffer = new byte[16384];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                }
                Uri shareUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", out);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(shareUri, resolvedMime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MAIN.post(() -> {
                    // The activity may have closed during the copy; nothing is shown then.
                    if (activity.isFinishing()) {
                        return;
                    }
                    try {
                        activity.startActivity(Intent.createChooser(intent,
                                activity.getString(R.string.media_file_open_with)));
                    } catch (ActivityNotFoundException e) {
                        UiKit.toast(activity, activity.getString(R.string.media_file_no_app), false);
                    }
                });
            } catch (Exception e) {
                // Any failure in creating the folder, copying or building the URI ends in the same
                // missing-file toast.
                MAIN.post(() -> UiKit.toast(activity, activity.getString(R.string.media_file_missing), false));
            }
        });
    }

    /**
     * Replaces path separators, reserved characters and control characters with underscores, so
     * "a/b:c.pdf" becomes "a_b_c.pdf". A blank or dot-led name becomes "document." plus the
     * extension. Names over 80 characters keep their last 80, which keeps the extension.
     */
    private static String safeName(String name, String extension) {
        String base = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.isEmpty() || base.startsWith(".")) {
            base = "document." + extension;
        }
        return base.length() > 80 ? base.substring(base.length() - 80) : base;
    }
}
