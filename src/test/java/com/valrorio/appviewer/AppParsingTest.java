/*
 * Feeds JSON snippets in org.json's lenient syntax (unquoted keys, single quotes) to App.fromJSON
 * through the app helper and checks the parsed models. Each test pins one reading rule: where the
 * theme comes from, how facility groups flatten, locale-independent type names, and the featured
 * page's style and logo size, including which unknown values fail and which fall back.
 */
package com.valrorio.appviewer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.models.Facility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * The app document as App.fromJSON reads it: theme, maps, facilities and the featured home page.
 * A plain Application: parsing needs none of the app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppParsingTest {

    private static App app(String json) throws Exception {
        return App.fromJSON(new JSONObject(json));
    }

    @Test
    public void readsThemeFromEitherPlaceTopLevelFirst() throws Exception {
        // A colour without a leading '#' is accepted: '00FF00' reads as Color.GREEN.
        App inProperties = app("{properties:{theme:{primary_color:'00FF00'}}}");
        assertEquals(Color.GREEN, inProperties.getAppTheme().getPrimaryColor());

        // When both are present, the top-level theme's red beats the green under properties.
        App both = app("{theme:{primary_color:'#FF0000'},properties:{theme:{primary_color:'00FF00'}}}");
        assertEquals(Color.RED, both.getAppTheme().getPrimaryColor());
    }

    @Test
    public void flattensFacilitiesAndFindsDefaultMap() throws Exception {
        App full = app("{maps:[{id:'m1'},{id:'m2','default':true}],"
                + "facilities:{food:[{category:'c1',type:'cafe',name:'Cafe'}],rest:[{category:'c2',type:'restroom'},{category:'c3'}]}}");
        // The map flagged default is chosen, not the first one in the list.
        assertEquals("m2", full.getDefaultMap().getId());
        // Facility lists from every group are flattened into one list: 1 in food plus 2 in rest
        // gives 3. An entry with only a category still counts.
        assertEquals(3, full.getFacilities().size());
    }

    @Test
    public void facilityTypesAndTheirLabelsReadAlikeInATurkishLocale() throws Exception {
        Locale device = Locale.getDefault();
        // In a Turkish locale, default-locale case conversion maps 'i' to a dotted capital İ, so a
        // type name converted that way would not match INFORMATION. The finally block restores the
        // device locale for the tests that follow.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            App info = app("{facilities:{help:[{category:'c1',type:'information'}]}}");
            assertEquals(Facility.Type.INFORMATION, info.getFacilities().get(0).getType());
            Application context = RuntimeEnvironment.getApplication();
            assertEquals("Info", context.getString(Facility.Type.INFORMATION.getStringId(context)));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void featuredStyleAndLogoSize() throws Exception {
        AppFeatured featured = app("{featured:{style:'home_style_2',logo_size:'full_width'}}").getAppFeatured();
        // 'home_style_2' is read as SMOKY_GLASS.
        assertEquals(AppFeatured.Style.SMOKY_GLASS, featured.getStyle());
        assertEquals(AppFeatured.LogoSize.FULL_WIDTH, featured.getLogoSize());

        AppFeatured unknownSize = app("{featured:{style:'home_style_5',logo_size:'huge'}}").getAppFeatured();
        // An unknown logo size falls back to HALF_WIDTH instead of failing, and 'home_style_5' is
        // an accepted style.
        assertEquals(AppFeatured.LogoSize.HALF_WIDTH, unknownSize.getLogoSize());
    }

    @Test(expected = IllegalStateException.class)
    public void unknownFeaturedStyleFailsTheWholeApp() throws Exception {
        // An unknown style gets no default: the exception leaves App.fromJSON and no App is built.
        app("{featured:{style:'home_style_9'}}");
    }
}
