package com.symelio.launcher;

/**
 * Resource ids for the launcher APK, mirroring the {@code R} class AAPT2
 * generates from {@code res/}.
 */
public final class R {

    private R() {}

    public static final class drawable {
        public static int tg_icon = 0x7f010000;

        private drawable() {}
    }
}
