package com.drataren.app;

public final class R {

    public static final class layout {
        public static final int activity_main = 0x7f040002;
        public static final int activity_login = 0x7f040001;
        public static final int activity_signup = 0x7f040007;
        public static final int activity_verify = 0x7f040008;
        public static final int activity_reset_password = 0x7f040005;
        public static final int activity_orders = 0x7f040004;
        public static final int activity_order_detail = 0x7f040003;
        public static final int activity_buy = 0x7f040000;
        public static final int activity_wallet = 0x7f040009;
        public static final int activity_settings = 0x7f040006;
        public static final int app_header = 0x7f04000a;
        public static final int item_order = 0x7f04000b;
    }

    public static final class id {
        public static final int name = 0x7f030029;
        public static final int email = 0x7f030020;
        public static final int phone = 0x7f03002d;
        public static final int password = 0x7f03002c;
        public static final int btn_toggle_pass = 0x7f030015;
        public static final int country_spinner = 0x7f03001f;
        public static final int btn_signup = 0x7f030014;
        public static final int btn_login = 0x7f03000c;
        public static final int btn_forgot = 0x7f03000b;
        public static final int btn_back_login = 0x7f030006;
        public static final int info = 0x7f030026;
        public static final int code_box = 0x7f03001b;
        public static final int code_box_time = 0x7f03001c;
        public static final int code = 0x7f03001a;
        public static final int btn_verify = 0x7f030018;
        public static final int btn_resend = 0x7f030011;
        public static final int new_password = 0x7f03002a;
        public static final int btn_reset = 0x7f030012;
        public static final int account_email = 0x7f030001;
        public static final int account_balance = 0x7f030000;
        public static final int balance = 0x7f030003;
        public static final int balance_pkr = 0x7f030004;
        public static final int balance_usd = 0x7f030005;
        public static final int btn_topup = 0x7f030016;
        public static final int btn_usdt = 0x7f030017;
        public static final int btn_logout = 0x7f03000d;
        public static final int btn_buy = 0x7f030007;
        public static final int btn_orders = 0x7f03000e;
        public static final int btn_wallet = 0x7f030019;
        public static final int btn_settings = 0x7f030013;
        public static final int contact = 0x7f03001e;
        public static final int tid = 0x7f03003d;
        public static final int topup_msg = 0x7f03003e;
        public static final int usdt_section = 0x7f030042;
        public static final int usdt_address = 0x7f03003f;
        public static final int usdt_amount = 0x7f030040;
        public static final int usdt_tx = 0x7f030043;
        public static final int usdt_msg = 0x7f030041;
        public static final int btn_copy_usdt = 0x7f03000a;
        public static final int service_spinner = 0x7f030036;
        public static final int service_country = 0x7f030035;
        public static final int method_spinner = 0x7f030028;
        public static final int price = 0x7f03002e;
        public static final int price_detail = 0x7f03002f;
        public static final int btn_confirm = 0x7f030009;
        public static final int btn_cancel = 0x7f030008;
        public static final int history = 0x7f030025;
        public static final int list = 0x7f030027;
        public static final int empty = 0x7f030022;
        public static final int amount = 0x7f030002;
        public static final int status = 0x7f03003b;
        public static final int expiry = 0x7f030024;
        public static final int btn_refresh = 0x7f03000f;
        public static final int btn_report = 0x7f030010;
        public static final int support = 0x7f03003c;
        public static final int email_label = 0x7f030021;
        public static final int stat_services_value = 0x7f03003a;
        public static final int stat_countries_value = 0x7f030037;
        public static final int stat_prices_value = 0x7f030039;
        public static final int stat_otps_value = 0x7f030038;
        public static final int row_service = 0x7f030033;
        public static final int row_phone = 0x7f030031;
        public static final int row_code = 0x7f030030;
        public static final int row_price = 0x7f030032;
        public static final int row_status = 0x7f030034;
        public static final int no_code = 0x7f03002b;
        public static final int codes = 0x7f03001d;
        public static final int error = 0x7f030023;
    }

