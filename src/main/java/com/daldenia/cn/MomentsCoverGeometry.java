/*
 * Pure arithmetic for the cover strip. It sizes the collapsed and expanded strip, builds and
 * validates ratio-locked crops stored as left, top, right, bottom fractions, and interpolates a
 * scale-and-translate frame from the cropped card to the whole photo as a pull progresses. It also
 * picks text ink and scrim from sampled luminances. Crop helpers check input with validCrop and
 * fall back to defaultCrop, which centres cropAround on a focal point. Ink choice uses the
 * contrast ratio (L1 + 0.05) / (L2 + 0.05) on sRGB relative luminance.
 */
package com.daldenia.cn;

import java.util.Arrays;

/** Pure Moments cover-strip geometry with no Android dependencies. */
final class MomentsCoverGeometry {
    static final float RATIO = 16f / 9f;
    static final float MAX_ZOOM = 4f;
    static final float PULL_DAMPING = 0.9f;
    static final float SETTLE_THRESHOLD = 0.5f;
    static final float TARGET_CONTRAST = 4.5f;
    static final int INK_DARK_ARGB = 0xFF1F2328;
    private static final int SCRIM_STEPS = 4;

    static final class Ink {
        final boolean dark; final float scrimAlpha;
        Ink(boolean dark, float scrimAlpha) { this.dark = dark; this.scrimAlpha = scrimAlpha; }
    }

    static final class Frame {
        final float scale, tx, ty; final int height;
        Frame(float scale, float tx, float ty, int height) { this.scale = scale; this.tx = tx; this.ty = ty; this.height = height; }
    }

    private MomentsCoverGeometry() {}

    /**
     * Height that shows the width at 16:9, bounded to between base and max(base, max). For
     * example, width 1080 gives 608, and with base 400 and max 500 the result is 500.
     */
    static int defaultHeight(int width, int base, int max) {
        int cover = Math.round(width / RATIO);
        return Math.max(base, Math.min(Math.max(base, max), cover));
    }

    /**
     * Height that shows the whole photo at this width, bounded the same way; non-positive source
     * dimensions return base.
     */
    static int fullHeight(int width, int sourceW, int sourceH, int base, int max) {
        if (sourceW <= 0 || sourceH <= 0) return base;
        int scaled = Math.round(width * (float) sourceH / sourceW);
        return Math.max(base, Math.min(scaled, Math.max(max, base)));
    }

    /**
     * Needs four non-NaN values inside [0, 1], with a 0.001 tolerance, and both spans wider than
     * 0.05. Infinities fail the range test.
     */
    static boolean validCrop(float[] crop) {
        if (crop == null || crop.length != 4) return false;
        for (float value : crop) {
            if (Float.isNaN(value) || value < -0.001f || value > 1.001f) return false;
        }
        return crop[2] - crop[0] > 0.05f && crop[3] - crop[1] > 0.05f;
    }

    /** Stored format is l,t,r,b, normalized to the full decoded bitmap. */
    static float[] defaultCrop(int sourceW, int sourceH, float ratio) {
        // Portrait sources get a focal point slightly above centre.
        float y = sourceH > sourceW ? 0.40f : 0.5f;
        return cropAround(sourceW, sourceH, ratio, 0.5f, y, 1f);
    }

    /** Builds the largest admissible rectangle of the requested ratio at a focal point. */
    static float[] cropAround(int sourceW, int sourceH, float ratio, float fx, float fy, float zoom) {
        // Takes the largest ratio rectangle that fits the source, shrinks it by a zoom clamped to
        // [0.25, 1], centres it on the focal point, then slides it back inside the source. For
        // example, 3000x4000 at 16:9 with fy 0.4 gives a 3000x1687.5 rectangle with top 756.25,
        // which is the fractions 0, 0.189, 1, 0.611.
        float baseW = sourceW, baseH = sourceH;
        if (sourceW / (float) sourceH >= ratio) baseW = sourceH * ratio;
        else baseH = sourceW / ratio;
        float k = clamp(zoom, 0.25f, 1f), cropW = baseW * k, cropH = baseH * k;
        float left = clamp(fx * sourceW - cropW / 2f, 0f, sourceW - cropW);
        float top = clamp(fy * sourceH - cropH / 2f, 0f, sourceH - cropH);
        return new float[]{left / sourceW, top / sourceH,
                (left + cropW) / sourceW, (top + cropH) / sourceH};
    }

    /**
     * Refits a valid crop to the ratio, keeping its centre and treating its pixel width over the
     * largest fitting width as the zoom.
     */
    static float[] cropForBox(float[] base, int sourceW, int sourceH, float ratio) {
        if (!validCrop(base)) return defaultCrop(sourceW, sourceH, ratio);
        float fx = (base[0] + base[2]) / 2f, fy = (base[1] + base[3]) / 2f;
        float baseW = Math.min(sourceW, sourceH * ratio);
        float zoom = (base[2] - base[0]) * sourceW / baseW;
        return cropAround(sourceW, sourceH, ratio, fx, fy, zoom);
    }

