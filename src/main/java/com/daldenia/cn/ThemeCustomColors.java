/*
 * Turns the per-region custom colours stored through ThemeSettings into day and night values for
 * colour resources, and applies them to Resources on API 30+. Each region's Value gives an
 * effective day and night colour; the night colour comes from nightBase when it is unset. derive
 * then maps these to every attribute of the region using HLS lightness shifts and contrast checks.
 * colors and table pack the results by resource id for ColorOverrideTable. Api30 writes that table
 * to a file, loads it into a ResourcesLoader, and reuses the loader while the settings signature
 * is unchanged.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * 产品自定义配色的设备侧生效层。
 *
 * <p>配置只保存产品语义区域的颜色，由此派生各颜色资源的日间/夜间值；
 * Android 11+ 通过运行时加载的资源表覆写这些颜色。</p>
 */
final class ThemeCustomColors {

    /** 安卓 11 开始支持在应用即时加载的资源文件中覆写颜色。 */
    static boolean exactSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private ThemeCustomColors() {
    }

    /** 解析 #RGB、#RRGGBB 或 #AARRGGBB（忽略透明度）；无效时返回 0。 */
    static int parseHex(String raw) {
        // Null and invalid input both return 0. Any valid colour has alpha 0xff, so even black
        // becomes 0xff000000 and cannot be confused with the 0 result.
        if (raw == null) {
            return 0;
        }
        String value = raw.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        // The short form doubles each digit: "#abc" becomes "aabbcc", giving 0xffaabbcc.
        if (value.length() == 3) {
            char r = value.charAt(0);
            char g = value.charAt(1);
            char b = value.charAt(2);
            value = new String(new char[]{r, r, g, g, b, b});
        } else if (value.length() == 8) {
            // The first two digits are alpha and are dropped: "#80112233" keeps "112233".
            value = value.substring(2);
        }
        if (value.length() != 6) {
            return 0;
        }
        // Checking each digit rejects a leading sign such as "+12345", which parseInt would
        // otherwise accept.
        for (int i = 0; i < value.length(); i++) {
            if (Character.digit(value.charAt(i), 16) < 0) {
                return 0;
            }
        }
        return 0xff000000 | Integer.parseInt(value, 16);
    }

    /** 固定保存为 #RRGGBB。 */
    static String hex(int color) {
        // Alpha is masked off, so 0xff112233 formats as "#112233".
        return String.format(Locale.US, "#%06X", color & 0xffffff);
    }

    /** 一个区域的用户设定：day 必填，night 为 0 表示由 day 自动推导夜间色。 */
    static final class Value {
        final int day;
        final int night;

        /**
         * Forces alpha to 0xff, but keeps a night value of 0 as the marker for an automatic night
         * colour.
         */
        Value(int day, int night) {
            this.day = 0xff000000 | day;
            this.night = night == 0 ? 0 : 0xff000000 | night;
        }

        /**
         * Produces "#112233", or "#112233/#445566" when a night colour is set, which parse reads
         * back.
         */
        String format() {
            return hex(day) + (night == 0 ? "" : "/" + hex(night));
        }

        /**
         * Requires a leading "#" after trimming, and an invalid day part gives null. An empty or
         * invalid night part becomes 0, meaning automatic: "#112233/" and "#112233/zz" both give
         * day 0xff112233 with a derived night.
         */
        static Value parse(String value) {
            if (value == null || !value.trim().startsWith("#")) {
                return null;
            }
            String[] parts = value.trim().split("/", -1);
            int day = parseHex(parts[0]);
            if (day == 0) {
                return null;
            }
            int night = parts.length > 1 && !parts[1].trim().isEmpty()
                    ? parseHex(parts[1]) : 0;
            return new Value(day, night);
        }
    }

    /**
     * region indexes ThemeRegions.REGION_KEYS. Day mode returns the stored day colour; night mode
     * returns the explicit night colour, or else nightBase of the day colour.
     */
    static int effective(int region, Value value, boolean night) {
        if (!night) {
            return value.day;
        }
        return value.night != 0 ? value.night
                : nightBase(ThemeRegions.REGION_KEYS[region], value.day);
    }

    /**
     * Keeps the hue, sets a fixed lightness and caps saturation per region key. For example,
     * "page" with pure red gives lightness 0.09 with saturation capped at 0.22. Unknown keys
     * return the colour unchanged.
     */
    static int nightBase(String region, int color) {
        switch (region) {
            case "page":
                return tone(color, 0.090, 0.22);
            case "card":
                return tone(color, 0.140, 0.20);
            case "input":
                return tone(color, 0.120, 0.20);
            case "text":
                return tone(color, 0.930, 0.25);
            case "aside":
                return tone(color, 0.660, 0.16);
            case "text2":
                return tone(color, 0.620, 0.12);
            case "chat":
                return tone(color, 0.085, 0.25);
            case "sent":
                return tone(color, 0.300, 0.35);
            case "received":
                return tone(color, 0.170, 0.18);
            default:
                return color;
        }
    }

