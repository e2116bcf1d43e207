/*
 * A static facade for the moments endpoint. Each request body is built with obj(); send() copies
 * it, adds action and session token, and posts through AuthApi.postForResult. Async calls run
 * send() plus a Reader on a daemon pool; the Reader turns the raw Result into an Outcome subtype,
 * fill() copies status, code and message, and the value is posted to the main thread. Parsers
 * build Post, Comment, Profile and InboxItem objects and record character names in NAMES. The raw
 * first feed page is cached per user in SharedPreferences; deletes, hides and forgetCharacter
 * prune that cache through editCache. The blocking variants call send() directly on the caller's
 * thread.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 朋友圈接口：经 AuthApi 加密 POST 到 moments.php，请求体 {session_token, action, …}，
 * 应答 {success, data, message, error_code}。时间一律为秒级时间戳。
 * 异步调用的回调都在主线程，而且一定会回调一次（会话失效也一样）；message 从不为 null。
 */
final class MomentsApi {
    static final String PATH = "moments.php";
    /**
     * Compared with result.errorCode in detail and removeAction; on delete or hide it still prunes
     * the cache.
     */
    static final String ERROR_POST_GONE = "post_gone";
    /**
     * Maps to the unavailable flag in feed, detail and postBlocking.
     */
    static final String ERROR_DISABLED = "moments_disabled";
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int UPLOAD_TIMEOUT_MS = 60_000;
    /**
     * Sent as limit on every feed request, first page or not.
     */
    private static final int FEED_PAGE_SIZE = 10;
    /**
     * SharedPreferences file holding one first-page entry per user (see cacheKey).
     */
    private static final String PREFS = "moments_feed";