    /**
     * Expansion is worthwhile if it adds more than 2px of height or if the crop covers less than
     * 97% of the bitmap area.
     */
    static boolean canExpand(float[] crop, int height, int fullHeight) {
        if (!validCrop(crop)) return false;
        float area = (crop[2] - crop[0]) * (crop[3] - crop[1]);
        return fullHeight - height > 2 || area < 0.97f;
    }

    /** Matrix maps decoded crop coordinates directly into the viewport. */
    static Frame frameAt(float progress, float[] crop, int srcW, int srcH, int width, int cardHeight, int fullHeight) {
        float p = clamp(progress, 0f, 1f);
        float cropW = (crop[2] - crop[0]) * srcW;
        float start = width / cropW;
        float end = Math.min(width / (float) srcW, fullHeight / (float) srcH);
        float scale = lerp(start, end, p);
        float x0 = lerp(-crop[0] * srcW * start, (width - srcW * end) / 2f, p);
        float y0 = lerp(-crop[1] * srcH * start, (fullHeight - srcH * end) / 2f, p);
        return new Frame(scale, x0, y0, Math.round(lerp(cardHeight, fullHeight, p)));
    }

    static float progressForPull(float current, float deltaY, float travel) {
        if (travel <= 0f) return 0f;
        // Downward (positive) pulls move progress at 0.9 of the finger; upward moves are not
        // damped.
        float damped = deltaY > 0f ? deltaY * PULL_DAMPING : deltaY;
        return clamp(current + damped / travel, 0f, 1f);
    }

    static float pullTravel(int viewportHeight, int collapsedHeight, float minTravelPx) {
        return Math.max(viewportHeight - collapsedHeight, minTravelPx);
    }

    /**
     * Prefers light ink without scrim, then dark ink if it reaches the target
     * contrast, then light ink with the least scrim that does; otherwise the
     * better of light ink at the full scrim and dark ink.
     */
    static Ink chooseInk(float[] sampleLuminance, float maxAlpha) {
        float cap = clamp(maxAlpha, 0f, 1f);
        // With no samples, light ink with no scrim is chosen.
        if (sampleLuminance == null || sampleLuminance.length == 0) return new Ink(false, 0f);

        float darkWorst = lowContrast(sampleLuminance, luma(INK_DARK_ARGB), 0f);
        float lightAlpha = -1f;
        // Tries alphas 0, cap/4, …, cap and keeps the first that passes; -1 means none passed.
        for (int i = 0; i <= SCRIM_STEPS; i++) {
            float alpha = i * cap / SCRIM_STEPS;
            if (lowContrast(sampleLuminance, 1f, alpha) >= TARGET_CONTRAST) {
                lightAlpha = alpha;
                break;
            }
        }
        boolean darkPasses = darkWorst >= TARGET_CONTRAST;

        if (lightAlpha == 0f) return new Ink(false, 0f);
        if (darkPasses) return new Ink(true, 0f);
        if (lightAlpha > 0f) return new Ink(false, lightAlpha);
        if (lowContrast(sampleLuminance, 1f, cap) >= darkWorst) {
            return new Ink(false, cap);
        }
        return new Ink(true, 0f);
    }

    /**
     * Returns the 20th-percentile contrast rather than the minimum: after an ascending sort it
     * takes index floor((n − 1) × 0.2). With 10 samples that is index 1, so a single darkest
     * outlier is ignored.
     */
    private static float lowContrast(float[] luminance, float ink, float scrimAlpha) {
        float[] ratios = new float[luminance.length];
        for (int i = 0; i < luminance.length; i++) {
            // A black scrim darkens the sample before the ink is compared.
            ratios[i] = contrast(ink, luminance[i] * (1f - scrimAlpha));
        }
        Arrays.sort(ratios);
        return ratios[(int) ((ratios.length - 1) * 0.20f)];
    }

    static float luma(int argb) {
        // Relative luminance: linearised channels weighted 0.2126, 0.7152 and 0.0722.
        return 0.2126f * channel(argb >> 16 & 0xff)
                + 0.7152f * channel(argb >> 8 & 0xff)
                + 0.0722f * channel(argb & 0xff);
    }

    static float contrast(float first, float second) {
        float lighter = Math.max(first, second), darker = Math.min(first, second);
        // Symmetric in its arguments; luminances in [0, 1] give ratios from 1 to 21.
        return (lighter + 0.05f) / (darker + 0.05f);
    }

    private static float channel(int value) {
        float c = value / 255f;
        // sRGB transfer curve: a linear segment near black, and a 2.4 power above it.
        return c <= 0.03928f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4);
    }

    static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    static float lerp(float a, float b, float p) { return a + (b - a) * p; }
    static boolean settleOpen(float progress) { return progress >= SETTLE_THRESHOLD; }
}