    /** 只由一个产品区域派生相关 Material/Compat 角色；角色不进入用户配置。 */
    static int derive(String attr, int region, boolean night) {
        switch (attr) {
            case "mpTextHint":
                return shade(region, night ? -0.20 : 0.21);
            case "mpLineSoft":
            case "mpDividerSurface":
                return toward(region, 0.08);
            case "mpCardStroke":
                return toward(region, 0.10);
            case "mpChatInputField":
                return toward(region, 0.05);
            case "mpSearchSurface":
                return toward(region, 0.07);
            case "mpRowPressed":
                return toward(region, 0.045);
            case "mpChevron":
                return shade(region, night ? -0.26 : 0.30);
            case "mpChatInputHint":
                // The hint lightness depends on whether the derived input field colour (a 0.05
                // move toward the middle) is light.
                return isLight(toward(region, 0.05))
                        ? tone(region, 0.58, 0.10) : tone(region, 0.50, 0.10);
            case "mpChatAsideSentText":
                return night ? shade(region, 0.06) : shade(region, -0.12);
            case "mpChatBubbleSentText":
            case "mpChatBubbleReceivedText":
                return textOn(region);
            case "mpBrandGreenSoft":
                return night ? tone(region, 0.17, 0.25) : tone(region, 0.94, 0.38);
            case "mpBrandGreenSoftPressed":
                return night ? tone(region, 0.21, 0.25) : tone(region, 0.89, 0.38);
            case "mpCharacterProfileSendPressed":
            case "mpBrandGreenPressed":
                return shade(region, -0.07);
            case "mpBrandGreenDeep":
                // Starts from a tone, then steps lightness by 0.02 until contrast reaches 4.5
                // against a fixed dark backdrop at night or a fixed light one by day.
                return night
                        ? readable(tone(region, 0.78, 0.55), 0xff141a26, 4.5, 0.02)
                        : readable(shade(region, -0.12), 0xfff7f6f3, 4.5, -0.02);
            case "mpChatPatternLine":
                return isLight(region) ? tone(region, 0.30, 0.35) : tone(region, 0.70, 0.30);
            default:
                return region;
        }
    }

    /** 当前亮暗模式下最接近的内置预设下标。 */
    static int nearestHue(int region, Value value, boolean night) {
        // Picks the preset nearest to the effective colour by weighted RGB distance. Ties keep the
        // lower index, and an empty preset row returns 0.
        int color = effective(region, value, night);
        int[] presets = night ? ThemeRegions.PREVIEW_NIGHT[region]
                : ThemeRegions.PREVIEW_DAY[region];
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < presets.length; i++) {
            double d = distance(color, presets[i]);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** 对本进程当前 Resources 生效；没有数据时清掉上一份覆写。 */
    static boolean attach(Context context, Resources resources) {
        // True only when a loader was added. Older versions and null resources return false with
        // no changes. For no custom values or a failure, Api30 removes the earlier loaders before
        // returning false.
        return exactSupported() && resources != null && Api30.attach(context, resources);
    }

    static String signature(Context context) {
        // Builds "key=value;" for each customised region in index order, used as a cache key. It
        // is empty when no region is set, which Api30 treats as nothing to apply.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ThemeRegions.REGION_KEYS.length; i++) {
            Value value = ThemeSettings.getRegionCustom(context, i);
            if (value != null) {
                out.append(ThemeRegions.REGION_KEYS[i]).append('=').append(value.format()).append(';');
            }
        }
        return out.toString();
    }

    static Map<Integer, int[]> colors(Context context) {
        // A TreeMap keeps resource ids in ascending order, and a later region overwrites an id
        // that an earlier one also set. CUSTOM_COLORS[i] must have an entry for every attrs[a].
        // Each value is {day, night}, both run through derive.
        Map<Integer, int[]> map = new TreeMap<>();
        for (int i = 0; i < ThemeRegions.REGION_KEYS.length; i++) {
            Value value = ThemeSettings.getRegionCustom(context, i);
            if (value == null) {
                continue;
            }
            int day = effective(i, value, false);
            int night = effective(i, value, true);
            String[] attrs = ThemeRegions.REGION_ATTRS[i];
            for (int a = 0; a < attrs.length; a++) {
                int id = ThemeRegions.CUSTOM_COLORS[i][a];
                map.put(id, new int[]{
                        derive(attrs[a], day, false),
                        derive(attrs[a], night, true)
                });
            }
        }
        return map;
    }

