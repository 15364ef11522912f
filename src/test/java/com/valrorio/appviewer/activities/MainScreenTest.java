/*
 * Drives MainActivity through Robolectric to check its navigation: the drawer rows, deep links,
 * links to another venue, toolbar search, back handling and the home screen's featured list. Each
 * test starts from launch() or launchWith(), waits for a fragment with screen(...), and acts
 * through the private helpers. tap() and search() poll with idleUntil because rows and results
 * appear only after the main looper runs. Assertions compare fragment arguments such as PAGE_ID
 * and PLACEMARK_ID, so the expected ids come from the sample venue's data.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends VenueHarness {

    @Test
    public void drawerListsTheConfiguredRowsAndARowOpensItsScreen() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        // Reads each row's R.id.menu_text label in child order, so the assertion checks the order
        // of the rows as well as their presence.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.drawerOptions.getChildCount(); i++) {
            rows.add(((TextView) activity.drawerOptions.getChildAt(i).findViewById(R.id.menu_text)).getText().toString());
        }
        // maps, facilities, location sharing and a login URL are all configured for the sample venue
        assertEquals(Arrays.asList("Home", "Map", "Amenities", "Friends", "Account"), rows);
        tap(activity.drawerOptions, "Amenities");
        screen(AmenitiesFragment.class);
    }

    @Test
    public void deepLinkToAPageOpensThatPage() throws Exception {
        // The path goes after the app's own scheme and a fixed host, so the link passes through
        // StartupActivity before MainActivity opens.
        launchWith("/page/history");
        assertEquals("history", screen(PageDefaultFragment.class).getArguments().getString("PAGE_ID"));
    }

    @Test
    public void aLinkToAnotherVenueOpensThereOnceAndNotAgainOnReturn() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        // The link names an app id other than the current one, so MainActivity starts another
        // MainActivity instead of swapping fragments; startedActivity returns that intent.
        open(Link.map("Maps", "sample_east", "map9"));
        Intent next = startedActivity(MainActivity.class);
        // The first activity is torn down before the next one opens, so only one MainActivity is
        // live while the map screen is checked.
        main.pause().stop().destroy();
        openMain(next);
        screen(MapFragment.class);
        // Back stack depth after the link has been handled once.
        int screens = main.get().getSupportFragmentManager().getBackStackEntryCount();
        // A full stop, restart and resume replays the lifecycle; if the intent's link were handled
        // again on resume, another entry would be pushed and the count would grow.
        main.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screens, main.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void searchListsAPlacemarkByNameAndATapOpensIt() throws Exception {
        // "information" matches the placemark "Information desk", whose screen must carry
        // placemark id map2_3.
        SearchFragment search = search("information");
        tap(search.recyclerView, "Information desk");
        assertEquals("map2_3", screen(PlacemarkFragment.class).getArguments().getString("PLACEMARK_ID"));
    }

    @Test
    public void searchTitlesAGroupOfFacilitiesAsTheNearestAndASingleOneByName() throws Exception {
        SearchFragment search = search("restroom");
        // search() only waits for the list to become visible, so both rows are waited for here.
        // "Nearest Men's restrooms" titles a group of facilities, and "Restroom A women" is a
        // single facility's name.
        idleUntil("the two restroom rows", () -> titles(search.recyclerView).containsAll(Arrays.asList("Nearest Men's restrooms", "Restroom A women")));
        tap(search.recyclerView, "Nearest Men's restrooms");
        // A tap on the group row opens the map, not a placemark screen.
        screen(MapFragment.class);
    }

    /** Types the query into the toolbar's search field and waits for the results. */
    private SearchFragment search(String query) throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        // searchView is null until the options menu has been created, which needs the looper to
        // run after launch.
        idleUntil("the toolbar menu", () -> activity.searchView != null);
        // Expanding the collapsed search icon makes the activity show SearchFragment; the query is
        // typed only after that fragment exists.
        activity.searchView.findViewById(R.id.search_button).performClick();
        SearchFragment search = screen(SearchFragment.class);
        // false leaves the query unsubmitted, so results must come from the text change alone.
        activity.searchView.setQuery(query, false);
        // The list's visibility, not its child count, is the sign that results have arrived.
        idleUntil("search results", () -> search.recyclerView.getVisibility() == View.VISIBLE);
        return search;
    }

    /**
     * Only children currently laid out are counted, because getChildCount covers just the attached
     * rows of the list.
     */
    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.fs_li_link_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void backReturnsHomeFromASecondScreenAndFinishesOnHome() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        open(Link.forPage("history", Page.Type.DEFAULT, "History"));
        screen(PageDefaultFragment.class);
        // The first back pops the page and returns to the featured screen without finishing.
        activity.onBackPressed();
        screen(FeaturedFragment.class);
        assertFalse(activity.isFinishing());
        // On the home screen there is nothing to pop, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShowsTheFeaturedLinksAndATapOpensTheLinkedPage() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        // ff_list is the featured list; the "Welcome" link leads to page id "welcome".
        tap(activity.findViewById(R.id.ff_list), "Welcome");
        assertEquals("welcome", screen(PageDefaultFragment.class).getArguments().getString("PAGE_ID"));
    }

    /** Launches StartupActivity as the system does for a VIEW intent on the app's own scheme. */
    private void launchWith(String path) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before StartupActivity is built, so the permission is already
        // held when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Uri uri = Uri.parse(app.getString(R.string.url_scheme) + "://lakeside.example" + path);
        // setClass makes the intent explicit while keeping the VIEW action and the URI, so
        // StartupActivity reads them as from a real deep link; the controller goes into the
        // harness's startup field.
        startup = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_VIEW, uri).setClass(app, StartupActivity.class)).setup();
        openMain(startedActivity(MainActivity.class));
    }

    /** Clicks the clickable row holding the text, then lets its animations (the reveal) run. */
    private void tap(ViewGroup list, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitive substrings and appends to found on every
        // poll; only the first match is used.
        idleUntil("a row " + text, () -> {
            list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        View row = found.get(0);
        // The match is usually the TextView inside a row, so the loop climbs parents until it
        // reaches the clickable row.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // One second of looper time lets the reveal animation and the fragment change it triggers
        // finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
