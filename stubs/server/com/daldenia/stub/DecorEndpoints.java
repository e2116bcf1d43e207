// Stands in for the backend's decor shop (decor_shop.php) and its pack and image hosting: a small catalogue of bubbles, frames and themes, paid in fish from ShopEndpoints' balance, with packs built here.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are shared by every account; what an account owns (and whether it removed an item from
 * "mine") is kept in its state map. Pack downloads are plain GETs of {@code decor_pack.php}; a
 * link to a version that is no longer current answers 410, as an expired link does.
 */
public final class DecorEndpoints {
    static final String STATE = "decor";
    static final String PACK_PATH = "decor_pack.php";
    static final String IMAGE_PATH = "decor_image.php";
    static final int PAGE = 12;
    private static final long ZIP_TIME = 1_700_000_000_000L;

    private final Backend backend;
    /** The catalogue by id, in the order items were added. */
    private final Map<Long, Item> items = new LinkedHashMap<>();
    /** Built pack bytes by "id/version", so size and sha256 stay stable. */
    private final Map<String, byte[]> packs = new LinkedHashMap<>();
    private long nextId = 1;
    private volatile boolean open = true;
    private volatile JSONArray kinds = Json.arr("bubble", "theme", "frame");

    /** One catalogue entry. {@code color} tints its pictures; {@code theme} is a theme's theme.json body. */
    static final class Item {
        final long id;
        final String kind;
        final String name;
        final String intro;
        final String developer;
        final int color;
        final boolean animated;
        final JSONObject theme;
        int price;
        String version = "1.0.0";
        int sales;
        long updatedAt = System.currentTimeMillis();
        boolean available = true;

        Item(long id, String kind, String name, String intro, String developer, int price, int color,
             boolean animated, JSONObject theme) {
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.intro = intro;
            this.developer = developer;
            this.price = price;
            this.color = color;
            this.animated = animated;
            this.theme = theme;
        }
    }

    /** An account's copy of an item. */
    private static final class Owned {
        final long since = System.currentTimeMillis();
        boolean removed;
    }

    DecorEndpoints(Backend backend) {
        this.backend = backend;
        add("bubble", "奶油云朵", "软软的奶油色气泡，适合每天聊天。", "忆伴官方", 0, 0xFFFFF3D6, false, null, 320);
        add("bubble", "樱花信笺", "粉色信笺，角上有一片飘着的花瓣。", "小柿子工作室", 30, 0xFFFFD6E0, true, null, 210);
        add("bubble", "星夜", "深蓝夜空里一闪一闪的小星星。", "小柿子工作室", 60, 0xFF2F3B66, true, null, 150);
        add("bubble", "薄荷方块", "清爽的薄荷绿方块气泡。", "忆伴官方", 12, 0xFFCFF1E0, false, null, 90);
        add("frame", "柿子团", "橙色圆环头像框。", "忆伴官方", 0, 0xFFF29B4B, false, null, 260);
        add("frame", "月光环", "银色圆环，右下角的星星会慢慢转。", "小柿子工作室", 40, 0xFFB8C4D9, true, null, 180);
        add("frame", "青苔", "安静的墨绿圆环。", "忆伴官方", 25, 0xFF5E8C61, false, null, 70);
        add("theme", "樱粉", "浅色模式，粉色主色调。", "忆伴官方", 20, 0xFFF6B7C8, false,
                theme("light", "pink", Json.obj("brand", "rose", "sent", "rose"), "default:theme"), 240);
        add("theme", "夜读", "深色模式，配天空背景。", "忆伴官方", 0, 0xFF27304A, false,
                theme("dark", "sage", Json.obj("brand", "lake"), "default:sky"), 200);
        add("theme", "抹茶拿铁", "抹茶绿配奶茶色页面。", "小柿子工作室", 35, 0xFFA8C686, false,
                theme("light", "sage", Json.obj("brand", "matcha", "page", "milktea", "sent", "matcha"),
                        "default:theme"), 120);
        backend.register("decor_shop.php", this::handle);
        backend.registerRaw(PACK_PATH, this::servePack);
        backend.registerRaw(IMAGE_PATH, this::serveImage);
    }

