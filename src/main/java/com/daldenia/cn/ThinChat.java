package com.daldenia.cn;

import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

// The client half of the thin chat protocol. available() is currently hard-wired
// to false.
final class ThinChat {
    /**
     * Always returns false.
     */
    static boolean available() {
        return false;
    }

    // 10 minutes.
    private static final long RETRY_AFTER_MS = 600L * 1000L;
    /**
     * Written by shouldFallBack. volatile makes the latest deadline visible across threads.
     */
    private static volatile long unavailableUntil;

    private ThinChat() {
    }

    static final class Request {
        final JSONObject payload;
        final DataSync.ThinDelta delta;

        Request(JSONObject payload, DataSync.ThinDelta delta) {
            this.payload = payload;
            this.delta = delta;
        }
    }

    // True when the turn should be retried on the full path: a 404 or
    // "thin_unavailable" (both also mark the thin mode unavailable for
    // RETRY_AFTER_MS), or "thin_not_ready".
    static boolean shouldFallBack(AuthApi.Result result) {
        // Only a 404 or "thin_unavailable" sets the deadline.
        boolean marked = result.statusCode == 404
                || "thin_unavailable".equals(result.errorCode);
        if (marked) {
            // Each marked result moves the deadline to 600000 ms from now, so repeated failures
            // keep extending it.
            unavailableUntil = System.currentTimeMillis() + RETRY_AFTER_MS;
        }
        // "thin_not_ready" falls back without marking the thin mode unavailable.
        return marked || "thin_not_ready".equals(result.errorCode);
    }

    // Builds the request body for a thin chat turn.
    static Request build(Context context, String sessionToken, String characterId, long modelId,
                         List<ChatStore.Message> messages, String anchorId, boolean manual,
                         int memoryRounds, JSONObject event, boolean includeImageRefs) throws Exception {
        // The messages sent come from this delta. The messages parameter is only used below to
        // pick images, and the delta is returned with the payload.
        DataSync.ThinDelta delta = DataSync.thinDelta(context, characterId, memoryRounds);
        // tz_offset_minutes uses the offset at the current instant, so daylight saving is
        // included. For example, UTC+8 gives 28800000 / 60000 = 480.
        JSONObject json = new JSONObject()
                .put("session_token", sessionToken)
                .put("character_id", characterId)
                .put("model_id", modelId)
                .put("messages", delta.messages)
                .put("through_id", anchorId == null ? "" : anchorId)
                .put("merge", manual)
                .put("tz_offset_minutes", TimeZone.getDefault().getOffset(
                        System.currentTimeMillis()) / 60000)
                .put("output_mode", ChatStore.getOutputMode(context, characterId))
                .put("device_search", true);
        // Every plugin's enabled flag rides every request.
        JSONObject plugins = new JSONObject();
        for (String plugin : PluginSettings.ALL) {
            plugins.put(plugin, PluginSettings.isEnabled(context, plugin));
        }
        json.put("plugins", plugins);
        // The voice pack is sent only when the character has one, the character is
        // not in inner-OS mode and the voice tool is enabled; every other case is
        // reported as a step.
        JSONObject voicePack = VoicePack.payload(context, characterId);
        if (voicePack == null) {
            boolean packSaved = VoicePack.read(context, characterId) != null;
            // The missing-pack step is reported only when no pack is saved and this is not an
            // event turn. A saved pack for which payload returned null reports nothing.
            if (!packSaved && event == null) {
                NetworkMonitor.step(characterId,
                        "语音回复：这个角色没有设置语音包（编辑好友 → 语音包）");
            }
        } else if (ChatStore.isInnerOs(context, characterId)) {
            NetworkMonitor.step(characterId, "语音回复：内心 OS 不支持语音，这一轮不带语音包");
        } else if (!PluginSettings.isEnabled(context, "tool_voice")) {
            NetworkMonitor.step(characterId, "语音回复：「插件 → 工具」里的语音回复已关闭，这一轮不带语音包");
        } else {
            json.put("voice_pack", voicePack);
            NetworkMonitor.step(characterId,
                    "语音回复：语音包已随请求发送（音色 #" + voicePack.optInt("voice") + "，"
                            + VoicePack.languageLabel(voicePack.optString("language")) + "）");
        }
        if (delta.character != null) {
            json.put("character", delta.character);
        }
        if (delta.stickers != null) {
            json.put("stickers", delta.stickers);
        }
        if (event != null) {
            json.put("event", event);
        }
        // A cancelled wakeup rides along only on a non-event turn with the wakeup tool enabled.
        JSONObject cancelled = (event == null && PluginSettings.isEnabled(context, "tool_wakeup"))
                ? ProactiveScheduler.cancelledWakeup(context, characterId) : null;
        // A cancelled wakeup without a positive due time is not sent.
        if (cancelled != null && cancelled.optLong("due") > 0) {
            json.put("cancelled_wakeup_at", cancelled.optLong("due"))
                    .put("cancelled_wakeup_note", cancelled.optString("note"));
        }
        // Images go only with non-event turns that have a non-empty anchor.
        if (event == null && anchorId != null && !anchorId.isEmpty()) {
            // The turn's current visuals, sent as data URLs keyed by message id.
            Set<String> visible = ChatApi.currentVisualIds(messages, anchorId, manual);
            JSONObject images = new JSONObject();
            for (ChatStore.Message message : messages) {
                if (!visible.contains(message.id)) {
                    continue;
                }
                String dataUrl = ChatApi.visualDataUrl(context, message);
                if (dataUrl != null) {
                    images.put(message.id, dataUrl);
                }
            }
            // The images field is omitted when no visible message produced a data URL.
            if (images.length() > 0) {
                json.put("images", images);
            }
        }
        // The weather city is sent only while the weather tool is enabled.
        WeatherStore.City city = PluginSettings.isEnabled(context, "tool_weather")
                ? WeatherStore.city(context) : null;
        if (city != null) {
            json.put("weather_location", new JSONObject()
                    .put("city_name", city.name)
                    .put("latitude", city.latitude)
                    .put("longitude", city.longitude));
        }
        // Image reference counts are sent only when the caller asks and the image tool is enabled.
        if (includeImageRefs && PluginSettings.isEnabled(context, "tool_image")) {
            json.put("image_references", AppStorage.countCharacterReferences(context, characterId));
        }
        return new Request(json, delta);
    }

}
