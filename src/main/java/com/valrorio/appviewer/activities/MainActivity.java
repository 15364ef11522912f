/*
 * Hosts the main screen: a navigation drawer, a toolbar and a single fragment container whose
 * content is driven by event-bus messages. Deep-link intents, pending-link extras, drawer taps,
 * menu items and search all become OpenLinkEvents, which onOpenLinkEvent turns into a fragment.
 * replaceFragment then commits that fragment, either at once or after a reveal animation that
 * starts from the tapped view. Toolbar style, menu visibility, the inbox badge and titles follow
 * other bus events. Their last state is kept in fields so that each rebuild of the options menu
 * repeats it. onStart logs in from a stored refresh token and schedules the next login attempt,
 * and the activity also runs the image pick, crop and permission results.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.ChangeInboxCountEvent;
import com.valrorio.appviewer.events.ChangeMenuEvent;
import com.valrorio.appviewer.events.ChangeTitleEvent;
import com.valrorio.appviewer.events.ChangeToolbarAlphaEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.CollapseSearchViewEvent;
import com.valrorio.appviewer.events.EmptyBackStackEvent;
import com.valrorio.appviewer.events.ExpandPickerEvent;
import com.valrorio.appviewer.events.LoggedInEvent;
import com.valrorio.appviewer.events.OnPickImageResultEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.events.RequestPermissionResponseEvent;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.events.ToolbarDropdownEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Map;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.OrganizationInboxCountRequest;
import com.valrorio.appviewer.requests.OrganizationLogoutRequest;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.Distances;
import com.valrorio.appviewer.utils.Images;
import com.valrorio.appviewer.utils.URLs;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.RevealBackgroundView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.urbanairship.google.PlayServicesUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the reveal view's state listener so the deferred fragment can be committed once the
 * reveal animation reports it has finished.
 */
public class MainActivity extends BaseEventedActivity implements RevealBackgroundView.OnStateChangeListener {

    /**
     * Intent extra key holding a parcelable Link. onStart opens it only when no deep link was
     * handled, then removes the extra so it opens just once.
     */
    public static final String EXTRA_PENDING_LINK = "com.valrorio.appviewer.activities.MainActivity.PENDING_LINK";

    /**
     * When a result with this request code comes back OK, the picked photo's URI is passed
     * straight into the crop screen.
     */
    public static final int REQUEST_PICK_IMAGE = 1234;

    /**
     * These view fields are bound in onCreate only when the application is initialized and has a
     * current app with a theme. Otherwise they stay null.
     */
    Toolbar toolbar;
    ImageView toolbarClickMe;
    DrawerLayout drawerLayout;
    RelativeLayout drawerMenuLayout;
    LinearLayout drawerOptions;
    RevealBackgroundView revealBackgroundView;
    ProgressBar loadingProgressBar;
    ImageView imgLogo;
    View logoSeparator;

    /**
     * These are set in onCreateOptionsMenu and are null until the menu is first built.
     * tintToolbarIcons checks for that before using them.
     */
    SearchView searchView;
    SearchView.SearchAutoComplete searchTextField;
    ImageView searchImageView;
    MenuItem messagesMenuItem;
    MenuItem searchMenuItem;
    MenuItem settingsMenuItem;
    MenuItem logoutMenuItem;
    ProgressDialog loadingDialog;
    /**
     * Holds the delayed login attempt that onStart schedules. Its callbacks are cleared before
     * each reschedule and in onDestroy, so at most one attempt is pending.
     */
    Handler userSessionRefreshTokenHandler;

    /**
     * Last unread count taken from ChangeInboxCountEvent. onCreateOptionsMenu draws it as the
     * badge on the messages icon each time the menu is rebuilt.
     */
    int messagesCount;
    // the last ChangeMenuEvent's state, kept for when the menu is rebuilt
    boolean menuExpanded = true;

    /**
     * Links the drawer to the toolbar's home button. When its drawer indicator is disabled, the
     * home button acts as back in onOptionsItemSelected.
     */
    ActionBarDrawerToggle drawerToggle;

    /**
     * drawerTitle is shown while the drawer is open and title while it is closed. Both start as
     * the activity title, and changeTitle and selectItem update title.
     */
    CharSequence drawerTitle;
    CharSequence title;

    /**
     * Drawer position last opened through selectItem, or -1 for none. addMenuItem draws the row
     * whose position equals it in the selected style.
     */
    int selectedItem = -1;

    /**
     * Fragment waiting for the reveal animation to end. replaceFragment(Fragment, View) sets it,
     * and onStateChange commits it and sets it back to null.
     */
    private Fragment nextFragment;
    /**
     * Screen x and y of the reveal origin. The x value is moved to the horizontal centre of the
     * tapped view before the animation starts.
     */
    private int[] startingLocation = new int[2];

    /**
     * Last applied toolbar style, used to skip re-applying the same style. It starts null, so the
     * first ChangeToolbarEvent always applies its style.
     */
    private ChangeToolbarEvent.ToolbarStyle currentToolbarStyle;
    private ChangeToolbarEvent.IconsTheme currentIconsTheme;

