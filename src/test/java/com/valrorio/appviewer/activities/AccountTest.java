/*
 * Drives account flows through the real UI on the sample venue. Tests either fill
 * AccountFragment's fields and click sign in, or store a refresh token before launch. They then
 * wait with idleUntil for the session, the toolbar's logout item, the messages icon's badge and
 * the user's name. The badge is read by drawing its layer on a recording Canvas, and a token is
 * fetched with a direct HTTP login to the content server.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Sign-in, start-up token login, inbox badge and logout, through MainActivity on the sample venue. */
public class AccountTest extends VenueHarness {
    private static final String USER = "sam@lakeside.example";
    private static final String PASSWORD = "harbor";
    private static final String INBOX_COUNT = "3"; // Sam's messages in stubs/server/data/accounts.json

    @After
    public void forgetSession() {
        // The session is held statically by MeridianApplication, so it is cleared after each test
        // so the next one starts signed out.
        MeridianApplication.setUserSession(null);
    }

    @Test
    public void loginStoresTheSessionShowsLogoutAndTheInboxBadge() throws Exception {
        AccountFragment account = accountScreen();
        // While signed out, the logout item is hidden.
        assertFalse(item(R.id.action_logout).isVisible());
        signIn(account, USER, PASSWORD);
        idleUntil("the session", () -> MeridianApplication.getUserSession() != null);
        // The stored refresh token must be the session's own token.
        assertEquals(MeridianApplication.getUserSession().getRefreshToken(), WhitelabelPrefsManager.shared().getRefreshToken());
        // The badge shows the server's message count once the inbox call has answered.
        idleUntil("the inbox badge", () -> badgeText().equals(INBOX_COUNT));
        assertTrue(item(R.id.action_logout).isVisible());
        assertEquals(View.VISIBLE, account.signedInText.getVisibility());
        idleUntil("the user's name", () -> account.signedInText.getText().toString().contains("Sam Rivers"));
        profilePhoto();
    }

    @Test
    public void wrongPasswordLeavesNoSessionAndShowsTheError() throws Exception {
        AccountFragment account = accountScreen();
        signIn(account, USER, "wrong");
        // A rejected password shows the error and keeps the form visible, with no session or token
        // stored.
        idleUntil("the error", () -> account.errorText.getVisibility() == View.VISIBLE);
        assertNull(MeridianApplication.getUserSession());
        assertNull(WhitelabelPrefsManager.shared().getRefreshToken());
        assertEquals(View.VISIBLE, account.loginForm.getVisibility());
    }

    @Test
    public void formRefusesAnEmptyUsernameOrPasswordBeforeAnyRequest() throws Exception {
        AccountFragment account = accountScreen();
        // A username of a single space is refused just like an empty one.
        signIn(account, " ", PASSWORD);
        assertNotNull(account.usernameField.getError());
        signIn(account, USER, "");
        assertNotNull(account.passwordField.getError());
        // a request would have disabled the button until its answer
        assertTrue(account.signInButton.isEnabled());
    }

    @Test
    public void storedRefreshTokenLogsInOnStartAndMessagesOpenTheHostedInbox() throws Exception {
        // The expiry is set one minute ahead, so the token is still valid at launch.
        WhitelabelPrefsManager.shared().setRefreshToken(refreshTokenFromServer(), System.currentTimeMillis() + 60000);
        launch();
        idleUntil("the token login", () -> MeridianApplication.getUserSession() != null);
        idleUntil("the logout item", () -> item(R.id.action_logout).isVisible());
        idleUntil("the inbox badge", () -> badgeText().equals(INBOX_COUNT));
        // clickMenuItem triggers the messages item the way a tap would.
        shadowOf(main.get()).clickMenuItem(R.id.action_messages);
        WebView web = screen(WebViewFragment.class).getView().findViewById(R.id.fwv_webview);
        // The loaded URL doubles as the failure message, so a mismatch shows what was actually
        // loaded. The inbox must be served from the organisation path on the local server.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:" + server.getPort() + "/org/inbox"));
    }

