/*
 * Keeps one JSON index per chat: a next_ref counter plus an entries array, read and written
 * through AppStorage. Every read-modify-write holds the MediaLibrary.class lock. Entries are
 * immutable rows; updates replace them with copies made by with(). The missing flag is never
 * stored and is recomputed from the file on each lookup. Lists come back newest first. The class
 * also decides whether the media tool and media sending apply to a chat's model, and provides
 * MIME, extension, duration and device-name helpers.
 */
package com.daldenia.cn;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每个角色的媒体库：聊天里发过的图片、视频和文件，按编号（ref）登记。
 * 模型用 list_media / view_media 按编号查阅，查阅后写的一句介绍（media_notes）记在条目上，写了就是已读。
 * 存在角色会话目录的 media_index.json 里。
 */
final class MediaLibrary {
    /**
     * These kind strings are written into the index's "kind" field, so changing them orphans
     * existing entries.
     */
    static final String KIND_IMAGE = "image";
    static final String KIND_VIDEO = "video";
    static final String KIND_FILE = "file";
    /**
     * Limit on description length, counted in code points.
     */
    private static final int DESCRIPTION_MAX = 200;
    /**
     * Caps only the refs list returned by unviewed; the image and video counts are not capped.
     */
    private static final int UNVIEWED_REFS = 20;
    /**
     * Preferences file holding one "m_<model id>" boolean per model.
     */
    private static final String OFFER_PREFS = "media_tool_offer";

    private MediaLibrary() {
    }

    static final class Entry {
        final String ref;
        final String messageId;
        final String kind;
        final String uri;
        final String mime;
        final String name;
        final String description;
        final String device;
        final long createdAt;
        final long size;
        final long durationMs;
        final long viewedAt;
        /**
         * Not part of toJson; list, findByRef, findByMessage and add recompute it from exists().
         */
        private boolean missing;

        Entry(String ref, String messageId, String kind, String uri, String mime, String name,
                String description, String device, long createdAt, long size, long durationMs,
                long viewedAt) {
            this.ref = ref;
            // Null strings become "" here, so every string field except ref is non-null.
            this.messageId = messageId == null ? "" : messageId;
            this.kind = kind == null ? KIND_IMAGE : kind;
            this.uri = uri == null ? "" : uri;
            this.mime = mime == null ? "" : mime;
            this.name = name == null ? "" : name;
            this.description = description == null ? "" : description;
            this.device = device == null ? "" : device;
            this.createdAt = createdAt;
            this.size = size;
            this.durationMs = durationMs;
            this.viewedAt = viewedAt;
        }

        /** 文件已不在（消息删了、文件被清掉）。 */
        boolean missing() {
            return missing;
        }

        /** 写过介绍就算已读。 */
        boolean read() {
            // Depends only on the description; markViewed alone does not make an entry read.
            return !description.isEmpty();
        }

        boolean isImage() {
            return KIND_IMAGE.equals(kind);
        }

        boolean isVideo() {
            return KIND_VIDEO.equals(kind);
        }

        boolean isFile() {
            return KIND_FILE.equals(kind);
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("ref", ref)
                    .put("message_id", messageId)
                    .put("kind", kind)
                    .put("uri", uri)
                    .put("mime", mime)
                    .put("name", name)
                    .put("description", description)
                    .put("device", device)
                    .put("created_at", createdAt)
                    .put("size", size)
                    .put("duration_ms", durationMs)
                    .put("viewed_at", viewedAt);
        }

        static Entry fromJson(JSONObject o) {
            // Rows without a ref are rejected here, so parse never yields an entry whose ref is
            // "".
            if (o == null || o.optString("ref").isEmpty()) return null;
            return new Entry(o.optString("ref"), o.optString("message_id"),
                    o.optString("kind", KIND_IMAGE), o.optString("uri"), o.optString("mime"),
                    o.optString("name"), o.optString("description"), o.optString("device"),
                    o.optLong("created_at"), o.optLong("size"), o.optLong("duration_ms"),
                    o.optLong("viewed_at"));
        }

        /**
         * Copy used by update; the ref and every field except the description and view time carry
         * over, including missing.
         */
        Entry with(String newDescription, long newViewedAt) {
            Entry copy = new Entry(ref, messageId, kind, uri, mime, name, newDescription, device,
                    createdAt, size, durationMs, newViewedAt);
            copy.missing = missing;
            return copy;
        }
    }

