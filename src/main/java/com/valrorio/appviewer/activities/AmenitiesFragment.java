/*
 * Shows a list of amenities in one of two modes, chosen by the arguments set in newInstance. With
 * no category it lists the current app's facilities. With a category, onResume sends a
 * FacilitiesRequest, and its response is packed into an UpdateUIEvent and posted on the event bus.
 * onUpdateUIEvent then installs an AmenitiesCategoryAdapter on the main thread. Tapping a row in
 * either adapter posts an OpenLinkEvent, and a request still pending is cancelled through
 * cancelRequests when the base class detaches the fragment.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.requests.FacilitiesRequest;
import com.valrorio.appviewer.utils.collections.Lists;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p/>
 * Without a category this fragment lists the app's facilities. With a category it
 * performs a call to the FacilitiesRequest and shows 2 types of cells:
 * 1) Cell with the facility type name (Coffee Shop)
 * This cell happens when a particular facility type is tapped on to indicate which amenity type it is
 * 2) Cell with the amenity location name
 * This is the cell users see when they tap on (1) above.
 *
 */
public class AmenitiesFragment extends BaseEventedMainActivityFragment {
	/**
	 * Bundle keys written by newInstance and read back in onResume.
	 */
	private static final String ARGS_TYPE = "type";
	private static final String ARGS_CATEGORY = "category";
	
	RecyclerView recyclerView;
	FacilitiesRequest request;
	
	String category;
	Facility.Type facilityType;
	
	/**
	 * A new fragment normally has no arguments, so a fresh Bundle is created. A null or empty
	 * category makes onResume show the plain facility list.
	 */
	public static AmenitiesFragment newInstance(Facility.Type type, String category) {
		AmenitiesFragment f = new AmenitiesFragment();
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putSerializable(ARGS_TYPE, type);
		args.putString(ARGS_CATEGORY, category);
		f.setArguments(args);
		return f;
	}
	
	@Override
	protected ChangeToolbarEvent getToolbarStyle() {
		return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}
	
