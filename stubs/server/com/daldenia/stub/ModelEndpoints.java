// Stands in for the backend's model endpoints: the model catalog (models.php) with its pictures, and the model status board (model_status.php).
package com.daldenia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A handful of models in two categories plus one uncategorised, usage and per-call billing, one
 * plan model and one that is down. Status slots are 30 minutes each, 48 of them (one day), worked
 * out from each model's failure rate; {@link #setStatus} forces a model up or down for tests.
 */
public final class ModelEndpoints {
    private static final int SLOTS = 48;
    private static final int SLOT_SECONDS = 30 * 60;

    private final Backend backend;
    private final List<ModelSpec> specs = new ArrayList<>();
    /** Forced "ok"/"warn"/"down" per model id; absent means computed. */
    private final Map<Long, String> forced = new ConcurrentHashMap<>();
    /** Per-call uses left, per account and model ("userId:modelId"). */
    private final Map<String, Integer> percallLeft = new ConcurrentHashMap<>();

    private static final class ModelSpec {
        final long id;
        final String name;
        final String tier;
        final String billing;
        final String category;
        final long categoryId;
        final int categorySort;
        final boolean thinking;
        final double multiplier;
        final String provider;
        final int window;
        final int output;
        final int percallQuota;
        /** Chance that a 30-minute slot had failures. */
        final double failRate;
        /** Slots (from the newest) the model has existed for; older ones are empty. */
        final int age;
        final int color;

        ModelSpec(long id, String name, String tier, String billing, String category, long categoryId,
                  int categorySort, boolean thinking, double multiplier, String provider, int window,
                  int output, int percallQuota, double failRate, int age, int color) {
            this.id = id;
            this.name = name;
            this.tier = tier;
            this.billing = billing;
            this.category = category;
            this.categoryId = categoryId;
            this.categorySort = categorySort;
            this.thinking = thinking;
            this.multiplier = multiplier;
            this.provider = provider;
            this.window = window;
            this.output = output;
            this.percallQuota = percallQuota;
            this.failRate = failRate;
            this.age = age;
            this.color = color;
        }
    }

    ModelEndpoints(Backend backend) {
        this.backend = backend;
        specs.add(new ModelSpec(1, "喵语 轻快", "free", "usage", "日常聊天", 1, 1, false, 0.5,
                "daldenia", 32768, 4096, 0, 0.0, SLOTS, 0xFF4CAF50));
        specs.add(new ModelSpec(2, "喵语 标准", "plan", "usage", "日常聊天", 1, 1, true, 1.0,
                "daldenia", 131072, 8192, 0, 0.05, SLOTS, 0xFF2E7D32));
        specs.add(new ModelSpec(3, "Gemini Flash", "standard", "usage", "深度思考", 2, 2, true, 1.5,
                "gemini", 1048576, 8192, 0, 0.3, SLOTS, 0xFF3F51B5));
        specs.add(new ModelSpec(4, "喵语 深思", "standard", "percall", "深度思考", 2, 2, true, 1.0,
                "daldenia", 200000, 16384, 3, 0.0, 12, 0xFF8E24AA));
        specs.add(new ModelSpec(5, "旧版模型", "standard", "usage", "", 0, 0, false, 1.0,
                "legacy", 16384, 2048, 0, 1.0, SLOTS, 0xFF9E9E9E));
        backend.register("models.php", this::models);
        backend.register("model_status.php", this::status);
        backend.registerRaw("model_image.php", this::image);
    }

    /** Forces a model's status ("ok", "warn", "down"); null goes back to the computed one. */
    public void setStatus(long modelId, String status) {
        if (status == null) forced.remove(modelId);
        else forced.put(modelId, status);
    }

    /** Sets how many per-call uses an account has left on a per-call model. */
    public void setPercallLeft(int userId, long modelId, int left) {
        percallLeft.put(userId + ":" + modelId, left);
    }

    private JSONObject models(Call call) {
        Accounts.Account account = call.requireAccount();
        boolean images = call.body.optBoolean("image_urls", false);
        long now = System.currentTimeMillis() / 1000;
        JSONArray list = new JSONArray();
        for (ModelSpec spec : specs) {
            JSONObject item = Json.obj(
                    "id", spec.id, "name", spec.name, "tier", spec.tier, "billing", spec.billing,
                    "category", spec.category, "category_id", spec.categoryId,
                    "category_sort", spec.categorySort, "thinking", spec.thinking,
                    "usage_multiplier", spec.multiplier, "provider", spec.provider,
                    "context_window", spec.window, "max_output", spec.output,
                    "status", status(spec, now));
            if ("percall".equals(spec.billing)) {
                put(item, "percall_left", percallLeft.getOrDefault(account.id + ":" + spec.id, spec.percallQuota));
                put(item, "percall_quota", spec.percallQuota);
                // Per-call uses come back in full at the next local midnight (UTC+8).
                long day = 24 * 3600;
                put(item, "percall_reset_at", ((now + 8 * 3600) / day + 1) * day - 8 * 3600);
            }
            if (images) put(item, "image_url", backend.url() + "model_image.php?id=" + spec.id);
            list.put(item);
        }
        return Json.ok(Json.obj("models", list));
    }