    /**
     * Flattens the map into parallel arrays in ascending id order, with entry names from the app's
     * resources. An id unknown to those resources makes getResourceEntryName throw.
     */
    static byte[] table(Context context) {
        Map<Integer, int[]> colors = colors(context);
        int count = colors.size();
        int[] ids = new int[count];
        String[] names = new String[count];
        int[] day = new int[count];
        int[] night = new int[count];
        Resources resources = context.getApplicationContext().getResources();
        int i = 0;
        for (Map.Entry<Integer, int[]> entry : colors.entrySet()) {
            ids[i] = entry.getKey();
            names[i] = resources.getResourceEntryName(entry.getKey());
            day[i] = entry.getValue()[0];
            night[i] = entry.getValue()[1];
            i++;
        }
        return ColorOverrideTable.build(context.getPackageName(), ids, names, day, night);
    }

    /**
     * Keeps the hue, sets the lightness and caps saturation at maxSaturation. A grey input has
     * saturation 0 and so stays grey.
     */
    static int tone(int hue, double lightness, double maxSaturation) {
        double[] hls = hls(hue);
        return fromHls(hls[0], lightness, Math.min(hls[2], maxSaturation));
    }

    /**
     * Adds delta to lightness and clamps it to 0..1, keeping hue and saturation.
     */
    static int shade(int hue, double delta) {
        double[] hls = hls(hue);
        return fromHls(hls[0], clamp(hls[1] + delta), hls[2]);
    }

    /**
     * Moves lightness toward the middle: colours above 0.5 darken, the rest lighten. Example:
     * white has lightness 1.0, so 0.08 gives 0.92, and each channel rounds 234.6 to 235, giving
     * 0xffebebeb.
     */
    static int toward(int hue, double magnitude) {
        double delta = hls(hue)[1] > 0.5 ? -magnitude : magnitude;
        return shade(hue, delta);
    }

    /**
     * Uses dark text on light backgrounds and light text on dark ones. It starts at lightness 0.12
     * or 0.94 in the background's hue, then nudges toward contrast 4.5.
     */
    static int textOn(int background) {
        boolean darkText = isLight(background);
        int start = tone(background, darkText ? 0.12 : 0.94, 0.30);
        return readable(start, background, 4.5, darkText ? -0.02 : 0.02);
    }

    /**
     * A tie in contrast counts as light.
     */
    static boolean isLight(int color) {
        return contrast(color, 0xff000000) >= contrast(color, 0xffffffff);
    }

    /** 只在必要时微调 L，让区域前景在最终背景上接近对比度目标。 */
    static int readable(int foreground, int background, double target, double step) {
        // At most 60 steps; at 0.02 that covers 1.2 of lightness. Once lightness clamps at 0 or 1,
        // further steps change nothing, so the last colour is returned even if the target was not
        // reached.
        int out = foreground;
        for (int i = 0; i < 60 && contrast(out, background) < target; i++) {
            out = shade(out, step);
        }
        return out;
    }

    /**
     * The brighter luminance goes on top, so argument order does not matter. The ratio runs from 1
     * to 21; black against white gives 1.05 / 0.05 = 21.
     */
    static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * Weighted sum of linearised red, green and blue; alpha is ignored.
     */
    static double luminance(int color) {
        double r = channel((color >> 16) & 0xff);
        double g = channel((color >> 8) & 0xff);
        double b = channel(color & 0xff);
        return r * 0.2126 + g * 0.7152 + b * 0.0722;
    }

