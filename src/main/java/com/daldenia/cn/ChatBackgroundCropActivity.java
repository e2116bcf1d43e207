/*
 * Lets the user pan and pinch a picked image inside a full-screen view, then saves exactly the
 * visible region as a chat background. onCreate builds the views and touch handling, then load
 * decodes the intent's data Uri on one background thread and hands the bitmap to the UI thread.
 * There, fitCover sizes the bitmap once the view has been laid out. Every gesture edits the shared
 * matrix and then passes through clamp, which keeps the image covering the view. save copies that
 * matrix, renders it off the UI thread at a capped size and stores it either globally or for the
 * character id in the intent extras.
 */
package com.daldenia.cn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatBackgroundCropActivity extends AppCompatActivity {
    public static final String EXTRA_CHARACTER_ID = "character_id";
    /**
     * Longest edge, in pixels, of the saved image; views larger than this are scaled down in save.
     */
    private static final int OUTPUT_MAX_EDGE = 2048;

    /**
     * One thread runs both decode and save, so a save queued after a load runs only after the load
     * finishes.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps source bitmap pixels to view pixels; it is the only transform state, written by
     * gestures and fitCover and read by clamp and save.
     */
    private final Matrix matrix = new Matrix();
    private ImageView image;
    /**
     * Null until decoding finishes; clamp and save return early while it is null.
     */
    private Bitmap source;
    /**
     * Position of the tracked finger at the previous touch event, used to turn each ACTION_MOVE
     * into a translation delta.
     */
    private float lastX;
    private float lastY;
    /**
     * Set while a save is in flight so repeated confirm taps start only one; cleared only on
     * failure, since success finishes the activity.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars, so the hint and the bar add the status and
        // navigation bar insets to their own margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        image = new ImageView(this);
        // MATRIX scale type makes the view draw the bitmap through setImageMatrix, which every
        // transform step relies on.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView hint = new TextView(this);
        hint.setText(R.string.chat_background_crop_hint);
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(13);
        hint.setShadowLayer(6f, 0f, 1f, Color.argb(160, 0, 0, 0));
        FrameLayout.LayoutParams hintParams =
                new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hintParams.topMargin = UiKit.statusBarInset(this) + dp(16);
        root.addView(hint, hintParams);

        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(dp(20), 0, dp(20), 0);
        TextView cancel = new TextView(this);
        cancel.setText(R.string.auth_cancel);
        cancel.setOnClickListener(view -> finish());
        TextView confirm = new TextView(this);
        confirm.setText(R.string.auth_confirm);
        confirm.setOnClickListener(view -> save());
        bar.addView(UiKit.actionRow(this, cancel, confirm), new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams barParams =
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        barParams.bottomMargin = UiKit.navigationBarInset(this) + dp(24);
        root.addView(bar, barParams);
        setContentView(root);

        ScaleGestureDetector scale = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(@NonNull ScaleGestureDetector detector) {
                        // Scales about the pinch focus so the point under the fingers stays put;
                        // clamp then undoes any zoom below cover size and closes edge gaps.
                        matrix.postScale(
                                detector.getScaleFactor(),
                                detector.getScaleFactor(),
                                detector.getFocusX(),
                                detector.getFocusY());
                        clamp();
                        return true;
                    }
                });
        image.setOnTouchListener((view, event) -> {
            // The detector sees every event first; it reports isInProgress during a pinch so the
            // drag branch below skips those moves.
            scale.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // When a finger lifts, tracking switches to one that stays down: if index 0 lifts,
                // index 1 is read, otherwise index 0. In the next event the remaining finger is
                // index 0, so the next move delta starts from its real position instead of
                // jumping.
                int pointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(pointer);
                lastY = event.getY(pointer);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scale.isInProgress()) {
                // Pans by how far the first pointer moved since the previous event.
                matrix.postTranslate(event.getX(0) - lastX, event.getY(0) - lastY);
                lastX = event.getX(0);
                lastY = event.getY(0);
                clamp();
            }
            // Consuming every event keeps the following move and up events coming to this
            // listener.
            return true;
        });
        load(getIntent().getData());
    }

    /**
     * A failed decode closes the activity without setting a result.
     */
    private void load(Uri uri) {
        ioExecutor.execute(() -> {
            Bitmap bitmap = decode(uri);
            runOnUiThread(() -> {
                if (bitmap == null) {
                    finish();
                    return;
                }
                source = bitmap;
                image.setImageBitmap(bitmap);
                // Posting waits until the view has been measured, since fitCover divides the
                // view's width and height by the bitmap's.
                image.post(this::fitCover);
            });
        });
    }

    /**
     * Reads the stream twice: first only the bounds, to get a sample size from
     * BitmapSampling.forMaxEdge with a 4096 limit, then the pixels with that sample size. Any
     * exception, from opening the Uri or from decoding, gives null.
     */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(
                    bounds.outWidth,
                    bounds.outHeight,
                    4096);
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Smallest uniform scale at which the bitmap fills the view on both axes. Example: a 1080x1920
     * view and a 2000x2000 bitmap give max(0.54, 0.96) = 0.96.
     */
    private float coverScale() {
        return Math.max(
                image.getWidth() / (float) source.getWidth(),
                image.getHeight() / (float) source.getHeight());
    }

    /**
     * Resets to cover scale and centres the overflow. With the example above the scaled bitmap is
     * 1920x1920, so x is offset by (1080 - 1920) / 2 = -420 and y by 0.
     */
    private void fitCover() {
        float scale = coverScale();
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(
                (image.getWidth() - source.getWidth() * scale) / 2f,
                (image.getHeight() - source.getHeight() * scale) / 2f);
        image.setImageMatrix(matrix);
    }

    /**
     * Runs after every gesture step. Because scale is brought back to at least coverScale, the
     * mapped bitmap is at least as large as the view, so at most one edge per axis can show a gap
     * and the if/else picks it. Example: a left edge at 30 gives dx = -30; a right edge at 1000 in
     * a 1080-wide view gives dx = 80.
     */
    private void clamp() {
        if (source == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float minimum = coverScale();
        // Reading only MSCALE_X is enough because every scale applied to the matrix is uniform.
        if (values[Matrix.MSCALE_X] < minimum) {
            float factor = minimum / values[Matrix.MSCALE_X];
            matrix.postScale(factor, factor, image.getWidth() / 2f, image.getHeight() / 2f);
        }
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        matrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < image.getWidth()) {
            dx = image.getWidth() - bounds.right;
        }
        if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < image.getHeight()) {
            dy = image.getHeight() - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
        image.setImageMatrix(matrix);
    }

    /**
     * The output is what the view shows: a bitmap the size of the view, drawn through a copy of
     * the matrix taken on the UI thread so later gestures cannot change it. Example: a 1440x3200
     * view gives outputScale 2048/3200 = 0.64 and a 922x2048 image; views whose longest edge is at
     * most 2048 keep scale 1.
     */
    private void save() {
        if (source == null || saving) {
            return;
        }
        saving = true;
        int width = image.getWidth();
        int height = image.getHeight();
        Matrix transform = new Matrix(matrix);
        float outputScale = Math.min(1f, OUTPUT_MAX_EDGE / (float) Math.max(width, height));
        transform.postScale(outputScale, outputScale);
        ioExecutor.execute(() -> {
            try {
                Bitmap result = Bitmap.createBitmap(
                        Math.round(width * outputScale),
                        Math.round(height * outputScale),
                        Bitmap.Config.ARGB_8888);
                // Filtering smooths the bitmap where the transform scales it.
                new Canvas(result).drawBitmap(source, transform, new Paint(Paint.FILTER_BITMAP_FLAG));
                String characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);
                // Without a character id the image becomes the global custom background and is
                // selected globally; with one it is stored and selected for that character only.
                if (characterId == null) ChatBackgrounds.saveCustom(this, result);
                else AppStorage.saveCharacterChatBackground(this, characterId, result);
                // The rendered copy is recycled once it has been written.
                result.recycle();
                if (characterId == null) ChatBackgrounds.select(this, ChatBackgrounds.CUSTOM);
                else ChatStore.setChatBackground(this, characterId, ChatBackgrounds.CUSTOM);
                runOnUiThread(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    saving = false;
                    UiKit.toast(this, getString(R.string.chat_background_save_failed), false);
                });
            }
        });
    }

    /**
     * Converts dp to whole pixels with the display density, e.g. 16 dp at density 3 is 48 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but does not stop a decode or save already running or
        // queued.
        ioExecutor.shutdown();
        super.onDestroy();
    }
}
