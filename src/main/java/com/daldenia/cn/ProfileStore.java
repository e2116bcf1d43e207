/*
 * Keeps the current user's profile values (display name, status, user setting, avatar URI,
 * album-access flag and arbitrary string blobs) in one preferences file, with each key suffixed by
 * the sanitized signed-in username. Readers check the scoped key first and fall back to an older
 * source, copying non-empty fallback values into the scoped key. Writers update preferences first
 * and then, for some values, the application config through AppStorage. Config failures are
 * swallowed, so they never undo the preference write.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Small local store for the current user's editable profile values.
 *
 * <p>Values are kept in preferences scoped to the signed-in username; the name,
 * user setting and album flag are also copied to the durable application
 * configuration.</p>
 */
public final class ProfileStore {
    private static final String PREFERENCES_NAME = "local_profile";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_USER_SETTING = "user_setting";
    private static final String KEY_AVATAR_URI = "avatar_uri";
    private static final String KEY_ALBUM_ACCESS_ENABLED = "album_access_enabled";

    private ProfileStore() {
    }

    /**
     * A stored name that is blank or only whitespace counts as unset, so the caller's fallback is
     * returned.
     */
    public static String getDisplayName(Context context, String fallbackName) {
        String value = readString(context, KEY_NAME).trim();
        return value.isEmpty() ? fallbackName : value;
    }

    public static String getStatus(Context context) {
        return readString(context, KEY_STATUS).trim();
    }

    /**
     * When the scoped setting key is missing, the scoped status value is used instead and, if
     * non-empty, copied to the setting key. An empty status leaves the setting key absent, so this
     * fallback runs again on the next call.
     */
    public static String getUserSetting(Context context) {
        SharedPreferences preferences = preferences(context);
        String settingKey = scopedKey(context, KEY_USER_SETTING);
        if (preferences.contains(settingKey)) {
            return preferences.getString(settingKey, "").trim();
        }
        String legacyKey = scopedKey(context, KEY_STATUS);
        String legacy = preferences.getString(legacyKey, "").trim();
        if (!legacy.isEmpty()) {
            preferences.edit().putString(settingKey, legacy).apply();
        }
        return legacy;
    }

    public static String getAvatarUri(Context context) {
        return readString(context, KEY_AVATAR_URI);
    }

    public static boolean isAlbumAccessEnabled(Context context) {
        return preferences(context).getBoolean(
                scopedKey(context, KEY_ALBUM_ACCESS_ENABLED), false);
    }

    /**
     * Copies only keys that are present in the config into scoped preferences; absent keys keep
     * their current values. An exception anywhere before apply discards all staged edits,
     * including those for keys read earlier.
     */
    public static void refreshFromDurableStorage(Context context) {
        try {
            org.json.JSONObject root = AppStorage.readApplicationConfig(context);
            android.content.SharedPreferences.Editor editor = preferences(context).edit();
            if (root.has(KEY_NAME)) {
                editor.putString(scopedKey(context, KEY_NAME), root.optString(KEY_NAME, "").trim());
            }
            if (root.has(KEY_USER_SETTING)) {
                editor.putString(
                        scopedKey(context, KEY_USER_SETTING),
                        root.optString(KEY_USER_SETTING, "").trim());
            }
            if (root.has(KEY_ALBUM_ACCESS_ENABLED)) {
                editor.putBoolean(
                        scopedKey(context, KEY_ALBUM_ACCESS_ENABLED),
                        root.optBoolean(KEY_ALBUM_ACCESS_ENABLED, false));
            }
            // The avatar comes from AppStorage's own accessor rather than from the config object,
            // and a null result leaves the stored URI unchanged.
            Uri avatar = AppStorage.getStoredProfileAvatarUri(context);
            if (avatar != null) {
                editor.putString(scopedKey(context, KEY_AVATAR_URI), avatar.toString());
            }
            editor.apply();
        } catch (Exception ignored) {
            // The preferences keep their previous values.
        }
    }