    // —— test hooks ——

    /** Adds an item to the catalogue and returns its id; {@code theme} is the theme.json body (themes only). */
    public synchronized long add(String kind, String name, String intro, String developer, int price, int color,
                                 boolean animated, JSONObject theme, int sales) {
        Item item = new Item(nextId++, kind, name, intro, developer, price, color, animated, theme);
        item.sales = sales;
        items.put(item.id, item);
        return item.id;
    }

    public synchronized Item item(long id) {
        return items.get(id);
    }

    /** The catalogue's ids of one kind, in the order added. */
    public synchronized List<Long> ids(String kind) {
        List<Long> ids = new ArrayList<>();
        for (Item item : items.values()) if (item.kind.equals(kind)) ids.add(item.id);
        return ids;
    }

    public synchronized void setPrice(long id, int price) {
        items.get(id).price = price;
    }

    /** Takes an item off sale (owners keep it) or puts it back. */
    public synchronized void setAvailable(long id, boolean available) {
        items.get(id).available = available;
    }

    /** Publishes a new version of an item's pack; links to the old one then answer 410. */
    public synchronized void publish(long id, String version) {
        Item item = items.get(id);
        item.version = version;
        item.updatedAt = System.currentTimeMillis();
    }

    /** Opens or closes the shop (config enabled, features.php decor_shop); a closed shop still serves what is owned. */
    public void setOpen(boolean open) {
        this.open = open;
        backend.app.setFeature("decor_shop", open);
    }

    public void setKinds(String... kinds) {
        this.kinds = Json.arr((Object[]) kinds);
    }

    /** Gives an item to an account, as a purchase would, without charging. */
    public void give(Accounts.Account account, long id) {
        Map<Long, Owned> owned = owned(account);
        synchronized (owned) {
            owned.computeIfAbsent(id, key -> new Owned()).removed = false;
        }
    }

    public boolean owns(Accounts.Account account, long id) {
        Map<Long, Owned> owned = owned(account);
        synchronized (owned) {
            return owned.containsKey(id);
        }
    }

    /** The built pack of an item's current version (what decor_pack.php serves). */
    public byte[] pack(long id) throws Exception {
        Item item = item(id);
        return item == null ? null : packBytes(item);
    }

    // —— decor_shop.php ——

    private JSONObject handle(Call call) throws Exception {
        Accounts.Account account = call.requireAccount();
        String action = call.text("action");
        switch (action) {
            case "config":
                return Json.ok(Json.obj("enabled", open, "kinds", new JSONArray(kinds.toString()),
                        "balance", shopState(account).balance.doubleValue()));
            case "list": return list(call, account);
            case "mine": return mine(call, account);
            case "detail": {
                Item item = find(call);
                Owned mine = ownedItem(account, item.id);
                if (mine == null && !item.available) {
                    throw new ApiError(404, "item_unavailable", "这件装扮已下架");
                }
                JSONObject view = view(item, account);
                // Only an owned item can have been removed from "mine"; anything else counts as in it.
                view.put("in_mine", mine == null || !mine.removed);
                return Json.ok(Json.obj("item", view));
            }
            case "buy": return buy(call, account);
            case "remove":
            case "restore": {
                Item item = find(call);
                Map<Long, Owned> owned = owned(account);
                synchronized (owned) {
                    Owned mine = owned.get(item.id);
                    if (mine == null) throw new ApiError(403, "not_owned", "你还没有这件装扮");
                    mine.removed = "remove".equals(action);
                }
                return Json.ok(Json.obj("item_id", item.id));
            }
            case "download": {
                Item item = find(call);
                Owned mine = ownedItem(account, item.id);
                if (mine == null || mine.removed) throw new ApiError(403, "not_owned", "你还没有这件装扮");
                return Json.ok(packInfo(item));
            }
            case "frame_view": {
                Item item = find(call);
                Accounts.Account owner = backend.accounts.byId(call.body.optInt("owner_uid", 0));
                Owned theirs = owner == null ? null : ownedItem(owner, item.id);
                if (theirs == null || theirs.removed) throw new ApiError(403, "not_owned", "对方没有这件装扮");
                return Json.ok(packInfo(item));
            }
            case "preview_pack": {
                Item item = find(call);
                if (!item.available && ownedItem(account, item.id) == null) {
                    throw new ApiError(404, "item_unavailable", "这件装扮已下架");
                }
                return Json.ok(packInfo(item));
            }
            default:
                throw ApiError.invalid("未知操作");
        }
    }

