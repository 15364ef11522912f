/*
 * Drives SettingsActivity's preference screen: the location and notification switches, the version
 * summary, the hidden debug unlock and the debug-only entries. Each test opens the screen with
 * openSettings, which keeps the controller in the settings field for click() and for
 * closeSettings. click() finds a preference's row by walking the list adapter, then idles the
 * looper so the change takes effect. The unlock test feeds accelerometer events through shake(),
 * and the clock field keeps their timestamps rising across calls. Results are read back through
 * WhitelabelPrefsManager.shared(), Meridian's API base, and Robolectric's toast and notification
 * shadows.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingsTest extends VenueHarness {
    private ActivityController<SettingsActivity> settings;
    /**
     * Base in nanoseconds for shake timestamps, shared across calls in a test so each shake starts
     * one second after the previous one.
     */
    private long clock;

    @After
    public void closeSettings() {
        // Tests that destroyed the screen themselves are not destroyed a second time.
        if (settings != null && !settings.get().isDestroyed()) {
            settings.pause().stop().destroy();
        }
    }

    @Test
    public void switchesStoreTheirValuesAndNoPushIsShownWithNotificationsOff() throws Exception {
        // Settings is opened from MainActivity's menu; the activity it starts is then built from
        // the captured intent.
        shadowOf(launch()).clickMenuItem(R.id.action_settings);
        openSettings(startedActivity(SettingsActivity.class));
        // Both switches start on, so each click turns one off, as the false values below show.
        click("pref_location");
        click("pref_notifications");
        assertFalse(WhitelabelPrefsManager.shared().getAllowLocation());
        assertFalse(WhitelabelPrefsManager.shared().getAllowNotifications());
        // With notifications off, a delivered push shows nothing; turning them on again lets the
        // next push through, making the count 1.
        assertEquals(0, pushesShown());
        click("pref_notifications");
        assertEquals(1, pushesShown());
    }

    /** Delivers a push as the push service would, and counts the notifications shown so far. */
    private int pushesShown() {
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "Gate B4 now boarding");
        UAirship.shared().getPushManager().deliver(new PushMessage(push));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The count covers every notification the manager holds, not only the push just delivered.
        return shadowOf(manager).size();
    }

    @Test
    public void versionSummaryShowsNameVersionAndCode() {
        // The summary is the app name, the version name and the version code in parentheses.
        assertEquals("App Viewer 3.1.0 (31001)", openSettings().findPreference("pref_version").getSummary());
    }

    @Test
    public void sevenTapsAndTwoShakesUnlockDebugModeSixTapsDoNot() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer the screen has no sensor to listen to, so shakes could not be
        // delivered.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        openSettings();
        for (int i = 0; i < 7; i++) {
            click("pref_version");
        }
        // Seven taps with only one shake must not unlock: both the taps and two shakes are
        // required.
        shake(sensors);
        assertFalse("one shake", WhitelabelPrefsManager.shared().isDebugModeUnlocked());
        settings.pause().stop().destroy();
        // Destroying the screen must unregister its accelerometer listener.
        assertTrue("the accelerometer is let go", shadowOf(sensors).getListeners().isEmpty());

        openSettings();
        // The order is reversed here, with shakes first and then taps; six taps are not enough,
        // and the seventh unlocks.
        shake(sensors);
        shake(sensors);
        for (int i = 0; i < 6; i++) {
            click("pref_version");
        }
        assertFalse("six taps", WhitelabelPrefsManager.shared().isDebugModeUnlocked());
        click("pref_version");
        assertTrue(WhitelabelPrefsManager.shared().isDebugModeUnlocked());
        assertEquals("Debug mode unlocked", ShadowToast.getTextOfLatestToast());
        // The screen already open does not gain the endpoint preference; it appears only when
        // settings are opened again.
        assertNull(settings.get().findPreference("pref_endpoint"));
        settings.pause().stop().destroy();

        assertNotNull("debug screens on the next opening", openSettings().findPreference("pref_endpoint"));
    }

    @Test
    public void choosingTheLocalEndpointMovesTheApiBase() {
        // Unlocked before opening, so the debug preferences are on the screen.
        WhitelabelPrefsManager.shared().setDebugModeUnlocked(true);
        SettingsActivity activity = openSettings();
        // The entries and values arrays are parallel, so the index of "Local" in the entries gives
        // its value.
        int entry = Arrays.asList(activity.getResources().getStringArray(R.array.pref_endpoint_entries)).indexOf("Local");
        String local = activity.getResources().getStringArray(R.array.pref_endpoint_values)[entry];
        click("pref_endpoint");
        // The endpoint preference shows a list dialog, and clicking item entry chooses Local.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is applied to the live Meridian instance and is also stored in the prefs.
        assertEquals(local, Meridian.getShared().getAPIBaseUri().toString());
        assertEquals(local, WhitelabelPrefsManager.shared().getServerEndpoint());
    }

    @Test
    public void campaignResetShowsItsToast() {
        WhitelabelPrefsManager.shared().setDebugModeUnlocked(true);
        openSettings();
        click("pref_key_debug_campaign_clear");
        // The idle lets the toast posted by the click be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Timeouts Cleared!", ShadowToast.getTextOfLatestToast());
    }

    private SettingsActivity openSettings() {
        return openSettings(null);
    }

    private SettingsActivity openSettings(Intent intent) {
        // A null intent is accepted, and setup() runs the screen through create, start and resume
        // before the looper is idled for its posted work.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings.get();
    }

    private void click(String key) {
        // a tap on the preference's row, as the screen's list hands it on
        ListView list = settings.get().getListView();
        int row = 0;
        // Rows are matched by identity with the Preference object, so the index counts every row
        // the adapter holds, category rows included.
        while (list.getAdapter().getItem(row) != settings.get().findPreference(key)) {
            row++;
        }
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Three strong accelerometer readings within one shake window. */
    private void shake(SensorManager sensors) {
        // A one-second step keeps each shake apart from the previous one.
        clock += 1000000000L;
        for (int i = 0; i < 3; i++) {
            // Each reading has a magnitude of about 22.3 m/s², from √(20² + 9.8²), and the three
            // readings fall 0, 0.1 and 0.2 s after the step.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {20f, 0f, 9.8f}).setTimestamp(clock + i * 100000000L).build());
        }
    }
}
