/*
 * Draws the featured screen from the AppFeatured settings read in onViewCreated: background image,
 * style, logo size and links. The RecyclerView holds the logo header at position 0 and then the
 * links, laid out as a list or a 2-column grid depending on the style. Scrolling and each resume
 * call postToolbarAlpha, which turns the header's offset into a toolbar alpha and posts it only
 * when it changes. lastAlpha holds the last posted value. rowColor and textColor give each list
 * style its row background and name color.
 */
package com.valrorio.appviewer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.events.ChangeToolbarAlphaEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: the featured image behind the theme's logo and the featured links. The style picks
 * the look: a list whose rows are plain (CLASSIC), clear (GLASS), dark (SMOKY_GLASS) or light
 * (FROSTED_GLASS), or a 2-column grid of the link images (IMAGE_GRID). Without a featured section
 * or style the links show as CLASSIC. The toolbar is translucent and fades in as the logo header
 * scrolls away.
 */
public class FeaturedFragment extends BaseMainActivityFragment {
	/**
	 * Adapter view types: position 0 is always the header, and every later position is a link.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_LINK = 1;

	RecyclerView recyclerView;
	AppFeatured.Style style = AppFeatured.Style.CLASSIC;
	AppFeatured.LogoSize logoSize = AppFeatured.LogoSize.HALF_WIDTH;
	/**
	 * Replaced by the featured section's list when there is one; an empty list leaves only the
	 * header.
	 */
	List<Link> links = new ArrayList<>();
	/**
	 * Reset to -1 so that the next computed alpha differs from it and gets posted.
	 */
	float lastAlpha = -1;

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.TRANSLUCENT);
	}

	@Override
	protected boolean menuIsExpanded() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_featured, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppFeatured featured = MeridianApplication.getCurrentApp().getAppFeatured();
		if (featured != null) {
			// A null logo size falls back to half width at bind time, since only FULL_WIDTH is
			// tested.
			links = featured.getLinks();
			logoSize = featured.getLogoSize();
			if (featured.getStyle() != null) {
				style = featured.getStyle();
			}
			// Loading with the application context ties the image load to the app rather than to
			// this fragment's lifecycle.
			Glide.with(getContext().getApplicationContext())
					.load(featured.getImageUrl())
					.centerCrop()
					.into((ImageView) view.findViewById(R.id.ff_background));
		}
		recyclerView = (RecyclerView) view.findViewById(R.id.ff_list);
		if (style == AppFeatured.Style.IMAGE_GRID) {
			GridLayoutManager grid = new GridLayoutManager(view.getContext(), 2);
			// The logo header spans both columns.
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Position 0 spans both columns and every other position spans one, giving two
					// links per row.
					return position == 0 ? 2 : 1;
				}
			});
			recyclerView.setLayoutManager(grid);
		} else {
			recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		}
		// The adapter reads style and links when it creates and binds holders, so both must be set
		// before this point.
		recyclerView.setAdapter(new FeaturedAdapter());
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// This fires on every scroll step; the change check in postToolbarAlpha stops
				// repeated equal values from being posted.
				postToolbarAlpha();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The translucent style posted by super starts clear; this matches it to the scroll position.
		lastAlpha = -1;
		postToolbarAlpha();
	}

	/**
	 * 0 while the header is at the top, rising to 1 once it has scrolled up by its own height.
	 */
	private void postToolbarAlpha() {
		// Scroll callbacks can arrive while the fragment is not resumed, so they are skipped;
		// onResume then posts the current value.
		if (!isResumed()) return;
		View header = recyclerView.getLayoutManager().findViewByPosition(0);
		float alpha;
		if (header != null && header.getHeight() > 0) {
			// For example, a 400 px header with its top at -100 gives 0.25; at -400 or beyond, the
			// value is capped at 1.
			alpha = Math.min(1f, -header.getTop() / (float) header.getHeight());
		} else {
			// No header view: either nothing is laid out yet (top) or it scrolled out of view.
			alpha = recyclerView.getChildCount() > 0 ? 1f : 0f;
		}
		if (alpha != lastAlpha) {
			lastAlpha = alpha;
			ChangeToolbarAlphaEvent.percentage(alpha).post();
		}
	}

	private int rowColor() {
		switch (style) {
			case GLASS:
				// Alphas of 64, 153 and 191 out of 255 give about 25%, 60% and 75% opacity.
				return Color.argb(64, 255, 255, 255);
			case SMOKY_GLASS:
				return Color.argb(153, 0, 0, 0);
			case FROSTED_GLASS:
				return Color.argb(191, 255, 255, 255);
			default:
				return Color.WHITE;
		}
	}

	private int textColor() {
		// White text goes on the clear and dark rows; CLASSIC and FROSTED_GLASS use the theme's
		// secondary color on their light rows.
		return style == AppFeatured.Style.GLASS || style == AppFeatured.Style.SMOKY_GLASS
				? Color.WHITE : MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor();
	}

	/**
	 * Position 0 is the logo header, then one row or grid cell per featured link.
	 */
	public class FeaturedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? TYPE_HEADER : TYPE_LINK;
		}
		
		@Override
		public int getItemCount() {
			// One more than the number of links, to account for the header, so the count is never
			// zero.
			return links.size() + 1;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == TYPE_HEADER) {
				return new RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_featured_header, parent, false)) { };
			}
			// Grid cells and list rows use different layouts with the same view ids, so LinkHolder
			// serves both.
			return new LinkHolder(inflater.inflate(style == AppFeatured.Style.IMAGE_GRID
					? R.layout.fragment_featured_grid_item : R.layout.fragment_featured_item, parent, false));
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (position == 0) {
				ImageView logo = (ImageView) holder.itemView.findViewById(R.id.ff_logo);
				// Half width is half the screen's pixel width, e.g. 540 px on a 1080 px wide
				// display; FULL_WIDTH fills the parent.
				logo.getLayoutParams().width = logoSize == AppFeatured.LogoSize.FULL_WIDTH
						? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDisplayMetrics().widthPixels / 2;
				Glide.with(getContext().getApplicationContext())
						.load(MeridianApplication.getCurrentApp().getAppTheme().getLogoUrl())
						.fitCenter()
						.into(logo);
				return;
			}
			LinkHolder h = (LinkHolder) holder;
			final Link link = links.get(position - 1);
			// The title is used when the name is null or empty.
			h.name.setText(!Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle());
			// Grid cells always show the image slot, even without a URL; list rows show it only
			// when the link has an image URL.
			if (style == AppFeatured.Style.IMAGE_GRID || !Strings.isNullOrEmpty(link.getImageURL())) {
				h.image.setVisibility(View.VISIBLE);
				Glide.with(getContext().getApplicationContext()).load(link.getImageURL()).into(h.image);
			} else {
				h.image.setVisibility(View.GONE);
			}
			// Grid cells keep their layout's own colors.
			if (style != AppFeatured.Style.IMAGE_GRID) {
				h.itemView.setBackgroundColor(rowColor());
				h.name.setTextColor(textColor());
			}
			h.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OpenLinkEvent.link(link).fromView(v).post();
				}
			});
		}
		
		class LinkHolder extends RecyclerView.ViewHolder {
			ImageView image;
			TextView name;
			
			LinkHolder(View v) {
				super(v);
				image = (ImageView) v.findViewById(R.id.ff_item_image);
				name = (TextView) v.findViewById(R.id.ff_item_name);
			}
		}
	}
}