    /**
     * Cached pool: concurrent requests each get a thread, and idle threads are reused. Daemon
     * threads do not hold the process open.
     */
    private static final ExecutorService EXEC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "moments-api");
        t.setDaemon(true);
        return t;
    });
    /**
     * Every async callback is posted through this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 服务器给出的角色名（角色已不在本机时显示用）。 */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    private MomentsApi() {
    }

    interface Callback<T> {
        void onResult(T result);
    }

    /**
     * The base result shared by all actions. On success, message is the server's text; on failure,
     * it comes from failureMessage.
     */
    static class Outcome {
        boolean ok;
        /** 没拿到服务器的应答（断网、超时）。 */
        boolean transport;
        String message = "";
        /**
         * Copied verbatim from the Result; callers compare it with ERROR_POST_GONE, ERROR_DISABLED
         * or SessionGate.ERROR_CODE.
         */
        String errorCode = "";
    }

    static final class PostOutcome extends Outcome {
        Post post;
        /** 动态已删除或不可见。 */
        boolean gone;
        /** 朋友圈功能未开放。 */
        boolean unavailable;
    }

    static final class FeedPage extends Outcome {
        boolean unavailable;
        /**
         * Can be set even on a failed feed call if the error response carried a profile.
         */
        Profile profile;
        List<Post> posts = new ArrayList<>();
        /** 空串表示没有下一页。 */
        String nextCursor = "";
    }

    static final class LikeOutcome extends Outcome {
        /**
         * The server's value, or the state that was requested when the response omits liked.
         */
        boolean liked;
        int likeCount;
    }

    static final class CommentOutcome extends Outcome {
        Comment comment;
        /** 小于 0 表示服务器没给出总数。 */
        int commentCount = -1;
    }

    static final class ProfileOutcome extends Outcome {
        Profile profile;
    }

    static final class InboxOutcome extends Outcome {
        List<InboxItem> items = new ArrayList<>();
    }

    static final class Post {
        long id;
        /** "user"（本人）或 "char"。 */
        String authorType = "char";
        String authorId = "";
        String text = "";
        long publishedAt;
        List<Media> media = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        /**
         * The server's total, defaulting to the number of parsed comments and clamped to at least
         * 0; it can exceed comments.size().
         */
        int commentCount;
        int likeCount;
        boolean liked;
        /** 服务器给出了点赞人列表。 */
        boolean likersKnown;
        List<Liker> likers = new ArrayList<>();

        boolean isMine() {
            return "user".equals(authorType);
        }
    }

    static final class Media {
        String url = "";
        String thumbUrl = "";
        int width;
        int height;
        boolean aiGenerated;
    }

    static final class Comment {
        long id;
        /** 0 表示直接评论动态。 */
        long replyToCommentId;
        long createdAt;
        String actorType = "";
        String actorId = "";
        /**
         * The target of a reply, as given by the server.
         */
        String toType = "";
        String toId = "";
        String text = "";

        boolean fromOwner() {
            return "user".equals(actorType);
        }
    }

    static final class Liker {
        String actorType = "";
        String actorId = "";
        long createdAt;

        /**
         * Identity is type plus id only; createdAt is ignored.
         */
        boolean same(Liker other) {
            return other != null && actorType.equals(other.actorType) && actorId.equals(other.actorId);
        }

        boolean isOwner() {
            return "user".equals(actorType);
        }
    }

    static final class Profile {
        String coverUrl = "";
        String signature = "";
    }

    static final class InboxItem {
        long id;
        long postId;
        long createdAt;
        /** like / comment / reply / new_post。 */
        String kind = "";
        String actorType = "";
        String actorId = "";
        boolean read;
    }

    // ---- 本地 ----

    /** 上次拉到的第一页（本账号）；没有时为 null。 */
    static FeedPage cachedFirstPage(Context context) {
        // Parsing the cache also runs readNames and remember, so opening a cached page refills
        // NAMES. ok is forced true because parseFeed leaves it false; transport, message and
        // errorCode stay at their defaults.
        String raw = prefs(context).getString(cacheKey(context), "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            FeedPage page = parseFeed(new JSONObject(raw));
            page.ok = true;
            return page;
        } catch (JSONException error) {
            return null;
        }
    }

    /** 服务器给出的角色名；不知道时为 null。 */
    static String serverName(String actorId) {
        return actorId == null ? null : NAMES.get(actorId);
    }

    /** 角色删除后：忘掉名字，并把它的动态和评论从缓存页里去掉。 */
    static void forgetCharacter(Context context, String characterId) {
        if (characterId == null || characterId.isEmpty()) return;
        NAMES.remove(characterId);
        // Does nothing if there is no cached page. It drops posts by that character and strips
        // that character's comments from the remaining posts.
        editCache(context, posts -> {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                // Non-object entries are dropped too. isActor treats a missing author_type as a
                // character.
                if (post == null || isActor(post, "author_type", "author_id", characterId)) continue;
                JSONArray comments = post.optJSONArray("comments");
                if (comments != null) {
                    JSONArray left = new JSONArray();
                    for (int j = 0; j < comments.length(); j++) {
                        JSONObject comment = comments.optJSONObject(j);
                        if (comment != null && !isActor(comment, "actor_type", "actor_id", characterId)) {
                            left.put(comment);
                        }
                    }
                    post.put("comments", left);
                }
                kept.put(post);
            }
            return kept;
        });
    }

    // ---- 异步 ----

    /** cursor 为 null 或空串时拉第一页，并写入缓存。 */
    static void feed(Context context, String cursor, Callback<FeedPage> callback) {
        Context app = context.getApplicationContext();
        // A null or empty cursor means the first page: no cursor key is sent, and the response is
        // cached.
        boolean first = cursor == null || cursor.isEmpty();
        JSONObject body = obj("limit", FEED_PAGE_SIZE);
        if (!first) put(body, "cursor", cursor);
        async(app, "feed", body, READ_TIMEOUT_MS, callback, result -> {
            FeedPage page;
            if (result.success) {
                JSONObject data = result.data();
                page = parseFeed(data);
                // The unparsed data is stored, so cachedFirstPage re-parses it. Locking on
                // MomentsApi.class uses the same monitor as the static synchronized editCache, so
                // this write cannot interleave with a prune.
                if (first) synchronized (MomentsApi.class) { prefs(app).edit().putString(cacheKey(app), data.toString()).apply(); }
            } else {
                page = new FeedPage();
                // A failed response can still carry a profile, for example when moments are
                // disabled.
                JSONObject data = result.response == null ? null : result.response.optJSONObject("data");
                if (data != null && data.optJSONObject("profile") != null) {
                    page.profile = parseProfile(data.optJSONObject("profile"));
                }
                page.unavailable = ERROR_DISABLED.equals(result.errorCode);
            }
            return fill(page, result);
        });
    }

    static void detail(Context context, long postId, Callback<PostOutcome> callback) {
        async(context.getApplicationContext(), "detail", obj("post_id", postId), READ_TIMEOUT_MS,
                callback, result -> {
                    PostOutcome outcome = new PostOutcome();
                    if (result.success) {
                        JSONObject data = result.data();
                        // Names are read before the post is parsed; remember() also stores names
                        // embedded in the post.
                        readNames(data);
                        JSONObject post = data.optJSONObject("post");
                        // Success without a post object is treated the same as the post_gone code.
                        if (post != null) outcome.post = parsePost(post);
                        else outcome.gone = true;
                    } else {
                        outcome.gone = ERROR_POST_GONE.equals(result.errorCode);
                        outcome.unavailable = ERROR_DISABLED.equals(result.errorCode);
                    }
                    return fill(outcome, result);
                });
    }

    static void like(Context context, long postId, boolean liked, Callback<LikeOutcome> callback) {
        async(context.getApplicationContext(), "like", obj("post_id", postId, "liked", liked),
                READ_TIMEOUT_MS, callback, result -> {
                    LikeOutcome outcome = new LikeOutcome();
                    JSONObject data = result.data();
                    // Read even when the call fails; with liked absent the requested state is
                    // echoed, and like_count defaults to 0.
                    outcome.liked = data.optBoolean("liked", liked);
                    outcome.likeCount = data.optInt("like_count");
                    return fill(outcome, result);
                });
    }

    /** replyTo 为 0 时直接评论动态，否则回复那条评论。 */
    static void comment(Context context, long postId, long replyTo, String text,
                        Callback<CommentOutcome> callback) {
        async(context.getApplicationContext(), "comment",
                obj("post_id", postId, "reply_to", Math.max(0L, replyTo), "text", text),
                READ_TIMEOUT_MS, callback, result -> {
                    CommentOutcome outcome = new CommentOutcome();
                    if (result.success) {
                        JSONObject data = result.data();
                        readNames(data);
                        JSONObject comment = data.optJSONObject("comment");
                        if (comment != null) outcome.comment = parseComment(comment);
                        // Stays −1 on failure or when the server omits comment_count.
                        outcome.commentCount = data.optInt("comment_count", -1);
                    }
                    return fill(outcome, result);
                });
    }

    static void deletePost(Context context, long postId, Callback<Outcome> callback) {
        removeAction(context, "delete", postId, callback);
    }

    /** 不再看这条（角色的）动态。 */
    static void hidePost(Context context, long postId, Callback<Outcome> callback) {
        removeAction(context, "hide", postId, callback);
    }

    /** 封面图：WebP 字节（MomentsCover.prepare 的产物）。 */
    static void coverUpload(Context context, byte[] image, Callback<ProfileOutcome> callback) {
        JSONObject body = imageBody(image);
        async(context.getApplicationContext(), "cover_upload", body, UPLOAD_TIMEOUT_MS, callback,
                MomentsApi::profileOutcome);
    }

    static void profileSave(Context context, String signature, Callback<ProfileOutcome> callback) {
        async(context.getApplicationContext(), "profile_save",
                obj("signature", signature == null ? "" : signature), READ_TIMEOUT_MS, callback,
                MomentsApi::profileOutcome);
    }

    /** 最近的互动与角色新动态，新的在前。 */
    static void inbox(Context context, int limit, Callback<InboxOutcome> callback) {
        async(context.getApplicationContext(), "inbox", obj("limit", limit), READ_TIMEOUT_MS,
                callback, result -> {
                    InboxOutcome outcome = new InboxOutcome();
                    JSONObject data = result.data();
                    readNames(data);
                    JSONArray items = data.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) outcome.items.add(parseInboxItem(item));
                        }
                    }
                    return fill(outcome, result);
                });
    }

    /** 把 maxId 及以前的 inbox 条目标为已读；callback 可为 null。 */
    static void inboxRead(Context context, long maxId, Callback<Outcome> callback) {
        // A null callback is allowed because async() checks it before posting; the request still
        // runs.
        async(context.getApplicationContext(), "inbox_read", obj("max_id", maxId), READ_TIMEOUT_MS,
                callback, result -> fill(new Outcome(), result));
    }

    // ---- 阻塞（不要在主线程调用） ----

    /** 上传一张动态配图；成功返回 media id，失败返回 null，详情写进 outcome。 */
    static String mediaUploadBlocking(Context context, byte[] image, Outcome outcome) {
        AuthApi.Result result = send(context, "media_upload", imageBody(image), UPLOAD_TIMEOUT_MS);
        // fill() runs first so the outcome carries the server's status and message. An empty
        // media_id then turns a success into a failure, keeping any server message.
        fill(outcome, result);
        if (!result.success) return null;
        String id = result.data().optString("media_id", "");
        if (id.isEmpty()) {
            outcome.ok = false;
            if (outcome.message.isEmpty()) outcome.message = "服务器没有返回图片编号";
            return null;
        }
        return id;
    }

    /** 发一条动态；audience 是能看到它的角色 id。 */
    static PostOutcome postBlocking(Context context, String text, List<String> mediaIds,
                                   List<String> audience) {
        // Null lists are sent as empty JSON arrays rather than omitted.
        JSONObject body = obj("text", text == null ? "" : text,
                "media_ids", new JSONArray(mediaIds == null ? new ArrayList<String>() : mediaIds),
                "audience", new JSONArray(audience == null ? new ArrayList<String>() : audience));
        AuthApi.Result result = send(context, "post", body, READ_TIMEOUT_MS);
        PostOutcome outcome = new PostOutcome();
        if (result.success) {
            JSONObject data = result.data();
            readNames(data);
            JSONObject post = data.optJSONObject("post");
            if (post != null) outcome.post = parsePost(post);
        } else {
            // The unavailable flag is set only on failure; a success without a post object leaves
            // post null.
            outcome.unavailable = ERROR_DISABLED.equals(result.errorCode);
        }
        return fill(outcome, result);
    }

    /**
     * 交回角色发动态时要的聊天截图；image 为 null 表示没有图。成功时返回服务器给的处理状态，
     * 失败返回 null。
     */
    static String captureUploadBlocking(Context context, long postId, String taskId, byte[] image,
                                        Outcome outcome) {
        // With no image the body holds only post_id and task_id.
        JSONObject body = image == null ? new JSONObject() : imageBody(image);
        put(body, "post_id", postId);
        put(body, "task_id", taskId == null ? "" : taskId);
        AuthApi.Result result = send(context, "capture_upload", body, UPLOAD_TIMEOUT_MS);
        fill(outcome, result);
        // An empty string means success with no state field; null means failure.
        return result.success ? result.data().optString("state", "") : null;
    }

    // ---- 请求 ----

    private interface Reader<T> {
        /**
         * Runs on the worker thread, so parsing and cache edits never touch the main thread.
         */
        T read(AuthApi.Result result);
    }

    private static <T> void async(Context app, String action, JSONObject body, int timeoutMs,
                                  Callback<T> callback, Reader<T> reader) {
        EXEC.execute(() -> {
            T value;
            try {
                value = reader.read(send(app, action, body, timeoutMs));
            } catch (RuntimeException error) {
                // A RuntimeException from send or from the reader is replaced by a synthetic
                // transport failure with a null response, and the reader runs again on it.
                value = reader.read(new AuthApi.Result(false, true, -1, null,
                        "请求失败，请稍后再试", ""));
            }
            // Effectively-final copy so the posted lambda can capture the value.
            T outcome = value;
            if (callback != null) MAIN.post(() -> callback.onResult(outcome));
        });
    }

    private static AuthApi.Result send(Context context, String action, JSONObject body, int timeoutMs) {
        String token = AuthSession.getSessionToken(context);
        // Without a token, no request is made; the result carries status 401 and
        // SessionGate.ERROR_CODE so callers can send the user to login.
        if (token == null || token.isEmpty()) {
            return new AuthApi.Result(false, false, 401, new JSONObject(), "请先登录", SessionGate.ERROR_CODE);
        }
        JSONObject request;
        try {
            // The string round trip makes a new object, so adding action and session_token never
            // changes the caller's body.
            request = new JSONObject(body.toString());
            request.put("action", action);
            request.put("session_token", token);
        } catch (JSONException error) {
            return new AuthApi.Result(false, false, 0, new JSONObject(), "请求无法生成", "bad_request");
        }
        return AuthApi.postForResult(PATH, request, timeoutMs);
    }

    private static void removeAction(Context context, String action, long postId,
                                     Callback<Outcome> callback) {
        Context app = context.getApplicationContext();
        async(app, action, obj("post_id", postId), READ_TIMEOUT_MS, callback, result -> {
            // post_gone means the server no longer has the post, so it is pruned from the cache as
            // well.
            if (result.success || ERROR_POST_GONE.equals(result.errorCode)) {
                editCache(app, posts -> {
                    JSONArray kept = new JSONArray();
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = posts.optJSONObject(i);
                        // Keeps every post except the one whose id matches; non-object entries are
                        // dropped.
                        if (post != null && post.optLong("id") != postId) kept.put(post);
                    }
                    return kept;
                });
            }
            return fill(new Outcome(), result);
        });
    }

    private static ProfileOutcome profileOutcome(AuthApi.Result result) {
        ProfileOutcome outcome = new ProfileOutcome();
        // The profile is used only on success, so a failure leaves profile null.
        JSONObject profile = result.data().optJSONObject("profile");
        if (result.success && profile != null) outcome.profile = parseProfile(profile);
        return fill(outcome, result);
    }

    private static <T extends Outcome> T fill(T outcome, AuthApi.Result result) {
        outcome.ok = result.success;
        outcome.transport = result.transport;
        outcome.errorCode = result.errorCode;
        // On success the Result's own message is kept; on failure the best available failure text
        // is used.
        outcome.message = result.success ? result.message : failureMessage(result);
        return outcome;
    }

    private static String failureMessage(AuthApi.Result result) {
        // Precedence: the trimmed server message, then a network hint for transport failures, then
        // the Result's own message.
        String server = result.response == null ? "" : result.response.optString("message", "").trim();
        if (!server.isEmpty()) return server;
        if (result.transport) return "网络连接失败，请检查网络后重试";
        return result.message;
    }

    /** 图片以 Base64 放进请求体，附上 MIME 与尺寸。 */
    private static JSONObject imageBody(byte[] image) {
        // A null image becomes zero bytes. Only the bounds are decoded, and unreadable data yields
        // negative sizes, which are clamped to 0.
        byte[] bytes = image == null ? new byte[0] : image;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return obj("mime", mimeOf(bytes),
                "width", Math.max(0, bounds.outWidth), "height", Math.max(0, bounds.outHeight),
                "data", Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /** 按文件头认 WebP / JPEG / PNG；认不出时按 WebP（MomentsCover.prepare 的格式）。 */
    static String mimeOf(byte[] bytes) {
        // Anything not matched, including an empty array, is labelled image/webp.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                && bytes[3] == 'G') {
            return "image/png";
        }
        return "image/webp";
    }

    // ---- 解析 ----

    private static FeedPage parseFeed(JSONObject data) {
        FeedPage page = new FeedPage();
        readNames(data);
        JSONObject profile = data.optJSONObject("profile");
        if (profile != null) page.profile = parseProfile(profile);
        JSONArray posts = data.optJSONArray("posts");
        if (posts != null) {
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                // Posts without a positive id are skipped, so they never reach the UI or
                // removeAction's id match.
                if (post != null && post.optLong("id") > 0) page.posts.add(parsePost(post));
            }
        }
        // A missing next_cursor becomes "", the no-more-pages marker.
        page.nextCursor = data.optString("next_cursor", "");
        return page;
    }

    private static Post parsePost(JSONObject o) {
        Post post = new Post();
        post.id = o.optLong("id");
        // A missing author_type defaults to a character post, so isMine() is false.
        post.authorType = o.optString("author_type", "char");
        post.authorId = o.optString("author_id", "");
        remember(post.authorType, post.authorId, o.optString("author_name", ""));
        post.text = o.optString("text", "");
        post.publishedAt = o.optLong("published_at");
        JSONArray media = o.optJSONArray("media");
        if (media != null) {
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.optJSONObject(i);
                // Media without a url is dropped; thumbUrl falls back to url.
                if (item == null || item.optString("url", "").isEmpty()) continue;
                Media m = new Media();
                m.url = item.optString("url", "");
                m.thumbUrl = item.optString("thumb_url", "");
                if (m.thumbUrl.isEmpty()) m.thumbUrl = m.url;
                m.width = item.optInt("width");
                m.height = item.optInt("height");
                m.aiGenerated = item.optBoolean("ai_generated");
                post.media.add(m);
            }
        }
        JSONArray comments = o.optJSONArray("comments");
        if (comments != null) {
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.optJSONObject(i);
                if (comment != null) post.comments.add(parseComment(comment));
            }
        }
        // Without comment_count, the total is the number of parsed comments; for example, three
        // comments give 3.
        post.commentCount = Math.max(o.optInt("comment_count", post.comments.size()), 0);
        post.likeCount = Math.max(o.optInt("like_count"), 0);
        post.liked = o.optBoolean("liked");
        JSONArray likers = o.optJSONArray("likers");
        // Distinguishes a missing likers array (unknown) from an empty one (known to be nobody).
        post.likersKnown = likers != null;
        if (likers != null) {
            for (int i = 0; i < likers.length(); i++) {
                JSONObject item = likers.optJSONObject(i);
                if (item == null) continue;
                Liker liker = new Liker();
                liker.actorType = item.optString("actor_type", "");
                liker.actorId = item.optString("actor_id", "");
                liker.createdAt = item.optLong("created_at");
                remember(liker.actorType, liker.actorId, item.optString("actor_name", ""));
                post.likers.add(liker);
            }
        }
        return post;
    }

    private static Comment parseComment(JSONObject o) {
        Comment comment = new Comment();
        comment.id = o.optLong("id");
        comment.replyToCommentId = o.optLong("reply_to");
        comment.createdAt = o.optLong("created_at");
        comment.actorType = o.optString("actor_type", "");
        comment.actorId = o.optString("actor_id", "");
        comment.toType = o.optString("to_type", "");
        comment.toId = o.optString("to_id", "");
        comment.text = o.optString("text", "");
        remember(comment.actorType, comment.actorId, o.optString("actor_name", ""));
        return comment;
    }

    private static Profile parseProfile(JSONObject o) {
        Profile profile = new Profile();
        profile.coverUrl = o.optString("cover_url", "");
        profile.signature = o.optString("signature", "");
        return profile;
    }

    private static InboxItem parseInboxItem(JSONObject o) {
        InboxItem item = new InboxItem();
        item.id = o.optLong("id");
        item.postId = o.optLong("post_id");
        item.createdAt = o.optLong("created_at");
        item.kind = o.optString("kind", "");
        item.actorType = o.optString("actor_type", "");
        item.actorId = o.optString("actor_id", "");
        item.read = o.optBoolean("read");
        remember(item.actorType, item.actorId, o.optString("actor_name", ""));
        return item;
    }

    /** 应答里的 actors：{角色 id: 名字}。 */
    private static void readNames(JSONObject data) {
        // Each key of actors is a character id mapped to its display name; every entry is recorded
        // as type char.
        JSONObject actors = data == null ? null : data.optJSONObject("actors");
        if (actors == null) return;
        JSONArray ids = actors.names();
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            remember("char", id, actors.optString(id, ""));
        }
    }

    private static void remember(String type, String id, String name) {
        // Only character names are kept; user entries, empty ids and blank names are ignored. A
        // later name for the same id overwrites the earlier one.
        if (!"char".equals(type) || id == null || id.isEmpty() || name == null) return;
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) NAMES.put(id, trimmed);
    }

    // ---- 缓存 ----

    private interface PostsEdit {
        JSONArray apply(JSONArray posts) throws JSONException;
    }

    /**
     * Static synchronized, so prunes run one at a time and never overlap the first-page write in
     * feed. A missing cache or posts array is left alone; unparseable JSON deletes the entry.
     */
    private static synchronized void editCache(Context context, PostsEdit edit) {
        SharedPreferences prefs = prefs(context);
        String key = cacheKey(context);
        String raw = prefs.getString(key, "");
        if (raw == null || raw.isEmpty()) return;
        try {
            JSONObject data = new JSONObject(raw);
            JSONArray posts = data.optJSONArray("posts");
            if (posts == null) return;
            data.put("posts", edit.apply(posts));
            prefs.edit().putString(key, data.toString()).apply();
        } catch (JSONException error) {
            prefs.edit().remove(key).apply();
        }
    }

    private static boolean isActor(JSONObject o, String typeKey, String idKey, String characterId) {
        // A missing type counts as a character; the id must match exactly.
        return "char".equals(o.optString(typeKey, "char")) && characterId.equals(o.optString(idKey));
    }

    private static String cacheKey(Context context) {
        // The user id is part of the key, so each account reads and prunes only its own cached
        // page.
        return "first_page_" + AuthSession.getUserId(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        // Arguments alternate key and value; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) put(object, String.valueOf(pairs[i]), pairs[i + 1]);
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            // A value JSONObject rejects, such as a non-finite number, is left out silently.
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