    private JSONObject list(Call call, Accounts.Account account) throws Exception {
        if (!open) throw new ApiError(403, "shop_closed", "装扮商店已关闭");
        String kind = call.text("kind");
        String motion = call.text("motion");
        String q = call.text("q").toLowerCase(Locale.ROOT);
        List<Item> found = new ArrayList<>();
        synchronized (this) {
            for (Item item : items.values()) {
                if (!item.available || !item.kind.equals(kind) || !motionMatches(item, motion)) continue;
                if (!q.isEmpty() && !item.name.toLowerCase(Locale.ROOT).contains(q)
                        && !item.intro.toLowerCase(Locale.ROOT).contains(q)) continue;
                found.add(item);
            }
            if ("new".equals(call.text("sort"))) {
                found.sort(Comparator.comparingLong((Item item) -> item.updatedAt).reversed()
                        .thenComparing(Comparator.comparingLong((Item item) -> item.id).reversed()));
            } else {
                found.sort(Comparator.comparingInt((Item item) -> item.sales).reversed()
                        .thenComparingLong(item -> item.id));
            }
        }
        return page(found, call.body.optInt("offset", 0), account);
    }

    private JSONObject mine(Call call, Accounts.Account account) throws Exception {
        String kind = call.text("kind");
        String motion = call.text("motion");
        List<Long> ids = new ArrayList<>();
        Map<Long, Owned> owned = owned(account);
        synchronized (owned) {
            List<Map.Entry<Long, Owned>> entries = new ArrayList<>(owned.entrySet());
            entries.sort((a, b) -> Long.compare(b.getValue().since, a.getValue().since));
            for (Map.Entry<Long, Owned> entry : entries) if (!entry.getValue().removed) ids.add(entry.getKey());
        }
        List<Item> found = new ArrayList<>();
        synchronized (this) {
            for (long id : ids) {
                Item item = items.get(id);
                if (item != null && item.kind.equals(kind) && motionMatches(item, motion)) found.add(item);
            }
        }
        return page(found, call.body.optInt("offset", 0), account);
    }

    private JSONObject page(List<Item> found, int offset, Accounts.Account account) throws Exception {
        int start = Math.max(0, Math.min(offset, found.size()));
        int end = Math.min(found.size(), start + PAGE);
        JSONArray list = new JSONArray();
        for (Item item : found.subList(start, end)) list.put(view(item, account));
        return Json.ok(Json.obj("items", list, "next_offset", end < found.size() ? end : -1));
    }

    private JSONObject buy(Call call, Accounts.Account account) throws Exception {
        if (!open) throw new ApiError(403, "shop_closed", "装扮商店已关闭");
        Item item = find(call);
        Map<Long, Owned> owned = owned(account);
        ShopEndpoints.State wallet = shopState(account);
        synchronized (owned) {
            Owned mine = owned.get(item.id);
            if (mine != null) {
                mine.removed = false;
            } else {
                int price;
                synchronized (this) {
                    if (!item.available) throw new ApiError(410, "item_unavailable", "这件装扮已下架");
                    price = item.price;
                }
                if (call.body.optInt("expect_price", -1) != price) {
                    throw new ApiError(409, "price_changed", "价格已变为 " + price + " 猫粮")
                            .with("data", Json.obj("price", price));
                }
                synchronized (wallet) {
                    if (wallet.balance.compareTo(BigDecimal.valueOf(price)) < 0) {
                        throw new ApiError(402, "insufficient_fish", "猫粮不够，先去充值吧");
                    }
                    wallet.balance = wallet.balance.subtract(BigDecimal.valueOf(price));
                }
                owned.put(item.id, new Owned());
                synchronized (this) {
                    item.sales++;
                }
            }
        }
        double balance;
        synchronized (wallet) {
            balance = wallet.balance.doubleValue();
        }
        return Json.ok(Json.obj("item", view(item, account), "balance", balance));
    }

