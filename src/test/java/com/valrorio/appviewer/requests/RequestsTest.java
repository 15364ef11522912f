/*
 * Runs the appviewer request classes against a ContentServer that serves files under
 * stubs/server/data. Meridian's API base is pointed at that server before each test, and the
 * server is stopped after it. send() bridges the asynchronous callback: the listener from ok()
 * stores the response in the shared result and answered fields, and send polls the main looper
 * until the flag is set or ten seconds pass. Tests then check the decoded App and Page models
 * field by field.
 */
package com.valrorio.appviewer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.meridian.Meridian;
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
    /**
     * The app id the build uses by default, which the served data is expected to contain.
     */
    private static final String APP = BuildConfig.DEFAULT_LAUNCH_APP;

    private ContentServer server;
    private Object result;
    private boolean answered;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(0, new File("stubs/server/data"));
        // The base must be set before any request is built, so every request in the test goes to
        // this server.
        Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUri()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Only a success listener is given, so a failed request leaves answered false and send fails
     * after its ten-second wait.
     */
    private <T> MeridianRequest.Listener<T> ok() {
        return response -> {
            result = response;
            answered = true;
        };
    }

    /** Sends the request and runs the main looper until its listener is called. */
    @SuppressWarnings("unchecked")
    private <T> T send(MeridianRequest request) throws InterruptedException {
        // Reset so that an answer from an earlier send cannot pass for this one.
        result = null;
        answered = false;
        request.sendRequest();
        long deadline = System.currentTimeMillis() + 10000;
        while (!answered && System.currentTimeMillis() < deadline) {
            // The sleep gives the request's own thread time to work, and idle() runs whatever it
            // has posted to the main looper, where the listener is called.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer on the main thread", answered);
        // T is inferred from the caller's assignment, so a response of another type fails with a
        // ClassCastException at the call site.
        return (T) result;
    }

    private App app() throws InterruptedException {
        return send(new AppRequest.Builder().setAppId(APP).setListener(this.<App>ok()).build());
    }

    @Test
    public void appByIdOrDomainWithThemeMapsAndFacilities() throws Exception {
        App app = app();
        assertEquals(APP, app.getAppInfo().getAppId());
        assertEquals(Color.parseColor("#133364"), app.getAppTheme().getPrimaryColor());
        assertEquals(2, app.getMaps().size());
        assertEquals("map1", app.getDefaultMap().getId());
        assertEquals(4, app.getFacilities().size());

        // Looking up by domain resolves to a different app id, sample_east.
        App byDomain = send(new AppRequest.Builder().setDomain("east.lakeside.example").setListener(this.<App>ok()).build());
        assertEquals("sample_east", byDomain.getAppInfo().getAppId());
    }

    @Test
    public void pageWithItsLinksAndPagesByIds() throws Exception {
        Page page = send(new PageRequest.Builder().setAppId(APP).setPageId("welcome").setListener(this.<Page>ok()).build());
        assertEquals(Page.Type.DEFAULT, page.getType());
        List<String> urls = new ArrayList<>();
        for (Link link : page.getLinks()) {
            urls.add(link.getUrl());
        }
        // Link URLs are relative paths, and the list order follows the page's data.
        assertEquals(Arrays.asList("page/dining", "placemark/map1_4", "placemark/map2_3"), urls);

        List<Page> pages = send(new PagesRequest.Builder().setAppId(APP).setPagesIds(new String[] {"flights", "dining"})
                .setListener(this.<List<Page>>ok()).build());
        // Results are checked by position, so they must come back in the order of the ids
        // requested.
        assertEquals(2, pages.size());
        assertEquals(Page.Type.LIST, pages.get(0).getType());
        assertEquals(Page.Type.FLIGHTSTATS, pages.get(1).getType());
    }
}
