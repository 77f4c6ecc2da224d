package com.brabetec.phonebridge;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130771968;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2130837504;
    }
}