    private JSONObject status(Call call) {
        call.requireAccount();
        long now = System.currentTimeMillis() / 1000;
        long currentSlot = now / SLOT_SECONDS;
        JSONArray models = new JSONArray();
        for (ModelSpec spec : specs) {
            JSONArray slots = new JSONArray();
            for (int i = 0; i < SLOTS; i++) slots.put(slot(spec, currentSlot - (SLOTS - 1 - i), SLOTS - 1 - i));
            models.put(Json.obj("id", spec.id, "name", spec.name, "status", status(spec, now), "slots", slots));
        }
        String etag = Integer.toHexString((models.toString() + ":" + forced).hashCode());
        long nextUpdate = (currentSlot + 1) * SLOT_SECONDS;
        if (etag.equals(call.text("etag"))) {
            return Json.ok(Json.obj("not_modified", true, "next_update_at", nextUpdate));
        }
        return Json.ok(Json.obj("enabled", true, "slot_minutes", 30, "etag", etag,
                "updated_at", now, "next_update_at", nextUpdate, "models", models));
    }

    /** Down when the last two slots failed, warn when any of the last six did, else ok. */
    private String status(ModelSpec spec, long now) {
        String fixed = forced.get(spec.id);
        if (fixed != null) return fixed;
        long currentSlot = now / SLOT_SECONDS;
        if (failed(spec, currentSlot, 0) && failed(spec, currentSlot - 1, 1)) return "down";
        for (int back = 0; back < 6; back++) {
            if (failed(spec, currentSlot - back, back)) return "warn";
        }
        return "ok";
    }

    private JSONObject slot(ModelSpec spec, long slotIndex, int back) {
        long start = slotIndex * SLOT_SECONDS;
        if (back >= spec.age) return Json.obj("s", 0, "t", start);
        String fixed = forced.get(spec.id);
        boolean fail = fixed == null ? failed(spec, slotIndex, back)
                : "down".equals(fixed) ? back < 2 : "warn".equals(fixed) && back == 0;
        int calls = 20 + (int) (mix(spec.id * 31 + slotIndex) % 80);
        int failures = fail ? 1 + (int) (mix(spec.id * 17 + slotIndex) % Math.max(1, calls / 3)) : 0;
        if (spec.failRate >= 1.0 && fail) failures = calls;
        return Json.obj("s", fail ? 2 : 1, "t", start, "ok", calls - failures, "fail", failures);
    }

    private boolean failed(ModelSpec spec, long slotIndex, int back) {
        if (back >= spec.age) return false;
        if (spec.failRate <= 0) return false;
        if (spec.failRate >= 1) return true;
        return (mix(spec.id * 7919 + slotIndex) % 1000) < spec.failRate * 1000;
    }

    private static long mix(long value) {
        long x = value * 0x9E3779B97F4A7C15L;
        x ^= x >>> 31;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 29;
        return x & Long.MAX_VALUE;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /** GET model_image.php?id=N: a small round picture in the model's colour. */
    private void image(HttpExchange exchange, Backend backend) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        long id = 0;
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("id=")) {
                    try {
                        id = Long.parseLong(pair.substring(3));
                    } catch (NumberFormatException ignored) {
                        id = 0;
                    }
                }
            }
        }
        ModelSpec found = null;
        for (ModelSpec spec : specs) if (spec.id == id) found = spec;
        if (found == null) {
            byte[] text = "没有这个模型".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(404, text.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(text);
            }
            return;
        }
        byte[] png = png(96, found.color);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(png);
        }
    }

    /** An RGBA PNG: a filled disc with a lighter ring, transparent outside. */
    static byte[] png(int size, int argb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        float c = (size - 1) / 2f;
        float outer = size / 2f - 1;
        float ring = outer * 0.72f;
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x - c, y - c);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                int a = d <= outer ? 255 : 0;
                if (d > ring && d <= outer) {
                    r = r + (255 - r) / 2;
                    g = g + (255 - g) / 2;
                    b = b + (255 - b) / 2;
                }
                raw.write(r);
                raw.write(g);
                raw.write(b);
                raw.write(a);
            }
        }
        return Png.encode(size, size, Png.RGBA, raw.toByteArray());
    }

}
