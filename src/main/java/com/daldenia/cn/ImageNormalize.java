package com.daldenia.cn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.InputStream;

/** Turns decoded photos upright by their EXIF orientation and flattens transparency for JPEG. */
final class ImageNormalize {

    private ImageNormalize() {}

    /** The EXIF orientation tag; ORIENTATION_NORMAL when the stream is null or has none. */
    static int orientation(InputStream input) {
        if (input == null) return ExifInterface.ORIENTATION_NORMAL;
        try {
            int value = new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // 0 (undefined) and out-of-range values count as upright.
            return value >= ExifInterface.ORIENTATION_NORMAL && value <= ExifInterface.ORIENTATION_ROTATE_270
                    ? value : ExifInterface.ORIENTATION_NORMAL;
        } catch (Exception | OutOfMemoryError ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Applies all eight EXIF orientations, mirrored ones included. A new bitmap replaces the
     * source, which is then recycled; an upright source comes back as it is.
     */
    static Bitmap upright(Bitmap bitmap, int orientation) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90f);
                break;
            default:
                return bitmap;
        }
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same instance; only a distinct copy frees the source.
        if (turned != bitmap) bitmap.recycle();
        return turned;
    }

    /** Draws a bitmap with transparency onto white; opaque bitmaps come back unchanged. */
    static Bitmap opaque(Bitmap bitmap) {
        if (bitmap == null || !bitmap.hasAlpha()) return bitmap;
        Bitmap flat = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG));
        flat.setHasAlpha(false);
        bitmap.recycle();
        return flat;
    }
}