    @Test
    public void logoutClearsTheSessionAndTheLogoutItem() throws Exception {
        signIn(accountScreen(), USER, PASSWORD);
        idleUntil("the logout item", () -> item(R.id.action_logout).isVisible());
        profilePhoto();
        // The session and stored token are cleared at once, before any idling, after which the app
        // returns to the home screen.
        shadowOf(main.get()).clickMenuItem(R.id.action_logout);
        assertNull(MeridianApplication.getUserSession());
        assertNull(WhitelabelPrefsManager.shared().getRefreshToken());
        screen(FeaturedFragment.class);
        // The menu updates later, so the test waits for the item to go rather than asserting right
        // away.
        idleUntil("the logout item to go", () -> !item(R.id.action_logout).isVisible());
    }

    @Test
    public void logoutOnTheHomeScreenStaysOnAFreshHomeScreen() throws Exception {
        WhitelabelPrefsManager.shared().setRefreshToken(refreshTokenFromServer(), System.currentTimeMillis() + 60000);
        launch();
        screen(FeaturedFragment.class);
        idleUntil("the logout item", () -> item(R.id.action_logout).isVisible());
        shadowOf(main.get()).clickMenuItem(R.id.action_logout);
        idleUntil("the logout item to go", () -> !item(R.id.action_logout).isVisible());
        // The current screen is still a FeaturedFragment after logout.
        assertTrue(current() instanceof FeaturedFragment);
    }

    @Test
    public void logoutItemHidesOnScreensWithACollapsedMenu() throws Exception {
        signIn(accountScreen(), USER, PASSWORD);
        idleUntil("the logout item", () -> item(R.id.action_logout).isVisible());
        profilePhoto();
        // Opening a plain page hides the logout item even while the user is signed in.
        open(Link.forPage("welcome", Page.Type.DEFAULT, "Welcome"));
        screen(PageDefaultFragment.class);
        idleUntil("the logout item to hide", () -> !item(R.id.action_logout).isVisible());
    }

    private AccountFragment accountScreen() throws Exception {
        launch();
        screen(FeaturedFragment.class);
        open(Link.account());
        // Opening the account link from the home screen shows the sign-in form.
        return screen(AccountFragment.class);
    }

    private static void signIn(AccountFragment account, String username, String password) {
        account.usernameField.setText(username);
        account.passwordField.setText(password);
        account.signInButton.performClick();
    }

    /**
     * Waits for the friends profile that a sign-in makes to get the first frame of Sam's animated
     * photo. A test that ends before would leave the image loader's shared job for that photo
     * unfinished for the tests after it.
     */
    private static void profilePhoto() throws Exception {
        idleUntil("the profile photo", () -> WhitelabelPrefsManager.shared().getFriendsUser() != null
                && String.valueOf(WhitelabelPrefsManager.shared().getFriendsUser().getPhotoURL()).endsWith("/profile_pic"));
    }

    private MenuItem item(int id) {
        // Items are looked up in the toolbar's own menu, where visibility changes show up.
        return ((Toolbar) main.get().findViewById(R.id.am_toolbar)).getMenu().findItem(id);
    }

    /** The text that the messages icon's badge layer draws. */
    private String badgeText() {
        // The badge layer draws into a Canvas subclass that records every drawText call, so the
        // result is the badge's drawn digits. A count of 0 or less draws nothing, which gives "".
        final StringBuilder drawn = new StringBuilder();
        ((LayerDrawable) item(R.id.action_messages).getIcon()).findDrawableByLayerId(R.id.ic_badge).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        });
        return drawn.toString();
    }

    /** A refresh token from a password sign-in at the organisation's login URL, as an earlier run stored it. */
    private static String refreshTokenFromServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/org/login").openConnection();
        c.setDoOutput(true);
        // The POST body is a form-encoded password grant with the test account's credentials.
        c.getOutputStream().write(("grant_type=password&username=" + USER + "&password=" + PASSWORD).getBytes("UTF-8"));
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body, which is parsed as JSON to read refresh_token.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("refresh_token");
    }
}
