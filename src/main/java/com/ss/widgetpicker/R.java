package com.ss.widgetpicker;

/**
 * Resource file for project
 */
public final class R {
    public static final class layout {
        public static final int l_wp_layout_pick_widget = 0x7f03002b;
        public static final int l_wp_item_widget_preview = 0x7f03002a;
    }

    public static final class dimen {
        public static final int l_wp_item_widget_size = 0x7f070003;
        public static final int l_wp_icon_size = 0x7f070004;
    }

    public static final class string {
        public static final int l_wp_pick_widget = 0x7f060005;
    }

    public static final class drawable {
        public static final int l_wp_bg_widget_preview = 0x7f02004f;
        public static final int l_wp_ic_pick_widget = 0x7f020050;
    }

    public static final class id {
        public static final int gridView = 0x7f0b008b;
        public static final int imagePreview = 0x7f0b008d;
        public static final int textCount = 0x7f0b008e;
        public static final int imageView1 = 0x7f0b0025;
        public static final int header = 0x7f0b0000;
        public static final int textTitle = 0x7f0b002a;
    }
}
