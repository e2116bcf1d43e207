/*
 * Tracks, for each chat request id, which tools its reply is using, and turns that into a
 * typing-indicator label. An id's presence in the map means the request is in its tool phase:
 * tools enters or updates it, and replying leaves it. Each change posts one pass over the
 * registered listeners to the main thread, where UI callbacks can read label and inTools.
 */
package com.daldenia.cn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

final class ReplyPhase {
    /**
     * The lists are stored unmodifiable, so readers on other threads cannot change a shared list.
     */
    private static final Map<String, List<String>> TOOLS = new ConcurrentHashMap<>();
    private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void tools(String requestId, List<String> tools) {
        if (requestId == null) return;
        List<String> clean = new ArrayList<>();
        // Drops null, empty and repeated names while keeping first-seen order, e.g. [a, null, a,
        // b] becomes [a, b].
        if (tools != null) for (String tool : tools) if (tool != null && !tool.isEmpty() && !clean.contains(tool)) clean.add(tool);
        // Notifies even when the new list equals the old one.
        TOOLS.put(requestId, Collections.unmodifiableList(clean));
        notifyChanged();
    }
    /**
     * Notifies only when an entry was actually removed, so repeated calls for the same id stay
     * silent.
     */
    static void replying(String requestId) { if (requestId != null && TOOLS.remove(requestId) != null) notifyChanged(); }
    static String label(Context context, String requestId) {
        List<String> tools = requestId == null ? null : TOOLS.get(requestId);
        // With no entry, the plain typing text is shown; an empty list shows the generic tool
        // text; a single unknown tool shows its raw id. Otherwise the localized names are joined
        // with "、", e.g. [search_memory, foo] gives the search-memory name, "、", then "foo" inside
        // reply_phase_action.
        if (tools == null) return context.getString(R.string.chat_typing);
        if (tools.isEmpty()) return context.getString(R.string.chat_typing_tools);
        if (tools.size() == 1 && toolRes(tools.get(0)) == 0) return context.getString(R.string.reply_phase_action_unknown, tools.get(0));
        StringBuilder out = new StringBuilder();
        for (String tool : tools) {
            if (out.length() > 0) out.append("、");
            out.append(toolName(context, tool));
        }
        return context.getString(R.string.reply_phase_action, out);
    }
    static boolean inTools(String requestId) { return requestId != null && TOOLS.containsKey(requestId); }
    static void addListener(Runnable listener) { if (listener != null) LISTENERS.add(listener); }
    static void removeListener(Runnable listener) { if (listener != null) LISTENERS.remove(listener); }

    static String toolName(Context context, String tool) {
        int res = toolRes(tool);
        // A result of 0 means there is no resource, so an unknown tool is shown as its raw id.
        return res == 0 ? tool : context.getString(res);
    }

    /**
     * Maps known tool ids to label resources and returns 0 for null or any unknown id, which
     * callers treat as "no label".
     */
    static int toolRes(String tool) {
        if (tool == null) return 0;
        switch (tool) {
            case "search_memory": return R.string.reply_phase_tool_search_memory;
            case "recall_history": return R.string.reply_phase_tool_recall_history;
            case "view_media": return R.string.reply_phase_tool_view_media;
            case "list_media": return R.string.reply_phase_tool_list_media;
            case "send_sticker": return R.string.reply_phase_tool_send_sticker;
            case "get_today_weather": return R.string.reply_phase_tool_weather;
            case "write_notebook": return R.string.reply_phase_tool_write_notebook;
            case "update_profile": return R.string.reply_phase_tool_update_profile;
            case "edit_setting": return R.string.reply_phase_tool_edit_setting;
            case "edit_user_intro": return R.string.reply_phase_tool_edit_user_intro;
            case "read_group": return R.string.reply_phase_tool_read_group;
            case "post_to_group": return R.string.reply_phase_tool_post_to_group;
            case "read_wiki": return R.string.reply_phase_tool_read_wiki;
            case "edit_wiki": return R.string.reply_phase_tool_edit_wiki;
            case "moments_read": return R.string.reply_phase_tool_moments_read;
            case "moments_post": return R.string.reply_phase_tool_moments_post;
            case "moments_comment": return R.string.reply_phase_tool_moments_comment;
            case "moments_like": return R.string.reply_phase_tool_moments_like;
            case "generate_image": return R.string.reply_phase_tool_generate_image;
            default: return 0;
        }
    }

    private static void notifyChanged() {
        // Skips posting when no one listens; a listener added later is not told about earlier
        // changes.
        if (LISTENERS.isEmpty()) return;
        // Listeners run on the main looper, and because the set is copy-on-write, a listener may
        // add or remove listeners while this loop iterates.
        MAIN.post(() -> { for (Runnable listener : LISTENERS) listener.run(); });
    }

    private ReplyPhase() {}
}
