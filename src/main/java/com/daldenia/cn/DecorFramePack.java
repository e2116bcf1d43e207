/*
 * Reads an unpacked avatar-frame package from disk into two layer lists, one drawn behind the
 * avatar and one in front, plus the frame's canvas and avatar sizes in dp. The three loaders
 * differ only in how they find the directory; each returns null for bad ids, a missing directory
 * or a failed parse, and caches good results by absolute path in a shared concurrent map. Layer
 * parsing and bitmap decoding go through DecorBubblePack's shared helpers. canvasPx and overflowPx
 * scale the frame to a given avatar size.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个已解压到磁盘的装扮头像框包。
 * <p>
 * 层解析和位图缓存复用 {@link DecorBubblePack}；这里只多算框怎么叠到头像上。
 */
final class DecorFramePack {
  /** manifest 的 format 字段值。 */
  static final String FORMAT = "yiban.frame";

  final long itemId;
  final String version;
  final String name;
  final File directory;
  final List<DecorBubblePack.Layer> below;/* z=below，先画（头像后面），露在环外 */
  final List<DecorBubblePack.Layer> above;/* z=above，后画（头像前面），盖在环上 */

  /** 框画布边长。 */
  final float canvas;
  /** 头像直径；与 {@code canvas} 之比决定框超出头像多少。 */
  final float avatarSize;

  /**
   * Parsed packs keyed by directory path; this class only adds entries and never removes any.
   */
  private static final Map<String, DecorFramePack> PACKS = new ConcurrentHashMap<>();

  private DecorFramePack(long itemId, String version, String name, File directory,
      float canvas, float avatarSize, List<DecorBubblePack.Layer> below, List<DecorBubblePack.Layer> above) {
    this.itemId = itemId;
    this.version = version;
    this.name = name;
    this.directory = directory;
    this.canvas = canvas;
    this.avatarSize = avatarSize;
    this.below = Collections.unmodifiableList(below);
    this.above = Collections.unmodifiableList(above);
  }

  /** 没下、或坏包，都是 null——头像退回普通显示。 */
  static DecorFramePack load(Context context, long itemId) {
    if (itemId <= 0) return null;
    File dir = DecorStore.localPack(context, itemId);
    if (dir == null) return null;
    String key = dir.getAbsolutePath();
    DecorFramePack hit = PACKS.get(key);
    if (hit != null) return hit;
    DecorFramePack pack = null;
    // Parse errors are swallowed and not cached, so the next call tries to parse again.
    try { pack = parse(itemId, dir); } catch (Exception ignored) {}
    if (pack != null) PACKS.put(key, pack);
    return pack;
  }

  /** 按查看场景取包（两个 id 都须有效）；取不到或坏包返回 null。 */
  static DecorFramePack loadForView(Context context, long itemId, long chainNftId) {
    // Both ids must be positive, otherwise nothing is fetched.
    if (itemId <= 0 || chainNftId <= 0) return null;
    try {
      File directory = DecorStore.ensureViewPack(context, itemId, chainNftId);
      if (directory == null) return null;
      String key = directory.getAbsolutePath();
      DecorFramePack hit = PACKS.get(key);
      if (hit != null) return hit;
      DecorFramePack pack = parse(itemId, directory);
      if (pack != null) PACKS.put(key, pack);
      return pack;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** 预览用的包（第二个 id 传 0）；取不到或坏包返回 null。 */
  static DecorFramePack loadPreview(Context context, long itemId) {
    if (itemId <= 0) return null;
    try {
      File directory = DecorStore.ensureViewPack(context, itemId, 0L);
      if (directory == null) return null;
      String key = directory.getAbsolutePath();
      DecorFramePack hit = PACKS.get(key);
      if (hit != null) return hit;
      DecorFramePack pack = parse(itemId, directory);
      if (pack != null) PACKS.put(key, pack);
      return pack;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** 后台拉取这一个框的包。 */
  static void fetchLater(Context context, long itemId) {
    DecorBubblePack.fetchLater(context, itemId);
  }

  private static DecorFramePack parse(long itemId, File directory) {
    JSONObject root = DecorStore.readJson(new File(directory, DecorStore.FILE_MANIFEST));
    // Only this format value with schema 1 is accepted; anything else yields null.
    if (!FORMAT.equals(root.optString("format")) || root.optInt("schema", 0) != 1) return null;
    JSONObject meta = DecorStore.readJson(new File(directory, "meta.json"));

    // clamp 限住坏包给出的尺寸。
    JSONObject canvas = root.optJSONObject("size");
    // Canvas width defaults to 120 and is clamped to 40..400; avatar size defaults to 80 and is
    // clamped to half the canvas up to the canvas, e.g. canvas 120 with avatar 30 gives 60.
    float canvasDp = DecorBubblePack.clamp(canvas == null ? 120f : (float) canvas.optDouble("w", 120f), 40f, 400f);
    JSONObject avatar = root.optJSONObject("avatar");
    float avatarDp = DecorBubblePack.clamp(avatar == null ? 80f : (float) avatar.optDouble("size", 80f),
        canvasDp / 2f, canvasDp);

    List<DecorBubblePack.Layer> below = new ArrayList<>();
    List<DecorBubblePack.Layer> above = new ArrayList<>();
    JSONArray layers = root.optJSONArray("layers");
    // At most 16 usable layers are kept; layers that fail to parse are skipped and not counted,
    // and any z other than "below" goes to the front list.
    for (int i = 0; layers != null && i < layers.length() && below.size() + above.size() < 16; i++) {
      JSONObject layerJson = layers.optJSONObject(i);
      DecorBubblePack.Layer layer = DecorBubblePack.parseLayer(directory, layerJson);
      if (layer == null) continue;
      if ("below".equals(layerJson.optString("z"))) below.add(layer); else above.add(layer);
    }
    // A pack without a single usable layer counts as broken.
    if (below.isEmpty() && above.isEmpty()) return null;
    // The name in meta.json wins over the manifest name.
    String shownName = meta.optString("name", root.optString("name"));
    return new DecorFramePack(itemId, meta.optString("version"), shownName, directory, canvasDp, avatarDp, below, above);
  }

  /** 层位图，走 DecorBubblePack 的共享解码缓存。 */
  Bitmap bitmap(String filename) {
    return DecorBubblePack.decodeShared(directory, filename);
  }

  Bitmap peek(String filename, Runnable onLoaded) {
    return DecorBubblePack.peekShared(directory, filename, onLoaded);
  }

  /** 有没有会动的层。 */
  boolean animated() {
    for (DecorBubblePack.Layer layer : below) if (layer.animated()) return true;
    for (DecorBubblePack.Layer layer : above) if (layer.animated()) return true;
    return false;
  }

  /** 头像尺寸 → 画布尺寸。 */
  float canvasPx(float avatarDp) {
    // Scales the canvas in step with the avatar, e.g. canvas 120 and avatar size 80 drawn at 40 dp
    // give a 60 dp canvas.
    return avatarDp * canvas / avatarSize;
  }

  /** 画布超出头像每边多少。 */
  float overflowPx(float avatarDp) {
    // Half the extra size on each side: with the 60 dp canvas above, (60 - 40) / 2 = 10 dp; never
    // below 0.
    return Math.max(0, (canvasPx(avatarDp) - avatarDp) / 2f);
  }

  /** 预先把各层位图读进内存。 */
  void warmUp() {
    // Decodes every layer's source file through the shared cache, behind layers first, then front
    // ones.
    for (DecorBubblePack.Layer layer : below) bitmap(layer.src);
    for (DecorBubblePack.Layer layer : above) bitmap(layer.src);
  }
}