    public static final class drawable {
        public static final int bg_field = 0x7f02000f;
        public static final int bg_button_blue = 0x7f020006;
        public static final int bg_button_green = 0x7f020009;
        public static final int bg_button_danger = 0x7f020007;
        public static final int bg_button_outline = 0x7f02000a;
        public static final int bg_button_outline_danger = 0x7f02000b;
        public static final int bg_button_ghost = 0x7f020008;
        public static final int bg_button_primary = 0x7f02000c;
        public static final int bg_success = 0x7f020016;
        public static final int bg_error = 0x7f02000e;
        public static final int bg_card = 0x7f02000d;
        public static final int bg_badge_waiting = 0x7f020005;
        public static final int bg_badge_received = 0x7f020003;
        public static final int bg_badge_confirmed = 0x7f020000;
        public static final int bg_badge_reported = 0x7f020004;
        public static final int bg_badge_muted = 0x7f020002;
        public static final int bg_badge_green = 0x7f020001;
        public static final int bg_otp_waiting = 0x7f020014;
        public static final int bg_otp_code = 0x7f020013;
        public static final int bg_price_preview = 0x7f020015;
        public static final int bg_usdt_card = 0x7f020017;
        public static final int bg_logo_mark = 0x7f020011;
        public static final int bg_logo_tile = 0x7f020012;
        public static final int bg_wallet_bar = 0x7f020018;
        public static final int bg_launcher = 0x7f020010;
        public static final int ic_bolt = 0x7f020019;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int tagline = 0x7f060007;
        public static final int login_title = 0x7f060002;
        public static final int signup_title = 0x7f060006;
        public static final int verify_title = 0x7f060008;
        public static final int settings_title = 0x7f060005;
        public static final int wallet_title = 0x7f060009;
        public static final int buy_title = 0x7f060001;
        public static final int orders_title = 0x7f060004;
        public static final int order_detail_title = 0x7f060003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    public static final class style {
        public static final int Theme_DrataRen = 0x7f070000;
    }

    public static final class color {
        public static final int amber = 0x7f080000;
        public static final int badge_confirmed_bg = 0x7f080001;
        public static final int badge_confirmed_text = 0x7f080002;
        public static final int badge_muted_bg = 0x7f080003;
        public static final int badge_muted_text = 0x7f080004;
        public static final int badge_received_bg = 0x7f080005;
        public static final int badge_received_text = 0x7f080006;
        public static final int badge_reported_bg = 0x7f080007;
        public static final int badge_reported_text = 0x7f080008;
        public static final int badge_waiting_bg = 0x7f080009;
        public static final int badge_waiting_text = 0x7f08000a;
        public static final int bg = 0x7f08000b;
        public static final int blue = 0x7f08000c;
        public static final int blue_hover = 0x7f08000d;
        public static final int blue_light = 0x7f08000e;
        public static final int border = 0x7f08000f;
        public static final int card = 0x7f080010;
        public static final int danger = 0x7f080011;
        public static final int danger_hover = 0x7f080012;
        public static final int error_bg = 0x7f080013;
        public static final int footer_text = 0x7f080014;
        public static final int ghost_bg = 0x7f080015;
        public static final int ghost_hover = 0x7f080016;
        public static final int gold = 0x7f080017;
        public static final int gold_dark = 0x7f080018;
        public static final int green = 0x7f080019;
        public static final int green_dark = 0x7f08001a;
        public static final int ic_launcher_background = 0x7f08001b;
        public static final int label_light = 0x7f08001c;
        public static final int muted = 0x7f08001d;
        public static final int nav_link = 0x7f08001e;
        public static final int navy = 0x7f08001f;
        public static final int navy2 = 0x7f080020;
        public static final int navy3 = 0x7f080021;
        public static final int outline_pressed = 0x7f080022;
        public static final int price_preview_bg = 0x7f080023;
        public static final int price_preview_border = 0x7f080024;
        public static final int success = 0x7f080025;
        public static final int success_bg = 0x7f080026;
        public static final int text = 0x7f080027;
        public static final int usdt_card_bg = 0x7f080028;
        public static final int usdt_card_border = 0x7f080029;
    }
}
