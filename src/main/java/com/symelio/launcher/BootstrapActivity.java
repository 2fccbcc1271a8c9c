package com.symelio.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * First screen of the launcher. It copies the bundled game APK out of the
 * launcher's assets into the plugin store, remembers which version it imported,
 * then jumps to {@link PluginSwitchActivity} to start the game.
 *
 * <p>The version comes from assets/bundled-game.version. Same marker and the
 * game is still installed → go straight to the game. Otherwise the APK is
 * imported again.
 */
public class BootstrapActivity extends Activity {

    /**
     * The import marker is stored under key "version" in this file; a marker mismatch forces a
     * fresh import.
     */
    private static final String PREFS = "bootstrap";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView status = statusLine(this);
        status.setText("Preparing game…");

        // Asset reads, the APK copy and the import run off the main thread; every view change goes
        // back through runOnUiThread.
        new Thread(() -> {
            try {
                // readAsset ends every line with '\n', so trim() is needed for the id and the
                // marker to match across launches.
                String packageName = readAsset("bundled-game.package").trim();
                String version = readAsset("bundled-game.version").trim();

                SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                PluginRecord installed = PluginStore.find(this, packageName);

                // The UI choice is part of what gets baked into the APK, so it
                // has to be part of the import marker too.
                String marker = version;
                if (UiSkin.available(this)) marker += "|ui=" + UiSkin.chosen(this);

                // Re-import if the game was never installed or its marker changed.
                if (installed == null || !marker.equals(prefs.getString("version", ""))) {
                    runOnUiThread(() -> status.setText("Installing game data…"));

                    // Fixed name in the cache dir: each import overwrites the previous copy, and
                    // the finally below deletes it either way.
                    File apk = new File(getCacheDir(), "bundled-game.apk");
                    try (InputStream in = getAssets().open("bundled-game.apk");
                         OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    // Patch in the chosen UI overlay if needed, then import;
                    // the temporary files are removed either way.
                    File game = null;
                    try {
                        game = UiSkin.prepare(this, apk);
                        PluginStore.importApk(this, Uri.fromFile(game));
                    } finally {
                        apk.delete();
                        if (game != null) game.delete();
                    }
                    // Written only after importApk returns without throwing, so a failed import is
                    // retried on the next launch.
                    prefs.edit().putString("version", marker).apply();
                }

                runOnUiThread(() -> {
                    startActivity(PluginSwitchActivity.intent(this, packageName));
                    finish();
                });
                return;
            } catch (IOException | RuntimeException e) {
                // Any IOException or RuntimeException leaves this screen up with the message; no
                // marker is stored.
                runOnUiThread(() -> status.setText("Could not prepare the game:\n"
                        + e.getMessage()));
            }
        }, "bootstrap").start();
    }

    /** A full-screen status line, white on black, set as the activity's content. */
    static TextView statusLine(Activity activity) {
        TextView status = new TextView(activity);
        status.setTextColor(0xffffffff);
        status.setBackgroundColor(0xff000000);
        status.setGravity(android.view.Gravity.CENTER);
        status.setTextSize(18f);
        activity.setContentView(status);
        return status;
    }

    /**
     * Reads a whole UTF-8 asset; every line, including the last, gets a trailing '\n'.
     */
    private String readAsset(String name) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                getAssets().open(name), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        }
    }
}