    /**
     * name and userSetting must be non-null, since both are trimmed. Passing null for the album
     * flag leaves it untouched in the config, and sync is triggered after both writes.
     */
    public static void saveProfile(Context context, String name, String userSetting) {
        preferences(context)
                .edit()
                .putString(scopedKey(context, KEY_NAME), name.trim())
                .putString(scopedKey(context, KEY_USER_SETTING), userSetting.trim())
                .apply();
        saveDurableValues(context, name.trim(), userSetting.trim(), null);
        DataSync.onProfileChanged(context);
    }

    /**
     * Only preferences hold the avatar; it is not written to the config here.
     */
    public static void saveAvatarUri(Context context, String avatarUri) {
        preferences(context)
                .edit()
                .putString(scopedKey(context, KEY_AVATAR_URI), avatarUri)
                .apply();
        GroupRoomSync.syncMyAvatar(context, true);
    }

    public static void setAlbumAccessEnabled(Context context, boolean enabled) {
        preferences(context)
                .edit()
                .putBoolean(scopedKey(context, KEY_ALBUM_ACCESS_ENABLED), enabled)
                .apply();
        saveDurableValues(context, null, null, enabled);
    }

    /** Reads a scoped value, falling back to the durable application configuration. */
    public static String getBlob(Context context, String key) {
        // The config stores blobs under the bare key, shared by every username, while preferences
        // use the scoped key. A failed config read returns an empty string.
        SharedPreferences preferences = preferences(context);
        String scopedKey = scopedKey(context, key);
        if (preferences.contains(scopedKey)) {
            return preferences.getString(scopedKey, "");
        }
        try {
            String stored = AppStorage.readApplicationConfig(context).optString(key, "");
            if (!stored.isEmpty()) {
                preferences.edit().putString(scopedKey, stored).apply();
            }
            return stored;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Preferences are written first, so the value stays readable through getBlob even if the
     * config read or write fails. The config update reads, modifies and writes back the whole
     * object.
     */
    public static void putBlob(Context context, String key, String value) {
        SharedPreferences preferences = preferences(context);
        preferences.edit().putString(scopedKey(context, key), value).apply();
        try {
            org.json.JSONObject root = AppStorage.readApplicationConfig(context);
            root.put("schema_version", 1);
            root.put(key, value);
            AppStorage.writeApplicationConfig(context, root);
        } catch (Exception ignored) {
            // The value stays available from preferences.
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null arguments are left out, so each caller updates only its own values; for example,
     * setAlbumAccessEnabled passes only the flag, and the stored name is kept.
     */
    private static void saveDurableValues(
            Context context, String name, String userSetting, Boolean albumEnabled) {
        try {
            org.json.JSONObject root = AppStorage.readApplicationConfig(context);
            root.put("schema_version", 1);
            if (name != null) root.put(KEY_NAME, name);
            if (userSetting != null) root.put(KEY_USER_SETTING, userSetting);
            if (albumEnabled != null) root.put(KEY_ALBUM_ACCESS_ENABLED, albumEnabled.booleanValue());
            AppStorage.writeApplicationConfig(context, root);
        } catch (Exception ignored) {
            // SharedPreferences already holds the value.
        }
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores, and an
     * empty username becomes "local"; for example, username "a b@c" gives "display_name.a_b_c".
     * Two usernames that sanitize to the same string share keys.
     */
    private static String scopedKey(Context context, String key) {
        String username = AuthSession.getUsername(context)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        if (username.isEmpty()) username = "local";
        return key + "." + username;
    }

    /**
     * Falls back to the unscoped key. Only non-empty legacy values are copied, so an empty legacy
     * value is read again on each call until something is saved.
     */
    private static String readString(Context context, String key) {
        SharedPreferences preferences = preferences(context);
        String scopedKey = scopedKey(context, key);
        if (preferences.contains(scopedKey)) {
            return preferences.getString(scopedKey, "");
        }

        // One-time migration from the unscoped key.
        String legacy = preferences.getString(key, "");
        if (!legacy.isEmpty()) {
            preferences.edit().putString(scopedKey, legacy).apply();
        }
        return legacy;
    }
}
