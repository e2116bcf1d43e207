// Stands in for the backend's plazas: persona_plaza.php (shared characters, reviewed before they go public), sticker_plaza.php (shared sticker packs), voice_plaza.php (shared voices) and plaza_image.php, which serves their pictures.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plaza state is shared by all accounts and kept in memory. A few works by made-up authors are
 * seeded so each plaza has something to browse; their pictures are PNGs drawn in code, uploaded
 * pictures are kept as sent, and all of them are served at {@link #IMAGE_PATH}{@code ?k=<key>}.
 * A published persona waits for review: {@link #approve} and {@link #reject} play the reviewer.
 */
public final class PlazaEndpoints {
    static final String IMAGE_PATH = "plaza_image.php";
    static final int PAGE = 20;
    static final int PERSONA_NAME_MAX = 20;
    static final int PACK_NAME_MAX = 36;
    static final int TAG_MAX = 32;
    static final int STICKER_MAX_BYTES = 2 * 1024 * 1024;
    /** Persona stickers may arrive as the original file of up to 2.5 MiB. */
    static final int PERSONA_STICKER_MAX_BYTES = 2_621_440;
    static final int PERSONA_STICKERS_MAX = 80;
    static final int REFERENCES_MAX = 3;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Persona> personas = new LinkedHashMap<>();
    private final Map<Long, Pack> packs = new LinkedHashMap<>();
    private final Map<Integer, Voice> voices = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private long clock;
    private long nextPackId = 1001;
    private long nextItemId = 50001;
    private int nextVoiceId = 301;
    private volatile boolean personaOpen = true;

    private static final class Persona {
        final String code;
        final int ownerId;
        final String author;
        final long created;
        final String name;
        final String text;
        final String avatarKey;
        final List<String> referenceKeys = new ArrayList<>();
        /** {key, group, emotion}. */
        final List<JSONObject> stickers = new ArrayList<>();
        /** draft → pending → public | rejected; withdrawn, hidden. */
        String status = "draft";
        String reviewReason = "";
        int downloads;

        Persona(String code, int ownerId, String author, long created, String name, String text,
                String avatarKey) {
            this.code = code;
            this.ownerId = ownerId;
            this.author = author;
            this.created = created;
            this.name = name;
            this.text = text;
            this.avatarKey = avatarKey;
        }
    }

    private static final class Pack {
        final long id;
        final int ownerId;
        final String uploader;
        final long created;
        final List<Item> items = new ArrayList<>();
        String name;
        /** uploading → published ⇄ withdrawn; removed by moderation. */
        String status = "uploading";
        int downloads;

        Pack(long id, int ownerId, String uploader, long created, String name) {
            this.id = id;
            this.ownerId = ownerId;
            this.uploader = uploader;
            this.created = created;
            this.name = name;
        }
    }

    private static final class Item {
        final long id;
        final int position;
        final String key;
        final boolean animated;
        String tag;

        Item(long id, int position, String key, boolean animated, String tag) {
            this.id = id;
            this.position = position;
            this.key = key;
            this.animated = animated;
            this.tag = tag;
        }
    }

    private static final class Voice {
        final int id;
        final int ownerId;
        final String author;
        final long created;
        final String name;
        final int voice;
        final String language;
        final String series;
        final String coverKey;
        /** public ⇄ withdrawn; hidden by moderation. */
        String status = "public";
        int downloads;

        Voice(int id, int ownerId, String author, long created, String name, int voice,
              String language, String series, String coverKey) {
            this.id = id;
            this.ownerId = ownerId;
            this.author = author;
            this.created = created;
            this.name = name;
            this.voice = voice;
            this.language = language;
            this.series = series;
            this.coverKey = coverKey;
        }
    }

    PlazaEndpoints(Backend backend) {
        this.backend = backend;
        seed();
        backend.register("persona_plaza.php", this::persona);
        backend.register("sticker_plaza.php", this::sticker);
        backend.register("voice_plaza.php", this::voice);
        backend.registerRaw(IMAGE_PATH, this::image);
    }

    // —— for tests: the reviewer and moderation ——

    /** persona_plaza.php answers every call with the not-yet-open notice while closed. */
    public void setPersonaOpen(boolean open) {
        personaOpen = open;
    }

    /** The reviewer passes a pending persona: it goes public. */
    public synchronized void approve(String code) {
        Persona persona = personas.get(code);
        if (persona == null) throw new IllegalArgumentException("no persona " + code);
        persona.status = "public";
        persona.reviewReason = "";
    }

    public synchronized void reject(String code, String reason) {
        Persona persona = personas.get(code);
        if (persona == null) throw new IllegalArgumentException("no persona " + code);
        persona.status = "rejected";
        persona.reviewReason = reason == null ? "" : reason;
    }

    /** The status of a persona, or null when there is none with this code. */
    public synchronized String personaStatus(String code) {
        Persona persona = personas.get(code);
        return persona == null ? null : persona.status;
    }

    /** Codes of the account's personas, oldest first. */
    public synchronized List<String> personaCodes(int userId) {
        List<String> codes = new ArrayList<>();
        for (Persona persona : personas.values()) if (persona.ownerId == userId) codes.add(persona.code);
        return codes;
    }

    /** Moderation takes a pack down: only its owner still sees it. */
    public synchronized void removePack(long packId) {
        Pack pack = packs.get(packId);
        if (pack == null) throw new IllegalArgumentException("no pack " + packId);
        pack.status = "removed";
    }

    /** The account's packs as the mine listing shows them. */
    public synchronized List<JSONObject> packsOf(int userId) {
        List<JSONObject> found = new ArrayList<>();
        for (Pack pack : packs.values()) if (pack.ownerId == userId) found.add(packJson(pack, userId));
        return found;
    }

    /** Shares a voice of this account on the voice plaza; returns its plaza id. */
    public synchronized int shareVoice(int userId, String name, int voice, String language, String series) {
        Accounts.Account account = backend.accounts.byId(userId);
        if (account == null) throw new IllegalArgumentException("no account " + userId);
        return addVoice(userId, account.username(), name, voice, language, series, 0);
    }

    /** Adds {@code count} public works to each plaza by a made-up author, none downloaded yet: enough to page through. */
    public synchronized void crowd(int count) {
        for (int i = 1; i <= count; i++) {
            seedPersona("路人", "路人人设 " + i, "第 " + i + " 个路过的角色。", 0, 0, new String[0]);
            seedPack("路人", "路人表情 " + i, 0, new String[]{"好"});
            addVoice(0, "路人", "路人声音 " + i, 200 + i, "Chinese", "hd", 0);
        }
    }

    /** Reports received so far: {kind, id, user_id, reason}. */
    public synchronized List<JSONObject> reports() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject report : reports) copy.add(Json.copy(report));
        return copy;
    }

    // —— persona_plaza.php ——

    private JSONObject persona(Call call) {
        Accounts.Account me = call.requireAccount();
        if (!personaOpen) throw new ApiError(403, "feature_closed", "人设广场暂未开放");
        String action = call.text("action");
        synchronized (this) {
            switch (action) {
                case "list": return personaList(call);
                case "mine": return personaMine(me);
                case "detail": return Json.ok(Json.obj("item", personaDetail(visiblePersona(call, me), me)));
                case "download": return personaDownload(call, me);
                case "create": return personaCreate(call, me);
                case "add_stickers": return personaStickers(call, me);
                case "publish": return personaPublish(call, me);
                case "withdraw": return personaWithdraw(call, me);
                case "report": return personaReport(call, me);
                default: throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private JSONObject personaList(Call call) {
        String query = call.text("q").toLowerCase(Locale.ROOT);
        List<Persona> found = new ArrayList<>();
        for (Persona persona : personas.values()) {
            if (!"public".equals(persona.status)) continue;
            if (!query.isEmpty() && !persona.name.toLowerCase(Locale.ROOT).contains(query)
                    && !persona.author.toLowerCase(Locale.ROOT).contains(query)
                    && !persona.code.equalsIgnoreCase(query)) continue;
            found.add(persona);
        }
        Comparator<Persona> newest = (a, b) -> Long.compare(b.created, a.created);
        found.sort("new".equals(call.text("sort")) ? newest
                : Comparator.<Persona>comparingInt(persona -> -persona.downloads).thenComparing(newest));
        int page = Math.max(1, call.body.optInt("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < found.size() && i < page * PAGE; i++) {
            items.put(personaSummary(found.get(i)));
        }
        return Json.ok(Json.obj("items", items, "page", page));
    }

    /** Every work of the caller but an unfinished upload, newest first; never paged. */
    private JSONObject personaMine(Accounts.Account me) {
        List<Persona> found = new ArrayList<>();
        for (Persona persona : personas.values()) {
            if (persona.ownerId == me.id && !"draft".equals(persona.status)) found.add(persona);
        }
        found.sort((a, b) -> Long.compare(b.created, a.created));
        JSONArray items = new JSONArray();
        for (Persona persona : found) items.put(personaSummary(persona));
        return Json.ok(Json.obj("items", items));
    }

    private JSONObject personaDownload(Call call, Accounts.Account me) {
        Persona persona = visiblePersona(call, me);
        if (persona.ownerId != me.id) persona.downloads++;
        return Json.ok(Json.obj("item", personaDetail(persona, me)));
    }

    private JSONObject personaCreate(Call call, Accounts.Account me) {
        String name = call.text("name");
        if (name.isEmpty() || name.length() > PERSONA_NAME_MAX) throw ApiError.invalid("名称需为 1～20 个字");
        String text = call.text("persona");
        if (text.isEmpty()) throw ApiError.invalid("人设内容不能为空");
        byte[] avatar = picture(call.text("avatar"), STICKER_MAX_BYTES);
        if (avatar == null) throw ApiError.invalid("头像图片无效");
        JSONArray references = call.body.optJSONArray("references");
        List<byte[]> pictures = new ArrayList<>();
        for (int i = 0; references != null && i < references.length() && pictures.size() < REFERENCES_MAX; i++) {
            byte[] picture = picture(references.optString(i), STICKER_MAX_BYTES);
            if (picture == null) throw ApiError.invalid("形象参考图无效");
            pictures.add(picture);
        }
        String code = newCode();
        Persona persona = new Persona(code, me.id, me.username(), ++clock, name, text, "pa-" + code);
        images.put(persona.avatarKey, avatar);
        for (int i = 0; i < pictures.size(); i++) {
            String key = "pr-" + code + "-" + i;
            images.put(key, pictures.get(i));
            persona.referenceKeys.add(key);
        }
        personas.put(code, persona);
        return Json.ok(Json.obj("code", code));
    }

    /** Unreadable pictures are skipped; the total stops at 80. */
    private JSONObject personaStickers(Call call, Accounts.Account me) {
        Persona persona = ownPersona(call, me);
        if (!"draft".equals(persona.status)) throw new ApiError(409, "conflict", "人设已提交，不能再添加表情");
        JSONArray stickers = call.body.optJSONArray("stickers");
        int added = 0;
        for (int i = 0; stickers != null && i < stickers.length(); i++) {
            if (persona.stickers.size() >= PERSONA_STICKERS_MAX) break;
            JSONObject sticker = stickers.optJSONObject(i);
            byte[] picture = sticker == null ? null : picture(sticker.optString("data"), PERSONA_STICKER_MAX_BYTES);
            if (picture == null) continue;
            String key = "ps-" + persona.code + "-" + persona.stickers.size();
            images.put(key, picture);
            persona.stickers.add(Json.obj("key", key, "group", sticker.optString("group").trim(),
                    "emotion", sticker.optString("emotion").trim()));
            added++;
        }
        return Json.ok(Json.obj("added", added, "sticker_count", persona.stickers.size()));
    }

    /** A new or returned work goes to review; a public one stays public. */
    private JSONObject personaPublish(Call call, Accounts.Account me) {
        Persona persona = ownPersona(call, me);
        if ("hidden".equals(persona.status)) throw new ApiError(403, "forbidden", "该人设已被下架");
        if ("public".equals(persona.status)) return Json.ok(Json.obj("pending", false, "code", persona.code));
        persona.status = "pending";
        persona.reviewReason = "";
        return Json.ok("已提交审核", Json.obj("pending", true, "code", persona.code));
    }

    private JSONObject personaWithdraw(Call call, Accounts.Account me) {
        Persona persona = ownPersona(call, me);
        if (!"public".equals(persona.status) && !"pending".equals(persona.status)) {
            throw new ApiError(409, "conflict", "当前状态不能撤回");
        }
        persona.status = "withdrawn";
        return Json.ok("已撤回", new JSONObject());
    }

    private JSONObject personaReport(Call call, Accounts.Account me) {
        Persona persona = visiblePersona(call, me);
        if (persona.ownerId == me.id) throw new ApiError(403, "forbidden", "不能举报自己的人设");
        reports.add(Json.obj("kind", "persona", "id", persona.code, "user_id", me.id, "reason", call.text("reason")));
        return Json.ok("已收到举报", new JSONObject());
    }

    /** Public works, and every work to its owner. */
    private Persona visiblePersona(Call call, Accounts.Account me) {
        Persona persona = personas.get(call.required("code", "缺少分享码").toUpperCase(Locale.ROOT));
        if (persona == null || (!"public".equals(persona.status) && persona.ownerId != me.id)) {
            throw new ApiError(404, "not_found", "人设不存在或已下架");
        }
        return persona;
    }

    private Persona ownPersona(Call call, Accounts.Account me) {
        Persona persona = personas.get(call.required("code", "缺少分享码").toUpperCase(Locale.ROOT));
        if (persona == null) throw new ApiError(404, "not_found", "人设不存在");
        if (persona.ownerId != me.id) throw new ApiError(403, "forbidden", "只能操作自己的人设");
        return persona;
    }

    private JSONObject personaSummary(Persona persona) {
        return Json.obj("code", persona.code, "avatar_url", imageUrl(persona.avatarKey),
                "name", persona.name, "author", persona.author, "status", persona.status,
                "review_reason", persona.reviewReason, "snippet", snippet(persona.text),
                "downloads", persona.downloads, "sticker_count", persona.stickers.size(),
                "reference_count", persona.referenceKeys.size(), "share_url", shareUrl(persona));
    }

    private JSONObject personaDetail(Persona persona, Accounts.Account me) {
        JSONArray references = new JSONArray();
        for (String key : persona.referenceKeys) references.put(imageUrl(key));
        JSONArray stickers = new JSONArray();
        for (JSONObject sticker : persona.stickers) {
            stickers.put(Json.obj("url", imageUrl(sticker.optString("key")),
                    "group", sticker.optString("group"), "emotion", sticker.optString("emotion")));
        }
        return Json.obj("code", persona.code, "avatar_url", imageUrl(persona.avatarKey),
                "name", persona.name, "author", persona.author, "downloads", persona.downloads,
                "reference_urls", references, "persona", persona.text, "stickers", stickers,
                "mine", persona.ownerId == me.id, "status", persona.status, "share_url", shareUrl(persona));
    }

    private String shareUrl(Persona persona) {
        return backend.url() + "persona_share.php?c=" + persona.code;
    }

    private String newCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
            if (!personas.containsKey(code.toString())) return code.toString();
        }
    }

    private static String snippet(String text) {
        String value = text.trim().replaceAll("\\s+", " ");
        return value.codePointCount(0, value.length()) <= 60 ? value
                : value.substring(0, value.offsetByCodePoints(0, 60)) + "…";
    }

    // —— sticker_plaza.php ——

    private JSONObject sticker(Call call) {
        Accounts.Account me = call.requireAccount();
        String action = call.text("action");
        synchronized (this) {
            switch (action) {
                case "list": return packList(call, me);
                case "mine": return packMine(call, me);
                case "detail": return Json.ok(Json.obj("items", itemsJson(visiblePack(call, me))));
                case "download": return packDownload(call, me);
                case "create_pack": return packCreate(call, me);
                case "put_item": return packPut(call, me);
                case "pack_publish": return packMove(call, me, "uploading", "published", "已发布");
                case "withdraw": return packMove(call, me, "published", "withdrawn", "已撤回");
                case "republish": return packMove(call, me, "withdrawn", "published", "已重新上架");
                case "delete": return packDelete(call, me);
                case "rename": return packRename(call, me);
                case "item_tag": return itemTag(call, me);
                case "item_delete": return itemDelete(call, me);
                default: throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private JSONObject packList(Call call, Accounts.Account me) {
        String query = call.text("q").toLowerCase(Locale.ROOT);
        List<Pack> found = new ArrayList<>();
        for (Pack pack : packs.values()) {
            if (!"published".equals(pack.status)) continue;
            if (!query.isEmpty() && !packMatches(pack, query)) continue;
            found.add(pack);
        }
        Comparator<Pack> newest = (a, b) -> Long.compare(b.created, a.created);
        found.sort("hot".equals(call.text("sort"))
                ? Comparator.<Pack>comparingInt(pack -> -pack.downloads).thenComparing(newest) : newest);
        return packPage(found, call.body.optInt("offset", 0), me);
    }

    private JSONObject packMine(Call call, Accounts.Account me) {
        List<Pack> found = new ArrayList<>();
        for (Pack pack : packs.values()) if (pack.ownerId == me.id) found.add(pack);
        found.sort((a, b) -> Long.compare(b.created, a.created));
        return packPage(found, call.body.optInt("offset", 0), me);
    }

    /** One page from offset; next_offset is 0 after the last page. */
    private JSONObject packPage(List<Pack> found, int offset, Accounts.Account me) {
        int start = Math.max(0, offset);
        int end = Math.min(found.size(), start + PAGE);
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) page.put(packJson(found.get(i), me.id));
        return Json.ok(Json.obj("packs", page, "next_offset", end < found.size() ? end : 0));
    }

    private static boolean packMatches(Pack pack, String query) {
        if (pack.name.toLowerCase(Locale.ROOT).contains(query)
                || pack.uploader.toLowerCase(Locale.ROOT).contains(query)) return true;
        for (Item item : pack.items) if (item.tag.toLowerCase(Locale.ROOT).contains(query)) return true;
        return false;
    }

    private JSONObject packDownload(Call call, Accounts.Account me) {
        Pack pack = visiblePack(call, me);
        if (pack.ownerId != me.id) pack.downloads++;
        return Json.ok(Json.obj("items", itemsJson(pack), "name", pack.name));
    }

    private JSONObject packCreate(Call call, Accounts.Account me) {
        String name = packName(call);
        Pack pack = new Pack(nextPackId++, me.id, me.username(), ++clock, name);
        packs.put(pack.id, pack);
        return Json.ok(Json.obj("pack_id", pack.id));
    }

    private JSONObject packPut(Call call, Accounts.Account me) {
        Pack pack = ownPack(call, me);
        if (!"uploading".equals(pack.status)) throw new ApiError(409, "conflict", "表情包已发布，不能再添加表情");
        String tag = tag(call);
        byte[] raw = decode(call.text("data"));
        if (raw == null || raw.length == 0) throw ApiError.invalid("表情数据无效");
        if (raw.length > STICKER_MAX_BYTES) throw ApiError.invalid("表情文件太大");
        if (mime(raw) == null) throw ApiError.invalid("不支持的图片格式");
        long id = nextItemId++;
        Item item = new Item(id, call.body.optInt("position", pack.items.size()), "si-" + id, animated(raw), tag);
        images.put(item.key, raw);
        pack.items.add(item);
        pack.items.sort(Comparator.comparingInt(entry -> entry.position));
        return Json.ok(Json.obj("item_id", item.id));
    }

    private JSONObject packMove(Call call, Accounts.Account me, String from, String to, String done) {
        Pack pack = ownPack(call, me);
        if (!from.equals(pack.status)) throw new ApiError(409, "conflict", "当前状态不能这样操作");
        if ("published".equals(to) && pack.items.isEmpty()) throw ApiError.invalid("表情包里还没有表情");
        pack.status = to;
        return Json.ok(done, new JSONObject());
    }

    private JSONObject packDelete(Call call, Accounts.Account me) {
        Pack pack = ownPack(call, me);
        for (Item item : pack.items) images.remove(item.key);
        packs.remove(pack.id);
        return Json.ok("已删除", new JSONObject());
    }

    private JSONObject packRename(Call call, Accounts.Account me) {
        Pack pack = ownPack(call, me);
        if ("removed".equals(pack.status)) throw new ApiError(403, "forbidden", "表情包已被下架");
        pack.name = packName(call);
        return Json.ok("已重命名", new JSONObject());
    }

    private JSONObject itemTag(Call call, Accounts.Account me) {
        Pack pack = packOfItem(call, me);
        String tag = tag(call);
        for (Item item : pack.items) if (item.id == call.body.optLong("item_id")) item.tag = tag;
        return Json.ok("已保存", new JSONObject());
    }

    private JSONObject itemDelete(Call call, Accounts.Account me) {
        Pack pack = packOfItem(call, me);
        for (Iterator<Item> it = pack.items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.id == call.body.optLong("item_id")) {
                images.remove(item.key);
                it.remove();
            }
        }
        return Json.ok("已删除", new JSONObject());
    }

    /** Published packs, and every pack to its owner. */
    private Pack visiblePack(Call call, Accounts.Account me) {
        Pack pack = packs.get(call.body.optLong("pack_id"));
        if (pack == null || (!"published".equals(pack.status) && pack.ownerId != me.id)) {
            throw new ApiError(404, "not_found", "表情包不存在或已下架");
        }
        return pack;
    }

    private Pack ownPack(Call call, Accounts.Account me) {
        Pack pack = packs.get(call.body.optLong("pack_id"));
        if (pack == null) throw new ApiError(404, "not_found", "表情包不存在");
        if (pack.ownerId != me.id) throw new ApiError(403, "forbidden", "只能操作自己的表情包");
        return pack;
    }

    /** The caller's pack holding item_id, unless it was taken down. */
    private Pack packOfItem(Call call, Accounts.Account me) {
        long itemId = call.body.optLong("item_id");
        for (Pack pack : packs.values()) {
            for (Item item : pack.items) {
                if (item.id != itemId) continue;
                if (pack.ownerId != me.id) throw new ApiError(403, "forbidden", "只能操作自己的表情包");
                if ("removed".equals(pack.status)) throw new ApiError(403, "forbidden", "表情包已被下架");
                return pack;
            }
        }
        throw new ApiError(404, "not_found", "表情不存在");
    }

    private static String packName(Call call) {
        String name = call.text("name");
        int length = name.codePointCount(0, name.length());
        if (length == 0 || length > PACK_NAME_MAX) throw ApiError.invalid("名称需为 1～36 个字");
        return name;
    }

    private static String tag(Call call) {
        String tag = call.text("tag");
        int length = tag.codePointCount(0, tag.length());
        if (length == 0 || length > TAG_MAX) throw ApiError.invalid("标签需为 1～32 个字");
        return tag;
    }

    private JSONObject packJson(Pack pack, int userId) {
        boolean animated = false;
        for (Item item : pack.items) animated |= item.animated;
        return Json.obj("id", pack.id, "name", pack.name,
                "cover", pack.items.isEmpty() ? "" : imageUrl(pack.items.get(0).key),
                "count", pack.items.size(), "animated", animated, "uploader", pack.uploader,
                "status", pack.status, "downloads", pack.downloads, "mine", pack.ownerId == userId);
    }

    private JSONArray itemsJson(Pack pack) {
        JSONArray items = new JSONArray();
        for (Item item : pack.items) {
            items.put(Json.obj("id", item.id, "file", imageUrl(item.key), "tag", item.tag,
                    "animated", item.animated));
        }
        return items;
    }

    // —— voice_plaza.php ——

    private JSONObject voice(Call call) {
        Accounts.Account me = call.requireAccount();
        String action = call.text("action");
        synchronized (this) {
            switch (action) {
                case "list": return voiceList(call, me);
                case "mine": return voiceMine(me);
                case "download": return voiceDownload(call, me);
                case "withdraw": return voiceMove(call, me, "public", "withdrawn", "已撤回");
                case "restore": return voiceMove(call, me, "withdrawn", "public", "已重新上架");
                case "report": return voiceReport(call, me);
                default: throw ApiError.invalid("未知操作：" + action);
            }
        }
    }

    private JSONObject voiceList(Call call, Accounts.Account me) {
        List<Voice> found = new ArrayList<>();
        for (Voice voice : voices.values()) if ("public".equals(voice.status)) found.add(voice);
        Comparator<Voice> newest = (a, b) -> Long.compare(b.created, a.created);
        found.sort("new".equals(call.text("sort")) ? newest
                : Comparator.<Voice>comparingInt(voice -> -voice.downloads).thenComparing(newest));
        int page = Math.max(1, call.body.optInt("page", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < found.size() && i < page * PAGE; i++) {
            items.put(voiceJson(found.get(i), me.id));
        }
        return Json.ok(Json.obj("items", items, "page", page));
    }

    private JSONObject voiceMine(Accounts.Account me) {
        List<Voice> found = new ArrayList<>();
        for (Voice voice : voices.values()) if (voice.ownerId == me.id) found.add(voice);
        found.sort((a, b) -> Long.compare(b.created, a.created));
        JSONArray items = new JSONArray();
        for (Voice voice : found) items.put(voiceJson(voice, me.id));
        return Json.ok(Json.obj("items", items));
    }

    /** The voice settings the app keeps as a character's voice pack. */
    private JSONObject voiceDownload(Call call, Accounts.Account me) {
        Voice voice = voices.get(call.body.optInt("id"));
        if (voice == null || (!"public".equals(voice.status) && voice.ownerId != me.id)) {
            throw new ApiError(404, "not_found", "声音不存在或已下架");
        }
        if (voice.ownerId != me.id) voice.downloads++;
        return Json.ok(Json.obj("voice", Json.obj("voice", voice.voice, "voice_name", voice.name,
                "language", voice.language, "series", voice.series)));
    }

    private JSONObject voiceMove(Call call, Accounts.Account me, String from, String to, String done) {
        Voice voice = voices.get(call.body.optInt("id"));
        if (voice == null) throw new ApiError(404, "not_found", "声音不存在");
        if (voice.ownerId != me.id) throw new ApiError(403, "forbidden", "只能操作自己的声音");
        if ("hidden".equals(voice.status)) throw new ApiError(403, "forbidden", "该声音已被下架");
        if (!from.equals(voice.status)) throw new ApiError(409, "conflict", "当前状态不能这样操作");
        voice.status = to;
        return Json.ok(done, new JSONObject());
    }

    private JSONObject voiceReport(Call call, Accounts.Account me) {
        Voice voice = voices.get(call.body.optInt("id"));
        if (voice == null || !"public".equals(voice.status)) throw new ApiError(404, "not_found", "声音不存在或已下架");
        if (voice.ownerId == me.id) throw new ApiError(403, "forbidden", "不能举报自己的声音");
        reports.add(Json.obj("kind", "voice", "id", voice.id, "user_id", me.id, "reason", call.text("reason")));
        return Json.ok("已收到举报", new JSONObject());
    }

    private JSONObject voiceJson(Voice voice, int userId) {
        return Json.obj("id", voice.id, "name", voice.name, "author", voice.author, "voice", voice.voice,
                "language", voice.language, "series", voice.series, "downloads", voice.downloads,
                "status", voice.status, "mine", voice.ownerId == userId, "cover_url", imageUrl(voice.coverKey));
    }

    private int addVoice(int ownerId, String author, String name, int voice, String language,
                         String series, int downloads) {
        int id = nextVoiceId++;
        String key = "vc-" + id;
        images.put(key, drawn(key + name, 128));
        Voice entry = new Voice(id, ownerId, author, ++clock, name, voice, language,
                "turbo".equals(series) ? "turbo" : "hd", key);
        entry.downloads = downloads;
        voices.put(id, entry);
        return id;
    }

    // —— pictures ——

    private String imageUrl(String key) {
        return backend.url() + IMAGE_PATH + "?k=" + key;
    }

    private void image(HttpExchange exchange, Backend backend) throws IOException {
        String key = "";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("k=")) key = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        byte[] bytes;
        synchronized (this) {
            bytes = images.get(key);
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mime(bytes));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The decoded picture, or null when it is not base64 of a PNG, JPEG, GIF or WebP within max. */
    private static byte[] picture(String base64, int max) {
        byte[] raw = decode(base64);
        return raw == null || raw.length == 0 || raw.length > max || mime(raw) == null ? null : raw;
    }

    private static byte[] decode(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    /** From the file's signature; null when it is none of the four. */
    private static String mime(byte[] raw) {
        if (starts(raw, 0, new byte[]{(byte) 0x89, 'P', 'N', 'G'})) return "image/png";
        if (starts(raw, 0, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF})) return "image/jpeg";
        if (starts(raw, 0, "GIF8".getBytes(StandardCharsets.US_ASCII))) return "image/gif";
        if (starts(raw, 0, "RIFF".getBytes(StandardCharsets.US_ASCII))
                && starts(raw, 8, "WEBP".getBytes(StandardCharsets.US_ASCII))) return "image/webp";
        return null;
    }

    /** A looping GIF (the NETSCAPE2.0 extension) counts as animated. */
    private static boolean animated(byte[] raw) {
        if (!"image/gif".equals(mime(raw))) return false;
        byte[] marker = "NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + marker.length <= raw.length && i < 4096; i++) if (starts(raw, i, marker)) return true;
        return false;
    }

    private static boolean starts(byte[] raw, int offset, byte[] prefix) {
        if (raw.length < offset + prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (raw[offset + i] != prefix[i]) return false;
        return true;
    }

    private static byte[] drawn(String seed, int size) {
        try {
            return MemoryEndpoints.png(seed, size, size);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    // —— seeded works ——

    private void seed() {
        seedPersona("晚风", "夏栀", "在老街开花店的姑娘，说话轻声细语，喜欢给每束花写一张小卡片。"
                + "记性很好，会记得你上次买过什么花，也会在雨天提醒你带伞。", 12800, 2,
                new String[]{"开心", "害羞", "晚安", "谢谢"});
        seedPersona("山月", "陆离", "冷静寡言的私家侦探，习惯先观察再开口。嘴上不饶人，"
                + "心里却很在意委托人的安危；喝黑咖啡，讨厌拖延。", 3400, 1, new String[0]);
        seedPersona("晚风", "团子", "一只会说话的橘猫，圆滚滚，爱吃爱睡，"
                + "总是用“喵”结尾。遇到不开心的事会先蹭蹭你再说。", 860, 0,
                new String[]{"开心", "难过", "生气", "惊讶", "困", "饿"});
        seedPack("晚风", "团子日常", 320,
                new String[]{"开心", "难过", "生气", "害羞", "惊讶", "晚安", "早安", "谢谢"});
        seedPack("山月", "小兔子", 95, new String[]{"比心", "转圈", "哭哭", "加油", "抱抱", "偷看"});
        seedPack("阿青", "打工人", 1500, new String[]{"收到", "在忙", "下班", "摸鱼", "加班"});
        addVoice(0, "晚风", "温柔学姐", 101, "Chinese", "hd", 2300);
        addVoice(0, "山月", "少年音", 102, "Chinese", "turbo", 410);
        addVoice(0, "阿青", "Morning Radio", 103, "English", "hd", 77);
        addVoice(0, "阿青", "关西腔", 104, "Japanese", "hd", 12);
    }

    private void seedPersona(String author, String name, String text, int downloads, int references,
                             String[] stickers) {
        String code = newCode();
        Persona persona = new Persona(code, 0, author, ++clock, name, text, "pa-" + code);
        images.put(persona.avatarKey, drawn(code + name, 128));
        for (int i = 0; i < references; i++) {
            String key = "pr-" + code + "-" + i;
            images.put(key, drawn(key, 192));
            persona.referenceKeys.add(key);
        }
        for (int i = 0; i < stickers.length; i++) {
            String key = "ps-" + code + "-" + i;
            images.put(key, drawn(key + stickers[i], 96));
            persona.stickers.add(Json.obj("key", key, "group", name + "的表情", "emotion", stickers[i]));
        }
        persona.status = "public";
        persona.downloads = downloads;
        personas.put(code, persona);
    }

    private void seedPack(String uploader, String name, int downloads, String[] tags) {
        Pack pack = new Pack(nextPackId++, 0, uploader, ++clock, name);
        for (int i = 0; i < tags.length; i++) {
            long id = nextItemId++;
            Item item = new Item(id, i, "si-" + id, false, tags[i]);
            images.put(item.key, drawn(item.key + tags[i], 96));
            pack.items.add(item);
        }
        pack.status = "published";
        pack.downloads = downloads;
        packs.put(pack.id, pack);
    }
}
