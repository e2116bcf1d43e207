package com.daldenia.cn;

import android.graphics.Bitmap;

/**
 * In-place blur: two separable box passes per direction, which together weigh pixels like a
 * triangle (stack) kernel of the given radius. Edges repeat the border pixel.
 */
final class FastBlur {

    private FastBlur() {}

    /** Blurs a mutable ARGB_8888 bitmap in place. */
    static void blur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1 || !bitmap.isMutable()) return;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) return;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blur(pixels, new int[pixels.length], width, height, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Blurs {@code pixels} (width × height ARGB, row major) in place; {@code scratch} is at least as long. */
    static void blur(int[] pixels, int[] scratch, int width, int height, int radius) {
        if (pixels == null || scratch == null || radius < 1 || width <= 0 || height <= 0) return;
        int count = width * height;
        if (pixels.length < count || scratch.length < count) return;
        // Two boxes of radius r/2 make a triangle reaching about r pixels.
        int box = Math.max(1, (radius + 1) / 2);
        for (int pass = 0; pass < 2; pass++) {
            horizontal(pixels, scratch, width, height, box);
            vertical(scratch, pixels, width, height, box);
        }
    }

    private static void horizontal(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        int last = width - 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[row + Math.max(0, Math.min(last, i))];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                out[row + x] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int enter = in[row + Math.min(last, x + radius + 1)];
                int leave = in[row + Math.max(0, x - radius)];
                a += (enter >>> 24) - (leave >>> 24);
                r += ((enter >> 16) & 0xFF) - ((leave >> 16) & 0xFF);
                g += ((enter >> 8) & 0xFF) - ((leave >> 8) & 0xFF);
                b += (enter & 0xFF) - (leave & 0xFF);
            }
        }
    }

    private static void vertical(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        int last = height - 1;
        for (int x = 0; x < width; x++) {
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[Math.max(0, Math.min(last, i)) * width + x];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int enter = in[Math.min(last, y + radius + 1) * width + x];
                int leave = in[Math.max(0, y - radius) * width + x];
                a += (enter >>> 24) - (leave >>> 24);
                r += ((enter >> 16) & 0xFF) - ((leave >> 16) & 0xFF);
                g += ((enter >> 8) & 0xFF) - ((leave >> 8) & 0xFF);
                b += (enter & 0xFF) - (leave & 0xFF);
            }
        }
    }
}
