/*
 * Exercises MapFragment and its MapView inside MainActivity: opening maps by link or from the
 * drawer, marker callouts, the level picker, linked placemarks, directions with and without a
 * device position, load errors, and options passed to the map. Maps open through openMap or
 * open(Link...). mapView() then fetches the fragment's view, and idleUntil polls for a marker
 * label, a route or a dialog, because map content appears only after the looper runs. withText is
 * the shared lookup and matches text exactly. The directions tests cover both ways of getting a
 * source: a SearchActivity started for a result when no location is known, or the current location
 * used directly when one is set.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.search.SearchActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class MapTest extends VenueHarness {

    /**
     * Called again after main.recreate(), because the earlier view belongs to the destroyed
     * fragment.
     */
    private MapView mapView() throws Exception {
        return screen(MapFragment.class).getMapView();
    }

    /** The first view under root that shows exactly the text, or null. */
    private static View withText(ViewGroup root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so "Gate A1" would also match
        // "Gate A10"; the equality check below keeps only exact matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** Opens the venue's map with the given id and waits for the marker with the label. */
    private MapView openMap(String mapId, final String label) throws Exception {
        launch();
        screen(FeaturedFragment.class);
        // MeridianApplication.getCurrentAppId() keeps the link inside the current venue, so the
        // map is expected to open in this activity.
        open(Link.map("Maps", MeridianApplication.getCurrentAppId(), mapId));
        final MapView map = mapView();
        // Waiting for a label means the markers are drawn, not just that the fragment exists.
        idleUntil(label, () -> withText(map, label) != null);
        return map;
    }

    @Test
    public void calloutOpensThePlacemarkAndItsButtonStartsDirections() throws Exception {
        final MapView map = openMap("map2", "Skyline Cafe");
        // Clicking the marker's label selects it and shows its callout.
        withText(map, "Skyline Cafe").performClick();
        // No location is set, so Directions must first ask SearchActivity for a source.
        withText(map, "Directions").performClick();
        startedActivity(SearchActivity.class);
        ((View) withText(map, "Directions").getParent()).performClick();
        // The parent of the Directions button is the callout itself; clicking it opens the
        // placemark screen for map2_1.
        assertEquals("map2_1", screen(PlacemarkFragment.class).getArguments().getString("PLACEMARK_ID"));
    }

    @Test
    public void pickerSwitchesTheLevelAndTheToolbarFollows() throws Exception {
        final MapView map = openMap("map1", "Gate A1");
        // am_toolbar_click is the clickable toolbar area that opens the level list as an
        // AlertDialog.
        main.get().findViewById(R.id.am_toolbar_click).performClick();
        idleUntil("the level list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 is the second level, which is map2 in this venue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The subtitle is polled because it changes only after the new level loads.
        idleUntil("the second level", () -> "Terminal A - Level 2".equals(String.valueOf(main.get().getSupportActionBar().getSubtitle())));
        assertEquals("map2", map.getMapKey().getId());
    }

    @Test
    public void theVenuesTagsShowAndACalloutOpensTheTagScreen() throws Exception {
        // "Wheelchair" is the label waited for as a sign that the tag markers are drawn; the tag
        // then tapped is "Luggage cart".
        final MapView map = openMap("map1", "Wheelchair");
        withText(map, "Luggage cart").performClick();
        ((View) withText(map, "Directions").getParent()).performClick();
        View tag = screen(TagFragment.class).getView();
        assertEquals("Luggage cart", ((TextView) tag.findViewById(R.id.fass_name)).getText().toString());
        // A GONE tint layer means the tag's image is shown without the tint overlay.
        assertEquals("its own image, untinted", View.GONE, tag.findViewById(R.id.fass_image_tint_layer).getVisibility());
    }

    @Test
    public void selectingALinkedPlacemarkSwitchesMaps() throws Exception {
        final MapView map = openMap("map1", "Stairs up");
        // "Stairs up" links to a placemark on another map, so selecting it loads map2, where
        // "Stairs down" appears.
        withText(map, "Stairs up").performClick();
        idleUntil("the linked map's markers", () -> withText(map, "Stairs down") != null);
        assertEquals("map2", map.getMapKey().getId());
    }

    @Test
    public void drawerMapRowOpensTheDefaultMapNamedInTheSubtitle() throws Exception {
        final MainActivity activity = launch();
        screen(FeaturedFragment.class);
        ViewGroup rows = activity.findViewById(R.id.drawer_items_list);
        // Every row labelled "Map" is clicked, since the loop has no break.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Map".equals(((TextView) rows.getChildAt(i).findViewById(R.id.menu_text)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        MapView map = mapView();
        // The subtitle stays null until the map's name is known, so it is polled before being
        // read.
        idleUntil("the map's name in the subtitle", () -> activity.getSupportActionBar().getSubtitle() != null);
        assertEquals("map1", map.getMapKey().getId());
        assertEquals("Terminal A - Level 1", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void directionsWithoutLocationTakeTheSourceFromSearchUntilClosed() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        // No current location is set, so directions need a source and the app starts
        // SearchActivity for a result.
        open(Link.forDirectionsToPlacemark("Information desk", "map2_3", "map2"));
        final MapView map = mapView();
        Intent request = startedActivity(SearchActivity.class);
        // Robolectric only records started activities, so the requested SearchActivity is built
        // here from the captured intent.
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        // The picker list is the first child of the content view; its items are compared with
        // strings, so they are placemark names.
        final ListView list = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        idleUntil("placemarks to pick from", () -> list.getAdapter().getCount() > 0);
        int gate = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue("the destination is no source", !"Information desk".equals(list.getAdapter().getItem(i)));
            // gate keeps the last index named "Gate A1", or -1 if none is listed.
            gate = "Gate A1".equals(list.getAdapter().getItem(i)) ? i : gate;
        }
        list.performItemClick(null, gate, gate);
        // Hands the search's result code and intent back to MainActivity, as the system would
        // after the pick.
        shadowOf(activity).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idleUntil("a route", () -> map.getRoute() != null);
        Route route = map.getRoute();
        // The start is Gate A1's point on map1 and the end is Information desk's point on map2,
        // which is why the view stays on map1.
        assertEquals(new PointF(120, 340), route.getStart());
        assertEquals(new PointF(500, 200), route.getEnd());
        assertEquals("the route is shown on the map where it starts", "map1", map.getMapKey().getId());

        // While a route is shown, a click on the toolbar opens no level picker.
        activity.findViewById(R.id.am_toolbar_click).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no picker while navigating", ShadowAlertDialog.getLatestAlertDialog());
        // Closing the route clears it, and the picker opens again.
        withText(map, "Close").performClick();
        assertNull(map.getRoute());
        activity.findViewById(R.id.am_toolbar_click).performClick();
        idleUntil("the level list", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void showOnMapSelectsThePlacemarksMarker() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        // The JSON gives only id, map id and name, which are enough for a show-on-map link.
        open(Link.forShowOnMapPlacemark(Placemark.fromJSON(new JSONObject("{\"id\":\"map2_1\",\"map_id\":\"map2\",\"name\":\"Skyline Cafe\"}"))));
        final MapView map = mapView();
        idleUntil("the selected marker's callout", () -> withText(map, "Directions") != null);
        assertEquals("map2", map.getMapKey().getId());
        // The callout's first child holds the title, which shows that the selected marker is
        // Skyline Cafe.
        assertEquals("Skyline Cafe", ((TextView) ((ViewGroup) withText(map, "Directions").getParent()).getChildAt(0)).getText().toString());
    }

    @Test
    public void unknownMapShowsTheLoadError() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        // "nowhere" is no map id of this venue, so loading it must fail.
        open(Link.map("Maps", MeridianApplication.getCurrentAppId(), "nowhere"));
        // Called only so the fragment is in place before the error dialog is awaited.
        mapView();
        idleUntil("the load error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.mr_error_invalid_map), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void directionsStartFromTheDevicePositionWithoutTheSourceSearch() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // positioning needs it
        // The position (40, 60) is on map2, the destination's own map.
        LocationRequest.setCurrentLocation(new MeridianLocation(EditorKey.forMap("map2", MeridianApplication.getCurrentAppId()), 40, 60));
        open(Link.forDirectionsToPlacemark("Information desk", "map2_3", "map2"));
        final MapView map = mapView();
        idleUntil("a route", () -> map.getRoute() != null);
        assertEquals(new PointF(40, 60), map.getRoute().getStart());
        assertEquals(new PointF(500, 200), map.getRoute().getEnd());
        // No activity was started, so no source search was needed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the route survives the device turning
        main.recreate();
        final MapView turned = mapView();
        idleUntil("the route after turning", () -> turned.getRoute() != null);
        assertEquals(new PointF(40, 60), turned.getRoute().getStart());
    }

    @Test
    public void optionsGivenToTheMapReachItsView() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        MapOptions options = MapOptions.getDefaultOptions();
        options.PLACEMARK_FONT_SIZE = 20;
        // commitNow replaces the container synchronously, so mapView() on the next line finds the
        // new fragment.
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                MapFragment.newInstance(EditorKey.forMap("map2", MeridianApplication.getCurrentAppId()), options)).commitNow();
        assertEquals(20, mapView().getOptions().PLACEMARK_FONT_SIZE, 0f);
        // Only PLACEMARK_FONT_SIZE was set on the given options, yet HIDE_LEVELS_CONTROL is true
        // on the view, so the fragment combines both sets of options.
        assertTrue("the app's own settings stay", mapView().getOptions().HIDE_LEVELS_CONTROL);
    }
}
