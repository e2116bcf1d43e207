// Stands in for the backend's moments feed (moments.php actions, images served by moments_media.php): posts, likes, comments, covers, inbox; characters react to a post from its own text.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request {session_token, action, …}; reply {success, data}. Actions: feed {cursor, limit} →
 * {profile, posts, next_cursor, actors}; detail {post_id} → {post, actors}; like {post_id, liked}
 * → {liked, like_count}; comment {post_id, reply_to, text} → {comment, comment_count}; delete /
 * hide {post_id}; media_upload / cover_upload {data (Base64), mime, width, height} → {media_id} /
 * {profile}; profile_save {signature} → {profile}; post {text, media_ids, audience} → {post};
 * inbox {limit} → {items, actors}; inbox_read {max_id}; capture_upload {post_id, task_id, data?}
 * → {state}. A gone post answers 404 post_gone; a switched-off feed 403 moments_disabled.
 *
 * <p>When the user posts, every character in the audience (up to three) likes it and the first two
 * comment on it, quoting the post; a character answers the user's reply to its comment, and the
 * author answers a comment on its own post. Each of these lands in the user's inbox.
 */
public final class MomentsEndpoints {
    public static final String PATH = "moments.php";
    public static final String MEDIA_PATH = "moments_media.php";
    static final String STATE = "moments";
    private static final int MAX_IMAGE_BYTES = 1_024_000;
    private static final int MAX_CAPTURE_BYTES = 4_000_000;
    private static final int MAX_TEXT = 2000;
    private static final int MAX_COMMENT = 500;
    private static final int MAX_SIGNATURE = 60;
    private static final int MAX_MEDIA = 9;
    private static final int REACTING = 3;
    private static final int COMMENTING = 2;

    private final Backend backend;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Image> images = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    private static final class Image {
        final int owner;
        final String mime;
        final byte[] bytes;
        final int width;
        final int height;
        boolean used;

        Image(int owner, String mime, byte[] bytes, int width, int height) {
            this.owner = owner;
            this.mime = mime;
            this.bytes = bytes;
            this.width = width;
            this.height = height;
        }
    }

    static final class State {
        final LinkedHashMap<Long, Post> posts = new LinkedHashMap<>();
        final Set<Long> hidden = new HashSet<>();
        final List<Notice> inbox = new ArrayList<>();
        final Map<String, String> names = new LinkedHashMap<>();
        /** Pending capture tasks: task id → post id. */
        final Map<String, Long> tasks = new LinkedHashMap<>();
        String coverUrl = "";
        String signature = "";
    }

    static final class Post {
        long id;
        String authorType;
        String authorId;
        String text;
        long publishedAt;
        final List<String> media = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        /** "type:id" → liked at. */
        final LinkedHashMap<String, Long> likers = new LinkedHashMap<>();
    }

    static final class Comment {
        long id;
        long replyTo;
        long createdAt;
        String actorType;
        String actorId;
        String toType = "";
        String toId = "";
        String text;
    }

    static final class Notice {
        long id;
        long postId;
        long createdAt;
        String kind;
        String actorId;
        boolean read;
    }

    MomentsEndpoints(Backend backend) {
        this.backend = backend;
        backend.register(PATH, this::handle);
        backend.registerRaw(MEDIA_PATH, this::serve);
    }

    // —— test hooks ——

    /** Switches the feed off (every action answers 403 moments_disabled) or back on. */
    public void setEnabled(boolean on) {
        enabled = on;
    }

    /** A character of {@code userId} publishes a post (as the chat backend does); returns its id. */
    public long characterPost(int userId, String characterId, String name, String text) {
        Accounts.Account account = backend.accounts.byId(userId);
        if (account == null) throw new IllegalArgumentException("no account " + userId);
        State state = state(account);
        synchronized (state) {
            if (name != null && !name.trim().isEmpty()) state.names.put(characterId, name.trim());
            Post post = new Post();
            post.id = ids.incrementAndGet();
            post.authorType = "char";
            post.authorId = characterId;
            post.text = text == null ? "" : text;
            post.publishedAt = now();
            state.posts.put(post.id, post);
            notice(state, "new_post", post.id, characterId);
            return post.id;
        }
    }

