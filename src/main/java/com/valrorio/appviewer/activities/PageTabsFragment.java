/*
 * Shows a TABS page as a ViewPager with a TabLayout, one tab per link. showPage installs a
 * FragmentPagerAdapter on the child fragment manager; it builds a PageDefaultFragment for a link's
 * id on demand and labels each tab with the link's name or title. onCreateView calls showPage
 * itself when the page is already known, and once the pager has an adapter, showPage only sets the
 * title.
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
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.internal.util.Strings;

/**
 * A TABS page: one tab per link, each a tabbed PageDefaultFragment kept by the child fragment
 * manager.
 */
public class PageTabsFragment extends BasePageFragment {
	TabLayout tabLayout;
	ViewPager viewPager;

	public static PageTabsFragment newInstance(String pageId) {
		return withPageId(new PageTabsFragment(), pageId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_page_tabs, container, false);
		tabLayout = (TabLayout) v.findViewById(R.id.fpt_tabs);
		// The tab strip takes the app's primary color.
		tabLayout.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
		viewPager = (ViewPager) v.findViewById(R.id.fpt_pager);
		// A recreated view gets its tabs before the child fragments come back.
		if (page != null) showPage();
		return v;
	}

	@Override
	protected void showPage() {
		setTitle(page.getName());
		// A pager that already has its tabs keeps them (and the selected one).
		if (viewPager.getAdapter() != null) return;
		// With the child manager, a fragment already held for a position is found again by tag and
		// getItem is not called for it; getItem builds only the fragments the manager lacks.
		viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// page is read when each tab's fragment is created, not captured, so the adapter
				// follows the field.
				return PageDefaultFragment.newInstance(page.getLinks().get(position).getId(), true);
			}
			
			@Override
			public int getCount() {
				return page.getLinks().size();
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				Link link = page.getLinks().get(position);
				// Same fallback as the list rows: the name, else the title.
				return !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
			}
		});
		// Called after the adapter is set, so the tabs are built from its count and titles and
		// follow swipes.
		tabLayout.setupWithViewPager(viewPager);
	}
}
