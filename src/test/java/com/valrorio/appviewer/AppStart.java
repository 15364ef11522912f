/*
 * Brings the app up as a launcher would, through VenueHarness, and waits for the featured home
 * screen. It then prints the server's base URI, the current screen's class, the venue name and two
 * text dumps. The drawer is read whether shown or not, while the main container is read only for
 * views on screen.
 */
package com.valrorio.appviewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.activities.FeaturedFragment;
import com.valrorio.appviewer.activities.MainActivity;

import org.junit.Test;

/**
 * The README's start command: runs the app under Robolectric, its host here, on the content stand-in
 * and prints what the screen shows. Not a test; surefire runs it only when named (-Dtest=AppStart).
 */
public class AppStart extends VenueHarness {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        System.out.println("Content stand-in: " + server.getBaseUri());
        System.out.println("Screen: " + current().getClass().getSimpleName());
        System.out.println("Venue: " + MeridianApplication.getCurrentApp().getAppInfo().getName());
        System.out.println("Drawer: " + texts(activity.findViewById(R.id.drawer_items_list), false, new StringBuilder()));
        System.out.println("Shows: " + texts(activity.findViewById(R.id.container), true, new StringBuilder()));
    }

    /** The texts under a view; the closed drawer is not shown, so its rows are read regardless. */
    private static StringBuilder texts(View view, boolean shownOnly, StringBuilder out) {
        // Texts are collected depth-first in child order. A TextView with empty text adds nothing,
        // and every text after the first is preceded by " | ".
        if (view instanceof TextView && (view.isShown() || !shownOnly) && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shownOnly, out);
            }
        }
        return out;
    }
}
