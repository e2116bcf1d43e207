/*
 * Puts a patterned placeholder on the call screen at once, then decodes a background image on a
 * single worker thread and posts the result back to the UI thread. A character image comes first;
 * a custom image file is tried only when there is no character image and no selected preset. When
 * no bitmap results, the selected preset or else the first default is drawn instead. close stops
 * the worker and makes any pending UI post recycle its bitmap instead of showing it.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the call screen background off the UI thread.
 */
final class CallBackground implements AutoCloseable {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private volatile boolean closed;

    /**
     * A null characterId skips the character image entirely.
     */
    void load(Activity activity, ImageView target, String characterId) {
        target.setImageDrawable(new ChatPatternDrawable(activity));
        io.execute(() -> {
            Bitmap characterImage = characterId == null ? null :
                    decode(CharacterBackgrounds.file(activity, characterId));
            ChatBackgrounds.Default preset = ChatBackgrounds.findDefault(ChatBackgrounds.selected(activity));
            Bitmap image = characterImage == null && preset == null
                    ? decode(ChatBackgrounds.customFile(activity)) : characterImage;
            ChatBackgrounds.Default fallbackPreset = preset == null
                    ? ChatBackgrounds.DEFAULTS.get(0) : preset;
            // The check runs on the UI thread, so a bitmap decoded after close or after the
            // activity finishes is recycled rather than attached.
            activity.runOnUiThread(() -> {
                if (closed || activity.isFinishing() || activity.isDestroyed()) {
                    if (image != null) image.recycle();
                    return;
                }
                // Bitmaps are center-cropped, while preset drawables are stretched to fill the
                // view.
                ImageView.ScaleType scale = image == null
                        ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP;
                target.setScaleType(scale);
                if (image != null) {
                    target.setImageBitmap(image);
                } else {
                    target.setImageDrawable(fallbackPreset.create(activity, 1f));
                }
            });
        });
    }

    /**
     * Two passes: the first reads only the image size, and a missing file or unreadable size
     * returns null. The second decodes using the sample size that BitmapSampling.forMaxEdge
     * chooses for those bounds and 1600. Runtime exceptions also yield null.
     */
    private static Bitmap decode(File file) {
        if (!file.isFile()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, 1600);
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * shutdownNow discards queued loads; the closed flag covers a load whose UI post was already
     * scheduled.
     */
    @Override public void close() {
        closed = true;
        io.shutdownNow();
    }
}
