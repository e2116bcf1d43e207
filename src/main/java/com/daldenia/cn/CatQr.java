package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 名片二维码：圆点数据模块用 core 色，三个定位角外圈用 ring 色、内芯用 core 色，
 * 中间留白放一枚着色的 logo。纠错级别 H，遮住中心后仍可识别。
 */
final class CatQr {
    /** Share of the code's width cleared for the logo plate. */
    private static final float LOGO_PLATE = 0.24f;
    /** Share of the code's width the logo itself takes. */
    private static final float LOGO_SIZE = 0.17f;

    private CatQr() {}

    /** A sizePx × sizePx QR bitmap on white, or null when the content cannot be encoded. */
    static Bitmap render(Context context, String content, int sizePx, @ColorInt int ring,
                         @ColorInt int core, @DrawableRes int logo, @ColorInt int logoColor) {
        if (content == null || content.isEmpty() || sizePx <= 0) return null;
        BitMatrix matrix;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 0);
            // Size 0 asks for one pixel per module, so the matrix is exactly the module grid.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (Exception e) {
            return null;
        }
        int modules = matrix.getWidth();
        if (modules <= 0) return null;
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cell = sizePx / (float) modules;

        // Modules under the logo plate are left white; level H recovers them.
        float plate = sizePx * LOGO_PLATE;
        float plateStart = (sizePx - plate) / 2f;
        float plateEnd = plateStart + plate;
        RectF dot = new RectF();
        paint.setColor(core);
        float inset = cell * 0.06f;
        float corner = cell * 0.38f;
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (!matrix.get(x, y) || inFinder(x, y, modules)) continue;
                float left = x * cell;
                float top = y * cell;
                if (left + cell > plateStart && left < plateEnd && top + cell > plateStart && top < plateEnd) continue;
                dot.set(left + inset, top + inset, left + cell - inset, top + cell - inset);
                canvas.drawRoundRect(dot, corner, corner, paint);
            }
        }

        drawFinder(canvas, paint, 0, 0, cell, ring, core);
        drawFinder(canvas, paint, modules - 7, 0, cell, ring, core);
        drawFinder(canvas, paint, 0, modules - 7, cell, ring, core);

        Drawable art = null;
        if (logo != 0) {
            try {
                Drawable source = ContextCompat.getDrawable(context, logo);
                art = source == null ? null : source.mutate();
            } catch (RuntimeException ignored) {
            }
        }
        if (art != null) {
            paint.setColor(Color.WHITE);
            float radius = plate * 0.26f;
            canvas.drawRoundRect(new RectF(plateStart, plateStart, plateEnd, plateEnd), radius, radius, paint);
            art.setTint(logoColor);
            int size = Math.round(sizePx * LOGO_SIZE);
            int start = (sizePx - size) / 2;
            art.setBounds(start, start, start + size, start + size);
            art.draw(canvas);
        }
        return bitmap;
    }

    private static boolean inFinder(int x, int y, int modules) {
        boolean left = x < 7;
        boolean top = y < 7;
        boolean right = x >= modules - 7;
        boolean bottom = y >= modules - 7;
        return left && top || right && top || left && bottom;
    }

    // One 7×7 finder: a rounded ring one module thick, then the 3×3 core.
    private static void drawFinder(Canvas canvas, Paint paint, int column, int row, float cell,
                                   int ring, int core) {
        float left = column * cell;
        float top = row * cell;
        float outer = 7 * cell;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(cell);
        paint.setColor(ring);
        float half = cell / 2f;
        RectF box = new RectF(left + half, top + half, left + outer - half, top + outer - half);
        canvas.drawRoundRect(box, cell * 1.8f, cell * 1.8f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(core);
        box.set(left + 2 * cell, top + 2 * cell, left + 5 * cell, top + 5 * cell);
        canvas.drawRoundRect(box, cell * 0.9f, cell * 0.9f, paint);
    }
}
