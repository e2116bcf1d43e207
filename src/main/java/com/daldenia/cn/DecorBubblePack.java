/*
 * Turns an on-disk decoration directory into an immutable chat-bubble description, and shares the
 * decoded images between all packs. parse reads the manifest and meta JSON, clamps every size,
 * inset and animation value, and keeps up to 16 valid overlay layers. It then scales the geometry
 * down so insets, overflow and total footprint stay under the MAX_* limits, and samples the base
 * image's centre colour. Parsed packs are cached by absolute directory path; bitmaps go into a
 * byte-budgeted LruCache keyed by absolute file path. peekShared decodes on one daemon thread,
 * merges concurrent requests for the same file and posts their callbacks to the main thread.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class DecorBubblePack {

    /**
     * parse accepts a manifest only when its "format" equals this value and its "schema" is
     * exactly 1.
     */
    static final String FORMAT = "yiban.bubble";

    // 文本安全域上限。
    static final float MAX_PADDING_X = 80F;
    static final float MAX_PADDING_Y = 60F;
    // 内容域：用于派生标准缩放。
    static final float STANDARD_LINE = 21.75F;
    /**
     * Target height for one text line plus vertical padding, so the padding budget in standardFit
     * is 47.5 - 21.75 = 25.75.
     */
    static final float STANDARD_TARGET = 47.5F;
    /**
     * Lowest factor standardFit returns, however large the padding or slices are.
     */
    static final float STANDARD_FLOOR = 0.5F;

    // 最小气泡与整体占位上限。
    static final float MAX_MIN_WIDTH = 130F;
    static final float MAX_MIN_HEIGHT = 90F;
    /**
     * Footprint limits cover the minimum bubble plus the layer overflow on both sides, as computed
     * in fitFactor.
     */
    static final float MAX_FOOTPRINT_W = 210F;
    static final float MAX_FOOTPRINT_H = 150F;
    // 外挂层可以轻度伸出气泡，但本身仍有最大像素与安全域约束。
    static final float MAX_OVERFLOW = 40F;

    /**
     * Keyed by the absolute pack directory path; nothing here removes entries. A failed parse is
     * not stored, so it is retried on the next load.
     */
    private static final Map<String, DecorBubblePack> PACKS = new ConcurrentHashMap<>();
    /**
     * sizeOf returns byte counts, so the budget below is measured in bytes, not entries.
     */
    private static final LruCache<String, Bitmap> BITMAPS =
            new LruCache<String, Bitmap>(bitmapBudget()) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * One eighth of the max heap, held between 8 MiB and 48 MiB; a 256 MiB heap gives 32 MiB, a
     * 512 MiB heap would give 64 MiB but is capped at 48.
     */
    private static int bitmapBudget() {
        return (int) Math.max(8L << 20, Math.min(48L << 20, Runtime.getRuntime().maxMemory() / 8));
    }
    /**
     * A single worker serialises all background decodes; as a daemon thread it does not keep the
     * process alive.
     */
    private static final ExecutorService DECODER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "daldenia-decor-decode");
                t.setDaemon(true);
                return t;
            });
    /**
     * Presence of a key means a decode of that file is in flight; the list holds the callbacks to
     * post when it ends.
     */
    private static final Map<String, List<Runnable>> DECODING = new ConcurrentHashMap<>();
    /**
     * Keys are "account/itemId"; they are never removed, so each pair is fetched at most once per
     * process, even after a failure.
     */
    private static final Set<String> FETCHING =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    final long itemId;
    final String version;
    final String name;
    final File directory;

    final String baseSrc;
    // 已缩放后的逻辑占位。
    final float width;
    final float height;
    // 基础贴图九宫切片。
    final float sliceL;
    final float sliceT;
    final float sliceR;
    final float sliceB;
    // 已经适配后的文本安全域。
    final float padL;
    final float padT;
    final float padR;
    final float padB;
    // 默认文字色和镜像开关来自包元数据。
    final int textColor;
    final boolean mirror;
    final boolean mirrorCharacter;
    final List<Layer> layers;
    // 基线图中心采样色；中心近乎透明时为白色。
    final int centerColor;

    private DecorBubblePack(long itemId,
            String version,
            String name,
            File directory,
            String baseSrc,
            float width,
            float height,
            float[] slice,
            float[] pad,
            int textColor,
            boolean mirror,
            boolean mirrorCharacter,
            List<Layer> layers,
            int centerColor) {
        this.itemId = itemId;
        this.version = version;
        this.name = name;
        this.directory = directory;
        this.baseSrc = baseSrc;
        this.width = width;
        this.height = height;
        sliceL = slice[0];
        sliceT = slice[1];
        sliceR = slice[2];
        sliceB = slice[3];
        padL = pad[0];
        padT = pad[1];
        padR = pad[2];
        padB = pad[3];
        this.textColor = textColor;
        this.mirror = mirror;
        this.mirrorCharacter = mirrorCharacter;
        this.layers = Collections.unmodifiableList(layers);
        this.centerColor = centerColor;
    }

    // 缓存命中直接返回；否则后台解码，完成后在主线程通知等待者。
    static Bitmap peekShared(File directory, String src, Runnable ready) {
        String key = new File(directory, src).getAbsolutePath();
        Bitmap cached = BITMAPS.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        List<Runnable> waiters = new CopyOnWriteArrayList<>();
        // putIfAbsent decides ownership: the first caller starts the decode, later callers join
        // the existing list.
        List<Runnable> owner = DECODING.putIfAbsent(key, waiters);
        if (owner != null) {
            // computeIfPresent appends while the map holds the entry. A null result means the
            // decode finished in the meantime, so ready is posted at once and its retry should hit
            // the cache. Once 64 callbacks are queued, further ones are dropped.
            if (ready != null && DECODING.computeIfPresent(key, (k, list) -> {
                if (list.size() < 64) list.add(ready);
                return list;
            }) == null) MAIN.post(ready);
            return null;
        }
        // The owner adds its callback before submitting the task, so the finally block always sees
        // it.
        if (ready != null) waiters.add(ready);
        DECODER.execute(() -> {
            try {
                decodeShared(directory, src);
            } finally {
                // Removal happens even if decoding returned null or threw. Waiters are still
                // posted, and a retry after a failure starts a new decode.
                List<Runnable> done = DECODING.remove(key);
                if (done != null) for (Runnable waiter : done) MAIN.post(waiter);
            }
        });
        return null;
    }

    Bitmap peek(String src, Runnable ready) {
        return peekShared(directory, src, ready);
    }

    // 逻辑气泡至少比最小切片域宽高 1，保持正文占位非空。
    float minWidth() { return sliceL + sliceR + 1F; }
    float minHeight() { return sliceT + sliceB + 1F; }

    /**
     * Outgoing bubbles use mirror (from mirror_user or mirror); other bubbles use
     * mirror_character.
     */
    boolean mirroredFor(boolean outgoing) {
        return outgoing ? mirror : mirrorCharacter;
    }

    /**
     * A pack with no layers is static.
     */
    boolean animated() {
        for (Layer layer : layers) if (layer.animated()) return true;
        return false;
    }

    /**
     * Values here are already clamped by parseLayer and possibly scaled by scaleLayer.
     */
    static final class Layer {
        final String src;
        // 逻辑占位。
        final float w;
        final float h;
        final float rotate;
        final float opacity;
        // 相对宿主气泡容器的锚点比例：0=左/上，1=右/下。
        final float ax;
        final float ay;
        /**
         * Offsets in logical units from the anchor point; they are scaled along with the pack.
         */
        final float dx;
        final float dy;
        /**
         * One of float, swing, spin, pulse, blink, or empty for none.
         */
        final String anim;
        final long duration;
        final long delay;
        /**
         * Meaning depends on anim: float is a pixel offset up to ±60 (scaled), swing is up to
         * ±180, spin is only a direction ±1, pulse is a percentage from -90 to 200, blink is 0 to
         * 1.
         */
        final float amount;
        // 序列帧；0 表示普通单图，frames>=2 才按序列帧播放。
        final int frames;
        final int fps;
        /**
         * Columns in the sprite sheet, from 1 to frames; rows follow from frames and cols.
         */
        final int cols;

        Layer(String src, float w, float h, float rotate, float opacity,
                float ax, float ay, float dx, float dy, String anim,
                long duration, long delay, float amount,
                int frames, int fps, int cols) {
            this.src = src;
            this.w = w;
            this.h = h;
            this.rotate = rotate;
            this.opacity = opacity;
            this.ax = ax;
            this.ay = ay;
            this.dx = dx;
            this.dy = dy;
            this.anim = anim;
            this.duration = duration;
            this.delay = delay;
            this.amount = amount;
            this.frames = frames;
            this.fps = fps;
            this.cols = cols;
        }

        boolean isSprite() { return frames >= 2; }
        boolean animated() { return !anim.isEmpty() || frames >= 2; }
    }

    /**
     * A non-positive id returns null without touching disk. Any exception from parse is swallowed
     * and nothing is cached, so a broken pack is re-parsed on each call.
     */
    static DecorBubblePack load(Context context, long itemId) {
        if (itemId <= 0) return null;
        File dir = DecorStore.localPack(context, itemId);
        if (dir == null) return null;
        String key = dir.getAbsolutePath();
        DecorBubblePack cached = PACKS.get(key);
        if (cached != null) return cached;
        DecorBubblePack parsed = null;
        try {
            parsed = parse(itemId, dir);
        } catch (Exception e) { /* 包损坏只影响视觉装饰 */ }
        if (parsed != null) PACKS.put(key, parsed);
        return parsed;
    }

    // 先找本地包；没有时才按查看时的版本加载。
    static DecorBubblePack loadForView(Context context, long itemId,
            long viewedConstantId) {
        DecorBubblePack current = load(context, itemId);
        // A view pack is tried only when no local pack loads and both ids are positive.
        if (current != null || itemId <= 0 || viewedConstantId <= 0) {
            return current;
        }
        File dir;
        try {
            dir = DecorStore.ensureViewPack(context, itemId, viewedConstantId);
            if (dir == null) return null;
        } catch (Exception e) {
            return null;
        }
        // Shares the PACKS cache with load; different directories give different keys, so each is
        // parsed separately.
        String key = dir.getAbsolutePath();
        DecorBubblePack cached = PACKS.get(key);
        if (cached != null) return cached;
        DecorBubblePack parsed = null;
        try {
            parsed = parse(itemId, dir);
        } catch (Exception e) {
            // 解析失败回默认气泡，不影响消息。
        }
        if (parsed != null) PACKS.put(key, parsed);
        return parsed;
    }

    static DecorBubblePack loadPreview(Context context, long itemId) {
        if (itemId <= 0) return null;
        File dir;
        try {
            // Passes 0 where loadForView passes the viewed id; exceptions from DecorStore mean no
            // decoration.
            dir = DecorStore.ensureViewPack(context, itemId, 0);
            if (dir == null) return null;
        } catch (Exception e) {
            // 获取失败视为没有装饰。
            return null;
        }
        String key = dir.getAbsolutePath();
        DecorBubblePack cached = PACKS.get(key);
        if (cached != null) return cached;
        DecorBubblePack parsed = null;
        try {
            parsed = parse(itemId, dir);
        } catch (Exception e) { /* 包损坏视为没有装饰 */ }
        if (parsed != null) PACKS.put(key, parsed);
        return parsed;
    }

    // 后台拉取道具包；同一账号同一道具只发起一次，失败忽略。
    static void fetchLater(Context context, long itemId) {
        if (itemId <= 0) return;
        // The background task keeps only the application context.
        Context app = context.getApplicationContext();
        String key = AppStorage.voiceCallAccount(app) + "/" + itemId;
        // Set.add returns false for a key already present, which stops a duplicate fetch.
        if (!FETCHING.add(key)) return;
        DecorStore.runInBackground(() -> {
            try {
                DecorStore.ensurePack(app, itemId);
            } catch (Exception e) {
                // 拉取失败不影响消息，这个道具本次当没有。
            }
        });
    }

    /**
     * Order matters: the manifest is validated first, then sizes and slices are fitted, layers are
     * parsed, the scale factor is applied, and finally the base bitmap is decoded. Exceptions from
     * readJson propagate to the load methods, which swallow them.
     */
    private static DecorBubblePack parse(long itemId, File dir) {
        JSONObject manifest = DecorStore.readJson(new File(dir, DecorStore.FILE_MANIFEST));
        if (!FORMAT.equals(manifest.optString("format"))
                || manifest.optInt("schema", 0) != 1) return null;
        JSONObject meta = DecorStore.readJson(new File(dir, "meta.json"));
        JSONObject size = manifest.optJSONObject("size");
        // A missing size or value becomes 0 and is clamped to 1.
        float width = clamp(size == null ? 0F : (float) size.optDouble("w", 0D),
                1F, 400F);
        float height = clamp(size == null ? 0F : (float) size.optDouble("h", 0D),
                1F, 400F);
        JSONObject base = manifest.optJSONObject("base");
        if (base == null) return null;
        // 没有基线图就无法取中心色，视为不可用。
        String baseSrc = base.optString("src");
        if (!usable(dir, baseSrc)) return null;
        float[] slice = box(base.optJSONObject("slice"));
        float[] pad = box(base.optJSONObject("padding"));
        // Keeps left+right slices within width-1. Example: width 30 with slices 20 and 20 gives
        // limit 29 and factor 0.725, so each slice becomes 14.5.
        fitPair(slice, 0, 2, width - 1F);
        fitPair(slice, 1, 3, height - 1F);

        JSONObject text = manifest.optJSONObject("text");
        // Falls back to the default colour when the value is missing, cannot be parsed, or has
        // zero alpha.
        int textColor = parseColor(text == null ? "" : text.optString("color"), 0xFF2A2F37);

        List<Layer> layers = new ArrayList<>();
        JSONArray raw = manifest.optJSONArray("layers");
        // Invalid layers are skipped without counting, so up to 16 valid ones are kept from any
        // number of entries.
        for (int i = 0; raw != null && i < raw.length() && layers.size() < 16; i++) {
            Layer layer = parseLayer(dir, raw.optJSONObject(i));
            if (layer != null) layers.add(layer);
        }
        // The mere presence of standard_fit, whatever its value, turns off the derived factor. The
        // smaller factor wins and is applied only below 1, so packs are never enlarged.
        float fitFactor = manifest.has("standard_fit") ? 1F
                : standardFit(slice, pad);
        float factor = Math.min(fitFactor(slice, pad, layers), fitFactor);
        if (factor < 1F) {
            width *= factor;
            height *= factor;
            // Slices and padding are scaled with the size, keeping their proportions to the
            // bubble.
            for (int i = 0; i < 4; i++) {
                slice[i] *= factor;
                pad[i] *= factor;
            }
            List<Layer> scaled = new ArrayList<>(layers.size());
            for (Layer layer : layers) scaled.add(scaleLayer(layer, factor));
            layers = scaled;
        }

        // A name in meta.json takes precedence over the manifest name.
        String name = meta.optString("name", manifest.optString("name"));
        // 优先读 mirror_user，没有时回退 mirror。
        boolean mirror = manifest.optBoolean(
                !manifest.has("mirror_user") ? "mirror" : "mirror_user", false);
        boolean mirrorCharacter = manifest.optBoolean("mirror_character", false);
        // This instance exists only so bitmap() can resolve baseSrc against dir; its centre colour
        // is a placeholder.
        DecorBubblePack probe = new DecorBubblePack(itemId, meta.optString("version"),
                name, dir, baseSrc, width, height, slice, pad,
                textColor, mirror, mirrorCharacter, layers, 0xFFFFFFFF);
        // Decodes synchronously on the calling thread and stores the result in the shared cache. A
        // base image that cannot be decoded rejects the whole pack.
        Bitmap base0 = probe.bitmap(baseSrc);
        if (base0 == null) return null;
        // 取基线图正中心像素；近乎透明时用白色。
        int pixel = base0.getPixel(base0.getWidth() / 2, base0.getHeight() / 2);
        // Alpha below 40 gives white; otherwise alpha is forced opaque, so 0x80FF0000 becomes
        // 0xFFFF0000.
        int color = Color.alpha(pixel) < 40 ? 0xFFFFFFFF : pixel | 0xFF000000;
        return new DecorBubblePack(itemId, probe.version, name, dir, baseSrc,
                width, height, slice, pad, textColor, probe.mirror,
                probe.mirrorCharacter, layers, color);
    }

    // 外挂层在旋转、动画下可能占用的半径，以及浮动幅度。
    static float[] extent(Layer layer) {
        float rx = layer.w / 2F, ry = layer.h / 2F;
        if (layer.rotate != 0F || "swing".equals(layer.anim) || "spin".equals(layer.anim)) {
            rx = ry = (float) Math.hypot(layer.w, layer.h) / 2F;
        }
        if ("pulse".equals(layer.anim) && layer.amount > 0F) {
            float scale = 1F + layer.amount / 100F;
            rx *= scale;
            ry *= scale;
        }
        return new float[]{rx, ry, "float".equals(layer.anim) ? Math.abs(layer.amount) : 0F};
    }

    /**
     * Measures how far layers stick out of the minimum bubble (ibw×ibh) on each side. The layer
     * centre is anchor position + offset + half size. Float amplitude is added on the top side
     * only. Each limit then gives limit/value and the smallest ratio wins.
     */
    static float fitFactor(float[] s, float[] p, List<Layer> ls) {
        float ibw = s[0] + s[2] + 1F, ibh = s[1] + s[3] + 1F;
        float er = 0F, el = 0F, et = 0F, eb = 0F;
        for (Layer layer : ls) {
            float[] ext = extent(layer);
            float cx = layer.ax * ibw + layer.dx + layer.w / 2F;
            float cy = layer.ay * ibh + layer.dy + layer.h / 2F;
            el = Math.max(el, -(cx - ext[0]));
            et = Math.max(et, -(cy - ext[1] - ext[2]));
            // For right- or bottom-anchored layers the overhang is measured straight from the
            // anchor edge.
            er = Math.max(er, layer.ax >= 1F
                    ? layer.dx + layer.w / 2F + ext[0] : cx + ext[0] - ibw);
            eb = Math.max(eb, layer.ay >= 1F
                    ? layer.dy + layer.h / 2F + ext[1] : cy + ext[1] - ibh);
        }
        float os = Math.max(Math.max(el, er), Math.max(et, eb));
        // Example: a minimum width of 260 gives 130/260 = 0.5.
        float f = Math.min(1F, ratio(MAX_MIN_WIDTH, ibw));
        f = Math.min(f, ratio(MAX_MIN_HEIGHT, ibh));
        f = Math.min(f, ratio(MAX_PADDING_X, p[0] + p[2]));
        f = Math.min(f, ratio(MAX_PADDING_Y, p[1] + p[3]));
        f = Math.min(f, ratio(MAX_OVERFLOW, os));
        f = Math.min(f, ratio(MAX_FOOTPRINT_W, ibw + el + er));
        f = Math.min(f, ratio(MAX_FOOTPRINT_H, ibh + et + eb));
        // With the 0.2 floor, values more than five times a limit still exceed it after scaling.
        return Math.max(0.2F, f);
    }

    /**
     * Returns 1 when the value is within the limit or not positive, so it never divides by zero.
     */
    private static float ratio(float limit, float value) {
        return value > limit && value > 0F ? limit / value : 1F;
    }

    // 未在元数据声明时派生：纵向 padding 加一行内容、纵向切片都不超过目标高度。
    static float standardFit(float[] slice, float[] pad) {
        float cap = 1F;
        float padY = pad[1] + pad[3];
        if (padY > 0F && STANDARD_LINE + padY > STANDARD_TARGET) {
            cap = Math.min(cap, (STANDARD_TARGET - STANDARD_LINE) / padY);
        }
        float sliceY = slice[1] + slice[3];
        if (sliceY > 0F && sliceY + 1F > STANDARD_TARGET) {
            cap = Math.min(cap, (STANDARD_TARGET - 1F) / sliceY);
        }
        // 0.001 精度向下取整：乘积不能被浮点表示误差重新推过内容域。
        return Math.max(STANDARD_FLOOR, Math.min(1F,
                (float) (Math.floor(cap * 1000D) / 1000D)));
    }

    /**
     * Only lengths scale: size, offsets and the float amplitude in pixels. Angles, pulse
     * percentages, opacity, anchors and timing stay unchanged.
     */
    static Layer scaleLayer(Layer layer, float factor) {
        float amount = "float".equals(layer.anim) ? layer.amount * factor : layer.amount;
        return new Layer(layer.src, layer.w * factor, layer.h * factor,
                layer.rotate, layer.opacity, layer.ax, layer.ay,
                layer.dx * factor, layer.dy * factor, layer.anim,
                layer.duration, layer.delay, amount,
                layer.frames, layer.fps, layer.cols);
    }

    /**
     * Returns null for a missing object or an unusable src. Unknown anim types become empty, which
     * leaves the layer static unless it has sprite frames.
     */
    static Layer parseLayer(File dir, JSONObject obj) {
        if (obj == null) return null;
        String src = obj.optString("src");
        if (!usable(dir, src)) return null;
        float w = clamp((float) obj.optDouble("w", 0D), 1F, 400F);
        float h = clamp((float) obj.optDouble("h", 0D), 1F, 400F);
        float[] anchor = anchor(obj.optString("anchor", "tl"));
        JSONObject anim = obj.optJSONObject("anim");
        String type = anim == null ? "" : anim.optString("type");
        if (!"float".equals(type) && !"swing".equals(type)
                && !"spin".equals(type) && !"pulse".equals(type)
                && !"blink".equals(type)) {
            type = "";
        }
        float amount = anim == null ? 0F : (float) anim.optDouble("amount", 0D);
        if ("float".equals(type)) {
            amount = clamp(amount, -60F, 60F);
        } else if ("swing".equals(type)) {
            amount = clamp(amount, -180F, 180F);
        } else if ("spin".equals(type)) {
            // Only the sign is kept; 0 or a missing amount spins in the positive direction.
            amount = amount < 0 ? -1F : 1F;
        } else if ("pulse".equals(type)) {
            amount = clamp(amount, -90F, 200F);
        } else if ("blink".equals(type)) {
            amount = clamp(amount, 0F, 1F);
        }
        // Duration is held to 400–10000 ms (default 2000); delay to 0–10000 ms.
        long duration = anim == null ? 2000L
                : (long) clamp(anim.optLong("duration", 2000L), 400F, 10000F);
        long delay = anim == null ? 0L
                : (long) clamp(anim.optLong("delay", 0L), 0F, 10000F);
        // 可选序列帧。
        int frames = 0, fps = 12, cols = 1;
        JSONObject sprite = obj.optJSONObject("sprite");
        if (sprite != null) {
            // A single frame is treated as no sprite. cols defaults to frames, so 8 frames with no
            // cols lay out as one row of 8.
            frames = (int) clamp(sprite.optInt("frames", 0), 0F, 48F);
            if (frames < 2) frames = 0;
            fps = (int) clamp(sprite.optInt("fps", 12), 1F, 60F);
            cols = (int) clamp(sprite.optInt("cols", frames), 1F, Math.max(1, frames));
        }
        // % keeps the sign, so -450 becomes -90. A NaN opacity or offset becomes the lower bound
        // through clamp.
        return new Layer(src, w, h, (float) obj.optDouble("rotate", 0D) % 360F,
                clamp((float) obj.optDouble("opacity", 1D), 0F, 1F),
                anchor[0], anchor[1],
                clamp((float) obj.optDouble("dx", 0D), -400F, 400F),
                clamp((float) obj.optDouble("dy", 0D), -400F, 400F),
                type, duration, delay, amount, frames, fps, cols);
    }

    // 复用白名单校验；额外拒绝 .json 控制文件冒充贴图。
    private static boolean usable(File dir, String src) {
        // The file must also exist as a regular file inside dir.
        return DecorStore.allowedEntry(src) && !src.toLowerCase(Locale.ROOT).endsWith(".json")
                && new File(dir, src).isFile();
    }

    /**
     * A missing object gives all zeros; each side is held to 0–200, and NaN becomes 0.
     */
    private static float[] box(JSONObject obj) {
        float[] result = new float[4];
        if (obj == null) return result;
        result[0] = clamp((float) obj.optDouble("l", 0D), 0F, 200F);
        result[1] = clamp((float) obj.optDouble("t", 0D), 0F, 200F);
        result[2] = clamp((float) obj.optDouble("r", 0D), 0F, 200F);
        result[3] = clamp((float) obj.optDouble("b", 0D), 0F, 200F);
        return result;
    }

    /**
     * Scales both sides proportionally to fit limit. A negative limit zeroes both, and a sum
     * already within limit is left untouched.
     */
    private static void fitPair(float[] v, int a, int b, float limit) {
        float sum = v[a] + v[b];
        if (sum <= limit || sum <= 0F) return;
        float factor = Math.max(0F, limit) / sum;
        v[a] *= factor;
        v[b] *= factor;
    }

    /**
     * Unknown codes fall back to top-left.
     */
    private static float[] anchor(String value) {
        switch (value) {
            case "tr":
                return new float[]{1F, 0F};
            case "bl":
                return new float[]{0F, 1F};
            case "br":
                return new float[]{1F, 1F};
            case "l":
                return new float[]{0F, 0.5F};
            case "r":
                return new float[]{1F, 0.5F};
            case "t":
                return new float[]{0.5F, 0F};
            case "b":
                return new float[]{0.5F, 1F};
            case "c":
                return new float[]{0.5F, 0.5F};
            case "tl":
            default:
                return new float[]{0F, 0F};
        }
    }

    /**
     * Zero alpha counts as unset, so a colour like #00FFFFFF falls back instead of drawing
     * invisible text.
     */
    static int parseColor(String value, int fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try {
            int color = Color.parseColor(value.trim());
            return Color.alpha(color) == 0 ? fallback : color;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    static float clamp(float value, float min, float max) {
        // Math.max and Math.min would pass NaN through, so NaN is mapped to min explicitly.
        if (Float.isNaN(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Decodes on the calling thread when the image is not cached.
     */
    Bitmap bitmap(String src) {
        return decodeShared(directory, src);
    }

    // 长边下采样到不超过 1024px，防止大图耗尽内存。
    static Bitmap decodeShared(File directory, String src) {
        String key = new File(directory, src).getAbsolutePath();
        Bitmap cached = BITMAPS.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(key, bounds);
            // The bounds pass reads only the header; non-positive dimensions mean the file is not
            // a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turns off density scaling so the bitmap size depends only on the sample.
            options.inScaled = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(key, options);
            if (bitmap != null) BITMAPS.put(key, bitmap);
            return bitmap;
        } catch (OutOfMemoryError e) {
            // On running out of memory, every cached bitmap is dropped and nothing is stored for
            // this file.
            BITMAPS.evictAll();
            return null;
        }
    }

    /**
     * Decodes the base and every layer image synchronously into the shared cache, so later peek
     * calls hit at once.
     */
    void warmUp() {
        bitmap(baseSrc);
        for (Layer layer : layers) bitmap(layer.src);
    }
}
