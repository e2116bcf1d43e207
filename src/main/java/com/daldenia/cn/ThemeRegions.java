/*
 * Holds the lookup tables for per-region theming: ten UI regions, each of which can take one of
 * sixteen hue overlays, plus a custom-color channel. A region key such as "text2" becomes a row
 * index through regionIndex, and a hue key such as "ink" becomes a column index through hueIndex.
 * Those two indices then pick the overlay style from STYLES and the day or night preview swatch
 * from PREVIEW_DAY or PREVIEW_NIGHT. Every region-indexed array follows the order of REGION_KEYS
 * and every hue-indexed array follows HUE_KEYS, so entries must be added, removed or reordered in
 * all of them together. The custom channel pairs each region with the attribute names it covers,
 * one color resource per attribute and one overlay style per region. The class keeps no state
 * besides these static final arrays, which are filled once when the class is initialized.
 */
package com.daldenia.cn;

/**
 * 分区换肤的查表：十个分区 × 十六套叠色（MP01–MP16），
 * 附日夜预览色表、各区对应的叠色 style，以及自定义颜色通道。
 */
final class ThemeRegions {

    /**
     * Private and empty so the class cannot be instantiated; every member is static and is reached
     * through the class name.
     */
    private ThemeRegions() {
    }

    // ---- 十个分区的中性名 ----
    static final String[] REGION_KEYS = {
            "brand", "page", "card", "text", "text2", "sent", "received", "aside", "chat", "input"};
    /**
     * Display labels for the regions, one per REGION_KEYS entry in the same order, so
     * REGION_NAMES[5] labels "sent". This is a static initializer, so each UiText.s call runs once
     * when the class is first initialized, not on each access, and the array keeps the strings
     * produced at that moment.
     */
    static final String[] REGION_NAMES = {
            UiText.s(R.string.theme_region_accent),
            UiText.s(R.string.theme_region_page),
            UiText.s(R.string.theme_region_card),
            UiText.s(R.string.theme_region_text_primary),
            UiText.s(R.string.theme_region_text_secondary),
            UiText.s(R.string.appearance_bubble_mine),
            UiText.s(R.string.appearance_bubble_theirs),
            UiText.s(R.string.theme_region_aside),
            UiText.s(R.string.theme_region_chat_bg),
            UiText.s(R.string.theme_region_input)};
    // 分区说明，下标与 REGION_KEYS 对齐
    static final String[] REGION_HINTS = {
            UiText.s(R.string.theme_region_accent_desc),
            UiText.s(R.string.theme_region_page_desc),
            UiText.s(R.string.theme_region_card_desc),
            UiText.s(R.string.theme_region_text_primary_desc),
            UiText.s(R.string.theme_region_text_secondary_desc),
            UiText.s(R.string.theme_region_bubble_mine_desc),
            UiText.s(R.string.theme_region_bubble_theirs_desc),
            UiText.s(R.string.theme_region_aside_desc),
            UiText.s(R.string.theme_region_chat_bg_desc),
            UiText.s(R.string.theme_region_input_desc)};

