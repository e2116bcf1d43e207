/*
 * Packs extra app data into a migration zip and restores it from an extracted copy. export writes
 * the wiki, summary and recall JSONL exports, several app directories and filtered shared
 * preferences, all under the "extras/" entry prefix. When the zip is a ChecksumZipOutputStream,
 * each entry's SHA-256 and size are recorded and finishChecksums appends them as checksums.json;
 * verify later compares such a checksums object with a map of sums computed on the other side.
 * install copies the directories back without overwriting and imports the JSONL files and
 * preferences. inventory and hasLocalRecords count what local data exists.
 */
package com.daldenia.cn;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class MigrationExtras {
    /**
     * Every entry export writes starts with this, so install expects an extracted directory
     * holding the names that follow it.
     */
    static final String PREFIX = "extras/";
    static final String CHECKSUMS = "checksums.json";
    static final String MIN_APP = "1.3.2";
    private static final String WIKI_FILE = "local_wiki.jsonl";
    private static final String SUMMARY_FILE = "context_summary.jsonl";
    private static final String RECALL_FILE = "memory_recall.jsonl";
    private static final String PREFS_FILE = "prefs.json";
    /**
     * Preference file names that are never exported and never imported; backupPreferences checks
     * this set in both directions.
     */
    private static final java.util.Set<String> PREFS_SKIP = new java.util.HashSet<>(java.util.Arrays.asList(
            "auth_session", "api_environment", "app_storage", "cloud_backup", "auto_backup", "server_router",
            "maintenance_state", "app_update", "dev_options", "data_sync", "feature_flags", "model_catalog",
            "app_prompts", "compact_lock", "chat_keyboard", "notification_permission", "chat_summary_cache",
            "image_tasks", "wake_tasks", "wake_client", "token_estimator", "docs_update_badge",
            "announcement_reads", "plaza_hub", "home_weather", "home_usage", "voice_pack_status", "thinking_output"));

    /**
     * Pairs a zip-relative folder name, which always ends in "/", with the local directory it is
     * read from and restored into.
     */
    private static final class Source {
        final String name; final File directory;
        Source(String n, File d) { name = n; directory = d; }
    }

    /**
     * Lets writeBytes run a producer that may throw and turn any failure into a skipped entry.
     */
    private interface BytesSource { byte[] read() throws Exception; }

    private MigrationExtras() {}

    /**
     * export, hasLocalRecords and install all use this same list, so the archive path under
     * "extras/" and the restore target stay matched. For example, "app/fonts/" maps to
     * filesDir/fonts.
     */
    private static List<Source> sources(Context context) {
        File filesDir = context.getApplicationContext().getFilesDir();
        List<Source> result = new ArrayList<>();
        result.add(new Source("decor/", DecorStore.root(context)));
        result.add(new Source("app/theme/", new File(filesDir, "theme")));
        result.add(new Source("app/fonts/", new File(filesDir, "fonts")));
        result.add(new Source("app/character_backgrounds/",
                new File(filesDir, "character_backgrounds")));
        return result;
    }

    static void export(Context context, ZipOutputStream zip) throws IOException {
        byte[] wiki;
        // A failing wiki export is treated like an empty one, and the entry is left out.
        try { wiki = LocalWiki.exportJsonl(context); } catch (Exception e) { wiki = new byte[0]; }
        if (wiki.length > 0) {
            zip.putNextEntry(new ZipEntry(PREFIX + WIKI_FILE));
            copy(new ByteArrayInputStream(wiki), zip); zip.closeEntry();
        }
        writeBytes(zip, PREFIX + SUMMARY_FILE, () -> ContextCompactor.exportJsonl(context));
        writeBytes(zip, PREFIX + RECALL_FILE, () -> MemoryRecall.exportJsonl(context));
        for (Source source : sources(context)) writeDirectory(zip, source.directory, PREFIX + source.name);
        writeBytes(zip, PREFIX + PREFS_FILE, () ->
                exportPreferences(context).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * The pattern needs a lowercase first letter and 2 to 64 characters in total. "Settings" fails
     * on the capital, "a" is too short, "group_chat" fails the prefix rule and "chat_push_state"
     * fails on "push". Because import applies the same test, an archive cannot write to an
     * excluded file.
     */
    private static boolean backupPreferences(String name) {
        return name != null && name.matches("[a-z][a-z0-9_]{1,63}")
                && !PREFS_SKIP.contains(name) && !name.startsWith("group_")
                && !name.contains("aliyun") && !name.contains("push") && !name.contains("sdk");
    }

    /**
     * Builds {"version":1,"files":{file:{key:{"t":tag,"v":value}}}} from every allowed preference
     * file that has at least one storable value. It returns "" when nothing qualifies, and
     * writeBytes then skips prefs.json.
     */
    static String exportPreferences(Context context) throws Exception {
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        JSONObject out = new JSONObject();
        if (files != null) for (File file : files) {
            String file_name = file.getName();
            if (!file_name.endsWith(".xml")) continue;
            // Strips the 4-character ".xml" suffix, so "ui_state.xml" becomes "ui_state", the name
            // getSharedPreferences expects.
            String name = file_name.substring(0, file_name.length() - 4);
            if (!backupPreferences(name)) continue;
            java.util.Map<String, ?> all = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
            if (all == null || all.isEmpty()) continue;
            JSONObject one = new JSONObject();
            for (java.util.Map.Entry<String, ?> item : all.entrySet()) {
                Object value = item.getValue();
                String type; Object stored;
                // The one-letter tags tell importPreferences which typed put to call. Floats are
                // widened to double for JSON, and values of any other type are skipped.
                if (value instanceof String) { type = "s"; stored = value; }
                else if (value instanceof Boolean) { type = "b"; stored = value; }
                else if (value instanceof Integer) { type = "i"; stored = value; }
                else if (value instanceof Long) { type = "l"; stored = value; }
                else if (value instanceof Float) { type = "f"; stored = ((Float) value).doubleValue(); }
                else if (value instanceof java.util.Set<?>) {
                    JSONArray array = new JSONArray();
                    // Set elements are written with String.valueOf, so they always come back as a
                    // string set.
                    for (Object value_item : (java.util.Set<?>) value) array.put(String.valueOf(value_item));
                    type = "ss"; stored = array;
                } else continue;
                one.put(item.getKey(), new JSONObject().put("t", type).put("v", stored));
            }
            if (one.length() > 0) out.put(name, one);
        }
        // Files that yielded no storable keys were never added, so an empty object here means
        // there is nothing to back up.
        if (out.length() == 0) return "";
        return new JSONObject().put("version", 1).put("files", out).toString();
    }

    /**
     * Returns how many keys were passed to editors. Any exception, such as malformed JSON, ends
     * the loop and returns the count reached so far. Files already committed stay written.
     */
    static int importPreferences(Context context, File file) {
        int count = 0;
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); copy(input, output);
            JSONObject files = new JSONObject(new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8))
                    .optJSONObject("files");
            if (files == null) return 0;
            for (Iterator<?> fileIterator = files.keys(); fileIterator.hasNext(); ) {
                String name = (String) fileIterator.next();
                // The same filter as export, so files excluded on this device are not created from
                // archive data.
                if (!backupPreferences(name)) continue;
                JSONObject values = files.optJSONObject(name); if (values == null) continue;
                android.content.SharedPreferences.Editor editor = context.getApplicationContext()
                        .getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                for (Iterator<?> valueIterator = values.keys(); valueIterator.hasNext(); ) {
                    String key = (String) valueIterator.next(); JSONObject one = values.optJSONObject(key);
                    // A missing "t" yields "", which falls through to default and skips the key.
                    if (one == null) continue; String type = one.optString("t");
                    switch (type) {
                        case "s": editor.putString(key, one.optString("v")); break;
                        case "b": editor.putBoolean(key, one.optBoolean("v")); break;
                        case "i": editor.putInt(key, one.optInt("v")); break;
                        case "l": editor.putLong(key, one.optLong("v")); break;
                        // The value is narrowed back to float, undoing the widening done at
                        // export.
                        case "f": editor.putFloat(key, (float) one.optDouble("v")); break;
                        case "ss": JSONArray array = one.optJSONArray("v");
                            java.util.Set<String> set = new java.util.HashSet<>();
                            if (array != null) for (int i = 0; i < array.length(); i++) set.add(array.optString(i));
                            editor.putStringSet(key, set); break;
                        // Here continue moves the inner loop on to the next key, so unknown tags
                        // are not counted.
                        default: continue;
                    }
                    count++;
                }
                // commit writes synchronously, so each file is on disk before the next file is
                // handled.
                editor.commit();
            }
            return count;
        } catch (Exception ignored) {}
        return count;
    }

    /**
     * A producer that throws, or returns null or no bytes, leaves no entry, so the archive never
     * holds empty extras entries.
     */
    private static void writeBytes(ZipOutputStream zip, String name, BytesSource source) throws IOException {
        byte[] bytes; try { bytes = source.read(); } catch (Exception e) { return; }
        if (bytes == null || bytes.length == 0) return;
        zip.putNextEntry(new ZipEntry(name)); copy(new ByteArrayInputStream(bytes), zip); zip.closeEntry();
    }

    /**
     * Recurses depth-first and adds only regular files, so empty directories are not kept. For
     * example, theme/a/b.png under the theme root becomes "extras/app/theme/a/b.png". Hidden,
     * ".part" and ".tmp" names are skipped. A missing root gives a null listing and adds nothing.
     */
    private static void writeDirectory(ZipOutputStream zip, File root, String entryPrefix) throws IOException {
        File[] children = root.listFiles(); if (children == null) return;
        for (File child : children) {
            String name = child.getName(); if (name.startsWith(".") || name.endsWith(".part") || name.endsWith(".tmp")) continue;
            if (child.isDirectory()) writeDirectory(zip, child, entryPrefix + name + "/");
            else if (child.isFile()) {
                zip.putNextEntry(new ZipEntry(entryPrefix + name));
                try (InputStream input = new FileInputStream(child)) { copy(input, zip); }
                zip.closeEntry();
            }
        }
    }

    /**
     * Counting finishes before any key is put. If anything throws, the object is returned with
     * whatever keys were put by then, which may be none.
     */
    static JSONObject inventory(Context context) {
        JSONObject result = new JSONObject();
        try {
            File account = AppStorage.privateAccountDirectoryForMigration(context);
            int conversations = 0; int media = 0; int memory = 0; int messages = 0;
            File[] conversationDirs = new File(account, "conversations").listFiles();
            if (conversationDirs != null) for (File dir : conversationDirs) {
                if (!dir.isDirectory()) continue; conversations++;
                media += countFiles(new File(dir, "media"));
                messages += countMessages(new File(dir, "messages.json"));
            }
            memory = countFiles(new File(account, "memory"));
            result.put("characters", CharacterStore.getAll(context).size()).put("conversations", conversations)
                    .put("messages", messages).put("media_files", media).put("memory_files", memory)
                    .put("wiki_pages", LocalWiki.pageCount(context))
                    .put("context_summaries", ContextCompactor.characterCount(context))
                    .put("decor_packs", DecorStore.localPacks(context, null).size());
        } catch (Exception ignored) {}
        return result;
    }

    private static int countFiles(File dir) {
        File[] files = dir.listFiles(); if (files == null) return 0; int count = 0;
        // Counts regular files recursively. Directories are not counted themselves, and any name
        // starting with "." is skipped along with its contents.
        for (File file : files) if (!file.getName().startsWith(".")) count += file.isDirectory() ? countFiles(file) : 1;
        return count;
    }

    // Estimates the message count by counting "id" keys in the raw JSON bytes.
    private static int countMessages(File file) {
        if (!file.isFile()) return 0;
        byte[] needle = "\"id\"".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int matched = 0; int count = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) for (int i = 0; i < read; i++) {
                // matched carries over between reads, so a key split across two 64 KiB buffers is
                // still found. On a mismatch, the state restarts at 1 if the byte is itself a
                // quote. In the bytes "" id" (two quotes, then id and a quote), the second quote
                // fails against 'i' but restarts at 1, and the following i, d and quote reach 4.
                if (buffer[i] == needle[matched]) matched++;
                else matched = buffer[i] == needle[0] ? 1 : 0;
                // The state resets after each hit. A read error keeps the count reached so far.
                if (matched == needle.length) { count++; matched = 0; }
            }
        } catch (IOException ignored) {}
        return count;
    }

    /**
     * A pending restore reports no local records before anything else is checked. After that, the
     * checks return true at the first sign of data, so the cheaper account check runs before the
     * directory scans.
     */
    static boolean hasLocalRecords(Context context) throws IOException {
        if (AppStorage.restorePending(context)) return false;
        if (AppStorage.hasAccountUserData(context)) return true;
        File account = AppStorage.privateAccountDirectoryForMigration(context);
        File[] conversations = new File(account, "conversations").listFiles();
        if (conversations != null) for (File dir : conversations) {
            if (!dir.isDirectory()) continue;
            if (countMessages(new File(dir, "messages.json")) > 0) return true;
            if (countFiles(new File(dir, "media")) > 0) return true;
        }
        if (countFiles(new File(account, "memory")) > 0) return true;
        if (LocalWiki.pageCount(context) > 0) return true;
        for (Source source : sources(context)) if (countFiles(source.directory) > 0) return true;
        return false;
    }

    /**
     * The return value adds files copied, records reported by each importer and preference keys
     * written. Each import fails on its own without stopping the others.
     */
    static int install(Context context, File extrasDir) {
        if (extrasDir == null || !extrasDir.isDirectory()) return 0; int restored = 0;
        for (Source source : sources(context)) restored += copyMissing(new File(extrasDir, source.name), source.directory);
        File wiki = new File(extrasDir, WIKI_FILE);
        if (wiki.isFile()) try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(wiki), java.nio.charset.StandardCharsets.UTF_8))) {
            restored += LocalWiki.importJsonl(context, reader);
        } catch (Exception ignored) {}
        File summary = new File(extrasDir, SUMMARY_FILE);
        if (summary.isFile()) try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(summary), java.nio.charset.StandardCharsets.UTF_8))) {
            restored += ContextCompactor.importJsonl(context, reader);
        } catch (Exception ignored) {}
        File recall = new File(extrasDir, RECALL_FILE);
        if (recall.isFile()) try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(recall), java.nio.charset.StandardCharsets.UTF_8))) {
            restored += MemoryRecall.importJsonl(context, reader);
        } catch (Exception ignored) {}
        File prefs = new File(extrasDir, PREFS_FILE);
        if (prefs.isFile()) restored += importPreferences(context, prefs);
        // Listeners are told only when at least one item was restored.
        if (restored > 0) DecorStore.notifyChanged(); return restored;
    }

    // Copies files that don't exist yet in the target, writing to a hidden temp file before renaming.
    private static int copyMissing(File sourceDir, File targetDir) {
        File[] files = sourceDir.listFiles(); if (files == null) return 0; int count = 0;
        for (File source : files) {
            File target = new File(targetDir, source.getName());
            // Subdirectories are walked even when the target does not exist yet. Parent folders
            // are created lazily below, only once a file needs them.
            if (source.isDirectory()) { count += copyMissing(source, target); continue; }
            // Existing files are never overwritten, so local data wins over archive data.
            if (target.exists()) continue;
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) continue;
            // The leading "." hides the partial file from writeDirectory and countFiles if a copy
            // is cut short.
            File part = new File(parent, "." + target.getName() + ".migrating");
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = new FileOutputStream(part, false)) {
                copy(input, output);
            } catch (IOException ignored) {
                part.delete();
                continue;
            }
            // The target appears only through the rename. If the rename fails, the temp file is
            // deleted and the file is not counted.
            if (part.renameTo(target)) count++; else part.delete();
        }
        return count;
    }

    /**
     * A null checksums object skips checking entirely. Otherwise, each name in actual maps to {hex
     * SHA-256, decimal size}. Equal counts plus every actual name matching by case-insensitive
     * hash and exact size means the two sets of names are the same. A missing size reads as -1 and
     * never matches.
     */
    static void verify(JSONObject checksums, Map<String, String[]> actual) throws IOException {
        if (checksums == null) return;
        JSONObject entries = checksums.optJSONObject("entries");
        if (entries == null || entries.length() != actual.size()) throw new IOException("Backup checksum mismatch");
        for (Map.Entry<String, String[]> item : actual.entrySet()) {
            JSONObject expected = entries.optJSONObject(item.getKey());
            if (expected == null || !expected.optString("sha256").equalsIgnoreCase(item.getValue()[0])
                    || expected.optLong("size", -1) != Long.parseLong(item.getValue()[1]))
                throw new IOException("Backup checksum mismatch");
        }
    }
    /**
     * Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned. For
     * example, {0x0f, (byte) 0xa0} gives "0fa0".
     */
    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item));
        return output.toString();
    }
    /**
     * Neither stream is closed, since the caller owns both.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    }

    /**
     * Hashes each entry's uncompressed bytes as they are written, so the recorded sums describe
     * the content as it will be read back.
     */
    static final class ChecksumZipOutputStream extends ZipOutputStream {
        /**
         * Insertion order follows entry order, and checksums.json lists entries in the same order.
         */
        private final Map<String, String[]> sums = new LinkedHashMap<>();
        /**
         * current is null between entries, so writes outside an entry are not hashed.
         */
        private String current; private MessageDigest digest; private long size;
        ChecksumZipOutputStream(OutputStream output) { super(output); }
        /**
         * A fresh digest for each entry keeps one entry's bytes out of the next entry's hash.
         */
        @Override public void putNextEntry(ZipEntry entry) throws IOException {
            super.putNextEntry(entry); current = entry.getName(); size = 0;
            try { digest = MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new IOException(e); }
        }
        @Override public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
            super.write(buffer, offset, length); if (current == null || length <= 0) return;
            digest.update(buffer, offset, length); size += length;
        }
        @Override public void closeEntry() throws IOException {
            // Records the sums only for an entry opened through this class's putNextEntry.
            super.closeEntry(); if (current != null) sums.put(current, new String[]{hex(digest.digest()), String.valueOf(size)});
            current = null;
        }
        /**
         * Call this after the last data entry is closed and before the stream is finished. Because
         * it uses the super methods, checksums.json does not list itself, and any entry added
         * afterwards is missing from the list.
         */
        void finishChecksums() throws IOException {
            JSONObject entries = new JSONObject(); JSONObject root = new JSONObject();
            try {
                for (Map.Entry<String, String[]> item : sums.entrySet()) entries.put(item.getKey(),
                        new JSONObject().put("sha256", item.getValue()[0]).put("size", Long.parseLong(item.getValue()[1])));
                root.put("algorithm", "SHA-256").put("entries", entries);
            } catch (org.json.JSONException e) { throw new IOException(e); }
            super.putNextEntry(new ZipEntry(CHECKSUMS));
            byte[] bytes = root.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            super.write(bytes, 0, bytes.length); super.closeEntry();
        }
    }
}
