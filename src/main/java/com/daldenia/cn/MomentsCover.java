/*
 * Turns an image Uri into WebP bytes for a cover. It decodes the image with an edge limit of twice
 * MAX_EDGE, rotates it upright from its EXIF orientation, and scales it so its longest edge is at
 * most 1080 px. It then compresses at falling quality until the output fits MAX_BYTES.
 * decodeOriented exposes the decode-and-rotate steps on their own, and each step recycles the
 * bitmap it replaces.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 空间封面图的落盘准备 (Android 侧).
 *
 * 管线: GroupRoomViews.decode 限采样解码 -> EXIF 转正 -> 最长边 1080 缩放 ->
 * WebP 压缩, 从 85 起逐档降质直到字节数 <= MAX_BYTES.
 */
final class MomentsCover {
    /** 封面最长边 (px). */
    static final int MAX_EDGE = 1080;
    /** 压缩后字节上限. */
    static final int MAX_BYTES = 1024000;

    private MomentsCover() {}

    /**
     * 返回 WebP 字节; 解码失败或始终无法压到预算内返回 null.
     */
    static byte[] prepare(Context ctx, Uri uri) {
        // The edge limit passed is 2160, so the decoded image can still be larger than 1080 and is
        // scaled below.
        Bitmap decoded = decodeOriented(ctx, uri, MAX_EDGE * 2);
        if (decoded == null) return null;
        Bitmap cover = decoded;
        int w = decoded.getWidth(), h = decoded.getHeight();
        int longEdge = Math.max(w, h);
        if (longEdge > MAX_EDGE) {
            // Example: 4000x3000 gives a ratio of 0.27 and a 1080x810 result; Math.max(1) keeps a
            // sliver such as 5000x2 at height 1 instead of 0.
            float ratio = (float) MAX_EDGE / longEdge;
            Bitmap out = Bitmap.createScaledBitmap(
                    decoded, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
            // createScaledBitmap may hand back the same instance, so only a distinct source is
            // recycled, never the bitmap still in use.
            if (out != decoded) decoded.recycle();
            cover = out;
        }
        try {
            Bitmap.CompressFormat fmt = Build.VERSION.SDK_INT >= 30
                    ? Bitmap.CompressFormat.WEBP_LOSSY
                    : webpLegacy();
            // Tries qualities 85, 75, 65, 55 and 45 in turn, each into a fresh stream; if even 45
            // is too large the method returns null.
            for (int q = 85; q >= 45; q -= 10) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                cover.compress(fmt, q, bos);
                if (bos.size() <= MAX_BYTES) return bos.toByteArray();
            }
            return null;
        } finally {
            // Runs on every exit; the bytes were already copied out by toByteArray, so freeing the
            // bitmap here is harmless to the result.
            cover.recycle();
        }
    }

    /**
     * 限采样解码 + EXIF 转正, 与 prepare 共用同一条解码链.
     */
    static Bitmap decodeOriented(Context ctx, Uri uri, int maxDecodeEdge) {
        // Returns null when decoding fails; rotation reopens the Uri separately to read EXIF.
        Bitmap decoded = GroupRoomViews.decode(ctx, uri, maxDecodeEdge);
        if (decoded == null) return null;
        return rotateByExif(ctx, uri, decoded);
    }

    @SuppressWarnings("deprecation") // WEBP_LOSSY 需要 API 30, 旧机用已废弃的 WEBP 顶上
    private static Bitmap.CompressFormat webpLegacy() {
        return Bitmap.CompressFormat.WEBP;
    }

    /**
     * 按 EXIF 方向角转正; 读不到方向时原样返回.
     */
    private static Bitmap rotateByExif(Context ctx, Uri uri, Bitmap b) {
        // Degrees stays 0 when the stream is null, the tag is missing, reading throws, or the
        // orientation is a mirrored one, so those images come back unrotated.
        int degrees = 0;
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            if (is != null) {
                int o = new ExifInterface(is)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                if (o == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
                else if (o == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
                else if (o == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
            }
        } catch (Exception ignored) {
        }
        if (degrees == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // A 90 or 270 turn swaps the sides, so 1080x810 becomes 810x1080.
        Bitmap out = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (out != b) b.recycle();
        return out;
    }
}
