package com.ss.iconpack;

public final class R {
    public static final class dimen {
        public static final int l_ip_grid_right_margin = 2131165185;
        public static final int l_ip_icon_padding = 2131165186;
        public static final int l_ip_icon_size = 2131165185;
        public static final int l_ip_padding = 2131165184;
    }

    public static final class drawable {
        public static final int l_ic_handle = 2130837578;
        public static final int l_ip_ic_check_white_selector = 2130837579;
        public static final int l_ip_ic_checked_white = 2130837580;
        public static final int l_ip_ic_download = 2130837581;
        public static final int l_ip_ic_handle = 2130837582;
        public static final int l_ip_ic_pick_icon = 2130837582;
        public static final int l_ip_ic_search = 2130837584;
        public static final int l_ip_ic_unchecked_white = 2130837585;
        public static final int l_ip_transparent = 2130837629;
        public static final int l_bg_checked_white = 2130837570;
        public static final int l_bg_unchecked_white = 2130837571;
        public static final int l_ic_check_white_selector = 2130837576;
        public static final int l_ic_checked_white = 2130837577;
        public static final int l_ic_unchecked_white = 2130837578;
        public static final int l_ip_bg_list = 2130837579;
        public static final int l_ip_bg_selected = 2130837580;
    }

    public static final class id {
        public static final int check = 2131427397;
        public static final int checkWhiteBg = 2131427468;
        public static final int content = 2131427474;
        public static final int editSearch = 2131427472;
        public static final int gridView = 2131427467;
        public static final int handle = 2131427475;
        public static final int header = 2131427328;
        public static final int icon = 2131427369;
        public static final int image1 = 2131427464;
        public static final int imageSearch = 2131427471;
        public static final int imageView = 2131427467;
        public static final int layoutTitle = 2131427468;
        public static final int listView = 2131427466;
        public static final int menuLightBg = 2131427581;
        public static final int root = 2131427366;
        public static final int slidingDrawer = 2131427473;
        public static final int text = 2131427450;
        public static final int text1 = 2131427364;
        public static final int imageView1 = 2131427365;
        public static final int layoutBody = 2131427465;
    }

    public static final class layout {
        public static final int l_ip_item_icon_pack = 2130903080;
        public static final int l_ip_item_icon_pack_list = 2130903083;
        public static final int l_ip_item_pick_icon = 2130903084;
        public static final int l_ip_layout_image_view = 2130903085;
        public static final int l_ip_layout_pick_icon = 2130903081;
    }

    public static final class menu {
        public static final int l_ip_action_bar = 2131361798;
    }

    public static final class string {
        public static final int l_ip_default = 2131099650;
        public static final int l_ip_download = 2131099651;
        public static final int l_ip_format_loading = 2131099649;
        public static final int l_ip_pick_icon = 2131099648;
        public static final int l_ip_wait = 2131099652;
        public static final int l_wp_pick_widget = 2131099653;
    }
}
