package com.daldenia.cn;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int activity_close_enter = 2130771980;
        public static int activity_close_enter_fluent = 2130771981;
        public static int activity_close_exit = 2130771982;
        public static int activity_close_exit_fluent = 2130771983;
        public static int activity_none = 2130771984;
        public static int activity_open_enter = 2130771985;
        public static int activity_open_enter_fluent = 2130771986;
        public static int activity_open_exit = 2130771987;
        public static int activity_open_exit_fluent = 2130771988;
        public static int dialog_decision_in = 2130772006;
        public static int dialog_scale_in = 2130772007;
        public static int dialog_scale_out = 2130772008;
        public static int sheet_slide_in = 2130772025;
        public static int sheet_slide_out = 2130772026;
    }

    public static final class array {
        private array() {
        }

        public static int calendar_weekday_short = 2130903040;
        public static int cost_control_weekdays = 2130903041;
        public static int fallback_servers = 2130903042;
        public static int legal_privacy_section_bodies = 2130903043;
        public static int legal_privacy_section_titles = 2130903044;
        public static int legal_statement_section_bodies = 2130903045;
        public static int legal_statement_section_titles = 2130903046;
        public static int v153_weekday_short = 2130903047;
        public static int voice_insert_labels = 2130903048;
    }

    public static final class attr {
        private attr() {
        }

        public static int mpAuthIcon = 2130969366;
        public static int mpAvatarBlockEnd = 2130969367;
        public static int mpAvatarBlockStart = 2130969368;
        public static int mpAvatarBlockStroke = 2130969369;
        public static int mpBottomNavigationSurface = 2130969370;
        public static int mpBrandGreen = 2130969371;
        public static int mpBrandGreenDeep = 2130969372;
        public static int mpBrandGreenPressed = 2130969373;
        public static int mpBrandGreenSoft = 2130969374;
        public static int mpBrandGreenSoftPressed = 2130969375;
        public static int mpButtonDisabled = 2130969376;
        public static int mpButtonPlain = 2130969377;
        public static int mpButtonPlainPressed = 2130969378;
        public static int mpCardStroke = 2130969379;
        public static int mpCardSurface = 2130969380;
        public static int mpCharacterProfileCoverPlaceholder = 2130969381;
        public static int mpCharacterProfileSend = 2130969382;
        public static int mpCharacterProfileSendPressed = 2130969383;
        public static int mpCharacterProfileSubText = 2130969384;
        public static int mpCharacterProfileSurface = 2130969385;
        public static int mpCharacterProfileText = 2130969386;
        public static int mpChartBarSoft = 2130969387;
        public static int mpChatAsideSentText = 2130969388;
        public static int mpChatAsideText = 2130969389;
        public static int mpChatBackground = 2130969390;
        public static int mpChatBubbleReceived = 2130969391;
        public static int mpChatBubbleReceivedText = 2130969392;
        public static int mpChatBubbleSent = 2130969393;
        public static int mpChatBubbleSentText = 2130969394;
        public static int mpChatInputBar = 2130969395;
        public static int mpChatInputField = 2130969396;
        public static int mpChatInputHint = 2130969397;
        public static int mpChatPatternLine = 2130969398;
        public static int mpChatTimePill = 2130969399;
        public static int mpChatTimePillText = 2130969400;
        public static int mpChatTimeText = 2130969401;
        public static int mpCheckStroke = 2130969402;
        public static int mpChevron = 2130969403;
        public static int mpChipStroke = 2130969404;
        public static int mpChipStrokeActive = 2130969405;
        public static int mpCoverScrim = 2130969406;
        public static int mpDangerRed = 2130969407;
        public static int mpDangerSoft = 2130969408;
        public static int mpDangerStroke = 2130969409;
        public static int mpDashStroke = 2130969410;
        public static int mpDividerSurface = 2130969411;
        public static int mpEventInviteScene = 2130969412;
        public static int mpEventPromoScene = 2130969413;
        public static int mpEventSceneScreen = 2130969414;
        public static int mpEventSceneTag = 2130969415;
        public static int mpEventVoiceScene = 2130969416;
        public static int mpIconPrimary = 2130969417;
        public static int mpLineSoft = 2130969418;
        public static int mpMascotBlush = 2130969419;
        public static int mpMascotCardSurface = 2130969420;
        public static int mpMascotCardTag = 2130969421;
        public static int mpMascotFace = 2130969422;
        public static int mpMascotLine = 2130969423;
        public static int mpMascotOutline = 2130969424;
        public static int mpPageBackground = 2130969425;
        public static int mpPageSurface = 2130969426;
        public static int mpPlaceholderDefault = 2130969427;
        public static int mpPlaceholderSelected = 2130969428;
        public static int mpProfileHeaderSurface = 2130969429;
        public static int mpRowPressed = 2130969430;
        public static int mpSearchSurface = 2130969431;
        public static int mpSegmentThumb = 2130969432;
        public static int mpSegmentTrack = 2130969433;
        public static int mpSettingsCardSurface = 2130969434;
        public static int mpSheetGrip = 2130969435;
        public static int mpSliderTrack = 2130969436;
        public static int mpStickerThumb = 2130969437;
        public static int mpSurfaceMuted = 2130969438;
        public static int mpTagOnImage = 2130969439;
        public static int mpTextDisabled = 2130969440;
        public static int mpTextHint = 2130969441;
        public static int mpTextPrimary = 2130969442;
        public static int mpTextSecondary = 2130969443;
        public static int mpUsageCatFace = 2130969444;
        public static int mpUsageCatOutline = 2130969445;
        public static int mpUsageFillHigh = 2130969446;
        public static int mpUsageFillLow = 2130969447;
        public static int mpUsageFillMid = 2130969448;
        public static int mpUsageTrack = 2130969449;
        public static int mpVoiceRecordBubble = 2130969450;
        public static int mpWarnAccent = 2130969451;
    }

    public static final class bool {
        private bool() {
        }

        public static int lightSystemBars = 2131034117;
    }

    public static final class color {
        private color() {
        }

        public static int authErrorBorder = 2131099677;
        public static int authField = 2131099678;
        public static int authFieldBorder = 2131099679;
        public static int authFieldFocused = 2131099680;
        public static int authIcon = 2131099681;
        public static int authNoticeErrorSurface = 2131099682;
        public static int authNoticeSuccessSurface = 2131099683;
        public static int authPage = 2131099684;
        public static int authSage = 2131099685;
        public static int authSageDeep = 2131099686;
        public static int authSageHighlight = 2131099687;
        public static int authSagePressed = 2131099688;
        public static int authSuccessBorder = 2131099689;
        public static int auth_field_icon = 2131099690;
        public static int avatar_block_end = 2131099691;
        public static int avatar_block_start = 2131099692;
        public static int avatar_block_stroke = 2131099693;
        public static int bottom_navigation_surface = 2131099698;
        public static int brand_green = 2131099699;
        public static int brand_green_deep = 2131099700;
        public static int brand_green_pressed = 2131099701;
        public static int brand_green_soft = 2131099702;
        public static int brand_green_soft_pressed = 2131099703;
        public static int button_disabled = 2131099710;
        public static int button_plain = 2131099713;
        public static int button_plain_pressed = 2131099714;
        public static int card_stroke = 2131099717;
        public static int card_surface = 2131099718;
        public static int characterProfileOverlay = 2131099723;
        public static int characterProfileOverlayPressed = 2131099724;
        public static int character_profile_cover_placeholder = 2131099725;
        public static int character_profile_send = 2131099726;
        public static int character_profile_send_pressed = 2131099727;
        public static int character_profile_sub_text = 2131099728;
        public static int character_profile_surface = 2131099729;
        public static int character_profile_text = 2131099730;
        public static int chart_bar_soft = 2131099731;
        public static int chatHeaderOnImage = 2131099732;
        public static int chatTimePillOnImage = 2131099733;
        public static int chatTimePillTextOnImage = 2131099734;
        public static int chatTimeTextOnImage = 2131099735;
        public static int chat_aside_sent_text = 2131099736;
        public static int chat_aside_text = 2131099737;
        public static int chat_background = 2131099738;
        public static int chat_bubble_received = 2131099739;
        public static int chat_bubble_received_text = 2131099740;
        public static int chat_bubble_sent = 2131099741;
        public static int chat_bubble_sent_text = 2131099742;
        public static int chat_input_bar = 2131099743;
        public static int chat_input_field = 2131099744;
        public static int chat_input_hint = 2131099745;
        public static int chat_pattern_line = 2131099746;
        public static int chat_time_pill = 2131099747;
        public static int chat_time_pill_text = 2131099748;
        public static int chat_time_text = 2131099749;
        public static int check_stroke = 2131099750;
        public static int chevron = 2131099751;
        public static int chip_stroke = 2131099752;
        public static int chip_stroke_active = 2131099753;
        public static int cs_badge_surface = 2131099754;
        public static int cs_badge_text = 2131099755;
        public static int cs_gift_surface = 2131099756;
        public static int cs_gift_text = 2131099757;
        public static int cs_packet_surface = 2131099758;
        public static int cs_packet_text = 2131099759;
        public static int cs_thumb_surface = 2131099760;
        public static int custom_mpBottomNavigationSurface = 2131099761;
        public static int custom_mpBrandGreen = 2131099762;
        public static int custom_mpBrandGreenDeep = 2131099763;
        public static int custom_mpBrandGreenPressed = 2131099764;
        public static int custom_mpBrandGreenSoft = 2131099765;
        public static int custom_mpBrandGreenSoftPressed = 2131099766;
        public static int custom_mpCardStroke = 2131099767;
        public static int custom_mpCardSurface = 2131099768;
        public static int custom_mpCharacterProfileSend = 2131099769;
        public static int custom_mpCharacterProfileSendPressed = 2131099770;
        public static int custom_mpChatAsideSentText = 2131099771;
        public static int custom_mpChatAsideText = 2131099772;
        public static int custom_mpChatBackground = 2131099773;
        public static int custom_mpChatBubbleReceived = 2131099774;
        public static int custom_mpChatBubbleReceivedText = 2131099775;
        public static int custom_mpChatBubbleSent = 2131099776;
        public static int custom_mpChatBubbleSentText = 2131099777;
        public static int custom_mpChatInputBar = 2131099778;
        public static int custom_mpChatInputField = 2131099779;
        public static int custom_mpChatInputHint = 2131099780;
        public static int custom_mpChatPatternLine = 2131099781;
        public static int custom_mpChevron = 2131099782;
        public static int custom_mpChipStrokeActive = 2131099783;
        public static int custom_mpDividerSurface = 2131099784;
        public static int custom_mpIconPrimary = 2131099785;
        public static int custom_mpLineSoft = 2131099786;
        public static int custom_mpPageBackground = 2131099787;
        public static int custom_mpPageSurface = 2131099788;
        public static int custom_mpRowPressed = 2131099789;
        public static int custom_mpSearchSurface = 2131099790;
        public static int custom_mpSettingsCardSurface = 2131099791;
        public static int custom_mpTextHint = 2131099792;
        public static int custom_mpTextPrimary = 2131099793;
        public static int custom_mpTextSecondary = 2131099794;
        public static int danger_red = 2131099795;
        public static int danger_soft = 2131099796;
        public static int danger_stroke = 2131099797;
        public static int dash_stroke = 2131099798;
        public static int divider_surface = 2131099841;
        public static int eventPromoScene = 2131099844;
        public static int eventSceneGift = 2131099845;
        public static int eventSceneGlow = 2131099846;
        public static int eventSceneScreen = 2131099847;
        public static int eventVoiceScene = 2131099848;
        public static int event_invite_scene = 2131099849;
        public static int event_scene_tag = 2131099850;
        public static int icon_primary = 2131099855;
        public static int inAppPopupAvatar = 2131099856;
        public static int inAppPopupMessage = 2131099857;
        public static int inAppPopupName = 2131099858;
        public static int inAppPopupSurface = 2131099859;
        public static int latencyYellow = 2131099860;
        public static int launcherBackground = 2131099861;
        public static int line_soft = 2131099862;
        public static int mascot_blush = 2131100276;
        public static int mascot_card_surface = 2131100277;
        public static int mascot_card_tag = 2131100278;
        public static int mascot_face = 2131100279;
        public static int mascot_line = 2131100280;
        public static int mascot_outline = 2131100281;
        public static int model_status_down_surface = 2131100438;
        public static int model_status_down_text = 2131100439;
        public static int model_status_ok_surface = 2131100440;
        public static int model_status_ok_text = 2131100441;
        public static int model_status_warn_surface = 2131100442;
        public static int model_status_warn_text = 2131100443;
        public static int moments_send_text = 2131100444;
        public static int navPressed = 2131100500;
        public static int onBrand = 2131100503;
        public static int page_background = 2131100504;
        public static int page_surface = 2131100505;
        public static int placeholder_default = 2131100506;
        public static int placeholder_selected = 2131100507;
        public static int popupStroke = 2131100509;
        public static int pressedOverlay = 2131100510;
        public static int profile_header_surface = 2131100519;
        public static int promoStatusPendingSurface = 2131100520;
        public static int promoStatusPendingText = 2131100521;
        public static int row_pressed = 2131100524;
        public static int search_surface = 2131100525;
        public static int segment_thumb = 2131100530;
        public static int segment_track = 2131100531;
        public static int settings_card_surface = 2131100532;
        public static int sheet_grip = 2131100533;
        public static int slider_track = 2131100534;
        public static int sticker_thumb = 2131100535;
        public static int surface_muted = 2131100536;
        public static int text_action_green = 2131100543;
        public static int text_disabled = 2131100544;
        public static int text_field = 2131100545;
        public static int text_hint = 2131100546;
        public static int text_on_primary = 2131100547;
        public static int text_primary = 2131100548;
        public static int text_secondary = 2131100549;
        public static int toastStroke = 2131100550;
        public static int uptimeEmpty = 2131100553;
        public static int uptimeFail = 2131100554;
        public static int uptimeOk = 2131100555;
        public static int uptimeTipBackground = 2131100556;
        public static int uptimeTipText = 2131100557;
        public static int usageFish = 2131100558;
        public static int usage_cat_face = 2131100559;
        public static int usage_cat_outline = 2131100560;
        public static int usage_fill_high = 2131100561;
        public static int usage_fill_low = 2131100562;
        public static int usage_fill_mid = 2131100563;
        public static int usage_track = 2131100564;
        public static int voice_chip_warn_bg = 2131100565;
        public static int voice_chip_warn_text = 2131100566;
        public static int voice_danger = 2131100567;
        public static int voice_record_bubble = 2131100568;
        public static int warn_accent = 2131100569;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int page_margin = 2131165971;
        public static int radius_lg = 2131165973;
        public static int radius_md = 2131165974;
        public static int radius_pill = 2131165975;
        public static int radius_sm = 2131165976;
        public static int radius_xl = 2131165977;
        public static int row_avatar = 2131165978;
        public static int row_avatar_size = 2131165979;
        public static int row_button = 2131165980;
        public static int row_divider_inset = 2131165981;
        public static int row_divider_inset_avatar = 2131165982;
        public static int row_padding_horizontal = 2131165983;
        public static int row_sheet_option = 2131165984;
        public static int row_single = 2131165985;
        public static int text_body = 2131165986;
        public static int text_button = 2131165987;
        public static int text_caption = 2131165988;
        public static int text_display = 2131165989;
        public static int text_display_lg = 2131165990;
        public static int text_footnote = 2131165991;
        public static int text_secondary = 2131165992;
        public static int text_title = 2131165993;
    }
}