    /**
     * ACTION_SEARCH intents are turned into a trimmed voice-query SearchEvent, which onSearchEvent
     * writes into the search field. Any other intent goes to the superclass.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchEvent.forQueryFromVoice(query.trim()).post();
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not initialized, only a restart is posted and no layout is set,
        // so none of the view fields get bound.
        if (!MeridianApplication.isInitialized()) {
            RestartAppEvent.restart().post();
        } else {
            setContentView(R.layout.activity_main);
            // A missing current app or theme also triggers a restart. The layout is already set at
            // that point, but the views stay unbound.
            if (MeridianApplication.getCurrentApp() == null || MeridianApplication.getCurrentApp().getAppTheme() == null) {
                RestartAppEvent.restart().post();
            } else {
                // Removing the window background leaves the layout to cover the whole window.
                getWindow().setBackgroundDrawable(null);

                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawerMenuLayout = (RelativeLayout) findViewById(R.id.left_drawer);
                drawerOptions = (LinearLayout) findViewById(R.id.drawer_items_list);
                // A LinearLayout skips its own onDraw by default; clearing this flag makes the
                // drawer list draw itself.
                drawerOptions.setWillNotDraw(false);
                revealBackgroundView = (RevealBackgroundView) findViewById(R.id.revealBackgroundView);

                toolbar = (Toolbar) findViewById(R.id.am_toolbar);
                toolbarClickMe = (ImageView) findViewById(R.id.am_toolbar_click);
                logoSeparator = findViewById(R.id.drawer_logo_separator);
                imgLogo = (ImageView) findViewById(R.id.drawer_logo);
                loadingProgressBar = (ProgressBar) findViewById(R.id.am_loading_progressbar);
                // For multi-location apps the drawer logo is a drawable looked up by name at run
                // time. getIdentifier returns 0 when no such drawable exists, and the layout's
                // image then stays.
                if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
                    int logoId = getResources().getIdentifier("organization", "drawable", getPackageName());
                    if (logoId != 0)
                        imgLogo.setImageDrawable(getResources().getDrawable(logoId));
                }
                // The indeterminate spinner takes the theme's secondary colour.
                ViewUtils.tintDrawable(loadingProgressBar.getIndeterminateDrawable(), MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
                
                setSupportActionBar(toolbar);
                // The toolbar starts transparent and without a title until a ChangeToolbarEvent
                // sets a style.
                setTransparentToolbar();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);

                title = drawerTitle = getTitle();

                // set a custom shadow that overlays the main content when the drawer
                // opens
                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

                // Builds the drawer rows before any item is selected. selectItem rebuilds them
                // again to move the highlight.
                addViewsToDrawer();

                // ActionBarDrawerToggle ties together the the proper interactions
                // between the sliding drawer and the action bar app icon
                drawerToggle = new ActionBarDrawerToggle(
                        this, drawerLayout, R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close) {
                    // When the drawer closes, the section title comes back. invalidateOptionsMenu
                    // makes onCreateOptionsMenu run again, which re-applies the menu state.
                    @Override
                    public void onDrawerClosed(View view) {
                        MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.title);
                        MainActivity.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.drawerTitle);
                        MainActivity.this.invalidateOptionsMenu();
                    }
                };

                // syncState makes the burger icon match the drawer's current open or closed state.
                drawerLayout.setDrawerListener(drawerToggle);
                drawerToggle.syncState();

                // If restoring previous state, there's no need to select static menu item
                if (savedInstanceState == null) {
                    // On a fresh start the featured screen at position 0 opens. On a restore, the
                    // fragment manager brings back the container's fragment instead.
                    selectItem(0);
                }

                // Single-location apps keep an invisible 24dp logo as spacing and drop the
                // separator entirely (GONE takes no space).
                if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
                    imgLogo.getLayoutParams().height = Dev.get().dpToPix(24);
                    imgLogo.setVisibility(View.INVISIBLE);
                    logoSeparator.setVisibility(View.GONE);
                }

                // click event for toolbar click me arrow.
                toolbarClickMe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExpandPickerEvent().post();
                    }
                });
            }
        }
    }


    /**
     * Maps a deep-link URI to an OpenLinkEvent. It returns true once a link is posted or a page
     * request is sent, so onStart can clear the intent data. When it returns false the intent is
     * left unchanged.
     */
    private boolean checkIfShouldOpenUri(Intent intent) {
        boolean result = false;
        if (intent != null && !Strings.isNullOrEmpty(intent.getDataString())) {
            String host = intent.getData().getHost();
            String path = intent.getData().getPath();
            String scheme = intent.getScheme();
            // accept links without a scheme, with the app's own scheme,
            // or whose host is the currentAppId or the base domain
            if (scheme == null || scheme.equals(getString(R.string.url_scheme)) || (!Strings.isNullOrEmpty(host) && (host.equals(MeridianApplication.getCurrentApp().getAppInfo().getDomain()) || host.equals(MeridianApplication.getCurrentAppId())))) {
                // Fixed paths must match exactly, so a trailing slash such as "/home/" falls
                // through to the segment scan. "/facilities" opens the same amenities link as
                // "/amenities", and "/featured" opens the same home link as "/home". The invite
                // check compares host plus path, without the scheme, against the configured
                // prefix, and takes the "invite" query value.
                if ("/account".equals(path)) {
                    // Account
                    OpenLinkEvent.link(Link.account()).post();
                    result = true;
                } else if ("/amenities".equals(path)) {
                    // Amenities
                    OpenLinkEvent.link(Link.amenities()).post();
                    result = true;
                } else if ("/facilities".equals(path)) {
                    // Amenities
                    OpenLinkEvent.link(Link.amenities()).post();
                    result = true;
                } else if ("/featured".equals(path)) {
                    // Home

                    OpenLinkEvent.link(Link.home()).post();
                    result = true;
                } else if ("/home".equals(path)) {
                    // Home
                    OpenLinkEvent.link(Link.home()).post();
                    result = true;
                } else if ("/map".equals(path)) {
                    // Maps
                    OpenLinkEvent.link(Link.map(getString(R.string.maps))).post();
                    result = true;
                } else if ((host + path).startsWith(BuildConfig.LOCATION_SHARING_URL_FORMAT)) {
                    // invite url
                    OpenLinkEvent.link(Link.friends(URLs.getValue(intent.getDataString(), "invite"))).post();
                    result = true;
                } else {
                    // here is the page id
                    String[] pathPieces = path.split("/");
                    // Scans the path segments for the first "page", "pages", "events" or
                    // "placemarks" that is followed by another segment, and break stops at that
                    // first match. For example, "/pages/42" splits into "", "pages" and "42", so i
                    // = 1 matches and page "42" is requested.
                    for (int i = 0; i < pathPieces.length; i++) {
                        if (("page".equals(pathPieces[i]) && i + 1 < pathPieces.length) || ("pages".equals(pathPieces[i]) && i + 1 < pathPieces.length)) {
                            if (pathPieces[i + 1] != null) {
                                final String pageId = pathPieces[i + 1];
                                // The URL does not carry the page's type, so the page is fetched
                                // first and the link is posted only once its type is known.
                                PageRequest request = new PageRequest.Builder()
                                        .setAppId(MeridianApplication.getCurrentAppId())
                                        .setPageId(pageId)
                                        .setListener(new MeridianRequest.Listener<Page>() {

                                            // This flag makes each listener post at most one
                                            // OpenLinkEvent. A null page posts nothing.
                                            boolean launched = false;

                                            @Override
                                            public void onResponse(Page page) {
                                                openPage(page);
                                            }

                                            private void openPage(Page page) {
                                                if (!launched && page != null) {
                                                    OpenLinkEvent.link(Link.forPage(page.getId(), page.getType(), page.getName())).post();
                                                    launched = true;
                                                }
                                            }
                                        })
                                        .setErrorListener(new MeridianRequest.ErrorListener() {
                                            // A failed page fetch is only logged. result is
                                            // already true by then, so onStart still clears the
                                            // intent data.
                                            @Override
                                            public void onError(Throwable cause) {
                                                LOG.e("Error opening page %s for app %s", pageId, MeridianApplication.getCurrentAppId());
                                                LOG.e("Error", cause);

                                            }
                                        })
                                        .build();
                                request.sendRequest();
                                // result becomes true as soon as the request is sent, before any
                                // response arrives.
                                result = true;
                                break;
                            }
                        } else if ("events".equals(pathPieces[i]) && i + 1 < pathPieces.length) {
                            if (pathPieces[i + 1] != null) {
                                // Event links from a URL carry the id and an empty second
                                // argument.
                                OpenLinkEvent.link(Link.forEvent(pathPieces[i + 1], "")).post();
                                result = true;
                                break;
                            }
                        } else if ("placemarks".equals(pathPieces[i]) && i + 1 < pathPieces.length) {
                            if (pathPieces[i + 1] != null) {
                                final String placemarkId = pathPieces[i + 1];
                                // Placemark links from a URL pass an empty first argument with the
                                // id.
                                OpenLinkEvent.link(Link.forPlacemark("", placemarkId)).post();
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the application was not initialized, only a restart is posted and the rest of onStart
        // does nothing.
        if (!MeridianApplication.isInitialized()) {
            RestartAppEvent.restart().post();
        } else {
            // Play Services errors are handled only when WhitelabelUtils.isUAEnabled is true and
            // the Play Store is available on the device.
            if (WhitelabelUtils.isUAEnabled() && PlayServicesUtils.isGooglePlayStoreAvailable(this)) {
                PlayServicesUtils.handleAnyPlayServicesError(this);
            }

            // try to login the user
            if (MeridianApplication.getUserSession() == null) {
                tryToLogin();
            } else {
                LoggedInEvent.loggedIn().post();
            }

            // Clears any earlier pending attempt so that repeated onStart calls do not stack up
            // login attempts.
            if (userSessionRefreshTokenHandler != null) {
                userSessionRefreshTokenHandler.removeCallbacksAndMessages(null);
            }

            if (MeridianApplication.getUserSession() != null) {
                // The delay is the number of milliseconds until the session expires, or 10 ms if
                // it has already expired. For example, an expiry 60000 ms ahead retries the login
                // after 60 s.
                long refreshTokenDelay = MeridianApplication.getUserSession().getExpiresAt() - System.currentTimeMillis() > 0
                        ? MeridianApplication.getUserSession().getExpiresAt() - System.currentTimeMillis()
                        : 10;
                userSessionRefreshTokenHandler = new Handler();
                userSessionRefreshTokenHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryToLogin();
                    }
                }, refreshTokenDelay);
            }

            MeridianApplication.getCurrentAppId();
            MeridianApplication.getCurrentApp().getAppInfo().getDomain();
            // Registered here and unregistered in onStop, so the connectivity checker is active
            // only while the activity is started.
            WhitelabelUtils.registerConnectivityChecker(this, null);
            // A deep link comes first, and its data is cleared once handled so a later onStart
            // does not open it again. The pending-link extra is checked only when no deep link was
            // handled.
            if (getIntent() != null && getIntent().getData() != null && checkIfShouldOpenUri(getIntent())) {
                getIntent().setData(null);
            } else if (getIntent().getParcelableExtra(EXTRA_PENDING_LINK) != null) {
                OpenLinkEvent.link((Link) getIntent().getParcelableExtra(EXTRA_PENDING_LINK)).post();
                // opened once, like the deep link above
                getIntent().removeExtra(EXTRA_PENDING_LINK);
            }
        }
    }

    /**
     * Works in three cases. A stored, unexpired refresh token logs in. A stored but expired token
     * clears the stored session without any network call. With no token, the friends user is
     * dropped if its key matches a stored association. A successful login sets the session and
     * posts LoggedInEvent. A null session clears the stored session and, when location sharing is
     * on, the friends user.
     */
    private void tryToLogin() {
        String refreshToken = WhitelabelPrefsManager.shared().getRefreshToken();
        if (!Strings.isNullOrEmpty(refreshToken) && WhitelabelPrefsManager.shared().getRefreshTokenExpiration() > System.currentTimeMillis()) {
            UserSession.loginWithToken(this, refreshToken, new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession userSession) {
                    // Use the token to log in.
                    if (userSession == null) {
                        WhitelabelPrefsManager.shared().cleanUserSession();
                        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                            WhitelabelPrefsManager.shared().setFriendsUser(null);
                            LocationSharing.shared().setCurrentUser(null);
                        }
                    } else {
                        MeridianApplication.setUserSession(userSession);
                        LoggedInEvent.loggedIn().post();
                    }
                }
            });
        } else if (!Strings.isNullOrEmpty(refreshToken)) {
            // Same cleanup as a failed login, but done locally because the token's stored
            // expiration has already passed.
            WhitelabelPrefsManager.shared().cleanUserSession();
            if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                WhitelabelPrefsManager.shared().setFriendsUser(null);
                LocationSharing.shared().setCurrentUser(null);
            }
        } else if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
            // drop the friends user if it belongs to a stored association
            for (String key : WhitelabelPrefsManager.shared().getAssociations().values()) {
                if (LocationSharing.shared().getCurrentUser().getKey().equals(key)) {
                    WhitelabelPrefsManager.shared().setFriendsUser(null);
                    LocationSharing.shared().setCurrentUser(null);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing current app posts a restart, but the connectivity check and resume bookkeeping
        // below still run.
        if (MeridianApplication.getCurrentApp() == null) {
            RestartAppEvent.restart().post();
        }

        WhitelabelUtils.checkConnectivity(this, this);
        // Pairs with activityPaused in onPause, so the application can track when this activity is
        // in the foreground.
        MeridianApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MeridianApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the registration in onStart.
        WhitelabelUtils.unregisterConnectivityChecker(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the location-loading dialog and drops the query listener before the activity
        // goes away. Pending login attempts are cancelled so they cannot run after destruction.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (searchView != null) searchView.setOnQueryTextListener(null);
        if (drawerOptions != null) drawerOptions.removeAllViews();

        if (userSessionRefreshTokenHandler != null) {
            userSessionRefreshTokenHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Runs again on every invalidateOptionsMenu, so menuExpanded, messagesCount and the session
     * state are read afresh each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        messagesMenuItem = menu.findItem(R.id.action_messages);
        // The messages item is hidden without a valid inbox URL or in a collapsed menu. Otherwise
        // the current messagesCount is drawn as a badge on its layered icon.
        if (!Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getInboxURL()) || !menuExpanded) {
            messagesMenuItem.setVisible(false);
        } else {
            // The badge is drawn onto the messages icon, so that icon must be a LayerDrawable or
            // the cast fails.
            LayerDrawable icon = (LayerDrawable) messagesMenuItem.getIcon();
            ViewUtils.setBadgeCount(this, icon, messagesCount);
        }

        searchMenuItem = menu.findItem(R.id.action_search);
        settingsMenuItem = menu.findItem(R.id.action_settings);
        logoutMenuItem = menu.findItem(R.id.action_logout);
        // Settings is hidden whenever the last ChangeMenuEvent collapsed the menu.
        settingsMenuItem.setVisible(menuExpanded);
        // The logout item is hidden when no user is logged in or the menu is collapsed.
        if (MeridianApplication.getUserSession() == null || !menuExpanded) {
            logoutMenuItem.setVisible(false);
        }

        // The search view may be absent. In that case search setup and icon tinting are skipped,
        // but the settings and logout titles are still coloured below.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            // A maximum width equal to the screen width lets the expanded search field span the
            // whole toolbar.
            searchView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
            searchImageView = (ImageView) searchView.findViewById(R.id.search_button);
            searchImageView.setImageResource(R.drawable.ic_search);

            // change "search close" button image (X)
            ImageView imageClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
            imageClose.setImageResource(R.drawable.ic_close);

            // change "search voice" button image (mic)
            ImageView imageVoice = (ImageView) searchView.findViewById(R.id.search_voice_btn);
            imageVoice.setImageResource(R.drawable.ic_mic);

            searchTextField = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            // tintToolbarIcons needs searchImageView, messagesMenuItem and searchTextField, so it
            // runs only after all of them are set.
            tintToolbarIcons();

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // The searchable configuration is looked up for this activity's own component.
            SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(searchInfo);
            // Tapping the search icon opens the search screen through a SEARCH link.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLinkEvent.link(Link.search()).post();
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the SearchView to handle the submit with its default
                    // behaviour.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // search as the user types
                    SearchEvent.forQuery(newText).post();
                    return true;
                }
            });
        }

        // build settings text.
        SpannableString s = new SpannableString(settingsMenuItem.getTitle());
        // The span covers the full title, from 0 to its length, so the whole label takes the
        // secondary colour.
        s.setSpan(new ForegroundColorSpan(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor()), 0, s.length(), 0);
        settingsMenuItem.setTitle(s);

        // set color in logout text.
        s = new SpannableString(logoutMenuItem.getTitle());
        s.setSpan(new ForegroundColorSpan(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor()), 0, s.length(), 0);
        logoutMenuItem.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch except default reports the item as handled.
        boolean result = true;

        // The drawer toggle gets the first chance, which opens or closes the drawer while its
        // indicator is enabled.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return result;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home reaches this line only when the toggle did not consume it, and it then acts
                // as the back button.
                onBackPressed();
                break;

            case R.id.action_messages:
                // Logged-in users see the inbox in a hosted web page. Everyone else is sent to the
                // account screen.
                if (MeridianApplication.getUserSession() != null) {
                    OpenLinkEvent.link(Link.forWebpage(getString(R.string.messages), MeridianApplication.getCurrentApp().getOrganization().getInboxURL(), Link.Mode.HOSTED, true)).post();
                } else {
                    OpenLinkEvent.link(Link.account()).post();
                }
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.action_logout:
                // The server logout request is sent only when the logout URL is valid. Local
                // sign-out below always happens, and a failed request is only logged.
                if (Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getLogoutURL())) {
                    OrganizationLogoutRequest request = new OrganizationLogoutRequest.Builder()
                            .setContext(getApplicationContext())
                            .setURL(MeridianApplication.getCurrentApp().getOrganization().getLogoutURL())
                            .setErrorListener(new MeridianRequest.ErrorListener() {
                                @Override
                                public void onError(Throwable cause) {
                                    LOG.e("Error logging out the user", cause);
                                }
                            })
                            .build();
                    request.sendRequest();
                }

                // clean user session.
                MeridianApplication.setUserSession(null);
                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                    LocationSharing.shared().stopPostingLocationUpdates(this);
                    LocationSharing.shared().setCurrentUser(null);
                    WhitelabelPrefsManager.shared().setFriendsUser(null);
                }
                // clear back stack now, so the home link below finds no screen and opens a new home.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                OpenLinkEvent.link(Link.home()).post();
                break;

            default:
                // Items this activity does not know go to the superclass, and its answer is
                // returned.
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Closing the drawer does not use up the back press; the fragment below is still asked.
        if (drawerLayout.isDrawerOpen(drawerMenuLayout)) {
            drawerLayout.closeDrawer(drawerMenuLayout);
        }

        // The container must hold a BaseMainActivityFragment, which gets the first say through
        // onBackButtonPressed. If it declines, one back-stack entry or fewer finishes the activity
        // instead of popping to an empty container.
        BaseMainActivityFragment currentFragment = (BaseMainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (!currentFragment.onBackButtonPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Positions 0 to 2 follow the order of section_titles, 3 is friends or account, and 4 is
     * account. addViewsToDrawer gives friends titles.length and account titles.length + 1, so
     * these land on 3 and 4 when there are three section titles. Any other position resets
     * selectedItem to -1 and does nothing.
     */
    private void selectItem(int position) {

        BaseMainActivityFragment fragment;
        switch (position) {
            case 0:
                fragment = new FeaturedFragment();
                break;
            case 1:
                // The map position does nothing at all when the app has no maps and getMapFragment
                // returns null.
                fragment = getMapFragment(null, null);
                if (fragment == null) return;
                break;
            case 2:
                fragment = new AmenitiesFragment();
                break;
            case 3:
                // pick account or locationsharing friends.
                if (MeridianApplication.getCurrentApp().getOrganization().isLocationSharingEnabled()) {
                    if (MeridianApplication.getFriendsUser() == null) {
                        fragment = FriendsCreateProfileFragment.newInstance();
                    } else {
                        fragment = FriendsFragment.newInstance();
                    }
                } else {
                    fragment = new AccountFragment();
                }
                break;
            case 4:
                fragment = new AccountFragment();
                break;
            default:
                selectedItem = -1;
                return;
        }

        // If a fragment with the same id is already showing, only the drawer closes, with no new
        // transaction and no title change.
        BaseMainActivityFragment currentFragment = (BaseMainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment != null && fragment.getFragmentId().equals(currentFragment.getFragmentId())) {
            drawerLayout.closeDrawer(drawerMenuLayout);
        } else {
            selectedItem = position;

            replaceFragment(fragment);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // A position inside section_titles uses that title. A position equal to its length is
            // the friends row, and anything beyond is account. With three titles, 3 gives
            // "Friends" and 4 gives the account title.
            if (position < getResources().getStringArray(R.array.section_titles).length)
                title = getResources().getStringArray(R.array.section_titles)[position];
            else if (position == getResources().getStringArray(R.array.section_titles).length)
                title = "Friends";
            else title = getString(R.string.section_account_title);
            setTitle(title);
            getSupportActionBar().setTitle(title);
            drawerLayout.closeDrawer(drawerMenuLayout);
            // Rebuilding the drawer moves the highlight to the new selectedItem.
            addViewsToDrawer();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolbarDropdownEvent(ToolbarDropdownEvent ev) {
        // The subtitle is the map name, or "Building - Map" when a building name is present.
        // Hiding clears the subtitle and the picker arrow.
        if (ev.isShow()) {
            String subtitle = ev.getMapName();
            if (!Strings.isNullOrEmpty(ev.getBuildingName()))
                subtitle = ev.getBuildingName() + " - " + ev.getMapName();

            getSupportActionBar().setSubtitle(subtitle);
            toolbarClickMe.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setSubtitle(null);
            toolbarClickMe.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a Link into a fragment. Links for another app are forwarded to OpenLocationEvent. Some
     * branches replace nothing here: home goes through selectItem, browser links start an external
     * activity, and page lookups re-post the link later. When a fragment was made, the link's
     * title or name is set, a SOLID toolbar is requested, and the back arrow replaces the burger.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenLinkEvent(OpenLinkEvent ev) {
        LOG.d("Opening link %s", ev.getLink().toString());

        Link link = ev.getLink();
        View fromView = ev.getFromView();
        Fragment fragment = null;
        // A link with an empty app id, or the current app id, is handled here.
        if (!Strings.isNullOrEmpty(link.getAppId()) && !MeridianApplication.getCurrentAppId().equals(link.getAppId())) {
            OpenLocationEvent.forAppId(link.getAppId()).openLink(link).post();
        } else {
            // must be in UI thread, so we get the current fragment in container
            BaseMainActivityFragment currentFragment = (BaseMainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (link.getKind() == Link.Kind.SEARCH) {
                fragment = new SearchFragment();
            } else if (link.getKind() == Link.Kind.HOME || link.getKind() == Link.Kind.FEATUREDPAGE) {
                // Home uses selectItem, which does its own transaction and title. fragment stays
                // null, so the shared tail below is skipped.
                selectItem(0);
            } else if (link.getKind() == Link.Kind.AMENITIES) {
                fragment = AmenitiesFragment.newInstance(link.getFacilityType(), link.getAmenitiesCategory());
            } else if (link.getKind() == Link.Kind.ACCOUNT) {
                if (link.getRedirectToLink() == null) {
                    fragment = new AccountFragment();
                } else {
                    fragment = AccountFragment.newInstance(link.getRedirectToLink());
                }

                // Pops the current AccountFragment so opening the account from the account screen
                // does not stack two copies; with a user session, replaceFragment pops it instead.
                if (currentFragment instanceof AccountFragment && MeridianApplication.getUserSession() == null) {
                    getSupportFragmentManager().popBackStack();
                }
            } else if (link.getKind() == Link.Kind.MAP) {
                // Map links pass their own app id and map id, and getMapFragment falls back to the
                // current app's maps.
                fragment = getMapFragment(link.getAppId(), link.getMapId());
                // show directions to link.
                if (link.getDestination() != null) {
                    ((MapFragment) fragment).startDirections(link.getDestination());
                }
            } else if (link.getKind() == Link.Kind.NEAREST_AMENITY) {
                ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
                // The placemark type is lowercased with Locale.ROOT, so "Restroom" becomes
                // "restroom" whatever the device locale is.
                fragment = MapFragment.newInstance(MeridianApplication.getCurrentAppKey(), null, DirectionsDestination.forPlacemarkType(link.getAmenitiesCategory().toLowerCase(Locale.ROOT)));
            } else if (link.getKind() == Link.Kind.DIRECTIONS) {
                ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
                // The id and map id come from the attached placemark when there is one, otherwise
                // from the link itself.
                String placemarkId = link.getPlacemark() != null ? link.getPlacemark().getId() : link.getId();
                String mapId = link.getPlacemark() != null ? link.getPlacemark().getMapId() : link.getMapId();
                fragment = MapFragment.newInstance(EditorKey.forApp(MeridianApplication.getCurrentAppKey().getId()), DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark(placemarkId, mapId, MeridianApplication.getCurrentAppId())));
                // Directions links with no title and no name fall back to the maps string as their
                // title.
                if (Strings.isNullOrEmpty(link.getTitle()) && Strings.isNullOrEmpty(link.getName())) {
                    link.setTitle(getString(R.string.maps));
                }
            } else if (link.getKind() == Link.Kind.DIRECTIONS_TO_TYPE) {
                ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.NO_TOOLBAR).post();
                // The destination is every placemark of the facility type, lowercased with
                // Locale.ROOT.
                fragment = MapFragment.newInstance(EditorKey.forApp(MeridianApplication.getCurrentAppKey().getId()), DirectionsDestination.forPlacemarkType(link.getFacilityType().toString().toLowerCase(Locale.ROOT)));

                if (Strings.isNullOrEmpty(link.getTitle()) && Strings.isNullOrEmpty(link.getName())) {
                    link.setTitle(getString(R.string.maps));
                }
            } else if (link.getKind() == Link.Kind.SHOW_ON_MAP) {
                fragment = MapFragment.newInstanceForPlacemark(EditorKey.forPlacemark(link.getPlacemark().getId(), link.getPlacemark().getMapId(), MeridianApplication.getCurrentAppId()));
            } else if (link.getKind() == Link.Kind.FRIENDS) {
                // An existing friends user with an invite key opens friends with that invite. An
                // existing user at step 0 or below opens the plain friends screen. Everything
                // else, including having no friends user, goes to profile creation with the link.
                if (MeridianApplication.getFriendsUser() != null && !Strings.isNullOrEmpty(link.getInviteKey())) {
                    fragment = FriendsFragment.newInstance(link.getInviteKey());
                } else if (MeridianApplication.getFriendsUser() != null && link.getStep() <= 0) {
                    fragment = FriendsFragment.newInstance();
                } else {
                    fragment = FriendsCreateProfileFragment.newInstance(link);
                }
            } else if (link.getKind() == Link.Kind.PAGE) {
                // A page with no type is fetched and re-posted with its type. None of the type
                // branches below match a null type, so this call replaces nothing and the
                // re-posted link does the work.
                if (link.getPageType() == null && !Strings.isNullOrEmpty(link.getId())) {
                    PageRequest request = new PageRequest.Builder()
                            .setAppId(MeridianApplication.getCurrentAppId())
                            .setPageId(link.getId())
                            .setListener(new MeridianRequest.Listener<Page>() {
                                @Override
                                public void onResponse(Page page) {
                                    OpenLinkEvent.link(Link.forPage(page.getId(), page.getType(), page.getName())).post();
                                }
                            })
                            .build();
                    request.sendRequest();
                }

                if (link.getPageType() == Page.Type.DEFAULT) {
                    fragment = PageDefaultFragment.newInstance(link.getId());
                } else if (link.getPageType() == Page.Type.LIST) {
                    fragment = PageListFragment.newInstance(link.getId());
                } else if (link.getPageType() == Page.Type.TABS) {
                    fragment = PageTabsFragment.newInstance(link.getId());
                } else if (link.getPageType() == Page.Type.EVENT_LIST) {
                    fragment = EventListFragment.newInstance(link.getId());
                } else if (link.getPageType() == Page.Type.WEBPAGE) {
                    // A login-only web page without a session opens account with this link to
                    // return to. The return skips the shared tail.
                    if (link.requiresLogin() && MeridianApplication.getUserSession() == null) {
                        OpenLinkEvent.link(Link.account(link)).post();
                        return;
                    }

                    // With no URL, or when opened from search, the page is fetched and re-posted
                    // as a web-page link. An error dialog appears when the fetched page has no
                    // URL.
                    if (Strings.isNullOrEmpty(link.getUrl()) || ev.isFromSearch()) {
                        // No url so we get the page object
                        PageRequest request = new PageRequest.Builder()
                                .setAppId(MeridianApplication.getCurrentAppId())
                                .setPageId(link.getId())
                                .setListener(new MeridianRequest.Listener<Page>() {
                                    @Override
                                    public void onResponse(Page page) {
                                        if (!Strings.isNullOrEmpty(page.getUrl())) {
                                            OpenLinkEvent.link(Link.forWebpage(page)).post();
                                        } else {
                                            Dialogs.message(MainActivity.this, getString(R.string.wl_error), getString(R.string.wl_error_loading_webpage)).show();
                                        }
                                    }
                                })
                                .setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable cause) {
                                        LOG.e("Error retrieving the page", cause);
                                    }
                                })
                                .build();
                        request.sendRequest();
                        return;
                    } else if (link.getMode() == Link.Mode.BROWSER || !link.getUrl().startsWith("http") || link.getUrl().endsWith(".pdf")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link.getUrl()));
                        startActivity(i);
                    } else if (link.getMode() == Link.Mode.HOSTED) {
                        // Hosted mode shows the URL inside the app, passing on whether login is
                        // required.
                        fragment = WebViewFragment.newInstance(link.getUrl(), link.requiresLogin());
                    }
                } else if (link.getPageType() == Page.Type.SLIDESHOW) {
                    fragment = SlideshowFragment.newInstance(link.getId());
                } else if (link.getPageType() == Page.Type.FLIGHTSTATS) {
                    fragment = new FlightStatsFragment();
                }
            } else if (link.getKind() == Link.Kind.PLACEMARK) {
                fragment = PlacemarkFragment.newInstance(link.getId());
            } else if (link.getKind() == Link.Kind.TAG) {
                fragment = TagFragment.newInstance(link.getTag());
            } else if (link.getKind() == Link.Kind.EVENT) {
                fragment = EventFragment.newInstance(link.getId());
            } else {
                LOG.e("Kind %s is unknown", link.getKind() != null ? link.getKind().toString() : "null");
            }

            // close search view from actionbar
            if (link.getKind() != Link.Kind.SEARCH && searchView != null && !searchView.isIconified()) {
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            }

            if (fragment != null) {
                changeTitle(!Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getName());
                ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID).post();
                replaceFragment(fragment, fromView);
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        }
    }

    /**
     * With both an app id and a map id, the key is built directly. With only a map id, the current
     * app's maps are searched. With neither, the default map is used. If no map is found, the
     * first map is used, and null is returned when the app has none. For example, map id "B"
     * missing from the list opens the first map.
     */
    private MapFragment getMapFragment(String appId, String mapId) {
        MapFragment fragment;
        Map selectedMap = null;
        LOG.d("Getting map for appId %s and mapId %s", appId, mapId);
        if (!Strings.isNullOrEmpty(appId) && !Strings.isNullOrEmpty(mapId)) {
            EditorKey mapKey = EditorKey.forMap(mapId, appId);
            fragment = MapFragment.newInstance(mapKey);
        } else {

            if (!Strings.isNullOrEmpty(mapId)) {
                // find the map by the mapID
                for (Map map : MeridianApplication.getCurrentApp().getMaps()) {
                    if (map.getId().equals(mapId)) {
                        selectedMap = map;
                        break;
                    }
                }
            } else {
                selectedMap = MeridianApplication.getCurrentApp().getDefaultMap();
            }

            if (selectedMap == null) {
                if (MeridianApplication.getCurrentApp().getMaps() != null && !MeridianApplication.getCurrentApp().getMaps().isEmpty()) {
                    selectedMap = MeridianApplication.getCurrentApp().getMaps().get(0);
                } else {
                    return null;
                }
            }

            EditorKey mapKey = EditorKey.forMap(selectedMap.getId(), MeridianApplication.getCurrentAppId());
            fragment = MapFragment.newInstance(mapKey);
        }
        return fragment;
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTitleEvent(ChangeTitleEvent ev) {
        // Other screens can set the toolbar title this way, and it also clears the subtitle.
        changeTitle(ev.getTitle());
    }

    /**
     * Clears and rebuilds every drawer row. Position 0 is always added, 1 only when there are
     * maps, and 2 only when there are facilities. Other section_titles entries are never added.
     * The icons array is indexed alongside titles, so it needs at least as many entries.
     */
    private void addViewsToDrawer() {
        drawerOptions.removeAllViews();

        String[] titles = getResources().getStringArray(R.array.section_titles);
        String[] icons = getResources().getStringArray(R.array.section_icons);
        for (int i = 0; i < titles.length; i++) {
            // check if only featured page or map or amenity are configured and don't add the ones that aren't configured
            if (i == 0 || (i == 1 && MeridianApplication.getCurrentApp().getMaps() != null && !MeridianApplication.getCurrentApp().getMaps().isEmpty()) || (i == 2 && MeridianApplication.getCurrentApp().getFacilities() != null && !MeridianApplication.getCurrentApp().getFacilities().isEmpty())) {
                addMenuItem(titles[i], icons[i], i);
            }
        }

        // The friends row uses position titles.length and the account row titles.length + 1.
        // selectItem and addMenuItem rely on these numbers.
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {

            addMenuItem(getString(R.string.section_friends_title), getString(R.string.section_friends_icon), titles.length);

        }

        if (MeridianApplication.getCurrentApp().isAccountEnabled()) {
            addMenuItem(getString(R.string.section_account_title), getString(R.string.section_account_icon), titles.length + 1);
        }

        // Multi-location apps add a separator, a header and one row for every other location.
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            //add separator
            View separatorView = getLayoutInflater().inflate(R.layout.drawer_separator, drawerOptions, false);
            drawerOptions.addView(separatorView);

            //add a textview
            TextView locationsTextView = (TextView) getLayoutInflater().inflate(R.layout.drawer_locations_textview, drawerOptions, false);
            locationsTextView.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            drawerOptions.addView(locationsTextView);

            // add all other locations here
            for (final App app : MeridianApplication.getAllLocations()) {
                // The current location is skipped.
                if (!app.getAppInfo().getAppId().equals(MeridianApplication.getCurrentAppId())) {
                    RippleView view = (RippleView) getLayoutInflater().inflate(R.layout.drawer_list_location_item, drawerOptions, false);
                    ImageView imageView = (ImageView) view.findViewById(R.id.menu_location_icon);
                    TextView menuText = (TextView) view.findViewById(R.id.menu_location_name);
                    TextView distanceText = (TextView) view.findViewById(R.id.menu_location_distance);

                    // A location without a theme keeps the layout's icon background and loads no
                    // logo.
                    if (app.getAppTheme() != null) {
                        // mutate gives this row its own drawable state, so setting the colour does
                        // not recolour other rows that share the background.
                        GradientDrawable sd = (GradientDrawable) imageView.getBackground().mutate();
                        sd.setColor(app.getAppTheme().getPrimaryColor());

                        Glide.with(getApplicationContext())
                                .load(app.getAppTheme().getLogoUrl())
                                .bitmapTransform(new CropCircleTransformation(Glide.get(this).getBitmapPool()))
                                .fitCenter()
                                .into(imageView);

                    }
                    menuText.setText(app.getAppInfo().getName());
                    menuText.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
                    // show distance only if location_service is enabled
                    if (Dev.isLocationEnabled(this)) {
                        // The distance is shown in miles with an "mi" suffix, and the row hides it
                        // while location services are off.
                        distanceText.setText(Distances.metersToMiles(app.getAppInfo().getDistance()) + "mi");
                    } else {
                        distanceText.setVisibility(View.GONE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any earlier loading dialog is dismissed before a new one is created.
                            // Keeping it in the field lets onDestroy dismiss it.
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            loadingDialog = Dialogs.loadingDialog(MainActivity.this, getString(R.string.loading_location));
                            //show loading
                            loadingDialog.show();
                            // Asks for the location switch without a link to open afterwards.
                            OpenLocationEvent.forAppId(app.getAppInfo().getAppId()).post();
                        }
                    });
                    drawerOptions.addView(view);
                }
            }
        }
    }

    /**
     * Icons are drawables found by name. The selected row uses the same name with "_selected"
     * added and switches the tint and text to the primary colour. The click calls selectItem with
     * this position.
     */
    private void addMenuItem(String title, String icon, final int position) {
        RippleView view = (RippleView) getLayoutInflater().inflate(R.layout.drawer_list_item, drawerOptions, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.menu_icon);
        TextView menuText = (TextView) view.findViewById(R.id.menu_text);

        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(icon, "drawable", getPackageName())));
        ViewUtils.tintImageView(imageView, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

        menuText.setText(title);
        menuText.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

        if (position == selectedItem) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(icon + "_selected", "drawable", getPackageName())));
            ViewUtils.tintImageView(imageView, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
            menuText.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(position);
            }
        });
        drawerOptions.addView(view);
    }


    private void changeTitle(String title) {
        // Stored in title so that closing the drawer restores it. The subtitle is cleared so a
        // map's building and map line does not stay behind.
        this.title = title;
        setTitle(title);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(null);
    }

    /**
     * Opening account over account while logged in first pops the old one. Only
     * BaseMainActivityFragments whose addToBackStack() returns true get a back-stack entry;
     * anything else replaces the container without one. A search screen also moves focus into the
     * search view.
     */
    private void replaceFragment(Fragment fragment) {
        if (fragment instanceof AccountFragment) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (currentFragment instanceof AccountFragment && MeridianApplication.getUserSession() != null) {
                getSupportFragmentManager().popBackStack();
            }
        }

        if (fragment instanceof BaseMainActivityFragment && ((BaseMainActivityFragment) fragment).addToBackStack()) {
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container, fragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }

        if (fragment instanceof SearchFragment) {
            searchView.requestFocus();
        }
    }

    /**
     * On KitKat and later, with a source view, the commit waits for the reveal animation and the
     * fragment is parked in nextFragment. For example, a view at x = 100 that is 200 wide starts
     * the reveal at x = 200. Without a view, or on older versions, the fragment is committed at
     * once.
     */
    private void replaceFragment(Fragment fragment, View v) {
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                v.getLocationOnScreen(startingLocation);
                startingLocation[0] += v.getWidth() / 2;

                //this is the next fragment
                setupRevealBackground();
                nextFragment = fragment;
            } else {
                replaceFragment(fragment);
            }
        } else {
            replaceFragment(fragment);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarEvent(ChangeToolbarEvent ev) {
        // A missing icons theme counts as DARK, which tintToolbarIcons draws in white.
        if (ev.getIconsTheme() != null) {
            currentIconsTheme = ev.getIconsTheme();
        } else {
            currentIconsTheme = ChangeToolbarEvent.IconsTheme.DARK;
        }

        tintToolbarIcons();

        // A collapsed burger brings back the drawer indicator in place of the back arrow.
        if (ev.isCollapsedBurger()) {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }

        // The style is applied only when it changes. SOLID tints the status bar with the primary
        // colour darkened by 0.9, and every other style makes it black.
        if (currentToolbarStyle != ev.getNewToolbarStyle()) {
            currentToolbarStyle = ev.getNewToolbarStyle();
            switch (ev.getNewToolbarStyle()) {
                case SOLID:
                    setSolidToolbar();
                    ViewUtils.tintStatusBar(this, ViewUtils.darker(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor(), 0.9f));
                    break;
                case TRANSLUCENT:
                    setTransparentToolbar(true);
                    ViewUtils.tintStatusBar(this, getResources().getColor(R.color.black));
                    break;
                case TRANSLUCENT_NO_TITLE:
                    setTransparentToolbar(false);
                    ViewUtils.tintStatusBar(this, getResources().getColor(R.color.black));
                    break;
                case NO_TOOLBAR:
                    hideToolbar();
                    ViewUtils.tintStatusBar(this, getResources().getColor(R.color.black));
                    break;
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeMenuEvent(ChangeMenuEvent ev) {
        // menuExpanded is kept so a later onCreateOptionsMenu repeats the same visibility. Items
        // already built are updated at once.
        menuExpanded = ev.isExpanded();
        if (messagesMenuItem != null) {
            messagesMenuItem.setVisible(Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getInboxURL()) && ev.isExpanded());
        }
        if (settingsMenuItem != null) {
            settingsMenuItem.setVisible(ev.isExpanded());
        }
        if (logoutMenuItem != null) {
            logoutMenuItem.setVisible(MeridianApplication.getUserSession() != null && ev.isExpanded());
        }

        // don't rebuild the menu while on the search screen
        if (!ev.isSearchScreen()) invalidateOptionsMenu();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollapseSearchViewEvent(CollapseSearchViewEvent ev) {
        // Collapses the search view and moves focus to the content root, so the search field no
        // longer holds focus.
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }
        View mainView = findViewById(android.R.id.content);
        if (mainView != null) {
            mainView.requestFocus();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggedInEvent(LoggedInEvent ev) {
        // get unread messages.
        if (Validator.isURLValid(MeridianApplication.getCurrentApp().getOrganization().getInboxCountURL())) {
            OrganizationInboxCountRequest request = new OrganizationInboxCountRequest.Builder()
                    .setURL(MeridianApplication.getCurrentApp().getOrganization().getInboxCountURL())
                    .setAppId(MeridianApplication.getCurrentAppId())
                    .setDeviceId(UserSession.getDeviceId(this).toString())
                    .setListener(new MeridianRequest.Listener<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                            ChangeInboxCountEvent.count(response).post();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable cause) {
                            ChangeInboxCountEvent.count(0).post();
                        }
                    }).build();
            request.sendRequest();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeInboxCountEvent(ChangeInboxCountEvent ev) {
        // invalidateOptionsMenu rebuilds the menu, and onCreateOptionsMenu draws the new count as
        // the badge.
        messagesCount = ev.getMessagesCount();
        invalidateOptionsMenu();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmptyBackStackEvent(EmptyBackStackEvent ev) {
        // the backstack is empty...
        RestartAppEvent.restart().post();
    }

    private void tintToolbarIcons() {
        // if menu not created yet, ignore.
        if (searchImageView == null || messagesMenuItem == null) return;

        int toolbarColor;
        // DARK icons are drawn in white. A LIGHT or null theme uses the app's secondary colour.
        if (currentIconsTheme != null && (currentIconsTheme == ChangeToolbarEvent.IconsTheme.DARK)) {
            toolbarColor = getResources().getColor(R.color.white);
        } else {
            toolbarColor = MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor();
        }

        // tint toolbar childs.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).getDrawable().setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // tint overflow icon
        ViewUtils.setOverflowButtonColor(this, toolbarColor);

        // tint menu icons
        ViewUtils.tintDrawable(messagesMenuItem.getIcon(), toolbarColor);
        ViewUtils.tintDrawable(searchImageView.getDrawable(), toolbarColor);
        ViewUtils.tintImageView((ImageView) searchView.findViewById(R.id.search_close_btn), toolbarColor);
        ViewUtils.tintImageView((ImageView) searchView.findViewById(R.id.search_voice_btn), toolbarColor);
        // The search text and hint use white whatever the icons theme.
        searchTextField.setTextColor(getResources().getColor(R.color.white));
        searchTextField.setHintTextColor(getResources().getColor(R.color.white_06));

        toolbar.setTitleTextColor(toolbarColor);
        toolbar.setSubtitleTextColor(toolbarColor);
    }

    private void setSolidToolbar() {
        getSupportActionBar().show();
        toolbar.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        // The background is reset to full alpha, undoing any fade left by
        // onChangeToolbarAlphaEvent or setTransparentToolbar.
        toolbar.getBackground().setAlpha(255);
        toolbar.setTitleTextColor(Color.argb(255, 255, 255, 255));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void setTransparentToolbar() {
        setTransparentToolbar(false);
    }

    private void setTransparentToolbar(boolean showTitle) {
        getSupportActionBar().show();
        // Only the background is made see-through; the toolbar and its icons stay visible.
        toolbar.getBackground().setAlpha(0);
        toolbar.setSelected(false);
        getSupportActionBar().setDisplayShowTitleEnabled(showTitle);
    }

    private void hideToolbar() {
        getSupportActionBar().hide();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeToolbarAlphaEvent(ChangeToolbarAlphaEvent ev) {
        // The fraction is mapped onto 0 to 255; for example 0.5 gives Math.round(127.5) = 128. The
        // background is reset to the primary colour before the alpha is applied, and the title is
        // shown only above 0 with its text faded by the same alpha.
        int newAlpha = Math.round(ev.getPercentage() * 255);
        // remove color from original drawable.
        toolbar.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
        toolbar.getBackground().setAlpha(newAlpha);
        getSupportActionBar().setDisplayShowTitleEnabled(ev.getPercentage() > 0f);
        toolbar.setTitleTextColor(Color.argb(newAlpha, 255, 255, 255));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressBarEvent(ProgressBarEvent ev) {
        // INVISIBLE keeps the bar's space in the layout so the content does not shift.
        if (loadingProgressBar != null)
            loadingProgressBar.setVisibility(ev.isShow() ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(SearchEvent ev) {
        // Only voice queries are written into the field. Setting the text fires the query
        // listener, which posts the text again through SearchEvent.forQuery.
        if (ev.isFromVoice()) {
            searchTextField.setText(ev.getQuery().trim());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.d("Got onActivityResult");
        // Results that are not OK are ignored. Each of the three request codes below is checked on
        // its own.
        if (resultCode == RESULT_OK) {
            LOG.d("And it's ok with code %s", requestCode);
            if (requestCode == REQUEST_PICK_IMAGE) {
                LOG.d("IMage picked!");
                // A picked photo goes to the crop screen with the library's default options, not
                // those in startCropImageActivity.
                Uri uri = Images.getPhotoUri(getContentResolver(), data.getData());
                CropImage.activity(uri).start(this);
            }

            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    cropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    startCropImageActivity(imageUri);
                }
            }

            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // The cropped image's URI is posted for the screen that asked for it.
                OnPickImageResultEvent.photoUri(result.getUri()).post();
            }
        }
    }

    /**
     * Image URI kept while the read-storage permission is requested.
     */
    private Uri cropImageUri;

    private void startCropImageActivity(Uri imageUri) {
        // Crops to a square oval and saves a JPEG at quality 40.
        CropImage.activity(imageUri)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(40)
                .start(this);
    }

    @Override
    public void onStateChange(int state) {
        // reveal animation finished
        if (RevealBackgroundView.FINISHED == state) {
            // Runs only for FINISHED, when the reveal started in setupRevealBackground has ended.
            // The fragment held back by replaceFragment(Fragment, View) is committed here and the
            // reference is cleared so it is never committed twice.
            replaceFragment(nextFragment);
            nextFragment = null;
            // The reveal view is hidden 200 ms later. Timer runs on its own thread, so the view
            // change is sent back to the UI thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            revealBackgroundView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }, 200);
        }
    }

    /**
     * Shows the reveal view and starts the animation in the first pre-draw, after layout, from
     * startingLocation. The listener removes itself so the animation starts only once, and
     * returning false skips drawing that frame.
     */
    private void setupRevealBackground() {
        revealBackgroundView.setVisibility(View.VISIBLE);
        revealBackgroundView.setOnStateChangeListener(this);
        revealBackgroundView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        revealBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                        revealBackgroundView.startFromLocation(startingLocation);
                        return false;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Crop image permissions
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Cropping resumes only when a URI was kept and read permission was granted.
            if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(cropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        } else {
            // location sharing permissions
            RequestPermissionResponseEvent.response(requestCode, permissions, grantResults).post();
        }
    }
}
