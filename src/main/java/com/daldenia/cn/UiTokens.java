package com.daldenia.cn;

import android.content.Context;
import android.graphics.Color;

/** Named sizes/radii in dp and sp — never unlabeled integers in layouts. */
final class UiTokens {

    private UiTokens() {
    }

    // Type scale (sp) — every text size snaps to this ladder via ladder()
    static final int TEXT_CAPTION = 11;
    static final int TEXT_FOOTNOTE = 12;
    static final int TEXT_SECONDARY = 13;
    static final int TEXT_BODY = 15;
    static final int TEXT_TITLE = 17;

    static final int ROW_DIVIDER_INSET = 16;      // = PAGE_MARGIN
    static final int ROW_DIVIDER_INSET_AVATAR = 72; // 16 + 40 + 16, avatar rows only
    static final int TEXT_BUTTON = 16;
    static final int TEXT_DISPLAY = 22;
    static final int TEXT_DISPLAY_LG = 28;


    /**
     * Snap a text size onto the scale. Sizes above 30, non-positive sizes and
     * non-integral sizes are returned unchanged; sizes of 10 or below clamp up
     * to {@link #TEXT_CAPTION}.
     */
    static float ladder(float sp, boolean secondary, boolean onBrand) {
        if (sp > 30f || sp <= 0f) {
            return sp;
        }
        int rounded = Math.round(sp);
        // A tolerance of 0.01 means 14.005 snaps like 14, while 14.5 is returned unchanged.
        if (Math.abs(sp - rounded) > 0.01f) {
            return sp;
        }
        // Display sizes are kept as they are before the body ladder below is applied.
        switch (rounded) {
            case 22:
            case 28:
                return rounded;
        }
        switch (rounded) {
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
                return rounded;
            case 14:
                // Examples: 14 becomes 13 on secondary text, otherwise 15. 16 stays 16 only on
                // brand-coloured text; 18 becomes 17.
                return secondary ? 13 : 15;
            case 16:
                return onBrand ? 16 : 15;
            case 18:
                return 17;
            default:
                // Remaining sizes snap by range: at most 10 becomes 11, 19–24 becomes 22, and
                // 25–30 becomes 28 (e.g. 20 → 22, 26 → 28).
                if (rounded <= 10) {
                    return 11;
                }
                if (rounded <= 24) {
                    return 22;
                }
                return 28;
        }
    }

    static float ladderRes(float sp, int textColorRes) {
        return ladder(sp, isSecondaryColor(textColorRes), isOnBrandColor(textColorRes));
    }

    static boolean isSecondaryColor(int res) {
        return res == R.color.text_secondary || res == R.color.text_hint;
    }

    static boolean isOnBrandColor(int res) {
        return res == R.color.onBrand || res == R.color.text_on_primary || res == Color.WHITE;
    }

    /** Mascot watermark alpha, day/night-aware. */
    static final float MASCOT_WATERMARK_ALPHA_DAY = 0.10f;
    static final float MASCOT_WATERMARK_ALPHA_NIGHT = 0.14f;

    static float mascotWatermarkAlpha(Context context) {
        // Only the night bits of uiMode are compared; undefined night mode uses the day alpha.
        int mode = context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES
                ? MASCOT_WATERMARK_ALPHA_NIGHT
                : MASCOT_WATERMARK_ALPHA_DAY;
    }

    // Motion (ms)
    static final int MOTION_PAGE = 250;
    static final int MOTION_SHORT = 150;
    static final int MOTION_MEDIUM = 250;
    static final int MOTION_DECISION = 300;
    static final int MOTION_LONG = 350;

    static final int RADIUS_LG = 16;
    static final int RADIUS_MD = 12;
    static final int RADIUS_SM = 8;
    static final int RADIUS_XL = 24;
    static final int RADIUS_PILL = 999;

    // Touch targets (dp); ≥44dp
    static final int ROW_BUTTON = 46;

    static final int ROW_SINGLE = 52;
    static final int ROW_SHEET_OPTION = 54;

    // Single-row ListItem metrics
    static final int ROW_PADDING_H = 16;          // ListItem x inset
    static final int ROW_AVATAR = 64;             // avatar slot width
    static final int ROW_AVATAR_SIZE = 40;        // visual avatar side

    // Page side margin (dp)
    static final int PAGE_MARGIN = 16;
}
