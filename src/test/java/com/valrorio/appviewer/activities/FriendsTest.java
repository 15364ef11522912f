/*
 * Tests for the friends and location-sharing screens: creating a profile, joining by invite,
 * posting location and seeing a friend on the map. The LocationSharing client and
 * WhitelabelPrefsManager are process-wide singletons. noFriendsUser therefore resets their current
 * user, stored profile and location posting before and after every test. Several tests set the
 * client's current user to act as a second phone, which creates an invite or posts a position.
 * They then restore or clear that user, so that the app sees only the locally stored friends
 * profile.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class FriendsTest extends VenueHarness {
    /**
     * Captured when the test instance is created, so it is the application of the test being run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The SDK's client and the preferences manager outlive each test's application. */
    @Before
    @After
    public void noFriendsUser() {
        // Posting is stopped before the users are cleared, so no uploading service from one test
        // is still running in the next.
        LocationSharing.shared().stopPostingLocationUpdates(app);
        LocationSharing.shared().setCurrentUser(null);
        WhitelabelPrefsManager.shared().setFriendsUser(null);
    }

    @Test
    public void friendsRowCreatesTheProfileThenOpensTheFriendsList() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        // The drawer rows are scanned for the friends title. The loop does not break, so every
        // matching row is clicked.
        ViewGroup rows = activity.findViewById(R.id.drawer_items_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.menu_text);
            if (text != null && text.getText().toString().equals(activity.getString(R.string.section_friends_title))) {
                rows.getChildAt(i).performClick();
            }
        }
        // With no stored friends profile, the friends row leads to profile creation first.
        FriendsCreateProfileFragment create = screen(FriendsCreateProfileFragment.class);
        create.nameField.setText(" Ada Lovelace ");
        create.createButton.performClick();
        screen(FriendsFragment.class);
        // The spaces around the typed name are trimmed before the profile is stored.
        assertEquals("Ada Lovelace", WhitelabelPrefsManager.shared().getFriendsUser().getFullName());
    }

    @Test
    public void aProfileMadeAtASignInIsDroppedAtAStartWithoutOne() throws Exception {
        WhitelabelPrefsManager.shared().addAssociation("sam@lakeside.example", "sam-key");
        WhitelabelPrefsManager.shared().addAssociation("lee@lakeside.example", "lee-key");
        // the profile of the association that comes first, so that another follows it
        User profile = user(WhitelabelPrefsManager.shared().getAssociations().values().iterator().next(), "Sam Rivers");
        // The profile is placed in both stores so the test can check that launching clears each of
        // them.
        WhitelabelPrefsManager.shared().setFriendsUser(profile);
        LocationSharing.shared().setCurrentUser(profile);
        launch();
        screen(FeaturedFragment.class);
        assertNull(WhitelabelPrefsManager.shared().getFriendsUser());
        assertNull(LocationSharing.shared().getCurrentUser());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        launch();
        open(Link.friends());
        FriendsCreateProfileFragment create = screen(FriendsCreateProfileFragment.class);
        // A name of only spaces must leave an error on the field, store no profile and keep the
        // user on the same screen.
        create.nameField.setText("  ");
        create.createButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(create.nameField.getError());
        assertNull(WhitelabelPrefsManager.shared().getFriendsUser());
        assertSame(create, current());
    }

    @Test
    public void pickedPhotoIsCroppedAndUploadedWithTheProfile() throws Exception {
        MainActivity activity = launch();
        open(Link.friends());
        FriendsCreateProfileFragment create = screen(FriendsCreateProfileFragment.class);
        // Tapping pick-photo starts an activity for result, which is answered below with a file
        // uri.
        create.getView().findViewById(R.id.fcp_pick_photo).performClick();
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 40 by 20 PNG is written to the cache directory to serve as the picked image.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picked);
        ShadowActivity main = shadowOf(activity);
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // After the pick result, the next activity started for result is the cropper, and its
        // intent is built into a real CropImageActivity.
        Intent cropIntent = main.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The cropper's layout root is the first child of its content view; the crop view's
        // buttons sit in its second child.
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick(); // OK under the crop view
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The crop result is handed back with the same request intent, so the fragment matches it
        // to its crop request.
        main.receiveResult(cropIntent, shadowOf(cropper).getResultCode(), cropped);

        create.nameField.setText("Ada");
        create.createButton.performClick();
        screen(FriendsFragment.class);
        String photo = WhitelabelPrefsManager.shared().getFriendsUser().getPhotoURL();
        // The stored photo URL must resolve to a file with content, showing the cropped image was
        // saved; the URL is the failure message.
        assertTrue(photo, new File(Uri.parse(photo).getPath()).length() > 0);
    }

    @Test
    public void sharingLinkOpensTheFriendsListWithItsInviteKey() throws Exception {
        // The invite is created while another user is current, then that user is cleared so the
        // app starts as the invited profile only.
        LocationSharing.shared().setCurrentUser(user("inviter", "Grace Hopper"));
        String invite = LocationSharing.shared().createInvite();
        LocationSharing.shared().setCurrentUser(null);
        WhitelabelPrefsManager.shared().setFriendsUser(user("invited", "Ada"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The deep link carries the invite key and the app id to open; it starts StartupActivity,
        // which goes on to MainActivity.
        Uri link = Uri.parse("appviewer://meridian/sharing?invite=" + invite + "&locations=" + BuildConfig.DEFAULT_LAUNCH_APP);
        startup = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_VIEW, link).setClass(app, StartupActivity.class)).setup();
        openMain(startedActivity(MainActivity.class));
        final FriendsFragment friends = screen(FriendsFragment.class);
        // Exactly one row means the inviter was added from the invite key.
        idleUntil("the inviter listed", () -> friends.recyclerView.getAdapter() != null && friends.recyclerView.getAdapter().getItemCount() == 1);
    }

    @Test
    public void switchPostsLocationOnceAllowedAndTheServiceClearsTheNotificationOnStop() throws Exception {
        WhitelabelPrefsManager.shared().setFriendsUser(user("poster", "Ada"));
        MainActivity activity = launch();
        open(Link.friends());
        FriendsFragment friends = screen(FriendsFragment.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // without the permission it is asked for, and the answer comes back through MainActivity
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        friends.sharingSwitch.performClick();
        assertFalse(LocationSharing.shared().isUploadingServiceRunning());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered to MainActivity by hand, and that is what starts the
        // uploads.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(LocationSharing.shared().isUploadingServiceRunning());
        // Starting uploads posts a notification under id 1234321.
        assertNotNull(shadowOf(notifications).getNotification(1234321));

        // The started service is built and run by hand with start id 1. Turning the switch off
        // then has to clear the notification through that running service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationSharingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LocationSharingService.class, service).create().startCommand(0, 1);
        friends.sharingSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LocationSharing.shared().isUploadingServiceRunning());
        // After the switch is turned off and the looper idled, the notification is gone and
        // uploads have stopped.
        assertNull(shadowOf(notifications).getNotification(1234321));
    }

    @Test
    public void aFriendWhoSharesTheirPositionIsOnTheMapAndTheirRowOpensIt() throws Exception {
        // Grace's phone posts where its positioning puts her, then Ada, on hers, accepts Grace's invite
        LocationSharing.shared().setCurrentUser(user("sharer", "Grace Hopper"));
        String invite = LocationSharing.shared().createInvite();
        // The sharer's position is set on map1 of the default venue at (321, 123), the point the
        // marker is checked against below.
        LocationRequest.setCurrentLocation(new MeridianLocation(EditorKey.forMap("map1", BuildConfig.DEFAULT_LAUNCH_APP), 321, 123));
        LocationSharing.shared().startPostingLocationUpdates(app); // one service stands for both phones' switches
        LocationSharing.shared().setCurrentUser(null);
        WhitelabelPrefsManager.shared().setFriendsUser(user("viewer", "Ada"));
        launch();
        open(Link.friends(invite));
        final FriendsFragment friends = screen(FriendsFragment.class);
        // Row 0 is the inviter; the wait lasts until the list has bound it.
        idleUntil("Grace's row", () -> friends.recyclerView.findViewHolderForAdapterPosition(0) != null);
        friends.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

        final MapView map = screen(MapFragment.class).getMapView();
        assertEquals("map1", map.getMapKey().getId());
        // Pin markers are skipped, so the friend marker found is the last non-pin marker on the
        // map.
        final Marker[] grace = new Marker[1];
        idleUntil("Grace's marker", () -> {
            for (Marker marker : map.getAllMarkers()) {
                grace[0] = marker.showsPinMarker() ? grace[0] : marker;
            }
            return grace[0] != null;
        });
        // The marker must sit exactly at the posted position, with no tolerance.
        assertArrayEquals(new float[]{321, 123}, grace[0].getPosition(), 0f);

        // Grace's phone stops sharing: Ada's list shows her as not sharing, and her row opens nothing
        User ada = LocationSharing.shared().getCurrentUser();
        LocationSharing.shared().setCurrentUser(user("sharer", "Grace Hopper"));
        LocationSharing.shared().stopPostingLocationUpdates(app);
        LocationSharing.shared().setCurrentUser(ada);
        open(Link.friends());
        final FriendsFragment again = screen(FriendsFragment.class);
        final String notSharing = app.getString(R.string.ffr_not_sharing);
        // The wait needs row 0 to show the not-sharing text, since the list updates after the
        // screen opens.
        idleUntil("Grace not sharing", () -> again.recyclerView.findViewHolderForAdapterPosition(0) != null
                && notSharing.equals(((TextView) again.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ffr_item_state)).getText().toString()));
        // A row for a friend who is not sharing has no click listener, so tapping it opens no map.
        assertFalse(again.recyclerView.findViewHolderForAdapterPosition(0).itemView.hasOnClickListeners());
    }

    private static User user(String key, String name) {
        User user = new User();
        user.setKey(key);
        user.setFullName(name);
        return user;
    }
}