    /** Opens a capture task for a character post (sent to the app as capture_tasks); returns its id. */
    public String captureTask(int userId, long postId) {
        Accounts.Account account = backend.accounts.byId(userId);
        if (account == null) throw new IllegalArgumentException("no account " + userId);
        State state = state(account);
        synchronized (state) {
            String task = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            state.tasks.put(task, postId);
            return task;
        }
    }

    /** A copy of the user's post as the feed shows it, or null. */
    public JSONObject post(int userId, long postId) {
        Accounts.Account account = backend.accounts.byId(userId);
        if (account == null) return null;
        State state = state(account);
        synchronized (state) {
            Post post = state.posts.get(postId);
            return post == null ? null : postJson(state, post, account);
        }
    }

    // —— actions ——

    private JSONObject handle(Call call) {
        Accounts.Account account = call.requireAccount();
        if (!enabled) throw new ApiError(403, "moments_disabled", "朋友圈暂未开放");
        State state = state(account);
        String action = call.text("action");
        synchronized (state) {
            switch (action) {
                case "feed": return Json.ok(feed(state, account, call));
                case "detail": return Json.ok(Json.obj("post", postJson(state, visible(state, call), account),
                        "actors", actors(state)));
                case "like": return Json.ok(like(state, account, call));
                case "comment": return Json.ok(comment(state, account, call));
                case "delete": return remove(state, call, true);
                case "hide": return remove(state, call, false);
                case "media_upload": return Json.ok(Json.obj("media_id", upload(account, call, MAX_IMAGE_BYTES)));
                case "cover_upload":
                    state.coverUrl = url(upload(account, call, MAX_IMAGE_BYTES), false);
                    return Json.ok(Json.obj("profile", profile(state)));
                case "profile_save": {
                    String signature = call.text("signature");
                    if (signature.codePointCount(0, signature.length()) > MAX_SIGNATURE) {
                        throw ApiError.invalid("签名最多 " + MAX_SIGNATURE + " 个字");
                    }
                    state.signature = signature;
                    return Json.ok(Json.obj("profile", profile(state)));
                }
                case "post": return Json.ok(publish(state, account, call));
                case "inbox": return Json.ok(inbox(state, call));
                case "inbox_read": {
                    long max = call.body.optLong("max_id");
                    for (Notice notice : state.inbox) if (notice.id <= max) notice.read = true;
                    return Json.ok();
                }
                case "capture_upload": return Json.ok(capture(state, account, call));
                default: throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private JSONObject feed(State state, Accounts.Account account, Call call) {
        int limit = Math.max(1, Math.min(30, call.body.optInt("limit", 10)));
        long before = Long.MAX_VALUE;
        String cursor = call.text("cursor");
        if (!cursor.isEmpty()) {
            try {
                before = Long.parseLong(cursor);
            } catch (NumberFormatException error) {
                throw ApiError.invalid("翻页参数无效");
            }
        }
        List<Post> newestFirst = new ArrayList<>(state.posts.values());
        newestFirst.sort((a, b) -> Long.compare(b.id, a.id));
        JSONArray posts = new JSONArray();
        long last = 0;
        boolean more = false;
        for (Post post : newestFirst) {
            if (post.id >= before || state.hidden.contains(post.id)) continue;
            if (posts.length() == limit) {
                more = true;
                break;
            }
            posts.put(postJson(state, post, account));
            last = post.id;
        }
        return Json.obj("profile", profile(state), "posts", posts,
                "next_cursor", more ? String.valueOf(last) : "", "actors", actors(state));
    }

    private JSONObject like(State state, Accounts.Account account, Call call) {
        Post post = visible(state, call);
        String me = "user:" + account.id;
        if (call.body.optBoolean("liked", true)) {
            post.likers.putIfAbsent(me, now());
        } else {
            post.likers.remove(me);
        }
        return Json.obj("liked", post.likers.containsKey(me), "like_count", post.likers.size());
    }

    private JSONObject comment(State state, Accounts.Account account, Call call) {
        Post post = visible(state, call);
        String text = call.required("text", "评论不能为空");
        if (text.codePointCount(0, text.length()) > MAX_COMMENT) throw ApiError.invalid("评论最多 " + MAX_COMMENT + " 个字");
        long replyTo = Math.max(0, call.body.optLong("reply_to"));
        Comment target = null;
        if (replyTo > 0) {
            for (Comment c : post.comments) if (c.id == replyTo) target = c;
            if (target == null) throw new ApiError(404, "comment_gone", "这条评论已删除");
        }
        Comment mine = new Comment();
        mine.id = ids.incrementAndGet();
        mine.replyTo = replyTo;
        mine.createdAt = now();
        mine.actorType = "user";
        mine.actorId = String.valueOf(account.id);
        if (target != null) {
            mine.toType = target.actorType;
            mine.toId = target.actorId;
        }
        mine.text = text;
        post.comments.add(mine);

        // The character spoken to answers: the comment's author for a reply, else the post's author.
        String answerer = target != null && "char".equals(target.actorType) ? target.actorId
                : target == null && "char".equals(post.authorType) ? post.authorId : null;
        if (answerer != null) {
            Comment answer = new Comment();
            answer.id = ids.incrementAndGet();
            answer.replyTo = mine.id;
            answer.createdAt = now();
            answer.actorType = "char";
            answer.actorId = answerer;
            answer.toType = "user";
            answer.toId = mine.actorId;
            answer.text = answerTo(text);
            post.comments.add(answer);
            notice(state, "reply", post.id, answerer);
        }
        return Json.obj("comment", commentJson(mine), "comment_count", post.comments.size(),
                "actors", actors(state));
    }

    private JSONObject remove(State state, Call call, boolean delete) {
        long id = call.body.optLong("post_id");
        Post post = state.posts.get(id);
        if (post == null || state.hidden.contains(id)) throw new ApiError(404, "post_gone", "这条动态已不存在");
        boolean mine = "user".equals(post.authorType);
        if (delete) {
            if (!mine) throw new ApiError(403, "not_owner", "只能删除自己的动态");
            state.posts.remove(id);
            state.inbox.removeIf(notice -> notice.postId == id);
            state.tasks.values().removeIf(postId -> postId == id);
            return Json.ok("已删除", null);
        }
        if (mine) throw new ApiError(403, "not_allowed", "自己的动态不能隐藏，可以删除");
        state.hidden.add(id);
        return Json.ok("已隐藏", null);
    }

    private String upload(Accounts.Account account, Call call, int maxBytes) {
        String mime = call.text("mime");
        if (!mime.startsWith("image/")) throw ApiError.invalid("只支持图片");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(call.raw("data"));
        } catch (IllegalArgumentException error) {
            throw ApiError.invalid("图片数据无效");
        }
        if (bytes.length == 0) throw ApiError.invalid("图片是空的");
        if (bytes.length > maxBytes) throw new ApiError(413, "too_large", "图片太大");
        String extension = mime.substring("image/".length()).replaceAll("[^a-z]", "");
        String name = "m" + ids.incrementAndGet() + "." + (extension.isEmpty() ? "img" : extension);
        images.put(name, new Image(account.id, mime, bytes,
                Math.max(0, call.body.optInt("width")), Math.max(0, call.body.optInt("height"))));
        return name;
    }

    private JSONObject publish(State state, Accounts.Account account, Call call) {
        String text = call.text("text");
        if (text.codePointCount(0, text.length()) > MAX_TEXT) throw ApiError.invalid("正文最多 " + MAX_TEXT + " 个字");
        JSONArray mediaIds = call.body.optJSONArray("media_ids");
        int count = mediaIds == null ? 0 : mediaIds.length();
        if (count > MAX_MEDIA) throw ApiError.invalid("最多 " + MAX_MEDIA + " 张图片");
        if (text.isEmpty() && count == 0) throw ApiError.invalid("写点什么或者配张图吧");
        Post post = new Post();
        for (int i = 0; i < count; i++) {
            Image image = images.get(mediaIds.optString(i));
            if (image == null || image.owner != account.id || image.used) {
                throw ApiError.invalid("第 " + (i + 1) + " 张图片已失效，请重新上传");
            }
            post.media.add(mediaIds.optString(i));
        }
        for (String name : post.media) images.get(name).used = true;
        post.id = ids.incrementAndGet();
        post.authorType = "user";
        post.authorId = String.valueOf(account.id);
        post.text = text;
        post.publishedAt = now();
        state.posts.put(post.id, post);

        JSONArray audience = call.body.optJSONArray("audience");
        int reacting = audience == null ? 0 : Math.min(REACTING, audience.length());
        for (int i = 0; i < reacting; i++) {
            String character = audience.optString(i, "").trim();
            if (character.isEmpty()) continue;
            post.likers.put("char:" + character, now());
            notice(state, "like", post.id, character);
            if (i >= COMMENTING) continue;
            Comment comment = new Comment();
            comment.id = ids.incrementAndGet();
            comment.createdAt = now();
            comment.actorType = "char";
            comment.actorId = character;
            comment.text = reaction(text, post.media.size(), i);
            post.comments.add(comment);
            notice(state, "comment", post.id, character);
        }
        return Json.obj("post", postJson(state, post, account), "actors", actors(state));
    }

    private JSONObject inbox(State state, Call call) {
        int limit = Math.max(1, Math.min(100, call.body.optInt("limit", 50)));
        JSONArray items = new JSONArray();
        for (int i = state.inbox.size() - 1; i >= 0 && items.length() < limit; i--) {
            Notice notice = state.inbox.get(i);
            items.put(Json.obj("id", notice.id, "post_id", notice.postId, "created_at", notice.createdAt,
                    "kind", notice.kind, "actor_type", "char", "actor_id", notice.actorId,
                    "actor_name", state.names.get(notice.actorId), "read", notice.read));
        }
        return Json.obj("items", items, "actors", actors(state));
    }

    private JSONObject capture(State state, Accounts.Account account, Call call) {
        long postId = call.body.optLong("post_id");
        String task = call.text("task_id");
        Long owner = state.tasks.get(task);
        if (owner == null || owner != postId) throw new ApiError(409, "task_closed", "这个截图任务已结束");
        state.tasks.remove(task);
        Post post = state.posts.get(postId);
        if (post == null) throw new ApiError(404, "post_gone", "这条动态已不存在");
        if (call.raw("data").isEmpty()) return Json.obj("state", "no_image");
        String name = upload(account, call, MAX_CAPTURE_BYTES);
        images.get(name).used = true;
        post.media.add(name);
        return Json.obj("state", "attached", "media_id", name);
    }

    // —— replies built from the text ——

    /** A character's comment on the user's post, quoting what it says. */
    private static String reaction(String text, int images, int index) {
        String clean = text.replaceAll("\\s+", " ").trim();
        if (clean.isEmpty()) {
            String pictures = images > 1 ? "这 " + images + " 张照片" : "这张照片";
            return index == 0 ? pictures + "我看了好几遍" : pictures + "是在哪儿拍的？";
        }
        String quoted = "「" + excerpt(clean, 18) + "」";
        boolean asking = clean.endsWith("？") || clean.endsWith("?") || clean.endsWith("吗");
        if (index == 0) return asking ? quoted + "——这个问题我想认真回答你" : quoted + "，记下了，回头讲给我听";
        return "看到你说" + quoted + (images > 0 ? "，还配了图，" : "，") + "真想当时就在你旁边";
    }

    /** A character's answer to the user's comment or reply. */
    private static String answerTo(String text) {
        String clean = text.replaceAll("\\s+", " ").trim();
        boolean asking = clean.endsWith("？") || clean.endsWith("?") || clean.endsWith("吗");
        return "你说「" + excerpt(clean, 16) + "」" + (asking ? "，我想想再告诉你" : "，我听见啦");
    }

    private static String excerpt(String text, int max) {
        int cut = text.length();
        for (String stop : new String[] {"。", "！", "!", "\n", "；"}) {
            int at = text.indexOf(stop);
            if (at > 0 && at < cut) cut = at;
        }
        String piece = text.substring(0, cut);
        if (piece.codePointCount(0, piece.length()) <= max) return piece;
        return piece.substring(0, piece.offsetByCodePoints(0, max)) + "…";
    }

    // —— JSON ——

    private JSONObject postJson(State state, Post post, Accounts.Account account) {
        JSONArray media = new JSONArray();
        for (String name : post.media) {
            Image image = images.get(name);
            media.put(Json.obj("url", url(name, false), "thumb_url", url(name, true),
                    "width", image == null ? 0 : image.width, "height", image == null ? 0 : image.height,
                    "ai_generated", false));
        }
        JSONArray comments = new JSONArray();
        for (Comment comment : post.comments) comments.put(commentJson(comment));
        JSONArray likers = new JSONArray();
        for (Map.Entry<String, Long> liker : post.likers.entrySet()) {
            String[] key = liker.getKey().split(":", 2);
            likers.put(Json.obj("actor_type", key[0], "actor_id", key[1], "created_at", liker.getValue()));
        }
        return Json.obj("id", post.id, "author_type", post.authorType, "author_id", post.authorId,
                "author_name", "char".equals(post.authorType) ? state.names.get(post.authorId) : null,
                "text", post.text, "published_at", post.publishedAt, "media", media,
                "comments", comments, "comment_count", post.comments.size(),
                "like_count", post.likers.size(), "liked", post.likers.containsKey("user:" + account.id),
                "likers", likers);
    }

    private static JSONObject commentJson(Comment comment) {
        return Json.obj("id", comment.id, "reply_to", comment.replyTo, "created_at", comment.createdAt,
                "actor_type", comment.actorType, "actor_id", comment.actorId,
                "to_type", comment.toType, "to_id", comment.toId, "text", comment.text);
    }

    private static JSONObject profile(State state) {
        return Json.obj("cover_url", state.coverUrl, "signature", state.signature);
    }

    private static JSONObject actors(State state) {
        JSONObject actors = new JSONObject();
        for (Map.Entry<String, String> entry : state.names.entrySet()) {
            try {
                actors.put(entry.getKey(), entry.getValue());
            } catch (Exception ignored) {
            }
        }
        return actors;
    }

    private String url(String name, boolean thumb) {
        return backend.url() + MEDIA_PATH + "?f=" + name + (thumb ? "&w=240" : "");
    }

    // —— helpers ——

    private Post visible(State state, Call call) {
        Post post = state.posts.get(call.body.optLong("post_id"));
        if (post == null || state.hidden.contains(post.id)) throw new ApiError(404, "post_gone", "这条动态已不存在");
        return post;
    }

    private void notice(State state, String kind, long postId, String characterId) {
        Notice notice = new Notice();
        notice.id = ids.incrementAndGet();
        notice.postId = postId;
        notice.createdAt = now();
        notice.kind = kind;
        notice.actorId = characterId;
        state.inbox.add(notice);
    }

    private static State state(Accounts.Account account) {
        return (State) account.state.computeIfAbsent(STATE, key -> new State());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private void serve(HttpExchange exchange, Backend backend) throws Exception {
        String name = "";
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.startsWith("f=")) name = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        Image image = images.get(name);
        byte[] body = image == null ? "没有这张图片".getBytes(StandardCharsets.UTF_8) : image.bytes;
        exchange.getResponseHeaders().set("Content-Type", image == null ? "text/plain; charset=UTF-8" : image.mime);
        exchange.sendResponseHeaders(image == null ? 404 : 200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
