/*
 * Runs a text search for the current app and lists the links it returns. A SearchEvent trims the
 * query and cancels any pending SearchRequest. It then either sends a new request or, for an empty
 * query, posts an empty RefreshUIEvent. The request's success and error listeners also post
 * RefreshUIEvent, which is handled on the main thread to hide the progress bar and switch between
 * the hint text and the list. The links field is shared state: the inner LinksAdapter reads it for
 * counting and binding, and tapping a row posts an OpenLinkEvent.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.SearchRequest;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends BaseEventedMainActivityFragment {
	/**
	 * Current results, read directly by the adapter; null until the first refresh, and never null
	 * after it because a null or empty result is replaced by an empty list.
	 */
	private List<Link> links;
	/**
	 * Last trimmed query; also read when a row is clicked to build the analytics screen name.
	 */
	String query;
	/**
	 * The latest request, kept so that a new search or cancelRequests can cancel it.
	 */
	SearchRequest searchRequest;
	ProgressBar progressBar;
	RecyclerView recyclerView;
	TextView searchTextView;
	LinksAdapter adapter = new LinksAdapter();

	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	protected boolean allowSearchViewToExpand() {
		return true;
	}

	@Override
	protected void cancelRequests() {
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		super.cancelRequests();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		progressBar = (ProgressBar) view.findViewById(R.id.fs_progress);
		searchTextView = (TextView) view.findViewById(R.id.fs_text);
		searchTextView.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
		searchTextView.setHintTextColor(getResources().getColor(R.color.white_06));
		recyclerView = (RecyclerView) view.findViewById(R.id.fs_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setTitle(this.getString(R.string.search));
		MeridianAnalytics.screen("search");
	}

	@Subscribe
	public void onSearchEvent(SearchEvent ev) {
		// A query of only whitespace becomes empty here and takes the clearing branch below.
		query = ev.getQuery().trim();
		// Any earlier request is cancelled first, whether a new request follows or the results are
		// cleared.
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		if (Strings.isNullOrEmpty(query)) {
			// A null list makes the refresh handler show the hint text with an empty list.
			RefreshUIEvent.refreshUI(null).post();
		} else {
			searchRequest = new SearchRequest.Builder()
					.setAppId(MeridianApplication.getCurrentAppId())
					.setListener(new MeridianRequest.Listener<List<Link>>() {
						@Override
						public void onResponse(List<Link> result) {
							RefreshUIEvent.refreshUI(result).post();
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable ex) {
							LOG.d("Error", ex);
							// A failure is shown the same way as a search with no results.
							RefreshUIEvent.refreshUI(null).post();
						}
					})
					.setQuery(query)
					.build();
			// The hint and the list stay hidden behind the progress bar until a RefreshUIEvent
			// arrives.
			searchTextView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			searchRequest.sendRequest();
		}
	}

	/**
	 * Delivered on the main thread whichever thread posted the event, so the view changes below
	 * happen there.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshUIEvent(RefreshUIEvent ev) {
		progressBar.setVisibility(View.GONE);
		links = ev.links;
		if (links == null || links.isEmpty()) {
			links = Lists.newArrayList();
			searchTextView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			searchTextView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		// Notifies after links is replaced, because the adapter reads the field directly instead
		// of holding its own copy.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Carries a result list, or null, through the event bus from the request listeners to
	 * onRefreshUIEvent.
	 */
	private static class RefreshUIEvent extends BaseEvent {
		List<Link> links;

		RefreshUIEvent(List<Link> links) {
			this.links = links;
		}
		
		static RefreshUIEvent refreshUI(List<Link> links) {
			return new RefreshUIEvent(links);
		}
	}

	public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {

		@Override
		public LinksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_search_list_item, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(LinksAdapter.ViewHolder holder, final int position) {
			final Link link = links.get(position);

			// Picks the row icon by link kind; pages and featured pages share one icon.
			if (link.getKind() == Link.Kind.PAGE || link.getKind() == Link.Kind.FEATUREDPAGE) {
				holder.iconView.setImageResource(R.drawable.ic_page);
			} else if (link.getKind() == Link.Kind.PLACEMARK) {
				holder.iconView.setImageResource(R.drawable.ic_placemark);
			} else if (link.getKind() == Link.Kind.EVENT) {
				holder.iconView.setImageResource(R.drawable.ic_calendar);
			}

			ViewUtils.tintImageView(holder.iconView, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			String title = link.getName();
			// Facilities show a tinted directions icon; other rows hide it, which also clears the
			// icon from a recycled holder.
			if(link.isFacility()) {
				holder.directionsIcon.setVisibility(View.VISIBLE);
				ViewUtils.tintImageView(holder.directionsIcon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
				// A grouped facility, which leads to the nearest placemark of its type, is titled as
				// the nearest one, using the link name.
				if (!Strings.isNullOrEmpty(link.getGroupedBy()))
					title = getString(R.string.amenities_nearest, link.getName());
			} else {
				holder.directionsIcon.setVisibility(View.GONE);
			}
			holder.titleView.setText(title);
			holder.titleView.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());

			holder.relativeLayout.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example: query "cafe" with link name "Cafe A" records the screen
					// "search/cafe - Cafe A"; a link with no name records only "search/cafe".
					String searchTerm = query;
					if (!Strings.isNullOrEmpty(link.getName())) {
						searchTerm = query + " - " + link.getName();
					}
					MeridianAnalytics.screen("search/"+searchTerm);
					// A grouped facility routes to directions to the nearest placemark of its
					// facility type, and an ungrouped facility to directions to that placemark.
					// Any other link opens itself, tagged as coming from search and from the
					// tapped view.
					if (!Strings.isNullOrEmpty(link.getGroupedBy()) && link.isFacility()) {
						OpenLinkEvent.link(Link.forDirectionsToPlacemarkType(link.getFacilityType())).post();
					} else if (link.isFacility()) {
						// facility ids start with the map id, separated by '_'
						String mapId = link.getId().split("_")[0];
						// Example: id "m1_p9" gives map id "m1"; an id with no underscore is used
						// whole.
						OpenLinkEvent.link(Link.forDirectionsToPlacemark(link.getName(), link.getId(), mapId)).post();
					} else {
						OpenLinkEvent.link(link).fromSearch().fromView(v).post();
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			// Zero before the first result arrives, while links is still null.
			return links != null ? links.size() : 0;
		}

		/**
		 * Keeps the row views found once at creation, so binding does not search the layout again.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {

			RelativeLayout relativeLayout;
			ImageView iconView, directionsIcon;
			TextView titleView;

			public ViewHolder(RelativeLayout v) {
				super(v);
				relativeLayout = v;
				iconView = (ImageView) v.findViewById(R.id.fs_li_icon);
				titleView = (TextView) v.findViewById(R.id.fs_li_link_title);
				directionsIcon = (ImageView) v.findViewById(R.id.fs_li_directions_icon);
			}
		}
	}
}
