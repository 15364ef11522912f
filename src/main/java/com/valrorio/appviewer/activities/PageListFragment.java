package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.events.ProgressBarEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarksRequest;
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A LIST page: its links as rows. Unnamed placemark/ID links and page/ID links are looked up
 * first, as PageDefaultFragment does, and the list shows once both lookups have answered.
 */
public class PageListFragment extends BasePageFragment {
	private static final String PLACEMARK_PREFIX = "placemark/";
	private static final String PAGE_PREFIX = "page/";

	RecyclerView recyclerView;
	LinksAdapter adapter = new LinksAdapter();
	PlacemarksRequest placemarksRequest;
	PagesRequest pagesRequest;
	int pendingLookups;

	public static PageListFragment newInstance(String pageId) {
		return withPageId(new PageListFragment(), pageId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_page_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.fpl_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
		recyclerView.addItemDecoration(new RecyclerViewDividerItemDecoration(v.getContext(), RecyclerViewDividerItemDecoration.Style.BOTTOM));
		recyclerView.setAdapter(adapter);
		return v;
	}

	@Override
	public void onStop() {
		// Answers after stop are dropped; page stays null until resolved, so onResume fetches again.
		if (placemarksRequest != null) placemarksRequest.cancel();
		if (pagesRequest != null) pagesRequest.cancel();
		super.onStop();
	}

	/**
	 * Keeps the page only once its links are resolved: sends at most one placemark and one page
	 * lookup; a failed lookup leaves its links as they were.
	 */
	@Override
	protected void onPageLoaded(final Page newPage) {
		List<String> placemarkIds = new ArrayList<>();
		List<String> pageIds = new ArrayList<>();
		for (Link link : newPage.getLinks()) {
			if (isUnnamedPlacemarkLink(link)) {
				placemarkIds.add(idAfter(link, PLACEMARK_PREFIX));
			} else if (link.getUrl().startsWith(PAGE_PREFIX)) {
				pageIds.add(idAfter(link, PAGE_PREFIX));
			}
		}
		pendingLookups = (placemarkIds.isEmpty() ? 0 : 1) + (pageIds.isEmpty() ? 0 : 1);
		if (pendingLookups == 0) {
			page = newPage;
			showPage();
			return;
		}
		if (!placemarkIds.isEmpty()) {
			placemarksRequest = new PlacemarksRequest.Builder().setAppId(MeridianApplication.getCurrentAppId())
					.setPlacemarkIds(placemarkIds)
					.setListener(new MeridianRequest.Listener<List<Placemark>>() {
						@Override
						public void onResponse(List<Placemark> placemarks) {
							for (Link link : newPage.getLinks()) {
								if (!isUnnamedPlacemarkLink(link)) continue;
								String linkId = idAfter(link, PLACEMARK_PREFIX);
								for (Placemark pm : placemarks) {
									if (pm.getId().equals(linkId)) {
										link.setId(pm.getId());
										link.setMapId(pm.getMapId());
										link.setName(pm.getName());
										link.setKind(Link.Kind.SHOW_ON_MAP);
										link.setPlacemark(pm);
										break;
									}
								}
							}
							lookupDone(newPage);
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable throwable) {
							LOG.e("Error getting the placemarks", throwable);
							lookupDone(newPage);
						}
					})
					.build();
			placemarksRequest.sendRequest();
		}
		if (!pageIds.isEmpty()) {
			pagesRequest = new PagesRequest.Builder().setAppId(MeridianApplication.getCurrentAppId())
					.setPagesIds(pageIds.toArray(new String[0]))
					.setListener(new MeridianRequest.Listener<List<Page>>() {
						@Override
						public void onResponse(List<Page> pages) {
							for (Link link : newPage.getLinks()) {
								if (!link.getUrl().startsWith(PAGE_PREFIX)) continue;
								String linkId = idAfter(link, PAGE_PREFIX);
								for (Page lPage : pages) {
									if (lPage.getId().equals(linkId)) {
										link.setId(lPage.getId());
										link.setName(lPage.getName());
										link.setPageType(lPage.getType());
										link.setUrl(lPage.getUrl());
										link.setKind(Link.Kind.PAGE);
										link.setMode(lPage.getMode());
										link.setRequiresLogin(lPage.requiresLogin());
										break;
									}
								}
							}
							lookupDone(newPage);
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable throwable) {
							LOG.e("Error getting the pages", throwable);
							lookupDone(newPage);
						}
					})
					.build();
			pagesRequest.sendRequest();
		}
	}

	private void lookupDone(Page newPage) {
		if (--pendingLookups == 0) {
			page = newPage;
			showPage();
		}
	}

	@Override
	protected void showPage() {
		setTitle(page.getName());
		adapter.notifyDataSetChanged();
		ProgressBarEvent.hide().post();
	}

	private static boolean isUnnamedPlacemarkLink(Link link) {
		return Strings.isNullOrEmpty(link.getName()) && link.getUrl().startsWith(PLACEMARK_PREFIX);
	}

	private static String idAfter(Link link, String prefix) {
		// "placemark/42" gives "42".
		return link.getUrl().substring(prefix.length());
	}

	public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder((RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_default_list_item, parent, false));
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final Link link = page.getLinks().get(position);
			holder.name.setText(!Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle());
			holder.icon.setImageResource(link.getKind() == Link.Kind.SHOW_ON_MAP ? R.drawable.ic_directions : R.drawable.ic_link);
			holder.name.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			ViewUtils.tintImageView(holder.icon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			holder.rv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A full URL opens as a web page, in the browser unless it has a mode.
					if (URLUtil.isValidUrl(link.getUrl())) {
						link.setKind(Link.Kind.PAGE);
						link.setPageType(Page.Type.WEBPAGE);
						if (link.getMode() == null) link.setMode(Link.Mode.BROWSER);
					}
					OpenLinkEvent.link(link).post();
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return page != null ? page.getLinks().size() : 0;
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			RippleView rv;
			ImageView icon;
			TextView name;
			
			ViewHolder(RippleView rv) {
				super(rv);
				this.rv = rv;
				icon = (ImageView) rv.findViewById(R.id.fpd_section_icon);
				name = (TextView) rv.findViewById(R.id.fpd_section_name);
			}
		}
	}
}
