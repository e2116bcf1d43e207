/*
 * Shows the decoded photo under a fixed 16:9 frame that the user pans and pinch-zooms, then
 * returns where the frame lies as left, top, right, bottom fractions of the decoded bitmap. The
 * photo URI comes in as the intent data. It is decoded on a single background thread and installed
 * on the UI thread, and then placeFrame sizes the frame and seeds the matrix from the default
 * crop. Every gesture edits the shared matrix and then calls clamp, which keeps the frame over the
 * bitmap. On confirm, the matrix is inverted to turn the frame edges back into bitmap fractions.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Full-screen cover crop. The selected 16:9 rectangle is shown over the whole
 * source photograph, which can be panned and pinch-zoomed beneath it.
 */
public final class MomentsCoverCropActivity extends AppCompatActivity {

    /**
     * Result extra holding a float[4] of left, top, right, bottom fractions, sent back with the
     * same URI as the result data.
     */
    public static final String EXTRA_CROP = "moments_cover_crop";
    /**
     * Size bound passed to MomentsCover.decodeOriented; the returned crop fractions refer to the
     * bitmap it produces, not to the original file.
     */
    private static final int DECODE_EDGE = 2048;

    /**
     * One thread, so decodes run one after another; shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Maps bitmap pixels to view pixels; only uniform scales and translations are ever applied, so
     * MSCALE_X stands for the scale on both axes.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Frame in view coordinates; it stays empty until placeFrame runs, and that empty state makes
     * clamp and finishWithCrop do nothing.
     */
    private final RectF frame = new RectF();
    private ImageView image;
    private FrameOverlay overlay;
    private Bitmap source;
    /**
     * Position of the tracked pointer at the previous event, used to turn moves into pan deltas.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The layout draws under the system bars, so the hint and the controls add the bar insets
        // to their own margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        // -1 is MATCH_PARENT; the overlay added next sits above the image in the same bounds.
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        overlay = new FrameOverlay();
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        TextView hint = new TextView(this);
        hint.setText(R.string.moments_cover_crop_hint);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(13);
        hint.setGravity(Gravity.CENTER);
        hint.setShadowLayer(6f, 0f, 1f, 0xA0000000);
        // -2 is WRAP_CONTENT; the hint is pinned top-centre below the status bar.
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        hp.topMargin = UiKit.statusBarInset(this) + dp(16);
        hp.leftMargin = dp(24);
        hp.rightMargin = dp(24);
        root.addView(hint, hp);

        LinearLayout controls = new LinearLayout(this);
        controls.setPadding(dp(20), 0, dp(20), 0);
        TextView cancel = new TextView(this);
        cancel.setText(R.string.auth_cancel);
        cancel.setOnClickListener(v -> finish());
        TextView use = new TextView(this);
        use.setText(R.string.auth_confirm);
        use.setOnClickListener(v -> finishWithCrop());
        controls.addView(UiKit.actionRow(this, cancel, use), new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        cp.bottomMargin = UiKit.navigationBarInset(this) + dp(24);
        root.addView(controls, cp);
        setContentView(root);

        // A pinch scales around the fingers' focal point and is then clamped back into the allowed
        // range and position.
        ScaleGestureDetector gesture = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                clamp();
                return true;
            }
        });
        image.setOnTouchListener((v, event) -> {
            // Touches are consumed but ignored until a bitmap has loaded.
            if (source == null) return true;
            gesture.onTouchEvent(event);
            int action = event.getActionMasked();
            // Re-anchors the pan on the first touch and whenever a pointer lifts, so the next move
            // causes no jump. If pointer 0 is the one lifting, index 1 is the finger that stays
            // down.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
            } else if (action == MotionEvent.ACTION_MOVE && !gesture.isInProgress()) {
                matrix.postTranslate(event.getX(0) - lastX, event.getY(0) - lastY);
                lastX = event.getX(0);
                lastY = event.getY(0);
                clamp();
            }
            return true;
        });

        load(getIntent().getData());
    }

    private void load(Uri uri) {
        io.execute(() -> {
            // A null URI is handled like a failed decode: a toast is shown and the activity
            // closes.
            Bitmap bitmap = uri == null ? null : MomentsCover.decodeOriented(this, uri, DECODE_EDGE);
            runOnUiThread(() -> {
                // The activity may have been closed while the decode was running.
                if (isFinishing() || isDestroyed()) return;
                if (bitmap == null) {
                    UiKit.toast(this, getString(R.string.moments_cover_failed), false);
                    finish();
                    return;
                }
                source = bitmap;
                image.setImageBitmap(bitmap);
                // Posted so the image view has its laid-out size before the frame is computed from
                // it.
                image.post(this::placeFrame);
            });
        });
    }

    /**
     * The frame spans the view width less 20dp on each side and is centred vertically. For
     * example, a 1080px-wide view at density 3 gives a pad of 60, a width of 960 and a height of
     * 540. The matrix is then set so that the default crop fills the frame exactly.
     */
    private void placeFrame() {
        float pad = dp(20);
        float width = image.getWidth() - pad * 2f;
        float height = width / MomentsCoverGeometry.RATIO;
        float top = (image.getHeight() - height) / 2f;
        frame.set(pad, top, pad + width, top + height);
        overlay.setFrame(frame);
        float[] current = MomentsCoverGeometry.defaultCrop(
                source.getWidth(), source.getHeight(), MomentsCoverGeometry.RATIO);
        // The scale maps the crop width onto the frame width. For a 4000x3000 source, the crop
        // spans the full width (fraction 1), so the scale is 960/4000 = 0.24.
        float scale = frame.width() / ((current[2] - current[0]) * source.getWidth());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(frame.left - current[0] * source.getWidth() * scale,
                frame.top - current[1] * source.getHeight() * scale);
        clamp();
    }