    private static boolean motionMatches(Item item, String motion) {
        if ("animated".equals(motion)) return item.animated;
        if ("static".equals(motion)) return !item.animated;
        return true;
    }

    private Item find(Call call) {
        Item item = item(call.body.optLong("item_id", 0));
        if (item == null) throw new ApiError(404, "item_unavailable", "这件装扮不存在");
        return item;
    }

    private JSONObject view(Item item, Accounts.Account account) throws Exception {
        byte[] pack = packBytes(item);
        boolean owned = ownedItem(account, item.id) != null;
        synchronized (this) {
            String base = backend.url() + IMAGE_PATH + "?item=" + item.id + "&v=" + item.version;
            return Json.obj("id", item.id, "kind", item.kind, "name", item.name, "intro", item.intro,
                    "developer", item.developer, "price", item.price, "owned", owned,
                    "version", item.version, "cover_url", base + "&n=0",
                    "images", Json.arr(base + "&n=1", base + "&n=2"), "sales", item.sales,
                    "updated_at", item.updatedAt, "available", item.available, "size", pack.length,
                    "animated", item.animated);
        }
    }

    private JSONObject packInfo(Item item) throws Exception {
        byte[] pack = packBytes(item);
        String version;
        synchronized (this) {
            version = item.version;
        }
        return Json.obj("version", version, "kind", item.kind, "name", item.name, "size", pack.length,
                "sha256", sha256(pack),
                "url", backend.url() + PACK_PATH + "?item=" + item.id + "&v=" + version);
    }

    // —— state ——

    @SuppressWarnings("unchecked")
    private static Map<Long, Owned> owned(Accounts.Account account) {
        return (Map<Long, Owned>) account.state.computeIfAbsent(STATE, key -> new LinkedHashMap<Long, Owned>());
    }

    private static Owned ownedItem(Accounts.Account account, long id) {
        Map<Long, Owned> owned = owned(account);
        synchronized (owned) {
            return owned.get(id);
        }
    }

    /** The fish balance ShopEndpoints keeps for the account. */
    private static ShopEndpoints.State shopState(Accounts.Account account) {
        return (ShopEndpoints.State) account.state.computeIfAbsent(ShopEndpoints.STATE,
                key -> new ShopEndpoints.State());
    }

    // —— packs and pictures ——

    private synchronized byte[] packBytes(Item item) throws Exception {
        String key = item.id + "/" + item.version;
        byte[] bytes = packs.get(key);
        if (bytes == null) {
            bytes = buildPack(item);
            packs.put(key, bytes);
        }
        return bytes;
    }

