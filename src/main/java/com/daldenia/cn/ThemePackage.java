/*
 * Packages the current look of the app (mode, palette, per-region colors, chat and app
 * backgrounds, bubble style) into a ZIP holding a JSON entry and up to two optional image entries,
 * and restores it. export reads these settings and streams the archive. read checks an archive and
 * returns its parts as an Imported. save applies that Imported to the settings. The only intended
 * path is read, then save with its result, since save trusts that the marker and format were
 * already checked.
 */
package com.daldenia.cn;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** Portable theme container: themes stay plain JSON while optional chat/App backgrounds ride in a tiny ZIP. */
final class ThemePackage {
    /**
     * Written into theme.json on export; read rejects any file whose format is not exactly this
     * value.
     */
    static final int FORMAT = 1;
    private static final String ENTRY_THEME = "theme.json";
    private static final String ENTRY_BACKGROUND = "background.jpg";
    private static final String ENTRY_APP_BACKGROUND = "app_background.jpg";
    private static final int MAX_ENTRIES = 16;
    /**
     * 64 KiB (65536 bytes) for the JSON; each image may be up to 16 MiB.
     */
    private static final int MAX_THEME_BYTES = 64 * 1024;
    private static final int MAX_BACKGROUND_BYTES = 16 * 1024 * 1024;

    /**
     * Holds what read accepted; either image array is null when its entry was absent or did not
     * decode as an image.
     */
    static final class Imported {
        final JSONObject theme;
        final byte[] background;
        final byte[] appBackground;

        Imported(JSONObject theme, byte[] background, byte[] appBackground) {
            this.theme = theme;
            this.background = background;
            this.appBackground = appBackground;
        }
    }

    /**
     * Extends IOException so callers handling I/O failures also catch rejected or oversized files.
     */
    static final class InvalidThemeException extends IOException {
        InvalidThemeException(String message) {
            super(message);
        }
    }

    private ThemePackage() {}

