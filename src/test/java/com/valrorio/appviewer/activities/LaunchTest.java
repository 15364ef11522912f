/*
 * Tests of how the app starts: from the launcher, after a denied location permission, while
 * offline, from the locations list, from a link to another venue and from a push notification. The
 * offline tests keep the device's active network, clear it to simulate being offline and later
 * restore it with a connectivity-change broadcast. The test instance subscribes to
 * OpenLocationEvent on the default EventBus only around the row click that should post one. It
 * stores the event in the opened field.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.AppSearchRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class LaunchTest extends VenueHarness {
    /**
     * Set only by onOpenLocationEvent, while this test is registered on the EventBus.
     */
    private OpenLocationEvent opened;

    @Subscribe
    public void onOpenLocationEvent(OpenLocationEvent event) {
        opened = event;
    }

    @Test
    public void launcherOpensTheConfiguredVenueOnTheHomeScreen() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        assertEquals(BuildConfig.DEFAULT_LAUNCH_APP, MeridianApplication.getCurrentAppId());
        RecyclerView links = activity.findViewById(R.id.ff_list);
        // The home list may hold rows besides the featured links, so it only has to be at least as
        // long as they are.
        assertTrue(links.getAdapter().getItemCount() >= MeridianApplication.getCurrentApp().getAppFeatured().getLinks().size());
    }

    @Test
    public void deniedLocationStillOpensTheConfiguredVenueOnceOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so that going back online can restore the same value.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        startup = Robolectric.buildActivity(StartupActivity.class).setup();
        // Building StartupActivity asks for a permission right away, and that request is answered
        // by hand below.
        ShadowActivity.PermissionsRequest asked = shadowOf(startup.get()).getLastRequestedPermission();
        shadowOf(app).clearNextStartedActivities(); // the permission dialog
        // The device goes offline before the denial is delivered, so the start has no connection
        // to continue with.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startup.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idleUntil("the start to settle", () -> true);
        // With location denied and no connection, no activity is started yet.
        assertNull("it waits for a connection", shadowOf(app).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network and broadcasting the change resumes the start, which then opens
        // MainActivity.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        openMain(startedActivity(MainActivity.class));
        screen(FeaturedFragment.class);
        assertEquals(BuildConfig.DEFAULT_LAUNCH_APP, MeridianApplication.getCurrentAppId());
    }

    @Test
    public void locationsListShowsTheOrganisationsLocationsAndOpensTheTappedOne() throws Exception {
        // what StartupActivity's organisation search hands to the list screen
        final List<App>[] found = new List[1];
        // The organisation search is sent directly, with a Location that has no fix; the listener
        // keeps the apps it returns.
        new AppSearchRequest.Builder().setOrgId("sample_org").setLocation(new Location("none"))
                .setListener(new MeridianRequest.Listener<List<App>>() {
                    @Override
                    public void onResponse(List<App> apps) {
                        found[0] = apps;
                    }
                }).build().sendRequest();
        idleUntil("organisation search", () -> found[0] != null);
        // The global location list is refilled with exactly the search results, as StartupActivity
        // would before showing the list.
        MeridianApplication.clearLocations();
        for (App app : found[0]) {
            MeridianApplication.addLocation(app);
        }
        StartupShowLocationsActivity activity = Robolectric.buildActivity(StartupShowLocationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ssl_list);
        // The list is measured and laid out at 480 by 800 by hand so that its rows exist as child
        // views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        for (int i = 0; i < 2; i++) { // each row's circle in its location's colour
            GradientDrawable circle = (GradientDrawable) list.getChildAt(i).findViewById(R.id.ssl_location_icon).getBackground();
            // Each row's circle must be filled with its location's primary theme colour.
            assertEquals(found[0].get(i).getAppTheme().getPrimaryColor(), circle.getColor().getDefaultColor());
        }
        assertEquals(found[0].get(1).getAppInfo().getName(),
                ((TextView) second.findViewById(R.id.ssl_location_name)).getText().toString());

        // The default EventBus is shared by the whole process, so the test is registered only for
        // the click and always unregistered in finally.
        EventBus.getDefault().register(this);
        try {
            second.performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Tapping the second row must post an OpenLocationEvent for the second location's app id.
        assertEquals(found[0].get(1).getAppInfo().getAppId(), opened.getAppId());
        // The global location list is cleared so later tests do not see these locations.
        MeridianApplication.clearLocations();
    }

    @Test
    public void offlineStartWaitsForAConnectionThenLoadsTheVenue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startup = Robolectric.buildActivity(StartupActivity.class).setup();
        idleUntil("the start to settle", () -> true);
        // While it waits offline, the start screen hides its progress indicator and starts
        // nothing.
        assertEquals(View.GONE, startup.get().findViewById(R.id.startup_progress).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        openMain(startedActivity(MainActivity.class));
        // Once it is back online, the progress indicator is shown and MainActivity is started.
        assertEquals(View.VISIBLE, startup.get().findViewById(R.id.startup_progress).getVisibility());
        screen(FeaturedFragment.class);
    }

    @Test
    public void aLinkToAnotherVenueWhileOfflineReturnsToTheStartScreen() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A map link to another venue while offline goes back to StartupActivity, and the current
        // venue is not changed.
        open(Link.map("Maps", "sample_east", "map9"));
        startedActivity(StartupActivity.class);
        assertEquals("the venue stays", BuildConfig.DEFAULT_LAUNCH_APP, MeridianApplication.getCurrentAppId());
    }

    @Test
    public void aPushWithALinkShowsANotificationThatOpensTheLinkedEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "Jazz starts at six");
        // The push link uses the app's own url scheme and points at an event.
        push.putString(PushMessage.EXTRA_LINK, app.getString(R.string.url_scheme) + "://lakeside.example/events/e1");
        // Delivering the push through the push manager must post a notification whose text is the
        // alert.
        UAirship.shared().getPushManager().deliver(new PushMessage(push));

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Jazz starts at six", shadowOf(shown).getContentText().toString());
        // Sending the notification's intent starts StartupActivity. The captured intent is built
        // into it so the link reaches MainActivity and opens the event.
        shown.contentIntent.send();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startup = Robolectric.buildActivity(StartupActivity.class, startedActivity(StartupActivity.class)).setup();
        openMain(startedActivity(MainActivity.class));
        View event = screen(EventFragment.class).getView();
        idleUntil("the event", () -> "Jazz on the terrace".equals(((TextView) event.findViewById(R.id.fe_title)).getText().toString()));
    }
}
