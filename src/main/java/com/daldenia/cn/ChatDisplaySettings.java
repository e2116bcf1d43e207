/*
 * Static getters and setters over one private SharedPreferences file, reached through the
 * application context; the class cannot be instantiated. Each getter reads the stored value with a
 * fixed default. Setters normalize the value before saving. Integer levels are clamped both when
 * written and when read, so a stored value outside its range still reads back in range.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Global chat display preferences: avatars, text scale, output mode, aside shading, Enter to send,
 * the typing row and the stream speed. Per-character output modes in ChatStore fall back to
 * {@link #outputMode}.
 */
final class ChatDisplaySettings {
    /**
     * Levels are inclusive; with SCALE_MIN and SCALE_MAX both ranges give five steps, 0 through 4.
     */
    static final int SCALE_MIN = 0;
    static final int SCALE_MAX = 4;
    static final int SCALE_DEFAULT = 2;
    static final int SPEED_MIN = 0;
    static final int SPEED_MAX = 4;
    static final int SPEED_DEFAULT = 2;

    /**
     * Every key below lives in this one preferences file.
     */
    private static final String PREFS = "chat_display";

    private ChatDisplaySettings() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes the lookup independent of whichever activity or view
        // passes its own context.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 0 = normal, 1 = inner_os. */
    static int outputMode(Context context) {
        // Any stored value other than 1, such as 5 or -1, reads as 0.
        return prefs(context).getInt("output_mode", 0) == 1 ? 1 : 0;
    }

    static void setOutputMode(Context context, int mode) {
        // apply() commits asynchronously, but the new value is visible to the getters at once.
        prefs(context).edit().putInt("output_mode", mode == 1 ? 1 : 0).apply();
    }

    static boolean showAvatars(Context context) {
        return prefs(context).getBoolean("show_avatars", true);
    }

    static void setShowAvatars(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_avatars", show).apply();
    }

    static int scaleLevel(Context context) {
        // A stored 9 reads as 4, and a stored -2 reads as 0.
        return clamp(prefs(context).getInt("scale_level", SCALE_DEFAULT), SCALE_MIN, SCALE_MAX);
    }

    static void setScaleLevel(Context context, int level) {
        prefs(context).edit().putInt("scale_level", clamp(level, SCALE_MIN, SCALE_MAX)).apply();
    }


    static boolean asideLighter(Context context) {
        return prefs(context).getBoolean("aside_lighter", true);
    }

    static void setAsideLighter(Context context, boolean lighter) {
        prefs(context).edit().putBoolean("aside_lighter", lighter).apply();
    }

    static boolean enterToSend(Context context) {
        return prefs(context).getBoolean("enter_sends", false);
    }

    static void setEnterToSend(Context context, boolean enterSends) {
        prefs(context).edit().putBoolean("enter_sends", enterSends).apply();
    }

    static boolean showTyping(Context context) {
        return prefs(context).getBoolean("show_typing", true);
    }

    static void setShowTyping(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_typing", show).apply();
    }

    static int streamSpeedLevel(Context context) {
        return clamp(prefs(context).getInt("stream_speed", SPEED_DEFAULT), SPEED_MIN, SPEED_MAX);
    }

    static void setStreamSpeedLevel(Context context, int level) {
        prefs(context).edit().putInt("stream_speed", clamp(level, SPEED_MIN, SPEED_MAX)).apply();
    }


    /**
     * Assumes min <= max; for value -3 in 0..4, Math.min gives -3 and Math.max gives 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
