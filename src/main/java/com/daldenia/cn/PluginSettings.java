/*
 * Stores per-user on/off switches for chat tools and plugins in shared preferences, filtered by
 * remote feature flags. isEnabled checks in order: the admin switch from adminAllows, which forces
 * a key off; a lock from FeatureFlags, which forces it on; then the stored choice, falling back to
 * a per-key default. setEnabled writes a choice and notifies sync and scheduling code.
 * applyDefaults performs a one-time step that may turn the emotion tool on.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class PluginSettings {

    public static final String TOOL_STICKER = "tool_sticker";
    public static final String TOOL_WEATHER = "tool_weather";
    public static final String TOOL_MEMORY_SEARCH = "tool_memory_search";
    public static final String TOOL_NOTEBOOK = "tool_notebook";
    public static final String TOOL_WAKEUP = "tool_wakeup";
    public static final String TOOL_SETTING_EDIT = "tool_setting_edit";
    public static final String TOOL_SILENCE = "tool_silence";
    public static final String TOOL_EMOTION = "tool_emotion";
    public static final String TOOL_IMAGE = "tool_image";
    public static final String TOOL_VOICE = "tool_voice";
    public static final String TOOL_MEDIA = "tool_media_library";
    public static final String TOOL_GROUP = "tool_group_chat";
    public static final String TOOL_PROFILE = "tool_profile_cards";
    public static final String TOOL_MOMENTS = "tool_moments";
    public static final String PLUGIN_LOREBOOK = "lorebook";
    public static final String PLUGIN_INTENT = "intent";
    public static final String TOOL_RED_PACKET = "tool_red_packet";
    public static final String TOOL_GIFT = "tool_gift";
    private static final String PREFERENCES_NAME = "plugin_settings";
    private static final String KEY_EMOTION_DEFAULT_APPLIED = "tool_emotion_default_on_202610";

    /**
     * Every public key constant above, 18 in all.
     */
    static final String[] ALL = {
        TOOL_STICKER, TOOL_WEATHER, TOOL_MEMORY_SEARCH, TOOL_NOTEBOOK, TOOL_WAKEUP, TOOL_SETTING_EDIT, TOOL_SILENCE,
        TOOL_EMOTION, TOOL_IMAGE, TOOL_VOICE, TOOL_MEDIA, TOOL_GROUP, TOOL_PROFILE, TOOL_MOMENTS,
        PLUGIN_LOREBOOK, PLUGIN_INTENT, TOOL_RED_PACKET, TOOL_GIFT
    };

    private PluginSettings() {}

    public static boolean isEnabled(Context context, String key) {
        if (!adminAllows(context, key)) return false;
        if (isLocked(context, key)) return true;
        // Lorebook, intent, red packet and gift default to on; every other key follows
        // FirstRunDefaults.pluginDefault.
        final boolean defaultEnabled = PLUGIN_LOREBOOK.equals(key)
            || PLUGIN_INTENT.equals(key)
            || TOOL_RED_PACKET.equals(key)
            || TOOL_GIFT.equals(key)
            || FirstRunDefaults.pluginDefault(context);
        // An explicit stored value, true or false, wins over the default.
        return preferences(context).getBoolean(key, defaultEnabled);
    }

    public static boolean isLocked(Context context, String key) {
        return FeatureFlags.toolLocked(context, key);
    }

    public static boolean adminAllows(Context context, String key) {
        final JSONObject tool = FeatureFlags.catalogEntry(context, key);
        if (tool != null) {
            // A catalog entry decides on its own; a missing "on" field counts as allowed.
            return tool.optBoolean("on", true);
        }
        if (PLUGIN_INTENT.equals(key)) {
            // 没拿到开关目录时默认关闭。
            return false;
        }
        // Without a catalog entry each tool maps to a FeatureFlags group and name; keys not
        // listed, such as the lorebook, are allowed.
        return switch (key) {
            case TOOL_STICKER -> FeatureFlags.toolAllowed(context, "inline", "stickers");
            case TOOL_WEATHER -> FeatureFlags.toolAllowed(context, "tools", "get_today_weather");
            case TOOL_MEMORY_SEARCH -> FeatureFlags.toolAllowed(context, "tools", "search_memory");
            case TOOL_NOTEBOOK -> FeatureFlags.toolAllowed(context, "inline", "notebook");
            case TOOL_WAKEUP -> FeatureFlags.toolAllowed(context, "inline", "wakeup");
            case TOOL_SETTING_EDIT -> FeatureFlags.toolAllowed(context, "tools", "edit_setting");
            case TOOL_SILENCE -> FeatureFlags.toolAllowed(context, "inline", "silence");
            case TOOL_EMOTION -> FeatureFlags.toolAllowed(context, "inline", "emotion");
            case TOOL_IMAGE -> FeatureFlags.toolAllowed(context, "tools", "generate_image");
            case TOOL_MEDIA -> FeatureFlags.toolAllowed(context, "tools", "view_media");
            case TOOL_GROUP -> FeatureFlags.toolAllowed(context, "tools", "read_group");
            case TOOL_VOICE -> FeatureFlags.toolAllowed(context, "inline", "voice");
            case TOOL_PROFILE -> FeatureFlags.toolAllowed(context, "tools", "update_profile");
            case TOOL_MOMENTS -> FeatureFlags.toolAllowed(context, "tools", "moments");
            case TOOL_RED_PACKET -> FeatureFlags.toolAllowed(context, "tools", "send_red_packet");
            case TOOL_GIFT -> FeatureFlags.toolAllowed(context, "tools", "send_gift");
            default -> true;
        };
    }

    public static void applyDefaults(Context context) {
        final SharedPreferences preferences = preferences(context);
        // Runs at most once per set of these preferences: the marker is written whether or not the
        // legacy branch applies.
        if (preferences.getBoolean(KEY_EMOTION_DEFAULT_APPLIED, false)) return;
        final SharedPreferences.Editor editor = preferences.edit()
            .putBoolean(KEY_EMOTION_DEFAULT_APPLIED, true);
        if (FirstRunDefaults.legacy(context)) {
            // Only legacy users get the emotion tool stored as on; others keep the default from
            // isEnabled.
            editor.putBoolean(TOOL_EMOTION, true);
        }
        editor.apply();
    }

    public static void setEnabled(Context context, String key, boolean enabled) {
        // A locked key cannot be switched off, though switching it on is still written. The admin
        // switch is not checked here, so isEnabled may still report false.
        if (!enabled && isLocked(context, key)) return;
        preferences(context).edit().putBoolean(key, enabled).apply();
        DataSync.onSettingsChanged(context);
        // Turning the wakeup tool off also calls ProactiveScheduler.cancelAll.
        if (TOOL_WAKEUP.equals(key) && !enabled) {
            ProactiveScheduler.cancelAll(context);
        }
        // Runs on every change, including writes that leave the stored value unchanged.
        GroupCharacterInvite.syncAllLater(context);
    }

    private static SharedPreferences preferences(Context context) {
        // Goes through the application context, so any Context can be passed.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
