/*
 * Test-side helpers that start activities the way the platform does and drive the main looper. It
 * also holds a test that waits for the data and a dialog, then prints the view tree. The other
 * tests use launch, open, idleUntil and loaded from here.
 */
package com.elraro.gszz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, run by Robolectric as the app's host (mvn -q test -Dtest=Start): launches the
 * manifest's launcher activity, lets its data load and its expiry check reach the main thread,
 * and prints the visible views with their id names and texts, then any dialog's.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher Intent names the start activity declared in the manifest, so this follows
        // whatever the manifest declares.
        return open(context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName()));
    }

    /** Starts the activity that intent names, as the system would. */
    static Activity open(Intent intent) throws Exception {
        // The component's class name is resolved and checked to be an Activity; any other class
        // makes asSubclass throw ClassCastException.
        Class<? extends Activity> activity = Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup then visible takes the activity through start-up and attaches its window, so its
        // views report as shown.
        return Robolectric.buildActivity(activity, intent).setup().visible().get();
    }

    /** Runs the main thread's work until done holds, for 10 s at most. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Up to 100 rounds, checking done before each: a real 100 ms sleep lets background threads
        // progress, then 100 ms of looper time runs. If done never holds, it returns without
        // failing.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static boolean loaded(Activity activity) {
        return ((ViewPager) activity.findViewById(R.id.vp_pager)).getAdapter() != null;
    }

    static void print(View view, String indent) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // Only views with an id get its entry name, for example " #vp_pager".
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void start() throws Exception {
        final Activity activity = launch();
        idleUntil(() -> loaded(activity) && ShadowDialog.getLatestDialog() != null);
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one already dismissed, adds no dialog section.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.findViewById(android.R.id.content), "");
        }
    }
}
