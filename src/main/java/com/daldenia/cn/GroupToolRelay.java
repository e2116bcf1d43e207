/*
 * Advertises and runs device-side tools for group rooms. capabilities turns plugin toggles into
 * the tool names this phone offers. run hands each server-pushed invocation to a two-thread pool
 * and drops any invocation with no id or a past expiry. It then checks sign-in and that the
 * character exists here, dispatches by tool name, and posts a tool_result even when the tool
 * failed; errors are encoded as JSON with accepted set to false. Media results may add text and
 * image parts, trimmed to a shared size budget. postImage is a separate path that re-encodes a
 * finished drawing, uploads it and posts it as a character media event.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a group-room tool invocation on this phone and posts its result back to the room.
 * The executor lives for the app process.
 */
final class GroupToolRelay {

    /** Total characters of text and image data URLs attached to one tool result. */
    private static final int PARTS_MAX_CHARS = 300 * 1024;
    /**
     * Two fixed threads with the pool's unbounded queue; blocking work such as the weather wait of
     * up to 15 s holds a thread, and later invocations queue behind it.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);

    private GroupToolRelay() {
    }

    /** Tools this phone can run for its own characters — the membership capability list. */
    static JSONArray capabilities(Context context, CharacterStore.CharacterSummary character) {
        // With every toggle off, this returns an empty array.
        JSONArray caps = new JSONArray();
        if (PluginSettings.isEnabled(context, "tool_memory_search")) {
            caps.put("search_memory");
        }
        if (PluginSettings.isEnabled(context, "tool_notebook")) {
            caps.put("write_notebook");
        }
        if (PluginSettings.isEnabled(context, "tool_profile_cards")) {
            caps.put("update_profile");
            caps.put("edit_user_intro");
        }
        if (PluginSettings.isEnabled(context, "tool_setting_edit")) {
            caps.put("edit_setting");
        }
        if (MediaTool.available(context) && MediaLibrary.enabled(context)) {
            // view_media is still checked against the device's share toggle when it runs.
            caps.put("list_media");
            caps.put("view_media");
        }
        // Weather is offered only once a city is saved, because weather() would otherwise answer
        // with an error.
        if (PluginSettings.isEnabled(context, "tool_weather") && WeatherStore.city(context) != null) {
            caps.put("get_today_weather");
        }
        if (PluginSettings.isEnabled(context, "tool_image")) {
            caps.put("generate_image");
        }
        if (PluginSettings.isEnabled(context, "tool_emotion")) {
            caps.put("manage_emotion");
        }
        return caps;
    }

    /** Execute one server-pushed invocation and post the result. Never throws; failures
     *  become an error tool result. */
    static void run(Context context, JSONObject invocation) {
        // The application context is captured so the queued task does not hold the caller's
        // context.
        Context app = context.getApplicationContext();
        WORK.execute(() -> {
            String invocationId = invocation.optString("id");
            String tool = invocation.optString("name");
            String characterId = invocation.optString("character_id");
            // expires_at is compared with the local millisecond clock, and a missing value
            // defaults to Long.MAX_VALUE, so it never expires. For example, expires_at 1000 with
            // the clock at 2000 is dropped and gets no tool result at all.
            if (invocationId.isEmpty() || invocation.optLong("expires_at", Long.MAX_VALUE)
                    < System.currentTimeMillis()) {
                return; // no id or already expired: nothing to answer
            }
            String output;
            JSONArray parts = null; // media outputs carry pixels as multimodal parts
            try {
                // A signed-out phone or an unknown character still answers, with an error result.
                if (!AuthSession.isSignedIn(app)
                        || find(app, characterId) == null) {
                    output = error("\u8fd9\u53f0\u624b\u673a\u4e0a\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272");
                } else {
                    NetworkMonitor.step(characterId, "\u7fa4\u300c"
                            + invocation.optString("group_name")
                            + "\u300d\u91cc\u8c03\u7528\u5de5\u5177 " + tool);
                    // The switch is read again here, so turning it off after capabilities were
                    // sent still blocks the tool.
                    if ("view_media".equals(tool)) {
                        if (!MediaLibrary.enabled(app)) {
                            output = error("\u8fd9\u4e2a\u5de5\u5177\u5df2\u88ab\u7528\u6237\u5173\u95ed");
                        } else {
                            MediaTool.Result result = MediaTool.run(app, characterId,
                                    arguments(invocation));
                            output = result.output;
                            // Only this branch sets parts; every other tool answers with text
                            // only.
                            parts = limitParts(result.parts);
                        }
                    } else if ("get_today_weather".equals(tool)) {
                        output = weather(app);
                    } else if ("manage_emotion".equals(tool)) {
                        // The device runs the edit against its own emotion library.
                        output = PluginSettings.isEnabled(app, "tool_emotion")
                                ? EmotionLibrary.applyModelOps(app, characterId,
                                new JSONArray().put(arguments(invocation))).output
                                : error("\u60c5\u7eea\u63a7\u5236\u5df2\u5173\u95ed");
                    } else if ("generate_image".equals(tool)) {
                        // Returns after submitting the task, without waiting for the image itself.
                        output = submitImage(app, invocation, characterId);
                    } else {
                        // Any other tool name goes to ChatApi with the raw arguments string, or
                        // "{}" when it is absent.
                        output = ChatApi.runGroupDeviceTool(app, characterId, tool,
                                invocation.optString("arguments", "{}"));
                    }
                }
            } catch (Exception error) {
                // Any exception becomes an error result, using its message when it has one.
                output = error(error.getMessage() == null ? "\u5de5\u5177\u6267\u884c\u5931\u8d25"
                        : error.getMessage());
            }
            // The output counts as an error when its text contains "error" in quotes, which is a
            // string check, not a JSON parse.
            NetworkMonitor.toolOutput(characterId, tool,
                    invocation.optString("arguments", "{}"), output, output.contains("\"error\""));
            // Always answer, even with an error. Parts (media pixels) attach only when there
            // are any that fit the limit; the text output alone still answers.
            JSONObject result = GroupRoomApi.obj("id", invocationId, "output", output);
            // Parts are attached only when limitParts kept at least one; an empty array is left
            // out.
            if (parts != null && parts.length() > 0) {
                try {
                    result.put("parts", parts);
                } catch (Exception ignore) {
                    // no parts; the text output we have still answers the turn
                }
            }
            // Sent synchronously on the worker thread; a failed send is only logged and never
            // retried.
            GroupRoomApi.Result sent = GroupRoomApi.callSync(app, "tool_result", result);
            if (!sent.ok) {
                NetworkMonitor.error(characterId, "\u7fa4\u804a\u5de5\u5177\u7ed3\u679c\u6ca1\u6709\u4ea4\u56de",
                        GroupRoomApi.describe(sent));
            }
        });
    }

