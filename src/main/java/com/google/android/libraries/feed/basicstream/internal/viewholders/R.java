package com.google.android.libraries.feed.basicstream.internal.viewholders;

/**
 * Resource ids used by the stream view holders.
 */

public final class R {
    private R() { }

    /**
     * Contains style ids
     */
    public static final class style {
        private style() { }

        public static final int FeedBlackTitle1 = 2132017393;
        public static final int FeedBlueButtonText2 = 2132017394;
        public static final int FeedBlueTitle = 2132017395;
        public static final int FeedButtonCompatBase = 2132017396;
        public static final int FeedMenuTextPaddingStyle = 2132017397;
        public static final int FeedRobotoMediumStyle = 2132017398;
        public static final int FeedSuggestionCardAction = 2132017399;
        public static final int FeedTextButton = 2132017400;
        public static final int gm_font_weight_black = 2132017901;
        public static final int gm_font_weight_light = 2132017902;
        public static final int gm_font_weight_medium = 2132017903;
        public static final int gm_font_weight_regular = 2132017904;
        public static final int gm_font_weight_thin = 2132017905;
    }

    /**
     * Contains string ids
     */
    public static final class string {
        private string() { }

        public static final int feed_refresh = 2131952488;
        public static final int more_button_label = 2131952700;
        public static final int no_suggestions = 2131952757;
        public static final int snackbar_fetch_failed = 2131953151;
        public static final int snackbar_fetch_no_new_suggestions = 2131953152;
        public static final int suggestions_section_empty = 2131953178;
        public static final int zero_state_text_afternoon = 2131953397;
        public static final int zero_state_text_evening = 2131953398;
        public static final int zero_state_text_morning = 2131953399;
    }

    /**
     * Contains layout ids
     */
    public static final class layout {
        private layout() { }

        public static final int feed_more_button = 2131624144;
        public static final int feed_simple_list_item = 2131624145;
        public static final int feed_spinner_gone = 2131624146;
        public static final int no_content = 2131624239;
        public static final int zero_state = 2131624377;

    }

    /**
     * Contains view ids
     */
    public static final class id {
        private id() { }

        public static final int action_button = 2131427362;
        public static final int body_text = 2131427437;
        public static final int feed_content_card = 2131427784;
        public static final int feed_simple_list_item = 2131427785;
        public static final int feed_stream_recycler_view = 2131427786;
        public static final int image = 2131427868;
        public static final int loading_spinner = 2131427916;
        public static final int more_button = 2131427982;
        public static final int no_content = 2131428056;
        public static final int title_text = 2131428485;
        public static final int zero_state = 2131428605;
        public static final int zero_state_container = 2131428606;
    }

    /**
     * Contains drawable ids
     */
    public static final class drawable {
        private drawable() { }

        public static final int feed_button_borderless_compat_shape = 2131231046;
        public static final int feed_button_compat_shape = 2131231047;
        public static final int feed_text_ripple_drawable = 2131231048;
        public static final int ntp_all_dismissed_white = 2131231458;
        public static final int piet_clickable_ripple = 2131231479;

    }

    /**
     * Contains dimen ids
     */
    public static final class dimen {
        private dimen() { }

        public static final int button_compat_radius = 2131165301;
        public static final int menu_width_multiple = 2131165594;
        public static final int more_button_padding = 2131165601;
        public static final int no_content_corner_radius = 2131165661;
        public static final int no_content_padding = 2131165662;
        public static final int no_content_text_padding = 2131165663;
        public static final int no_content_text_size = 2131165664;
        public static final int snippets_padding = 2131165782;
        public static final int sp12_text_size = 2131165787;
        public static final int sp14_text_size = 2131165788;
        public static final int sp16_text_size = 2131165789;
        public static final int sp18_text_size = 2131165790;
        public static final int sp24_text_size = 2131165791;
        public static final int text_size_large = 2131165820;
        public static final int text_size_medium = 2131165822;
        public static final int zero_state_button_margin_top = 2131165887;
        public static final int zero_state_button_text_size = 2131165888;
        public static final int zero_state_image_length = 2131165889;
        public static final int zero_state_image_margin_bottom = 2131165890;
        public static final int zero_state_image_margin_side = 2131165891;
        public static final int zero_state_image_margin_top = 2131165892;
        public static final int zero_state_title_margin_bottom = 2131165893;
    }

    /**
     * Contains color ids
     */
    public static final class color {
        private color() { }

        public static final int black_alpha_54 = 2131099693;
        public static final int black_alpha_87 = 2131099695;
        public static final int button_compat_color = 2131099711;
        public static final int feed_alpha_10_modern_blue_600 = 2131099824;
        public static final int feed_default_text_color = 2131099825;
        public static final int feed_default_text_color_secondary = 2131099826;
        public static final int feed_modern_blue_600 = 2131099827;
        public static final int feed_modern_grey_700 = 2131099828;
        public static final int feed_modern_grey_900 = 2131099829;
        public static final int google_blue_500 = 2131099842;
    }
}
