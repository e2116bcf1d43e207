package com.daldenia.cn;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Animated GIF / WebP stickers as animated drawables (API 28+ ImageDecoder). */
final class GifSupport {
    /** Animated frames are decoded at most this long on their longer edge. */
    private static final int MAX_EDGE = 720;

    private GifSupport() {}

    /** True for a GIF with at least two frames or a WebP carrying the animation flag. */
    static boolean isAnimatedFile(File file) {
        if (file == null || !file.isFile()) return false;
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] head = new byte[21];
            if (!readFully(input, head, 6)) return false;
            String magic = new String(head, 0, 6, "ISO-8859-1");
            if (magic.equals("GIF87a") || magic.equals("GIF89a")) {
                return gifFrames(input, 2) >= 2;
            }
            if (!readFully(input, head, 6, 15)) return false;
            // RIFF....WEBPVP8X, then the flag byte; bit 1 marks an animation.
            return head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                    && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P'
                    && head[12] == 'V' && head[13] == 'P' && head[14] == '8' && head[15] == 'X'
                    && (head[20] & 0x02) != 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The file as an endlessly repeating animated drawable; null below API 28 or on failure. */
    static Drawable decodeAnimated(File file) {
        if (file == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file),
                    (decoder, info, source) -> {
                        int sample = BitmapSampling.forMaxEdge(
                                info.getSize().getWidth(), info.getSize().getHeight(), MAX_EDGE);
                        if (sample > 1) decoder.setTargetSampleSize(sample);
                    });
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                return drawable;
            }
            return null;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /** Starts an animated drawable; anything else is left alone. */
    static void start(Drawable drawable) {
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }

    // Walks the GIF blocks and counts image descriptors, stopping early at {@code enough}.
    private static int gifFrames(InputStream input, int enough) throws IOException {
        byte[] screen = new byte[7];
        if (!readFully(input, screen, 7)) return 0;
        int packed = screen[4] & 0xFF;
        if ((packed & 0x80) != 0) skip(input, 3L * (1 << ((packed & 0x07) + 1)));
        int frames = 0;
        while (true) {
            int block = input.read();
            if (block == 0x2C) {
                byte[] descriptor = new byte[9];
                if (!readFully(input, descriptor, 9)) return frames;
                int flags = descriptor[8] & 0xFF;
                if ((flags & 0x80) != 0) skip(input, 3L * (1 << ((flags & 0x07) + 1)));
                if (input.read() < 0) return frames; // LZW minimum code size
                if (!skipSubBlocks(input)) return frames;
                if (++frames >= enough) return frames;
            } else if (block == 0x21) {
                if (input.read() < 0) return frames; // extension label
                if (!skipSubBlocks(input)) return frames;
            } else {
                // Trailer (0x3B), end of file or garbage.
                return frames;
            }
        }
    }

    private static boolean skipSubBlocks(InputStream input) throws IOException {
        while (true) {
            int size = input.read();
            if (size < 0) return false;
            if (size == 0) return true;
            if (!skip(input, size)) return false;
        }
    }

    private static boolean skip(InputStream input, long count) throws IOException {
        long left = count;
        while (left > 0) {
            long skipped = input.skip(left);
            if (skipped <= 0) {
                if (input.read() < 0) return false;
                skipped = 1;
            }
            left -= skipped;
        }
        return true;
    }

    private static boolean readFully(InputStream input, byte[] buffer, int count) throws IOException {
        return readFully(input, buffer, 0, count);
    }

    private static boolean readFully(InputStream input, byte[] buffer, int offset, int count) throws IOException {
        int done = 0;
        while (done < count) {
            int read = input.read(buffer, offset + done, count - done);
            if (read < 0) return false;
            done += read;
        }
        return true;
    }
}
