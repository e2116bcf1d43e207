/*
 * Keeps one downscaled image per model on disk and in a memory cache, named by model id plus a
 * digest of its address, so a changed address simply misses. readCached looks in memory and then
 * decodes the file without any network access. On a miss, cache downloads the image, deletes the
 * model's older files, writes a PNG through a temporary file and keeps the bitmap in memory.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 模型配图的本地缓存：每个模型一张，落在 files/model_images/，文件名带地址摘要，
 * 地址一变就当作没有缓存。
 */
final class ModelImageStore {

    private static final int MAX_EDGE = 256;
    /**
     * The memory budget is 4 << 20 bytes, 4 MiB, counted by each bitmap's byte count.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(4 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ModelImageStore() {
    }

    /** 已缓存的配图；内存或磁盘没有（或地址已变）时返回 null。不联网。 */
    static Bitmap readCached(Context context, long modelId, String url) {
        if (context == null || modelId <= 0 || url == null || url.isEmpty()) return null;
        File file = file(context, modelId, url);
        if (file == null) return null;
        String key = file.getName();
        Bitmap cached = MEMORY.get(key);
        // A bitmap recycled elsewhere is treated as missing and decoded again from the file.
        if (cached != null && !cached.isRecycled()) return cached;
        Bitmap bitmap = PlazaImageLoader.decode(file, MAX_EDGE);
        if (bitmap != null) MEMORY.put(key, bitmap);
        return bitmap;
    }

    /** 阻塞：下载并存下配图，返回解码结果；失败返回 null。须在后台线程调用。 */
    static Bitmap cache(Context context, long modelId, String url) {
        Bitmap known = readCached(context, modelId, url);
        if (known != null) return known;
        File target = file(context, modelId, url);
        if (target == null) return null;
        File downloaded = RemoteImage.fetch(context.getApplicationContext(), url);
        Bitmap bitmap = PlazaImageLoader.decode(downloaded, MAX_EDGE);
        if (bitmap == null) return null;
        File directory = target.getParentFile();
        if (directory != null && (directory.isDirectory() || directory.mkdirs())) {
            // Images stored for this model under an older address are removed first.
            File[] old = directory.listFiles((dir, name) -> name.startsWith(modelId + "_"));
            if (old != null) for (File stale : old) stale.delete();
            // Writing to a temporary file and then renaming means a reader never decodes a
            // half-written PNG; a failed write or rename leaves no file behind.
            File temporary = new File(directory, target.getName() + ".tmp");
            try (OutputStream output = new FileOutputStream(temporary)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } catch (Exception ignored) {
                temporary.delete();
            }
            if (temporary.isFile() && !temporary.renameTo(target)) temporary.delete();
        }
        // The bitmap is returned and kept in memory even when the disk write failed.
        MEMORY.put(target.getName(), bitmap);
        return bitmap;
    }

    private static File file(Context context, long modelId, String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder().append(modelId).append('_');
            // Only the first 8 digest bytes are used, giving 16 hex characters, so model 12 maps
            // to 12_ followed by 16 hex digits and .png.
            for (int i = 0; i < 8; i++) name.append(String.format("%02x", hash[i]));
            return new File(new File(context.getApplicationContext().getFilesDir(), "model_images"),
                    name.append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }
}
