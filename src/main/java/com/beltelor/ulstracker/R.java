package com.beltelor.ulstracker;

public final class R {
    public static final class string {
        public static int app_name = 2130968581;
        private string() {}
    }
    private R() {}
}
