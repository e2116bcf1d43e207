/*
 * Holds one shop item parsed from JSON. fromJson rejects items without a positive id and keeps
 * only http(s) URLs. The constructor turns nulls into empty strings and clamps negative price and
 * sales to 0. withOwned, withPrice and merge build new instances, and each copies animated by hand
 * because the constructor does not take it.
 */
package com.daldenia.cn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 商店里的一件装扮条目。 */
final class DecorItem {

    /**
     * Always positive when built by fromJson; the constructor itself accepts any value.
     */
    final long id;
    /** "bubble"、"frame" 或 "theme"。 */
    final String kind;
    final String name;
    final String intro;
    final String developer;
    final int price;
    final boolean owned;
    final String version;
    final String coverUrl;
    /**
     * Never null, and callers cannot modify it.
     */
    final List<String> images;
    final int sales;
    final long updatedAt;
    final boolean available;
    /** 字节数，未给出时为 -1。 */
    final long size;
    /** 是否为动态素材。 */
    boolean animated;

    DecorItem(long id, String kind, String name, String intro, String developer,
              int price, boolean owned, String version, String coverUrl,
              List<String> images, int sales, long updatedAt, boolean available, long size) {
        this.id = id;
        // Null strings become "", so the kind checks and merge's isEmpty tests need no null
        // checks.
        this.kind = kind == null ? "" : kind;
        this.name = name == null ? "" : name;
        this.intro = intro == null ? "" : intro;
        this.developer = developer == null ? "" : developer;
        this.price = Math.max(0, price);
        this.owned = owned;
        this.version = version == null ? "" : version;
        this.coverUrl = coverUrl == null ? "" : coverUrl;
        // Copied, so later changes to the caller's list do not show here.
        this.images = images == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(images));
        this.sales = Math.max(0, sales);
        this.updatedAt = updatedAt;
        this.available = available;
        this.size = size;
    }

    static DecorItem fromJson(JSONObject o) {
        if (o == null) return null;
        long id = o.optLong("id", 0);
        // A missing or non-positive id gives null, which listFrom drops.
        if (id <= 0) return null;
        List<String> images = new ArrayList<>();
        JSONArray arr = o.optJSONArray("images");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            // Only http or https URLs are kept; any other entry is dropped.
            String u = arr.optString(i, "");
            if (u.startsWith("https://") || u.startsWith("http://")) images.add(u);
        }
        String cover = o.optString("cover_url", "");
        if (!cover.startsWith("https://") && !cover.startsWith("http://")) cover = "";
        DecorItem item = new DecorItem(
                id,
                o.optString("kind"),
                o.optString("name"),
                o.optString("intro"),
                o.optString("developer"),
                o.optInt("price", 0),
                o.optBoolean("owned", false),
                o.optString("version"),
                cover,
                images,
                o.optInt("sales", 0),
                o.optLong("updated_at", 0),
                o.optBoolean("available", true),
                o.has("size") ? o.optLong("size", -1) : -1);
        item.animated = o.optBoolean("animated", false);
        return item;
    }

    static List<DecorItem> listFrom(JSONArray arr) {
        List<DecorItem> out = new ArrayList<>();
        // A null array gives an empty list; entries that are not objects come back as null and are
        // skipped.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            DecorItem item = fromJson(arr.optJSONObject(i));
            if (item != null) out.add(item);
        }
        return out;
    }

    /** 返回改了拥有状态的副本；从未拥有变为拥有时销量加一。 */
    DecorItem withOwned(boolean nowOwned) {
        // Sales rise only on a change from false to true and never fall, e.g. sales 20, not owned,
        // withOwned(true) gives 21.
        DecorItem item = new DecorItem(id, kind, name, intro, developer, price,
                nowOwned, version, coverUrl, images,
                (nowOwned && !owned ? 1 : 0) + sales, updatedAt, available, size);
        item.animated = animated;
        return item;
    }

    /** 返回改了价格的副本。 */
    DecorItem withPrice(int nowPrice) {
        DecorItem item = new DecorItem(id, kind, name, intro, developer, nowPrice,
                owned, version, coverUrl, images, sales, updatedAt, available, size);
        item.animated = animated;
        return item;
    }

    /**
     * 与同 id 的条目合并：字段以 other 为准，owned 与 animated 取或，
     * other 缺少的封面、图片和大小沿用本条。id 不同或为 null 时返回本条。
     */
    DecorItem merge(DecorItem other) {
        // Once either side is owned, the result stays owned.
        if (other == null || other.id != id) return this;
        DecorItem item = new DecorItem(id,
                other.kind, other.name, other.intro, other.developer, other.price,
                this.owned || other.owned, other.version,
                other.coverUrl.isEmpty() ? coverUrl : other.coverUrl,
                other.images.isEmpty() ? images : other.images,
                other.sales, other.updatedAt, other.available,
                other.size < 0 ? size : other.size);
        item.animated = other.animated || animated;
        return item;
    }

    /**
     * Exact lowercase matches, so an unknown kind is false for all three.
     */
    boolean isBubble() { return "bubble".equals(kind); }
    boolean isFrame() { return "frame".equals(kind); }
    boolean isTheme() { return "theme".equals(kind); }
}
