// Stands in for the backend's settings-page endpoints: the account's cloud backup (cloud_backup_status.php and the part download cloud_backup_download.php, holding a real account archive) and problem_report.php, which keeps the reports sent.
package com.daldenia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every account holds one cloud backup until a test says otherwise: a small account archive in the
 * app's backup format (manifest.json, account/… files, extras/prefs.json, checksums.json with each
 * entry's SHA-256 and size) with the account's name, one character and its chat, and two chat
 * display preferences. {@link #setBackup} replaces it with an archive the app wrote
 * (AppStorage.writeAccountArchive) or removes it. The archive is served in parts of
 * {@link #PART_BYTES}; the status carries the part count, the whole archive's size and SHA-256.
 * Problem reports are kept in arrival order for {@link #reports()}.
 */
public final class SettingsEndpoints {
    static final String BACKUP_STATE = "cloud_backup";
    static final int PART_BYTES = 64 * 1024;
    /** The character the sample backup holds. */
    public static final String SAMPLE_CHARACTER_ID = "cloud_backup_cat";
    public static final String SAMPLE_CHARACTER_NAME = "小橘";
    private static final Object NONE = new Object();

    private final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());

    /** One held backup: the archive bytes and what the status reports about them. */
    private static final class Backup {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final byte[] archive;
        final String sha256;
        final String backedUpAt;

        Backup(byte[] archive) {
            this.archive = archive;
            this.sha256 = hex(sha256(archive));
            this.backedUpAt = timestamp(System.currentTimeMillis());
        }

        int parts() {
            return Math.max(1, (archive.length + PART_BYTES - 1) / PART_BYTES);
        }
    }

    SettingsEndpoints(Backend backend) {
        backend.register("cloud_backup_status.php", this::status);
        backend.register("cloud_backup_download.php", this::download);
        backend.register("problem_report.php", this::problemReport);
    }

    /** Holds {@code archive} as the account's cloud backup; null leaves the account without one. */
    public void setBackup(Accounts.Account account, byte[] archive) {
        account.state.put(BACKUP_STATE, archive == null ? NONE : new Backup(archive.clone()));
    }

    /** The archive the account's backup holds, or null when it has none. */
    public byte[] backup(Accounts.Account account) {
        Backup backup = backupOf(account);
        return backup == null ? null : backup.archive.clone();
    }

    /** The problem reports received so far, oldest first, each as sent (without the token). */
    public List<JSONObject> reports() {
        synchronized (reports) {
            List<JSONObject> copy = new ArrayList<>();
            for (JSONObject report : reports) copy.add(Json.copy(report));
            return copy;
        }
    }

    private Backup backupOf(Accounts.Account account) {
        Object held = account.state.computeIfAbsent(BACKUP_STATE, key -> new Backup(sampleArchive(account)));
        return held instanceof Backup ? (Backup) held : null;
    }

    private JSONObject status(Call call) {
        Backup backup = backupOf(call.requireAccount());
        if (backup == null) return Json.ok(new JSONObject());
        return Json.ok(Json.obj("backup", Json.obj(
                "backup_id", backup.id,
                "part_count", backup.parts(),
                "size_bytes", (long) backup.archive.length,
                "sha256", backup.sha256,
                "backed_up_at", backup.backedUpAt)));
    }

    private JSONObject download(Call call) {
        Backup backup = backupOf(call.requireAccount());
        if (backup == null || !backup.id.equals(call.text("backup_id"))) {
            throw new ApiError(404, "backup_not_found", "云端备份不存在或已更新，请重新获取");
        }
        int index = call.body.optInt("index", -1);
        if (index < 0 || index >= backup.parts()) throw ApiError.invalid("分片序号无效");
        int from = index * PART_BYTES;
        int to = Math.min(backup.archive.length, from + PART_BYTES);
        byte[] part = new byte[to - from];
        System.arraycopy(backup.archive, from, part, 0, part.length);
        return Json.ok(Json.obj("index", index, "data", Base64.getEncoder().encodeToString(part)));
    }

    private JSONObject problemReport(Call call) {
        Accounts.Account account = call.requireAccount();
        String message = call.text("error_message");
        if (message.isEmpty() && !(call.body.opt("exchanges") instanceof JSONArray)) {
            throw ApiError.invalid("反馈内容不能为空");
        }
        JSONObject report = Json.copy(call.body);
        report.remove("session_token");
        String id;
        synchronized (reports) {
            id = "R" + (reports.size() + 1);
            try {
                report.put("report_id", id).put("user_id", account.id)
                        .put("received_at", timestamp(System.currentTimeMillis()));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            reports.add(report);
        }
        return Json.ok("已收到，感谢反馈", Json.obj("report_id", id));
    }

    // —— the sample archive ——

    /** The same layout AppStorage.writeAccountArchive writes for an account with one chat. */
    static byte[] sampleArchive(Accounts.Account account) {
        long now = System.currentTimeMillis();
        String id = SAMPLE_CHARACTER_ID;
        String setting = "一只爱晒太阳的橘猫，说话慢吞吞，喜欢听你讲今天发生的事。";
        JSONObject card = Json.obj("id", id, "name", SAMPLE_CHARACTER_NAME, "setting", setting,
                "model_id", 2, "sticker_group_ids", new JSONArray());
        JSONObject indexEntry = Json.copy(card);
        put(indexEntry, "avatar", "");
        JSONObject settings = Json.obj("muted", false, "chat_background", "", "temperature", 1.1,
                "segmented_reply_enabled", true, "segment_delimiters", "。！？～~...…",
                "remove_segment_punctuation", true, "segment_punctuation_whitelist", "？！～~...…",
                "segment_defaults_202610", true, "segment_comma_removed", true);
        JSONArray messages = Json.arr(
                Json.obj("id", "backup-m1", "type", "text", "direction", "outgoing",
                        "content", "我回来啦", "timestamp", now - 120_000L, "read", true),
                Json.obj("id", "backup-m2", "type", "text", "direction", "incoming",
                        "content", "喵～等你好久了，今天过得怎么样？", "timestamp", now - 60_000L, "read", true));
        JSONObject manifest = Json.obj("format", 1, "created_at", now, "user_id", account.id,
                "source", "private", "purpose", "cloud_backup",
                "preferences", Json.obj("message_notifications_enabled", true),
                "min_app", "1.3.2", "checksums", true,
                "inventory", Json.obj("characters", 1, "conversations", 1, "messages", messages.length()));

        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("manifest.json", utf8(manifest));
        entries.put("account/app_config.json", utf8(Json.obj("display_name", account.username())));
        entries.put("account/characters/index.json", utf8(Json.arr(indexEntry)));
        entries.put("account/characters/" + id + "/card.json", utf8(card));
        entries.put("account/characters/" + id + "/settings.json", utf8(settings));
        entries.put("account/characters/" + id + "/conversations/messages.json", utf8(messages));
        // Preferences ride outside the account folder, as MigrationExtras writes them.
        entries.put("extras/prefs.json", utf8(Json.obj("version", 1, "files", Json.obj("chat_display",
                Json.obj("scale_level", Json.obj("t", "i", "v", 3), "show_typing", Json.obj("t", "b", "v", true))))));
        return archive(entries);
    }

    /** Zips the entries in order and closes with checksums.json over all of them. */
    static byte[] archive(Map<String, byte[]> entries) {
        JSONObject sums = new JSONObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
                put(sums, entry.getKey(), Json.obj("sha256", hex(sha256(entry.getValue())),
                        "size", (long) entry.getValue().length));
            }
            zip.putNextEntry(new ZipEntry("checksums.json"));
            zip.write(utf8(Json.obj("algorithm", "SHA-256", "entries", sums)));
            zip.closeEntry();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return bytes.toByteArray();
    }

    private static byte[] utf8(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(millis));
    }
}
