package com.example.testinstall;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int installer_background = 2131034206;
        public static int installer_border = 2131034207;
        public static int installer_danger = 2131034208;
        public static int installer_primary = 2131034209;
        public static int installer_primary_dark = 2131034210;
        public static int installer_success = 2131034211;
        public static int installer_surface = 2131034212;
        public static int installer_text_main = 2131034213;
        public static int installer_text_sub = 2131034214;
        public static int white = 2131034863;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_installer_button = 2131165305;
        public static int bg_installer_card = 2131165306;
        public static int bg_installer_icon_ok = 2131165307;
        public static int bg_installer_icon_warn = 2131165308;
        public static int bg_installer_info_cell = 2131165309;
        public static int bg_installer_outline_button = 2131165310;
        public static int bg_installer_progress = 2131165311;
        public static int bg_installer_status_ok = 2131165312;
        public static int bg_installer_status_warn = 2131165313;
        public static int bg_installer_top = 2131165314;
        public static int ic_launcher = 2131165332;
        public static int ic_permission_files = 2131165340;
        public static int ic_permission_install = 2131165341;
        public static int ic_permission_ok = 2131165342;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_main = 2131230818;
        public static int game_info_grid = 2131230919;
        public static int icon_install = 2131230936;
        public static int icon_sd = 2131230937;
        public static int iv_icon = 2131230950;
        public static int permission_card = 2131231072;
        public static int progressBar = 2131231077;
        public static int row_blank_placeholder = 2131231090;
        public static int tv_action_install = 2131231199;
        public static int tv_action_sd = 2131231200;
        public static int tv_apk_size_value = 2131231201;
        public static int tv_confirm_hint = 2131231202;
        public static int tv_data_size_value = 2131231203;
        public static int tv_game_name_value = 2131231204;
        public static int tv_package_value = 2131231205;
        public static int tv_status_main = 2131231206;
        public static int tv_title = 2131231207;
        public static int tv_version_value = 2131231208;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_TestInstall = 2131755128;
        public static int Theme_TestInstall = 2131755634;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
