package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.valrorio.appviewer.BuildConfig;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.VenueHarness;

import org.junit.Test;

public class LaunchTest extends VenueHarness {

    @Test
    public void launcherOpensTheConfiguredVenueOnTheHomeScreen() throws Exception {
        MainActivity activity = launch();
        screen(FeaturedFragment.class);
        assertEquals(BuildConfig.DEFAULT_LAUNCH_APP, MeridianApplication.getCurrentAppId());
        RecyclerView links = activity.findViewById(R.id.ff_list);
        assertTrue(links.getAdapter().getItemCount() >= MeridianApplication.getCurrentApp().getAppFeatured().getLinks().size());
    }
}
