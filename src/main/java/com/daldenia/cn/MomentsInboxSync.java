/*
 * Keeps per-user moments inbox state in one SharedPreferences file: the unread reply count, the
 * new character-post count, a cache of recent notices, and id watermarks. refresh asks
 * MomentsApi.inbox for up to 50 items and passes a successful result to handle. handle recomputes
 * every counter from that page, notifies listeners, and queues post notifications on a single
 * background thread. Each key carries the signed-in username as a suffix, so accounts never share
 * counters. recent, showDot, unseenCount and replies return empty or zero when the moments flag is
 * off or nobody is signed in.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 朋友圈 inbox 同步：维护未读回复数、角色新动态数和最近回复缓存，并为角色新动态生成本地通知。 */
final class MomentsInboxSync {

    private static final String PREFS = "moments_inbox";
    /**
     * Window of 86400 seconds. On the first sync, a character new_post raises a notification only
     * if it was created within this span of now.
     */
    private static final long FIRST_RUN_WINDOW_SEC = 24L * 60 * 60;
    /** 两次自动刷新之间的最短间隔，避免短时间重复打网络。 */
    private static final long MIN_INTERVAL_MS = 15_000;
    /**
     * handle stops adding to the recent cache once 30 related entries are stored, so it keeps the
     * first 30 in the order the server sent them.
     */
    private static final int RECENT_MAX = 30;

    /**
     * A single thread runs MomentNotice.insert batches from successive syncs one at a time, in the
     * order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets notifyListeners iterate while a listener adds or removes itself during
     * its own callback.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Set when an inbox request starts and cleared in its callback, so requests never overlap.
     */
    private static boolean running;
    /**
     * Monotonic elapsedRealtime of the last started request; wall-clock changes do not affect
     * throttling.
     */
    private static long lastRun;

    /**
     * Only ever receives the unread reply count; new_posts is never included.
     */
    interface Listener {
        void onRepliesChanged(int count);
    }

    private MomentsInboxSync() {}

    /** 最近回复缓存中的一条（最多 30 条，含已读）。 */
    static final class Notice {
        /**
         * Fields mirror the JSON keys id, kind, post, actor, at and read that handle writes.
         */
        long id; String kind = ""; long postId; String actorId = ""; long createdAt;
        boolean read;
    }