    // ---- 十六套叠色 ----
    static final String[] HUE_KEYS = {
            "sage", "rose", "mint", "lake", "haze", "lavender", "taro", "coral",
            "apricot", "mustard", "matcha", "milktea", "wine", "ink", "graphite", "cocoa"};
    /**
     * Short codes for the hues, aligned with HUE_KEYS: the code at index i is "MP" followed by i +
     * 1 padded to two digits, so hueIndex("ink") = 13 gives "MP14". A new hue needs the next code
     * here and an entry at the same index in HUE_KEYS, HUE_NAMES and in each row of PREVIEW_DAY,
     * PREVIEW_NIGHT and STYLES.
     */
    static final String[] HUE_CODES = {
            "MP01", "MP02", "MP03", "MP04", "MP05", "MP06", "MP07", "MP08",
            "MP09", "MP10", "MP11", "MP12", "MP13", "MP14", "MP15", "MP16"};
    /**
     * Display names for the hues, aligned with HUE_KEYS by index. Several string resource names do
     * not match their hue keys: rose uses theme_swatch_sakura, haze uses mist, milktea uses
     * milk_tea and ink uses navy. A name must therefore be found through the index from hueIndex,
     * never by building a resource name from the key.
     */
    static final String[] HUE_NAMES = {
            UiText.s(R.string.theme_swatch_sage), UiText.s(R.string.theme_swatch_sakura), UiText.s(R.string.theme_swatch_mint), UiText.s(R.string.theme_swatch_lake),
            UiText.s(R.string.theme_swatch_mist), UiText.s(R.string.theme_swatch_lavender), UiText.s(R.string.theme_swatch_taro), UiText.s(R.string.theme_swatch_coral),
            UiText.s(R.string.theme_swatch_apricot), UiText.s(R.string.theme_swatch_mustard), UiText.s(R.string.theme_swatch_matcha), UiText.s(R.string.theme_swatch_milk_tea),
            UiText.s(R.string.theme_swatch_wine), UiText.s(R.string.theme_swatch_navy), UiText.s(R.string.theme_swatch_graphite), UiText.s(R.string.theme_swatch_cocoa)};

    // ---- 色表（十区 × 十六叠色，颜色 int = ARGB） ----
    static final int[][] PREVIEW_DAY = {
            {-9728149, -4430983, -12739450, -12943425, -10058835, -7899713, -6527325, -2857905, -3573713, -5733342, -9531595, -6982567, -6669747, -13217670, -10656399, -9743804},
            {-657419, -396299, -787976, -788743, -788743, -658439, -461576, -396045, -395533, -395277, -525837, -461068, -396300, -788999, -657673, -461068},
            {-65794, -66051, -131330, -131330, -131330, -131586, -66050, -66051, -65795, -65795, -65795, -65795, -66051, -131330, -65794, -65795},
            {-14076119, -12509400, -14728902, -14732991, -14537153, -14147775, -12966851, -12507873, -12505057, -12503009, -13287137, -12767452, -12509402, -14734271, -13881291, -12899034},
            {-10255517, -8166549, -10255493, -10259581, -10260349, -9739389, -8428669, -8165277, -8162717, -8160669, -8944797, -8162973, -8166551, -10260605, -9932418, -8163741},
            {-4661064, -2049854, -4791592, -5124633, -4667168, -4015904, -2311968, -1329235, -1258836, -1254484, -2956363, -2045256, -1854018, -4667424, -4667168, -2046280},
            {-460040, -264457, -590854, -591365, -526085, -526597, -329734, -264202, -263946, -263434, -394250, -329481, -264457, -591621, -460295, -329481},
            {-9859991, -7118226, -10316920, -10323053, -10324333, -9543021, -7511405, -7116190, -7112350, -7109022, -8285342, -7112606, -7118228, -10324589, -9471866, -7113886},
            {-1906206, -992288, -2363157, -2365712, -2169619, -1975057, -1384468, -991269, -989733, -988453, -1511205, -1251873, -992289, -2300945, -1841688, -1317664},
            {-197124, -131844, -197123, -197379, -197379, -197379, -131843, -131844, -131844, -131588, -131588, -131844, -131844, -197379, -197379, -131844},
    };
    /**
     * Night counterpart of PREVIEW_DAY with the same ten-by-sixteen shape, read as
     * PREVIEW_NIGHT[region][hue]. Row 0, the brand region, holds exactly the same values as row 0
     * of PREVIEW_DAY, so the brand swatch looks the same in both modes, while every other row
     * differs between the two tables. Its rows also line up with PREVIEW_ATTRS, which names the
     * theme attribute each row previews.
     */
    static final int[][] PREVIEW_NIGHT = {
            {-9728149, -4430983, -12739450, -12943425, -10058835, -7899713, -6527325, -2857905, -3573713, -5733342, -9531595, -6982567, -6669747, -13217670, -10656399, -9743804},
            {-15459820, -14937580, -15590374, -15591652, -15591908, -15461860, -15003108, -14937326, -14936302, -14935790, -15197166, -14936558, -14937580, -15591908, -15395047, -14936558},
            {-14735073, -13951712, -14865624, -14867413, -14867925, -14672597, -14082773, -13951203, -13950179, -13949155, -14275811, -13950179, -13951713, -14867925, -14671065, -13950435},
            {-1314581, -857621, -1445136, -1446414, -1446670, -1316366, -923150, -857367, -856599, -856087, -1117463, -856599, -857622, -1446670, -1315345, -922391},
            {-7165294, -5598568, -7165276, -7168086, -7168854, -6778198, -5795158, -5597550, -5595758, -5594222, -6182254, -5595758, -5598569, -7169110, -6972248, -5596270},
            {-12494783, -10014145, -13473957, -13480345, -13285276, -12635545, -10798752, -10012110, -10007758, -10004174, -11245774, -10466503, -10014148, -13482393, -12235948, -10598341},
            {-14339547, -13425625, -14404816, -14406605, -14407117, -14212045, -13556685, -13425116, -13423836, -13422812, -13815004, -13423836, -13425625, -14407117, -14210256, -13424348},
            {-6507108, -4810079, -6637904, -6641226, -6641994, -6186314, -5006666, -4808806, -4806502, -4804710, -5458278, -4806758, -4810080, -6642250, -6248527, -4807526},
            {-15525613, -15003629, -15721703, -15722981, -15723237, -15527909, -15069157, -15003120, -15002352, -15001584, -15262960, -15002352, -15003630, -15723493, -15461096, -15002607},
            {-15064294, -14346212, -15194846, -15196379, -15196891, -15001563, -14477275, -14345704, -14344680, -14343912, -14670568, -14344680, -14346213, -15196891, -14934494, -14344936},
    };
    // 各区预览色对应的主题属性，下标与 PREVIEW_DAY / PREVIEW_NIGHT 的行对齐
    static final int[] PREVIEW_ATTRS = {
            R.attr.mpBrandGreen, R.attr.mpPageBackground, R.attr.mpCardSurface,
            R.attr.mpTextPrimary, R.attr.mpTextSecondary, R.attr.mpChatBubbleSent,
            R.attr.mpChatBubbleReceived, R.attr.mpChatAsideText, R.attr.mpChatBackground,
            R.attr.mpChatInputBar};

