/*
 * Drives the app one screen per loop pass, keeping only the next intent and the tap index as
 * state. Each pass sets up the activity that the intent names, creates and binds BackgroundPlay if
 * that screen started a service, runs the main looper for a while, prints the title, view tree and
 * latest toast, and then taps the next entry. A null intent ends the run: there is no launch
 * intent, no taps are left, or a tap started nothing.
 */
package com.fenroto.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: Robolectric launches the manifest's launcher activity and
 * prints what it shows. -Dtaps="House,House FM" then taps those list entries in turn, as a user
 * would, and prints each screen they open. Robolectric plays Android's part: it creates the service
 * that a screen starts, and its MediaPlayer takes any stream.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Every data source is reported as 3,600,000 ms long and ready with no preparation delay,
        // so a stream prepares at once and keeps playing through the waits below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no property, "".split gives one empty entry, which stops the loop after the first
        // screen; an empty entry between two commas also stops it early.
        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; intent != null; i++) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Only the first service the screen started is picked up, and it is always built as
            // BackgroundPlay.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) Robolectric.buildService(BackgroundPlay.class, service).create().bind();
            // Sixty passes of 50 ms give background threads about three seconds to post their
            // results, which each idle then runs on the main thread before anything is printed.
            for (int wait = 0; wait < 60; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("== " + screen.getTitle() + (service != null ? " (playing: " + BackgroundPlay.isPlaying() + ")" : ""));
            print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "");
            if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            intent = i < taps.length && !taps[i].isEmpty() ? tap(screen, taps[i]) : null;
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // This is tested before ViewGroup, so a list prints its adapter's rows, off-screen ones
        // included, instead of its laid-out children; each row view must be a TextView.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
                System.out.println(indent + "- " + ((TextView) list.getAdapter().getView(row, null, list)).getText());
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable loaded from a resource prints the resource's entry name; one set from a
            // bitmap or a download has no positive id and prints [picture].
            int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "[" + (resId > 0 ? view.getResources().getResourceEntryName(resId) : "picture") + "]");
        } else if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                print(((ViewGroup) view).getChildAt(child), indent + "  ");
            }
        }
    }

    private static Intent tap(Activity screen, String entry) {
        // The list must be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (((TextView) list.getAdapter().getView(row, null, list)).getText().toString().equals(entry)) {
                // Every row whose text matches is clicked; if none matches, nothing starts, and
                // the null intent that comes back ends the run.
                shadowOf(list).performItemClick(row);
            }
        }
        System.out.println("tap: " + entry);
        return shadowOf(screen).getNextStartedActivity();
    }
}
