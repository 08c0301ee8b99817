package com.lansalia.javacloud;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131623996;

        private string() {
        }
    }

    public static final class anim {
        public static final int myanim = 2130771984;

        private anim() {
        }
    }


}