    /**
     * Maps a region key to its row index in every region-indexed table, or returns -1 if the key
     * is not one of the ten. Callers must test for -1 before indexing, because STYLES[-1] or
     * CUSTOM_STYLES[-1] would throw ArrayIndexOutOfBoundsException.
     */
    static int regionIndex(String key) {
        // Linear scan over ten entries with no map kept alongside; if a key were ever duplicated,
        // the first match would win.
        for (int i = 0; i < REGION_KEYS.length; i++) {
            // equals is called on the array element, not on key, so a null key never matches and
            // yields -1 instead of a NullPointerException. Matching is exact and case-sensitive:
            // "text2" gives 4, "Text2" gives -1.
            if (REGION_KEYS[i].equals(key)) {
                // The index found here is equally valid for REGION_NAMES, REGION_HINTS,
                // PREVIEW_ATTRS, REGION_ATTRS, CUSTOM_COLORS and CUSTOM_STYLES, since they all
                // share this order.
                return i;
            }
        }
        // Reached for unknown, misspelled or null keys; -1 is the only failure signal, and no
        // exception is thrown.
        return -1;
    }

    /**
     * Maps a hue key to its column index in PREVIEW_DAY, PREVIEW_NIGHT and STYLES, and to its
     * position in HUE_CODES and HUE_NAMES, or returns -1 if the key is unknown. Worked example:
     * hueIndex("ink") returns 13, and with regionIndex("text2") = 4 the overlay is STYLES[4][13],
     * ThemeOverlay_Daldenia_Region_text2_ink.
     */
    static int hueIndex(String key) {
        // The same exact, case-sensitive scan as regionIndex, here over sixteen entries.
        for (int i = 0; i < HUE_KEYS.length; i++) {
            // Null-safe for the same reason as in regionIndex: the call is made on the non-null
            // array element, so a null key just falls through to -1.
            if (HUE_KEYS[i].equals(key)) {
                // The returned column is also the hue's position in each row of PREVIEW_DAY and
                // PREVIEW_NIGHT, so one lookup serves both the style table and the preview tables.
                return i;
            }
        }
        // As with regionIndex, callers must check for -1 before using the result as a column
        // index.
        return -1;
    }