    /**
     * Rebuilds Notice objects from the cached JSON array and skips entries that are not objects. A
     * stored string that cannot be parsed yields an empty list.
     */
    static List<Notice> recent(Context c) {
        List<Notice> out = new ArrayList<>();
        if (!enabled(c)) return out;
        try {
            JSONArray arr = new JSONArray(prefs(c).getString(key(c, "recent"), "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Notice n = new Notice();
                n.id = o.optLong("id"); n.kind = o.optString("kind");
                n.postId = o.optLong("post"); n.actorId = o.optString("actor");
                n.createdAt = o.optLong("at"); n.read = o.optBoolean("read");
                out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 与 replies 相同：未读回复数。 */
    static int enabledCount(Context c) {
        return replies(c);
    }

    /**
     * The dot shows when either unread replies or new character posts exceed zero.
     */
    static boolean showDot(Context c) {
        if (!enabled(c)) return false;
        SharedPreferences sp = prefs(c);
        return replies(c) > 0 || sp.getInt(key(c, "new_posts"), 0) > 0;
    }

    /** 未读回复数（点赞/评论/回复）+ 角色新动态数。 */
    static int unseenCount(Context c) {
        if (!enabled(c)) return 0;
        // Math.max ignores a negative stored value. For example, 3 replies and 2 new posts give 5.
        return replies(c) + Math.max(0, prefs(c).getInt(key(c, "new_posts"), 0));
    }

    /** 清掉角色新动态未读数，并把新动态水位推到当前最大 id；回复未读不受影响。 */
    static void markPostsSeen(Context c) {
        if (!enabled(c)) return;
        Context app = c.getApplicationContext();
        SharedPreferences sp = prefs(app);
        // Returns early with no write and no callback when nothing is unread; in that case the
        // seen watermark is not moved.
        if (sp.getInt(key(app, "new_posts"), 0) == 0) return;
        // Moving posts_seen_up_to to max_id means the next handle counts only new_post items with
        // a higher id.
        sp.edit()
                .putInt(key(app, "new_posts"), 0)
                .putLong(key(app, "posts_seen_up_to"), sp.getLong(key(app, "max_id"), 0))
                .apply();
        // Listeners get the unchanged reply count, because only the post counter was cleared.
        notifyListeners(replies(app));
    }

    static void addListener(Listener listener) {
        // Duplicates are ignored so one listener is never called twice per change.
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    static int replies(Context c) {
        return enabled(c) ? prefs(c).getInt(key(c, "replies"), 0) : 0;
    }

    /**
     * Post id of the first unread character reply in the last synced page, or 0. Read without the
     * enabled check.
     */
    static long latestReplyPost(Context c) {
        return prefs(c).getLong(key(c, "reply_post"), 0);
    }

    static void refresh(Context c) {
        refresh(c, false);
    }

    /**
     * force skips only the 15-second interval and never an in-flight request. For example,
     * unforced calls at 0 ms and 10000 ms run once; a call at 16000 ms runs again.
     */
    static void refresh(Context c, boolean force) {
        if (!enabled(c)) return;
        final Context app = c.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        if (running) return;
        // lastRun > 0 lets the very first call through regardless of clock value.
        if (!force && lastRun > 0 && now - lastRun < MIN_INTERVAL_MS) return;
        running = true;
        lastRun = now;
        MomentsApi.inbox(app, 50, r -> {
            // Cleared before checking r.ok so a failed request does not block later refreshes; a
            // failure leaves stored counts untouched.
            running = false;
            if (!r.ok) return;
            handle(app, r.items);
        });
    }

    /**
     * Marks every cached notice read and clears the reply counters locally, then reports max_id to
     * the server; the server call is skipped while max_id is 0.
     */
    static void markRepliesRead(Context c) {
        Context app = c.getApplicationContext();
        SharedPreferences sp = prefs(app);
        long maxId = sp.getLong(key(app, "max_id"), 0);
        // 缓存里的回复全标已读
        String raw = sp.getString(key(app, "recent"), "[]");
        // If the stored JSON cannot be parsed, raw keeps the original string and only the counters
        // are reset.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) o.put("read", true);
            }
            raw = arr.toString();
        } catch (Exception ignored) {}
        sp.edit().putInt(key(app, "replies"), 0)
                .putLong(key(app, "reply_post"), 0)
                .putString(key(app, "recent"), raw)
                .apply();
        notifyListeners(0);
        if (maxId > 0) MomentsApi.inboxRead(app, maxId, null);
    }

    /**
     * Overwrites replies, reply_post, recent and new_posts with values counted from this page
     * alone, rather than adding to the stored values.
     */
    private static void handle(Context c, List<MomentsApi.InboxItem> items) {
        SharedPreferences sp = prefs(c);
        long lastId = sp.getLong(key(c, "notice_up_to"), 0);
        // A zero notice_up_to marks the first sync for this user.
        boolean first = lastId == 0;
        long now = System.currentTimeMillis() / 1000;
        List<long[]> postIds = new ArrayList<>(); // { postId }
        List<String> roleIds = new ArrayList<>();
        Set<String> roleSet = new HashSet<>();
        // Notifications go only to characters that still exist in the local store.
        for (CharacterStore.CharacterSummary summary : CharacterStore.getAll(c)) roleSet.add(summary.id);
        // Starting from the old watermark means an older or empty page never moves it backwards.
        long maxId = lastId;
        int replies = 0;
        long replyPost = 0;
        // A character new_post counts toward newPosts only when it is unread, has an id above this
        // watermark, the sync is not the first one, and the watermark is nonzero. For example,
        // with seenUpTo 120 and unread ids 118, 121 and 125, newPosts is 2.
        long seenUpTo = sp.getLong(key(c, "posts_seen_up_to"), 0);
        int newPosts = 0;
        JSONArray recentOut = new JSONArray();
        for (MomentsApi.InboxItem item : items) {
            maxId = Math.max(maxId, item.id);
            // 缓存为全量（含已读）
            boolean related = "like".equals(item.kind) || "comment".equals(item.kind)
                    || "reply".equals(item.kind);
            // Only character likes, comments and replies are cached, read ones included.
            if (related && "char".equals(item.actorType) && recentOut.length() < RECENT_MAX) {
                try {
                    recentOut.put(new JSONObject()
                            .put("id", item.id).put("kind", item.kind)
                            .put("post", item.postId).put("actor", item.actorId)
                            .put("at", item.createdAt).put("read", item.read));
                } catch (Exception ignored) {}
            }
            // 角色新动态未读：非首次同步、未读、位于已看水位之后
            if ("new_post".equals(item.kind) && "char".equals(item.actorType) && !first
                    && seenUpTo > 0 && item.id > seenUpTo && !item.read) newPosts++;
            // 发圈通知：新于上次处理的 id、角色仍存在，首次同步只认 24 小时内的
            if ("new_post".equals(item.kind) && "char".equals(item.actorType)
                    && item.id > lastId && roleSet.contains(item.actorId)
                    && (!first || now - item.createdAt <= FIRST_RUN_WINDOW_SEC)) {
                // Reached for character new_post items newer than notice_up_to whose author still
                // exists. On the first sync the item must also be at most 86400 s old: with now
                // 200000 and createdAt 100000 the age is 100000, so the item is skipped.
                postIds.add(new long[]{item.postId});
                roleIds.add(item.actorId);
            }
            if (!item.read && "char".equals(item.actorType)) {
                if (related) {
                    replies++;
                    // Keeps the postId of the first unread related item in page order.
                    if (replyPost == 0) replyPost = item.postId;
                }
            }
        }
        // notice_up_to gates notifications, while max_id feeds markPostsSeen and markRepliesRead;
        // both take maxId here.
        SharedPreferences.Editor ed = sp.edit()
                .putLong(key(c, "notice_up_to"), maxId)
                .putLong(key(c, "max_id"), maxId)
                .putInt(key(c, "replies"), replies)
                .putLong(key(c, "reply_post"), replyPost)
                .putString(key(c, "recent"), recentOut.toString())
                .putInt(key(c, "new_posts"), newPosts);
        // At the same time, newPosts stayed 0 because the seenUpTo > 0 test failed.
        if (seenUpTo == 0) ed.putLong(key(c, "posts_seen_up_to"), maxId); // 新装不把全部旧动态算未读
        ed.apply();
        notifyListeners(replies);

        if (postIds.isEmpty()) return;
        // c is the application context from refresh, so the task does not hold an activity.
        IO.execute(() -> {
            for (int i = postIds.size() - 1; i >= 0; i--) { // 倒序插入通知
                MomentNotice.insert(c, roleIds.get(i), postIds.get(i)[0]);
            }
        });
    }

    private static void notifyListeners(int count) {
        for (Listener listener : LISTENERS) listener.onRepliesChanged(count);
    }

    private static boolean enabled(Context c) {
        // Requires a non-null context, the moments feature flag and a signed-in session.
        return c != null && FeatureFlags.moments(c) && AuthSession.isSignedIn(c);
    }

    private static String key(Context c, String name) {
        // For example, name "replies" and username "u1" give "replies_u1".
        return name + "_" + AuthSession.getUsername(c);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
