package com.daldenia.cn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 圆滚滚小猫的画法，供 ResetCatView 逐帧调用。坐标是绘图单位：坐姿约 48×52，跑姿约 62×54，
 * 地面在 y≈52。每块都是面色填充加统一粗细的描边；描边粗细由 {@link #lockStroke} 按缩放锁定。
 */
final class BubbleCatPainter {

    /**
     * Running legs, one row each: {hip x, hip y, phase in half cycles, front leg 1 / hind leg 0,
     * layer 0 behind the body / 1 in front}. Diagonal pairs share a phase, as in a trot.
     */
    static final float[][] RUN_LEGS = {
            {9.5f, 44f, 1f, 0f, 0f},
            {28.5f, 44f, 0f, 1f, 0f},
            {12.5f, 45f, 0f, 0f, 1f},
            {31.5f, 45f, 1f, 1f, 1f},
    };

    private static final float LIMB_WIDTH = 4.6f;
    private static final float TAIL_WIDTH = 4.2f;
    private static final float LEG_LENGTH = 6.2f;

    private final int outline;
    private final int face;
    private final int blush;
    private final int accent;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint solid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path extra = new Path();
    private final RectF oval = new RectF();
    private float stroke = 1.2f;

    BubbleCatPainter(int outline, int face, int blush, int accent) {
        this.outline = outline;
        this.face = face;
        this.blush = blush;
        this.accent = accent;
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(face);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(outline);
        solid.setStyle(Paint.Style.FILL);
    }

    /** Keeps the outline about 1.4dp on screen whatever the drawing scale. */
    void lockStroke(float scale, float density) {
        float units = scale > 0f ? 1.4f * density / scale : 1.2f;
        stroke = Math.max(0.4f, Math.min(3f, units));
        line.setStrokeWidth(stroke);
    }

    /** Flat ground shadow centred on (cx, cy). */
    void drawShadow(Canvas canvas, float cx, float cy, float rx, float ry, float alpha) {
        solid.setColor(0xFF000000);
        solid.setAlpha(clampAlpha(alpha));
        oval.set(cx - rx, cy - ry, cx + rx, cy + ry);
        canvas.drawOval(oval, solid);
    }

    /** Sitting tail curling up on the left; wag in −1..1 swings it about its base. */
    void drawSitTail(Canvas canvas, float wag) {
        canvas.save();
        canvas.rotate(10f * wag, 13f, 49f);
        path.reset();
        path.moveTo(13f, 49f);
        path.quadTo(2.5f, 50f, 4.2f, 38.5f);
        strokedLine(canvas, path, TAIL_WIDTH);
        canvas.restore();
    }

    /** Sitting body; breathe in −1..1 swells it slightly upward from the ground. */
    void drawSitBody(Canvas canvas, float breathe) {
        canvas.save();
        canvas.scale(1f + 0.012f * breathe, 1f + 0.025f * breathe, 23f, 52.8f);
        oval.set(10.5f, 33.5f, 35.5f, 52.8f);
        path.reset();
        path.addOval(oval, Path.Direction.CW);
        shape(canvas, path);
        // Belly line.
        path.reset();
        path.moveTo(19f, 46f);
        path.quadTo(23f, 48.5f, 27f, 46f);
        canvas.drawPath(path, line);
        canvas.restore();
    }

    /** Two front paws resting on the ground. */
    void drawSitFeet(Canvas canvas) {
        paw(canvas, 14f, 49.4f, 21.4f, 53f);
        paw(canvas, 24.6f, 49.4f, 32f, 53f);
    }

    /** A raised arm from the shoulder (x1, y1) to the paw (x2, y2). */
    void drawArm(Canvas canvas, float x1, float y1, float x2, float y2) {
        limb(canvas, x1, y1, x2, y2, LIMB_WIDTH);
        oval.set(x2 - 2.8f, y2 - 2.8f, x2 + 2.8f, y2 + 2.8f);
        path.reset();
        path.addOval(oval, Path.Direction.CW);
        shape(canvas, path);
    }

    /**
     * Head with ears, centred near (23, 23). dx shifts the face toward the heading, openness 0..1
     * closes the eyes, smile picks a "w" mouth over a small open one, blushAlpha 0..1 colours the
     * cheeks and (lookX, lookY) nudge the pupils.
     */
    void drawHead(Canvas canvas, float dx, float openness, boolean smile, float blushAlpha,
                  float lookX, float lookY) {
        path.reset();
        oval.set(7.5f, 9.5f, 38.5f, 36.5f);
        path.addOval(oval, Path.Direction.CW);
        ear(extra, 9f, 18f, 10.2f, 5.2f, 20f, 11f);
        path.op(extra, Path.Op.UNION);
        ear(extra, 26f, 11f, 35.8f, 5.2f, 37f, 18f);
        path.op(extra, Path.Op.UNION);
        shape(canvas, path);

        // Inner ears.
        solid.setColor(blush);
        solid.setAlpha(200);
        ear(extra, 12f, 14.5f, 12.3f, 8.6f, 17f, 11.6f);
        canvas.drawPath(extra, solid);
        ear(extra, 29f, 11.6f, 33.7f, 8.6f, 34f, 14.5f);
        canvas.drawPath(extra, solid);

        // Cheeks.
        if (blushAlpha > 0f) {
            solid.setColor(blush);
            solid.setAlpha(clampAlpha(blushAlpha));
            oval.set(10.8f + dx, 26f, 16.4f + dx, 29.2f);
            canvas.drawOval(oval, solid);
            oval.set(29.6f + dx, 26f, 35.2f + dx, 29.2f);
            canvas.drawOval(oval, solid);
        }

        eye(canvas, 17.2f + dx, 22.6f, openness, lookX, lookY);
        eye(canvas, 28.8f + dx, 22.6f, openness, lookX, lookY);

        // Nose.
        float nose = 23f + dx;
        solid.setColor(outline);
        extra.reset();
        extra.moveTo(nose - 1.3f, 26.3f);
        extra.lineTo(nose + 1.3f, 26.3f);
        extra.lineTo(nose, 27.7f);
        extra.close();
        canvas.drawPath(extra, solid);

        if (smile) {
            extra.reset();
            extra.moveTo(nose - 2.6f, 28.4f);
            extra.quadTo(nose - 1.3f, 30.4f, nose, 28.2f);
            extra.quadTo(nose + 1.3f, 30.4f, nose + 2.6f, 28.4f);
            canvas.drawPath(extra, line);
        } else {
            oval.set(nose - 1.2f, 28.6f, nose + 1.2f, 31.2f);
            canvas.drawOval(oval, solid);
        }

        // Whiskers.
        canvas.drawLine(8.6f + dx, 25.6f, 4.8f + dx, 24.8f, line);
        canvas.drawLine(8.6f + dx, 27.6f, 5f + dx, 28.2f, line);
        canvas.drawLine(37.4f + dx, 25.6f, 41.2f + dx, 24.8f, line);
        canvas.drawLine(37.4f + dx, 27.6f, 41f + dx, 28.2f, line);
    }

    /** Running tail from the rump, swung by angle degrees about its base. */
    void drawRunTail(Canvas canvas, float angle) {
        canvas.save();
        canvas.rotate(angle, 6f, 37.5f);
        path.reset();
        path.moveTo(6f, 37.5f);
        path.quadTo(-3.2f, 38f, -3.8f, 27.5f);
        strokedLine(canvas, path, TAIL_WIDTH);
        canvas.restore();
    }

    /** Running body: a long bean over the legs. */
    void drawRunBody(Canvas canvas) {
        oval.set(2.5f, 31f, 37.5f, 48.5f);
        path.reset();
        path.addOval(oval, Path.Direction.CW);
        shape(canvas, path);
    }

    /** One running leg hanging from the hip (x, y), swung by angle degrees. */
    void drawRunLeg(Canvas canvas, float x, float y, float angle) {
        canvas.save();
        canvas.rotate(angle, x, y);
        limb(canvas, x, y, x, y + LEG_LENGTH, LIMB_WIDTH);
        paw(canvas, x - 2.9f, y + LEG_LENGTH - 1.2f, x + 3.3f, y + LEG_LENGTH + 2.2f);
        canvas.restore();
    }

    /** A four-point sparkle at (x, y) that grows, turns and fades as progress runs 0..1. */
    void drawStar(Canvas canvas, float x, float y, float progress) {
        if (progress <= 0f || progress >= 1f) return;
        float size = 3.4f * (float) Math.sin(Math.PI * progress);
        if (size <= 0.05f) return;
        float waist = size * 0.3f;
        canvas.save();
        canvas.rotate(70f * progress, x, y);
        extra.reset();
        extra.moveTo(x, y - size);
        extra.lineTo(x + waist, y - waist);
        extra.lineTo(x + size, y);
        extra.lineTo(x + waist, y + waist);
        extra.lineTo(x, y + size);
        extra.lineTo(x - waist, y + waist);
        extra.lineTo(x - size, y);
        extra.lineTo(x - waist, y - waist);
        extra.close();
        solid.setColor(accent);
        solid.setAlpha(clampAlpha(Math.min(1f, (1f - progress) * 2.5f)));
        canvas.drawPath(extra, solid);
        canvas.restore();
    }

    private void eye(Canvas canvas, float cx, float cy, float openness, float lookX, float lookY) {
        float open = Math.max(0f, Math.min(1f, openness));
        if (open < 0.25f) {
            // Closed: a short lid line.
            canvas.drawLine(cx - 1.9f, cy, cx + 1.9f, cy, line);
            return;
        }
        float rx = 1.9f;
        float ry = 2.5f * open;
        float px = cx + lookX;
        float py = cy + lookY;
        solid.setColor(outline);
        oval.set(px - rx, py - ry, px + rx, py + ry);
        canvas.drawOval(oval, solid);
        // Catch-light in the face colour.
        solid.setColor(face);
        float glint = Math.min(0.7f, ry * 0.3f);
        canvas.drawCircle(px + 0.6f, py - ry * 0.4f, glint, solid);
    }

    private static void ear(Path ear, float x1, float y1, float tipX, float tipY, float x2, float y2) {
        ear.reset();
        ear.moveTo(x1, y1);
        ear.quadTo(tipX - (tipX - x1) * 0.1f, tipY + 0.6f, tipX, tipY);
        ear.quadTo(tipX + (x2 - tipX) * 0.1f, tipY + 0.6f, x2, y2);
        ear.close();
    }

    private void paw(Canvas canvas, float left, float top, float right, float bottom) {
        oval.set(left, top, right, bottom);
        path.reset();
        path.addOval(oval, Path.Direction.CW);
        shape(canvas, path);
    }

    // Face-coloured fill, then the outline.
    private void shape(Canvas canvas, Path shape) {
        canvas.drawPath(shape, fill);
        canvas.drawPath(shape, line);
    }

    // A rounded capsule from (x1, y1) to (x2, y2): a wider outline stroke under a face stroke.
    private void limb(Canvas canvas, float x1, float y1, float x2, float y2, float width) {
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        strokedLine(canvas, path, width);
    }

    private void strokedLine(Canvas canvas, Path shape, float width) {
        line.setStrokeWidth(width + stroke * 2f);
        canvas.drawPath(shape, line);
        line.setStrokeWidth(width);
        line.setColor(face);
        canvas.drawPath(shape, line);
        line.setColor(outline);
        line.setStrokeWidth(stroke);
    }

    private static int clampAlpha(float alpha) {
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
    }
}
