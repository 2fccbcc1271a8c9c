package com.symelio.launcher;

import android.app.Activity;
import android.util.Log;

import com.symelio.core.ZBridge;

/**
 * Consumes the "New UI" settings rows' clicks through a native hook on the game's click dispatcher,
 * and hands the chosen skin to {@link FpsOverlay#chooseSkin}.
 */
final class GameSettingsRow {
    private static final String TAG = "zb-launcher";
    private static final String LIBRARY = "/libil2cpp.so";
    private static final int ON_CLICK_DISP_FIRST = -382908176;
    private static final int ON_CLICK_DISP = 16805480;
    private static final int ARG_NEW = 100, ARG_ORIGINAL = 101;
    /**
     * This flag is static, so the hook is installed at most once per process and shared by every
     * activity.
     */
    private static boolean hooked;

    private GameSettingsRow() {}

    /** Installs the hook once the skin toggle is available, then drains the queued click codes. */
    static void poll(Activity activity) {
        if (!hooked) {
            // A missing toggle, a throw or a false result leaves hooked unset, so the install is
            // retried on the next poll.
            if (!UiSkin.available(activity)) return;
            try {
                hooked = ZBridge.hookIntArgument(LIBRARY, ON_CLICK_DISP, ON_CLICK_DISP_FIRST, ARG_NEW);
            } catch (Throwable t) {
                return;
            }
            if (!hooked) return;
        }
        int arg;
        // A negative value ends the drain, so every queued code is handled within one poll.
        while ((arg = ZBridge.takeHookArgument()) >= 0) {
            if (arg == ARG_NEW) FpsOverlay.chooseSkin(activity, UiSkin.NEW);
            else if (arg == ARG_ORIGINAL) FpsOverlay.chooseSkin(activity, UiSkin.ORIGINAL);
            else Log.w(TAG, "Settings row: OnClickDisp(" + arg + ") claimed by the hook but not a UI code, ignored");
        }
    }
}
