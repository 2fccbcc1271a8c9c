package com.symelio.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The opt-in original-UI overlay. The overlay ships in the launcher's assets
 * as ui-og.zip and is patched into the bundled game APK at bootstrap when the
 * original skin is chosen.
 */
final class UiSkin {

    /** The shipped overlay. */
    private static final String ASSET = "ui-og.zip";

    static final String NEW = "new";
    static final String ORIGINAL = "og";

    private static final String PREFS = "zb_ui";
    private static final String KEY = "skin";

    private UiSkin() {}

    /** The launcher's application if it is running, else the context's application. */
    private static Context launcher(Context c) {
        // available() and prefs() both go through this, so the asset check and the stored choice
        // come from one context whoever the caller is.
        ZbApplication app = ZbApplication.instance;
        return app != null ? app : c.getApplicationContext();
    }

    /** True when the overlay is bundled in the launcher's assets. */
    static boolean available(Context c) {
        try {
            String[] names = launcher(c).getAssets().list("");
            return names != null && Arrays.asList(names).contains(ASSET);
        } catch (IOException e) {
            return false;
        }
    }

    /** The chosen skin; "new" when none has been chosen. */
    static String chosen(Context c) {
        return prefs(c).getString(KEY, NEW);
    }

    /** The skin this process started with; set on first read and kept afterwards. */
    private static String applied;

    /**
     * synchronized so concurrent first calls latch a single value; later choose() calls never
     * change it, which lets chooseSkin tell the skin on screen from the stored one.
     */
    static synchronized String applied(Context c) {
        if (applied == null) applied = chosen(c);
        return applied;
    }

    /**
     * Records the choice and nothing else; the game is patched at the next
     * bootstrap.
     */
    static void choose(Context c, String skin) {
        // commit(), not apply(): the write must be on disk before a restart
        // kills the process.
        prefs(c).edit().putString(KEY, skin).commit();
    }

    private static SharedPreferences prefs(Context c) {
        return launcher(c).getSharedPreferences(PREFS, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns the APK to import: the given one, or a copy patched with the
     * overlay when the original skin is chosen. The patched copy is written
     * next to the given APK.
     */
    static File prepare(Context c, File apk) throws IOException {
        // Returns the input file itself unless the overlay is bundled and ORIGINAL is chosen.
        if (!available(c) || !ORIGINAL.equals(chosen(c))) return apk;

        // The overlay is extracted to the cache under its asset name and deleted after patching,
        // even when patching throws.
        File og = new File(c.getCacheDir(), ASSET);
        // Fixed name next to the input, so each prepare overwrites the last patched copy.
        File out = new File(apk.getParentFile(), "bundled-game-og.apk");
        try (InputStream in = launcher(c).getAssets().open(ASSET);
             OutputStream fos = new FileOutputStream(og)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        }
        try {
            ZipPatcher.patch(apk, og, out);
        } finally {
            og.delete();
        }
        return out;
    }
}