    /**
     * Missing or malformed arguments yield an empty object instead of throwing.
     */
    private static JSONObject arguments(JSONObject invocation) {
        try {
            return new JSONObject(invocation.optString("arguments", "{}"));
        } catch (Exception ignore) {
            return new JSONObject();
        }
    }

    /**
     * Builds the JSON object {"accepted":false,"error":message}; the fallback literal keeps the
     * result valid JSON if put throws.
     */
    private static String error(String message) {
        try {
            return new JSONObject().put("accepted", false)
                    .put("error", message).toString();
        } catch (Exception ignore) {
            return "{\"accepted\":false}";
        }
    }

    /**
     * Linear scan over every stored character, returning the first whose id equals characterId, or
     * null.
     */
    private static CharacterStore.CharacterSummary find(Context context, String characterId) {
        for (CharacterStore.CharacterSummary item : CharacterStore.getAll(context)) {
            if (item.id.equals(characterId)) {
                return item;
            }
        }
        return null;
    }


    /** Keep only text and data-URL image parts, and only as many as fit the shared budget. */
    private static JSONArray limitParts(JSONArray parts) {
        JSONArray out = new JSONArray();
        int chars = 0;
        // The null check in the loop condition makes a null input return an empty array.
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part == null) {
                continue;
            }
            if ("text".equals(part.optString("type"))) {
                String text = part.optString("text");
                // The budget is greedy: a part that would overflow it is skipped, but later,
                // smaller parts can still fit. For example, with 300,000 of 307,200 characters
                // used, a 10,000-character image is dropped while a later 5,000-character text is
                // kept.
                if (!text.isEmpty() && chars + text.length() <= PARTS_MAX_CHARS) {
                    chars += text.length();
                    out.put(GroupRoomApi.obj("type", "text", "text", text));
                }
            } else if ("image_url".equals(part.optString("type"))) {
                JSONObject image = part.optJSONObject("image_url");
                String url = image == null ? "" : image.optString("url");
                // Only inline data:image/ URLs pass. The output part uses type image and holds the
                // URL as a plain string, not a nested object.
                if (url.startsWith("data:image/") && chars + url.length() <= PARTS_MAX_CHARS) {
                    chars += url.length();
                    out.put(GroupRoomApi.obj("type", "image", "image_url", url));
                }
            }
        }
        return out;
    }

    /** Today's weather for the owner's chosen city, fetched from this device. */
    private static String weather(Context context) throws Exception {
        if (!PluginSettings.isEnabled(context, "tool_weather")) {
            return error("\u5929\u6c14\u5df2\u5173\u95ed");
        }
        WeatherStore.City city = WeatherStore.city(context);
        if (city == null) {
            return error("\u4e3b\u4eba\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u57ce\u5e02");
        }
        // The latch turns the asynchronous callback into a blocking wait on this worker thread.
        // The one-element arrays carry the outcome out, and countDown before await returns makes
        // their writes visible here.
        CountDownLatch latch = new CountDownLatch(1);
        JSONObject[] response = new JSONObject[1];
        String[] failure = new String[1];
        WeatherApi.current(AuthSession.getSessionToken(context), city.latitude,
                city.longitude, new AuthApi.Callback() {
            @Override public void onSuccess(JSONObject result) {
                response[0] = result;
                latch.countDown();
            }

            @Override public void onFailure(String message) {
                failure[0] = message;
                latch.countDown();
            }
        });
        // After 15 s with no callback, an error is returned; a callback that arrives later only
        // writes to these local arrays.
        if (!latch.await(15, TimeUnit.SECONDS)) {
            return error("\u5929\u6c14\u67e5\u8be2\u8d85\u65f6");
        }
        // A null response means onFailure ran, so its message is used when present.
        if (response[0] == null) {
            return error(failure[0] == null ? "\u5929\u6c14\u67e5\u8be2\u5931\u8d25" : failure[0]);
        }
        JSONObject data = response[0].optJSONObject("data");
        // Uses the response's data object when there is one, otherwise the whole response.
        return new JSONObject().put("accepted", true).put("city", city.name)
                .put("weather", data == null ? response[0] : data).toString();
    }

    /** Submit an image task for the character and return the model-facing result at once;
     *  the task is registered with this group's delivery details. */
    private static String submitImage(Context context, JSONObject invocation,
                                      String characterId) throws Exception {
        if (!PluginSettings.isEnabled(context, "tool_image")) {
            return error("画图已关闭");
        }
        // The invocation must carry a ticket, which is later stored on the task as group_ticket.
        String ticket = invocation.optString("ticket");
        if (ticket.isEmpty()) {
            return error("这次不能画图");
        }
        // Besides the token, action, character and raw arguments, the request carries the count
        // from AppStorage.countCharacterReferences under references.
        JSONObject request = AuthApi.payload("session_token",
                AuthSession.getSessionToken(context), "action", "submit",
                "character_id", characterId,
                "arguments", invocation.optString("arguments", "{}"))
                .put("references",
                        AppStorage.countCharacterReferences(context, characterId));
        AuthApi.Result response =
                AuthApi.postForResult(ImageTasks.ENDPOINT, request, 30000);
        // A null result, a failed call or a missing body all give an error, preferring the
        // service's own message when it is non-empty.
        if (response == null || !response.success || response.response == null) {
            String message = response == null || response.message == null
                    || response.message.isEmpty() ? "画图服务暂时不可用" : response.message;
            return error(message);
        }
        org.json.JSONObject data = response.response.optJSONObject("data");
        JSONObject result = data == null ? null : data.optJSONObject("result");
        JSONObject task = data == null ? null : data.optJSONObject("task");
        // The task is registered with gid, gc_id and ticket before the result check, so it is kept
        // even when no result comes back.
        if (task != null) {
            task.put("group_gid", invocation.optLong("gid"))
                    .put("group_gc", invocation.optLong("gc_id"))
                    .put("group_ticket", ticket);
            ImageTasks.register(context, characterId, new JSONArray().put(task));
        }
        if (result == null) {
            // Do not invent success: report the missing result as an error.
            return error("画图服务没有返回结果");
        }
        // The service's result object is returned unchanged as the tool output.
        return result.toString();
    }

    /** Posts a finished, phone-local image to the group as the character's media message.
     *  Returns null on success, "gone" when the ticket can no longer be used, otherwise an
     *  error description. Runs on a worker thread. */

    static String postImage(Context context, long gid, long characterGroupId,
                          String ticket, File source, String description) {
        // The temporary JPEG is named by the current millis inside the room's media directory and
        // removed in finally.
        Context app = context.getApplicationContext();
        File path = new File(GroupRoomMedia.dir(app, gid),
                "draw_" + System.currentTimeMillis() + ".jpg");
        try {
            // Decodes through GroupRoomViews.decode with 1280, then re-encodes as JPEG at quality
            // 88, so any source format is sent as image/jpeg.
            Bitmap bitmap = GroupRoomViews.decode(app, Uri.fromFile(source), 1280);
            if (bitmap == null) {
                return "\u56fe\u7247\u8bfb\u53d6\u5931\u8d25";
            }
            try (OutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
            }
            GroupRoomApi.Result media = GroupRoomMedia.upload(app, gid, path,
                    "image/jpeg", "drawing.jpg", 0L);
            // An ok upload without data is also a failure, since its media_id is needed below.
            if (!media.ok || media.data == null) {
                return GroupRoomApi.describe(media);
            }
            // Deliver the image and its description as one character-authored event.
            GroupRoomApi.Result posted = GroupRoomApi.callSync(app, "char_media",
                    GroupRoomApi.obj("gid", gid, "gc_id", characterGroupId,
                            "media_id", media.data.optString("media_id"),
                            "ticket", ticket,
                            "description", description == null ? "" : description));
            if (posted.ok) {
                return null;
            }
            // Expired media, lost permission or lost membership map to "gone", telling the caller
            // the ticket is unusable; any other failure returns its description.
            return posted.is("media_expired") || posted.is("no_permission")
                    || posted.is("not_member") ? "gone" : GroupRoomApi.describe(posted);
        } catch (Exception error) {
            return error.getMessage() == null ? "\u56fe\u7247\u53d1\u9001\u5931\u8d25" : error.getMessage();
        } finally {
            // If the delete fails, the file is queued for removal when the JVM exits instead.
            if (path.exists() && !path.delete()) {
                path.deleteOnExit();
            }
        }
    }
}
