/*
 * Process-wide least-recently-used cache of avatar bitmaps keyed by string, with a budget of about
 * 8 MiB counted in KiB.
 */
package com.daldenia.cn;

import android.graphics.Bitmap;
import android.util.LruCache;

final class AvatarBitmapCache {
  /**
   * 8 * 1024 = 8192 units; with sizeOf in KiB, that is 8 MiB of pixel data before the oldest
   * entries are evicted.
   */
  private static final LruCache<String, Bitmap> CACHE =
      new LruCache<String, Bitmap>(8 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          // Example: a 100x100 ARGB_8888 bitmap is 40,000 bytes, counted as 39; anything under 1
          // KiB still counts as 1.
          return Math.max(1, value.getByteCount() / 1024);
        }
      };

  private AvatarBitmapCache() {}

  static synchronized Bitmap get(String key) {
    // Returns null on a miss; a hit also marks the entry most recently used.
    return CACHE.get(key);
  }

  static synchronized void put(String key, Bitmap bitmap) {
    // LruCache rejects null keys and values, so those, and empty keys, are ignored silently.
    if (key == null || key.isEmpty() || bitmap == null) return;
    CACHE.put(key, bitmap);
  }
}
