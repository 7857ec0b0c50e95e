package com.ss.iconpack;

public final class R {
    public static final class drawable {
        public static final int l_bg_checked_white = 0x7f020042;
        public static final int l_bg_unchecked_white = 0x7f020043;
        public static final int l_ic_check_white_selector = 0x7f020048;
        public static final int l_ic_checked_white = 0x7f020049;
        // icon pack
        public static final int l_ip_bg_list = 0x7f02004b;
        public static final int l_ip_bg_selected = 0x7f02004c;
        public static final int l_ip_ic_download = 0x7f02004d;
        public static final int l_ip_ic_pick_icon = 0x7f02004e;
        public static final int l_ic_unchecked_white = 0x7f02004a;        
    }

    public static final class dimen {
        public static final int l_ip_padding = 0x7f070000;
        public static final int l_ip_icon_size = 0x7f070001;        
        public static final int l_ip_icon_padding = 0x7f070002;
    }

    public static final class layout {
        public static final int l_ip_item_icon_pack = 0x7f030028;
        public static final int l_ip_layout_pick_icon = 0x7f030029;
    }

    public static final class string {
        // icon pack
        public static final int l_ip_pick_icon = 0x7f060000;
        public static final int l_ip_format_loading = 0x7f060001;
        public static final int l_ip_default = 0x7f060002;
        public static final int l_ip_download = 0x7f060003;
        public static final int l_ip_wait = 0x7f060004;
        public static final int l_wp_pick_widget = 0x7f060005;
    }

    public static final class id {
        public static final int header = 0x7f0b0000;
        public static final int imageView1 = 0x7f0b0025;
        public static final int text1 = 0x7f0b0024;
        // icon pack
        public static final int layoutBody = 0x7f0b0089;
        public static final int listView = 0x7f0b008a;
        public static final int gridView = 0x7f0b008b;
        public static final int image1 = 0x7f0b0088;
        public static final int checkWhiteBg = 0x7f0b008c;
    }
}
