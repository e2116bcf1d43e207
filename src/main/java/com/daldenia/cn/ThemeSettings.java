/*
 * Persists the user's theme choices in one private SharedPreferences file and turns them into
 * theme state: a day/night mode, a colour palette and an optional override per region. Modes and
 * palettes are stored as short strings and handed to callers as array indices, and unknown or
 * out-of-range values fall back to system mode and the sage palette. apply feeds the mode into
 * AppCompatDelegate's default night mode. applyPalette (per activity) and
 * applyPaletteToApplication layer the palette overlay, then the custom colours, then the region
 * styles onto a theme. applyNow runs the application-level steps and then recreates the open
 * activities so they pick up the change.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

// Stored theme choices: day/night mode, colour palette and per-region colour overrides.
final class ThemeSettings {
    /**
     * The mode constants double as indices into STORED_VALUES and LABELS, so those arrays must
     * stay in this order; MODE_COUNT bounds clamp.
     */
    static final int MODE_SYSTEM = 0;
    static final int MODE_LIGHT = 1;
    static final int MODE_DARK = 2;
    static final int MODE_COUNT = 3;

    static final int PALETTE_SAGE = 0;
    static final int PALETTE_PINK = 1;
    static final int PALETTE_COUNT = 2;
    /**
     * Palette indices map by position onto PALETTE_VALUES and PALETTE_LABELS, and PALETTE_COUNT
     * bounds the range checks; only the string is persisted.
     */
    private static final String[] PALETTE_VALUES = {"sage", "pink"};
    private static final int[] PALETTE_LABELS = {
            R.string.theme_palette_sage, R.string.theme_palette_pink
    };
    // Preview colours for each palette
    static final int[][] PALETTE_PREVIEW = {
            { 0xFFF7F6F3, 0xFFA0E48D, 0xFF5E7E5E },
            { 0xFFFAF4F3, 0xFFF6D0D8, 0xFFB75870 },
    };

    private static final String PREFERENCES = "app_theme";
    private static final String KEY_MODE = "mode";
    private static final String KEY_PALETTE = "palette";
    private static final String KEY_REGION_PREFIX = "region_";
    private static final String[] STORED_VALUES = {"system", "light", "dark"};
    private static final int[] LABELS = {
            R.string.theme_follow_system, R.string.theme_light, R.string.theme_dark
    };

    private ThemeSettings() {
    }

    /**
     * Matches the stored string back to its index, e.g. "dark" gives 2 (MODE_DARK); a missing key
     * reads as "system", and any unrecognised string also yields MODE_SYSTEM.
     */
    static int getMode(Context context) {
        String value = preferences(context).getString(KEY_MODE, STORED_VALUES[MODE_SYSTEM]);
        for (int i = 0; i < STORED_VALUES.length; i++) {
            if (STORED_VALUES[i].equals(value)) {
                return i;
            }
        }
        return MODE_SYSTEM;
    }

    /**
     * Out-of-range modes are clamped before storing, so save(context, 7) writes "system"; apply()
     * commits to disk asynchronously, but the in-memory preferences hold the new value at once.
     */
    static void save(Context context, int mode) {
        preferences(context).edit().putString(KEY_MODE, STORED_VALUES[clamp(mode)]).apply();
    }

    // Maps the stored mode onto AppCompatDelegate's default night mode.
    static void apply(Context context) {
        int nightMode;
        int mode = getMode(context);
        if (mode == MODE_LIGHT) {
            nightMode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (mode == MODE_DARK) {
            nightMode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        // Calls the setter only when the value differs, so calling apply repeatedly with an
        // unchanged mode leaves AppCompatDelegate untouched.
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    static int labelRes(int mode) {
        return LABELS[clamp(mode)];
    }

    // palette = hue only; mode = light/dark.
    static int getPalette(Context context) {
        String value = preferences(context).getString(KEY_PALETTE, PALETTE_VALUES[PALETTE_SAGE]);
        for (int i = 0; i < PALETTE_VALUES.length; i++) {
            if (PALETTE_VALUES[i].equals(value)) {
                return i;
            }
        }
        return PALETTE_SAGE;
    }

    static void savePalette(Context context, int palette) {
        // An out-of-range palette falls back to sage, e.g. savePalette(context, -1) stores "sage".
        int clamped = palette < 0 || palette >= PALETTE_COUNT ? PALETTE_SAGE : palette;
        preferences(context).edit().putString(KEY_PALETTE, PALETTE_VALUES[clamped]).apply();
    }

    static int paletteLabelRes(int palette) {
        return PALETTE_LABELS[palette < 0 || palette >= PALETTE_COUNT ? PALETTE_SAGE : palette];
    }

    /**
     * Builds "mode label · palette label" and adds a third part with the override count only when
     * at least one region is customised; every call re-reads the preferences.
     */
    static String summary(Context context) {
        int custom = customRegionCount(context);
        return context.getString(labelRes(getMode(context)))
                + " · " + context.getString(paletteLabelRes(getPalette(context)))
                + (custom > 0
                ? " · " + context.getString(R.string.theme_regions_custom_count, custom) : "");
    }

    // Applies the palette overlay and any region overrides to an activity's theme.
    // Skipped on AuthActivity.
    static void applyPalette(Activity activity) {
        if (activity instanceof AuthActivity) {
            return;
        }
        // Only the pink palette sets an overlay here, so for sage the activity keeps its own
        // theme. setTheme must run before the activity inflates its views for the overlay to take
        // effect.
        if (getPalette(activity) == PALETTE_PINK) {
            activity.setTheme(R.style.ThemeOverlay_Daldenia_Pink);
        }
        boolean chained = ThemeCustomColors.attach(activity, activity.getResources());
        // Region styles go last, so their forced layers win over the palette overlay.
        if (customRegionCount(activity) > 0) {
            applyRegions(activity, activity.getTheme(), chained);
        }
    }

    // Application-theme counterpart of applyPalette.
    static void applyPaletteToApplication(Context context) {
        // Works on the application context's theme, not on any activity's theme, and calls
        // applyRegions without first counting the overrides.
        Context app = context.getApplicationContext();
        Resources.Theme theme = app.getTheme();
        // Palette first, then custom colours, then regions.
        theme.applyStyle(getPalette(app) == PALETTE_PINK
                ? R.style.ThemeOverlay_Daldenia_Pink
                : R.style.ThemeOverlay_Daldenia_Default, true);
        // attach runs after the palette style and before applyRegions, because its result decides
        // whether custom region colours use their custom style or the nearest preset.
        boolean chained = ThemeCustomColors.attach(app, app.getResources());
        applyRegions(app, theme, chained);
    }

    /**
     * A region's key holds either a preset hue key or a formatted custom value; this reads the
     * same key as getRegionCustom and leaves it to hueIndex to tell them apart, with a missing key
     * read as "".
     */
    static int getRegionHue(Context context, int region) {
        return ThemeRegions.hueIndex(preferences(context)
                .getString(KEY_REGION_PREFIX + ThemeRegions.REGION_KEYS[region], ""));
    }

    static void setRegionHue(Context context, int region, int hue) {
        String key = KEY_REGION_PREFIX + ThemeRegions.REGION_KEYS[region];
        SharedPreferences.Editor editor = preferences(context).edit();
        // A hue outside HUE_KEYS, such as -1, removes the key, which clears the region whether it
        // held a preset or a custom value.
        if (hue >= 0 && hue < ThemeRegions.HUE_KEYS.length) {
            editor.putString(key, ThemeRegions.HUE_KEYS[hue]);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    static ThemeCustomColors.Value getRegionCustom(Context context, int region) {
        return ThemeCustomColors.Value.parse(preferences(context)
                .getString(KEY_REGION_PREFIX + ThemeRegions.REGION_KEYS[region], ""));
    }

    /**
     * Writes to the same key as setRegionHue, so a custom value replaces any preset hue for that
     * region; null clears it.
     */
    static void setRegionCustom(Context context, int region, ThemeCustomColors.Value value) {
        String key = KEY_REGION_PREFIX + ThemeRegions.REGION_KEYS[region];
        if (value == null) {
            preferences(context).edit().remove(key).apply();
            return;
        }
        preferences(context).edit().putString(key, value.format()).apply();
    }

    static void clearRegions(Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Removes every region key in one editor and leaves the mode and palette untouched.
        for (String regionKey : ThemeRegions.REGION_KEYS) {
            editor.remove(KEY_REGION_PREFIX + regionKey);
        }
        editor.apply();
    }

    static int customRegionCount(Context context) {
        int count = 0;
        for (int i = 0; i < ThemeRegions.REGION_KEYS.length; i++) {
            // A region counts once, whether it holds a preset or a custom value; a negative hue
            // index means no preset.
            if (getRegionHue(context, i) >= 0 || getRegionCustom(context, i) != null) {
                count++;
            }
        }
        return count;
    }

    // Each region's override is applied as a force=true style layer. Presets use the
    // chosen hue's style; a custom colour uses the custom style when the custom colours
    // are attached, otherwise the nearest preset hue.
    static void applyRegions(Context context, Resources.Theme theme, boolean chained) {
        // The night state comes from the context's current configuration and only matters when the
        // nearest preset has to be picked for a custom colour.
        boolean night = isNight(context);
        for (int i = 0; i < ThemeRegions.REGION_KEYS.length; i++) {
            int hue = getRegionHue(context, i);
            // A preset hue takes precedence, so the custom value is not read for that region.
            if (hue >= 0) {
                theme.applyStyle(ThemeRegions.STYLES[i][hue], true);
                continue;
            }
            ThemeCustomColors.Value custom = getRegionCustom(context, i);
            if (custom == null) {
                continue;
            }
            if (chained) {
                theme.applyStyle(ThemeRegions.CUSTOM_STYLES[i], true);
            } else {
                theme.applyStyle(ThemeRegions.STYLES[i]
                        [ThemeCustomColors.nearestHue(i, custom, night)], true);
            }
        }
    }

    /**
     * modeKey/modeFromKey and paletteKey/paletteFromKey convert between indices and the stored
     * strings with the same fallbacks as getMode and getPalette, so a null or unknown key gives
     * system or sage.
     */
    static String modeKey(Context context) {
        return STORED_VALUES[getMode(context)];
    }

    static int modeFromKey(String key) {
        for (int i = 0; i < STORED_VALUES.length; i++) {
            if (STORED_VALUES[i].equals(key)) {
                return i;
            }
        }
        return MODE_SYSTEM;
    }

    static String paletteKey(Context context) {
        return PALETTE_VALUES[getPalette(context)];
    }

    static int paletteFromKey(String key) {
        for (int i = 0; i < PALETTE_VALUES.length; i++) {
            if (PALETTE_VALUES[i].equals(key)) {
                return i;
            }
        }
        return PALETTE_SAGE;
    }

    // Re-applies the stored theme to the application; recreates the open activities
    // unless asked to skip that.
    static void applyNow(Context context, boolean skipRecreate) {
        Context app = context.getApplicationContext();
        // Palette styles go onto the application theme before the night mode is set, and
        // activities are recreated last so they read both changes.
        applyPaletteToApplication(app);
        apply(app);
        if (!skipRecreate) {
            DaldeniaApplication.recreateActivities();
        }
    }

    // Whether switching to the given mode would change the current day/night state.
    static boolean willChangeNight(Context context, int mode) {
        boolean wantNight;
        if (mode == MODE_DARK) {
            wantNight = true;
        } else if (mode == MODE_SYSTEM) {
            // For system mode the wanted state comes from the device configuration in
            // Resources.getSystem() and is compared with the context's own configuration. E.g.
            // with the app forced dark and the device light, MODE_SYSTEM gives false != true, so
            // true.
            int systemNight = Resources.getSystem().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            wantNight = systemNight == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } else {
            wantNight = false;
        }
        return wantNight != isNight(context);
    }

    static boolean isNight(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Always resolves through the application context, so an activity or the application reads the
     * same file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Any mode below 0 or at or above MODE_COUNT becomes MODE_SYSTEM, e.g. clamp(3) returns 0.
     */
    private static int clamp(int mode) {
        return mode < 0 || mode >= MODE_COUNT ? MODE_SYSTEM : mode;
    }
}