    private static byte[] buildPack(Item item) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        if ("theme".equals(item.kind)) {
            files.put("theme.json", item.theme.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("frame".equals(item.kind)) {
            JSONArray layers = Json.arr(Json.obj("src", "ring.png", "w", 120, "h", 120, "anchor", "tl", "z", "above"));
            JSONObject star = Json.obj("src", "star.png", "w", 28, "h", 28, "anchor", "br", "dx", -30, "dy", -30);
            if (item.animated) star.put("anim", Json.obj("type", "spin", "amount", 1, "duration", 4000));
            layers.put(star);
            files.put("manifest.json", Json.obj("format", "yiban.frame", "schema", 1, "name", item.name,
                    "size", Json.obj("w", 120), "avatar", Json.obj("size", 84), "layers", layers)
                    .toString().getBytes(StandardCharsets.UTF_8));
            files.put("ring.png", ring(240, item.color, 0.66f));
            files.put("star.png", disc(56, 0xFFFFD54F));
        } else {
            JSONObject dot = Json.obj("src", "dot.png", "w", 22, "h", 22, "anchor", "tr", "dx", -14, "dy", -8);
            if (item.animated) dot.put("anim", Json.obj("type", "float", "amount", 4, "duration", 1800));
            boolean dark = brightness(item.color) < 128;
            files.put("manifest.json", Json.obj("format", "yiban.bubble", "schema", 1, "name", item.name,
                    "size", Json.obj("w", 120, "h", 64),
                    "base", Json.obj("src", "base.png",
                            "slice", Json.obj("l", 24, "t", 20, "r", 24, "b", 20),
                            "padding", Json.obj("l", 16, "t", 12, "r", 16, "b", 12)),
                    "text", Json.obj("color", dark ? "#FFFFFF" : "#2A2F37"),
                    "mirror_character", true, "layers", Json.arr(dot))
                    .toString().getBytes(StandardCharsets.UTF_8));
            files.put("base.png", roundRect(120, 64, 20, item.color));
            files.put("dot.png", disc(44, 0xFFFF8FAB));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static JSONObject theme(String mode, String palette, JSONObject regions, String background) {
        return Json.obj("format", 1, "app", "daldenia", "mode", mode, "palette", palette, "regions", regions,
                "background", background);
    }

    private void servePack(HttpExchange exchange, Backend backend) throws Exception {
        Map<String, String> query = query(exchange);
        Item item = item(parseLong(query.get("item")));
        byte[] bytes;
        synchronized (this) {
            if (item == null) {
                send(exchange, 404, "text/plain; charset=UTF-8", "没有这个资源包".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!item.version.equals(query.get("v"))) {
                send(exchange, 410, "text/plain; charset=UTF-8", "下载链接已失效".getBytes(StandardCharsets.UTF_8));
                return;
            }
            bytes = packBytes(item);
        }
        send(exchange, 200, "application/zip", bytes);
    }

    /** n=0 is the cover (frames: a ring with a clear centre), n≥1 the detail pictures. */
    private void serveImage(HttpExchange exchange, Backend backend) throws Exception {
        Map<String, String> query = query(exchange);
        Item item = item(parseLong(query.get("item")));
        if (item == null) {
            send(exchange, 404, "text/plain; charset=UTF-8", "没有这张图".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = query.getOrDefault("n", "0");
        byte[] png;
        if ("frame".equals(item.kind) && "0".equals(n)) png = ring(240, item.color, 0.66f);
        else if ("theme".equals(item.kind)) png = MemoryEndpoints.png(item.name + "#" + n, 240, 420);
        else png = MemoryEndpoints.png(item.name + "#" + n, 320, 240);
        send(exchange, 200, "image/png", png);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    private static int brightness(int argb) {
        return ((argb >> 16 & 0xFF) * 299 + (argb >> 8 & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
    }

    /** A filled rounded rectangle, transparent outside its corners. */
    static byte[] roundRect(int width, int height, int radius, int argb) throws IOException {
        return rgba(width, height, (x, y) -> {
            int cx = Math.max(radius, Math.min(width - 1 - radius, x));
            int cy = Math.max(radius, Math.min(height - 1 - radius, y));
            return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius ? argb : 0;
        });
    }

    static byte[] disc(int size, int argb) throws IOException {
        return ring(size, argb, 0f);
    }

    /** A ring whose clear centre has {@code hole} times the outer diameter. */
    static byte[] ring(int size, int argb, float hole) throws IOException {
        float c = (size - 1) / 2f;
        float outer = size / 2f;
        return rgba(size, size, (x, y) -> {
            double d = Math.hypot(x - c, y - c);
            return d <= outer && d >= outer * hole ? argb : 0;
        });
    }

    private interface Pixels {
        int argb(int x, int y);
    }

    private static byte[] rgba(int width, int height, Pixels pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int argb = pixels.argb(x, y);
                raw.write(argb >> 16 & 0xFF);
                raw.write(argb >> 8 & 0xFF);
                raw.write(argb & 0xFF);
                raw.write(argb >>> 24);
            }
        }
        return Png.encode(width, height, Png.RGBA, raw.toByteArray());
    }
}
