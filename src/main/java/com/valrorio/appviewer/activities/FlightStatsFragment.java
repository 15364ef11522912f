/*
 * Shows flight statuses in two tabs, arrivals and departures, on a tab bar in the theme's primary
 * color. A FragmentPagerAdapter over the child fragment manager makes one
 * FlightStatsContentFragment for each entry of TYPES. The TabLayout takes its labels from
 * getPageTitle.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Flight;

/**
 * A FLIGHTSTATS page: arrival and departure tabs, each a FlightStatsContentFragment kept by the
 * child fragment manager. The title comes from the link that opened it.
 */
public class FlightStatsFragment extends BaseMainActivityFragment {
	/**
	 * TYPES and TITLES are parallel arrays: index i gives a flight type and its tab label, so both
	 * must keep the same length and order.
	 */
	private static final Flight.Type[] TYPES = {Flight.Type.ARRIVAL, Flight.Type.DEPARTURE};
	private static final int[] TITLES = {R.string.ffst_arrivals, R.string.ffst_departures};

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_flightstats, container, false);
		TabLayout tabLayout = (TabLayout) v.findViewById(R.id.ffst_tabs);
		tabLayout.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
		ViewPager viewPager = (ViewPager) v.findViewById(R.id.ffst_pager);
		// FragmentPagerAdapter calls getItem only when the child manager holds no fragment for
		// that position, so existing tab fragments are reused rather than rebuilt.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return FlightStatsContentFragment.newInstance(TYPES[position]);
			}
			
			@Override
			public int getCount() {
				return TYPES.length;
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return getString(TITLES[position]);
			}
		});
		// This runs after setAdapter, so the tabs are built from the adapter's count and titles.
		tabLayout.setupWithViewPager(viewPager);
		return v;
	}
}
