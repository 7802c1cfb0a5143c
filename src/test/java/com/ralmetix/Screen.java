/*
 * Collects every TextView under an activity's decor view in depth-first order, and builds on that
 * list to read screen texts and to find a button by its label. The await helper drives the
 * Robolectric main looper while polling a condition, so work that other threads post back to the
 * main thread gets to run.
 */
package com.ralmetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads what an activity's screen shows, and waits for work that ends on the main thread. */
final class Screen {
    private Screen() {}

    static List<TextView> views(Activity activity) {
        List<TextView> found = new ArrayList<>();
        // Starts at the decor view, so the window's own frame views are searched along with the
        // layout the activity set.
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity)) texts.add(view.getText().toString());
        return texts;
    }

    static Button button(Activity activity, String label) {
        for (TextView view : views(activity)) {
            if (view instanceof Button && view.getText().toString().equals(label)) return (Button) view;
        }
        // Lists every text on screen, which shows in the failure what was there instead.
        throw new AssertionError("no button " + label + " in " + texts(activity));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        // Idles once before the first check, so a condition that work already queued would satisfy
        // passes without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives background threads time to post their results before the next idle
            // runs them.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void collect(View view, List<TextView> found) {
        // Buttons are TextView subclasses, so they land in the list and button() can find them
        // here.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