    /** 还没写介绍的图片和视频：数量与编号（新的在前）。 */
    static final class Unviewed {
        /**
         * Holds at most UNVIEWED_REFS refs, in list order (newest first).
         */
        final List<String> refs = new ArrayList<>();
        int images;
        int videos;
    }

    // ───── 开关与模型 ─────

    /** 服务器开放了查阅媒体，且用户没有关掉媒体库工具。 */
    static boolean enabled(Context context) {
        return FeatureFlags.viewMedia(context)
                && PluginSettings.isEnabled(context, PluginSettings.TOOL_MEDIA);
    }

    /** 这个聊天当前用的模型；角色或模型找不到时为 null。 */
    static ModelCatalog.Model modelFor(Context context, String chatId) {
        if (context == null || chatId == null || chatId.isEmpty()) return null;
        // Any RuntimeException from the character lookup is swallowed and treated as "no model".
        try {
            for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(context)) {
                if (chatId.equals(summary.id)) {
                    // A modelId of 0 means the character has no model set.
                    return summary.modelId == 0 ? null : ModelCatalog.find(context, summary.modelId);
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * All three checks delegate to rejectsMedia, so they always give the same answer.
     */
    static boolean modelRejectsImages(Context context, String chatId) {
        return rejectsMedia(context, chatId);
    }

    static boolean modelRejectsVideo(Context context, String chatId) {
        return rejectsMedia(context, chatId);
    }

    static boolean modelRejectsDocuments(Context context, String chatId) {
        return rejectsMedia(context, chatId);
    }

    /**
     * 服务器说过这个模型不接收媒体时（MediaTool.rememberOffered 记下的 false），图片、视频和文档都不给它。
     * 找不到模型时按能接收处理。
     */
    private static boolean rejectsMedia(Context context, String chatId) {
        ModelCatalog.Model model = modelFor(context, chatId);
        if (model == null || model.id == 0) return false;
        // The default is true, so a model with no stored flag counts as accepting media.
        return !context.getApplicationContext().getSharedPreferences(OFFER_PREFS, Context.MODE_PRIVATE)
                .getBoolean("m_" + model.id, true);
    }

    // ───── 读写 ─────

    /** 全部条目，新的在前。 */
    static List<Entry> list(Context context, String chatId) {
        return list(context, chatId, null);
    }

    /** 某一类（image / video / file）的条目，null 为全部；新的在前。 */
    static List<Entry> list(Context context, String chatId, String kind) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : load(context, chatId)) {
            if (kind == null || kind.equals(entry.kind)) out.add(entry);
        }
        // Calls exists once for each kept entry, so each file or provider lookup happens on every
        // call.
        for (Entry entry : out) entry.missing = !exists(context, entry.uri);
        // Sorts newest first; ties are broken by numeric ref, descending. Refs "9" and "10" with
        // the same time give "10" first. Non-numeric refs count as 0.
        out.sort((a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt)
                : Long.compare(refNumber(b.ref), refNumber(a.ref)));
        return out;
    }

    static Entry findByRef(Context context, String chatId, String ref) {
        // Cleans the ref first, so "#3" finds entry "3"; an unreadable ref returns null.
        String wanted = cleanRef(ref);
        if (wanted.isEmpty()) return null;
        for (Entry entry : load(context, chatId)) {
            if (entry.ref.equals(wanted)) {
                entry.missing = !exists(context, entry.uri);
                return entry;
            }
        }
        return null;
    }

    static Entry findByMessage(Context context, String chatId, String messageId) {
        if (messageId == null || messageId.isEmpty()) return null;
        for (Entry entry : load(context, chatId)) {
            if (messageId.equals(entry.messageId)) {
                entry.missing = !exists(context, entry.uri);
                return entry;
            }
        }
        return null;
    }

    /**
     * 登记一条聊天媒体并给它下一个编号；同一条消息已登记过时返回原条目。
     * size 不大于 0 时，文件消息取消息里记的大小。
     */
    static Entry add(Context context, String chatId, ChatStore.Message message, String mime, long size) {
        if (context == null || chatId == null || chatId.isEmpty() || message == null) return null;
        // The whole read, number choice and write sit under the class lock, so two adds in this
        // process cannot get the same number.
        synchronized (MediaLibrary.class) {
            JSONObject index = AppStorage.readMediaIndex(context, chatId);
            List<Entry> entries = parse(index);
            // De-duplicates by message id; a message with a null id is never matched and always
            // gets a new entry.
            for (Entry entry : entries) {
                if (message.id != null && message.id.equals(entry.messageId)) {
                    entry.missing = !exists(context, entry.uri);
                    return entry;
                }
            }
            // The next number is the largest of 1, the stored next_ref, and the highest existing
            // ref plus 1. With next_ref 5 and an entry "7", it is 8.
            long next = Math.max(1, index.optLong("next_ref", 1));
            for (Entry entry : entries) next = Math.max(next, refNumber(entry.ref) + 1);
            String kind = kindOf(message.type);
            long bytes = size > 0 ? size : message.fileSize();
            Entry entry = new Entry(String.valueOf(next), message.id, kind, message.content,
                    mime == null || mime.isEmpty() ? defaultMime(kind, message.fileName()) : mime,
                    KIND_IMAGE.equals(kind) ? "" : message.fileName().trim(), "", deviceName(),
                    message.timestamp > 0 ? message.timestamp : System.currentTimeMillis(),
                    Math.max(0, bytes), KIND_VIDEO.equals(kind) ? Math.max(0, message.durationMs) : 0, 0);
            entries.add(entry);
            // Stores next+1 as next_ref. If the save fails, null is returned and the new entry is
            // not registered.
            if (!save(context, chatId, entries, next + 1)) return null;
            entry.missing = !exists(context, entry.uri);
            return entry;
        }
    }

    /** 这一轮真正附给模型看过的编号，记下查阅时间。 */
    static void markViewed(Context context, String chatId, List<String> refs) {
        if (refs == null || refs.isEmpty()) return;
        Set<String> wanted = new HashSet<>();
        // Invalid refs clean to "", which matches no stored entry.
        for (String ref : refs) wanted.add(cleanRef(ref));
        long now = System.currentTimeMillis();
        // Keeps the description and stamps only the view time.
        update(context, chatId, wanted, entry -> entry.with(entry.description, now));
    }

    /** 写入模型给的一句介绍；编号不存在或介绍为空时返回 false。 */
    static boolean describe(Context context, String chatId, String ref, String note) {
        // Whitespace runs collapse to single spaces before the length check.
        String text = note == null ? "" : note.trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) return false;
        // Truncates by code points, so surrogate pairs are never split: 250 code points become the
        // first 200.
        if (text.codePointCount(0, text.length()) > DESCRIPTION_MAX) {
            text = text.substring(0, text.offsetByCodePoints(0, DESCRIPTION_MAX));
        }
        String wanted = cleanRef(ref);
        if (wanted.isEmpty()) return false;
        String description = text;
        long now = System.currentTimeMillis();
        return update(context, chatId, java.util.Collections.singleton(wanted),
                entry -> entry.with(description, entry.viewedAt > 0 ? entry.viewedAt : now)) > 0;
    }

