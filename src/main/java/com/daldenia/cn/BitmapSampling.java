package com.daldenia.cn;

/** Power-of-two inSampleSize for BitmapFactory decodes. */
final class BitmapSampling {

    private BitmapSampling() {}

    /**
     * The smallest power of two that brings the longer edge to maxEdge or below. Unknown sizes or
     * a non-positive limit give 1. Example: 4000×3000 with 1280 gives 4 (1000×750).
     */
    static int forMaxEdge(int width, int height, int maxEdge) {
        int edge = Math.max(width, height);
        if (edge <= 0 || maxEdge <= 0) return 1;
        int sample = 1;
        // Halving stops before the sample size could overflow.
        while (edge / sample > maxEdge && sample < (1 << 30)) {
            sample <<= 1;
        }
        return sample;
    }
}
