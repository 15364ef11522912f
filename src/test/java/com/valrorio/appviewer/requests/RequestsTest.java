package com.valrorio.appviewer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/** The request classes against the content stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private static final String APP = BuildConfig.DEFAULT_LAUNCH_APP;

    private ContentServer server;
    private Object result;
    private Throwable error;
    private boolean answered;
    private final MeridianRequest.ErrorListener failed = e -> {
        error = e;
        answered = true;
    };

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(0, new File("stubs/server/data"));
        Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUri()));
    }

    @After
    public void stopServer() {
        MeridianApplication.setUserSession(null);
        server.stop();
    }

    private <T> MeridianRequest.Listener<T> ok() {
        return response -> {
            result = response;
            answered = true;
        };
    }

    /** Sends the request and runs the main looper until its listener or error listener is called. */
    @SuppressWarnings("unchecked")
    private <T> T send(MeridianRequest request) throws InterruptedException {
        result = null;
        error = null;
        answered = false;
        request.sendRequest();
        long deadline = System.currentTimeMillis() + 10000;
        while (!answered && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer on the main thread", answered);
        return (T) result;
    }

    private int status() {
        return ((MeridianJSONRequest.HttpException) error).getStatusCode();
    }

    private App app() throws InterruptedException {
        return send(new AppRequest.Builder().setAppId(APP).setListener(this.<App>ok()).build());
    }

    private UserSession login(Organization org, String password) throws InterruptedException {
        return send(new OrganizationLoginRequest.Builder().setURL(org.getLoginURL()).setUsername("sam@lakeside.example")
                .setPassword(password).setListener(this.<UserSession>ok()).setErrorListener(failed).build());
    }

    private OrganizationInboxCountRequest inboxCount(Organization org) {
        return new OrganizationInboxCountRequest.Builder().setURL(org.getInboxCountURL()).setAppId(APP)
                .setDeviceId("device-1").setListener(this.<Integer>ok()).setErrorListener(failed).build();
    }

    @Test
    public void appByIdOrDomainWithThemeMapsFacilitiesAndOrganisationOnThisServer() throws Exception {
        App app = app();
        assertEquals(APP, app.getAppInfo().getAppId());
        assertEquals(Color.parseColor("#133364"), app.getAppTheme().getPrimaryColor());
        assertEquals(2, app.getMaps().size());
        assertEquals("map1", app.getDefaultMap().getId());
        assertEquals(4, app.getFacilities().size());
        assertTrue(app.getOrganization().getLoginURL().startsWith("http://127.0.0.1:" + server.getPort() + "/"));

        App byDomain = send(new AppRequest.Builder().setDomain("east.lakeside.example").setListener(this.<App>ok()).build());
        assertEquals("sample_east", byDomain.getAppInfo().getAppId());
    }

    @Test
    public void organisationLocationsNearestFirst() throws Exception {
        Location nearAirport = new Location("test");
        nearAirport.setLatitude(42.36);
        nearAirport.setLongitude(-71.01);
        List<App> apps = send(new AppSearchRequest.Builder().setOrgId("sample_org").setLocation(nearAirport)
                .setListener(this.<List<App>>ok()).build());
        assertEquals(Arrays.asList(APP, "sample_east"),
                Arrays.asList(apps.get(0).getAppInfo().getAppId(), apps.get(1).getAppInfo().getAppId()));
        assertTrue(apps.get(0).getAppInfo().getDistance() < 1000);
        assertTrue(apps.get(1).getAppInfo().getDistance() > 20000);
        assertNotNull(apps.get(1).getAppTheme());
    }

    @Test
    public void pageWithItsLinksAndPagesByIds() throws Exception {
        Page page = send(new PageRequest.Builder().setAppId(APP).setPageId("welcome").setListener(this.<Page>ok()).build());
        assertEquals(Page.Type.DEFAULT, page.getType());
        List<String> urls = new ArrayList<>();
        for (Link link : page.getLinks()) {
            urls.add(link.getUrl());
        }
        assertEquals(Arrays.asList("page/dining", "placemark/map1_4", "placemark/map2_3"), urls);

        List<Page> pages = send(new PagesRequest.Builder().setAppId(APP).setPagesIds(new String[] {"flights", "dining"})
                .setListener(this.<List<Page>>ok()).build());
        assertEquals(2, pages.size());
        assertEquals(Page.Type.LIST, pages.get(0).getType());
        assertEquals(Page.Type.FLIGHTSTATS, pages.get(1).getType());
    }

    @Test
    public void placemarksByIdsAndByAmenityCategory() throws Exception {
        List<Placemark> byIds = send(new PlacemarksRequest.Builder().setAppId(APP).setPlacemarkIds(Arrays.asList("map2_1", "map1_4"))
                .setListener(this.<List<Placemark>>ok()).build());
        assertEquals(2, byIds.size());
        assertEquals("map1_4", byIds.get(0).getId());
        assertEquals("map1", byIds.get(0).getMapId());
        assertEquals("map2_1", byIds.get(1).getId());

        List<Placemark> food = send(new FacilitiesRequest.Builder().setAppId(APP).setCategory("food")
                .setListener(this.<List<Placemark>>ok()).build());
        assertEquals(Arrays.asList(Facility.Type.RESTAURANT, Facility.Type.CAFE),
                Arrays.asList(food.get(0).getType(), food.get(1).getType()));
        assertEquals(2, food.size());
    }

    @Test
    public void eventsAtAPlacemark() throws Exception {
        List<Event> events = send(new EventsRequest.Builder().setAppId(APP).setPlacemarkId("map1_4")
                .setListener(this.<List<Event>>ok()).build());
        assertEquals(2, events.size());
        for (Event event : events) {
            assertEquals("map1_4", event.getPlacemarkId());
            assertNotNull(event.getStartDate());
        }
    }

    @Test
    public void searchHitsForANameWithFacilitiesOfOneTypeGrouped() throws Exception {
        List<Link> grill = send(new SearchRequest.Builder().setAppId(APP).setListener(this.<List<Link>>ok()).setQuery("grill").build());
        assertEquals(1, grill.size());
        assertEquals(Link.Kind.PLACEMARK, grill.get(0).getKind());
        assertEquals("placemark/map1_4", grill.get(0).getUrl());
        assertTrue(grill.get(0).isFacility());

        List<Link> restrooms = send(new SearchRequest.Builder().setAppId(APP).setListener(this.<List<Link>>ok()).setQuery("Restroom").build());
        assertEquals(2, restrooms.size());
        assertEquals("type", restrooms.get(0).getGroupedBy());
        assertEquals(Facility.Type.RESTROOM_MEN, restrooms.get(0).getFacilityType());
        assertNull(restrooms.get(1).getGroupedBy());
        assertEquals("map1_3", restrooms.get(1).getId());
    }

    @Test
    public void loginAcceptedAndRefused() throws Exception {
        Organization org = app().getOrganization();
        UserSession session = login(org, "harbor");
        assertNotNull(session.getAccessToken());
        assertNotNull(session.getRefreshToken());

        assertNull(login(org, "wrong"));
        assertEquals(401, status());
    }

    @Test
    public void refreshedSessionReadsUserAndInboxUntilLogout() throws Exception {
        Organization org = app().getOrganization();
        UserSession first = login(org, "harbor");
        UserSession renewed = send(new OrganizationLoginRefreshRequest.Builder().setURL(org.getLoginURL())
                .setRefreshToken(first.getRefreshToken()).setListener(this.<UserSession>ok()).build());
        assertNotEquals(first.getAccessToken(), renewed.getAccessToken());

        MeridianApplication.setUserSession(renewed);
        assertEquals(Integer.valueOf(3), send(inboxCount(org)));
        UserInfo user = send(new OrganizationUserInfoRequest.Builder().setURL(org.getUserInfoURL())
                .setListener(this.<UserInfo>ok()).build());
        assertEquals("Sam Rivers", user.getName());

        // MainActivity clears the session right after building and sending the logout
        OrganizationLogoutRequest logout = new OrganizationLogoutRequest.Builder().setURL(org.getLogoutURL()).build();
        MeridianApplication.setUserSession(null);
        logout.sendRequest();
        // it has no listener: wait until its (empty) delivery reaches the main looper
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        MeridianApplication.setUserSession(renewed);
        assertNull(send(inboxCount(org)));
        assertEquals(401, status());
    }

    @Test
    public void unknownIdAnswersNotFoundToTheErrorListener() throws Exception {
        assertNull(send(new PageRequest.Builder().setAppId(APP).setPageId("nowhere").setListener(this.<Page>ok())
                .setErrorListener(failed).build()));
        assertEquals(404, status());
    }
}
