package com.example.android.BluetoothTestDemo;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static final int title_paired_devices = 2131755174;
        public static final int none_paired = 2131755143;
        public static final int title_other_devices = 2131755173;
        public static final int none_found = 2131755142;
        public static final int button_scan = 2131755040;
        public static final int scanning = 2131755153;
        public static final int app_name = 2131755036;
        public static final int title_not_connected = 2131755172;
        public static final int discoverable = 2131755094;
        public static final int bt_not_enabled_leaving = 2131755039;
        public static final int select_device = 2131755157;
        public static final int title_connecting = 2131755171;
        public static final int not_connected = 2131755144;
        public static final int title_connected_to = 2131755170;
        public static final int send = 2131755158;
        public static final int connect = 2131755093;
    }

    public static final class menu {
        private menu() {}

        public static final int option_menu = 2131492864;
    }

    public static final class layout {
        private layout() {}

        public static final int custom_title = 2131427358;
        public static final int device_name = 2131427376;
        public static final int main = 2131427380;
        public static final int message = 2131427381;
        public static final int device_list = 2131427375;

    }

    public static final class id {
        private id() {}

        public static final int discoverable = 2131230852;
        public static final int button_close = 2131230805;
        public static final int button_months = 2131230809;
        public static final int new_devices = 2131230942;
        public static final int scan = 2131230983;
        public static final int in = 2131230895;
        public static final int button_scan = 2131230812;
        public static final int button_send = 2131230813;
        public static final int title_right_text = 2131231055;
        public static final int button_clear = 2131230804;
        public static final int title_new_devices = 2131231053;
        public static final int edtMeterNo = 2131230855;
        public static final int title_paired_devices = 2131231054;
        public static final int button_open = 2131230810;
        public static final int button_delayprice = 2131230806;
        public static final int title_left_text = 2131231052;
        public static final int button_limit = 2131230808;
        public static final int button_price = 2131230811;
        public static final int button_setsingleprice = 2131230815;
        public static final int paired_devices = 2131230952;
        public static final int button_setbatchprice = 2131230814;
        public static final int button_gastype = 2131230807;
        public static final int edtNo = 2131230856;
    }

    public static final class drawable {
        private drawable() {}
        public static final int app_icon = 2131165276;
    }
}
