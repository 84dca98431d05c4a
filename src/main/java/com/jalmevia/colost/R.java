package com.jalmevia.colost;

public final class R {
    public static final class attr {
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }

    public static final class string {
        public static final int action_settings = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int hello_world = 0x7f060002;
        public static final int menu_settings = 0x7f060003;
        public static final int parse_app_id = 0x7f060004;
        public static final int parse_client_key = 0x7f060005;
        public static final int title_activity_main = 0x7f060006;
    }

    public static final class menu {
        public static final int main = 0x7f070000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int individual_beacon_notification = 0x7f030001;
        public static final int modal_new = 0x7f030002;
        public static final int web_modal = 0x7f030003;
    }

    public static final class id {
        public static final int action_settings = 0x7f08000d;
        public static final int appName = 0x7f080004;
        public static final int backBtn = 0x7f080009;
        public static final int closeBtn = 0x7f080005;
        public static final int controls_container = 0x7f080008;
        public static final int exportBtn = 0x7f08000c;
        public static final int forwardBtn = 0x7f08000a;
        public static final int imagebutton = 0x7f080000;
        public static final int modalText = 0x7f080006;
        public static final int progress_bar = 0x7f080007;
        public static final int reloadBtn = 0x7f08000b;
        public static final int title_container = 0x7f080003;
        public static final int web_engine = 0x7f080001;
        public static final int webview = 0x7f080002;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int progress = 0x7f020001;
        public static final int splash = 0x7f020002;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
    }
}
