/*
 * Checks FpsOverlay against the bundled game's activity, loaded through a separate class loader.
 * poll() advances the main looper by 600 ms so the overlay's repeated check runs. Tests reach the
 * overlay through the game's player preferences file and the ZBridge click and frame-rate hooks.
 * They cover the frame-rate setting and display mode choice, views not stacking across resumes,
 * and the UI skin settings row.
 */
package com.symelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.symelio.core.ZBridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FpsOverlayTest {

    private static final String GAME = "org.example.bundledgame.GameActivity";

    /** The game's activity as the plugin engine loads it: by a class loader other than the launcher's. */
    private static ActivityController<? extends Activity> game() throws Exception {
        // A child loader defines only GAME itself from the parent's class bytes and delegates
        // every other name. The game class is therefore distinct from the launcher loader's copy,
        // while Activity and the other types stay shared.
        ClassLoader parent = FpsOverlayTest.class.getClassLoader();
        byte[] code = parent.getResourceAsStream(GAME.replace('.', '/') + ".class").readAllBytes();
        Class<?> type = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(GAME)) return super.loadClass(name, resolve);
                // findLoadedClass stops a repeated lookup from defining the same name twice in
                // this loader, which would throw a LinkageError.
                Class<?> c = findLoadedClass(name);
                return c != null ? c : defineClass(name, code, 0, code.length);
            }
        }.loadClass(GAME);
        return Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
    }

    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static SharedPreferences playerPrefs(Activity a) {
        // Preferences file named after the game's package with a .v2.playerprefs suffix.
        return a.getSharedPreferences(a.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void followsTheGamesFpsSetting() throws Exception {
        Display.Mode cur = ((WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // The current mode runs at 60 Hz. Mode 11 is 90 Hz but 100 pixels wider, 12 is 144 Hz, 13
        // is 90 Hz at the current size, and 14 is 120 Hz. A 90 setting must therefore pick 13.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(cur.getModeId(), w, h, 60f),
                new Display.Mode(11, w + 100, h, 90f),
                new Display.Mode(12, w, h, 144f),
                new Display.Mode(13, w, h, 90f),
                new Display.Mode(14, w, h, 120f));
        Activity a = game().get();
        poll();
        // With no tkr_fps stored yet, the target is the default 60, and nothing has been written.
        assertEquals(60, FpsOverlay.target(a));
        assertFalse(playerPrefs(a).contains("tkr_fps"));

        // An unrelated write to the file is expected to make the overlay store its current target,
        // 60, in tkr_fps.
        playerPrefs(a).edit().putInt("other", 1).commit();
        poll();
        assertEquals(60, playerPrefs(a).getInt("tkr_fps", 0));

        // A 90 setting must reach the overlay, the bridge's frame rate, and the window's preferred
        // display mode.
        playerPrefs(a).edit().putInt("tkr_fps", 90).commit();
        poll();
        assertEquals(90, FpsOverlay.target(a));
        assertEquals(90, ZBridge.getTargetFrameRate());
        assertEquals(13, a.getWindow().getAttributes().preferredDisplayModeId);

        // A 45 setting leaves the target at 90.
        playerPrefs(a).edit().putInt("tkr_fps", 45).commit();
        poll();
        assertEquals(90, FpsOverlay.target(a));
    }

    @Test
    public void aSecondResumeStartsNoSecondPoller() throws Exception {
        ActivityController<? extends Activity> game = game();
        ViewGroup decor = (ViewGroup) game.get().getWindow().getDecorView();
        // The decor child count before and after a second resume must match, so attach adds its
        // view only once per activity.
        int views = decor.getChildCount();
        game.pause().resume();
        assertEquals(views, decor.getChildCount());
    }

    @Test
    public void settingsRowSwitchesTheUi() throws Exception {
        Activity a = game().get();
        poll();
        // Click code 101 is expected to choose og and show a dialog titled UI: Original, whose
        // positive button restarts BootstrapActivity in a new task.
        ZBridge.onClickDisp(101);
        poll();
        assertEquals("og", UiSkin.chosen(a));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("UI: Original", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Code 100 returns the choice to new and shows a toast.
        ZBridge.onClickDisp(100);
        poll();
        assertEquals("new", UiSkin.chosen(a));
        assertEquals("Keeping the New UI", ShadowToast.getTextOfLatestToast());

        // The toast is reset so that code 102 can be seen to show none and to leave the skin
        // unchanged.
        ShadowToast.reset();
        ZBridge.onClickDisp(102);
        poll();
        assertEquals("new", UiSkin.chosen(a));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
