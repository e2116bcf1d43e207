/*
 * Shows a full-screen QR scanner, with a camera preview under a dimmed viewfinder, and opens an
 * in-app screen for the decoded text. Camera frames are decoded continuously by BarcodeView. An
 * image picked from the album is decoded with ZXing on a background thread. Both paths end in
 * route, which calls openLink and either finishes or shows a toast and resumes the camera. The
 * handled flag is shared by the camera callback, onResume and route, and lets only one camera
 * result through until route clears it.
 */
package com.daldenia.cn;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends AppCompatActivity {
    /**
     * Request codes only tell the permission result and the album result apart in their callbacks.
     */
    private static final int REQUEST_CAMERA = 31;
    private static final int REQUEST_ALBUM = 32;
    private BarcodeView barcodeView;
    private TextView hint;
    /**
     * Set when a camera result is taken; route clears it when the text is not a recognized link,
     * and onResume reads it so a taken result keeps the preview paused.
     */
    private boolean handled;
    /**
     * Holds the state last requested by the torch button; it is flipped before setTorch and never
     * read back from the camera.
     */
    private boolean torch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        barcodeView = new BarcodeView(this);
        // Limits the live decoder to QR codes, the same single format the album path passes in its
        // POSSIBLE_FORMATS hint.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        // -1 is MATCH_PARENT, so the preview and the overlay both fill the root; the overlay is
        // added after the preview so it draws on top.
        root.addView(barcodeView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(new Overlay(this), new FrameLayout.LayoutParams(-1, -1));
        TextView nav = CatViews.text(this, getString(R.string.scan_nav_title), 17, R.color.text_primary, true);
        nav.setTextColor(Color.WHITE); nav.setGravity(Gravity.CENTER_VERTICAL);
        // Top padding equals the status bar inset, and the bar height below adds 56 dp to that
        // inset, so the title sits under the status bar.
        nav.setPadding(CatViews.dp(this, 16), UiKit.statusBarInset(this), CatViews.dp(this, 16), 0);
        nav.setOnClickListener(v -> finish());
        root.addView(nav, new FrameLayout.LayoutParams(-1, UiKit.statusBarInset(this) + CatViews.dp(this, 56), Gravity.TOP));
        hint = CatViews.text(this, getString(R.string.scan_hint), 14, R.color.text_secondary, false);
        hint.setTextColor(0xFFD6DBE3); hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        // With CENTER gravity, FrameLayout adds the top margin to the centred position, so the
        // hint sits 170 dp below the middle of the screen.
        hintParams.topMargin = CatViews.dp(this, 170);
        root.addView(hint, hintParams);
        LinearLayout actions = CatViews.row(this); actions.setGravity(Gravity.CENTER);
        actions.addView(roundButton(UiText.s(R.string.scan_album), v -> pickImage()), new LinearLayout.LayoutParams(CatViews.dp(this, 72), -2));
        LinearLayout.LayoutParams torchParams = new LinearLayout.LayoutParams(CatViews.dp(this, 72), -2);
        torchParams.setMarginStart(CatViews.dp(this, 56));
        actions.addView(roundButton(UiText.s(R.string.scan_torch), v -> { torch = !torch; barcodeView.setTorch(torch); }), torchParams);
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        // The navigation bar inset is added so the buttons stay 40 dp above the system navigation
        // bar.
        actionParams.bottomMargin = UiKit.navigationBarInset(this) + CatViews.dp(this, 40);
        root.addView(actions, actionParams);
        setContentView(root);
        UiKit.setSystemBarIcons(this, false);
        // The callback can fire for many frames; the handled check drops every result after the
        // first, and pause stops the camera before route decides.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override public void barcodeResult(BarcodeResult result) {
                if (handled || result == null || result.getText() == null) return;
                handled = true; barcodeView.pause(); route(result.getText());
            }
            @Override public void possibleResultPoints(List<ResultPoint> resultPoints) {}
        });
        // When permission is missing, neither onCreate nor onResume starts the preview;
        // onRequestPermissionsResult resumes it after a grant.
        if (!hasCamera()) ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * Builds a vertical stack of a 48 dp circle, whose 24 dp radius is half its size, over a
     * label; the listener is set on the whole stack.
     */
    private View roundButton(String label, View.OnClickListener l) {
        LinearLayout btn = new LinearLayout(this); btn.setOrientation(LinearLayout.VERTICAL); btn.setGravity(Gravity.CENTER_HORIZONTAL);
        View circle = new View(this); circle.setBackground(CatViews.round(this, 0x26FFFFFF, 24, 0, 0));
        btn.addView(circle, new LinearLayout.LayoutParams(CatViews.dp(this, 48), CatViews.dp(this, 48)));
        TextView t = CatViews.text(this, label, 13, R.color.text_secondary, false); t.setTextColor(0xFFD6DBE3);
        btn.addView(t, CatViews.params(this, -2, -2, 0, 6, 0, 0));
        btn.setOnClickListener(l); return btn;
    }

    private boolean hasCamera() { return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED; }

    /**
     * A taken but unrouted camera result keeps the preview paused, since handled is still true.
     */
    @Override protected void onResume() { super.onResume(); if (hasCamera() && !handled) barcodeView.resume(); }
    @Override protected void onPause() { super.onPause(); barcodeView.pause(); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // On denial only the hint text changes; the camera stays paused and the album button still
        // works.
        if (hasCamera()) barcodeView.resume(); else hint.setText(getString(R.string.scan_no_camera));
    }

    private void pickImage() {
        Intent i = ImagePicker.intent(1);
        // startActivityForResult throws when no activity can handle the intent, and that case
        // shows a toast instead.
        try { startActivityForResult(i, REQUEST_ALBUM); } catch (Exception e) { UiKit.toast(this, getString(R.string.scan_no_album), false); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI are ignored.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Decoding runs off the main thread; the result is posted back, and is dropped if the
        // activity is finishing or destroyed by then.
        new Thread(() -> {
            String text = decodeImage(uri);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (text == null) UiKit.toast(this, getString(R.string.scan_no_qr_found), false);
                else route(text);
            });
        }).start();
    }

    /**
     * Returns the QR text, or null when any exception occurs, such as an unreadable stream or the
     * NotFoundException ZXing throws when no code is found.
     */
    private String decodeImage(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            // First pass reads only the image size, without allocating pixels.
            try (InputStream is = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(is, null, bounds); }
            // Downsample until the longer side is at most 1600 px
            int sample = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
            // Example: for 4000x3000, 4000/2 = 2000 is over 1600 but 4000/4 = 1000 is not, so the
            // sample is 4 and the decoded bitmap is about 1000x750.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
            Bitmap bitmap; try (InputStream is = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(is, null, options); }
            if (bitmap == null) return null;
            int width = bitmap.getWidth(), height = bitmap.getHeight(); int[] pixels = new int[width * height];
            // Pixels are read as ARGB ints, the input format RGBLuminanceSource takes.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            // TRY_HARDER makes ZXing search more thoroughly at the cost of speed, which suits a
            // one-off still image.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (Exception e) { return null; }
    }

    /**
     * The album path reaches here too; on a miss it clears handled and resumes the camera just as
     * a camera result would.
     */
    private void route(String link) {
        if (openLink(this, link)) { finish(); return; }
        UiKit.toast(this, getString(R.string.scan_not_daldenia_qr), false); handled = false; if (hasCamera()) barcodeView.resume();
    }

    /**
     * Returns true only after starting an activity. Group room links recognized by
     * GroupRoomLinks.token are tried first; otherwise a non-blank c query parameter is required.
     */
    static boolean openLink(Activity activity, String link) {
        if (link == null) return false;
        String token = GroupRoomLinks.token(link);
        if (token != null) { activity.startActivity(GroupJoinActivity.intentFor(activity, token)); return true; }
        Uri uri; try { uri = Uri.parse(link.trim()); } catch (Exception e) { return false; }
        String code = uri.getQueryParameter("c");
        if (code == null || code.trim().isEmpty()) return false;
        // A string with no scheme gets an empty scheme, so it takes the last-path-segment branch.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        // With the daldenia scheme the page is the host, so host persona gives persona; for other
        // schemes a path ending in group_join.php gives group_join.php.
        String page = "daldenia".equals(scheme) ? uri.getHost() : uri.getLastPathSegment();
        if ("group".equals(page) || "group_join.php".equals(page)) {
            // The code is trimmed before it is passed on, so surrounding spaces in the scanned
            // text are not forwarded.
            activity.startActivity(new Intent(activity, GroupBuyActivity.class).putExtra("join_code", code.trim()));
            return true;
        }
        if ("persona".equals(page) || "persona_share.php".equals(page)) {
            activity.startActivity(new Intent(activity, PersonaDetailActivity.class).putExtra("code", code.trim()));
            return true;
        }
        return false;
    }

    /**
     * Draws the dim mask around a square viewfinder, four rounded corner brackets, two small
     * triangles above the frame and a moving scan line.
     */
    private static final class Overlay extends View {
        private final Paint dim = new Paint(), p = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF frame = new RectF(); private final Path ears = new Path();
        /**
         * Animated value in the range 0 to 1, read by onDraw to place the scan line.
         */
        private float t;
        Overlay(Context c) {
            super(c); dim.setColor(0x99000000); p.setColor(0xFF9DE08A); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(CatViews.dp(c, 3)); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            line.setColor(0xFF9DE08A);
            // REVERSE with 2200 ms per pass moves t from 0 to 1 and back, a full cycle of 4400 ms,
            // repeating without end.
            ValueAnimator a = ValueAnimator.ofFloat(0, 1); a.setDuration(2200); a.setRepeatCount(ValueAnimator.INFINITE);
            a.setRepeatMode(ValueAnimator.REVERSE); a.setInterpolator(new LinearInterpolator());
            a.addUpdateListener(anim -> { t = (float) anim.getAnimatedValue(); invalidate(); });
            // The animator runs only while the view is attached, so it stops calling invalidate
            // once the view leaves the window.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) { a.start(); }
                public void onViewDetachedFromWindow(View v) { a.cancel(); }
            });
        }
        @Override protected void onDraw(Canvas canvas) {
            // The frame is a square 64% of the width, centred horizontally and raised 30 dp above
            // centre; on a 1080 px width, size is 691.2 and left is 194.4.
            float w = getWidth(), h = getHeight(), size = w * .64f, left = (w - size)/2f, top = h/2f - size/2f - CatViews.dp(getContext(), 30);
            frame.set(left, top, left+size, top+size);
            // The four rectangles cover everything outside the frame without overlap, so no area
            // is dimmed twice.
            canvas.drawRect(0,0,w,frame.top,dim); canvas.drawRect(0,frame.bottom,w,h,dim);
            canvas.drawRect(0,frame.top,frame.left,frame.bottom,dim); canvas.drawRect(frame.right,frame.top,w,frame.bottom,dim);
            // Bracket arms are 16% of the frame size, and the corner curve has a 12 dp radius.
            float len = size * .16f, r=CatViews.dp(getContext(),12);
            // The signs point each bracket's arms inward from its corner, for example -1, 1 for
            // top-right.
            drawCorner(canvas, frame.left, frame.top, len, r, 1, 1);
            drawCorner(canvas, frame.right, frame.top, len, r, -1, 1);
            drawCorner(canvas, frame.left, frame.bottom, len, r, 1, -1);
            drawCorner(canvas, frame.right, frame.bottom, len, r, -1, -1);
            // Each triangle is 12% of the frame size wide and 16 dp tall, starts 10% of the size
            // in from its side and sits 6 dp above the frame.
            float earW=size*.12f, earH=CatViews.dp(getContext(),16), gap=CatViews.dp(getContext(),6); ears.reset();
            ears.moveTo(frame.left+size*.10f, frame.top-gap); ears.lineTo(frame.left+size*.10f+earW/2f, frame.top-gap-earH); ears.lineTo(frame.left+size*.10f+earW, frame.top-gap);
            ears.moveTo(frame.right-size*.10f-earW, frame.top-gap); ears.lineTo(frame.right-size*.10f-earW/2f, frame.top-gap-earH); ears.lineTo(frame.right-size*.10f, frame.top-gap);
            canvas.drawPath(ears, p);
            // The line moves from 8% to 92% of the frame height; t of 0 gives top plus 0.08 of
            // size, and t of 1 gives top plus 0.92 of size.
            float y = frame.top + size * (.08f + .84f*t);
            // Alpha is 90 at both ends and peaks at 255 when t is 0.5, since sin of half pi is 1.
            line.setAlpha((int)(90 + 165*Math.sin(t*Math.PI)));
            // The line is 2 dp tall and inset from each side by 60% of a bracket arm.
            canvas.drawRoundRect(frame.left+len*.6f, y-CatViews.dp(getContext(),1), frame.right-len*.6f, y+CatViews.dp(getContext(),1), CatViews.dp(getContext(),1), CatViews.dp(getContext(),1), line);
        }
        /**
         * Draws one arm toward the corner, a quadratic curve whose control point is the corner
         * itself, then the other arm.
         */
        private void drawCorner(Canvas canvas, float x, float y, float len, float r, int xd, int yd) {
            Path pa = new Path(); pa.moveTo(x, y+yd*len); pa.lineTo(x, y+yd*r); pa.quadTo(x, y, x+xd*r, y); pa.lineTo(x+xd*len, y); canvas.drawPath(pa, p);
        }
    }
}
