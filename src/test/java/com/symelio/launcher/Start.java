package com.symelio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the launcher activity, then each activity that it starts in
 * turn, printing what each shows. Run by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            if (!next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("== started, for the plugin engine to run: " + next);
                return;
            }
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle(before);
            System.out.println("== " + type.getSimpleName());
            System.out.print(Screen.text(activity));
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Runs the main looper until the threads that the launch started have ended. */
    private static void settle(Set<Thread> before) {
        Screen.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.isAlive() && !t.isDaemon()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
