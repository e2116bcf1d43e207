package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全屏看图：本地 Uri 或网络地址；双指缩放、拖动，双击放大/复原，单击关闭。
 */
public final class ImageViewerActivity extends AppCompatActivity {

    static final String EXTRA_URI = "uri";
    static final String EXTRA_URL = "url";
    static final String EXTRA_AI_GENERATED = "ai_generated";

    /** 解码时长边上限，够放大看细节又不至于撑爆内存。 */
    private static final int MAX_EDGE = 2048;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ZoomImageView image;
    private TextView state;

    /** 查看本机图片（content:// 或 file://）。 */
    static void open(Activity activity, String uri) {
        if (activity == null || uri == null || uri.isEmpty()) return;
        activity.startActivity(new Intent(activity, ImageViewerActivity.class).putExtra(EXTRA_URI, uri));
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** 查看网络图片；{@code aiGenerated} 时角落标明是 AI 生成。 */
    static void openRemote(Activity activity, String url, boolean aiGenerated) {
        if (activity == null || url == null || url.isEmpty()) return;
        activity.startActivity(new Intent(activity, ImageViewerActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_AI_GENERATED, aiGenerated));
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri = getIntent().getStringExtra(EXTRA_URI);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if ((uri == null || uri.isEmpty()) && (url == null || url.isEmpty())) {
            finish();
            return;
        }
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        UiKit.setSystemBarIcons(this, false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        image = new ZoomImageView(this);
        image.setOnTap(this::finish);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));

        state = new TextView(this);
        state.setTextColor(0xB3FFFFFF);
        state.setTextSize(14f);
        state.setText(R.string.v146_viewer_loading);
        root.addView(state, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        if (getIntent().getBooleanExtra(EXTRA_AI_GENERATED, false)) {
            TextView badge = new TextView(this);
            badge.setText(R.string.image_viewer_ai_badge);
            badge.setTextSize(12f);
            badge.setTextColor(Color.WHITE);
            int h = UiKit.dp(this, 10);
            int v = UiKit.dp(this, 4);
            badge.setPadding(h, v, h, v);
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(UiKit.dp(this, 12));
            pill.setColor(0x66000000);
            badge.setBackground(pill);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2,
                    Gravity.BOTTOM | Gravity.END);
            badgeParams.setMargins(0, 0, UiKit.dp(this, 16),
                    UiKit.dp(this, 24) + UiKit.navigationBarInset(this));
            root.addView(badge, badgeParams);
        }
        setContentView(root);

        Context app = getApplicationContext();
        io.execute(() -> {
            Bitmap bitmap = uri != null && !uri.isEmpty()
                    ? decodeLocal(app, Uri.parse(uri))
                    : RemoteImage.loadBlocking(app, url, null, MAX_EDGE);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (bitmap == null) {
                    state.setText(R.string.image_viewer_load_failed);
                    return;
                }
                state.setVisibility(View.GONE);
                image.setImageBitmap(bitmap);
            });
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private static Bitmap decodeLocal(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = AppStorage.openMediaInput(context, uri)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, MAX_EDGE);
            Bitmap bitmap;
            try (InputStream input = AppStorage.openMediaInput(context, uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return null;
            int orientation;
            try (InputStream input = AppStorage.openMediaInput(context, uri)) {
                orientation = ImageNormalize.orientation(input);
            }
            return ImageNormalize.upright(bitmap, orientation);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** 适配屏幕居中显示，可缩放到 4 倍；缩放后可拖动，边缘不留黑。 */
    private static final class ZoomImageView extends ImageView {
        private static final float MAX_ZOOM = 4f;
        private final Matrix matrix = new Matrix();
        private final RectF bounds = new RectF();
        private final ScaleGestureDetector scaler;
        private final GestureDetector gestures;
        private float fitScale = 1f;
        private Runnable onTap;

        ZoomImageView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (onTap != null) onTap.run();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    float current = currentScale();
                    if (current > fitScale * 1.05f) {
                        fit();
                    } else {
                        zoomBy(2.5f, e.getX(), e.getY());
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    matrix.postTranslate(-dx, -dy);
                    settle();
                    return true;
                }
            });
        }

        void setOnTap(Runnable onTap) {
            this.onTap = onTap;
        }

        @Override
        public void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            fit();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            fit();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaler.onTouchEvent(event);
            gestures.onTouchEvent(event);
            return true;
        }

        private void fit() {
            if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
            float dw = getDrawable().getIntrinsicWidth();
            float dh = getDrawable().getIntrinsicHeight();
            if (dw <= 0 || dh <= 0) return;
            fitScale = Math.min(getWidth() / dw, getHeight() / dh);
            matrix.reset();
            matrix.postScale(fitScale, fitScale);
            matrix.postTranslate((getWidth() - dw * fitScale) / 2f, (getHeight() - dh * fitScale) / 2f);
            setImageMatrix(matrix);
        }

        private float currentScale() {
            float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        private void zoomBy(float factor, float focusX, float focusY) {
            if (getDrawable() == null) return;
            float current = currentScale();
            float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, current * factor));
            float applied = target / current;
            matrix.postScale(applied, applied, focusX, focusY);
            settle();
        }

        /** 图比屏幕小的方向居中，比屏幕大的方向不让边缘离开屏幕。 */
        private void settle() {
            if (getDrawable() == null) return;
            bounds.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            matrix.mapRect(bounds);
            float dx = 0f;
            float dy = 0f;
            if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2f - bounds.left;
            else if (bounds.left > 0) dx = -bounds.left;
            else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
            if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2f - bounds.top;
            else if (bounds.top > 0) dy = -bounds.top;
            else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }
    }
}
