/*
 * End-to-end tests that walk through the venue's content screens, built on VenueHarness. Each test
 * launches the app, reaches the featured home screen, opens a Link and then waits with idleUntil
 * until the screen's data has arrived. It then checks rows, titles and web content, or the intents
 * the screen started. The private helpers read list rows by binding them straight through each
 * RecyclerView's adapter. That way the assertions cover every item, not only those the screen has
 * laid out, and clicking a bound row runs the same listener its binding installed.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.search.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentScreensTest extends VenueHarness {

    @Test
    public void pageLinksOpenTheScreenOfTheirType() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        // A DEFAULT page link is expected to land on PageDefaultFragment; the name passed here is
        // the page title the screen then shows.
        open(Link.forPage("welcome", Page.Type.DEFAULT, "Welcome"));
        View welcome = screen(PageDefaultFragment.class).getView();
        RecyclerView links = welcome.findViewById(R.id.fpd_links);
        // The links adapter fills in after loading, so the count is polled. Six rows are the four
        // action rows plus the two page links listed below.
        idleUntil("the welcome page", () -> links.getAdapter().getItemCount() == 6);
        assertEquals("Welcome", text(welcome, R.id.fpd_page_name));
        // The page body is loaded into a WebView as data rather than set as text, so its last
        // loaded data is searched for the expected phrase.
        assertTrue(shadowOf((WebView) welcome.findViewById(R.id.fpd_text)).getLastLoadData().data.contains("Lakeside Airport"));
        // unnamed placemark/ and page/ links come back named; map links first, then call, email, website
        assertEquals(Arrays.asList("Show on map\nHarbor Grill", "Call", "Send email", "Visit website", "Dining", "Information desk"),
                texts(links, R.id.fpd_section_name));
        // the page scrolls as one: all six rows are laid out, not only those the screen's height holds
        idleUntil("all link rows laid out", () -> links.getChildCount() == 6);
        // Position 4 is "Dining" in the list asserted above. Clicking the freshly bound row opens
        // that page as a PageListFragment.
        bound(links, 4).performClick();
        RecyclerView dining = screen(PageListFragment.class).getView().findViewById(R.id.fpl_list);
        idleUntil("the dining list", () -> dining.getAdapter().getItemCount() == 2);
        // The list rows reuse the fpd_section_name id of the default page's rows, so the same
        // lookup reads them.
        assertEquals(Arrays.asList("Harbor Grill", "Skyline Cafe"), texts(dining, R.id.fpd_section_name));

        open(Link.forPage("explore", Page.Type.TABS, "Explore"));
        PageTabsFragment explore = screen(PageTabsFragment.class);
        TabLayout tabs = explore.getView().findViewById(R.id.fpt_tabs);
        // The tab count is polled because the tabs are added only after the page loads. Index 1 is
        // the second of the two tabs.
        idleUntil("the tabs", () -> tabs.getTabCount() == 2);
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        // each tab draws its own page, whichever tab's page comes first
        idleUntil("the history tab", () -> child(explore, 1) != null && "History".equals(text(child(explore, 1), R.id.fpd_page_name)));

        open(Link.forPage("events", Page.Type.EVENT_LIST, "Events"));
        RecyclerView events = screen(EventListFragment.class).getView().findViewById(R.id.fel_list);
        // Six rows are three date headers, each followed by its one event, in the order asserted
        // next.
        idleUntil("the events", () -> events.getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList("Friday, Jun 14", "Jazz on the terrace", "Saturday, Jun 15", "Wine tasting", "Sunday, Jun 16", "Travel day"),
                texts(events, R.id.fel_item_name));

        open(Link.forPage("gallery", Page.Type.SLIDESHOW, "Gallery"));
        ViewPager slides = screen(SlideshowFragment.class).getView().findViewById(R.id.fss_pager);
        // The pager's adapter is set only once the slides have loaded. instantiateItem then builds
        // the second slide directly, with no swipe needed.
        idleUntil("the slides", () -> slides.getAdapter() != null);
        assertEquals("The old field", text((View) slides.getAdapter().instantiateItem(slides, 1), R.id.fss_title));

        open(Link.forPage("flights", Page.Type.FLIGHTSTATS, "Flights"));
        FlightStatsFragment flights = screen(FlightStatsFragment.class);
        // Child 0 is the first tab's fragment; the test waits for it to exist and for its list to
        // hold both arrivals.
        idleUntil("the arrivals", () -> child(flights, 0) != null && ((RecyclerView) child(flights, 0).findViewById(R.id.ffs_list)).getAdapter().getItemCount() == 2);
        // sorted by time
        assertEquals(Arrays.asList("LK 205 Denver", "LK 101 Boston"), texts(child(flights, 0).findViewById(R.id.ffs_list), R.id.ffs_item_title));

        // webpage links without a url fetch the page first; a hosted one sends the device's ANDROID_ID
        String host = "http://127.0.0.1:" + server.getPort();
        // This link has no url, so the page is fetched first and then loaded in the app's own
        // WebView.
        open(Link.forPage("guide", Page.Type.WEBPAGE, "Visitor guide"));
        WebView web = screen(WebViewFragment.class).getView().findViewById(R.id.fwv_webview);
        // Only the prefix is compared, because the query goes on with values that differ per
        // device.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(host + "/web/guide.html?appid="));
        open(Link.forPage("parking", Page.Type.WEBPAGE, "Parking"));
        // The parking page is not shown in the app; it goes out as an ACTION_VIEW intent to the
        // guide's url with its #parking anchor.
        assertEquals(host + "/web/guide.html#parking", started(Intent.ACTION_VIEW).getDataString());
        open(Link.forPage("messages", Page.Type.WEBPAGE, "Messages"));
        // A messages webpage link is expected to open the account screen instead of a web view.
        screen(AccountFragment.class);
    }

    @Test
    public void aDeviceWithoutAnAndroidIdStillOpensAHostedPage() throws Exception {
        // Clearing ANDROID_ID checks that the hosted url is still built: the device_id parameter
        // must be present even with no value to put in it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        WebView web = hostedGuide();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&device_id="));
    }

    @Test
    public void anEmailLinkWithNoEmailAppShowsAnError() throws Exception {
        WebView web = hostedGuide();
        String error = web.getContext().getString(R.string.wl_error_opening_link);
        // With activity checking on, starting an intent that no activity resolves fails, which is
        // how a device without an email app is reproduced.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing here handles mailto:
        // The WebView client's override is called directly, as it would be for a tapped mailto
        // link in the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@lakeside.example");
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a page's Send email row
        ShadowAlertDialog.reset();
        open(Link.forPage("welcome", Page.Type.DEFAULT, "Welcome"));
        RecyclerView links = screen(PageDefaultFragment.class).getView().findViewById(R.id.fpd_links);
        idleUntil("the welcome page", () -> links.getAdapter().getItemCount() == 6);
        // Position 2 is "Send email" in the row order asserted in the first test: map, call,
        // email, website.
        bound(links, 2).performClick();
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void placemarkListsItsEventsAndAnEventGoesToTheCalendar() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        open(Link.forPlacemark("Harbor Grill", "map1_4"));
        View placemark = screen(PlacemarkFragment.class).getView();
        ViewGroup events = placemark.findViewById(R.id.fe_more_events_list_container);
        // Event rows are found by view ids 1 and 2, so waiting for id 2 means both events are in
        // place.
        idleUntil("the placemark's events", () -> events.findViewById(2) != null);
        assertEquals("Harbor Grill", text(placemark, R.id.fplk_name));
        assertEquals("Wine tasting", text(events.findViewById(2), R.id.fe_more_events_name));
        // coming back to the screen loads it again, with each event once
        WebView description = placemark.findViewById(R.id.fplk_description);
        Object firstLoad = shadowOf(description).getLastLoadData();
        // Driving the activity through pause, stop, restart and resume makes the placemark screen
        // load itself again.
        main.pause().stop().restart().resume();
        // The reload is detected by identity: a new load hands the shadow a new data object,
        // unlike the one saved before.
        idleUntil("the placemark again", () -> shadowOf(description).getLastLoadData() != firstLoad);
        // Three children mean the reload replaced the rows rather than adding to them; appending
        // would leave five.
        assertEquals("the divider and two events", 3, events.getChildCount());

        events.findViewById(1).performClick();
        View event = screen(EventFragment.class).getView();
        idleUntil("the event", () -> "Jazz on the terrace".equals(text(event, R.id.fe_title)));
        // Tapping the event's circle starts a calendar insert carrying the event's title and start
        // time.
        event.findViewById(R.id.fe_circle).performClick();
        Intent calendar = started(Intent.ACTION_INSERT);
        assertEquals("Jazz on the terrace", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time must match the event's start as Dates.parseDate reads it, in
        // milliseconds.
        assertEquals(Dates.parseDate("2030-06-14T18:00:00").getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void leavingAPlacemarkBeforeItsLinksAreNamedLeavesTheScreenBelowAsItWas() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        open(Link.forPage("history", Page.Type.DEFAULT, "History"));
        View history = screen(PageDefaultFragment.class).getView();
        idleUntil("the history page", () -> "History".equals(text(history, R.id.fpd_page_name)));
        // The action bar title of the history page is kept so it can be compared after the
        // placemark is popped.
        String below = String.valueOf(activity.getSupportActionBar().getTitle());
        open(Link.forPlacemark("Harbor Grill", "map1_4"));
        PlacemarkFragment placemark = screen(PlacemarkFragment.class);
        // A non-empty adapter shows that the placemark has started loading; its later lookups are
        // still pending when it is popped.
        idleUntil("the placemark", () -> placemark.adapter.getItemCount() > 0);
        // The pop is immediate, so the placemark leaves before its remaining callbacks run.
        activity.getSupportFragmentManager().popBackStackImmediate();
        long end = System.currentTimeMillis() + 1000; // its page lookup and events would have come by now
        // The main looper is idled over and over for a wall-clock second, so any late callback
        // gets a chance to run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An unchanged title shows that the late results of the popped placemark did not rename
        // the screen below.
        assertEquals(below, String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void aCallIsPlacedOnceThePhonePermissionIsGranted() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        open(Link.forPlacemark("Harbor Grill", "map1_4"));
        RecyclerView sections = screen(PlacemarkFragment.class).getView().findViewById(R.id.fplk_links);
        // The sections load asynchronously, and "Call" is found by its text rather than by a fixed
        // position.
        idleUntil("the sections", () -> sections.getAdapter() != null && texts(sections, R.id.fpli_section_name).contains("Call"));
        bound(sections, texts(sections, R.id.fpli_section_name).indexOf("Call")).performClick();
        // Tapping Call first asks for CALL_PHONE instead of dialling right away.
        idleUntil("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted and the result is then delivered to the activity by hand,
        // standing in for the system dialog's answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the pending call starts as ACTION_CALL with the
        // placemark's tel: number.
        assertEquals("tel:+1 555 0110", started(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void amenitiesLeadFromFacilityToCategoryToNearestOnTheMap() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        open(Link.amenities());
        AmenitiesFragment facilities = screen(AmenitiesFragment.class);
        RecyclerView list = facilities.getView().findViewById(R.id.fa_amenities);
        // The facility list is read straight away, with no wait, and holds the four facilities in
        // this order.
        assertEquals(Arrays.asList("Men's restrooms", "Women's restrooms", "Restaurants", "Cafes"), texts(list, R.id.fa_amenity_name));

        bound(list, 0).performClick();
        // The category screen uses the same list id, so the wait needs a fragment other than the
        // facilities one, with its view and adapter ready.
        idleUntil("the category", () -> current() != facilities && current().getView() != null
                && ((RecyclerView) current().getView().findViewById(R.id.fa_amenities)).getAdapter() != null);
        RecyclerView category = current().getView().findViewById(R.id.fa_amenities);
        // The category lists its two "Nearest" entries first, then the individual restrooms.
        assertEquals(Arrays.asList("Nearest Men's restroom", "Nearest Women's restroom", "Restroom A men", "Restroom A women", "Restroom B men"),
                texts(category, R.id.fa_amenity_name));

        // Tapping a "Nearest" row opens the map and starts SearchActivity so the user can pick a
        // starting point.
        bound(category, 0).performClick();
        MapView map = screen(MapFragment.class).getMapView();
        // directions from Gate A1 lead to the nearest men's restroom on its map
        Intent request = startedActivity(SearchActivity.class);
        // The captured search intent is built into a real SearchActivity so that a source can be
        // chosen in it.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        // The list of sources is the first child of the activity's content view.
        ListView sources = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        idleUntil("sources", () -> sources.getAdapter().getCount() > 0);
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            // The loop does not stop at the first match; each row whose item equals "Gate A1" is
            // clicked.
            if ("Gate A1".equals(sources.getAdapter().getItem(i))) sources.performItemClick(null, i, i);
        }
        // The search's result is handed back to the main activity, as if SearchActivity had
        // finished normally.
        shadowOf(main.get()).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idleUntil("a route", () -> map.getRoute() != null);
        // The route's end must be the nearest restroom's point on its map, (200, 310).
        assertEquals(new PointF(200, 310), map.getRoute().getEnd());
    }

    /** Opens the hosted visitor guide from the home screen. */
    private WebView hostedGuide() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        open(Link.forPage("guide", Page.Type.WEBPAGE, "Visitor guide"));
        return screen(WebViewFragment.class).getView().findViewById(R.id.fwv_webview);
    }

    /** The view of a tab's fragment, in the order the pager made them. */
    private static View child(Fragment parent, int i) {
        // Returning null while the pager has made fewer fragments than i lets idleUntil predicates
        // poll before the tabs exist.
        List<Fragment> children = parent.getChildFragmentManager().getFragments();
        return children.size() > i ? children.get(i).getView() : null;
    }

    /**
     * Polls the started-activity queue until an intent with the given action appears and returns
     * it. Each poll removes one intent, and intents with other actions are dropped along the way.
     */
    private Intent started(final String action) throws Exception {
        // A one-element array lets the lambda store the match, since a lambda can only read
        // effectively final locals.
        final Intent[] found = new Intent[1];
        idleUntil(action, () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && action.equals(next.getAction())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The row at a position, as the list would bind it. */
    @SuppressWarnings("unchecked")
    private static View bound(RecyclerView list, int position) {
        // A new holder is made for the row's view type and bound at the position. This works for
        // rows the list has not laid out, and each call creates a new view.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Each row's text in the given view, or the row's own text when it has no such view. */
    private static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = bound(list, i);
            // When a row has no view with textId, the row itself must be a TextView, or the cast
            // fails.
            texts.add(row.findViewById(textId) != null ? text(row, textId) : ((TextView) row).getText().toString());
        }
        return texts;
    }

    /**
     * The view must exist and be a TextView; a missing id gives a NullPointerException and any
     * other view gives a ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
