/*
 * Manages one app-wide background picture. Its adjustment settings live in shared preferences and
 * are cached as an immutable snapshot that every setter rebuilds before invalidating registered
 * views on the main thread. Imported images are rotated, re-encoded and saved to a fixed file. A
 * single worker thread decodes and blurs that file into cached bitmaps guarded by LOCK and tagged
 * with a key built from the file's path, modification time and size, so a replaced file makes old
 * results stale. Brightness sampled from a thumbnail drives card tint, foreground colour and
 * status-bar icon choices.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/** 应用背景图：设置、异步取图、亮度与色调决策。 */
final class AppBackground {
    /**
     * Upper bounds used to clamp stored blur, dim, glass blur and glass opacity on every read,
     * write and JSON import.
     */
    static final int MAX_BLUR_DP = 24;
    static final int MAX_DIM = 70;
    static final int MAX_GLASS_BLUR_DP = 40;
    static final int MAX_GLASS_OPACITY = 90;

    /**
     * Values of glassTint: AUTO lets decide() choose from brightness, while LIGHT and DARK force
     * the tint.
     */
    static final int TINT_AUTO = 0;
    static final int TINT_LIGHT = 1;
    static final int TINT_DARK = 2;

    /**
     * ARGB colours passed to luminance(): TINT_COLOR_* are the card tints blended over the
     * background, and FOREGROUND_* are the text colours tested for contrast.
     */
    static final int TINT_COLOR_LIGHT = -1;
    static final int TINT_COLOR_DARK = -15459802;
    static final int FOREGROUND_LIGHT = -1;
    static final int FOREGROUND_DARK = -14799547;

    /**
     * MAX_IMAGE_EDGE is the longest edge given to BitmapSampling when decoding. THUMB_WIDTH is the
     * brightness thumbnail's width; its height follows the aspect ratio.
     */
    private static final int MAX_IMAGE_EDGE = 2400;
    private static final int THUMB_WIDTH = 48;

    /**
     * Maps an 8-bit sRGB channel value to linear light; it is filled once by the static block
     * below.
     */
    private static final float[] LINEAR = new float[256];

    // 偏好键。
    private static final String PREFERENCES = "app_theme";
    private static final String KEY_PAGES = "app_bg_pages";
    private static final String KEY_ENABLED = "app_bg_enabled";
    private static final String KEY_FOCUS = "app_bg_focus";
    private static final String KEY_BLUR = "app_bg_blur";
    private static final String KEY_DIM = "app_bg_dim";
    private static final String KEY_GLASS_BLUR = "app_bg_glass_blur";
    private static final String KEY_GLASS_OPACITY = "app_bg_glass_opacity";
    private static final String KEY_GLASS_TINT = "app_bg_glass_tint";
    // 卡片不透明度，值越高卡片越实。
    private static final String KEY_CARD_OPACITY = "app_bg_card_opacity";
    // 旧版遗留键，读取设置时删除。
    private static final String LEGACY_KEY_PROTECT = "app_bg_protect";

    /**
     * Built lazily by settings(Context) and replaced wholesale by changed() and fromJson; volatile
     * so a replacement made on one thread is seen by readers on others.
     */
    private static volatile Settings settings;
    // *_Key 记录 base/blurred 对应的图片版本；图片换了而旧结果还在时，重新取图。
    private static Bitmap base;
    private static String baseKey;
    private static Bitmap blurred;
    private static String blurredKey;
    // 亮度评估用的小缩略图。
    private static Bitmap thumb;
    /**
     * Latest strength asked for by image(). The worker rereads it at the top of each pass, so only
     * the newest request is served. working stays true while a task is queued or running, so at
     * most one is submitted.
     */
    private static int requestedBlurPx;
    private static boolean working;

    /**
     * Guards base, baseKey, blurred, blurredKey, thumb, requestedBlurPx, working and WAITING.
     */
    private static final Object LOCK = new Object();
    /**
     * A single thread, so decode and blur jobs never overlap; it runs one step below normal
     * priority.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-background");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Used to run callbacks and view invalidation on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Callbacks passed to image() that have not run yet. Entries equal to one already queued are
     * skipped, and flushWaiting empties the list.
     */
    private static final List<Runnable> WAITING = new ArrayList<>();
    // 背景图变了要重画的对象，弱引用，不挡回收。
    private static final Map<Object, Boolean> LIVE = Collections.synchronizedMap(new WeakHashMap<>());
    // 页面背景还没装好时登记的卡片，装好后统一设透明度。
    private static final Map<View, Boolean> PENDING_CARDS = Collections.synchronizedMap(new WeakHashMap<>());

