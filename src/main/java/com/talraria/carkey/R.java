package com.talraria.carkey;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130771968;
        public static final int ic_launcher_round = 2130771969;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2130837504;
        public static final int log_token = 2130837505;

        private string() {
        }
    }
}
