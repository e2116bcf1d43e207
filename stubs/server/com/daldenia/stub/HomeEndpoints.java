// Stands in for the backend's home-screen endpoints: weather by location (nearest city, temperature from latitude, season and local hour), the docs center tree and articles (Markdown), and sync.php, the text-only chat backup kept per account.
package com.daldenia.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * weather_city.php / weather_current.php answer from the request's coordinates only. docs.php
 * serves a small docs center; {@link #publishDoc} adds or rewrites an article so its updated_at
 * moves (the home's docs badge reads it). sync.php keeps what the app backs up: characters by id
 * and their messages reduced to text, per account.
 */
public final class HomeEndpoints {
    static final String SYNC_STATE = "sync";
    /** Beyond this distance a fix is named by its coordinates instead of a city. */
    private static final double CITY_RADIUS_KM = 150;
    private static final int PULL_LIMIT_MAX = 500;

    /** name, latitude, longitude, location id. */
    private static final Object[][] CITIES = {
            {"北京", 39.90, 116.41, "beijing"}, {"上海", 31.23, 121.47, "shanghai"},
            {"广州", 23.13, 113.26, "guangzhou"}, {"深圳", 22.54, 114.06, "shenzhen"},
            {"杭州", 30.27, 120.16, "hangzhou"}, {"南京", 32.06, 118.80, "nanjing"},
            {"苏州", 31.30, 120.59, "suzhou"}, {"成都", 30.57, 104.07, "chengdu"},
            {"重庆", 29.56, 106.55, "chongqing"}, {"武汉", 30.59, 114.31, "wuhan"},
            {"西安", 34.34, 108.94, "xian"}, {"天津", 39.13, 117.20, "tianjin"},
            {"长沙", 28.23, 112.94, "changsha"}, {"郑州", 34.75, 113.63, "zhengzhou"},
            {"沈阳", 41.81, 123.43, "shenyang"}, {"哈尔滨", 45.80, 126.53, "harbin"},
            {"青岛", 36.07, 120.38, "qingdao"}, {"厦门", 24.48, 118.09, "xiamen"},
            {"昆明", 25.04, 102.71, "kunming"}, {"乌鲁木齐", 43.83, 87.62, "urumqi"},
            {"拉萨", 29.65, 91.14, "lhasa"}, {"海口", 20.04, 110.20, "haikou"},
            {"香港", 22.32, 114.17, "hongkong"}, {"台北", 25.03, 121.57, "taipei"},
    };

    private final Backend backend;
    private final Object docsLock = new Object();
    /** Categories in order: id, name, description, and their articles in order. */
    private final List<Category> categories = new ArrayList<>();
    private long nextDocId = 1;
    private final AtomicLong nextRow = new AtomicLong(1);

    private static final class Category {
        final long id;
        final String name;
        final String description;
        final List<Doc> docs = new ArrayList<>();

        Category(long id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    private static final class Doc {
        final long id;
        String title;
        String markdown;
        String updatedAt;

        Doc(long id, String title, String markdown, String updatedAt) {
            this.id = id;
            this.title = title;
            this.markdown = markdown;
            this.updatedAt = updatedAt;
        }
    }

    /** One account's backup. */
    private static final class Backup {
        boolean initialDone;
        final Map<String, JSONObject> characters = new LinkedHashMap<>();
        /** Per character: message id → stored row (row, id, type, direction, timestamp, content). */
        final Map<String, Map<String, JSONObject>> messages = new LinkedHashMap<>();
    }

    HomeEndpoints(Backend backend) {
        this.backend = backend;
        seedDocs();
        backend.register("weather_city.php", this::weatherCity);
        backend.register("weather_current.php", this::weatherCurrent);
        backend.register("docs.php", this::docs);
        backend.register("sync.php", this::sync);
    }

    // —— weather ——

    private JSONObject weatherCity(Call call) {
        call.requireAccount();
        double latitude = coordinate(call, "latitude", 90);
        double longitude = coordinate(call, "longitude", 180);
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double distance = distanceKm(latitude, longitude, (double) city[1], (double) city[2]);
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        JSONObject city;
        if (nearest != null && best <= CITY_RADIUS_KM) {
            city = Json.obj("name", nearest[0], "latitude", fixed((double) nearest[1]),
                    "longitude", fixed((double) nearest[2]), "location_id", nearest[3]);
        } else {
            String name = String.format(Locale.ROOT, "%s%.1f° %s%.1f°",
                    latitude >= 0 ? "北纬" : "南纬", Math.abs(latitude),
                    longitude >= 0 ? "东经" : "西经", Math.abs(longitude));
            city = Json.obj("name", name, "latitude", fixed(latitude), "longitude", fixed(longitude),
                    "location_id", fixed(latitude) + "," + fixed(longitude));
        }
        return Json.ok(Json.obj("city", city));
    }

    /**
     * Mean by latitude, a seasonal swing that grows toward the poles and flips hemisphere, and a
     * daily swing by local solar hour (from the longitude), peaking mid-afternoon.
     */
    private JSONObject weatherCurrent(Call call) {
        call.requireAccount();
        double latitude = coordinate(call, "latitude", 90);
        double longitude = coordinate(call, "longitude", 180);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        double abs = Math.abs(latitude);
        double mean = 28 - 0.62 * Math.max(0, abs - 15);
        double swing = 2 + 0.42 * Math.max(0, abs - 10);
        double day = now.get(Calendar.DAY_OF_YEAR);
        double season = Math.cos(2 * Math.PI * (day - 196) / 365.25);
        if (latitude < 0) season = -season;
        double solarHour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0 + longitude / 15.0;
        solarHour = ((solarHour % 24) + 24) % 24;
        double daily = 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        long temperature = Math.round(mean + swing * season + daily);
        return Json.ok(Json.obj("temperature", temperature, "temperature_text", temperature + "°C",
                "latitude", fixed(latitude), "longitude", fixed(longitude)));
    }

    private static double coordinate(Call call, String key, double limit) {
        double value;
        try {
            value = Double.parseDouble(call.required(key, "缺少坐标"));
        } catch (NumberFormatException error) {
            throw ApiError.invalid("坐标格式不正确");
        }
        if (Double.isNaN(value) || Math.abs(value) > limit) throw ApiError.invalid("坐标超出范围");
        return value;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String fixed(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // —— docs ——

    /** Adds the article, or rewrites the one with this title; either way it becomes the newest. */
    public long publishDoc(String categoryName, String title, String markdown) {
        synchronized (docsLock) {
            for (Category category : categories) {
                for (Doc doc : category.docs) {
                    if (doc.title.equals(title)) {
                        doc.markdown = markdown;
                        doc.updatedAt = stamp(new Date());
                        return doc.id;
                    }
                }
            }
            Category target = null;
            for (Category category : categories) {
                if (category.name.equals(categoryName)) target = category;
            }
            if (target == null) {
                target = new Category(categories.size() + 1, categoryName, "");
                categories.add(target);
            }
            Doc doc = new Doc(nextDocId++, title, markdown, stamp(new Date()));
            target.docs.add(doc);
            return doc.id;
        }
    }

    private JSONObject docs(Call call) throws Exception {
        call.requireAccount();
        String action = call.text("action");
        synchronized (docsLock) {
            if ("tree".equals(action)) {
                JSONArray tree = new JSONArray();
                for (Category category : categories) {
                    JSONArray docs = new JSONArray();
                    for (Doc doc : category.docs) {
                        docs.put(Json.obj("id", doc.id, "title", doc.title, "updated_at", doc.updatedAt));
                    }
                    tree.put(Json.obj("id", category.id, "name", category.name,
                            "description", category.description, "docs", docs));
                }
                return Json.ok(Json.obj("categories", tree));
            }
            if ("detail".equals(action)) {
                long id = call.body.optLong("id");
                List<Object[]> order = new ArrayList<>();
                for (Category category : categories) {
                    for (Doc doc : category.docs) order.add(new Object[]{category, doc});
                }
                for (int i = 0; i < order.size(); i++) {
                    Doc doc = (Doc) order.get(i)[1];
                    if (doc.id != id) continue;
                    JSONObject result = Json.obj("id", doc.id, "title", doc.title,
                            "category_name", ((Category) order.get(i)[0]).name,
                            "updated_at", doc.updatedAt, "content_md", doc.markdown);
                    if (i > 0) result.put("prev", link((Doc) order.get(i - 1)[1]));
                    if (i + 1 < order.size()) result.put("next", link((Doc) order.get(i + 1)[1]));
                    return Json.ok(Json.obj("doc", result));
                }
                throw new ApiError(404, "not_found", "文章不存在或已下线");
            }
        }
        throw ApiError.invalid("未知操作：" + action);
    }

    private static JSONObject link(Doc doc) {
        return Json.obj("id", doc.id, "title", doc.title);
    }

    private static String stamp(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(date);
    }

    private void seedDocs() {
        String first = "2025-01-10 10:00:00";
        Category start = new Category(1, "新手入门", "第一次使用，从这里开始");
        start.docs.add(new Doc(nextDocId++, "添加第一位好友",
                "# 添加第一位好友\n\n"
                        + "在首页点右上角的 **添加**，给角色起一个名字，写下 Ta 的设定，再选一个头像，"
                        + "就能开始聊天了。\n\n"
                        + "## 设定怎么写\n\n"
                        + "- 写清楚 Ta 是谁、说话的风格；\n"
                        + "- 可以写你们之间的关系和共同经历；\n"
                        + "- 设定越具体，回复越贴近你的想象。\n\n"
                        + "也可以在 **扫码** 里扫描别人分享的人设二维码，直接添加。", first));
        start.docs.add(new Doc(nextDocId++, "用量与猫粮",
                "# 用量与猫粮\n\n"
                        + "首页的 **用量** 卡片显示本周期还剩多少额度，以及大约还能聊多少条。\n\n"
                        + "- 额度用完后，聊天会改用 **猫粮** 计费；\n"
                        + "- 每天签到可以领取猫粮；\n"
                        + "- 在商城里可以充值猫粮或升级套餐。", first));
        categories.add(start);
        Category play = new Category(2, "玩法介绍", "朋友圈、群聊和装扮");
        play.docs.add(new Doc(nextDocId++, "朋友圈",
                "# 朋友圈\n\n"
                        + "切到底部的 **朋友圈**，可以发动态、点赞和评论。角色也会在朋友圈里和你互动。\n\n"
                        + "点封面可以更换封面图片，下拉可以查看完整封面。", first));
        play.docs.add(new Doc(nextDocId++, "群聊",
                "# 群聊\n\n"
                        + "在 **添加** 里创建群聊，邀请朋友和角色一起聊天。\n\n"
                        + "1. 创建群聊并设置群名；\n"
                        + "2. 分享群二维码邀请朋友；\n"
                        + "3. 在群设置里邀请角色加入。", first));
        play.docs.add(new Doc(nextDocId++, "装扮商店",
                "# 装扮商店\n\n"
                        + "首页左上角的 **装扮** 可以进入装扮商店，购买聊天气泡、头像框和主题。"
                        + "买到的装扮在个人资料里佩戴。", first));
        categories.add(play);
        Category help = new Category(3, "常见问题", "数据、权限与账号");
        help.docs.add(new Doc(nextDocId++, "换手机后聊天记录还在吗",
                "# 换手机后聊天记录还在吗\n\n"
                        + "登录后，角色和文字聊天记录会自动备份到服务器。在新手机上登录同一个账号，"
                        + "首页会自动把它们取回来。\n\n"
                        + "> 图片、语音等媒体文件不会随同步上传，请用 **数据存储** 里的本地备份。", first));
        help.docs.add(new Doc(nextDocId++, "天气为什么需要定位权限",
                "# 天气为什么需要定位权限\n\n"
                        + "首页资料卡下方的天气需要知道你所在的城市。只在首次查询时请求定位，"
                        + "之后使用已保存的城市。可以在 **权限管理** 里随时关闭定位权限。", first));
        categories.add(help);
    }

    // —— sync.php ——

    private JSONObject sync(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        Backup backup = (Backup) account.state.computeIfAbsent(SYNC_STATE, key -> new Backup());
        String action = call.text("action");
        synchronized (backup) {
            switch (action) {
                case "status":
                    return Json.ok(Json.obj("server", Json.obj(
                            "characters", backup.characters.size(), "profile", false,
                            "initial_done", backup.initialDone)));
                case "push":
                    return Json.ok(push(backup, call.body));
                case "pull": {
                    JSONArray characters = new JSONArray();
                    for (JSONObject character : backup.characters.values()) {
                        characters.put(Json.copy(character));
                    }
                    return Json.ok(Json.obj("characters", characters));
                }
                case "pull_messages":
                    return Json.ok(pullMessages(backup, call));
                case "pull_parts":
                    return Json.ok(pullParts(backup, call.body));
                default:
                    throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private JSONObject push(Backup backup, JSONObject body) throws Exception {
        int stored = 0;
        JSONArray deletedCharacters = body.optJSONArray("deleted_characters");
        for (int i = 0; deletedCharacters != null && i < deletedCharacters.length(); i++) {
            JSONObject item = deletedCharacters.optJSONObject(i);
            String id = item == null ? "" : item.optString("id");
            backup.characters.remove(id);
            backup.messages.remove(id);
        }
        JSONArray deletedMessages = body.optJSONArray("deleted_messages");
        for (int i = 0; deletedMessages != null && i < deletedMessages.length(); i++) {
            JSONObject group = deletedMessages.optJSONObject(i);
            Map<String, JSONObject> messages = group == null ? null
                    : backup.messages.get(group.optString("character_id"));
            JSONArray ids = group == null ? null : group.optJSONArray("ids");
            for (int j = 0; messages != null && ids != null && j < ids.length(); j++) {
                messages.remove(ids.optString(j));
            }
        }
        JSONArray characters = body.optJSONArray("characters");
        for (int i = 0; characters != null && i < characters.length(); i++) {
            JSONObject item = characters.optJSONObject(i);
            String id = item == null ? "" : item.optString("id");
            if (id.isEmpty()) throw ApiError.invalid("角色缺少 id");
            JSONObject character = Json.obj("id", id, "updated_at", item.optLong("updated_at"));
            if (item.has("wiki_enabled")) character.put("wiki_enabled", item.optBoolean("wiki_enabled"));
            backup.characters.put(id, character);
        }
        JSONArray groups = body.optJSONArray("messages");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            String characterId = group == null ? "" : group.optString("character_id");
            if (!backup.characters.containsKey(characterId)) {
                throw new ApiError(409, "unknown_character", "请先同步角色：" + characterId);
            }
            Map<String, JSONObject> messages =
                    backup.messages.computeIfAbsent(characterId, key -> new LinkedHashMap<>());
            JSONArray items = group.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                String id = item == null ? "" : item.optString("id");
                if (id.isEmpty() || item.optLong("timestamp") <= 0) {
                    throw ApiError.invalid("消息缺少 id 或时间");
                }
                JSONObject existing = messages.get(id);
                long row = existing == null ? nextRow.getAndIncrement() : existing.optLong("row");
                messages.put(id, Json.obj("row", row, "id", id, "type", item.optString("type", "text"),
                        "direction", item.optString("direction"), "timestamp", item.optLong("timestamp"),
                        "content", item.optString("content")));
                stored++;
            }
        }
        if (body.optBoolean("initial_done")) backup.initialDone = true;
        return Json.obj("stored", stored);
    }

    /**
     * Newest timestamp first (the app takes the first item's timestamp as its restored watermark),
     * ties in stored order so the app's stable sort keeps them. The page holds the {@code limit}
     * messages after (before, before_id) in that order, or the first ones when before is 0;
     * next_before/next_before_id point at its last row.
     */
    private JSONObject pullMessages(Backup backup, Call call) throws Exception {
        String characterId = call.required("character_id", "缺少角色");
        int limit = Math.max(1, Math.min(PULL_LIMIT_MAX, call.body.optInt("limit", 100)));
        long before = call.body.optLong("before");
        long beforeRow = call.body.optLong("before_id");
        Map<String, JSONObject> messages = backup.messages.get(characterId);
        List<JSONObject> older = new ArrayList<>();
        if (messages != null) {
            for (JSONObject message : messages.values()) {
                long timestamp = message.optLong("timestamp");
                long row = message.optLong("row");
                if (before <= 0 || timestamp < before || (timestamp == before && row > beforeRow)) {
                    older.add(message);
                }
            }
        }
        older.sort((a, b) -> {
            int byTime = Long.compare(b.optLong("timestamp"), a.optLong("timestamp"));
            return byTime != 0 ? byTime : Long.compare(a.optLong("row"), b.optLong("row"));
        });
        JSONArray items = new JSONArray();
        int count = Math.min(limit, older.size());
        for (int i = 0; i < count; i++) {
            JSONObject message = Json.copy(older.get(i));
            message.remove("row");
            message.put("read", true);
            items.put(message);
        }
        JSONObject last = count == 0 ? null : older.get(count - 1);
        return Json.obj("items", items, "more", older.size() > count,
                "next_before", last == null ? 0 : last.optLong("timestamp"),
                "next_before_id", last == null ? 0 : last.optLong("row"));
    }

    private JSONObject pullParts(Backup backup, JSONObject body) {
        JSONObject result = new JSONObject();
        JSONArray parts = body.optJSONArray("parts");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            String part = parts.optString(i);
            try {
                if ("character".equals(part)) {
                    JSONObject character = backup.characters.get(body.optString("character_id"));
                    if (character != null) result.put("character", Json.copy(character));
                } else if ("profile".equals(part)) {
                    result.put("profile", new JSONObject());
                } else if ("settings".equals(part)) {
                    result.put("settings", new JSONArray());
                }
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        return result;
    }
}
