/*
 * Runs app launch: it shows a splash, asks for fine location permission, waits for a network
 * connection, then decides which location to open. start() is the entry point from onStart and
 * from the permission result. Once permission is settled and the device is online, it posts a
 * ContinueStartupEvent, which onContinueStartupEvent handles on the main thread. A single-location
 * app opens its configured app id directly, while a multi-location app searches the organization's
 * apps near the user's position, or at 0,0 when location is not used. The search response fills
 * the shared location list in MeridianApplication, then opens a link-matched location, a
 * shared-location target, the first result, or the list screen.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.requests.AppSearchRequest;
import com.valrorio.appviewer.utils.URLs;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartupActivity extends Activity implements LocationListener {
    private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("StartupActivity");

    /**
     * Request code that onRequestPermissionsResult matches to recognize the answer to the
     * fine-location request made in start().
     */
    private static final int REQUEST_PERMISSION_LOCATION = 201;
    /**
     * Upper bound on Location accuracy, which Android reports in meters; a cached or live fix is
     * accepted only when its accuracy is below 10000 m.
     */
    private static final int LOCATION_MIN_ACCURACY = 10000;
    /**
     * Milliseconds locateUser waits for a live GPS fix before searching without a location.
     */
    private static final int LOCATION_TIMEOUT = 3000;

    CircleProgressBar progressBar;
    LocationManager locationManager;
    /**
     * Kept so onDestroy can cancel a search that is still running; it stays null when no search
     * was started, as in a single-location app.
     */
    AppSearchRequest appRequest;
    /**
     * Link from the launching intent, set in onContinueStartupEvent and cleared when its scheme
     * does not match url_scheme; the search response reads it to pick the location to open.
     */
    Uri linkURI;
    // set once the location permission is refused, so the start goes on without asking again
    boolean locationDenied;
    /**
     * Main-thread handler that carries only the location timeout, so requestMultipleLocation can
     * drop it by clearing all callbacks.
     */
    Handler timeoutHandler = new Handler();

    /**
     * Location at latitude and longitude 0 sent as the search position when no fix is used;
     * onResponse compares by identity against this object, so a search made with it never
     * auto-opens the first result.
     */
    private static final Location fakeLocation = new Location(LocationManager.GPS_PROVIDER);

    static {
        fakeLocation.setLongitude(0);
        fakeLocation.setLatitude(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_startup);

        // The same parsed color tints both the splash background and the progress bar.
        int organizationColor = Color.parseColor("#133364");
        findViewById(R.id.startup_background).setBackgroundColor(organizationColor);

        progressBar = (CircleProgressBar) findViewById(R.id.startup_progress);
        progressBar.setColorSchemeColors(organizationColor);

        ImageView splashImageView = (ImageView) findViewById(R.id.startup_splash);
        splashImageView.setImageDrawable(getResources().getDrawable(R.drawable.splash));
    }

    /**
     * Event with no data; posting it is how start() and the connectivity listener hand control to
     * onContinueStartupEvent.
     */
    private static class ContinueStartupEvent extends BaseEvent {
        public static ContinueStartupEvent continueStartup() {
            return new ContinueStartupEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContinueStartupEvent(ContinueStartupEvent ev) {
        // The link is read again on each continue, so it is kept only if it passes the scheme
        // check below.
        linkURI = getIntent().getData();

        LOG.d("Trying to open link: %s", linkURI != null ? linkURI.toString() : "null");

        // Only links with the app's own scheme are used; any other scheme is logged and treated as
        // no link, so no location is chosen from it.
        if (linkURI!= null && !linkURI.getScheme().equals(getString(R.string.url_scheme))) {
            LOG.d("Trying to open a link with a wrong scheme (%s)", linkURI.getScheme());
            linkURI = null;
        }

        if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            // Single-location apps skip the search entirely and open the configured app, passing
            // along the link if it passed the check.
            OpenLocationEvent.forAppId(MeridianApplication.getAppId()).openPage(linkURI).post();

        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // With location turned off in settings or refused, the search uses 0,0 and never
            // touches the location manager.
            if (!usingLocation()) {
                requestMultipleLocation(fakeLocation);

            } else {
                // locateUser ends in requestMultipleLocation, either at once from a cached fix or
                // later from a live fix or the timeout.
                locateUser();
            }

        } else {
            LOG.wtf("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // start() runs again. When granted, it now passes the check. Denied or cancelled
            // (empty results) still proceeds without location and without asking again: it waits
            // for a connection if there is none, then a single-location app opens its location and
            // a multi-location one searches with no location.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                locationDenied = true;
            }
            start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        MeridianAnalytics.event("Application", "Launch");

        // onStart can run several times, so registering only when not yet registered keeps
        // EventBus from rejecting a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        start();
    }

    private void start() {
        // Permission is requested even for single-location apps or when location is turned off in
        // settings, unless it was refused. Nothing proceeds until the result arrives.
        if (!locationDenied && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else if (WhitelabelUtils.isConnected(this)) {
            ContinueStartupEvent.continueStartup().post();    // permission granted and connected, so open the matching location or the list of all locations
        } else {
            // While offline the spinner is hidden, and the connectivity listener is the only way
            // forward.
            progressBar.setVisibility(View.GONE);
            WhitelabelUtils.registerConnectivityChecker(this, new WhitelabelUtils.ConnectivityListener() {
                @Override
                public void connectionChange(boolean hasConnection) {
                    if (hasConnection) {
                        progressBar.setVisibility(View.VISIBLE);
                        // Unregistering on the first connected callback keeps later connectivity
                        // changes from posting a second continue event.
                        WhitelabelUtils.unregisterConnectivityChecker(StartupActivity.this);
                        ContinueStartupEvent.continueStartup().post();
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with onStart: while stopped, the activity gets no continue events and has no
        // connectivity checker; the next onStart calls start() again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        WhitelabelUtils.unregisterConnectivityChecker(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appRequest != null) {
            appRequest.cancel();
        }

    }

    private void openLocationsListActivity() {
        Intent intent = new Intent(this, StartupShowLocationsActivity.class);
        // Forwards the launching intent's raw data, not linkURI, so the list screen gets the link
        // even when its scheme was rejected here; finish() then removes this screen from the back
        // stack.
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }


    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    private void locateUser() {
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Cached fixes are tried first, GPS then network, each accepted only with an accuracy from
        // 0 up to but not including 10000 m. For example, a network fix at 1500 m is used at once,
        // while one at 12000 m falls through to live updates.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null && location.getAccuracy() >= 0 && location.getAccuracy() < LOCATION_MIN_ACCURACY) {
            openUsingLocation(location);
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location != null && location.getAccuracy() >= 0 && location.getAccuracy() < LOCATION_MIN_ACCURACY) {
                openUsingLocation(location);
            } else {
                // A minimum time and distance of 0 deliver every GPS update to onLocationChanged;
                // the first accurate one wins unless the 3000 ms timeout fires first, which
                // searches with null and so at 0,0.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openUsingLocation(null);
                    }
                }, LOCATION_TIMEOUT);
            }
        }
    }

    /**
     * Shared end of the locateUser paths: it stops live GPS updates, then searches, and
     * requestMultipleLocation swaps a null location for the 0,0 one.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    private void openUsingLocation(@Nullable Location location) {
        LOG.d("DEB - removing updates");
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        requestMultipleLocation(location);
    }

    private void requestMultipleLocation(@Nullable final Location location) {
        timeoutHandler.removeCallbacksAndMessages(null);    // removing all pending callbacks from the handler

        // Overwrites appRequest with the new search, so onDestroy cancels the latest one.
        appRequest = new AppSearchRequest.Builder()
                .setOrgId(MeridianApplication.getOrgId())
                .setLocation(location != null ? location : fakeLocation)
                .setListener(new MeridianRequest.Listener<List<App>>() {
                    @Override
                    public void onResponse(List<App> objects) {
                        // The shared list is rebuilt from scratch on every response, in response
                        // order, and the list screen reads it later.
                        MeridianApplication.clearLocations();
                        String appIdToOpen = null;

                        for (App app : objects) {
                            MeridianApplication.addLocation(app);
                            // A link matches an app when its host equals either the app's domain
                            // or its app id; if several apps match, the last one in the list wins.
                            if (linkURI != null && (app.getAppInfo().getDomain().equals(linkURI.getHost()) || app.getAppInfo().getAppId().equals(linkURI.getHost()))) {
                                appIdToOpen = app.getAppInfo().getAppId();
                            }
                        }

                        if(linkURI!=null) {

                            //handle friends sharing request
                            String targetAddress = linkURI.getHost() + linkURI.getPath();
                            // Host and path are joined without the scheme, so host h with path /p
                            // gives h/p, and that string is tested as a prefix against the sharing
                            // format from the build config.
                            if(targetAddress.startsWith(BuildConfig.LOCATION_SHARING_URL_FORMAT)) {
                                String locationsParameter = URLs.getValue(linkURI.toString(), "locations");

                                // The shared target opens ahead of any host match unless it is
                                // already the current app; in that case the normal choice below
                                // runs.
                                if (MeridianApplication.getCurrentAppId() == null || !MeridianApplication.getCurrentAppId().equals(locationsParameter)) {
                                    OpenLocationEvent.forAppId(locationsParameter).openPage(linkURI).post();
                                    return;
                                }
                            }

                        }

                        if (!Strings.isNullOrEmpty(appIdToOpen)) {
                            OpenLocationEvent.forAppId(appIdToOpen).openPage(linkURI).post();

                        } else if (usingLocation() && location != null && location != fakeLocation && !objects.isEmpty()) {
                            // The first result opens only when location use is on and a real fix
                            // was sent; a search at 0,0 or an empty result falls through to the
                            // list screen.
                            OpenLocationEvent.forAppId(objects.get(0).getAppInfo().getAppId()).openPage(linkURI).post();

                        } else {
                            openLocationsListActivity();
                        }
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        // On failure the spinner is hidden and nothing else happens here, so the
                        // splash stays on screen.
                        LOG.e("Error searching nearby apps", error);
                        progressBar.setVisibility(View.GONE);
                    }
                }).build();

        appRequest.sendRequest();
    }

    /*
     * Location Listener
     ********************
     */
    @Override
    public void onLocationChanged(Location location) {
        // Inaccurate updates are ignored and the listener keeps running until an accurate one
        // arrives or the timeout fires; requestMultipleLocation also clears that pending timeout.
        if (location.getAccuracy() > 0 && location.getAccuracy() < LOCATION_MIN_ACCURACY) {
            locationManager.removeUpdates(this);
            requestMultipleLocation(location);
        }
    }

    @Override public void onProviderEnabled(String s) { }
    @Override public void onProviderDisabled(String s) { }
    @Override public void onStatusChanged(String s, int i, Bundle bundle) { }

    private boolean usingLocation() {
        // Location is used only when permission was not refused and the user's allow-location
        // preference is on; the response checks this again before opening the first result.
        return !locationDenied && WhitelabelPrefsManager.shared().getAllowLocation();
    }
}