    // ---- 十区 × 十六叠色，逐一指向对应的叠色 style ----
    static final int[][] STYLES = {
            {R.style.ThemeOverlay_Daldenia_Region_brand_sage, R.style.ThemeOverlay_Daldenia_Region_brand_rose, R.style.ThemeOverlay_Daldenia_Region_brand_mint, R.style.ThemeOverlay_Daldenia_Region_brand_lake, R.style.ThemeOverlay_Daldenia_Region_brand_haze, R.style.ThemeOverlay_Daldenia_Region_brand_lavender, R.style.ThemeOverlay_Daldenia_Region_brand_taro, R.style.ThemeOverlay_Daldenia_Region_brand_coral, R.style.ThemeOverlay_Daldenia_Region_brand_apricot, R.style.ThemeOverlay_Daldenia_Region_brand_mustard, R.style.ThemeOverlay_Daldenia_Region_brand_matcha, R.style.ThemeOverlay_Daldenia_Region_brand_milktea, R.style.ThemeOverlay_Daldenia_Region_brand_wine, R.style.ThemeOverlay_Daldenia_Region_brand_ink, R.style.ThemeOverlay_Daldenia_Region_brand_graphite, R.style.ThemeOverlay_Daldenia_Region_brand_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_page_sage, R.style.ThemeOverlay_Daldenia_Region_page_rose, R.style.ThemeOverlay_Daldenia_Region_page_mint, R.style.ThemeOverlay_Daldenia_Region_page_lake, R.style.ThemeOverlay_Daldenia_Region_page_haze, R.style.ThemeOverlay_Daldenia_Region_page_lavender, R.style.ThemeOverlay_Daldenia_Region_page_taro, R.style.ThemeOverlay_Daldenia_Region_page_coral, R.style.ThemeOverlay_Daldenia_Region_page_apricot, R.style.ThemeOverlay_Daldenia_Region_page_mustard, R.style.ThemeOverlay_Daldenia_Region_page_matcha, R.style.ThemeOverlay_Daldenia_Region_page_milktea, R.style.ThemeOverlay_Daldenia_Region_page_wine, R.style.ThemeOverlay_Daldenia_Region_page_ink, R.style.ThemeOverlay_Daldenia_Region_page_graphite, R.style.ThemeOverlay_Daldenia_Region_page_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_card_sage, R.style.ThemeOverlay_Daldenia_Region_card_rose, R.style.ThemeOverlay_Daldenia_Region_card_mint, R.style.ThemeOverlay_Daldenia_Region_card_lake, R.style.ThemeOverlay_Daldenia_Region_card_haze, R.style.ThemeOverlay_Daldenia_Region_card_lavender, R.style.ThemeOverlay_Daldenia_Region_card_taro, R.style.ThemeOverlay_Daldenia_Region_card_coral, R.style.ThemeOverlay_Daldenia_Region_card_apricot, R.style.ThemeOverlay_Daldenia_Region_card_mustard, R.style.ThemeOverlay_Daldenia_Region_card_matcha, R.style.ThemeOverlay_Daldenia_Region_card_milktea, R.style.ThemeOverlay_Daldenia_Region_card_wine, R.style.ThemeOverlay_Daldenia_Region_card_ink, R.style.ThemeOverlay_Daldenia_Region_card_graphite, R.style.ThemeOverlay_Daldenia_Region_card_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_text_sage, R.style.ThemeOverlay_Daldenia_Region_text_rose, R.style.ThemeOverlay_Daldenia_Region_text_mint, R.style.ThemeOverlay_Daldenia_Region_text_lake, R.style.ThemeOverlay_Daldenia_Region_text_haze, R.style.ThemeOverlay_Daldenia_Region_text_lavender, R.style.ThemeOverlay_Daldenia_Region_text_taro, R.style.ThemeOverlay_Daldenia_Region_text_coral, R.style.ThemeOverlay_Daldenia_Region_text_apricot, R.style.ThemeOverlay_Daldenia_Region_text_mustard, R.style.ThemeOverlay_Daldenia_Region_text_matcha, R.style.ThemeOverlay_Daldenia_Region_text_milktea, R.style.ThemeOverlay_Daldenia_Region_text_wine, R.style.ThemeOverlay_Daldenia_Region_text_ink, R.style.ThemeOverlay_Daldenia_Region_text_graphite, R.style.ThemeOverlay_Daldenia_Region_text_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_text2_sage, R.style.ThemeOverlay_Daldenia_Region_text2_rose, R.style.ThemeOverlay_Daldenia_Region_text2_mint, R.style.ThemeOverlay_Daldenia_Region_text2_lake, R.style.ThemeOverlay_Daldenia_Region_text2_haze, R.style.ThemeOverlay_Daldenia_Region_text2_lavender, R.style.ThemeOverlay_Daldenia_Region_text2_taro, R.style.ThemeOverlay_Daldenia_Region_text2_coral, R.style.ThemeOverlay_Daldenia_Region_text2_apricot, R.style.ThemeOverlay_Daldenia_Region_text2_mustard, R.style.ThemeOverlay_Daldenia_Region_text2_matcha, R.style.ThemeOverlay_Daldenia_Region_text2_milktea, R.style.ThemeOverlay_Daldenia_Region_text2_wine, R.style.ThemeOverlay_Daldenia_Region_text2_ink, R.style.ThemeOverlay_Daldenia_Region_text2_graphite, R.style.ThemeOverlay_Daldenia_Region_text2_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_sent_sage, R.style.ThemeOverlay_Daldenia_Region_sent_rose, R.style.ThemeOverlay_Daldenia_Region_sent_mint, R.style.ThemeOverlay_Daldenia_Region_sent_lake, R.style.ThemeOverlay_Daldenia_Region_sent_haze, R.style.ThemeOverlay_Daldenia_Region_sent_lavender, R.style.ThemeOverlay_Daldenia_Region_sent_taro, R.style.ThemeOverlay_Daldenia_Region_sent_coral, R.style.ThemeOverlay_Daldenia_Region_sent_apricot, R.style.ThemeOverlay_Daldenia_Region_sent_mustard, R.style.ThemeOverlay_Daldenia_Region_sent_matcha, R.style.ThemeOverlay_Daldenia_Region_sent_milktea, R.style.ThemeOverlay_Daldenia_Region_sent_wine, R.style.ThemeOverlay_Daldenia_Region_sent_ink, R.style.ThemeOverlay_Daldenia_Region_sent_graphite, R.style.ThemeOverlay_Daldenia_Region_sent_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_received_sage, R.style.ThemeOverlay_Daldenia_Region_received_rose, R.style.ThemeOverlay_Daldenia_Region_received_mint, R.style.ThemeOverlay_Daldenia_Region_received_lake, R.style.ThemeOverlay_Daldenia_Region_received_haze, R.style.ThemeOverlay_Daldenia_Region_received_lavender, R.style.ThemeOverlay_Daldenia_Region_received_taro, R.style.ThemeOverlay_Daldenia_Region_received_coral, R.style.ThemeOverlay_Daldenia_Region_received_apricot, R.style.ThemeOverlay_Daldenia_Region_received_mustard, R.style.ThemeOverlay_Daldenia_Region_received_matcha, R.style.ThemeOverlay_Daldenia_Region_received_milktea, R.style.ThemeOverlay_Daldenia_Region_received_wine, R.style.ThemeOverlay_Daldenia_Region_received_ink, R.style.ThemeOverlay_Daldenia_Region_received_graphite, R.style.ThemeOverlay_Daldenia_Region_received_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_aside_sage, R.style.ThemeOverlay_Daldenia_Region_aside_rose, R.style.ThemeOverlay_Daldenia_Region_aside_mint, R.style.ThemeOverlay_Daldenia_Region_aside_lake, R.style.ThemeOverlay_Daldenia_Region_aside_haze, R.style.ThemeOverlay_Daldenia_Region_aside_lavender, R.style.ThemeOverlay_Daldenia_Region_aside_taro, R.style.ThemeOverlay_Daldenia_Region_aside_coral, R.style.ThemeOverlay_Daldenia_Region_aside_apricot, R.style.ThemeOverlay_Daldenia_Region_aside_mustard, R.style.ThemeOverlay_Daldenia_Region_aside_matcha, R.style.ThemeOverlay_Daldenia_Region_aside_milktea, R.style.ThemeOverlay_Daldenia_Region_aside_wine, R.style.ThemeOverlay_Daldenia_Region_aside_ink, R.style.ThemeOverlay_Daldenia_Region_aside_graphite, R.style.ThemeOverlay_Daldenia_Region_aside_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_chat_sage, R.style.ThemeOverlay_Daldenia_Region_chat_rose, R.style.ThemeOverlay_Daldenia_Region_chat_mint, R.style.ThemeOverlay_Daldenia_Region_chat_lake, R.style.ThemeOverlay_Daldenia_Region_chat_haze, R.style.ThemeOverlay_Daldenia_Region_chat_lavender, R.style.ThemeOverlay_Daldenia_Region_chat_taro, R.style.ThemeOverlay_Daldenia_Region_chat_coral, R.style.ThemeOverlay_Daldenia_Region_chat_apricot, R.style.ThemeOverlay_Daldenia_Region_chat_mustard, R.style.ThemeOverlay_Daldenia_Region_chat_matcha, R.style.ThemeOverlay_Daldenia_Region_chat_milktea, R.style.ThemeOverlay_Daldenia_Region_chat_wine, R.style.ThemeOverlay_Daldenia_Region_chat_ink, R.style.ThemeOverlay_Daldenia_Region_chat_graphite, R.style.ThemeOverlay_Daldenia_Region_chat_cocoa},
            {R.style.ThemeOverlay_Daldenia_Region_input_sage, R.style.ThemeOverlay_Daldenia_Region_input_rose, R.style.ThemeOverlay_Daldenia_Region_input_mint, R.style.ThemeOverlay_Daldenia_Region_input_lake, R.style.ThemeOverlay_Daldenia_Region_input_haze, R.style.ThemeOverlay_Daldenia_Region_input_lavender, R.style.ThemeOverlay_Daldenia_Region_input_taro, R.style.ThemeOverlay_Daldenia_Region_input_coral, R.style.ThemeOverlay_Daldenia_Region_input_apricot, R.style.ThemeOverlay_Daldenia_Region_input_mustard, R.style.ThemeOverlay_Daldenia_Region_input_matcha, R.style.ThemeOverlay_Daldenia_Region_input_milktea, R.style.ThemeOverlay_Daldenia_Region_input_wine, R.style.ThemeOverlay_Daldenia_Region_input_ink, R.style.ThemeOverlay_Daldenia_Region_input_graphite, R.style.ThemeOverlay_Daldenia_Region_input_cocoa},
    };