    /**
     * The pattern gives year, month, day, hour and minute in the default time zone; Locale.US
     * keeps the digits ASCII.
     */
    static String suggestedFileName() {
        return "daldenia-theme-"
                + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date())
                + ".zip";
    }

    static void export(Context context, OutputStream output) throws IOException {
        File customBackground = ChatBackgrounds.customFile(context);
        String visibleKey = ChatBackgrounds.selected(context);
        // The custom image is packed only when it is the visible choice and its file still exists.
        boolean includeBackground = "custom".equals(visibleKey)
                && customBackground.isFile();
        // A built-in background is exported only by its key.
        ChatBackgrounds.Default builtIn = ChatBackgrounds.findDefault(visibleKey);
        File customAppBackground = AppBackground.imageFile(context);
        boolean includeAppBackground = customAppBackground.isFile();

        String theme;
        try {
            // When no image is packed and findDefault returns null, the key of the first DEFAULTS
            // entry is written, so the file always names some background.
            String backgroundKey = includeBackground
                    ? "custom"
                    : (builtIn == null ? ChatBackgrounds.DEFAULTS.get(0) : builtIn).key;
            JSONObject regions = new JSONObject();
            // A stored hue takes precedence over a custom color; a region with neither is left out
            // of the JSON and is cleared again on import.
            for (int i = 0; i < ThemeRegions.REGION_KEYS.length; i++) {
                int hue = ThemeSettings.getRegionHue(context, i);
                ThemeCustomColors.Value custom = ThemeSettings.getRegionCustom(context, i);
                // A hue is stored by key, a custom color by its formatted value.
                if (hue >= 0) regions.put(ThemeRegions.REGION_KEYS[i], ThemeRegions.HUE_KEYS[hue]);
                else if (custom != null) regions.put(ThemeRegions.REGION_KEYS[i], custom.format());
            }
            theme = new JSONObject()
                    .put("format", FORMAT)
                    .put("app", "daldenia")
                    .put("mode", ThemeSettings.modeKey(context))
                    .put("palette", ThemeSettings.paletteKey(context))
                    .put("regions", regions)
                    .put("background", backgroundKey)
                    .put("appBackground", AppBackground.toJson(context))
                    .put("chatBubbles", ChatBubbleStyle.toJson(context))
                    .toString(2);
        } catch (Exception e) {
            throw new IOException("无法生成主题文件", e);
        }

        // The ZipOutputStream is never closed, so the caller's stream stays open for the caller to
        // close.
        ZipOutputStream zip = new ZipOutputStream(output);
        // theme.json is written first, before any image entries.
        zip.putNextEntry(new ZipEntry(ENTRY_THEME));
        zip.write(theme.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        if (includeBackground) {
            zip.putNextEntry(new ZipEntry(ENTRY_BACKGROUND));
            try (InputStream input = new FileInputStream(customBackground)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) zip.write(buffer, 0, read);
            }
            zip.closeEntry();
        }
        if (includeAppBackground) {
            zip.putNextEntry(new ZipEntry(ENTRY_APP_BACKGROUND));
            try (InputStream input = new FileInputStream(customAppBackground)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) zip.write(buffer, 0, read);
            }
            zip.closeEntry();
        }
        // finish writes the ZIP central directory without closing output; flush then pushes any
        // buffered bytes through.
        zip.finish();
        zip.flush();
    }

    static Imported read(InputStream input) throws IOException {
        JSONObject theme = null;
        byte[] background = null;
        byte[] appBackground = null;
        int entries = 0;
        // The number of entries and the size of each entry are limited.
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input))) {
            // closeEntry runs after each entry, skipping its unread bytes before getNextEntry.
            // Unknown names are ignored but still count toward the limit.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; zip.closeEntry()) {
                // The seventeenth entry aborts the read.
                if (++entries > MAX_ENTRIES) {
                    throw new InvalidThemeException("主题文件内容异常");
                }
                String name = entry.getName();
                if (ENTRY_THEME.equals(name)) {
                    // Any failure here, including readLimited's size error, is rethrown with the
                    // corrupted-file message.
                    try {
                        theme = new JSONObject(new String(
                                readLimited(zip, MAX_THEME_BYTES), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new InvalidThemeException("主题文件已损坏");
                    }
                } else if (ENTRY_BACKGROUND.equals(name)) {
                    // An oversized image propagates readLimited's own exception. A repeated entry
                    // name overwrites the earlier bytes.
                    background = readLimited(zip, MAX_BACKGROUND_BYTES);
                } else if (ENTRY_APP_BACKGROUND.equals(name)) {
                    appBackground = readLimited(zip, MAX_BACKGROUND_BYTES);
                }
            }
        }
        // optInt yields 0 for a missing format and optString an empty string for a missing app, so
        // files lacking either are rejected.
        if (theme == null || !"daldenia".equals(theme.optString("app"))
                || theme.optInt("format") != FORMAT) {
            throw new InvalidThemeException("这不是忆伴的主题文件");
        }
        // Undecodable images are dropped rather than failing the import; save then falls back to
        // the built-in background key.
        if (background != null && !isImage(background)) background = null;
        if (appBackground != null && !isImage(appBackground)) appBackground = null;
        return new Imported(theme, background, appBackground);
    }

    static boolean save(Context context, Imported imported) throws IOException {
        JSONObject theme = imported.theme;
        int mode = ThemeSettings.modeFromKey(theme.optString("mode"));
        // This is read before ThemeSettings.save, so it is judged against the mode stored before
        // the import.
        boolean nightChanged = ThemeSettings.willChangeNight(context, mode);
        ThemeSettings.save(context, mode);
        ThemeSettings.savePalette(context, ThemeSettings.paletteFromKey(theme.optString("palette")));
        // Clearing first ensures regions missing from the file lose their old values.
        ThemeSettings.clearRegions(context);
        JSONObject regions = theme.optJSONObject("regions");
        if (regions != null) {
            for (Iterator<String> keys = regions.keys(); keys.hasNext();) {
                String key = keys.next();
                int index = ThemeRegions.regionIndex(key);
                // Keys that regionIndex does not recognize are skipped.
                if (index < 0) continue;
                String value = regions.optString(key);
                ThemeCustomColors.Value custom = ThemeCustomColors.Value.parse(value);
                int hue = ThemeRegions.hueIndex(value);
                // A value that parses as a custom color wins over a hue key; a value matching
                // neither leaves the region cleared.
                if (custom != null) ThemeSettings.setRegionCustom(context, index, custom);
                else if (hue >= 0) ThemeSettings.setRegionHue(context, index, hue);
            }
        }
        // Without image bytes, a built-in background is selected by its key.
        if (imported.background != null) {
            ChatBackgrounds.saveCustomBytes(context, imported.background);
            ChatBackgrounds.select(context, "custom");
        } else {
            ChatBackgrounds.Default builtIn = ChatBackgrounds.findDefault(theme.optString("background"));
            ChatBackgrounds.select(context, (builtIn == null ? ChatBackgrounds.DEFAULTS.get(0) : builtIn).key);
        }
        if (imported.appBackground != null) AppBackground.saveBytes(context, imported.appBackground);
        // The flag tells fromJson whether new image bytes were just saved.
        AppBackground.fromJson(context, theme.optJSONObject("appBackground"), imported.appBackground != null);
        ChatBubbleStyle.fromJson(context, theme.optJSONObject("chatBubbles"));
        return nightChanged;
    }

    /**
     * The check runs before each write, so exactly maxBytes is accepted: with 65536 the JSON may
     * be 65536 bytes, but one more byte throws.
     */
    private static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) > 0) {
            if (output.size() + read > maxBytes) throw new InvalidThemeException("主题文件里的图片太大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static boolean isImage(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is parsed, so no pixel memory is allocated. A positive width and
        // height mean a supported format was recognized.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
