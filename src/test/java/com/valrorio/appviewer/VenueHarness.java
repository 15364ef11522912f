/*
 * Base for tests that run the whole app on the sample venue. Before each test, the content server
 * is started if needed and an ANDROID_ID is set. The app's endpoint preference and the Meridian
 * SDK's base URI are also pointed at the server. launch plays StartupActivity and then the
 * MainActivity it starts, and tests wait on the main looper with idleUntil. After each test, both
 * activities are torn down and state that outlives the application is reset.
 */
package com.valrorio.appviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.location.LocationRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.ContentServer;

/** Starts the sample venue on the content stand-in and brings the app up as its launcher would. */
@RunWith(RobolectricTestRunner.class)
public abstract class VenueHarness {
    /**
     * The field is static: the server is started once on first use, serving stubs/server/data, and
     * every later test reuses it while this field holds it.
     */
    protected static ContentServer server;
    protected ActivityController<StartupActivity> startup;
    protected ActivityController<MainActivity> main;

    /** Points the app at the content stand-in through its endpoint setting, as the debug settings do. */
    @Before
    public void useContentServer() throws Exception {
        if (server == null) {
            server = ContentServer.start(0, new File("stubs/server/data"));
        }
        // The endpoint is stored first and the SDK reads it back, so both agree on the same base
        // URI.
        WhitelabelPrefsManager.shared().setServerEndpoint(server.getBaseUri());
        // MeridianApplication.onCreate has already read the setting for this test's application
        Meridian.getShared().setAPIBaseUri(Uri.parse(WhitelabelPrefsManager.shared().getServerEndpoint()));
    }

    /** A device has an ANDROID_ID, which the app sends as its device id (inbox count, hosted web pages). */
    @Before
    public void setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void closeApp() {
        // main is closed before startup, and a controller that was never built or is already
        // destroyed is skipped.
        for (ActivityController<?> controller : new ActivityController<?>[] {main, startup}) {
            if (controller != null && !controller.get().isDestroyed()) {
                // The activity leaves in lifecycle order: pause, then stop, then destroy.
                controller.pause().stop().destroy();
            }
        }
        // every test has its own application, registered on the one default bus
        EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
        // the device position is the SDK stand-in's, which outlives each test's application
        LocationRequest.setCurrentLocation(null);
    }

    /**
     * Pumps the main looper until the condition holds or 15 s pass. Each round idles the looper,
     * checks the condition, fails the test if the deadline has passed, then sleeps 10 ms so work
     * on other threads can progress. Because the condition is checked before the deadline, a
     * condition that turns true on the round that crosses the deadline still returns.
     */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Launches StartupActivity with location granted, then the MainActivity it starts. */
    protected MainActivity launch() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Permission is granted before setup, so start-up finds location access already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startup = Robolectric.buildActivity(StartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartupActivity.class)).setup();
        // MainActivity is built from the exact intent StartupActivity started, so any extras it
        // passes are kept.
        return openMain(startedActivity(MainActivity.class));
    }

    protected Intent startedActivity(final Class<?> activity) throws Exception {
        // A one-element array is used because the lambda cannot assign a local variable but can
        // fill an array slot.
        final Intent[] started = new Intent[1];
        idleUntil(activity.getSimpleName() + " to start", () -> {
            // getNextStartedActivity takes intents off the queue, so intents for other activities
            // are dropped while waiting.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    protected MainActivity openMain(Intent intent) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    /** The screen in the main container once it is of the given type. */
    protected <T extends Fragment> T screen(final Class<T> type) throws Exception {
        // The fragment must be of the given type and already have its view, so callers can read
        // its views right away.
        idleUntil(type.getSimpleName(), () -> type.isInstance(current()) && current().getView() != null);
        return type.cast(current());
    }

    protected Fragment current() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void open(Link link) {
        // Opening goes through an OpenLinkEvent posted on the bus rather than a direct call, so
        // the link is handled by whatever subscribes to link events.
        OpenLinkEvent.link(link).post();
    }
}
