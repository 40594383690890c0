package com.vallenex.android;

public final class R {
    public static final class array {
        public static final int channel_filters = 2131558400;
        public static final int dimensions = 2131558401;
    }

    public static final class bool {
        public static final int prefetch_epg = 2131492866;
        public static final int tablet = 2131492865;
    }

    public static final class color {
        public static final int epg_text_color = 2131623943;
    }

    public static final class drawable {
        public static final int default_epg_poster = 2130837624;
        public static final int default_folder_poster = 2130837625;
        public static final int default_vod_poster = 2130837628;
        public static final int ic_action_androidphone = 2130837671;
        public static final int ic_action_androidtablet = 2130837672;
        public static final int ic_action_ipad = 2130837673;
        public static final int ic_action_iphone = 2130837674;
        public static final int ic_action_mse_screen = 2130837676;
        public static final int ic_action_pc = 2130837678;
        public static final int ic_action_stb = 2130837680;
        public static final int mse_androidphone = 2130837734;
        public static final int mse_androidphone_pull = 2130837735;
        public static final int mse_androidphone_pull_normal = 2130837736;
        public static final int mse_androidphone_pull_selected = 2130837737;
        public static final int mse_androidphone_push = 2130837738;
        public static final int mse_androidphone_push_normal = 2130837739;
        public static final int mse_androidphone_push_selected = 2130837740;
        public static final int mse_androidphone_selected = 2130837741;
        public static final int mse_androidtablet = 2130837742;
        public static final int mse_androidtablet_pull = 2130837743;
        public static final int mse_androidtablet_pull_normal = 2130837744;
        public static final int mse_androidtablet_pull_selected = 2130837745;
        public static final int mse_androidtablet_push = 2130837746;
        public static final int mse_androidtablet_push_normal = 2130837747;
        public static final int mse_androidtablet_push_selected = 2130837748;
        public static final int mse_androidtablet_selected = 2130837749;
        public static final int mse_companion_screen = 2130837750;
        public static final int mse_ipad = 2130837751;
        public static final int mse_ipad_pull = 2130837752;
        public static final int mse_ipad_pull_normal = 2130837753;
        public static final int mse_ipad_pull_selected = 2130837754;
        public static final int mse_ipad_push = 2130837755;
        public static final int mse_ipad_push_normal = 2130837756;
        public static final int mse_ipad_push_selected = 2130837757;
        public static final int mse_ipad_selected = 2130837758;
        public static final int mse_iphone = 2130837759;
        public static final int mse_iphone_pull = 2130837760;
        public static final int mse_iphone_pull_normal = 2130837761;
        public static final int mse_iphone_pull_selected = 2130837762;
        public static final int mse_iphone_push = 2130837763;
        public static final int mse_iphone_push_normal = 2130837764;
        public static final int mse_iphone_push_selected = 2130837765;
        public static final int mse_iphone_selected = 2130837766;
        public static final int mse_pc = 2130837767;
        public static final int mse_pc_pull = 2130837768;
        public static final int mse_pc_pull_normal = 2130837769;
        public static final int mse_pc_pull_selected = 2130837770;
        public static final int mse_pc_push = 2130837771;
        public static final int mse_pc_push_normal = 2130837772;
        public static final int mse_pc_push_selected = 2130837773;
        public static final int mse_pc_selected = 2130837774;
        public static final int mse_stb = 2130837778;
        public static final int mse_stb_pull = 2130837779;
        public static final int mse_stb_pull_normal = 2130837780;
        public static final int mse_stb_pull_selected = 2130837781;
        public static final int mse_stb_push = 2130837782;
        public static final int mse_stb_push_normal = 2130837783;
        public static final int mse_stb_push_selected = 2130837784;
        public static final int mse_stb_selected = 2130837785;
        public static final int poster_restricted = 2130837817;
        public static final int search_catch_up_bkg = 2130837940;
    }

    public static final class id {
        public static final int filter_all = 2131296297;
        public static final int filter_cutv = 2131296298;
        public static final int filter_hls = 2131296299;
        public static final int image_cacher_tag = 2131296300;
    }

    public static final class integer {
        public static final int image_cache_lifetime = 2131361794;
        public static final int image_cache_size = 2131361795;
    }

    public static final class string {
        public static final int episode_brief = 2131165223;
        public static final int extras = 2131165372;
        public static final int season_brief = 2131165322;
    }
}