	/**
	 * The base class calls this from onDetach, so a pending facilities response is dropped instead
	 * of reaching a detached fragment. The super call then hides the progress bar.
	 */
	@Override
	protected void cancelRequests() {
		if (request != null) {
			request.cancel();
		}
		super.cancelRequests();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_amenities, container, false);
		recyclerView = (RecyclerView) v.findViewById(R.id.fa_amenities);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		return v;
	}
	
	/**
	 * The arguments are read again on every resume, so each return to this fragment rebuilds the
	 * adapter or sends a new request.
	 */
	@Override
	public void onResume() {
		super.onResume();
		facilityType = getArguments() != null ? (Facility.Type) getArguments().getSerializable(ARGS_TYPE) : null;
		category = getArguments() != null ? getArguments().getString(ARGS_CATEGORY) : null;
		if (Strings.isNullOrEmpty(category)) {
			// Load the Amenities page
			setTitle(getString(R.string.amenities));
			recyclerView.setAdapter(new AmenitiesAdapter(MeridianApplication.getCurrentApp().getFacilities()));
			MeridianAnalytics.screen("facilities"); // analytics
		} else {
			// Load the Placemarks in that amenity type
			request = new FacilitiesRequest.Builder().setAppId(MeridianApplication.getCurrentAppId()).setCategory(category).setListener(new MeridianRequest.Listener<List<Placemark>>() {
				@Override
				public void onResponse(List<Placemark> placemarks) {
					// The callback does not touch views itself; it hands the results to
					// onUpdateUIEvent through the bus. The titles come from the first facility
					// whose type matches facilityType. If none matches, translatedCategory and
					// category stay null.
					UpdateUIEvent updateUIEvent = new UpdateUIEvent();
					updateUIEvent.placemarks = placemarks;
					// Grab the translated category name
					for (Facility facility : MeridianApplication.getCurrentApp().getFacilities()) {
						if (facility.getType() == facilityType) {
							updateUIEvent.translatedCategory = facility.getName();
							updateUIEvent.category = facilityType.toString();
							break;
						}
					}
					MeridianAnalytics.screen("facilities/" + category); // analytics
					updateUIEvent.post();
				}
			}).setErrorListener(new MeridianRequest.ErrorListener() {
				@Override
				public void onError(Throwable ex) {
					// The failure is only logged, and no adapter is set. In category mode the list
					// therefore stays empty and the title is not changed.
					LOG.e("Error loading amenities", ex);
				}
			}).build();
			request.sendRequest();
		}
	}
	
	/**
	 * ThreadMode.MAIN makes the bus deliver this on the UI thread, which the title change and the
	 * adapter swap need. The application context is passed so the adapter does not hold the
	 * activity.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateUIEvent(UpdateUIEvent event) {
		setTitle(event.translatedCategory);
		recyclerView.setAdapter(new AmenitiesCategoryAdapter(recyclerView.getContext().getApplicationContext(), event.placemarks, event.translatedCategory, event.category));
	}
	
	/**
	 * Carries one request's results from the network callback to onUpdateUIEvent.
	 */
	static class UpdateUIEvent extends BaseEvent {
		List<Placemark> placemarks;
		String translatedCategory;
		String category;
	}
	
	/**
	 * Header rows for each distinct placemark type come first, one per entry in categoryNames,
	 * followed by one row per placemark.
	 */
	public static class AmenitiesCategoryAdapter extends RecyclerView.Adapter<AmenitiesCategoryAdapter.ViewHolder> {
		Context context;
		List<Placemark> dataset;
		List<String> categoryTypes;
		List<String> categoryNames;
		
		/**
		 * The constructor fills categoryTypes and categoryNames as parallel, index-aligned lists,
		 * removing duplicates by type name. For example, placemarks A(Coffee), B(Coffee) and
		 * C(Restroom) give the names [Coffee, Restroom]. With no placemarks, one header is built
		 * from the passed category so the user can still ask for the nearest amenity.
		 */
		public AmenitiesCategoryAdapter(final Context context, final List<Placemark> dataset, String translatedCategory, String category) {
			this.context = context;
			this.dataset = dataset;
			categoryTypes = Lists.newArrayList();
			categoryNames = Lists.newArrayList();
			if (dataset == null || dataset.isEmpty()) {
				categoryTypes.add(category);
				categoryNames.add(translatedCategory);
			}
			else {
				for (Placemark placemark : dataset) {
					if (!categoryNames.contains(placemark.getTypeName())) {
						categoryTypes.add(placemark.getType().toString());
						categoryNames.add(placemark.getTypeName());
					}
				}
			}
		}
		
		@Override
		public AmenitiesCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The root of the row layout is cast to RippleView here. AmenitiesAdapter casts the
			// same layout to RelativeLayout.
			RippleView rl = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_amenities_list_item, parent, false);
			return new ViewHolder(rl);
		}
		
		@Override
		public int getItemCount() {
			// The count is headers plus placemarks. With the three-placemark example that is 2 + 3
			// = 5. When dataset is null, only the headers are counted.
			return dataset != null ? dataset.size() + categoryNames.size() : categoryNames.size();
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// Positions below the header count are header rows. Later positions map to
			// dataset[position - header count], so with 2 headers position 3 shows dataset[1].
			if (position < categoryNames.size()) {
				holder.sectionNameTV.setText(context.getString(R.string.amenities_nearest, categoryNames.get(position)));
				holder.sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
				holder.rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The same index is used in both lists, which relies on the constructor
						// keeping them aligned.
						OpenLinkEvent.link(Link.forNearestAmenity(categoryNames.get(position), categoryTypes.get(position))).post();
					}
				});
			}
			else {
				final Placemark placemark = dataset.get(position - categoryNames.size());
				holder.sectionNameTV.setText(placemark.getName());
				holder.sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
				holder.rl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OpenLinkEvent.link(Link.forPlacemark(placemark.getName(), placemark.getId())).post();
					}
				});
			}
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			RippleView rl;
			TextView sectionNameTV;
			
			public ViewHolder(RippleView rl) {
				super(rl);
				this.rl = rl;
				sectionNameTV = (TextView) rl.findViewById(R.id.fa_amenity_name);
			}
		}
	}
	
	/**
	 * Shows one row per facility in dataset, with no rows when dataset is null. A tap posts a link
	 * carrying that facility's name, type and category.
	 */
	public static class AmenitiesAdapter extends RecyclerView.Adapter<AmenitiesAdapter.ViewHolder> {
		protected List<Facility> dataset;
		
		public AmenitiesAdapter(final List<Facility> dataset) {
			this.dataset = dataset;
		}
		
		@Override
		public AmenitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RelativeLayout rl = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_amenities_list_item, parent, false);
			return new ViewHolder(rl);
		}
		
		@Override
		public int getItemCount() {
			return dataset != null ? dataset.size() : 0;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			final Facility facility = this.dataset.get(position);
			holder.sectionNameTV.setText(facility.getName());
			holder.sectionNameTV.setTextColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
			holder.rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OpenLinkEvent.link(Link.forAmenitiesCategory(facility.getName(), facility.getType(), facility.getCategory())).post();
				}
			});
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout rl;
			TextView sectionNameTV;
			
			public ViewHolder(RelativeLayout rl) {
				super(rl);
				this.rl = rl;
				sectionNameTV = (TextView) rl.findViewById(R.id.fa_amenity_name);
			}
		}
	}
}