    private AppBackground() {}

    /**
     * Immutable snapshot of all background preferences. Each int is clamped when read, so
     * out-of-range stored values never reach drawing code.
     */
    static final class Settings {
        final boolean enabled;
        final boolean pages;
        final int focus;
        final int blurDp;
        final int dim;
        final int glassBlurDp;
        final int glassOpacity;
        final int glassTint;
        final int cardOpacity;

        /**
         * Defaults when a key is absent: disabled, pages on, focus 50, blur 0, dim 30, glass blur
         * 20, glass opacity 40, auto tint, card opacity 86. Building a snapshot also removes the
         * legacy key with an asynchronous write.
         */
        Settings(SharedPreferences preferences) {
            enabled = preferences.getBoolean(KEY_ENABLED, false);
            pages = preferences.getBoolean(KEY_PAGES, true);
            focus = clamp(preferences.getInt(KEY_FOCUS, 50), 0, 100);
            blurDp = clamp(preferences.getInt(KEY_BLUR, 0), 0, MAX_BLUR_DP);
            dim = clamp(preferences.getInt(KEY_DIM, 30), 0, MAX_DIM);
            glassBlurDp = clamp(preferences.getInt(KEY_GLASS_BLUR, 20), 0, MAX_GLASS_BLUR_DP);
            glassOpacity = clamp(preferences.getInt(KEY_GLASS_OPACITY, 40), 0, MAX_GLASS_OPACITY);
            glassTint = clamp(preferences.getInt(KEY_GLASS_TINT, 0), TINT_AUTO, TINT_DARK);
            // 删除旧版遗留键。
            if (preferences.contains(LEGACY_KEY_PROTECT)) {
                preferences.edit().remove(LEGACY_KEY_PROTECT).apply();
            }
            // 下限 40%。
            cardOpacity = clamp(preferences.getInt(KEY_CARD_OPACITY, 86), MIN_CARD_OPACITY, 100);
        }
    }

    // 卡片不透明度下限。
    static final int MIN_CARD_OPACITY = 40;

    /**
     * Returns the cached snapshot, building it from preferences on first use.
     */
    static Settings settings(Context context) {
        if (settings == null) settings = new Settings(preferences(context));
        return settings;
    }

    /**
     * True only when the switch is on and the image file exists, so enabling without an image
     * still reads as inactive.
     */
    static boolean isActive(Context context) {
        return settings(context).enabled && imageFile(context).isFile();
    }

    static boolean isActiveForPages(Context context) {
        return isActive(context) && settings(context).pages;
    }

