package com.symelio.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.symelio.core.ZBridge;

/**
 * Caps rendering at a chosen target FPS, manages the game's "New UI" skin, and routes in-game settings-row clicks into both.
 *
 * <p><b>Frame rate</b>: the target is enforced two ways: a display mode at or above the target and the game's own
 * {@code Application.targetFrameRate}. Target changes come from the in-game {@code tkr_fps} setting.
 *
 * <p><b>New UI skin</b>: the game's "New" vs "Original" toggle. {@link #chooseSkin} offers a restart to apply it.
 */
final class FpsOverlay {
    private static final String TAG = "zb-launcher";

    /** Launcher-side persisted target fps (60 when never set). */
    private static final String PREFS = "zb_fps";
    private static final String KEY_TARGET = "target";

    private FpsOverlay() {}

    static int target(Context c) { return prefs(c).getInt(KEY_TARGET, 60); }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Enforce the Unity target every this many polls. */
    private static final int ENFORCE_EVERY = 4;

    /** Game's own fps PlayerPrefs; only seeded when the key is missing. */
    private static final String GAME_PREFS_SUFFIX = ".v2.playerprefs";
    private static final String GAME_KEY = "tkr_fps";
    private static final int[] CHOICES = {30, 60, 90, 120};

    /** Poll period; the poller stops once its marker view leaves the window. */
    private static final long PERIOD_MS = 500;
    /** Tag for our own dynamically-added view only. */
    private static final Object TAG_KEY = new Object();
    private static String gameNote;

    static void attach(Activity activity) {
        // Activities loaded by our own class loader are not handled.
        if (activity.getClass().getClassLoader() == FpsOverlay.class.getClassLoader()) return;
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) decor;
        // A marker already in this decor means the window is already polled. Attaching again would
        // start a second poller.
        if (root.findViewWithTag(TAG_KEY) != null) return;

        Context host = activity.getApplicationContext();
        // Apply the saved target's display mode.
        applyRefreshRate(activity, target(host));
        if (UiSkin.available(activity)) UiSkin.applied(activity);

