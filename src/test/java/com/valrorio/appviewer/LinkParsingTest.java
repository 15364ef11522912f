/*
 * Reads links and pages from lenient org.json snippets and checks the rules the parser keeps. It
 * covers which field a kind's type fills and which key wins when two name the same value. It also
 * covers what an unknown kind or an unreadable date does, which fields survive a Parcel round
 * trip, and how a page splits its links.
 */
package com.valrorio.appviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.utils.Dates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Links as Link.fromJSON reads them, their parcel round trip and a page's link split.
 * A plain Application: parsing needs none of the app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkParsingTest {

    private static Link link(String json) throws Exception {
        return Link.fromJSON(new JSONObject(json));
    }

    @Test
    public void typeIsReadPerKind() throws Exception {
        Link placemark = link("{kind:'placemark',type:'restroom'}");
        // The kind is matched regardless of case ('placemark', 'PAGE'). For a placemark, type
        // fills the facility type.
        assertEquals(Link.Kind.PLACEMARK, placemark.getKind());
        assertEquals(Facility.Type.RESTROOM, placemark.getFacilityType());

        Link page = link("{kind:'PAGE',type:'event_list'}");
        assertEquals(Page.Type.EVENT_LIST, page.getPageType());

        // For an event, type fills neither the facility type nor the page type.
        Link event = link("{kind:'event',type:'restroom'}");
        assertNull(event.getFacilityType());
        assertNull(event.getPageType());
    }

    @Test
    public void nameWinsOverLabelAndUrlOverLink() throws Exception {
        // With only label and link, those serve as name and URL; when both pairs are present, name
        // and url win.
        assertEquals("L", link("{label:'L',link:'http://a'}").getName());
        assertEquals("http://a", link("{label:'L',link:'http://a'}").getUrl());
        Link both = link("{label:'L',name:'N',link:'http://a',url:'http://b'}");
        assertEquals("N", both.getName());
        assertEquals("http://b", both.getUrl());
    }

    @Test
    public void unknownKindStopsParsingAtThatKey() throws Exception {
        // Parsing stops at the unknown kind. id, written before it, is kept, while kind and name
        // stay null; the test relies on keys being read in the order written.
        Link bad = link("{id:'x',kind:'teleport',name:'N'}");
        assertEquals("x", bad.getId());
        assertNull(bad.getKind());
        assertNull(bad.getName());
    }

    @Test
    public void badDateKeepsRawStringAndTheRest() throws Exception {
        // An unreadable dtend leaves the end date null but keeps its raw text. Keys after it, such
        // as allday, are still read.
        Link event = link("{kind:'event',dtstart:'2024-03-04T14:05:00',dtend:'soon',allday:true}");
        assertEquals("14:05", Dates.formatDate(event.getStartDate()));
        assertNull(event.getEndDate());
        assertEquals("soon", event.getEndDateString());
        assertTrue(event.isAllDay());
    }

    @Test
    public void parcelRoundTripKeepsParceledFields() throws Exception {
        // Link.account wraps the page link as its redirect target, so the round trip also covers a
        // nested link.
        Link original = Link.account(link("{id:'p1',kind:'page',type:'webpage',name:'Web',url:'http://a',mode:'hosted',"
                + "allday:true,dtstart:'2024-03-04T14:05:00'}"));
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinding to the start lets the read see exactly what was written.
        parcel.setDataPosition(0);
        Link copy = Link.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(Link.Kind.ACCOUNT, copy.getKind());
        Link inner = copy.getRedirectToLink();
        assertEquals("p1", inner.getId());
        assertEquals(Page.Type.WEBPAGE, inner.getPageType());
        assertEquals("Web", inner.getName());
        assertEquals("http://a", inner.getUrl());
        assertEquals(Link.Mode.HOSTED, inner.getMode());
        assertTrue(inner.isAllDay());
        // The date is compared with the original's parsed value rather than a literal, so the
        // check holds in any time zone.
        assertEquals(original.getRedirectToLink().getStartDate(), inner.getStartDate());
    }

    @Test
    public void pageSplitsLinksByShowOnMapOnEachCall() throws Exception {
        Page page = Page.fromJSON(new JSONObject("{id:'7',type:'default',links:["
                + "{kind:'show_on_map',name:'A'},{kind:'page',url:'page/8'},{name:'',url:'placemark/m_1'},{kind:'placemark'}]}"));
        // Only the first link's kind is show_on_map; the link with no kind counts as not.
        assertEquals(1, page.getViewOnMapLinks().size());
        assertEquals(3, page.getNonViewOnMapLinks().size());
        // A missing url reads as "", and so does the page's missing layout.
        assertEquals("", page.getLinks().get(3).getUrl());
        assertEquals("", page.getLayout());

        // Changing a kind after parsing moves that link across, so both lists are recomputed from
        // getLinks on every call.
        page.getLinks().get(2).setKind(Link.Kind.SHOW_ON_MAP);
        assertEquals(2, page.getViewOnMapLinks().size());
        assertEquals(2, page.getNonViewOnMapLinks().size());
    }
}