    /**
     * Each setter writes with apply(), which updates the in-memory SharedPreferences at once.
     * changed() therefore rebuilds the snapshot with the new value already included and then
     * invalidates registered views.
     */
    static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        changed(context);
    }

    static void setPages(Context context, boolean enabled) {
        putBoolean(context, KEY_PAGES, enabled);
    }

    /**
     * Setters clamp before storing, so values written through this class are always in range.
     */
    static void setFocus(Context context, int value) {
        putInt(context, KEY_FOCUS, clamp(value, 0, 100));
    }

    static void setBlur(Context context, int value) {
        putInt(context, KEY_BLUR, clamp(value, 0, MAX_BLUR_DP));
    }

    static void setDim(Context context, int value) {
        putInt(context, KEY_DIM, clamp(value, 0, MAX_DIM));
    }

    static void setGlassBlur(Context context, int value) {
        putInt(context, KEY_GLASS_BLUR, clamp(value, 0, MAX_GLASS_BLUR_DP));
    }

    static void setGlassOpacity(Context context, int value) {
        putInt(context, KEY_GLASS_OPACITY, clamp(value, 0, MAX_GLASS_OPACITY));
    }

    static void setGlassTint(Context context, int value) {
        putInt(context, KEY_GLASS_TINT, clamp(value, TINT_AUTO, TINT_DARK));
    }

    static void setCardOpacity(Context context, int value) {
        putInt(context, KEY_CARD_OPACITY, clamp(value, MIN_CARD_OPACITY, 100));
    }

    /**
     * Removing the keys returns each adjustment to its Settings default. The enabled switch and
     * the image file are left untouched.
     */
    static void resetAdjustments(Context context) {
        preferences(context).edit()
                .remove(KEY_PAGES)
                .remove(KEY_FOCUS)
                .remove(KEY_BLUR)
                .remove(KEY_DIM)
                .remove(KEY_GLASS_BLUR)
                .remove(KEY_GLASS_OPACITY)
                .remove(KEY_GLASS_TINT)
                .remove(LEGACY_KEY_PROTECT)
                .remove(KEY_CARD_OPACITY)
                .apply();
        changed(context);
    }

    /**
     * Converts the 40..100 percent card opacity to a 0..255 alpha. For example, the default 86
     * gives round(219.3) = 219, and 100 gives 255.
     */
    static int cardAlpha(Context context) {
        return Math.round(settings(context).cardOpacity * 2.55f);
    }

    private static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
        changed(context);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
        changed(context);
    }

    /**
     * Must run after the edit so the rebuilt snapshot contains it. notifyViews reposts itself when
     * called off the main thread.
     */
    private static void changed(Context context) {
        settings = new Settings(preferences(context));
        notifyViews();
    }

    /**
     * Keys match those read by fromJson; blur and glassBlur are in dp, the rest are percentages or
     * tint codes.
     */
    static JSONObject toJson(Context context) throws JSONException {
        Settings settings = settings(context);
        return new JSONObject()
                .put("enabled", settings.enabled)
                .put("pages", settings.pages)
                .put("focus", settings.focus)
                .put("blur", settings.blurDp)
                .put("dim", settings.dim)
                .put("glassBlur", settings.glassBlurDp)
                .put("glassOpacity", settings.glassOpacity)
                .put("glassTint", settings.glassTint)
                .put("cardOpacity", settings.cardOpacity);
    }

    // json 为 null 或 hasImage 为 false 时背景保持关闭。
    static void fromJson(Context context, JSONObject json, boolean hasImage) {
        // Missing fields fall back to the same defaults as Settings, and values are clamped again.
        // enabled is forced false when hasImage is false. With a null json only enabled is
        // written, so the other adjustments keep their stored values.
        SharedPreferences.Editor editor = preferences(context).edit();
        if (json == null) {
            editor.putBoolean(KEY_ENABLED, false);
        } else {
            editor.putBoolean(KEY_ENABLED, hasImage && json.optBoolean("enabled", true))
                    .putBoolean(KEY_PAGES, json.optBoolean("pages", true))
                    .putInt(KEY_FOCUS, clamp(json.optInt("focus", 50), 0, 100))
                    .putInt(KEY_BLUR, clamp(json.optInt("blur", 0), 0, MAX_BLUR_DP))
                    .putInt(KEY_DIM, clamp(json.optInt("dim", 30), 0, MAX_DIM))
                    .putInt(KEY_GLASS_BLUR, clamp(json.optInt("glassBlur", 20), 0, MAX_GLASS_BLUR_DP))
                    .putInt(KEY_GLASS_OPACITY, clamp(json.optInt("glassOpacity", 40), 0, MAX_GLASS_OPACITY))
                    .putInt(KEY_GLASS_TINT, clamp(json.optInt("glassTint", 0), TINT_AUTO, TINT_DARK))
                    .putInt(KEY_CARD_OPACITY, clamp(json.optInt("cardOpacity", 86), MIN_CARD_OPACITY, 100));
        }
        // commit() writes synchronously, so storage is updated before the snapshot is rebuilt and
        // views refresh.
        editor.commit();
        settings = new Settings(preferences(context));
        notifyViews();
    }

    // ===== 图片文件 =====

    static File imageFile(Context context) {
        // One fixed path under the app's private files directory; fileKey, decode, saveBytes and
        // clear all use it.
        return new File(new File(context.getApplicationContext().getFilesDir(), "theme"), "app_background.jpg");
    }

    // sRGB 转线性光：色调决策与对比度都在线性光空间做。
    static {
        // Uses the sRGB transfer curve: at or below the threshold the value scales linearly, and
        // above it follows the 2.4 power. Index 0 maps to 0.0 and index 255 to 1.0.
        for (int i = 0; i < 256; i++) {
            float c = i / 255f;
            LINEAR[i] = c <= 0.03928f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
        }
    }

    /**
     * Opens the Uri three times: for bounds only, for a sampled decode, and for EXIF. Unreadable
     * input, out-of-memory during decode and failed compression all surface as IOException with a
     * user-facing message.
     */
    static void saveFromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        try (InputStream stream = open(context, uri)) {
            BitmapFactory.decodeStream(stream, null, probe);
        }
        if (probe.outWidth <= 0 || probe.outHeight <= 0) throw new IOException("无法读取这张图片");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size keeps the decoded image near a 2400 px longest edge, bounding memory
        // before the full pixels are read.
        options.inSampleSize = BitmapSampling.forMaxEdge(probe.outWidth, probe.outHeight, MAX_IMAGE_EDGE);

        Bitmap decoded;
        try (InputStream stream = open(context, uri)) {
            decoded = BitmapFactory.decodeStream(stream, null, options);
        } catch (OutOfMemoryError error) {
            throw new IOException("图片太大，换一张试试");
        }
        if (decoded == null) throw new IOException("无法读取这张图片");

        // 按 EXIF 方向转正，旋转直接写进像素。
        int rotation = 0;
        // Any EXIF read failure leaves the image unrotated. Only the three plain rotations are
        // handled; mirrored orientations pass through unchanged.
        try (InputStream stream = open(context, uri)) {
            int orientation = new ExifInterface(stream)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
        } catch (Exception ignored) {
        }
        Bitmap rotated = decoded;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was produced.
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            if (rotated != decoded) decoded.recycle();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 92. The saved file carries no rotation tag, so decode()
        // applies none.
        boolean compressed = rotated.compress(Bitmap.CompressFormat.JPEG, 92, output);
        rotated.recycle();
        if (!compressed) throw new IOException("无法保存背景图");
        saveBytes(context, output.toByteArray());
    }

    // 先写临时文件，再改名替换。
    static void saveBytes(Context context, byte[] bytes) throws IOException {
        // The existing file is replaced only after the new bytes are fully written and synced to a
        // temp file in the same directory. If the rename fails, the temp file is deleted (or
        // scheduled for deletion) and an IOException is thrown. On success the cached bitmaps are
        // dropped, so the next image() call decodes the new file.
        File file = imageFile(context);
        File parent = file.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("无法创建主题目录");
        }
        File temporary = new File(parent, ".app_background.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            if (!temporary.delete()) temporary.deleteOnExit();
            throw new IOException("无法保存背景图");
        }
        dropCache();
    }

    /**
     * Deletes the file, falling back to deleteOnExit, and drops the caches. Turning the switch off
     * keeps isActive false even if the file still exists.
     */
    static void clear(Context context) {
        File file = imageFile(context);
        if (file.isFile() && !file.delete()) file.deleteOnExit();
        dropCache();
        // 同时关闭背景开关。
        setEnabled(context, false);
    }

    /**
     * openInputStream may return null; that case gets the same IOException as an undecodable
     * image.
     */
    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("无法读取这张图片");
        return stream;
    }

    // ===== 取图（异步）=====

    // 返回按 blurPx 模糊后的背景图；未就绪时返回已有原图或 null，就绪后回调 onReady。
    static Bitmap image(Context context, int blurPx, Runnable onReady) {
        // A null key means there is no image file, so nothing is queued and null is returned.
        String key = fileKey(context);
        if (key == null) return null;
        synchronized (LOCK) {
            boolean baseReady = base != null && key.equals(baseKey);
            // blurPx of 0 or 1 counts as unblurred. Blurred results are keyed as fileKey + "#" +
            // blurPx, so a different strength or a replaced file misses the cache.
            boolean blurredReady = blurPx <= 1 || (blurred != null && (key + "#" + blurPx).equals(blurredKey));
            if (baseReady) {
                // 返回对应请求强度的缓存图，避免旧强度结果错配。
                if (blurPx <= 1) return base;
                if (blurredReady) return blurred;
            }
            // Only the newest strength is kept; an earlier pending one is overwritten. The
            // callback is queued before work starts so the worker's final flush is sure to run it.
            requestedBlurPx = blurPx;
            if (onReady != null && !WAITING.contains(onReady)) WAITING.add(onReady);
            if (!working) {
                working = true;
                Context app = context.getApplicationContext();
                WORKER.execute(() -> work(app));
            }
            // While blurring is pending, the unblurred base is returned as a placeholder if it
            // matches the current file.
            return baseReady ? base : null;
        }
    }

    /**
     * Returns {width, height} of the cached base only when it matches the current file; otherwise
     * null. It never starts decoding.
     */
    static int[] imageSize(Context context) {
        String key = fileKey(context);
        synchronized (LOCK) {
            return base != null && key != null && key.equals(baseKey)
                    ? new int[]{base.getWidth(), base.getHeight()} : null;
        }
    }

    /**
     * Loops until the cache satisfies the latest requestedBlurPx, so a strength changed mid-work
     * is picked up on the next pass. Each pass reuses a matching base or decodes a fresh one,
     * blurs if needed, and posts a flush. Every exit clears working under LOCK, and a final flush
     * is posted after the loop.
     */
    private static void work(Context context) {
        while (true) {
            String key = fileKey(context);
            int blurPx;
            boolean baseReady;
            boolean blurredReady;
            synchronized (LOCK) {
                blurPx = requestedBlurPx;
                baseReady = base != null && key != null && key.equals(baseKey);
                blurredReady = blurPx <= 1 || (blurred != null && (key + "#" + blurPx).equals(blurredKey));
                // working is cleared in the same locked block as the check, so any later image()
                // call sees false and submits a new task.
                if (key == null || (baseReady && blurredReady)) {
                    working = false;
                    break;
                }
            }
            try {
                // 已有相同版本缓存时复用 base，不重复解码大图。
                Bitmap source;
                synchronized (LOCK) {
                    // Reuses the cached base when its key still matches, avoiding a second decode
                    // of a large file.
                    source = (base != null && key.equals(baseKey)) ? base : null;
                }
                if (source == null) {
                    source = decode(context);
                    // 亮度评估用的小缩略图。
                    Bitmap small = source == null ? null : Bitmap.createScaledBitmap(source,
                            THUMB_WIDTH, Math.max(1, Math.round((float) (source.getHeight() * THUMB_WIDTH) / source.getWidth())), true);
                    synchronized (LOCK) {
                        base = source;
                        thumb = small;
                        baseKey = source == null ? null : key;
                        // A new base invalidates any blurred copy of the previous file.
                        blurred = null;
                        blurredKey = null;
                        if (source == null) working = false;
                    }
                    if (source == null) break;
                }
                if (blurPx > 1) {
                    Bitmap result = blurredCopy(source, blurPx);
                    synchronized (LOCK) {
                        // The result is stored only if base still belongs to this key. If
                        // dropCache ran meanwhile, baseKey is null and the result is discarded.
                        if (key.equals(baseKey)) {
                            blurred = result;
                            blurredKey = key + "#" + blurPx;
                        }
                    }
                }
            } catch (OutOfMemoryError | RuntimeException ignored) {
                // 解码或模糊失败时停止，只通知等待者。
                synchronized (LOCK) {
                    // After a failed decode the caches stay as they were; after a failed blur the
                    // base stays. Waiting callbacks still run through the final post.
                    working = false;
                }
                break;
            }
            // Callers are notified after each completed pass, even if another pass follows for a
            // newer strength.
            MAIN.post(AppBackground::flushWaiting);
        }
        MAIN.post(AppBackground::flushWaiting);
    }

    /**
     * Runs on the main thread. WAITING is copied and cleared under LOCK, and the callbacks run
     * outside the lock, so a callback may call image() again and re-queue itself.
     */
    private static void flushWaiting() {
        List<Runnable> waiting;
        synchronized (LOCK) {
            waiting = new ArrayList<>(WAITING);
            WAITING.clear();
        }
        for (Runnable runnable : waiting) runnable.run();
    }

    /**
     * Returns null when the file is gone. Bounds are probed first to pick a sample size for a 2400
     * px edge, and ARGB_8888 is requested for the decoded pixels.
     */
    private static Bitmap decode(Context context) {
        File file = imageFile(context);
        if (!file.isFile()) return null;
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), probe);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = BitmapSampling.forMaxEdge(probe.outWidth, probe.outHeight, MAX_IMAGE_EDGE);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static final int BLUR_DOWNSCALE = 4;

    // 先缩小到 1/4 再模糊；半径按图片铺满屏幕时的缩放换算。
    private static Bitmap blurredCopy(Bitmap bitmap, int blurPx) {
        // scale is the center-crop factor from this bitmap to the full screen, taken from system
        // display metrics rather than a window size.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float scale = Math.max((float) metrics.widthPixels / bitmap.getWidth(), (float) metrics.heightPixels / bitmap.getHeight());
        int sampledWidth = Math.max(2, bitmap.getWidth() / BLUR_DOWNSCALE);
        int sampledHeight = Math.max(2, bitmap.getHeight() / BLUR_DOWNSCALE);
        Bitmap sampled = Bitmap.createScaledBitmap(bitmap, sampledWidth, sampledHeight, true);
        // Copies to a mutable ARGB_8888 bitmap when needed; that copy is what FastBlur receives
        // and what is returned.
        if (!sampled.isMutable() || sampled.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap argb = sampled.copy(Bitmap.Config.ARGB_8888, true);
            // createScaledBitmap can hand back the source when sizes match, and the source must
            // not be recycled.
            if (sampled != bitmap) sampled.recycle();
            sampled = argb;
        }
        // Converts screen pixels to quarter-size bitmap pixels: divide by the crop scale, then by
        // 4, then clamp to 1..120. For example, blurPx 48 on a 1080x2400 screen with a 1200x2400
        // base gives scale max(0.9, 1.0) = 1.0, so radius = 48 / 1 / 4 = 12.
        int radius = Math.round(blurPx / Math.max(0.01f, scale) / BLUR_DOWNSCALE);
        FastBlur.blur(sampled, Math.min(Math.max(1, radius), 120));
        return sampled;
    }

    /**
     * Drops references to every cached bitmap without recycling them. View invalidation is posted
     * to the main thread.
     */
    private static void dropCache() {
        synchronized (LOCK) {
            base = null;
            thumb = null;
            baseKey = null;
            blurred = null;
            blurredKey = null;
        }
        MAIN.post(AppBackground::notifyViews);
    }

    /**
     * The key changes whenever the path, modification time or size changes, which is how cached
     * results detect a replaced file.
     */
    private static String fileKey(Context context) {
        File file = imageFile(context);
        return file.isFile() ? file.getPath() + ":" + file.lastModified() + ":" + file.length() : null;
    }

    // ===== 视图刷新 =====

    // 登记背景图变化时要重画的 Drawable 或 View。
    static void register(Object view) {
        // Keys are weak, so registered objects need no unregistering and disappear once collected.
        LIVE.put(view, Boolean.TRUE);
    }

    /**
     * Reposts itself off the main thread, because invalidate belongs on the UI thread. Keys are
     * copied under the map's own lock, as iterating a synchronizedMap requires.
     */
    private static void notifyViews() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(AppBackground::notifyViews);
            return;
        }
        List<Object> views;
        synchronized (LIVE) {
            views = new ArrayList<>(LIVE.keySet());
        }
        for (Object view : views) {
            if (view instanceof Drawable) {
                ((Drawable) view).invalidateSelf();
            } else if (view instanceof View) {
                ((View) view).invalidate();
            }
        }
    }

    // ===== 绘制布局 =====

    // center-crop：按目标区域比例放大图片，focus 控制纵向留哪块。返回 {left, top, width, height}。
    static float[] coverRect(int bw, int bh, int width, int height, int focus) {
        // For example, a 1000x2000 image in a 1080x1920 area gives scale max(1.08, 0.96) = 1.08,
        // so w = 1080 and h = 2160. With focus 50, top is (1920 - 2160) * 0.5 = -120. Focus 0
        // keeps the image's top edge and 100 its bottom edge.
        float scale = Math.max((float) width / bw, (float) height / bh);
        float w = bw * scale;
        float h = bh * scale;
        return new float[]{(width - w) / 2f, (height - h) * focus / 100f, w, h};
    }

    // ===== 区域亮度 / 色调 =====

    // 整宽横条的平均亮度；缩略图未就绪时返回 -1。
    static float regionLuminance(Context context, int viewWidth, int viewHeight, int top, int bottom) {
        // The strip spans the full width from top to bottom.
        float[] area = areaLuminance(context, viewWidth, viewHeight, 0, top, viewWidth, bottom);
        return area == null ? -1f : area[0];
    }

    // 矩形区域亮度 {平均, 最暗, 最亮}（0..1），按缩略图同一套裁剪计算。
    static float[] areaLuminance(Context context, int viewWidth, int viewHeight, int left, int top, int right, int bottom) {
        Bitmap bitmap;
        synchronized (LOCK) {
            bitmap = thumb;
        }
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) return null;
        Settings settings = settings(context);
        // Maps the view rectangle back into thumbnail pixels with the same crop used for drawing,
        // so brightness matches what is on screen. Each end is clamped to at least one past its
        // start, so at least one row and one column are sampled even for an empty or off-image
        // rectangle.
        float[] rect = coverRect(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight, settings.focus);
        float scale = rect[2] / bitmap.getWidth();
        int from = clamp((int) ((top - rect[1]) / scale), 0, bitmap.getHeight() - 1);
        int to = clamp((int) Math.ceil((bottom - rect[1]) / scale), from + 1, bitmap.getHeight());
        int fromX = clamp((int) ((left - rect[0]) / scale), 0, bitmap.getWidth() - 1);
        int toX = clamp((int) Math.ceil((right - rect[0]) / scale), fromX + 1, bitmap.getWidth());
        // Models the dim overlay as a blend toward 0 at night and toward 1 otherwise, by the dim
        // fraction. For example, dim 30 in day mode turns a pixel of luminance 0.2 into 0.2 * 0.7
        // + 0.3 = 0.44.
        boolean night = ThemeSettings.isNight(context);
        float dimTarget = night ? 0f : 1f;
        float dim = settings.dim / 100f;
        double sum = 0;
        int count = 0;
        float minimum = 1;
        float maximum = 0;
        for (int y = from; y < to; y++) {
            for (int x = fromX; x < toX; x++) {
                int color = bitmap.getPixel(x, y);
                // 按遮罩浓度混入主题底色。
                float value = luminance(color) * (1 - dim) + dimTarget * dim;
                sum += value;
                if (value < minimum) minimum = value;
                if (value > maximum) maximum = value;
                count++;
            }
        }
        if (count == 0) return null;
        return new float[]{(float) (sum / count), minimum, maximum};
    }

    static float luminance(int rgb) {
        // Relative luminance from linearized channels with the standard 0.2126/0.7152/0.0722
        // weights; alpha is ignored.
        return LINEAR[(rgb >> 16) & 0xFF] * 0.2126f + LINEAR[(rgb >> 8) & 0xFF] * 0.7152f + LINEAR[rgb & 0xFF] * 0.0722f;
    }

    static float contrast(float a, float b) {
        // Contrast ratio with a 0.05 offset, ranging from 1 to 21. For example, luminances 1.0 and
        // 0.0 give 1.05 / 0.05 = 21.
        return (Math.max(a, b) + 0.05f) / (Math.min(a, b) + 0.05f);
    }

    // 按叠色后的有效背景亮度选择卡片色调和前景色；已决定过时带迟滞，避免来回切换。
    static void decide(float bgLum, float bleed, Settings settings, Glass glass) {
        // The tint is forced by glassTint, or else chosen with a 0.26 threshold on the first
        // decision. Afterwards a light tint holds until bgLum falls to 0.20, and a dark tint holds
        // until bgLum exceeds 0.32. For example, bgLum 0.25 keeps an existing light tint but picks
        // dark on a first decision. The same Glass must be reused for a card, or the hysteresis
        // has no effect.
        boolean lightTint;
        if (settings.glassTint == TINT_LIGHT) {
            lightTint = true;
        } else if (settings.glassTint == TINT_DARK) {
            lightTint = false;
        } else if (!glass.decided) {
            lightTint = bgLum > 0.26f;
        } else {
            lightTint = glass.lightTint ? bgLum > 0.20f : bgLum > 0.32f;
        }
        float tintLum = luminance(lightTint ? TINT_COLOR_LIGHT : TINT_COLOR_DARK);
        float opacity = settings.glassOpacity / 100f;
        float darkFg = contrastAt(bgLum, bleed, tintLum, opacity, true);
        float lightFg = contrastAt(bgLum, bleed, tintLum, opacity, false);
        boolean pickDark;
        // The first foreground pick is whichever contrast is higher. Later, the current choice
        // holds unless the other one wins by more than 25%.
        if (!glass.decided) {
            pickDark = darkFg >= lightFg;
        } else if (glass.darkForeground) {
            pickDark = darkFg * 1.25f >= lightFg;
        } else {
            pickDark = darkFg > lightFg * 1.25f;
        }
        glass.lightTint = lightTint;
        glass.darkForeground = pickDark;
        glass.alpha = opacity;
        glass.contrast = pickDark ? darkFg : lightFg;
        glass.decided = true;
    }

    // 叠色后的背景亮度按 bleed 向不利于该前景色的方向偏移，再算对比度。
    private static float contrastAt(float bgLum, float bleed, float tintLum, float opacity, boolean darkForeground) {
        // The shifted luminance moves toward the foreground's own shade by bleed, scaled by the
        // visible background share, and is then clamped. For example, opacity 0.40, bgLum 0.5,
        // tintLum 1.0 and bleed 0.1 give effective 0.3 + 0.4 = 0.7, and a dark-text value of 0.7 -
        // 0.06 = 0.64.
        float capped = Math.min(opacity, 0.94f);        // 至少留 6% 背景
        float effective = bgLum * (1 - capped) + tintLum * capped;
        float shifted = effective + (darkForeground ? -1 : 1) * bleed * (1 - capped);
        if (darkForeground) return contrast(Math.max(0, shifted), luminance(FOREGROUND_DARK));
        return contrast(luminance(FOREGROUND_LIGHT), Math.min(1, shifted));
    }

    // 页面背景已装好时直接设卡片透明度，否则登记下来等 applyToPage 处理。
    static void styleCard(View card) {
        Context context = card.getContext();
        // Only views in an Activity context are handled. Until the content view carries an
        // AppBackdrop, the card is remembered (only while the background is active) for
        // stylePendingCards.
        if (!(context instanceof Activity)) return;
        View page = ((Activity) context).findViewById(android.R.id.content);
        if (page == null || !(page.getBackground() instanceof AppBackdrop)) {
            if (isActive(context)) PENDING_CARDS.put(card, Boolean.TRUE);
            return;
        }
        setCardAlpha(card, cardAlpha(context));
    }

    private static void setCardAlpha(View card, int alpha) {
        Drawable background = card.getBackground();
        // mutate() keeps the alpha change from reaching other views that share the drawable's
        // state.
        if (background != null) background.mutate().setAlpha(alpha);
    }

    private static void stylePendingCards(Activity activity) {
        List<View> cards;
        synchronized (PENDING_CARDS) {
            cards = new ArrayList<>(PENDING_CARDS.keySet());
        }
        int alpha = cardAlpha(activity);
        for (View card : cards) {
            // Only this activity's cards are styled and removed; cards of other activities stay
            // pending until their own page is set up.
            if (card.getContext() != activity) continue;
            setCardAlpha(card, alpha);
            PENDING_CARDS.remove(card);
        }
    }

    // ===== 页面 =====

    static boolean applyToPage(Activity activity) {
        return applyToPage(activity, false);
    }

    // ignorePagesSwitch 为 true 时不看“铺页面”开关，只要背景可用就应用。
    static boolean applyToPage(Activity activity, boolean ignorePagesSwitch) {
        // Returns false without touching the window when the background is inactive or the content
        // view is not a ViewGroup.
        if (ignorePagesSwitch ? !isActive(activity) : !isActiveForPages(activity)) return false;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return false;
        goEdgeToEdge(activity.getWindow());
        content.setBackground(new AppBackdrop(content));
        // With the window edge to edge, padding comes from the system-bar insets plus the page
        // side padding. The bottom uses the larger of the bar and keyboard insets, and the insets
        // are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int side = UiKit.pageSidePadding(activity);
            view.setPadding(bars.left + side, bars.top, bars.right + side, Math.max(bars.bottom, ime.bottom));
            return insets;
        });
        ViewCompat.requestApplyInsets(content);
        // 去掉子视图上与页面底色相同的纯色背景，露出背景图。
        int pageColor = ContextCompat.getColor(activity, R.color.page_background);
        ViewGroup group = (ViewGroup) content;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Drawable background = child.getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == pageColor) {
                child.setBackground(null);
            }
        }
        // Runs after the AppBackdrop is set, so later styleCard calls take the direct path instead
        // of queuing.
        stylePendingCards(activity);
        PageTheming.install(activity, content);
        updateSystemBarIcons(activity, content);
        return true;
    }

    static void goEdgeToEdge(Window window) {
        // Makes both bars transparent. On API 29 and up, contrast enforcement is turned off so the
        // system adds no scrim over the picture.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    static void updateSystemBarIcons(Activity activity, View view) {
        // Sets icons from the theme first, then refines the status bar from the picture's
        // brightness once it can be measured.
        UiKit.setSystemBarIcons(activity, !ThemeSettings.isNight(activity));
        refreshStatusBarIcons(activity, view, null);
    }

    // 按状态栏下方背景的亮度切换状态栏图标深浅；缩略图就绪后再算一次。
    static void refreshStatusBarIcons(Activity activity, View view, BooleanSupplier condition) {
        Runnable update = () -> {
            // Skips the update when the activity is finishing or destroyed, when the condition is
            // false, when the root has no size, or when the thumbnail is missing (result -1).
            // Otherwise it passes luminance > 0.35 of the strip under the status bar to
            // UiKit.setStatusBarIcons.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (condition != null && !condition.getAsBoolean()) return;
            View root = view.getRootView();
            int width = root.getWidth();
            int height = root.getHeight();
            if (width <= 0 || height <= 0) return;
            // The strip height is the larger of the view's top padding and the status-bar inset.
            int statusBottom = Math.max(view.getPaddingTop(), UiKit.statusBarInset(activity));
            float luminance = regionLuminance(activity, width, height, 0, statusBottom);
            if (luminance >= 0f) UiKit.setStatusBarIcons(activity, luminance > 0.35f);
        };
        // Runs now and again when image() reports back. Blur 0 asks only for the base, which also
        // builds the thumbnail. If the base is already cached, image() returns without queuing, so
        // only the direct post runs.
        image(activity, 0, () -> view.post(update));
        view.post(update);
    }

    private static SharedPreferences preferences(Context context) {
        // Goes through the application context so that any Context reaches the same preferences
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static int clamp(int value, int min, int max) {
        // For example, clamp(130, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; 24 dp at density 2.75 gives 66.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // 卡片色调决策的结果，带上次状态用于迟滞。
    static final class Glass {
        /**
         * Per-card state that decide() rewrites on every call. While decided is false the
         * first-time thresholds apply. alpha holds the glass opacity fraction, and contrast holds
         * the ratio for the chosen foreground.
         */
        float alpha;
        float contrast;
        boolean decided;
        boolean lightTint = true;
        boolean darkForeground = true;
    }
}