    /** 没写介绍、文件还在的图片（images 为真时）和视频（videos 为真时）。 */
    static Unviewed unviewed(Context context, String chatId, boolean images, boolean videos) {
        Unviewed out = new Unviewed();
        for (Entry entry : list(context, chatId)) {
            // Missing or described entries are skipped. The else-continue also skips files, and
            // any kind whose flag is false, before refs are collected.
            if (entry.missing() || entry.read()) continue;
            if (entry.isImage() && images) {
                out.images++;
            } else if (entry.isVideo() && videos) {
                out.videos++;
            } else {
                continue;
            }
            // The counts keep growing after refs reaches its limit.
            if (out.refs.size() < UNVIEWED_REFS) out.refs.add(entry.ref);
        }
        return out;
    }

    private interface Change {
        Entry apply(Entry entry);
    }

    /**
     * Returns how many entries changed, or 0 when none matched or the save failed.
     */
    private static int update(Context context, String chatId, Collection<String> refs, Change change) {
        if (context == null || chatId == null || chatId.isEmpty()) return 0;
        synchronized (MediaLibrary.class) {
            JSONObject index = AppStorage.readMediaIndex(context, chatId);
            List<Entry> entries = parse(index);
            int changed = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (!refs.contains(entries.get(i).ref)) continue;
                entries.set(i, change.apply(entries.get(i)));
                changed++;
            }
            if (changed == 0) return 0;
            // Writes back the stored next_ref unchanged, since updates never add numbers.
            return save(context, chatId, entries, index.optLong("next_ref", 1)) ? changed : 0;
        }
    }

    private static List<Entry> load(Context context, String chatId) {
        if (context == null || chatId == null || chatId.isEmpty()) return new ArrayList<>();
        synchronized (MediaLibrary.class) {
            // Reads under the lock, so a read cannot interleave with a write in progress.
            return parse(AppStorage.readMediaIndex(context, chatId));
        }
    }

    private static List<Entry> parse(JSONObject index) {
        List<Entry> entries = new ArrayList<>();
        // A null index or an absent array gives an empty list; malformed elements are skipped one
        // by one.
        JSONArray array = index == null ? null : index.optJSONArray("entries");
        for (int i = 0; array != null && i < array.length(); i++) {
            Entry entry = Entry.fromJson(array.optJSONObject(i));
            if (entry != null) entries.add(entry);
        }
        return entries;
    }

    /**
     * Writes a fresh object with version 1. Any exception, from the JSON or from writeMediaIndex,
     * turns into false.
     */
    private static boolean save(Context context, String chatId, List<Entry> entries, long nextRef) {
        try {
            JSONArray array = new JSONArray();
            for (Entry entry : entries) array.put(entry.toJson());
            AppStorage.writeMediaIndex(context, chatId, new JSONObject()
                    .put("version", 1)
                    .put("next_ref", nextRef)
                    .put("entries", array));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private static boolean exists(Context context, String uri) {
        if (uri == null || uri.isEmpty()) return false;
        try {
            Uri parsed = Uri.parse(uri);
            // A file: URI is checked directly on disk. Any other scheme goes through DocumentFile.
            // A parse or provider exception counts as not existing.
            if ("file".equals(parsed.getScheme())) {
                return parsed.getPath() != null && new File(parsed.getPath()).isFile();
            }
            DocumentFile file = DocumentFile.fromSingleUri(context, parsed);
            return file != null && file.exists();
        } catch (Exception error) {
            return false;
        }
    }

    private static long refNumber(String ref) {
        try {
            // Non-numeric refs map to 0 for sorting and numbering.
            return Long.parseLong(ref);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    // ───── 文字与类型 ─────

    /** 消息类型对应的媒体类别：video、file，其余按图片。 */
    static String kindOf(String type) {
        // Any other type, null included, is treated as an image.
        if (ChatStore.TYPE_VIDEO.equals(type)) return KIND_VIDEO;
        if (ChatStore.TYPE_FILE.equals(type)) return KIND_FILE;
        return KIND_IMAGE;
    }

    /** "#3"、"［#3］"、"３" 都得到 "3"；认不出的给 ""。 */
    static String cleanRef(String value) {
        if (value == null) return "";
        // NFKC folds full-width characters. Leading brackets and quotes, trailing brackets and
        // punctuation, then leading '#' are stripped. "【#12】。" becomes "#12" and then "12". The
        // result must be 1 to 40 letters, digits, '_' or '-'.
        String text = Normalizer.normalize(value, Normalizer.Form.NFKC).trim();
        text = text.replaceAll("^[\\[(【「\"'`<]+|[\\])】」\"'`>.。]+$", "").trim();
        while (text.startsWith("#")) text = text.substring(1).trim();
        return text.matches("[A-Za-z0-9_-]{1,40}") ? text : "";
    }

    /** 按文件名后缀猜文档的 MIME；认不出时给 fallback。 */
    static String documentMime(String name, String fallback) {
        // Matches on the lowercased extension from extensionOf.
        switch (extensionOf(name)) {
            case "pdf": return "application/pdf";
            case "txt": case "log": return "text/plain";
            case "md": case "markdown": return "text/markdown";
            case "csv": return "text/csv";
            case "json": return "application/json";
            case "xml": return "text/xml";
            case "html": case "htm": return "text/html";
            case "doc": return "application/msword";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls": return "application/vnd.ms-excel";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt": return "application/vnd.ms-powerpoint";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "epub": return "application/epub+zip";
            case "zip": return "application/zip";
            default: return fallback == null ? "" : fallback;
        }
    }

    /** 文件名自带的后缀，没有时按 MIME 给一个，都认不出时为 "bin"。 */
    static String documentExtension(String name, String mime) {
        String extension = extensionOf(name);
        // A name extension is used only if it is 1 to 8 lowercase letters or digits; otherwise the
        // MIME decides.
        if (!extension.isEmpty() && extension.matches("[a-z0-9]{1,8}")) return extension;
        String type = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        // Parameters after ';' are dropped: "text/plain; charset=utf-8" gives "txt".
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon).trim();
        switch (type) {
            case "application/pdf": return "pdf";
            case "text/plain": return "txt";
            case "text/markdown": case "text/md": case "text/x-markdown": return "md";
            case "text/csv": return "csv";
            case "application/json": return "json";
            case "text/xml": case "application/xml": return "xml";
            case "text/html": return "html";
            case "application/msword": return "doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "docx";
            case "application/vnd.ms-excel": return "xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "xlsx";
            case "application/vnd.ms-powerpoint": return "ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "pptx";
            case "application/epub+zip": return "epub";
            case "application/zip": return "zip";
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/webp": return "webp";
            case "image/gif": return "gif";
            case "video/mp4": return "mp4";
            case "video/webm": return "webm";
            case "video/quicktime": return "mov";
            default: return "bin";
        }
    }

    static boolean isPdf(String mime) {
        // Uses a prefix match, so MIME parameters after the type still count as PDF.
        return mime != null && mime.trim().toLowerCase(Locale.ROOT).startsWith("application/pdf");
    }

    /** 视频 MIME 收成模型接口认得的几种，认不出的按 mp4。 */
    static String normalizeVideoMime(String mime) {
        // Aliases are folded together: "video/quicktime" gives "video/mov", "video/x-msvideo"
        // gives "video/avi", and unknown types give "video/mp4".
        String type = mime == null ? "" : mime.trim().toLowerCase(Locale.ROOT);
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon).trim();
        switch (type) {
            case "video/quicktime":
            case "video/mov":
                return "video/mov";
            case "video/3gp":
            case "video/3gpp":
                return "video/3gpp";
            case "video/mpeg":
            case "video/mpg":
                return "video/mpeg";
            case "video/webm":
            case "video/avi":
            case "video/x-flv":
            case "video/wmv":
            case "video/mp4":
                return type;
            case "video/x-msvideo":
                return "video/avi";
            case "video/x-ms-wmv":
                return "video/wmv";
            default:
                return "video/mp4";
        }
    }

    /** 时长写成 "m:ss"，一小时以上写成 "h:mm:ss"；没有时长时为 ""。 */
    static String formatDuration(long durationMs) {
        if (durationMs <= 0) return "";
        // Rounds to the nearest second with a floor of 1: 400 ms shows "0:01", and 3,725,000 ms is
        // 3725 s, shown as "1:02:05".
        long seconds = Math.max(1, Math.round(durationMs / 1000.0));
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.ROOT, "%d:%02d", minutes, rest);
    }

    /** 这条媒体来自哪台手机；老条目没记时按本机。 */
    static String deviceLabel(Entry entry) {
        return entry == null || entry.device.isEmpty() ? deviceName() : entry.device;
    }

    /** 本机的名字，例如 "Xiaomi 13"。 */
    static String deviceName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // With no model name, the maker is used, or a fixed label if both are empty.
        if (model.isEmpty()) return maker.isEmpty() ? "这台手机" : maker;
        // A model that already starts with the maker (case-insensitive) is returned alone, so the
        // maker is not repeated.
        if (maker.isEmpty() || model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
            return model;
        }
        // Capitalises the maker's first letter: maker "abc" and model "X1" give "Abc X1".
        return maker.substring(0, 1).toUpperCase(Locale.ROOT) + maker.substring(1) + " " + model;
    }

    private static String defaultMime(String kind, String name) {
        if (KIND_VIDEO.equals(kind)) return "video/mp4";
        // Files are guessed from the name, falling back to application/octet-stream.
        if (KIND_FILE.equals(kind)) return documentMime(name, "application/octet-stream");
        return "image/jpeg";
    }

    private static String extensionOf(String name) {
        if (name == null) return "";
        String trimmed = name.trim();
        int dot = trimmed.lastIndexOf('.');
        // No dot, a trailing dot, or a dot before the last '/' gives "": "a.b/c" has no extension.
        if (dot < 0 || dot == trimmed.length() - 1 || trimmed.lastIndexOf('/') > dot) return "";
        return trimmed.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
