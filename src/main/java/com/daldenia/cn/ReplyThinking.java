package com.daldenia.cn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Latest thinking text per reply key, kept in memory and persisted
 * as JSON in the app's files directory.
 */
final class ReplyThinking {
  private static final String FILE = "reply_thinking.json";
  /** Maximum number of keys kept; the oldest are dropped first. */
  private static final int MAX_CHARACTERS = 200;
  /** Longest thinking text kept; longer text is truncated. */
  static final int MAX_CHARS = 20_000;

  private static final Object LOCK = new Object();
  private static JSONObject cache;

  private ReplyThinking() { }

  /** Replace the thinking text for a key. Empty (or null) text
   *  removes the key. */
  static void record(Context context, String key, String raw) {
    if (context == null || key == null || key.isEmpty()) return;
    String text = raw == null ? "" : raw.trim();
    // Cut text keeps MAX_CHARS characters plus the ellipsis, so 25,000 trimmed characters are
    // stored as 20,001.
    if (text.length() > MAX_CHARS) {
      text = text.substring(0, MAX_CHARS) + "…";
    }
    synchronized (LOCK) {
      JSONObject root = load(context);
      if (text.isEmpty()) {
        // Removing an absent key changes nothing, so the file is not rewritten.
        if (root.remove(key) == null) return;
      } else {
        // Re-insert so the key moves to the end; the oldest keys are
        // dropped first when over the limit.
        root.remove(key);
        try {
          root.put(key, new JSONObject()
              .put("text", text)
              .put("at", System.currentTimeMillis()));
        } catch (Exception ignored) {
          // The old entry was already removed from the shared cache, so it stays gone in memory
          // but the file is not rewritten.
          return;
        }
        // Removes keys in insertion order until at most MAX_CHARACTERS remain.
        while (root.length() > MAX_CHARACTERS) {
          Iterator<String> old = root.keys();
          if (!old.hasNext()) break;
          root.remove(old.next());
        }
      }
      save(context, root);
    }
  }

  /** The latest thinking text for a key; "" when none is stored. */
  static String latest(Context context, String key) {
    if (context == null || key == null || key.isEmpty()) return "";
    synchronized (LOCK) {
      JSONObject reply = load(context).optJSONObject(key);
      return reply == null ? "" : reply.optString("text", "");
    }
  }

  /** Removes the thinking text for a key. */
  static void clear(Context context, String key) {
    record(context, key, "");
  }

  /**
   * Callers must hold LOCK; record changes the returned cached object in place.
   */
  private static JSONObject load(Context context) {
    // The file is read at most once per process; after that only the cache is used.
    if (cache != null) return cache;
    JSONObject loaded = new JSONObject();
    File file = new File(context.getApplicationContext().getFilesDir(), FILE);
    if (file.isFile()) {
      try {
        loaded = new JSONObject(new String(
            Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        loaded = new JSONObject();   // corrupt: rebuild empty, keep serving
      }
    }
    cache = loaded;
    return loaded;
  }

  private static void save(Context context, JSONObject root) {
    try {
      File directory = context.getApplicationContext().getFilesDir();
      // Writing to a temp file and renaming keeps the previous file whole if the write stops
      // partway.
      File temp = new File(directory, FILE + ".tmp");
      byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
      try (FileOutputStream output = new FileOutputStream(temp)) {
        output.write(bytes);
      }
      if (!temp.renameTo(new File(directory, FILE))) {
        // Rename failed: write the file directly and remove the temp file.
        try (FileOutputStream output =
            new FileOutputStream(new File(directory, FILE))) {
          output.write(bytes);
        }
        temp.delete();
      }
    } catch (Exception ignored) {
      // Failures are ignored.
    }
  }
}