        View marker = new View(activity);
        marker.setTag(TAG_KEY);
        marker.setVisibility(View.GONE);
        // Invisible 0x0 marker: tags this window as handled and ends the poller when detached.
        root.addView(marker, new FrameLayout.LayoutParams(0, 0));

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            boolean started; int tick;
            @Override public void run() {
                // The first run skips the attachment check because the marker may not be attached
                // yet. After that, a detached marker ends the loop.
                if (!marker.isAttachedToWindow() && started) return;
                // This call only probes that the native side answers; its result is unused.
                try { ZBridge.eglSwapCount(); }
                catch (Throwable t) { root.removeView(marker); return; } // Native side unavailable: drop the marker and stop
                started = true;
                int want = followGame(activity, host);
                // tick starts at 0, so the first run enforces. With 500 ms polls this repeats
                // every 2 s.
                if (tick++ % ENFORCE_EVERY == 0) enforce(want);
                GameSettingsRow.poll(activity); // handle UI-skin clicks from the settings row
                h.postDelayed(this, PERIOD_MS);
            }
        });
    }

    /** Game setting wins, we only route it to the OS. No in-game setting yet means defer to the launcher's target. Best-effort, never breaks the loop. */
    private static int followGame(Activity activity, Context host) {
        int current = target(host), gameFps;
        try {
            SharedPreferences game = activity.getSharedPreferences(
                    activity.getPackageName() + GAME_PREFS_SUFFIX, Context.MODE_PRIVATE);
            if (!game.contains(GAME_KEY)) {
                // An empty file means the game has not written its prefs yet. Nothing is seeded
                // until the file holds other keys.
                if (game.getAll().isEmpty())
                    return note("FPS: game PlayerPrefs not found (yet), keeping " + current, current);
                // One-time seed so the game's in-menu FPS setting starts from the launcher's target.
                game.edit().putInt(GAME_KEY, current).apply();
                Log.i(TAG, "FPS: game setting " + GAME_KEY + " = " + current + " (launcher's target)");
                return current;
            }
            gameFps = game.getInt(GAME_KEY, current);
        } catch (Throwable t) {
            return note("FPS: game setting unreadable (" + t + "), keeping " + current, current);
        }
        boolean known = false;
        // Only the values in CHOICES are accepted. For example, 45 keeps the launcher's target.
        for (int c : CHOICES) known |= c == gameFps;
        if (!known) // Garbage value: never trust it
            return note("FPS: game setting " + gameFps + " unknown, keeping " + current, current);
        gameNote = null; // Known again, arm the one-shot log for the next failure
        // The launcher's target follows the game. It is saved, and the display mode and Unity
        // target are applied now rather than at the next enforce tick.
        if (gameFps != current) {
            prefs(host).edit().putInt(KEY_TARGET, gameFps).apply();
            Log.i(TAG, "FPS: game setting " + current + " -> " + gameFps);
            applyRefreshRate(activity, gameFps);
            enforce(gameFps);
        }
        return gameFps;
    }

    private static int note(String message, int current) {
        // Only a repeat of the last message is suppressed. A different message is logged and
        // becomes the one remembered.
        if (!message.equals(gameNote)) Log.i(TAG, message);
        gameNote = message; return current; // The string compare dedupes, once-shot per persistent state
    }

    /** "new"/"og" native pick: stage it, offer the restart that applies it. */
    static void chooseSkin(Activity activity, String skin) {
        final String name = UiSkin.NEW.equals(skin) ? "New" : "Original";
        Log.i(TAG, "UI skin: " + skin + " chosen (running " + UiSkin.applied(activity)
                + ", saved before " + UiSkin.chosen(activity) + ")");
        // applied is the skin now running; chosen is the saved pick.
        if (skin.equals(UiSkin.applied(activity))) {
            if (!skin.equals(UiSkin.chosen(activity))) { // Already running it, nothing to restart for
                UiSkin.choose(activity, skin);
                Toast.makeText(activity, "Keeping the " + name + " UI", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The pick is saved before the dialog, so it persists whether the user taps "Restart now"
        // or "Later".
        UiSkin.choose(activity, skin);
        new AlertDialog.Builder(activity)
                .setTitle("UI: " + name)
                .setMessage("Restart the game to apply the " + name + " UI. Your progress is kept.")
                .setPositiveButton("Restart now", (d, w) -> restart(activity))
                .setNegativeButton("Later", null)
                .show();
    }

    /** Relaunches through the bootstrap activity in a fresh task, then kills this process. */
    private static void restart(Activity activity) {
        Intent i = new Intent()
                .setClassName(activity.getApplicationContext().getPackageName(),
                        "com.symelio.launcher.BootstrapActivity");
        // NEW_TASK is required when starting from the application context. CLEAR_TASK drops any
        // existing task for the bootstrap start.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.getApplicationContext().startActivity(i);
        // The process is killed right after the start is requested, so the running game state does
        // not carry over.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Set Unity's target fps, only on change. */
    private static void enforce(int want) {
        try {
            // A negative value also skips the set call, leaving the target untouched.
            int have = ZBridge.getTargetFrameRate(); // negative: not available
            if (have >= 0 && have != want && ZBridge.setTargetFrameRate(want))
                Log.i(TAG, "Unity targetFrameRate " + have + " -> " + want);
        } catch (Throwable ignored) { /* best-effort, never fatal */ }
    }

    /**
     * Picks the slowest supported refresh-rate mode at or above the target (at least 60 Hz) at the display's current resolution.
     * No such mode: no mode claim, the display stays on its default mode.
     */
    private static void applyRefreshRate(Activity activity, int target) {
        Window w = activity.getWindow();
        Display d = w.getWindowManager().getDefaultDisplay();
        Display.Mode cur = d.getMode();
        // A target below 60 still asks for at least 60 Hz. For example, target 30 picks a 60 Hz
        // mode over a 30 Hz one.
        float want = Math.max(60, target);
        Display.Mode best = null;
        for (Display.Mode m : d.getSupportedModes())
            if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight()
                    && m.getRefreshRate() + 0.5f >= want
                    && (best == null || m.getRefreshRate() < best.getRefreshRate()))
                best = m;
        WindowManager.LayoutParams lp = w.getAttributes();
        // 0 for both fields means no preference, so the system picks the mode.
        lp.preferredDisplayModeId = best != null ? best.getModeId() : 0;
        lp.preferredRefreshRate = best != null ? best.getRefreshRate() : 0.f;
        w.setAttributes(lp);
        Log.i(TAG, "FPS target " + target + ": display mode "
                + (best != null ? best.getRefreshRate() + " Hz" : "default"));
    }
}
