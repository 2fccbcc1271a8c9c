/*
 * Runs BootstrapActivity under Robolectric and checks how it imports the bundled game into
 * PluginStore before handing off to PluginSwitchActivity. bootstrap() idles the main looper until
 * the activity finishes and returns the intent it started. Tests observe the stored APK through
 * PluginStore.find, its text assets through ZipFile, and the import marker through the bootstrap
 * shared preferences.
 */
package com.symelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

    /**
     * Package name of the bundled test game; the stored APK's id must equal it.
     */
    private static final String ID = "org.example.bundledgame";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches BootstrapActivity and returns what it starts once its import is done. */
    private Intent bootstrap() {
        Activity a = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        if (!Screen.waitFor(a::isFinishing)) fail("still on:\n" + Screen.text(a));
        return shadowOf(app).getNextStartedActivity();
    }

    private static String entry(File zip, String name) throws Exception {
        // Reads one zip entry and decodes its bytes as UTF-8 text.
        try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void importsTheBundledGameOncePerMarker() {
        Intent next = bootstrap();
        assertEquals(PluginSwitchActivity.class.getName(), next.getComponent().getClassName());
        File stored = PluginStore.find(app, ID).apk;

        // A modification time of 0 that survives the second bootstrap shows the file was not
        // rewritten, because the first run's marker suppresses the import.
        stored.setLastModified(0);
        bootstrap();
        assertEquals(0, stored.lastModified());
    }

    @Test
    public void originalUiImportsTheGamePatchedWithTheOverlay() throws Exception {
        bootstrap();
        File stored = PluginStore.find(app, ID).apk;
        assertEquals("New UI\n", entry(stored, "assets/skin.txt"));

        // Choosing the original skin must trigger a new import into the same stored path, now
        // carrying the overlay's assets.
        UiSkin.choose(app, UiSkin.ORIGINAL);
        bootstrap();
        assertEquals("Original UI\n", entry(stored, "assets/skin.txt"));
        assertEquals("Original UI extras\n", entry(stored, "assets/og-extra.txt"));
        assertNotNull(PluginStore.find(app, ID));
    }

    @Test
    public void pluginSwitchStartsTheStoredGame() {
        // The intent that bootstrap started is replayed into a real PluginSwitchActivity, which
        // must start GameActivity in the game's package.
        Activity sw = Robolectric.buildActivity(PluginSwitchActivity.class, bootstrap()).setup().get();
        assertEquals(new ComponentName(ID, ID + ".GameActivity"),
                shadowOf(sw).getNextStartedActivity().getComponent());

        // For an unknown id, the activity stays open and shows the error line.
        sw = Robolectric.buildActivity(PluginSwitchActivity.class,
                PluginSwitchActivity.intent(app, "no.such.game")).setup().get();
        assertTrue(Screen.text(sw).contains("Game not found: no.such.game"));
        assertFalse(sw.isFinishing());
    }

    @Test
    public void aFailedImportStaysOnScreenAndStoresNoMarker() {
        // A directory occupying the cache path bundled-game.apk makes the import fail. The
        // activity must then stay open with the error and store no version marker.
        assertTrue(new File(app.getCacheDir(), "bundled-game.apk").mkdirs());
        Activity a = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        assertTrue(Screen.waitFor(() -> Screen.text(a).contains("Could not prepare the game:")));
        assertFalse(a.isFinishing());
        assertFalse(app.getSharedPreferences("bootstrap", Context.MODE_PRIVATE).contains("version"));
    }
}
