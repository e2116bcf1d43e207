/*
 * Exposes a chat's media library to a model through two tool calls: a paged catalogue listing and
 * a viewer that attaches up to four entries as content parts. Listing drops missing entries,
 * counts unread ones and pages the rest by PAGE_SIZE. Viewing gathers refs from loosely named
 * arguments and checks each entry against the model's capabilities and against per-call and
 * per-round size budgets. It turns images, videos and PDFs into data URLs and other files into
 * inline text, then marks the attached refs viewed. Descriptions the model returns under
 * media_notes are written back by applyNotes, and a per-model preference decides whether the tool
 * is offered.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaTool {
    static final String NAME = "view_media";
    static final String LIST = "list_media";
    /**
     * Catalogue items per page in list, also the divisor in the page-count round-up.
     */
    static final int PAGE_SIZE = 100;
    /**
     * Cap on data-URL characters attached across a whole round (12,582,912); run adds its own
     * running total to the roundChars passed in before comparing.
     */
    static final long ROUND_MEDIA_CHARS = 12L * 1024 * 1024;
    /**
     * Longest edge in pixels that images are scaled to before JPEG encoding; decoding samples
     * against twice this.
     */
    private static final int IMAGE_EDGE = 1280;
    /**
     * Per-call byte budget for video and PDF attachments, and the hard read limit in dataUrl and
     * readText.
     */
    private static final long MAX_ATTACHED_BYTES = 8L * 1024 * 1024;
    /**
     * Code-point limit for inlined text before it is truncated.
     */
    private static final int MAX_TEXT_CHARS = 20000;
    /**
     * Refs past this count in one run call get an error item and are not looked up.
     */
    private static final int MAX_REFS = 4;
    private static final String OFFER_PREFS = "media_tool_offer";

    private MediaTool() {
    }


    // SharedPreferences key 用 m_{modelId}。
    static boolean available(Context context) {
        return MediaLibrary.enabled(context);
    }

    /**
     * Disabled library gives false; no resolvable model gives true; otherwise the stored per-model
     * flag is read, defaulting to true so a model never recorded is offered the tool.
     */
    static boolean availableFor(Context context, String chatId) {
        if (!available(context)) {
            return false;
        }
        ModelCatalog.Model model = MediaLibrary.modelFor(context, chatId);
        if (model == null) {
            return true;
        }
        return context.getApplicationContext()
                .getSharedPreferences(OFFER_PREFS, Context.MODE_PRIVATE)
                .getBoolean("m_" + model.id, true);
    }

    /**
     * Writes the flag read by availableFor; a null context or model id 0 is ignored, so lookups
     * for id 0 always fall back to the default true.
     */
    static void rememberOffered(Context context, long modelId, boolean offered) {
        if (context == null || modelId == 0) {
            return;
        }
        context.getApplicationContext().getSharedPreferences(OFFER_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("m_" + modelId, offered)
                .apply();
    }

    static String placeholder(Context context, String chatId, ChatStore.Message message) {
        String kind = MediaLibrary.kindOf(message.type);
        String word = "video".equals(kind) ? "视频"
                : "file".equals(kind) ? "文件" : "图片";
        MediaLibrary.Entry entry = MediaLibrary.findByMessage(context, chatId, message.id);
        if (entry == null && message.content != null && !message.content.isEmpty()) {
            // 消息有内容但还没登记进资源库，这里补登记一条。
            String mime = "image".equals(kind) ? "image/jpeg"
                    : "file".equals(kind)
                    ? MediaLibrary.documentMime(message.fileName(), "")
                    : "video/mp4";
            // MIME is guessed from the kind alone: image/jpeg for images, a document type from the
            // file name for files, video/mp4 for anything else.
            entry = MediaLibrary.add(context, chatId, message, mime, 0);
        }
        // Still null means the message had no content or registration returned null; either way
        // the text reports the item as removed from the library.
        if (entry == null) {
            return "[" + word + "，已从资源库删除]";
        }
        String detail = "video".equals(kind)
                ? MediaLibrary.formatDuration(message.durationMs)
                : "file".equals(kind) ? message.fileName().trim() : "";
        return "[" + word + " #" + entry.ref
                + (detail.isEmpty() ? "" : " " + detail) + "]";
    }

    // 告诉模型资源库里有多少东西、有多少还没查阅过的。
    // 返回 null 表示资源库为空。
    static JSONObject libraryPayload(Context context, String chatId) throws Exception {
        int total = MediaLibrary.list(context, chatId).size();
        if (total <= 0) {
            return null;
        }
        // Kinds the model cannot see are counted with false flags, so the unviewed tally only
        // covers what it could actually view.
        MediaLibrary.Unviewed notice = MediaLibrary.unviewed(context, chatId,
                !MediaLibrary.modelRejectsImages(context, chatId),
                !MediaLibrary.modelRejectsVideo(context, chatId));
        JSONArray refs = new JSONArray();
        for (String ref : notice.refs) {
            refs.put(ref);
        }
        return new JSONObject()
                .put("count", total)
                .put("unviewed_images", notice.images)
                .put("unviewed_videos", notice.videos)
                .put("unviewed_refs", refs);
    }

    // 目录只给元信息和介绍状态，不加载文件。每页 PAGE_SIZE 条。
    // status=unread 只列未读条目，status=read 只列已读条目。
    static Listing list(Context context, String chatId, JSONObject arguments) throws Exception {
        // Any kind other than image, video or file, including the default all, becomes null.
        String kindArg = arguments.optString("kind", "all");
        String kind = "image".equals(kindArg) ? "image"
                : "video".equals(kindArg) ? "video"
                : "file".equals(kindArg) ? "file" : null;
        // Any status other than unread or read lists every entry.
        String status = arguments.optString("status", "all");
        List<MediaLibrary.Entry> entries = new ArrayList<>();
        // unread counts every non-missing unread entry of the kind before the status filter, so
        // status=read still reports how many are unread.
        int unread = 0;
        for (MediaLibrary.Entry entry : MediaLibrary.list(context, chatId, kind)) {
            // Missing entries are skipped first, so they appear in neither total nor unread.
            if (entry.missing()) {
                continue;
            }
            if (!entry.read()) {
                unread++;
            }
            if ("unread".equals(status) && entry.read() || "read".equals(status) && !entry.read()) {
                continue;
            }
            entries.add(entry);
        }
        // Ceiling division with a floor of one page: 0 entries give 1 page, 100 give 1, 101 give
        // 2.
        int pages = Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The requested page is clamped into 1..pages, so page 0 or 9 on a two-page list becomes 1
        // or 2.
        int page = Math.max(1, Math.min(pages, arguments.optInt("page", 1)));
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared;
        // times use the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        JSONArray items = new JSONArray();
        // Page p covers indices (p-1)*100 up to min(size, p*100); page 2 of 150 entries covers
        // 100..149.
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(entries.size(), page * PAGE_SIZE); i++) {
            MediaLibrary.Entry entry = entries.get(i);
            JSONObject item = new JSONObject()
                    .put("ref", entry.ref)
                    .put("type", kindLabel(entry))
                    .put("time", formatter.format(new Date(entry.createdAt)))
                    .put("phone", MediaLibrary.deviceLabel(entry))
                    .put("read", readLabel(entry))
                    .put("description", describeLabel(entry));
            // Duration only for videos with a positive length; name only for files with a
            // non-empty name.
            if (entry.isVideo() && entry.durationMs > 0) {
                item.put("duration", MediaLibrary.formatDuration(entry.durationMs));
            }
            if (entry.isFile() && !entry.name.isEmpty()) {
                item.put("name", entry.name);
            }
            items.put(item);
        }
        // total is the filtered count; the note changes when nothing matched, and a next-page hint
        // is appended while page < pages.
        JSONObject payload = new JSONObject()
                .put("accepted", true)
                .put("phone", MediaLibrary.deviceName())
                .put("total", entries.size())
                .put("unread", unread)
                .put("page", page)
                .put("pages", pages)
                .put("items", items)
                .put("note", entries.isEmpty()
                        ? ("unread".equals(status) ? "这一类没有未读的了，都已经有介绍。" : "资源库里还没有这一类的内容。")
                        : "用 view_media 按编号查阅（每次最多 4 个）；看过后在这一轮回复的 media_notes 里给每一项写一句介绍，写了就是已读。"
                        + (page < pages ? "还有第 " + (page + 1) + " 页，page 填 " + (page + 1) + " 接着看。" : ""));
        // With 150 entries, no status filter and page 2, the summary reads 查看了资源库目录（150 项，第 2 页）.
        return new Listing(payload.toString(),
                "查看了资源库目录（" + entries.size() + " 项"
                        + ("unread".equals(status) ? "未读" : "read".equals(status) ? "已读" : "")
                        + (pages > 1 ? "，第 " + page + " 页" : "") + "）");
    }

    /**
     * Read state comes only from entry.read(); per the notes given to the model, writing a
     * description is what makes an entry read.
     */
    static String readLabel(MediaLibrary.Entry entry) {
        return entry.read() ? "已读" : "未读";
    }

    /**
     * Read entries show their stored description; unread ones separate viewed-but-undescribed
     * (viewedAt > 0) from never viewed.
     */
    private static String describeLabel(MediaLibrary.Entry entry) {
        if (entry.read()) {
            return entry.description;
        }
        return entry.viewedAt > 0 ? "看过但还没写介绍，请在 media_notes 里补一句"
                : "未查阅";
    }

    /**
     * Files split into PDF or generic document by MIME; anything neither video nor file is
     * labelled an image.
     */
    private static String kindLabel(MediaLibrary.Entry entry) {
        if (entry.isVideo()) {
            return "视频";
        }
        if (entry.isFile()) {
            return MediaLibrary.isPdf(entry.mime) ? "PDF" : "文档";
        }
        return "图片";
    }

    // 只收集，不访问资源。按键名顺序取第一个给出编号的参数。
    static Set<String> readRefs(JSONObject arguments) {
        // LinkedHashSet keeps the caller's order and drops duplicates, so "3,3,5" yields two refs
        // in that order.
        Set<String> refs = new LinkedHashSet<>();
        if (arguments == null) {
            return refs;
        }
        // Keys are tried in this order and the loop stops at the first that yields a cleaned ref;
        // a key whose values all clean to empty lets later keys be tried.
        for (String key : new String[]{"refs", "media_ids", "media_refs", "ids", "ref",
                "media_id", "id", "media"}) {
            Object value = arguments.opt(key);
            // Arrays contribute each element as a string; any other value is stringified, so a
            // numeric 7 becomes "7".
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    addRefs(refs, array.optString(i));
                }
            } else if (value != null && value != JSONObject.NULL) {
                addRefs(refs, String.valueOf(value));
            }
            if (!refs.isEmpty()) {
                break;
            }
        }
        return refs;
    }

    private static void addRefs(Set<String> refs, String value) {
        if (value == null) {
            return;
        }
        // Splits on runs of ASCII or full-width commas, the enumeration comma, semicolons and
        // whitespace, so "a，b; c" gives three parts; empty cleaned parts are dropped.
        for (String part : value.split("[,，、;；\\s]+")) {
            String ref = MediaLibrary.cleanRef(part);
            if (!ref.isEmpty()) {
                refs.add(ref);
            }
        }
    }

    /**
     * No earlier round usage and non-native video mode.
     */
    static Result run(Context context, String chatId, JSONObject arguments) throws Exception {
        return run(context, chatId, arguments, 0, false);
    }

    /**
     * roundChars is what earlier calls this round already attached; native_ selects video_url
     * parts for video; the result reports this call's additions in attachedChars.
     */
    static Result run(Context context, String chatId, JSONObject arguments,
            long roundChars, boolean native_) throws Exception {
        Set<String> refs = readRefs(arguments);
        // No refs gives a rejected result with null parts and no library access.
        if (refs.isEmpty()) {
            return new Result(
                    new JSONObject()
                            .put("accepted", false)
                            .put("error", "没有给出要查阅的编号")
                            .toString(),
                    null, "查阅资源：没有给出编号");
        }
        boolean videoOk = !MediaLibrary.modelRejectsVideo(context, chatId);
        boolean fileOk = !MediaLibrary.modelRejectsDocuments(context, chatId);
        // textOnly gates images only; video and PDF use their own flags.
        boolean textOnly = MediaLibrary.modelRejectsImages(context, chatId);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        JSONArray items = new JSONArray();
        List<JSONObject> parts = new ArrayList<>();
        int attached = 0;
        long attachedChars = 0;
        // Only video and PDF draw from this budget; images and text files do not.
        long fileBudget = MAX_ATTACHED_BYTES;
        int index = 0;
        List<String> viewable = new ArrayList<>();
        for (String ref : refs) {
            // index counts every ref, including unknown ones, so the fifth ref onward is refused
            // even if earlier refs were not found.
            if (index++ >= MAX_REFS) {
                items.put(new JSONObject().put("ref", ref)
                        .put("error", "一次最多查阅 " + MAX_REFS + " 个"));
                continue;
            }
            MediaLibrary.Entry entry = MediaLibrary.findByRef(context, chatId, ref);
            if (entry == null) {
                items.put(new JSONObject().put("ref", ref)
                        .put("error", "资源库里没有这个编号"));
                continue;
            }
            JSONObject item = new JSONObject()
                    .put("ref", entry.ref)
                    .put("type", kindLabel(entry))
                    .put("time", formatter.format(new Date(entry.createdAt)))
                    .put("phone", MediaLibrary.deviceLabel(entry))
                    .put("read", readLabel(entry));
            // Names are shown for non-image entries only.
            if (!entry.name.isEmpty() && !entry.isImage()) {
                item.put("name", entry.name);
            }
            if (!entry.description.isEmpty()) {
                item.put("description", entry.description);
            }
            // The item is added before any reading; errors and status set later mutate the same
            // object, so they still appear in the output.
            items.put(item);
            // Missing entries keep their metadata with an error and are not opened.
            if (entry.missing()) {
                item.put("error", "文件已被用户删除");
                continue;
            }
            // Each attached part is preceded by this label so the model can match content to refs
            // in order.
            String label = "#" + entry.ref + "（" + kindLabel(entry) + "，"
                    + formatter.format(new Date(entry.createdAt)) + "）：";
            try {
                if (entry.isImage()) {
                    if (textOnly) {
                        // 纯文本模型看不见图，不读取文件。
                        item.put("error", "该模型不支持图片理解");
                        continue;
                    }
                    String url = imageDataUrl(context, entry.uri);
                    if (url == null) {
                        // IMAGE_ERROR is thread-local and was just set by imageDataUrl on this
                        // thread, so it holds this image's specific reason; it is also logged with
                        // the ref and URI.
                        String message = IMAGE_ERROR.get() != null
                                ? IMAGE_ERROR.get() : "读不出图片";
                        item.put("error", "图片读不出来：" + message);
                        NetworkMonitor.error(chatId, "查阅资源：图片读取失败",
                                message + "\n#" + entry.ref + " " + entry.uri);
                        continue;
                    }
                    // With roundChars 11,000,000, 500,000 already added and a 1,200,000-character
                    // URL, the sum 12,700,000 exceeds the cap and the image is refused, though
                    // later smaller entries may still fit.
                    if (roundChars + attachedChars + url.length() > ROUND_MEDIA_CHARS) {
                        item.put("error", "这一轮附上的文件已经太多，请下一轮再查阅它");
                        continue;
                    }
                    attachedChars += url.length();
                    parts.add(text(label));
                    parts.add(media(url));
                    item.put("status", "已附在下面");
                    attached++;
                    viewable.add(entry.ref);
                } else if (entry.isVideo() || MediaLibrary.isPdf(entry.mime)) {
                    // Video uses videoOk and PDF uses fileOk; refused entries are never read.
                    boolean accepted = entry.isVideo() ? videoOk : fileOk;
                    if (!accepted) {
                        item.put("error", entry.isVideo()
                                ? "该模型不支持视频理解" : "该模型不支持文档理解");
                    } else {
                        // Unknown size counts as the full 8 MB, so it fits only when nothing else
                        // used the budget; the estimate, not the bytes read, is deducted, so a 3
                        // MB PDF leaves 5 MB and a following 6 MB video is refused.
                        long estimated = entry.size > 0 ? entry.size : MAX_ATTACHED_BYTES;
                        if (estimated > fileBudget) {
                            item.put("error", "这一次附上的文件太大，请下次单独查阅它");
                        } else {
                            String url = dataUrl(context, entry.uri,
                                    entry.isVideo()
                                            ? MediaLibrary.normalizeVideoMime(entry.mime)
                                            : "application/pdf");
                            // dataUrl returns null on overflow or read failure; throwing routes
                            // that to the neutral error in the catch.
                            if (url == null) {
                                throw new IOException("unreadable");
                            }
                            if (roundChars + attachedChars + url.length()
                                    > ROUND_MEDIA_CHARS) {
                                item.put("error", "这一轮附上的文件已经太多，请下一轮再单独查阅它");
                                continue;
                            }
                            attachedChars += url.length();
                            fileBudget -= estimated;
                            parts.add(text(label));
                            // Video gets a video_url part only in native mode; otherwise it is
                            // wrapped as image_url like a PDF.
                            parts.add(entry.isVideo() && native_ ? video(url) : media(url));
                            item.put("status", "已附在下面");
                            attached++;
                            viewable.add(entry.ref);
                        }
                    }
                } else {
                    // Everything else is read as text and inlined after the label; it counts
                    // toward neither attachedChars nor fileBudget.
                    String content = readText(context, entry.uri);
                    if (content == null) {
                        throw new IOException("unreadable");
                    }
                    parts.add(text(label + "\n" + content));
                    item.put("status", "已附在下面");
                    attached++;
                    viewable.add(entry.ref);
                }
            } catch (Exception exception) {
                // 不向模型暴露系统报错文本，只给一条中性说明。
                item.put("error", "文件读不出来");
            }
        }
        // Only refs that were actually attached are marked viewed, in one call after the loop.
        MediaLibrary.markViewed(context, chatId, viewable);
        JSONObject payload = new JSONObject()
                .put("accepted", attached > 0)
                .put("items", items);
        if (attached > 0) {
            payload.put("note", "文件按顺序附在这条结果后面。还是「未读」或介绍不对的，"
                    + "在这一轮回复的 media_notes 里各写一句介绍，写了就是已读。");
        }
        String output = payload.toString();
        // The first part is the JSON result text, followed by label and content pairs in attach
        // order, matching the note's promise of order.
        JSONArray parts_ = new JSONArray().put(text(output));
        for (JSONObject part : parts) {
            parts_.put(part);
        }
        // Viewed refs are joined with 、 for the summary.
        String summary = attached == 0 ? "查阅资源没有成功"
                : "查阅了 " + TextUtils.join("、", viewable);
        Result result = new Result(output, parts_, summary);
        // Set after construction; it holds only data-URL characters, not inlined text.
        result.attachedChars = attachedChars;
        return result;
    }

    // 把回复里 media_notes 的介绍逐条写入资源库，返回写入的条数。
    static int applyNotes(Context context, String chatId, JSONObject root) {
        // A null root or a missing or non-array media_notes writes nothing and returns 0; missing
        // ref or note fields reach describe as empty strings.
        JSONArray notes = root == null ? null : root.optJSONArray("media_notes");
        int written = 0;
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null) {
                continue;
            }
            // Only notes that describe reports as stored are counted.
            if (MediaLibrary.describe(context, chatId,
                    note.optString("ref"), note.optString("note"))) {
                written++;
            }
        }
        if (written > 0) {
            NetworkMonitor.step(chatId, "资源库：写入 " + written + " 条介绍");
        }
        return written;
    }

    /**
     * Content parts are typed objects; image_url and video_url nest the URL under a url key.
     */
    private static JSONObject text(String text) throws Exception {
        return new JSONObject().put("type", "text").put("text", text);
    }

    private static JSONObject media(String url) throws Exception {
        return new JSONObject().put("type", "image_url")
                .put("image_url", new JSONObject().put("url", url));
    }

    private static JSONObject video(String url) throws Exception {
        return new JSONObject().put("type", "video_url")
                .put("video_url", new JSONObject().put("url", url));
    }

    // 文件转 data URL；超过 8MB 或读取失败时返回 null。
    private static String dataUrl(Context context, String uri, String mime) {
        // A null stream from openMediaInput fails at read with an exception caught below, so the
        // result is null.
        try (InputStream input = AppStorage.openMediaInput(context, Uri.parse(uri))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            long size = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                size += read;
                // Stops as soon as the running total passes 8 MB; an 8 MB file base64-encodes to
                // about 11.2 million characters, most of ROUND_MEDIA_CHARS.
                if (size > MAX_ATTACHED_BYTES) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            return "data:" + mime + ";base64,"
                    + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception | OutOfMemoryError exception) {
            return null;
        }
    }

    // imageDataUrl 失败时把可读的原因留在这里，供调用方取用。
    private static final ThreadLocal<String> IMAGE_ERROR = new ThreadLocal<>();

    // 先只读尺寸，再按采样解码、摆正方向、缩到长边 IMAGE_EDGE，最后压成 JPEG data URL。
    private static String imageDataUrl(Context context, String uri) {
        // Cleared first so a stale reason from an earlier call on this thread is never reported.
        IMAGE_ERROR.remove();
        try {
            Uri source = Uri.parse(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                if (input == null) {
                    IMAGE_ERROR.set("打不开图片文件（不存在或没有读取权限）");
                    return null;
                }
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sampling targets an edge of 2560, leaving the decoded bitmap larger than needed so
            // the exact downscale happens afterwards.
            options.inSampleSize = BitmapSampling.forMaxEdge(
                    bounds.outWidth, bounds.outHeight, IMAGE_EDGE * 2);
            Bitmap bitmap;
            // The stream is reopened because each decode consumes it; a third opening reads the
            // orientation.
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) {
                IMAGE_ERROR.set("图片解码失败" + (bounds.outWidth > 0
                        ? "（" + bounds.outWidth + "×" + bounds.outHeight + "）" : "（读不出尺寸）"));
                return null;
            }
            int orientation;
            try (InputStream input = AppStorage.openMediaInput(context, source)) {
                orientation = ImageNormalize.orientation(input);
            }
            // The bitmap is rotated upright and made opaque before JPEG encoding.
            bitmap = ImageNormalize.opaque(ImageNormalize.upright(bitmap, orientation));
            int edge = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (edge > IMAGE_EDGE) {
                // A 2000×1500 bitmap gets scale 0.64 and becomes 1280×960.
                float scale = IMAGE_EDGE / (float) edge;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new one was made.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // JPEG quality 82; the bitmap is recycled right after whether or not compression
            // succeeded.
            boolean done = bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
            bitmap.recycle();
            if (!done || output.size() == 0) {
                IMAGE_ERROR.set("图片压缩成 JPEG 失败");
                return null;
            }
            String result = "data:image/jpeg;base64,"
                    + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // Fewer than 200 base64 payload characters is treated as failure.
            if (ChatApi.base64PayloadChars(result) < 200) {
                // 编码结果过短，视为失败。
                IMAGE_ERROR.set("图片编码后几乎没有内容");
                return null;
            }
            return result;
        } catch (OutOfMemoryError exception) {
            IMAGE_ERROR.set("图片太大，手机内存不够解码");
            return null;
        } catch (Exception exception) {
            IMAGE_ERROR.set("读取图片出错：" + exception.getClass().getSimpleName()
                    + " " + exception.getMessage());
            return null;
        }
    }

    // 最多读 8MB，先按 UTF-8 解码、失败再按 GBK；按码点截到 MAX_TEXT_CHARS 个字符，
    // 不会切开代理对。
    static String readText(Context context, String uri) {
        try (InputStream input = AppStorage.openMediaInput(context,
                Uri.parse(uri))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Unlike dataUrl, the limit is checked before writing, so a file whose total would
                // pass 8 MB returns null.
                if (output.size() + read > MAX_ATTACHED_BYTES) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            byte[] bytes = output.toByteArray();
            String text;
            try {
                // REPORT makes invalid UTF-8 throw, switching to GBK, which decodes without
                // failing on bad bytes.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException exception) {
                text = new String(bytes, Charset.forName("GBK"));
            }
            // A leading byte-order mark is dropped before normalising.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            // Line endings are normalised and the text trimmed before the length check.
            text = text.replace("\r\n", "\n").trim();
            // Counted in code points, so 20,005 code points keep the first 20,000 and append the
            // truncation notice.
            if (text.codePointCount(0, text.length()) > MAX_TEXT_CHARS) {
                int end = text.offsetByCodePoints(0, MAX_TEXT_CHARS);
                text = text.substring(0, end) + "\n……（后面还有，没有全部附上）";
            }
            return text;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Catalogue result: JSON text for the model and a short summary line.
     */
    static final class Listing {
        final String output;
        final String summary;

        Listing(String output, String summary) {
            this.output = output;
            this.summary = summary;
        }
    }

    /**
     * View result: JSON text, content parts (null when no refs were given), a summary, and the
     * data-URL characters added.
     */
    static final class Result {
        final String output;
        final JSONArray parts;
        final String summary;
        long attachedChars;

        Result(String output, JSONArray parts, String summary) {
            this.output = output;
            this.parts = parts;
            this.summary = summary;
        }
    }
}
