/*
 * Turns a page's links into a date-sorted list of events under group headers. showPage copies and
 * sorts the links, walks them to build rows (a String is a header, a Link is an event), and then
 * notifies the adapter. The adapter picks each row's view type from the row's class. groupOf
 * supplies the header text and timeOf the time shown on each row. A tap posts an event link built
 * from the row's id and name.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An EVENT_LIST page: its event links by start date, with a header over each group (the link's
 * grouped_by, else its day). A tap opens the event.
 */
public class EventListFragment extends BasePageFragment {
	/**
	 * Date patterns passed to Dates.formatDate: the day for group headers, and a 12- or 24-hour
	 * time picked by the device setting in timeOf.
	 */
	private static final String SDF_GROUP = "EEEE, MMM d";
	private static final String SDF_TIME_12 = "hh:mmaa";
	private static final String SDF_TIME_24 = "HH:mm";

	RecyclerView recyclerView;
	/**
	 * Group headers (String) and event links (Link) in display order.
	 */
	List<Object> rows = new ArrayList<>();
	/**
	 * The adapter reads rows directly, so rows must be fully rebuilt before notifyDataSetChanged
	 * is called.
	 */
	EventsAdapter adapter = new EventsAdapter();

	public static EventListFragment newInstance(String pageId) {
		return withPageId(new EventListFragment(), pageId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_event_list, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.fel_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
		recyclerView.setAdapter(adapter);
		return v;
	}

	@Override
	protected void showPage() {
		setTitle(page.getName());
		// A copy is sorted, so the page's own list keeps its order.
		List<Link> events = new ArrayList<>(page.getLinks());
		// Earliest first; links without a start date go last.
		Collections.sort(events, new Comparator<Link>() {
			@Override
			public int compare(Link lhs, Link rhs) {
				if (lhs.getStartDate() == null || rhs.getStartDate() == null) {
					// A dated lhs against an undated rhs gives -1, and undated against dated gives
					// 1, so undated links end up after every dated one. Two undated links compare
					// equal and, because the sort is stable, keep their order.
					return lhs.getStartDate() == null ? (rhs.getStartDate() == null ? 0 : 1) : -1;
				}
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});
		// Rows are cleared so that showing a held page again on resume doesn't double them.
		rows.clear();
		String lastGroup = null;
		for (Link link : events) {
			String group = groupOf(link);
			// A header is added only when the group differs from the previous link's group. For
			// example, groups A, A, B give: header A, link, link, header B, link. An empty group
			// adds no header but still resets lastGroup, so A, empty, A shows header A twice.
			if (!Strings.isNullOrEmpty(group) && !group.equals(lastGroup)) {
				rows.add(group);
			}
			lastGroup = group;
			rows.add(link);
		}
		adapter.notifyDataSetChanged();
	}

	private static String groupOf(Link link) {
		// grouped_by takes priority over the date, so links with the same label share one header
		// even on different days, as long as they are adjacent after sorting.
		if (!Strings.isNullOrEmpty(link.getGroupedBy())) {
			return link.getGroupedBy();
		}
		// An undated link without grouped_by gets an empty group and therefore no header.
		return link.getStartDate() != null ? Dates.formatDate(link.getStartDate(), SDF_GROUP) : "";
	}

	private String timeOf(Link link) {
		// All-day events show the all-day text even when they have a start time.
		if (link.isAllDay()) {
			return getString(R.string.fel_all_day);
		}
		if (link.getStartDate() == null) {
			return "";
		}
		// The 12- or 24-hour choice follows the device setting at bind time.
		return Dates.formatDate(link.getStartDate(), DateFormat.is24HourFormat(getContext()) ? SDF_TIME_24 : SDF_TIME_12);
	}

	public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_EVENT = 1;
		
		@Override
		public int getItemViewType(int position) {
			// The view type follows the row's class, so rows must hold only Strings and Links.
			return rows.get(position) instanceof String ? TYPE_HEADER : TYPE_EVENT;
		}
		
		@Override
		public int getItemCount() {
			return rows.size();
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == TYPE_HEADER) {
				// Headers need no holder fields; onBindViewHolder casts the layout's root to a
				// TextView.
				return new RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_event_list_header, parent, false)) { };
			}
			return new EventHolder((RippleView) inflater.inflate(R.layout.fragment_event_list_item, parent, false));
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Headers and event names share the theme's secondary color.
			int color = MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor();
			if (holder instanceof EventHolder) {
				EventHolder h = (EventHolder) holder;
				final Link link = (Link) rows.get(position);
				h.name.setText(link.getName());
				h.name.setTextColor(color);
				h.time.setText(timeOf(link));
				h.rv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new event link is built from the id and name rather than posting the
						// page's own link.
						OpenLinkEvent.link(Link.forEvent(link.getId(), link.getName())).post();
					}
				});
			} else {
				TextView header = (TextView) holder.itemView;
				header.setText((String) rows.get(position));
				header.setTextColor(color);
			}
		}
		
		class EventHolder extends RecyclerView.ViewHolder {
			RippleView rv;
			TextView name;
			TextView time;
			
			EventHolder(RippleView rv) {
				super(rv);
				this.rv = rv;
				name = (TextView) rv.findViewById(R.id.fel_item_name);
				time = (TextView) rv.findViewById(R.id.fel_item_time);
			}
		}
	}
}
