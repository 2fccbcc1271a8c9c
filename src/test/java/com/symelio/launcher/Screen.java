/*
 * Test helpers that read and click an activity's view tree and pump the main looper while
 * background threads finish. waitFor alternates idling the Robolectric main looper with short
 * sleeps, so callbacks that worker threads post get run. text and click walk only visible views,
 * depth first, so a hidden view's text neither appears nor can be clicked.
 */
package com.symelio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** What an activity shows, and the main looper run while its background work goes on. */
public final class Screen {
    private Screen() {}

    /** Runs the main looper until {@code done} holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier done) {
        // 400 rounds of 50 ms give the 20 s limit. The condition is tested after each idle, so a
        // condition that already holds returns without sleeping.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with the same false as a timeout.
                return false;
            }
        }
        return false;
    }

    /** The texts of the visible views, one a line. */
    public static String text(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** Clicks the visible view that shows {@code label}. */
    public static void click(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no " + label + " in:\n" + text(activity));
        v.performClick();
        // Idles after the click so work posted by the click handler runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE prunes its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the label with the view's CharSequence text exactly, and the
        // first match in depth-first order wins.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
