/*
 * Shows a LIST page as a RecyclerView of its links. BasePageFragment hands the page to
 * onPageLoaded, which runs PageDefaultFragment's name lookup first and only then stores the page
 * and, if the screen is resumed, calls showPage to set the title, rebind every row and hide the
 * progress bar. The adapter reads the fragment's page field directly, so it shows nothing until
 * that field is set. A row tap posts an OpenLinkEvent, after turning a link that holds a full URL
 * into a web page link.
 */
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
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Strings;

/**
 * A LIST page: its links as rows, shown once PageDefaultFragment's lookup has named its unnamed
 * placemark/ID links and filled in its page/ID links.
 */
public class PageListFragment extends BasePageFragment {
	RecyclerView recyclerView;
	/**
	 * Created with the fragment, not the view, so it survives view recreation and is attached to
	 * each new RecyclerView.
	 */
	LinksAdapter adapter = new LinksAdapter();

	public static PageListFragment newInstance(String pageId) {
		return withPageId(new PageListFragment(), pageId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_page_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.fpl_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
		recyclerView.addItemDecoration(new RecyclerViewDividerItemDecoration(v.getContext(), RecyclerViewDividerItemDecoration.Style.BOTTOM));
		// Attached before any page exists; getItemCount reports 0 until then.
		recyclerView.setAdapter(adapter);
		return v;
	}

	/**
	 * Keeps the page once its links are looked up; a screen no longer resumed shows it on resume.
	 */
	@Override
	protected void onPageLoaded(final Page newPage) {
		// The page is stored only after the lookup finishes, so the adapter never binds links
		// whose names are still missing.
		new PageDefaultFragment.LinkNames(newPage, new Runnable() {
			@Override
			public void run() {
				page = newPage;
				if (isResumed()) showPage();
			}
		}).getNamesIfNeeded();
	}

	@Override
	protected void showPage() {
		setTitle(page.getName());
		// The whole list is rebound because the page may have been replaced outright.
		adapter.notifyDataSetChanged();
		// Sent once the rows are rebound, ending any progress bar shown for the load.
		ProgressBarEvent.hide().post();
	}

	public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.ViewHolder> {
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder((RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_default_list_item, parent, false));
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// page is non-null here because getItemCount is 0 while it is null.
			final Link link = page.getLinks().get(position);
			// The name comes first; the title is used when the name is null or empty.
			holder.name.setText(!Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle());
			// SHOW_ON_MAP links get the directions icon; every other kind gets the link icon.
			holder.icon.setImageResource(link.getKind() == Link.Kind.SHOW_ON_MAP ? R.drawable.ic_directions : R.drawable.ic_link);
			// The theme color is read from the current app on every bind.
			holder.name.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			ViewUtils.tintImageView(holder.icon, MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			holder.rv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A full URL opens as a web page, in the browser unless it has a mode.
					if (URLUtil.isValidUrl(link.getUrl())) {
						// The page's own Link is changed in place, so the conversion persists for
						// later taps; a mode already set is kept, so a second tap changes nothing
						// more.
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
			// 0 until onPageLoaded stores a page.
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