    private static double channel(int value) {
        double c = value / 255.0;
        // Converts a 0..1 sRGB value to linear light: a straight division near black, a 2.4 power
        // curve elsewhere.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Returns {hue, lightness, saturation}, in that order, each in 0..1. Pure red gives max 1 and
     * min 0, so lightness is 0.5, saturation is 1 and hue is 0. Greys take the early return with
     * hue and saturation 0.
     */
    static double[] hls(int color) {
        double r = ((color >> 16) & 0xff) / 255.0;
        double g = ((color >> 8) & 0xff) / 255.0;
        double b = (color & 0xff) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2.0;
        if (max == min) {
            return new double[]{0.0, l, 0.0};
        }
        double delta = max - min;
        double s = l <= 0.5 ? delta / (max + min) : delta / (2.0 - max - min);
        double rc = (max - r) / delta;
        double gc = (max - g) / delta;
        double bc = (max - b) / delta;
        double h;
        if (r == max) {
            h = bc - gc;
        } else if (g == max) {
            h = 2.0 + rc - bc;
        } else {
            h = 4.0 + gc - rc;
        }
        // The sextant position is scaled to 0..1, and a negative value, reached when red is max
        // and blue exceeds green, wraps past 1.
        h /= 6.0;
        h %= 1.0;
        if (h < 0.0) {
            h += 1.0;
        }
        return new double[]{h, l, s};
    }

    /**
     * Inverse of hls, with the result always opaque. Saturation 0 gives a grey at lightness l.
     */
    static int fromHls(double h, double l, double s) {
        double r;
        double g;
        double b;
        if (s == 0.0) {
            r = g = b = l;
        } else {
            double q = l <= 0.5 ? l * (1.0 + s) : l + s - l * s;
            double p = 2.0 * l - q;
            r = hueChannel(p, q, h + 1.0 / 3.0);
            g = hueChannel(p, q, h);
            b = hueChannel(p, q, h - 1.0 / 3.0);
        }
        return 0xff000000 | (to255(r) << 16) | (to255(g) << 8) | to255(b);
    }

    private static double hueChannel(double p, double q, double t) {
        // Wraps t into 0..1, then ramps from p up to q, holds q, and ramps back down to p.
        t %= 1.0;
        if (t < 0.0) {
            t += 1.0;
        }
        if (t < 1.0 / 6.0) {
            return p + (q - p) * t * 6.0;
        }
        if (t < 0.5) {
            return q;
        }
        if (t < 2.0 / 3.0) {
            return p + (q - p) * (2.0 / 3.0 - t) * 6.0;
        }
        return p;
    }

    private static int to255(double value) {
        // Rounds and clamps to 0..255, so no channel spills into its neighbour when fromHls shifts
        // them together.
        return (int) Math.max(0, Math.min(255, Math.round(value * 255.0)));
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Squared distance whose red and blue weights shift with the mean red value. The square root
     * is omitted because only comparisons use it.
     */
    private static double distance(int a, int b) {
        int ar = (a >> 16) & 0xff;
        int br = (b >> 16) & 0xff;
        double red = (ar + br) / 2.0;
        double dr = ar - br;
        double dg = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
        double db = (a & 0xff) - (b & 0xff);
        return (2.0 + red / 256.0) * dr * dr
                + 4.0 * dg * dg
                + (2.0 + (255.0 - red) / 256.0) * db * db;
    }

    /** 管理覆写颜色的 ResourcesLoader：缓存当前一份，并记住最近创建的几份以便移除。 */
    private static final class Api30 {
        private static final int MAX_REMEMBERED = 4;
        /**
         * Loaders made by loader, oldest first; attach removes these from the given Resources.
         */
        private static final List<ResourcesLoader> CREATED = new ArrayList<>();
        private static ResourcesLoader current;
        /**
         * Settings signature that current was built from; empty until a loader has been created.
         */
        private static String currentSignature = "";

        static synchronized boolean attach(Context context, Resources resources) {
            // First builds or reuses the loader. Then it removes every remembered loader except
            // that one, and only then adds it. If building fails, loader stays null, so all
            // remembered loaders are removed and false is returned.
            ResourcesLoader loader = null;
            try {
                loader = loader(context);
            } catch (Exception ignored) {
                // 失败时只移除上一份覆写，保证不会残留旧颜色。
            }
            try {
                for (ResourcesLoader old : CREATED) {
                    if (old != loader) {
                        resources.removeLoaders(old);
                    }
                }
                if (loader != null) {
                    resources.addLoaders(loader);
                    return true;
                }
                return false;
            } catch (Exception ignored) {
                return false;
            }
        }

        private static ResourcesLoader loader(Context context) throws IOException {
            // Returns null when nothing is customised, and the cached loader when the signature
            // matches. Otherwise it writes a fresh table file and loads it.
            String signature = ThemeCustomColors.signature(context);
            if (signature.isEmpty()) {
                return null;
            }
            if (current != null && signature.equals(currentSignature)) {
                return current;
            }
            byte[] data = ThemeCustomColors.table(context);
            File dir = new File(context.getApplicationContext().getFilesDir(), "theme");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("no theme directory");
            }
            File target = new File(dir, "custom_colors.arsc");
            File tmp = new File(dir, ".custom_colors.tmp");
            // The data is synced to a temp file and then renamed over the target, so the table is
            // replaced in one step.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                out.getFD().sync();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot save custom colours");
            }
            ResourcesLoader next = new ResourcesLoader();
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                    target, ParcelFileDescriptor.MODE_READ_ONLY)) {
                next.addProvider(ResourcesProvider.loadFromTable(fd, null));
            }
            CREATED.add(next);
            // Keeps at most MAX_REMEMBERED loaders, dropping the oldest, so later attach calls
            // remove only these.
            while (CREATED.size() > MAX_REMEMBERED) {
                CREATED.remove(0);
            }
            current = next;
            currentSignature = signature;
            return next;
        }
    }
}
