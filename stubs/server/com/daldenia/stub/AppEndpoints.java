// Stands in for the backend's app-level endpoints: maintenance status, version check and download, prompt texts, feature switches, server list.
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppEndpoints {
    private final Backend backend;

    /** features.php data; tests change it with {@link #setFeature}. */
    private final JSONObject features = Json.obj(
            "group_buy", true, "persona_plaza", true, "chat_stream", true, "chat_progress", true,
            "chat_stream_full", true, "voice_clone", true, "view_media", true, "group_chat", true,
            "usage_plans", true, "decor_shop", true, "support_chat", true, "moments", true,
            "catfood", true, "chat_pass", Json.obj("enabled", true));
    /** prompt_texts.php texts; empty means the app keeps its built-in wording. */
    private final JSONObject promptTexts = new JSONObject();
    private volatile String promptVersion = "1";
    /** The published release for app_version.php, or null when none is newer than any install. */
    private volatile JSONObject release;
    private volatile byte[] releasePackage;
    /** chat_servers.php nodes; null answers one main node at this backend's URL. */
    private volatile JSONArray nodes;

    AppEndpoints(Backend backend) {
        this.backend = backend;
        backend.register("app_status.php", call -> Json.ok(backend.maintenanceStatus(call.account())));
        backend.register("app_version.php", this::appVersion);
        backend.register("prompt_texts.php", call -> {
            synchronized (promptTexts) {
                return Json.ok(Json.obj("texts", Json.copy(promptTexts), "version", promptVersion,
                        "complete", true));
            }
        });
        backend.register("features.php", call -> {
            synchronized (features) {
                return Json.ok(Json.copy(features));
            }
        });
        backend.register("chat_servers.php", call -> Json.ok(Json.obj(
                "nodes", nodes == null ? Json.arr(mainNode()) : new JSONArray(nodes.toString()),
                "dispatch", Json.obj("policy", "main_first", "rollout", 100),
                "refresh_seconds", 300)));
        backend.registerRaw("download.php", this::download);
    }

    public void setFeature(String key, Object value) {
        synchronized (features) {
            try {
                features.put(key, value);
            } catch (Exception error) {
                throw new IllegalArgumentException(error);
            }
        }
    }

    public void setPromptText(String key, String text, String version) {
        synchronized (promptTexts) {
            try {
                promptTexts.put(key, text);
            } catch (Exception error) {
                throw new IllegalArgumentException(error);
            }
            promptVersion = version;
        }
    }

    /** Publishes a release; {@code apk} (may be null) is what download.php serves. */
    public void publishRelease(long versionCode, String versionName, String content, boolean force, byte[] apk) {
        releasePackage = apk;
        release = Json.obj("version_code", versionCode, "version_name", versionName, "content", content,
                "force_update", force, "published_at", new java.text.SimpleDateFormat(
                        "yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new java.util.Date()));
    }

    public void setNodes(JSONArray nodes) {
        this.nodes = nodes;
    }

    private JSONObject mainNode() {
        return Json.obj("id", "main", "name", "主服务器", "role", "main", "url", backend.url(),
                "status", "online", "load", 0, "region", "local");
    }

    private JSONObject appVersion(Call call) {
        JSONObject published = release;
        long installed;
        try {
            installed = Long.parseLong(call.text("version_code"));
        } catch (NumberFormatException error) {
            installed = 0;
        }
        if (published == null || published.optLong("version_code") <= installed) {
            return Json.ok(new JSONObject());
        }
        JSONObject version = Json.copy(published);
        try {
            version.put("apk_url", backend.url() + "download.php");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return Json.ok(Json.obj("version", version));
    }

    private void download(HttpExchange exchange, Backend backend) throws Exception {
        byte[] apk = releasePackage;
        if (apk == null) {
            byte[] text = "暂无可下载的安装包".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(404, text.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(text);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"daldenia.apk\"");
        exchange.sendResponseHeaders(200, apk.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(apk);
        }
    }
}
