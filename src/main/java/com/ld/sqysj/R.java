package com.ld.sqysj;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int colorAccent = 0x7f060031;
        public static int colorPrimary = 0x7f060032;
        public static int colorPrimaryDark = 0x7f060033;
        public static int colorTextPrimary = 0x7f060034;
        public static int colorTextSecondary = 0x7f060035;
        public static int ic_launcher_background = 0x7f060067;
        public static int white = 0x7f060260;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_app_logo_gradient = 0x7f08007e;
        public static int ic_launcher_bg = 0x7f080081;
        public static int ic_launcher_fg = 0x7f080082;
        public static int launch_background = 0x7f08008a;
        public static int yunshouji = 0x7f0800b8;

        private drawable() {
        }
    }

    public static final class id {
        public static int iv_app_icon = 0x7f09013a;
        public static int native_upload_apps = 0x7f090181;
        public static int native_upload_picker_close = 0x7f090182;
        public static int native_upload_picker_loading = 0x7f090183;
        public static int native_upload_picker_overlay = 0x7f090184;
        public static int native_upload_search = 0x7f090185;
        public static int progress_bar = 0x7f0901b8;
        public static int tv_app_info = 0x7f09024b;
        public static int tv_app_name = 0x7f09024c;
        public static int tv_progress = 0x7f09024f;
        public static int tv_status = 0x7f090250;
        public static int webview = 0x7f09025f;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_webview = 0x7f0c0022;
        public static int dialog_download_progress = 0x7f0c0035;
        public static int dialog_native_upload_picker = 0x7f0c0036;
        public static int item_app = 0x7f0c0040;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f110008;
        public static int LaunchTheme = 0x7f110115;
        public static int NormalTheme = 0x7f110129;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {
        }
    }
}
