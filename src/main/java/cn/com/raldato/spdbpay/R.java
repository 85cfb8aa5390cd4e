package cn.com.raldato.spdbpay;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int color_80000000 = 0x7f05002c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bg_resend = 0x7f07005f;
        public static final int loading = 0x7f07008f;
    }

    public static final class id {
        private id() {
        }

        public static final int SHOW_PROGRESS = 0x7f080007;
        public static final int pay_view = 0x7f0800ed;
        public static final int toast_linear = 0x7f080151;
        public static final int toast_relative = 0x7f080152;
        public static final int tv_toast_clear = 0x7f08015b;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_xiao_pu_pay = 0x7f0b001c;
        public static final int toast_clear_layout = 0x7f0b0076;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {

        }

        public static final int NoTitleBar = 0x7f1100ef;
    }
}
