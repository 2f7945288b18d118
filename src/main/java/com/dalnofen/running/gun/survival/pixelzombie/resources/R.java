package com.dalnofen.running.gun.survival.pixelzombie.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_stat_name = 0x7f040016;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f090000;
    }
}
