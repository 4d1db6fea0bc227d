package com.dalrivex.easyrecharge;

public final class R {
    private R() { }

    public static final class color {
        private color() {}

        public static int _gen120 = 0x7f050000;

        public static int _gen126 = 0x7f050001;

        public static int primary = 0x7f0502f1;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f070077;
    }

    public static final class id {
        private id() {}

        public static int _gen101 = 0x7f080016;

        public static int _gen107 = 0x7f080017;

        public static int _gen177 = 0x7f080018;

        public static int _gen178 = 0x7f080019;

        public static int _gen182 = 0x7f08001a;

        public static int _gen189 = 0x7f08001b;

        public static int _gen191 = 0x7f08001c;

        public static int contentHolder = 0x7f080083;
    }

    public static final class layout {
        private layout() {}

        public static int _gen101 = 0x7f0b0000;

        public static int _gen178 = 0x7f0b0001;

        public static int _gen182 = 0x7f0b0002;

        public static int _gen189 = 0x7f0b0003;

        public static int _gen191 = 0x7f0b0004;

        public static int _gen_activity_main = 0x7f0b0005;
    }

    public static final class string {
        private string() {}

        public static int _appName_ = 0x7f0e0000;

        public static int _appOwner_ = 0x7f0e0001;

        public static int _gen111 = 0x7f0e0002;

        public static int _gen53 = 0x7f0e0003;
    }

    public static final class style {
        private style() {}

        public static int _gen28 = 0x7f0f0470;
    }
}