    /**
     * Smallest uniform scale at which the bitmap covers the frame on both axes.
     */
    private float minScale() {
        return Math.max(frame.width() / source.getWidth(), frame.height() / source.getHeight());
    }

    /**
     * First limits the scale to between min and 4×min, rescaling around the frame centre. Then it
     * shifts the image so that no bitmap edge lies inside the frame, and pushes the matrix to the
     * view. Since the scale is at least min, the bitmap is at least as big as the frame on each
     * axis, so only one side per axis can intrude, which is why if/else is enough.
     */
    private void clamp() {
        if (source == null || frame.isEmpty()) return;
        float[] values = new float[9]; matrix.getValues(values);
        float min = minScale(), scale = values[Matrix.MSCALE_X];
        float target = scale < min ? min : scale > min * 4f ? min * 4f : scale;
        if (scale < min || scale > min * 4f) {
            float factor = target / scale;
            matrix.postScale(factor, factor, frame.centerX(), frame.centerY());
        }
        // Mapping the whole bitmap rectangle gives its current on-screen bounds.
        RectF bounds = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        matrix.mapRect(bounds);
        float dx = 0f, dy = 0f;
        if (bounds.left > frame.left) dx = frame.left - bounds.left;
        else if (bounds.right < frame.right) dx = frame.right - bounds.right;
        if (bounds.top > frame.top) dy = frame.top - bounds.top;
        else if (bounds.bottom < frame.bottom) dy = frame.bottom - bounds.bottom;
        matrix.postTranslate(dx, dy);
        image.setImageMatrix(matrix);
    }

    /**
     * Inverts x = tx + scale·px into px = (x − tx) / scale, then divides by the bitmap size to get
     * a fraction. Clamping to [0, 1] absorbs float rounding at the edges. If the resulting crop
     * fails validCrop, the default crop is returned instead.
     */
    private void finishWithCrop() {
        if (source == null || frame.isEmpty()) return;
        float[] values = new float[9]; matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X], tx = values[Matrix.MTRANS_X], ty = values[Matrix.MTRANS_Y];
        float left = MomentsCoverGeometry.clamp((frame.left - tx) / scale / source.getWidth(), 0f, 1f);
        float top = MomentsCoverGeometry.clamp((frame.top - ty) / scale / source.getHeight(), 0f, 1f);
        float right = MomentsCoverGeometry.clamp((frame.right - tx) / scale / source.getWidth(), 0f, 1f);
        float bottom = MomentsCoverGeometry.clamp((frame.bottom - ty) / scale / source.getHeight(), 0f, 1f);
        float[] crop = MomentsCoverGeometry.validCrop(new float[]{left, top, right, bottom})
                ? new float[]{left, top, right, bottom}
                : MomentsCoverGeometry.defaultCrop(source.getWidth(), source.getHeight(), MomentsCoverGeometry.RATIO);
        Intent result = new Intent().putExtra(EXTRA_CROP, crop);
        // The source URI is echoed back so the caller can pair the crop with its photo.
        result.setData(getIntent().getData());
        setResult(RESULT_OK, result); finish();
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * shutdown does not stop a decode that is already running, which is why the load callback
     * checks isFinishing and isDestroyed.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    /**
     * Dims everything outside the frame and draws a rule-of-thirds grid and a border. It is not
     * clickable, so touches fall through to the image view beneath it.
     */
    private final class FrameOverlay extends View {
        private final RectF box = new RectF();
        private final Paint dim = new Paint(), border = new Paint(Paint.ANTI_ALIAS_FLAG), grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        FrameOverlay() { super(MomentsCoverCropActivity.this);
            dim.setColor(0x99000000);
            border.setStyle(Paint.Style.STROKE); border.setStrokeWidth(dp(1.5f)); border.setColor(Color.WHITE);
            grid.setStyle(Paint.Style.STROKE); grid.setStrokeWidth(dp(0.7f)); grid.setColor(0x55ffffff);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        void setFrame(RectF rect) { box.set(rect); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            if (box.isEmpty()) return;
            // Four rectangles around the box dim the outside without drawing over the box itself.
            canvas.drawRect(0, 0, getWidth(), box.top, dim); canvas.drawRect(0, box.bottom, getWidth(), getHeight(), dim);
            canvas.drawRect(0, box.top, box.left, box.bottom, dim); canvas.drawRect(box.right, box.top, getWidth(), box.bottom, dim);
            // i = 1 and i = 2 place two vertical and two horizontal lines at the thirds.
            for (int i = 1; i <= 2; i++) {
                float x = box.left + box.width() * i / 3f, y = box.top + box.height() * i / 3f;
                canvas.drawLine(x, box.top, x, box.bottom, grid); canvas.drawLine(box.left, y, box.right, y, grid);
            }
            canvas.drawRect(box, border);
        }
    }
}