    // ---- 自定义通道：各区覆盖的属性名、对应的自定义颜色资源与叠色 style ----
    static final String[][] REGION_ATTRS = {
            {"mpBrandGreen", "mpBrandGreenPressed", "mpBrandGreenDeep", "mpBrandGreenSoft", "mpBrandGreenSoftPressed",
                    "mpChipStrokeActive", "mpCharacterProfileSend", "mpCharacterProfileSendPressed"},
            {"mpPageBackground"},
            {"mpCardSurface", "mpSettingsCardSurface", "mpPageSurface", "mpBottomNavigationSurface", "mpSearchSurface",
                    "mpCardStroke", "mpLineSoft", "mpDividerSurface", "mpRowPressed"},
            {"mpTextPrimary", "mpIconPrimary"},
            {"mpTextSecondary", "mpTextHint", "mpChevron"},
            {"mpChatBubbleSent", "mpChatBubbleSentText"},
            {"mpChatBubbleReceived", "mpChatBubbleReceivedText"},
            {"mpChatAsideText", "mpChatAsideSentText"},
            {"mpChatBackground", "mpChatPatternLine"},
            {"mpChatInputBar", "mpChatInputField", "mpChatInputHint"},
    };
    /**
     * Color resources for the custom channel, parallel to REGION_ATTRS entry by entry, so
     * CUSTOM_COLORS[r][j] supplies the color for attribute REGION_ATTRS[r][j]. Row lengths vary by
     * region (8 for brand, 1 for page, 9 for card, 2 or 3 elsewhere) and match REGION_ATTRS row
     * for row. An attribute added to or removed from a region must therefore be changed at the
     * same position in both tables.
     */
    static final int[][] CUSTOM_COLORS = {
            {R.color.custom_mpBrandGreen, R.color.custom_mpBrandGreenPressed, R.color.custom_mpBrandGreenDeep, R.color.custom_mpBrandGreenSoft, R.color.custom_mpBrandGreenSoftPressed, R.color.custom_mpChipStrokeActive, R.color.custom_mpCharacterProfileSend, R.color.custom_mpCharacterProfileSendPressed},
            {R.color.custom_mpPageBackground},
            {R.color.custom_mpCardSurface, R.color.custom_mpSettingsCardSurface, R.color.custom_mpPageSurface, R.color.custom_mpBottomNavigationSurface, R.color.custom_mpSearchSurface, R.color.custom_mpCardStroke, R.color.custom_mpLineSoft, R.color.custom_mpDividerSurface, R.color.custom_mpRowPressed},
            {R.color.custom_mpTextPrimary, R.color.custom_mpIconPrimary},
            {R.color.custom_mpTextSecondary, R.color.custom_mpTextHint, R.color.custom_mpChevron},
            {R.color.custom_mpChatBubbleSent, R.color.custom_mpChatBubbleSentText},
            {R.color.custom_mpChatBubbleReceived, R.color.custom_mpChatBubbleReceivedText},
            {R.color.custom_mpChatAsideText, R.color.custom_mpChatAsideSentText},
            {R.color.custom_mpChatBackground, R.color.custom_mpChatPatternLine},
            {R.color.custom_mpChatInputBar, R.color.custom_mpChatInputField, R.color.custom_mpChatInputHint},
    };
    /**
     * One custom overlay style per region, in REGION_KEYS order, serving as the custom-channel
     * counterpart of a STYLES row. It is indexed by region alone, since this array has no hue
     * dimension. For example, regionIndex("chat") = 8 selects ThemeOverlay_Daldenia_Custom_chat.
     */
    static final int[] CUSTOM_STYLES = {
            R.style.ThemeOverlay_Daldenia_Custom_brand, R.style.ThemeOverlay_Daldenia_Custom_page, R.style.ThemeOverlay_Daldenia_Custom_card, R.style.ThemeOverlay_Daldenia_Custom_text, R.style.ThemeOverlay_Daldenia_Custom_text2, R.style.ThemeOverlay_Daldenia_Custom_sent, R.style.ThemeOverlay_Daldenia_Custom_received, R.style.ThemeOverlay_Daldenia_Custom_aside, R.style.ThemeOverlay_Daldenia_Custom_chat, R.style.ThemeOverlay_Daldenia_Custom_input,
    };
}
