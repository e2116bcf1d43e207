/*
 * Tracks which chat background is selected, keeps the single custom background image file and
 * lists the built-in presets. selected and select persist one key in the "app_theme" preferences.
 * findDefault and labelRes map that key to a preset or to the custom image, and saveCustomBytes
 * replaces the image file through a temporary file. LAST_SHOWN keeps the last background key per
 * chat-screen key, in memory only.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChatBackgrounds {
    static final String GLOBAL = "global";
    static final String CUSTOM = "custom";
    static final String THEME = "default:theme";
    static final String SKY = "default:sky";

    private static final String PREFERENCES = "app_theme";
    private static final String KEY_SELECTED = "chat_background";

    /**
     * The first entry is the fallback for unknown keys; THEME has drawable 0 and is drawn as a
     * pattern instead of a resource.
     */
    static final List<Default> DEFAULTS = Arrays.asList(
            new Default(THEME, 0, R.string.chat_background_default_theme),
            new Default(SKY, R.drawable.chat_sky_background, R.string.chat_background_default_sky));

    // Last background shown per chat-screen key; static, so it survives activity recreation.
    private static final Map<String, String> LAST_SHOWN = new ConcurrentHashMap<>();

    private ChatBackgrounds() {
    }

    static String selected(Context context) {
        // Returns the empty string when nothing has been selected.
        return preferences(context).getString(KEY_SELECTED, "");
    }

    static void select(Context context, String key) {
        // A null key is stored as empty, which findDefault then treats like any other unknown key.
        preferences(context).edit().putString(KEY_SELECTED, key == null ? "" : key).apply();
    }

    static File customFile(Context context) {
        // Uses the application context so the path is the same from any activity.
        return new File(new File(context.getApplicationContext().getFilesDir(), "theme"),
                "chat_background.jpg");
    }

    @Nullable
    static Uri customUri(Context context) {
        File file = customFile(context);
        return file.isFile() ? Uri.fromFile(file) : null;
    }

    static void saveCustom(Context context, Bitmap bitmap) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 92; compress returning false is turned into an IOException so callers
        // see a single failure path.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
            throw new IOException("无法保存背景图");
        }
        saveCustomBytes(context, output.toByteArray());
    }

    // Writes to a temp file first and only replaces the custom background after the
    // bytes are fully on disk.
    static void saveCustomBytes(Context context, byte[] jpeg) throws IOException {
        File target = customFile(context);
        File directory = target.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("无法创建主题目录");
        }
        // Fixed temp name in the same directory, so the rename stays on one file system. If the
        // rename fails, the temp file is deleted, or scheduled for deletion on exit, and an
        // IOException is thrown.
        File temporary = new File(directory, ".chat_background.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(jpeg);
            // sync forces the bytes to storage before the rename makes them visible as the
            // background.
            output.getFD().sync();
        }
        if (!temporary.renameTo(target)) {
            if (!temporary.delete()) temporary.deleteOnExit();
            throw new IOException("无法保存背景图");
        }
    }

    static int labelRes(Context context) {
        Default preset = findDefault(selected(context));
        // Every key other than CUSTOM resolves to a preset, so only CUSTOM yields the custom
        // label.
        return preset == null ? R.string.chat_background_custom : preset.name;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * CUSTOM returns null and a preset key returns its entry. Any other key, including GLOBAL, an
     * unset selection or null, returns the first preset.
     */
    static Default findDefault(String key) {
        if (CUSTOM.equals(key)) return null;
        for (Default item : DEFAULTS) {
            if (item.key.equals(key)) return item;
        }
        return DEFAULTS.get(0);
    }

    static void remember(String screenKey, String backgroundKey) {
        // Null keys are skipped because ConcurrentHashMap rejects null keys and values.
        if (screenKey != null && backgroundKey != null) {
            LAST_SHOWN.put(screenKey, backgroundKey);
        }
    }

    // null when nothing has been remembered for this screen key.
    @Nullable
    static String lastShown(String screenKey) {
        return screenKey == null ? null : LAST_SHOWN.get(screenKey);
    }

    static final class Default {
        final String key;
        /**
         * Drawable resource id, or 0 for the themed pattern; name is the string resource for the
         * label.
         */
        final int drawable;
        final int name;

        Default(String key, int drawable, int name) {
            this.key = key;
            this.drawable = drawable;
            this.name = name;
        }

        boolean isThemed() {
            return drawable == 0;
        }

        /**
         * density is passed only to the pattern drawable; resource drawables ignore it.
         */
        Drawable create(Context context, float density) {
            if (isThemed()) return new ChatPatternDrawable(context, density);
            return ContextCompat.getDrawable(context, drawable);
        }
    }
}
