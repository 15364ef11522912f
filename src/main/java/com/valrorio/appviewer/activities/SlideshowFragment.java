/*
 * Shows a SLIDESHOW page as a ViewPager whose PagerAdapter builds one view per link. showPage sets
 * the title and installs the adapter once per view, and the adapter reads the fragment's page
 * field for the count and for each slide. Each slide loads its link's image with Glide and posts
 * an OpenLinkEvent when tapped.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.internal.util.Strings;

/**
 * A SLIDESHOW page: a swipeable pager of its links' images and titles. A tap opens the link.
 */
public class SlideshowFragment extends BasePageFragment {
	ViewPager viewPager;

	public static SlideshowFragment newInstance(String pageId) {
		return withPageId(new SlideshowFragment(), pageId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_slideshow, container, false);
		// No adapter is set here; the pager stays empty until showPage runs.
		viewPager = (ViewPager) v.findViewById(R.id.fss_pager);
		return v;
	}

	@Override
	protected void showPage() {
		setTitle(page.getName());
		// A pager that already shows the slides keeps its position.
		if (viewPager.getAdapter() == null) {
			// Made only in showPage, after page is known, so getCount never reads a null page.
			viewPager.setAdapter(new SlidesAdapter());
		}
	}

	class SlidesAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return page.getLinks().size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the slide's view as its key, so a page matches its key by
			// identity.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Link link = page.getLinks().get(position);
			View v = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_slideshow_item, container, false);
			TextView title = (TextView) v.findViewById(R.id.fss_title);
			// The title comes first and the name is the fallback, the reverse of the list and tab
			// labels.
			title.setText(!Strings.isNullOrEmpty(link.getTitle()) ? link.getTitle() : link.getName());
			// centerCrop fills the image view and cuts off the overflow; the application context
			// keeps the load off this fragment's lifecycle.
			Glide.with(container.getContext().getApplicationContext())
					.load(link.getImageURL())
					.centerCrop()
					.into((ImageView) v.findViewById(R.id.fss_image));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OpenLinkEvent.link(link).post();
				}
			});
			// The adapter adds the view itself, as PagerAdapter requires; destroyItem removes it
			// when the pager drops the slide after it scrolls out of range.
			container.addView(v);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
