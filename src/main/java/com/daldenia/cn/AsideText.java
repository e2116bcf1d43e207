/*
 * Tints the aside spans of reply text with one foreground color, and picks that color so it stays
 * readable on a given background. apply() asks ReplyText for start/end pairs and sets a span on
 * each. readable() keeps the preferred color if contrast(), computed from relative luminance,
 * reaches a threshold, and otherwise blends the fallback toward the background.
 */
package com.daldenia.cn;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

final class AsideText {
    /**
     * Minimum contrast ratio, on a scale from 1 for identical colors to 21 for black on white, for
     * the preferred color to be kept.
     */
    private static final double MIN_CONTRAST = 2.2;

    private AsideText() {
    }

    /**
     * Colors the aside ranges found by {@link ReplyText#asideRanges}.
     */
    static CharSequence apply(CharSequence source, int wide) {
        if (source == null) {
            return "";
        }
        // Flat array of start, end pairs; the loop condition skips a trailing unpaired value.
        int[] ranges = ReplyText.asideRanges(source);
        if (ranges.length == 0) {
            // With nothing to color, the input itself is returned, not a copy.
            return source;
        }
        SpannableString spannable = new SpannableString(source);
        for (int index = 0; index + 1 < ranges.length; index += 2) {
            spannable.setSpan(
                    new ForegroundColorSpan(wide),
                    ranges[index],
                    ranges[index + 1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return spannable;
    }

    /**
     * Example: if preferred versus background scores 1.8, the result is the fallback moved 42% of
     * the way toward the background.
     */
    static int readable(int preferredWide, int fallbackNarrow, int background) {
        if (contrast(preferredWide, background) >= MIN_CONTRAST) {
            return preferredWide;
        }
        return blend(fallbackNarrow, background, 0.42F);
    }

    static int blend(int from, int to, float ratio) {
        // Ratio 0 yields from and 1 yields to. Example: black to white at 0.42 gives each channel
        // round(255 * 0.42) = 107. Alpha is forced to 255, so input alpha is dropped.
        float inverse = 1F - ratio;
        int red = Math.round(Color.red(from) * inverse + Color.red(to) * ratio);
        int green = Math.round(Color.green(from) * inverse + Color.green(to) * ratio);
        int blue = Math.round(Color.blue(from) * inverse + Color.blue(to) * ratio);
        return Color.argb(255, red, green, blue);
    }

    static double contrast(int first, int second) {
        double firstLuminance = luminance(first);
        double secondLuminance = luminance(second);
        double lighter = Math.max(firstLuminance, secondLuminance);
        double darker = Math.min(firstLuminance, secondLuminance);
        // The 0.05 terms keep black from dividing by zero; black against white gives 1.05 / 0.05 =
        // 21.
        return (lighter + 0.05) / (darker + 0.05);
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color))
                + 0.7152 * channel(Color.green(color))
                + 0.0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        // Converts an 8-bit sRGB channel to linear light: a straight line below the small
        // threshold, a 2.4 power curve above it.
        double normalized = value / 255D;
        return normalized <= 0.03928
                ? normalized / 12.92
                : Math.pow((normalized + 0.055) / 1.055, 2.4);
    }
}
